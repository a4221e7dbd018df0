/*
 * Collects one day of paraprofessional personal-care activity for a chart's patient and turns it
 * into Service records. The user picks a facility, a therapist and a date, then types one activity
 * letter into each of sixty ten-minute slots starting at 07:00. On OK the slot texts are copied
 * into _timeValues, and makeServices builds one approved ServiceSequence for each slot holding a
 * recognized letter, validating each one and disposing the dialog only when all pass. Changing the
 * date reloads the facility and therapist lists for that day through the Session while keeping the
 * current selections. Callers read the result through getServices once the modal dialog closes.
 */
package dvns.milan.editors;

import dvns.data.VBitSet;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.BoxListModel;
import dvns.gui.components.DateTimeEditor;
import dvns.milan.data.ACL;
import dvns.milan.data.Chart;
import dvns.milan.data.Code;
import dvns.milan.data.DiagCode;
import dvns.milan.data.Diagnosis;
import dvns.milan.data.Facility;
import dvns.milan.data.Lookup;
import dvns.milan.data.Patient;
import dvns.milan.data.PatientPayorSet;
import dvns.milan.data.Service;
import dvns.milan.data.ServiceField;
import dvns.milan.data.ServiceSequence;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.MaskFormatter;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Dialog for populating parapro charts by-day
 */
public class ParaDailyDialog extends JDialog
{
	private Session _session;
	private Chart _chart;
	private Facility _facility;
	private Component _parent;
	private Patient _patient;
	private BoxListModel<String, Therapist> _therapistModel;
	private BoxListModel<String, Facility> _facModel;
	private JComboBox _facilityField;
	private JComboBox _therapistField;
	private DateTimeEditor _dateField;
	private JTextArea _noteField;
	/**
	 * Raw text of the sixty slot fields in grid order, set when OK is pressed; index 0 is 07:00
	 * and each index adds ten minutes.
	 */
	private ArrayList<String> _timeValues;
	/**
	 * Stays null until OK gets past the facility and therapist checks; after a failed validation
	 * it is reset to null.
	 */
	private List<Service> _services;
	
	/**
	 * The first therapist list is the set passed in, not the date-filtered list that later date
	 * changes produce.
	 */
	public ParaDailyDialog(Component parent, Session session, Chart chart, Set<Therapist> therapists) 
	{
		super();
		setTitle("Daily Paraprofessional Entry Form");
		setModal(true);
		_parent = parent;
		_session = session;
		_chart = chart;
		_patient = chart.getPatient();
		_services = null;
		buildDialog(session, therapists);
	}
	
	/**
	 * pack sizes the dialog to its grid before it is positioned; since the dialog is modal,
	 * setVisible returns only after dispose, so the returned dialog already holds its services or
	 * null.
	 */
	public static ParaDailyDialog showDialog(Component parent, Session session, Chart chart, Set<Therapist> therapists) 
	{
		ParaDailyDialog dlg = new ParaDailyDialog(parent, session, chart, therapists);
		dlg.pack();
		UIUtils.setLocationRelativeTo(parent, dlg);
		dlg.setVisible(true);
		return dlg;
	}

	private void buildDialog(Session session, Set<Therapist> therapists) {
		// Define layout
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		Container content = this.getContentPane();
		content.setLayout(new GridBagLayout());

		// Define components
		JLabel labelThera = new JLabel("Therapist:");
		setTherapistModel(therapists);
		_therapistField = new JComboBox(_therapistModel);
		JLabel labelFac = new JLabel("Facility:");
		// setFacModel reads _facilityField only when _facModel already exists, so making this call
		// before the combo box is created keeps the first call from touching a null field.
		setFacModel(new LocalDate());
		_facilityField = new JComboBox(_facModel);
		JLabel labelCode = new JLabel("Code:");
		JLabel labelCodeField = new JLabel("T1019 Personal Care");
		JLabel labelDate = new JLabel("Date:");
		// The editor starts at the current date and time and takes its time zone settings from the
		// session.
		_dateField = new DateTimeEditor(new DateTime(), null, null, true, true, true, session.isDifferentTimeZone(), "",
            session.getUserCustomTZ(), session.getFacZones());
		JLabel labelNote = new JLabel("Note:");
		_noteField = UIUtils.createTextArea(4, 32);
		_noteField.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyTyped(KeyEvent ke)
			{
				// Note text is limited to 240 characters
				String natext = _noteField.getText();
				int len = natext.length();
				// At exactly 240 characters the typed key is consumed; longer text, such as a
				// paste, is cut back to its first 240 characters on the next typed key.
				if (len == 240) ke.consume();
				else if (len > 240)
					_noteField.setText(natext.substring(0, 240));
			}
		});
		_noteField.setLineWrap(true);
		_noteField.setWrapStyleWord(true);
		JScrollPane notePane = new JScrollPane(_noteField);
		JLabel labelMnemonic = new JLabel("<html>Valid Entries: T - Toileting, F - Feeding, P - Positioning, H - Hygiene,<br>S - Supervision, M - Mobility Assistance, B - Behavior Intervention<br>E - Emergency Intervention, O - Other</html>");
		JPanel pTime = new JPanel(new GridBagLayout());
		pTime.setBorder(BorderFactory.createEtchedBorder());
		NumberFormat nf = new DecimalFormat("00");
		JFormattedTextField[] timeField = new JFormattedTextField[60];
		MaskFormatter mf = null;
		try {
			mf = new MaskFormatter("*");
			// Each slot takes a single character from the listed activity letters, in either case.
			mf.setValidCharacters("TtFfPpHhSsMmBbEeOo");
		} catch (ParseException ex) { }
		// Labels start at 07:00 and advance ten minutes per cell, row by row, six cells per hour;
		// after 12 the label hour wraps to 1, so the last row reads 04:00 to 04:50.
		int hr = 7;
		int min = 0;
		int i = 0;
		for (int row = 0; row < 10; row++) {
			for (int col = 0; col < 6; col++) {
				JPanel pSection = new JPanel();
				pSection.add(new JLabel(nf.format(hr) + ":" + nf.format(min)), new GBC(0, 0, 1, 1, 0, 0, GBC.CENTER, GBC.NONE));
				timeField[i] = new JFormattedTextField(mf);
				pSection.add(timeField[i], new GBC(1, 0, 1, 1, 0, 0, GBC.CENTER, GBC.NONE));
				timeField[i].setColumns(1);
				pTime.add(pSection, new GBC(col, row, 1, 1, 0, 0, GBC.CENTER, GBC.NONE, new Insets(0, 0, 0, 0)));
				pSection.setBorder(BorderFactory.createEtchedBorder());
				i++;
				if (min != 50) min += 10;
				else {
					min = 0;
					if (hr < 12) hr++;
					else hr = 1;
				}
			}
		}
		
		JPanel pButtons = new JPanel();
		JButton ok = new JButton(new AbstractAction("OK") { public void actionPerformed(ActionEvent e)
		{
			// Copies all sixty slot texts in grid order before building services. Exceptions from
			// makeServices appear in an exception dialog and the dialog stays open; the boolean
			// result is ignored because makeServices disposes the dialog itself on success.
			ArrayList<String> values = new ArrayList<String>();
			int j = 0;
			for (int k = 60; j < k; j++)
				values.add(timeField[j].getText());
			try {
				setTimeValues(values);
				makeServices();
			} catch (Exception ex) { MsgDlg.showException(null, ex); }
		}
		});
		JButton cancel = new JButton(new AbstractAction("Cancel") { public void actionPerformed(ActionEvent e)
		{
			cancel();
		}
		});
		// dateChanged runs on every edit of the date text, not only when editing ends.
		_dateField.addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent de) { dateChanged(_dateField); }
            public void insertUpdate(DocumentEvent de) { dateChanged(_dateField); }
            public void removeUpdate(DocumentEvent de) { dateChanged(_dateField); }
        });
		
		// Define component locations
		content.add(labelFac, new GBC(0, 1, 1, 1, 0, 0, GBC.EAST, GBC.NONE));
		content.add(_facilityField, new GBC(1, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		content.add(labelThera, new GBC(2, 1, 1, 1, 0, 0, GBC.EAST, GBC.NONE));
		content.add(_therapistField, new GBC(3, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		content.add(labelDate, new GBC(0, 2, 1, 1, 0, 0, GBC.EAST, GBC.NONE));
		content.add(_dateField, new GBC(1, 2, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		content.add(labelCode, new GBC(2, 2, 1, 1, 0, 0, GBC.EAST, GBC.NONE));
		content.add(labelCodeField, new GBC(3, 2, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		content.add(labelNote, new GBC(0, 3, 1, 1, 0, 0, GBC.EAST, GBC.NONE));
		content.add(notePane, new GBC(1, 3, 3, 1, 0, 0, GBC.WEST, GBC.NONE));
		content.add(labelMnemonic, new GBC(0, 4, 4, 1, 0, 0, GBC.CENTER, GBC.NONE));
		pButtons.add(ok, new GBC(0, 0, 1, 1, 0, 0, GBC.EAST, GBC.NONE));
		pButtons.add(cancel, new GBC(1, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		content.add(pTime, new GBC(0, 5, 4, 1, 0, 0, GBC.CENTER, GBC.NONE));
		content.add(pButtons, new GBC(0, 6, 4, 1, 0, 0, GBC.CENTER, GBC.NONE));
	}
	
	/**
	 * A date that fails to parse shows its message and leaves both lists as they are; a null date
	 * is ignored.
	 */
	private void dateChanged(DateTimeEditor de)
	{
		DateTime date = null;
		try { date = de.getDateTime(); }
		catch (Exception e) { MsgDlg.showError(this, e.getMessage()); return; }
		if (date == null) return;
		setFacModel(date.toLocalDate());
		setTherapistModel(date.toLocalDate());
	}
	
	/**
	 * For each slot it builds the time stamp, maps the letter to a radio index, then builds and
	 * validates a ServiceSequence. The first problem shows a message and returns false, leaving
	 * the dialog open.
	 */
	private boolean makeServices() throws Exception
	{
		getDate();
		String date = getDateString();
		int hr = 7;
		int min = 0;
		
		NumberFormat nf = new DecimalFormat("00");
		Facility fac = getFacility();
		if (fac == null) {
			MsgDlg.showError(this, "Please select a facility.");
			return false;
		}
		if (getTherapist() == null) {
			MsgDlg.showError(this, "Please select a therapist.");
			return false;
		}
		_services = new ArrayList<Service>();
		ArrayList<String> stringTimes = getTimeValues();
		for (String s : stringTimes) {
			// Uppercasing lets the lowercase letters the mask accepts map to the same index.
			s = s.toUpperCase();
			String shr = nf.format(hr);
			String smin = nf.format(min);
			String time = shr + ":" + smin;
			DateTime bserved = getTimeStamp(time);
			// The hour counts on a 24-hour clock here, so slot 0 is stamped 07:00 and slot 59,
			// labelled 04:50 in the grid, is stamped 16:50.
			min += 10;
			if (min > 50) {
				min = 0;
				hr++;
			}
			int mnemo = -1;
			// Letters map in their listed order, T=0 through O=8; for example 'F' becomes index 1
			// and the radio value "1:". Any other first character leaves -1, and that slot is
			// skipped.
			switch (s.charAt(0)) {
			case 'T': mnemo = 0; break;
			case 'F': mnemo = 1; break;
			case 'P': mnemo = 2; break;
			case 'H': mnemo = 3; break;
			case 'S': mnemo = 4; break;
			case 'M': mnemo = 5; break;
			case 'B': mnemo = 6; break;
			case 'E': mnemo = 7; break;
			case 'O': mnemo = 8; break;
			}
			if (mnemo == -1) continue;
			// Every service shares these fixed begin and end values, code group, source and empty
			// description; only the time stamp and the radio answer change from slot to slot.
			int beg = 600;
			int end = 600;
			int code_id = 116;
			Lookup codeGroup = new Lookup(new Lookup.LookupType("CodeGroup"),
					code_id, "Personal Care", false);
			String source = "S2NUNU";
			String description = "";
			// The flag set is sized to the label count, with only bit 4 set.
			VBitSet flags = new VBitSet(0, ServiceSequence.Flags.LABELS.length);
			flags.set(ServiceSequence.Flags.SIGNED.getId(), true);
			ServiceField[] sFields = new ServiceField[1];
			sFields[0] = new ServiceField.Radio("", mnemo + ":");
			ServiceSequence seq = new ServiceSequence(null, beg, end, getDiagCode(), 1, source, description,
					bserved, _session.getUserCustomTZ(), ServiceSequence.Status.APPROVED, getTherapist(), fac, codeGroup,
					ServiceSequence.Progress.SLIGHTPROGRESS, null, sFields, flags, Boolean.valueOf(true), Boolean.valueOf(true), 0, 0, 0, 0,
					0, 0, 0, null, 0, 0, 0, null, _session.getUserCustomTZ(), fac.getType());
            // The primary code is looked up for each slot's own date. A null code is reported as
            // ineligibility and stops the whole batch; the services already built are discarded
            // and the dialog stays open.
            Code code = _session.getPrimaryCode(fac, _patient, codeGroup, bserved.toLocalDate());
			if (code == null)
			{
				MsgDlg.showError(this, "Patient appears to be ineligible on " + date + ", no notes were added.");
				_services = null;
				return false;
			}
			// validateExtra runs only when seq.validate returns null.
			String validate = seq.validate();
			if (validate == null) validate = seq.validateExtra(_session, _patient, code);
			if (validate != null) {
				MsgDlg.showError(this, validate);
				_services = null;
				return false;
			}
			_services.add(new Service(_chart, seq));
		}
		// The dialog is disposed only after every slot has passed, so getServices then returns the
		// complete list.
		this.dispose();
		return true;
	}
	
	private void cancel()
	{
		this.dispose();
	}

	/**
	 * Replaces the model contents with every therapist given, in the set's iteration order.
	 */
	private void setTherapistModel(Set<Therapist> therapists) 
	{
		if (_therapistModel == null) _therapistModel = new BoxListModel<String, Therapist>();
		_therapistModel.setValues(new ArrayList(therapists));
	}

	/**
	 * Rebuilds the therapist list for a date. Each of the patient's therapists for that date is
	 * kept when a credential ACL has item A 113, item B equal to its id, and an
	 * effective-to-expires window that covers today's date. A therapist with two matching entries
	 * appears twice. If none match, the previous selection stays as the only choice, and it is
	 * reselected afterwards.
	 */
	@SuppressWarnings("unchecked")
	private void setTherapistModel(LocalDate date) 
	{
		List<Therapist> add = new ArrayList<Therapist>();
		Therapist t = null;
		if (_therapistModel == null) _therapistModel = new BoxListModel<String, Therapist>();
		else t = (Therapist) _therapistModel.getSelectedItem();
		List<Therapist> list = this.getSession().getPatientTherapists(_patient.getId(), date);
		for (Therapist th : list) {
			for (ACL a : this.getSession().getCredentialThera()) {
				if (a.getItemA() != 113) continue;
				if (th.getId() != a.getItemB()) continue;
				if (a.getExpires().compareTo(new LocalDate()) >= 0 && a.getEffective().compareTo(new LocalDate()) <= 0) {
					add.add(th);
				}
			}
		}
		if (add.size() == 0) {
			if (t != null) add.add(t);
		}
		Collections.sort(add, new OrderByToStringIgnoreCase());
		_therapistModel.setValues(add);
		if (t != null) _therapistField.setSelectedItem(t);
	}

	/**
	 * Reloads the patient's facilities for the date; when none come back, the previous selection
	 * is kept as the only entry, so an existing choice survives a date with no facilities.
	 */
	private void setFacModel(LocalDate date)
	{
		Facility f = null;
		if (_facModel == null) _facModel = new BoxListModel<String, Facility>();
		else f = (Facility) _facilityField.getSelectedItem();
		List<Facility> updated = this._session.getPatientFacilities(this._patient.getId(), date);
		if (updated.size() == 0) {
			if (f != null) updated.add(f);
		}
		Collections.sort(updated, new OrderByToStringIgnoreCase());
		_facModel.setValues(updated);
		if (f != null) _facilityField.setSelectedItem(f);
	}
	
	private Session getSession() {
		return this._session;
	}
	
	@SuppressWarnings("unused")
	private Chart getChart() {
		return _chart;
	}
	
	public Therapist getTherapist() {
		return (Therapist) _therapistField.getSelectedItem();
	}
	
	public Patient getPatient() {
		return _patient;
	}
	
	/**
	 * Falls back to the current date and time when the editor's text cannot be parsed, so callers
	 * always get a date.
	 */
	public DateTime getDate() {
		DateTime date = null;
		try
		{
			date = _dateField.getDateTime();
		}
		catch (Exception e)
		{
			date = new DateTime();
		}
		return date;
	}
	
	public JTextArea getNoteField() {
		return _noteField;
	}
	
	public ArrayList<String> getTimeValues() {
		return _timeValues;
	}
	
	private void setTimeValues(ArrayList<String> values) {
		this._timeValues = values;
	}
	
	public Facility getFacility() {
		return (Facility) _facilityField.getSelectedItem();
	}
	
	/**
	 * The diagnosis is chosen by ServiceDialog.findDiagnosis for the selected date; the result is
	 * null when none applies.
	 */
	public String getDiagText() {
		Diagnosis diag = ServiceDialog.findDiagnosis(_chart.getDiagnoses(), getDate().toLocalDate());
		if (diag == null) return null;
		return diag.getDiagText();
	}
	
	/**
	 * Same lookup as getDiagText; a null code is passed straight into each ServiceSequence.
	 */
	private DiagCode getDiagCode() {
		Diagnosis diag = ServiceDialog.findDiagnosis(_chart.getDiagnoses(), getDate().toLocalDate());
		if (diag == null) return null;
		return diag.getDiagCode();
	}
	
	private String getDateString() {
		return DateUtils.JODA_LOCALDATE.print(getDate());
	}
	
	/**
	 * Joins the date string and the HH:mm time with no separator to match the pattern, which
	 * expects the date part as MM/dd/yyyy; a parse failure is rethrown as a RuntimeException
	 * carrying only the message.
	 */
	private DateTime getTimeStamp(String time) {
        DateTimeFormatter f = DateTimeFormat.forPattern("MM/dd/yyyyHH:mm");
        
        try { return f.parseDateTime(getDateString() + time); }
        catch (Exception e) { throw new RuntimeException(e.getMessage()); }
	}
	
	/**
	 * Prefers Account1 of the primary payor set for the selected date; with no set, or a blank
	 * account, it returns "DOB " followed by the patient's date of birth.
	 */
	public String getPatientAccount() {
		String acct = "DOB " + _patient.getDoB();
		PatientPayorSet payors = _session.getPrimaryPayorSet(_patient, getDate().toLocalDate());
		if (payors == null) return acct;
		String auth = payors.getAccount1();
		if (auth == null || auth.equals("")) auth = acct;
		return auth;
	}
	
	public String getCodeText() {
		return "T1019 Personal Care";
	}
	
	/**
	 * Null when OK never got past the facility and therapist checks, including when the dialog was
	 * cancelled.
	 */
	public List<Service> getServices()
	{
		return _services;
	}
}
