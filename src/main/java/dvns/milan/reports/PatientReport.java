/*
 * A base Swing panel for patient search reports. It lays out filter controls, a results table and
 * action buttons. Subclasses supply readScreen, which turns the filters into a Query, and search
 * sends that Query through MilanIO and fills the table from its first result list. View, open and
 * check act on selected rows by reading the Integer id in table column 0 and matching it against
 * the session's patients. The _query field is shared state: clear resets it, search replaces it,
 * and print and open reuse it. setCallBack must be called before Cancel or open's hand-off path
 * runs, because both call _dispose.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.gui.LinkBox;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.components.TableListModel;
import dvns.milan.data.Facility;
import dvns.milan.data.Patient;
import dvns.milan.data.Payor;
import dvns.milan.data.Program;
import dvns.milan.data.Region;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.editors.PatientDialog;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.CallBack;
import dvns.util.GBC;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.Cursor;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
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

import org.joda.time.DateTime;

public abstract class PatientReport extends JPanel
	implements Report 
{
	protected Session _session; 
	/**
	 * Holds the query last built by readScreen, or the one clear takes from Query.getBogus();
	 * print exports or prints through it, and open passes it on to the reports panel.
	 */
	protected Query _query;
	protected MilanIO _milanIO; 
	protected Query.QueryType _queryType;

	/**
	 * Each filter list holds the session's entries plus one extra entry from a getBogus call, and
	 * the two are sorted together, except that the payors, regions and facilities are sorted after
	 * that entry.
	 */
	protected List<Payor> _payors;
	protected List<Region> _regions;
	protected List<Program> _programs;
	protected List<Facility> _facilities;
	protected List<Therapist> _therapists;
	/**
	 * The reports panel this report runs under; open compares the panel's parent to it to decide
	 * whether to hand the report back before opening a chart.
	 */
	protected ReportsPanel _reditor;
	/**
	 * Set only by setCallBack, and called by the Cancel button and by open when this panel is not
	 * placed directly in _reditor.
	 */
	protected CallBack _dispose;
	
	protected TableListModel _tableModel;
	protected JTable _table;
	protected JComboBox _payor,
		_region, _program;
	protected LinkBox _therapist, _facility;
	protected JButton _view, _print, _clear, _defaults, _open,
		_search, _cancel, _check;
	protected JLabel _totalRows;
	protected JTextField _name, _milanID;
	protected DateTimeEditor _date;
	
	/**
	 * Constructor
	 * @param reditor reports panel
	 * @param session current login session
	 * @param milanIO open milan io
	 * @param queryType query/report type
	 * @param offset for custom number of rows to be added to the panel
	 * @param check show the eligibility check button
	 */
	public PatientReport(ReportsPanel reditor, Session session,
			MilanIO milanIO, Query.QueryType queryType, int offset, boolean check)
	{
		_session = session;
		_milanIO = milanIO;
		_reditor = reditor;
		_queryType = queryType;
		
		// initialize fields
		_totalRows = new JLabel("Results: 0");
		_name = UIUtils.createTextField(0);
		_milanID = UIUtils.createTextField(0);

		// create filter lists
		_payors = new ArrayList<Payor>(10);
		_regions = new ArrayList<Region>(10);
		_programs = new ArrayList<Program>(10);
		_facilities = new ArrayList<Facility>(10);
		_therapists = new ArrayList<Therapist>(10);

		// add special "ALL" selections
		_payors.add(Payor.getBogus());
		_payors.addAll(session.getPayors());
		_regions.add(Region.getBogusA());
		_regions.addAll(_session.getRegions());
		_programs.add(Program.getBogus());
		_programs.addAll(_session.getPrograms());
		_facilities.add(Facility.getBogus());
		_facilities.addAll(_session.getUserFacilities());
		_therapists.add(Therapist.getBogus());
		_therapists.addAll(_session.getUserTherapists());

		// sort filter lists
		Collections.sort(_payors.subList(1, _payors.size()), new OrderByToStringIgnoreCase());
		Collections.sort(_regions.subList(1, _regions.size()), new OrderByToStringIgnoreCase());
		Collections.sort(_programs, new OrderByToStringIgnoreCase());
		// Facilities and therapists use their natural ordering, while payors, regions and programs
		// are ordered by toString ignoring case.
		Collections.sort(_facilities.subList(1, _facilities.size()));
		Collections.sort(_therapists);

		// initialize combo boxes
		_payor = new JComboBox(_payors.toArray());
		_region = new JComboBox(_regions.toArray());
		_program = new JComboBox(_programs.toArray());
		_date = new DateTimeEditor(false, false, "Date");
		_facility = new LinkBox(_facilities, true);
		_therapist = new LinkBox(_therapists, true);
		
		// add action listeners to name, milan ID
		_name.addActionListener(new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				search();
			}
		});
		_milanID.addActionListener(new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				search();
			}
		});

		// table and listener
		_table = new JTable(_tableModel = new TableListModel(queryType
				.getR1Struct()));
		_tableModel.setTable(_table);
		_tableModel.addMouseListenerToHeaderInTable(_table);
		// Only users with EDITPATIENT can open a patient from the table by double-click or middle
		// button; other users need the View Patient button.
		_table.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if( _session.hasPerm(Session.Perm.EDITPATIENT) )
					if( e.getClickCount() == 2 || e.getButton() == MouseEvent.BUTTON2)
						view();
			}
		});
		new JScrollPane(_table);

		// buttons
		_clear = new JButton(new AbstractAction("Clear")
		{
			public void actionPerformed(ActionEvent e)
			{
				clear();
			}
		});
		_defaults = new JButton(new AbstractAction("Defaults")
		{
			public void actionPerformed(ActionEvent e)
			{
				defaults();
			}
		});
		_search = new JButton(new AbstractAction("Search")
		{
			public void actionPerformed(ActionEvent e)
			{
				search();
			}
		});
		// Only the label depends on EDITPATIENT; both buttons call the same view method.
		if( _session.hasPerm(Session.Perm.EDITPATIENT) )
		{
			_view = new JButton(new AbstractAction("Edit Patient")
			{
				public void actionPerformed(ActionEvent e)
				{
					view();
				}
			});
		}
		else
		{
			_view = new JButton(new AbstractAction("View Patient")
			{
				public void actionPerformed(ActionEvent e)
				{
					view();
				}
			});
		}
		_print = new JButton(new AbstractAction("Print/Export")
		{
			public void actionPerformed(ActionEvent e)
			{
				print();
			}
		});
		// _dispose has no value until setCallBack runs, so the button stays hidden until then.
		_cancel = new JButton(new AbstractAction("Cancel")
		{
			public void actionPerformed(ActionEvent e)
			{
				_dispose.perform();
			}
		});
		_check = new JButton(new AbstractAction("Check")
		{
			public void actionPerformed(ActionEvent e)
			{
				check();
			}
		});
		_open = new JButton(new AbstractAction("Open Chart")
		{
			public void actionPerformed(ActionEvent e)
			{
				open();
			}
		});
		// mnemonics
		_clear.setMnemonic('C');
		_defaults.setMnemonic('D');
		_search.setMnemonic('S');
		_print.setMnemonic('P');
		_view.setMnemonic('E');
		_cancel.setMnemonic('N');
		_check.setMnemonic('K');
		_open.setMnemonic('O');
		_cancel.setVisible(false);
		
		//
		// Layout ALL the swing
		// 
		int row = 0;
		
		// outter frame
		setLayout(new GridBagLayout());

		// labels
		add(new JLabel("Payor"), new GBC(0, row, 1, 1, 0, 0,
				GBC.WEST, GBC.BOTH));
		add(_payor, new GBC(1, row, 1, 1, 0, 0,
				GBC.WEST, GBC.BOTH));
		add(new JLabel("Milan ID"), new GBC(2, row, 1, 1, 0, 0,
				GBC.WEST, GBC.BOTH));
		add(_milanID, new GBC(3, row, 1, 1, 0, 0,
				GBC.WEST, GBC.BOTH));
		add(new JLabel("Program"), new GBC(4, row, 1, 1, 0, 0,
				GBC.WEST, GBC.BOTH));
		add(_program, new GBC(5, row++, 1, 1, 0, 0,
				GBC.WEST, GBC.BOTH));
		add(new JLabel("Region"), new GBC(0, row, 1, 1, 0, 0,
				GBC.WEST, GBC.BOTH));
		add(_region, new GBC(1, row, 1, 1, 0, 0,
				GBC.WEST, GBC.BOTH));
		add(new JLabel("Facility"), new GBC(2, row, 1, 1, 0, 0,
				GBC.WEST, GBC.BOTH));
		add(_facility, new GBC(3, row, 1, 1, 0, 0,
				GBC.WEST, GBC.BOTH));
		add(new JLabel("Therapist"), new GBC(4, row, 1, 1, 0, 0,
				GBC.WEST, GBC.BOTH));
		add(_therapist, new GBC(5, row++, 1, 1, 0, 0,
				GBC.WEST, GBC.BOTH));
		add(new JLabel("Name"), new GBC(0, row, 1, 1, 0, 0,
				GBC.WEST, GBC.BOTH));
		add(_name, new GBC(1, row, 1, 1, 0, 0,
				GBC.WEST, GBC.BOTH));
		add(new JLabel("Date"), new GBC(4, row, 1, 1, 0, 0,
				GBC.WEST, GBC.BOTH));
		add(_date, new GBC(5, row++, 1, 1, 0, 0,
				GBC.WEST, GBC.BOTH));
		
		// leave a spare row, then allow custom rows
		row += 1 + offset;

		// buttons
		JPanel p1 = new JPanel(new GridBagLayout());
		p1.add(_search, new GBC(0, 0, 1, 1, 0, 0,
				GBC.WEST, GBC.NONE));
		p1.add(_defaults, new GBC(1, 0, 1, 1, 0, 0,
				GBC.WEST, GBC.NONE));
		p1.add(_clear, new GBC(2, 0, 1, 1, 0, 0,
				GBC.WEST, GBC.NONE));
		// Weight 1 on the results label lets it take the spare width, which pushes it and the
		// Print and Cancel buttons to the right.
		p1.add(_totalRows, new GBC(3, 0, 1, 1, 1d, 0,
				GBC.EAST, GBC.NONE));
		p1.add(_print, new GBC(4, 0, 1, 1, 0, 0,
				GBC.WEST, GBC.NONE));
		p1.add(_cancel, new GBC(5, 0, 1, 1, 0, 0,
						GBC.WEST, GBC.NONE));
		// The button bar goes below the reserved rows: with offset 2 the filter rows end at 2, row
		// 3 is left spare, rows 4 and 5 are free for the subclass, and the bar lands on row 6.
		add(p1, new GBC(0, row++, 6, 1, 1d, 0, GBC.WEST, 
				GBC.HORIZONTAL, new Insets(0,0,0,0)));

		// table panel border
		JPanel p2 = new JPanel(new GridBagLayout());
		p2.setBorder(BorderFactory.createTitledBorder("Results"));
		p2.add(new JScrollPane(_table), new GBC(0, 0, 1, 1, 1D, 1D,
				GBC.WEST, GBC.BOTH));
		
		// run button panel
		JPanel p3 = new JPanel(new GridBagLayout());
		p3.add(_view, new GBC(0, 0, 1, 1, 0, 0,
				GBC.WEST, GBC.NONE));
		// Open Chart is shown only with CHARTVIEW and Check only when the check flag is set, but
		// search still enables both buttons even when they are not shown.
		if( _session.hasPerm(Session.Perm.CHARTVIEW) )
			p3.add(_open, new GBC(1, 0, 1, 1, 0, 0,
					GBC.WEST, GBC.NONE));
		if( check )
			p3.add(_check, new GBC(2, 0, 1, 1, 0, 0,
					GBC.WEST, GBC.NONE));
		p2.add(p3, new GBC(0, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		
		// big panel
		this.add(p2, new GBC(0, row++, 6, 1, 1D, 1D, GBC.WEST,
				GBC.BOTH, new Insets(0,0,0,0)));
	}
	
	/**
	 * run the query
	 * @param query to be run
	 * @return true if the report completes successfully
	 */
	public abstract boolean runQuery(Query query);
	
	/**
	 * set the default values
	 */
	protected void defaults()
	{
		// Resets every filter first, then sets the date to the current instant from Joda's
		// DateTime.
		clear();
		_date.setDateTime(new DateTime());
	}
	
	/**
	 * read values from screen to populate the query
	 * @return Query object to run
	 */
	protected abstract Query readScreen() throws Exception;
	
	/**
	 * @return JComponent for this report
	 */
	public JComponent getComponent()
	{
		// The panel itself is the report's component, so callers place this object directly.
		return this;
	}
	
	/**
	 * Let report know who wants to be notified when it is closed.
	 * 
	 * @param cb
	 *            let us cb for completion
	 */
	public void setCallBack(CallBack cb)
	{
		// Showing Cancel here ensures the button only appears once there is someone to notify.
		_dispose = cb;
		_cancel.setVisible(true);
	}

	/**
	 * clear the screen
	 */
	protected void clear()
	{
		// Each combo is first set to index 0, then the size checks below can move a filter to
		// index 1.
		_query = Query.getBogus();
	    _payor.setSelectedIndex(0);
		_region.setSelectedIndex(0);
		_program.setSelectedIndex(0);
		_facility.setSelectedIndex(0);
		_therapist.setSelectedIndex(0);
		_name.setText("");
		_milanID.setText("");
		_date.setDateTime(null);
		_totalRows.setText("Results: 0");
		_tableModel.setValues(new ArrayList());

		// set default data
		if (_regions.size() == 2)
		{
			_region.setSelectedIndex(1);
		}

		// set default data
		if (_programs.size() == 2)
		{
			_program.setSelectedIndex(1);
		}

		// set default data
		if (_therapists.size() == 2)
		{
			_therapist.setSelectedIndex(1);
		}

		// set default data
		if (_facilities.size() == 2)
		{
			_facility.setSelectedIndex(1);
		}
		
		// The table has just been emptied, so every row-based action is disabled until the next
		// search finds rows.
		_view.setEnabled(false);
		_open.setEnabled(false);
		_check.setEnabled(false);
		_print.setEnabled(false);
	}
	
	/**
	 * search for a patient
	 * @return true if we get a patient match
	 */
	public boolean search()
	{
		// Starts empty so that a failed query still clears the table and shows "Results: 0".
		List list = new ArrayList();
		
		try
		{
			// read the query and run if successful
			try
			{
				// A readScreen exception is treated as an input problem: its message is shown and
				// the method returns false, leaving the table as it was.
				this._query = readScreen();
			}
			catch (Exception ex)
			{
				MsgDlg.showError(this, ex.getMessage());
				return false;
			}

			// run the query
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			_milanIO.runQuery(this._query, false);
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			
			// read the query
			list = _query.getResult1(); // results table
			_query.getResult2();
		}
		catch (Exception ex)
		{
			// After an exception list may still be empty, and control falls through so the table
			// and totals are reset.
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			MsgDlg.showException(this, ex);
		}
		
		// update totals
		_totalRows.setText("Results: " + list.size());

		// set the table model
		_tableModel.setValues(list);
		
		// disable buttons
		_view.setEnabled(false);
		_open.setEnabled(false);
		_check.setEnabled(false);
		_print.setEnabled(false);
		
		// enable accordingly
		if( list.size() > 0 )
		{
			_tableModel.setValues(list);
			_view.setEnabled(true);
			_open.setEnabled(true);
			_check.setEnabled(true);
			_print.setEnabled(true);
			return true;
		}
		
		return false;
	}
	
	/**
	 * view a patient
	 */
	protected void view()
	{
		// Requires exactly one selected row; zero or several rows show an error instead.
		int[] rows = _table.getSelectedRows();
		
		if( rows.length == 1 )
		{
			List patients = _session.getPatients();
			Integer id = (Integer) _tableModel.getValueAt(rows[0], 0);
			
			// Linear scan of the session's patients for the id; if no patient matches, nothing
			// happens.
			for( Object o : patients )
			{
				Patient p = (Patient) o;
				if( p.getId() == id.intValue() )
				{
					Patient tmp = null;
					
					try
					{
						tmp = PatientDialog.showDialog(null, p, _session, 
								_milanIO);
					}
					catch( Exception e )
					{
						MsgDlg.showException(this, e);
						tmp = null;
					}
					
					// The search reruns only when the dialog returns a patient that differs from
					// the original by equals; a null result, from a cancel or a caught exception,
					// skips it.
					if( tmp != null && !tmp.equals(p) )
					{
						// rerun the search
						search();
					}
					
					break;
				}
			}
		}
		else
		{
			MsgDlg.showError(this, "Single selection required.", "Error");
		}
	}
	
	/**
	 * open a patient
	 */
	protected void open()
	{
		int[] rows = _table.getSelectedRows();
		
		if( rows.length == 1 )
		{
			List patients = _session.getPatients();
			Integer id = (Integer) _tableModel.getValueAt(rows[0], 0);
			
			for( Object o : patients )
			{
				try
				{
					Patient p = (Patient) o;
					
					if( p.getId() == id.intValue() )
					{
						// When this panel sits somewhere other than directly in _reditor, the
						// matching report is rerun in _reditor with the current query, this view
						// is closed through _dispose, and only then is the chart opened.
						if( !getParent().equals(_reditor) )
						{
							ReportStruct.ReportType type = null;
							
							// The query type is matched to a report type by comparing toString
							// names; if several match, the last one wins.
							for(ReportStruct.ReportType rt : ReportStruct.ReportType.values())
							{
								if( rt.toString().equals(_queryType.toString()) )
									type = rt;
							}

							if( type != null )
							{
								_reditor.runReport(type, _query);
							}
							else
							{
								MsgDlg.showError(this, "Unknown query type!");
							}
							
							_dispose.perform();
						}
						
						_reditor.openChart(p);
					}
				}
				catch( Exception e )
				{
					// An exception is shown for that patient and the scan goes on through the rest
					// of the list.
					MsgDlg.showException(this, e);
				}
			}
		}
		else
		{
			MsgDlg.showError(this, "Single selection required.", "Error");
		}
	}
	
	/**
	 * allow report to be printed
	 */
	protected void print()
	{
		// The option index sets the result: Export at 0 returns YES_OPTION, Report at 1 returns
		// NO_OPTION, and Cancel or closing the dialog matches neither, so nothing happens.
		int res = JOptionPane.showOptionDialog(
				this,
				"Export saves the report to a CSV file, Report prints the report.",
				"Print/Export Options", JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, new String[]
				{
				"Export", "Report", "Cancel" }, "Report");
		
		if( res == JOptionPane.YES_OPTION )
			_query.saveMe(_tableModel.getValues());
		else if( res == JOptionPane.NO_OPTION )
		{
			try
			{
				_query.print(_tableModel.getValues());
			}
			catch( Exception e )
			{
				MsgDlg.showException(this, e);
			}
		}
	}
	
	/**
	 * check eligibility
	 */
	protected void check()
	{
		// Unlike view and open, any number of rows is accepted, and all their column-0 ids are
		// sent in one checkEligibility call.
		int[] rows = _table.getSelectedRows();
		if (rows.length > 0)
		{
			try
			{
				List ids = new ArrayList();
				
				for( int i = 0; i < rows.length; i++ )
					ids.add((Integer) _tableModel.getValueAt(rows[i], 0));
				_milanIO.checkEligibility(ids);
			}
			catch (Exception ex)
			{
				MsgDlg.showException(this, ex);
			}
			// Runs even when the check threw, so the table always shows fresh results after a
			// check attempt.
			search();
		}
		else
		{
			MsgDlg.showError(this, "Selection required.");
		}
		return;
	}
	
	/**
	 * Wrapper for selection of eligibility check
	 */
	public static class Eligibility
	{
		/**
		 * The index into desc is the type code; for example type 5 is "Active Eligible" and type 0
		 * is the match-anything "*ANY*".
		 */
		private static final String[] desc = 
		{ 
			"*ANY*", 
			"Active",
			"Discharged", 
			"Eligible", 
			"Ineligible",
			"Active Eligible",
			"Active Ineligible",
			"Discharged Eligible",
			"Discharged Ineligible",
		};
		private int _type;
		
		/**
		 * Accepts only 0 through desc.length - 1, which is 0 to 8 here; anything else throws.
		 */
		public Eligibility(int type) throws Exception
		{
			if( type >= 0 && type < desc.length )
				_type = type;
			else
				throw new Exception("Unknown Eligibility Search Type");
		}
		
		/**
		 * The string must equal a label exactly and is case-sensitive, so "active" throws while
		 * "Active" gives type 1.
		 */
		public Eligibility(String str) throws Exception
		{
			_type = -1;
			
			for( int i = 0; i < desc.length; i++ )
			{
				if( str.equals(desc[i]) )
					_type = i;
			}
			
			if( _type < 0 )
				throw new Exception("Unknown Eligibility Search Type");
		}
		
		public int getType()
		{
			return _type;
		}
		
		public String toString()
		{
			// Returns the label, which is what a combo box holding these objects displays.
			return desc[_type];
		}
		
		/**
		 * Builds one instance per label in desc order; every index is in range, so the empty catch
		 * is never reached.
		 */
		public static Eligibility[] getTypes()
		{
			Eligibility[] elig = new Eligibility[desc.length];
			try
			{
				for( int i = 0; i < desc.length; i++ )
					elig[i] = new Eligibility(i);
			}
			catch( Exception e )
			{ }
			return elig;
		}
	}
}
