/*
 * Provides the shared search screen for authorization reports: a grid of filter controls, the
 * Search, Defaults, Clear and Print buttons, and a results table. Subclasses supply readScreen to
 * turn the controls into a Query, runQuery to load a saved Query back into them, plus defaults,
 * extra buttons and a footer. search() ties these together: it gets a Query from readScreen, runs
 * it through MilanIO, shows the first result set in the table and passes the second to
 * setResults2. The current Query stays in _query for print() to export or print.
 */
package dvns.milan.reports;

import dvns.data.Id;
import dvns.data.Query;
import dvns.gui.LinkBox;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.components.TableListModel;
import dvns.milan.data.Authorization;
import dvns.milan.data.Code;
import dvns.milan.data.Facility;
import dvns.milan.data.Lookup;
import dvns.milan.data.Patient;
import dvns.milan.data.Payor;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.data.User;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.CallBack;
import dvns.util.GBC;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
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
import javax.swing.JTextField;

public abstract class AuthReport extends JPanel implements Report {
	/**
	 * Label of the id-0 entry in the status and PA status lists, standing for no filter on that
	 * field.
	 */
	protected static final String ANY = "*ANY*";
	protected Session _session;
	protected MilanIO _milanIO;
	protected ReportsPanel _reditor;
	/**
	 * Set by search() from readScreen and reset by clear(). print() works through it, and Print is
	 * enabled only after a search returns rows.
	 */
	protected Query _query;
	/**
	 * Selector contents: each list holds the type's getBogus() entry plus the session's entries,
	 * sorted in the constructor.
	 */
	protected List<Patient> _patients;
	protected List<Therapist> _therapists;
	protected List<Facility> _facilities;
	protected List<Id> _payors;
	
	// controls
	protected TableListModel _tableModel;
	protected JTable _table;
	protected JButton _print;
	protected JButton _clear;
	protected JButton _defaults;
	protected JButton _search;
	protected JLabel _totalRows;
	protected JComboBox _service;
	protected JComboBox _paStatus;
	protected JComboBox _status;
	protected JComboBox _payor;
	protected JComboBox _paMoot;
	protected LinkBox _patient;
	protected LinkBox _therapist;
	protected LinkBox _writer;
	protected LinkBox _facility;
	protected JTextField _paNum;
	protected DateTimeEditor _expStart;
	protected DateTimeEditor _expStop;
	protected DateTimeEditor _effStart;
	protected DateTimeEditor _effStop;
	
	@Override
	public JComponent getComponent() {
		return this;
	}
	
	// constructor
	public AuthReport(ReportsPanel reditor,Session session, MilanIO milanIO, Query.QueryType qtype, int rows) {
		// qtype gives the table its columns. rows reserves that many grid rows for subclass
		// controls between the fixed filters and the buttons. addButtons and addFooter are called
		// from this constructor, before any subclass field initialiser has run.
		_session = session;
		_milanIO = milanIO;
		_reditor = reditor;
		_totalRows = new JLabel("Results: 0");
		_patients = new ArrayList<Patient>(10);
		_therapists = new ArrayList<Therapist>(10);
		_facilities = new ArrayList<Facility>(10);
		_payors = new ArrayList<Id>(10);
		// Each list gets its getBogus() entry before the session data. The later sorts include
		// that entry, so where it ends up depends on how it compares with the others, except for
		// the facilities and payors, which are sorted after it.
		_payors.add(Payor.getBogus());
		_payors.addAll(session.getPayors());
		_patients.add(Patient.getBogus());
		_patients.addAll(_session.getPatients());
		_therapists.add(Therapist.getBogus());
		_therapists.addAll(this._session.getUserTherapists());
		_facilities.add(Facility.getBogus());
		_facilities.addAll(this._session.getUserFacilities());
		// Sized one larger than the session's user list to make room for the getBogus() user.
		List<User> users = new ArrayList<User>(_session.getUsers().size()+1);
		users.add(User.getBogus());
		users.addAll(_session.getUsers());
		List<Code> codes = new ArrayList<Code>();
		codes.add(Code.getBogus());
		codes.addAll(_session.getCodes());
		// Codes and payors sort by toString ignoring case, while users, patients, therapists and
		// facilities use their natural ordering.
		Collections.sort(codes,new OrderByToStringIgnoreCase());
		List<Lookup.Lkp> authStatus = new ArrayList<Lookup.Lkp>();
		// The status lists are never sorted, so list index equals id: *ANY* is id 0 and enum value
		// i gets id i+1, which makes the first AuthStatus value id 1.
		authStatus.add(new Lookup.Lkp(0,ANY));
		for (int i=0; i<Authorization.AuthStatus.values().length; i++) {
			authStatus.add(new Lookup.Lkp(i+1,Authorization.AuthStatus.values()[i]+""));
		}
		List<Lookup.Lkp> paStatus = new ArrayList<Lookup.Lkp>();
		paStatus.add(new Lookup.Lkp(0,ANY));
		for (int i=0; i<PriorAuth.PAStatus.values().length; i++) {
			paStatus.add(new Lookup.Lkp(i+1,PriorAuth.PAStatus.values()[i]+""));
		}
		Collections.sort(users);
		Collections.sort(_patients);
		Collections.sort(_therapists);
		Collections.sort(_facilities.subList(1, _facilities.size()));
		Collections.sort(_payors.subList(1, _payors.size()),new OrderByToStringIgnoreCase());
		// The PAMoot combo holds the enum constants themselves, in declaration order.
		_paMoot = new JComboBox(PriorAuth.PAMoot.values());
		_paStatus = new JComboBox(paStatus.toArray());
		_service = new JComboBox(codes.toArray());
		_writer = new LinkBox(users,true);
		_patient = new LinkBox(_patients,true);
		_therapist = new LinkBox(_therapists,true);
		_facility = new LinkBox(_facilities,true);
		_payor = new JComboBox(_payors.toArray());
		_status = new JComboBox(authStatus.toArray());
		_effStart = new DateTimeEditor(false,false,"Effective Start");
		_effStop = new DateTimeEditor(false,false,"Effective Stop");
		_expStart = new DateTimeEditor(false,false,"Expires Start");
		_expStop = new DateTimeEditor(false,false,"Expires Stop");
		_paNum = UIUtils.createTextField(20);
		
		// The model's columns come from the query type's first result structure, and the model is
		// linked to the table so it can listen on the header.
		_table = new JTable(_tableModel = new TableListModel(qtype.getR1Struct()));
		_table.setRowSelectionAllowed(false);
		_tableModel.setTable(_table);
		_tableModel.addMouseListenerToHeaderInTable(_table);
		_table.addMouseListener( new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
			}
		});
		// The buttons call overridable methods, so a subclass's clear, defaults and search run.
		_clear = new JButton(new AbstractAction("Clear") {
			public void actionPerformed(ActionEvent ae) { clear(); }});
		_defaults = new JButton(new AbstractAction("Defaults") {
			public void actionPerformed(ActionEvent ae) { defaults(); }});
		_search = new JButton(new AbstractAction("Search") {
			public void actionPerformed(ActionEvent ae) { search(); }});
		_print = new JButton(new AbstractAction("Print/Export") {
			public void actionPerformed(ActionEvent ae) { print(); }});
		_clear.setMnemonic(KeyEvent.VK_C);
		_defaults.setMnemonic(KeyEvent.VK_D);
		_search.setMnemonic(KeyEvent.VK_S);
		_print.setMnemonic(KeyEvent.VK_P);
		
		this.setLayout(new GridBagLayout());
		int line = 0;
		// Rows 0 to 4 hold the fixed filters, with labels in even columns and controls in odd
		// columns.
		this.add(new JLabel("Therapist"),new GBC(0,line,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
		this.add(_therapist,new GBC(1,line,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
		this.add(new JLabel("Service"),new GBC(2,line,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
		this.add(_service,new GBC(3,line,3,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
		
		line++;
		this.add(new JLabel("Facility"),new GBC(0,line,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
		this.add(_facility,new GBC(1,line,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
		this.add(new JLabel("Patient"),new GBC(2,line,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
		this.add(_patient,new GBC(3,line,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
		this.add(new JLabel("Payor"),new GBC(4,line,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
		this.add(_payor,new GBC(5,line,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
		
		line++;
		this.add(new JLabel("Status"),new GBC(0,line,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
		this.add(_status,new GBC(1,line,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
		this.add(new JLabel("Effective Start"),new GBC(2,line,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
		this.add(_effStart,new GBC(3,line,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
		this.add(new JLabel("Effective Stop"),new GBC(4,line,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
		this.add(_effStop,new GBC(5,line,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
		
		// This row leaves columns 0 and 1 empty for a subclass control.
		line++;
		this.add(new JLabel("Expires Start"),new GBC(2,line,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
		this.add(_expStart,new GBC(3,line,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
		this.add(new JLabel("Expires Stop"),new GBC(4,line,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
		this.add(_expStop,new GBC(5,line,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
		
		line++;
		this.add(new JLabel("Ignore"),new GBC(0,line,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
		this.add(_paMoot,new GBC(1,line,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
		this.add(new JLabel("PA Status"),new GBC(2,line,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
		this.add(_paStatus,new GBC(3,line,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
		this.add(new JLabel("PA Number"),new GBC(4,line,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
		this.add(_paNum,new GBC(5,line,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
		
		// After the five fixed rows, line is 5. rows pushes the button bar down, so rows=2 puts it
		// at row 7.
		line++;
		// leave room for rows added by subclasses
		line+=rows;
		JPanel controls = new JPanel(new GridBagLayout());
		controls.add(_search,new GBC(0,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE));
		controls.add(_defaults,new GBC(1,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE));
		controls.add(_clear,new GBC(2,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE));
		// weightx 1 with an EAST anchor pushes Print to the right edge. Subclass buttons added by
		// addButtons share this bar.
		controls.add(_print,new GBC(3,0,1,1,1,0,GridBagConstraints.EAST,GridBagConstraints.NONE));
		
		// add any buttons needed
		this.addButtons(controls);
		
		// Weighty 0 keeps the button bar at its natural height. The post-increment hands the next
		// row to the results panel.
		this.add(controls,new GBC(0,line++,6,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0)));		
		
		JPanel results = new JPanel(new GridBagLayout());
		results.setBorder(BorderFactory.createTitledBorder("Results"));
		JScrollPane tpane = new JScrollPane(_table);
		// The table sits at row 0 of the results panel, and addFooter adds below it.
		results.add(tpane,new GBC(0,0,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.BOTH));
		
		// add any footer elements
		addFooter(results);
	
		// Weightx and weighty 1 let the results panel take all extra space when the window grows.
		this.add(results,new GBC(0,line++,6,1,1,1,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(0,0,0,0)));
	}
	/**
	 * Callbacks are ignored by this screen.
	 */
	@Override
	public void setCallBack(CallBack cb) {
	}

	// abstract functions
	public abstract boolean runQuery(Query query);
	/**
	 * Returns null after reporting a problem itself, and search() then stops without another
	 * message.
	 */
	protected abstract Query readScreen() throws Exception;
	protected abstract void defaults();
	protected abstract void addFooter(JPanel results);
	protected abstract void addButtons(JPanel controls);
	protected abstract void setResults2(List<List<Object>> results);
	
	// standard methods
	protected void clear() {
		// Resets every selector to index 0, empties the dates, number, table and count, and
		// disables Print so print() cannot act on a previous search.
		_query = Query.getBogus();
		_payor.setSelectedIndex(0);
		_writer.setSelectedIndex(0);
		_patient.setSelectedIndex(0);
		_therapist.setSelectedIndex(0);
		_facility.setSelectedIndex(0);
		_status.setSelectedIndex(0);
		_service.setSelectedIndex(0);
		_paStatus.setSelectedIndex(0);
		_paMoot.setSelectedIndex(0);
		_paNum.setText("");
		_effStart.setDateTime(null);
		_effStop.setDateTime(null);
		_expStart.setDateTime(null);
		_expStop.setDateTime(null);
		_totalRows.setText("Results: 0");
		_tableModel.setValues(new ArrayList<List<Object>>());
		_print.setEnabled(false);
	}
	/**
	 * Always returns false, whatever the outcome.
	 */
	public boolean search(){
		// Both lists start empty, so if running the query throws, the table, count and totals are
		// refreshed to empty instead of keeping old rows.
		List<List<Object>> result1 = new ArrayList();
		List<List<Object>> result2 = new ArrayList<List<Object>>(1);
		try {
			try {
				Query query = readScreen();
				// A null query means readScreen has already reported the problem, so the screen
				// keeps its previous results.
				if (query==null) return false;
				_query = query;
			} catch (Exception ex) {
				MsgDlg.showException(this, ex);
				return false;
			}

			// The wait cursor is restored both after a normal run and in the catch below.
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			_milanIO.runQuery(_query, false);
			this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			result1 = _query.getResult1();
			result2 = _query.getResult2();
		}
		catch (Exception e) {
			this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			MsgDlg.showException(this, e);
		}
		// Totals are set before the table, and Print is enabled only when the first result set has
		// rows.
		this.setResults2(result2);
		_print.setEnabled(false);
		if (result1.size()>0) _print.setEnabled(true);
		_totalRows.setText("Results: "+result1.size());
		_tableModel.setValues(result1);
		return false;
	}
	protected void print() {
		// showOptionDialog returns the button index: 0 (YES_OPTION) for Export, 1 (NO_OPTION) for
		// Report, 2 for Cancel, or CLOSED_OPTION if the dialog is closed. The last two do nothing.
		int i=JOptionPane.showOptionDialog(this,
				"Export saves the report to a CSV file, Report prints the report.",
				"Print/Export Options",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null,new String[]{"Export","Report","Cancel"},"Report");
		if (i==JOptionPane.YES_OPTION) {
			// Exports the rows currently held by the table model.
			_query.saveMe(_tableModel.getValues());
		} else if (i==JOptionPane.NO_OPTION) {
			try {
				// Printing errors are shown in a dialog rather than thrown.
				_query.print(_tableModel.getValues());
			} catch (Exception ex) {
				MsgDlg.showException(this, ex);
			}
		}
	}
}
