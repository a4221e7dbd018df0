/*
 * Builds the shared claim-report search screen: filter widgets, a button bar and a results table,
 * while subclasses supply the query mapping, defaults, extra buttons and footer. Each choice list
 * gets a placeholder followed by session data, so index 0 of most lists means no filter. search()
 * calls readScreen to build a Query, runs it through MilanIO, shows the first result set in the
 * table and passes the second to setResults2. The query last built or restored is kept in _query,
 * and print() and subclasses reuse it.
 */
package dvns.milan.reports;

import dvns.data.Id;
import dvns.data.Query;
import dvns.data.VBitSet;
import dvns.gui.LinkBox;
import dvns.gui.MsgDlg;
import dvns.gui.components.BoxListModel;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.components.TableListModel;
import dvns.milan.data.Claim;
import dvns.milan.data.ClaimItem;
import dvns.milan.data.Facility;
import dvns.milan.data.Lookup;
import dvns.milan.data.Patient;
import dvns.milan.data.Payor;
import dvns.milan.data.Region;
import dvns.milan.data.Session;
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
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * A subclass passes the number of extra grid rows it adds as height. addButtons and addFooter are
 * called from this constructor, before the subclass constructor body or any subclass field
 * initializer runs.
 */
public abstract class ClaimReport extends JPanel implements Report {

    protected Session _session;
    /**
     * Holds the query last read from the screen or restored by a subclass. clear() resets it to
     * Query.getBogus(), so it is never null once clear has run, and print() exports or prints
     * through it.
     */
    protected Query _query;
    protected MilanIO _milanIO;

    /**
     * _payors and _facilities keep their placeholder at index 0 after sorting, but _patients is
     * sorted whole, so its placeholder ends up wherever its text sorts.
     */
    protected List<Id> _payors;
    protected List<Facility> _facilities;
    protected List<Patient> _patients;

    protected ReportsPanel _reditor;
    /**
     * Set only by setCallBack. The Cancel button's action calls it.
     */
    protected CallBack _dispose;

    protected TableListModel _tableModel;
    protected JTable _table;

    protected JButton _print;
    protected JButton _clear;
    protected JButton _defaults;
    protected JButton _search;
    protected JButton _cancel;
    /**
     * Created in the constructor before addFooter runs, so a subclass footer can place it. search
     * keeps its text in the form "Results: n".
     */
    protected JLabel _totalRows;

    protected JComboBox _status;
    protected JComboBox _dateType;
    protected LinkBox _facility;
    protected LinkBox _patient;
    protected JComboBox _payor;
    protected JComboBox _invoice;
    protected JComboBox _facRegion;
    protected JComboBox _therRegion;
    protected DateTimeEditor _pStart;
    protected DateTimeEditor _pStop;

    protected ServiceIO _serviceIO;
    /**
     * One check box per ClaimItem.TYPE_LABELS entry, in label order. The order matters because
     * clear and subclasses convert the whole array to and from a VBitSet.
     */
    protected JCheckBox[] _include;

    /**
     * Builds the lists first, then the widgets, then the layout. addButtons and addFooter are
     * called partway through the layout, so any subclass fields they assign must have no
     * initializers, or those initializers would overwrite them afterwards.
     */
    public ClaimReport(ReportsPanel reditor, Session session,
                       MilanIO milanIO, Query.QueryType qtype, int height) {

        _session = session;
        _reditor = reditor;
        _milanIO = milanIO;
        _serviceIO = new ServiceIO(session, milanIO);

        _include   = new JCheckBox[ClaimItem.TYPE_LABELS.length];
        _totalRows = new JLabel("Results: 0");
        _payors    = new ArrayList<Id>();
        _patients  = new ArrayList<Patient>(100);
        _facilities= new ArrayList<Facility>(10);

        // fill patients
        _patients.add(Patient.getBogus());
        _patients.addAll(_session.getPatients());

        // fill facilities
        _facilities.add(Facility.getBogus());
        _facilities.addAll(_session.getUserFacilities());

        // fill payors
        _payors.add(Payor.getBogus());
        _payors.addAll(session.getPayors());

        // fill include
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        int len = ClaimItem.TYPE_LABELS.length;
        for (int i=0; i < len; i++) {
            _include[i] = new JCheckBox(ClaimItem.TYPE_LABELS[i]);
            panel.add(_include[i], new GBC(i,0,1,1,0,0,GBC.WEST,GBC.NONE));
        }

        // fill lists
        List<Lookup> invoice = new ArrayList<Lookup>(_session.getInvoices().size());
        // The Lookup constructor is declared to throw, so the invoice placeholder is added only if
        // it can be built. If it fails, index 0 is simply the lowest-sorting real invoice.
        try {
            invoice.add(new Lookup(new Lookup.LookupType("Invoice"), 0, " *ANY*", false));
        } catch (Exception e) {}
        invoice.addAll(_session.getInvoices());
        List<Region> regions = new ArrayList<Region>();
            regions.add(new Region(0, " *ANY*", null, null));
            regions.addAll(session.getRegions());
        // Sorting happens after the placeholders are added, so index 0 is whatever sorts lowest,
        // except for the regions, payors and facilities, which are sorted after their placeholder.
        Collections.sort(invoice);
        Collections.sort(regions.subList(1, regions.size()), new OrderByToStringIgnoreCase());
        Collections.sort(_payors.subList(1, _payors.size()), new OrderByToStringIgnoreCase());
        Collections.sort(_patients, new OrderByToStringIgnoreCase());
        Collections.sort(_facilities.subList(1, _facilities.size()), new OrderByToStringIgnoreCase());

        // table
        _tableModel = new TableListModel(qtype.getR1Struct());
        _table = new JTable(_tableModel);

        _tableModel.setTable(_table);
        _tableModel.addMouseListenerToHeaderInTable(_table);

        _invoice   = new JComboBox(invoice.toArray());
        // Each JComboBox gets its own model from the array, so the two region boxes share items
        // but keep separate selections.
        _facRegion = new JComboBox(regions.toArray());
        _therRegion= new JComboBox(regions.toArray());
        _dateType  = new JComboBox(Report.DateType.values());
        _payor     = new JComboBox(_payors.toArray());
        _patient   = new LinkBox(_patients, true);
        _facility  = new LinkBox(_facilities, true);
        // The status box's first entry is the string "*ANY*", followed by the ClaimStatus values.
        // Subclasses tell them apart with instanceof.
        _status    = new JComboBox(new BoxListModel("*ANY*",Claim.ClaimStatus.values()));

        _pStart = new DateTimeEditor(null,null,null,false,false,false,_session.isDifferentTimeZone(),"Item Start",_session.getUserCustomTZ(),_session.getFacZones());
        _pStop  = new DateTimeEditor(null,null,null,false,false,false,_session.isDifferentTimeZone(),"Item Stop", _session.getUserCustomTZ(),_session.getFacZones());

        _clear   = new JButton(new AbstractAction("Clear"){
            public void actionPerformed(ActionEvent e) { clear();    }});
        _defaults= new JButton(new AbstractAction("Defaults") {
            public void actionPerformed(ActionEvent e) { defaults(); }});
        _search  = new JButton(new AbstractAction("Search") {
            public void actionPerformed(ActionEvent e) { search();   }});
        _print   = new JButton(new AbstractAction("Print/Export") {
            public void actionPerformed(ActionEvent e) { print();    }});
        _cancel  = new JButton(new AbstractAction("Cancel") {
            public void actionPerformed(ActionEvent e) { _dispose.perform();  }});

        _clear.setMnemonic(KeyEvent.VK_C);
        _defaults.setMnemonic(KeyEvent.VK_D);
        _search.setMnemonic(KeyEvent.VK_S);
        _print.setMnemonic(KeyEvent.VK_P);
        _cancel.setMnemonic(KeyEvent.VK_N);
        // Cancel stays hidden until setCallBack supplies _dispose, because its action calls
        // _dispose.perform().
        _cancel.setVisible(false);

        // screen
        setLayout(new GridBagLayout());
        // The four fixed filter rows use rows 1 to 4. On row 3, columns 0 and 1 are left free for
        // a subclass widget.
        int row = 1;

        add(new JLabel("Facility"),    new GBC(0,row,1,1,0,0,  GBC.WEST,GBC.BOTH));
        add(_facility,                 new GBC(1,row,1,1,0,0,  GBC.WEST,GBC.BOTH));
        add(new JLabel("Patient"),     new GBC(2,row,1,1,0,0,  GBC.WEST,GBC.BOTH));
        add(_patient,                  new GBC(3,row,1,1,0,0,  GBC.WEST,GBC.BOTH));
        add(new JLabel("DateType"),    new GBC(4,row,1,1,0,0,  GBC.WEST,GBC.BOTH));
        add(_dateType,                 new GBC(5,row++,1,1,0,0,GBC.WEST,GBC.BOTH));

        add(new JLabel("Status"),      new GBC(0,row,1,1,0,0,  GBC.WEST,GBC.BOTH));
        add(_status,                   new GBC(1,row,1,1,0,0,  GBC.WEST,GBC.BOTH));
        add(new JLabel("Start"),       new GBC(2,row,1,1,0,0,  GBC.WEST,GBC.BOTH));
        add(_pStart,                   new GBC(3,row,1,1,0,0,  GBC.WEST,GBC.BOTH));
        add(new JLabel("Stop"),        new GBC(4,row,1,1,0,0,  GBC.WEST,GBC.BOTH));
        add(_pStop,                    new GBC(5,row++,1,1,0,0,GBC.WEST,GBC.BOTH));

        add(new JLabel("Include"),     new GBC(2,row,1,1,0,0,  GBC.WEST,GBC.BOTH));
        add(panel,                     new GBC(3,row,1,1,0,0,  GBC.WEST,GBC.BOTH));
        add(new JLabel("Payor"),       new GBC(4,row,1,1,0,0,  GBC.WEST,GBC.BOTH));
        add(_payor,                    new GBC(5,row++,1,1,0,0,GBC.WEST,GBC.BOTH));

        add(new JLabel("Invoice"),     new GBC(0,row,1,1,0,0,  GBC.WEST,GBC.BOTH));
        add(_invoice,                  new GBC(1,row,1,1,0,0,  GBC.WEST,GBC.BOTH));
        add(new JLabel("FacRegion"),   new GBC(2,row,1,1,0,0,  GBC.WEST,GBC.BOTH));
        add(_facRegion,                new GBC(3,row,1,1,0,0,  GBC.WEST,GBC.BOTH));
        add(new JLabel("TherRegion"),  new GBC(4,row,1,1,0,0,  GBC.WEST,GBC.BOTH));
        add(_therRegion,               new GBC(5,row++,1,1,0,0,GBC.WEST,GBC.BOTH));

        // leave room for rows added by subclasses
        row += height;
        // After skipping height rows, the button bar takes the next row and spans all six columns.
        // With height 0 it lands on row 5.
        panel = new JPanel(new GridBagLayout());
        panel.add(_search,  new GBC(0,0,1,1,0,0,GBC.WEST,GBC.NONE));
        panel.add(_defaults,new GBC(1,0,1,1,0,0,GBC.WEST,GBC.NONE));
        panel.add(_clear,   new GBC(2,0,1,1,0,0,GBC.WEST,GBC.NONE));
        // Only Print/Export has horizontal weight, so it absorbs extra width. Cancel sits at
        // column 4, so buttons added by addButtons should start at column 5.
        panel.add(_print,   new GBC(3,0,1,1,1,0,GBC.EAST,GBC.NONE));
        panel.add(_cancel,  new GBC(4,0,1,1,0,0,GBC.WEST,GBC.NONE));
        addButtons(panel);

        add(panel, new GBC(0, row++,6,1,1,0,GBC.WEST,GBC.HORIZONTAL,new Insets(0,0,0,0)));

        panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder("Results"));

        panel.add(new JScrollPane(_table), new GBC(0, 0,1,1,1,1,GBC.WEST,GBC.BOTH));
        // The results panel is passed to the footer so a subclass can place labels below the table
        // at grid row 1.
        addFooter(panel);

        // Only this row has vertical weight, so the results table takes all extra height.
        add(panel, new GBC(0, row++,6,1,1,1,GBC.WEST,GBC.BOTH,new Insets(0,0,0,0)));
    }

    public abstract boolean runQuery(final Query q);
    protected abstract Query readScreen() throws Exception;
    protected abstract void defaults();
    protected abstract void addFooter(JPanel panel);
    protected abstract void addButtons(JPanel panel);
    protected abstract void setResults2(List<List<Object>> result);

    public JComponent getComponent() {   return this; }

    /**
     * Supplying a callback makes the panel closable: Cancel becomes visible and runs cb when
     * pressed.
     */
    public void setCallBack(final CallBack cb) {
        _dispose = cb;
        _cancel.setVisible(true);
    }

    /**
     * Resets every filter to its first entry, empties the table and disables Print/Export. Setting
     * _query to a bogus query lets a subclass readScreen copy parameters from it before any search
     * has run.
     */
    protected void clear() {
        _query = Query.getBogus();

        _dateType.setSelectedIndex(0);
        _patient.setSelectedIndex(0);
        _facility.setSelectedIndex(0);
        _status.setSelectedIndex(0);
        // Applies a VBitSet built from 0, sized to the include labels, to the include check boxes.
        new VBitSet(0,ClaimItem.TYPE_LABELS.length).set(_include);

        // JComboBox.setSelectedIndex(0) throws on an empty box, so each of these lists is guarded.
        if (_payor.getItemCount() > 0)
            _payor.setSelectedIndex(0);
        if (_invoice.getItemCount() > 0)
            _invoice.setSelectedIndex(0);
        if (_facRegion.getItemCount() > 0)
            _facRegion.setSelectedIndex(0);
        if (_therRegion.getItemCount() > 0)
            _therRegion.setSelectedIndex(0);

        // A size of 2 means the placeholder plus exactly one real facility, so that facility at
        // index 1 is preselected.
        if (_facilities.size() == 2)
            _facility.setSelectedIndex(1);

        _pStop.setDateTime(null);
        _pStart.setDateTime(null);

        _totalRows.setText("Results: 0");
        _tableModel.setValues(new ArrayList());
        _print.setEnabled(false);
    }

    /**
     * Returns true only when the first result set has rows. A screen error is shown as a message
     * and leaves the table as it was. A query error is shown as an exception, and the screen is
     * then refreshed with whatever result lists were fetched, or empty ones if none were.
     */
    public boolean search() {
        List<List<Object>> r1 = new ArrayList();
        List<List<Object>> r2 = new ArrayList();

        try {
            try {
                _query = readScreen();
            } catch (Exception e) {
                MsgDlg.showError(this,e.getMessage());
                return false;
            }

            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            try {
                _milanIO.runQuery(_query, false);
            } finally {
                // The cursor is restored whether or not runQuery throws.
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }

            // Result 1 fills the table. Result 2 goes to setResults2 for subclass totals.
            r1 = _query.getResult1();
            r2 = _query.getResult2();

        } catch (Exception e) { MsgDlg.showException(this,e); }

        // Runs on every path past readScreen, even after a failed query, so subclass totals are
        // reset together with the table.
        setResults2(r2);
        _print.setEnabled(false);

        _totalRows.setText("Results: " + r1.size());
        _tableModel.setValues(r1);

        if (r1.size() > 0) {
            _print.setEnabled(true);
            return true;
        }
        return false;
    }

    /**
     * Export writes the table's current rows through _query.saveMe, and Report prints them through
     * _query.print.
     */
    private void print() {
        int type = JOptionPane.showOptionDialog(this,
               "Export saves the report to a CSV file and Report prints the report.",
               "Print/Export Options",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                new String[]{ "Export", "Report", "Cancel" },
                "Report"
        );

        // The first option button maps to YES_OPTION and the second to NO_OPTION. Cancel or
        // closing the dialog returns other values and does nothing.
        if (type == JOptionPane.YES_OPTION) {
            _query.saveMe(_tableModel.getValues());
        } else if (type == JOptionPane.NO_OPTION) {
            try {
                _query.print(_tableModel.getValues());
            } catch (Exception e) { MsgDlg.showException(this,e); }
        }
    }
}
