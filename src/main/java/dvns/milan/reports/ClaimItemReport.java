/*
 * Builds the shared search screen for claim-item reports: a six-column grid of filter controls, a
 * button row and a results table whose columns come from the query type's first result structure.
 * Subclasses fill in the rest through abstract hooks: addButtons and addFooter run inside the
 * constructor, readScreen turns the controls into a Query, setResults2 receives the second result
 * set, and defaults sets the starting filters. search() is the single path to data: it reads the
 * screen, runs the query through MilanIO, fills the table and updates the print and results
 * buttons. The last Query is kept in _query so print/export and later searches can use it.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.gui.LinkBox;
import dvns.gui.MsgDlg;
import dvns.gui.components.BoxListModel;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.components.TableListModel;
import dvns.milan.data.Claim;
import dvns.milan.data.Code;
import dvns.milan.data.Facility;
import dvns.milan.data.Patient;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.CallBack;
import dvns.util.GBC;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.Cursor;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Claims Report
 * 
 */
abstract public class ClaimItemReport extends JPanel
		implements Report {

	/**
	 * Session data
	 */
	protected Session _session;

	/**
	 * Current query
	 */
	protected Query _query;

	/**
	 * I/O connection
	 */
	protected MilanIO _milanIO;
	
	/**
	 * Therapists
	 */
	protected List<Therapist> _therapists;

    /**
     * Facilities
     */
    protected List<Facility> _facilities;

    /**
	 * Patients
	 */
	protected List<Patient> _patients;

	/**
	 * Activities
	 */
	protected List<Code> _activities;
	
	/**
	 * Parent Reports Editor
	 */
	protected ReportsPanel _reditor;
	
	/**
	 * Dispose callback
	 */
	protected CallBack _dispose;
	
	// Model
	protected TableListModel _tableModel;

	// Results table
	protected JTable _table;
	
	// Print
	protected JButton _print;
	
	// Clear
	protected JButton _clear;
	
	// Defaults
	protected JButton _defaults;
	
	// Search
	protected JButton _search;
	
	// Cancel
	protected JButton _cancel;
	
	// Further results
	protected JButton _results;
	
	// Total rows label
	protected JLabel _totalRows;
	
	// Void label
	protected JLabel voidLabel;
	
	// Activity
	protected JComboBox _activity;
	
	// Date type
	protected JComboBox _dateType;
	
	// Therapist
	protected LinkBox _therapist;

    // Facility
    protected LinkBox _facility;

    // Patient
	protected LinkBox _patient;

	// Status
	protected JComboBox _status;

	// Report Start
	protected DateTimeEditor _pStart;

	// Report Stop
	protected DateTimeEditor _pStop;

	// I/O
	protected ServiceIO _serviceIO;

	/** 
	 * Get report layout
	 * @param rp Parent reports panel
	 * @param parent Session
	 * @param io I/O
	 * @param qt QueryType
	 * @param border Number of extra parameter rows added by subclass
	 */
	public ClaimItemReport(
		ReportsPanel rp, 
		Session parent, 
		MilanIO io, 
		Query.QueryType qt,
		int  border) {
		super();
		
		// Initialize
		_session = parent;
		_reditor = rp;
		_milanIO = io;
		// Built here so subclasses can pass it to their editors, for example when opening one
		// claim item from the result table.
		_serviceIO = new ServiceIO(parent, io);

		// Total records
		_totalRows = new JLabel("Results: 0");
		// Empty label given the spare horizontal weight in the button row, which pushes
		// Print/Export and Cancel to the right.
		voidLabel  = new JLabel("");
		
		// Patients
		_patients = 
			new ArrayList<Patient>(10);
		
		// Activities
		_activities = new ArrayList<Code>(50);
		
		// Lists
		_facilities  = new ArrayList<Facility>(10);
		// Each filter list starts with its getBogus entry and then the session's entries; all but
		// the facilities are sorted together, so the getBogus entry sits wherever its text sorts
		// rather than always at index 0.
		_therapists = new ArrayList<Therapist>(10);

		// Therapist
		_therapists.add(Therapist.getBogus());
		_therapists.addAll(_session.getUserTherapists());

		// Patient
		_patients.add(Patient.getBogus());
		_patients.addAll(_session.getPatients());
		
		// Activities
		try {
			// OK not to have one
			_activities.add(Code.getBogus());
		} catch (Exception e) {}
		 // Added outside the try, so codes still load when adding the getBogus entry throws.
		 _activities.addAll(_session.getCodes());

		// Facility
		_facilities.add(Facility.getBogus());
		_facilities.addAll(_session.getUserFacilities());
		
		// Sort
		Collections.sort(_patients, new OrderByToStringIgnoreCase());
		Collections.sort(_therapists, new OrderByToStringIgnoreCase());
		Collections.sort(_facilities.subList(1, _facilities.size()), new OrderByToStringIgnoreCase());
		// Sorting before the combo boxes are built fixes item order, which clear() depends on when
		// it selects index 0.
		Collections.sort(_activities, new OrderByToStringIgnoreCase());

		// Model and table
		_tableModel = new TableListModel(qt.getR1Struct());
		// The model also holds a reference to the table, and the header listener lets header
		// clicks act on the model.
		_table = new JTable(_tableModel);
		_tableModel.setTable(_table);
		_tableModel.addMouseListenerToHeaderInTable(_table); 

		// Boxes
		_dateType = new JComboBox(DateType.values());
		_activity = new JComboBox(_activities.toArray());
		_therapist = new LinkBox(_therapists, true);
		_patient   = new LinkBox(_patients, true);
		_facility  = new LinkBox(_facilities, true);
		// The status box mixes a "*ANY*" String with ClaimStatus values, so readers must check the
		// item type before casting.
		_status    = new JComboBox(
				new BoxListModel("*ANY*", Claim.ClaimStatus.values()));
		
		// Item start/stop editors
		_pStart = new DateTimeEditor(null, null, null, 
			false, false,false, 
			_session.isDifferentTimeZone(), "Item Start",
			_session.getUserCustomTZ(), _session.getFacZones());
		// Both editors start empty; clear() resets them to null, so a search may run with no item
		// date range.
		_pStop = new DateTimeEditor(null, null, null, 
			false, false, false, 
			_session.isDifferentTimeZone(), "Item Stop",
			_session.getUserCustomTZ(), _session.getFacZones());

		// Clear Action
		_clear = new JButton(new AbstractAction("Clear") {
			// Each button action delegates to an overridable method, so subclasses change
			// behaviour without touching these buttons.
			public void actionPerformed(ActionEvent ae) {
				clear();
			}
		});
		
		// Defaults Action
		_defaults = new JButton(new AbstractAction("Defaults") {
			public void actionPerformed(ActionEvent ae) {
				defaults();
			}
		});
		
		// Search Action
		_search = new JButton(new AbstractAction("Search") {
			public void actionPerformed(ActionEvent ae) {
				search();
			}
		});
		
		// Print Action
		_print = new JButton(new AbstractAction("Print/Export") {
			public void actionPerformed(ActionEvent ae) {
				print();
			}
		});
		
		// More Action
		_results = new JButton(new AbstractAction("Results") {
			public void actionPerformed(ActionEvent ae) {
				results();
			}
		});
		
		// Cancel Action
		_cancel = new JButton(new AbstractAction("Cancel") {
			// _dispose is set only by setCallBack, which also makes this button visible, so the
			// hidden button cannot be pressed with a null callback.
			public void actionPerformed(ActionEvent ae) {
				// Close dialog
				_dispose.perform();
			}
		});
	
		// Mnemonics
		_clear.setMnemonic(KeyEvent.VK_C);
		_defaults.setMnemonic(KeyEvent.VK_D);
		_search.setMnemonic(KeyEvent.VK_S);
		_print.setMnemonic(KeyEvent.VK_P);
		_results.setMnemonic(KeyEvent.VK_E);
		// The Results button uses VK_E; a subclass adding another button with the same mnemonic
		// shares the shortcut.
		_cancel.setMnemonic(KeyEvent.VK_N);
		
		// Hide cancel
		_cancel.setVisible(false);
		
		// Get params panel
		setLayout(new GridBagLayout());
		// Rows 0 to 2 hold the base filters in label/control pairs across columns 0 to 5; controls
		// get horizontal weight 1 and labels 0.
		add(new JLabel("Therapist"), new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));

		// Add Therapist chooser
		add(_therapist, new GBC(1, 0, 1, 1, 1, 0, GBC.WEST, GBC.BOTH));

		// Add Activity
		add(new JLabel("Service"), new GBC(2, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));

		// Add Activity chooser
		add(_activity, new GBC(3, 0, 3, 1, 1, 0, GBC.WEST, GBC.BOTH));

		// Add Facility
		add(new JLabel("Facility"), new GBC(0, 1, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));

		// Add Facility chooser
		add(_facility, new GBC(1, 1, 1, 1, 1, 0, GBC.WEST, GBC.BOTH));

		// Add patient
		add(new JLabel("Patient"), new GBC(2, 1, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));

		// Add patient chooser
		add(_patient, new GBC(3, 1, 1, 1, 1, 0, GBC.WEST, GBC.BOTH));

		// Date type
		add(new JLabel("DateType"), new GBC(4, 1, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));

		// Add Date Type
		add(_dateType, new GBC(5, 1, 1, 1, 1, 0, GBC.WEST, GBC.BOTH));
		
		// Status label
		add(new JLabel("Status"), new GBC(0, 2, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));	

		// Status
		add(_status, new GBC(1, 2, 1, 1, 1, 0, GBC.WEST, GBC.BOTH));

		// Add start
		add(new JLabel("Start"), new GBC(2, 2, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));

		// Add start date
		add(_pStart, new GBC(3, 2, 1, 1, 1, 0, GBC.WEST, GBC.BOTH));

		// Add stop 
		add(new JLabel("Stop"), new GBC(4, 2, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));

		// Add Stop date
		add(_pStop, new GBC(5, 2, 1, 1, 1, 0, GBC.WEST, GBC.BOTH));		
		
		// Layout row counter
		int row = 3 + border;
		
		// Buttons pane
		JPanel buttons = new JPanel(new GridBagLayout());

		// Add Search
		buttons.add(_search, new GBC(0, 0, 1, 1, 0, 0, 
			GBC.WEST, GBC.NONE));
		
		// Add Defaults
		buttons.add(_defaults, new GBC(1, 0, 1, 1, 0, 0, 
			GBC.WEST, GBC.NONE));
		
		// Clear button
		buttons.add(_clear, new GBC(2, 0, 1, 1, 0, 0,
			GBC.WEST, GBC.NONE));
		
		// Void label
		buttons.add(voidLabel, new GBC(3, 0, 1, 1, 1, 0,
				GBC.EAST, GBC.NONE));	

		// Add print
		buttons.add(_print, new GBC(4, 0, 1, 1, 0, 0, 
			GBC.WEST, GBC.NONE));
		
		// Add cancel
		buttons.add(_cancel, new GBC(5, 0, 1, 1, 0, 0, 
			GBC.WEST, GBC.NONE));
		
		// Allow subclasses to add buttons
		addButtons(buttons);
		
		// Add buttons
		add(buttons, new GBC(0, row++, 6, 1, 1, 0, 
			GBC.WEST, GBC.HORIZONTAL, new Insets(0, 0, 0, 0)));	
		
		// Result panel
		JPanel resultsPanel = new JPanel(new GridBagLayout());
		resultsPanel.setBorder(BorderFactory.createTitledBorder("Results"));
		resultsPanel.add(
			new JScrollPane(_table), new GBC(0, 0, 1, 1, 1, 1,
			GBC.WEST, GBC.BOTH));
		
		// Allow subclasses to add footer
		addFooter(resultsPanel);
		
		// Add results
		add(resultsPanel, new GBC(0, row++, 6, 1, 1, 1, 
			GBC.WEST, GBC.BOTH, new Insets(0, 0, 0, 0)));	
	}
	
	/**
	 * Run query
	 * @param query Query
	 * @return True if we got results
	 */
	abstract public boolean runQuery(Query query);
	
	/**
	 * Read screen and return summary
	 * @return Query
	 * @throws Exception when data errors
	 */
	abstract protected Query readScreen() 
			throws Exception;
	
	/**
	 * Defaults
	 */
	abstract protected void defaults();
	
	/**
	 * Add footer
	 * @param panel
	 */
	abstract protected void addFooter(JPanel panel);
	
	/**
	 * Add dialog buttons
	 * @param buttons Buttons panel
	 */
	abstract protected void addButtons(JPanel buttons);
	
	/**
	 * @param r list of 2nd results from query
	 */
	abstract protected void setResults2(List<List<Object>> r);
	
	/**
	 * @see dvns.milan.reports.Report#getComponent()
	 */
	public JComponent getComponent() {
		// The panel itself is the report's component; no wrapper is made.
		return this;
	}

	/** 
	 * @see dvns.milan.reports.Report#setCallBack(CallBack)
	 */
	public void setCallBack(CallBack dispose) {
		// Only reports shown with a dispose callback get a working Cancel button; until this is
		// called Cancel stays hidden.
		_dispose = dispose;
		_cancel.setVisible(true);
	}
	
	/**
	 * Further results, for subclasses to override
	 */
	protected void results() {}

	/**
	 * Clear screen
	 */
	protected void clear() {
		// Resets the working query so a later readScreen reads carried-over values from this
		// object rather than from the previous search.
		_query = Query.getBogus();
		_dateType.setSelectedIndex(0);
		_patient.setSelectedIndex(0);
		_therapist.setSelectedIndex(0);
		_facility.setSelectedIndex(0);
		_status.setSelectedIndex(0);
		_activity.setSelectedIndex(0);
		// With exactly two facilities, the getBogus one and a single user facility, index 1 is
		// selected instead of index 0.
		if (_facilities.size() == 2)
			_facility.setSelectedIndex(1);
		_pStop.setDateTime(null);
		_pStart.setDateTime(null);
		_totalRows.setText("Results: 0");
		// An empty list empties the table; Print and Results stay disabled until a search returns
		// rows.
		_tableModel.setValues(new ArrayList<List<Object>>());
		_print.setEnabled(false);	
		_results.setEnabled(false);	
	}	

	/**
	 * Build query, search for data, and return tally
	 * @return True if rows were found
	 */
	public boolean search() {	
		// Empty defaults mean that when the query throws, the error is shown and the code below
		// still runs, emptying the table and the count.
		List<List<Object>> rows = new ArrayList<List<Object>>();
		List<List<Object>> details = new ArrayList<List<Object>>();
		// Perform search
		try {
			// Read screen
			try {
				// _query is replaced before the run; if readScreen throws, the old query and table
				// stay as they were and nothing else runs.
				_query = readScreen();
			} catch (Exception e) {
				MsgDlg.showError(this, e.getMessage());
				// A screen error returns here, so setResults2 and the button updates are skipped.
				return false;
			}
			
			// Set cursor
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			
			// Run query
			_milanIO.runQuery(_query, false);
			
			// Reset cursor
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));			

			// Get results
			rows = _query.getResult1();
			
			// Allow subclass to set any relavent details
			details = _query.getResult2();
			
		} catch (Exception e) {
			// Reset cursor
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			MsgDlg.showException(this, e);
		}
		
		// Tell subclasses of details
		setResults2(details);
		
		// Disable print
		_print.setEnabled(false);
		_results.setEnabled(false);
		
		// Label
		_totalRows.setText("Results: " + rows.size());

		// Set model
		_tableModel.setValues(rows);

		// Print and Results are always disabled first and re-enabled only on rows.
		if (rows.size() > 0) {
			// Enable print
			_print.setEnabled(true);
			// Allow for further investigation
			_results.setEnabled(true);
			return true;
		}
		
		return false;
	}
	
	// ----------------- Private Methods -----------------
	
	/**
	 * Export or print the results
	 */
	private void print() {
		// The return value is the index of the chosen option: 0 Export, 1 Report, 2 Cancel;
		// closing the dialog returns a negative value, so Cancel and close do nothing.
		int answer = JOptionPane.showOptionDialog(this, 
				"Export saves the report to a CSV file and Report prints the report.", 
				"Print/Export Options", 
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null,
				new String[] {"Export", "Report", "Cancel"}, "Report");
		if (answer == 0) {
			// Exports the rows now in the table model, using the query from the last search.
			_query.saveMe(_tableModel.getValues());
		} else if (answer == 1) {
			try {
				// Print errors are reported in a dialog; export has no such handler here.
				_query.print(_tableModel.getValues());
			} catch (Exception e) {
				MsgDlg.showException(this, e);
			}
		}
	}
}
