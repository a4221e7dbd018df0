/*
 * A detailed service report panel built on ServiceReport. It adds a sort order, a client setting
 * and include/exclude flag check boxes to the inherited filters. It shows minute and unit totals,
 * plus paid and unpaid totals under the FINANCIAL permission, taken from the second result set.
 * runQuery copies a saved Query's parameters onto the controls and searches; readScreen does the
 * reverse, packing the controls back into a Query in the same parameter positions. Date params 1
 * and 2 and string params 3 and 4 are not edited here and are carried over from _query. Sort
 * choices are DetailedOrder items.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.data.VBitSet;
import dvns.gui.LinkBox;
import dvns.milan.data.ClientSetting;
import dvns.milan.data.Facility;
import dvns.milan.data.Lookup;
import dvns.milan.data.Patient;
import dvns.milan.data.Program;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.ServiceSequence;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.joda.time.DateTime;

public class ServiceDetailedReport extends ServiceReport
{
    private JComboBox _order;
    private LinkBox _clientSetting;
    /**
     * Exclude and include check boxes, one per ServiceSequence.Flags label in label order. Each
     * array is packed into one int by VBitSet for string params 1 and 2.
     */
    private JCheckBox _flagsE[] = new JCheckBox[ServiceSequence.Flags.LABELS.length];
    private JCheckBox _flagsI[] = new JCheckBox[ServiceSequence.Flags.LABELS.length];

    private JLabel _totalMinutes;
    private JLabel _totalUnits;
    private JLabel _totalPaid;
    private JLabel _totalUnpaid;

    /**
     * Client setting choices: ClientSetting.getBogus() plus every setting in the session, in
     * sorted order.
     */
    private List<ClientSetting> _clientSettings;

    public ServiceDetailedReport(ReportsPanel reditor, Session session, MilanIO milanIO)
    {
        // getQueryType is static because it runs as a super argument, before this object exists.
        // It picks the query name by the FINANCIAL permission, the same rule readScreen uses.
        super(reditor, session, milanIO, getQueryType(session), 2);

        JPanel ePanel = new JPanel();
        JPanel iPanel = new JPanel();

        ePanel.setLayout(new GridBagLayout());
        iPanel.setLayout(new GridBagLayout());

        for (int i = 0, max = ServiceSequence.Flags.LABELS.length; i < max; i++)
        {
            _flagsE[i] = new JCheckBox(ServiceSequence.Flags.LABELS[i]);
            _flagsI[i] = new JCheckBox(ServiceSequence.Flags.LABELS[i]);
            // Because i is always below max, i % max is i and i / max is 0. All boxes therefore
            // sit in row 0, one per column; with four labels they fill columns 0 to 3.
            ePanel.add(_flagsE[i], new GBC(i % max, i / max, 1, 1, 0.00, 0.00, GBC.WEST, GBC.NONE));
            iPanel.add(_flagsI[i], new GBC(i % max, i / max, 1, 1, 0.00, 0.00, GBC.WEST, GBC.NONE));
        }

        _clientSettings = new ArrayList<ClientSetting>(_session.getClientSettings().size());
        _clientSettings.add(ClientSetting.getBogus());
        _clientSettings.addAll(_session.getClientSettings());
        // The list is sorted by toString, ignoring case, so the bogus entry lands wherever its
        // text sorts. Index 0 is the first entry in that order.
        Collections.sort(_clientSettings, new OrderByToStringIgnoreCase());

        _order = new JComboBox<DetailedOrder>(DetailedOrder.getItems());
        _clientSetting = new LinkBox<ClientSetting>(_clientSettings, true);

        // Rows 3 and 4 of this panel's grid each hold two label/control pairs.
        int iRow = 3;
        add(new JLabel("Order"), new GBC(0, iRow, 1, 1, 0.00, 0.00, GBC.WEST, GBC.BOTH));
        add(_order, new GBC(1, iRow, 1, 1, 0.00, 0.00, GBC.WEST, GBC.BOTH));
        add(new JLabel("Setting"), new GBC(2, iRow, 1, 1, 0.00, 0.00, GBC.WEST, GBC.BOTH));
        add(_clientSetting, new GBC(3, iRow, 1, 1, 0.00, 0.00, GBC.WEST, GBC.BOTH));

        iRow = 4;
        add(new JLabel("Include"), new GBC(0, iRow, 1, 1, 0.00, 0.00, GBC.WEST, GBC.BOTH));
        // Each flag panel gets horizontal weight 0.5, so extra width is split evenly between the
        // include and exclude panels.
        add(iPanel, new GBC(1, iRow, 1, 1, 0.50, 0.00, GBC.WEST, GBC.BOTH));
        add(new JLabel("Exclude"), new GBC(2, iRow, 1, 1, 0.00, 0.00, GBC.WEST, GBC.BOTH));
        add(ePanel, new GBC(3, iRow, 1, 1, 0.50, 0.00, GBC.WEST, GBC.BOTH));

        defaults();    // must happen last, after all components exist
    }

    /**
     * All four total labels are created whatever the permission, so setResults2 and clear can set
     * their text without null checks. Without FINANCIAL, paid and unpaid are just never added to
     * the footer.
     */
    @Override
    protected void addFooter(JPanel footer)
    {
        _totalMinutes = new JLabel("");
        _totalUnits = new JLabel("");
        _totalPaid = new JLabel("");
        _totalUnpaid = new JLabel("");

        JPanel footerStats = new JPanel();
        footerStats.add(_totalRows);
        footerStats.add(_totalMinutes);
        footerStats.add(_totalUnits);
        if (_session.hasPerm(Session.Perm.FINANCIAL))
        {
            footerStats.add(_totalPaid);
            footerStats.add(_totalUnpaid);
        }
        footer.add(footerStats, new GBC(0, 4, 6, 1, 0.0, 0.0, GBC.EAST, GBC.NONE));
    }

    /**
     * The totals are in the first row of the second result set: column 0 is minutes, 1 is units, 2
     * is paid and 3 is unpaid. A row of [120, 8, 300.00, 45.00] shows "Minutes: 120" and "Units:
     * 8", and, with FINANCIAL, "Paid: 300.00" and "Unpaid: 45.00". An empty list leaves all four
     * blank.
     */
    @Override
    protected void setResults2(List<List<Object>> list)
    {
        _totalMinutes.setText("");
        _totalUnits.setText("");
        _totalPaid.setText("");
        _totalUnpaid.setText("");

        if (list.size() > 0)
        {
            _totalMinutes.setText("Minutes: " + list.get(0).get(0));
            _totalUnits.setText("Units: " + list.get(0).get(1));
            if (_session.hasPerm(Session.Perm.FINANCIAL))
            {
                _totalPaid.setText("Paid: " + list.get(0).get(2));
                _totalUnpaid.setText("Unpaid: " + list.get(0).get(3));
            }
        }
    }

    /**
     * Returns null when building the query type throws; the superclass receives that null as its
     * query type.
     */
    private static Query.QueryType getQueryType(Session session)
    {
        try
        {
            String query = session.hasPerm(Session.Perm.FINANCIAL) ? "NoteDetailAdmin" : "NoteDetail";
            return new Query.QueryType(new ReportStruct(), query);
        }
        catch (Exception e)
        {
            // the query name is hardcoded, so a failure leaves no query type
        }
        return null;
    }

    @Override
    public boolean runQuery(Query query)
    {
        clear();

        // Each loop selects the item whose id equals the matching query parameter. When none
        // matches, the selection left by clear stays. When several match, the last one wins. The
        // mapping is 1 patient, 2 therapist, 3 activity, 4 facility, 5 program, 6 status, 7 order
        // and 8 date type, the same positions readScreen writes.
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
        for (int i = 0; i < _program.getItemCount(); i++)
        {
            if (query.getIntParam5() == ((Program) _program.getItemAt(i)).getId())
            {
                _program.setSelectedIndex(i);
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
        for (int i = 0; i < _order.getItemCount(); i++)
        {
            if (query.getIntParam7() == ((DetailedOrder) _order.getItemAt(i)).getId())
            {
                _order.setSelectedIndex(i);
            }
        }
        for (int i = 0; i < _dateType.getItemCount(); i++)
        {
            if (query.getIntParam8() == ((Report.DateType) _dateType.getItemAt(i)).getId())
            {
                _dateType.setSelectedIndex(i);
            }
        }
        for (int i = 0; i < _clientSetting.getItemCount(); i++)
        {
            // The client setting is matched as text, so a setting with id 12 matches strParam5
            // "12".
            if (query.getStrParam5().equals(((ClientSetting) _clientSetting.getItemAt(i)).getId() + ""))
            {
                _clientSetting.setSelectedIndex(i);
            }
        }

        // A null date leaves start or stop as clear left them.
        if (query.getDateParam3() != null)
        {
            _pStart.setDateTime(query.getDateParam3());
        }
        if (query.getDateParam4() != null)
        {
            _pStop.setDateTime(query.getDateParam4());
        }

        // Stored before the search because readScreen copies date params 1 and 2 and string params
        // 3 and 4 from _query.
        _query = query;

        // Both default to 0, so an unparsable value clears its boxes. Parsing stops at the first
        // failure: a bad strParam1 also leaves the include flags at 0, while a bad strParam2 keeps
        // the exclude value already parsed.
        int intFlagsE = 0;
        int intFlagsI = 0;
        try
        {
            intFlagsE = Integer.valueOf(_query.getStrParam1());
            intFlagsI = Integer.valueOf(_query.getStrParam2());

        }
        catch (Exception en)
        {
        }

        // Spreads each int back onto its check boxes, the reverse of the VBitSet intValue packing
        // in readScreen.
        new VBitSet(intFlagsE, ServiceSequence.Flags.LABELS.length).set(_flagsE);
        new VBitSet(intFlagsI, ServiceSequence.Flags.LABELS.length).set(_flagsI);

        _print.setEnabled(false);

        return search();
    }

    /**
     * The int arguments run patient, therapist, activity, facility, program, status, order and
     * date type, matching getIntParam1 to getIntParam8 as runQuery reads them.
     */
    protected Query readScreen() throws Exception
    {
        int intStatus = ((ServiceSequence.Status) _status.getSelectedItem()).getId();
        int intDateType = ((Report.DateType) _dateType.getSelectedItem()).getId();
        int intOrder = ((DetailedOrder) _order.getSelectedItem()).getId();
        int intActivity = ((Lookup) _activity.getSelectedItem()).getId();
        // Patient, therapist and facility are read through getSelectedItemId. The other combos
        // cast their selected item and call getId.
        int intPatient = _patient.getSelectedItemId();
        int intTherapist = _therapist.getSelectedItemId();
        int intFacility = _facility.getSelectedItemId();
        int intProgram = ((Program) _program.getSelectedItem()).getId();

        // Exclude flags go to strParam1 and include flags to strParam2, each as a decimal string
        // that runQuery parses back with Integer.valueOf.
        String sp1 = (new VBitSet(_flagsE)).intValue() + "";
        String sp2 = (new VBitSet(_flagsI)).intValue() + "";

        // strParam5 holds the client setting id as text, the form runQuery compares against.
        String sp5 = _clientSetting.getSelectedItemId() + "";

        Query.QueryType
            qt =
            _session.hasPerm(Session.Perm.FINANCIAL) ? new Query.QueryType(new ReportStruct(), "NoteDetailAdmin")
                : new Query.QueryType(new ReportStruct(), "NoteDetail");
        return new Query(
            qt,
            intPatient,
            intTherapist,
            intActivity,
            intFacility,
            intProgram,
            intStatus,
            intOrder,
            intDateType,
            _query.getDateParam1(),
            _query.getDateParam2(),
            _pStart.getDateTime(),
            _pStop.getDateTime(),
            sp1,
            sp2,
            _query.getStrParam3(),
            _query.getStrParam4(),
            sp5,
            _session.getTimeZones()
        );
    }

    /**
     * Extends the inherited reset: first client setting in sorted order, blank totals, and all
     * flag boxes unchecked, since a zero int sets every box off.
     */
    protected void clear()
    {
        super.clear();
        _clientSetting.setSelectedIndex(0);
        _totalMinutes.setText("");
        _totalUnits.setText("");
        _totalPaid.setText("");
        _totalUnpaid.setText("");
        new VBitSet(0, ServiceSequence.Flags.LABELS.length).set(_flagsE);
        new VBitSet(0, ServiceSequence.Flags.LABELS.length).set(_flagsI);
        _order.setSelectedIndex(6);    // Start
    }

    /**
     * Stop is set to now in the user's custom time zone. Start keeps whatever clear left it as.
     */
    protected void defaults()
    {
        clear();
        _status.setSelectedIndex(5);
        _pStop.setDateTime(new DateTime(_session.getUserCustomTZ().getZone()));
    }

    /**
     * A sort choice whose id is its index in desc; that id is sent as int param 7.
     */
    public static class DetailedOrder
    {
        /**
         * Positions fix the ids, for example "Minutes" is 3 and "Start" is 6. Reordering this
         * array changes the ids sent and matched.
         */
        private static final String[]
            desc =
            new String[]{"Changed", "Facility", "Id", "Minutes", "Program", "Service", "Start", "Status", "Therapist"};
        private int _type;

        public DetailedOrder(int type) throws Exception
        {
            if (type < 0 || type >= desc.length)
            {
                throw new Exception("Unknown Order");
            }
            _type = type;
        }

        /**
         * Matching uses equals, so it is exact and case-sensitive: "Start" gives id 6, while
         * "start" throws.
         */
        public DetailedOrder(String desc) throws Exception
        {
            _type = -1;
            for (int i = 0; i < DetailedOrder.desc.length; i++)
            {
                if (desc.equals(DetailedOrder.desc[i]))
                {
                    _type = i;
                }
            }
            if (_type < 0)
            {
                throw new Exception("Unknown Order");
            }
        }

        public int getId()
        {
            return _type;
        }

        public String toString()
        {
            return desc[_type];
        }

        /**
         * Every index used is within range, so the constructor never throws here and every slot is
         * filled.
         */
        public static DetailedOrder[] getItems()
        {
            DetailedOrder[] list = new DetailedOrder[desc.length];
            try
            {
                for (int i = 0; i < DetailedOrder.desc.length; i++)
                {
                    list[i] = new DetailedOrder(i);
                }
            }
            catch (Exception e)
            {
            }
            return list;
        }
    }

}
