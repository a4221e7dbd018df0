/*
 * Extends ServiceReport for the PayrollDetail report, adding a payroll-number field, include and
 * exclude rows of flag check boxes, and footer labels for payroll duration, units and amount.
 * readScreen packs the inherited filters plus these fields into a Query. It encodes each check-box
 * row as an integer through VBitSet and passes it as a string parameter. runQuery decodes a saved
 * Query back onto the same controls before searching. setResults2 fills the footer from the first
 * row of the second result set.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.data.VBitSet;
import dvns.gui.UIUtils;
import dvns.milan.data.Facility;
import dvns.milan.data.Lookup;
import dvns.milan.data.Patient;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.ServiceSequence;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

public class PayrollDetailedReport extends ServiceReport {
	private JLabel _payDur;
	private JLabel _payUnits;
	private JLabel _payAmt;
	private JTextField _payroll;
	/**
	 * Exclude boxes go in the exC panel and include boxes in exI, one per ServiceSequence.Flags
	 * label in the same order. VBitSet converts each array to and from the integer stored in the
	 * query.
	 */
	private JCheckBox[] _flagsE = new JCheckBox[ServiceSequence.Flags.LABELS.length];
	private JCheckBox[] _flagsI = new JCheckBox[ServiceSequence.Flags.LABELS.length];

	public PayrollDetailedReport(ReportsPanel p, Session s, MilanIO mio) {
		// getQueryType is static because it is called inside the super(...) arguments, before the
		// instance exists.
		super(p, s, mio, getQueryType(s), 1);
		JPanel exC = new JPanel();
		JPanel exI = new JPanel();

		/* layout the components */
		exC.setLayout(new GridBagLayout());
		exI.setLayout(new GridBagLayout());
		int length = ServiceSequence.Flags.LABELS.length;
		for (int i = 0; i < length; i++) {
			_flagsE[i] = new JCheckBox(ServiceSequence.Flags.LABELS[i]);
			_flagsI[i] = new JCheckBox(ServiceSequence.Flags.LABELS[i]);
			// Since i is always below length, i % length is i and i / length is 0. For example,
			// i=2 gives column 2, row 0, so every box sits in one row.
			exC.add(_flagsE[i], new GBC(i % length, i / length, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
			exI.add(_flagsI[i], new GBC(i % length, i / length, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		}

		_payroll = UIUtils.createTextField(0);
		// Puts the payroll controls on grid row 3 of the panel laid out by the superclass.
		int row = 3;
		add(new JLabel("Payroll"), new GBC(0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		add(_payroll, new GBC(1, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		add(new JLabel("Include"), new GBC(2, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		add(exI, new GBC(3, row, 1, 1, .5, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		add(new JLabel("Exclude"), new GBC(4, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		add(exC, new GBC(5, row, 1, 1, .5, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		defaults();
	}

	private static Query.QueryType getQueryType(Session s) {
		Query.QueryType qt = null;
		try {
			// Any exception is dropped and null is returned.
			qt = new Query.QueryType(new ReportStruct(), "PayrollDetail");
		} catch (Exception e) {
		}
		return qt;
	}

	/**
	 * Maps saved params back onto the controls: intParam1 patient, 2 therapist, 3 activity, 4
	 * facility, 6 status, 7 payroll, 8 date type, dateParam3/4 pay start and stop, strParam1
	 * exclude bits, strParam2 include bits. With no match, a combo keeps what clear selected.
	 */
	public boolean runQuery(Query q) {
		clear();
		for (int i = 0; i < _patient.getItemCount(); i++) {
			if (q.getIntParam1() == ((Patient) _patient.getItemAt(i)).getId())
				_patient.setSelectedIndex(i);
		}
		for (int i = 0; i < _therapist.getItemCount(); i++) {
			if (q.getIntParam2() == ((Therapist) _therapist.getItemAt(i)).getId())
				_therapist.setSelectedIndex(i);
		}
		for (int i = 0; i < _activity.getItemCount(); i++) {
			if (q.getIntParam3() == ((Lookup) _activity.getItemAt(i)).getId())
				_activity.setSelectedIndex(i);
		}
		for (int i = 0; i < _facility.getItemCount(); i++) {
			if (q.getIntParam4() == ((Facility) _facility.getItemAt(i)).getId())
				_facility.setSelectedIndex(i);
		}
		for (int i = 0; i < _status.getItemCount(); i++) {
			if (q.getIntParam6() == ((ServiceSequence.Status) _status.getItemAt(i)).getId())
				_status.setSelectedIndex(i);
		}
		for (int i = 0; i < _dateType.getItemCount(); i++) {
			if (q.getIntParam8() == ((Report.DateType) _dateType.getItemAt(i)).getId())
				_dateType.setSelectedIndex(i);
		}
		// Payroll is shown only when positive, so the -1 that readScreen stores for an empty field
		// comes back as an empty field.
		if (q.getIntParam7() > 0)
			_payroll.setText(q.getIntParam7() + "");
		if (q.getDateParam3() != null)
			_pStart.setDateTime(q.getDateParam3());
		if (q.getDateParam4() != null)
			_pStop.setDateTime(q.getDateParam4());
		// bit fields
		int exC = 0;
		int exI = 0;
		// If strParam1 does not parse, both flag values stay 0. If only strParam2 fails, the
		// exclude value is kept and include stays 0.
		try {
			exC = new Integer(q.getStrParam1());
			exI = new Integer(q.getStrParam2());
		} catch (Exception e) {
		}

		VBitSet bs = new VBitSet(exC, ServiceSequence.Flags.LABELS.length);
		bs.set(_flagsE);
		bs = new VBitSet(exI, ServiceSequence.Flags.LABELS.length);
		bs.set(_flagsI);

		// Keeping q as _query lets readScreen carry its dateParam1, dateParam2, strParam3 and
		// strParam4 into the next query, since no control on this panel sets them.
		_query = q;
		_print.setEnabled(false);
		return search();
	}

	/**
	 * Creates the payroll labels here. clear, defaults and setResults2 all write to them, so they
	 * depend on this having run.
	 */
	protected void addFooter(JPanel cPanel) {
		_payDur = new JLabel("");
		_payUnits = new JLabel("");
		_payAmt = new JLabel("");
		JPanel fLeft = new JPanel();
		fLeft.add(_totalRows);
		fLeft.add(_payDur);
		fLeft.add(_payUnits);
		fLeft.add(_payAmt);
		cPanel.add(fLeft, new GBC(0, 2, 6, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE));
	}

	/**
	 * Uses only the first row of the second result, with column 0 as duration, 1 as units and 2 as
	 * amount. An empty result leaves all three labels blank.
	 */
	protected void setResults2(List<List<Object>> qr2) {
		_payDur.setText("");
		_payUnits.setText("");
		_payAmt.setText("");
		if (qr2.size() > 0) {
			_payDur.setText("Duration: " + qr2.get(0).get(0));
			_payUnits.setText("Units: " + qr2.get(0).get(1));
			_payAmt.setText("Amount: " + qr2.get(0).get(2));
		}
	}

	protected Query readScreen() throws Exception {
		// Construct a query from user input
		int statusId = ((ServiceSequence.Status) _status.getSelectedItem()).getId();
		int dateTypeId = ((Report.DateType) _dateType.getSelectedItem()).getId();
		int activityId = ((Lookup) _activity.getSelectedItem()).getId();
		int patientId = _patient.getSelectedItemId();
		int therapistId = _therapist.getSelectedItemId();
		int facilityId = _facility.getSelectedItemId();
		int payrollId = 0;
		try {
			String tmp = _payroll.getText();
			// An empty field gives -1, "12" gives 12, and "a" ends in the "Payroll must be a
			// number!" error.
			payrollId = (tmp.length() > 0) ? Integer.parseInt(tmp) : -1;
		} catch (NumberFormatException nfe) {
			throw new Exception("Payroll must be a number!");
		}
		// Each check-box row becomes one integer, sent as a string in strParam1 (exclude) and
		// strParam2 (include).
		String exC = new VBitSet(_flagsE).intValue() + "";
		String exI = new VBitSet(_flagsI).intValue() + "";

		Query.QueryType qt = new Query.QueryType(new ReportStruct(), "PayrollDetail");
		return new Query(qt, patientId, therapistId, activityId, facilityId, 0, statusId, payrollId, dateTypeId,
				_query.getDateParam1(), _query.getDateParam2(), _pStart.getDateTime(), _pStop.getDateTime(), exC, exI,
				_query.getStrParam3(), _query.getStrParam4(), "", _session.getTimeZones());
	}

	public void clear() {
		super.clear();
		_payDur.setText("");
		_payUnits.setText("");
		_payAmt.setText("");
		// Applies a zero value to both check-box rows through VBitSet.
		VBitSet bs = new VBitSet(0, ServiceSequence.Flags.LABELS.length);
		bs.set(_flagsE);
		bs = new VBitSet(0, ServiceSequence.Flags.LABELS.length);
		bs.set(_flagsI);
		_payroll.setText("");
	}

	public void defaults() {
		clear();
		_payDur.setText("");
		_payUnits.setText("");
		_payAmt.setText("");
		// Selects the status entry at index 5 and sets the pay stop to midnight at the start of
		// today in the default time zone.
		_status.setSelectedIndex(5);
		_pStop.setDateTime(new DateTime(new DateMidnight()));
	}
}
