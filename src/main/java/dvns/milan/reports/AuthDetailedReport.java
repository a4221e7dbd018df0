/*
 * Adds an order-by chooser and four summary totals to the shared authorization search screen,
 * producing the "AuthDetail" report. The base constructor lays out the filters and calls back into
 * addButtons and addFooter; this constructor then places the Order selector and applies defaults.
 * readScreen turns the controls into a Query whose int and string parameters follow a fixed slot
 * order, and runQuery writes a saved Query back into the same controls in that order before
 * searching. The first row of the second result set feeds the totals footer.
 */
package dvns.milan.reports;

import dvns.data.Id;
import dvns.data.Query;
import dvns.gui.MsgDlg;
import dvns.milan.data.Code;
import dvns.milan.data.Facility;
import dvns.milan.data.Lookup;
import dvns.milan.data.Patient;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.data.User;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.DateUtils;
import dvns.util.GBC;

import java.awt.GridBagConstraints;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionListener;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class AuthDetailedReport extends AuthReport {
	// constructor
	public AuthDetailedReport(ReportsPanel reditor, Session session, MilanIO milanIO) {
		// getQueryType is static because no instance member may be used inside the super(...)
		// call. rows is 0 because the Order selector goes into free cells of an existing row
		// rather than a new one.
		super(reditor,session,milanIO,getQueryType(session), 0);
		// Row 3 of the base layout fills only columns 2 to 5 with the expiry dates, so columns 0
		// and 1 take the Order label and selector. _order already exists here because field
		// initialisers run right after super(...) returns; for the same reason addButtons and
		// addFooter, which run inside the base constructor, must not use it.
		this.add(new JLabel("Order"),new GBC(0,3,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
		this.add(_order,new GBC(1,3,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
		// defaults() can run now because the base constructor has built every control and
		// addFooter has created the total labels.
		defaults();
	}
	/**
	 * Returns null if building the query type throws, instead of letting the exception escape from
	 * the super(...) argument.
	 */
	private static Query.QueryType getQueryType(Session session) {
		Query.QueryType retval;
		try {
			retval = new Query.QueryType(new ReportStruct(),"AuthDetail");
		} catch (Exception e) {
			retval = null;
		}
		return retval;
	}
	
	// fields
	private JComboBox _order = new JComboBox((Object[])AuthDetailed.getItems());
	
	/**
	 * These labels are assigned in addFooter while the base constructor runs. They have no
	 * initialiser because one would run afterwards and set them back to null.
	 */
	private JLabel _totalProposed;
	private JLabel _totalGranted;
	private JLabel _totalUsed;
	private JLabel _totalUnused;
	private ListSelectionListener _lsl;
	
	@Override
	protected void addButtons(JPanel controls) {
	}
	/**
	 * Puts the base row count and the four totals on one right-aligned strip at row 1 of the
	 * results panel, under the table.
	 */
	@Override
	protected void addFooter(JPanel results) {
		_totalProposed = new JLabel("");
		_totalGranted = new JLabel("");
		_totalUsed = new JLabel("");
		_totalUnused = new JLabel("");
		JPanel footer = new JPanel();
		footer.add(_totalRows);
		footer.add(_totalProposed);
		footer.add(_totalGranted);
		footer.add(_totalUsed);
		footer.add(_totalUnused);
		results.add(footer,new GBC(0,1,4,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE));
	}
	@Override
	protected void setResults2(List<List<Object>> results) {
		// The labels are blanked first so that an empty result leaves no totals from a previous
		// search.
		_totalProposed.setText("");
		_totalGranted.setText("");
		_totalUsed.setText("");
		_totalUnused.setText("");
		if (results.size()>0) {
			// Only the first row is read, with its columns taken as proposed, granted, used and
			// unused in that order.
			_totalProposed.setText("Proposed: "+results.get(0).get(0));
			_totalGranted.setText("Granted: "+results.get(0).get(1));
			_totalUsed.setText("Used: "+results.get(0).get(2));
			_totalUnused.setText("Unused: "+results.get(0).get(3));
		}
	}
	@Override
	public JComponent getComponent() {
		return this;
	}
	@Override
	public boolean runQuery(Query query) {
		// Clearing first means a control whose saved id matches no entry keeps its cleared
		// selection rather than the previous search's value.
		this.clear();
		// Each loop selects the entry whose id equals the saved parameter. Int slots 1 to 8 are
		// patient, therapist, service, facility, payor, status, order and writer, the same order
		// in which readScreen writes them.
		for (int i=0; i<_patient.getItemCount(); i++) {
			if (query.getIntParam1()==((Patient)_patient.getItemAt(i)).getId()) {
				_patient.setSelectedIndex(i);
			}
		}
		for (int i=0; i<_therapist.getItemCount(); i++) {
			if (query.getIntParam2()==((Therapist)_therapist.getItemAt(i)).getId()) {
				_therapist.setSelectedIndex(i);
			}
		}
		for (int i=0; i<_service.getItemCount(); i++) {
			if (query.getIntParam3()==((Code)_service.getItemAt(i)).getId()) {
				_service.setSelectedIndex(i);
			}
		}
		for (int i=0; i<_facility.getItemCount(); i++) {
			if (query.getIntParam4()==((Facility)_facility.getItemAt(i)).getId()) {
				_facility.setSelectedIndex(i);
			}
		}
		for (int i=0; i<_payor.getItemCount(); i++) {
			if (query.getIntParam5()==((Id)_payor.getItemAt(i)).getId()) {
				_payor.setSelectedIndex(i);
			}
		}
		for (int i=0; i<_status.getItemCount(); i++) {
			if (query.getIntParam6()==((Lookup.Lkp)_status.getItemAt(i)).getId()) {
				_status.setSelectedIndex(i);
			}
		}
		for (int i=0; i<_order.getItemCount(); i++) {
			if (query.getIntParam7()==((AuthDetailed)_order.getItemAt(i)).getId()) {
				_order.setSelectedIndex(i);
			}
		}
		for (int i=0; i<_writer.getItemCount(); i++) {
			if (query.getIntParam8()==((User)_writer.getItemAt(i)).getId()) {
				_writer.setSelectedIndex(i);
			}
		}
		
		// The first two string parameters hold ids as decimal text, so each id is turned into a
		// string before comparing; for example, id 2 matches "2".
		for (int i=0; i<_paMoot.getItemCount(); i++) {
			if (query.getStrParam1().equals(((PriorAuth.PAMoot)_paMoot.getItemAt(i)).getId()+"")) {
				_paMoot.setSelectedIndex(i);
			}
		}
		for (int i=0; i<_paStatus.getItemCount(); i++) {
			if (query.getStrParam2().equals(((Lookup.Lkp)_paStatus.getItemAt(i)).getId()+"")) {
				_paStatus.setSelectedIndex(i);
			}
		}
		// A null parameter leaves its field as clear() left it, which is empty.
		if (query.getStrParam3()!=null)_paNum.setText(query.getStrParam3());
		
		if (query.getDateParam1()!=null) _effStart.setDateTime(query.getDateParam1());
		if (query.getDateParam2()!=null) _effStop.setDateTime(query.getDateParam2());
		if (query.getDateParam3()!=null) _expStart.setDateTime(query.getDateParam3());
		if (query.getDateParam4()!=null) _expStop.setDateTime(query.getDateParam4());
		this._query=query;
		_print.setEnabled(false);
		// The result is whatever search() returns, which is always false.
		return this.search();
	}
	@Override
	protected Query readScreen() throws Exception {
		Query query;
		String errmsg;
		
		// Combo boxes give their id through the selected item's getId, while the LinkBox selectors
		// report theirs through getSelectedItemId.
		int pid = ((Id)_payor.getSelectedItem()).getId();
		int oid = ((AuthDetailed)this._order.getSelectedItem()).getId();
		int lid = ((Lookup.Lkp)_status.getSelectedItem()).getId();
		int sid = ((Code)_service.getSelectedItem()).getId();
		int atid = _patient.getSelectedItemId();
		int wid = _writer.getSelectedItemId();
		int aid = _facility.getSelectedItemId();
		int tid = _therapist.getSelectedItemId();
		int moot = ((PriorAuth.PAMoot)_paMoot.getSelectedItem()).getId();
		int psId = ((Lookup.Lkp)_paStatus.getSelectedItem()).getId();
		String paNum = _paNum.getText();
		
		String sDateEffStart = _effStart.getText();
		String sDateEffStop = _effStop.getText();
		String sDateExpStart = _expStart.getText();
		String sDateExpStop = _expStop.getText();
		
		// All four dates follow one rule. Empty text is allowed and becomes a null parameter.
		// Non-empty text must parse and fall between DateUtils.DEFAULT_MIN and DEFAULT_MAX;
		// otherwise an error is shown and null is returned, which search() treats as a stop with
		// no further message.
		errmsg = "Invalid Effective Start Field (Format: mm/dd/yyyy)";
		LocalDate dEffStart = DateUtils.parseLocalDate(sDateEffStart);
		if (sDateEffStart.length()>0) {
			if (dEffStart==null || dEffStart.isBefore(DateUtils.DEFAULT_MIN.toLocalDate()) || dEffStart.isAfter(DateUtils.DEFAULT_MAX.toLocalDate())) {
				MsgDlg.showError(this, errmsg);
				return null;
			}
		}
		
		errmsg = "Invalid Effective Stop Field (Format: mm/dd/yyyy)";
		LocalDate dEffStop = DateUtils.parseLocalDate(sDateEffStop);
		if (sDateEffStop.length()>0) {
			if (dEffStop==null || dEffStop.isBefore(DateUtils.DEFAULT_MIN.toLocalDate()) || dEffStop.isAfter(DateUtils.DEFAULT_MAX.toLocalDate())) {
				MsgDlg.showError(this, errmsg);
				return null;
			}
		}
		
		errmsg = "Invalid Expires Start Field (Format: mm/dd/yyyy)";
		LocalDate dExpStart = DateUtils.parseLocalDate(sDateExpStart);
		if (sDateExpStart.length()>0) {
			if (dExpStart==null || dExpStart.isBefore(DateUtils.DEFAULT_MIN.toLocalDate()) || dExpStart.isAfter(DateUtils.DEFAULT_MAX.toLocalDate())) {
				MsgDlg.showError(this, errmsg);
				return null;
			}
		}
		
		errmsg = "Invalid Expires Stop Field (Format: mm/dd/yyyy)";
		LocalDate dExpStop = DateUtils.parseLocalDate(sDateExpStop);
		if (sDateExpStop.length()>0) {
			if (dExpStop==null || dExpStop.isBefore(DateUtils.DEFAULT_MIN.toLocalDate()) || dExpStop.isAfter(DateUtils.DEFAULT_MAX.toLocalDate())) {
				MsgDlg.showError(this, errmsg);
				return null;
			}
		}
		
		// Effective dates are sent as the start of the entered day, but expiry dates move one day
		// forward; for example, 03/15 entered as Expires Stop is sent as 03/16 at 00:00. The PA
		// ids go as text, and the last two string slots are empty.
		query = new Query(new Query.QueryType(new ReportStruct(),"AuthDetail"),
			atid,tid,sid,aid,pid,lid,oid,wid,
			dEffStart==null?null:dEffStart.toDateTimeAtStartOfDay(),
			dEffStop==null?null:dEffStop.toDateTimeAtStartOfDay(),
			dExpStart==null?null:dExpStart.plusDays(1).toDateTimeAtStartOfDay(),
			dExpStop==null?null:dExpStop.plusDays(1).toDateTimeAtStartOfDay(),
			moot+"",
			psId+"",
			paNum,
			"",
			"",
			this._session.getTimeZones()
		);
		return query;
	}
	@Override
	protected void clear() {
		super.clear();
		_totalProposed.setText("");
		_totalGranted.setText("");
		_totalUsed.setText("");
		_totalUnused.setText("");
		// Index 3 is "Patient" in AuthDetailed's name list, so a cleared screen still orders by
		// patient.
		_order.setSelectedIndex(3);
	}
	@Override
	protected void defaults() {
		clear();
		_totalProposed.setText("");
		_totalGranted.setText("");
		_totalUsed.setText("");
		_totalUnused.setText("");
		// In both status lists index 0 is the *ANY* entry. Status index 2 is therefore the second
		// AuthStatus value, and PA status index 7 is the seventh PAStatus value; PAMoot index 1 is
		// its second constant.
		_paMoot.setSelectedIndex(1);
		_status.setSelectedIndex(2);
		_paStatus.setSelectedIndex(7);
		_order.setSelectedIndex(3);
		// readScreen keeps only the day and moves expiry dates forward a day, so "today" here
		// becomes an effective bound of today at 00:00 and an expiry bound of tomorrow at 00:00.
		_effStop.setDateTime(new DateTime());
		_expStart.setDateTime(new DateTime());
	}
	/**
	 * A sort-order choice for the report. Its id is the index into desc, and desc[id] is the name
	 * shown in the combo box.
	 */
	public static class AuthDetailed {
		private int _type;
		private static final String[] desc =
			new String[] {"Effective","Expires","Id","Patient","Payor","Therapist","Service","Status"};
		public AuthDetailed(int i) throws Exception {
			// Valid ids run from 0 to desc.length-1, which is 0 to 7.
			if ((i<0) || (i>=desc.length)) {throw new Exception("Unknown AuthDetailed");}
			_type = i;
		}
		/**
		 * Matching is exact and case-sensitive, and a name not in desc throws.
		 */
		public AuthDetailed(String s) throws Exception {
			_type = -1;
			for (int i=0; i<desc.length; i++) {
				if (s.equals(desc[i])) {_type=i;}
			}
			if (_type<0) {throw new Exception("Unknown AuthDetailed");}
		}
		public int getId() {return _type;}
		public String toString() {return desc[_type];}
		/**
		 * Entries are built in index order, so getItems()[i].getId() equals i, and so does each
		 * entry's position in the Order combo box.
		 */
		public static AuthDetailed[] getItems() {
			AuthDetailed[] retval = new AuthDetailed[desc.length];
			try {
				for (int i=0; i<desc.length; i++) {
					retval[i] = new AuthDetailed(i);
				}
			} catch (Exception e) {
				// this should never happen
			}
			return retval;
		}
	}
}
