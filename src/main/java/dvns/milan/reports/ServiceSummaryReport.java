/*
 * Builds a Swing panel that runs a service summary report: the user sets filters (patient,
 * therapist, service, facility, status, date type, start/stop times, include and exclude flags),
 * chooses a grouping, and runs a "NoteSummary" query through MilanIO. readScreen turns the widgets
 * into a Query, search runs it and fills the table and the totals labels, and runQuery loads a
 * saved Query back into the widgets before searching. The last query is kept in _query, which the
 * Detailed and Print/Export actions reuse. clear resets it to a bogus query, so readScreen always
 * has a previous query to copy its carried-over parameters from.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.data.VBitSet;
import dvns.gui.LinkBox;
import dvns.gui.MsgDlg;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.components.TableListModel;
import dvns.milan.data.Facility;
import dvns.milan.data.Lookup;
import dvns.milan.data.Patient;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.ServiceSequence;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.CallBack;
import dvns.util.GBC;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.joda.time.MutableDateTime;

/**
 * Implements Report, so a ReportsPanel can host it through getComponent and drive it through
 * runQuery.
 */
public class ServiceSummaryReport extends JPanel implements Report
{
    private Session         _session;
    /**
     * Last query built or loaded. readScreen copies its date params 1 and 2 and string params 3 to
     * 5 into each new query, so it must never be null; clear and runQuery both set it.
     */
    private Query           _query;
    private MilanIO         _milanIO;
    /**
     * Choice lists behind the combo boxes, each led by a bogus or "any" entry before the session's
     * own items.
     */
    private List<Patient>   _patients;
    private List<Therapist> _therapists;
    private List<Lookup>    _activities;
    private List<Facility>  _facilities;
    private ReportsPanel    _reditor;
    private TableListModel  _tableModel;
    private JTable          _table;
    private JButton         _detailed;
    private JButton         _print;
    private JButton         _clear;
    private JButton         _defaults;
    private JButton         _search;
    private JLabel          _totalRows;
    private JLabel          _totalServices;
    private JLabel          _totalHours;
    private JLabel          _totalUnits;
    private JLabel          _totalPaid;
    private JLabel          _totalUnpaid;
    private LinkBox         _patient;
    private LinkBox         _therapist;
    private LinkBox         _facility;
    private JComboBox       _breakdown;
    private JComboBox       _activity;
    private JComboBox       _dateType;
    private JComboBox       _status;
    private DateTimeEditor  _pStart;
    private DateTimeEditor  _pStop;
    /**
     * One checkbox per flag label, for excluded flags; VBitSet converts between this array and the
     * integer stored in the query's first string parameter.
     */
    private JCheckBox[]     _flagsE                  = new JCheckBox[ServiceSequence.Flags.LABELS.length];
    /**
     * Same as _flagsE, for included flags, stored in the second string parameter.
     */
    private JCheckBox[]     _flagsI                  = new JCheckBox[ServiceSequence.Flags.LABELS.length];

    public ServiceSummaryReport(ReportsPanel ped, Session session, MilanIO milanIO)
    {
        super();
        _session = session;
        _milanIO = milanIO;
        _reditor = ped;
        _totalServices = new JLabel("");
        _totalHours = new JLabel("");
        _totalUnits = new JLabel("");
        _totalPaid = new JLabel("");
        _totalUnpaid = new JLabel("");
        _totalRows = new JLabel("Results: 0");
        _patients = new ArrayList<>(100);
        _therapists = new ArrayList<>(20);
        _activities = new ArrayList<>(50);
        _facilities = new ArrayList<>(10);
        _patients.add(Patient.getBogus());
        _patients.addAll(_session.getPatients());
        _therapists.add(Therapist.getBogus());
        _therapists.addAll(_session.getUserTherapists());
        try
        {
            // Id 0 acts as the "any service" choice. If the Lookup constructor throws, the
            // exception is swallowed and the list simply lacks this entry.
            _activities.add(new Lookup(new Lookup.LookupType("CodeGroup"), 0, " *ANY*", false));
        }
        catch (Exception e)
        {
        }

        _activities.addAll(_session.getCodeGroups());
        _facilities.add(Facility.getBogus());
        _facilities.addAll(_session.getUserFacilities());
        // The lists are sorted before the combos are built, so combo indexes follow sorted order
        // and not session order; the facilities are sorted after their bogus entry.
        Collections.sort(_patients);
        Collections.sort(_therapists);
        Collections.sort(_activities);
        // Sorting only from index 1 keeps the bogus facility at index 0, which clear relies on
        // when it checks for exactly one real facility.
        Collections.sort(_facilities.subList(1, _facilities.size()));
        _dateType = new JComboBox<>(DateType.values());
        _patient = new LinkBox<>(_patients, true);
        _therapist = new LinkBox<>(_therapists, true);
        _facility = new LinkBox<>(_facilities, true);
        _activity = new JComboBox<>(_activities.toArray());
        _status = new JComboBox<>(ServiceSequence.Status.values());
        _breakdown = new JComboBox<>(Breakdown.getItems());
        // Both editors get the session's time-zone settings, so start and stop are entered in the
        // same zone context the query later receives via getTimeZones.
        _pStart = new DateTimeEditor(null, null, null, true, false, false, _session.isDifferentTimeZone(), "Service Start", _session.getUserCustomTZ(), _session.getFacZones());
        _pStop = new DateTimeEditor(null, null, null, true, false, false, _session.isDifferentTimeZone(), "Service Stop", _session.getUserCustomTZ(), _session.getFacZones());
        Query.QueryType qt = null;
        try
        {
            // The column layout of the result table comes from the NoteSummary query type's first
            // result structure; a failure here is swallowed and leaves qt null.
            qt = new Query.QueryType(new ReportStruct(), "NoteSummary");
        }
        catch (Exception ex)
        {
        }

        _table = new JTable(_tableModel = new TableListModel(qt.getR1Struct()));
        _table.setRowSelectionAllowed(false);
        // The model is told its table and listens on the header, so header clicks reach the model.
        _tableModel.setTable(_table);
        _tableModel.addMouseListenerToHeaderInTable(_table);
        _table.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
            }
        });
        _clear = new JButton(new AbstractAction("Clear")
        {
            @Override
            public void actionPerformed(ActionEvent e1)
            {
                clear();
            }
        });
        _defaults = new JButton(new AbstractAction("Defaults")
        {
            @Override
            public void actionPerformed(ActionEvent e1)
            {
                defaults();
            }
        });
        _search = new JButton(new AbstractAction("Search")
        {
            @Override
            public void actionPerformed(ActionEvent e1)
            {
                search();
            }
        });
        _detailed = new JButton(new AbstractAction("Detailed")
        {
            @Override
            public void actionPerformed(ActionEvent e1)
            {
                detailed();
            }
        });
        _print = new JButton(new AbstractAction("Print/Export")
        {
            @Override
            public void actionPerformed(ActionEvent e1)
            {
                print();
            }
        });
        _clear.setMnemonic(KeyEvent.VK_C);
        _defaults.setMnemonic(KeyEvent.VK_D);
        _search.setMnemonic(KeyEvent.VK_S);
        _print.setMnemonic(KeyEvent.VK_P);
        // Detailed uses T because C, D, S and P are taken by the other buttons.
        _detailed.setMnemonic(KeyEvent.VK_T);
        JPanel ampanelE = new JPanel();
        JPanel ampanelI = new JPanel();
        ampanelE.setLayout(new GridBagLayout());
        ampanelI.setLayout(new GridBagLayout());
        // With x = i % n and y = i / n for n labels, y is always 0 and x equals i, so each flag
        // panel is a single row; for n = 4, box 3 lands at column 3, row 0.
        for (int i = 0; i < ServiceSequence.Flags.LABELS.length; i++)
        {
            _flagsE[i] = new JCheckBox(ServiceSequence.Flags.LABELS[i]);
            _flagsI[i] = new JCheckBox(ServiceSequence.Flags.LABELS[i]);
            ampanelE.add(_flagsE[i], new GBC(i % ServiceSequence.Flags.LABELS.length, i / ServiceSequence.Flags.LABELS.length, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
            ampanelI.add(_flagsI[i], new GBC(i % ServiceSequence.Flags.LABELS.length, i / ServiceSequence.Flags.LABELS.length, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        }

        // Outer grid: filters across row 0, action buttons in row 1 (search group west, output
        // group east), the table in row 2 as the only part given weight, so it takes the spare
        // space, and totals in row 3.
        setLayout(new GridBagLayout());
        Insets insets = new Insets(0, 3, 0, 3);
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        panel.add(new JLabel("Therapist"), new GBC(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, insets, 0, 0));
        panel.add(_therapist, new GBC(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, insets, 0, 0));
        panel.add(new JLabel("Service"), new GBC(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, insets, 0, 0));
        panel.add(_activity, new GBC(3, 0, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, insets, 0, 0));
        panel.add(new JLabel("Facility"), new GBC(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, insets, 0, 0));
        panel.add(_facility, new GBC(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, insets, 0, 0));
        panel.add(new JLabel("Patient"), new GBC(2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, insets, 0, 0));
        panel.add(_patient, new GBC(3, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, insets, 0, 0));
        panel.add(new JLabel("DateType"), new GBC(4, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, insets, 0, 0));
        panel.add(_dateType, new GBC(5, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, insets, 0, 0));
        panel.add(new JLabel("Status"), new GBC(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, insets, 0, 0));
        panel.add(_status, new GBC(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, insets, 0, 0));
        panel.add(new JLabel("Start"), new GBC(2, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, insets, 0, 0));
        panel.add(_pStart, new GBC(3, 2, 1, 1, .5, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, insets, 0, 0));
        panel.add(new JLabel("Stop"), new GBC(4, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, insets, 0, 0));
        panel.add(_pStop, new GBC(5, 2, 1, 1, .5, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, insets, 0, 0));
        panel.add(new JLabel("Summary"), new GBC(0, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, insets, 0, 0));
        panel.add(_breakdown, new GBC(1, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, insets, 0, 0));
        panel.add(new JLabel("Include"), new GBC(2, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, insets, 0, 0));
        panel.add(ampanelI, new GBC(3, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, insets, 0, 0));
        panel.add(new JLabel("Exclude"), new GBC(4, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, insets, 0, 0));
        panel.add(ampanelE, new GBC(5, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, insets, 0, 0));
        this.add(panel, new GBC(0, 0, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, insets, 0, 0));
        JPanel spanel = new JPanel();
        spanel.add(_search);
        spanel.add(_defaults);
        spanel.add(_clear);
        this.add(spanel, new GBC(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
        JPanel rpanel = new JPanel();
        rpanel.add(_print);
        rpanel.add(_detailed);
        this.add(rpanel, new GBC(1, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, insets, 0, 0));
        this.add(new JScrollPane(_table), new GBC(0, 2, 2, 1, 1, .5, GridBagConstraints.WEST, GridBagConstraints.BOTH, insets, 0, 0));
        JPanel ttPanel = new JPanel();
        ttPanel.add(_totalRows);
        ttPanel.add(_totalServices);
        ttPanel.add(_totalHours);
        ttPanel.add(_totalUnits);
        ttPanel.add(_totalPaid);
        ttPanel.add(_totalUnpaid);
        this.add(ttPanel, new GBC(0, 3, 4, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, insets, 0, 0));
        // Starts with the filters cleared and the start time one month back, without running a
        // search.
        defaults();
    }

    @Override
    public JComponent getComponent()
    {
        return this;
    }

    @Override
    public void setCallBack(CallBack cb)
    {
    }

    /**
     * Resets the screen, selects the combo entries whose ids match the query's int params, then
     * searches. Where no entry matches, the selection set by clear stays; where several match, the
     * last one wins. Returns search's result, true only when rows came back.
     */
    @Override
    public boolean runQuery(Query q)
    {
        clear();
        for (int l = 0; l < _patient.getItemCount(); l++)
        {
            if (q.getIntParam1() == ((Patient) _patient.getItemAt(l)).getId())
            {
                _patient.setSelectedIndex(l);
            }
        }

        for (int l = 0; l < _therapist.getItemCount(); l++)
        {
            if (q.getIntParam2() == ((Therapist) _therapist.getItemAt(l)).getId())
            {
                _therapist.setSelectedIndex(l);
            }
        }

        for (int l = 0; l < _activity.getItemCount(); l++)
        {
            if (q.getIntParam3() == ((Lookup) _activity.getItemAt(l)).getId())
            {
                _activity.setSelectedIndex(l);
            }
        }

        for (int l = 0; l < _facility.getItemCount(); l++)
        {
            if (q.getIntParam4() == ((Facility) _facility.getItemAt(l)).getId())
            {
                _facility.setSelectedIndex(l);
            }
        }

        // Int param 5 is never read back; readScreen always writes 0 in that slot.
        for (int l = 0; l < _status.getItemCount(); l++)
        {
            if (q.getIntParam6() == ((ServiceSequence.Status) _status.getItemAt(l)).getId())
            {
                _status.setSelectedIndex(l);
            }
        }

        for (int l = 0; l < _breakdown.getItemCount(); l++)
        {
            if (q.getIntParam7() == ((Breakdown) _breakdown.getItemAt(l)).getId())
            {
                _breakdown.setSelectedIndex(l);
            }
        }

        for (int l = 0; l < _dateType.getItemCount(); l++)
        {
            if (q.getIntParam8() == ((DateType) _dateType.getItemAt(l)).getId())
            {
                _dateType.setSelectedIndex(l);
            }
        }

        // Null dates are skipped, so the editors keep the null set by clear.
        if (q.getDateParam3() != null)
        {
            _pStart.setDateTime(q.getDateParam3());
        }

        if (q.getDateParam4() != null)
        {
            _pStop.setDateTime(q.getDateParam4());
        }

        // Both flag sets default to 0 (no boxes ticked). If the first string parses and the second
        // does not, arrayE keeps its value and arrayI stays 0.
        int arrayE = 0, arrayI = 0;
        try
        {
            arrayE = new Integer(q.getStrParam1());
            arrayI = new Integer(q.getStrParam2());
        }
        catch (Exception e)
        {
        }

        new VBitSet(arrayE, ServiceSequence.Flags.LABELS.length).set(_flagsE);
        new VBitSet(arrayI, ServiceSequence.Flags.LABELS.length).set(_flagsI);
        // Kept so readScreen can carry this query's date params 1 and 2 and string params 3 to 5
        // into the search.
        _query = q;
        _print.setEnabled(false);
        _detailed.setEnabled(false);
        return search();
    }

    /**
     * Maps the widgets onto the Query slots in the order runQuery reads them back: int params 1 to
     * 8 are patient, therapist, service, facility, 0, status, breakdown and date type. Date params
     * 3 and 4 are start and stop; string params 1 and 2 hold the exclude and include flag sets as
     * decimal integers. Any exception goes to search, which shows it and stops.
     */
    private Query readScreen() throws Exception
    {
        int status = ((ServiceSequence.Status) _status.getSelectedItem()).getId();
        int activity = ((Lookup) _activity.getSelectedItem()).getId();
        int dateType = ((DateType) _dateType.getSelectedItem()).getId();
        int breakdown = ((Breakdown) _breakdown.getSelectedItem()).getId();
        int patient = _patient.getSelectedItemId();
        int therapist = _therapist.getSelectedItemId();
        int facility = _facility.getSelectedItemId();
        // The bit set's integer value is stored as text, e.g. ticking only the first box under the
        // bit order VBitSet uses would give "1".
        String flagsE = new VBitSet(_flagsE).intValue() + "";
        String flagsI = new VBitSet(_flagsI).intValue() + "";
        // @formatter:off
        return new Query(new Query.QueryType(new ReportStruct(), "NoteSummary"), 
                patient, 
                therapist, 
                activity, 
                facility, 
                0, 
                status, 
                breakdown, 
                dateType, 
                _query.getDateParam1(), 
                _query.getDateParam2(), 
                _pStart.getDateTime(), 
                _pStop.getDateTime(), 
                flagsE, 
                flagsI, 
                _query.getStrParam3(), 
                _query.getStrParam4(), 
                _query.getStrParam5(),
                _session.getTimeZones());
        // @formatter:on
    }

    /**
     * Resets every filter, the totals and the table, and disables Detailed and Print/Export until
     * a search returns rows.
     */
    private void clear()
    {
        // A bogus query gives readScreen something to copy carried parameters from.
        _query = Query.getBogus();
        _dateType.setSelectedIndex(0);
        _patient.setSelectedIndex(0);
        _therapist.setSelectedIndex(0);
        _facility.setSelectedIndex(0);
        _status.setSelectedIndex(0);
        // Combo index equals Breakdown id because getItems builds the items in desc order, so 18
        // selects "Status".
        _breakdown.setSelectedIndex(18);
        _activity.setSelectedIndex(0);
        new VBitSet(0, ServiceSequence.Flags.LABELS.length).set(_flagsE);
        new VBitSet(0, ServiceSequence.Flags.LABELS.length).set(_flagsI);
        // Size 2 means the bogus entry plus one real facility, which stays at index 1 after
        // sorting and is preselected.
        if (_facilities.size() == 2)
        {
            _facility.setSelectedIndex(1);
        }

        _pStart.setDateTime(null);
        _pStop.setDateTime(null);
        _totalPaid.setText("");
        _totalHours.setText("");
        _totalUnits.setText("");
        _totalUnpaid.setText("");
        _totalServices.setText("");
        _totalRows.setText("Results: 0");
        _tableModel.setValues(new ArrayList<List<Object>>());
        _detailed.setEnabled(false);
        _print.setEnabled(false);
    }

    /**
     * Same as clear, plus a start time one month before now; stop stays null.
     */
    private void defaults()
    {
        clear();
        _status.setSelectedIndex(0);
        MutableDateTime mdt = new MutableDateTime();
        mdt.addMonths(-1);
        _pStart.setDateTime(mdt.toDateTime());
    }

    /**
     * Reads the screen, runs the query and shows the rows and totals. A bad screen read shows its
     * message and returns false with the old table left in place. A failed query shows the
     * exception and continues with the empty lists, so the table is emptied and false is returned.
     */
    public boolean search()
    {
        List<List<Object>> values = new ArrayList<>();
        List<List<Object>> summary = new ArrayList<>(1);
        try
        {
            try
            {
                _query = readScreen();
            }
            catch (Exception e)
            {
                MsgDlg.showError(this, e.getMessage());
                return false;
            }

            // The wait cursor is reset on both the normal path and the exception path.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            _milanIO.runQuery(_query, false);
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            values = _query.getResult1();
            summary = _query.getResult2();
        }
        catch (Exception e2)
        {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            MsgDlg.showException(this, e2);
        }

        _detailed.setEnabled(false);
        _print.setEnabled(false);
        _totalPaid.setText("");
        _totalHours.setText("");
        _totalUnits.setText("");
        _totalUnpaid.setText("");
        _totalServices.setText("");
        _totalRows.setText("Results: " + values.size());
        _tableModel.setValues(values);
        // Totals are read only when rows exist; the code expects the first summary row to hold
        // notes, hours, units, paid and unpaid in columns 0 to 4.
        if (values.size() > 0)
        {
            _totalServices.setText("Notes: " + summary.get(0).get(0));
            _totalHours.setText("Hours: " + summary.get(0).get(1));
            _totalUnits.setText("Units: " + summary.get(0).get(2));
            _totalPaid.setText("Paid: " + summary.get(0).get(3));
            _totalUnpaid.setText("Unpaid: " + summary.get(0).get(4));
            _detailed.setEnabled(true);
            _print.setEnabled(true);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Opens a detail report in the hosting ReportsPanel, built from the last query's filters.
     */
    private void detailed()
    {
        try
        {
            Query.QueryType qqt = null;
            // Users with the financial permission get the NoteDetailAdmin query type, others
            // NoteDetail. Breakdown 5 is "Date, Therapist" in Breakdown's list.
            if (_session.hasPerm(Session.Perm.FINANCIAL))
            {
                qqt = new Query.QueryType(new ReportStruct(), "NoteDetailAdmin");
            }
            else
            {
                qqt = new Query.QueryType(new ReportStruct(), "NoteDetail");
            }

            // same filters as the summary, with breakdown 5
            Query query = new Query(qqt, _query.getIntParam1(), _query.getIntParam2(), _query.getIntParam3(), _query.getIntParam4(), _query.getIntParam5(), _query.getIntParam6(), 5, _query.getIntParam8(),
                    _query.getDateParam1(), _query.getDateParam2(), _query.getDateParam3(), _query.getDateParam4(), _query.getStrParam1(), _query.getStrParam2(), _query.getStrParam3(), _query.getStrParam4(), _query.getStrParam5(),
                    _session.getTimeZones());
            _reditor.runReport(ReportStruct.ReportType.NOTEDETAILED, query);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            MsgDlg.showException(this, e);
        }
    }

    /**
     * Acts on the rows shown in the table, not on a new query. Export is option index 0
     * (YES_OPTION) and Report is index 1 (NO_OPTION); Cancel or closing the dialog returns another
     * value, so nothing happens.
     */
    private void print()
    {
        int ia = JOptionPane.showOptionDialog(this, "Export saves the report to a CSV file, Report prints the report.", "Print/Export Options", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, new String[] { "Export",
                "Report", "Cancel" }, "Report");
        if (ia == JOptionPane.YES_OPTION)
        {
            // Per the dialog text this saves the table rows to a CSV file; unlike the print
            // branch, exceptions here are not caught locally.
            _query.saveMe(_tableModel.getValues());
        }
        else if (ia == JOptionPane.NO_OPTION)
        {
            try
            {
                // @formatter:off
                _query.print(_tableModel.getValues());
                // @formatter:on
            }
            catch (Exception e)
            {
                MsgDlg.showException(this, e);
            }
        }
    }

    /**
     * A grouping choice for the summary; its id is an index into desc, and that id is the value
     * stored in the query's seventh int param.
     */
    public static class Breakdown
    {
        private static final String[] desc = { "Date", "Date, Facility", "Date, Patient", "Date, Service", "Date, Status", "Date, Therapist", "Facility", "Facility, Patient", "Facility, Service",
                "Facility, Status", "Facility, Therapist", "Patient", "Patient, Service", "Patient, Status", "Patient, Therapist",
                "Service", "Service, Status", "Service, Therapist", "Status", "Status, Therapist", "Therapist",
                "Therapist, Setting", "Setting", "Patient,Setting" };
        private int _type;

        /**
         * Accepts only 0 to desc.length - 1, e.g. 24 throws because desc has entries 0 to 23.
         */
        public Breakdown(int type) throws Exception
        {
            if (type < 0 || type >= desc.length)
            {
                throw new Exception("Unknown Breakdown");
            }

            _type = type;
        }

        /**
         * Finds the exact, case-sensitive description and uses its index; text not in desc, such
         * as "Patient, Setting" with a space, throws.
         */
        public Breakdown(String breakdown) throws Exception
        {
            _type = -1;
            for (int i = 0; i < desc.length; i++)
            {
                if (breakdown.equals(desc[i]))
                {
                    _type = i;
                }
            }

            if (_type < 0)
            {
                throw new Exception("Unknown Breakdown");
            }
        }

        public int getId()
        {
            return _type;
        }

        @Override
        public String toString()
        {
            return desc[_type];
        }

        /**
         * Builds one item per description in index order; every index is in range, so the
         * swallowed exception does not arise here.
         */
        public static Breakdown[] getItems()
        {
            Breakdown[] db = new Breakdown[desc.length];
            try
            {
                for (int i = 0; i < desc.length; i++)
                {
                    db[i] = new Breakdown(i);
                }
            }
            catch (Exception e)
            {
            }

            return db;
        }
    }
}
