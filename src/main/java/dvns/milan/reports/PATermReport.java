/*
 * Lists PATermination records by patient, type, status and date range on the shared LOTLOCReport
 * screen. readScreen builds a PATermination query with the patient, status and type ids as its
 * first three integer parameters. runQuery selects the matching widgets from a saved query and
 * searches again. View opens the selected record in PATermDialog, and Open Chart opens the row's
 * patient chart, first rerunning the report in the reports panel when this panel lives elsewhere.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.gui.MsgDlg;
import dvns.milan.data.Chart;
import dvns.milan.data.PATermination;
import dvns.milan.data.Patient;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.editors.PATermDialog;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;

import java.awt.GridBagConstraints;

import javax.swing.JComboBox;
import javax.swing.JLabel;

public class PATermReport extends LOTLOCReport {

   private JComboBox _status, _type;

   public PATermReport(ReportsPanel reditor, Session session, MilanIO milanIO) {

      // Offset 1 puts the shared buttons on row 5, below the single filter row added here; type
      // takes columns 0 and 1 of that row and status columns 4 and 5, leaving columns 2 and 3
      // empty.
      super(reditor, session, milanIO, getQueryType(session), 1);
      _type = new JComboBox(PATermination.PATermType.values());
      _status = new JComboBox(PATermination.PATermStatus.values());
      this.add(new JLabel("Type"), new GBC(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
      this.add(_type, new GBC(1, 1, 1, 1, .5, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
      this.add(new JLabel("Status"), new GBC(4, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
      this.add(_status, new GBC(5, 1, 1, 1, .5, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
      defaults();
   }

   /**
    * Any exception while building the query type is swallowed, and null is handed to the
    * superclass constructor.
    */
   private static Query.QueryType getQueryType(Session session) {

      Query.QueryType queryType = null;
      try {

         queryType = new Query.QueryType(new ReportStruct(), "PATermination");
      }
      catch (Exception e) { }
      return queryType;
   }

   /**
    * Parameter order mirrors readScreen: the second integer is the status id and the third the
    * type id, which differs from the order the widgets appear on screen.
    */
   public boolean runQuery(Query query) {

      clear();

      for (int i = 0; i < _patient.getItemCount(); i++) {
         if (query.getIntParam1() == ((Patient)_patient.getItemAt(i)).getId()) {
            _patient.setSelectedIndex(i);
         }
      }
      for (int i = 0; i < _status.getItemCount(); i++) {
         if (query.getIntParam2() == ((PATermination.PATermStatus)_status.getItemAt(i)).getId()) {
            _status.setSelectedIndex(i);
         }
      }
      for (int i = 0; i < _type.getItemCount(); i++) {
         if (query.getIntParam3() == ((PATermination.PATermType)_type.getItemAt(i)).getId()) {
            _type.setSelectedIndex(i);
         }
      }
      if (query.getDateParam1() != null) _startDate.setDateTime(query.getDateParam1());
      if (query.getDateParam2() != null) _endDate.setDateTime(query.getDateParam2());

      // search calls readScreen and replaces this query, so the widget values set above decide
      // what is sent.
      _query = query;
      return search();
   }

   public void defaults() {

      super.defaults();
      // Selects the second status value and the first type; these indexes follow the declaration
      // order of the two enums.
      _status.setSelectedIndex(1);
      _type.setSelectedIndex(0);
   }

   public void clear() {

      super.clear();
      _status.setSelectedIndex(0);
      _type.setSelectedIndex(0);
   }

   public Query readScreen() throws Exception {

      int patientId = _patient.getSelectedItemId();
      int status = ((PATermination.PATermStatus)_status.getSelectedItem()).getId();
      int type = ((PATermination.PATermType)_type.getSelectedItem()).getId();

      return new Query(
         new Query.QueryType(new ReportStruct(), "PATermination"),
         patientId, status, type, 0, 0, 0, 0, 0, _startDate.getDateTime(), _endDate.getDateTime(),
         null, null, "", "", "", "", "", _session.getTimeZones());
   }

   public void open() {

      int patId;

      int[] rows = _table.getSelectedRows();
      if (rows.length == 1) {

         // Column 0 of a result row holds the patient id, as view reads it too.
         patId = (Integer)_tableModel.getValueAt(rows[0], 0);
         try {

            // When this panel is not placed directly in the reports panel, the report is rerun
            // there with the current query and this panel is closed through the Cancel callback
            // before the chart opens.
            if (!getParent().equals(_reditor)) {

               _reditor.runReport(ReportStruct.ReportType.PATERM, _query);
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

      int pid;
      int patId;
      Patient patient;

      int[] rows = _table.getSelectedRows();
      if (rows.length == 1) {

         // Column 1 holds the PATermination id that chart.getPAT looks up.
         pid = (Integer)_tableModel.getValueAt(rows[0], 1);
         patId = (Integer)_tableModel.getValueAt(rows[0], 0);
         try {

            patient = _session.getPatient(patId);
            Chart chart = _session.getChart(_milanIO, patient, false);
            PATermDialog.showDialog(this, _milanIO, _session, patient,  chart.getPAT(pid));
         }
         catch (Exception e) {

            MsgDlg.showException(this, e);
         }
      }
      else {

         MsgDlg.showError(this, "Single selection required.");
      }
   }
}
