package dvns.milan.reports;

import dvns.data.Id;
import dvns.data.Query;
import dvns.data.VBitSet;
import dvns.gui.MsgDlg;
import dvns.milan.data.Claim;
import dvns.milan.data.ClaimItem;
import dvns.milan.data.Facility;
import dvns.milan.data.Lookup;
import dvns.milan.data.Patient;
import dvns.milan.data.Region;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.editors.ClaimOp;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;
import dvns.util.HTTPComm;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Detailed list of selected claims.
 * 
 */

public class ClaimDetailedReport extends ClaimReport {

  /**
   * combo box containing the available sort orders
   */
  private JComboBox _order = 
      new JComboBox(DetailedOrder.getItems());

  /**
   * label indicating the total paid of the displayed claims
   */
  private JLabel _totalPaid;

  /**
   * label indicating the total adjust of the displayed claims
   */
  private JLabel _totalAdjust;

  /**
   * label indicating the total pending of the displayed claims
   */
  private JLabel _totalPending;

  /**
   * selection listener on the list of claims
   */
  private ListSelectionListener _lsl;

  /**
   * The Detailed Report Constructor initializes
   * the GUI.
   * @param reditor the Report Editor which spawned this
   *        report.
   * @param session the current session.
   * @param milanIO the io object for the report.
   */
  public ClaimDetailedReport(
      ReportsPanel reditor,
      Session session, 
      MilanIO milanIO) {
    super(
        reditor, 
        session,
        milanIO,
        ClaimDetailedReport.getQueryType(session), 
        0);
    add(new JLabel("Order"), 
        new GBC(0, 3, 1, 1, 0, 0, 
            GBC.WEST, GBC.BOTH));
    add(_order, 
        new GBC(1, 3, 1, 1, 0, 0, 
            GBC.WEST, GBC.BOTH));
    defaults();
  }

  private static Query.QueryType getQueryType(Session session) {
    Query.QueryType qt = null;
    try {
      // A failure building the query type yields null instead of stopping construction; the
      // session argument is not used.
      qt = new Query.QueryType(new ReportStruct(), "ClaimDetail");
    } catch(Exception ex) {
      return null;
    }
    return qt;
  }

  @Override
  protected void addButtons(JPanel panel) {
    // override abstract class, don't do anything
  }

  @Override
  protected void setResults2(List<List<Object>> table) {
    // set the total paid, adjust, and pending
    _totalPaid.setText("");
    _totalAdjust.setText("");
    _totalPending.setText("");
    // Only the first row of the results is read, with paid, adjust and pending in its first three
    // columns; an empty result leaves the labels blank.
    if(table.size() > 0) {
      _totalPaid.setText("Paid: " + table.get(0).get(0));
      _totalAdjust.setText("Adjust: " + table.get(0).get(1));
      _totalPending.setText("Pending: " + table.get(0).get(2));
    }
  }

  /**
   * adds the claim operation buttons and the totals to a
   * claim detail report. This method is called by the
   * ClaimReport parent class when the class is created, to add
   * the control buttons at the bottom of the window.
   * 
   * @param panel 
   *            the JPanel in which to add the buttons.
   */

  protected void addFooter(JPanel panel) {
    // add the view, etc. buttons
    final ArrayList<ClaimOp> ops = new ArrayList<ClaimOp>();
    ops.add(new OpenChart(new CISource()));
    for(ClaimOp co : ClaimOp.getOps(new CISource())) {
      ops.add(co);
    }
    // Open Chart comes first, then the shared claim operations in the order ClaimOp supplies them.
    JPanel bpanel = new JPanel(new GridBagLayout());
    for(ClaimOp co : ops) {
      JButton jb = new JButton(co);
      bpanel.add(jb);
    }
    panel.add(bpanel, 
        new GBC(0, 1, 1, 1, 0, 0, 
            GBC.WEST, GBC.NONE));
    // add the total paid, adjust, and pending
    _totalPaid = new JLabel("");
    _totalAdjust = new JLabel("");
    _totalPending = new JLabel("");
    JPanel npanel = new JPanel();
    npanel.add(_totalRows);
    npanel.add(_totalPaid);
    npanel.add(_totalAdjust);
    npanel.add(_totalPending);
    panel.add(npanel, 
        new GBC(0, 1, 4, 1, 0, 0, 
            GBC.EAST, GBC.NONE));
    // add a selection change listener to the jtable containing
    // the lists of claims
    _lsl = new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent arg0) {            
        try {
          for(ClaimOp jb : ops) {
            jb.setEnabled();
          }
        } catch(Exception ex) {
          ex.printStackTrace();
        }
      }
    };
    _table.getSelectionModel().addListSelectionListener(_lsl);
    _table.setColumnSelectionAllowed(false);
    _table.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        // check for a double click or mouse center click
        if(e.getClickCount() == 2 || e.getButton() == MouseEvent.BUTTON2) {
          // find the "view" action and perform it
          for(Action a : ops) {
            if(a.toString().equals("View")) {
              view(a);
            }
          }
        }
      }
    });
    // Call the listener once by hand so each operation button gets its enabled state before any
    // selection exists; the null event is never read.
    _lsl.valueChanged(null);
  }

  /**
   * run a query on a detailed claim report.
   * 
   * @param query 
   *            the query is a structured Query object
   *            containing the report parameters.
   */

  public boolean runQuery(Query query) {
    clear();
    // select the display fields matching the query parameters
    for(int i = 0; i < _patient.getItemCount(); i++) {
      if(query.getIntParam1() == 
          ((Patient)_patient.getItemAt(i)).getId()) {
        _patient.setSelectedIndex(i);
      }
    }
    for(int i = 0; i < _facility.getItemCount(); i++) {
      if(query.getIntParam4() == 
          ((Facility)_facility.getItemAt(i)).getId()) {
        _facility.setSelectedIndex(i);
      }
    }
    for(int i = 0; i < _payor.getItemCount(); i++) {
      if(query.getIntParam5() == 
          ((Id)_payor.getItemAt(i)).getId()) {
        _payor.setSelectedIndex(i);
      }
    }
    for(int i = 0; i < _status.getItemCount(); i++) {
      // The status list can hold a plain String entry ahead of the ClaimStatus items, so it is
      // skipped before the cast.
      if(_status.getItemAt(i) instanceof Claim.ClaimStatus)
        if(query.getIntParam6() == 
          ((Claim.ClaimStatus)_status.getItemAt(i)).getId()) {
          _status.setSelectedIndex(i);
        }
    }
    for(int i = 0; i < _order.getItemCount(); i++) {
      if(query.getIntParam7() == 
          ((DetailedOrder)_order.getItemAt(i)).getId()) {
        _order.setSelectedIndex(i);
      }
    }
    for(int i = 0; i < _dateType.getItemCount(); i++) {
      if(query.getIntParam8() == 
          ((Report.DateType)_dateType.getItemAt(i)).getId()) {
        _dateType.setSelectedIndex(i);
      }
    }
    for(int i = 0; i < _therRegion.getItemCount(); i++) {
      // Regions are saved as their id converted to text, so they are compared as strings here.
      if(query.getStrParam2().equals(
          ((Region)_therRegion.getItemAt(i)).getId() + "")) {
        _therRegion.setSelectedIndex(i);
      }
    }
    for(int i = 0; i < _invoice.getItemCount(); i++) {
      if(query.getStrParam3().equals(
          ((Lookup)_invoice.getItemAt(i)).getLabel())) {
        _invoice.setSelectedIndex(i);
      }
    }
    for(int i = 0; i < _facRegion.getItemCount(); i++) {
      if(query.getStrParam4().equals(
          ((Region)_facRegion.getItemAt(i)).getId() + "")) {
        _facRegion.setSelectedIndex(i);
      }
    }
    if(query.getDateParam3() != null) {
      _pStart.setDateTime(query.getDateParam3());
    }
    if(query.getDateParam4() != null) {
      _pStop.setDateTime(query.getDateParam4());
    }
    int incInt = 0;
    // leave incInt as 0 when the parameter cannot be parsed
    try {
      // A non-numeric or null include parameter leaves incInt at 0, so no claim item types are
      // included.
      incInt = new Integer(query.getStrParam1());
    } catch(Exception ex) { /* squash */ }
    // The integer is unpacked into one bit per claim item type and copied onto the include
    // controls.
    VBitSet inclVBs = new VBitSet(incInt, ClaimItem.TYPE_LABELS.length);
    inclVBs.set(_include);
    // assign the query for searching and search
    _query = query;
    // Printing stays off until the search has produced results.
    _print.setEnabled(false);
    return search();
  }

  /**
   * read the needed fields from the screen and return
   * them as Query object. The caller MUST catch the
   * exception which is thrown when a required 
   * field is missing.
   * @return the Query object containing the screen
   * fields.
   * @throws Exception
   * thrown if required fields are not set.
   */  
  protected Query readScreen() throws Exception {
    int column1 = 0;
    // A String entry in the status list means no specific status, which is stored as 0.
    if(! (_status.getSelectedItem() instanceof String))
      column1 = ((Claim.ClaimStatus)_status.getSelectedItem()).getId();
    int column2 = _patient.getSelectedItemId();
    int column3 = _facility.getSelectedItemId();
    int column4 = ((Id)_payor.getSelectedItem()).getId();
    int column5 = ((Report.DateType)_dateType.getSelectedItem()).getId();
    String column6 = new VBitSet(_include).intValue() + "";
    String column7 = "";
    // if the invoice cycle is set, use the label name
    Lookup luInv = (Lookup)_invoice.getSelectedItem();
    // An id of 0 or less is the unselected invoice cycle and leaves the parameter empty; otherwise
    // the label is saved rather than the id.
    if(luInv.getId() > 0) {
      column7 = luInv.getLabel();
    }
    String column8 = ((Region)_facRegion.getSelectedItem()).getId() + "";
    String column9 = ((Region)_therRegion.getSelectedItem()).getId() + "";
    String column10 = "";
    int column11 = ((DetailedOrder)_order.getSelectedItem()).getId();
    Query.QueryType q = new Query.QueryType(
        new ReportStruct(), 
        "ClaimDetail");
    // The constructor arguments are positional; status goes in int param 6 and order in int param
    // 7, matching what runQuery reads back.
    return new Query(
        q,
        column2, 
        _query.getIntParam2(),
        _query.getIntParam3(),
        column3,
        column4,
        column1,
        column11,
        column5,
        _query.getDateParam1(),
        _query.getDateParam2(),
        _pStart.getDateTime(),
        _pStop.getDateTime(),
        column6,
        column9,
        column7,
        column8,
        column10, 
        _session.getTimeZones());
  }

  /**
   * Clear the search parameters; causes the associated controls
   * for the current report to be reset to a blank state.
   */     

  protected void clear() {
    super.clear();
    _totalPaid.setText("");
    _totalAdjust.setText("");
    _totalPending.setText("");
    // The first order in the list is the default.
    _order.setSelectedIndex(0);
  }

  /**
   * Set the values of the controls to default.
   * Clear followed by selecting the default status.
   */    

  protected void defaults() {
    clear();
    _totalPaid.setText("");
    _totalAdjust.setText("");
    _totalPending.setText("");
    // Index 4 of the status list is the default status; changing the list contents shifts which
    // status this picks.
    _status.setSelectedIndex(4);
  }

  protected void view(Action a) {
    if(a.isEnabled()) {
      a.actionPerformed(null);
    } else {
      // View acts on a single claim, so a disabled View is reported to the user instead of
      // running.
      MsgDlg.showError(this, "Single selection required.");
    }
  }

  class OpenChart extends ClaimOp {

    OpenChart(ClaimOp.Source source) {
      super(source, true);
      putValue(NAME, "Open Chart");
    }

    @Override
    public boolean isEnabled(
        Session sess, ClaimOp.ClaimInfo ci) { 
      return true;
    }

    @Override
    public void perform() throws Exception {
      for(ClaimOp.ClaimInfo ci : _source) {
        // re-run the report in the editor when shown elsewhere
        if(! ClaimDetailedReport.this.getParent().equals(_reditor)) {
          _reditor.runReport(ReportStruct.ReportType.CLAIMDETAILED, _query);
          _dispose.perform();
        }
        _reditor.openChart(ci.getClaim().getPatient());
      }
    }

  }

  private class CISource implements ClaimOp.Source {

    @Override
    public Iterator<ClaimOp.ClaimInfo> iterator() {
      return new CIIterator();
    }

    @Override
    public Session getSession() {
      return _session;
    }

    @Override
    public ServiceIO getServiceIO() {
      return _serviceIO;
    }

    @Override
    public PrintClaim getPrintClaim(String fname, List<Claim> claims) {
      return _serviceIO.getPrintClaim(fname, claims);
    }

    @Override
    public HTTPComm getComm() throws Exception {
      return _milanIO.getComm();
    }

    @Override
    public Component getParent() {      
      return ClaimDetailedReport.this;
    }

    @Override
    public void changed() {
      try {
        _serviceIO.save(false);
        _lsl.valueChanged(null);
      } catch(Exception ex) {
        // The buttons are refreshed even when saving fails, so their state follows whatever the
        // claims now hold.
        _lsl.valueChanged(null);        
        MsgDlg.showException(ClaimDetailedReport.this, ex);
      }
    }

  }

  private class CIIterator implements Iterator<ClaimOp.ClaimInfo> {

    /**
     * The selected rows are captured once when the iterator is created, so a selection change
     * during an operation does not alter the rows already being iterated.
     */
    private int[] _rows = _table.getSelectedRows();

    private int _idx = 0;

    @Override
    public boolean hasNext() {      
      return _idx < _rows.length;
    }

    @Override
    public ClaimOp.ClaimInfo next() {
      final int row = _idx++;
      return new ClaimOp.ClaimInfo() {
        // ClaimStatus is stored in the table as a string, so
        // override here to look up the ClaimStatus object
        @Override
        public Claim.ClaimStatus getClaimStatus() {
          // Column 6 holds the status as display text, so the matching enum constant is found by
          // comparing its toString; text matching no constant throws rather than returning null.
          String st = _tableModel.getValueAt(_rows[row], 6).toString();
          for(Claim.ClaimStatus cst : Claim.ClaimStatus.values()) {
            if(cst.toString().equals(st)) {
              return cst;
            }
          }
          throw new RuntimeException("ClaimStatus " + st + " not found!");
        }
        public Claim getClaim() throws Exception {
          int cid = (Integer)_tableModel.getValueAt(_rows[row], 0);
          // The claim sequence is stored one-based in column 1, so subtract one to get the
          // zero-based sequence the Claim constructor takes; a displayed 3 becomes 2.
          int clmSeq = ((Integer)_tableModel.getValueAt(_rows[row], 1)) -1;
          return new Claim(cid, clmSeq, _session, _milanIO.getComm());
        }
        public int getClaimId() throws Exception {
          return (Integer)_tableModel.getValueAt(_rows[row], 0);
        }
        public int getClaimSeq() throws Exception {
          return ((Integer)_tableModel.getValueAt(_rows[row], 1)) -1;
        }
        public void changed(Claim claim) {
          ((List)_tableModel.getValues().get(_rows[row])).set(6, claim.getClaimStatus().toString());
          _tableModel.fireTableRowsUpdated(_rows[row], _rows[row]);
        }
      };
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException("Remove not implemented.");
    }

  }

  /**
   * internal class for mapping the order names to numbers. This
   * class *MUST* use fixed numbers for the order fields, the order
   * of the list items in the _order combo box are irrelevant except
   * for the first choice which is taken as the default.
   */

  public static class DetailedOrder {

    /**
     * The array index is the stored order id, so entries must keep their positions; inserting or
     * reordering entries changes the meaning of saved queries.
     */
    private static final String[] desc = new String[] {
        "Billed", 
        "Changed",
        "Facility", 
        "Id",
        "Patient",
        "Payor",
        "Reconciled",
        "Start",
        "Stop",
        "Status"
    };

    private int _type;

    public DetailedOrder(int type) throws Exception {
      // Only ids 0 through desc.length - 1 are accepted; with ten entries, 10 throws.
      if(type < 0 || type >= desc.length) {
        throw new Exception("Unknown Order");
      }
      _type = type;
    }

    public DetailedOrder(String type) throws Exception {
      _type = -1;
      // An unmatched name leaves _type at -1, which triggers the exception below.
      for(int i = 0; i < desc.length; i++) {
        if(type.equals(desc[i])) {
          _type = i;
        }
      }
      if(_type < 0) {
        throw new Exception("Unknown Order");
      }
    }

    public int getId() {
      return _type;
    }

    public String toString() {
      return desc[_type];
    }

    public static DetailedOrder[] getItems() {
      DetailedOrder[] orders = new DetailedOrder[desc.length];
      try {
        for(int i = 0; i < desc.length; i++) {
          orders[i] = new DetailedOrder(i);
        }
      } catch(Exception ex) { /* ignore */ }
      return orders;
    }

  }

}
