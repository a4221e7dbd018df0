/*
 * Swing panel for searching RA records by payor, facility, invoice and a start/stop range, showing
 * the rows and their claimed, recovered and paid totals. The constructor builds the filter lists,
 * each with a placeholder first entry, then calls defaults(). search() reads the filters into
 * _query, runs it through MilanIO and fills the table; the result buttons are enabled only when
 * rows come back. View, Detailed and Summary act on the integer in column 0 of one selected row,
 * while Detail All, Summarize All and Print/Export reuse the parameters kept in _query by the last
 * search. runQuery lets a caller load a saved query into the filters and search at once.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.gui.LinkBox;
import dvns.gui.MsgDlg;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.components.TableListModel;
import dvns.milan.data.Facility;
import dvns.milan.data.Lookup;
import dvns.milan.data.Payor;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.editors.ViewRADialog;
import dvns.milan.io.MilanIO;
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
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;

public class RAReport extends JPanel implements Report {

    private Session _session;
    /**
     * Last query built by search(), or the Query.getBogus() placeholder set by clear(); the
     * all-row actions and print() read its parameters and not the screen, so filters edited after
     * a search have no effect until Search is run again.
     */
    private Query _query;
    private MilanIO _milanIO;
    private java.util.List<dvns.data.Id> _payors;
    /**
     * Index 0 is the " *ANY*" lookup with id 0, which readScreen turns into an empty invoice
     * label.
     */
    private java.util.List<Lookup> _invoices;
    private java.util.List<Facility> _facilities;


    private ReportsPanel _reditor;


    private TableListModel _tableModel;
    private JTable _table;
    private JButton _view, _allSummary, _allDetailed, _print, _defaults, _search, _clear, _detailed, _summary;
    private JLabel _totalRows, _totalPaid, _totalClaimed, _totalRecovered;
    private JComboBox _payor, _invoice;
    private LinkBox _facility;
    private DateTimeEditor _start, _stop;

    public RAReport(ReportsPanel reditor, Session session, MilanIO milanIO) {
        _session = session;
        _milanIO = milanIO;
        _reditor = reditor;

        _totalRows = new JLabel("Results: 0");
        _totalPaid = new JLabel("");
        _totalClaimed = new JLabel("");
        _totalRecovered = new JLabel("");


        _payors = new ArrayList<dvns.data.Id>();
        _invoices = new ArrayList<Lookup>(5);
        _facilities = new ArrayList<Facility>(5);

        // A placeholder payor goes in ahead of the session payors so the combo has an entry for no
        // specific payor; only the payors after it are sorted, so it stays first.
        _payors.add(Payor.getBogus());
        _payors.addAll(_session.getPayors());
        try {
            // The Lookup constructor is wrapped because it can throw; a failure is ignored and the
            // list then lacks the *ANY* entry.
            _invoices.add(new Lookup(new Lookup.LookupType("Invoice"), 0, " *ANY*", false));
        } catch (Exception ex) {
            //ignore
        }
        _invoices.addAll(_session.getInvoices());
        _facilities.add(Facility.getBogus());

        _facilities.addAll(_session.getUserFacilities());
        Collections.sort(_payors.subList(1, _payors.size()), new OrderByToStringIgnoreCase());
        Collections.sort(_invoices);
        // Invoices are sorted as a whole by their natural order, while facilities, like payors,
        // are sorted only after the placeholder so that index 0 stays the placeholder that clear()
        // selects.
        Collections.sort(_facilities.subList(1, _facilities.size()));

        _payor = new JComboBox(_payors.toArray());
        _facility = new LinkBox(_facilities, true);
        _invoice = new JComboBox(_invoices.toArray());

        // Both editors start at today's midnight, but defaults() at the end of the constructor
        // nulls them and then sets only the start.
        _start = new DateTimeEditor(new DateTime(new DateMidnight()), null, null, false, false, false, _session.isDifferentTimeZone(), "Start", _session.getUserCustomTZ(), _session.getFacZones());
        _stop = new DateTimeEditor(new DateTime(new DateMidnight()), null, null, false, false, false, _session.isDifferentTimeZone(), "Stop", _session.getUserCustomTZ(), _session.getFacZones());


        Query.QueryType qt = null;
        try {
            qt = new Query.QueryType(new ReportStruct(), "RA");
        } catch (Exception ex1) {
            //ignore
        }
        // Columns come from the same "RA" query type that readScreen builds, so the rows search()
        // stores fit this model; view, detailed and summary cast column 0 to Integer.
        _tableModel = new TableListModel(qt.getR1Struct());
        _table = new JTable(_tableModel);
        _tableModel.setTable(_table);
        _tableModel.addMouseListenerToHeaderInTable(_table);
        _table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A double click or a middle-button click opens the same viewer as the View
                // button.
                if (e.getClickCount() == 2 || e.getButton() == MouseEvent.BUTTON2)
                    view();
            }
        });

        _clear = new JButton(new AbstractAction("Clear") {
            public void actionPerformed(ActionEvent e) {
                clear();
            }
        });
        _defaults = new JButton(new AbstractAction("Defaults") {
            public void actionPerformed(ActionEvent e) {
                defaults();
            }
        });
        _search = new JButton(new AbstractAction("Search") {
            public void actionPerformed(ActionEvent e) {
                search();
            }
        });
        _view = new JButton(new AbstractAction("View") {
            public void actionPerformed(ActionEvent e) {
                view();
            }
        });
        _print = new JButton(new AbstractAction("Print/Export All") {
            public void actionPerformed(ActionEvent e) {
                print();
            }
        });
        _allSummary = new JButton(new AbstractAction("Summarize All") {
            public void actionPerformed(ActionEvent e) {
                allSummary();
            }
        });
        _allDetailed = new JButton(new AbstractAction("Detail All") {
            public void actionPerformed(ActionEvent e) {
                allDetailed();
            }
        });
        _summary = new JButton(new AbstractAction("Summary") {
            public void actionPerformed(ActionEvent e) {
                summary();
            }
        });
        _detailed = new JButton(new AbstractAction("Detailed") {
            public void actionPerformed(ActionEvent e) {
                detailed();
            }
        });

        _clear.setMnemonic('C');
        _defaults.setMnemonic('D');
        _search.setMnemonic('S');
        _print.setMnemonic('P');
        _view.setMnemonic('V');
        _allSummary.setMnemonic('M');
        _allDetailed.setMnemonic('L');
        _summary.setMnemonic('R');
        _detailed.setMnemonic('T');

        //layout
        setLayout(new GridBagLayout());
        // Three pixels of padding left and right, and none above or below, for every cell in both
        // grids.
        Insets i = new Insets(0, 3, 0, 3);
        JPanel query = new JPanel();
        query.setLayout(new GridBagLayout());
        query.add(new JLabel("Payor"), new GBC(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, i, 0, 0));
        query.add(_payor, new GBC(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, i, 0, 0));
        query.add(new JLabel("Facility"), new GBC(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, i, 0, 0));
        query.add(_facility, new GBC(3, 0, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, i, 0, 0));

        query.add(new JLabel("Invoice"), new GBC(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, i, 0, 0));
        query.add(_invoice, new GBC(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, i, 0, 0));
        query.add(new JLabel("Start"), new GBC(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, i, 0, 0));
        // Only the start and stop editors get horizontal weight, so they take any extra width in
        // the filter grid.
        query.add(_start, new GBC(3, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, i, 0, 0));
        query.add(new JLabel("Stop"), new GBC(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, i, 0, 0));
        query.add(_stop, new GBC(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, i, 0, 0));

        JPanel search = new JPanel();
        search.add(_search);
        search.add(_defaults);
        search.add(_clear);

        JPanel allbuttons = new JPanel();
        allbuttons.add(_print);
        allbuttons.add(_allDetailed);
        // Without REPORTSUMMARY the summary buttons are never added, although search() still
        // enables them.
        if (_session.hasPerm(Session.Perm.REPORTSUMMARY)) {
            allbuttons.add(_allSummary);
        }

        JScrollPane scroller = new JScrollPane(_table);

        JPanel itembuttons = new JPanel();
        itembuttons.add(_view);
        itembuttons.add(_detailed);
        if (_session.hasPerm(Session.Perm.REPORTSUMMARY)) {
            itembuttons.add(_summary);
        }

        JPanel stats = new JPanel();
        stats.add(_totalRows);
        stats.add(_totalClaimed);
        stats.add(_totalRecovered);
        stats.add(_totalPaid);

        add(query, new GBC(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, i, 0, 0));
        add(search, new GBC(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, i, 0, 0));
        add(allbuttons, new GBC(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, i, 0, 0));

        // The table spans both columns and is the only component with vertical weight, so it takes
        // any extra height.
        add(scroller, new GBC(0, 2, 2, 1, 1.0, 0.5, GridBagConstraints.WEST, GridBagConstraints.BOTH, i, 0, 0));

        add(itembuttons, new GBC(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, i, 0, 0));
        add(stats, new GBC(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, i, 0, 0));

        // Called last because clear() touches the labels, table model and buttons, all of which
        // must already exist.
        defaults();
    }

    public javax.swing.JComponent getComponent() {
        return this;
    }

    /**
     * The callback is ignored.
     */
    public void setCallBack(dvns.util.CallBack cp) {
    }

    /**
     * Clears, copies the query's facility (int param 4), payor (int param 5), dates and invoice
     * label (string param 3) into the filters, then searches. The loops do not break, so the last
     * matching entry wins, and an id with no match leaves the selection from clear(). A null date
     * leaves that editor null. Returns search()'s result, true only when rows came back.
     */
    public boolean runQuery(Query q) {
        boolean ret = false;
        clear();
        for (int x = 0; x < _facility.getItemCount(); x++) {
            if (q.getIntParam4() == ((Facility) _facility.getItemAt(x)).getId())
                _facility.setSelectedIndex(x);
        }
        for (int x = 0; x < _payor.getItemCount(); x++) {
            if (q.getIntParam5() == ((dvns.data.Id) _payor.getItemAt(x)).getId())
                _payor.setSelectedIndex(x);
        }
        if (q.getDateParam1() != null) {
            _start.setDateTime(q.getDateParam1());
        }
        if (q.getDateParam2() != null) {
            _stop.setDateTime(q.getDateParam2());
        }
        for (int x = 0; x < _invoice.getItemCount(); x++) {
            if (q.getStrParam3().equals(((Lookup) _invoice.getItemAt(x)).getLabel()))
                _invoice.setSelectedIndex(x);
        }

        _totalRows.setText("Results: 0");
        _tableModel.setValues(new ArrayList());
        _view.setEnabled(false);
        _print.setEnabled(false);
        _allDetailed.setEnabled(false);
        _allSummary.setEnabled(false);
        _detailed.setEnabled(false);
        _summary.setEnabled(false);
        ret = search();

        return ret;
    }


    /**
     * Parameter positions pair with runQuery's getters: facility id is int param 4, payor id int
     * param 5, start and stop date params 1 and 2, invoice label string param 3.
     */
    private Query readScreen() throws Exception {

        int payorId = ((dvns.data.Id) _payor.getSelectedItem()).getId();
        int facId = _facility.getSelectedItemId();
        Lookup invoice = (Lookup) _invoice.getSelectedItem();
        String invoiceS = "";
        // Only an invoice with a positive id contributes its label; the *ANY* entry (id 0) sends
        // an empty string.
        if(invoice.getId() > 0) invoiceS = invoice.getLabel();
        return new Query(new Query.QueryType(new ReportStruct(), "RA"), 0, 0, 0, facId, payorId, 0, 0, 0, _start.getDateTime(), _stop.getDateTime(),
                null, null, "", "", invoiceS, "", "", _session.getTimeZones());
    }


    /**
     * Resets every filter to its first entry and both dates to null, empties the table and totals,
     * and disables all result buttons.
     */
    private void clear() {
        _query = Query.getBogus();
        _payor.setSelectedIndex(0);
        _facility.setSelectedIndex(0);
        _invoice.setSelectedIndex(0);
        _start.setDateTime(null);
        _stop.setDateTime(null);
        _totalPaid.setText("");
        _totalRecovered.setText("");
        _totalClaimed.setText("");
        _totalRows.setText("Results: 0");
        _tableModel.setValues(new ArrayList());
        // A size of 2 means the placeholder plus exactly one user facility, so that facility at
        // index 1 is chosen instead of the placeholder.
        if (_facilities.size() == 2) {
            _facility.setSelectedIndex(1);
        }
        _view.setEnabled(false);
        _print.setEnabled(false);
        _allSummary.setEnabled(false);
        _allDetailed.setEnabled(false);
        _summary.setEnabled(false);
        _detailed.setEnabled(false);
    }

    private void defaults() {
        clear();

        // A new MutableDateTime is the current instant, so start becomes exactly 28 days before
        // now, not a midnight; stop stays null from clear().
        MutableDateTime mutDT = new MutableDateTime();
        mutDT.addDays(-28);
        _start.setDateTime(mutDT.toDateTime());
    }

    /**
     * Builds a query from the filters, runs it, then shows the row count and totals. Returns true
     * only when at least one row came back.
     */
    public boolean search() {
        boolean ret = false;
        java.util.List<List<Object>> items = new ArrayList<List<Object>>();
        java.util.List<List<Object>> stats = new ArrayList<List<Object>>(1);

        try {
            try {
                // A bad filter shows an error and returns false before anything on screen changes,
                // so the previous results stay visible.
                _query = readScreen();
            } catch (Exception ex0) {
                MsgDlg.showError(this, ex0.getMessage());
                return ret;
            }

            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // The call fills the query's result lists; the cursor shows busy only for its
            // duration.
            _milanIO.runQuery(_query, false);
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

            // Result 1 holds the table rows and result 2 the totals, read below from its first
            // row.
            items = _query.getResult1();
            stats = _query.getResult2();
        } catch (Exception ex1) {
            // On failure items is still the empty list, so the code below clears the table and
            // shows zero results.
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            MsgDlg.showException(this, ex1);
        }

        _totalPaid.setText("");
        _totalRecovered.setText("");
        _totalClaimed.setText("");
        _totalRows.setText("Results: " + items.size());
        _tableModel.setValues(items);

        // Everything is disabled first and re-enabled below only when rows exist, so an empty
        // search leaves no action that needs a result.
        _view.setEnabled(false);
        _print.setEnabled(false);
        _allDetailed.setEnabled(false);
        _allSummary.setEnabled(false);
        _detailed.setEnabled(false);
        _summary.setEnabled(false);

        if (items.size() > 0) {
            // Totals row columns 0, 1 and 2 hold claimed, recovered and paid, in that order.
            _totalClaimed.setText("Claimed: " + stats.get(0).get(0));
            _totalRecovered.setText("Recovered: " + stats.get(0).get(1));
            _totalPaid.setText("Paid: " + stats.get(0).get(2));
            _tableModel.setValues(items);
            _view.setEnabled(true);
            _print.setEnabled(true);
            _allDetailed.setEnabled(true);
            _allSummary.setEnabled(true);
            _detailed.setEnabled(true);
            _summary.setEnabled(true);
            ret = true;
        }
        return ret;
    }


    /**
     * Needs exactly one selected row; its column 0 integer goes into int param 7 of a "ViewRA"
     * query, and the dialog opens only if that query returned rows.
     */
    private void view() {
        int[] rows = _table.getSelectedRows();
        if (rows.length == 1) {
            Query q = null;
            Integer claimId = (Integer) _tableModel.getValueAt(rows[0], 0);
            try {
                q = new Query(new Query.QueryType(new ReportStruct(), "ViewRA"), 0, 0, 0, 0, 0, 0, claimId.intValue(), 0, null, null,
                        null, null, "", "", "", "", "", _session.getTimeZones());

                // The cursor is reset in both the normal path and the catch, so a failed query
                // does not leave it busy.
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                _milanIO.runQuery(q, false);
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            } catch (Exception ex5) {
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                MsgDlg.showException(_reditor.getDlgParent(), ex5);
            }
            if (q != null && q.getResult1().size() > 0) {
                new ViewRADialog(_reditor.getDlgParent(), _session, _milanIO, null, q);
            }
        } else {
            MsgDlg.showError(_reditor.getDlgParent(), "Single selection required.");
        }
    }

    /**
     * Exactly one selected row is required; its column 0 integer is sent as string param 5 of a
     * "ClaimItemDetail" query, with int param 8 set to 4 and string param 1 to "1", and
     * ReportsPanel runs it as a CIDETAILED report.
     */
    private void detailed() {
        int[] rows = _table.getSelectedRows();
        if (rows.length == 1) {
            Integer ci = (Integer) _tableModel.getValueAt(rows[0], 0);
            try {
                Query.QueryType qt = new Query.QueryType(new ReportStruct(), "ClaimItemDetail");
                Query q = new Query(qt, 0, 0, 0, 0, 0, 0, 0, 4, null, null, null, null, "1", "", "", "", ci + "", _session.getTimeZones());
                _reditor.runReport(ReportStruct.ReportType.CIDETAILED, q);
            } catch (Exception ex) {
                ex.printStackTrace();
                MsgDlg.showException(_reditor.getDlgParent(), ex);
            }
        } else {
            MsgDlg.showError(_reditor.getDlgParent(), "Single selection required.");
        }
    }

    /**
     * Same as detailed() but builds a "ClaimItemSummary" query with int param 7 set to 22 and runs
     * it as a CISUMMARY report.
     */
    private void summary() {
        int[] rows = _table.getSelectedRows();
        if (rows.length == 1) {
            Integer ci = (Integer) _tableModel.getValueAt(rows[0], 0);
            try {
                Query.QueryType qt = new Query.QueryType(new ReportStruct(), "ClaimItemSummary");
                Query q = new Query(qt, 0, 0, 0, 0, 0, 0, 22, 4, null, null, null, null, "1", "", "", "", ci + "", _session.getTimeZones());
                _reditor.runReport(ReportStruct.ReportType.CISUMMARY, q);
            } catch (Exception ex) {
                ex.printStackTrace();
                MsgDlg.showException(_reditor.getDlgParent(), ex);
            }
        } else {
            MsgDlg.showError(_reditor.getDlgParent(), "Single selection required.");
        }
    }

    /**
     * Builds a "ClaimItemDetail" query from the last search's facility, payor and string params 3
     * to 5; its dates move from date params 1 and 2 to date params 3 and 4. Before any search
     * _query is the placeholder from clear(), but the button stays disabled until a search returns
     * rows.
     */
    private void allDetailed() {
        Query q = null;
        try {
            Query.QueryType qt = new Query.QueryType(new ReportStruct(), "ClaimItemDetail");

            q = new Query(qt, 0, 0, 0, _query.getIntParam4(), _query.getIntParam5(), 0, 0, 4, null, null, _query.getDateParam1(), _query.getDateParam2(), "1", "", _query.getStrParam3(), _query.getStrParam4(), _query.getStrParam5(), _session.getTimeZones());

            _reditor.runReport(ReportStruct.ReportType.CIDETAILED, q);
        } catch (Exception ex) {
            ex.printStackTrace();
            MsgDlg.showException(_reditor.getDlgParent(), ex);
        }
    }

    /**
     * Same parameter copy as allDetailed(), but for "ClaimItemSummary" with int param 7 set to 22,
     * run as a CISUMMARY report.
     */
    private void allSummary() {
        Query q = null;
        try {
            Query.QueryType qt = new Query.QueryType(new ReportStruct(), "ClaimItemSummary");
            q = new Query(qt, 0, 0, 0, _query.getIntParam4(), _query.getIntParam5(), 0, 22, 4, null, null, _query.getDateParam1(), _query.getDateParam2(), "1", "", _query.getStrParam3(), _query.getStrParam4(), _query.getStrParam5(), _session.getTimeZones());

            _reditor.runReport(ReportStruct.ReportType.CISUMMARY, q);
        } catch (Exception ex) {
            ex.printStackTrace();
            MsgDlg.showException(_reditor.getDlgParent(), ex);
        }
    }

    private void print() {
        String[] options = {"Export", "Report", "Cancel"};
        // The three custom options map to YES_OPTION (0, Export), NO_OPTION (1, Report) and 2
        // (Cancel), with Report as the default button; Cancel or closing the dialog (-1) does
        // nothing.
        int result = JOptionPane.showOptionDialog(this, "Export saves the report to a CSV file, Report prints the report.", "Print/Export Options", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
        if (result == JOptionPane.YES_OPTION) {
            // Export and print both use the rows now in the table model, which are the rows from
            // the last search.
            _query.saveMe(_tableModel.getValues());
        } else if (result == JOptionPane.NO_OPTION) {
            try {
                _query.print(_tableModel.getValues());
            } catch (Exception ex) {
                MsgDlg.showException(_reditor.getDlgParent(), ex);
            }
        }
    }
}
