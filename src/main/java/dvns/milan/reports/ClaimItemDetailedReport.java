/*
 * Builds a claim-item detail report screen on top of ClaimItemReport, adding invoice, payor and
 * claim-item-type filters to the inherited ones. runQuery copies a saved Query's parameters back
 * into the filter controls and then calls search. readScreen does the reverse: it packs the
 * controls into a new "ClaimItemDetail" query and carries the fields no control edits over from
 * the last query held in _query. addFooter builds action buttons that share one list of
 * ClaimItemOp objects; each reads the selected table rows through CISource and CIIterator, and
 * every selection change re-evaluates which are enabled. setResults2 fills the totals labels, and
 * results opens a "ClaimItemResult" report built from the same parameters.
 */
package dvns.milan.reports;

import dvns.data.Id;
import dvns.data.Query;
import dvns.data.VBitSet;
import dvns.gui.MsgDlg;
import dvns.milan.data.Claim;
import dvns.milan.data.ClaimItem;
import dvns.milan.data.Code;
import dvns.milan.data.Facility;
import dvns.milan.data.Lookup;
import dvns.milan.data.Patient;
import dvns.milan.data.Payor;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Service;
import dvns.milan.data.ServiceSequence;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.editors.ClaimDialog;
import dvns.milan.editors.ClaimItemOp;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;
import dvns.util.HTTPComm;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ClaimItemDetailedReport extends ClaimItemReport
{
  /**
   * Invoice filter; its " *ANY*" lookup has id 0, which readScreen turns into an empty invoice id.
   */
  private JComboBox  _invoice;
  /**
   * Payor filter; Payor.getBogus() sits at index 0, which clear selects.
   */
  private JComboBox  _payor;
  private JLabel     _units;
  private JLabel     _paid;
  private JLabel     _pending;
  private JLabel     _adjust;
  private ListSelectionListener _lsl;
  /**
   * One check box per ClaimItem.TYPE_LABELS entry; together they convert to and from an integer
   * bit set kept as the query's first string parameter.
   */
  private JCheckBox []_include = new JCheckBox[ClaimItem.TYPE_LABELS.length];

  public ClaimItemDetailedReport( ReportsPanel reditor, Session session,
      MilanIO milanIO)
  {
    // The query type comes from getQueryType, built from a fresh ReportStruct and the
    // "ClaimItemDetail" name.
    super( reditor, session, milanIO, getQueryType(session), 1);

    List<Lookup> invoices
      = new ArrayList<Lookup>(_session.getInvoices().size());

    // If building the *ANY* lookup throws, the failure is ignored and the list holds only the
    // session's invoices.
    try {
      invoices.add( new Lookup( new Lookup.LookupType("Invoice"), 0, " *ANY*", false));
    } catch ( Exception e) {
    } 

    invoices.addAll( _session.getInvoices());
    // The whole list, the *ANY* entry included, is ordered by Lookup's own ordering.
    Collections.sort( invoices);

    _invoice = new JComboBox( invoices.toArray());

    List<Payor> payors = new ArrayList<Payor>();
    // The bogus payor stays first, as only the payors after it are sorted.
    payors.add( Payor.getBogus());
    payors.addAll( session.getPayors());
    // Sorting the subList view reorders payors itself, comparing toString text without regard to
    // case.
    Collections.sort( payors.subList( 1, payors.size()), new OrderByToStringIgnoreCase());
    _payor = new JComboBox( payors.toArray());

    JPanel p = new JPanel();
    p.setLayout( new GridBagLayout());

    int len = ClaimItem.TYPE_LABELS.length;

    // The type check boxes sit in a single row of p, one grid column per label.
    for ( int i = 0; i < len; ++i) {
      _include[i] = new JCheckBox( ClaimItem.TYPE_LABELS[i]);
      p.add( _include[i], new GBC( i, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
    }

    // These filters go on grid row 3 of this panel, in six columns: label and control for invoice,
    // type check boxes and payor.
    int gbcy = 3;

    add( new JLabel( "Invoice"),   new GBC(0,gbcy,1,1,0,0,GBC.WEST,GBC.HORIZONTAL));
    add( _invoice,                 new GBC(1,gbcy,1,1,1,0,GBC.WEST,GBC.HORIZONTAL));
    add( new JLabel( "Include"),   new GBC(2,gbcy,1,1,0,0,GBC.WEST,GBC.HORIZONTAL));
    add( p,                        new GBC(3,gbcy,1,1,1,0,GBC.WEST,GBC.HORIZONTAL));
    add( new JLabel( "Payor"),     new GBC(4,gbcy,1,1,0,0,GBC.WEST,GBC.HORIZONTAL));
    add( _payor,                   new GBC(5,gbcy,1,1,1,0,GBC.WEST,GBC.HORIZONTAL));

    // defaults clears every filter, then selects status index 6.
    defaults();
  }

  /**
   * Returns null when the QueryType constructor throws, and that null goes on to the superclass
   * constructor.
   */
  private static Query.QueryType getQueryType( Session session) {
    try {
      return new Query.QueryType( new ReportStruct(), "ClaimItemDetail");
    } catch ( Exception e) {
    }
    return null;
  }

  /**
   * Only the results button is placed, at column 5 of the given panel.
   */
  protected void addButtons( JPanel p) {
    p.add( _results, new GBC( 5, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
  }

  protected void addFooter( JPanel p) {
    // ops is shared by the buttons, the selection listener and the mouse listener; its order is
    // Open Chart, View Claim, then the entries from ClaimItemOp.getOps.
    final ArrayList<ClaimItemOp> ops = new ArrayList<ClaimItemOp>();
    ops.add( new OpenChart( new CISource()));
    ops.add( new ViewClaim( new CISource()));

    // Each op gets its own CISource, but all of them read the same table selection.
    for ( ClaimItemOp op : ClaimItemOp.getOps( new CISource())) {
      ops.add( op);
    }

    JPanel p2 = new JPanel( new GridBagLayout());

    for ( ClaimItemOp op : ops) {
      p2.add( new JButton( op));
    }

    p.add( p2, new GBC( 0, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE));

    _units  = new JLabel( "");
    _paid   = new JLabel( "");
    _adjust  = new JLabel( "");
    _pending = new JLabel( "");

    JPanel p3 = new JPanel();
    p3.add( _totalRows);
    p3.add( _units);
    p3.add( _paid);
    p3.add( _adjust);
    p3.add( _pending);

    p.add( p3, new GBC( 0, 2, 4, 1, 0, 0, GBC.EAST, GBC.NONE));

    // On each selection change every op recomputes its enabled state; exceptions are printed, not
    // passed on to Swing.
    _lsl = new ListSelectionListener() {
      public void valueChanged( ListSelectionEvent e) {
        try {
          for ( ClaimItemOp op : ops) {
            op.setEnabled();
          }
        } catch ( Exception ex) {
          ex.printStackTrace();
        }
      }
    };

    _table.getSelectionModel().addListSelectionListener( _lsl);
    _table.setColumnSelectionAllowed( false);

    _table.addMouseListener( new MouseAdapter() {
      public void mouseClicked( MouseEvent e) {
        // A double-click or a middle-button click runs each op whose toString equals "View Item"
        // through view, which shows an error unless that op is enabled.
        if ( e.getClickCount() == 2
            || e.getButton() == MouseEvent.BUTTON2) {
          for ( ClaimItemOp op : ops) {
            if ( op.toString().equals("View Item")) {
              view( op);
            }
          }
        }
      }
    });

    // Called once with null so the buttons start out matching the empty selection; the listener
    // never reads its event.
    _lsl.valueChanged( null);
  }

  public boolean runQuery( Query q) {
    clear();
    int i;

    // For each combo, the last item whose id equals the query parameter becomes selected; with no
    // match the combo keeps the selection left by clear.
    for ( i = 0; i < _patient.getItemCount(); ++i) {
     if ( q.getIntParam1() == ((Patient)_patient.getItemAt(i)).getId())
        _patient.setSelectedIndex(i);
    }

    for ( i = 0; i < _therapist.getItemCount(); ++i) {
      if ( q.getIntParam2() == ((Therapist)_therapist.getItemAt(i)).getId())
        _therapist.setSelectedIndex(i);
    }

    for ( i = 0; i < _activity.getItemCount(); ++i) {
      if ( q.getIntParam3() == ((Code)_activity.getItemAt(i)).getId())
        _activity.setSelectedIndex(i);
    }

    for ( i = 0; i < _facility.getItemCount(); ++i) {
      if ( q.getIntParam4() == ((Facility)_facility.getItemAt(i)).getId())
        _facility.setSelectedIndex(i);
    }

    for ( i = 0; i < _payor.getItemCount(); ++i) {
      if ( q.getIntParam5() == ((Id)_payor.getItemAt(i)).getId())
        _payor.setSelectedIndex(i);
    }

    // Items that are not a ClaimStatus, such as the String entry readScreen maps to status 0, are
    // skipped.
    for ( i = 0; i < _status.getItemCount(); ++i) {
      if ( _status.getItemAt(i) instanceof Claim.ClaimStatus
          && q.getIntParam6() == ((Claim.ClaimStatus)_status.getItemAt(i)).getId())
        _status.setSelectedIndex(i);
    }

    for ( i = 0; i < _dateType.getItemCount(); ++i) {
      if ( q.getIntParam8() == ((Report.DateType)_dateType.getItemAt(i)).getId())
	      _dateType.setSelectedIndex(i);
    }

    // Invoices are matched on label, because readScreen stores the invoice label rather than its
    // id.
    for ( i = 0; i < _invoice.getItemCount(); ++i) {
      if ( q.getStrParam3().equals(((Lookup)_invoice.getItemAt(i)).getLabel()))
	      _invoice.setSelectedIndex(i);
    }

    int v;   
    
    // A missing or non-numeric first string parameter gives 0, which leaves every type check box
    // unchecked.
    try {
      v = Integer.valueOf( q.getStrParam1()).intValue();
    } catch ( Exception e) {
      v = 0;
    }

    new VBitSet( v, ClaimItem.TYPE_LABELS.length).set( _include);

    // A null date leaves the matching picker as it was.
    if ( q.getDateParam3() != null) {
      _pStart.setDateTime( q.getDateParam3());
    }

    if ( q.getDateParam4() != null) {
      _pStop.setDateTime( q.getDateParam4());
    }

    // _query must be set before search and before readScreen, which copies several of its fields;
    // print and results start disabled for the new query.
    _query = q;
    _print.setEnabled( false);
    _results.setEnabled( false);
    
    return search();
  }

  /**
   * Expects every combo to have a selection and _query to have been set by runQuery, since each
   * selected item and _query are dereferenced directly.
   */
  public Query readScreen() throws Exception {
    int activityID = 0; 
    int patientID  = 0;
    int facilityID = 0; 
    int therapistID= 0;
    int payorID    = 0;
    int dateType   = 0;    // _dateType
    int status     = 0;
    int type       = 0;
    String invoiceId = "";
    
    activityID = ((Code)(_activity.getSelectedItem())).getId(); 
    patientID  = _patient.getSelectedItemId();
    facilityID = _facility.getSelectedItemId(); 
    therapistID= _therapist.getSelectedItemId();
    payorID    = ((Id)(_payor.getSelectedItem())).getId();
    dateType = ((Report.DateType)(_dateType.getSelectedItem())).getId();
    // A String entry in the status combo means no status filter and is sent as 0.
    status = (_status.getSelectedItem() instanceof String) ? 0 :
	      ((Claim.ClaimStatus)(_status.getSelectedItem())).getId();
    // The type check boxes become one integer and then its decimal text, the form runQuery parses
    // back.
    type = new VBitSet(_include).intValue();
    String types = "" + type;

    Lookup i = ((Lookup)(_invoice.getSelectedItem()));
     
    // Only an invoice with a positive id sends its label; the *ANY* entry, with id 0, leaves the
    // invoice parameter empty.
    if ( i.getId() > 0) {
      invoiceId = i.getLabel();
    }

    Query.QueryType qt = new Query.QueryType( new ReportStruct(), "ClaimItemDetail");

    // Int parameter 7, the first two dates and string parameters 2, 4 and 5 come unchanged from
    // _query, since no control on this screen edits them.
    return new Query( qt, patientID, therapistID,
        activityID, facilityID, payorID, status, _query.getIntParam7(), dateType,
        _query.getDateParam1(), _query.getDateParam2(), _pStart.getDateTime(), 
        _pStop.getDateTime(), types, _query.getStrParam2(), invoiceId,
        _query.getStrParam4(), _query.getStrParam5(), _session.getTimeZones());
  }
	  
  /**
   * After the superclass reset, totals are blanked, payor and invoice go back to index 0 and all
   * type boxes are unchecked.
   */
  public void clear() {
    super.clear();
    _paid.setText( "");
    _adjust.setText( "");
    _units.setText( "");
    _pending.setText( "");

    if ( _payor.getItemCount() > 0) {
      _payor.setSelectedIndex(0);
    }

    if ( _invoice.getItemCount() > 0) {
      _invoice.setSelectedIndex(0);
    }

    new VBitSet( 0, ClaimItem.TYPE_LABELS.length).set( _include);
  }
 
  public void defaults() {
    clear();
    // Status index 6 must exist, or JComboBox throws IllegalArgumentException.
    _status.setSelectedIndex(6);
  }

  /**
   * Reads only the first result row, its first four columns being units, paid, adjust and pending;
   * empty results leave all four labels blank.
   */
  protected void setResults2( List<List<Object>> results) {
    _paid.setText( "");
    _adjust.setText( "");
    _units.setText( "");
    _pending.setText( "");

    if ( results.size() > 0) {
      _units.setText( "Units: " + results.get(0).get(0));
      _paid.setText( "Paid: " + results.get(0).get(1));
      _adjust.setText( "Adjust: " + results.get(0).get(2));
      _pending.setText( "Pending: " + results.get(0).get(3));
    }
  }

  class OpenChart extends ClaimItemOp {
    OpenChart( Source source) {
      super( source, true);
      putValue( Action.NAME, "Open Chart");
    }

    /**
     * Enabled for every item, so the button's state does not depend on claim status.
     */
    public boolean isEnabled( Session session, ClaimItemInfo claimItemInfo) {
      return true;
    }

    /**
     * For each selected item: if this report's parent is not _reditor, it reruns the same query as
     * a CIDETAILED report in the editor and disposes this one, then opens the item's patient
     * chart.
     */
    public void perform() throws Exception {
      for ( ClaimItemInfo info: _source) {
        if ( !ClaimItemDetailedReport.this.getParent().equals( ClaimItemDetailedReport.this._reditor)) {
          ClaimItemDetailedReport.this._reditor.runReport( ReportStruct.ReportType.CIDETAILED,
              ClaimItemDetailedReport.this._query);
          
          ClaimItemDetailedReport.this._dispose.perform();
        } 

        ClaimItemDetailedReport.this._reditor.openChart( info.getClaimItem().getPatient());
      }
    }
  }

  class ViewClaim extends ClaimItemOp {
    ViewClaim( Source source) {
      super( source, true);
      putValue( Action.NAME, "View Claim");
    }

    protected boolean isEnabled( Session session, ClaimItemInfo claimItemInfo) {
      return true;
    }

    public void perform() throws Exception {
      // Opens one ClaimDialog per selected row in turn, building each Claim from the item's claim
      // and claim sequence, then calls changed once for all of them.
      for ( ClaimItemInfo info: _source) {
        ClaimDialog.show( this._source.getParent(), this._source.getSession(),
          this._source.getServiceIO(), new Claim( info.getClaimItem().getClaim(),
          info.getClaimItem().getClaimSeq(), this._source.getSession(),
          this._source.getComm()));
      }

      this._source.changed();
    }
  }

  /**
   * Adapts this report to ClaimItemOp.Source; each iterator call starts a fresh CIIterator over
   * the current selection.
   */
  private class CISource implements ClaimItemOp.Source {
    public Iterator<ClaimItemOp.ClaimItemInfo> iterator() {
      return new CIIterator();
    }

    public Session getSession() {
      return ClaimItemDetailedReport.this._session;
    }

    public ServiceIO getServiceIO() {
      return ClaimItemDetailedReport.this._serviceIO;
    }

    public HTTPComm getComm() throws Exception {
      return ClaimItemDetailedReport.this._milanIO.getComm();
    }

    public Component getParent() {
      return ClaimItemDetailedReport.this;
    }

    /**
     * Saves through _serviceIO.save(false) and re-evaluates the buttons; on failure the buttons
     * are still refreshed before the error is shown.
     */
    public void changed() {
      try {
        ClaimItemDetailedReport.this._serviceIO.save( false);
        ClaimItemDetailedReport.this._lsl.valueChanged( null);
      } catch ( Exception ex) {
        ClaimItemDetailedReport.this._lsl.valueChanged( null);
        MsgDlg.showException( ClaimItemDetailedReport.this, ex);
      }
    }
  }

  private class CIIterator implements Iterator<ClaimItemOp.ClaimItemInfo> {
    /**
     * The selected rows are captured when the iterator is made, so later selection changes do not
     * affect it.
     */
    private int[] _rows = ClaimItemDetailedReport.this._table.getSelectedRows();
    private int _idx = 0;

    public boolean hasNext() {
      return _idx < _rows.length;
    }

    public ClaimItemOp.ClaimItemInfo next() {
      // Each info keeps its own row index i, so its methods keep reading that row after the
      // iterator moves on.
      final int i = _idx++;

      return new ClaimItemOp.ClaimItemInfo(){
        public int getClaimItemID() {
          // Column 0 holds the claim item id as an Integer.
          return (Integer)_tableModel.getValueAt( _rows[i], 0);
        }

        public Claim.ClaimStatus getClaimStatus() {
          // Column 8 holds status text, matched against each ClaimStatus toString; text with no
          // match throws a RuntimeException.
          String s = _tableModel.getValueAt(_rows[i],8).toString();
          
          for (Claim.ClaimStatus status : Claim.ClaimStatus.values()) {
            if ( status.toString().equals(s)) {
              return status;
            }
          }
          
          throw new RuntimeException( "ClaimStatus " + s + " not found!");
        }

        public ClaimItem getClaimItem() throws Exception {
          int id = (Integer)_tableModel.getValueAt(_rows[i],0);
          // Each call loads a new ClaimItem through a fresh comm from _milanIO.
          return new ClaimItem(id, _session, _milanIO.getComm());
        }

        public void rebilled( ClaimItem claimItem) throws Exception {
          // For each service on the item, with its id at element 1, a current sequence in BILLED
          // goes back to APPROVED; services that fail to load are skipped.
          for ( List<Object> elements: claimItem.getServices()) {
            int serviceID = (Integer)elements.get(1);
            Service service = _serviceIO.loadService( claimItem.getPatient(), serviceID);

            if ( service != null) {
              ServiceSequence sequence = service.getCurrent();

              if ( sequence.getStatus() == ServiceSequence.Status.BILLED) {
                sequence.setStatus( ServiceSequence.Status.APPROVED);
              }
            }
          }
        }


        public void changed( ClaimItem claimItem) {
          // Writes the new status text into column 8 of the backing list, then fires an update for
          // that row only so the table repaints it.
          _tableModel.getValues().get( _rows[i]).set(
            8, claimItem.getClaimStatus().toString());

          _tableModel.fireTableRowsUpdated( _rows[i], _rows[i]);
        }
      };
    }


    public void remove() {
      throw new UnsupportedOperationException( "Remove not implemented.");
    }
  }

  /**
   * Runs the action with a null event only when it is enabled; otherwise shows "Single selection
   * required."
   */
  private void view( Action action) {
    if ( action.isEnabled()) {
      action.actionPerformed(null);
    } else {
      MsgDlg.showError( this, "Single selection required.");
    }
  }

  protected void results() {
    try {
      // Copies the current query into a "ClaimItemResult" query with int parameter 7 forced to 0,
      // and runs it as a CLAIMITEMRESULT report; failures are printed and shown.
      Query.QueryType qt = new Query.QueryType( new ReportStruct(), "ClaimItemResult");

      Query q = new Query( qt, _query.getIntParam1(), _query.getIntParam2(),
          _query.getIntParam3(), _query.getIntParam4(), _query.getIntParam5(), 
          _query.getIntParam6(), 0, _query.getIntParam8(), _query.getDateParam1(), 
          _query.getDateParam2(), _query.getDateParam3(), _query.getDateParam4(), 
          _query.getStrParam1(), _query.getStrParam2(), _query.getStrParam3(), 
          _query.getStrParam4(), _query.getStrParam5(), _session.getTimeZones());

      _reditor.runReport( ReportStruct.ReportType.CLAIMITEMRESULT, q);

    } catch ( Exception ex) {
      ex.printStackTrace();
      MsgDlg.showException( this, ex);
    }
  }

  /**
   * A sort choice identified by its index into desc, so id and label map one to one; for example
   * "Patient" is id 4.
   */
  public static class DetailedOrder {
    private static final String []desc = { "Billed", "Changed", "Facility", "Id", "Patient",
      "Payor", "Performed", "Reconciled", "Service", "Status", "Therapist"};
    private int _type;

    public DetailedOrder( int type) throws Exception {
      // Accepts 0 through 10; any other value throws.
      if ( type >= 0 && type < desc.length) {
        _type = type;
        return;
      }

      throw new Exception( "Unknown Order");
    }

    public DetailedOrder( String s) throws Exception {
      _type = -1;

      // The match is exact and case-sensitive, so "patient" throws; labels are distinct, so at
      // most one index matches.
      for ( int i = 0; i < desc.length; ++i) {
        if ( s.equals( desc[i])) {
          _type = i;
        }
      }

      if ( _type < 0) {
        throw new Exception( "Unknown Order");
      }
    }

    public int getId() {
      return _type;
    }

    public String toString() {
      return desc[_type];
    }

    /**
     * One entry per label in index order; the catch cannot fire, because every index the loop
     * passes is in range.
     */
    static public DetailedOrder[] getItems() {
      DetailedOrder[] orders = new DetailedOrder[desc.length];

      try {
        for ( int i = 0; i < desc.length; ++i) {
          orders[i] = new DetailedOrder(i);
        }
      } catch ( Exception e) {
      }

      return orders;
    }
  }
}
