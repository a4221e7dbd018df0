/*
 * Shows the session's patient groups in a table, filtered by three dropdowns for public flag,
 * facility and therapist, with buttons to view or edit, delete, create and print a group and to
 * write group notes. Every filter change and every change to the session's group list goes through
 * setView, which refills the table model; selection changes go through updateView, which enables
 * or disables the buttons. Group edits are sent through the IO's comm object first and only then
 * copied into the session's list. New Notes loads each member's chart on a worker thread, runs a
 * service dialog per patient while carrying shared fields forward, saves each chart, and ends with
 * a printable group summary in a print preview.
 */
package dvns.milan.editors;

import dvns.data.VBitSet;
import dvns.gui.IncrementingProgressMonitor;
import dvns.gui.MsgDlg;
import dvns.gui.PrintPreview;
import dvns.gui.table.TableObjectModel;
import dvns.gui.table.TableObjectUtils;
import dvns.milan.data.Chart;
import dvns.milan.data.CodeField;
import dvns.milan.data.Facility;
import dvns.milan.data.Lookup;
import dvns.milan.data.Patient;
import dvns.milan.data.PatientGroup;
import dvns.milan.data.Service;
import dvns.milan.data.ServiceField;
import dvns.milan.data.ServiceSequence;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;
import dvns.util.GridBagConstants;
import dvns.util.OrderByToStringIgnoreCase;
import dvns.util.gridprint.PrintContainer;
import dvns.util.gridprint.PrintGBC;
import dvns.util.gridprint.PrintRectangle;
import dvns.util.gridprint.TextItem;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class PatientGroupPanel extends JPanel {

    private Session _session;
    private MilanIO _io;

    private JTable           _items;
    private JButton _view, _delG, _newN, _print;
    private JComboBox        _public, _facility, _therapist;

    /**
     * Holds only the groups that passed the filters, so every action maps the selected row index
     * into this model's list and never into the session's full list.
     */
    private TableObjectModel<PatientGroup>          _itemModel;
    private ListSelectionListener                  _itemListener;

    public PatientGroupPanel(final MilanIO io, final Session session) {
        _io = io;
        _session = session;

        //
        //  Create components for the top of the panel.

        //  Dropdowns.
        List facilities = new ArrayList(10), therapists = new ArrayList(10);
        // The bogus entry is added first; the facilities after it are sorted, so it stays at index 0.
        facilities.add(Facility.getBogus());
        facilities.addAll(_session.getUserFacilities());
        therapists.add(Therapist.getBogus());
        // Therapists are those the user has on today's date; unlike facilities, the whole list
        // including the bogus entry goes through the sort.
        therapists.addAll(_session.getUserTherapists(new LocalDate()));
        Collections.sort(therapists, new OrderByToStringIgnoreCase());
        Collections.sort(facilities.subList(1, facilities.size()), new OrderByToStringIgnoreCase());
        _public      = new JComboBox(Lookup.YesNoBoth.values());
        _facility    = new JComboBox(facilities.toArray());
        _therapist   = new JComboBox(therapists.toArray());
        // The item listeners are attached only at the end of the constructor, so this selection
        // fires no setView; the constructor calls setView once itself.
        _public.setSelectedItem(Lookup.YesNoBoth.BOTH);

        //  Panel.
        setLayout(new GridBagLayout());
        JPanel dropdowns = new JPanel(new GridBagLayout());
        dropdowns.add(new JLabel("Public"), new GBC(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        dropdowns.add(_public, new GBC(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
        dropdowns.add(new JLabel("Facility"), new GBC(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        dropdowns.add(_facility, new GBC(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
        dropdowns.add(new JLabel("Therapist"), new GBC(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        dropdowns.add(_therapist, new GBC(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
        // Dropdowns sit in grid row 0, the table in row 1 and the buttons in row 2; only the table
        // has vertical weight, so it takes any extra height.
        add(dropdowns, new GBC(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

        //
        //  Create table for patient groups.

        _itemModel = new TableObjectModel(PatientGroup.class, new ArrayList());
        _items = _itemModel.createTable();
        _items.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder("Patient Groups"));
        JScrollPane scroll = new JScrollPane(_items);
        panel.add(scroll, new GBC(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                  GridBagConstants.NO_INSETS));
        // Keeps the scroll pane's preferred width but fixes its height at 300 pixels.
        Dimension size = scroll.getPreferredSize();
        Dimension newSize = new Dimension(size.width, 300);
        scroll.setPreferredSize(newSize);
        scroll.setSize(newSize);
        add(panel, new GBC(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

        //
        //  Create components for the bottom of the panel.

        String vname = session.isOnline() ? "Edit" : "View";

        //  Panel.
        JPanel buttons = new JPanel(new GridBagLayout());
        _view = new JButton(new AbstractAction(vname) { public void actionPerformed(ActionEvent evt) { viewGroup(); } });
        _view.setMnemonic(KeyEvent.VK_V); buttons.add(_view);
        _delG = new JButton(new AbstractAction("Delete Group") { public void actionPerformed(ActionEvent evt) { deleteGroup(); } });
        _delG.setMnemonic(KeyEvent.VK_D); if (_session.isOnline()) buttons.add(_delG);
        JButton newG = new JButton(new AbstractAction("New Group") {
            public void actionPerformed(ActionEvent evt) {
                // Passing null asks the dialog for a new group, and a null result means it was
                // cancelled. The group is sent to the server before it joins the session list, so
                // a failed send leaves the list unchanged and shows the exception.
                PatientGroup ng = PatientGroupDialog.show(PatientGroupPanel.this, _session, null);
                if (ng != null) {
                    try {
                        ng.send(_io.getComm());
                        _session.getPatientGroups().add(ng);
                        setView();
                    } catch (Exception ex) { MsgDlg.showException(PatientGroupPanel.this, ex); }
                }
            }
        }); newG.setMnemonic(KeyEvent.VK_G); if (_session.isOnline()) buttons.add(newG);
        _newN = new JButton(new AbstractAction("New Notes") {
            public void actionPerformed(ActionEvent evt) {
                // Disabled before any work so a second click cannot start a parallel run; the
                // worker re-enables it after newNotes, including after an exception, because the
                // catch comes before that line.
                _newN.setEnabled(false);
                int i = _items.getSelectedRow();
                List<PatientGroup> items = _itemModel.getList();
                final PatientGroup pg = i == -1 ? null : items.get(i);
                if (pg != null) {
                    // The monitor runs from 1 to the patient count; one increment happens here
                    // before newNotes starts, and newNotes adds one per patient that has a client.
                    final IncrementingProgressMonitor pm = new IncrementingProgressMonitor(PatientGroupPanel.this, "Retrieving charts...", "", 1, pg.getPatients().size());
                    // Chart loading runs on its own thread so the panel's event thread stays free
                    // while the progress monitor is shown.
                    new Thread() {
                        public void run() {
                            try {
                                pm.increment();
                                newNotes(PatientGroupPanel.this, pg, _io, _session, pm);
                            }
                            catch (Exception ex) { MsgDlg.showException(null, ex); }
                            _newN.setEnabled(true);
                        }
                    }.start();
                }
            }
        }); _newN.setMnemonic(KeyEvent.VK_N); buttons.add(_newN);
        _print = new JButton(new AbstractAction("Print") { public void actionPerformed(ActionEvent evt) { printGroup(); } });
        _print.setMnemonic(KeyEvent.VK_P); buttons.add(_print);
        add(buttons, new GBC(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));

        //  Listen to the table selection.
        _itemListener = new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                updateView();
            }
        };
        _items.getSelectionModel().addListSelectionListener(_itemListener);

        //  Select whole rows only.
        _items.setColumnSelectionAllowed(false);

        //  Listen for double-click and middle-click.
        _items.addMouseListener(new MouseAdapter() {
            // Acts on whichever row is currently selected, the same as the view button does.
            public void mouseClicked(MouseEvent e) { if (e.getClickCount() == 2 || e.getButton() == MouseEvent.BUTTON2) viewGroup(); }
        });

        //  Listen for changes to combo box values.
        _public.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // A combo change fires DESELECTED for the old item and SELECTED for the new one,
                // so reacting only to SELECTED refilters once per change.
                if (e.getStateChange() == ItemEvent.SELECTED) setView();
            }
        });
        _therapist.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) setView();
            }
        });
        _facility.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) setView();
            }
        });

        //  Populate the table.
        setView();
    }

    //
    //  Gets the patient groups that match the criteria specified
    //  in the top panel of the dialog.

    private List<PatientGroup> getPatientGroups() {
        // A criterion id of 0 switches that filter off, and a group is kept only if all three
        // criteria pass. For example, facility 0 and therapist 7 keep every group with therapist
        // id 7 at any facility.
        int public_ = ((Lookup.YesNoBoth) _public.getSelectedItem()).getId();
        int facility = ((Facility) _facility.getSelectedItem()).getId();
        int therapist = ((Therapist) _therapist.getSelectedItem()).getId();
        List<PatientGroup> groups = new ArrayList(10);
        // Builds a new list in session order; the session's own list is not changed.
        for (PatientGroup pg : _session.getPatientGroups()) {
            if ((public_ == 0 || public_ == pg.getPublic().getId()) &&
                (facility == 0 || facility == pg.getFacility().getId()) &&
                (therapist == 0 || therapist == pg.getTherapist().getId()))
                groups.add(pg);
        }
        return groups;
    }

    //
    ///////////////////////////////////////////////////////////
    //  Methods for button actions.

    private void deleteGroup() {
        int i = _items.getSelectedRow();
        List<PatientGroup> items = _itemModel.getList();
        PatientGroup pg = i == -1 ? null : items.get(i);
        if (pg != null) {
            // Users without the clerk permission may delete a group only when they have its
            // therapist on today's date; clerks may delete any group.
            if (!_session.hasPerm(Session.Perm.CLERK) &&
                !_session.hasTherapist(pg.getTherapist(), new LocalDate())){
                MsgDlg.showError(this, "You are not allowed to delete that group.");
            }
            else if (JOptionPane.showConfirmDialog(this, "Really delete the patient group \n\"" + pg + "\"?", "Delete Patient Group?", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                try {
                    // The server delete comes first, and the session list is rebuilt without this
                    // id only after it succeeds, so an exception leaves the list and table as they
                    // were.
                    pg.delete(_io.getComm());
                    List newList = new ArrayList(10);
                    for (PatientGroup pg2 : _session.getPatientGroups()) {
                        if (pg2.getId() != pg.getId()) newList.add(pg2);
                    }
                    _session.setPatientGroups(newList);
                    setView();
                } catch (Exception ex) {
                    MsgDlg.showException(this, ex);
                }

            }
        }
    }

    private void viewGroup() {
        int i = _items.getSelectedRow();
        List<PatientGroup> items = _itemModel.getList();
        PatientGroup pg = i == -1 ? null : items.get(i);
        if (pg != null) {
            ////////////////////////////////////////////////////
            //  Open the group editor.

            PatientGroup ng = PatientGroupDialog.show(this, _session, pg);

            if (ng != null) {
                try {

                    //  Put data back on server.
                    ng.send(_io.getComm());

                    //  Replace the group in the session's list.
                    List newList = new ArrayList(10);
                    // The old entry is dropped by id and the edited group is appended, so it moves
                    // to the end of the session list and the table shows it there.
                    for (PatientGroup pg2 : _session.getPatientGroups()) {
                        if (pg2.getId() != ng.getId()) newList.add(pg2);
                    }
                    newList.add(ng);
                    _session.setPatientGroups(newList);

                    //  Refresh view.
                    setView();

                } catch (Exception ex) {
                    MsgDlg.showException(this, ex);
                }
            }
        }
    }

    private void printGroup() {
        int i = _items.getSelectedRow();
        List<PatientGroup> items = _itemModel.getList();
        PatientGroup pg = i == -1 ? null : items.get(i);
        if (pg != null) {
            // Prints the group's patients as a table built for the Patient class; any failure
            // shows a fixed message and the exception's details are not shown.
            TableObjectModel tom = new TableObjectModel(Patient.class, pg.getPatients());
            try {
                TableObjectUtils.print(tom);
            } catch (Exception e) {
                MsgDlg.showError(null, "Error while printing group!");
            }
        }
    }

    private void setView() {
        // Refilters from the session and replaces the model's list; updateView follows because the
        // old row index may now point at a different group or at none.
        _itemModel.setList(getPatientGroups());
        updateView();
    }
    
    private void updateView() {
        // Row -1 means no selection; all four buttons follow the same rule and are enabled only
        // while a group is selected.
        int i = _items.getSelectedRow();
        List items = _itemModel.getList();
        PatientGroup sel = i == -1 ? null : (PatientGroup)items.get(i);

        //  Enable buttons.
        _view.setEnabled(sel != null);
        _delG.setEnabled(sel != null);
        _newN.setEnabled(sel != null);
        _print.setEnabled(sel != null);
    }

    /**
     * Runs in order: load every chart, abort if any load fails, show a ServiceDialog for each
     * patient with defaults carried from earlier patients, save that patient's chart, then build
     * the summary. The locals from billdur to nfields hold those carried defaults; they start
     * empty, so the first patient gets a blank form apart from the therapist.
     */
    protected void newNotes(Component parent, PatientGroup pg, MilanIO io, Session session, IncrementingProgressMonitor pm) {

        int      billdur  = 0;
        int      totdur   = 0;
        int      miles    = 0;
        int      gsz      = 0;
        boolean  update   = false;
        String   focus    = "";
        HashMap<Patient, ServiceSequence>
                 rows     = new LinkedHashMap();
        DateTime date     = null;
        DateTime next     = null;
        Lookup   codes    = null;
        Lookup   txApp    = null;
        Lookup   setting  = null;
        Therapist therapist = null;
        Facility facility = null;
        ServiceField[] nfields = new ServiceField[0];
        // Sized to hold one bit for each flag label.
        VBitSet  flags    = new VBitSet(0, ServiceSequence.Flags.LABELS.length);
        List<String> failed = new ArrayList();

        //  Get the charts.
        Chart[] charts = new Chart[pg.getPatients().size()];
        // Groups with more than 60 members are refused before any chart is loaded; exactly 60 is
        // allowed.
        if (charts.length > 60) {
            if (pm != null) pm.close();
            MsgDlg.showError(this, "Cannot create notes for a group with over 60 members!");
            return;
        }

        try {
            for (int k=0; k<charts.length; k++) {

                //  Check for progress monitor cancel.
                if (pm.isCanceled()) return;

                Patient patient = pg.getPatients().get(k);
                // A patient without a client is recorded by id and one whose chart cannot be
                // loaded by display name; the loop goes on so that every failure is collected
                // before the whole run is aborted.
                if (patient.getClient() == null)
                    failed.add(patient.getId() + "");
                else {
                    charts[k] = session.getChart(io, patient, true);
                    if (charts[k] == null) {
                        failed.add(patient.toString());
                    }
                    if (pm != null) {
                        pm.increment("Loading " + patient.toString());
                    }
                }
            }

        } catch (Exception ex) {
                // Any exception during loading closes the monitor and aborts; no dialog is shown
                // and no chart is saved.
                if (pm != null) pm.close();
                MsgDlg.showException(parent, ex);
                return;
        }

        if (pm != null) pm.close();
        if (failed.size() > 0) {
            //  Construct failure report.
            String report = failed.get(0);
            // Joins failures with a comma and a space; for example, failures "12" and "Doe" give
            // "12, Doe".
            for (int k=1; k<failed.size(); k++) report += ", " + failed.get(k);
            MsgDlg.showError(parent, "Unable to create new notes, failed to load chart for patient ID numbers:\n" + report);
            return;
        }

        //  Determine service defaults.

        //  If group is not public then default therapist.
        if (pg.getPublic() == Lookup.YesNo.NO) therapist = pg.getTherapist();

        /////////////////////////////////////////////////////////////
        //  Create service sequences with key entry dialog.

        for (int k=0; k<charts.length; k++) {

            if (charts[k] != null) {

                // From the second patient on, update becomes true once codes, focus and facility
                // are all set, which happens after the first accepted service with a group size
                // above 1; it then stays true for the rest of the loop and is passed to
                // ServiceDialog.
                if (k > 0) {

                    //  Set update flag.
                    if (codes != null && focus != null && facility != null)
                        update = true;
                }

                //  Create new service seq.
                ServiceField[] nfields2 = new ServiceField[nfields.length];
                for (int l=0; l<nfields.length; l++) nfields2[l] = nfields[l].clone();
                // Built as a DRAFT with a null id, the carried values filled in, the user's custom
                // time zone passed for both the start and the next appointment, and the other
                // numeric arguments set to zero.
                ServiceSequence ns = new ServiceSequence(null, billdur, totdur, null,
                                                         gsz, "", focus, date,
                                                         session.getUserCustomTZ(),
                                                         ServiceSequence.Status.DRAFT,
                                                         therapist, facility, codes, null, null,
                                                         nfields2, new VBitSet(flags),
                                                         true, true, -1, 0, 0, 0, 0, 0, 0,
                                                         txApp, 0, 0, miles, next,
                                                         session.getUserCustomTZ(), setting);
                Service ne = new Service(charts[k], ns);
                // Returns null when this patient's dialog is cancelled; then nothing is added to
                // rows or to the chart for that patient.
                Service ne2 = ServiceDialog.show(parent, session, charts[k], ne, io, update);

                if (ne2 != null) {
                    //  Assign service ids.
                    int id = -1;
                    // Picks an id one below the lowest non-positive id already on the chart,
                    // starting from -1. For ids 5, -1, -3 it goes from -1 to -2 and then to -4, so
                    // it never matches an existing id.
                    for (Service s : charts[k].getServices()) if (s.getId() <= id) id = s.getId() - 1;

                    //  Add service sequence to models and charts.
                    ServiceSequence ns2 = ne2.getCurrent();
                    rows.put(charts[k].getPatient(), ns2);
                    // The accepted sequence is stored twice: in rows for the summary and in the
                    // chart under the new id.
                    charts[k].getServices().add(new Service(charts[k], id, ns2));

                    //  Update fields if group size > 1.
                    if (ns2.getGroupSize() > 1) {
                        billdur  = ns2.getBillDuration();
                        totdur   = ns2.getTotalDuration();
                        miles    = ns2.getMileage();
                        gsz      = ns2.getGroupSize();
                        focus    = ns2.getGroupFocus();
                        date     = ns2.getStartDate();
                        next     = ns2.getNextAppt();
                        codes    = ns2.getCodeGroup();
                        txApp    = ns2.getTxApp();
                        setting  = ns2.getSetting();
                        therapist  = ns2.getTherapist();
                        facility = ns2.getFacility();
                        flags    = new VBitSet(ns2.getFlags());
                        nfields  = new ServiceField[ns2.getNoteFields().length];
                        session.getUser().getClient();
                        int i=0;
                        // nfields is filled by position, so the i-th code field is taken to match
                        // the i-th note field of ns2. If the code group has more code fields than
                        // ns2 has note fields, nfields[i] goes past the end and throws. A code
                        // field whose type is none of the four listed leaves its slot null, and
                        // the clone loop for the next patient would then fail on it. A gap in a
                        // sparse ns2 gets an empty field, as a field not shared by the group does.
                        for (CodeField cf : session.getCodeFields(codes, date.toLocalDate())) {
                            // Code fields come from the code group as of the service's start date,
                            // in the order that positions nfields.
                            if (cf.getFlags().get(CodeField.Flags.GROUP.getId()) && ns2.getNoteFields()[i] != null)
                                nfields[i] = ns2.getNoteFields()[i].clone();
                            else {
                                switch (cf.getType()) {
                                    case TEXT:
                                            nfields[i] = new ServiceField.Text(); break;
                                    case CHAR:
                                            nfields[i] = new ServiceField.Char(); break;
                                    case CHECK:
                                            nfields[i] = new ServiceField.Check(cf.getParams()); break;
                                    case RADIO:
                                            nfields[i] = new ServiceField.Radio(cf.getParams()); break;
                                }
                            }
                            i++;
                        }
                    }
                }

                //  Save chart with new service.
                try {
                    // Runs for every loaded chart, whether or not its dialog returned a service; a
                    // save error is shown and the loop goes on to the next patient.
                    charts[k].save(session, io, false);
                } catch (Exception ex) { MsgDlg.showException(parent, ex); }
            }
        }

        //  Print preview of group notes.
        if (gsz == 0)
            MsgDlg.showWarning(this, "Cannot create notes for an empty group.");
        else
            createSummary(pg, date, next, billdur, gsz, focus, rows);
    }

    /////////////////////////////////////////////////////
    //  Group note summary form.
    
    private void createSummary(PatientGroup pg, DateTime date, DateTime next, int billdur,
                               int gsz, String focus, HashMap<Patient, ServiceSequence> rows) {

        // The header always uses the group's own facility, not any facility chosen in the dialogs;
        // the third line is city, comma, state, two spaces, then zip code.
        String f3 = pg.getFacility().getCity() + ", " + pg.getFacility().getState() + "  " + pg.getFacility().getZipCode();
        DateTimeFormatter df1 = DateTimeFormat.forPattern("MM/dd/yy");
        // A null date prints N/A; the session date shows only a two-digit year date, while the
        // next session also shows a 12-hour time with an AM/PM marker.
        String sdate = date == null ? "N/A" : df1.print(date);

        DateTimeFormatter df2 = DateTimeFormat.forPattern("MM/dd/yy hh:mm a");
        String ndate = next == null ? "N/A" : df2.print(next);
        
        Book book = new Book();
        Paper paper = new Paper();
        PageFormat format = new PageFormat();
        Font regular   = new Font("Sans", Font.PLAIN, 12);
        Font bold      = new Font("Sans", Font.BOLD, 12);
        Font bigBold   = new Font("Sans", Font.BOLD, 16);
        FontRenderContext frc = TextItem.createFontRenderContext();

        format.setOrientation(PageFormat.PORTRAIT);
        // The margins are 35 points on the left and top and 37 on the right and bottom; on Java's
        // default letter Paper of 612 by 792 points, this leaves a printable area of 540 by 720.
        paper.setImageableArea(35, 35, paper.getWidth() - 72.0, paper.getHeight() - 72.0);
        format.setPaper(paper);

        // Items are placed on an 8-column grid; row starts at 1 and the double increment means
        // nothing is placed in row 2 between the title and the facility name.
        int row = 1;
        PrintContainer size = new PrintContainer();
        size.add(new TextItem(bigBold, frc, "GROUP PARTICIPATION DOCUMENTATION"),
                 new PrintGBC(0, row, 8, 1, 0f, 0f, GridBagConstraints.CENTER, GridBagConstraints.NONE));
        row++; row++;
        size.add(new TextItem(bold, frc, pg.getFacility().getName()),
                 new PrintGBC(0, row, 8, 1, 0f, 0f, GridBagConstraints.CENTER, GridBagConstraints.NONE));
        row++;
        size.add(new TextItem(bold, frc, pg.getFacility().getAddr1() + " " + pg.getFacility().getAddr2()),
                 new PrintGBC(0, row, 8, 1, 0f, 0f, GridBagConstraints.CENTER, GridBagConstraints.NONE));
        row++;
        size.add(new TextItem(bold, frc, f3),
                 new PrintGBC(0, row, 8, 1, 0f, 0f, GridBagConstraints.CENTER, GridBagConstraints.NONE));
        row++;
        size.add(new TextItem(bold, frc, pg.getFacility().getPhone()),
                 new PrintGBC(0, row, 8, 1, 0f, 0f, GridBagConstraints.CENTER, GridBagConstraints.NONE));

        row++;
        // A 525-point, one-point-high rectangle spans all 8 columns as a rule line and fits within
        // the 540-point printable width.
        size.add(new PrintRectangle(525, 1),
                 new PrintGBC(0, row, 8, 1, 0f, 0f, GridBagConstraints.WEST, GridBagConstraints.NONE));
        row++;
        size.add(new TextItem(bold, frc, "Therapist: "),
                 new PrintGBC(0, row, 1, 1, 0f, 0f, GridBagConstraints.WEST, GridBagConstraints.NONE));
        // Prints the group's therapist signature as of the session date, or NONE SELECTED when the
        // group has no therapist; the signature line at the bottom uses an empty string instead.
        size.add(new TextItem(regular, frc, pg.getTherapist() == null ? "NONE SELECTED" : pg.getTherapist().getSignature(_session, new LocalDate(date))),
                 new PrintGBC(1, row, 8, 1, 1f, 1f, GridBagConstraints.WEST, GridBagConstraints.NONE));
        row++;
        size.add(new TextItem(bold, frc, "Session date: "),
                 new PrintGBC(0, row, 1, 1, 0f, 0f, GridBagConstraints.WEST, GridBagConstraints.NONE));
        size.add(new TextItem(regular, frc, sdate),
                 new PrintGBC(1, row, 2, 1, 1f, 1f, GridBagConstraints.WEST, GridBagConstraints.NONE));
        row++;
        size.add(new TextItem(bold, frc, "Next session: "),
                 new PrintGBC(0, row, 1, 1, 0f, 0f, GridBagConstraints.WEST, GridBagConstraints.NONE));
        size.add(new TextItem(regular, frc, ndate),
                 new PrintGBC(1, row, 2, 1, 1f, 1f, GridBagConstraints.WEST, GridBagConstraints.NONE));
        row++;
        size.add(new TextItem(bold, frc, "Group size: "),
                 new PrintGBC(0, row, 1, 1, 0f, 0f, GridBagConstraints.WEST, GridBagConstraints.NONE));
        size.add(new TextItem(regular, frc, Integer.toString(gsz)),
                 new PrintGBC(1, row, 1, 1, 1f, 1f, GridBagConstraints.WEST, GridBagConstraints.NONE));
        row++;
        size.add(new TextItem(bold, frc, "Group focus: "),
                 new PrintGBC(0, row, 1, 1, 0f, 0f, GridBagConstraints.WEST, GridBagConstraints.NONE));
        size.add(new TextItem(regular, frc, focus),
                 new PrintGBC(1, row, 8, 1, 1f, 1f, GridBagConstraints.WEST, GridBagConstraints.NONE));
        row++;
        size.add(new PrintRectangle(525, 1),
                 new PrintGBC(0, row, 8, 1, 1f, 1f, GridBagConstraints.WEST, GridBagConstraints.NONE));
        row++;
        size.add(new TextItem(regular, frc, " "),
                 new PrintGBC(0, row, 8, 1, 0f, 0f, GridBagConstraints.WEST, GridBagConstraints.NONE));
        row++;
        size.add(new TextItem(bigBold, frc, "Participants: "),
                 new PrintGBC(0, row, 1, 1, 1f, 1f, GridBagConstraints.WEST, GridBagConstraints.NONE));
        row++;
        size.add(new TextItem(bold, frc, "Name"),
                 new PrintGBC(0, row, 2, 1, 0f, 0f, GridBagConstraints.WEST, GridBagConstraints.NONE));
        size.add(new TextItem(bold, frc, "Start  "),
                 new PrintGBC(2, row, 1, 1, 0f, 0f, GridBagConstraints.WEST, GridBagConstraints.NONE));
        size.add(new TextItem(bold, frc, "End"),
                 new PrintGBC(3, row, 1, 1, 0f, 0f, GridBagConstraints.WEST, GridBagConstraints.NONE));
        size.add(new TextItem(bold, frc, "Service"),
                 new PrintGBC(4, row, 4, 1, 1f, 0f, GridBagConstraints.WEST, GridBagConstraints.NONE));
        row++;
        size.add(new PrintRectangle(525, 1),
                 new PrintGBC(0, row, 8, 1, 0f, 0f, GridBagConstraints.WEST, GridBagConstraints.NONE));
        row++;
        // One line per accepted service, in the order the dialogs were completed.
        Iterator<Map.Entry<Patient, ServiceSequence>> it = rows.entrySet().iterator();
        ServiceSequence ns;
        String name, start, end;
        DateTimeFormatter timeOnly = DateTimeFormat.forPattern("HH:mm");
        while (it.hasNext()) {
            Map.Entry<Patient, ServiceSequence> e = it.next();
            ns = e.getValue();
            //  Code group ids 191 and 190 are the cancelled and info-only codes.
            if (ns.getCodeGroup().getId() == 191)
                name = "N/A (Cancelled session)";
            else if (ns.getCodeGroup().getId() == 190)
                name = "N/A (For Information Only)";
            else
                name = ns.getCodeGroup().toString();
            // Bill duration divided by 60 is added to the start as minutes; for example, 2700
            // gives 45, so a 10:00 start ends at 10:45. Start and end use a 24-hour HH:mm format.
            int in = ns.getBillDuration() / 60;
            int out = in;
            DateTime endTime = ns.getStartDate().plusMinutes(out);
            start = timeOnly.print(ns.getStartDate());
            end = timeOnly.print(endTime);
            size.add(new TextItem(regular, frc, e.getKey().toString()),
                     new PrintGBC(0, row, 2, 1, 1f, 1f, GridBagConstraints.WEST, GridBagConstraints.NONE));
            size.add(new TextItem(regular, frc, start),
                     new PrintGBC(2, row, 1, 1, 1f, 1f, GridBagConstraints.WEST, GridBagConstraints.NONE));
            size.add(new TextItem(regular, frc, end),
                     new PrintGBC(3, row, 1, 1, 1f, 1f, GridBagConstraints.WEST, GridBagConstraints.NONE));
            size.add(new TextItem(regular, frc, name),
                     new PrintGBC(4, row, 4, 1, 1f, 1f, GridBagConstraints.WEST, GridBagConstraints.NONE));
            row++;
        }
        // Four blank lines leave room above the sign-off: a 200-point signature line over columns
        // 0 to 2 and a 75-point date line from column 4.
        for (int k=0; k<4; k++) {
            size.add(new TextItem(regular, frc, " "),
                     new PrintGBC(0, row, 8, 1, 0f, 0f, GridBagConstraints.WEST, GridBagConstraints.NONE));
            row++;
        }
        size.add(new PrintRectangle(200, 1),
                 new PrintGBC(0, row, 3, 1, 0f, 0f, GridBagConstraints.WEST, GridBagConstraints.NONE));
        size.add(new PrintRectangle(75, 1),
                 new PrintGBC(4, row, 2, 1, 0f, 0f, GridBagConstraints.WEST, GridBagConstraints.NONE));
        row++;
        size.add(new TextItem(bold, frc, pg.getTherapist() == null ? "" : pg.getTherapist().getSignature(_session, new LocalDate(date))),
                 new PrintGBC(0, row, 3, 1, 1f, 1f, GridBagConstraints.WEST, GridBagConstraints.NONE));
        size.add(new TextItem(bold, frc, "Date"),
                 new PrintGBC(4, row, 2, 1, 1f, 1f, GridBagConstraints.WEST, GridBagConstraints.NONE));

        // Lays the container out into the book's pages with the format above and opens a preview;
        // nothing is sent to a printer here.
        size.appendToBook(book, format);
        PrintPreview.show(this, book);
        return;
    }
}
