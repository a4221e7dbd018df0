/*
 * A report panel on ServiceReport that runs the fixed "NoteDoubleBill" query over a date range and
 * shows a minutes total from the second result set. It uses the inherited patient, therapist,
 * activity, facility, status and date type filters. runQuery copies a saved Query onto them and
 * searches; readScreen validates the range and packs the filters back into a Query. Program and
 * order are always sent as 0. All five string params and date params 1 and 2 pass through from
 * _query unchanged.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.milan.data.Facility;
import dvns.milan.data.Lookup;
import dvns.milan.data.Patient;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.ServiceSequence;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;

public class ServiceDoubleBillReport extends ServiceReport
{
    private JLabel _totalMinutes;

    public ServiceDoubleBillReport(ReportsPanel reditor, Session session, MilanIO milanIO)
    {
        // getQueryType is static because it is evaluated as a super argument, before the instance
        // exists.
        super(reditor, session, milanIO, getQueryType(), 0);
        defaults();
    }

    /**
     * The minutes label is always created, so setResults2 and defaults can set its text directly.
     */
    @Override
    protected void addFooter(JPanel footer)
    {
        _totalMinutes = new JLabel("");

        JPanel footerStats = new JPanel();
        footerStats.add(_totalRows);
        footerStats.add(_totalMinutes);
        footer.add(footerStats, new GBC(0, 2, 6, 1, 0.0, 0.0, GBC.EAST, GBC.NONE));
    }

    /**
     * The minutes total is the first cell of the first row: a row of [95] shows "Minutes: 95". An
     * empty list leaves the label blank.
     */
    @Override
    protected void setResults2(List<List<Object>> list)
    {
        _totalMinutes.setText("");
        if (list.size() > 0)
        {
            _totalMinutes.setText("Minutes: " + list.get(0).get(0));
        }
    }

    /**
     * Returns null when building the query type throws; the superclass receives that null.
     */
    private static Query.QueryType getQueryType()
    {
        try
        {
            return new Query.QueryType(new ReportStruct(), "NoteDoubleBill");
        }
        catch (Exception e)
        {
            // the query name is hardcoded, so a failure leaves no query type
        }
        return null;
    }

    /**
     * Uses the same parameter mapping as the detailed report, minus program (5) and order (7).
     * Controls with no matching id keep the selection clear set.
     */
    @Override
    public boolean runQuery(Query query)
    {
        clear();

        for (int i = 0; i < _patient.getItemCount(); i++)
        {
            if (query.getIntParam1() == ((Patient) _patient.getItemAt(i)).getId())
            {
                _patient.setSelectedIndex(i);
            }
        }
        for (int i = 0; i < _therapist.getItemCount(); i++)
        {
            if (query.getIntParam2() == ((Therapist) _therapist.getItemAt(i)).getId())
            {
                _therapist.setSelectedIndex(i);
            }
        }
        for (int i = 0; i < _activity.getItemCount(); i++)
        {
            if (query.getIntParam3() == ((Lookup) _activity.getItemAt(i)).getId())
            {
                _activity.setSelectedIndex(i);
            }
        }
        for (int i = 0; i < _facility.getItemCount(); i++)
        {
            if (query.getIntParam4() == ((Facility) _facility.getItemAt(i)).getId())
            {
                _facility.setSelectedIndex(i);
            }
        }
        for (int i = 0; i < _status.getItemCount(); i++)
        {
            if (query.getIntParam6() == ((ServiceSequence.Status) _status.getItemAt(i)).getId())
            {
                _status.setSelectedIndex(i);
            }
        }
        for (int i = 0; i < _dateType.getItemCount(); i++)
        {
            if (query.getIntParam8() == ((Report.DateType) _dateType.getItemAt(i)).getId())
            {
                _dateType.setSelectedIndex(i);
            }
        }

        if (query.getDateParam3() != null)
        {
            _pStart.setDateTime(query.getDateParam3());
        }
        if (query.getDateParam4() != null)
        {
            _pStop.setDateTime(query.getDateParam4());
        }

        // Stored before the search because readScreen copies date params 1 and 2 and all string
        // params from _query.
        _query = query;
        _print.setEnabled(false);

        return search();
    }

    /**
     * Sets a one-month window ending now in the default time zone. addMonths clamps the day, so a
     * stop on the 31st gives a start on the last day of the shorter month before. The window stays
     * inside the three-month limit in readScreen.
     */
    protected void defaults()
    {
        clear();
        _totalMinutes.setText("");
        _status.setSelectedIndex(0);
        MutableDateTime now = new MutableDateTime();
        _pStop.setDateTime(now.toDateTime());
        now.addMonths(-1);
        _pStart.setDateTime(now.toDateTime());
    }

    protected Query readScreen() throws Exception
    {
        int intStatus = ((ServiceSequence.Status) _status.getSelectedItem()).getId();
        int intDateType = ((Report.DateType) _dateType.getSelectedItem()).getId();
        int intActivity = ((Lookup) _activity.getSelectedItem()).getId();
        int intPatient = _patient.getSelectedItemId();
        int intFacility = _facility.getSelectedItemId();
        int intTherapist = _therapist.getSelectedItemId();

        // Each thrown message is the text the user sees when the search is refused.
        if (_pStart.getDateTime() == null)
        {
            throw (new Exception("Please enter a start date"));
        }
        if (_pStop.getDateTime() == null)
        {
            throw (new Exception("Please enter a stop date"));
        }
        // The check is strict: a stop equal to the start is rejected.
        if (_pStop.getDateTime().compareTo(_pStart.getDateTime()) <= 0)
        {
            throw (new Exception("Stop date must be after start date"));
        }
        // Stop must be strictly before start plus three months. With a start at midnight on the
        // 1st, a stop at midnight exactly three months later is rejected, while one minute earlier
        // passes.
        MutableDateTime stop = new MutableDateTime(_pStart.getDateTime());
        stop.addMonths(3);
        DateTime stopDT = stop.toDateTime();
        if (_pStop.getDateTime().compareTo(stopDT) >= 0)
        {
            throw (new Exception("Stop date must be within 3 months of start date"));
        }

        Query.QueryType qt = new Query.QueryType(new ReportStruct(), "NoteDoubleBill");
        return new Query(
            qt,
            intPatient,
            intTherapist,
            intActivity,
            intFacility,
            0,
            intStatus,
            0,
            intDateType,
            _query.getDateParam1(),
            _query.getDateParam2(),
            _pStart.getDateTime(),
            _pStop.getDateTime(),
            _query.getStrParam1(),
            _query.getStrParam2(),
            _query.getStrParam3(),
            _query.getStrParam4(),
            _query.getStrParam5(),
            _session.getTimeZones()
        );
    }
}
