/*
 * Lists LetterOfTerm records by patient, therapist, payor, status, date range and a set of reason
 * checkboxes on the shared LOTLOCReport screen. readScreen builds a LetterOfTerm query whose
 * integer parameters carry the patient, therapist, payor and status ids in that order. Its first
 * string parameter carries the ticked reasons packed into one integer. runQuery reverses that
 * mapping to restore a saved query and then searches. View opens the selected row in LOTDialog,
 * and Open Chart opens the row's patient chart through the reports panel.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.data.VBitSet;
import dvns.gui.LinkBox;
import dvns.gui.MsgDlg;
import dvns.milan.data.Chart;
import dvns.milan.data.LetterOfTerm;
import dvns.milan.data.Patient;
import dvns.milan.data.Payor;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.editors.LOTDialog;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class LOTReport extends LOTLOCReport {

   protected JComboBox _payor, _status;
   protected LinkBox _therapist;
   protected List<Payor> _payors;
   protected List<Therapist> _therapists;
   /**
    * The order of this array fixes each reason's place on screen and in the integer that
    * readScreen stores, so reordering or inserting entries changes what saved queries select.
    */
   private String[] REASONS = { "Poor location/hours", "Service quality concerns", "Poor staff relationship",
                                "Unaware of other agency", "Provider lacked services", "Moved/new provider closer",
                                "Declined to respond", "Other" };

   private JCheckBox[] _reasons = new JCheckBox[REASONS.length];

   /**
    * Each loop selects the entry whose id equals the matching query parameter; if several match
    * the last one wins, and if none match the index 0 set by clear stays.
    */
   public boolean runQuery(Query query) {

      clear();

      for (int i = 0; i < _patient.getItemCount(); i++) {
         if (query.getIntParam1() == ((Patient)_patient.getItemAt(i)).getId()) {
            _patient.setSelectedIndex(i);
         }
      }
      for (int i = 0; i < _therapist.getItemCount(); i++) {
         if (query.getIntParam2() == ((Therapist)_therapist.getItemAt(i)).getId()) {
            _therapist.setSelectedIndex(i);
         }
      }
      for (int i = 0; i < _payor.getItemCount(); i++) {
         if (query.getIntParam3() == ((Payor)_payor.getItemAt(i)).getId()) {
            _payor.setSelectedIndex(i);
         }
      }
      for (int i = 0; i < _status.getItemCount(); i++) {
         if (query.getIntParam4() == ((LetterOfTerm.LOTStatus)_status.getItemAt(i)).getId()) {
            _status.setSelectedIndex(i);
         }
      }
      // A missing or non-numeric reasons string leaves irsn at 0, which unticks every reason box
      // just as clear does.
      int irsn = 0;
      try {
         irsn = (new Integer(query.getStrParam1()));
      }
      catch (Exception e) { }
      VBitSet bs = new VBitSet(irsn, REASONS.length);
      bs.set(_reasons);
      // Null dates keep the empty values left by clear.
      if (query.getDateParam1() != null) _startDate.setDateTime(query.getDateParam1());
      if (query.getDateParam2() != null) _endDate.setDateTime(query.getDateParam2());

      // search calls readScreen and replaces _query again, so the widget values set above decide
      // what is actually sent.
      _query = query;
      return search();
   }

   public Query readScreen() throws Exception {

      int patientId = _patient.getSelectedItemId();
      // The placeholder entries sit first in the therapist and payor lists, so leaving one
      // selected sends the placeholder's id.
      int therapistId = ((Therapist)_therapist.getSelectedItem()).getId();
      int payorId = ((Payor)_payor.getSelectedItem()).getId();
      int status = ((LetterOfTerm.LOTStatus)_status.getSelectedItem()).getId();

      VBitSet rsns = new VBitSet(_reasons);
      // The packed reasons travel as a decimal string, the form runQuery parses back with new
      // Integer.
      String irsn = rsns.intValue() + "";

      return new Query(new Query.QueryType(new ReportStruct(), "LetterOfTerm"),
              patientId, therapistId, payorId, status, 0, 0, 0, 0, _startDate.getDateTime(), _endDate.getDateTime(),
              null, null, irsn, "", "", "", "", _session.getTimeZones());
   }

   public LOTReport(ReportsPanel reditor, Session session, MilanIO milanIO) {

      // Passes 2 because this class adds two filter rows: payor, therapist and status on row 1,
      // and the reasons on row 2.
      super(reditor, session, milanIO, getQueryType(session), 2);

      _therapists = new ArrayList<Therapist>();
      _therapists.add(Therapist.getBogus());
      _therapists.addAll(_session.getTherapists());

      _payors = new ArrayList<Payor>();
      _payors.add(Payor.getBogus());
      for (Payor p : _session.getPayors()) {
         // Only payors whose bill type id is 1000 or more are offered; the placeholder from
         // Payor.getBogus stays first at index 0.
         if (p.getBillType() != null && p.getBillType().getId() >= 1000) {
            _payors.add(p);
         }
      }

      _payor = new JComboBox(_payors.toArray());
      _status = new JComboBox(LetterOfTerm.LOTStatus.values());
      _therapist = new LinkBox<Therapist>(_therapists, true);

      this.add(new JLabel("Payor"), new GBC(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
      this.add(_payor, new GBC(1, 1, 1, 1, .5, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
      this.add(new JLabel("Therapist"), new GBC(2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
      this.add(_therapist, new GBC(3, 1, 1, 1, .5, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
      this.add(new JLabel("Status"), new GBC(4, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
      this.add(_status, new GBC(5, 1, 1, 1, .5, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

      JPanel p = new JPanel();
      p.setLayout(new GridBagLayout());
      int len = REASONS.length;
      for (int i = 0; i < len; i++) {
         _reasons[i] = new JCheckBox(REASONS[i]);
         // Four boxes per row: index i goes to column i % 4 and row i / 4, so the eighth reason (i
         // = 7) lands in column 3 of row 1.
         p.add(_reasons[i], new GBC(i % 4, 0 + i / 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      }
      this.add(new JLabel("Reasons"), new GBC(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
      this.add(p, new GBC(1, 2, 5, 1, .5, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
      // defaults runs last because, through clear, it resets widgets created above, including
      // _payor and _reasons.
      defaults();
   }

   /**
    * Any exception while building the query type is swallowed, and null is handed to the
    * superclass constructor.
    */
   private static Query.QueryType getQueryType(Session session) {

      Query.QueryType queryType = null;
      try {

         queryType = new Query.QueryType(new ReportStruct(), "LetterOfTerm");
      }
      catch (Exception e) { }
      return queryType;
   }

   public void open() {

      int patId;

      int[] rows = _table.getSelectedRows();
      if (rows.length == 1) {

         // Column 0 of a result row holds the patient id and column 1 the LetterOfTerm id, as view
         // reads them too.
         patId = (Integer)_tableModel.getValueAt(rows[0], 0);
         try {

            // When this panel is not placed directly in the reports panel, the report is rerun
            // there with the current query and this panel is closed through the Cancel callback
            // before the chart opens.
            if (!getParent().equals(_reditor)) {

               _reditor.runReport(ReportStruct.ReportType.LOT, _query);
               _dispose.perform();
            }
            _reditor.openChart(_session.getPatient(patId));
         }
         catch (Exception e) {

            MsgDlg.showException(this,e);
         }
      }
      else {

         MsgDlg.showError(this, "Single selection required.");
      }
   }

   public void view() {

      int lotId, patId;
      Patient patient;

      int[] rows = _table.getSelectedRows();
      if (rows.length == 1) {

         lotId = (Integer)_tableModel.getValueAt(rows[0], 1);
         patId = (Integer)_tableModel.getValueAt(rows[0], 0);
         try {

            patient = _session.getPatient(patId);
            Chart chart = _session.getChart(_milanIO, patient, false);
            // The selected letter is looked up by id in the patient's chart from the session
            // before the dialog opens.
            LOTDialog.showDialog(this, _milanIO, _session, patient, chart.getLOT(lotId));
         }
         catch (Exception e) {

            MsgDlg.showException(this, e);
         }
      }
      else {

         MsgDlg.showError(this, "Single selection required.");
      }
   }

   protected void clear() {

      super.clear();
      _payor.setSelectedIndex(0);
      _therapist.setSelectedIndex(0);
      _status.setSelectedIndex(0);
      // A zero value over REASONS.length bits unticks every reason box.
      VBitSet bs = new VBitSet(0, REASONS.length);
      bs.set(_reasons);
   }

   protected void defaults() {

      super.defaults();
      // Default selection indexes depend on the order of LOTStatus values and on the payor list.
      // Index 1 is the first real payor after the placeholder, and a list with no qualifying
      // payors keeps the placeholder selected.
      _status.setSelectedIndex(3);
      if (_payor.getItemCount() > 1) _payor.setSelectedIndex(1);
      _therapist.setSelectedIndex(0);
   }
}
