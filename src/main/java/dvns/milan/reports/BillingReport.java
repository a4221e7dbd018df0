/*
 * Shows a Swing panel where the user picks a payor and a start/stop time range, runs a "Billing"
 * report query through MilanIO, and lists the resulting batches in a table with batch, item and
 * amount-due totals. The constructor builds the widgets and calls defaults(). search() turns the
 * screen into a Query, runs it and fills the table. view() builds a second "ViewBilling" query
 * from the single selected row and opens a detail dialog. print() exports or prints the table rows
 * using the Query kept from the last search, so search must run first; Print is enabled only after
 * a search that returned rows.
 */
package dvns.milan.reports;

import dvns.data.Id;
import dvns.data.Query;
import dvns.gui.MsgDlg;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.components.TableListModel;
import dvns.milan.data.Payor;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.editors.ViewBillingDialog;
import dvns.milan.io.MilanIO;
import dvns.util.CallBack;
import dvns.util.GBC;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.Cursor;
import java.awt.Frame;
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
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.joda.time.MutableDateTime;

/**
 * Provides a summary billing report for a payor
 * within a timeframe, by batch.
 */
public class BillingReport extends JPanel
    implements Report
{
    protected Session          _session;
    /**
     * Holds the query behind the current table contents: clear() sets it to the bogus query,
     * search() replaces it, and print() reuses it.
     */
    protected Query            _query;
    protected MilanIO          _milanIO;
    protected DateTimeEditor   _start;
    protected DateTimeEditor   _stop;
    /**
     * Index 0 always holds the bogus payor placeholder, followed by the session's payors in
     * case-insensitive order.
     */
    protected List<Id>         _payors;
    protected TableListModel   _tableModel;
    protected Frame            _parent;
    protected JTable           _table;
    protected JButton          _print;
    protected JButton          _clear;
    protected JButton          _defaults;
    protected JButton          _search;
    protected JButton          _view;
    protected JLabel           _totalRows;
    protected JLabel           _totalItems;
    protected JLabel           _totalDue;
    protected JComboBox        _payor;
    /**
     * Built once from the session and MilanIO and handed to every ViewBillingDialog that view()
     * opens.
     */
    protected ServiceIO        _serviceIO;

    public BillingReport(ReportsPanel parent,
                        Session session,
                        MilanIO milanIO)
    {
        super();
        _session = session;
        _parent = parent.getDlgParent();
        _milanIO = milanIO;
        _serviceIO = new ServiceIO(session, milanIO);

        _totalRows = new JLabel("");
        _totalItems = new JLabel("");
        _totalDue = new JLabel("");

        _payors = new ArrayList<Id>();
        // Only the payors after the bogus one are sorted, so it stays at index 0, which clear()
        // selects.
        _payors.add(Payor.getBogus());
        _payors.addAll(session.getPayors());
        Collections.sort(_payors.subList(1, _payors.size()), new OrderByToStringIgnoreCase());
        _payor = new JComboBox(_payors.toArray());

        _start = new DateTimeEditor(
                        null, null, null,
                        false, false, false,
                        session.isDifferentTimeZone(),
                        "Start",
                        session.getUserCustomTZ(),
                        session.getFacZones());
        _stop = new DateTimeEditor(
                        null, null, null,
                        false, false, false,
                        session.isDifferentTimeZone(),
                        "Stop",
                        session.getUserCustomTZ(),
                        session.getFacZones());

        // The "Billing" query type provides the result-row structure that defines the table
        // columns; readScreen() builds the same type for the real search, so the rows it returns
        // fit these columns.
        Query.QueryType qt = null;
        try
        {
            qt = new Query.QueryType(new ReportStruct(), "Billing");
        }
        catch (Exception ignore) {}
        _table = new JTable(_tableModel = new TableListModel(qt.getR1Struct()));
        _tableModel.setTable(_table);
        _tableModel.addMouseListenerToHeaderInTable(_table);
        // A double-click or a middle-button click on a row opens the detail view, just as the View
        // button does.
        _table.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                if (e.getClickCount() == 2 || e.getButton() == MouseEvent.BUTTON2)
                {
                    view();
                }
            }
        });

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
        _view = new JButton(new AbstractAction("View")
        {
            public void actionPerformed(ActionEvent e)
            {
                view();
            }
        });
        _print = new JButton(new AbstractAction("Print/Export")
        {
            public void actionPerformed(ActionEvent e)
            {
                print();
            }
        });

        _clear.setMnemonic(KeyEvent.VK_C);
        _defaults.setMnemonic(KeyEvent.VK_D);
        _search.setMnemonic(KeyEvent.VK_S);
        _view.setMnemonic(KeyEvent.VK_V);
        _print.setMnemonic(KeyEvent.VK_P);

        setLayout(new GridBagLayout());

JPanel top = new JPanel();
top.setLayout(new GridBagLayout());
Insets i2 = new Insets(0, 3, 0, 3);
top.add(new JLabel("Payor"),           new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH, i2, 0, 0));
top.add(_payor,                        new GBC(1, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH, i2, 0, 0));
top.add(new JLabel("Start"),           new GBC(2, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH, i2, 0, 0));
top.add(_start,                        new GBC(3, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH, i2, 0, 0));
top.add(new JLabel("Stop"),            new GBC(4, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH, i2, 0, 0));
top.add(_stop,                         new GBC(5, 0, 1, 1, 1, 0, GBC.WEST, GBC.BOTH, i2, 0, 0));

JPanel b1 = new JPanel();
b1.add(_search);
b1.add(_defaults);
b1.add(_clear);

JPanel b2 = new JPanel();
b2.add(_print);

JScrollPane parts = new JScrollPane(_table);

JPanel b3 = new JPanel();
b3.add(_view);

JPanel b4 = new JPanel();
b4.add(_totalRows);
b4.add(_totalItems);
b4.add(_totalDue);

// Row 0 holds the filter strip across both columns, row 1 the search buttons on the left and
// Print/Export on the right, row 2 the table (the only cell given extra space), and row 3 the View
// button and the totals.
add(top,  new GBC(0, 0, 2, 1, 0, 0, GBC.WEST, GBC.BOTH, i2, 0, 0));
add(b1,   new GBC(0, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE, i2, 0, 0));
add(b2,   new GBC(1, 1, 1, 1, 0, 0, GBC.EAST, GBC.NONE, i2, 0, 0));
add(parts, new GBC(0, 2, 2, 1, 1, .5, GBC.WEST, GBC.BOTH, i2, 0, 0));
add(b3,   new GBC(0, 3, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
add(b4,   new GBC(1, 3, 3, 1, 0, 0, GBC.EAST, GBC.NONE));

        // Starts the panel in its default state: everything cleared and the start time two weeks
        // back.
        defaults();
    }

    public JComponent getComponent()
    {
        return this ;
    }

    public void setCallBack(CallBack callBack)
    {
        // not used/implemented
    }

    /**
     * Queries run through search(), not through this method, which always returns false.
     */
    public boolean runQuery(Query q)
    {
        return false;
    }

    /**
     * Builds a "Billing" query from the selected payor's id and the start and stop times, either
     * of which may be null after clear(). Any exception, for example from building the query type,
     * reaches search(), which shows its message and stops.
     */
    private Query readScreen() throws Exception
    {
        Id payor = (Id)_payor.getSelectedItem();

        return new Query(
                new Query.QueryType(new ReportStruct(), "Billing"),
                0, 0, 0, 0, payor.getId(), 0, 0, 0,
                _start.getDateTime(),
                _stop.getDateTime(),
                null, null, "", "", "", "", "",
                 _session.getTimeZones());
    }

    /**
     * Resets the filters to the bogus payor and empty times, empties the table and totals, and
     * disables View and Print so neither can act on stale rows.
     */
    private void clear()
    {
        _query = Query.getBogus();
        _payor.setSelectedIndex(0);
        _start.setDateTime(null);
        _stop.setDateTime(null);
        _totalDue.setText("");
        _totalRows.setText("");
        _totalItems.setText("");
        _tableModel.setValues(new ArrayList());
        _view.setEnabled(false);
        _print.setEnabled(false);
    }

    /**
     * Example: run on the 20th of a month, the start becomes the 6th at the current time of day,
     * while the stop stays empty.
     */
    private void defaults()
    {
        clear();
        MutableDateTime mdt = new MutableDateTime();
        mdt.addDays(-14);
        _start.setDateTime(mdt.toDateTime());
    }

    /**
     * Runs the billing query and refreshes the table, totals and buttons. Each search replaces
     * _query, which print() later uses.
     */
    public void search()
    {
        // These start empty so that when the query fails, the table is cleared and the buttons
        // stay disabled rather than showing old rows.
        List r1 = new ArrayList();
        List r2 = new ArrayList(1);

        try
        {
            try
            {
                _query = readScreen();
            }
            catch (Exception e)
            {
                MsgDlg.showError(this, e.getMessage());
                return;
            }
            // The cursor is set back after the query, or in the catch block if runQuery throws.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            _milanIO.runQuery(_query, false);
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            r1 = _query.getResult1();
            r2 = _query.getResult2();
}
        catch (Exception ee)
        {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            MsgDlg.showException(_parent, ee);
        }
        // Totals and buttons are reset on every search, and set again only when at least one batch
        // came back.
        _totalDue.setText("");
        _totalRows.setText("");
        _totalItems.setText("");
        _tableModel.setValues(r1);
        _view.setEnabled(false);
        _print.setEnabled(false);
        // Result 2 must then hold a first row whose first two values are the item count and the
        // amount due. Example: 3 batches give "Batches: 3".
        if (r1.size() > 0)
        {
            _view.setEnabled(true);
            _print.setEnabled(true);
            _totalRows.setText("Batches: " + r1.size());
            _totalItems.setText("Items: " + ((List)r2.get(0)).get(0));
            _totalDue.setText("Due: " + ((List)r2.get(0)).get(1));
        }
    }

    /**
     * Needs exactly one selected row; zero or several rows show an error. Column 0 is read as the
     * batch number and column 3 as the patient number, and both must be Integers for the casts to
     * work.
     */
    private void view()
    {
        Query q = null;
        int row[] = _table.getSelectedRows();
        if (row.length == 1)
        {
            Integer batch = (Integer) _tableModel.getValueAt(row[0], 0);
            Integer patient = (Integer) _tableModel.getValueAt(row[0], 3);
            try
            {
                q = new Query(
                        new Query.QueryType(new ReportStruct(), "ViewBilling"),
                        0, 0, 0, 0, batch.intValue(), 0, patient.intValue(), 0,
                        null, null,
                        null, null, "", "", "", "", "",
                        _session.getTimeZones());
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                _milanIO.runQuery(q, false);
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
            catch (Exception ee)
            {
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                MsgDlg.showException(_parent, ee);
            }
            // q stays null only if building the query failed. The dialog opens only when the
            // detail query returned at least one row.
            if (q != null)
            {
                if (q.getResult1().size() > 0)
                {
                    new ViewBillingDialog(_parent, _session, _milanIO, _serviceIO, q);
                }
            }
        }
        else
        {
            MsgDlg.showError(_parent, "Single selection required.");
        }
    }

    /**
     * The three custom options map by position: "Export" returns YES_OPTION and "Report" returns
     * NO_OPTION. "Cancel" or closing the dialog matches neither branch, so nothing happens.
     * "Report" is the preselected button.
     */
    private void print()
    {
        int result = JOptionPane.showOptionDialog(this,
                "Export saves the report to a CSV file, Report prints the report.",
                "Print/Export Options",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                new String[] { "Export", "Report", "Cancel" },
                "Report");
        if (result == JOptionPane.YES_OPTION)
        {
            // Export writes the rows now in the table, in the model's current order, through the
            // query from the last search.
            _query.saveMe(_tableModel.getValues());
        }
        else if (result == JOptionPane.NO_OPTION)
        {
            try
            {
                _query.print(_tableModel.getValues());
            }
            catch (Exception e)
            {
                MsgDlg.showException(_parent, e);
            }
        }
    }
}
