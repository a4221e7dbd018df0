package dvns.milan.editors;

import dvns.data.Query;
import dvns.gui.UIUtils;
import dvns.milan.data.Chart;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.data.TFC;
import dvns.util.GBC;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.joda.time.LocalDate;

/**
 * Editor for a chart's therapeutic foster care (TFC) records. The records form a history list in
 * which the last entry is the one on screen; saving appends a new TFC and never changes an
 * existing one. checkValues reads the screen into _updatedTFC, hasChanges compares that with the
 * last entry (or with the blank form when there is none), and apply appends it. The sections
 * follow the printed TFC pages of a prior authorization.
 */
public class TFCEditor extends JPanel implements Editor {

	private boolean _rw;
	private List<TFC> _list;
	private List<JTextComponent> _fields;	// text areas, for the spell checker
	private List<JTextComponent> _texts;	// every text component on the form
	private TFC _emptyTFC;
	private TFC _updatedTFC;

	private JComboBox _status;
	private JComboBox _outcome;
	private JTextField _outOther;
	private JTextField _workerSup;
	private JTextField _worker2;
	private JTextField _wrkr2Phone;
	private JTextField _wrkr2Addr;
	private JTextField _wrkr2Sup;
	private JTextField _physician;
	private JTextField _physPhone;
	private JTextField _physAddr;
	private JTextField _schName;
	private JTextArea _medications;
	private JTextArea _allowance;
	private JTextArea _specialEd;
	private JTextArea _recPlan;
	private JTextField _recProvider;
	private JTextArea _indSkills;
	private JTextArea _indActs;
	private JTextField _indProvider;
	private JTextArea _subsActs;
	private JTextField _subsProvider;
	private JTextArea _basicIssues;
	private JTextArea _basicActs;
	private JTextField _basicProvider;
	private JTextArea _socialIssues;
	private JTextArea _socialActs;
	private JTextField _socialProvider;
	private JTextArea _crisisPlan;
	private JTextField _PFrequency;
	private JTextField _PLength;
	private JTextField _PLocation;
	private JTextField _PParts;
	private JTextArea _PResps;
	private JTextField _SFrequency;
	private JTextField _SLength;
	private JTextField _SLocation;
	private JTextField _SParts;
	private JTextArea _SResps;
	private JTextField _PRes;
	private JTextField _MRes;
	private JTextArea _DHSComments;

	/**
	 * Shows the TFC stored with a prior authorization. The record (if any) is wrapped in a private
	 * one-element list, so apply never reaches the chart.
	 */
	public TFCEditor(Session session, TFC tfc, boolean rw) {
		super(new GridBagLayout());

		_list = new ArrayList<TFC>(1);
		if (tfc != null) _list.add(tfc);
		init(session, rw);
	}

	/**
	 * Works on the chart's own TFC list, so apply appends straight into the chart's history and
	 * Chart.send sends the new entry.
	 */
	public TFCEditor(ChartPanel panel, Session session, Chart chart, boolean rw) {
		super(new GridBagLayout());

		_list = chart.getTFCs();
		init(session, rw);
	}

	/**
	 * Builds the form, sets editability, takes the blank snapshot and loads the latest record.
	 */
	private void init(Session session, boolean rw) {
		// Edit mode needs both the caller's request and the session's CHARTEDIT permission.
		_rw = rw && session.hasPerm(Session.Perm.CHARTEDIT);
		_fields = new ArrayList<JTextComponent>();
		_texts = new ArrayList<JTextComponent>();

		_status = new JComboBox(TFC.Status.values());
		_outcome = new JComboBox(TFC.Outcome.values());
		_outOther = field(15);
		// Only the "Other" outcome takes a description; TFC.validate rejects one for any other
		// outcome, so it is cleared when another outcome is chosen.
		_outcome.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean other = _outcome.getSelectedItem() == TFC.Outcome.OTHER;
				if (!other) _outOther.setText("");
				_outOther.setEditable(_rw && other);
			}
		});
		_workerSup = field(20);
		_worker2 = field(20);
		_wrkr2Phone = field(15);
		_wrkr2Addr = field(20);
		_wrkr2Sup = field(20);
		_physician = field(20);
		_physPhone = field(15);
		_physAddr = field(30);
		_schName = field(20);

		_medications = area();
		_allowance = area();
		_specialEd = area();
		_recPlan = area();
		_recProvider = field(30);
		_indSkills = area();
		_indActs = area();
		_indProvider = field(30);
		_subsActs = area();
		_subsProvider = field(30);
		_basicIssues = area();
		_basicActs = area();
		_basicProvider = field(30);
		_socialIssues = area();
		_socialActs = area();
		_socialProvider = field(30);
		_crisisPlan = area();
		_PFrequency = field(30);
		_PLength = field(30);
		_PLocation = field(30);
		_PParts = field(30);
		_PResps = area();
		_SFrequency = field(30);
		_SLength = field(30);
		_SLocation = field(30);
		_SParts = field(30);
		_SResps = area();
		_PRes = field(30);
		_MRes = field(30);
		_DHSComments = area();

		JPanel me = new JPanel(new GridBagLayout());
		JScrollPane scroll = new JScrollPane(me);
		scroll.getVerticalScrollBar().setUnitIncrement(30);
		add(scroll, new GBC(0, 0, 1, 1, 1, 1, GBC.CENTER, GBC.BOTH));

		String[] none = {};
		JTextArea[] noAreas = {};
		int y = 0;
		me.add(newSection("Client", none, noAreas,
				new String[] {"Client Status", "Outcome Goal", "Other Outcome", "Primary CW Supervisor",
					"Secondary CW Name", "Secondary CW Phone", "Secondary CW Address", "Secondary CW Supervisor",
					"Physician Name", "Physician Phone", "Physician Address", "School Attending"},
				new JComponent[] {_status, _outcome, _outOther, _workerSup,
					_worker2, _wrkr2Phone, _wrkr2Addr, _wrkr2Sup,
					_physician, _physPhone, _physAddr, _schName}),
				new GBC(0, y++, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
		me.add(newSection("Medications and Allowance", new String[] {"Medications", "Allowance"},
				new JTextArea[] {_medications, _allowance}, none, null),
				new GBC(0, y++, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
		me.add(newSection("Special Education Placement Services", new String[] {"Special Education Services"},
				new JTextArea[] {_specialEd}, none, null),
				new GBC(0, y++, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
		me.add(newSection("Recreational Services", new String[] {"Recreational Activities"},
				new JTextArea[] {_recPlan}, new String[] {"Provided By"}, new JComponent[] {_recProvider}),
				new GBC(0, y++, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
		me.add(newSection("Independent Living Skills", new String[] {"Skills", "Activities"},
				new JTextArea[] {_indSkills, _indActs}, new String[] {"Provided By"}, new JComponent[] {_indProvider}),
				new GBC(0, y++, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
		me.add(newSection("Substance Abuse Education/Prevention/Therapy", new String[] {"Activities"},
				new JTextArea[] {_subsActs}, new String[] {"Provided By"}, new JComponent[] {_subsProvider}),
				new GBC(0, y++, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
		me.add(newSection("Basic Living Skills Redevelopment", new String[] {"Redevelopment Issues", "In-Home Activities"},
				new JTextArea[] {_basicIssues, _basicActs}, new String[] {"Provided By"}, new JComponent[] {_basicProvider}),
				new GBC(0, y++, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
		me.add(newSection("Social Skills Redevelopment", new String[] {"Redevelopment Issues", "In-Home Activities"},
				new JTextArea[] {_socialIssues, _socialActs}, new String[] {"Provided By"}, new JComponent[] {_socialProvider}),
				new GBC(0, y++, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
		me.add(newSection("Crisis Intervention Plan", new String[] {"Crisis Intervention/Management Plan"},
				new JTextArea[] {_crisisPlan}, none, null),
				new GBC(0, y++, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
		String[] contact = {"Frequency", "Length", "Location", "Participants"};
		me.add(newSection("Family Visits or Contacts: With Biological Parents", new String[] {"Responsibilities"},
				new JTextArea[] {_PResps}, contact, new JComponent[] {_PFrequency, _PLength, _PLocation, _PParts}),
				new GBC(0, y++, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
		me.add(newSection("Family Visits or Contacts: With Biological Siblings", new String[] {"Responsibilities"},
				new JTextArea[] {_SResps}, contact, new JComponent[] {_SFrequency, _SLength, _SLocation, _SParts}),
				new GBC(0, y++, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
		me.add(newSection("Phone or Mail Restrictions", none, noAreas,
				new String[] {"Explanation of Phone Restrictions", "Explanation of Mail Restrictions"},
				new JComponent[] {_PRes, _MRes}),
				new GBC(0, y++, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
		me.add(newSection("DHS Worker Comments", new String[] {"Comments"},
				new JTextArea[] {_DHSComments}, none, null),
				new GBC(0, y++, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));

		for (JTextComponent text : _texts)
			text.setEditable(_rw);
		_status.setEnabled(_rw);
		_outcome.setEnabled(_rw);

		// The blank form is the baseline for a chart that has no TFC yet, so an untouched form is
		// neither a change nor an error.
		setData(null);
		_emptyTFC = readScreen();
		revert();
	}

	/**
	 * A text area that the spell checker also sees.
	 */
	private JTextArea area() {
		JTextArea area = UIUtils.createTextArea(3, 40);
		_fields.add(area);
		_texts.add(area);
		return area;
	}

	private JTextField field(int cols) {
		JTextField field = UIUtils.createTextField(cols);
		_texts.add(field);
		return field;
	}

	/**
	 * A titled block: the text areas through ChartPanel.addRow (two grid rows each), then the
	 * labelled short fields in a sub-panel below them.
	 */
	private static JPanel newSection(String title, String[] areaLabels, JTextArea[] areas,
			String[] fieldLabels, JComponent[] fields) {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createTitledBorder(title));

		for (int i = 0; i < areas.length; i++)
			ChartPanel.addRow(i, panel, areaLabels[i], areas[i]);

		JPanel sub = new JPanel(new GridBagLayout());
		for (int i = 0; i < fieldLabels.length; i++) {
			sub.add(new JLabel(fieldLabels[i]), new GBC(0, i, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
			sub.add(fields[i], new GBC(1, i, 1, 1, 1.0, 0.0, GBC.WEST, GBC.NONE));
		}
		panel.add(sub, new GBC(0, areas.length * 2, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

		return panel;
	}

	public List<JTextComponent> getFields() {
		if (_fields.size() == 0) return null;
		return _fields;
	}

	/**
	 * Nothing read since the last revert or apply is no change. The latest entry, or the blank
	 * form for an empty history, is the baseline.
	 */
	public boolean hasChanges() throws Exception {
		if (_updatedTFC == null) return false;

		TFC current = (_list.size() > 0) ? _list.get(_list.size() - 1) : _emptyTFC;
		return !current.equals(_updatedTFC);
	}

	/**
	 * Shows the latest entry, or the blank form, and drops any pending read.
	 */
	public void revert() {
		setData((_list.size() > 0) ? _list.get(_list.size() - 1) : null);
		_updatedTFC = null;
	}

	/**
	 * Appends the pending TFC when it differs from the latest one. The pending record is cleared
	 * either way, so a second apply adds nothing.
	 */
	public void apply() throws Exception {
		if (hasChanges()) _list.add(_updatedTFC);
		_updatedTFC = null;
	}

	/**
	 * A read-only editor has nothing to check. Otherwise the screen is read into _updatedTFC and
	 * TFC.validate decides; forceEffective true skips every check.
	 */
	public Object checkValues(boolean forceEffective) {
		if (!_rw) return null;

		_updatedTFC = readScreen();
		// An untouched first entry is no error.
		if (_list.size() == 0 && _updatedTFC.equals(_emptyTFC)) return null;

		return _updatedTFC.validate(forceEffective);
	}

	public boolean clobberCheck(boolean quiet) {
		if (quiet) return true;

		Object err = checkValues(false);
		if (err == null) return true;

		return JOptionPane.showConfirmDialog(this, "Error: " + err.toString() + "\nDiscard changes?",
				"Unable to Save", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	public void changeClient() {}

	public void runReport(ReportStruct.ReportType type, Query query) {}

	public JComponent getComponent() {
		return this;
	}

	public boolean isEditable() {
		return _rw;
	}

	/**
	 * A null TFC clears the form. The outcome is selected before the other-outcome text is set,
	 * because selecting an outcome clears that text.
	 */
	private void setData(TFC tfc) {
		if (tfc == null) {
			_status.setSelectedIndex(-1);
			_outcome.setSelectedIndex(-1);
			for (JTextComponent text : _texts)
				text.setText("");
			return;
		}

		_status.setSelectedItem(tfc.getStatus());
		_outcome.setSelectedItem(tfc.getOutcome());
		_outOther.setText(tfc.getOutOther());
		_workerSup.setText(tfc.getWorkerSup());
		_worker2.setText(tfc.getWorker2());
		_wrkr2Phone.setText(tfc.getWrkr2Phone());
		_wrkr2Addr.setText(tfc.getWrkr2Addr());
		_wrkr2Sup.setText(tfc.getWrkr2Sup());
		_physician.setText(tfc.getPhysician());
		_physPhone.setText(tfc.getPhysPhone());
		_physAddr.setText(tfc.getPhysAddr());
		_schName.setText(tfc.getSchName());
		_medications.setText(tfc.getMedications());
		_allowance.setText(tfc.getAllowance());
		_specialEd.setText(tfc.getSpecialEd());
		_recPlan.setText(tfc.getRecPlan());
		_recProvider.setText(tfc.getRecProvider());
		_indSkills.setText(tfc.getIndSkills());
		_indActs.setText(tfc.getIndActs());
		_indProvider.setText(tfc.getIndProvider());
		_subsActs.setText(tfc.getSubsActs());
		_subsProvider.setText(tfc.getSubsProvider());
		_basicIssues.setText(tfc.getBasicIssues());
		_basicActs.setText(tfc.getBasicActs());
		_basicProvider.setText(tfc.getBasicProvider());
		_socialIssues.setText(tfc.getSocialIssues());
		_socialActs.setText(tfc.getSocialActs());
		_socialProvider.setText(tfc.getSocialProvider());
		_crisisPlan.setText(tfc.getCrisisPlan());
		_PFrequency.setText(tfc.getPFrequency());
		_PLength.setText(tfc.getPLength());
		_PLocation.setText(tfc.getPLocation());
		_PParts.setText(tfc.getPParts());
		_PResps.setText(tfc.getPResps());
		_SFrequency.setText(tfc.getSFrequency());
		_SLength.setText(tfc.getSLength());
		_SLocation.setText(tfc.getSLocation());
		_SParts.setText(tfc.getSParts());
		_SResps.setText(tfc.getSResps());
		_PRes.setText(tfc.getPRes());
		_MRes.setText(tfc.getMRes());
		_DHSComments.setText(tfc.getDHSComments());
	}

	/**
	 * Builds a new TFC, id 0, dated today and marked for sending. The argument order must match
	 * the TFC constructor exactly; neighbouring strings would still compile if swapped.
	 */
	private TFC readScreen() {
		return new TFC(0, new LocalDate(),
				(TFC.Status)_status.getSelectedItem(), (TFC.Outcome)_outcome.getSelectedItem(), _outOther.getText(),
				_schName.getText(), _specialEd.getText(),
				_physician.getText(), _physPhone.getText(), _physAddr.getText(),
				_workerSup.getText(), _worker2.getText(), _wrkr2Phone.getText(),
				_wrkr2Addr.getText(), _wrkr2Sup.getText(),
				_medications.getText(), _allowance.getText(), _indSkills.getText(),
				_indProvider.getText(), _indActs.getText(), _recProvider.getText(),
				_subsProvider.getText(), _subsActs.getText(),
				_basicIssues.getText(), _basicProvider.getText(),
				_basicActs.getText(), _socialIssues.getText(),
				_socialProvider.getText(), _socialActs.getText(),
				_crisisPlan.getText(), _recPlan.getText(), _PFrequency.getText(),
				_PLength.getText(), _PLocation.getText(), _PParts.getText(), _PResps.getText(),
				_SFrequency.getText(), _SLength.getText(), _SLocation.getText(), _SParts.getText(),
				_SResps.getText(), _PRes.getText(),
				_MRes.getText(), _DHSComments.getText(),
				true);
	}
}
