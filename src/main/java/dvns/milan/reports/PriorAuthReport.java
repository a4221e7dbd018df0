/*
 * Builds a Swing search form for prior authorizations, turns its criteria into a Query, runs that
 * query through MilanIO and lists the returned rows in a table. The constructor fills each
 * selector with a placeholder entry followed by session data, lays out the form and ends in
 * defaults(), so the panel opens with default criteria and an empty table. search() calls
 * readScreen(), runs the Query and loads its first result list into the table model;
 * runQuery(Query) first copies a saved query back onto the form and then searches. The last Query
 * is kept in _query, which print() and chart() reuse, and the view, chart and print buttons are
 * enabled only while the table holds rows.
 */
package dvns.milan.reports;

import dvns.data.Id;
import dvns.data.Query;
import dvns.gui.LinkBox;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.BoxListModel;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.components.TableListModel;
import dvns.milan.data.Authorization;
import dvns.milan.data.Chart;
import dvns.milan.data.Facility;
import dvns.milan.data.Patient;
import dvns.milan.data.Payor;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.data.User;
import dvns.milan.editors.PriorAuthDialog;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.CallBack;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.IdUtils;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.Cursor;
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
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.joda.time.LocalDate;
import org.joda.time.MutableDateTime;

/**
 * <p>PriorAuthReport:</p>
 *
 * <p>A query report that lets user select through a search criteria.</p>
 *
 */
public class PriorAuthReport extends JPanel implements Report {

  private List<Patient>       _patients;
  private List<User>          _writers;
  private List<User>          _contacts;
  private List<Facility>      _facilities;
  /**
   * Holds the payor placeholder and the session payors as plain Id values; only the entries after
   * index 0 are sorted, by toString ignoring case.
   */
  private List<Id>            _payors;
  /**
   * Columns come from the PriorAuth report structure; view() and chart() read column 0 of a row as
   * the Integer prior-auth id.
   */
  private TableListModel      _tableModel;

  private JButton             _view;
  private JButton             _chart;
  private JButton             _print;
  private JButton             _clear;
  private JButton             _defaults;
  private JButton             _search;
  private JButton             _cancel;
  private JLabel              _totalRows;
  private JComboBox           _payor;
  private JComboBox           _type;
  /**
   * Filled straight from PAMoot with no ANY entry, so readScreen passes the chosen id unchanged,
   * unlike type and status.
   */
  private JComboBox           _moot;
  private JComboBox           _status;
  private JComboBox           _extra1;
  private JComboBox           _extra2;
  private JComboBox           _extra3;
  private LinkBox             _patient;
  private LinkBox             _contact;
  private LinkBox             _writer;
  private LinkBox             _facility;
  private JTextField          _comments;
  private JTextField          _paNum;
  private DateTimeEditor      _expStart;
  private DateTimeEditor      _effStart;
  private DateTimeEditor      _effStop;
  private DateTimeEditor      _expStop;

  /**
   * First item of the type and status models; readScreen tests for it with ==, so it relies on the
   * model returning this same String object.
   */
  private static final String ANY = "*ANY*";
  
  /**
   * Choices for the three extra result columns; clear() picks indices 0, 1 and 3, which are
   * Comments, Completed and Submitted, leaving Level unused by default.
   */
  private String[]            _extraFields = new String[]{"Comments", "Completed", "Level", "Submitted"};

  private Session             _session;
  private JTable              _table;
  private ReportsPanel        _rp;
  /**
   * Null until setCallBack runs; both Cancel and chart() call it to close the window holding this
   * panel.
   */
  private CallBack            _dispose;
  private MilanIO             _io;
  /**
   * Last query read from the form, restored by runQuery, or the placeholder set by clear();
   * print() exports or prints through it.
   */
  private Query               _query;

  /**
   * Builds every list, control and layout cell, then calls defaults(); no search runs until the
   * user asks or runQuery is called.
   */
  public PriorAuthReport(ReportsPanel rp, Session session, MilanIO io) {
    this._session = session;
    this._io = io;
    this._rp = rp;

    _totalRows = new JLabel("Results: 0");

    _patients   = new ArrayList<Patient>(100);
    _writers    = new ArrayList<User>(50);
    _contacts   = new ArrayList<User>(50);
    _facilities = new ArrayList<Facility>(10);
    _payors     = new ArrayList<Id>(10);

    _extra1     = new JComboBox(_extraFields);
    _extra2     = new JComboBox(_extraFields);
    _extra3     = new JComboBox(_extraFields);

    // Each list starts with a bogus placeholder entry, which is sorted along with the real
    // entries, except in the payors and facilities, which are sorted after it.
    _payors.add(Payor.getBogus());
    _payors.addAll(session.getPayors());

    _patients.add(Patient.getBogus());
    _patients.addAll(_session.getPatients());

    _writers.add(User.getBogus());
    _writers.addAll(_session.getUsers());

    _contacts.add(User.getBogus());
    _contacts.addAll(_session.getUsers());

    _facilities.add(Facility.getBogus());
    _facilities.addAll(_session.getUserFacilities());

    // sort the drop-down boxes
    Collections.sort(_payors.subList(1, _payors.size()), new OrderByToStringIgnoreCase());
    Collections.sort(_patients);
    Collections.sort(_writers);
    Collections.sort(_contacts);
    Collections.sort(_facilities.subList(1, _facilities.size()));

    _payor    = new JComboBox(_payors.toArray());
    _facility = new LinkBox(_facilities, true);
    _patient  = new LinkBox(_patients, true);
    _contact  = new LinkBox(_contacts, true);
    _writer   = new LinkBox(_writers, true);
    _moot     = new JComboBox(PriorAuth.PAMoot.values());
    // Because ANY is the model's first item, setSelectedIndex(0) in clear() means no type filter.
    _type     = new JComboBox(new BoxListModel(ANY, PriorAuth.PAType.values()));
    _status   = new JComboBox(new BoxListModel(ANY, PriorAuth.PAStatus.values()));

    _comments = UIUtils.createTextField(20);
    _effStart = new DateTimeEditor(false, false, "Effective Start");
    _effStop  = new DateTimeEditor(false, false, "Effective Stop");
    _expStart = new DateTimeEditor(false, false, "Expires Start");
    _expStop  = new DateTimeEditor(false, false, "Expires Stop");
    _paNum    = UIUtils.createTextField(20);
    // Pressing Enter in the PA number field runs a search with all current criteria.
    _paNum.addActionListener(new AbstractAction() {
      public void actionPerformed(ActionEvent ae) {
        search();
      }
    });

    // The column structure is taken once here from the PriorAuth query type; readScreen builds a
    // fresh QueryType for every search.
    Query.QueryType qt = null;
    try { qt = new Query.QueryType(new ReportStruct(), "PriorAuth"); }
    catch (Exception e) {}

    _table = new JTable(_tableModel = new TableListModel(qt.getR1Struct()));
    _tableModel.setTable(_table);
    _tableModel.addMouseListenerToHeaderInTable(_table);
    _table.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // A double click, or a click with the middle button (BUTTON2), opens the selected row just
        // like the View button.
        if (e.getClickCount() == 2 || e.getButton() == MouseEvent.BUTTON2) {
          view();
        }
      }
    });

    // Build the buttons.
    _clear = new JButton(new AbstractAction("Clear") {
      public void actionPerformed(ActionEvent ae) {
        clear();
      }
    });
    _defaults = new JButton(new AbstractAction("Defaults") {
      public void actionPerformed(ActionEvent ae) {
        defaults();
      }
    });
    _search = new JButton(new AbstractAction("Search") {
      public void actionPerformed(ActionEvent ae) {
        search();
      }
    });
    _print = new JButton(new AbstractAction("Print/Export") {
      public void actionPerformed(ActionEvent ae) {
        print();
      }
    });
    _view = new JButton(new AbstractAction("View") {
      public void actionPerformed(ActionEvent ae) {
        view();
      }
    });
    _chart = new JButton(new AbstractAction("Open Chart") {
      public void actionPerformed(ActionEvent ae) {
        chart();
      }
    });
    _cancel = new JButton(new AbstractAction("Cancel") {
      public void actionPerformed(ActionEvent ae) {
        _dispose.perform();
      }
    });
    // Open Chart takes T and Cancel takes N because C is already held by Clear.
    _clear.setMnemonic(KeyEvent.VK_C);
    _defaults.setMnemonic(KeyEvent.VK_D);
    _search.setMnemonic(KeyEvent.VK_S);
    _print.setMnemonic(KeyEvent.VK_P);
    _view.setMnemonic(KeyEvent.VK_V);
    _chart.setMnemonic(KeyEvent.VK_T);
    _cancel.setMnemonic(KeyEvent.VK_N);

    // Cancel stays hidden until setCallBack supplies a dispose action.
    _cancel.setVisible(false);

    setLayout(new GridBagLayout());

    JPanel search = new JPanel();
    search.setLayout(new GridBagLayout());

    Insets insets = new Insets(0, 3, 0, 3);
    // The criteria form is a six-column grid of label and control pairs over six rows; only the
    // comments field spans three columns.
    search.add(new JLabel("Writer"), new GBC(0, 0, 1, 1, 0.0, 0.0,
        GBC.WEST, GBC.BOTH, insets, 0, 0));
    search.add(_writer, new GBC(1, 0, 1, 1, 0.0, 0.0,
        GBC.WEST, GBC.BOTH, insets, 0, 0));
    search.add(new JLabel("Ignore"), new GBC(2, 0, 1, 1, 0.0, 0.0,
        GBC.WEST, GBC.BOTH, insets, 0, 0));
    search.add(_moot, new GBC(3, 0, 1, 1, 0.0, 0.0,
        GBC.WEST, GBC.BOTH, insets, 0, 0));
    search.add(new JLabel("Type"), new GBC(4, 0, 1, 1, 0.0, 0.0,
        GBC.WEST, GBC.BOTH, insets, 0, 0));
    search.add(_type, new GBC(5, 0, 1, 1, 0.0, 0.0,
        GBC.WEST, GBC.BOTH, insets, 0, 0));
    search.add(new JLabel("Facility"), new GBC(0, 1, 1, 1, 0.0, 0.0,
        GBC.WEST, GBC.BOTH, insets, 0, 0));
    search.add(_facility, new GBC(1, 1, 1, 1, 0.0, 0.0,
        GBC.WEST, GBC.BOTH, insets, 0, 0));
    search.add(new JLabel("Patient"), new GBC(2, 1, 1, 1, 0.0, 0.0,
        GBC.WEST, GBC.BOTH, insets, 0, 0));
    search.add(_patient, new GBC(3, 1, 1, 1, 0.0, 0.0,
        GBC.WEST, GBC.BOTH, insets, 0, 0));
    search.add(new JLabel("Payor"), new GBC(4, 1, 1, 1, 0.0, 0.0,
        GBC.WEST, GBC.BOTH, insets, 0, 0));
    search.add(_payor, new GBC(5, 1, 1, 1, 0.0, 0.0,
        GBC.WEST, GBC.BOTH, insets, 0, 0));
    search.add(new JLabel("Status"), new GBC(0, 2, 1, 1, 0.0, 0.0,
        GBC.WEST, GBC.BOTH, insets, 0, 0));
    search.add(_status, new GBC(1, 2, 1, 1, 0.0, 0.0,
        GBC.WEST, GBC.BOTH, insets, 0, 0));
    search.add(new JLabel("Effective Start"), new GBC(2, 2, 1, 1, 0.0, 0.0,
        GBC.WEST, GBC.BOTH, insets, 0, 0));
    // Weight 0.5 on the effective-date editors lets their grid columns, 3 and 5, take the spare
    // width.
    search.add(_effStart, new GBC(3, 2, 1, 1, 0.5, 0.0,
        GBC.WEST, GBC.BOTH, insets, 0, 0));
    search.add(new JLabel("Effective Stop"), new GBC(4, 2, 1, 1, 0.0, 0.0,
        GBC.WEST, GBC.BOTH, insets, 0, 0));
    search.add(_effStop, new GBC(5, 2, 1, 1, 0.5, 0.0,
        GBC.WEST, GBC.BOTH, insets, 0, 0));
    search.add(new JLabel("Contact"), new GBC(0, 3, 1, 1, 0.0, 0.0,
        GBC.WEST, GBC.BOTH, insets, 0, 0));
    search.add(_contact, new GBC(1, 3, 1, 1, 0.0, 0.0,
        GBC.WEST, GBC.BOTH, insets, 0, 0));
    search.add(new JLabel("Expires Start"), new GBC(2, 3, 1, 1, 0.0, 0.0,
        GBC.WEST, GBC.BOTH, insets, 0, 0));
    search.add(_expStart, new GBC(3, 3, 1, 1, 0.0, 0.0,
        GBC.WEST, GBC.BOTH, insets, 0, 0));
    search.add(new JLabel("Expires Stop"), new GBC(4, 3, 1, 1, 0.0, 0.0,
        GBC.WEST, GBC.BOTH, insets, 0, 0));
    search.add(_expStop, new GBC(5, 3, 1, 1, 0.0, 0.0,
        GBC.WEST, GBC.BOTH, insets, 0, 0));
    search.add(new JLabel("PA Number"), new GBC(0, 4, 1, 1, 0.0, 0.0,
        GBC.WEST, GBC.BOTH, insets, 0, 0));
    search.add(_paNum, new GBC(1, 4, 1, 1, 0.0, 0.0,
        GBC.WEST, GBC.BOTH, insets, 0, 0));
    search.add(new JLabel("Comments"), new GBC(2, 4, 1, 1, 0.0, 0.0,
        GBC.WEST, GBC.BOTH, insets, 0, 0));
    search.add(_comments, new GBC(3, 4, 3, 1, 0.0, 0.0,
        GBC.WEST, GBC.BOTH, insets, 0, 0));

    search.add(new JLabel("Extra Result 1 "), new GBC(0, 5, 1, 1, 0.0, 0.0,
        GBC.WEST, GBC.BOTH, insets, 0, 0));
    search.add(_extra1, new GBC(1, 5, 1, 1, 0.0, 0.0,
        GBC.WEST, GBC.BOTH, insets, 0, 0));
    search.add(new JLabel("Extra Result 2 "), new GBC(2, 5, 1, 1, 0.0, 0.0,
        GBC.WEST, GBC.BOTH, insets, 0, 0));
    search.add(_extra2, new GBC(3, 5, 1, 1, 0.0, 0.0,
        GBC.WEST, GBC.BOTH, insets, 0, 0));
    search.add(new JLabel("Extra Result 3 "), new GBC(4, 5, 1, 1, 0.0, 0.0,
        GBC.WEST, GBC.BOTH, insets, 0, 0));
    search.add(_extra3, new GBC(5, 5, 1, 1, 0.0, 0.0,
        GBC.WEST, GBC.BOTH, insets, 0, 0));

    add(search, new GBC(0, 0, 2, 1, 0.0, 0.0,
        GBC.WEST, GBC.BOTH, insets, 0, 0));

    JPanel panel = new JPanel();
    panel.add(_search);
    panel.add(_defaults);
    panel.add(_clear);

    JPanel sum = new JPanel();
    sum.add(_totalRows);
    sum.add(_print);
    sum.add(_cancel);

    JPanel bottom = new JPanel();
    bottom.add(_view);
    bottom.add(_chart);

    add(panel, new GBC(0, 2, 2, 1, 0.0, 0.0,
        GBC.WEST, GBC.NONE, insets, 0, 0));
    add(sum, new GBC(1, 2, 1, 1, 0.0, 0.0,
        GBC.EAST, GBC.NONE, insets, 0, 0));
    // The table is the only component with vertical weight, so it absorbs all extra height of the
    // panel.
    add(new JScrollPane(_table), new GBC(0, 3, 2, 1, 1.0, 0.5,
        GBC.WEST, GBC.BOTH, insets, 0, 0));
    add(bottom, new GBC(0, 4, 2, 1, 0.0, 0.0,
        GBC.WEST, GBC.NONE, insets, 0, 0));

    defaults();
  }

  /**
   * Lets the reports framework place this panel through the Report interface.
   */
  public JComponent getComponent() {
    return this;
  }

  /**
   * Stores the callback and reveals Cancel, which needs a dispose action to do anything.
   */
  public void setCallBack(CallBack dispose) {
    _dispose = dispose;
    _cancel.setVisible(true);
  }

  /**
   * Restores a saved query onto the form and searches; returns true only when rows come back. Each
   * loop keeps going after a match, so the last matching entry wins, and with no match the
   * placeholder chosen by clear() stays selected.
   */
  public boolean runQuery(Query query) {
    clear();

    for (int i = 0; i < _patient.getItemCount(); i++) {
      if (query.getIntParam1() == ((Patient)_patient.getItemAt(i)).getId())
        _patient.setSelectedIndex(i);
    }
    for (int i = 0; i < _writer.getItemCount(); i++) {
      if (query.getIntParam2() == ((User)_writer.getItemAt(i)).getId())
        _writer.setSelectedIndex(i);
    }
    for (int i = 0; i < _contact.getItemCount(); i++) {
      if (query.getIntParam3() == ((User)_contact.getItemAt(i)).getId())
        _contact.setSelectedIndex(i);
    }
    for (int i = 0; i < _facility.getItemCount(); i++) {
      if (query.getIntParam4() == ((Facility)_facility.getItemAt(i)).getId())
        _facility.setSelectedIndex(i);
    }
    for (int i = 0; i < _payor.getItemCount(); i++) {
      if (query.getIntParam5() == ((Id)_payor.getItemAt(i)).getId())
        _payor.setSelectedIndex(i);
    }
    // Status and type params use 0 for ANY and otherwise position plus one, e.g. param 3 selects
    // values()[2]; this round-trips with readScreen's getId()+1 only while each id equals its
    // position in values().
    if (query.getIntParam6() == 0) _status.setSelectedItem(ANY);
    else _status.setSelectedItem(PriorAuth.PAStatus.values()[query.getIntParam6()-1]);
    if (query.getIntParam7() == 0) _type.setSelectedItem(ANY);
    else _type.setSelectedItem(PriorAuth.PAType.values()[query.getIntParam7()-1]);
    for (int i = 0; i < _moot.getItemCount(); i++) {
      if (query.getIntParam8() == ((PriorAuth.PAMoot)_moot.getItemAt(i)).getId())
        _moot.setSelectedIndex(i);
    }
    if (query.getStrParam1() != null) _comments.setText(query.getStrParam1());
    if (query.getDateParam1() != null) _effStart.setDateTime(query.getDateParam1());
    if (query.getDateParam2() != null) _effStop.setDateTime(query.getDateParam2());
    if (query.getDateParam3() != null) _expStart.setDateTime(query.getDateParam3());
    if (query.getDateParam4() != null) _expStop.setDateTime(query.getDateParam4());
    _comments.setText(query.getStrParam1());
    _paNum.setText(query.getStrParam2());
    // search() reads the restored form back into a new Query, so _query is replaced again once the
    // search runs.
    this._query = query;
    _view.setEnabled(false);
    _chart.setEnabled(false);
    _print.setEnabled(false);
    return search();
  }

  /**
   * Returns null after showing an error if any date field is non-empty and either fails to parse
   * or falls outside DEFAULT_MIN..DEFAULT_MAX; an empty date field sends null, meaning no bound.
   */
  private Query readScreen()
          throws Exception {
    int payor = ((Id)_payor.getSelectedItem()).getId();
    // Encodes type as 0 for ANY or id plus one, so a PAType with id 0 is sent as 1.
    int type  = _type.getSelectedItem() == ANY ? 0 : ((PriorAuth.PAType)_type.getSelectedItem()).getId() + 1;
    int stat  = _status.getSelectedItem() == ANY ? 0 : ((PriorAuth.PAStatus)_status.getSelectedItem()).getId() + 1;
    int moot  = ((PriorAuth.PAMoot)_moot.getSelectedItem()).getId();
    // Link boxes report the id of the selected entry, which after clear() is the placeholder's id.
    int pat   = _patient.getSelectedItemId();
    int fac   = _facility.getSelectedItemId();
    int writer  = _writer.getSelectedItemId();
    int contact = _contact.getSelectedItemId();
    String xtra1 = (String)_extra1.getSelectedItem();
    String xtra2 = (String)_extra2.getSelectedItem();
    String xtra3 = (String)_extra3.getSelectedItem();
    String paNum = _paNum.getText();

    String ss = _effStart.getText();
    String ts = _effStop.getText();
    String es = _expStart.getText();
    String et = _expStop.getText();
    String errorMsg = "Invalid Effective Start Field (Format: mm/dd/yyyy)";
    // Each of the four date fields follows this same pattern, and validation stops at the first
    // bad field.
    LocalDate ssDate = DateUtils.parseLocalDate(ss);
    if (ss.length() > 0
            && (ssDate == null
            || ssDate.isBefore(DateUtils.DEFAULT_MIN.toLocalDate())
            || ssDate.isAfter(DateUtils.DEFAULT_MAX.toLocalDate())))
      { MsgDlg.showError(this, errorMsg); return null; }

    errorMsg = "Invalid Effective Stop Field (Format: mm/dd/yyyy)";
    LocalDate tsDate = DateUtils.parseLocalDate(ts);
    if (ts.length() > 0
            && (tsDate == null
            || tsDate.isBefore(DateUtils.DEFAULT_MIN.toLocalDate())
            || tsDate.isAfter(DateUtils.DEFAULT_MAX.toLocalDate())))
    { MsgDlg.showError(this, errorMsg); return null; }

    errorMsg = "Invalid Expires Start Field (Format: mm/dd/yyyy)";
    LocalDate esDate = DateUtils.parseLocalDate(es);
    if (es.length() > 0
            && (esDate == null
            || esDate.isBefore(DateUtils.DEFAULT_MIN.toLocalDate())
            || esDate.isAfter(DateUtils.DEFAULT_MAX.toLocalDate())))
      { MsgDlg.showError(this, errorMsg); return null; }

    errorMsg = "Invalid Expires Stop Field (Format: mm/dd/yyyy)";
    LocalDate etDate = DateUtils.parseLocalDate(et);
    if (et.length() > 0
            && (etDate == null
            || etDate.isBefore(DateUtils.DEFAULT_MIN.toLocalDate())
            || etDate.isAfter(DateUtils.DEFAULT_MAX.toLocalDate())))
      { MsgDlg.showError(this, errorMsg); return null; }

    // runQuery reads these values back as int params 1 to 8, date params 1 to 4 and string params
    // 1 and 2 in this same order, so the two must change together.
    Query.QueryType qt = new Query.QueryType(new ReportStruct(), "PriorAuth");

    return new Query(
              qt,
              pat,
              writer,
              contact,
              fac,
              payor,
              stat,
              type,
              moot,
              ssDate == null ? null : ssDate.toDateTimeAtStartOfDay(),
              tsDate == null ? null : tsDate.toDateTimeAtStartOfDay(),
              esDate == null ? null : esDate.plusDays(-1).toDateTimeAtStartOfDay(),
              etDate == null ? null : etDate.plusDays(-1).toDateTimeAtStartOfDay(),
              _comments.getText(),
              paNum,
              xtra1,
              xtra2,
              xtra3,
              _session.getTimeZones()
            );
  }

  /**
   * <p>Clear all cached fields.</p>
   *
   */
  private void clear() {
    // Resets every control to its first entry or blank, empties the results, and replaces the
    // stored query with the placeholder.
    this._query = Query.getBogus();

    _payor.setSelectedIndex(0);
    _patient.setSelectedIndex(0);
    _writer.setSelectedIndex(0);
    _facility.setSelectedIndex(0);
    _status.setSelectedIndex(0);
    _contact.setSelectedIndex(0);
    _type.setSelectedIndex(0);
    _moot.setSelectedIndex(0);
    _paNum.setText("");

    _comments.setText("");
    _effStart.setDateTime(null);
    _effStop.setDateTime(null);
    _expStart.setDateTime(null);
    _expStop.setDateTime(null);

    _extra1.setSelectedIndex(0);
    _extra2.setSelectedIndex(1);
    // Index 3 skips Level, giving Comments, Completed and Submitted as the default extra columns.
    _extra3.setSelectedIndex(3);

    _totalRows.setText("Results: 0");
    _tableModel.setValues(new ArrayList());

    _view.setEnabled(false);
    _chart.setEnabled(false);
    _print.setEnabled(false);
  }

  /**
   * <p>Clear all fields and fill in the default search criteria.</p>
   *
   */
  private void defaults() {
    // Starts from clear(), then sets the second PAMoot entry, status index 7 and an expiry window
    // 21 to 28 days after now.
    clear();

    _moot.setSelectedIndex(1);
    _status.setSelectedIndex(7);
    // MutableDateTime starts at the current instant and addDays changes it in place, so today+21
    // becomes today+28 after the second add; readScreen then sends today+20 and today+27.
    MutableDateTime m = new MutableDateTime();
    m.addDays(21);
    _expStart.setDateTime(m.toDateTime());
    m.addDays(7);
    _expStop.setDateTime(m.toDateTime());
  }

  /**
   * Returns true only when rows come back. An invalid form returns false before the table or
   * _query change, while a failed run leaves the table empty because r1 is still the empty list.
   */
  public boolean search() {
    List r1 = new ArrayList();
    
    try {
      Query q;
      // A QueryType failure inside readScreen is shown here and returns at once, keeping the
      // previous results on screen.
      try { q = readScreen(); }
      catch (Exception e) { MsgDlg.showError(this, e.getMessage()); return false; } //BUGBUG: transfer to log.
      if (q == null) return false;
      _query = q;

      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      _io.runQuery(_query, false);
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

      r1 = _query.getResult1();
      _query.getResult2();

    } catch (Exception e) { setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)); MsgDlg.showException(this, e); } //BUGBUG: transfer to log.

    _view.setEnabled(false);
    _chart.setEnabled(false);
    _print.setEnabled(false);
    _totalRows.setText("Results: " + r1.size());
    // Buttons are disabled first and re-enabled only when at least one row was returned.
    _tableModel.setValues(r1);
    if (r1.size() > 0)
    {
      _view.setEnabled(true);
      _chart.setEnabled(true);
      _print.setEnabled(true);
      return true;
    }
    return false;
  }

  /**
   * Needs exactly one selected row. The user edits a copy built from copied authorizations, so
   * cancelling leaves the chart's record untouched; on OK the copy is written back, the chart is
   * saved and the search reruns to refresh the table.
   */
  private void view() {

    int row = _table.getSelectedRows().length;
    if (row == 1)
    {
      try {
        int paId = (Integer)_tableModel.getValueAt(_table.getSelectedRows()[0], 0);
        Chart chart = _session.getChartForPriorAuth(this._io, paId);
        if (chart == null) throw new Exception("PriorAuth not found!");
        PriorAuth pa = IdUtils.find(chart.getPAs(), paId);
        List<Authorization> auths = Authorization.copy(pa.getAuths(), null);
        PriorAuth working = new PriorAuth(pa, auths);

        if (PriorAuthDialog.showDlg(this, _io, _session, chart, null, working, chart.getServices()))
        {
          pa.set(working, working.getAuths());
          chart.save(_session, _io, true);
          search();
        }
      } catch (Exception e) { MsgDlg.showException(this, e); }
    }
    else MsgDlg.showError(this, "Single selection required.");
  }

  /**
   * Needs exactly one selected row. When this panel is hosted somewhere other than the reports
   * panel, the reports panel reruns the current query before this window is disposed, and then the
   * patient's chart is opened.
   */
  private void chart() {
    int row = _table.getSelectedRows().length;
    if (row == 1)
    {
      try {
        int paId = (Integer)_tableModel.getValueAt(_table.getSelectedRows()[0],0);
        Chart chart = _session.getChartForPriorAuth(this._io, paId);
        if (chart == null) throw new Exception("PriorAuth not found!");
        if (!this.getParent().equals(this._rp)) {
          _rp.runReport(ReportStruct.ReportType.PRIORAUTH, this._query);
          this._dispose.perform();
        }
        _rp.openChart(chart.getPatient());
      } catch (Exception e) { MsgDlg.showException(this, e); }
    }
    else MsgDlg.showError(this, "Single selection required.");
  }

  /**
   * The dialog returns the index of the chosen option, so Export maps to YES_OPTION (0), Report to
   * NO_OPTION (1), Cancel to CANCEL_OPTION (2) and closing the dialog to CLOSED_OPTION (-1);
   * Report is preselected.
   */
  private void print() {
    Object [] options = {"Export", "Report", "Cancel"};
    int n = JOptionPane.showOptionDialog(this,
      "Export saves the report to a CSV file, Report prints the report.",
      "Print/Export Options",
      JOptionPane.YES_NO_OPTION,
      JOptionPane.QUESTION_MESSAGE,
      null, options, options[1]);

    if (n == JOptionPane.YES_OPTION)
    {
      // Export hands the rows currently in the table to the stored query to save as a CSV file.
      _query.saveMe(_tableModel.getValues());
    }
    else if (n == JOptionPane.NO_OPTION)
    {
      try {
        _query.print(_tableModel.getValues());
      } catch (Exception e) { MsgDlg.showException(this, e); } //BUGBUG: transfer to log.
    }
    else if (n == JOptionPane.CANCEL_OPTION || n == JOptionPane.CLOSED_OPTION)
    {
      return;
    }
    else { MsgDlg.showError(this, "Selection required."); }
  }
}
