/*
 * Runs a modal Swing dialog that shows, edits or creates one progress note: a Service whose
 * current ServiceSequence holds the start time, facility, therapist, service code group,
 * durations, flags, diagnosis, note fields and treatment-plan goals. The static show method builds
 * the dialog for a Dialog or Frame parent and returns the new Service that save builds, or null
 * when the user cancels. After init builds the tabs and setData loads the current sequence,
 * listeners on start, facility, therapist, service, setting and flag 2 run startChanged,
 * setCodeGroup and codeChanged in turn. These refresh the payor-derived code, note fields, goals
 * and prior-authorization usage read-out. Usage is shown in units, or as money through
 * MonetaryRunningTotal when bit 2 of the client's PA config is set and money bundles apply.
 */
package dvns.milan.editors;

import com.swabunga.spell.swing.JTextComponentSpellChecker;

import dvns.data.CustomTimeZone;
import dvns.data.VBitSet;
import dvns.gui.ImageViewer;
import dvns.gui.JComponentDialog;
import dvns.gui.MsgDlg;
import dvns.gui.SearchDialog;
import dvns.gui.Spell;
import dvns.gui.TextDialog;
import dvns.gui.UIUtils;
import dvns.gui.components.BoxListModel;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.table.TableObjectModel;
import dvns.milan.MilanApp;
import dvns.milan.data.ACL;
import dvns.milan.data.AuthBundle;
import dvns.milan.data.AuthExtent;
import dvns.milan.data.AuthUsage;
import dvns.milan.data.Authorization;
import dvns.milan.data.Chart;
import dvns.milan.data.Client;
import dvns.milan.data.ClientCodeGroup;
import dvns.milan.data.ClientSetting;
import dvns.milan.data.Code;
import dvns.milan.data.CodeField;
import dvns.milan.data.CodePayor;
import dvns.milan.data.DiagCode;
import dvns.milan.data.Diagnosis;
import dvns.milan.data.Facility;
import dvns.milan.data.FacilityPayorSet;
import dvns.milan.data.Lookup;
import dvns.milan.data.Objective;
import dvns.milan.data.Patient;
import dvns.milan.data.PatientPayorSet;
import dvns.milan.data.Payor;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Problem;
import dvns.milan.data.Program;
import dvns.milan.data.Service;
import dvns.milan.data.ServiceEvent;
import dvns.milan.data.ServiceField;
import dvns.milan.data.ServiceSequence;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.data.TxPlan;
import dvns.milan.data.TxService;
import dvns.milan.io.MilanIO;
import dvns.milan.reports.PrintService;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.GridBagConstants;
import dvns.util.IdUtils;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.MutableDateTime;

public class ServiceDialog extends JDialog
{
  /**
   * I/O handle; its online state decides whether saved notes can be edited and whether the event
   * tab and authorization details are loaded.
   */
  private MilanIO            _mio;
  /**
   * Service passed in by the caller; save reads its sequences and builds a new Service rather than
   * replacing this one, while edit and addCommentEvent act on it directly.
   */
  private Service            _service;
  /**
   * Value returned by show once the modal dialog closes: the Service built by save, or null after
   * discard or a window close.
   */
  private Service            _result;
  private Session            _session;
  private Patient            _patient;
  private Code               _code;
  /**
   * Prior authorization chosen for the current start date, set by the findPA overloads; it drives
   * the usage read-out, the treatment plan that is used, the REQ_AUTH check in save and the plan
   * id saved.
   */
  private PriorAuth          _crntPA;
  /**
   * Treatment plan id taken from the sequence; codeChanged replaces it with the plan picked from
   * the prior authorization only when the chart holds a plan with that id.
   */
  private int                _txPlan;
  private JSpinner           _billDur;
  private JSpinner           _totalDur;
  private DateTimeEditor     _start;
  private DateTimeEditor     _nextAppt;
  /**
   * Default start filled in when the sequence had none; readStart(true) rejects a start equal to
   * it, so save forces the user to pick a real time unless _suppress is set.
   */
  private DateTime           _badStart;
  /**
   * Code group seen on the last codeChanged call; a selection that is not this same instance
   * resets Bill Minutes to 0 before the code's default is applied.
   */
  private Lookup             _oldCG;
  private JTextField         _status = UIUtils.createTextField(0);
  private JComboBox          _facility;
  private JComboBox          _therapist;
  private JComboBox          _progress;
  private JComboBox          _codeGroup;
  private JComboBox          _setting;
  private BoxListModel<String, Lookup>     _codeModel;
  private BoxListModel<String, Lookup>     _settingModel;
  private BoxListModel<String, Facility>     _facModel;
  private BoxListModel<String, Therapist>    _therModel;
  private JTextField         _usageStatus;
  private JTextField         _usageLeft;
  private JTextField         _usageGranted;
  private JTextField         _usageNeeded;
  private JButton            _editUsage;
  private JSpinner           _groupSize;
  private JSpinner           _mileage;
  private JTextField         _groupFocus    = UIUtils.createTextField(40);
  /**
   * Set by edit so save appends the new sequence instead of replacing the last one.
   */
  private boolean            _newSequence   = false;
  /**
   * Caller option that locks mileage, next appointment, group and facility fields, restores cached
   * values in codeChanged and skips the unchanged-start check in readStart.
   */
  private boolean            _suppress      = false;
  private boolean            _isViewOnly    = false;
  /**
   * Client option: when Bill Minutes fall below a code's minimum, codeChanged sets 0 and lowers
   * the minimum to 0 instead of applying the code's default duration.
   */
  private boolean            _zeroDefaultTime = false;
  /**
   * Guards setListeners so repeated calls from edit do not register a second set of listeners.
   */
  private boolean            _listenersSet  = false;
  /**
   * Smallest allowed Bill Minutes for the chosen code, from the CodePayor minimum in seconds
   * divided by 60; save refuses anything lower.
   */
  private int                _minDur;
  private JPanel             _buttons       = new JPanel();
  private JPanel             _eventDetails;
  private JPanel             _main          = new JPanel(new GridBagLayout());
  private int                _mainRow       = 0;
  /**
   * Size, duration, focus and facility snapshot taken at the end of setData's loading; codeChanged
   * restores them when _suppress is on.
   */
  private int                _cachedSize    = 1;
  private int                _cachedDuration = 1;
  private String             _cachedFocus;
  private Facility              _cachedFac;
  private JPanel             _noteTab;
  private JPanel             _note;
  private JTabbedPane        _tabs          = new JTabbedPane();
  /**
   * One checkbox per selectable note field, indexed like _noteLabels; the entry is null for fields
   * that are always on.
   */
  private JCheckBox[]        _isFieldOn;
  private JCheckBox[]        _flags;
  /**
   * One label per diagnosis slot; the _diags, _diagNums, _diagBtns and _diagNames arrays are sized
   * from it and indexed in step with it.
   */
  private final String[]     DIAG_LABELS    = {
    "Diagnosis"
  };
  private DiagCode[]         _diags         = new DiagCode[DIAG_LABELS.length];
  private JTextField[]       _diagNums      = new JTextField[DIAG_LABELS.length];
  private JButton[]          _diagBtns      = new JButton[DIAG_LABELS.length];
  private JTextField[]       _diagNames     = new JTextField[DIAG_LABELS.length];
  private String[]           _noteLabels; // as defined in codefield
  /**
   * Note field values keyed by label; the map outlives each rebuild of the note tab, so text typed
   * under a label is kept when the service or start changes and reappears for any field with the
   * same label.
   */
  private Map<String, ServiceField> _noteValues    = new HashMap<String, ServiceField>();
  private static final String NO_ITEM       = "None";
  /**
   * Units of this note as first computed in units mode, or 0 for a new note; -1 means not yet
   * computed. setUsageUnitsMode adds it back before subtracting the current bill units.
   */
  private float              _originalUsage = -1;

  private Chart _chart;

  /**
   * Beginning and ending LOF scores, each limited to 0..99 and enabled only for codes with
   * REQ_GAF.
   */
  private JSpinner           _gafBegin      = new JSpinner(new SpinnerNumberModel(0, 0, 99, 1));
  private JSpinner           _gafEnd        = new JSpinner(new SpinnerNumberModel(0, 0, 99, 1));
  /**
   * Three goal slots and three objective slots, one pair per ServiceSequence.PST entry; each combo
   * has its own model so codeChanged and goalChanged can replace the choices per slot.
   */
  private List<BoxListModel<String, Goal>>      _goalModels    = new ArrayList<BoxListModel<String, Goal>>(3);
  private JComboBox[]        _goals         = new JComboBox[3];
  private List<BoxListModel<String, Obj>>       _objModels     = new ArrayList<BoxListModel<String, Obj>>(3);
  private JComboBox[]        _objectives    = new JComboBox[3];
  /**
   * Method choices start with only TX_APP_NONE; setData and codeChanged replace them with the
   * methods found in the plan's objectives.
   */
  private BoxListModel<String, Lookup>     _txAppModel    = new BoxListModel<String, Lookup>(Arrays.asList(TX_APP_NONE));
  private JComboBox          _txApproach    = new JComboBox(_txAppModel);


  public static Service show(Component parent, Session session, Chart chart, Service s, MilanIO io) 
  {
    return show(parent, session, chart, s, io, false, false);
  }

  public static Service show(Component parent, Session session, Chart chart, Service s, MilanIO io, boolean suppress) 
  {
    return show(parent, session, chart, s, io, suppress, false);
  }

  /**
   * Picks the constructor from the parent type; a plain JComponent recurses with its top-level
   * window, and any other parent, including null, throws. setVisible blocks because the dialog is
   * modal, so _result is read only after save or discard has closed it.
   */
  public static Service show(Component parent, Session session, Chart chart, Service s, MilanIO io, boolean suppress, boolean viewOnly) 
  {
    ServiceDialog dlg;
    if (parent instanceof Dialog)
      dlg = new ServiceDialog((Dialog)parent, session, chart, s, io, suppress, viewOnly);
    else if (parent instanceof Frame)
      dlg = new ServiceDialog((Frame)parent, session, chart, s, io, suppress, viewOnly);
    else if (parent instanceof JComponent) 
      return show(((JComponent)parent).getTopLevelAncestor(), session, chart, s, io, suppress, viewOnly);
    else 
      throw new RuntimeException("Invalid parent component");

    // Replaces the DO_NOTHING_ON_CLOSE set in init; the windowClosing listener still calls
    // discard, so closing the window returns null.
    dlg.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    MilanApp.forceFit(dlg, false);
    dlg.setVisible(true);
    return dlg._result;
  }

  private ServiceDialog(Dialog parent, Session session, Chart chart, 
      Service s, MilanIO io, boolean suppress, boolean viewOnly) 
  {
    super(parent, "Progress Note: " + chart.getPatient(), true);
    init(session, chart, s, io, suppress, viewOnly);
  }

  private ServiceDialog(Frame parent, Session session, Chart chart, 
      Service s, MilanIO io, boolean suppress, boolean viewOnly) 
  {
    super(parent, "Progress Note: " + chart.getPatient(), true);
    init(session, chart, s, io, suppress, viewOnly);
  }

  /**
   * A sequence is writable only as a DRAFT by a user with NOTEEDIT, and then only if it has no
   * therapist or start yet, the user has NOTEMOJOHIGH, or the session covers that therapist on the
   * start date.
   */
  private static boolean calcRW(ServiceSequence current, Session session)
  {
    if (current.getStatus() != ServiceSequence.Status.DRAFT)
      return false;
    if (!session.hasPerm(Session.Perm.NOTEEDIT))
      return false;
    return current.getTherapist() == null 
      || session.hasPerm(Session.Perm.NOTEMOJOHIGH) 
      || current.getStartDate() == null 
      || session.hasTherapist(current.getTherapist(), current.getStartDate().toLocalDate());
  }

  public boolean getReadOnly() 
  {
    return _isViewOnly;
  }

  /**
   * Builds every tab and control, then loads data and only afterwards attaches listeners, so the
   * many programmatic selections made in setData do not start the startChanged and codeChanged
   * cascade.
   */
  private void init(Session session, Chart chart, Service s, MilanIO io, boolean suppress, boolean viewOnly) 
  {

    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() 
    {
      @Override
      public void windowClosing(WindowEvent e) 
      {
        discard();
      }
    });

    ServiceSequence current = s.getCurrent();
    _suppress = suppress;
    _isViewOnly = viewOnly;
    boolean showUsage = true;
    // A saved note (id above 0) can only be edited while online; an unsaved note can be edited
    // offline.
    boolean editable = calcRW(current, session) && (io.isOnline() || s.getId() <= 0);

    _mio = io;
    _chart = chart;
    _session = session;
    _service = s;
    _session = session;
    _patient = chart.getPatient();
    Client client = chart.getPatient().getClient();
    VBitSet noteFields = client.getNoteFields();
    VBitSet paConfig = client.getPAConfig();
    _zeroDefaultTime = client.hasNoteZeroDefaultTime();

    // Start may be set from five years ago up to the moment the dialog opens.
    MutableDateTime now = new MutableDateTime();
    DateTime max = now.toDateTime();
    now.addYears(-5);
    DateTime min = now.toDateTime();
    CustomTimeZone zone = null;
    // The start editor uses the zone stored with the sequence, falling back to the user's zone for
    // a note without one.
    if(current.getStartDateTZ() != null)
    {
      zone = current.getStartDateTZ();
    }
    else
    {
      zone = _session.getUserCustomTZ();
    }
    _start = new DateTimeEditor(null, min, max, true, true, true, _session.isDifferentTimeZone(), "Start", zone, _session.getFacZones());
    // Durations are edited in whole minutes, 0..999; setData and save convert to and from the
    // seconds stored in the sequence.
    _billDur = new JSpinner(new SpinnerNumberModel(0, 0, 999, 1));
    _totalDur = new JSpinner(new SpinnerNumberModel(0, 0, 999, 1));
    _facModel = new BoxListModel<String, Facility>();
    _facility = new JComboBox(_facModel);
    _therModel = new BoxListModel<String, Therapist>();
    _therapist = new JComboBox(_therModel);
    _codeModel = new BoxListModel<String, Lookup>();
    _codeGroup = new JComboBox(_codeModel);
    _groupSize = new JSpinner(new SpinnerNumberModel(1, 1, 99, 1));

    _settingModel = new BoxListModel<String, Lookup>();

    _tabs.addTab("Main", new JScrollPane(_main));
    _tabs.setMnemonicAt(0, KeyEvent.VK_M);

    //-- MAIN TAB --
    _main.add(new JLabel("Facility"), new GBC(0, _mainRow, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    _main.add(_facility, new GBC(1, _mainRow, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
    _main.add(new JLabel("Therapist"), new GBC(2, _mainRow, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    _main.add(_therapist, new GBC(3, _mainRow++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
    _main.add(new JLabel("Start"), new GBC(0, _mainRow, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    _main.add(_start, new GBC(1, _mainRow, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
    _main.add(new JLabel("Service"), new GBC(2, _mainRow, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    _main.add(_codeGroup, new GBC(3, _mainRow++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
    _main.add(new JLabel("Status"), new GBC(0, _mainRow, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    _main.add(_status, new GBC(1, _mainRow, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
    _main.add(new JLabel("Bill Minutes"), new GBC(2, _mainRow, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));

    JPanel p = new JPanel(new GridBagLayout());
    int x = 0;
    p.add(_billDur, new GBC(x++, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
    // Note-field bit 0 adds Total Minutes; the listener raises Total to Bill whenever Bill is
    // raised above it, e.g. Bill 50 with Total 45 makes Total 50.
    if(noteFields.get(0) == true) //Total Minutes
    {
      _billDur.addChangeListener(new ChangeListener() 
      {
        public void stateChanged(ChangeEvent e) 
        {
          Integer dv = (Integer)_billDur.getValue();
          if(((Integer)_totalDur.getValue()).intValue() < dv.intValue()) 
          {
            _totalDur.setValue(dv);
          }
        }
      });

      p.add(new JLabel("Total Minutes"), new GBC(x++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      p.add(_totalDur, new GBC(x++, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
    }

    if(showUsage)
    {
      // PA-config bit 2 selects money mode, where the Units field is stretched to hold a units and
      // cost pair and the remaining/granted widgets are hidden.
      _usageNeeded = paConfig.get(2) ? UIUtils.createTextField(0) : UIUtils.createTextField(5);
      _usageNeeded.setEditable(false);
      _usageNeeded.setToolTipText("Usage Units Used/Needed based on Duration");
      p.add(new JLabel("Units: "), new GBC(x++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      p.add(_usageNeeded, new GBC(x++, 0, 1, 1, (paConfig.get(2)==true) ? 1 : 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
      // Every Bill Minutes change recomputes the usage read-out with the code group and date last
      // passed to setUsage.
      _billDur.addChangeListener(new ChangeListener() 
      {
        public void stateChanged(ChangeEvent e) 
        {
          recalcRequiredUsage();
        }
      });
    }
    if(noteFields.get(1) == true) //Progress
    {
      _progress = new JComboBox(ServiceSequence.Progress.values());
      p.add(new JLabel("Progress"), new GBC(x++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      p.add(_progress, new GBC(x++, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
    }

    //UI definition for line near top of progress editor displaying: facility, Therapist, Start, service type, status, Bill Minutes, Total Minutes, Units, Progress code drop down select.

    _main.add(p, new GBC(3, _mainRow++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0)));

    if(showUsage)
    {
      _usageStatus = paConfig.get(2) ? UIUtils.createTextField(0) : UIUtils.createTextField(10);
      _usageLeft = UIUtils.createTextField(4);
      _usageGranted = UIUtils.createTextField(4);
      _usageStatus.setEditable(false);
      _usageLeft.setEditable(false);
      _usageGranted.setEditable(false);
      JLabel usagelbl = new JLabel("Units Usage");
      _main.add(usagelbl, new GBC(0, _mainRow, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      JLabel remaining = new JLabel("Remaining");
      _main.add(remaining, new GBC(2, _mainRow, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      // The button label is a plus-minus sign; it opens editAuthUsages to move granted units
      // between authorization extents.
      _editUsage = new JButton(new AbstractAction("" + '\u00b1') 
      {
        public void actionPerformed(ActionEvent ev) 
        {
          editAuthUsages();
        }
      });
      JLabel ofLbl = new JLabel("of");
      _editUsage.setToolTipText("Reallocate unit usage");
      if(paConfig.get(2)==true) 
      {
        _usageLeft.setVisible(false);
        _usageGranted.setVisible(false);
        remaining.setVisible(false);
        _editUsage.setVisible(false);
        ofLbl.setVisible(false);
      }
              
      // Units mode lays out status, the edit button and a "left of granted" pair, followed by the
      // optional setting, mileage and next appointment fields on the same row.
      if(paConfig.get(2) == false) 
      {
        p = new JPanel(new GridBagLayout());
        p.add(_usageStatus, new GBC(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
        p.add(_editUsage, new GBC(1, 0, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE));
        _main.add(p, new GBC(1, _mainRow, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
        p = new JPanel(new GridBagLayout());
        p.add(_usageLeft, new GBC(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        p.add(ofLbl, new GBC(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        p.add(_usageGranted, new GBC(2, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));

        int c = 3;
        if(noteFields.get(4) == true) //Facility Type Drop Menu
        {
          _setting = new JComboBox(_settingModel);
          p.add(new JLabel("Setting"), new GBC(c++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
          p.add(_setting, new GBC(c++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        }
        if(noteFields.get(2) == true) //Mileage
        {
          p.add(new JLabel("Mileage"), new GBC(c++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
          _mileage = new JSpinner(new SpinnerNumberModel(0, 0, 999, 1));
          if (_suppress||_isViewOnly) 
          {
            _mileage.setEnabled(false);
          }
          p.add(_mileage, new GBC(c++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        }
        if(noteFields.get(3) == true) //Display next appointment date
        {
          p.add(new JLabel("Next Appt"), new GBC(c++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
          DateTime nextAppt = null;

          // The next appointment editor uses the zone stored with it, or the user's zone.
          if(current.getNextApptTZ() != null)
          {
            zone = current.getNextApptTZ();
          }
          else
          {
            zone = _session.getUserCustomTZ();
          }
          _nextAppt = new DateTimeEditor(null, null, null, true, false, false, _session.isDifferentTimeZone(), "Next Appt", zone, _session.getFacZones());
          if (_suppress||_isViewOnly) 
          {
            _nextAppt.setEnabled(false);
          }
          p.add(_nextAppt, new GBC(c++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        }
        _main.add(p, new GBC(3, _mainRow++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, GridBagConstants.NO_INSETS));
      }
      else 
      {
        // Money mode shows only the status text, spanning three columns, followed by the optional
        // setting, mileage and next appointment fields.
        p = new JPanel(new GridBagLayout());
        p.add(_usageStatus, new GBC(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
        int c = 1;
        if(noteFields.get(4) == true) //Facility Type Drop Menu
        {
          _setting = new JComboBox(_settingModel);
          p.add(new JLabel("Setting"), new GBC(c++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
          p.add(_setting, new GBC(c++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        }
        if(noteFields.get(2) == true) //Mileage
        {
          p.add(new JLabel("Mileage"), new GBC(c++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
          _mileage = new JSpinner(new SpinnerNumberModel(0, 0, 999, 1));
          p.add(_mileage, new GBC(c++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
          if (_suppress||_isViewOnly) 
          {
            _mileage.setEnabled(false);
          }
        }
        if(noteFields.get(3) == true) //Display next appointment date
        {
          p.add(new JLabel("Next Appt"), new GBC(c++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
          // In this layout the next appointment editor always starts in the user's zone.
          _nextAppt = new DateTimeEditor(null, null, null, true, false, false, _session.isDifferentTimeZone(), "Next Appt", _session.getUserCustomTZ(), _session.getFacZones());
          if (_suppress||_isViewOnly) 
          {
            _nextAppt.setEnabled(false);
          }
          p.add(_nextAppt, new GBC(c++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        }
        _main.add(p, new GBC(1, _mainRow++, 3, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, GridBagConstants.NO_INSETS));
      }
    }
    else 
    {
      // Setting, mileage and next appointment have a place only in the usage row, so asking for
      // them without it stops construction.
      if(noteFields.get(2)==true || noteFields.get(3)==true || noteFields.get(4)==true)
      {
        throw new RuntimeException("Not supported");
      }
    }
    _main.add(new JLabel("Group Size"), new GBC(0, _mainRow, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    _main.add(_groupSize, new GBC(1, _mainRow, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
    _main.add(new JLabel("Group Focus"), new GBC(2, _mainRow, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    _main.add(_groupFocus, new GBC(3, _mainRow++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

    //These are the checkmark boxes
    _flags = new JCheckBox[ServiceSequence.Flags.LABELS.length];
    p = new JPanel(new GridBagLayout());
    for (int i = 0, ne = ServiceSequence.Flags.LABELS.length; i < ne; i++) 
    {
      _flags[i] = new JCheckBox(ServiceSequence.Flags.LABELS[i]);
      p.add(_flags[i], new GBC(i%ne, i/ne, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    }
    _main.add(new JLabel("Flags"), new GBC(0, _mainRow, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    _main.add(p, new GBC(1, _mainRow, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

    //add diagnosis
    p = new JPanel(new GridBagLayout());
    // The diagnosis controls are always created, since setData, save and the listeners index into
    // them, but the row is added to the form only when note-field bit 5 is set.
    for (int i = 0; i < DIAG_LABELS.length; i++) 
    {
      _diagNums[i] = UIUtils.createTextField(7);
      // Typing a code and leaving the field resolves it through DiagFocusListener; the button
      // opens SearchAction for a picker.
      _diagNums[i].addFocusListener(new DiagFocusListener(i, session));
      _diagNames[i] = UIUtils.createTextField(20);
      _diagNames[i].setEditable(false);
      _diagBtns[i] = new JButton(new SearchAction(i, session));
      p.add(_diagNums[i], new GBC(1, i, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
      p.add(_diagBtns[i], new GBC(2, i, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 2, 0, 2)));
      p.add(_diagNames[i], new GBC(3, i, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
    }
    // diagnosis row is only shown when enabled for the client
    if(noteFields.get(5) == true) //Diagnosis
    {
      _main.add(new JLabel(DIAG_LABELS[0]), new GBC(2, _mainRow, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      _main.add(p, new GBC(3, _mainRow, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
    }


    _mainRow++;

    //-- NOTE TAB --
    _noteTab = new JPanel(new GridBagLayout());
    _note = new JPanel(new GridBagLayout());
    _noteTab.add(new JScrollPane(_note), new GBC(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH));

    _tabs.addTab("Note", _noteTab);
    _tabs.setMnemonicAt(1, KeyEvent.VK_N);

    //-- EVENTS TAB --
    if (io.isOnline()) 
    {
      try 
      {
        _eventDetails = new JPanel(new GridBagLayout());
        _tabs.addTab("Event Details", _eventDetails);
        List<ServiceEvent> events = getService().getEvents(io.getComm(), _session);
        final TableObjectModel<ServiceEvent> eventTableModel;
        if (events != null) 
        {
          eventTableModel = new TableObjectModel<ServiceEvent>(ServiceEvent.class, events);
          final JTable table = eventTableModel.createTable();
          JScrollPane jsp = new JScrollPane(table);
          jsp.setPreferredSize(new Dimension(780, 80));
          _eventDetails.add(jsp, new GBC(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH));
          // Comments are offered only for a saved note outside view-only mode, since the new event
          // is stored against the service id.
          if (getService().getId() > 0 && !_isViewOnly)
          {
            Action addComment = new AbstractAction("Add Comment") 
            {
              public void actionPerformed(ActionEvent e) 
              {
                addCommentEvent(eventTableModel, _mio); 
              }
            };
            final JButton btn = new JButton(addComment);
            btn.setMnemonic(KeyEvent.VK_C);
            _eventDetails.add(btn, new GBC(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
          }
          final JTextArea eventMessage = UIUtils.createTextArea(5, 10);
          eventMessage.setEditable(false);
          _eventDetails.add(new JScrollPane(eventMessage), new GBC(0, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
          final ListSelectionModel elsm = table.getSelectionModel();
          elsm.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
          // Selecting an event row shows its detail text below the table; a cleared selection
          // leaves the last detail in place.
          elsm.addListSelectionListener(new ListSelectionListener() 
          {
            public void valueChanged(ListSelectionEvent e) 
            {
              int row = elsm.getMinSelectionIndex();
              if (row < 0) 
              {
                return; // selection cleared
              }
              ServiceEvent se = eventTableModel.getList().get(row);
              if (se != null) 
              {
                eventMessage.setText(se.getDetail());
              }
            }
          });
        }
        else 
        {
          clearEvents();
        }
      }
      catch (Exception ex) 
      {
        MsgDlg.showException(this, ex, "Could not load details");
      }
    }
    //-- END EVENTS TAB --

    Container content = getContentPane();
    content.setLayout(new GridBagLayout());
    content.add(_tabs, new GBC(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH));
    // Buttons are built from the initial editable state; edit rebuilds them after switching to
    // edit mode.
    buildButtons(getService(), editable);
    content.add(_buttons, new GBC(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE));

    // The method combo is sized to the longest method name so its width does not change as its
    // choices are replaced.
    _txApproach.setPrototypeDisplayValue(findLongestApproach(session));
    Dimension d = null;
    // All goal and objective combos take the first combo's preferred height with zero width, so
    // the grid's horizontal fill sets their width rather than their current text.
    for (int i = 0; i < _goals.length; i++) 
    {
      _goalModels.add(new BoxListModel<String, Goal>());
      _goals[i] = new JComboBox(_goalModels.get(i));
      if (d == null) 
      {
        d = new Dimension(0, _goals[i].getPreferredSize().height);
      }
      _goals[i].setPreferredSize(d);

      _objModels.add(new BoxListModel<String, Obj>());
      _objectives[i] = new JComboBox(_objModels.get(i));
      _objectives[i].setPreferredSize(d);
    }

    _main.add(new JLabel("LOF Beginning"), new GBC(0, _mainRow, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    _main.add(_gafBegin, new GBC(1, _mainRow, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
    _main.add(new JLabel("Ending"), new GBC(2, _mainRow, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    _main.add(_gafEnd, new GBC(3, _mainRow++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

    for (int i = 0; i < _goals.length; i++) 
    {
      _main.add(new JLabel(ServiceSequence.PST[i] + " Goal"), new GBC(0, _mainRow, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      _main.add(_goals[i], new GBC(1, _mainRow++, 3, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
      _main.add(new JLabel(ServiceSequence.PST[i] + " Objective"), new GBC(0, _mainRow, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      _main.add(_objectives[i], new GBC(1, _mainRow++, 3, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
    }
    _main.add(new JLabel("Method"), new GBC(0, _mainRow, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    _main.add(_txApproach, new GBC(1, _mainRow++, 3, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

    JLabel descExp = new JLabel("");
    descExp.setPreferredSize(new Dimension(0, 100));
    _main.add(descExp, new GBC(0, _mainRow++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
    // setData runs before setListeners on purpose; see the note at the start of init.
    setData(current, editable);

    // -- PAY COMPONENT
    if (current.getFacility()!=null && current.getCodeGroup()!=null && _start!=null) 
    {
      try 
      {
        List payors = _session.getPayorItems(current.getFacility(), _patient,
            current.getCodeGroup(), _start.getDateTime().toLocalDate(), _flags[2].isSelected());
        CodePayor cp;
        if (payors.size()>0 && 
            (cp = ((PrintService.PayorItem)payors.get(0)).getCodePayor())!=null) 
        {
          _minDur = cp.getMinDur() / 60;
        }
      }
      catch (Exception ex) 
      {
        ex.printStackTrace();
      }
    }
    // -- END PAY COMPONENT
    setListeners();
    setToolTips();
  }

  /**
   * The comment event is attached to the index of the last sequence, added to the in-memory
   * service, saved against the service id, and the table model is reset with its own list so the
   * new row appears.
   */
  private void addCommentEvent(TableObjectModel<ServiceEvent> eventTable, MilanIO mio)
  {
    String comment = TextDialog.show(this,  "New Comment");
    if(comment == null)
    {
      return;
    }
    int sequence = getService().getSequences().size() - 1;
    ServiceEvent newEvent = new ServiceEvent(sequence, new DateTime(), _session, ServiceEvent.Type.COMMENT, comment);

    try 
    {
      getService().addEvent(newEvent);
      newEvent.save(getService().getId(), sequence, mio.getComm());
      eventTable.setList(eventTable.getList());
    }
    catch (Exception ex) 
    {
      MsgDlg.showException(this, ex);
    }
  }

  /**
   * Replaces the event tab content with a centered message when the server returned no event list.
   */
  private void clearEvents() 
  {
    _eventDetails.removeAll();
    JLabel  label = new JLabel("No service events.", JLabel.CENTER);
    _eventDetails.add(label, new GBC(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH));
    // TODO button to allow add comment after.
  }

  private Service getService() 
  {
    return _service;
  }

  /**
   * Loads one sequence into the controls and sets which of them are enabled. A sequence with page
   * images counts as signed, and its service group is then locked.
   */
  private void setData(ServiceSequence current, boolean editable) 
  {
    boolean isSigned = current.getNumberImages() > 0 ;
    Component[] cs = new Component[] 
    { _facility, _start, _billDur, _totalDur, _progress, _therapist };
    for (int i = 0; i < cs.length; i++) 
    {
      if(cs[i] != null)
      {
        cs[i].setEnabled(editable && !_isViewOnly);
      }
    }
    if (_codeGroup != null) 
    {
      _codeGroup.setEnabled(editable && !isSigned && !_isViewOnly);
    }

    // A sequence without a start gets the current time in the user's zone, and that parsed value
    // is remembered in _badStart so save can tell the user never changed it.
    DateTime start = current.getStartDate();
    if (start == null)
    {
      start = new DateTime(_session.getUserCustomTZ().getZone());
      _start.setDateTime(start);
      try 
      {
        _badStart = readStart(false);
      }
      catch (Exception ex) 
      {
        ex.printStackTrace();
        // Should not happen
      }
    }
    else
    {
      _start.setDateTime(start);
    }

    LocalDate sd = start.toLocalDate();
    // Fills the facility and therapist lists for the start date before selecting the stored
    // facility and therapist, so the stored values are present in the models when they are
    // selected.
    startChanged();
    if (current.getFacility() != null) 
    {
      _facility.setSelectedItem(current.getFacility());
    }
    if (current.getTherapist() != null) 
    {
      _therapist.setSelectedItem(current.getTherapist());
    }
    // Every flag box is loaded and then disabled; only flags 1, 2 and 3 are re-enabled, each for a
    // user with NOTEFORCE, NOTENOBILL or NOTEMOJOLOW respectively, and only when editable and not
    // view-only.
    for (int i = 0; i < _flags.length; i++) 
    {
      _flags[i].setSelected(current.getFlag(i));
      _flags[i].setEnabled(false);
      if (i > 0 && i < 4 && editable && !_isViewOnly &&
          ((i == 1 && _session.hasPerm(Session.Perm.NOTEFORCE))
         || (i == 2 && _session.hasPerm(Session.Perm.NOTENOBILL))
         || (i == 3 && _session.hasPerm(Session.Perm.NOTEMOJOLOW)))) 
      {  
        _flags[i].setEnabled(true);
      }
    }
    // Stored seconds become whole minutes by integer division, e.g. 2730 seconds shows as 45.
    _billDur.setValue(new Integer(current.getBillDuration() / 60));
    if (_totalDur != null) 
    {
      _totalDur.setValue(new Integer(current.getTotalDuration() / 60));
    }
    if (_progress != null)
    {
      _progress.setSelectedItem(current.getProgress());
    }

    _status.setText(current.getStatus().toString());
    _status.setEditable(false);
    Lookup cg = current.getCodeGroup();
    _oldCG = cg;
    // The primary code for the stored facility, group and date decides group, GAF, goal and method
    // enabling below.
    _code = _session.getPrimaryCode(current.getFacility(), _patient, cg, sd);
    // An editable unsigned note offers every permitted service; otherwise the combo holds only the
    // stored group.
    if (editable && !isSigned) 
    {
      populateCodeGroupList(cg);
      _codeGroup.setSelectedItem(cg);
    }
    else 
    {
      _codeModel.setValues(Arrays.asList(new Lookup[] { cg }));
      _codeGroup.setSelectedIndex(0);
    }
    _groupSize.setValue(new Integer(current.getGroupSize()));
    _groupFocus.setText(current.getGroupFocus());

    _cachedFocus = _groupFocus.getText();
    _cachedSize = ((Integer)_groupSize.getValue()).intValue();
    _cachedDuration =((Integer)_billDur.getValue()).intValue();
    _cachedFac = (Facility)_facility.getSelectedItem();
    // Group size and focus are enabled only for codes flagged GROUP, and never under _suppress or
    // view-only.
    boolean enableGroup = _code != null && _code.getFlag(Code.Flags.GROUP) && !_suppress && !_isViewOnly;
    _groupSize.setEnabled(enableGroup);
    _groupFocus.setEnabled(enableGroup);

    if (_isViewOnly) 
    {
      _usageStatus.setEditable(false);
      _usageNeeded.setEditable(false);
      _usageLeft.setEditable(false);
      _usageGranted.setEditable(false);
    }
    
    buildNote(editable, current);

    // Goal STuff
    _txPlan = current.getTxPlan();
    _gafBegin.setValue(current.getGAFBegin());
    _gafEnd.setValue(current.getGAFEnd());
    if (_code != null && _code.getFlag(Code.Flags.REQ_GAF)) 
    {
      _gafBegin.setEnabled(editable && !_isViewOnly);
      _gafEnd.setEnabled(editable && !_isViewOnly);
    }
    else 
    {
      _gafBegin.setEnabled(false);
      _gafEnd.setEnabled(false);
    }

    if (_setting != null) 
    {
      _setting.setSelectedItem(current.getSetting());
      _setting.setEnabled(editable && !_isViewOnly);
    }
    if (_mileage != null) 
    {
      _mileage.setValue(current.getMileage());
      _mileage.setEnabled(editable && !_isViewOnly && !_suppress);
    }
    if (_nextAppt != null) 
    {
      _nextAppt.setDateTime(current.getNextAppt());
      _nextAppt.setEnabled(editable && !_isViewOnly && !_suppress);
    }

    // Diagnoses
    _diags[0] = current.getDiagCode();
    // With no diagnosis stored on the sequence, the chart's diagnosis in effect at the start date
    // is used as the default.
    if (_diags[0] == null) 
    {
      Diagnosis diag = findDiagnosis(_chart.getDiagnoses(), sd);
      if (diag != null) 
      {
        _diags[0] = diag.getDiagCode();
      }
    }
    for (int i = 0; i < DIAG_LABELS.length; i++) 
    {
      _diagNums[i].setText(_diags[i] != null ? _diags[i].getCode() : "");
      _diagNames[i].setText(_diags[i] != null ? _diags[i].getLabel() : "");
    }

    for (int i = 0; i < _diagNums.length; i++) 
    {
      _diagNums[i].setEditable(editable && !_isViewOnly);
    }
    for (int i = 0; i < _diagBtns.length; i++) 
    {
      _diagBtns[i].setVisible(editable && !_isViewOnly);
    }


    // Prior Authorization
    _crntPA = findPA(sd, current.getCodeGroup());
    setUsage(current.getCodeGroup(), sd);

    // Find plan
    if (current.getTxPlan() < 0) // TODO no action on local
    {
      // Old format, Pick CodeGroup and THEN Select
      setCodeGroup(current.getCodeGroup());
    }
    else if (current.getTxPlan() > 0) 
    {
      TxPlan txp = _chart.getTxPlan(current.getTxPlan());
      List<Problem> probs = txp == null ? Collections.EMPTY_LIST : txp.getProblems();
      // ASSUME it changed IF no auth, and the request was different
      if (editable && (_crntPA == null || 
            (_crntPA.getTxPlanAuth() == 0 
             && _crntPA.getTxPlanReq() != current.getTxPlan()) 
            || (_crntPA.getTxPlanAuth() > 0 
             && _crntPA.getTxPlanAuth() != current.getTxPlan()))) 
      {
        MsgDlg.showWarning(this, "Tx Plan has changed!  Please check goal/objective selections.");
      }
      else if (_crntPA != null) 
      {
        // Use authorized plan
        if (_crntPA.getTxPlanAuth() > 0) 
        {
          txp = _chart.getTxPlan(_crntPA.getTxPlanAuth());
        } else 
        {
          txp = _chart.getTxPlan(_crntPA.getTxPlanReq());
        }
      }

      List<Problem> goalList = txp == null ? Collections.EMPTY_LIST : txp.getProblems();

      // Recalculate from new goal list
      List<Goal> goals = Goal.buildList(goalList, findTxService(current.getCodeGroup(), sd));
      // Stored ordinals are 1-based problem and objective positions, with 0 meaning none; e.g.
      // problem ordinal 2 selects the Goal whose index is 1 and objective ordinal 1 the Obj with
      // index 0.
      for (int i = 0; i < _goals.length; i++) 
      {
        _goalModels.get(i).setValues(NO_ITEM, goals);
        int g = current.getProbOrds()[i];
        if (g != 0 && g <= goalList.size()) 
        { // List starts at 0, ords at 1
          setHasIndex(_goals[i], g  - 1);
          // Enable/disable labels
          Object o = _goals[i].getSelectedItem();
          if (o != NO_ITEM) 
          {
            List<Obj> objs = ((Goal)o).getObjs();
            _objModels.get(i).setValues(NO_ITEM, objs);
            setHasIndex(_objectives[i], current.getObjOrds()[i]  - 1);
          }
        }
        else 
        {
          _goals[i].setSelectedItem(NO_ITEM);
          _objModels.get(i).setValues(NO_ITEM, Collections.EMPTY_LIST);
          _objectives[i].setSelectedItem(NO_ITEM);
        }
      }
      _txAppModel.setValues(getTxApproaches(goalList));
    }
    else 
    {
      _txAppModel.setValues(getTxApproaches(Collections.EMPTY_LIST));
    }

    // Id 1 belongs to TX_APP_NONE, so only a stored method above 1 is selected; anything else
    // falls back to the first entry.
    if (current.getTxApp() != null && current.getTxApp().getId() > 1) 
    {
      _txApproach.setSelectedItem(current.getTxApp());
    }
    else 
    {
      _txApproach.setSelectedIndex(0);
    }
    _txApproach.setEnabled(editable && _code!=null && !_isViewOnly &&
        _code.getFlag(Code.Flags.REQ_METHOD));
    // A goal and its objective combo are enabled only when the goal combo holds more than one
    // item, i.e. at least one real goal.
    for (int i = 0; i < _goals.length; i++) 
    {
      _goals[i].setEnabled(editable && sd != null && _code!=null && !_isViewOnly &&
          _goals[i].getItemCount() > 1);
      _objectives[i].setEnabled(editable && sd != null && _code!=null && !_isViewOnly &&
          _goals[i].getItemCount() > 1);
    }

    if (_suppress||_isViewOnly) 
    {
      _therapist.setEnabled(false);
      _facility.setEnabled(false);
    }
  }

  /**
   * The start editor, therapist, facility and flag 2 all lead to startChanged, which rebuilds
   * lists that depend on them; the service combo leads straight to codeChanged, and each goal to
   * its own goalChanged.
   */
  private void setListeners() 
  {
    if (_listenersSet) 
    {
      return;
    }
    _listenersSet = true;
    _start.addDocumentListener(new DocumentListener() 
    {
      public void changedUpdate(DocumentEvent e) { startChanged(); }
      public void insertUpdate(DocumentEvent e) { startChanged(); }
      public void removeUpdate(DocumentEvent e) { startChanged(); }
    });
    _therapist.addItemListener(new ItemListener() 
    {
      public void itemStateChanged(ItemEvent ev) 
      {
        if (ev.getStateChange() == java.awt.event.ItemEvent.SELECTED) 
        {
          startChanged();
        }
      }
    });
    _facility.addItemListener(new ItemListener() 
    {
      public void itemStateChanged(ItemEvent ev) 
      {
        if (ev.getStateChange() == java.awt.event.ItemEvent.SELECTED) 
        {
          startChanged();
        }
      }
    });
    _codeGroup.addItemListener(new ItemListener() 
    {
      public void itemStateChanged(ItemEvent ev) 
      {
        if (ev.getStateChange() == java.awt.event.ItemEvent.SELECTED) 
        {
          codeChanged();
        }
      }
    });
    // Flag 2 reacts to both selection and deselection because populateCodeGroupList adds the NOPAY
    // payor only while it is checked.
    _flags[2].addItemListener(new ItemListener() 
    {
      public void itemStateChanged(ItemEvent ev) 
      {
        if (ev.getStateChange() == java.awt.event.ItemEvent.SELECTED || 
            ev.getStateChange() == java.awt.event.ItemEvent.DESELECTED) 
        {
          startChanged();
        }
      }
    });
    for (int i = 0; i < _goals.length; i++) 
    {
      final int gi = i;
      _goals[i].addItemListener(new ItemListener() 
      {
        public void itemStateChanged(ItemEvent ev) 
        {
          if (ev.getStateChange() == java.awt.event.ItemEvent.SELECTED) 
          {
            goalChanged(gi);
          }
        }
      });
    }
  }

  /**
   * Besides tooltips, attaches a listener to the setting combo, when present, so a setting change
   * also runs startChanged.
   */
  private void setToolTips() 
  {
    _start.setToolTipText("When the service started");
    _billDur.setToolTipText("Number of billable minutes for service");
    if(_totalDur != null)
      _totalDur.setToolTipText("Number of total minutes for service");
    if(_progress != null)
      _progress.setToolTipText("Quantitative progress evaluation");
    _facility.setToolTipText("Facility at which the service was performed");
    _therapist.setToolTipText("Therapist that performed the service");
    _codeGroup.setToolTipText("Type of service performed");
    _groupSize.setToolTipText("Size of group (If group therapy)");
    _groupFocus.setToolTipText("Focus of group (If group therapy)");
    for (int i=0; i<_goals.length; i++) 
    {
      String t = ServiceSequence.PST[i];
      _goals[i].setToolTipText(t + " goal addressed");
      _objectives[i].setToolTipText(t + " objective addressed");
      if (_setting != null) 
      {
        _setting.addItemListener(new ItemListener() 
        {
          public void itemStateChanged(ItemEvent ev) 
          {
            if (ev.getStateChange() == java.awt.event.ItemEvent.SELECTED) 
            {
              startChanged();
            }
          }
        });
      }
    }
    _txApproach.setToolTipText("Therapeutic method utilized");
  }

  /**
   * Builds the button row. NERF users, and offline users on a saved note, get only Cancel/Close.
   * Others get OK and Spell Check when editable, or else an Edit button when the status is not
   * billed, defunct or deleted and the user has NOTEMOJOHIGH or the status is rejected, draft or
   * signed.
   */
  private void buildButtons(final Service s, boolean editable) 
  {
    Action okay = null;
    if (!_session.hasPerm(Session.Perm.NERF) && (_mio.isOnline() || s.getId() <= 0))
    {
      ServiceSequence current = s.getCurrent();
      if (editable && !_isViewOnly) 
      {
        okay = new AbstractAction("OK") 
        {
          public void actionPerformed(ActionEvent e) { save(); }
        };
        JButton btn = new JButton(okay);
        btn.setMnemonic(KeyEvent.VK_O);
        _buttons.add(btn);
        Action spellCheck = new AbstractAction("Spell Check") 
        {
          public void actionPerformed(ActionEvent e) { spellCheck(); }
        };
        btn = new JButton(spellCheck);
        btn.setMnemonic(KeyEvent.VK_S);
        _buttons.add(btn);
      }
      else if (current.getStatus() != ServiceSequence.Status.BILLED 
          && current.getStatus() != ServiceSequence.Status.DEFUNCT
          && current.getStatus() != ServiceSequence.Status.DELETED
          && (_session.hasPerm(Session.Perm.NOTEMOJOHIGH) 
            || current.getStatus() == ServiceSequence.Status.REJECTED 
            || current.getStatus() == ServiceSequence.Status.DRAFT 
            || current.getStatus() == ServiceSequence.Status.SIGNED) && !_isViewOnly) 
      {
        Action edit = new AbstractAction("Edit") 
        {
          public void actionPerformed(ActionEvent e) { edit(s); }
        };

        JButton btn = new JButton(edit);
        btn.setMnemonic(KeyEvent.VK_E);
        _buttons.add(btn);
      }
    }

    // The same action is labelled Cancel in edit mode and Close otherwise; both discard.
    Action cancel = new AbstractAction(editable && !_isViewOnly ? "Cancel" : "Close") 
    {
      public void actionPerformed(ActionEvent e) { discard(); }
    };
    JButton btn = new JButton(cancel);
    btn.setMnemonic(KeyEvent.VK_C);
    _buttons.add(btn);
  }
  /**
   * Each note field is asked to release its UI before the dialog is disposed, in both save and
   * discard.
   */
  private void close() 
  {
    for(ServiceField f : _noteValues.values())
    {
      f.releaseUI();
    }
    dispose();
  }


  private void edit(Service s) 
  {
    // Edit starts a new sequence appended on save rather than replacing the last one. It clears
    // the flags in the form and rebuilds it as editable; the sequence gets its flags back, so a
    // cancelled edit leaves the caller's note as it was.
    _newSequence = true;
    ServiceSequence current = s.getCurrent();
    VBitSet flags = current.getFlags();
    // TODO: Change reset so flags survive, they are more important than editable
    current.clearFlags(false);
    setData(current, true);
    for (int i = 0; i < flags.size(); i++) current.getFlags().set(i, flags.get(i));
    // setListeners is called again on each edit, but it registers its listeners only once.
    setListeners();
    _buttons.removeAll();
    buildButtons(s, true);
    validate();
  }

  /**
   * Returns the first element with the longest toString, or "" for an empty list.
   */
  private static String findLongest(List list) 
  {
    String l = "";
    for (Object o : list) 
    {
      if(o.toString().length() > l.length()) 
      {
        l = o.toString();
      }
    }
    return l;
  }

  /**
   * Rebuilds the service list for the chosen start, facility and therapist in stages: codes priced
   * by a payor of the patient, kept only if a patient program offers them and the patient's age
   * fits, then filtered by authorization rules, then mapped to code groups the therapist may use.
   * The list is left unchanged if any of the three is unset.
   */
  private void populateCodeGroupList(Lookup current) 
  {
    DateTime start = readStart(false);
    LocalDate sd = start.toLocalDate();
    Facility fac = (Facility)_facility.getSelectedItem();
    Therapist ther = (Therapist)_therapist.getSelectedItem();

    if (sd == null || fac == null || ther == null) 
    {
      return;
    }

    // Also refreshes _crntPA from the facility-level authorization for the date; pa below is a
    // separate lookup by start time.
    _crntPA = findPA(sd);
    PriorAuth pa = _chart.findPreAuth(fac, start);

    // If nobill flag turned on, then add "No Pay" suggestion
    List<Payor> payors = _session.getPatientPayors(fac, _patient, null, sd);
    Payor p = null;
    // The NOPAY payor is searched in the session's payor list; if several exist the last one wins.
    for (Payor pp :_session.getPayors()) 
    {
      if (pp.getBillType() == Payor.BillType.NOPAY) 
      {
        p = pp;
      }
    }
    if (_flags[2].isSelected() && !payors.contains(p)) 
    {
      payors.add(p);
    }

    // First add all applicable codes
    Set<Code> codes = new HashSet<Code>();
    // A code qualifies when a CodePayor for one of these payors is in effect on the date and its
    // rate set is the same instance as the facility's payor set rate set.
    for (CodePayor cp : _session.getCodePayors()) 
    {
      for(Payor payor : payors) 
      {
        if (payor == cp.getPayor() 
            && DateUtils.betweenClosed(sd, cp.getEffective(), cp.getExpires())) 
        {
          // Make sure rateset reconciles
          FacilityPayorSet fps = _session.getFacilityPayorSet(fac, payor, sd);
          if (cp.getRateSet() == fps.getRateSet()) 
          {
            Code cd = _session.getCode(cp.getCode());
            if(cd != null)
            {
              codes.add(cd);
            }
          }
        }
      }
    }

    // Filter by programs
    Set<Code> coded = new HashSet<Code>();

    for (Program program : _session.getPatientPrograms(_patient.getId(), sd)) 
    {
      coded.addAll(_session.findCodes(program.getProgramType(), sd));
    }

    Set<Code> filtered = new HashSet<Code>();
    for (Code code : codes) 
    {
      if (coded.contains(code)) 
      {
        if (code.ageValid(sd, _patient.getDoB())) 
        {
          filtered.add(code);
        }
      }
    }

    // Remove non-applicable
    Set<Code> result = new HashSet<Code>();
    // A code is kept if any rule matches: it needs pre-authorization and one exists; it needs no
    // pre-authorization, authorization or first contact; it is a first-contact code inside a
    // FIRSTCONTACT authorization's dates; or it needs authorization and an approved, in-date
    // authorization for it sits in an authorization that is not terminated.
    for (Code code : filtered) 
    {
      if (pa != null && code.getFlag(Code.Flags.PREAUTH)) 
      {
        result.add(code);
      }
      if (!code.getFlag(Code.Flags.PREAUTH) && !code.getFlag(Code.Flags.REQ_AUTH) && !code.getFlag(Code.Flags.FIRSTCON))
      {
        result.add(code);
      }
      if (_crntPA!=null && _crntPA.getPAType() == PriorAuth.PAType.FIRSTCONTACT && 
          code.getFlag(Code.Flags.FIRSTCON) && DateUtils.betweenClosed(sd, _crntPA.getEffective().toLocalDate(), 
            _crntPA.getExpires())) 
      {
        result.add(code);
      }
      if(_crntPA != null && code.getFlag(Code.Flags.REQ_AUTH) && !isPATerminated(_crntPA, sd) )
      {
        for(Authorization a : _crntPA.getAuths()) 
        {
          if(a.getCode().equals(code) && a.getStatus().equals(Authorization.AuthStatus.APPROVED)
            && DateUtils.betweenClosed(sd, a.getEffective(), a.getExpires())) 
          {
            result.add(code);
          }
        }
      }
    }

    // Map back to all code groups and filters
    Set<Lookup> cgs = new HashSet<Lookup>();
    // Auto-show groups and the note's own group are always listed, even when no code maps to them.
    for (ClientCodeGroup ccg : _session.getAllCCGs()) 
    {
      if (ccg.getFlag(ClientCodeGroup.Flags.AUTOSHOW)) 
      {
        cgs.add(ccg.getCodeGroup());
      }
    }
    if (_service != null && _service.getCurrent() != null) 
    {
      Lookup cc = _service.getCurrent().getCodeGroup();
      if (cc != null) 
      {
        cgs.add(cc);
      }
    }
    if (ther != null) 
    {
      for (Code code : result) 
      {
        for (Payor payor : payors) 
        {
          Lookup cgroup = _session.getCodeGroup(code, payor, sd);
          if (cgroup != null && _session.hasCodeGroup(ther.getId(), cgroup.getId(), sd)) 
          {
            cgs.add(cgroup);
          }
        }
      }
    }

    // The combo receives the groups sorted by toString, ignoring case.
    List<Lookup> list = new ArrayList<Lookup>(cgs);
    Collections.sort(list, new OrderByToStringIgnoreCase());
    _codeModel.setValues(list);
  }

  /**
   * After repopulating, the previous group stays selected only if it is still listed; otherwise
   * nothing is selected, and codeChanged runs either way.
   */
  private void setCodeGroup(Lookup current) 
  {
    populateCodeGroupList(current);
    List<Lookup> list = _codeModel.getValues();
    _codeGroup.setSelectedItem(list.contains(current) ? current : null);
    codeChanged();
  }

  /**
   * Recomputes everything that depends on the start date. Facilities and therapists are reloaded,
   * keeping the current choice selected and auto-selecting the only entry when nothing was chosen.
   * An empty list keeps the current entry so an out-of-date choice is still shown.
   */
  private void startChanged()
  {
    DateTime start = readStart(false);
    if (start == null) 
    {
      return; // invalid date format
    }

    // Save former facility & therapist
    Facility crntFac = (Facility)_facility.getSelectedItem();
    List<Facility> facilities = _session.getPatientFacilities(_patient.getId(), start.toLocalDate());
    if (facilities.size() == 0) 
    {
      facilities.add(crntFac); // Show invalid facility
    }
    else 
    {
      Collections.sort(facilities, new OrderByToStringIgnoreCase());
    }
    _facModel.setValues(facilities);
    if (crntFac == null && _facility.getItemCount() == 1) 
    {
      crntFac = (Facility)_facility.getItemAt(0);
    }
    if (crntFac != null) 
    {
      _facility.setSelectedItem(crntFac);
    }

    Therapist crntTher = (Therapist)_therapist.getSelectedItem();
    List<Therapist> therapists = _session.getPatientTherapists(_patient.getId(), start.toLocalDate());
    if (therapists.size() == 0) 
    {
      therapists.add(crntTher);
    }
    else 
    {
      Collections.sort(therapists, new OrderByToStringIgnoreCase());
    }
    _therModel.setValues(therapists);
    if (crntTher == null && _therapist.getItemCount() == 1) 
    {
      crntTher = (Therapist)_therapist.getItemAt(0);
    }
    if (crntTher != null) 
    {
      _therapist.setSelectedItem(crntTher);
    }

    // get conditions and pass into populate list
    setCodeGroup((Lookup)_codeGroup.getSelectedItem());

    // Settings in effect on the start date and not deleted are mapped through their id to
    // facility-type lookups for the setting combo.
    List<ClientSetting> clientSettings = new ArrayList();
    for (ClientSetting cs : _session.getClientSettings()) 
    {
      try 
      {
        if(_start.getDateTime() != null)
        {
          if (DateUtils.betweenClosed(start.toLocalDate(), 
                    cs.getEffective(), cs.getExpires()) && !cs.getDeleted()) 
          {
            clientSettings.add(cs);
          }
        }
      }
      catch (Exception e) 
      {
        e.printStackTrace();
      }
    }
    Lookup[] cs = new Lookup[clientSettings.size()];

    int i = 0;
    for (ClientSetting cs0 : clientSettings) 
    {
      cs[i] = IdUtils.find(_session.getFacilityTypes(), cs0.getId());
      i++;
    }

    if (cs != null) 
    {
      _settingModel.setValues(Arrays.asList(cs));
    }
  }

  /**
   * Reads the start and, when the chosen group differs from the last one, zeroes Bill Minutes so
   * the new code's default or zero rule in the next call always applies.
   */
  private void codeChanged() 
  {
    DateTime start = readStart(false);
    if (start == null) 
    {
      return; // invalid date format
    }
    LocalDate sd = start.toLocalDate();
    Lookup selectedCG = (Lookup)_codeGroup.getSelectedItem();
    Facility fac = (Facility)_facility.getSelectedItem();
    if (selectedCG != null && (_oldCG == null || selectedCG != _oldCG)) 
    {
      _billDur.setValue(0);
    }
    codeChanged(fac, selectedCG, sd);
    _oldCG = selectedCG;
  }

  /**
   * Resolves the billing code for the facility, group and date from the first payor item and
   * applies its duration rules, then rebuilds the note, GAF, usage, goals and method for it.
   * Example: minimum 1800 s and default 3600 s with Bill at 0 set the spinner's minimum to 30 and
   * its value to 60.
   */
  private void codeChanged(Facility fac, Lookup cg, LocalDate sd) 
  {
    _code = null;
    if (fac != null && cg != null && sd != null) 
    {
      try 
      {
        List payors = _session.getPayorItems(
            fac, _patient, cg, sd, _flags[2].isSelected());
        if (payors.size() > 0) 
        {
          CodePayor cp;
          if ((cp = ((PrintService.PayorItem)payors.get(0)).getCodePayor()) != null) 
          {
            _minDur = cp.getMinDur() / 60;
            if (((Integer)_billDur.getValue()).intValue() < _minDur) 
            {
              if (!_zeroDefaultTime) 
              {
                ((SpinnerNumberModel)_billDur.getModel()).setMinimum(_minDur);
                _billDur.setValue(cp.getDefaultDur() / 60);
              }
              else 
              {
                ((SpinnerNumberModel)_billDur.getModel()).setMinimum(0);
                _billDur.setValue(0);
              }
            }
          }
          _code = ((PrintService.PayorItem)payors.get(0)).getCode();
        }
        else 
        {
          // No payor items is turned into an exception so it reaches the same error dialog; the
          // dialog is shown only while _code is still null.
          throw new Exception("No information found");
        }
      }
      catch (Exception ex) 
      {
        if(_code == null)
        {
          MsgDlg.showError(this, "Could not find valid payor for patient\n\"" + _patient + "\"" +
              " and service\n\"" + cg + "\":\n" + ex.getMessage());
        }
      }
    }

    if (_code != null && _code.getFlag(Code.Flags.GROUP)) 
    {
      _groupSize.setEnabled(true);
      _groupFocus.setEnabled(true);
    }
    else 
    {
      // _PREVENT_ over-scheduling due to future calls...
      _groupSize.setValue(new Integer(1));
      _groupFocus.setText("");
      _groupSize.setEnabled(false);
      _groupFocus.setEnabled(false);
    }

    // Restore cached values, except for the listed codes
    if (_suppress) 
    {
      _facility.setSelectedItem(_cachedFac);
      if(_code != null && _code.getId() != 190 && _code.getId() != 191 && _code.getId() != 1304 
                            && _code.getId() != 1310) 
      { 
        _groupSize.setValue(_cachedSize);
        _groupFocus.setText(_cachedFocus);
        _billDur.setValue(_cachedDuration);
      }
    }
    if (_suppress||_isViewOnly) 
    {
      _groupSize.setEnabled(false);
      _groupFocus.setEnabled(false);
    }

    // Make relevant stuff is visible
    if (getService() != null 
        && getService().getCurrent() != null
        && cg != null
          && getService().getCurrent().getNumberImages() > 0 // isSigned
          && getService().getCurrent().getCodeGroup().equals(cg)) 
    {
      buildNote(true,  getService().getCurrent());
    }
    else 
    {
      buildNote(true, null);
    }

    boolean ReqGAF = false;
    if (_code!=null) 
    {
      ReqGAF = _code.getFlag(Code.Flags.REQ_GAF);
      if (_code.getFlag(Code.Flags.REQ_AUTH)) 
      {
        _crntPA = findPA(sd, cg);
      }
    }
    _gafBegin.setEnabled(ReqGAF && !_isViewOnly);
    _gafEnd.setEnabled(ReqGAF && !_isViewOnly);
    setUsage(cg,  sd);

    // now bring back the GOAL
    int selectedTP = 0;
    List<Problem> probs = Collections.EMPTY_LIST;
    if (_code != null && _code.getFlag(Code.Flags.REQ_GOAL)) 
    {
      selectedTP = _txPlan;
      if (_crntPA != null) 
      {
        selectedTP = _crntPA.getTxPlanAuth() > 0 ? 
          _crntPA.getTxPlanAuth() : _crntPA.getTxPlanReq();
      }
      for (TxPlan plan : _chart.getTxPlans()) 
      {
        if (selectedTP == plan.getId()) 
        {
          _txPlan = selectedTP;
          probs = plan.getProblems();
        }
      }
    }
    // Recalculate from new goal list
    List<Goal> goals = Goal.buildList(probs, findTxService(cg, sd));
    // Goals are rebuilt per slot, keeping the earlier selection when an equal Goal is still
    // offered; the slots are enabled only when the plan supplied problems, which the identity
    // check against the shared empty list detects.
    for (int i = 0; i < _goals.length; i++) 
    {
      Object o = _goals[i].getSelectedItem();
      _goalModels.get(i).setValues(NO_ITEM, goals);
      _goals[i].setSelectedItem(goals.contains(o) ? o : NO_ITEM);
      _goals[i].setEnabled(probs != Collections.EMPTY_LIST);
      _objectives[i].setEnabled(probs != Collections.EMPTY_LIST);
      goalChanged(i);
    }

    // Methods are offered only for REQ_METHOD codes, taken from the current plan's objectives; an
    // earlier choice not in the new list falls back to the first entry.
    if (_code != null && _code.getFlag(Code.Flags.REQ_METHOD) && !_isViewOnly) 
    {
      _txApproach.setEnabled(true);
      // Enforce
      List<Lookup> txApp = getTxApproaches(probs);
      _txAppModel.setValues(txApp);
      if (!txApp.contains(_txApproach.getSelectedItem())) 
      {
        _txApproach.setSelectedIndex(0);
      }
    }
    else 
    {
      _txApproach.setEnabled(false);
    }

    // Warn once per patient about Rehab MH eligibility
    if (!_patient.hasRehab() && _code != null && _code.getFlag(Code.Flags.REHAB)) 
    {
      if(!_session.getRehabWarned(_patient.getId()))
      {
        if(_code.getName().contains("MH"))
        {
          _session.setRehabWarned(_patient.getId());
          JOptionPane.showMessageDialog(this,
            "\nThis Service is for Mental Health Rehabilitation Services (Rehab MH).\n"
          + "As of 08/01/2014 MEDICAID patient eligibility criteria for Rehab MH are as follows: \n"
          + "Adults must: \n"
          + "- have a history of psychiatric hospitalization or admissions to crisis centers; \n"
          + "- have been determined disabled by the Social Security Administration for mental health reasons; \n"
          + "- reside in residential care facilities; or \n"
          + "- be receiving services through a specialty court program. \n\n"
          + "Children must have: \n"
          + "- a history of psychiatric hospitalization or admissions to crisis centers; \n"
          + "- been determined disabled by the Social Security Administration for mental health reasons; \n"
          + "- a current Individual Education Plan (IEP) or 504 Plan for emotional disturbance; or \n"
          + "- been evaluated by a school psychologist, licensed psychologist, or psychiatrist and determined to be 'at risk'.",
          "MEDICAID Rehab Requirements for Payment", JOptionPane.WARNING_MESSAGE);
        } //end of if statement containing MH
      } //end warned once check
    } //end code require rehab check

  }

  /**
   * Rebuilds the note tab in edit mode from _noteValues alone, after a field is converted or a
   * selectable field is toggled.
   */
  private void buildNote() 
  {
    buildNote(true, null);
  }

  /**
   * Shows either one left-hand tab per stored page image with zoom controls, when the sequence has
   * images, or the field editors; the dialog is refitted because either view changes its size.
   */
  private void buildNote(boolean editable, ServiceSequence s) 
  {
    _noteTab.removeAll();
    if(s == null) 
    {
      _noteTab.add(new JScrollPane(_note), new GBC(0, 0, 1, 1, 1, 1, 
            GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH));
      buildNoteFields(editable, null);
    }
    else 
    {
      if(s.getNumberImages() > 0) 
      {
        Dimension previewSize = _main.getPreferredSize();
        JTabbedPane tabPane= new JTabbedPane(JTabbedPane.LEFT);
        _noteTab.add(tabPane, new GBC(0, 0, 1, 1, 1, 1, 
              GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH));
        for(byte p = 0; p < s.getNumberImages(); p++) 
        {
          JPanel pImage = new JPanel(new GridBagLayout());
          BufferedImage image = s.getImage(p);
          final JSpinner zperc;
          // Custom zoom is a percentage from 12 to 400, disabled until Zoom Custom is picked.
          zperc = new JSpinner(new SpinnerNumberModel(100, 12, 400, 1));
          final ImageViewer iv = new ImageViewer(image);
          JRadioButton zoomPage = new JRadioButton(new AbstractAction("Zoom Page") 
          {
            public void actionPerformed(ActionEvent ev) 
            {
              iv.setAutoScaleViewWidth(false);
              iv.setAutoScaleViewAll(true);
              zperc.setEnabled(false);
              // The spinner update is queued on the event thread so it shows the scale after the
              // viewer has handled the mode change.
              SwingUtilities.invokeLater(new Runnable() 
              {
                public void run() 
                {
                  zperc.setValue((int)Math.floor(iv.getScale() * 100));
                }
              });
            }
          });
          JRadioButton zoomWidth = new JRadioButton(new AbstractAction("Zoom Width") 
          {
            public void actionPerformed(ActionEvent ev) 
            {
              iv.setAutoScaleViewAll(false);
              iv.setAutoScaleViewWidth(true);
              zperc.setEnabled(false);
              SwingUtilities.invokeLater(new Runnable() 
              {
                public void run() 
                {
                  zperc.setValue((int)Math.floor(iv.getScale() * 100));
                }
              });
            }
          });
          JRadioButton zoomCustom = new JRadioButton(new AbstractAction("Zoom Custom") 
          {
            public void actionPerformed(ActionEvent ev) 
            {
              iv.setAutoScaleViewAll(false);
              iv.setAutoScaleViewWidth(false);
              zperc.setEnabled(true);
              Object obj = zperc.getValue();
              int perc = 100;
              if (obj!=null && obj instanceof Integer) 
              {
                perc = ((Integer)obj).intValue();
              }
              else 
              {
                System.err.println("Do not know how to deal with '" + obj + "' a '" + obj.getClass() + "'");
              }
              // The percentage becomes a scale factor, e.g. 150 gives 1.5f; a non-integer spinner
              // value is logged and treated as 100.
              float scale = (float)perc/100;
              iv.setUserScale(scale);
            }
          });
          zperc.addChangeListener(new ChangeListener() 
          {
            public void stateChanged(ChangeEvent ev) 
            {
              Object obj = zperc.getValue();
              int perc = 100;
              if (obj!=null && obj instanceof Integer) 
              {
                perc = ((Integer)obj).intValue();
              }
              else 
              {
                System.err.println("Do not know how to deal with '" + obj + "' a '" + obj.getClass() + "'");
              }
              float scale = (float)perc/100;
              iv.setUserScale(scale);
            }
          });
          ButtonGroup bg = new ButtonGroup();
          bg.add(zoomPage);
          bg.add(zoomWidth);
          bg.add(zoomCustom);
          pImage.add(zoomPage, new GBC(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE));
          pImage.add(zoomWidth, new GBC(0, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE));
          pImage.add(zoomCustom, new GBC(0, 2, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE));
          pImage.add(zperc, new GBC(0, 3, 1, 1, 0, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE));
          zoomPage.setSelected(true);
          zperc.setEnabled(false);
          pImage.add(new JScrollPane(iv), new GBC(1, 0, 1, 4, 1, 1, 
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH));
          tabPane.addTab("Page "+(p+1), pImage);
          pImage.setPreferredSize(previewSize);
        }
      }
      else 
      {
        _noteTab.add(new JScrollPane(_note), new GBC(0, 0, 1, 1, 1, 1, 
              GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH));
        buildNoteFields(editable, s.getNoteFields());
      }
    }
    MilanApp.forceFit(this, false);
  }

  /**
   * Builds one row per code field for the selected group and date. _noteLabels is left null when
   * code, facility, date or fields are missing, which makes save skip the required-field checks
   * and spell check skip the note. Each label reuses the value held in _noteValues, or else one
   * built from the stored sequence or an empty field of the field's type.
   */
  private void buildNoteFields(boolean editable, ServiceField[] curr) 
  {
    _note.removeAll();
    _noteLabels = null;
    int row = 0;
    DateTime start = readStart(false);
    LocalDate sd = start.toLocalDate();
    Facility fac = (Facility)_facility.getSelectedItem();
    if (_code==null || fac == null || sd == null) 
    {
      return;
    }
    Lookup cg = (Lookup)_codeGroup.getSelectedItem();
    List<CodeField> fields = _session.getCodeFields(cg, sd);
    if(fields == null) { return; }
    _isFieldOn = new JCheckBox[fields.size()];
    _noteLabels = new String[fields.size()];
    int key = 0;

    for (CodeField cf : fields) 
    {
      boolean fieldEditable = editable;
      _noteLabels[key] = cf.getLabel();
      final String labelText = cf.getLabel();
      ServiceField sf = _noteValues.get(_noteLabels[key]);
      if (sf == null) 
      {
        if(curr != null && curr.length > key && curr[key] != null) 
        {
          // When no value is cached for this label, the stored field at the same position is
          // cloned. This relies on the code fields keeping the order they had when the note was
          // saved. A gap in a sparse note gets an empty field, as a new note does.
          sf = curr[key].clone();
        }
        else 
        {
          switch (cf.getType()) 
          {
          case TEXT: sf = new ServiceField.Text(); break;
          case CHAR: sf = new ServiceField.Char(); break;
          case CHECK: sf = new ServiceField.Check(cf.getParams()); break;
          case RADIO: sf = new ServiceField.Radio(cf.getParams()); break;
          default: break;
          }
        }

        _noteValues.put(labelText, sf);
      }

      final ServiceField f = sf;

      JComponent comp;
      // A selectable field gets a checkbox: an empty value starts unchecked and read-only, with a
      // text field showing "N/A" until it is checked.
      if (cf.getFlags().get(CodeField.Flags.SELECTABLE.getId())) 
      {
        comp = _isFieldOn[key] = new JCheckBox(labelText);
        _isFieldOn[key].setSelected(!f.isEmpty());
        if(f.isEmpty()) 
        {
          fieldEditable = false;
          if(f.getType().equals(ServiceField.Type.TEXT)) 
          {
            ((JTextArea)((JScrollPane)f.getEditor()).getViewport().getView()).setText("N/A");
          }
        }
        _isFieldOn[key].addItemListener(new CodeFieldCheckListener(labelText));
        _isFieldOn[key].setEnabled(editable && !_isViewOnly);
      }
      else 
      {
        _isFieldOn[key] = null;
        comp = new JLabel(labelText);
      }

      JComponent ui = f.getEditor();
      JButton btn = null;
      // Fields without an inline editor show a viewer plus an Edit button whose conversion stores
      // the returned value under the label and rebuilds the tab.
      if (ui == null) 
      {
        ui = f.getViewer();
        if (editable && !_isViewOnly && (_isFieldOn[key] == null || _isFieldOn[key].isSelected())) 
        {
          Action editFld = new AbstractAction("Edit") 
          {
            public void actionPerformed(ActionEvent ev) 
            {
              ServiceField nv = f.convert(ServiceDialog.this);
              if (nv != null) 
              {
                System.out.println(labelText + " empty? " + nv.isEmpty());
                _noteValues.put(labelText, nv);
                buildNote(); // rebuild
              }
            }
          };
          btn = new JButton(editFld);
          btn.setMnemonic(KeyEvent.VK_I);
        }
      }

      f.setEditable(fieldEditable && !_isViewOnly);
      f.setToolTipText(cf.getDescription());
      int fill = f.getFill();
      float weight = f.getWeight();

      // With a button, label and button take two half-weight rows in column 0 and the value spans
      // both rows in column 1, so row advances by 2; otherwise label and value share one row.
      if (btn != null) 
      {
        _note.add(comp, new GBC(0, row, 1, 1, 0, 0.5, 
              GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE));
        _note.add(btn, new GBC(0, row++, 1, 1, 0, 0.5, 
              GridBagConstraints.NORTHWEST, GridBagConstraints.NONE));
        _note.add(ui, new GBC(1, row++, 1, 2, 1, weight,
              GridBagConstraints.WEST, fill));
      }
      else 
      {
        _note.add(comp, new GBC(0, row, 1, 1, 0, 0, 
              GridBagConstraints.WEST, GridBagConstraints.NONE));
        _note.add(ui, new GBC(1, row++, 1, 1, 1, weight, 
              GridBagConstraints.WEST, fill));
      }
      key++;
    }
  }

  /**
   * Collects the text components behind the current note fields, unwrapping scroll panes, and
   * spell-checks them together; with no fields the callback gets 0 errors.
   */
  private void spellNoteFields(final JTextComponentSpellChecker sc, Spell.Callback cb) 
  {
    if (_noteLabels==null) 
    {
      cb.done(0);
      return;
    }
    List<JTextComponent> comps = new ArrayList<JTextComponent>();
    for (int i = 0; i < _noteLabels.length; i++)
    {
      Component jc = _noteValues.get(_noteLabels[i]).getEditor();
      if (jc!=null) 
      {
        if (jc instanceof JScrollPane) 
        {
          jc = ((JScrollPane)jc).getViewport().getView();
        }
        if (jc instanceof JTextComponent) 
        {
          comps.add((JTextComponent)jc);
        }
      }
    }
    Spell.check(cb, sc, comps.toArray(new JTextComponent[0]));
  }

  /**
   * In strict mode (inviolate) the editor's validated value is used and the untouched default is
   * refused unless _suppress; otherwise the text is parsed leniently. Both modes show the error
   * text and return null on failure, so callers must treat null as nothing to do.
   */
  private DateTime readStart(boolean inviolate) 
  {
    try 
    {
      DateTime start = inviolate ? _start.getDateTime() : _start.parseDateTime();
      if (!_suppress && inviolate && _badStart != null && start.equals(_badStart)) 
      {
        MsgDlg.showError(this, "Please set start, you did not change it from the default");
        return null;
      }
      return start;
    }
    catch (Exception ex) 
    {
      MsgDlg.showError(this, ex.getMessage());
      return null;
    }
  }

  /**
   * Selects by each item's own index, not by combo position: if goals exist for problems 0 and 2
   * only, index 2 picks the second Goal in the list. No match selects NO_ITEM.
   */
  private static void setHasIndex(JComboBox combo, int index) 
  {
    for (int i = 0; i < combo.getItemCount(); i++) 
    {
      Object o = combo.getItemAt(i);
      if (o instanceof HasIndex && ((HasIndex)o).getIndex() == index) 
      {
        combo.setSelectedIndex(i);
        return;
      }
    }
    combo.setSelectedItem(NO_ITEM);
  }

  /**
   * Blanks every usage widget in black and disables the reallocation button.
   */
  private void clearUsage() 
  {
    setUsage("", "", Color.BLACK,
             "", "", Color.BLACK,
             "", "", Color.BLACK, false, "", Color.BLACK);
  }

  /**
   * Sets text, tooltip and color of the status, left and granted fields plus the units-needed
   * field; the reallocation button is enabled only when allowed and not view-only.
   */
  private void setUsage(String usageStatus, String usageStatusTip, Color usageStatusColor,
                        String usageLeft, String usageLeftTip, Color usageLeftColor,
                        String usageGranted, String usageGrantedTip, Color usageGrantedColor, boolean usageEditable,
                        String usageNeeded, Color usageNeededColor) 
  {
    _usageStatus.setText(usageStatus);
    _usageStatus.setToolTipText(usageStatusTip);
    _usageStatus.setForeground(usageStatusColor);
    _usageLeft.setText(usageLeft);
    _usageLeft.setToolTipText(usageLeftTip);
    _usageLeft.setForeground(usageLeftColor);
    _usageGranted.setText(usageGranted);
    _usageGranted.setToolTipText(usageGrantedTip);
    _usageGranted.setForeground(usageGrantedColor);
    _editUsage.setEnabled(usageEditable && !_isViewOnly);
    _usageNeeded.setText(usageNeeded);
    _usageNeeded.setForeground(usageNeededColor);
  }

  /**
   * Recomputes usage with the arguments last passed to setUsage, after Bill Minutes change.
   */
  private void recalcRequiredUsage()
  {
    setUsage(_editAuthLastCG, _editAuthLastDate);
  }

  /**
   * Lets the user adjust grants of one authorization extent. It collects usages of the current
   * authorization that cover the last usage date, match a code of the group and its payor, and
   * whose authorization expires on or after the start or after the date from
   * DateUtils.calcExpires. With one extent it is edited directly; with several the user picks one;
   * then changed grants are marked on the authorization, sent to the server, and usage is redrawn.
   */
  private void editAuthUsages()
  {
    final DateTime startDateTime = readStart(false);
    if (startDateTime == null) { return; }

    if (_editAuthLastCG == null) { return; }
    Lookup.LookupType cgType = _editAuthLastCG.getType();
    if(cgType == null) { return; }

    String cgTypeLabel = cgType.getLabel();
    if (cgTypeLabel == null) { return; }
    if (!cgTypeLabel.equals("CodeGroup")) { return; }
    if (_editAuthLastDate == null) { return; }

    Facility fac = (Facility)_facility.getSelectedItem();
    if(fac == null) { return; }

    Chart ch = _service.getChart();
    Patient p = ch.getPatient();
    if(p == null) { return; }

    Map<Code, List<CodePayor>> codeMapCPList = new HashMap<Code, List<CodePayor>>();
    fetchCodes(fac, p, codeMapCPList);
    boolean codeRequiresAuth = false;
    for(Code cd : codeMapCPList.keySet()) {codeRequiresAuth |= cd.getFlag(Code.Flags.REQ_AUTH);}

    if (_crntPA == null) { return; }
    List<AuthUsage> usageList = _crntPA.getAuthUsages();
    Set<AuthUsage> workingSet = new HashSet<AuthUsage>();

    for (Code cd : codeMapCPList.keySet())
    {
      List<CodePayor> cpList = codeMapCPList.get(cd);
      for (CodePayor cp : cpList)
      {
        for (AuthUsage au : usageList)
        {
          if(DateUtils.between(_editAuthLastDate, au.getEffective(), au.getExpires()))
          {
            if ( (au.getAuthorization().getExpires().isAfter(DateUtils.calcExpires(startDateTime.toLocalDate())))
              || (au.getAuthorization().getExpires().equals(startDateTime.toLocalDate())))
            {
              if(au.getAuthorization().getCode().getId() == cd.getId())
              {
                if(au.getAuthorization().getPayor().getId() == cp.getPayor().getId())
                {
                  workingSet.add(au);
                }
              }
            }
          }
        }
      }
    }

    if(workingSet.size() < 1)
    {
      return;
    }
    Set<AuthExtent> extSet = new HashSet<AuthExtent>();
    for(AuthUsage au : workingSet)
    {
      extSet.add(au.getAuthExtent());
    }
    AuthExtent au = null;
    AuthExtent[] extArray = extSet.toArray(new AuthExtent[0]);

    if(extArray.length < 1)
    {
      au = null;
    }
    else if(extArray.length == 1)
    {
      au = extArray[0];
    }
    else
    {
      final JList menuList = new JList();
      menuList.setListData(extArray);
      JScrollPane ext_sp = new JScrollPane(menuList);
      if(JComponentDialog.show("AuthExtent Selection", "Please select the extent to edit", ext_sp) == null)
      {
        return;
      }
      au = (AuthExtent)menuList.getSelectedValue();
      if(au == null)
      {
        return;
      }
    }

    if(au == null)
    {
      MsgDlg.showWarning(this, "No AuthExtent to edit...", "AuthExtent not available");
      return;
    }
    AuthExtentDialog.showDialog(_start, _mio, _session, au);
    if(_crntPA.getNewAuthUsageGrants().size() > 0)
    {
      _crntPA.setDirty();
      try
      {
        AuthUsage.updateGrants(_mio.getComm(), _crntPA.getNewAuthUsageGrants());
      }
      catch(Exception ex)
      {
        MsgDlg.showException(this, ex, "Unable to save updated AuthUsage values");
      }
    }
    setUsage(_editAuthLastCG, _editAuthLastDate);
  }

  /**
   * Group and date last passed to setUsage; editAuthUsages, fetchCodes and MonetaryRunningTotal
   * all read these rather than the current controls.
   */
  private Lookup _editAuthLastCG;//kept for the auth editing code
  private LocalDate _editAuthLastDate;//kept for the auth editing code
  /**
   * Recomputes the usage read-out for a code group and date. It starts blank so every early return
   * leaves empty fields, and works only for lookups typed "CodeGroup" with a selected facility.
   * Then it gathers usages of the current authorization that apply and hands them to money or
   * units mode.
   */
  private void setUsage(Lookup cg, LocalDate ld)
  {
    clearUsage();

    _editAuthLastCG = cg;
    _editAuthLastDate = ld;

    if (_editAuthLastCG == null) { return; }
    if (_editAuthLastDate == null) { return; }
    Lookup.LookupType cgType = _editAuthLastCG.getType();
    if(cgType == null) { return; }

    String cgTypeLabel = cgType.getLabel();
    if (cgTypeLabel == null) { return; }
    if (!cgTypeLabel.equals("CodeGroup")) { return; }

    Facility fac = (Facility)_facility.getSelectedItem();
    if(fac == null) { return; }

    Chart ch = _service.getChart();
    Patient p = ch.getPatient();
    if(p == null) { return; }

    Map<Code, List<CodePayor>> codeMapCPList = new HashMap<Code, List<CodePayor>>();
    fetchCodes(fac, p, codeMapCPList);
    boolean codeRequiresAuth = false;
    for(Code cd : codeMapCPList.keySet()) {
      codeRequiresAuth |= cd.getFlag(Code.Flags.REQ_AUTH);
    }

    // With no authorization the status says whether one was needed: red when any code of the group
    // requires authorization.
    if(_crntPA == null) 
    {
      setUsage(codeRequiresAuth ? "Authorization Not Found." : "Unit Auth Not Required.", "", 
               codeRequiresAuth ? Color.RED : Color.BLACK, "", "", Color.BLACK, "", "", Color.BLACK, 
               false, "", Color.BLACK);
      return;
    }
    List<AuthUsage> usageList = _crntPA.getAuthUsages();

    List<PatientPayorSet> ppsList = _session.getPatientPayorSets();
    Set<AuthUsage> workingSet = new HashSet<AuthUsage>();

    for (Code cd : codeMapCPList.keySet())
    {
      List<CodePayor> cpList = codeMapCPList.get(cd);
      for (CodePayor cp : cpList)
      {
        // A usage counts when its authorization has code and payor, its dates cover the date, code
        // and payor match this code and CodePayor, the date is on or before the authorization's
        // expiry, and the patient has an in-date payor set with priority above 0 for that payor.
        for (AuthUsage au : usageList)
        {
          Payor p_work = au.getAuthorization().getPayor();

          List<PatientPayorSet> activePPS = new ArrayList<PatientPayorSet>();
          for (PatientPayorSet pps : ppsList)
          {
            if(pps.getPatient() != p.getId())
            {
              continue;
            }
            if(pps.getPayor().getId() != p_work.getId())
            {
              continue;
            }
            if(pps.getPriority() > 0)
            {
              if(DateUtils.betweenClosed(_editAuthLastDate, pps.getEffective(), pps.getExpires()))
              {
                activePPS.add(pps);
              }
            }
          }

          if(au.getAuthorization().getCode() != null
            && au.getAuthorization().getPayor() != null)
          {
            if(DateUtils.betweenClosed(_editAuthLastDate, au.getEffective(), au.getExpires()))
            {
              if(au.getAuthorization().getCode().getId() == cd.getId())
              {
                if(p_work.getId() == cp.getPayor().getId())
                {
                  // Adding one day turns isBefore into on-or-before: with expiry on the 10th, a
                  // date of the 10th passes and the 11th does not.
                  if (_editAuthLastDate.isBefore(au.getAuthorization().getExpires().plusDays(1)))
                  {
                    if(activePPS.size() > 0)
                    {
                      workingSet.add(au);
                    }
                  }
                }
              }
            }
          }
        }
      }
    }

    // No matching usage shows red "UsageBin Not Found" when a code requires authorization, else a
    // black "Not required".
    if(workingSet.size() < 1)
    {
      setUsage(  codeRequiresAuth ? "UsageBin Not Found" : "Not required",
                 "",
                 codeRequiresAuth ? Color.RED : Color.BLACK,
                 "",
                 "",
                 Color.BLACK,
                 "",
                 "",
                 Color.BLACK,
                 false,
                 "",
                 Color.BLACK
              );
      return;
    }

    final VBitSet paConfig = _patient.getClient().getPAConfig();

    if(paConfig.get(2)) //allocate money instead of units
    {
      setUsageAutoAllocMode(fac, p, workingSet);
    }
    else 
    {
      setUsageUnitsMode(fac, p, workingSet);
    }
  }

  /**
   * Fills and returns the given map with each code linked to the last group through a code/group
   * ACL in effect on the last date (itemA is the code, itemB the group), mapped to its CodePayors
   * for the patient's payors at the facility. Codes with no CodePayor are left out.
   */
  private Map<Code, List<CodePayor>> fetchCodes(Facility fac, Patient p, Map<Code, List<CodePayor>> codeMapCPList)
  {
    List<ACL> ccgList = _session.getCodeCodeGroup();

    Set<Code> codeSet = new HashSet<Code>();
    for(ACL acl : ccgList)
    {
      int itemA = acl.getItemA();//code
      int itemB = acl.getItemB();//cg
      LocalDate cdEffective = acl.getEffective();
      LocalDate cdExpires = acl.getExpires();

      if(DateUtils.between(_editAuthLastDate, cdEffective, cdExpires))
      {
        if(itemB == _editAuthLastCG.getId())
        {
          codeSet.add(_session.getCode(itemA));
        }
      }
    }

    List<Payor> pList = _session.getPatientPayors(fac, p, null, _editAuthLastDate);
    for(Code code : codeSet)
    {
      List<CodePayor> cp_work_List = new ArrayList<CodePayor>();
      for(Payor p_work : pList)
      {
        CodePayor cpMatch = _session.getCodePayor(fac, p_work, code, _editAuthLastDate);
        if(cpMatch != null)
        {
          cp_work_List.add(cpMatch);
        }
      }
      if(cp_work_List.size() > 0)
      {
        codeMapCPList.put(code, cp_work_List);
      }
    }
    return codeMapCPList;
  }

  /**
   * Money-mode read-out. Non-money bundles are dropped; if none remain it falls back to units
   * mode. Bundle payors are ordered by the priority of their highest-numbered in-date patient
   * payor set, then by id, and each payor's bundles are totalled in id order.
   */
  private void setUsageAutoAllocMode(Facility fac, Patient p, Set<AuthUsage> workingSet)
  {

    int nonMonetaryCount = 0;
    LocalDate maxDate = DateUtils.LOCALTIMEBEGINS;
    //throw out non-monetary auths
    Set<AuthUsage> moneySet = new HashSet<AuthUsage>();

    for(AuthUsage au : workingSet)
    {
      AuthBundle ab = au.getAuthorization().getAuthBundle();
      if(ab != null)
      {
        if (ab.getTotalType() == AuthBundle.TotalType.MONEY)
        {
          moneySet.add(au);
          if(au.getExpires().isAfter(maxDate))
          {
            maxDate = au.getExpires();
          }
        }
        else
        {
          nonMonetaryCount++;
        }
      }
    }

    if(moneySet.size() < 1)
    {
      setUsageUnitsMode(fac, p, workingSet);
      return;
    }
 
    // Units this note needs, from the first payor item's duration set applied to Bill Minutes in
    // seconds; stays null on failure, which shows "?" in the units field.
    Float billUnits = null;

    try
    {
      if(_facility!=null && _editAuthLastCG!= null && _editAuthLastDate != null)
      {
        boolean edSvc = _flags[2].isSelected();

        List codeList = _session.getPayorItems(fac, _patient, 
                                               _editAuthLastCG, _editAuthLastDate, edSvc);
        if(codeList != null && codeList.size() > 0)
        {
          PrintService.PayorItem pi = (PrintService.PayorItem)codeList.get(0);
          CodePayor cp = pi.getCodePayor();

          int minutes = 60 * ((Integer)_billDur.getValue()).intValue();
          billUnits = new Float(cp.getDurationSet().getUnits(minutes));
        }
      }
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }

    Map<Integer, AuthBundle> ab_set = new HashMap<Integer, AuthBundle>();
    for(AuthUsage au : moneySet)
    {
      if(au.getAuthorization().getAuthBundle() != null)
      {
        int work_id = au.getAuthorization().getAuthBundle().getId();
        ab_set.put(work_id, au.getAuthorization().getAuthBundle());

      }
    }

    Map<Integer, Payor> payorIdMap = new HashMap<Integer, Payor>();

    for(Integer pay_id : ab_set.keySet())
    {
      Payor p_work = ab_set.get(pay_id).getPayor();
      payorIdMap.put(p_work.getId(), p_work);
    }

    List<Payor> p_list = new ArrayList<Payor>();
    p_list.addAll(payorIdMap.values());

    List<PatientPayorSet> ppsList = _session.getPatientPayorSets();

    List<PatientPayorSet> activePPS = new ArrayList<PatientPayorSet>();
    for (PatientPayorSet pps : ppsList)
    {
      if(pps.getPatient() == p.getId())
      {
        activePPS.add(pps);
      }
    }

    List<PatientPayorSet> currentPPS = new ArrayList<PatientPayorSet>();
    for (PatientPayorSet pps : activePPS)
    {
      if(DateUtils.betweenClosed(_editAuthLastDate, pps.getEffective(), pps.getExpires()))
      {
        currentPPS.add(pps);
      }
    }

    List<PatientPayorSet> validPPS = new ArrayList<PatientPayorSet>();
    for (PatientPayorSet pps : currentPPS)
    {
      int ppsPayor = pps.getPayor().getId();
      boolean isValidPayor = false;
      for(Payor p_work : p_list)
      {
        if(p_work.getId() == ppsPayor)
        {
          isValidPayor = true;
        }
      }
      if(isValidPayor)
      {
        validPPS.add(pps);
      }
    }

    // For each payor, the patient payor set with the highest set number gives its priority; a
    // priority of 0 or no set drops the payor.
    Map<Payor, Integer> payor_set = new HashMap<Payor, Integer>();
    for(Payor p_work : p_list)
    {
      Integer crntPriority = null;
      int crntSet = Integer.MIN_VALUE;
      for (PatientPayorSet pps : validPPS)
      {
        if(pps.getPayor().getId() == p_work.getId())
        {
          if(pps.getSet() > crntSet)
          {
            crntSet = pps.getSet();
            crntPriority = pps.getPriority();
          }
        }
      }
      if(crntPriority != null && crntPriority.intValue() != 0)
      {
        payor_set.put(p_work, crntPriority);
      }
    }

    if(payor_set.keySet().size() < 1)
    {
      setUsage("Error finding Payors for usage info.", "", "???", Color.RED);
      return;
    }

    Map<Integer, List<Payor>> seq_set = new HashMap<Integer, List<Payor>>();

    for(Integer seq : payor_set.values())
    {
      List<Payor> curr_pList = new ArrayList<Payor>();
      seq_set.put(seq, curr_pList);
    }

    for (Payor p_work : payor_set.keySet())
    {
      Integer seq = payor_set.get(p_work);
      List<Payor> work_List = seq_set.get(seq);
      work_List.add(p_work);
    }

    // Priorities sort ascending and ties sort by id, e.g. A at priority 2 and B (id 7) and C (id
    // 3) at priority 1 give the order C, B, A.
    List<Integer> seqList = new ArrayList<Integer>();
    seqList.addAll(seq_set.keySet());
    Collections.sort(seqList);

    List<Payor> priority_p_list = new ArrayList<Payor>();
    for (Integer ii : seqList)
    {
      List<Payor> cull_List = seq_set.get(ii);
      Collections.sort(cull_List, new IdUtils.OrderById());
      priority_p_list.addAll(cull_List);
    }

    String pay_key = "";
    for(Payor p_work : priority_p_list)
    {
      if(pay_key.length() > 0)
      {
        pay_key = pay_key + ",";
      }
      pay_key = pay_key + p_work.getId();
    }

    // The running total carries the needed units and the latest money-bundle expiry shown as
    // "until".
    MonetaryRunningTotal mrt = new MonetaryRunningTotal(billUnits, maxDate);

    for(Payor p_work : priority_p_list)
    {
      List<AuthBundle> ab_list = new ArrayList<AuthBundle>();
      for(Integer ab_id : ab_set.keySet())
      {
        Payor work_p = ab_set.get(ab_id).getPayor();
        if(work_p.getId() == p_work.getId())
        {
          ab_list.add(ab_set.get(ab_id));
        }
      }

      Collections.sort(ab_list, new IdUtils.OrderById());

      for(AuthBundle ab : ab_list)
      {
        mrt.calcForAuths(fac, p, workingSet, ab, this);
      }
    }

    String item0 = mrt.toString();
    String item1 = mrt.getToolTip();
    String pu = mrt.getUnitInfo();
    Color c = mrt.getColor();
    setUsage(item0, item1, pu, c);
  }

  /**
   * Shows one status line and units-needed text in a single color, clears the left and granted
   * fields and disables reallocation.
   */
  private void setUsage(String usageStatus, String usageStatusTip, String needed, Color color)
  {
    setUsage(usageStatus, usageStatusTip, color,
             "", "", color,
             "", "", color, false, needed, color);
  }

  /**
   * Units read-out: left = granted + original usage - hard and soft used - units this note needs,
   * with any pending new grant replacing a usage's granted count. Example: granted 20, original 2,
   * used 10, needed 2 gives 10.00 left.
   */
  private void setUsageUnitsMode(Facility fac, Patient p, Set<AuthUsage> workingSet)
  {
    Float billUnits = null;
    try
    {
      if(_facility!=null && _editAuthLastCG!= null && _editAuthLastDate != null)
      {
        boolean edSvc = _flags[2].isSelected();

        List codeList = _session.getPayorItems(fac, _patient, 
                                               _editAuthLastCG, _editAuthLastDate, edSvc);
        if(codeList != null && codeList.size() > 0)
        {
          PrintService.PayorItem pi = (PrintService.PayorItem)codeList.get(0);
          CodePayor cp = pi.getCodePayor();

          int minutes = 60 * ((Integer)_billDur.getValue()).intValue();
          billUnits = new Float(cp.getDurationSet().getUnits(minutes));
        }
      }
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }

    if(billUnits == null)
    {
      billUnits = new Float(0);
    }

    // The first computation records this note's units for a saved note, or 0 for a new one, and
    // keeps it for the rest of the dialog.
    if(_originalUsage < 0) // not initialized for this transaction
    {
      if(_service.getId() > 0) // saved transaction being modified
      {
        _originalUsage = billUnits.floatValue(); //save original value for mod
      }
      else // NEW transaction
      {
        _originalUsage = 0; //there aren't any since this hasn't been saved
      }
    }

    NumberFormat f = new DecimalFormat("0.00");
    String usageNeeded = f.format(billUnits.floatValue());

    int totalGranted = 0;
    int usedHard = 0;
    LocalDate maxDate = DateUtils.LOCALTIMEBEGINS;
    for(AuthUsage au : workingSet)
    {
      Payor p_work = au.getAuthorization().getPayor();
      Integer new_grant = _crntPA.getNewAuthUsageGrant(au);
      if(au.getExpires().isAfter(maxDate))
      {
        maxDate = au.getExpires();
      }

      totalGranted += (new_grant == null) ? au.getGranted() : new_grant.intValue();
      usedHard += au.getHard();
      usedHard += au.getSoft();
    }

    float left = totalGranted + _originalUsage - usedHard - billUnits.floatValue();
    String sleft = f.format(left);
    String sgrant = f.format(totalGranted);

    String until = DateUtils.formatJodaLocalDate(maxDate);

    final VBitSet paConfig = _patient.getClient().getPAConfig();
    // Below zero is "Over" in red, exactly zero is "Out", under 15% of granted is "Low", else
    // "Available"; e.g. 2 left of 20 granted is 10% and shows Low. Money config rewrites Low and
    // Available as "left / granted".
    if (left < 0)
    {
      setUsage("Over until " + until, "", Color.RED, "" + sleft, "", Color.RED, "" + sgrant, "", Color.BLACK, true, usageNeeded, Color.RED);
    }
    else if(left == 0)
    {
      setUsage("Out until " + until, "", Color.ORANGE, "0.00", "", Color.BLACK, "" + sgrant, "", Color.BLACK, true, usageNeeded, billUnits.floatValue() > 0 ? Color.ORANGE : Color.BLACK);
    }
    else if ((left/(float)totalGranted) < .15f)
    {
      String usg = "Low until " + until;
      if(paConfig.get(2) == true) usg = sleft + " / " + sgrant + " left until " + until;
      setUsage(usg, "", Color.ORANGE, "" + sleft, "", Color.BLACK, "" + sgrant, "", Color.BLACK, true, usageNeeded, billUnits.floatValue() > left ? Color.ORANGE : Color.BLACK);
    }
    else
    {
      String usg = "Available until " + until;
      if(paConfig.get(2) == true) usg = sleft + " / " + sgrant + " available until " + until;
      setUsage(usg, "", Color.BLACK, "" + sleft, "", Color.BLACK, "" + sgrant, "", Color.BLACK, true, usageNeeded, billUnits.floatValue() > left ? Color.RED : Color.BLACK);
    }
  }

  /**
   * Without an authorization the service comes from the first patient payor that yields one for
   * _code; with one it comes from the authorization's entries for the group.
   */
  private TxService findTxService(Lookup cg, final LocalDate sd) 
  {
    TxService serv = null;
    if (_crntPA == null) 
    {
      Facility fac = (Facility)_facility.getSelectedItem();
      List<Payor> payors = _session.getPatientPayors(fac, _patient, null, sd);
      for (Payor p : payors) 
      { // TODO getHighestPri
        if (serv == null && _code!=null) 
        {
          serv = _session.getTxService(p, _code, sd);
        }
      }
    } 
    else 
    {
      serv = _session.getTxService(_crntPA.getAuths(), cg);
    }
    return serv;
  }

  /**
   * Looks up the chart's authorization for the selected facility and date, refreshing its usage
   * details when it differs from the current one.
   */
  private PriorAuth findPA(final LocalDate sd) 
  {
    PriorAuth ret = _chart.findPA((Facility)_facility.getSelectedItem(), sd);
    if (ret != null && !ret.equals(_crntPA))    refreshPAUsage(ret);
    return ret;
  }

  /**
   * Takes the authorization with the highest id among those found for each code of the group,
   * refreshing it when it differs from the current one.
   */
  private PriorAuth findPA(final LocalDate sd, Lookup cg) 
  {
    PriorAuth ret;
    Facility fac = (Facility)_facility.getSelectedItem();
    // Find the newest PA among the codes of the code group
    ret = null;
    for (Code code : _session.getCodes(fac, _patient, cg, sd)) 
    {
      PriorAuth auth = _chart.findPA(fac, code, sd);
      if (auth!=null && (ret==null || auth.getId() > ret.getId())) 
      {
        ret = auth;
      }
    }
    if (ret != null && !ret.equals(_crntPA))    refreshPAUsage(ret);
    return ret;
  }

  /**
   * Reloads authorization details from the server when online; failures are only logged and the
   * authorization is used as it stands.
   */
  private void refreshPAUsage(PriorAuth ret) 
  {
    if (ret == null) 
    {
      return;
    }
    // Now, make sure the stats are current
    try 
    {
      if (_mio.isOnline()) 
      {
        ret.refreshAuthorizationDetails(_session, _mio.getComm());
      }
    }
    catch (Exception ex2) 
    {
      System.err.println("Exception: " + ex2.getMessage() + " while attempting to refreshPAUsage stats for service details (2)...");
      ex2.printStackTrace();
    }
  }

  /**
   * Picks, among diagnoses effective on or before the date, the one with the highest id; e.g. ids
   * 4 and 9 both in effect give 9. A null date or an empty list gives null.
   */
  public static Diagnosis findDiagnosis(List<Diagnosis> diag, LocalDate sd) 
  {
    Diagnosis result = null;
    for (Diagnosis d : diag) 
    {
      if (sd != null && d != null && d.getEffective() != null &&
          sd.compareTo(d.getEffective()) >= 0) 
      {
        if (result == null || d.getId() > result.getId()) 
        {
          result = d;
        }
      }
    }
    return result;
  }

  /**
   * Shared "None" method with id 1; setData treats only ids above 1 as a real stored method.
   */
  static final Lookup TX_APP_NONE = new Lookup(
      new Lookup.LookupType("TxMethod"), 1, "None", false);

  /**
   * Collects distinct methods by id from every objective of the problems, skipping any whose label
   * is "None", sorts them by toString with case counted, and puts TX_APP_NONE first.
   */
  private static List<Lookup> getTxApproaches(List<Problem> probs) 
  {
    Map<Integer, Lookup> methods = new HashMap<Integer, Lookup>();
    for (Object o1 : probs) 
    {
      Problem p = (Problem)o1;
      for(Objective o : p.getObjectives()) 
      {
        Lookup txMethod = o.getTxMethod();
        if(!txMethod.toString().equals(NO_ITEM)) 
        {
          methods.put(txMethod.getId(), txMethod);
        }
      }
    }
    List<Lookup> ret = new ArrayList<Lookup>(methods.values().size() + 1);
    ret.addAll(methods.values());
    Collections.sort(ret, new Comparator<Object>() 
    {
      public int compare(Object o1, Object o2) 
      {
        return o1.toString().compareTo(o2.toString());
      }
    });
    ret.add(0, TX_APP_NONE);
    return ret;
  }

  /**
   * Repopulates one objective combo from the chosen goal, keeping the earlier objective if an
   * equal Obj is still offered, else NO_ITEM.
   */
  private void goalChanged(int index) 
  {
    Goal goal;
    Object o = _goals[index].getSelectedItem();
    List<Obj> objs;
    if (o == null || !(o instanceof Goal)) 
    {
      objs = Collections.EMPTY_LIST;
    }
    else 
    {
      goal = (Goal)o;
      objs = goal.getObjs();
    }
    // Now repopulate objectives
    o = _objectives[index].getSelectedItem();
    List<Obj> objs2 = objs;
    _objModels.get(index).setValues(NO_ITEM, objs2);
    _objectives[index].setSelectedItem(objs2.contains(o) ? o : NO_ITEM);
  }

  //TODO : add the spellchecking for selectable fields
  private void spellCheck() 
  {
    try 
    {
      final JTextComponentSpellChecker sc = _session.getSpellChecker(this, _mio);
      Spell.Callback callback = new Spell.Callback() 
      {
        public void done(final int mainErrors) 
        {
          _tabs.setSelectedIndex(1);
          spellNoteFields(sc, new Spell.Callback() 
          {
            public void done(int errors) 
            {
              Spell.showNoErrors(ServiceDialog.this, mainErrors + errors);
            }
          });
        }
      };
      if (!_groupFocus.isEnabled()) 
      {
        callback.done(0);
      }
      else 
      {
        _tabs.setSelectedIndex(0);
        Spell.check(callback, sc, _groupFocus);
      }
    }
    catch (Exception ex) 
    {
      ex.printStackTrace();
      MsgDlg.showException(this, ex, "Could not run spell check");
    }
  }

  /**
   * Validates the form in order and builds the new sequence; each failed check shows a message and
   * returns with the dialog open, and only a full pass sets _result and closes.
   */
  private void save() 
  {
    DateTime start = readStart(true);
    if (start == null) 
    {
      return;
    }
    CustomTimeZone zone = _start.getZone();
    LocalDate sd = start.toLocalDate();
    ServiceSequence.Status status = ServiceSequence.Status.DRAFT;
    System.out.println("performing save");
    if (((Integer)_billDur.getValue()).intValue() < _minDur) 
    {
      MsgDlg.showError(this, "Bill Minutes (" + ((Integer)_billDur.getValue()).intValue() + ") less than minimum allowed for this code (" + _minDur + ")");
      return;
    }
    // Minutes go back to seconds and Total is raised to Bill when lower, e.g. Bill 45 and Total 30
    // store 2700 and 2700.
    int bill = ((Integer)_billDur.getValue()).intValue() * 60;
    int total = ((Integer)_totalDur.getValue()).intValue() * 60;
    if(bill > total) total = bill;
    Facility fac = (Facility)_facility.getSelectedItem();
    if (fac == null) 
    {
      MsgDlg.showError(this, "Please select a facility");
      return;
    }
    Therapist therapist = (Therapist)_therapist.getSelectedItem();
    if (therapist == null) 
    {
      MsgDlg.showError(this, "Please select a therapist");
      return;
    }
    Lookup cg = (Lookup)_codeGroup.getSelectedItem();
    if (cg == null) 
    {
      MsgDlg.showError(this, "Please select a service");
      return;
    }
    if (_code==null) 
    {
      _code = _session.getPrimaryCode(fac, _patient, cg, sd);
    }
    int pos = 0;
    int groupSize;
    try 
    {
      groupSize = ((Integer)_groupSize.getValue()).intValue();
    }
    catch (Exception ex) 
    {
      groupSize = 1;
    }
    int gaf_end = ((Integer)_gafEnd.getValue()).intValue();
    int gaf_begin = ((Integer)_gafBegin.getValue()).intValue();
    int mileage = _mileage == null ? 0 : ((Integer)_mileage.getValue()).intValue();
    ServiceSequence.Progress progress = ServiceSequence.Progress.NOCHANGE;
    if(_progress != null) 
    {
      progress = (ServiceSequence.Progress)_progress.getSelectedItem();
      if(progress == null) 
      {
        MsgDlg.showError(this, "Please select progress");
        return;
      }
    }
    DateTime nextAppt = null;
    if (_nextAppt != null) 
    {
      try 
      {
        nextAppt = _nextAppt.getDateTime();
      }
      catch(Exception ex) 
      {
        MsgDlg.showError(this, ex.getMessage());
        return;
      }
      // With no next appointment the user is asked; answering Yes returns to the form so one can
      // be entered.
      if(nextAppt == null && JOptionPane.showConfirmDialog(this, "Do you need to enter a next appointment?",
                                                           "Warning", JOptionPane.YES_NO_OPTION)
                                                            == JOptionPane.YES_OPTION) 
      {
        return;
      }
    }

    // A next appointment must fall strictly after the start, and it is saved in the start's zone.
    if(nextAppt != null && !nextAppt.isAfter(start))
    {
      MsgDlg.showError(this, "Next Appointment can't be before this note!");
      return;
    }
    
    CustomTimeZone nextZone = null;
    if(nextAppt != null) { nextZone = zone; }

    Lookup txAppMethod = (Lookup)_txApproach.getSelectedItem();

    // TX PLAN
    int[] probOrds = { 0, 0, 0 }, objOrds = { 0, 0, 0 };
    // Goal and objective ordinals are saved 1-based for codes needing goals; a chosen goal needs
    // an objective, and the primary slot is required.
    if (_code.getFlag(Code.Flags.REQ_GOAL)) 
    {
      for (int i = 0; i < probOrds.length; i++) 
      {
        Object goal = _goals[i].getSelectedItem();
        if(goal != null && goal instanceof Goal) 
        {
          probOrds[i] = ((Goal)goal).getIndex() + 1;
          Object obj = _objectives[i].getSelectedItem();
          if (obj == null || !(obj instanceof Obj)) 
          {
            MsgDlg.showError(this, "Please select " + ServiceSequence.PST[i] + " objective");
            return;
          }
          objOrds[i] = ((Obj)obj).getIndex() + 1;
        }
      }
      if (probOrds[0] == 0) 
      {
        MsgDlg.showError(this, "Please select Primary Goal");
        return;
      }
    }
    if(_code.getFlag(Code.Flags.REQ_AUTH)) 
    {
      if (_crntPA == null) 
      {
        MsgDlg.showError(this, "No authorization exists for \"" + _code + "\"");
        return;
      }
    }

    // Check for mandatory note fields
    ServiceField[] reqd = null;
    // Required code fields are matched to _noteLabels by position, so the code field list is
    // assumed to be in the same order as when the tab was built.
    if(_noteLabels != null) 
    {
      List<CodeField> fields = _session.getCodeFields(cg, sd);
      reqd = new ServiceField[_noteLabels.length];
      for (int i = 0; i < _noteLabels.length; i++) 
      {
        final ServiceField sf = _noteValues.get(_noteLabels[i]);
        reqd[i] = sf;
        if (fields!=null && reqd[i].isEmpty() && fields.get(i).getFlags().get(CodeField.Flags.REQUIRED.getId())) 
        {
          MsgDlg.showError(this, "Field '" + _noteLabels[i] + "' is required.");
          return;
        }
      }
    }

    // Flags come from the checkboxes, with VOID and SIGNED always cleared on the new sequence.
    VBitSet flags = new VBitSet(0, ServiceSequence.Flags.LABELS.length);
    for (int i = 0; i < _flags.length; i++) 
    {
      flags.set(i, _flags[i].isSelected());
    }
    flags.set(ServiceSequence.Flags.VOID.getId(), false);
    flags.set(ServiceSequence.Flags.SIGNED.getId(), false);

    // Every diagnosis slot must hold a resolved code; text that never resolved is reported as
    // invalid, empty text as missing.
    for (int i = 0; i < DIAG_LABELS.length; i++) 
    {
      if (_diags[i] == null) 
      {
        if (_diagNums[i].getText().length() > 0) 
        {
          MsgDlg.showError(this, "Diagnosis " + DIAG_LABELS[i] + " is invalid.");
        }
        else 
        {
          MsgDlg.showError(this, "Diagnosis " + DIAG_LABELS[i] + " is missing.");
        }
        return;
      }
    }

    System.out.println("Fix ref codes");
    String refCodes = "S2NUNU";
    // The authorization's plan overrides the dialog plan, preferring the authorized id over the
    // requested one.
    int txp = _txPlan;
    if (_crntPA != null) 
    {
      txp = _crntPA.getTxPlanAuth() > 0 ? _crntPA.getTxPlanAuth() : _crntPA.getTxPlanReq();
    }

    // With no setting combo the facility's type is saved as the setting.
    Lookup setting;
    if(_setting != null) 
    {
      setting = (Lookup)_setting.getSelectedItem();
      if(setting == null) 
      {
        MsgDlg.showError(this, "Please select setting");
        return;
      }
    }
    else 
    {
      setting = fac.getType();
    }

    // Copy over all images from current sequence, if same code group
    List<byte[]> ret = null;
    if(getService() != null && getService().getCurrent() != null && getService().getCurrent().getNumberImages() > 0
        &&getService().getCurrent().getCodeGroup() != null
        && getService().getCurrent().getCodeGroup().equals(cg)) 
    {
      ret = getService().getCurrent().getAllImages();
    }

    ServiceSequence seq = new ServiceSequence(null, bill, total, _diags[0], groupSize,
        refCodes, _groupFocus.getText(), start, zone, status,
        therapist, fac, cg, progress, ret, reqd, flags,
        _newSequence, true,
        txp, probOrds[0], probOrds[1], probOrds[2],
        objOrds[0], objOrds[1], objOrds[2],
        txAppMethod, gaf_begin, gaf_end, mileage, nextAppt,
    nextZone, setting);

    // Both the sequence's own checks and the session checks for patient and code must pass before
    // the result is built.
    String err = seq.validate();
    if (err == null)
      err = seq.validateExtra(_session, _chart.getPatient(), _code);
    if (err != null) 
    {
      MsgDlg.showError(this, err);
      return;
    }

    // A copy of the sequence list receives the new sequence, appended in edit mode or replacing
    // the last one, so the caller's Service list is not touched.
    List<ServiceSequence> seqs = new ArrayList<ServiceSequence>(_service.getSequences());
    if (_newSequence) 
    {
      seqs.add(seq);
    }
    else 
    {
      seqs.set(seqs.size()-1, seq);
    }
    _result = new Service(_chart, _service.getId(), seqs);
    // When the note moves away from group id 190 to another group, the result's NOBILL flag is
    // cleared.
    if (_service.getCurrent()!=null && _service.getCurrent().getCodeGroup()!=null &&
        _service.getCurrent().getCodeGroup().getId()==190 && _result.getCurrent().getCodeGroup().getId()!=190) 
    {
      _result.getCurrent().getFlags().set(ServiceSequence.Flags.NOBILL.getId(), false);
    }
    close();
  }

  /**
   * Cancelling returns null from show and releases the note field UIs.
   */
  private void discard() 
  {
    _result = null;
    close();
  }

  /**
   * Money totals for one usage read-out, in integer cents. calcForAuths adds availability and
   * usage per authorization extent and calcCost sets the cost of this note; the getters turn the
   * result into text, tooltip, units text and color. An error message, once set, replaces the text
   * and turns the color red.
   */
  private class MonetaryRunningTotal
  {
    private Integer CostPerUnit = null;
    private Integer CostForService = null;
    private Float NumUnitsNeeded = null;

    /**
     * Available and used sums across every extent processed; remaining is kept equal to their
     * difference by recalc.
     */
    private int TotalAvailable = 0;
    private int TotalUsed = 0;
    private int TotalRemaining = 0;
    private LocalDate _date = null;

    private String Error = null;
    private String ErrorDetails = null;
    private boolean useMoney = true;

    private MonetaryRunningTotal(Float units, LocalDate date)
    {
      _date = date;
      NumUnitsNeeded = units;
    }

    private String getToolTip()
    {
      if(Error != null)
      {
        if(ErrorDetails != null)
        {
          return ErrorDetails;
        }
      }
      return toString();
    }

    /**
     * Red for an error, remaining below zero or below this note's cost, or nothing available;
     * magenta once used reaches 85% of available, e.g. 8500 of 10000 cents; black otherwise.
     */
    private Color getColor()
    {
      if(Error != null) return Color.RED;
      // This assumes setCost already ran with a known unit count. If CostForService is still null,
      // only a negative remainder is flagged here.
      if(CostForService != null && TotalRemaining < CostForService.intValue() || TotalRemaining < 0) return Color.RED;
      if(TotalAvailable < 1) return Color.RED;
      if(100 * (float)TotalUsed/(float)TotalAvailable >= 85) return Color.MAGENTA;
      return Color.BLACK;
    }

    /**
     * Produces e.g. "$12.34 of $100.00: $87.66 Remaining, OK until " plus the date, with OVER AUTH
     * when negative and NOT ENOUGH when remaining is below this note's cost.
     */
    public String toString()
    {
      if(Error != null)
      {
        return Error;
      }

      if(useMoney)
      {
        String format = "";
        format = format + formatMoney(new Integer(TotalUsed));
        format = format + " of ";
        format = format + formatMoney(new Integer(TotalAvailable));
        format = format + ": ";
        format = format + formatMoney(new Integer(TotalRemaining));
        format = format + " Remaining, ";

        if(TotalRemaining < 0) format = format + "OVER AUTH ";
        else if(CostForService != null && TotalRemaining < CostForService.intValue()) format = format + "NOT ENOUGH ";
        else format = format + "OK ";

        format = format + "until " + DateUtils.formatJodaLocalDate(_date) + ".";
        return format;
      }
      else 
      {
        return "Do not have method to format % used when financial unavailable";
      }
    }    

    /**
     * Gives units with two decimals, plus the note's cost when known, e.g. "1.50 / $30.00"; "?"
     * when units are unknown.
     */
    private String getUnitInfo()
    {
      NumberFormat f = new DecimalFormat("0.00");
      String usageNeeded = "?";
      if(NumUnitsNeeded != null)
      {
        usageNeeded = f.format(NumUnitsNeeded.floatValue());
        if(CostForService != null)
        {
          usageNeeded = usageNeeded + " / " + formatMoney(CostForService);
        }
      }
      return usageNeeded;
    }
    
    /**
     * Only the first call sets the unit cost and the note's cost, the cost truncated to whole
     * cents; e.g. a rate of 2000 cents and 1.5 units give 3000.
     */
    private void setCost(int costPerUnit)
    {
      if(CostPerUnit == null) CostPerUnit = new Integer(costPerUnit);

      if(CostForService == null)
      {
        if(NumUnitsNeeded != null)
        {
          CostForService = new Integer((int)(1.0f * costPerUnit * NumUnitsNeeded.floatValue()));
        }
      }
    }

    private void addAvail(int a)
    {
      TotalAvailable += a;
      recalc();
    }

    private void addUsed(int a)
    {
      TotalUsed += a;
      recalc();
    }

    private void recalc()
    {
      TotalRemaining = TotalAvailable - TotalUsed;
    }

    private String formatMoney(Integer money)
    {
      return formatMoney(money, false);
    }

    private String formatMoney(Integer money, boolean padLeft)
    {
      // Money is held as an int number of cents. Example: -1234 gives whole -12 and fraction 34,
      // formatted as "-$12.34". A value from -99 to -1 has whole 0, so its sign is added
      // separately.
      int whole = money.intValue()/100;
      int fract = Math.abs(money.intValue()) % 100;
      DecimalFormat df = new DecimalFormat("$#,##0");
      if(padLeft)  df = new DecimalFormat("$0,000");
      DecimalFormat df2 = new DecimalFormat("00");
      String sign = (money.intValue() < 0 && whole == 0) ? "-" : "";
      return sign + df.format(whole) + "." + df2.format(fract);
    }

    /**
     * Keeps the usages of one bundle and processes each distinct extent among them once, keyed by
     * extent id.
     */
    private void calcForAuths(Facility fac, Patient p, Set<AuthUsage> workingSet, AuthBundle ab, ServiceDialog dialog)
    {
      Set<AuthUsage> workingSet2 = new HashSet<AuthUsage>();
      for(AuthUsage twau : workingSet) 
      {
        if(twau.getAuthorization() != null)
        {
          if(twau.getAuthorization().getAuthBundle() != null)
          {
            if(twau.getAuthorization().getAuthBundle().getId() == ab.getId())
            {
              workingSet2.add(twau);
            }
          }
        }
      }

      Map<Integer, AuthExtent> extId = new HashMap<Integer, AuthExtent>();
      for(AuthUsage twau : workingSet2)
      {
        extId.put(twau.getAuthExtent().getId(), twau.getAuthExtent());
      }

      for(Integer aeId : extId.keySet())
      {
        calcForAuths(fac, p, workingSet2, extId.get(aeId), dialog);
      }
    }

    /**
     * Narrows the usages to one extent, sets the note's cost from them, then adds that extent's
     * availability and usage.
     */
    private void calcForAuths(Facility fac, Patient p, Set<AuthUsage> workingSet, AuthExtent au, ServiceDialog dialog)
    {
      //get a list of working usages.
      Set<AuthUsage> workingSet2 = new HashSet<AuthUsage>();
      for(AuthUsage twau : workingSet) 
      {
        if(twau.getAuthExtent() != null)
        {
          if(twau.getAuthExtent().getId() == au.getId())
          {
            workingSet2.add(twau);
          }
        }
      }
      calcCost(fac, p, workingSet2, au, dialog);
      calcForExtentAuths(fac, p, workingSet2, au, dialog);
    }

    /**
     * Finds codes of the last group in effect on the last date that appear in these usages, keeps
     * a CodePayor for the extent's payor in effect on that date for each, and requires its rate
     * set to be the same instance as the facility payor set's. The highest rate goes to setCost;
     * an empty stage records an error instead.
     */
    private void calcCost(Facility fac, Patient p, Set<AuthUsage> workingSet, AuthExtent au, ServiceDialog dialog)
    {
      List<ACL> ccgList = dialog._session.getCodeCodeGroup();

      Set<Code> codeSet = new HashSet<Code>();

      for(ACL acl : ccgList)
      {
        int itemA = acl.getItemA();//code
        int itemB = acl.getItemB();//cg
        LocalDate cdEffective = acl.getEffective();
        LocalDate cdExpires = acl.getExpires();

        if(DateUtils.betweenClosed(dialog._editAuthLastDate, cdEffective, cdExpires))
        {
          if(itemB == dialog._editAuthLastCG.getId())
          {
            codeSet.add(dialog._session.getCode(itemA));
          }
        }
      }

      Set<Code> workingSet2 = new HashSet<Code>();
      for(Code cd : codeSet)
      {
        int found = 0;

        for(AuthUsage twau : workingSet)
        {
          if(twau.getAuthorization().getCode().getId() == cd.getId())
          {
            workingSet2.add(cd);
          }
        }
      }

      Map<Code, CodePayor> costMap = new HashMap<Code, CodePayor>();
      for(Code cd : workingSet2)
      {
        CodePayor cp = dialog._session.getCodePayor(fac, au.getPayor(), cd, dialog._editAuthLastDate);
        if(cp != null)
        {
          if(cp.getPayor().getId() != au.getPayor().getId()) cp = null;
        }
        if(cp != null)
        {
          if(cp.getCode() != cd.getId()) cp = null;
        }
        if(cp != null)
        {
          if(cp.getEffective().isAfter(dialog._editAuthLastDate)) cp = null;
        }
        if(cp != null)
        {
          if(cp.getExpires().isBefore(dialog._editAuthLastDate)) cp = null;
        }
        if(cp != null) costMap.put(cd, cp);
      }
      if(costMap.size() < 1)
      {
        Error = "ERROR: No CodePayor details for any vaild codes.";
        ErrorDetails = "Was unable to lookup Unit Cost information, unable to determine money used or needed working on " +
                        dialog._editAuthLastCG;
        return;
      }

      Map<CodePayor, FacilityPayorSet> fpsMap = new HashMap<CodePayor, FacilityPayorSet>();

      for(CodePayor cp : costMap.values())
      {
        FacilityPayorSet fps = dialog._session.getFacilityPayorSet(fac, cp.getPayor(), dialog._editAuthLastDate);
        if(fps != null)
        {
          if(cp.getRateSet() != null)
          {
            if(fps.getRateSet() != null)
            {
              if(fps.getRateSet() != cp.getRateSet()) fps = null; //this is a mismatch
            }
            else fps = null;
          }
          else fps = null;
        }
        if(fps != null) fpsMap.put(cp, fps);
      }

      if(fpsMap.size() < 1)
      {
        Error = "ERROR: No FacilityPayorSet details for any valid codes.";
        ErrorDetails = "Was unable to lookup Unit Cost information, unable to determine money used or needed working on " +
                        dialog._editAuthLastCG;
        return;
      }

      //valid set data obtained.
      int nonZeroCost = 0;
      for(Code cd : costMap.keySet())
      {
        CodePayor cp = costMap.get(cd);
        FacilityPayorSet fps = fpsMap.get(cp);
        if(cp != null && fps != null)
        {
          if(cp.getRate() >= nonZeroCost)
          {
            nonZeroCost = cp.getRate();
          }
        }
      }
      setCost(nonZeroCost);
    }

    /**
     * Availability is the extent's max under the client's auto-allocation option, else its granted
     * count; usage is each of the authorization's usages in this extent costed as (hard + soft)
     * units times unit cost, e.g. 3 units at 1500 cents adds 4500.
     */
    private void calcForExtentAuths(Facility fac, Patient p, Set<AuthUsage> workingSet, AuthExtent au_work, ServiceDialog dialog)
    {
      if(dialog._crntPA == null) return; //this shouldn't happen

      List<AuthUsage> usageList = dialog._crntPA.getAuthUsages();
      Set<AuthUsage> workingSet2 = new HashSet<AuthUsage>();

      for(AuthUsage twau : usageList)
      {
        if(twau.getAuthExtent().getId() == au_work.getId())
        {
          workingSet2.add(twau);
        }
      }

      if(_patient.getClient().getPAConfig().get(Client.PAAUTOAUTHALLOC)) //customization to allocate money
      {
        addAvail(au_work.getMax());
      }
      else addAvail(au_work.getGranted());

      Map<AuthUsage, Integer> unitsUsed = new HashMap<AuthUsage, Integer>();
      Map<AuthUsage, Integer> costPerUnit = new HashMap<AuthUsage, Integer>();

      for(AuthUsage twau : workingSet2) //these are all automatically right AuthExtent targets
      {
        int units = twau.getHard() + twau.getSoft();
        //lookup cost!
        int unitCost = lookupCostPerUnit(twau, dialog._session, dialog);
        unitsUsed.put(twau, units);
        costPerUnit.put(twau, unitCost);
        addUsed(unitCost * units);
      }
    }

    /**
     * Highest rate among CodePayors for the usage's payor and code in effect on the last date
     * whose rate set matches the facility payor set of the authorization's facility; 0 when none
     * match.
     */
    private int lookupCostPerUnit(AuthUsage twau, Session session, ServiceDialog dialog)
    {
      int cost = 0;
      Authorization auth = twau.getAuthorization();
      Facility fac = auth.getPA().getFacility();

      List<CodePayor> costList = session.getCodePayors();
      for(CodePayor cp : costList)
      {
        if(cp.getPayor().getId() != auth.getPayor().getId()) continue;
        if(cp.getCode() != auth.getCode().getId()) continue;
        if(cp.getEffective().isAfter(dialog._editAuthLastDate)) continue;
        if(cp.getExpires().isBefore(dialog._editAuthLastDate)) continue;

        FacilityPayorSet fps = session.getFacilityPayorSet(fac, cp.getPayor(), dialog._editAuthLastDate);
        if(fps == null) continue;
        if(cp.getRateSet() == null) continue;
        if(fps.getRateSet() == null) continue;
        if(fps.getRateSet() != cp.getRateSet()) continue;
        if(cp.getRate() >= cost) cost = cp.getRate();
      }

      return cost;
    }
  }

  /**
   * A terminated authorization counts as terminated from its termination date on, so a date before
   * it still passes.
   */
  private boolean isPATerminated(PriorAuth pa, LocalDate sd) 
  {
    boolean result = false;
    if (pa.getStatus() == PriorAuth.PAStatus.TERMINATED && !sd.isBefore(pa.getTerminated())) 
    {
      result = true;
    }
    return result;
  }

    /**
     * Choice in an objective combo; the index is the objective's position in its problem's full
     * list, shown as a letter, e.g. index 0 as "a: ". Equality needs the same index and the same
     * Objective instance.
     */
    public static class Obj implements HasIndex 
    {
      private int _index;
      private Objective _obj;
      public Obj(int index, Objective obj) 
      {
        _index = index;
        _obj = obj;
      }
      public int getIndex() 
      {
        return _index;
      }
      public Objective getObjective() 
      {
        return _obj;
      }
      public String toString() 
      {
        return (char)(_index + 'a') + ": " + _obj;
      }
      public int hashCode() 
      {
        return _index;
      }
      public boolean equals(Object o) 
      {
        if (o ==null || !(o instanceof Obj)) 
        {
          return false;
        }
        Obj r = (Obj)o;
        return _index==r._index && _obj==r._obj;
      }
    }

    /**
     * Choice in a goal combo for one problem, holding only objectives that fit the service.
     */
    public static class Goal	implements HasIndex 
    {
      private String _goal;
      private List<Obj> _objs;
      private int _index;
      /**
       * The index counts every problem, so skipping a problem with no fitting objectives leaves a
       * gap: problems A, B and C with B skipped give Goals indexed 0 and 2.
       */
      public static List<Goal> buildList(List<Problem> probs, TxService txSrv) 
      {
        List<Goal> ret = new ArrayList<Goal>(probs.size());
        int index = 0;
        for(Problem p : probs) 
        {
          List<Obj> objs = buildObjs(p.getObjectives(), txSrv);
          if (objs.size() > 0) 
          {
            ret.add(new Goal(p.getGoal(), objs, index));
          }
          index++;
        }
        return ret;
      }
      /**
       * An objective fits when both share a nonzero family, or when it uses the same TxService
       * instance; with no service nothing fits.
       */
      private static List<Obj> buildObjs(List<Objective> objs, TxService txSrv) 
      {
        List<Obj> ret = new ArrayList<Obj>();
        if (txSrv!=null) 
        {
          int family = txSrv.getFamily();
          int i = 0;
          for (Objective o : objs) 
          {
            if (family!=0 && o.getTxService().getFamily() == family || o.getTxService() == txSrv) 
            {
              ret.add(new Obj(i, o));
            }
            i++;
          }
        }
        return ret;
      }
      private Goal(String goal, List<Obj> objs, int index) 
      {
        _goal = goal;
        _objs = objs;
        _index = index;
      }
      /**
       * Shows the 1-based problem number, e.g. index 0 as "1: " and the goal text.
       */
      public String toString() 
      {
        return (_index + 1) + ": " + _goal;
      }
      public int hashCode() 
      {
        return _goal.hashCode();
      }
      public boolean equals(Object o) 
      {
        if (o == null || !(o instanceof Goal)) 
        {
          return false;
        }
        Goal r = (Goal)o;
        return _goal.equals(r._goal) && _objs.equals(r._objs) && _index==r._index;
      }
      public int getIndex() 
      {
        return _index;
      }
      public List<Obj> getObjs() 
      {
        return _objs;
      }
    }

  /**
   * On a permanent focus loss, resolves typed text into a diagnosis for its slot. An unchanged
   * code is ignored and empty text clears the slot. No match turns the field red and several
   * matches turn the Search button red, both leaving the slot empty; one match fills code and
   * label.
   */
  private class DiagFocusListener extends FocusAdapter 
  {
    private int _row;
    private Session _session;
    public DiagFocusListener(int row, Session session) 
    {
      _row = row;
      _session = session;
    }
    public void focusLost(FocusEvent ev) 
    {
      if(ev.isTemporary()) 
      {
        return;
      }
      String num = _diagNums[_row].getText();
      if (_diags[_row]!=null && _diags[_row].getCode().equals(num)) 
      {
        return;
      }
      Color norm = UIManager.getColor("TextField.background");
      Color btn = UIManager.getColor("Button.background");
      if (num.length()==0) 
      {
        _diags[_row] = null;
        _diagNames[_row].setText("");
        _diagNums[_row].setBackground(norm);
        _diagBtns[_row].setBackground(btn);
      }
      else {
        List<DiagCode> codes = _session.getDiagCodes(num);
        if (codes.size()==0) 
        {
          _diags[_row] = null;
          _diagNames[_row].setText("*not found*");
          _diagNums[_row].setBackground(Color.red);
          _diagBtns[_row].setBackground(btn);
        }
        else if (codes.size() > 1) 
        {
          _diags[_row] = null;
          _diagNames[_row].setText("*multiple matches*");
          _diagNums[_row].setBackground(norm);
          _diagBtns[_row].setBackground(Color.red);
        }
        else 
        {
          DiagCode dc = codes.get(0);
          _diags[_row] = dc;
          _diagNums[_row].setText(dc.getCode());
          _diagNames[_row].setText(dc.getLabel());
          _diagNums[_row].setBackground(norm);
          _diagBtns[_row].setBackground(btn);
        }
      }
    }
  }

  /**
   * Toggles a selectable note field. Checking a text field runs its conversion: the same instance
   * is made editable unless view-only, a new one is stored and the tab rebuilt, and the "N/A"
   * placeholder is cleared. Other types just become editable unless view-only. Unchecking clears
   * the value, shows "N/A" for text, locks it and rebuilds.
   */
  private class CodeFieldCheckListener implements ItemListener
  {
    private String _label;

    public CodeFieldCheckListener(String l) 
    {
      _label = l;
    }

    public void itemStateChanged(ItemEvent ev)
    {
      final ServiceField u = _noteValues.get(_label);

      if (ev.getStateChange() == java.awt.event.ItemEvent.SELECTED)
      {
        if(u.getType().equals(ServiceField.Type.TEXT))
        {
          ServiceField nv = u.convert(ServiceDialog.this);
          if (nv != null) 
          {
            if (nv == u) 
            {
              if(!_isViewOnly)
              {
                nv.setEditable(true);
              }
              else
              {
                nv.setEditable(false);
              }
            }
            else 
            {
              _noteValues.put(_label, nv);
              buildNote(); // rebuild
            }
            if(((JTextArea)((JScrollPane)u.getEditor()).getViewport().getView()).getText().equals("N/A"))
            {
              u.clear();
            }
          }
          else 
          {
            System.out.println("Cancel not supported");
          }
        }
        else if(!_isViewOnly)
        {
          u.setEditable(true);
        }
        else
        {
          u.setEditable(false);
        }

      }
      else 
      {
        u.clear();
        if(u.getType().equals(ServiceField.Type.TEXT))
        {
          ((JTextArea)((JScrollPane)u.getEditor()).getViewport().getView()).setText("N/A");
        }
        u.setEditable(false);
        buildNote();
      }
    }
  }

  /**
   * Opens a search over all diagnosis codes sorted by name, seeded with the typed text and today's
   * date, and on a pick fills the slot and resets both highlight colors.
   */
  private class SearchAction extends AbstractAction 
  {
    int _row;
    Session _session;
    public SearchAction(int row, Session session) 
    {
      super("Search");
      _row = row;
      _session = session;
    }
    public void actionPerformed(ActionEvent ev) 
    {
      ArrayList<DiagCode> codes = new ArrayList<DiagCode>(_session.getDiagCodes());
      Collections.sort(codes, new OrderByToStringIgnoreCase());
      SearchDialog dlg = SearchDialog.show(null, codes, _diagNums[_row].getText(), new LocalDate());
      if (dlg.haveSelected()) 
      {
        _diags[_row] = (DiagCode)dlg.getSelected();
        _diagNums[_row].setText(_diags[_row].getCode());
        _diagNames[_row].setText(_diags[_row].getLabel());
        Color norm = UIManager.getColor("TextField.background");
        Color btn = UIManager.getColor("Button.background");
        _diagNums[_row].setBackground(norm);
        _diagBtns[_row].setBackground(btn);
      }
    }
  }

  private static String findLongestApproach(Session session) 
  {
    return findLongest(session.getTxMethods());
  }

  /**
   * Lets setHasIndex select Goal and Obj items by their stored index.
   */
  private interface HasIndex 
  {
    int getIndex();
  }
}
