/*
 * Builds a Swing report screen that totals prior authorizations grouped by one or two chosen
 * dimensions, on top of the filter controls inherited from AuthReport. readScreen validates the
 * four date fields and packs every filter, plus the grouping id from the Summary combo, into an
 * "AuthSummary" Query. setResults2 fills the footer totals from the first result row and enables
 * Detailed. Detailed reruns the stored query as an "AuthDetail" report. clear and defaults use
 * _detailed and the total labels, so addButtons and addFooter must have created them before either
 * runs.
 */
package dvns.milan.reports;

import dvns.data.Id;
import dvns.data.Query;
import dvns.gui.MsgDlg;
import dvns.milan.data.Code;
import dvns.milan.data.Lookup;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.DateUtils;
import dvns.util.GBC;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class AuthSummaryReport extends AuthReport {

	public AuthSummaryReport(ReportsPanel parent, Session session, MilanIO io) {
		// The query type comes from getQueryType, which may be null; the trailing argument is
		// passed to AuthReport as 0.
		super(parent, session, io, getQueryType(session), 0);

		add(new JLabel("Summary"), new GBC(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		add(_summary, new GBC(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

		defaults();
	}

	/**
	 * Ignores session and returns null instead of propagating an exception if building the
	 * "AuthSummary" query type fails.
	 */
	private static Query.QueryType getQueryType(Session session) {
		try {
			return new Query.QueryType(new ReportStruct(), "AuthSummary");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Wraps a grouping choice whose array index is the id sent as the summary parameter and whose
	 * text is shown in the combo.
	 */
	public static class AuthSummary {

		/**
		 * Holds 28 entries, so ids run 0 to 27; reordering or inserting entries changes the ids
		 * sent in queries and what index 14 in clear selects.
		 */
		private final static String[] desc = {"Facility", "Facility,Patient", "Facility,Payor" ,
			"Facility,Therapist", "Facility,Service", "Facility,Status", "Facility,Writer", 
			"Patient", "Patient,Payor",	"Patient,Therapist", "Patient,Service", "Patient,Status",
			"Patient,Writer", "Payor",	"Payor,Therapist", "Payor,Service", "Payor,Status",
			"Payor,Writer",	"Therapist", "Therapist,Service", "Therapist,Status", "Therapist,Writer",
			"Service", "Service,Status", "Service,Writer", "Status", "Status,Writer", "Writer"};

		private int _type;

		/**
		 * Accepts only 0 to desc.length - 1; any other value, such as -1 or 28, throws.
		 */
		public AuthSummary(int type) throws Exception {
			if (type >= 0 && type < desc.length)
				_type = type;
			else
				throw new Exception("Unknown AuthSummary");
		}

		/**
		 * Matching is exact and case-sensitive, so "payor" throws; a null name throws
		 * NullPointerException from equals.
		 */
		public AuthSummary(String name) throws Exception {
			_type = -1;
			for (int i = 0; i < desc.length; i++)
				if (name.equals(desc[i]))
					_type = i;
			if (_type < 0)
				throw new Exception("Unknown AuthSummary");
		}

		public int getId() {
			return _type;
		}

		public String toString()  {
			return desc[_type];
		}

		/**
		 * Every index is in range, so the constructor never throws here and the array has no null
		 * entries.
		 */
		public static AuthSummary[] getItems() {
			AuthSummary[] list = new AuthSummary[desc.length];
			try {
				for (int i = 0; i < desc.length; i++)
					list[i] = new AuthSummary(i);
			} catch (Exception e) {
			}
			return list;
		}

	}

	@Override
	public JComponent getComponent() {
		return this;
	}

	@Override
	public boolean runQuery(Query q) {
		clear();
		return false;
	}

	@Override
	protected void addButtons(JPanel buttons) {
		// The button's action opens the detailed report for the last summary query.
		_detailed = new JButton(new AbstractAction("Detailed") {
			@Override
			public void actionPerformed(ActionEvent e) {
				detailed();
			}
		});

		// Alt+T triggers Detailed.
		_detailed.setMnemonic(KeyEvent.VK_T);
		buttons.add(_detailed, new GBC(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
	}

	@Override
	protected void addFooter(JPanel footer) {
		_totalAuths = new JLabel("");
		_totalProposed = new JLabel("");
		_totalGranted = new JLabel("");
		_totalWeekly = new JLabel("");
		_totalUsed= new JLabel("");
		_totalUnused = new JLabel("");
		_totalUtil = new JLabel("");
		
		// _totalRows comes from AuthReport and is placed ahead of this report's own totals.
		JPanel rows = new JPanel();
		rows.add(_totalRows);
		rows.add(_totalAuths);
		rows.add(_totalProposed);
		rows.add(_totalGranted);
		rows.add(_totalWeekly);
		rows.add(_totalUsed);
		rows.add(_totalUnused);
		rows.add(_totalUtil);

		footer.add(rows, new GBC(0, 1, 4, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE));
	}

	/**
	 * Blanks all totals and disables Detailed first, so an empty result leaves nothing stale.
	 * Otherwise it reads columns 0 to 6 of the first row as auths, proposed, granted, weekly,
	 * used, unused and util; a row with fewer than seven columns throws IndexOutOfBoundsException.
	 */
	protected void setResults2(List<List<Object>> vec) {
		_detailed.setEnabled(false);
		_totalAuths.setText("");
		_totalProposed.setText("");
		_totalGranted.setText("");
		_totalWeekly.setText("");
		_totalUsed.setText("");
		_totalUnused.setText("");
		_totalUtil.setText("");
		if (vec.size() > 0) {
			_totalAuths.setText("Auths: " + vec.get(0).get(0));
			_totalProposed.setText("Proposed: " + vec.get(0).get(1));
			_totalGranted.setText("Granted: " + vec.get(0).get(2));
			_totalWeekly.setText("Weekly: " + vec.get(0).get(3));
			_totalUsed.setText("Used: " + vec.get(0).get(4));
			_totalUnused.setText("Unused: " + vec.get(0).get(5));
			_totalUtil.setText("Util: " + vec.get(0).get(6));
			_detailed.setEnabled(true);
		}
	}

	protected Query readScreen() throws Exception {
		// Each cast assumes the combo holds that type; an empty selection gives a
		// NullPointerException.
		int payorId  = ((Id) _payor.getSelectedItem()).getId();
		int summary  = ((AuthSummary) _summary.getSelectedItem()).getId();
		int bitflags = ((Lookup.Lkp) _status.getSelectedItem()).getId();
		int typeId   = ((Code) _service.getSelectedItem()).getId();
		int patient  = _patient.getSelectedItemId();
		int writer   = _writer.getSelectedItemId();
		int facility = _facility.getSelectedItemId();
		int therapist = _therapist.getSelectedItemId();
		int moot = ((PriorAuth.PAMoot) _paMoot.getSelectedItem()).getId();
		int status = ((Lookup.Lkp) _paStatus.getSelectedItem()).getId();
		String ref = _paNum.getText();
		String effStartText = _effStart.getText();
		String effStopText = _effStop.getText();
		String expStartText = _expStart.getText();
		String expStopText = _expStop.getText();
		String param1 = "";
		String param2 = "";

		// Each date field follows the same rule: empty text means no bound and passes null.
		// Non-empty text must parse and fall within DEFAULT_MIN to DEFAULT_MAX, otherwise an error
		// dialog appears and null is returned.
		String effStr1 = "Invalid Effective Start Field (Format: mm/dd/yyyy)";
		LocalDate effStart = DateUtils.parseLocalDate(effStartText);
		if (effStartText.length() > 0 && (effStart == null
				|| effStart.isBefore(DateUtils.DEFAULT_MIN.toLocalDate())
				|| effStart.isAfter(DateUtils.DEFAULT_MAX.toLocalDate()))) {
			MsgDlg.showError(this, effStr1);
			return null;
		}

		String effStr2 = "Invalid Effective Stop Field (Format: mm/dd/yyyy)";
		LocalDate effStop = DateUtils.parseLocalDate(effStopText);
		if (effStopText.length() > 0 && (effStop == null
				|| effStop.isBefore(DateUtils.DEFAULT_MIN.toLocalDate())
				|| effStop.isAfter(DateUtils.DEFAULT_MAX.toLocalDate()))) {
			MsgDlg.showError(this, effStr2);
			return null;
		}

		String expStr1 = "Invalid Expires Start Field (Format: mm/dd/yyyy)";
		LocalDate expStart = DateUtils.parseLocalDate(expStartText);
		if (expStartText.length() > 0 && (expStart == null
				|| expStart.isBefore(DateUtils.DEFAULT_MIN.toLocalDate())
				|| expStart.isAfter(DateUtils.DEFAULT_MAX.toLocalDate()))) {
			MsgDlg.showError(this, expStr1);
			return null;
		}

		String expStr2 = "Invalid Expires Stop Field (Format: mm/dd/yyyy)";
		LocalDate expStop = DateUtils.parseLocalDate(expStopText);
		if (expStopText.length() > 0 && (expStop == null
				|| expStop.isBefore(DateUtils.DEFAULT_MIN.toLocalDate())
				|| expStop.isAfter(DateUtils.DEFAULT_MAX.toLocalDate()))) {
			MsgDlg.showError(this, expStr2);
			return null;
		}

		// Expires dates are moved forward a day while effective dates are not, so an Expires Stop
		// of 03/15/2020 is sent as midnight 03/16/2020. moot and status go as strings, and param1
		// and param2 are always empty.
		return new Query(new Query.QueryType(new ReportStruct(), "AuthSummary"), patient,
			therapist, typeId, facility, payorId, bitflags, summary, writer,
			effStart == null ? null : effStart.toDateTimeAtStartOfDay(),
			effStop == null ? null : effStop.toDateTimeAtStartOfDay(),
			expStart == null ? null : expStart.plusDays(1).toDateTimeAtStartOfDay(),
			expStop == null ? null : expStop.plusDays(1).toDateTimeAtStartOfDay(),
			moot + "", status + "", ref, param1, param2, _session.getTimeZones());
	}

	protected void clear() {
		super.clear();
		// Index 14 selects "Payor,Therapist".
		_summary.setSelectedIndex(14);
		_totalUsed.setText("");
		_totalAuths.setText("");
		_totalProposed.setText("");
		_totalGranted.setText("");
		_totalWeekly.setText("");
		_totalUnused.setText("");
		_totalUtil.setText("");
		_detailed.setEnabled(false);
	}

	protected void defaults() {
		clear();
		// These indexes select entries in combos whose contents AuthReport supplies.
		_paMoot.setSelectedIndex(1);
		_status.setSelectedIndex(2);
		_paStatus.setSelectedIndex(7);
		// Effective Stop and Expires Start both default to midnight today in the default time
		// zone.
		_effStop.setDate(new DateTime(new DateMidnight()));
		_expStart.setDate(new DateTime(new DateMidnight()));
	}

	/**
	 * Copies every parameter of the last run _query except the seventh, which is fixed at 3. Any
	 * failure is printed to the console and shown to the user. Detailed is enabled only after
	 * results arrive, so _query is expected to be set.
	 */
	private void detailed() {
		try {
			Query.QueryType type = new Query.QueryType(new ReportStruct(), "AuthDetail");
			Query q = new Query(type, _query.getIntParam1(), _query.getIntParam2(), _query.getIntParam3(),
				_query.getIntParam4(), _query.getIntParam5(), _query.getIntParam6(), 3, _query.getIntParam8(),
				_query.getDateParam1(), _query.getDateParam2(), _query.getDateParam3(), _query.getDateParam4(),
				_query.getStrParam1(), _query.getStrParam2(), _query.getStrParam3(), _query.getStrParam4(),
				_query.getStrParam5(), _session.getTimeZones());
			_reditor.runReport(ReportStruct.ReportType.AUTHDETAILED, q);
		} catch (Exception err) {
			err.printStackTrace();
			MsgDlg.showException(this, err);
		}
	}

	/**
	 * Created in addFooter and filled by setResults2.
	 */
	private JLabel _totalAuths, _totalProposed, _totalGranted, _totalUsed, _totalUnused;
	private JLabel _totalWeekly, _totalUtil;
	/**
	 * Built from getItems in id order, so the combo index equals the AuthSummary id.
	 */
	private JComboBox _summary = new JComboBox(AuthSummary.getItems());
	private JButton _detailed;

}
