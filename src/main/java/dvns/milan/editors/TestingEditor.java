/*
 * Edits testing records for a session by showing the last element of a list and saving a change as
 * a new record appended to it, never changing an existing one. init builds the fields and loads
 * the current record through revert. Callers run checkValues first, which reads the screen into a
 * pending record and validates it. apply then appends that pending record only if it differs from
 * the last one. revert discards the pending record and reloads the last entry.
 */
package dvns.milan.editors;

import dvns.data.Query;
import dvns.gui.LinkBox;
import dvns.gui.UIUtils;
import dvns.gui.components.BoxListModel;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.data.Testing;
import dvns.milan.data.Therapist;
import dvns.util.GBC;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.JTextComponent;

import org.joda.time.LocalDate;

public class TestingEditor extends JPanel implements Editor {
	/**
	 * History of records: the last element is the current one, and apply appends to it.
	 */
	private List<Testing>		_list		= null;
	private List<JTextComponent>	_fields		= null;

	private Session				_session	= null;
	/**
	 * Pending record set by checkValues; null means there is nothing to save.
	 */
	private Testing				_updatedTesting	= null;

	private JSpinner			_hours		= null;
	private LinkBox				_therapist	= null;
	private JTextArea			_reason		= null;
	private JTextArea			_affected	= null;
	private JTextArea			_desc		= null;
	private JTextArea			_history	= null;
	private boolean				_rw			= false;

	public void runReport(ReportStruct.ReportType report, Query qry) {
	}

	public void changeClient() {
	}

	/**
	 * Wraps the single record in a one-element list, so apply appends after it.
	 */
	public TestingEditor (Session session, Testing testing, boolean rw) {
		_list = new ArrayList<Testing> (1);
		_list.add(testing);
		init(session, rw);
	}

	/**
	 * Uses the caller's list directly, so apply appends to the caller's list.
	 */
	public TestingEditor (ChartPanel svcPanel, Session session, List<Testing> list, boolean rw) {
		_list = list;
		init(session, rw);
	}

	private void init (Session session, boolean rw) {
		_rw = rw;
		_session = session;
		_fields = new ArrayList<JTextComponent>();

		// Copies the session's therapists before adding the placeholder from Therapist.getBogus,
		// then sorts by Therapist's natural order.
		List<Therapist> therapists = new ArrayList<Therapist> (session.getTherapists());
		therapists.add(Therapist.getBogus());
		Collections.sort(therapists);

		_history = UIUtils.createTextArea(5,40);
		_desc = UIUtils.createTextArea(5,40);
		_reason = UIUtils.createTextArea(5,40);
		_affected= UIUtils.createTextArea(5,40);

		_fields.add(_history);
		_fields.add(_desc);
		_fields.add(_reason);
		_fields.add(_affected);

		// Hours run from 0 to 99 in steps of 1, starting at 0.
		_hours = new JSpinner (new SpinnerNumberModel(0, 0, 99, 1));
		_therapist = new LinkBox<Therapist> (new BoxListModel(therapists));

		Insets i = new Insets(1,5,1,5);
		this.setLayout(new GridBagLayout());

		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		JScrollPane scroller = new JScrollPane(panel);

		int y = 0;
		ChartPanel.addRow(y++, panel, "Treatment History", _history, KeyEvent.VK_T);
		ChartPanel.addRow(y++, panel, "Reason", _reason, KeyEvent.VK_R);
		ChartPanel.addRow(y++, panel, "Goals Affected", _affected, KeyEvent.VK_G);
		ChartPanel.addRow(y++, panel, "Description", _desc, KeyEvent.VK_D);

		JPanel thPanel = new JPanel();
		thPanel.setLayout(new GridBagLayout());

		thPanel.add(new JLabel("Estimated Testing Hours"), new GBC(0,0,1,1,0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		thPanel.add(_hours, new GBC(1,0,1,1,1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		thPanel.add(new JLabel("Performed By"), new GBC(2,0,1,1,1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL));
		thPanel.add(_therapist, new GBC(3,0,1,1,1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE));

		// After the four rows y is 4, so the hours and therapist line goes in grid row 8.
		panel.add(thPanel, new GBC(0,y*2,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, i));

		this.add(scroller, new GBC(0,0,1,1,1.0,1.5,GridBagConstraints.WEST,GridBagConstraints.BOTH, i));

		// Fields are read-only when the editor was opened read-only or the session lacks
		// CHARTEDIT. isEditable still reports only the rw flag.
		if (rw == false || !session.hasPerm(Session.Perm.CHARTEDIT)) {
			_history.setEditable(false);
			_desc.setEditable(false);
			_reason.setEditable(false);
			_affected.setEditable(false);

			_hours.setEnabled(false);
			_therapist.setEnabled(false);
		}

		// Loads the last record, or blanks when the list is empty, and clears any pending record.
		revert();
	}

	/**
	 * Returns null only when no fields exist; after init the list holds the four text areas.
	 */
	public List<JTextComponent> getFields() {
		if (_fields.size() == 0)
			return null;

		return _fields;
	}

	/**
	 * True only when checkValues left a pending record that differs from the last record. With an
	 * empty list, any pending record counts as a change.
	 */
	public boolean hasChanges() throws Exception {
		Testing lastTesting = null;

		if (_updatedTesting == null)
			return false;

		if (_list.size() > 0)
			lastTesting = _list.get(_list.size()-1);

		if (lastTesting != null && lastTesting.equals(_updatedTesting) == true)
			return false;

		return true;
	}

	public void revert() {
		if (_list.size() > 0)
			setData(_list.get(_list.size()-1));
		else
			setData(null);

		_updatedTesting = null;
	}

	/**
	 * Appends the pending record when it differs from the last one, then clears it either way. A
	 * second apply without a new checkValues therefore adds nothing.
	 */
	public void apply() throws Exception {
		if (hasChanges() == true)
			_list.add(_updatedTesting);

		_updatedTesting = null;
	}

	/**
	 * Returns null when the screen is empty and checkString is true, and then clears the pending
	 * record. Returns the exception message when readScreen throws. Otherwise returns whatever
	 * validate gives for the new pending record. With checkString false, an empty screen is still
	 * read and validated.
	 */
	public Object checkValues(boolean checkString) {
		if (isEmpty() && checkString) {
			_updatedTesting = null;
			return null;
		}

		try {
			_updatedTesting = readScreen();
		} catch (Exception ex) {
			return ex.getMessage();
		}

		return _updatedTesting.validate(checkString);
	}


	/**
	 * Returns true when force is set or the screen validates. Otherwise it asks whether to discard
	 * the changes and returns true only on Yes. Its checkValues call also stores the pending
	 * record.
	 */
	public boolean clobberCheck(boolean force) {
		int answer;

		if (force == true)
			return true;

		Object ret = checkValues(false);

		if (ret == null)
			return true;

		answer = JOptionPane.showConfirmDialog(this, "Error: " + ret.toString() + "\nDiscard changes?",
            								"Unable to Save", JOptionPane.YES_NO_OPTION);

		return (answer == JOptionPane.YES_OPTION);
	}

	public JComponent getComponent() { return this; }
	public boolean isEditable() { return _rw; }

	/**
	 * True only when hours is 0, all four text areas are empty and no therapist is selected.
	 */
	private boolean isEmpty() {
		boolean empty = true;

		if (((Number) _hours.getValue()).intValue() != 0)
			empty = false;

		if (_history.getText().length() > 0)
			return false;

		if (_desc.getText().length() > 0)
			return false;

		if (_reason.getText().length() > 0)
			return false;

		if (_affected.getText().length() > 0)
			return false;

		if (_therapist.getSelectedItem() != null)
			return false;

		return empty;
	}

	private void setData(Testing testing) {
		if (testing != null) {
			_hours.setValue(testing.getHours());

			_therapist.setSelectedItem(testing.getTherapist());

			_history.setText(testing.getHistory());
			_desc.setText(testing.getDescription());
			_reason.setText(testing.getReason());
			_affected.setText(testing.getAffected());
		} else {
			_hours.setValue(0);
			_therapist.setSelectedItem(null);

			_history.setText("");
			_desc.setText("");
			_reason.setText("");
			_affected.setText("");
		}
	}

	/**
	 * Builds a new record with id 0 and today's date from the current widget values. The therapist
	 * is null when none is selected.
	 */
	private Testing readScreen() throws Exception {
		return new Testing(
			0,
			((Number) _hours.getValue()).intValue(),
			new LocalDate(),
			(Therapist) _therapist.getSelectedItem(),
			_history.getText(),
			_reason.getText(),
			_affected.getText(),
			_desc.getText(),
			true
		);
	}
}
