/*
 * Builds a Swing panel for the PayorRates report, with rate set, payor, program and start-date
 * filters, a result table, and buttons to search, reset, print or export, and edit rates. The
 * combo boxes are filled once from the Session. readScreen turns their selections into a Query,
 * search runs it through MilanIO and loads result1 into the shared TableListModel, and _query
 * keeps that Query for print. runQuery works the other way, selecting filters from a saved Query
 * before searching. Edit turns the selected rows into CodePayor.PerformItem objects for
 * CPActionDialog, then searches again to refresh the table.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.gui.MsgDlg;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.components.TableListModel;
import dvns.milan.data.CodePayor;
import dvns.milan.data.Lookup;
import dvns.milan.data.Payor;
import dvns.milan.data.Program;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.editors.CPActionDialog;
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

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class PayorRateReport extends JPanel implements Report
{
	private ReportsPanel _reditor;
	private Session _session;
	/**
	 * Last query built by readScreen, or Query.getBogus() after clear. print exports or prints
	 * through it, so it must be the query whose rows the table shows.
	 */
	private Query _query;
	/**
	 * Set only by setCallBack. Cancel calls it, and Cancel stays hidden until setCallBack runs, so
	 * the button cannot reach it before it is set.
	 */
	private CallBack _dispose;
	private MilanIO _milanIO;
	private List<Payor> _payors;
	private List<Lookup> _rateSets;
	private List<Program> _programs;
	private TableListModel _tableModel;
	private JTable _table;
	private JButton _print;
	private JButton _clear;
	private JButton _defaults;
	private JButton _search;
	private JButton _cancel;
	private JButton _edit;
	private JLabel _totalRows;
	private JComboBox _payor;
	private JComboBox _program;
	private JComboBox _rateSet;
	private DateTimeEditor _start;

	public PayorRateReport(ReportsPanel p, Session s, MilanIO mio)
	{
		_session = s;
		_milanIO = mio;
		_reditor = p;
		_totalRows = new JLabel("Results: 0");

		_payors = new ArrayList<Payor>();
		_rateSets = new ArrayList<Lookup>();
		_programs = new ArrayList<Program>();
		// Each getBogus() entry is sorted with the rest by toString, ignoring case, but the payors
		// only after theirs. clear and runQuery work by index into these sorted lists, so index 0
		// is whichever entry sorts first.
		_payors.add(Payor.getBogus());
		_payors.addAll(s.getPayors());
		_programs.add(Program.getBogus());
		_programs.addAll(s.getPrograms());
		_rateSets.add(Lookup.getBogus());
		_rateSets.addAll(s.getRateSets());
		Collections.sort(_payors.subList(1, _payors.size()), new OrderByToStringIgnoreCase());
		Collections.sort(_rateSets, new OrderByToStringIgnoreCase());
		Collections.sort(_programs, new OrderByToStringIgnoreCase());

		_rateSet = new JComboBox(_rateSets.toArray());
		_payor = new JComboBox(_payors.toArray());
		_program = new JComboBox(_programs.toArray());
		_start = new DateTimeEditor(false, false, "Start");

		Query.QueryType qt = null;
		try
		{
			qt = new Query.QueryType(new ReportStruct(), "PayorRates");
		} catch (Exception e)
		{
			MsgDlg.showException(this, e);
		}
		// The table columns come from the PayorRates result struct, and edit reads cells by these
		// column positions.
		_table = new JTable(_tableModel = new TableListModel(qt.getR1Struct()));
		_tableModel.setTable(_table);
		_tableModel.addMouseListenerToHeaderInTable(_table);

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
		_print = new JButton(new AbstractAction("Print/Export")
		{
			public void actionPerformed(ActionEvent e)
			{
				print();
			}
		});
		_cancel = new JButton(new AbstractAction("Cancel")
		{
			public void actionPerformed(ActionEvent e)
			{
				_dispose.perform();
			}
		});
		_edit = new JButton(new AbstractAction("Edit")
		{
			public void actionPerformed(ActionEvent e)
			{
				edit();
			}
		});
		_clear.setMnemonic('C');
		_defaults.setMnemonic('D');
		_search.setMnemonic('S');
		_print.setMnemonic('P');
		_cancel.setMnemonic('N');
		_edit.setMnemonic('E');
		// Cancel and Edit stay hidden until setCallBack supplies the dispose callback.
		_cancel.setVisible(false);
		_edit.setVisible(false);

		/* layout the components */
		setLayout(new GridBagLayout());
		Insets INSETS3 = new Insets(0, 3, 0, 3);

		JPanel p1 = new JPanel();
		p1.setLayout(new GridBagLayout());
		p1.add(new JLabel("RateSet"), new GBC(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		p1.add(_rateSet, new GBC(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		p1.add(new JLabel("Payor"), new GBC(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		p1.add(_payor, new GBC(3, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		p1.add(new JLabel("Program"), new GBC(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		p1.add(_program, new GBC(5, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		p1.add(new JLabel("Start"), new GBC(6, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		p1.add(_start, new GBC(7, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

		JPanel p3 = new JPanel();
		p3.add(_search);
		p3.add(_defaults);
		p3.add(_clear);
		JPanel p2 = new JPanel();
		p2.add(_totalRows);
		p2.add(_print);
		p2.add(_cancel);
		JPanel p4 = new JPanel();
		// The Edit button and its note are added for system sessions, or when any rate set has an
		// id above 999. Otherwise only the other note is shown. Even when added, Edit stays hidden
		// until setCallBack runs.
		boolean bEdit = s.isSystem();
		for (Lookup l : _rateSets)
		{
			if (l.getId() > 999)
			{
				bEdit = true;
			}
		}
		if (bEdit)
		{
			p4.add(_edit);
			p4.add(new JLabel("Only custom rate sets can be edited. New rates will be effective the FOLLOWING day."));
		} else
		{
			p4.add(new JLabel("Please contact da Vinci to add a custom rate set that can be edited."));
		}
		JScrollPane scroll = new JScrollPane(_table);

		this.add(p1, new GBC(0, 0, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, INSETS3, 0, 0));
		this.add(p3, new GBC(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, INSETS3, 0, 0));
		this.add(p2, new GBC(1, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, INSETS3, 0, 0));
		this.add(scroll, new GBC(0, 2, 2, 1, 1, .5, GridBagConstraints.WEST, GridBagConstraints.BOTH, INSETS3, 0, 0));
		this.add(p4, new GBC(0, 3, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, INSETS3, 0, 0));

		// Starts with cleared filters and the current time as start, without running a search.
		defaults();
	}

	public JComponent getComponent()
	{
		return this;
	}

	/**
	 * Called when the panel has an owner that can close it. This reveals Cancel and Edit, which
	 * only work once _dispose is set.
	 */
	public void setCallBack(CallBack cb)
	{
		_dispose = cb;
		_cancel.setVisible(true);
		_edit.setVisible(true);
	}

	// Use a temporary query object to setup the UI
	public boolean runQuery(Query q)
	{
		// clear runs first, so any combo whose saved id matches none of its items stays at index
		// 0. The loops do not stop early, so with duplicate ids the last match wins. The params
		// read here mirror readScreen: intParam3 is the program, intParam4 the rate set, intParam5
		// the payor and dateParam1 the start.
		clear();
		for (int i = 0; i < _program.getItemCount(); i++)
		{
			if (q.getIntParam3() == ((Program) _program.getItemAt(i)).getId())
				_program.setSelectedIndex(i);
		}
		for (int i = 0; i < _rateSet.getItemCount(); i++)
		{
			if (q.getIntParam4() == ((Lookup) _rateSet.getItemAt(i)).getId())
				_rateSet.setSelectedIndex(i);
		}
		for (int i = 0; i < _payor.getItemCount(); i++)
		{
			if (q.getIntParam5() == ((Payor) _payor.getItemAt(i)).getId())
				_payor.setSelectedIndex(i);
		}
		if (q.getDateParam1() != null)
			_start.setDateTime(q.getDateParam1());
		_totalRows.setText("Results: 0");
		_tableModel.setValues(new ArrayList());
		return search();
	}

	// Create a query object from screen fields;
	private Query readScreen() throws Exception
	{
		// Construct a query from user input
		int payorId = ((Payor) _payor.getSelectedItem()).getId();
		int programId = ((Program) _program.getSelectedItem()).getId();
		int rateSetId = ((Lookup) _rateSet.getSelectedItem()).getId();

		Query.QueryType qt = new Query.QueryType(new ReportStruct(), "PayorRates");
		// These argument positions fix the mapping that runQuery reads back. The unused int slots
		// are 0 and the unused strings empty.
		return new Query(qt, 0, 0, programId, rateSetId, payorId, 0, 0, 0, _start.getDateTime(), null, null, null, "", "", "", "",
				"", _session.getTimeZones());
	}

	private void clear()
	{
		_query = Query.getBogus();
		_payor.setSelectedIndex(0);
		_program.setSelectedIndex(0);
		_rateSet.setSelectedIndex(0);
		_start.setDateTime(null);
		_totalRows.setText("Results: 0");
		_tableModel.setValues(new ArrayList());
		_print.setEnabled(false);
		_edit.setEnabled(false);
	}

	private void defaults()
	{
		clear();
		_start.setDateTime(new DateTime());
	}

	/**
	 * Returns true only when the query produced at least one row. If readScreen fails, the error
	 * is shown and the table keeps its old rows. If the query run fails, result stays the empty
	 * list, so the table is emptied and shows Results: 0.
	 */
	public boolean search()
	{

		List result = new ArrayList();
		try
		{
			try
			{
				_query = readScreen();
			} catch (Exception e)
			{
				MsgDlg.showError(this, e.getMessage());
				return false;
			}

			// Run the query
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			_milanIO.runQuery(_query, false);
			this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			result = _query.getResult1();
		} catch (Exception e)
		{
			this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			MsgDlg.showException(this, e);
		}
		/* update total rows */
		_edit.setEnabled(false);
		_print.setEnabled(false);
		_tableModel.setValues(result);
		_totalRows.setText("Results: " + result.size());
		if (result.size() > 0)
		{
			_tableModel.setValues(result);
			_print.setEnabled(true);
			_edit.setEnabled(true);
			return true;
		}
		return false;
	}

	private void print()
	{
		// showOptionDialog returns the index of the chosen option. 0 (Export) writes CSV through
		// saveMe and 1 (Report) prints. Cancel (2) or closing the dialog (-1) does nothing.
		int i = JOptionPane.showOptionDialog(this, "Export saves the report to a CSV file, Report prints the report.",
				"Print/Export Options", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, new String[]
				{ "Export", "Report", "Cancel" }, "Report");

		if (i == JOptionPane.YES_OPTION)
		{
			_query.saveMe(_tableModel.getValues());
		} else if (i == JOptionPane.NO_OPTION)
		{
			try
			{
				_query.print(_tableModel.getValues());
			} catch (Exception e)
			{
				MsgDlg.showException(_reditor.getDlgParent(), e);
			}
		}
	}

	private void edit()
	{
		// Works on every selected row at once and shows an error when nothing is selected.
		int[] rows = _table.getSelectedRows();
		if (rows.length > 0)
		{
			try
			{
				// New rates start on the day after today. For example, an edit made on the 10th
				// gets a start of the 11th.
				LocalDate start = new LocalDate().plusDays(1);
				// create some items
				List pis = new ArrayList(rows.length);

				for (int i = 0; i < rows.length; i++)
				{
					// Cells are read by fixed column position (0 rate set, 1 payor, 2 code, 11
					// name, 12 rate), so the PayorRates column order must stay in step. A blank or
					// non-numeric rate throws, which abandons the whole batch with an error.
					int rateSetId = (Integer) _tableModel.getValueAt(rows[i], 0);
					int payorId = (Integer) _tableModel.getValueAt(rows[i], 1);
					int codeId = (Integer) _tableModel.getValueAt(rows[i], 2);

					String name = _tableModel.getValueAt(rows[i], 11).toString();
					float rate = Float.valueOf(_tableModel.getValueAt(rows[i], 12).toString().trim());

					// rateSet stays null when the row's rate set id is not in _rateSets.
					Lookup rateSet = null;
					for (Lookup l : _rateSets)
					{
						if (rateSetId == l.getId())
							rateSet = l;
					}
					pis.add(new CodePayor.PerformItem(rate, name, start, _session.getCode(codeId), _session.getPayor(payorId), rateSet));
				}

				CPActionDialog.show(this, _session, _milanIO, pis);
			} catch (Exception e)
			{
				MsgDlg.showException(this, e);
			}
			// Searches again after the dialog, and also after an exception, so the table reflects
			// the stored rates.
			search();
		} else
		{
			MsgDlg.showError(this, "Selection required.");
		}
	}

}
