/*
 * Provides a Swing search panel for CDC records. Readscreen packs the filter fields (patient,
 * facility, payor, status, date range and CDC ID) into a Query, and MilanIO runs it. The first
 * result set fills the table, and the first cell of the second set feeds the userwaits label. The
 * row actions read the patient id from column 0 and the form id from column 1, send their status
 * changes through APSCDC.perform, and then call search again to refresh. The field _query is
 * shared state: clear, runQuery and search replace it, and print and openChart use it.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.data.Query.QueryType;
import dvns.gui.LinkBox;
import dvns.gui.MsgDlg;
import dvns.gui.TextDialog;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.components.TableListModel;
import dvns.gui.table.TableMenuCopy;
import dvns.gui.table.TablePopupMenu;
import dvns.milan.data.APSCDC;
import dvns.milan.data.APSCDC.PAExtraPerformAction;
import dvns.milan.data.APSCDC.PAExtraPerformItem;
import dvns.milan.data.Chart;
import dvns.milan.data.Facility;
import dvns.milan.data.PAExtra;
import dvns.milan.data.PAExtra.Type;
import dvns.milan.data.Patient;
import dvns.milan.data.Payor;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.ReportStruct.ReportType;
import dvns.milan.data.Session;
import dvns.milan.editors.APSCDCDialog;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.CallBack;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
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
import javax.swing.JTable;
import javax.swing.JTextField;

import org.joda.time.LocalDate;

/**
 * The panel is built once in the constructor and ends by calling defaults(), so it first appears
 * with cleared filters and the CDCUW status chosen. Either the caller fills the filters through
 * runQuery or the user presses Search.
 */
public class CDCReport extends JPanel implements Report {
	
	/**
	 * Supplies the patient, facility and payor lists, the user's permissions and time zones, the
	 * chart lookup and the user name used in action notes.
	 */
	protected Session _session;
	/**
	 * Holds the most recent query and its results. Clear sets it to Query.getBogus(), and search
	 * replaces it with whatever readScreen built, so print and openChart act on the last search
	 * run.
	 */
	protected Query _query;
	protected MilanIO _milanIO;
	/**
	 * Each of these three lists starts with the bogus entry added in the constructor and backs the
	 * matching selector; clear() selects index 0 in each.
	 */
	protected List<Patient> _patients;
	protected List<Facility> _facilities;
	protected List<Payor> _payors;

	protected ReportsPanel _reditor;

	/**
	 * Null until setCallBack is called; the Cancel button and the non-embedded path of openChart
	 * both call perform() on it.
	 */
	protected CallBack _dispose;

	protected TableListModel _tableModel;
	protected JTable _table;
	
	/**
	 * Free-text CDC ID filter; readScreen passes its text as the first string parameter, and
	 * runQuery writes that parameter back here.
	 */
	protected JTextField _CDCID;
	
	protected JButton _print;
	protected JButton _clear;
	protected JButton _defaults;
	protected JButton _search;
	protected JButton _cancel;
	protected JButton _hold;
	protected JButton _view;
	protected JButton _finalize;
	protected JButton _openChart;
	protected JButton _resubmit;
	protected JButton _comment;
	protected JButton _printCDC;

	protected JLabel _totalRows;
	/**
	 * Shows the first value of the second result set; setResults2 sets it after each search.
	 */
	protected JLabel _userwaits;
	
	protected DateTimeEditor _startDate;
	protected DateTimeEditor _endDate;

	protected JComboBox _payor;
	protected JComboBox _status;
	
	protected LinkBox _patient;
	protected LinkBox _facility;

	/**
	 * Status filter values. getId is the number sent as the fourth int parameter and matched again
	 * in runQuery, and toString supplies the combo box text. The declaration order sets the combo
	 * indexes: ANY is index 0 and CDCUW is index 3, which defaults() relies on.
	 */
	public enum CDCStatus {
		ANY(0, "*ANY*"), DRAFT(1, "Draft"), SUBMITTED(2, "Submitted"), CDCUW(3, "CDCUW"), FINAL(4, "Final"),
		HOLD(5, "Hold"), PENDING(6, "Pending"), TERMINATED(7, "Terminated"), SUSPENDED(8, "Suspended");
		
		private int _id;
		private String _desc;

		private CDCStatus(int id, String desc) {
			_id = id; _desc = desc;
		}
		
		public int getId() { return _id; }

		public String toString() { return _desc; }
	}

	/**
	 * Copies the session lists, builds the selectors, the date editors and the results table,
	 * wires every button to its action, lays out the panel, and applies the defaults.
	 */
	public CDCReport(ReportsPanel reditor, Session session, MilanIO milanIO) {
		_reditor = reditor;
		_session = session;
		_milanIO = milanIO;
		
		_totalRows = new JLabel("Results: 0");
		_userwaits = new JLabel("");

		_patients = new ArrayList<Patient>(100);
		_facilities = new ArrayList<Facility>(10);
		_payors = new ArrayList<Payor>(10);

		_CDCID = UIUtils.createTextField(20);

		// A bogus entry goes in front of the real entries in each list before sorting and becomes
		// the first choice of each selector.
		_patients.add(Patient.getBogus());
		_patients.addAll(_session.getPatients());
		_facilities.add(Facility.getBogus());
		_facilities.addAll(_session.getUserFacilities());
		_payors.add(Payor.getBogus());
		_payors.addAll(_session.getPayors());

		// The lists are sorted by their display text, ignoring case. clear() still relies on the
		// bogus entry landing at index 0; the facilities and payors are sorted after it.
		Collections.sort(_patients, new OrderByToStringIgnoreCase());
		Collections.sort(_facilities.subList(1, _facilities.size()), new OrderByToStringIgnoreCase());
		Collections.sort(_payors.subList(1, _payors.size()), new OrderByToStringIgnoreCase());

		// These two LinkBox selectors are read through getSelectedItemId, while the payor combo is
		// read by casting its selected item to Payor.
		_patient = new LinkBox<Patient>(_patients, true);
		_facility = new LinkBox<Facility>(_facilities, true);
		_payor = new JComboBox(_payors.toArray());
		_status = new JComboBox(CDCStatus.values());

		_startDate = new DateTimeEditor(null, null, null, true, false, false,
				_session.isDifferentTimeZone(), "Start Date", _session.getUserCustomTZ(), _session.getFacZones());
		_endDate = new DateTimeEditor(null, null, null, true, false, false,
				_session.isDifferentTimeZone(), "End Date", _session.getUserCustomTZ(), _session.getFacZones());

		// The table's columns come from the CDC report structure of this query type.
		QueryType r1Type = getQueryType(session);

		_table = new JTable(_tableModel = new TableListModel(r1Type.getR1Struct()));
		_tableModel.setTable(_table);
		_tableModel.addMouseListenerToHeaderInTable(_table);
		TablePopupMenu.addMenuItem(_table, new TableMenuCopy());
		// A double click, or a click with the middle mouse button, opens the clicked record the
		// same way the View button does.
		_table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 || e.getButton() == MouseEvent.BUTTON2)
					view();
			}
		});
		
		_clear = new JButton(new AbstractAction("Clear") {
			public void actionPerformed(ActionEvent e) { clear(); } });
		_defaults = new JButton(new AbstractAction("Defaults") {
			public void actionPerformed(ActionEvent e) { defaults(); } });
		_search = new JButton(new AbstractAction("Search") {
			public void actionPerformed(ActionEvent e) { search(); } });
		_print = new JButton(new AbstractAction("Print/Export") {
			public void actionPerformed(ActionEvent e) { print(); } });
		_cancel = new JButton(new AbstractAction("Cancel") {
			// The Cancel action calls _dispose directly, so it only works after setCallBack; the
			// button stays hidden until then.
			public void actionPerformed(ActionEvent e) { _dispose.perform(); } });		
		_view = new JButton(new AbstractAction("View") {
			public void actionPerformed(ActionEvent e) { view(); } });
		_finalize = new JButton(new AbstractAction("Finalize") {
			public void actionPerformed(ActionEvent e) { makeFinal(); } });
		_hold = new JButton(new AbstractAction("Hold") {
			public void actionPerformed(ActionEvent e) { hold(); } });
		_openChart = new JButton(new AbstractAction("Open Chart") {
			public void actionPerformed(ActionEvent e) { openChart(); } });
		_resubmit = new JButton(new AbstractAction("Resubmit") {
			public void actionPerformed(ActionEvent e) { resubmit(); } });
		_comment = new JButton(new AbstractAction("Add Comment") {
			public void actionPerformed(ActionEvent e) { comment(); } });
		_printCDC = new JButton(new AbstractAction("Print") {
			public void actionPerformed(ActionEvent e) { printCDC(); } });

		_clear.setMnemonic('C');
		_defaults.setMnemonic('D');
		_search.setMnemonic('S');
		_print.setMnemonic('P');
		_cancel.setMnemonic('N');
		// Hidden here; setCallBack shows it once a dispose callback exists.
		_cancel.setVisible(false);
		_view.setMnemonic('V');
		_finalize.setMnemonic('F');
		_hold.setMnemonic('H');
		_openChart.setMnemonic('O');
		_resubmit.setMnemonic('R');
		_comment.setMnemonic('A');
		_printCDC.setMnemonic('I');

		setLayout(new GridBagLayout());
		
		Insets inset = new Insets(0, 3, 0, 3);
		Insets idInset = new Insets(4, 3, 3, 4);
		
		// The filter grid has three rows: patient, facility and start date; then status, payor and
		// end date; then the CDC ID under the facility and payor columns.
		JPanel p1 = new JPanel();
		p1.setLayout(new GridBagLayout());
		p1.add(new JLabel("Patient"), new GBC(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, inset, 0, 0));
		p1.add(_patient,              new GBC(1, 0, 1, 1, 0.5, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, inset, 0, 0));
		p1.add(new JLabel("Facility"),new GBC(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, inset, 0, 0));
		p1.add(_facility,             new GBC(3, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, inset, 0, 0));
		p1.add(new JLabel("Start Date"),new GBC(5, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, inset, 0, 0));
		p1.add(_startDate,            new GBC(6, 0, 1, 1, 0.5, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, inset, 0, 0));
		
		p1.add(new JLabel("Status"),  new GBC(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, inset, 0, 0));
		p1.add(_status,               new GBC(1, 1, 1, 1, 0.5, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, inset, 0, 0));
		p1.add(new JLabel("Payor"),   new GBC(2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, inset, 0, 0));
		p1.add(_payor,                new GBC(3, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, inset, 0, 0));
		p1.add(new JLabel("End Date"),new GBC(5, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, inset, 0, 0));
		p1.add(_endDate,              new GBC(6, 1, 1, 1, 0.5, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, inset, 0, 0));
		
		p1.add(new JLabel("CDC ID"),  new GBC(2, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, idInset, 0, 0));
		p1.add(_CDCID,                new GBC(3, 2, 1, 1, 0.5, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, idInset, 0, 0));

		JPanel p2 = new JPanel();
		p2.add(_search);
		p2.add(_defaults);
		p2.add(_clear);
		
		JPanel p3 = new JPanel();
		p3.add(_print);
		p3.add(_cancel);

		JScrollPane p4 = new JScrollPane(_table);
		
		// Open Chart, View and Print are always added to the action row. Resubmit needs
		// CHARTPASUBMIT, Finalize and Hold both need CHARTPAFINAL, and Add Comment needs
		// CHARTPAEDIT.
		JPanel p5 = new JPanel();
		p5.add(_openChart);
		p5.add(_view);
		p5.add(_printCDC);
		if (_session.hasPerm(Session.Perm.CHARTPASUBMIT))
			p5.add(_resubmit);
		if (_session.hasPerm(Session.Perm.CHARTPAFINAL))
			p5.add(_finalize);
		if (_session.hasPerm(Session.Perm.CHARTPAFINAL))
			p5.add(_hold);
		if (_session.hasPerm(Session.Perm.CHARTPAEDIT))
			p5.add(_comment);
		
		JPanel p6 = new JPanel();
		p6.add(_totalRows);
		p6.add(_userwaits);
		
		add(p1, new GBC(0, 0, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, inset, 0, 0));
		add(p2, new GBC(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, inset, 0, 0));
		add(p3, new GBC(1, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, inset, 0, 0));
		// Only the results scroll pane has nonzero weights, so it takes up any extra space when
		// the panel is resized.
		add(p4, new GBC(0, 2, 2, 1, 1, 0.5, GridBagConstraints.WEST, GridBagConstraints.BOTH, inset, 0, 0));
		add(p5, new GBC(0, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, inset, 0, 0));
		add(p6, new GBC(1, 3, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, inset, 0, 0));

		// Runs after every component exists, because clear() touches the table model and every
		// action button.
		defaults();
	}

	/**
	 * Builds the CDC query type from an empty ReportStruct and returns null if that construction
	 * throws.
	 */
	private static QueryType getQueryType(Session session) {
		QueryType retval = null;
		
		try {
			retval = new QueryType(new ReportStruct(), "CDC");
		} catch (Exception e) {
			// returns null when the query type cannot be built
		}
		
		return retval;
	}
	
	/**
	 * Refills the filters from a saved query and then runs a search. Clear() runs first, so any
	 * parameter that matches nothing leaves its selector at index 0 and its date empty.
	 */
	public boolean runQuery(Query query) {
		clear();
		
		// The scan does not stop at the first hit, so if two entries share an id, the last one
		// wins. For example, a status parameter of 3 selects CDCUW at index 3.
		for (int i=0; i < _patient.getItemCount(); i++)
			if (query.getIntParam1() == ((Patient)_patient.getItemAt(i)).getId())
				_patient.setSelectedIndex(i);
		
		for (int i=0; i < _facility.getItemCount(); i++)
			if (query.getIntParam2() == ((Facility)_facility.getItemAt(i)).getId())
				_facility.setSelectedIndex(i);
		
		for (int i=0; i < _payor.getItemCount(); i++)
			if (query.getIntParam3() == ((Payor)_payor.getItemAt(i)).getId())
				_payor.setSelectedIndex(i);
		
		for (int i=0; i < _status.getItemCount(); i++)
			if (query.getIntParam4() == ((CDCStatus)_status.getItemAt(i)).getId())
				_status.setSelectedIndex(i);
				
		// A null date parameter leaves the date cleared by clear() rather than setting a null
		// date.
		if (query.getDateParam1() != null)
			_startDate.setDateTime(query.getDateParam1());

		if (query.getDateParam2() != null)
			_endDate.setDateTime(query.getDateParam2());

		_CDCID.setText(query.getStrParam1());
		
		// Search overwrites this at once with a query rebuilt from the screen, so the search runs
		// on the refilled fields and not on the passed object.
		_query = query;

		_print.setEnabled(false);
		
		return search();
	}

	/**
	 * Builds a CDC Query whose parameter layout mirrors what runQuery reads back. Int parameters 1
	 * to 4 are patient, facility, payor and status, and parameters 5 to 8 are zero. Date
	 * parameters 1 and 2 are the start and end dates, and string parameter 1 is the CDC ID.
	 * Selector ids are taken as they stand, including those of the bogus or ANY entries.
	 */
	public Query readScreen() throws Exception {
		int patient = _patient.getSelectedItemId();
		int facility = _facility.getSelectedItemId();
		int payor = ((Payor)_payor.getSelectedItem()).getId();
		int status = ((CDCStatus)_status.getSelectedItem()).getId();
		String CDCID = _CDCID.getText();
		
		return new Query(new QueryType(new ReportStruct(), "CDC"), patient, facility, payor, status, 0, 0, 0, 0, _startDate.getDateTime(),
				_endDate.getDateTime(), null, null, CDCID, "", "", "", "", _session.getTimeZones());
	}
	
	/**
	 * Clears the label first, so an empty second result set leaves it blank instead of showing an
	 * old count.
	 */
	protected void setResults2(List<List<Object>> r) {
		_userwaits.setText("");
		if (r.size() > 0) {
			List x = r.get(0);
			_userwaits.setText("Userwaits: " + x.get(0));
		}
	}
	
	public void defaults() {
		clear();
		// Index 3 of CDCStatus.values() is CDCUW: ANY, DRAFT, SUBMITTED and CDCUW sit at indexes 0
		// to 3.
		_status.setSelectedIndex(3);
	}
	
	public JComponent getComponent() {
		return this;
	}

	/**
	 * Shows Cancel once a dispose callback is present; this also lets openChart close the panel
	 * when it is not placed directly in the reports editor.
	 */
	public void setCallBack(CallBack dispose) {
		_dispose = dispose;
		_cancel.setVisible(true);
	}

	/**
	 * Builds a CDC query copied from every parameter of _query, then asks the reports editor to
	 * run the CDC report. Exceptions are only printed to the error stream.
	 */
	protected void results() {
		Query.QueryType r1Type;
		try {
			r1Type = new QueryType(new ReportStruct(), "CDC");
			Query query = new Query(r1Type, _query.getIntParam1(), _query.getIntParam2(), _query.getIntParam3(),
					_query.getIntParam4(), _query.getIntParam5(), _query.getIntParam6(),
					_query.getIntParam7(), _query.getIntParam8(), _query.getDateParam1(), _query.getDateParam2(), _query.getDateParam3(),
					_query.getDateParam4(), _query.getStrParam1(), _query.getStrParam2(), _query.getStrParam3(), _query.getStrParam4(),
					_query.getStrParam5(), _session.getTimeZones());
			_reditor.runReport(ReportType.CDC, _query);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Resets _query to the bogus query, sets every selector to index 0, and empties the dates, the
	 * CDC ID, the counts and the table. It also disables every action button, so no row action can
	 * run until a search brings back rows.
	 */
	protected void clear() {
		_query = Query.getBogus();
		
		_patient.setSelectedIndex(0);
		_facility.setSelectedIndex(0);
		_payor.setSelectedIndex(0);
		_status.setSelectedIndex(0);
		
		_startDate.setDateTime(null);
		_endDate.setDateTime(null);
		
		_totalRows.setText("Results: 0");
		_userwaits.setText("");
		
		_CDCID.setText("");
		
		_tableModel.setValues(new ArrayList());

		_print.setEnabled(false);
		_view.setEnabled(false);
		_openChart.setEnabled(false);
		_comment.setEnabled(false);
		_resubmit.setEnabled(false);
		_finalize.setEnabled(false);
		_hold.setEnabled(false);
		_printCDC.setEnabled(false);
	}
	
	/**
	 * Returns true only when the query came back with at least one row. If readScreen throws, its
	 * message is shown and nothing is queried. If the query itself throws, the exception is shown
	 * and the table is filled from the two empty lists created above.
	 */
	public boolean search() {
		List results = new ArrayList();
		List results2 = new ArrayList();
		
		try {
			try {
				_query = readScreen();
			} catch (Exception e) {
				MsgDlg.showError(this, e.getMessage());
				return false;
			}

			// The wait cursor covers only the call to MilanIO; the results are then taken from the
			// query object that call filled in.
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));				
			_milanIO.runQuery(_query, false);
			// This line is skipped when runQuery throws; the cursor is then reset after the catch.
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			
			results = _query.getResult1();
			results2 = _query.getResult2();
			
		} catch (Exception e) {
			MsgDlg.showException(this, e);
		}
		
		// Runs on both paths, so the cursor is reset even when runQuery threw before the earlier
		// reset.
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		setResults2(results2);

		// Print is switched off first and turned on again below only when rows exist. An empty
		// result leaves it disabled, and the count reads "Results: 0".
		_print.setEnabled(false);
		_totalRows.setText("Results: " + results.size());
		_tableModel.setValues(results);		
		
		if (results.size() > 0) {
			_print.setEnabled(true);
			_view.setEnabled(true);
			_openChart.setEnabled(true);
			_comment.setEnabled(true);
			_finalize.setEnabled(true);
			_hold.setEnabled(true);
			_resubmit.setEnabled(true);
			_printCDC.setEnabled(true);
			return true;
		}

		return false;
	}
	
	/**
	 * The choice index follows the option array. Export is index 0, which matches YES_OPTION, and
	 * saves the current table rows through the query. Report is index 1, which matches NO_OPTION,
	 * and prints them. Cancel, or closing the dialog, does nothing.
	 */
	private void print() {
		int n = JOptionPane.showOptionDialog(this, "Export saves the report to a CSV file and Report prints the report.",
				"Print/Export Options", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, new String[]{"Export", "Report", "Cancel"}, "Report");

		if (n == JOptionPane.YES_OPTION) {
			_query.saveMe(_tableModel.getValues());
		} else if (n == JOptionPane.NO_OPTION) {
			try {
				_query.print(_tableModel.getValues());
			} catch (Exception e) {
				MsgDlg.showException(this, e);
			}
		}
	}

	/**
	 * Needs exactly one selected row, whose first column holds the patient id.
	 */
	protected void openChart() {
		int[] rows = _table.getSelectedRows();
		if (rows.length == 1) {
			int id = (Integer)_tableModel.getValueAt(rows[0], 0);

			try {
				// When the panel sits somewhere other than directly inside the reports editor, it
				// first reruns the last query in the editor and calls the dispose callback. Only
				// then is the chart opened.
				if (!getParent().equals(_reditor)) {
					_reditor.runReport(ReportType.CDC, _query);
					_dispose.perform();
				}

				_reditor.openChart(_session.getPatient(id));		
			} catch (Exception e) {
				MsgDlg.showException(this, e);
			}
		} else {
			MsgDlg.showError(this,	"Single selection required.");
		}
	}

	/**
	 * Needs exactly one row. Column 1 is the form id and column 0 the patient id. The patient's
	 * chart is loaded and the APSCDC record is opened in a dialog.
	 */
	protected void view() {
		int[] rows = _table.getSelectedRows();
		if (rows.length == 1) {
			int frmid = (Integer)_tableModel.getValueAt(rows[0], 1);
			int ptid = (Integer)_tableModel.getValueAt(rows[0], 0);
			
			try {
				Patient p = _session.getPatient(ptid);
				Chart chart = _session.getChart(_milanIO, p, false);
				APSCDCDialog.show(this, _session, false, new APSCDC(frmid, _session, chart, _milanIO.getComm()));
			} catch (Exception e) {
				MsgDlg.showException(this, e);
			}
			
		} else {
			MsgDlg.showError(this, "Single selection required.");
		}
	}

	/**
	 * Adds one RESUBMIT item per selected row, each with a note naming the session user and
	 * today's date. All the items go in a single perform call, and a search follows. That search
	 * rereads the filter fields, so any edits made since the last search take effect.
	 */
	protected void resubmit() {
		int[] rows = _table.getSelectedRows();
		if (rows.length > 0) {			
			int frmid;
			List<PAExtraPerformItem> performItems = new ArrayList<PAExtraPerformItem>();
			
			for (int i=0; i < rows.length; i++) {
				frmid = (Integer)_tableModel.getValueAt(rows[i], 1);
				String note = "Resubmitted By " + _session.toString() + " On " + DateUtils.formatSQLDate(new LocalDate()) + "\n";
				PAExtraPerformItem item =
					new PAExtraPerformItem(frmid, PAExtraPerformAction.RESUBMIT, note, Type.CDC);
				performItems.add(item);
			}

			try {
				APSCDC.perform(performItems, this, _milanIO.getComm());
				search();
			} catch (Exception e) {
				MsgDlg.showException(this, e);
			}
			
		} else {
			MsgDlg.showError(this, "No items selected.");
		}
	}

	/**
	 * Rows whose status column, column 9, reads "Pending" in any letter case each show an error
	 * and are left out. The other selected rows are still finalized in the same batch.
	 */
	protected void makeFinal() {
		int[] rows = _table.getSelectedRows();
		if (rows.length > 0) {			
			int frmid;
			List<PAExtraPerformItem> performItems = new ArrayList<PAExtraPerformItem>();
			
			for (int i=0; i < rows.length; i++) {
				if (((String)_tableModel.getValueAt(rows[i], 9)).equalsIgnoreCase("Pending"))
					MsgDlg.showError(this, "Cannot finalize a Pending CDC.");
				else {
					frmid = (Integer)_tableModel.getValueAt(rows[i], 1);
					// The note uses the user's first and last name, while resubmit and comment use
					// the session's toString.
					String userName = _session.getUser().getFName() + " " + _session.getUser().getLName(); 
					String note = "Finalized By " + userName + " on " + DateUtils.formatSQLDate(new LocalDate()) + "\n"; 
					PAExtraPerformItem item =
						new PAExtraPerformItem(frmid, PAExtraPerformAction.MAKEFINAL, note, Type.CDC);
					performItems.add(item);
				}
			}

			// Runs even when every selected row was Pending, in which case the item list passed is
			// empty.
			try {
				APSCDC.perform(performItems, this, _milanIO.getComm());
				search();
			} catch (Exception e) {
				MsgDlg.showException(this, e);
			}
			
		} else {
			MsgDlg.showError(this, "No items selected.");
		}

	}
	
	/**
	 * Adds one HOLD item per selected row, with no status check, then sends the batch and
	 * refreshes like resubmit.
	 */
	protected void hold() {
		int[] rows = _table.getSelectedRows();

		if (rows.length > 0) {
			int frmid;
			List<PAExtraPerformItem> performItems = new ArrayList<PAExtraPerformItem>();
			
			for (int i=0; i < rows.length; i++) {
				frmid = (Integer)_tableModel.getValueAt(rows[i], 1);
				String userName = _session.getUser().getFName() + " " + _session.getUser().getLName(); 
				String note = "Placed on hold by " + userName + " on " + DateUtils.formatSQLDate(new LocalDate()) + "\n"; 
				PAExtraPerformItem item =
					new PAExtraPerformItem(frmid, PAExtraPerformAction.HOLD, note, Type.CDC);
				performItems.add(item);
			}

			try {
				APSCDC.perform(performItems, this, _milanIO.getComm());
				search();
			} catch (Exception e) {
				MsgDlg.showException(this, e);
			}
			
		} else {
			MsgDlg.showError(this,	"No items selected.");
		}
	}
	
	/**
	 * The comment text is asked for once and added to each selected row, with the user name and
	 * today's date in front. A null or empty reply adds nothing and shows an error instead.
	 */
	protected void comment() {
		int[] rows = _table.getSelectedRows();
		int frmid;
		
		if (rows.length > 0) {
			List<PAExtraPerformItem> performItems = new ArrayList<PAExtraPerformItem>();
			String text = TextDialog.show(this, "New Comment");

			if (text != null && !text.isEmpty()) {
				for (int i=0; i < rows.length; i++) {				
					frmid = (Integer)_tableModel.getValueAt(rows[i], 1);
					PAExtraPerformItem item =
						new PAExtraPerformItem(frmid, PAExtraPerformAction.ADDCOMMENT, "Comment By " + _session.toString() +
								" On " + DateUtils.formatSQLDate(new LocalDate()) + ": "+ text + "\n", Type.CDC);
					performItems.add(item);
				}
				
				try {
					// Search runs and the confirmation shows only when perform returns true. A
					// false result refreshes nothing and shows no message.
					if (APSCDC.perform(performItems, this, _milanIO.getComm())) {
						MsgDlg.showInfo(this, "Your comment has been added.", "Successful");
						search();
					}
				} catch (Exception e) {
					MsgDlg.showException(this, e);
				}
				
			} else {
				MsgDlg.showError(this, "Comment box is empty; nothing has been added.", "Empty comment");
			}
		} else {
			MsgDlg.showError(this,	"No items selected.");
		}
	}
	
	/**
	 * Needs exactly one row. Column 1 gives the form id and column 0 the patient whose chart is
	 * loaded. A PAExtra of type CDC is built from that id alone and passed to PrintPAExtra.
	 */
	protected void printCDC() {
		int[] rows = _table.getSelectedRows();
		if (rows.length == 1) {
			int id = (Integer)_tableModel.getValueAt(rows[0], 1);
			int ptid = (Integer)_tableModel.getValueAt(rows[0], 0);
			// This lookup sits outside the try block, so an exception it throws does not reach the
			// dialog below.
			Patient p = _session.getPatient(ptid);
			try {
				Chart chart = _session.getChart(_milanIO, p, false);
				PAExtra item = new PAExtra(_session, id, null, null, "", "", "", Type.CDC, 0);
				PrintPAExtra.print(this, _session, _milanIO, chart, item);
			} catch (Exception e) {
				MsgDlg.showException(this, e);
			}
		} else {
			MsgDlg.showError(this,	"Single selection required.");
		}
	}
}
