/*
 * A Swing panel that searches payrolls by facility, therapist and two date ranges, shows the rows
 * in a table with totals, and runs actions on the selected rows. search() turns the screen fields
 * into a Query, runs it through MilanIO, fills the table from result 1 and the total labels from
 * the first row of result 2, and enables the action buttons only when rows come back. Each row
 * action reads the payroll id from table column 1 and passes it to Payroll2, PayrollDialog2,
 * MilanIO or the hosting ReportsPanel. exportTime() writes a CSV file of detail rows followed by a
 * summary block built alongside them. The _query field holds the last query, and print() uses it.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.data.Query.QueryType;
import dvns.gui.LinkBox;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.components.TableListModel;
import dvns.milan.data.Facility;
import dvns.milan.data.Payscale2;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.data.Session.Perm;
import dvns.milan.data.Therapist;
import dvns.milan.editors.Payroll2;
import dvns.milan.editors.Payroll2.PayrollInfo;
import dvns.milan.editors.Payroll2.dateComparator;
import dvns.milan.editors.PayrollDetail2;
import dvns.milan.editors.PayrollDialog2;
import dvns.milan.editors.PayrollEntry2;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.CallBack;
import dvns.util.GBC;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Report hosted by a ReportsPanel. It ignores runQuery and setCallBack, and runs its own queries
 * from its search fields.
 */
public class PayrollReport2 extends JPanel implements Report
{
    private Session _session;
    /**
     * clear() sets this to Query.getBogus() and search() sets it to the query read from the
     * screen, so print() always works on whichever of the two came last.
     */
    private Query _query;                       // last query executed
    private MilanIO _milanIO;
    /**
     * Backing list for the facility combo box; element 0 is the placeholder Facility.getBogus().
     */
    private List<Facility> _facilities;
    /**
     * Backing list for the therapist LinkBox, holding the placeholder Therapist.getBogus() plus
     * the session's therapists.
     */
    private List<Therapist> _therapists;
    private TableListModel _tableModel;
    private ReportsPanel _reditor;
    private Frame _parent;
    private JTable _table;
    /**
     * Action buttons. clear() and search() switch most of them off together, and search() switches
     * them back on only when it returns rows.
     */
    private JButton _print, _clear, _defaults, _exportTime, _search, _payroll, _timesheet, _repost, _unpost, _editPayroll, _history, _detailed;
    /**
     * Result labels: row count, then days, items and amount from the query's second result set.
     */
    private JLabel _totalRows, _totalDays, _totalItems, _totalAmount;
    private JComboBox _facility;
    private LinkBox _therapist;
    private DateTimeEditor _effStart, _effStop, _expStart, _expStop;

    /**
     * Two-decimal money and quantity format with at least one integer digit, e.g. 0.5 gives "0.50"
     * and 12.3 gives "12.30"; all CSV numbers pass through it.
     */
    private final DecimalFormat _decf = new DecimalFormat("#0.00");

    /**
     * Constructor
     * 
     * @param reditor reports panel that hosts this report
     * @param session current session
     * @param milanIO connection to server
     */
    public PayrollReport2(ReportsPanel reditor, Session session, MilanIO milanIO)
    {
        super();

        _session = session;
        // Parent frame for most error dialogs and for the payroll dialogs opened from this panel.
        _parent = reditor.getDlgParent();
        _milanIO = milanIO;
        _reditor = reditor;

        // init controls

        _totalDays = new JLabel("");
        _totalItems = new JLabel("");
        _totalAmount = new JLabel("");
        _totalRows = new JLabel("Results: 0");

        _facilities = new ArrayList<Facility>();
        _therapists = new ArrayList<Therapist>(10);
        // The placeholder facility and therapist are added before sorting, and clear() resets
        // both boxes to index 0. The facilities are sorted after their placeholder, but the
        // therapists with theirs, so index 0 is not certain to be the therapist placeholder.
        _facilities.add(Facility.getBogus());
        _facilities.addAll(_session.getUserFacilities());
        _therapists.add(Therapist.getBogus());
        _therapists.addAll(_session.getUserTherapists());
        Collections.sort(_facilities.subList(1, _facilities.size()));
        Collections.sort(_therapists);

        _facility = new JComboBox(_facilities.toArray());
        _therapist = new LinkBox(_therapists, true);
        // The four editors bound the effective and expiry ranges, passed in this order (effStart,
        // effStop, expStart, expStop) to the Query built in readScreen().
        _effStart = new DateTimeEditor(false, false, "Begin Start");
        _effStop = new DateTimeEditor(false, false, "Begin Stop");
        _expStart = new DateTimeEditor(false, false, "End Start");
        _expStop = new DateTimeEditor(false, false, "End Stop");

        // init table

        QueryType qtype = null;
        // The QueryType is built here only to get the column layout of the "Payroll" report, and
        // any exception it throws is swallowed.
        try
        {
            qtype = new QueryType(new ReportStruct(), "Payroll");
        }
        catch (Exception e)
        {
            // never here
        }
        // The columns come from the same "Payroll" query type that readScreen() uses, so the rows
        // of result 1 from search() fit the table as they are.
        _tableModel = new TableListModel(qtype.getR1Struct());
        _table = new JTable(_tableModel);
        _tableModel.setTable(_table);
        // Clicks on the table header are passed to the table model.
        _tableModel.addMouseListenerToHeaderInTable(_table);

        _table.addMouseListener(new MouseAdapter()
        {
            /**
             * Mouse listener on table. Double click or button 2 opens the
             * timesheet or payroll view
             * 
             * @param event mouse event
             */
            public void mouseClicked(MouseEvent event)
            {
                // Runs on a double click with any button, or on a single click with the middle
                // button.
                if ((event.getClickCount() == 2) || (event.getButton() == MouseEvent.BUTTON2))
                {

                    // Is there a timesheet-sorted payscale?
                    boolean ts_sort = false;
                    // Checks every payscale in effect today. If even one sorts by TIMESHEET or
                    // BOTH, the double click opens timesheets for all rows, e.g. payscales of
                    // PAYROLL and BOTH give the timesheet view.
                    for (Payscale2 plan : _session.getPayscale2s(new LocalDate()))
                    {
                        if (plan.getSorting().equals(Payscale2.Sorting.TIMESHEET) || plan.getSorting().equals(Payscale2.Sorting.BOTH))
                        {
                            ts_sort = true;
                        }
                    }

                    // Then print a timeshet; otherwise print a payroll
                    if (ts_sort)
                    {
                        timesheet();
                    }
                    else
                    {
                        payroll();
                    }
                }
            }
        });

        // init buttons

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

        _exportTime = new JButton(new AbstractAction("Export")
                {
            /**
             * Export Timesheets.
             * 
             */
            public void actionPerformed(ActionEvent e)
            {
                exportTime();
            }
                });

            _payroll = new JButton(new AbstractAction("View Payroll")
        {
            public void actionPerformed(ActionEvent e)
            {
                payroll();
            }
        });

            _timesheet = new JButton(new AbstractAction("View Timesheet")
            {
                public void actionPerformed(ActionEvent e)
                {
                    timesheet();
                }
            });

        _repost = new JButton(new AbstractAction("Repost")
        {
            public void actionPerformed(ActionEvent e)
            {
                repost();
            }
        });

        _unpost = new JButton(new AbstractAction("Unpost")
        {
            public void actionPerformed(ActionEvent e)
            {
                unpost();
            }
        });

        _editPayroll = new JButton(new AbstractAction("Edit")
        {
            public void actionPerformed(ActionEvent e)
            {
                editPayroll();
            }
        });

        _history = new JButton(new AbstractAction("History")
        {
            public void actionPerformed(ActionEvent e)
            {
                history();
            }
        });

        _detailed = new JButton(new AbstractAction("Detailed")
        {
            public void actionPerformed(ActionEvent e)
            {
                detailed();
            }
        });

        // Alt+letter shortcuts. Detailed uses L and Export uses X because D and E are already
        // bound to Defaults and Edit.
        _clear.setMnemonic(KeyEvent.VK_C);
        _defaults.setMnemonic(KeyEvent.VK_D);
        _search.setMnemonic(KeyEvent.VK_S);
        _print.setMnemonic(KeyEvent.VK_P);
        _payroll.setMnemonic(KeyEvent.VK_Y);
        _timesheet.setMnemonic(KeyEvent.VK_T);
        _repost.setMnemonic(KeyEvent.VK_R);
        _unpost.setMnemonic(KeyEvent.VK_U);
        _editPayroll.setMnemonic(KeyEvent.VK_E);
        _history.setMnemonic(KeyEvent.VK_H);
        _detailed.setMnemonic(KeyEvent.VK_L);
        _exportTime.setMnemonic(KeyEvent.VK_X);

        // screen layout

        setLayout(new GridBagLayout());

        // Search area is a two-row, six-column grid of label/editor pairs; columns with weightx
        // 1.0 take the extra width when the panel grows.
        JPanel search = new JPanel();
        search.setLayout(new GridBagLayout());
        Insets insets = new Insets(0,3,0,3);
        search.add(new JLabel("Facility"), new GBC(0, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.BOTH, insets, 0, 0));
        search.add(_facility, new GBC(1, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.BOTH, insets, 0, 0));
        search.add(new JLabel("Effective Start"), new GBC(2, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.BOTH, insets, 0, 0));
        search.add(_effStart, new GBC(3, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.BOTH, insets, 0, 0));
        search.add(new JLabel("Effective Stop"), new GBC(4, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.BOTH, insets, 0, 0));
        search.add(_effStop, new GBC(5, 0, 1, 1, 1.0, 0.0, GBC.WEST, GBC.BOTH, insets, 0, 0));

        search.add(new JLabel("Therapist"), new GBC(0, 1, 1, 1, 0.0, 0.0, GBC.WEST, GBC.BOTH, insets, 0, 0));
        search.add(_therapist, new GBC(1, 1, 1, 1, 1.0, 0.0, GBC.WEST, GBC.BOTH, insets, 0, 0));
        search.add(new JLabel("Expires Start"), new GBC(2, 1, 1, 1, 0.0, 0.0, GBC.WEST, GBC.BOTH, insets, 0, 0));
        search.add(_expStart, new GBC(3, 1, 1, 1, 1.0, 0.0, GBC.WEST, GBC.BOTH, insets, 0, 0));
        search.add(new JLabel("Expires Stop"), new GBC(4, 1, 1, 1, 0.0, 0.0, GBC.WEST, GBC.BOTH, insets, 0, 0));
        search.add(_expStop, new GBC(5, 1, 1, 1, 1.0, 0.0, GBC.WEST, GBC.BOTH, insets, 0, 0));

        // Outer grid: row 0 the search area across both columns, row 1 search buttons left and
        // Print/Export right, row 2 the table with vertical weight, row 3 action buttons left and
        // counts right.
        add(search, new GBC(0, 0, 2, 1, 0.0, 0.0, GBC.WEST, GBC.BOTH, insets, 0, 0));

        JPanel buttons1 = new JPanel();
        buttons1.add(_search);
        buttons1.add(_defaults);
        buttons1.add(_clear);

        add(buttons1, new GBC(0, 1, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE, insets, 0, 0));

        JPanel buttons2 = new JPanel();
        buttons2.add(_print);

        add(buttons2, new GBC(1, 1, 1, 1, 0.0, 0.0, GBC.EAST, GBC.NONE, insets, 0, 0));
        add(new JScrollPane(_table), new GBC(0, 2, 2, 1, 1.0, 0.5, GBC.WEST, GBC.BOTH, insets, 0, 0));

        // Same scan of today's payscales as the mouse listener, but both flags are kept here. A
        // single payscale with BOTH sets both, so both view buttons are shown.
        boolean includes_pay_sort = false;
        boolean includes_time_sort = false;
        // Which sortings do the current payscales use
        for (Payscale2 plan : _session.getPayscale2s(new LocalDate()))
        {
            if (plan.getSorting().equals(Payscale2.Sorting.PAYROLL) || plan.getSorting().equals(Payscale2.Sorting.BOTH))
            {
                includes_pay_sort = true;
            }
            if (plan.getSorting().equals(Payscale2.Sorting.TIMESHEET) || plan.getSorting().equals(Payscale2.Sorting.BOTH))
            {
                includes_time_sort = true;
            }
        }

        // optionally show the edit/repost/unpost buttons

        JPanel buttons3 = new JPanel();

        // A button that is not added is still created and enabled by search(), but it never
        // appears on screen.
        if (includes_pay_sort)
        {
            buttons3.add(_payroll);
        }
        if (includes_time_sort)
        {
            buttons3.add(_timesheet);
        }
        buttons3.add(_exportTime);
        buttons3.add(_detailed);
        buttons3.add(_history);
        // Edit and Repost are placed only when a payroll exists and the session has both CLERK and
        // PAYROLL permissions; Unpost also needs ADMIN.
        if (Payscale2.hasPayroll(_session) && _session.hasPerm(Perm.CLERK) && _session.hasPerm(Perm.PAYROLL))
        {
            buttons3.add(_editPayroll);
            buttons3.add(_repost);
            if (session.hasPerm(Perm.ADMIN))
            {
                buttons3.add(_unpost);
            }
        }

        add(buttons3, new GBC(0, 3, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE, insets, 0, 0));

        JPanel counts = new JPanel();
        counts.add(_totalRows);
        counts.add(_totalDays);
        counts.add(_totalItems);
        counts.add(_totalAmount);

        // The counts panel sits at the right of row 3, across from the action buttons.
        add(counts, new GBC(1, 3, 1, 1, 0.0, 0.0, GBC.EAST, GBC.NONE, insets, 0, 0));

        // do initial autoload
        defaults();
    }

    /* (non-Javadoc)
     * @see dvns.milan.reports.Report#getComponent()
     */
    @Override
    public JComponent getComponent()
    {
        // The panel itself is the component the ReportsPanel shows.
        return this;
    }

    /* (non-Javadoc)
     * @see dvns.milan.reports.Report#setCallBack(dvns.util.CallBack)
     */
    @Override
    public void setCallBack(CallBack callback)
    {
    }

    /* (non-Javadoc)
     * @see dvns.milan.reports.Report#runQuery(dvns.data.Query)
     */
    @Override
    public boolean runQuery(Query query)
    {
        //not handled
        return false;
    }

    /**
     * Read query from the screen components
     * 
     * @throws Exception if missing required field
     */
    private Query readScreen() throws Exception
    {
        // Each combo item is a Facility, the placeholder included, so the cast and getId() hold
        // for index 0 as well.
        int facID = ((Facility)_facility.getSelectedItem()).getId();
        int thrID = _therapist.getSelectedItemId();
        
        // Positional Query arguments: facility id, therapist id, six unused integer slots as 0,
        // the four date bounds as the editors return them, five empty strings, and the session
        // time zones.
        return new Query(new QueryType(new ReportStruct(), "Payroll"),
                        facID, thrID, 0, 0, 0, 0, 0, 0,
                        _effStart.getDateTime(),
                        _effStop.getDateTime(),
                        _expStart.getDateTime(),
                        _expStop.getDateTime(),
                        "", "", "", "", "",
                        _session.getTimeZones());
    }

    /**
     * Clear query window for a whole new query.
     * Also blanks the query status.
     */
    private void clear()
    {
        // Resetting to the bogus query rather than null leaves print() with a Query object to call
        // even before a search.
        _query = Query.getBogus();
        _facility.setSelectedIndex(0);
        _therapist.setSelectedIndex(0);
        _effStart.setDateTime(null);
        _effStop.setDateTime(null);
        _expStart.setDateTime(null);
        _expStop.setDateTime(null);
        _totalDays.setText("");
        _totalItems.setText("");
        _totalAmount.setText("");
        _totalRows.setText("Results: 0");
        _tableModel.setValues(new ArrayList());

        // Every action is disabled until a search returns at least one row.
        _print.setEnabled(false);
        _payroll.setEnabled(false);
        _timesheet.setEnabled(false);
        _history.setEnabled(false);
        _repost.setEnabled(false);
        _unpost.setEnabled(false);
        _editPayroll.setEnabled(false);
        _detailed.setEnabled(false);
        _exportTime.setEnabled(false);
    }

    /**
         * Set the default search parameters. Inits query fields as well as displays items.
         */
        private void defaults()
        {
                // Clearing first means every field other than the expiry start is blank or at
                // index 0.
                clear();
                DateTime now = new DateTime();
                // Presets expiry start to ten days before now, e.g. a payroll that expired eleven
                // days ago falls outside the default search.
                _expStart.setDateTime(now.minusDays(10));
        }
    

    /**
     * Run the query.
     *
     * Reads parameters from the screen, runs the query using milanIO, and
     * populates the JTable with the results
     */
    public void search()
    {
        // Start empty, so that if the query fails the table is filled with zero rows and "Results:
        // 0".
        List<List<Object>> list = new ArrayList<List<Object>>();
        List<List<Object>> list2 = new ArrayList<List<Object>>(1);

        // The outer try catches failures of the server call and of reading the results; after the
        // error dialog the method goes on to show the empty lists.
        try
        {
            try
            {
                _query = readScreen();
            }
            catch (Exception ex)
            {
                // A bad screen read returns at once, so the table, labels and buttons keep what
                // the previous search put there.
                MsgDlg.showError(this, ex.getMessage());
                return;
            }

            // The default cursor is restored even if runQuery throws.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            try
            {
                _milanIO.runQuery(_query, false);
            }
            finally
            {
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }

            // Result 1 holds the table rows. Result 2 is read only at row 0, where columns 0, 1
            // and 2 are the day, item and amount totals.
            list = _query.getResult1();
            list2 = _query.getResult2();
        }
        catch (Exception ex)
        {
            MsgDlg.showException(_parent, ex);
        }

        // Labels and buttons are reset on every search, so a search with no rows never leaves
        // actions enabled from an earlier result.
        _totalDays.setText("");
        _totalItems.setText("");
        _totalAmount.setText("");
        _totalRows.setText("Results: "+list.size());
        _tableModel.setValues(list);

        _print.setEnabled(false);
        _payroll.setEnabled(false);
        _timesheet.setEnabled(false);
        _history.setEnabled(false);
        _repost.setEnabled(false);
        _unpost.setEnabled(false);
        _editPayroll.setEnabled(false);
        _detailed.setEnabled(false);
        _exportTime.setEnabled(false);

        if (list.size() > 0)
        {
            // The totals row is read only when result 1 is not empty, e.g. 0 rows leaves the three
            // total labels blank.
            _totalDays.setText("Days: "+list2.get(0).get(0));
            _totalItems.setText("Items: "+list2.get(0).get(1));
            _totalAmount.setText("Amount: "+list2.get(0).get(2));

            _print.setEnabled(true);
            _payroll.setEnabled(true);
            _timesheet.setEnabled(true);
            _history.setEnabled(true);
            _repost.setEnabled(true);
            _unpost.setEnabled(true);
            _editPayroll.setEnabled(true);
            _detailed.setEnabled(true);
            _exportTime.setEnabled(true);
        }
    }

    /**
     * Open the selected payrolls
     */
    @SuppressWarnings("unchecked")
    private void payroll()
    {
        // Several rows may be selected. Their column-1 payroll ids are gathered in selection order
        // and opened together in one call.
        int[] rows = _table.getSelectedRows();
        if (rows.length > 0)
        {
            List<Integer> ids = new ArrayList<Integer>();
            for (int i = 0; i < rows.length; i++)
            {
                ids.add((Integer)_tableModel.getValueAt(rows[i], 1));  // payroll id
            }
            // Payroll2 is created fresh for each call, with the shared MilanIO and Session.
            new Payroll2(_milanIO, _session).printPayrollID(_parent, ids);
        }
        else
        {
            MsgDlg.showError(_parent, "Selection required.");
        }
    }
    
    /**
     * Open the selected timesheets
     */
    @SuppressWarnings("unchecked")
    private void timesheet()
    {
        // Same column-1 payroll ids as payroll(), but handed to the timesheet printer.
        int[] rows = _table.getSelectedRows();
        if (rows.length > 0)
        {
            List<Integer> ids = new ArrayList<Integer>();
            for (int i = 0; i < rows.length; i++)
            {
                ids.add((Integer)_tableModel.getValueAt(rows[i], 1));  // payroll id
            }
            new Payroll2(_milanIO, _session).printTimesheetsID(_parent, ids);
        }
        else
        {
            MsgDlg.showError(_parent, "Selection required.");
        }
    }

    /**
     * Print/Export current window.
     *
     */
    private void print()
    {
        // showOptionDialog returns the index of the chosen button: 0 Export equals YES_OPTION, 1
        // Report equals NO_OPTION, and Cancel (2) or closing the dialog (-1) does nothing.
        Object[] options = {"Export", "Report", "Cancel" };
        int ans = JOptionPane.showOptionDialog(this, "Export saves the report to a CSV file, Report prints the report.",
                "Print/Export Options", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                null, options, "Report");
        if (ans == JOptionPane.YES_OPTION)
        {
            // Export writes the rows now in the table model through the last query, and errors
            // from saveMe are not caught here.
            _query.saveMe(_tableModel.getValues());
        }
        else
        {
            if (ans == JOptionPane.NO_OPTION)
            {
                try
                {
                    _query.print(_tableModel.getValues());
                }
                catch(Exception ex)
                {
                    MsgDlg.showException(_parent, ex);
                }
            }
        }
    }

    /**
     * Export the selected timesheets
     */
    @SuppressWarnings("unchecked")
    private void exportTime()
    {
        // Works on every selected row; an empty selection shows an error and writes nothing.
        int[] rows = _table.getSelectedRows();
        if (rows.length > 0)
        {
            // The chooser offers "ExportedTimesheet" with a .csv extension; any result other than
            // CANCEL_OPTION goes ahead with the file the chooser returns.
            JFileChooser fc = UIUtils.JFC("ExportedTimesheet", "Export Timesheet",   ".csv", JFileChooser.SAVE_DIALOG);
            if (fc.showSaveDialog(null) != JFileChooser.CANCEL_OPTION)
            {
                List<Integer> ids = new ArrayList<Integer>();
                List<List> details = new ArrayList<List>();

                StringBuilder summary = new StringBuilder();

                for (int i = 0; i < rows.length; i++)
                {
                    ids.add((Integer)_tableModel.getValueAt(rows[i], 1));  // payroll id
                }
                Payroll2 payroll = new Payroll2(_milanIO, _session);
                RandomAccessFile out = null;
                try
                {
                    boolean milesS = false;
                    boolean unitsS = false;
                    boolean hoursS = false;
                    boolean amountS = false;

                    // "rw" opens the file or creates it, and setLength(0) truncates it, so an
                    // older, longer file leaves no trailing bytes.
                    out = new RandomAccessFile(fc.getSelectedFile(), "rw");
                    out.setLength(0);

                    // One PayrollInfo per selected payroll id. Each supplies its payscale,
                    // details, extra entries and totals for both output sections.
                    List<PayrollInfo> infos = payroll.getInfoByID(ids);



                    // The column flags are gathered over every pass, so an optional column
                    // appears in the header and in every row, for all payrolls in the file, when
                    // the payscale of any payroll in the list shows it. Flag index 0 is units, 1
                    // is hours, 2 is mileage and 3 is amount.
                    for (PayrollInfo info : infos)
                    {
                        milesS |= info.getPayscale2().getFlags().get(Payscale2.SHOWMILES);
                        unitsS |= info.getPayscale2().getFlags().get(Payscale2.SHOWUNITS);
                        hoursS |= info.getPayscale2().getFlags().get(Payscale2.SHOWHOURS);
                        amountS |= info.getPayscale2().getFlags().get(Payscale2.SHOWAMOUNT);
                    }

                    // Seven fixed columns, then the optional ones in the order hours, units,
                    // mileage, amount. Detail rows and buildSummaryLine use the same order, so the
                    // cells line up. writeBytes keeps only the low eight bits of each char.
                    out.writeBytes("Timesheet ID,Therapist Name,Note ID,Date,Patient Name,Service,Payor");
                    if (hoursS)
                    {
                        out.writeBytes(",Hours");
                    }
                    if (unitsS)
                    {
                        out.writeBytes(",Units");
                    }
                    if (milesS)
                    {
                        out.writeBytes(",Mileage");
                    }
                    if (amountS)
                    {
                        out.writeBytes(",Amount");
                    }
                    out.writeBytes("\n");

                    for (PayrollInfo info : infos)
                    {

                        // Per-payroll totals map. Below it is read with "payor:name" keys in
                        // buildSummaryLine (values 0-3 are hours, units, miles and amount) and
                        // with payor-only keys for the totals row (values 0-2 are hours, miles and
                        // money).
                        HashMap<String,List<Float>> sums = payroll.calcTotals(info.getPayscale2(),info.getDetails());
                        // The details are copied before sorting by date, so only the CSV detail
                        // rows are in date order; the summary loops below walk info.getDetails()
                        // in its own order.
                        List details2 = new ArrayList(info.getDetails());
                        Collections.sort(details2, new dateComparator());

                        for (PayrollDetail2 item : (List<PayrollDetail2>)details2)
                        {
                            String money = "";

                            // The amount cell is filled only when the detail's basis matches the
                            // payscale's basis; other rows get an empty Amount cell, and their pay
                            // appears in the sliding-scale explanation.
                            if (info.getPayscale2().getBasis().equals(item.getBasis()))
                            {
                                money = _decf.format(item.getAmount());
                            }
                            // timesheet id, therapist, note id, date, patient name, service, payor
                            out.writeBytes(info.getId()+",\""+info.getTherapist()+"\","+ item.getService() + "," + item.getStart()+","+"\""+item.getPatient()+"\""+","+item.getName()+","+item.getPayor());
                            // Only the therapist and patient are quoted; the other text fields are
                            // written as they are, so a comma inside them would shift the later
                            // columns.
                            if (hoursS)
                            {
                                out.writeBytes(","+_decf.format(item.getDuration()));
                            }
                            if (unitsS)
                            {
                                out.writeBytes(","+_decf.format(item.getUnits()));
                            }
                            if(milesS)
                            {
                                out.writeBytes(","+_decf.format(item.getMileage()));
                            }
                            if (amountS)
                            {
                                out.writeBytes(","+money);
                            }
                            out.writeBytes("\n");
                        }


                        // A summary line is written each time the payor:name key differs from the
                        // previous detail. Keys A:x, A:x, B:y, A:x give three lines, because the
                        // repeat of A:x is not adjacent to the first two.
                        String temp_payor = "";
                        for (PayrollDetail2 item : info.getDetails())
                        {
                            String temp = item.getPayor()+":"+item.getName();
                            if (!temp_payor.equals(temp))
                            {
                                buildSummaryLine(summary, info.getTherapist(), info.getPayscale2(), sums, item, info.getId(), milesS, unitsS, hoursS, amountS);
                            }
                            temp_payor = temp;
                        }
                        // Same change-detection walk as above, but keyed by payor alone, and it
                        // adds that payor's hours, miles and money totals into the running sums
                        // each time the payor changes.
                        String temp_payor2 = "";
                        Float totalhour = new Float(0);
                        Float totalmile = new Float(0);
                        Float totalmoney = new Float(0);
                        for (PayrollDetail2 item : info.getDetails())
                        {
                            String temp = item.getPayor().toString();
                            if(!temp_payor2.equals(temp))
                            {
                                totalhour += sums.get(temp).get(0);
                                totalmile += sums.get(temp).get(1);
                                totalmoney += sums.get(temp).get(2);
                            }
                            temp_payor2 = temp;
                        }
                        
                            //============================ extra entries
                            if (info.getPayrollEntries().size() >= 1)
                        {
                                    // Extra-entries block: a header row, then one row per entry.
                                    // When mileage is shown, an extra empty cell keeps Pay in the
                                    // same column as the Mileage/Amount layout. Each entry's value
                                    // is added to totalmoney.
                                    summary.append("\nExtra Entries:,,,,Entry ID,Description,,Qty,In,");
                                    if (milesS)
                                    {
                                        summary.append(",");
                                    }
                                    summary.append("Pay\n");
                                    for(PayrollEntry2 extra : info.getPayrollEntries())
                                    {
                                        summary.append(info.getId()+",\""+info.getTherapist().toString()+"\",,,"+extra.getID()+",\""+extra.getDescr()+"\",Extra,"+_decf.format(extra.getQuantity())+","+extra.getUnitsDescr()+",");
                                        if (milesS)
                                        {
                                            summary.append(",");
                                        }
                                        summary.append(_decf.format(extra.getValue())+"\n");
                                        totalmoney += extra.getValue();
                                    }
                                    summary.append("\n");
                        }
                        //================================
                        Float threshold = info.getSliding();
                        // Totals row: hours and miles appear only when their columns are shown,
                        // units gets an empty cell, and the money total is always written, even
                        // when the Amount column is hidden.
                        summary.append(info.getId()+",\""+info.getTherapist()+"\",,,,,Totals:,");
                        if (hoursS)
                        {
                            summary.append( _decf.format(totalhour)+",");
                        }
                        if (unitsS)
                        {
                            summary.append( ",");
                        }
                        if (milesS)
                        {
                            summary.append( _decf.format(totalmile)+",");
                        }
                        if (info.getPayscale2().getBasis() == Payscale2.Basis.SLIDING)
                        {
                            summary.append( _decf.format(totalmoney));
                        }
                        else
                            summary.append(_decf.format(totalmoney));
                        summary.append("\n");
                        // For a sliding payscale the rate line reads e.g. "1200.00 / 10 days =>
                        // 25.00%" for money 1200, 10 days and a threshold of 0.25, or "No rate
                        // found" when getSliding() is null.
                        if (info.getPayscale2().getBasis() == Payscale2.Basis.SLIDING)
                        {
                            String slidingThreshold = "No rate found";
                            if (threshold != null)
                            {
                                slidingThreshold = _decf.format(totalmoney)+" / "+info.getDays()+" days => "+(_decf.format(threshold*100))+"%";
                            }
                            summary.append(info.getId()+",\""+info.getTherapist()+"\",,,"+slidingThreshold);
                        }
                        if (info.getPayscale2().getBasis() == Payscale2.Basis.SLIDING)
                        {
                            if(threshold != null)
                            {
                                // Collects details whose basis differs from the payscale's, keyed
                                // by payor:name as [rate, units summed]. The rate kept is that of
                                // the last detail seen, e.g. units 2 and 3 at rate 15 give [15,
                                // 5].
                                HashMap<String,List<Float>> unbsold = new HashMap<String,List<Float>>();
                                for (PayrollDetail2 item : info.getDetails())
                                {
                                    String temp = item.getPayor()+":"+item.getName();


                                    List<Float> list = new ArrayList<Float>(2);
                                    if(info.getPayscale2().getBasis() != item.getBasis())
                                    {
                                        if(unbsold.containsKey(temp))
                                        {
                                            list.add(item.getRate());
                                            list.add(item.getUnits() + unbsold.get(temp).get(1));
                                            unbsold.put(temp,list);
                                        }
                                        else
                                        {
                                            list.add(item.getRate());
                                            list.add(item.getUnits());
                                            unbsold.put(temp,list);
                                        }
                                    }
                                }
                                // The explanation starts from totalmoney times the percentage, but
                                // the sum starts from info.getGrandTotal(). Each collected key
                                // then adds units times rate, e.g. grand total 300 plus 5 x 15
                                // gives 375.00. HashMap order decides the order of the added
                                // terms.
                                String explain = "("+_decf.format(totalmoney)+ " x " + _decf.format(threshold*100) + "%)";
                                Float sum = info.getGrandTotal();
                                for (String item : unbsold.keySet())
                                {
                                    List<Float> list = unbsold.get(item);
                                    sum += list.get(1)*list.get(0);
                                    explain += " + (" +_decf.format(list.get(1)) + " x " + _decf.format(list.get(0))+ ")";
                                }

                                summary.append("\n" + info.getId() + ",\"" + info.getTherapist() + "\",,,"+ explain + " =,,,,," + _decf.format(sum) + "\n");
                            }
                        }
                        // A blank line separates one payroll's summary from the next.
                        summary.append("\n");
                    }
                    // All detail rows are written first, then the summary block that was built
                    // alongside them. The file is closed in every case, also when an exception
                    // is thrown.
                    out.writeBytes("\nSUMMARY:\n");
                    out.writeBytes(summary.toString());
                    out.close();

                }
                catch (Exception ex)
                {
                    // A failure shows the exception and leaves in the file whatever was already
                    // written.
                    MsgDlg.showException(_parent, ex);
                }
                finally
                {
                    if (out != null)
                    {
                        try
                        {
                            out.close();
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                }
            }
        }
        else
        {
            // Export needs at least one selected row.
            MsgDlg.showError(_parent, "Selection required.");
        }
    }

    /**
     * Appends one summary row for the detail's payor:name key, with the name under Service and the
     * payor under Payor. The optional totals follow in header order, each only if its flag is set.
     * Returns the same builder it was given.
     */
    private StringBuilder buildSummaryLine(StringBuilder summary, Therapist therapist, Payscale2 payscale, HashMap<String,List<Float>> totals, PayrollDetail2 detail, int payrollID, boolean milesS, boolean unitsS, boolean hoursS, boolean amountS)
    {
        String key = detail.getPayor()+":"+detail.getName();
        // The amount (value 3) is formatted up front but written only when the Amount column is
        // shown.
        String amount = _decf.format(totals.get(key).get(3));

        summary.append(payrollID+",\""+therapist+"\",,,,"+detail.getName()+","+detail.getPayor());
        if (hoursS)
        {
            summary.append(","+ _decf.format(totals.get(key).get(0)));
        }
        if (unitsS)
        {
            summary.append(","+_decf.format(totals.get(key).get(1)));
        }
        if (milesS)
        {
            summary.append(","+_decf.format(totals.get(key).get(2)));
        }
        if (amountS)
        {
            summary.append(","+amount);
        }
        summary.append("\n");

        return summary;
    }

    /**
     * Show detailed info
     *
     */
    private void detailed()
    {
        // Needs exactly one selected row, since the detailed report is built for a single payroll.
        int[] rows = _table.getSelectedRows();
        if (rows.length == 1)
        {
            try
            {
                Integer id = (Integer)_tableModel.getValueAt(rows[0], 1);   // payroll id
                // Column 0 of the row is read as the therapist id and column 1 as the payroll id.
                Integer therapistID = (Integer)_tableModel.getValueAt(rows[0], 0);
                QueryType qtype = new QueryType(new ReportStruct(), "PayrollDetail");
                // The payroll id goes in the seventh integer slot of the Query, with facility 0
                // and no date bounds. The "PayrollDetail" query type decides how the server reads
                // it.
                Query query = new Query(qtype, 0, therapistID, 0, 0, 0, 0, id, 0, null, null, null, null, "","","","","", _session.getTimeZones());
                // Hands the query to the hosting ReportsPanel, which runs it as the detailed
                // payroll report.
                _reditor.runReport(ReportStruct.ReportType.PAYROLLDETAILED, query);
            }
            catch(Exception ex)
            {

                // Errors here are printed to the console and shown to the user.
                ex.printStackTrace();
                MsgDlg.showException(_parent, ex);
            }
        }
        else
        {
            MsgDlg.showError(this, "Single selection required.");
        }
    }

    /**
     * Repost selected payrolls
     */
    @SuppressWarnings("unchecked") //This is for "List ids = new ArrayList"
    private void repost()
    {
        // Several payrolls can be reposted at once after a single confirmation.
        int[] rows = _table.getSelectedRows();
        if (rows.length > 0)
        {
            String question = "Repost Payroll?";
            if (JOptionPane.showConfirmDialog(this, question, "Confirm Repost Payroll", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
            {
                try
                {
                    List ids = new ArrayList();
                    for (int i = 0; i < rows.length; i++)
                    {
                        ids.add((Integer)_tableModel.getValueAt(rows[i], 1));  // payroll id
                    }
                    // The raw list holds the column-1 payroll ids. The panel is passed in with
                    // them.
                    _milanIO.repostPayroll2(ids, this);
                }
                catch (Exception ex)
                {
                    // Errors here are shown with no parent frame.
                    MsgDlg.showException(null, ex);
                }
                
                // search() runs whether or not the repost failed, and it re-reads the current
                // screen fields, so any filters changed since the last search apply to the
                // refreshed table.
                search();
            }
        }
        else
        {
            MsgDlg.showError(this, "Selection required.");
        }
    }

    /**
     * Unpost selected payrolls
     */
    @SuppressWarnings("unchecked") //This is for "List ids = new ArrayList"
    private void unpost()
    {
        // Same flow as repost(): confirm once, send every selected payroll id, then refresh
        // through search().
        int[] rows = _table.getSelectedRows();
        if (rows.length > 0)
        {
            String question = "Unpost Payroll?";
            if (JOptionPane.showConfirmDialog(this, question, "Confirm Unpost Payroll", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
            {
                try
                {
                    List ids = new ArrayList();
                    for (int i = 0; i < rows.length; i++)
                    {
                        ids.add((Integer)_tableModel.getValueAt(rows[i], 1));  // payroll id
                    }
                    // The button for this action is placed only for sessions with ADMIN as well as
                    // CLERK and PAYROLL.
                    _milanIO.unpostPayroll2(ids, this);
                }
                catch (Exception ex)
                {
                    MsgDlg.showException(null, ex);
                }

                // The table is refreshed even when the unpost call threw.
                search();
            }
        }
        else
        {
            MsgDlg.showError(this, "Selection required.");
        }
    }

    /**
     * Edit a payroll
     *
     */
    private void  editPayroll()
    {
        // Editing needs exactly one selected row; any other count shows an error.
        int[] rows = _table.getSelectedRows();
        if (rows.length == 1)
        {
            //payroll id from the highlighted row
            Integer id = (Integer)_tableModel.getValueAt(rows[0], 1);

            //Load the payroll
            Payroll2 payroll = new Payroll2(_milanIO, _session);
            try {
                // Loads the full payroll for the id from the server before the dialog opens, so
                // the dialog edits current data rather than the table row.
                PayrollInfo payrollInfo = payroll.getPayrollByID(id);

                // The table is not refreshed after the dialog, so edits show only after the next
                // search.
                PayrollDialog2.show(_parent, _session, payroll, payrollInfo, dvns.milan.editors.PayrollDialog2.DialogType.EDIT, _milanIO);


            }
            catch (Exception ex) {
                ex.printStackTrace();
                // Only the exception message reaches the user; the stack trace goes to the
                // console.
                MsgDlg.showWarning(_parent, ex.getMessage());
            }

              }
              else
        {
            MsgDlg.showError(_parent, "Please select one payroll.");
        }
    }

        /**
     * View a payroll and it's history
     *
     */
    private void history()
    {
        // Needs exactly one selected row; it loads the payroll the same way as editPayroll().
        int[] rows = _table.getSelectedRows();
        if (rows.length == 1)
        {
            Integer id = (Integer)_tableModel.getValueAt(rows[0],1);
            Payroll2 payroll = new Payroll2(_milanIO, _session);
            try {
            PayrollInfo payrollInfo = payroll.getPayrollByID(id);
            // Same dialog as editPayroll(), opened in HISTORY mode.
            PayrollDialog2.show(_parent, _session, payroll, payrollInfo, PayrollDialog2.DialogType.HISTORY, _milanIO);

            }
            catch (Exception ex) {
                 ex.printStackTrace();
                 MsgDlg.showWarning(_parent, ex.getMessage());
            }
              }
              else
        {
            // Shown for zero or for several selected rows.
            MsgDlg.showError(_parent, "Please select one payroll.");
        }
    }
}
