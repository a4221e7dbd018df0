/*
 * Runs the "DMHNotices" query on the panel inherited from LOTLOCReport, filtered by patient and a
 * start and end date. runQuery() copies a given query's patient and dates into those filters
 * before searching. From a result row, open() shows the patient's chart in the reports panel and
 * view() shows one note in LOTLOCNoteDialog. Both read column 0 as the patient id, and view() also
 * reads column 1 as the note id.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.gui.MsgDlg;
import dvns.milan.data.Patient;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.editors.LOTLOCNoteDialog;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;

/**
 * The filter widgets, table, model, session and reports panel used here are all inherited from
 * LOTLOCReport.
 */
public class DMHNoteReport extends LOTLOCReport
{
    /**
     * Data entry panel.
     *
     * @param reditor the reports panel that invokes this report.
     * @param session Current session info
     * @param milanIO Used by Milan IO calls.
     */
    @SuppressWarnings("unchecked")
    public DMHNoteReport(ReportsPanel reditor, Session session, MilanIO milanIO)
    {   super(reditor, session, milanIO, getQueryType(session), 0);
        defaults();
    }

    /**
     * Returns null instead of throwing, so a failure reaches the superclass constructor as a null
     * query type.
     */
    private static Query.QueryType getQueryType(Session session)
    {   try { return new Query.QueryType(new ReportStruct(), "DMHNotices"); }
        catch(Exception ex) { return null; }
    }

    /**
     * Run a report externally by specifying the query elements..
     *
     * @param query Query object with the info to do the search
     */
    public boolean runQuery(Query query)
    {   clear();
        for(int i = 0; i < _patient.getItemCount(); i++)
            if(query.getIntParam1() == ((Patient)_patient.getItemAt(i)).getId())
                _patient.setSelectedIndex(i);
        // Each date filter is overwritten only when the query carries that date; otherwise the
        // value left by clear() stays.
        if(query.getDateParam1() != null)
            _startDate.setDateTime(query.getDateParam1());           
        if(query.getDateParam2() != null)
            _endDate.     setDateTime(query.getDateParam2());
        _query = query;
        return search();
    }

    public Query readScreen() throws Exception
    {   int patientId = _patient.getSelectedItemId();
        // The patient id is the first int parameter, and runQuery() reads it back with
        // getIntParam1(); the dates fill the first two date slots.
        return new Query(new Query.QueryType(new ReportStruct(), "DMHNotices"),
            patientId, 0, 0, 0, 0, 0, 0, 0,
            _startDate.getDateTime(), 
            _endDate.getDateTime(),
            null, null, "", "", "", "", "", _session.getTimeZones());
    }

    public void open()
    {   int[] selected = _table.getSelectedRows();
        if(selected.length == 1)
        {   int patientId = (Integer)_tableModel.getValueAt(selected[0], 0);
            try 
            {   if(!getParent().equals(_reditor))
                {   _reditor.runReport(ReportStruct.ReportType.DMHNOTE, _query);
                    _dispose.perform();
                }
                _reditor.openChart(_session.getPatient(patientId)); 
            }
            catch(Exception err) { MsgDlg.showException(this, err); }
        }
        else MsgDlg.showError(this, "Single selection required.");
    }

    public void view()
    {   int[] selected = _table.getSelectedRows();
        if(selected.length == 1)
        {   int lolocId = (Integer)_tableModel.getValueAt(selected[0], 1);
            int patientId = (Integer)_tableModel.getValueAt(selected[0], 0);
            try 
            {   Patient patient = _session.getPatient(patientId);
                LOTLOCNoteDialog.showDialog(this, _session.getChart(_milanIO, patient, false).getLOTLOCNote(lolocId)); 
            }
            catch(Exception err) { MsgDlg.showException(this, err); }
        }
        else MsgDlg.showError(this, "Single selection required.");
    }
}
