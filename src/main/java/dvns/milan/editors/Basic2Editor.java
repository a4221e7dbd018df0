/*
 * Shows the newest Basic2 record from a list in a Swing form and lets the user build the next one.
 * init creates the widgets from the session's lookup lists, lays them out, locks every input when
 * canEdit() is false, and calls revert() to load the last list entry. checkValues reads the screen
 * into a pending record held in _updatedBasic2 and validates it. apply then appends that record to
 * the list when it differs from the last entry, and revert throws it away. So checkValues must run
 * before apply, or apply adds nothing. The inner ProblemPanel and DrugPanel build the three
 * repeated presenting-problem rows and the three drug rows, and setData, readScreen and isEmpty
 * call them row by row.
 */
package dvns.milan.editors;

import dvns.data.Query;
import dvns.data.VBitSet;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.milan.data.Basic2;
import dvns.milan.data.Chart;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.data.lookups.Disability;
import dvns.milan.data.lookups.DrugFreq;
import dvns.milan.data.lookups.DrugMethod;
import dvns.milan.data.lookups.DrugUsed;
import dvns.milan.data.lookups.EmploymentStatus;
import dvns.milan.data.lookups.EmploymentType;
import dvns.milan.data.lookups.LevelOfCare;
import dvns.milan.data.lookups.PresentingProblem;
import dvns.util.GBC;
import dvns.util.GridBagConstants;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

import org.joda.time.LocalDate;

/**
 * Always edits the last element of _list: apply appends new records instead of overwriting, so
 * earlier entries stay in the list in order.
 */
public class Basic2Editor extends JPanel implements Editor {

    private Session           _session;
    /**
     * The four disability combos share the same sorted lookup list; readScreen packs their
     * selections, in this order, into a four-element array.
     */
    private JComboBox         _handicap1;
    private JComboBox         _handicap2;
    private JComboBox         _handicap3;
    private JComboBox         _handicap4;
    /**
     * One row each for the primary, secondary and tertiary presenting problem; setData and
     * readScreen map them to problem1, problem2 and problem3.
     */
    private ProblemPanel      _primary;
    private ProblemPanel      _secondary;
    private ProblemPanel      _tertiary;
    /**
     * The three drug rows are built from one shared drug list and map to drug1, drug2 and drug3 of
     * the record.
     */
    private DrugPanel         _primaryDrug;
    private DrugPanel         _secondaryDrug;
    private DrugPanel         _tertiaryDrug;
    private JComboBox         _levelOfCare;
    private JComboBox         _employment;
    private JComboBox         _employmentType;
    private JComboBox         _protectiveOrder;
    private JSpinner          _arrest30days;
    private JSpinner          _arrest12months;
    private JCheckBox         _isPrego;
    private DateTimeEditor _dueDate;
    private JSpinner          _dependents;
    private JSpinner          _tobacco;
    /**
     * One checkbox per entry of Basic2.FLAG_LABELS; index i matches b.getFlag(i) in setData, and
     * readScreen passes the whole array to VBitSet.
     */
    private JCheckBox[]       _flags;
    private JCheckBox         _SANEExam;
    private JCheckBox         _policeReport;
    private JTextField        _income;
    private JTextField        _policeReportNum;
    private JTextField        _memo;
    /**
     * Write access given at construction; isEditable reports only this, while canEdit also
     * requires the CHARTEDIT permission.
     */
    private boolean           _rw;
    /**
     * The record built by the last checkValues call. Null means nothing is waiting to be applied;
     * revert, apply and a blank complete-validation all reset it to null.
     */
    private Basic2           _updatedBasic2;
    /**
     * Record history shown by this editor; only its last element is displayed and compared, and
     * apply appends to it.
     */
    private List<Basic2>      _list;

    private JSpinner _selfHelp;
    private JSpinner _restrictivePlacement;
    private JSpinner _selfHarm;
    /**
     * When one of these N/A boxes is checked, its paired spinner is zeroed and disabled, and
     * readScreen stores 99 for that field instead of the spinner value.
     */
    private JCheckBox _schoolAbsentNA;    
    private JCheckBox _schoolSuspendNA;
    private JCheckBox _daycareSuspendNA;
    private JSpinner _schoolAbsent;
    private JSpinner _schoolSuspend;
    private JSpinner _daycareSuspend;
    
    
    /**
     * Wraps the single record in a one-element list so the rest of the class works the same as
     * with a chart. If b is null, the list holds one null entry, revert shows a blank form, and
     * hasChanges treats any pending record as a change.
     */
    public Basic2Editor(Session session, Basic2 b,  boolean inpatient, boolean rw)
    {
        _list = new ArrayList(1);
        _list.add(b);
        init(session, inpatient, rw);
    }
    
    /**
     * Uses the list returned by chart.getBasic2s() as _list, so apply appends to that same list
     * object.
     */
    public Basic2Editor(ChartPanel cp, Session session, Chart chart, boolean inpatient, boolean rw) {
        _list = chart.getBasic2s();
        init(session, inpatient, rw);
    }

    /**
     * Order matters here: every widget must exist before the lock block and before revert, because
     * setData writes to each of them. _session must also be set before the inner panels are built,
     * since their constructors read it.
     */
    private void init(Session session, boolean inpatient, boolean rw) {

        _rw = rw;
        _session = session;
        // The drug list is copied once and shared by the three DrugPanels; each combo gets its own
        // array from toArray, so their selections stay independent.
        ArrayList<DrugUsed> dList = new ArrayList(session.getDrugsUsed());
        List<Disability> hList = new ArrayList();
        hList.addAll(_session.getDisabilities());

        // Sorted case-insensitively by toString, so the fixed index setData uses for a blank form
        // refers to a position in this sorted order.
        Collections.sort(hList, new OrderByToStringIgnoreCase());

        _handicap1 = new JComboBox(hList.toArray());
        _handicap2 = new JComboBox(hList.toArray());
        _handicap3 = new JComboBox(hList.toArray());
        _handicap4 = new JComboBox(hList.toArray());

        // Arguments are value, minimum, maximum and step. Every spinner maximum in this class is
        // at most 99, so byteValue, which readScreen and isEmpty use, never overflows a byte.
        _selfHelp = new JSpinner(new SpinnerNumberModel(0, 0, 99, 1));
        _restrictivePlacement = new JSpinner(new SpinnerNumberModel(0, 0, 90, 1));
        _selfHarm = new JSpinner(new SpinnerNumberModel(0, 0, 90, 1));
        
        _schoolAbsentNA = new JCheckBox("N/A");
        _schoolSuspendNA = new JCheckBox("N/A");
        _daycareSuspendNA = new JCheckBox("N/A");
        // One listener is shared by all three N/A boxes, so toggling any one of them re-evaluates
        // all three spinners.
        ActionListener al = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                checkNAboxes();
            }
        };
        _schoolAbsentNA.addActionListener(al);
        _schoolSuspendNA.addActionListener(al);
        _daycareSuspendNA.addActionListener(al);
        
        // These three spinners allow 0 to 66; a checked N/A box stands in for "not applicable"
        // through the 99 value instead.
        _schoolAbsent = new JSpinner(new SpinnerNumberModel(0, 0, 66, 1));
        _schoolSuspend = new JSpinner(new SpinnerNumberModel(0, 0, 66, 1));
        _daycareSuspend = new JSpinner(new SpinnerNumberModel(0, 0, 66, 1));
        

        // Presenting problems panel
        _primary = new ProblemPanel("Primary");
        // ProblemPanel reads _session in its constructor, which is why _session is assigned at the
        // top of init.
        _secondary = new ProblemPanel("Secondary");
        _tertiary = new ProblemPanel("Tertiary");

        // Drug panel
        _primaryDrug = new DrugPanel(dList, "Primary");
        // All three rows receive the same dList instance; the order of the combo items is the
        // order that session.getDrugsUsed() returned.
        _secondaryDrug = new DrugPanel(dList, "Secondary");
        _tertiaryDrug = new DrugPanel(dList, "Tertiary");

        _tobacco = new JSpinner(new SpinnerNumberModel(0, 0, 60, 1));
        List<LevelOfCare> loc = new ArrayList();
        loc.addAll(_session.getLevelsOfCare());
        Collections.sort(loc, new OrderByToStringIgnoreCase());
        _levelOfCare = new JComboBox(loc.toArray());

        // Sized from FLAG_LABELS so checkbox indexes line up with Basic2's flag indexes.
        _flags = new JCheckBox[Basic2.FLAG_LABELS.length];

        for (int i = 0; i < Basic2.FLAG_LABELS.length; i++) {
            _flags[i] = new JCheckBox(Basic2.FLAG_LABELS[i]);
        }

        _isPrego = new JCheckBox("Is Pregnant");
        _dueDate = new DateTimeEditor(null, false, "Pregnancy Due Date");
       
        // Checking the box enables the due date only with write access. Unchecking it clears the
        // date before disabling, so a later readScreen or isEmpty does not pick up a stale date.
        _isPrego.addActionListener(new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                if (_isPrego.isSelected()) {
                    // rw here is the init parameter captured by the anonymous class, not the _rw
                    // field; both hold the same value.
                    _dueDate.setEnabled(rw);
                } else {
                    _dueDate.setDate(null);
                    _dueDate.setEnabled(false);
                }
            }
        });

        _arrest30days = new JSpinner(new SpinnerNumberModel(0, 0, 99, 1));
        _arrest12months = new JSpinner(new SpinnerNumberModel(0, 0, 99, 1));
        _dependents = new JSpinner(new SpinnerNumberModel(0, 0, 15, 1));
        // The employment lists keep the order the session returns; unlike the disability, care
        // level and problem lists, they are not sorted.
        List l = new ArrayList();
        l = session.getEmploymentStatuses();
        _employment = new JComboBox(l.toArray());
        l = new ArrayList();
        l = session.getEmploymentTypes();
        _employmentType = new JComboBox(l.toArray());
        _income = UIUtils.createTextField(6);
        _memo = UIUtils.createTextField(30);
        _SANEExam = new JCheckBox("SANE Exam");
        _policeReport = new JCheckBox("Police Report");
        _policeReportNum = UIUtils.createTextField(20);
        // Every ProtectiveOrder enum constant is offered, sorted case-insensitively by toString
        // rather than kept in declaration order.
        List pol = new ArrayList();

        Basic2.ProtectiveOrder[] orders;
        for (int length = (orders = Basic2.ProtectiveOrder.values()).length, i = 0; i < length; i++) {
            Basic2.ProtectiveOrder po = orders[i];
            pol.add(po);
        }

        Collections.sort(pol, new OrderByToStringIgnoreCase());
        _protectiveOrder = new JComboBox(pol.toArray());
        // Toggling the police-report box runs setPoliceRptEnabled, which enables or clears the
        // report number field.
        _policeReport.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                setPoliceRptEnabled(rw);
            }
        });

        JPanel pregnancyPanel = new JPanel(new GridBagLayout());
        pregnancyPanel.add(_isPrego, new GBC(0, 0, 1, 1, 0.0D, 0.0D, GBC.WEST, GBC.NONE));
        pregnancyPanel.add(new JLabel("Due Date"), new GBC(1, 0, 1, 1, 0.0D, 0.0D, GBC.WEST, GBC.NONE));
        pregnancyPanel.add(_dueDate, new GBC(2, 0, 1, 1, 0.0D, 0.0D, GBC.WEST, GBC.NONE));

        JPanel justificationPanel = new JPanel(new GridBagLayout());
        justificationPanel.add(new JLabel("Inpatient Justification "), new GBC(0, 0, 1, 1, 0.0D, 0.0D, GBC.WEST, GBC.NONE));
        justificationPanel.add(_memo, new GBC(1, 0, 7, 1, 1.0D, 0.0D, GBC.WEST, GBC.NONE));

        JPanel carePanel = new JPanel(new GridBagLayout());
        carePanel.add(new JLabel("Level of Care"), new GBC(0, 0, 1, 1, 0.0D, 0.0D, GBC.WEST, GBC.NONE));
        carePanel.add(_levelOfCare, new GBC(1, 0, 1, 1, 1.0D, 0.0D, GBC.WEST, GBC.NONE));
        carePanel.add(new JLabel("Pregnancy"), new GBC(2, 0, 1, 1, 0.0D, 0.0D, GBC.WEST, GBC.NONE));
        carePanel.add(pregnancyPanel, new GBC(3, 0, 1, 1, 1.0D, 1.0D, GBC.WEST, GBC.NONE));
        carePanel.add(new JLabel("Disability1"), new GBC(0, 1, 1, 1, 0.0D, 0.0D, GBC.WEST, GBC.NONE));
        carePanel.add(_handicap1, new GBC(1, 1, 1, 1, 0.0D, 0.0D, GBC.WEST, GBC.NONE));
        carePanel.add(new JLabel("Disability2"), new GBC(2, 1, 1, 1, 0.0D, 0.0D, GBC.WEST, GBC.NONE));
        carePanel.add(_handicap2, new GBC(3, 1, 1, 1, 1.0D, 0.0D, GBC.WEST, GBC.NONE));
        carePanel.add(new JLabel("Disability3"), new GBC(0, 2, 1, 1, 0.0D, 0.0D, GBC.WEST, GBC.NONE));
        carePanel.add(_handicap3, new GBC(1, 2, 1, 1, 0.0D, 0.0D, GBC.WEST, GBC.NONE));
        carePanel.add(new JLabel("Disability4"), new GBC(2, 2, 1, 1, 0.0D, 0.0D, GBC.WEST, GBC.NONE));
        carePanel.add(_handicap4, new GBC(3, 2, 1, 1, 1.0D, 0.0D, GBC.WEST, GBC.NONE));

        JPanel problemsPanel = new JPanel(new GridBagLayout());
        problemsPanel.setBorder(new TitledBorder("Presenting Problems"));
        problemsPanel.add(_primary, new GBC(0, 0, 3, 1, 1.0D, 1.0D, GBC.WEST, GBC.HORIZONTAL));
        problemsPanel.add(_secondary, new GBC(0, 1, 3, 1, 1.0D, 1.0D, GBC.WEST, GBC.HORIZONTAL));
        problemsPanel.add(_tertiary, new GBC(0, 2, 3, 1, 1.0D, 1.0D, GBC.WEST, GBC.HORIZONTAL));

        JPanel drugsPanel = new JPanel(new GridBagLayout());
        drugsPanel.setBorder(new TitledBorder("Drugs of Choice"));
        drugsPanel.add(_primaryDrug, new GBC(0, 0, 3, 1, 1.0D, 1.0D, GBC.WEST, GBC.HORIZONTAL));
        drugsPanel.add(_secondaryDrug, new GBC(0, 1, 3, 1, 1.0D, 1.0D, GBC.WEST, GBC.HORIZONTAL));
        drugsPanel.add(_tertiaryDrug, new GBC(0, 2, 3, 1, 1.0D, 1.0D, GBC.WEST, GBC.HORIZONTAL));

        JPanel arrestsPanel = new JPanel(new GridBagLayout());
        arrestsPanel.setBorder(new TitledBorder("Arrests"));
        arrestsPanel.add(new JLabel("Past 30 days or since admission"), new GBC(0, 0, 1, 1, 0.0D, 0.0D, GBC.WEST, GBC.NONE));
        arrestsPanel.add(_arrest30days, new GBC(1, 0, 1, 1, 1.0D, 0.0D, GBC.WEST, GBC.HORIZONTAL));
        arrestsPanel.add(new JLabel("Past 12 months or since admission"), new GBC(2, 0, 1, 1, 0.0D, 0.0D, GBC.WEST, GBC.NONE));
        arrestsPanel.add(_arrest12months, new GBC(3, 0, 1, 1, 1.0D, 0.0D, GBC.WEST, GBC.HORIZONTAL));
        arrestsPanel.add(new JLabel("Attended self-help/support 30 days"), new GBC(4, 0, 1, 1, 0.0D, 0.0D, GBC.WEST, GBC.NONE));
        arrestsPanel.add(_selfHelp, new GBC(5, 0, 1, 1, 1.0D, 0.0D, GBC.WEST, GBC.HORIZONTAL));

        JPanel flagsPanel = new JPanel(new GridBagLayout());
        for (int i = 0; i < _flags.length; i++) {
            // Lays the flags out four per row: column is i % 4 and row is i / 4, so flag 5 lands
            // at column 1, row 1.
            flagsPanel.add(_flags[i], new GBC(i % 4, 0 + i / 4, 1, 1, 0.0D, 0.0D, GBC.WEST, GBC.NONE));
        }

        JPanel financialPanel = new JPanel(new GridBagLayout());
        financialPanel.setBorder(new TitledBorder("Financial"));
        financialPanel.add(new JLabel("Employment"), new GBC(0, 0, 1, 1, 0.0D, 0.0D, GBC.WEST, GBC.NONE));
        financialPanel.add(_employment, new GBC(1, 0, 1, 1, 1.0D, 0.0D, GBC.WEST, GBC.HORIZONTAL));
        financialPanel.add(new JLabel("Employment Type"), new GBC(2, 0, 1, 1, 0.0D, 0.0D, GBC.WEST, GBC.NONE));
        financialPanel.add(_employmentType, new GBC(3, 0, 1, 1, 1.0D, 0.0D, GBC.WEST, GBC.HORIZONTAL));
        financialPanel.add(new JLabel("Flags"), new GBC(4, 0, 1, 1, 0.0D, 0.0D, GBC.WEST, GBC.NONE));
        financialPanel.add(flagsPanel, new GBC(5, 0, 1, 1, 1.0D, 0.0D, GBC.WEST, GBC.HORIZONTAL));
        financialPanel.add(new JLabel("Annual Income"), new GBC(0, 1, 1, 1, 0.0D, 0.0D, GBC.WEST, GBC.NONE));
        financialPanel.add(_income, new GBC(1, 1, 1, 1, 1.0D, 0.0D, GBC.WEST, GBC.HORIZONTAL));
        financialPanel.add(new JLabel("Dependents/Contributors"), new GBC(2, 1, 1, 1, 0.0D, 0.0D, GBC.WEST, GBC.NONE));
        financialPanel.add(_dependents, new GBC(3, 1, 1, 1, 1.0D, 0.0D, GBC.WEST, GBC.HORIZONTAL));

        JPanel sexualAssaultPanel = new JPanel(new GridBagLayout());
        sexualAssaultPanel.setBorder(new TitledBorder("Sexual Assault"));
        sexualAssaultPanel.add(_SANEExam, new GBC(0, 0, 1, 1, 0.0D, 0.0D, GBC.WEST, GBC.NONE));
        sexualAssaultPanel.add(_policeReport, new GBC(1, 0, 1, 1, 0.0D, 0.0D, GBC.WEST, GBC.NONE));
        sexualAssaultPanel.add(new JLabel("Police Report Num"), new GBC(2, 0, 1, 1, 0.0D, 0.0D, GBC.WEST, GBC.NONE));
        sexualAssaultPanel.add(_policeReportNum, new GBC(3, 0, 1, 1, 1.0D, 0.0D, GBC.WEST, GBC.HORIZONTAL));
        sexualAssaultPanel.add(new JLabel("Protective Order"), new GBC(4, 0, 1, 1, 0.0D, 0.0D, GBC.WEST, GBC.NONE));
        sexualAssaultPanel.add(_protectiveOrder, new GBC(5, 0, 1, 1, 0.0D, 0.0D, GBC.WEST, GBC.NONE));
        
        JPanel historyPanel = new JPanel(new GridBagLayout());
        historyPanel.add(new JLabel("Number of times tobacco used in a typical day?"), new GBC(0, 0, 1, 1, 1.0D, 0.0D, GBC.WEST, GBC.NONE));
        historyPanel.add(_tobacco, new GBC(2, 0, 1, 1, 1.0D, 1.0D, GBC.WEST, GBC.NONE));
        historyPanel.add(new JLabel("Days of restrictive placement in past 90 days?"), new GBC(3, 0, 1, 1, 1.0D, 0.0D, GBC.WEST, GBC.NONE));
        historyPanel.add(_restrictivePlacement, new GBC(5, 0, 1, 1, 1.0D, 0.0D, GBC.WEST, GBC.NONE));
        historyPanel.add(new JLabel("Incidents of self harm in past 90 days?"), new GBC(0, 1, 1, 1, 1.0D, 0.0D, GBC.WEST, GBC.NONE));
        historyPanel.add(_selfHarm, new GBC(2, 1, 1, 1, 1.0D, 0.0D, GBC.WEST, GBC.NONE));        
        historyPanel.add(new JLabel("Absences (NOT suspensions) from school, past 90 days?"), new GBC(3, 1, 1, 1, 0.0D, 0.0D, GBC.WEST, GBC.NONE));
        historyPanel.add(_schoolAbsentNA, new GBC(4, 1, 1, 1, 0.0D, 0.0D, GBC.WEST, GBC.NONE));
        historyPanel.add(_schoolAbsent, new GBC(5, 1, 1, 1, 1.0D, 0.0D, GBC.WEST, GBC.NONE));  
        historyPanel.add(new JLabel("Days suspended from school in past 90 days?"), new GBC(0, 2, 1, 1, 0.0D, 0.0D, GBC.WEST, GBC.NONE));
        historyPanel.add(_schoolSuspendNA, new GBC(1, 2, 1, 1, 0.0D, 0.0D, GBC.WEST, GBC.NONE));
        historyPanel.add(_schoolSuspend, new GBC(2, 2, 1, 1, 1.0D, 0.0D, GBC.WEST, GBC.NONE));     
        historyPanel.add(new JLabel("Days not permitted in day care in past 90 days?"), new GBC(3, 2, 1, 1, 0.0D, 0.0D, GBC.WEST, GBC.NONE));
        historyPanel.add(_daycareSuspendNA, new GBC(4, 2, 1, 1, 0.0D, 0.0D, GBC.WEST, GBC.NONE));
        historyPanel.add(_daycareSuspend, new GBC(5, 2, 1, 1, 1.0D, 0.0D, GBC.WEST, GBC.NONE));
        

        setLayout(new GridBagLayout());

        JPanel contentPanel = new JPanel(new GridBagLayout());

        // The justification row is shown only for inpatients, but _memo is still loaded by setData
        // and read by readScreen. Outside that view, the stored memo therefore passes through
        // unchanged.
        if (inpatient) {
            contentPanel.add(justificationPanel, new GBC(0, 1, 1, 1, 0.0D, 0.0D, GBC.WEST, GBC.NONE, GridBagConstants.NO_INSETS));
        }

        contentPanel.add(carePanel, new GBC(0, 2, 1, 1, 0.0D, 0.0D, GBC.WEST, GBC.NONE, GridBagConstants.NO_INSETS));
        contentPanel.add(problemsPanel, new GBC(0, 3, 1, 1, 0.0D, 0.0D, GBC.WEST, GBC.NONE, GridBagConstants.NO_INSETS));
        contentPanel.add(drugsPanel, new GBC(0, 4, 1, 1, 0.0D, 0.0D, GBC.WEST, GBC.NONE, GridBagConstants.NO_INSETS));
        contentPanel.add(arrestsPanel, new GBC(0, 5, 1, 1, 0.0D, 0.0D, GBC.WEST, GBC.NONE, GridBagConstants.NO_INSETS));
        contentPanel.add(financialPanel, new GBC(0, 6, 1, 1, 0.0D, 0.0D, GBC.WEST, GBC.NONE, GridBagConstants.NO_INSETS));
        contentPanel.add(sexualAssaultPanel, new GBC(0, 7, 1, 1, 0.0D, 0.0D, GBC.WEST, GBC.NONE, GridBagConstants.NO_INSETS));
        contentPanel.add(historyPanel, new GBC(0, 8, 1, 1, 0.0D, 0.0D, GBC.WEST, GBC.NONE, GridBagConstants.NO_INSETS));
        // Only the scroll pane is added to this panel, and it takes all extra space, so long forms
        // scroll instead of being clipped.
        add(new JScrollPane(contentPanel), new GBC(0, 0, 1, 1, 1.0D, 1.0D, GBC.WEST, GBC.BOTH));

        // Without write access or chart-edit permission every input is locked; setData and the
        // drug panels re-enable fields only when both write access and permission are present.
        if ((!rw) || (!session.hasPerm(Session.Perm.CHARTEDIT))) {
            _policeReportNum.setEditable(false);
            _income.setEditable(false);
            _memo.setEditable(false);
            _dependents.setEnabled(false);
            _handicap1.setEnabled(false);
            _handicap2.setEnabled(false);
            _handicap3.setEnabled(false);
            _handicap4.setEnabled(false);
            _primary.setEnabled(false);
            _secondary.setEnabled(false);
            _tertiary.setEnabled(false);
            _primaryDrug.setEnabled(false);
            _secondaryDrug.setEnabled(false);
            _tertiaryDrug.setEnabled(false);
            _tobacco.setEnabled(false);
            _levelOfCare.setEnabled(false);
            _isPrego.setEnabled(false);
            _dueDate.setEnabled(false);
            _arrest30days.setEnabled(false);
            _arrest12months.setEnabled(false);
            _selfHelp.setEnabled(false);
            _employment.setEnabled(false);
            _employmentType.setEnabled(false);
            _SANEExam.setEnabled(false);
            _policeReport.setEnabled(false);
            _protectiveOrder.setEnabled(false);
            for (int i = 0; i < _flags.length; i++) {
                _flags[i].setEnabled(false);
            }
            _restrictivePlacement.setEnabled(false);
            _selfHarm.setEnabled(false);
            _schoolAbsent.setEnabled(false);
            _schoolAbsentNA.setEnabled(false);
            _schoolSuspend.setEnabled(false);
            _schoolSuspendNA.setEnabled(false);
            _daycareSuspend.setEnabled(false);
            _daycareSuspendNA.setEnabled(false);
        }
        
        // Loads the newest record, or blank defaults when the list is empty, and clears any
        // pending record.
        revert();
    }

    /**
     * Reports no text components: callers get null, not an empty list.
     */
    @Override
    public List<JTextComponent> getFields() {
        return null;
    }

    /**
     * Compares the pending record with the last list entry using Basic2.equals. Returns false when
     * checkValues has built nothing. Returns true when the list is empty and a record is pending.
     */
    public boolean hasChanges() throws Exception {

        Basic2 b = null;

        if (_updatedBasic2 == null) {
            return false;
        }

        // An empty list leaves b null, which counts as a change.
        if (_list.size() > 0) {
            b = _list.get(_list.size() - 1);
        }

        if (b == null) {
            return true;
        } else if (b.equals(_updatedBasic2)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Discards pending input by reloading the last stored record. Clearing _updatedBasic2
     * afterwards keeps a later apply from adding the discarded record.
     */
    public void revert() {
        if (_list.size() > 0) {
            Basic2 b = _list.get(_list.size() - 1);
            setData(b);
        } else {
            setData(null);
        }
        _updatedBasic2 = null;
    }

    /**
     * Relies on an earlier checkValues call to fill _updatedBasic2. The field is cleared
     * afterwards, so a second apply without a new checkValues adds nothing.
     */
    public void apply() throws Exception {
        if (hasChanges()) {
            _list.add(_updatedBasic2);
        }
        _updatedBasic2 = null;
    }

    /**
     * Returns null when the form is acceptable, or an error object otherwise. A failure inside
     * readScreen is turned into its message: for example, income text "12a" yields "Invalid Annual
     * Income Field".
     */
    public Object checkValues(boolean validateComplete) {
        try {

            if (_list == null) {
                return null;
            }

            // A wholly blank form passes full validation without building a record, and the pending
            // record is cleared, so apply adds nothing for that call.
            if ((isEmpty()) && (validateComplete)) {
                _updatedBasic2 = null;
                return null;
            }

            // With validateComplete false, even a blank form is read into a record and validated.
            _updatedBasic2 = readScreen();
        } catch (Exception e) {
            return e.getMessage();
        }

        // The validation result of the new record is passed through unchanged as this method's
        // answer.
        return _updatedBasic2.validate(validateComplete);
    }

    /**
     * Returns true when leaving the editor may proceed. As a side effect, checkValues(false)
     * replaces _updatedBasic2 with a record read from the current screen.
     */
    public boolean clobberCheck(boolean clobberOK) {
        if (clobberOK) {
            return true;
        }

        Object o = checkValues(false);

        if (o == null) {
            return true;
        }

        // The message shows the validation error and asks whether to discard; "Yes" allows leaving
        // without saving.
        int y = JOptionPane.showConfirmDialog(this, "Error: " + o.toString() + "\nDiscard changes?", "Unable to Save",
                JOptionPane.YES_NO_OPTION);

        // "No" and closing the dialog both return something other than YES_OPTION, so either keeps
        // the user in the editor.
        if (y == JOptionPane.YES_OPTION) {
            return true;
        }

        return false;
    }

    /**
     * Intentionally empty: this editor produces no reports.
     */
    @Override
    public void runReport(ReportStruct.ReportType type, Query query) {
    }

    /**
     * Intentionally empty: nothing is reloaded when the client changes.
     */
    @Override
    public void changeClient() {
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    /**
     * Reflects only the rw flag; it does not consult the CHARTEDIT permission that canEdit also
     * checks.
     */
    @Override
    public boolean isEditable() {
        return _rw;
    }

    /**
     * True only with both write access and chart-edit permission. When init locks the form this is
     * false, so code that re-enables fields through canEdit keeps them locked.
     */
    private boolean canEdit() {
        return _rw && _session.hasPerm(Session.Perm.CHARTEDIT);
    }

    /**
     * Disables the number field first, then re-enables it to the given flag only while the box is
     * checked. Unchecking clears the text, so readScreen stores an empty report number.
     */
    private void setPoliceRptEnabled(boolean rw) {
        _policeReportNum.setEnabled(false);
        if (_policeReport.isSelected()) {
            _policeReportNum.setEnabled(rw);
        } else {
            _policeReportNum.setText("");
        }
    }

    /**
     * A null record puts the form into blank defaults; otherwise each widget is copied from b.
     * Each field's enabled state is also reset to match its value, through canEdit.
     */
    private void setData(Basic2 b) {
        if (b != null) {

            // The handicaps array must hold at least four entries, indexes 0 to 3.
            Disability[] hList = b.getHandicaps();

            // These combos are not editable, so setSelectedItem with an object not equal to any
            // list item leaves the previous selection in place.
            _handicap1.setSelectedItem(hList[0]);
            _handicap2.setSelectedItem(hList[1]);
            _handicap3.setSelectedItem(hList[2]);
            _handicap4.setSelectedItem(hList[3]);

            _primary.setProblem(b.getProblem1());
            _secondary.setProblem(b.getProblem2());
            _tertiary.setProblem(b.getProblem3());

            _primaryDrug.setDrug(b.getDrug1());
            _secondaryDrug.setDrug(b.getDrug2());
            _tertiaryDrug.setDrug(b.getDrug3());

            _tobacco.setValue(Integer.valueOf(b.getTabaccoUse()));
            _levelOfCare.setSelectedItem(b.getLevelCare());
            for (int i = 0; i < _flags.length; i++) {
                _flags[i].setSelected(b.getFlag(i));
            }
            _isPrego.setSelected(b.isPregnant());

            // The date is cleared and disabled first; only a pregnant record then gets its due
            // date and, with canEdit, an enabled field.
            _dueDate.setDate(null);
            _dueDate.setEnabled(false);
            if (b.isPregnant()) {
                _dueDate.setLocalDate(b.getDueDate());
                _dueDate.setEnabled(canEdit());
            }

            _arrest30days.setValue(Integer.valueOf(b.getArrest30Days()));
            _arrest12months.setValue(Integer.valueOf(b.getArrest12Months()));
            _selfHelp.setValue(Integer.valueOf(b.getSelfHelp30Day()));

            _employment.setSelectedItem(b.getEmployment());
            _employmentType.setSelectedItem(b.getEmploymentType());
            // String concatenation turns the stored income into text, so a numeric zero shows as
            // "0" rather than a blank field, and isEmpty counts any text as content.
            _income.setText(b.getAnnualIncome() + "");
            _memo.setText(b.getMemo() + "");
            _dependents.setValue(Integer.valueOf(b.getDependents()));
            _SANEExam.setSelected(b.getSANEExam());
            _policeReport.setSelected(b.getPoliceReport());
            _policeReportNum.setText(b.getPoliceReportNum());
            _protectiveOrder.setSelectedItem(b.getProtectiveOrder());
            // The income field's enabled state is passed as the write flag for the police report
            // number.
            setPoliceRptEnabled(_income.isEnabled());

            _restrictivePlacement.setValue(Integer.valueOf(b.getRestrictivePlacement90Day()));
            _selfHarm.setValue(Integer.valueOf(b.getSelfHarm90Day()));

            // 99 is the stored value for N/A: the box is checked and the spinner is zeroed and
            // disabled. Any other value, for example 5, unchecks N/A and shows 5.
            byte absent = b.getSchoolAbsent90Day();
            if (absent == 99) {
                _schoolAbsentNA.setSelected(true);
                _schoolAbsent.setValue(0);
                _schoolAbsent.setEnabled(false);
            } else {
                _schoolAbsentNA.setSelected(false);
                _schoolAbsent.setValue(Integer.valueOf(absent));
                _schoolAbsent.setEnabled(canEdit());
            }

            byte suspend = b.getSchoolSuspend90Day();
            if (suspend == 99) {
                _schoolSuspendNA.setSelected(true);
                _schoolSuspend.setValue(0);
                _schoolSuspend.setEnabled(false);
            } else {
                _schoolSuspendNA.setSelected(false);
                _schoolSuspend.setValue(Integer.valueOf(suspend));
                _schoolSuspend.setEnabled(canEdit());
            }

            byte dcSuspend = b.getDayCareSuspend90Day();
            if (dcSuspend == 99) {
                _daycareSuspendNA.setSelected(true);
                _daycareSuspend.setValue(0);
                _daycareSuspend.setEnabled(false);
            } else {
                _daycareSuspendNA.setSelected(false);
                _daycareSuspend.setValue(Integer.valueOf(dcSuspend));
                _daycareSuspend.setEnabled(canEdit());
            }

        } else {
            // Selects position 7 of the sorted disability list in all four combos;
            // setSelectedIndex throws IllegalArgumentException if fewer than eight disabilities
            // exist.
            _handicap1.setSelectedIndex(7);
            _handicap2.setSelectedIndex(7);
            _handicap3.setSelectedIndex(7);
            _handicap4.setSelectedIndex(7);
            // A null problem makes ProblemPanel fall back to the problem whose id is 1.
            _primary.setProblem(null);
            _secondary.setProblem(null);
            _tertiary.setProblem(null);
            _primaryDrug.setDrug(null);
            _secondaryDrug.setDrug(null);
            _tertiaryDrug.setDrug(null);
            _tobacco.setValue(Integer.valueOf(0));
            // Index -1 means no selection, which isEmpty treats as blank for the care level,
            // employment and protective order combos.
            _levelOfCare.setSelectedIndex(-1);
            for (int i = 0; i < _flags.length; i++) {
                _flags[i].setSelected(false);
            }
            _isPrego.setSelected(false);
            _dueDate.setEnabled(false);
            _dueDate.setDate(null);
            _arrest30days.setValue(Integer.valueOf(0));
            _arrest12months.setValue(Integer.valueOf(0));
            _selfHelp.setValue(Integer.valueOf(0));
            _employment.setSelectedIndex(-1);
            _employmentType.setSelectedIndex(-1);
            _income.setText("");
            _memo.setText("");
            _dependents.setValue(Integer.valueOf(0));
            _SANEExam.setSelected(false);
            _policeReport.setSelected(false);
            _policeReportNum.setText("");
            _protectiveOrder.setSelectedIndex(-1);
            setPoliceRptEnabled(_income.isEnabled());

            // A blank form marks all three school and day-care fields N/A, matching isEmpty, which
            // requires all three boxes to be checked.
            _schoolAbsentNA.setSelected(true);
            _schoolAbsent.setValue(0);
            _schoolAbsent.setEnabled(false);

            _schoolSuspendNA.setSelected(true);
            _schoolSuspend.setValue(0);
            _schoolSuspend.setEnabled(false);

            _daycareSuspendNA.setSelected(true);
            _daycareSuspend.setValue(0);
            _daycareSuspend.setEnabled(false);

            _restrictivePlacement.setValue(0);
            _selfHarm.setValue(0);

        }
    }

    /**
     * Keeps each spinner consistent with its N/A box: checked means disabled and zero; unchecked
     * means enabled according to _rw.
     */
    private void checkNAboxes() {
        if (_schoolAbsentNA.isSelected()) {
            _schoolAbsent.setEnabled(false);
            _schoolAbsent.setValue(0);
        } else {
            _schoolAbsent.setEnabled(_rw);
        }

        if (_schoolSuspendNA.isSelected()) {
            _schoolSuspend.setEnabled(false);
            _schoolSuspend.setValue(0);
        } else {
            _schoolSuspend.setEnabled(_rw);
        }

        if (_daycareSuspendNA.isSelected()) {
            _daycareSuspend.setEnabled(false);
            _daycareSuspend.setValue(0);
        } else {
            _daycareSuspend.setEnabled(_rw);
        }
    }

    /**
     * Returns at the first field that differs from its blank default. Disability selections are
     * not examined, so a form where only Disability1 changed still counts as empty:
     * checkValues(true) then returns null and apply adds nothing.
     */
    private boolean isEmpty() {
        if (!_primary.isEmpty()) {
            return false;
        }
        if (!_secondary.isEmpty()) {
            return false;
        }
        if (!_tertiary.isEmpty()) {
            return false;
        }
        if (!_primaryDrug.isEmpty()) {
            return false;
        }
        if (!_secondaryDrug.isEmpty()) {
            return false;
        }
        if (!_tertiaryDrug.isEmpty()) {
            return false;
        }
        // Spinner values come back as Number, and byteValue is exact because every model is capped
        // at 99 or below.
        if (((Number) _tobacco.getValue()).byteValue() > 0) {
            return false;
        }
        if (_isPrego.isSelected()) {
            return false;
        }
        // Any exception from reading the date counts as content, so the form is treated as
        // non-empty rather than silently blank.
        try {
            if (_dueDate.getDate() != null) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (_levelOfCare.getSelectedIndex() != -1) {
            return false;
        }
        for (int i = 0; i < _flags.length; i++) {
            if (_flags[i].isSelected()) {
                return false;
            }
        }
        if (((Number) _arrest30days.getValue()).byteValue() != 0) {
            return false;
        }
        if (((Number) _arrest12months.getValue()).byteValue() != 0) {
            return false;
        }
        if (((Number) _selfHelp.getValue()).byteValue() != 0) {
            return false;
        }
        if (((Number) _dependents.getValue()).byteValue() != 0) {
            return false;
        }
        if (_employment.getSelectedIndex() != -1) {
            return false;
        }
        if (_employmentType.getSelectedIndex() != -1) {
            return false;
        }
        if (_income.getText().length() > 0) {
            return false;
        }
        if (_memo.getText().length() > 0) {
            return false;
        }
        if (_SANEExam.isSelected()) {
            return false;
        }
        if (_policeReport.isSelected()) {
            return false;
        }
        if (_policeReportNum.getText().length() > 0) {
            return false;
        }
        // Protective order starts at -1 only through setData(null); any selected constant makes
        // the form non-empty.
        if (_protectiveOrder.getSelectedIndex() != -1) {
            return false;
        }
        if (!_schoolAbsentNA.isSelected()) {
            return false;
        }
        if (!_schoolSuspendNA.isSelected()) {
            return false;
        }
        if (!_daycareSuspendNA.isSelected()) {
            return false;
        }
        if (((Number) _restrictivePlacement.getValue()).byteValue() != 0) {
            return false;
        }
        if (((Number) _selfHarm.getValue()).byteValue() != 0) {
            return false;
        }
        
        return true;
    }

    /**
     * Builds a new Basic2 from the current widgets without changing them. A non-numeric income is
     * the only failure raised here; validation happens afterwards in checkValues.
     */
    private Basic2 readScreen() throws Exception {

        Disability[] dList = new Disability[4];
        int dCount = 0;
        int fCount = 0;
        PresentingProblem problem1 = null;
        Basic2.CDCDrug drug1 = null;
        String exMsg = null;

        // The flag checkboxes themselves are handed to VBitSet, in FLAG_LABELS order.
        VBitSet flagSet = new VBitSet(_flags);

        dList[0] = ((Disability) _handicap1.getSelectedItem());
        dList[1] = ((Disability) _handicap2.getSelectedItem());
        dList[2] = ((Disability) _handicap3.getSelectedItem());
        dList[3] = ((Disability) _handicap4.getSelectedItem());
        // May be null when no care level is selected, after setData(null) set index -1.
        LevelOfCare cl = ((LevelOfCare) _levelOfCare.getSelectedItem());

        PresentingProblem p1 = _primary.readScreen();
        PresentingProblem p2 = _secondary.readScreen();
        PresentingProblem p3 = _tertiary.readScreen();

        Basic2.CDCDrug cd1 = _primaryDrug.readScreen();
        Basic2.CDCDrug cd2 = _secondaryDrug.readScreen();
        Basic2.CDCDrug cd3 = _tertiaryDrug.readScreen();

        byte tobUse = ((Number) _tobacco.getValue()).byteValue();
        byte a30 = ((Number) _arrest30days.getValue()).byteValue();
        byte a12 = ((Number) _arrest12months.getValue()).byteValue();
        byte sh30 = ((Number) _selfHelp.getValue()).byteValue();
        byte dep = ((Number) _dependents.getValue()).byteValue();
        
        byte localRestrictivePlacement = ((Number) _restrictivePlacement.getValue()).byteValue();
        byte localSelfHarm = ((Number) _selfHarm.getValue()).byteValue();
        // These three start at 99 (N/A) and take the spinner value only when their N/A box is
        // unchecked, mirroring how setData decodes them.
        byte localSchoolAbsent = 99;
        byte localSchoolSuspend = 99;
        byte localDaycareSuspend = 99;
        if (!_schoolAbsentNA.isSelected()) {
            localSchoolAbsent = ((Number) _schoolAbsent.getValue()).byteValue();
        }
        if (!_schoolSuspendNA.isSelected()){
            localSchoolSuspend = ((Number) _schoolSuspend.getValue()).byteValue();
        }
        if (!_daycareSuspendNA.isSelected()) {
            localDaycareSuspend = ((Number) _daycareSuspend.getValue()).byteValue();
        }
        

        EmploymentStatus empStatus = (EmploymentStatus) _employment.getSelectedItem();

        EmploymentType empType = (EmploymentType) _employmentType.getSelectedItem();

        // Empty income text becomes 0. Text that Integer.parseInt rejects, such as "12a" or
        // "3000000000", which exceeds int range, is rethrown with exMsg as the message.
        int annualIncome = 0;
        try {
            exMsg = "Invalid Annual Income Field";
            String income = _income.getText();
            if (income.length() > 0) {
                annualIncome = Integer.parseInt(income);
            }
        } catch (Exception e) {
            throw new Exception(exMsg);
        }

        Basic2.ProtectiveOrder prot = (Basic2.ProtectiveOrder) _protectiveOrder.getSelectedItem();

        String memo = _memo.getText();

        // Argument order must match the Basic2 constructor exactly. Today's LocalDate is passed in
        // the position after the police-report flag.
        return new Basic2(dList, cl, _isPrego.isSelected(), _dueDate.getDate(), a30, a12, empStatus, empType,
                annualIncome, dep, flagSet, _SANEExam.isSelected(), _policeReport.isSelected(), new org.joda.time.LocalDate(), 
                _policeReportNum.getText(), prot,tobUse, p1, p2, p3, cd1,
                cd2, cd3, sh30,
                localRestrictivePlacement, localSelfHarm, localSchoolAbsent, localSchoolSuspend, localDaycareSuspend,
                memo);
    }

    /**
     * One labelled, non-editable combo of presenting problems; each panel sorts its own copy of
     * the session list case-insensitively.
     */
    class ProblemPanel extends JPanel {

        JComboBox _problem;
        String _probString;

        public ProblemPanel(String title) {
            super(new GridBagLayout());
            _probString = title;

            List<PresentingProblem> pList = new ArrayList();
            pList.addAll(_session.getPresentingProblems());
            Collections.sort(pList, new OrderByToStringIgnoreCase());

            _problem = new JComboBox(pList.toArray());

            add(new JLabel(_probString), new GBC(0, 0, 1, 1, 0.0D, 0.0D, GBC.WEST, GBC.NONE));
            add(_problem, new GBC(1, 0, 1, 1, 1.0D, 0.0D, GBC.EAST, GBC.NONE));
            _problem.setEditable(false);
        }

        /**
         * Overrides JPanel.setEnabled so that locking the row affects the combo, not only the
         * container.
         */
        public void setEnabled(boolean enabled) {
            _problem.setEnabled(enabled);
        }

        /**
         * A row counts as empty when the selected problem's APS code equals "100".
         */
        public boolean isEmpty() {
            PresentingProblem p = (PresentingProblem) _problem.getSelectedItem();
            if (!p.getAPSCode().equals("100")) {
                return false;
            }

            return true;
        }

        /**
         * Returns the selected problem as is, which may be null when nothing is selected.
         */
        public PresentingProblem readScreen() throws Exception {
            return (PresentingProblem) _problem.getSelectedItem();
        }

        /**
         * For null, the selection is cleared first, so if no problem has id 1 the combo stays
         * empty. If several have id 1, the last one found wins.
         */
        private void setProblem(PresentingProblem pp) {
            if (pp == null) {
                _problem.setSelectedIndex(-1);
                // default to the problem with id 1
                for (PresentingProblem pp2 : _session.getPresentingProblems()) {
                    if (pp2.getId() == 1) {
                        _problem.setSelectedItem(pp2);
                    }
                }
            } else {
                _problem.setSelectedItem(pp);
            }
        }
    }

    /**
     * One drug row: drug, route, frequency over the last 30 days, and age of first use. Route,
     * frequency and age are reset and disabled whenever the selected drug has id 0.
     */
    class DrugPanel extends JPanel {

        JComboBox _drug;
        JComboBox _method;
        JComboBox _freq;
        JSpinner _age;

        public DrugPanel(List<DrugUsed> dList, String title) {
            super(new GridBagLayout());

            _drug = new JComboBox(dList.toArray());
            // Each change of the drug selection reruns adjustDrugOptions, keeping route, frequency
            // and age consistent with the chosen drug.
            _drug.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    adjustDrugOptions();
                }
            });

            List<DrugMethod> mList = new ArrayList();
            mList.addAll(_session.getDrugMethods());
            _method = new JComboBox(mList.toArray());

            List<DrugFreq> fList = new ArrayList();
            fList.addAll(_session.getDrugFreqs());
            _freq = new JComboBox(fList.toArray());

            // Age of first use ranges from 0 to 99, so the byteValue taken in readScreen cannot
            // overflow.
            _age = new JSpinner(new SpinnerNumberModel(0, 0, 99, 1));

            add(new JLabel(title), new GBC(0, 0, 1, 1, 1.0D, 0.0D, GBC.WEST, GBC.NONE));
            add(_drug, new GBC(1, 0, 1, 1, 1.0D, 0.0D, GBC.EAST, GBC.NONE));
            add(new JLabel("Route"), new GBC(2, 0, 1, 1, 0.0D, 0.0D, GBC.WEST, GBC.NONE));
            add(_method, new GBC(3, 0, 1, 1, 0.0D, 0.0D, GBC.EAST, GBC.NONE));
            add(new JLabel("Frequency Last 30 Days"), new GBC(4, 0, 1, 1, 0.0D, 0.0D, GBC.WEST, GBC.NONE));
            add(_freq, new GBC(5, 0, 1, 1, 0.0D, 0.0D, GBC.EAST, GBC.NONE));
            add(new JLabel("First Age"), new GBC(6, 0, 1, 1, 0.0D, 0.0D, GBC.WEST, GBC.NONE));
            add(_age, new GBC(7, 0, 1, 1, 0.0D, 0.0D, GBC.EAST, GBC.NONE));

            _drug.setEditable(false);
            _method.setEditable(false);
            _freq.setEditable(false);
        }

        /**
         * For a drug with id 0, the only case isEmpty treats as no drug, route goes to index 4,
         * frequency to index 0 and age to 0, and all three are disabled. Other drugs enable the
         * three fields only when canEdit allows it.
         */
        private void adjustDrugOptions() {
            if (((DrugUsed) _drug.getSelectedItem()).getId() == 0 || ((DrugUsed) _drug.getSelectedItem()).getId() == 0) {
                // setSelectedIndex throws IllegalArgumentException unless the session supplies at
                // least five drug methods.
                _method.setSelectedIndex(4);
                _freq.setSelectedIndex(0);
                _age.setValue(0);
                _method.setEnabled(false);
                _freq.setEnabled(false);
                _age.setEnabled(false);
            } else {
                // Re-enables only with write access and chart-edit permission.
                _method.setEnabled(canEdit());
                _freq.setEnabled(canEdit());
                _age.setEnabled(canEdit());
            }
        }

        /**
         * Locks or unlocks all four widgets together. When init locks the row, canEdit is also
         * false, so adjustDrugOptions cannot re-enable them later.
         */
        public void setEnabled(boolean enabled) {
            _drug.setEnabled(enabled);
            _method.setEnabled(enabled);
            _freq.setEnabled(enabled);
            _age.setEnabled(enabled);
        }

        /**
         * Empty means the selected drug's id is 0; route, frequency and age are not examined.
         */
        public boolean isEmpty() {
            if (((DrugUsed) _drug.getSelectedItem()).getId() != 0) {
                return false;
            }

            return true;
        }

        /**
         * Packs the four widgets into a CDCDrug; age is converted with byteValue, which is exact
         * within the spinner's 0 to 99 range.
         */
        public Basic2.CDCDrug readScreen() throws Exception {
            return new Basic2.CDCDrug((DrugUsed) _drug.getSelectedItem(),
                    (DrugMethod) _method.getSelectedItem(), (DrugFreq) _freq.getSelectedItem(),
                    ((Number) _age.getValue()).byteValue());
        }

        /**
         * A null drug resets the row to the first drug, route index 4, frequency index 0 and age
         * 0. Either way adjustDrugOptions then runs, so the enabled state matches the loaded drug.
         */
        public void setDrug(Basic2.CDCDrug drug) {
            if (drug == null) {
                _drug.setSelectedIndex(0);
                _method.setSelectedIndex(4);
                _freq.setSelectedIndex(0);
                _age.setValue(0);
            } else {
                _drug.setSelectedItem(drug.getDrugUsed());
                _method.setSelectedItem(drug.getDrugMethod());
                _freq.setSelectedItem(drug.getDrugFrequency());
                _age.setValue(Integer.valueOf(drug.getFirstUse()));
            }

            adjustDrugOptions();
        }
    }
}
