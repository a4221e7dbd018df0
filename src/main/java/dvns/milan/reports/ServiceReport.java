/*
 * Base panel for service search reports: filter controls on top, a button row, then a results
 * table with service-operation buttons. A subclass turns the filters into a query in readScreen.
 * search runs that query through the I/O layer, loads the first result set into the table and
 * passes the second to setResults2. Operations act on the selected rows through SRSource and
 * SRIterator, which load each row's service through ServiceIO and write edits back into the row. A
 * shared selection listener recomputes which operations are enabled after every selection change,
 * save or delete.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.data.VBitSet;
import dvns.gui.LinkBox;
import dvns.gui.MsgDlg;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.components.TableListModel;
import dvns.milan.data.Facility;
import dvns.milan.data.Lookup;
import dvns.milan.data.Patient;
import dvns.milan.data.Program;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Service;
import dvns.milan.data.ServiceEvent;
import dvns.milan.data.ServiceSequence;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.editors.ServiceOp;
import dvns.milan.io.MilanIO;
import dvns.util.CallBack;
import dvns.util.GBC;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public abstract class ServiceReport extends JPanel implements Report {
	protected Session		_session;
	protected Query			_query;
	protected MilanIO		_milanIO;
	protected ServiceIO		_serviceIO;
	protected ReportsPanel	_rp;

	/**
	 * Closes the host; used by Cancel and by Open Chart. It is null until setCallBack supplies it.
	 */
	protected CallBack 		_dispose;

	// Report Details
	protected List<Lookup>			_activities;
	protected List<Therapist>		_therapists;
	protected List<Program>			_programs;
	protected List<Facility>		_facilities;
	/**
	 * Each choice list gets a placeholder entry (a bogus object or the *ANY* lookup) before it is
	 * sorted by case-insensitive text.
	 */
	protected List<Patient>			_patients;
	protected TableListModel		_tableModel;
	protected JTable				_table;
	protected ListSelectionListener	_lsl;

	protected JButton				_print, _clear, _defaults, _search, _cancel;
	protected JLabel				_totalRows;

	// Selections
	protected LinkBox _patient, _therapist, _facility;
	protected JComboBox	_activity;
	protected JComboBox	_status;
	protected JComboBox _dateType;
	protected JComboBox _program;
	protected DateTimeEditor _pStart, _pStop; 
	
	protected abstract void addFooter(JPanel buttons);
	/**
	 * Receives the query's second result set, which is an empty list after a failed search.
	 */
	protected abstract void setResults2(List<List<Object>> results);
	public abstract boolean runQuery(Query query);
	protected abstract void defaults();
	/**
	 * Builds the query from the filter controls; if it throws, search shows the message and runs
	 * nothing.
	 */
	protected abstract Query readScreen() throws Exception;
	
	/**
	 * rows is how many grid rows the subclass adds below the three fixed filter rows; the button
	 * row and results panel are placed after them.
	 */
	public ServiceReport(final ReportsPanel rp, Session session, MilanIO io, 
	Query.QueryType queryType, int rows) {
		_rp = rp;
		_session = session;
		_milanIO = io;
		_serviceIO = new ServiceIO(session, io);

		_totalRows = new JLabel("Results: 0");
		_patients = new ArrayList<Patient>(100);
		_programs = new ArrayList<Program>(10);
		_therapists = new ArrayList<Therapist>(10);
		_activities = new ArrayList<Lookup>(10);
		_facilities = new ArrayList<Facility>(10);

		_patients.add(Patient.getBogus());
		_patients.addAll(_session.getPatients());
		_programs.add(Program.getBogus());
		_programs.addAll(_session.getPrograms());

		_therapists.add(Therapist.getBogus());
		_therapists.addAll(_session.getUserTherapists());
		_facilities.add(Facility.getBogus());
		_facilities.addAll(_session.getUserFacilities());

		// If building the *ANY* lookup throws, the list simply has no such entry.
		try {
			_activities.add(new Lookup(new Lookup.LookupType("CodeGroup"), 0, " *ANY*", false));
		} catch (Exception e) {
		}
		_activities.addAll(_session.getCodeGroups());

		Collections.sort(_patients,new OrderByToStringIgnoreCase());
		Collections.sort(_programs,new OrderByToStringIgnoreCase());
		Collections.sort(_therapists,new OrderByToStringIgnoreCase());
		Collections.sort(_facilities.subList(1, _facilities.size()),new OrderByToStringIgnoreCase());
		Collections.sort(_activities,new OrderByToStringIgnoreCase());

		// Columns come from the query type's first result structure; SRIterator relies on fixed
		// indices in it: 0 flags, 1 service ID, 2 sequence count, 8 status text.
		_tableModel = new TableListModel(queryType.getR1Struct()); 
		_table = new JTable(_tableModel);
		_tableModel.setTable(_table);
		_tableModel.addMouseListenerToHeaderInTable(_table);

		_dateType = new JComboBox(Report.DateType.values());
		_patient = new LinkBox<Patient>(_patients, true);
		_therapist = new LinkBox<Therapist>(_therapists, true);
		_facility = new LinkBox<Facility>(_facilities, true);
		_program = new JComboBox(_programs.toArray());
		_activity = new JComboBox(_activities.toArray());
		_status = new JComboBox(ServiceSequence.Status.values());
		_pStart = new DateTimeEditor(null, null, null, true, false, false, _session.isDifferentTimeZone(),
		"Start", _session.getUserCustomTZ(), _session.getFacZones());
		_pStop = new DateTimeEditor(null, null, null, true, false, false, _session.isDifferentTimeZone(),
		"Stop", _session.getUserCustomTZ(), _session.getFacZones());

		_clear = new JButton(new AbstractAction("Clear") {
			public void actionPerformed(ActionEvent ae) {
				clear();
			}
		});
		_defaults = new JButton(new AbstractAction("Defaults") {
			public void actionPerformed(ActionEvent ae) {
				defaults();
			}
		});
		_search = new JButton(new AbstractAction("Search") {
			public void actionPerformed(ActionEvent ae) {
				search();
			}
		});
		_print = new JButton(new AbstractAction("Print/Export") {
			public void actionPerformed(ActionEvent ae) {
				print();
			}
		});
		_cancel = new JButton(new AbstractAction("Cancel") {
			public void actionPerformed(ActionEvent ae) {
				_dispose.perform();
			}
		});

		_clear.setMnemonic(KeyEvent.VK_C);
		_defaults.setMnemonic(KeyEvent.VK_D);
		_search.setMnemonic(KeyEvent.VK_S);
		_print.setMnemonic(KeyEvent.VK_P);
		_cancel.setMnemonic(KeyEvent.VK_N);
		// Cancel stays hidden until setCallBack supplies a dispose callback.
		_cancel.setVisible(false);

		setLayout(new GridBagLayout());
		add(new JLabel("Therapist"), new GBC(0,0, 1,1, 0,0, GBC.WEST, GBC.BOTH));
		add(_therapist, new GBC(1,0, 1,1, 0,0, GBC.WEST, GBC.BOTH));
		add(new JLabel("Service"), new GBC(2,0, 1,1, 0,0, GBC.WEST, GBC.BOTH));
		add(_activity, new GBC(3,0, 1,1, 0,0, GBC.WEST, GBC.BOTH));

		add(new JLabel("Facility"), new GBC(0,1, 1,1, 0,0, GBC.WEST, GBC.BOTH));
		add(_facility, new GBC(1,1, 1,1, 0,0, GBC.WEST, GBC.BOTH));
		add(new JLabel("Patient"), new GBC(2,1, 1,1, 0,0, GBC.WEST, GBC.BOTH));
		add(_patient, new GBC(3,1, 1,1, 0,0, GBC.WEST, GBC.BOTH));

		add(new JLabel("Program"), new GBC(4,0, 1,1, 0,0, GBC.WEST, GBC.BOTH));
		add(_program, new GBC(5,0, 1,1, 0,0, GBC.WEST, GBC.BOTH));
		add(new JLabel("DateType"), new GBC(4,1, 1,1, 0,0, GBC.WEST, GBC.BOTH));
		add(_dateType, new GBC(5,1, 1,1, 0,0, GBC.WEST, GBC.BOTH));

		add(new JLabel("Status"), new GBC(0,2, 1,1, 0,0, GBC.WEST, GBC.BOTH));
		add(_status, new GBC(1,2, 1,1, 0,0, GBC.WEST, GBC.BOTH));
		add(new JLabel("Start"), new GBC(2,2, 1,1, 0,0, GBC.WEST, GBC.BOTH));
		add(_pStart, new GBC(3,2, 1,1, 0,0, GBC.WEST, GBC.BOTH));
		add(new JLabel("Stop"), new GBC(4,2, 1,1, 0,0, GBC.WEST, GBC.BOTH));
		add(_pStop, new GBC(5,2, 1,1, 0,0, GBC.WEST, GBC.BOTH));

		final JPanel buttons = new JPanel(new GridBagLayout());
		buttons.add(_search, new GBC(0,0, 1,1, 0,0, GBC.WEST, GBC.NONE));
		buttons.add(_defaults, new GBC(1,0, 1,1, 0,0, GBC.WEST, GBC.NONE));
		buttons.add(_clear, new GBC(2,0, 1,1, 0,0, GBC.WEST, GBC.NONE));
		buttons.add(_print, new GBC(3,0, 1,1, 1,0, GBC.EAST, GBC.NONE));
		buttons.add(_cancel,   new GBC(4,0, 1,1, 0,0, GBC.WEST, GBC.NONE));

		// leave room for the subclass's extra selection rows
		int row = 3+rows;
		add(buttons, new GBC(0,row++, 6,1, 1,0, GBC.WEST, GBC.HORIZONTAL, new Insets(0,0,0,0)));

		// Define the results pane
		final JPanel results = new JPanel(new GridBagLayout());
		results.setBorder(BorderFactory.createTitledBorder("Results"));
		results.add(new JScrollPane(_table), new GBC(0,0, 1,1, 1,1, GBC.WEST, GBC.BOTH));

		// Open Chart comes first, followed by the shared service operations; each reads the
		// table's current selection through its own SRSource.
		ArrayList<ServiceOp> ops = new ArrayList<ServiceOp>();
		ops.add(new OpenChart(new SRSource()));
		for (ServiceOp op : ServiceOp.getOps(new SRSource())) {
			ops.add(op);
		}
		JPanel opButtons = new JPanel(new GridBagLayout());
		for (ServiceOp op : ops) {
			opButtons.add(new JButton(op));
		}
		results.add(opButtons, new GBC(0,1, 1,1, 0,0,	GBC.WEST, GBC.NONE));
		// One exception stops the loop for the remaining operations; it is printed, not shown to
		// the user.
		_lsl = new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				try {
					for (ServiceOp op : ops) {
						op.setEnabled();
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		};
		_table.getSelectionModel().addListSelectionListener(_lsl);
		_table.setColumnSelectionAllowed(false);
		_table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent me) {
				// A double click or a middle-button click runs the operation named View/Edit
				// through view, which requires that operation to be enabled.
				if (me.getClickCount() == 2 || me.getButton() == MouseEvent.BUTTON2) {
					for (ServiceOp op : ops) {
						if (op.toString().equals("View/Edit")) {
							view(op);
						}
					}
				}
			}
		});
		// Called with null to set the initial enabled states before any row is selected; the
		// listener never reads its event.
		_lsl.valueChanged(null); // set the enables
		// The subclass adds its own footer controls into the results panel before the panel is
		// placed.
		addFooter(results);
		add(results, new GBC(0,row++, 6,1, 1,1, GBC.WEST, GBC.BOTH, new Insets(0,0,0,0)));
	}

	class OpenChart extends ServiceOp {
		OpenChart(ServiceOp.Source source) {
			super(source, true);
			putValue(NAME, "Open Chart");
		}

		/**
		 * Enabled whenever a reports panel was supplied, whatever service is selected.
		 */
		public boolean isEnabled(Session session, ServiceOp.ServiceInfo si) {
			if (_rp != null)
				return true;
			return false;
		}

		public void perform() throws Exception {
			for (ServiceOp.ServiceInfo si : _source) {
				// When this report sits outside the reports panel, it first reruns the query there
				// as a detailed note report and closes its host. This check runs for each selected
				// row, before that row's patient chart is opened.
				if (!ServiceReport.this.getParent().equals(_rp)) {
					_rp.runReport(ReportStruct.ReportType.NOTEDETAILED, _query);
					_dispose.perform();
				}
				_rp.openChart(si.getService().getChart().getPatient());
			}
		}
	}
	
	class SRIterator implements Iterator<ServiceOp.ServiceInfo> {
		/**
		 * The selection is captured once, when the iterator is created, so selection changes
		 * during an operation don't alter what it iterates.
		 */
		int[] _rows = _table.getSelectedRows();
		int _idx = 0;
		SRIterator() {
		}

		public boolean hasNext() {
			return _idx < _rows.length;
		}

		public ServiceOp.ServiceInfo next() {
			// Each info object keeps its own index into the captured rows and reads table values
			// only when its methods are called.
			final int   row     = _idx++;
			return new ServiceOp.ServiceInfo() {

				public ServiceSequence.Status getCurrentStatus() {
					// map the status column text back to its enum value
					String sval = _tableModel.getValueAt(_rows[row], 8).toString();
					// Compares against each status's toString, the same text changed writes into
					// column 8; unmatched text throws NoSuchElementException.
					for (ServiceSequence.Status s : ServiceSequence.Status.values()) {
						if (s.toString().equals(sval)) return s;
					}
					throw new NoSuchElementException("Status " + sval + " not found!");
				}

				public VBitSet getCurrentFlags() {
					// Column 0 holds the flags as an int, expanded into a bit set sized by the
					// flag label count.
					return new VBitSet(((Integer)_tableModel.getValueAt(_rows[row], 0)).intValue(), ServiceSequence.Flags.LABELS.length);
				}

				public int getNumSequences() {	
					return ((Integer)_tableModel.getValueAt(_rows[row], 2)).intValue();
				}

				public Service getService() throws Exception {
					int svcID = ((Integer)_tableModel.getValueAt(_rows[row], 1)).intValue();

					// Column 1 holds the service ID; the service is loaded through the session's
					// chart cache and is null when no chart holds it.
					return _serviceIO.loadService(svcID);
				}

				public void addDetail(Service service, ServiceEvent detail) throws Exception {
					service.addEvent(detail);
					// The event is added in memory first, then saved against the last sequence's
					// index; with three sequences, for example, it is saved at index 2.
					detail.save(service.getId(), service.getSequences().size() - 1, // add to the end
					_milanIO.getComm());
				}

				public void changed(Service svc) {
					// refresh the table row from the service's current sequence
					List<Object> data = _tableModel.getValues().get(_rows[row]);
					ServiceSequence sq = svc.getCurrent();

					// Only columns 0, 2, 3, 7, 8, 9 and 10 are rewritten, and the ID column keeps
					// its value; a single-row update event then repaints the row.
					data.set(  0, sq.getFlags().intValue());
					data.set(  2, new Integer(svc.getSequences().size()));
					data.set(  3, sq.getFacility().toString());
					data.set(  7, sq.getCodeGroup().toString());
					data.set(  8, sq.getStatus().toString());
					data.set(  9, sq.getStartDate());
					data.set(10, sq.getRptFlags());
					_tableModel.fireTableRowsUpdated(_rows[row], _rows[row]);
				}
			};
		}

		public void remove() { 
			throw new UnsupportedOperationException("Remove not implemented.");
		}
	}

	class SRSource implements ServiceOp.Source {
		public Iterator<ServiceOp.ServiceInfo> iterator() {
			return new SRIterator();
		}
		public Session getSession() {
			return _session;
		}
		
		public Component getParent() {
			return ServiceReport.this;
		}

		public Service edit(Service service) {
			return _serviceIO.edit(ServiceReport.this, service);
		}

		public PrintService getPrintService(Service service) throws Exception {
			return _serviceIO.getPrintService(service);
		}

		/**
		 * Saves all session charts without their services, then refreshes the enables whether or
		 * not the save failed; a failure is also shown in a dialog.
		 */
		public void changed() {
			try {
				_serviceIO.save(false);
				_lsl.valueChanged(null);
			} catch (Exception e) {
				_lsl.valueChanged(null);
				e.printStackTrace();
				MsgDlg.showError(ServiceReport.this, e);
			}
			return;
		}

		public void delete(List<Service> svcs, String reason) {
			try {
				// A false result means some services weren't deleted; the enables are refreshed in
				// every outcome.
				boolean passed = _serviceIO.delete(svcs, reason);
				_lsl.valueChanged(null);
				if (!passed)
					MsgDlg.showError(ServiceReport.this, "Some deletes failed");
			} catch (Exception e) {
				_lsl.valueChanged(null);
				e.printStackTrace();
				MsgDlg.showError(ServiceReport.this, e);
			}			
		}
	}

	public JComponent getComponent() {
		return this;
	}

	/**
	 * Must be called before Cancel or Open Chart can close the host.
	 */
	public void setCallBack(CallBack callBack) {
		_dispose = callBack;
		_cancel.setVisible(true);
	}

	/**
	 * Resets every filter to index 0; when facilities or programs have exactly two entries, it
	 * picks index 1. It also empties the table and disables Print.
	 */
	protected void clear() {
		_query = Query.getBogus();
		_dateType.setSelectedIndex(0);
		_patient.setSelectedIndex(0);
		_program.setSelectedIndex(0);
		_therapist.setSelectedIndex(0);
		_facility.setSelectedIndex(0);
		_status.setSelectedIndex(0);
		_activity.setSelectedIndex(0);
		if (_facilities.size() == 2)
			_facility.setSelectedIndex(1);
		if (_programs.size() == 2)
			_program.setSelectedIndex(1);
		_pStart.setDate(null);
		_pStop.setDate(null);
		_totalRows.setText("Results: 0");
		_tableModel.setValues(new ArrayList());
		_print.setEnabled(false);
	}
	
	/**
	 * Returns true only when the first result set has rows, which is also the only case that
	 * enables Print.
	 */
	public boolean search() {
		List<List<Object>> res1 = new ArrayList<List<Object>>();
		List<List<Object>> res2 = new ArrayList<List<Object>>();
		try {
			try { 
				_query = readScreen();
			} catch (Exception e) {
				MsgDlg.showError(this, e.getMessage());
				return false;
			}
			// The wait cursor is reset both after the run and in the exception handler.
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			_milanIO.runQuery(_query, false);
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			res1 = _query.getResult1();
			res2 = _query.getResult2();
		} catch (Exception e) {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			e.printStackTrace();
			MsgDlg.showException(this, e);
		}
		setResults2(res2);
		_print.setEnabled(false);
		_totalRows.setText("Results: " + res1.size());
		_tableModel.setValues(res1);
		if (res1.size() > 0) {
			_print.setEnabled(true);
			return true;
		}
		return false;
	}

	/**
	 * Runs the action with a null event only when it is enabled; otherwise it shows a
	 * single-selection error.
	 */
	private void view(Action op) {
		if (op.isEnabled())
			op.actionPerformed(null);
		else 
			MsgDlg.showError(this, "Single selection required.");
	}
	
	private void print() {
		int val = JOptionPane.showOptionDialog(this,
		"Export saves the report to a CSV file and Report prints the report.\n"
		+ "Use the Print button at the bottom of the screen to print the "
		+ "actual progress notes.",
		"Print/Export Options",
		JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
			new String[] { "Export", "Report", "Cancel" }, "Report");
		// Export returns the first option index (YES) and Report the second (NO); Cancel or
		// closing the dialog does nothing. Both paths hand the table's current rows to the query.
		if (val == JOptionPane.YES_OPTION) {
			_query.saveMe(_tableModel.getValues());
		} else if (val == JOptionPane.NO_OPTION) {
			try {
				_query.print(_tableModel.getValues());
			} catch (Exception ex) {
				MsgDlg.showException(this, ex);
			}
		}
	}
}
