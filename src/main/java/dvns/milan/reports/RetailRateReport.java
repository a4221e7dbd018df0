/*
 * A panel that runs the fixed "RetailRates" report query through MilanIO and shows the first
 * result set in a table whose header also listens for mouse clicks. Search builds a query in
 * readScreen, runs it and loads the rows. Those rows then feed Print/Export and Edit, which are
 * enabled only after a search returned at least one row. Edit turns the selected rows into items
 * for CCGActionDialog and searches again afterwards. Cancel and Edit stay hidden until setCallBack
 * supplies the callback that Cancel invokes.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.gui.MsgDlg;
import dvns.gui.components.TableListModel;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.editors.CCGActionDialog;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.CallBack;
import dvns.util.GBC;

import java.awt.Cursor;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class RetailRateReport extends JPanel implements Report
{
    private Session _session;
    /**
     * The last query built or reset. clear sets it to Query.getBogus(), and the constructor calls
     * clear through defaults, so print and export always have a query to work on.
     */
    private Query _query;
    /**
     * Set only by setCallBack. The Cancel button calls it, and that button is hidden until this
     * field is set.
     */
    private CallBack _dispose;

    private MilanIO _milanIO;
    private ReportsPanel _reditor;

    private TableListModel _tableModel;
    private JTable _table;
    private JButton _print;
    private JButton _search;
    private JButton _cancel;
    private JButton _edit;
    private JLabel _totalRows;

    public RetailRateReport(ReportsPanel reditor, Session session, MilanIO milanIO)
    {
        super();
        _session = session;
        _milanIO = milanIO;

        _reditor = reditor;    // this is for error parent for modal printer dialog

        _totalRows = new JLabel("Results: 0");

        Query.QueryType queryType = null;
        try
        {
            // The table's columns come from this query type's R1 struct, the same query type that
            // readScreen builds for every search.
            queryType = new Query.QueryType(new ReportStruct(), "RetailRates");
        }
        catch (Exception e)
        {
            MsgDlg.showException(this, e);
        }
        // The model is given its table, and the header gets the model's mouse listener, so header
        // clicks reach the model.
        _table = new JTable(_tableModel = new TableListModel(queryType.getR1Struct()));
        _tableModel.setTable(_table);
        _tableModel.addMouseListenerToHeaderInTable(_table);

        _search = new JButton(new AbstractAction("Search")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                search();
            }
        });
        _print = new JButton(new AbstractAction("Print/Export")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                print();
            }
        });
        _cancel = new JButton(new AbstractAction("Cancel")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                _dispose.perform();
            }
        });
        _edit = new JButton(new AbstractAction("Edit")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                edit();
            }
        });
        _search.setMnemonic('S');
        _print.setMnemonic('P');
        _cancel.setMnemonic('N');
        _edit.setMnemonic('E');

        // Hidden until setCallBack runs. Before that _dispose is null, and Cancel would have
        // nothing to call.
        _cancel.setVisible(false);
        _edit.setVisible(false);

        setLayout(new GridBagLayout());
        Insets borderInsets = new Insets(0, 3, 0, 3);

        // Row 1 holds Search on the west side and the count and buttons on the east side. Row 2 is
        // the table, which spans both columns and takes all extra width and half the vertical
        // weight. Row 3 holds Edit.
        int iRow = 1;
        JPanel header = new JPanel();
        header.add(_search);

        JPanel footer = new JPanel();
        footer.add(_totalRows);
        footer.add(_print);
        footer.add(_cancel);

        JPanel controls = new JPanel();
        controls.add(_edit);

        JScrollPane scrollPane = new JScrollPane(_table);

        add(header, new GBC(0, iRow, 1, 1, 0, 0, GBC.WEST, GBC.NONE, borderInsets, 0, 0));
        add(footer, new GBC(1, iRow, 1, 1, 0, 0, GBC.EAST, GBC.NONE, borderInsets, 0, 0));
        add(scrollPane, new GBC(0, iRow + 1, 2, 1, 1, 0.5, GBC.WEST, GBC.BOTH, borderInsets, 0, 0));
        add(controls, new GBC(0, iRow + 2, 2, 1, 0, 0, GBC.WEST, GBC.NONE, borderInsets, 0, 0));

        defaults();
    }

    public JComponent getComponent()
    {
        return this;
    }

    /**
     * Stores the callback and only then shows Cancel and Edit, so the buttons appear together with
     * the callback they depend on.
     */
    public void setCallBack(CallBack callBack)
    {
        _dispose = callBack;
        _cancel.setVisible(true);
        _edit.setVisible(true);
    }

    /**
     * The query argument is not read. The panel is reset and a fresh query is built by readScreen
     * inside search, and search's result is returned.
     */
    public boolean runQuery(Query query)
    {
        clear();
        _totalRows.setText("Results: 0");
        _tableModel.setValues(new ArrayList<List<Object>>());
        return search();
    }

    /**
     * No screen field is read here. All eight int params are 0, the four dates are null and the
     * five string params are empty, so only the session time zones differ between calls. A new
     * QueryType is created on every call.
     */
    private Query readScreen() throws Exception
    {
        String sp5 = "";
        String sp6 = "";
        String sp7 = "";
        String sp8 = "";
        String sp9 = "";

        return new Query(
            new Query.QueryType(new ReportStruct(), "RetailRates"),
            0, 0, 0, 0, 0,
            0, 0, 0,
            null, null,
            null, null,
            sp5, sp6, sp7, sp8, sp9,
            _session.getTimeZones()
        );
    }

    /**
     * Resets to the state before any search: a bogus query, an empty table, a count of 0, and
     * Print and Edit disabled until rows arrive.
     */
    private void clear()
    {
        _query = Query.getBogus();
        _totalRows.setText("Results: 0");
        _tableModel.setValues(new ArrayList<List<Object>>());
        _print.setEnabled(false);
        _edit.setEnabled(false);
    }

    private void defaults()
    {
        clear();
    }

    /**
     * Runs the query that fetches the data from the server
     *
     * @return true if got any rows back, else false
     */
    public boolean search()
    {
        // The list starts empty, so after any failure below there is still a list to load and the
        // count reads 0.
        List<List<Object>> list = new ArrayList<List<Object>>();
        try
        {
            try
            {
                _query = readScreen();    // will throw a trivial exception if it fails
            }
            catch (Exception e)
            {
                // Only the message is shown, and the method returns before the table or buttons
                // change. _query keeps its previous value.
                MsgDlg.showError(this, e.getMessage());
                return false;
            }

            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            _milanIO.runQuery(_query, false);
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

            // The first result set carries the table rows, one inner list per row.
            list = _query.getResult1();
        }
        catch (Exception e)
        {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            MsgDlg.showException(this, e);
        }

        // Both buttons are disabled first and re-enabled only when rows came back, so an empty or
        // failed search leaves nothing to print or edit.
        _edit.setEnabled(false);
        _print.setEnabled(false);
        _tableModel.setValues(list);
        _totalRows.setText("Results: " + list.size());

        if (list.size() > 0)
        {
            _tableModel.setValues(list);
            _print.setEnabled(true);
            _edit.setEnabled(true);
            return true;
        }
        return false;
    }

    private void print()
    {
        // The dialog returns the index of the pressed button: 0 for Export, 1 for Report, 2 for
        // Cancel, or -1 if the dialog is closed. Only 0 and 1 act. Report is the pre-selected
        // choice.
        int i = JOptionPane.showOptionDialog(this,
            "Export saves the report to a CSV file, Report prints the report.",
            "Print/Export Options",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            null,
            new String[]{"Export", "Report", "Cancel"},
            "Report");
        if (i == JOptionPane.YES_OPTION)
        {
            // Exports the rows the table model currently holds; the query is not run again.
            _query.saveMe(_tableModel.getValues());
        }
        else if (i == JOptionPane.NO_OPTION)
        {
            try
            {
                _query.print(_tableModel.getValues());
            }
            catch (Exception e)
            {
                MsgDlg.showException(_reditor.getDlgParent(), e);
            }
        }
    }

    /**
     * Needs at least one selected row. Each selected row becomes one PerformItem, so selecting
     * rows 2 and 5 sends a list of two items to the dialog.
     */
    private void edit()
    {
        int[] iRows = _table.getSelectedRows();

        if (iRows.length > 0)
        {
            try
            {
                Date today = new Date();

                List<CCGActionDialog.PerformItem> performList = new ArrayList<CCGActionDialog.PerformItem>(iRows.length);
                for (int iRow = 0; iRow < iRows.length; iRow++)
                {
                    // Columns are read by fixed position: 1 is the code group id, 5 the service
                    // date and 6 the units. A column 6 value of " 2.5" is trimmed and parsed to
                    // 2.5f. Text that is not a number throws, the catch below reports it, and no
                    // dialog opens.
                    int serviceId = (Integer) _tableModel.getValueAt(iRows[iRow], 0);
                    int groupId = (Integer) _tableModel.getValueAt(iRows[iRow], 1);
                    String serviceDate = _tableModel.getValueAt(iRows[iRow], 5).toString();
                    float units = Float.valueOf(_tableModel.getValueAt(iRows[iRow], 6).toString().trim());

                    CCGActionDialog.PerformItem localAcInput = new CCGActionDialog.PerformItem(
                        units,
                        serviceDate,
                        _session.getUser().getClient(),
                        _session.getCodeGroup(groupId));
                    performList.add(localAcInput);
                }

                CCGActionDialog.show(this, _session, _milanIO, performList);
            }
            catch (Exception e)
            {
                MsgDlg.showException(this, e);
            }
            // Runs after the dialog and also after a caught error, reloading the rows and
            // resetting Print and Edit to match the new result.
            search();
        }
        else
        {
            MsgDlg.showError(this, "Selection required.");
        }
    }
}
