/*
 * Shows a summary panel of cockpit entries in three tables: treatment plans, progress notes and
 * miscellaneous items, each filtered by entry family. Entries are loaded on a background thread.
 * loadSummary clears the shared map, the loader fetches a new map through CockpitEntry.get, and
 * updateEntries stores it under the lock and schedules the table refresh on the event thread. The
 * table models never hold data of their own; every read goes through getEntries, which copies the
 * shared map under the same lock. Double-clicking a row hands its entry to a per-family
 * DetailHandler, which opens either a modal report built from a Query or a table dialog built by
 * doTableDialog.
 */
package dvns.milan.editors;

import dvns.data.Query;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.table.TableObject;
import dvns.gui.table.TableObjectModel;
import dvns.gui.table.TableObjectUtils;
import dvns.milan.MilanApp;
import dvns.milan.OpenDialog;
import dvns.milan.data.ChartReview;
import dvns.milan.data.ChartReview2;
import dvns.milan.data.CockpitEntry;
import dvns.milan.data.CredentialS;
import dvns.milan.data.HasPatient;
import dvns.milan.data.HasTherapist;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.data.TPR;
import dvns.milan.io.MilanIO;
import dvns.milan.io.PatientsTransaction;
import dvns.milan.io.WarnNoteTransaction;
import dvns.milan.io.WarnPATransaction;
import dvns.milan.reports.CDCReport;
import dvns.milan.reports.ClaimDetailedReport;
import dvns.milan.reports.ClaimItemDetailedReport;
import dvns.milan.reports.ClaimItemReport;
import dvns.milan.reports.ClaimReport;
import dvns.milan.reports.PriorAuthReport;
import dvns.milan.reports.ServiceDetailedReport;
import dvns.milan.reports.ServiceReport;
import dvns.util.GBC;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import org.joda.time.LocalDate;

public class Cockpit extends JPanel
{
	
	/**
	 * Reports panel passed to the constructor of every report this panel opens.
	 */
	private ReportsPanel _rp;
	/**
	 * Receives the open-chart, open-patient and open-therapist requests made from table dialogs.
	 */
	private OpenDialog.Listener _opener;
	private Session _session;
	/**
	 * Checked by loadSummary to refuse a second load and cleared by updateEntries; it must exist
	 * before the constructor's first loadSummary call reads it.
	 */
	private AtomicBoolean _loading;
	/**
	 * Guards _entries, which the loader thread writes and the table models read on the event
	 * thread.
	 */
	private ReentrantLock _lock;
	/**
	 * Entries grouped by family; null while a load is running or after a failed load, and then
	 * every table shows zero rows.
	 */
	private Map<CockpitEntry.Family, List<CockpitEntry>> _entries;
	/**
	 * All three models read the same shared map and differ only in the family they select.
	 */
	private CockpitModel _tlmMisc;
	private CockpitModel _tlmNote;
	private JTable _tMisc;
	private JTable _tNote;
	private JPanel _pMisc;
	private JPanel _pNote;
	private JButton _refresh;
	/**
	 * Shown in place of the three panels whenever setMessage is given a non-null text.
	 */
	private JLabel _message;
	private CockpitModel _tlmAuth;
	/**
	 * Foreground IO used by reports and dialogs; the loader thread borrows a separate background
	 * IO from it.
	 */
	private MilanIO _io;
	private JTable _tAuth;
	private JPanel _pAuth;
	
	/**
	 * Builds the three models, their tables and detail handlers, lays out the panels, then starts
	 * the first load with refresh off.
	 */
	public Cockpit(
		MilanIO io,
		Session session,
		ReportsPanel rp,
		OpenDialog.Listener opener)
	{
		_io = io;
		_lock = new ReentrantLock();
		_session = session;
		_opener = opener;
		_rp = rp;
		
		// create models
		_tlmNote = new CockpitModel(CockpitEntry.Family.NOTE);
		
		// build button event handler
		DetailHandler noteHandler = new DetailHandler()
		{
			// Opens the progress-note detail for a clicked entry; without CHARTNOTEVIEW the click
			// does nothing.
			public void perform(CockpitEntry ce)
			{
				// validate permissions
				if (!_session.hasPerm(Session.Perm.CHARTNOTEVIEW)) {
					return;
				}
				
				// check for warning notes
				if (ce.getType().equals(CockpitEntry.Type.WARNNOTE)) {
					try {
						doTableDialog(
							"Progress Notes Warnings",
							WarnNoteTransaction.get(_session, getIO().getComm())
						);
					} catch (Exception ex) {
						MsgDlg.showException(Cockpit.this, ex);
					}
					return;
				}
				
				// get the query type
				int sType = 0;
				// Maps the note type to the status code passed to the query; any type not listed
				// leaves the code at 0.
				switch (ce.getType()) {
					case REJECTED: sType = 3; break;
					case DRAFT:    sType = 4; break;
					case SIGNED:   sType = 5; break;
					case APPROVED: sType = 6; break;
				}
				
				// get the query type by type name
				Query.QueryType qt = null;
				// The report definition depends on FINANCIAL permission, so financial users get
				// "NoteDetailAdmin" and others "NoteDetail"; a failure here returns before the
				// cursor is changed.
				try {
					qt = new Query.QueryType(
						new ReportStruct(),
						_session.hasPerm(Session.Perm.FINANCIAL) ?
							"NoteDetailAdmin" :
							"NoteDetail"
					);
				} catch(Exception ex) {
					MsgDlg.showException(Cockpit.this, ex);
					return;
				}
				
				// build query bean
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				// The status code goes into the seventh argument; every other filter stays at its
				// zero, null or empty value.
				Query query = new Query(
					qt,
					0,
					0,
					0,
					0,
					0,
					sType,
					6,
					0,
					null,
					null,
					null,
					null,
					"", "", "", "", "",
					_session.getTimeZones()
				);
				
				// bind to report
				ServiceReport sr = getSDetailedReport();
				// doModalRpt shows the report modally, so the cursor is reset only after the user
				// closes it; if runQuery returns false no dialog appears and the cursor is reset
				// straight away.
				if (sr.runQuery(query)) {
					ReportsPanel.doModalRpt(
						Cockpit.this, "Note Details", sr
					);
				}
				
				// report modal finished so release cursor
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		};
		
		// build table
		_tNote = _tlmNote.createTable(noteHandler);
		_tlmMisc = new CockpitModel(CockpitEntry.Family.MISC);
		
		// build button event handler
		DetailHandler miscHandler = new DetailHandler()
		{
			// Handles miscellaneous entries: credentials open a table dialog, claim statuses open
			// the claim detail report, and claim-item statuses open the claim-item report; other
			// types are ignored.
			public void perform(CockpitEntry ce)
			{
				// simple cases
				if (ce.getType().equals(CockpitEntry.Type.CREDENTIALS))
				{
					// Finds the largest of the first three bin starts, ignoring null and
					// non-positive values because maximum starts at 0. For example, starts 30,
					// null and 90 give 90, so credentials are built for the date 91 days from
					// today; all null gives tomorrow.
					int maximum = 0;
					for (int i = 0; i < 3; ++i) {
						Integer start = ce.getStart(i);
						if (start != null && start > maximum) {
							maximum = start;
						}
					}
					LocalDate date = new LocalDate().plusDays(maximum + 1);
					doTableDialog(
							"Credentials", CredentialS.build(_session, date));
					return;
				} else if (
					ce.getType().equals(CockpitEntry.Type.HOLD) ||
					ce.getType().equals(CockpitEntry.Type.POSTED))
				{
					// get the query type by type name
					Query.QueryType qt = null;
					try {
						// POSTED and HOLD both use the "ClaimDetail" definition and differ only in
						// the status code, 4 for POSTED and 2 for HOLD.
						qt = new Query.QueryType(new ReportStruct(), "ClaimDetail");
					} catch(Exception ex) {
						MsgDlg.showException(Cockpit.this, ex);
						return;
					}
					
					// get the query type
					int sType;
					if (ce.getType().equals(CockpitEntry.Type.POSTED)) {
						sType = 4;
					} else {
						sType = 2;
					}
					
					// build query bean
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					Query query = new Query(
						qt,
						0,
						0,
						0,
						0,
						0,
						sType,
						0,
						0,
						null,
						null,
						null,
						null,
						"", "", "", "", "",
						_session.getTimeZones()
					);
					
					// bind to report
					ClaimReport cr = getCDetailedReport();
					if (cr.runQuery(query)) {
						ReportsPanel.doModalRpt(
							Cockpit.this, "Claim Details", cr
						);
					}
					
					// report modal finished so release cursor
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					
					return;
				} else if (
					ce.getType().equals(CockpitEntry.Type.BILLED) ||
					ce.getType().equals(CockpitEntry.Type.USERWAIT))
				{
					// get the query type by type name
					Query.QueryType qt = null;
					try {
						// BILLED uses status code 5 and USERWAIT uses 6, both with the
						// "ClaimItemDetail" definition.
						qt = new Query.QueryType(new ReportStruct(), "ClaimItemDetail");
					} catch(Exception ex) {
						MsgDlg.showException(Cockpit.this, ex);
						return;
					}
					
					// get the query type
					int sType = 5;
					if (ce.getType().equals(CockpitEntry.Type.USERWAIT)) {
						sType = 6;
					}
					
					// build query bean
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					Query query = new Query(
						qt,
						0,
						0,
						0,
						0,
						0,
						sType,
						0,
						0,
						null,
						null,
						null,
						null,
						"", "", "", "", "",
						_session.getTimeZones()
					);
					
					// bind to report
					ClaimItemReport cir = getCIDetailedReport();
					if (cir.runQuery(query)) {
						ReportsPanel.doModalRpt(
							Cockpit.this, "ClaimItem Details", cir
						);
					}
					
					// report modal finished so release cursor
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}
		};
		
		// build table
		_tMisc = _tlmMisc.createTable(miscHandler);
		// Manual reloads pass refresh=true to CockpitEntry.get, while the constructor's initial
		// load passes false.
		_refresh = new JButton(new AbstractAction("Refresh")
		{
			public void actionPerformed(ActionEvent ae)
			{
				loadSummary(true);
			}
		});
		_refresh.setMnemonic(KeyEvent.VK_F);
		_message = new JLabel();
		_message.setVisible(false);
		_message.setHorizontalAlignment(SwingConstants.CENTER);
		
		// init note panel
		_pNote = new JPanel();
		_pNote.setBorder(BorderFactory.createTitledBorder("Progress Notes"));
		_pNote.setLayout(new GridBagLayout());
		_pNote.add(new JScrollPane(_tNote), new GBC(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		
		// init misc panel
		_pMisc = new JPanel();
		_pMisc.setBorder(BorderFactory.createTitledBorder("Miscellaneous"));
		_pMisc.setLayout(new GridBagLayout());
		_pMisc.add(new JScrollPane(_tMisc), new GBC(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		
		// initialize thread parts
		_loading = new AtomicBoolean(false);
		
		// add all panels
		setLayout(new GridBagLayout());		
		
		// init auth panel
		_pAuth = new JPanel();
		_pAuth.setBorder(new TitledBorder("Treatment Plans"));
		_pAuth.setLayout(new GridBagLayout());
		
		// create model
		_tlmAuth = new CockpitModel(CockpitEntry.Family.PA);
		
		// build button event handler
		DetailHandler authHandler = new DetailHandler()
		{
			// Opens treatment-plan details; without CHARTPAVIEW the click does nothing. Everything
			// runs inside one try, so an exception from any branch resets the cursor and is shown
			// to the user.
			public void perform(CockpitEntry ce)
			{
				// validate permissions
				if (!_session.hasPerm(Session.Perm.CHARTPAVIEW)) {
					return;
				}
				
				try {
					
					// check for treatment plan warnings
					if (ce.getType().equals(CockpitEntry.Type.WARNPA)) {
						doWarnDetails();
						return;
					}
	
					// check for TPR
					if (ce.getType().equals(CockpitEntry.Type.TPR)) {
						doTPRDetails();
						return;
					}
					
					// check for CDC
					if (ce.getType().equals(CockpitEntry.Type.CDCUW)) {
						doCDCDetails();
						return;
					}
					
					// check for CDC pending
					if (ce.getType().equals(CockpitEntry.Type.PENDING)) {
						doCDCPendingDetails();
						return;
					}
					
					// check for review
					if (ce.getType().equals(CockpitEntry.Type.REVIEW)) {
						doReviewDetails(ChartReview.Role.REVIEW);
						return;
					}
					
					// check for qa
					if (ce.getType().equals(CockpitEntry.Type.QA)) {
						doReviewDetails(ChartReview.Role.QA);
						return;
					}
					
					// get the query type
					int sType = 0;
					// Maps the plan type to the status code for the "PriorAuth" query; unlisted
					// types keep 0.
					switch (ce.getType()) {
						case PROPOSED:     sType = 2; break;
						case COMPLETED:    sType = 3; break;
						case SUBMITTED:    sType = 4; break;
						case PAUW:         sType = 5; break;
						case PREAPPROVED:  sType = 6; break;
					}
					
					// build query bean
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					// Created after the wait cursor is set, so a failure here is caught below,
					// where the cursor is restored.
					Query.QueryType qt = new Query.QueryType(new ReportStruct(), "PriorAuth");
					// Unlike the note and claim queries, this one passes 0 as the eighth argument
					// and 2 as the ninth, next to the status code.
					Query query = new Query(
						qt,
						0,
						0,
						0,
						0,
						0,
						sType,
						0,
						2,
						null,
						null,
						null,
						null,
						"", "", "", "", "",
						_session.getTimeZones()
					);
					
					// bind to report
					PriorAuthReport par = new PriorAuthReport(_rp, _session, _io);
					if (par.runQuery(query)) {
						ReportsPanel.doModalRpt(
							Cockpit.this, "PriorAuth", par
						);
					}
					
					// report modal finished so release cursor
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					
					return;
					
				} catch (Exception ex) {
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					MsgDlg.showException(Cockpit.this, ex);
				}			}
		};
		
		// build table
		_tAuth = _tlmAuth.createTable(authHandler);
		_pAuth.add(new JScrollPane(_tAuth), new GBC(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH));
		// The message label and the three panels are added to the same layout; setMessage makes
		// only one side visible at a time.
		add(getMessageLabel(), new GBC(0, 0, 1, 3, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		add(_pAuth, new GBC(0, 0, 1, 1, 1, 1.2f, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		add(getNotePanel(), new GBC(0, 1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		add(getMiscPanel(), new GBC(0, 2, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		add(getRefreshButton(), new GBC(0, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		
		// load the summary
		loadSummary(false);
	}

	
	private JPanel getNotePanel()
	{
		return _pNote;
	}
	
	
	private JPanel getMiscPanel()
	{
		return _pMisc;
	}
	
	
	private final JButton getRefreshButton()
	{
		return _refresh;
	}
	
	
	private final JLabel getMessageLabel()
	{
		return _message;
	}
	
	
	/**
	 * Starts an asynchronous reload and returns at once; results arrive through updateEntries.
	 */
	private
	void
	loadSummary(final boolean refresh)
	{
		
		// check if already loading
		if (_loading.get()) {
			System.err.println("Asked to load cockpit again while already loading!");
			return;
		}
		
		// show initial message
		setMessage("The cockpit is loading...", Color.BLACK);
		// Refresh is disabled until the load finishes; updateEntries re-enables it after an error
		// or a successful load, but not when the cockpit reports itself disabled.
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		_refresh.setEnabled(false);
		
		// clear table
		_lock.lock();
		try {
			_entries = null;
		} finally {
			_lock.unlock();
		}
		
		// init background thread
		final Runnable load = new Runnable()
		{
			public void run()
			{
				try {
					// The borrowed background IO is returned in the finally block even when
					// CockpitEntry.get throws. On any exception, updateEntries(null) shows the
					// error message.
					MilanIO io = getIO().getBackgroundIO(null);
					Map<CockpitEntry.Family, List<CockpitEntry>> map;
					try {
						map = CockpitEntry.get(io.getComm(), refresh);
					} finally {
						getIO().putBackgroundIO(io);
					}
					updateEntries(map);
				} catch (Exception ex) {
					MsgDlg.showException(Cockpit.this, ex);
					updateEntries(null);
				}
			}
		};
		
		// build thread
		Thread thr = new Thread(load);
		thr.setName("Background_CockpitSummary_Load");
		thr.start();
		
	}
	
	/**
	 * Called on the loader thread. It stores the map under the lock, then posts the UI update to
	 * the event thread. The have and empty flags are computed first so the posted runnable can
	 * capture them.
	 */
	private final void updateEntries(final Map<CockpitEntry.Family, List<CockpitEntry>> entries)
	{
		_loading.set(false);
		final boolean have = entries != null;
		// A non-null map with no keys counts as empty and shows the "temporarily disabled"
		// message; a null map shows the red error text.
		final boolean empty = have ? entries.keySet().size() == 0 : false;
		_lock.lock();
		try {
			_entries = entries;
		} finally {
			_lock.unlock();
		}		
		
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				if (!have) {
					setMessage("Error loading Cockpit", Color.RED);
					_refresh.setEnabled(true);
				} else if (empty) {
					setMessage("The Cockpit has been temporarily disabled", Color.BLACK);
				} else {
					// After a successful load the patient list in the session is reloaded as well;
					// if that fails, only a warning appears, and the tables are still refreshed
					// and Refresh is re-enabled.
					try {
						List patients = new ArrayList();
						patients = PatientsTransaction.get( _session, 
								_io.getComm());
						_session.setPatients(patients); 
					}catch (Exception exc) {
						exc.printStackTrace();
						MsgDlg.showWarning(Cockpit.this, "NOTE: Refresh may not have completed"
								+ " (possibly due to a connection error).");
					}
					
					setMessage(null, Color.BLACK);
					Cockpit.this.entriesUpdated();
					_refresh.setEnabled(true);
				}
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});
	}
	
	
	/**
	 * Makes all three tables re-read their row counts and values through getEntries.
	 */
	private void entriesUpdated()
	{
		_tlmMisc.fireTableDataChanged();
		_tlmNote.fireTableDataChanged();
		_tlmAuth.fireTableDataChanged();
	}
	
	
	/**
	 * Posts its work to the event thread, so any thread may call it. A null message shows the
	 * three panels and hides the label; any other text hides the panels and shows the text in
	 * colour c.
	 */
	private void setMessage(final String message, final Color c)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				if (message == null) {
					_pMisc.setVisible(true);
					_pNote.setVisible(true);
					_pAuth.setVisible(true);
					_message.setVisible(false);
				} else {
					_pMisc.setVisible(false);
					_pNote.setVisible(false);
					_pAuth.setVisible(false);
					_message.setVisible(true);
					_message.setText(message);
					_message.setForeground(c);
				}
			}
		});
	}
	
	private MilanIO getIO()
	{
		return _io;
	}
	
	// detailed report models
	private ClaimReport getCDetailedReport()        {return new ClaimDetailedReport(_rp, _session, _io);}
	private ServiceReport getSDetailedReport()      {return new ServiceDetailedReport(_rp, _session, _io);}
	private ClaimItemReport getCIDetailedReport()   {return new ClaimItemDetailedReport(_rp, _session, _io);}
	
	/**
	 * Opens the "CDC" report for the clicked entry with 3 as the fifth query argument;
	 * doCDCPendingDetails differs only in passing 6 there.
	 */
	private void doCDCDetails() throws Exception {
		
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		Query.QueryType qt = null;
		try {
			qt = new Query.QueryType(new ReportStruct(), "CDC");
		} catch(Exception ex) {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			MsgDlg.showException(Cockpit.this, ex);
			return;
		}
		
		// build query bean
		Query query = new Query(
			qt,
			0,
			0,
			0,
			3,
			0,
			0,
			0,
			0,
			null,
			null,
			null,
			null,
			"", "", "", "", "",
			_session.getTimeZones()
		);
		
		// bind to report
		CDCReport cr = new CDCReport(_rp, _session, _io);
		if (cr.runQuery(query)) {
			ReportsPanel.doModalRpt(
				Cockpit.this, "CDC", cr
			);
		}
		
		// report modal finished so release cursor
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}
	private void doCDCPendingDetails() throws Exception {
		
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		Query.QueryType qt = null;
		try {
			qt = new Query.QueryType(new ReportStruct(), "CDC");
		} catch(Exception ex) {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			MsgDlg.showException(Cockpit.this, ex);
			return;
		}
		
		// build query bean
		Query query = new Query(
			qt,
			0,
			0,
			0,
			6,
			0,
			0,
			0,
			0,
			null,
			null,
			null,
			null,
			"", "", "", "", "",
			_session.getTimeZones()
		);
		
		// bind to report
		CDCReport cr = new CDCReport(_rp, _session, _io);
		if (cr.runQuery(query)) {
			ReportsPanel.doModalRpt(
				Cockpit.this, "CDC", cr
			);
		}
		
		// report modal finished so release cursor
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}
	
	/**
	 * These wrappers let their exceptions propagate to the catch in the treatment-plan handler.
	 */
	private void doWarnDetails() throws Exception {
		doTableDialog("Treatment Plan Warnings", WarnPATransaction.get(_session, _io.getComm()));
	}
	
	private void doReviewDetails(ChartReview.Role role) throws Exception{
		// The dialog title is built from the role's string form followed by " Details".
		doTableDialog(role + " Details", ChartReview2.load(role, _session, _io.getComm()));
	}
	
	private void doTPRDetails() throws Exception {
		doTableDialog("TPR Details", TPR.load(_session, _io.getComm()));
	}
	
	/**
	 * Shows a modal dialog listing the objects, with Print, Export and Close buttons. An empty
	 * list shows "There are no items." instead. Only the first element is checked to decide
	 * whether therapist or patient buttons are offered.
	 */
	private
	<T extends TableObject, L extends List<T>>
	void
	doTableDialog(
		String title,
		L list)
	{
		// deal with no list
		if (list.size() == 0) {
			MsgDlg.showInfo(Cockpit.this, "There are no items.");
			return;
		}
		
		// build the dialog, init
		final JDialog dlg = UIUtils.createDialog(Cockpit.this, title, true);
		final TableObjectModel tom = new TableObjectModel(list);
		final JTable table = tom.createTable();
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		// if we have therapist objects then add button
		Action etsaAction = null;
		Action etaAction = null;
		// Edit Therapist is offered only to ADMIN users; it passes the selected row's therapist to
		// the opener and closes the dialog.
		if (list.get(0) instanceof HasTherapist) {
		
			// if admin, add an edit button
			if (_session.hasPerm(Session.Perm.ADMIN)) {
				etaAction = new AbstractAction("Edit Therapist") {
					public void actionPerformed(ActionEvent ae) {
						int r = table.getSelectedRow();
						HasTherapist ht = (HasTherapist)tom.getList().get(r);
						_opener.openTherapist(ht.getTherapist());
						dlg.dispose();
						return;
					}
				};
				// Row actions start disabled, and the selection listener enables them whenever a
				// row is selected.
				etaAction.setEnabled(false);
			}
			
			// enable actions on selection
			final Action fETSA = etsaAction;					final Action fETA = etaAction;
			ListSelectionListener lsl = new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					boolean b = table.getSelectedRow() != -1;
					if (fETSA != null) fETSA.setEnabled(b);
					if (fETA  != null) fETA.setEnabled(b);
				}
			};
			table.getSelectionModel().addListSelectionListener(lsl);
			if (etsaAction != null) {
				table.addMouseListener(new MouseAdapter() {
					public void mouseClicked(MouseEvent e) {
						if (e.getClickCount() == 2 || e.getButton() == MouseEvent.BUTTON2) {
							fETSA.actionPerformed(null);
						}
					}
				});
			}
		}
		
		// if we have patient objects then add button
		Action ocAction = null;
		Action epAction = null;
		// Open Chart needs CHARTEDIT and Edit Patient needs EDITPATIENT; each passes the selected
		// row's patient to the opener and then disposes the dialog.
		if (list.get(0) instanceof HasPatient) {
		
			// if allowed, add an open chart button
			if (_session.hasPerm(Session.Perm.CHARTEDIT)) {
				ocAction = new AbstractAction("Open Chart") {
					public void actionPerformed(ActionEvent ae) {
						int r = table.getSelectedRow();
						HasPatient hp = (HasPatient)tom.getList().get(r);
						_opener.openChart(hp.getPatient());
						dlg.dispose();
						return;
					}
				};
				ocAction.setEnabled(false);
			}
			
			// if allowed, add an edit patient button
			if (_session.hasPerm(Session.Perm.EDITPATIENT)) {
				epAction = new AbstractAction("Edit Patient") {
					public void actionPerformed(ActionEvent ae) {
						int r = table.getSelectedRow();
						HasPatient hp = (HasPatient)tom.getList().get(r);
						_opener.openPatient(hp.getPatient());
						dlg.dispose();
						return;
					}
				};
				epAction.setEnabled(false);
			}
			
			// enable actions on selection
			final Action fOC = ocAction;						final Action fEP = epAction;
			ListSelectionListener lsl = new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					boolean b = table.getSelectedRow() != -1;
					if (fOC != null) fOC.setEnabled(b);
					if (fEP != null) fEP.setEnabled(b);
				}
			};
			table.getSelectionModel().addListSelectionListener(lsl);
			// A double-click or a middle-button click runs Open Chart directly, but only when that
			// action exists.
			if (ocAction != null) {
				table.addMouseListener(new MouseAdapter() {
					public void mouseClicked(MouseEvent e) {
						if (e.getClickCount() == 2 || e.getButton() == MouseEvent.BUTTON2) {
							fOC.actionPerformed(null);
						}
					}
				});
			}
		}
		
		// set renderers
		TableObjectModel.setTableRenderers(table);
		
		// build the dialog contents
		Container cp = dlg.getContentPane();
		cp.setLayout(new GridBagLayout());
		cp.add(new JScrollPane(table), new GBC(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		JPanel pButtons = new JPanel();
		
		// Each button is created even when its action is null, but it is added to the panel only
		// when the action exists.
		JButton ocButton = new JButton(ocAction);
		ocButton.setMnemonic(KeyEvent.VK_O);
		if (ocAction != null) {
			pButtons.add(ocButton);
		}
		JButton epButton = new JButton(epAction);
		epButton.setMnemonic(KeyEvent.VK_E);
		if (epAction != null) {
			pButtons.add(epButton);
		}
		
		JButton etaButton = new JButton(etaAction);
		etaButton.setMnemonic(KeyEvent.VK_T);
		if (etaAction != null) {
			pButtons.add(etaButton);
		}
		
		JButton printButton = new JButton(new AbstractAction("Print")
		{
			public void actionPerformed(ActionEvent ae)
			{
				try {
					TableObjectUtils.print(tom);
				} catch (Exception ex) {
					ex.printStackTrace();
					MsgDlg.showException(Cockpit.this, ex, "Print Error");
				}
			}
		});
		printButton.setMnemonic(KeyEvent.VK_P);
		pButtons.add(printButton);
		
		JButton exportButton = new JButton(new AbstractAction("Export")
		{
			public void actionPerformed(ActionEvent ae)
			{
				try {
					TableObjectUtils.export(Cockpit.this, tom);
				} catch (Exception ex) {
					MsgDlg.showException(Cockpit.this, ex, "Export Error");
				}
			}
		});
		exportButton.setMnemonic(KeyEvent.VK_X);
		pButtons.add(exportButton);
		JButton closeButton = new JButton(new AbstractAction("Close")
		{
			public void actionPerformed(ActionEvent ae)
			{
				dlg.dispose();
			}
		});
		closeButton.setMnemonic(KeyEvent.VK_C);
		pButtons.add(closeButton);
		cp.add(pButtons, new GBC(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE));
		
		// finish up the dialog
		dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// The dialog is modal, so setVisible blocks until one of the actions or the window close
		// disposes it.
		MilanApp.forceFit(dlg, false);
		dlg.setVisible(true);
	}
	
		
	
	/**
	* The table model for the panels of the cockpit.
	*/
	private class CockpitModel extends AbstractTableModel
	{
		
		/**
		 * Selects which list of the shared map this model displays.
		 */
		private CockpitEntry.Family _family;
		
		/**
		* Constructor.
		*/
		public CockpitModel(CockpitEntry.Family family)
		{
			_family = family;
		}
		
		/**
		 * Builds a single-selection table over this model, with tinted renderers on columns 2, 4
		 * and 6. A double-click or middle-button click passes the selected row's entry to the
		 * handler.
		 */
		public
		JTable
		createTable(final DetailHandler handler)
		{
			final JTable table = new JTable(this);
			table.getColumnModel().getColumn(0).setPreferredWidth(120);
			table.getColumnModel().getColumn(5).setPreferredWidth(100);
			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			table.getColumnModel().getColumn(2).setCellRenderer(new CockpitCellRenderer());
			table.getColumnModel().getColumn(4).setCellRenderer(new CockpitCellRenderer());
			table.getColumnModel().getColumn(6).setCellRenderer(new CockpitCellRenderer());
			table.addMouseListener(new MouseAdapter()
			{
				public void mouseClicked(MouseEvent e)
				{
					if (e.getClickCount() == 2 || e.getButton() == MouseEvent.BUTTON2) {
						int row = table.getSelectedRow();
						// Clicks with no selected row, or while the map is null during a load, are
						// ignored.
						if (row == -1) {
							return;
						}
						Map<CockpitEntry.Family, List<CockpitEntry>> map = getEntries();
						if (map != null) {
							handler.perform(map.get(_family).get(row));
						}
					}
				}
			});
			return table;
		}
		
		/**
		* Get # rows.
		*/
		public int getRowCount()
		{
			// A null map during loading, or a family missing from the map, both give zero rows.
			Map<CockpitEntry.Family, List<CockpitEntry>> map = getEntries();
			if (map == null) {
				return 0;
			}
			List<CockpitEntry> l = map.get(_family);
			if (l == null) {
				return 0;
			}
			return l.size();
		}
	
		/**
		* Get # columns.
		*/
		public int getColumnCount()
		{
			return 7;
		}
	
		/**
		* Get column name.
		*/
		public String getColumnName(int col)
		{
			// Column 0 has no header, and the remaining six alternate between "Days" and "#":
			// columns 1, 3 and 5 are Days, and columns 2, 4 and 6 are #.
			if (col == 0) {
				return "";
			}
			col--;
			return col % 2 == 0 ? "Days" : "#";
		}
	
		/**
		* Get value at row and column.
		*/
		public Object getValueAt(int row, int col)
		{	
			Map<CockpitEntry.Family, List<CockpitEntry>> map = getEntries();
			if (map == null) {
				return null;
			}
			// Column 0 returns the entry itself. Column c then reads bin (c-1)/2: even offsets
			// give the bin description and odd offsets give the count. For example, column 4 gives
			// offset 3, which is bin 1 and getCount(1); column 5 gives offset 4, which is bin 2
			// and getBinDesc(type, 2).
			CockpitEntry ce = map.get(_family).get(row);
			if (col == 0) {
				return ce;
			}
			col--;
			int i = col / 2;
			return col % 2 == 0 ? ce.getBinDesc(ce.getType(), i) : ce.getCount(i);
		}
	
	}
	
	/**
	 * Colours the count columns. Selected cells use the table's selection colours, values "0" or
	 * "-1" stay white, and column 2 is white from row 2 downward. Otherwise column 2 is light
	 * yellow, column 4 orange and column 6 pink. For example, a count of 5 in column 4 is orange,
	 * while the same count in column 2 on row 3 is white.
	 */
	public class CockpitCellRenderer extends DefaultTableCellRenderer
	{
		public
		Component
		getTableCellRendererComponent(
			JTable table,
			Object value,
			boolean isSelected,
			boolean hasFocus,
			int row,
			int column)
		{
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (isSelected) {
				c.setBackground(table.getSelectionBackground());
				c.setForeground(table.getSelectionForeground());
			} else if(value.toString().equals("0") || value.toString().equals("-1")) {
				c.setBackground(Color.WHITE);
				c.setForeground(Color.BLACK);
			} else if(column == 2 && row > 1){
				c.setBackground(Color.WHITE);
				c.setForeground(Color.BLACK);
			} else if(column == 2){
				c.setBackground(new Color(255, 255, 153));
				c.setForeground(Color.BLACK);
			} else if(column == 4){
				c.setBackground(new Color(255, 204, 153));
				c.setForeground(Color.BLACK);
			} else if(column == 6){
				c.setBackground(Color.PINK);
				c.setForeground(Color.BLACK);
			}
			return c;
		}
	}
	
	
	/**
	 * Copies the shared map under the lock into a new map whose lists are wrapped in read-only
	 * views; it returns null while no entries are loaded. Null lists are copied as null.
	 */
	private
	Map<CockpitEntry.Family, List<CockpitEntry>>
	getEntries()
	{
		Map<CockpitEntry.Family, List<CockpitEntry>> map = null;
		_lock.lock();
		try {
			if (_entries != null) {
				map = new HashMap<CockpitEntry.Family, List<CockpitEntry>>();
				for (CockpitEntry.Family family : _entries.keySet()) {
					List<CockpitEntry> l = _entries.get(family);
					if (l == null) {
						map.put(family, l);
						continue;
					}
					l = Collections.unmodifiableList(l);
					map.put(family, l);
				}
			}
		} finally {
			_lock.unlock();
		}
		return map;
	}
	
	
	/**
	 * Called with the entry of a double-clicked row in a cockpit table; each family's table has
	 * its own implementation.
	 */
	public interface DetailHandler
	{
		public void perform(CockpitEntry ce);
	}
	
	
}
