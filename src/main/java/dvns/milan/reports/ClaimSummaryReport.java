/*
 * Provides the claim summary report by adding a Summary grouping choice, footer totals and
 * Detailed and Notes buttons to the shared claim search screen. readScreen maps each filter to a
 * fixed Query parameter slot, and runQuery does the reverse, selecting matching list items before
 * searching. After a search, the first row of the second result set fills the totals and enables
 * Detailed and Notes. Those buttons rebuild the last run query as a ClaimDetail or NoteSummary
 * query and hand it to the reports panel.
 */
package dvns.milan.reports;

import dvns.data.Id;
import dvns.data.Query;
import dvns.data.VBitSet;
import dvns.gui.MsgDlg;
import dvns.milan.data.Claim;
import dvns.milan.data.Facility;
import dvns.milan.data.Lookup;
import dvns.milan.data.Patient;
import dvns.milan.data.Region;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.joda.time.MutableDateTime;

public class ClaimSummaryReport extends ClaimReport {

    private JLabel _totalItems;
    private JLabel _totalPaid;
    private JLabel _totalAdjust;
    private JLabel _totalUnpaid;
    private JButton _detailed;
    private JButton _notes;
    private JComboBox _summary;

    public ClaimSummaryReport(ReportsPanel reditor, Session session,
                       MilanIO milanIO) {

        // getQueryType is static so it can run before super(). Height 0 adds no rows, because the
        // Summary box goes into the free columns 0 and 1 of row 3.
        super(reditor, session, milanIO, getQueryType(session), 0);

        _summary = new JComboBox(ClaimSummaryReport.Summary.getItems());

        add(new JLabel("Summary"),    new GBC(0,3,1,1,0,0,  GBC.WEST,GBC.BOTH));
        add(_summary,                 new GBC(1,3,1,1,0,0,  GBC.WEST,GBC.BOTH));

        // defaults() calls clear(), which uses _summary and the footer labels, so it must run
        // after they exist. It also gives readScreen a bogus _query to copy from.
        defaults();
    }

    /**
     * Returns null if the query type cannot be built. The session argument is not read.
     */
    private static Query.QueryType getQueryType(Session session) {
        try {
            return new Query.QueryType(new ReportStruct(), "ClaimSummary");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs from the base constructor, so _detailed and _notes exist before this class's
     * constructor body runs. They start enabled until clear() disables them.
     */
    protected void addButtons(JPanel panel) {
        _detailed = new JButton(new AbstractAction("Detailed") {
            public void actionPerformed(ActionEvent e) { detailed();  }});
        _notes    = new JButton(new AbstractAction("Notes")   {
            public void actionPerformed(ActionEvent e) { notes();     }});

        // T and O avoid the C, D, S and P mnemonics of the base buttons.
        _detailed.setMnemonic(KeyEvent.VK_T);
        // VK_N is the base Cancel button's mnemonic.
        _notes.setMnemonic(KeyEvent.VK_O);

        panel.add(_detailed,new GBC(5,0,1,1,0,0,GBC.WEST,GBC.NONE));
        panel.add(_notes,   new GBC(6,0,1,1,0,0,GBC.WEST,GBC.NONE));

    }

    /**
     * _totalRows comes from the base class. The four totals stay blank until setResults2 fills
     * them.
     */
    protected void addFooter(JPanel panel) {
        _totalItems = new JLabel("");
        _totalPaid  = new JLabel("");
        _totalAdjust= new JLabel("");
        _totalUnpaid= new JLabel("");

        JPanel lbls = new JPanel();
        lbls.add(_totalRows);
        lbls.add(_totalItems);
        lbls.add(_totalPaid);
        lbls.add(_totalAdjust);
        lbls.add(_totalUnpaid);
        panel.add(lbls, new GBC(0, 1,4, 1,0,0,GBC.EAST,GBC.NONE));
    }

    /**
     * Restores the screen from q by selecting, in each list, the item whose id or label equals the
     * matching parameter. The loops do not stop at a match, so the last match wins, and a list
     * with no match keeps the choice made by clear(). Setting _query to q before search lets
     * readScreen carry over the slots that no widget edits: int 2 and 3, dates 1 and 2, and string
     * 5.
     */
    public boolean runQuery(final Query q) {
        clear();

        for (int i=0; i < _patient.getItemCount(); i++)
            if (q.getIntParam1() == ((Patient)_patient.getItemAt(i)).getId())
                _patient.setSelectedIndex(i);
        for (int i=0; i < _facility.getItemCount(); i++)
            if (q.getIntParam4() == ((Facility)_facility.getItemAt(i)).getId())
                _facility.setSelectedIndex(i);
        for (int i=0; i < _payor.getItemCount(); i++)
            if (q.getIntParam5() == ((Id)_payor.getItemAt(i)).getId())
                _payor.setSelectedIndex(i);
        // Only ClaimStatus items are compared, so an id that matches no status leaves the "*ANY*"
        // string selected.
        for (int i=0; i < _status.getItemCount(); i++)
            if (_status.getItemAt(i) instanceof Claim.ClaimStatus)
                if (q.getIntParam6() == ((Claim.ClaimStatus)_status.getItemAt(i)).getId())
                    _status.setSelectedIndex(i);
        for (int i=0; i < _summary.getItemCount(); i++)
            if (q.getIntParam7() == ((ClaimSummaryReport.Summary)_summary.getItemAt(i)).getId())
                _summary.setSelectedIndex(i);
        for (int i=0; i < _dateType.getItemCount(); i++)
            if (q.getIntParam8() == ((Report.DateType)_dateType.getItemAt(i)).getId())
                _dateType.setSelectedIndex(i);
        // Region ids are compared as decimal strings, matching how readScreen writes them.
        for (int i=0; i < _therRegion.getItemCount(); i++)
            if (q.getStrParam2().equals(((Region)_therRegion.getItemAt(i)).getId()+""))
                _therRegion.setSelectedIndex(i);
        // Invoices match by label. readScreen sends an empty label for the placeholder.
        for (int i=0; i < _invoice.getItemCount(); i++)
            if (q.getStrParam3().equals(((Lookup)_invoice.getItemAt(i)).getLabel()))
                _invoice.setSelectedIndex(i);
        for (int i=0; i < _facRegion.getItemCount(); i++)
            if (q.getStrParam4().equals(((Region)_facRegion.getItemAt(i)).getId()+""))
                _facRegion.setSelectedIndex(i);

        if (q.getDateParam3() != null)
            _pStart.setDateTime(q.getDateParam3());
        if (q.getDateParam4() != null)
            _pStop.setDateTime(q.getDateParam4());

        _query = q;
        // These stay disabled until search returns results; search and setResults2 re-enable them.
        _print.setEnabled(false);
        _detailed.setEnabled(false);
        _notes.setEnabled(false);

        return search();
    }

    /**
     * Slot map: int1 patient, int4 facility, int5 payor, int6 status, int7 summary, int8 date
     * type, dates 3 and 4 start and stop, str1 include bits, str2 TherRegion id, str3 invoice
     * label, str4 FacRegion id. All other slots are copied from _query, so _query must be set
     * first.
     */
    protected Query readScreen() throws Exception {

        // The "*ANY*" entry is a String and maps to status 0.
        int statusId = (_status.getSelectedItem() instanceof String ? 0 :
                        ((Claim.ClaimStatus)_status.getSelectedItem()).getId());

        int patientId = _patient.getSelectedItemId();
        int facilId = _facility.getSelectedItemId();
        int payorId = ((Id)_payor.getSelectedItem()).getId();
        int dateId = ((Report.DateType)_dateType.getSelectedItem()).getId();
        int sumId = ((ClaimSummaryReport.Summary)_summary.getSelectedItem()).getId();
        // VBitSet packs the include check boxes into one int, which is sent as its decimal string.
        String include = new VBitSet(_include).intValue()+"";
        String invoice = "";
        Lookup l = (Lookup)_invoice.getSelectedItem();
        // The placeholder invoice has id 0 and sends an empty string. Any invoice with a positive
        // id sends its label.
        if (l.getId() > 0) invoice = l.getLabel();
        String facRegionId = ((Region)_facRegion.getSelectedItem()).getId()+"";
        String therRegionId = ((Region)_therRegion.getSelectedItem()).getId()+"";

        return new Query(new Query.QueryType(new ReportStruct(),"ClaimSummary"),
            patientId,
            _query.getIntParam2(),
            _query.getIntParam3(),
            facilId,
            payorId,
            statusId,
            sumId,
            dateId,
            _query.getDateParam1(),
            _query.getDateParam2(),
            _pStart.getDateTime(),
            _pStop.getDateTime(),
            include,
            therRegionId,
            invoice,
            facRegionId,
            _query.getStrParam5(),
            _session.getTimeZones()
        );
    }

    public void clear() {
        super.clear();

        // Index 6 is "FacRegion" in Summary.desc. getItems lists items in desc order, so a box
        // index equals the Summary id.
        _summary.setSelectedIndex(6);

        if (_payor.getItemCount() > 0)
            _payor.setSelectedIndex(0);
        if (_facRegion.getItemCount() > 0)
            _facRegion.setSelectedIndex(0);

        _totalPaid.setText("");
        _totalAdjust.setText("");
        _totalUnpaid.setText("");
        _totalItems.setText("");

        _detailed.setEnabled(false);
        _notes.setEnabled(false);
    }

    /**
     * Sets start to one month before now and leaves stop empty. Joda's addMonths keeps the day of
     * month where it can, and otherwise uses the last day of the shorter month.
     */
    public void defaults() {
        clear();
        MutableDateTime dt = new MutableDateTime();
        dt.addMonths(-1);
        _pStart.setDateTime(dt.toDateTime());
    }

    /**
     * Reads four totals from the first row of r2, columns 0 to 3 being items, paid, adjust and
     * unpaid. With no rows the labels stay blank and Detailed and Notes stay disabled, so those
     * buttons only act on a query that produced totals.
     */
    protected void setResults2(List<List<Object>> r2) {
        _detailed.setEnabled(false);
        _notes.setEnabled(false);

        _totalPaid.setText("");
        _totalAdjust.setText("");
        _totalUnpaid.setText("");
        _totalItems.setText("");

        if (r2.size() > 0) {
            _totalItems.setText("Items: " + r2.get(0).get(0));
            _totalPaid.setText("Paid: " + r2.get(0).get(1));
            _totalAdjust.setText("Adjust: " + r2.get(0).get(2));
            _totalUnpaid.setText("Unpaid: " + r2.get(0).get(3));
            _detailed.setEnabled(true);
            _notes.setEnabled(true);
        }
    }

    /**
     * Uses _query from the last search, not the current screen, so edits made after searching are
     * ignored. Every slot is copied unchanged into a ClaimDetail query.
     */
    private void detailed() {
        try {
            Query.QueryType qtype = new Query.QueryType(new dvns.milan.data.ReportStruct(),"ClaimDetail");
            Query nq = new Query(qtype,
                _query.getIntParam1(),
                _query.getIntParam2(),
                _query.getIntParam3(),
                _query.getIntParam4(),
                _query.getIntParam5(),
                _query.getIntParam6(),
                _query.getIntParam7(), // summary
                _query.getIntParam8(), // date type
                _query.getDateParam1(),
                _query.getDateParam2(),
                _query.getDateParam3(),
                _query.getDateParam4(),
                _query.getStrParam1(),
                _query.getStrParam2(),
                _query.getStrParam3(),
                _query.getStrParam4(),
                _query.getStrParam5(),
                _session.getTimeZones()
            );
            _reditor.runReport(ReportStruct.ReportType.CLAIMDETAILED, nq);
        } catch (Exception e) { e.printStackTrace(); MsgDlg.showException(this, e); }
    }

    /**
     * Builds a NoteSummary query that keeps patient, facility, payor, date type, all four dates
     * and the invoice label of the last search. It zeroes or blanks the other slots and puts a
     * fixed 5 in the seventh int slot.
     */
    private void notes() {
        try {
            Query.QueryType qtype = new Query.QueryType(new dvns.milan.data.ReportStruct(),"NoteSummary");
            Query nq = new Query(qtype,
                _query.getIntParam1(), //patient
                0,//@param2
                0,//@param3
                _query.getIntParam4(), //fac
                _query.getIntParam5(), //payor
                0,//@param6
                5,//@param7
                _query.getIntParam8(), //dtype
                _query.getDateParam1(),
                _query.getDateParam2(),
                _query.getDateParam3(),
                _query.getDateParam4(),
                "",
                "",
                _query.getStrParam3(),//invoice
                "",
                "",
                _session.getTimeZones()
            );
            _reditor.runReport(ReportStruct.ReportType.NOTEDETAILED, nq);
        } catch (Exception e) { e.printStackTrace(); MsgDlg.showException(this, e); }
    }

    /**
     * Wraps an index into desc: getId returns that index and toString its label. A Summary's id is
     * the value readScreen sends as the seventh int parameter.
     */
    public static class Summary {

        /**
         * Rejects indexes outside desc; with 21 labels, for example, 21 and -1 both throw.
         */
        public Summary(int typ) throws Exception {
            if (typ < 0 || typ >= desc.length)
                throw new Exception("Unknown Summary");
            _type = typ;
        }

        /**
         * Looks the label up in desc with an exact, case-sensitive comparison, and throws when no
         * label matches.
         */
        public Summary(String typ) throws Exception {
            _type = -1;
            for (int i=0; i < desc.length; i++)
                if (typ.equals(desc[i]))
                    _type = i;
            if (_type < 0)
                throw new Exception("Unknown Summary");
        }

        public int getId() { return _type; }
        public String toString() { return desc[_type]; }
        /**
         * Creates one item per label, in desc order. The loop passes only valid indexes, so the
         * catch is never reached.
         */
        public static Summary[] getItems() {
            Summary[] items = new Summary[desc.length];
            try {
                for (int i=0; i < desc.length; i++)
                    items[i] = new Summary(i);
            } catch (Exception e) { }
            return items;
        }

        private int _type;
        private static final String[] desc = new String[] {
            "Facility",
            "Facility, FacRegion",
            "Facility, Patient",
            "Facility, Payor",
            "Facility, Status",
            "Facility, TherRegion",
            "FacRegion",
            "FacRegion, Patient",
            "FacRegion, Payor",
            "FacRegion, Status",
            "FacRegion, TherRegion",
            "Patient",
            "Patient, Payor",
            "Patient, Status",
            "Patient, TherRegion",
            "Payor",
            "Payor, Status",
            "Payor, TherRegion",
            "Status",
            "Status, TherRegion",
            "TherRegion"
        };
    }
}
