/*
 * Adds an eligibility search-type filter to the patient report it extends and runs the
 * "Eligibility" query. readScreen() gathers the inherited filters for payor, region, program,
 * therapist, facility, date, name and Milan ID, plus the new search type, into one Query. The
 * client id comes from the session's user rather than from a filter. clear() and defaults() extend
 * the inherited versions to also reset the new combo.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.milan.data.Payor;
import dvns.milan.data.Program;
import dvns.milan.data.Region;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;

import java.awt.GridBagConstraints;

import javax.swing.JComboBox;
import javax.swing.JLabel;

public class EligibilityReport extends PatientReport
{   /** Eligibility search type filter. */ private JComboBox _eligibility;
    /**
     * Report panel.
     *
     * @param reditor report panel that invokes this report
     * @param session Current session info
     * @param milanIO Used by Milan IO calls.
     */
    public EligibilityReport(ReportsPanel reditor, Session session, MilanIO milanIO)
    {   super(reditor, session, milanIO, getQueryType(session), 0, true);
        // Created after the superclass constructor has returned, so it must not be touched before
        // this point.
        _eligibility = new JComboBox(Eligibility.getTypes());
        // The label and combo take columns 2 and 3 of grid row 2 in the inherited layout.
        add(new JLabel("SearchType"),new GBC(2,2,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
        add(_eligibility,new GBC(3,2,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
        // Runs only after _eligibility exists, because the overridden clear() and defaults() set
        // its index.
        defaults();
    }

    private static Query.QueryType getQueryType(Session session)
    {   try { return new Query.QueryType(new ReportStruct(), "Eligibility"); }
        catch(Exception ex) { return null; }
    }

    /**
     * Run a report externally by specifying the query elements..
     *
     * @param query Query object with the info to do the search
     */
    public boolean runQuery(Query query)
    {   return false;
    }

    /**
     * Read in data from the fields.
     *
     * @return The query corresponding to the current fields.
     * @throws Exception if data validation fails.
     */
    protected Query readScreen() throws Exception
    {   Payor payor = (Payor)_payor.getSelectedItem();
        int payorId = payor.getId();
        int clientId = _session.getUser().getClient().getId();
        Region region = (Region)_region.getSelectedItem();
        int regionId = region.getId();
        Program program = (Program)_program.getSelectedItem();
        int programId = program.getId();
        int therapistId = _therapist.getSelectedItemId();
        int facilityId = _facility.getSelectedItemId();
        int searchType = ((Eligibility)_eligibility.getSelectedItem()).getType();
        // The int order is: 0, therapist, client, facility, payor, program, region, search type.
        // The date is the first date slot, the name is the first string and the Milan ID is the
        // fifth string.
        return new Query(new Query.QueryType(new ReportStruct(), "Eligibility"),
            0, therapistId, clientId, facilityId, payorId, programId, regionId, searchType,
            _date.getDateTime(),
            null, null, null, _name.getText(), "", "", "", _milanID.getText(),
            _session.getTimeZones());
    }

    /**
     * Reset the fields in the data entry form.
     */
    protected void clear()
    {   super.clear();
        // clear() selects the first search type, while defaults() below selects index 6.
        _eligibility.setSelectedIndex(0);
    }

    /**
     * Reset fields in the data entry form.
     */
    protected void defaults()
    {   super.defaults();
        _eligibility.setSelectedIndex(6);
    }
}
