/*
 * Shows one multiaxial diagnosis in a Swing form and, when the user may write, builds a new
 * diagnosis from it. In chart mode the form shows the last entry of the chart's diagnosis list,
 * and apply appends the edited result to that list. In view mode it shows one given diagnosis and
 * is never writable. init builds the widgets and then calls revert, which fills them through
 * setData. checkValues must run before apply: it stores readScreen's result in _updatedDiagnosis,
 * which hasChanges and apply read. The per-row arrays share one index, and the search action and
 * the focus listener fill _diags from typed or chosen codes.
 */
package dvns.milan.editors;

import dvns.data.Query;
import dvns.gui.MsgDlg;
import dvns.gui.SearchDialog;
import dvns.gui.UIUtils;
import dvns.milan.data.Chart;
import dvns.milan.data.DiagCode;
import dvns.milan.data.Diagnosis;
import dvns.milan.data.Problem;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.util.GBC;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

import org.joda.time.LocalDate;

public class DiagnosisEditor extends JPanel implements Editor {

	/**
	 * One entry per code row. Index i matches _diags[i] and the modifier field at the same index,
	 * and it maps to Code1PA, 1PB, 1PC, 1SA, 1SB, 2A and 2B in setData and readScreen. The labels
	 * are also used as prefixes in validation messages.
	 */
	private final String [] CODE_LABELS = {
			"Axis Ia Primary",
			"Axis Ia Secondary",
			"Axis Ia Tertiary",
			"Axis Ib Primary",
			"Axis Ib Secondary",
			"Axis II Primary",
			"Axis II Secondary"
	};

	/**
	 * The resolved code for each row, or null when the row is blank or its text did not resolve to
	 * exactly one code. It can lag behind the typed text until the number field loses focus.
	 */
	private DiagCode [] _diags = new DiagCode[CODE_LABELS.length];
	private JTextField [] _diagNums = new JTextField[CODE_LABELS.length];
	private JButton [] _diagBtns = new JButton[CODE_LABELS.length];
	private JTextField [] _diagNames = new JTextField[CODE_LABELS.length];
	private JTextField [] _modifiers = new JTextField[CODE_LABELS.length];
	/**
	 * One combo per AxisIV value. The code reads index 10 directly and lays out indices 0 to 10,
	 * so it needs at least eleven values.
	 */
	private JComboBox [] _axis4 = new JComboBox[Diagnosis.AxisIV.values().length];
	private JTextField _desc3;
	private JTextField _desc4;
	private JTextField _gaf;
	private JTextField _gafHigh;
	private JTextArea _history;
	private JComboBox _priAxis;
	private Session _session;
	private List<Diagnosis> _list;
	/**
	 * The session grants CHARTEDIT and the caller allowed writing. This gates the code rows, the
	 * history and the principal axis.
	 */
	private boolean _rw;
	/**
	 * Also required, together with _rw, for editing Axis III, Axis IV, and both GAF fields.
	 */
	private boolean _detailsEditable;
	/**
	 * Set only by the view constructor. hasChanges returns false whenever it is non-null.
	 */
	private Diagnosis _viewDiagnosis;
	/**
	 * The diagnosis read by checkValues and waiting for apply. revert and apply reset it to null.
	 */
	private Diagnosis _updatedDiagnosis;
	/**
	 * Holds desc3, desc4, history and the seven modifier fields, in that order, and is handed out
	 * by getFields.
	 */
	private List<JTextComponent> _fields;

	public DiagnosisEditor(ChartPanel chartPanel, Session session, Chart chart, boolean detailsEditable, boolean writeEditable) {
		// Chart mode: _viewDiagnosis stays null, so hasChanges can report changes and apply can
		// append.
		_list = chart.getDiagnoses();
		init(session, detailsEditable, writeEditable);
	}

	public DiagnosisEditor(Session session, boolean detailsEditable, Diagnosis diagnosis) {
		// View mode: _list stays null, so revert shows this diagnosis, and passing false keeps _rw
		// false.
		_viewDiagnosis = diagnosis;
		init(session, detailsEditable, false);
	}

	public void init(Session session, boolean detailsEditable, boolean writeEditable) {

		String [] labels = {"Axis I", "Axis II"};

		_fields = new ArrayList<JTextComponent>();
		_session = session;
		_gaf = UIUtils.createTextField(3);
		_gafHigh = UIUtils.createTextField(3);
		_priAxis = new JComboBox<String>(labels);
		_desc3 = UIUtils.createTextField(40);
		_desc4 = UIUtils.createTextField(20);
		_history = UIUtils.createTextArea(8, 40);
		_fields.add(_desc3);
		_fields.add(_desc4);
		_fields.add(_history);

		// The final copy is what the anonymous Axis IV listener below captures.
		final boolean rw = writeEditable && session.hasPerm(Session.Perm.CHARTEDIT);
		_rw = rw;
		_detailsEditable = detailsEditable;

		setLayout(new GridBagLayout());
		final JPanel top = new JPanel(new GridBagLayout());

		JPanel leftTop = new JPanel();
		leftTop.setLayout(new GridBagLayout());
		for (int i = 0; i < CODE_LABELS.length; ++i) {
			_diagNums[i] = UIUtils.createTextField(7);
			_diagNums[i].addFocusListener(new DiagFocusListener(i));
			_diagNames[i] = UIUtils.createTextField(20);
			_diagNames[i].setEditable(false);
			_modifiers[i] = UIUtils.createTextField(20);
			_diagBtns[i] = new JButton(new SearchAction(i));
			leftTop.add(new JLabel(CODE_LABELS[i]), new GBC(0,i, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE));
			leftTop.add(_diagNums[i],               new GBC(1,i, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
			leftTop.add(_diagBtns[i],               new GBC(2,i, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE,      new Insets(0,2,0,2)));
			leftTop.add(_diagNames[i],              new GBC(3,i, 1,1, 1,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
			leftTop.add(_modifiers[i],              new GBC(4,i, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
			_fields.add(_modifiers[i]);
		}
		top.add(leftTop,    new GBC(0,0, 8,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

		JPanel axis3Panel = new JPanel();
		axis3Panel.setLayout(new GridBagLayout());
		JLabel axis3Label = new JLabel("Axis III");
		axis3Label.setLabelFor(_desc3);
		axis3Label.getAccessibleContext().setAccessibleName("axis three diagnoses, if any");
		axis3Panel.add(axis3Label, new GBC(0,0, 1,0, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		axis3Panel.add(_desc3,     new GBC(1,0, 1,0, 1,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		top.add(axis3Panel, new GBC(0,1, 8,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

		JLabel [] axis4Labels = new JLabel[Diagnosis.AxisIV.values().length];
		for (int i = 0; i < _axis4.length; ++i) {
			axis4Labels[i] = new JLabel(Diagnosis.AxisIV.values()[i].toString());
			_axis4[i] = new JComboBox<Problem.Impairment>(Problem.Impairment.values());
			axis4Labels[i].setLabelFor(_axis4[i]);
			axis4Labels[i].getAccessibleContext().setAccessibleName(axis4Labels[i].getText());
		}
		// Picking an impairment in the eleventh Axis IV combo enables the free-text _desc4 field;
		// picking one with id 0 clears it and disables it.
		_axis4[10].addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setOtherAxisIVEnabled(rw);
			}
		});
		JPanel leftMiddle = new JPanel(new GridBagLayout());
		leftMiddle.setBorder(new TitledBorder("Axis IV"));
		leftMiddle.add(axis4Labels[0], new GBC(0,0, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		leftMiddle.add(_axis4[0],      new GBC(1,0, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		leftMiddle.add(axis4Labels[1], new GBC(2,0, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		leftMiddle.add(_axis4[1],      new GBC(3,0, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		leftMiddle.add(axis4Labels[2], new GBC(4,0, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		leftMiddle.add(_axis4[2],      new GBC(5,0, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		leftMiddle.add(axis4Labels[3], new GBC(6,0, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		leftMiddle.add(_axis4[3],      new GBC(7,0, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		leftMiddle.add(axis4Labels[4], new GBC(0,1, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		leftMiddle.add(_axis4[4],      new GBC(1,1, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		leftMiddle.add(axis4Labels[5], new GBC(2,1, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		leftMiddle.add(_axis4[5],      new GBC(3,1, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		leftMiddle.add(axis4Labels[6], new GBC(4,1, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		leftMiddle.add(_axis4[6],      new GBC(5,1, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		leftMiddle.add(axis4Labels[7], new GBC(6,1, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		leftMiddle.add(_axis4[7],      new GBC(7,1, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		leftMiddle.add(axis4Labels[8], new GBC(0,2, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		leftMiddle.add(_axis4[8],      new GBC(1,2, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		leftMiddle.add(axis4Labels[9], new GBC(2,2, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		leftMiddle.add(_axis4[9],      new GBC(3,2, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		leftMiddle.add(axis4Labels[10],new GBC(4,2, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		leftMiddle.add(_axis4[10],     new GBC(5,2, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		leftMiddle.add(_desc4,         new GBC(6,2, 2,1, 1,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		top.add(leftMiddle, new GBC(0,2, 8,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

		JLabel axis5Label = new JLabel("Axis V GAF Current");
		axis5Label.setLabelFor(_gaf);
		top.add(axis5Label,           new GBC(0,3, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		top.add(_gaf,                 new GBC(1,3, 1,1, 1,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		top.add(new JLabel("Axis V GAF High"), new GBC(2,3, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		top.add(_gafHigh,             new GBC(3,3, 1,1, 1,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		top.add(new JLabel("Principal Axis"),  new GBC(4,3, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		top.add(_priAxis,             new GBC(5,3, 1,1, 1,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

		top.add(new JLabel("Historical Information"),  new GBC(0,4, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		top.add(new JScrollPane(_history), new GBC(0,5, 8,1, 1,1, GridBagConstraints.WEST, GridBagConstraints.BOTH));

		add(new JScrollPane(top), new GBC(0,0, 1,1, 1,1, GridBagConstraints.WEST, GridBagConstraints.BOTH));

		// The history, code numbers, modifiers, search buttons and principal axis need only _rw.
		// Axis III, the Axis IV text and combos, and the GAF fields also need _detailsEditable.
		_history.setEditable(_rw);
		_desc3.setEditable(_rw && _detailsEditable);
		_desc4.setEditable(_rw && _detailsEditable);
		_gaf.setEditable(_rw && _detailsEditable);
		_gafHigh.setEditable(_rw && _detailsEditable);
		_priAxis.setEnabled(_rw);
		for (int i = 0; i < _diagNums.length; ++i) {
			_diagNums[i].setEditable(_rw);
		}
		for (int i = 0; i < _modifiers.length; ++i) {
			_modifiers[i].setEditable(_rw);
		}
		for (int i = 0; i < _diagBtns.length; ++i) {
			_diagBtns[i].setEnabled(_rw);
		}
		for (int i = 0; i < _axis4.length; ++i) {
			_axis4[i].setEnabled(_rw && _detailsEditable);
		}
		// Runs last, so every widget exists before setData writes into it and sets _desc4's
		// enabled state.
		revert();
	}

	@Override
	public List<JTextComponent> getFields() {
		// Returns null only if the list is empty. After init it always holds ten fields.
		return _fields.size() == 0 ? null : _fields;
	}

	@Override
	public boolean hasChanges() throws Exception {
		// A pending diagnosis counts as a change unless it equals the list's last entry. For
		// example, with an empty list any pending diagnosis is a change. In view mode the answer
		// is always false.
		Diagnosis lastDiagnosis = null;
		if (_updatedDiagnosis != null && _viewDiagnosis == null) {
			// if there are no diagnoses, and there is an updated diagnosis, we have a change
			// if updated diagnosis == last diagnosis, no change
			// otherwise, change
			if (_list.size() > 0) {
				lastDiagnosis = _list.get(_list.size()-1);
			}
			if (lastDiagnosis != null && lastDiagnosis.equals(_updatedDiagnosis)) {
				return false;
			}
			return true;
		}
		return false;
	}

	@Override
	public void revert() {
		// A null list means view mode. In chart mode with an empty list, setData(null) leaves the
		// fields as they are.
		if(_list == null) {
			setData(_viewDiagnosis);
		}
		else {
			if (_list.size() > 0) {
				setData(_list.get(_list.size()-1));
			}
			else {
				setData(null);
			}
		}
		_updatedDiagnosis = null;
	}

	@Override
	public void apply() throws Exception {
		// The Axis Ib warnings do not block saving. The diagnosis is still appended, and it goes
		// last so that revert will show it next.
		if (hasChanges()) {
			if (_updatedDiagnosis.getCode1SA() != null) {
				MsgDlg.showWarning(this, "A value for Axis 1b Primary exists, you\nmay want to use Axis II Primary instead.");
			}
			if (_updatedDiagnosis.getCode1SB() != null) {
				MsgDlg.showWarning(this, "A value for Axis 1b Secondary exists, you\nmay want to use Axis II Secondary instead.");
			}
			_list.add(_updatedDiagnosis);
		}
		_updatedDiagnosis = null;
	}

	@Override
	public void changeClient() { /* do nothing */ }

	@Override
	public void runReport(ReportStruct.ReportType reportType, Query query) { /* do nothing */ }

	@Override
	public JComponent getComponent() {
		return this;
	}

	@Override
	public boolean isEditable() {
		return _rw;
	}

	@Override
	public Object checkValues(boolean checkSUD) {
		// A blank form is not an error and returns null. This also clears _updatedDiagnosis,
		// so apply adds nothing.
		if (isEmpty()) {
			// Clearing the pending diagnosis here keeps an earlier readScreen result from being
			// applied.
			_updatedDiagnosis = null;
			return null;
		}

		try {
			// readScreen throws on non-numeric GAF text. The catch below turns that into a
			// returned message such as "Invalid Axis V GAF Current".
			_updatedDiagnosis = readScreen();
			if (hasChanges()) {
				// Rows are checked in order, and the first failure is returned. Text that did not
				// resolve is invalid, a flag-3 code with a blank modifier fails, and then the
				// code's own validate result is checked.
				for (int i = 0; i < CODE_LABELS.length; ++i) {
					if (_diags[i] == null && _diagNums[i].getText().length() > 0) {
						return CODE_LABELS[i] + " is invalid.";
					}
					// flag 3: the code requires a modifier
					if (_diags[i] != null && _modifiers[i].getText().length() == 0 && _diags[i].getFlag(3)) {
						return CODE_LABELS[i] + " requires a modifier.";
					}
					if (_diags[i] != null && _diags[i].validate() != null) {
						return CODE_LABELS[i] + ":" + _diags[i].validate();
					}
				}
			}

		} catch (Exception e) {
			return e.getMessage();
		}
		// Reached when the row checks pass or are skipped because nothing changed. A null result
		// means the form is acceptable.
		return _updatedDiagnosis.validate(checkSUD);
	}

	@Override
	public boolean clobberCheck(boolean skip) {
		// A true result lets the caller go on. When checkValues reports an error, the user chooses
		// between discarding the changes (true) and staying (false). checkValues also replaces
		// _updatedDiagnosis as a side effect.
		if (skip) {
			return true;
		}
		Object error = checkValues(false);
		if (error == null) {
			return true;
		}
		return JOptionPane.showConfirmDialog(this, "Error: " + error.toString() + "\nDiscard changes?", "Unable to Save", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	/**
	 * A form loaded from a diagnosis is never empty, because setData writes "UK" into a zero GAF.
	 * Combo index 0 counts as blank, so choosing "Axis I" as principal axis does not make the form
	 * non-empty.
	 */
	private boolean isEmpty() {
		if (_gaf.getText().length() > 0) {
			return false;
		}
		if (_gafHigh.getText().length() > 0) {
			return false;
		}
		for (int i = 0; i < _diags.length; ++i) {
			if (_diags[i] != null || _diagNums[i].getText().length() > 0) {
				return false;
			}
			if (_modifiers[i].getText().length() > 0) {
				return false;
			}
		}
		if (_desc3.getText().length() > 0) {
			return false;
		}
		if (_desc4.getText().length() > 0) {
			return false;
		}
		if (_history.getText().length() > 0) {
			return false;
		}
		for (int i = 0; i < _axis4.length; ++i) {
			if (_axis4[i].getSelectedIndex() > 0) {
				return false;
			}
		}
		if (_priAxis.getSelectedIndex() > 0) {
			return false;
		}

		return true;
	}

	/**
	 * With a null diagnosis every field keeps its current content, and only the _desc4 state is
	 * refreshed.
	 */
	private void setData(Diagnosis d) {
		if (d != null) {
			_diags[0]     = d.getCode1PA();
			_diags[1]     = d.getCode1PB();
			_diags[2]     = d.getCode1PC();
			_diags[3]     = d.getCode1SA();
			_diags[4]     = d.getCode1SB();
			_diags[5]     = d.getCode2A();
			_diags[6]     = d.getCode2B();

			// This array has eight entries, ending with desc3, but the loop reads only the first
			// seven, one per code row.
			String[] modifiers = {
					d.getDesc1PA(),
					d.getDesc1PB(),
					d.getDesc1PC(),
					d.getDesc1SA(),
					d.getDesc1SB(),
					d.getDesc2A(),
					d.getDesc2B(),
					d.getDesc3()
			};

			for (int i = 0; i < CODE_LABELS.length; ++i) {
				_diagNums[i].setText(_diags[i] != null ? _diags[i].getCode() : "");
				_diagNames[i].setText(_diags[i] != null ? _diags[i].getLabel() : "");
				_modifiers[i].setText(modifiers[i]);
			}
			for (int i = 0; i < _axis4.length; ++i) {
				// Pairs combo i with getAxisIV()[i], so the stored items must follow the AxisIV
				// enum order.
				_axis4[i].setSelectedItem(d.getAxisIV()[i].getValue());
			}
			_desc3.setText(d.getDesc3());
			_desc4.setText(d.getDesc4());
			_history.setText(d.getHistory());
			// The principal axis is stored 1-based: 1 selects index 0, "Axis I", and readScreen
			// adds 1 back.
			_priAxis.setSelectedIndex(d.getPriAxis() - 1);
			// Zero is shown as "UK", and readScreen turns "UK" or blank back into 0. For example,
			// a GAF of 0 gives "UK", which round-trips to 0.
			_gaf.setText(d.getGAF() == 0? "UK" : d.getGAF()+"");
			_gafHigh.setText(d.getGAFHigh() == 0? "UK" : d.getGAFHigh()+"");
		}
		// Passes the enabled state of the Axis III field, not _rw, as the permission to enable
		// _desc4.
		setOtherAxisIVEnabled(_desc3.isEnabled());
	}

	private void setOtherAxisIVEnabled(boolean enable) {
		// _desc4 starts disabled and is enabled only when the eleventh combo holds an impairment
		// with id above 0. Otherwise its text is cleared, so a stale description cannot be saved.
		_desc4.setEnabled(false);
		Problem.Impairment i = (Problem.Impairment) _axis4[10].getSelectedItem();
		if (i != null && i.getId() > 0) {
			_desc4.setEnabled(enable);
		} else {
			_desc4.setText("");
		}
	}

	protected Diagnosis readScreen() throws Exception {
		int gaf = 0;
		int gafHigh = 0;
		String errMsg = null;
		DiagCode PA = _diags[0];
		DiagCode PB = _diags[1];
		DiagCode PC = _diags[2];
		DiagCode SA = _diags[3];
		DiagCode SB = _diags[4];
		DiagCode T2A = _diags[5];
		DiagCode T2B = _diags[6];
		String descPA = _modifiers[0].getText();
		String descPB = _modifiers[1].getText();
		String descPC = _modifiers[2].getText();
		String descSA = _modifiers[3].getText();
		String descSB = _modifiers[4].getText();
		String desc2A = _modifiers[5].getText();
		String desc2B = _modifiers[6].getText();

		try {
			// errMsg is updated before each parse, so the catch can name the field that failed.
			// For example, "abc" in GAF High gives "Invalid Axis V GAF High ". Neither value is
			// range-checked here.
			errMsg = "Invalid Axis V GAF Current";
			if (_gaf.getText().length() > 0 && !_gaf.getText().equals("UK")) {
				gaf = Integer.parseInt(_gaf.getText());
			}
			errMsg = "Invalid Axis V GAF High ";
			if (_gafHigh.getText().length() > 0 && !_gafHigh.getText().equals("UK")) {
				gafHigh = Integer.parseInt(_gafHigh.getText());
			}
		} catch (NumberFormatException nfe) {
			throw new Exception(errMsg);
		}
		// The array has one item per AxisIV value, in enum order, pairing each value with its
		// combo's current impairment.
		final Diagnosis.AxisIVItem [] axisIV = new Diagnosis.AxisIVItem[Diagnosis.AxisIV.values().length];
		for(int i = 0; i < _axis4.length; ++i) {
			axisIV[i] = new Diagnosis.AxisIVItem(
					Diagnosis.AxisIV.values()[i],
					(Problem.Impairment) _axis4[i].getSelectedItem()
			);
		}
		// The new diagnosis is dated today. It takes the resolved codes from _diags rather than
		// the typed text, and the principal axis index is shifted to 1-based.
		return new Diagnosis(
				PA,
				PB,
				PC,
				SA,
				SB,
				T2A,
				T2B,
				gaf,
				gafHigh,
				_priAxis.getSelectedIndex() + 1,
				new LocalDate(),
				descPA,
				descPB,
				descPC,
				descSA,
				descSB,
				desc2A,
				desc2B,
				_desc3.getText(),
				_desc4.getText(),
				_history.getText(),
				axisIV
		);
	}

	/**
	 * Opens a code search for one row and writes the chosen code back into that row's fields.
	 */
	private class SearchAction extends AbstractAction {
		int _row;
		public SearchAction(int row) {
			super("Search");
			_row = row;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Sorts a copy by toString, ignoring case, so the session's own list is not reordered.
			// The dialog starts from the row's current text.
			ArrayList<DiagCode> diags = new ArrayList<DiagCode>(_session.getDiagCodes());
			Collections.sort(diags, new OrderByToStringIgnoreCase());
			SearchDialog sd = SearchDialog.show(null, diags, _diagNums[_row].getText(), new LocalDate());
			if (sd.haveSelected()) {
				_diags[_row] = (DiagCode)sd.getSelected();
				_diagNums[_row].setText(_diags[_row].getCode());
				_diagNames[_row].setText(_diags[_row].getLabel());
				Color txtBG = UIManager.getColor("TextField.background");
				Color btnBG = UIManager.getColor("Button.background");
				// Clears any red marking the focus listener left on this row.
				_diagNums[_row].setBackground(txtBG);
				_diagBtns[_row].setBackground(btnBG);
			}
		}
	}

	/**
	 * Resolves the typed code when the number field loses focus, and marks unresolved rows in red.
	 */
	private class DiagFocusListener extends FocusAdapter {

		private int _row;

		public DiagFocusListener(int row) {
			_row = row;
		}

		@Override
		public void focusLost(FocusEvent e) {
			// Temporary focus loss, such as switching windows, leaves the row alone.
			if(e.isTemporary()) {
				return;
			}
			String code = _diagNums[_row].getText();
			// Skips the lookup when the text still matches the resolved code, which keeps a valid
			// row from being searched again.
			if (_diags[_row] != null && _diags[_row].getCode().equals(code)) {
				return;
			}
			Color txtBG = UIManager.getColor("TextField.background");
			Color btnBG = UIManager.getColor("Button.background");

			// A blank field clears the row's code and resets both colours, which makes the row
			// valid-empty.
			if (code.length() == 0) {
				_diags[_row] = null;
				_diagNames[_row].setText("");
				_diagNums[_row].setBackground(txtBG);
				_diagBtns[_row].setBackground(btnBG);
				return;
			}
			// Zero matches turns the number field red and shows "*not found*". More than one match
			// turns the search button red to point the user to it. Exactly one match is adopted,
			// and its canonical code replaces the typed text.
			List<DiagCode> codes = _session.getDiagCodes(code);
			if (codes.size() == 0) {
				_diags[_row] = null;
				_diagNames[_row].setText("*not found*");
				_diagNums[_row].setBackground(Color.red);
				_diagBtns[_row].setBackground(btnBG);
			} else if (codes.size() > 1) {
				_diags[_row] = null;
				_diagNames[_row].setText("*multiple matches*");
				_diagNums[_row].setBackground(txtBG);
				_diagBtns[_row].setBackground(Color.red);
			}	else {
				_diags[_row] = codes.get(0);
				_diagNums[_row].setText(_diags[_row].getCode());
				_diagNames[_row].setText(_diags[_row].getLabel());
				_diagNums[_row].setBackground(txtBG);
				_diagBtns[_row].setBackground(btnBG);
			}
		}
	}
}
