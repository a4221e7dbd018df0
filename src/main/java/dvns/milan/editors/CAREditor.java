/*
 * Builds a scrolling Swing form with ten titled groups of score spinners, problem checkboxes,
 * combos, text areas and two list sub-editors, and converts between those widgets and a CAR
 * object. setData pushes a CAR into every widget, and readScreen reads every widget back into a
 * fresh CAR. The editor runs in one of two modes: chart-backed, where the last CAR in the chart's
 * list is shown and apply appends a new entry, or view-only, where a single given CAR is displayed
 * with all widgets locked. The snapshot _updatedCAR is shared state: checkValues creates it,
 * hasChanges and apply consume it, and revert and apply clear it. So checkValues must run before
 * apply for anything to be stored. _emptyCAR, read from the freshly built widgets, stands in for
 * "no data" both when loading and when deciding whether anything was entered.
 */
package dvns.milan.editors;

import dvns.data.Query;
import dvns.data.VBitSet;
import dvns.gui.UIUtils;
import dvns.milan.data.CAR;
import dvns.milan.data.Chart;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.util.GBC;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.JTextComponent;

import org.joda.time.LocalDate;

/**
 * Implements the Editor contract through hasChanges, revert, apply, checkValues, clobberCheck and
 * isEditable, all driven by the two modes selected by the constructors.
 */
public class CAREditor extends JPanel implements Editor {
    /**
     * Effective write mode: the requested flag ANDed with the CHARTEDIT permission in init;
     * reported by isEditable.
     */
    private boolean _rw;
    /**
     * History of CARs from chart.getCARs(), where the last element is the one shown and compared
     * against. It is null only in view mode, and revert and checkValues use that null to tell the
     * modes apart. apply appends to this same list object.
     */
    private List<CAR> _list;
    /**
     * Every text field and text area in the form, in the order init creates them; getFields hands
     * out this live list.
     */
    private List<JTextComponent> _fields;
    private Session _session;
    /**
     * Set only by the read-only constructor; while non-null, checkValues and hasChanges return at
     * once without reading the screen.
     */
    private CAR _viewCAR;
    /**
     * The CAR that readScreen produced from the widgets' initial values before any data was
     * loaded. setData uses it in place of a null CAR, and checkValues uses it to detect an
     * untouched first entry.
     */
    private CAR _emptyCAR;
    /**
     * Pending snapshot of the screen taken by checkValues; null means nothing is pending, which
     * makes hasChanges false and apply a no-op.
     */
    private CAR _updatedCAR;
    // Mood
    private JSpinner _feelingsScore;
    /**
     * One checkbox per FEELINGS_LABELS entry, in the same order; setProb drives box i from bit i
     * of the stored VBitSet. The other *Prob arrays follow the same rule with their own label
     * arrays.
     */
    private JCheckBox _feelingsProb[];
    private JTextArea _feelingsDescr;
    // Thought
    private JSpinner _thinkingScore;
    /**
     * Unlike the group score spinners, the three spinners in the Thinking group start at 0. Their
     * ranges are 0–4 for _oriented, 0–30 for _mmse and 0–255 for _iq.
     */
    private JSpinner _oriented;
    private JSpinner _mmse;
    private JSpinner _iq;
    private JCheckBox _thinkingProb[];
    private JTextArea _thinkingDescr;
    // Substance Use
    private JSpinner _drugScore;
    /**
     * Owns its own rows. Read-only state is handed to it at construction, because the !rw block in
     * init does not touch it.
     */
    private DrugEditor _drugEditor;
    private JTextArea _drugDescr;
    // Medical/Physical
    private JSpinner _medicalScore;
    private JTextArea _medicalDescr;
    private JTextArea _medicalImpact;
    private MedicationEditor _medicationEditor;
    // Family
    private JComboBox _resides;
    /**
     * Free text beside the _resides combo. It is a single-line field, so primpTextArea is not
     * applied, but it is still listed in _fields.
     */
    private JTextField _residesDescr;
    private JSpinner _familyScore;
    private JCheckBox _familyProb[];
    private JTextArea _familyDescr;
    // Interpersonal
    private JSpinner _interpersonalScore;
    private JCheckBox _interpersonalProb[];
    private JTextArea _interpersonalDescr;
    // Role
    private JComboBox _role;
    /**
     * Free text beside the _role combo; like _residesDescr, it is a text field that appears in
     * _fields without line wrapping.
     */
    private JTextField _roleDescr;
    private JSpinner _roleScore;
    private JTextArea _roleEffect;
    private JTextArea _roleEffectDescr;
    // Socio-Legal
    private JSpinner _socioLegalScore;
    private JCheckBox _socioLegalProb[];
    private JTextArea _socioLegalDescr;
    // Self-Care
    private JSpinner _selfCareScore;
    private JCheckBox _selfCareProb[];
    private JTextArea _selfCareDescr;
    // Communication
    private JCheckBox _commProb[];
    /**
     * The Communication group has no score spinner, only checkboxes and this text area.
     */
    private JTextArea _commDescr;

    /** Creates a new bean. */
    public CAREditor(ChartPanel caller, Session session, Chart chart,
            boolean rw) {
        // The single scroll pane added in init is the only child of this panel.
        super(new GridBagLayout());

        // Chart-backed mode: _viewCAR stays null, so revert shows the newest CAR and checkValues
        // validates edits.
        _list = chart.getCARs();
        // Whether rw is honoured depends on the session permission checked inside init.
        init(session, rw);
    }

    /** Creates a new bean in readonly mode. */
    public CAREditor(Session session, CAR car) {
        super(new GridBagLayout());

        // View mode: _list stays null, which makes revert load this CAR. Passing false locks every
        // widget.
        _viewCAR = car;
        init(session, false);
    }

    /** Build stuff. */
    public void init(Session session, boolean rw) {
        // Used for nested panels (problem rows and the sub-editors) so they are not padded inside
        // their group.
        Insets noInsets = new Insets(0, 0, 0, 0);
        // A false result here both disables the widgets at the end of init and is passed to
        // DrugEditor and MedicationEditor, which receive rw before the lock-out block runs.
        rw = rw && session.hasPerm(Session.Perm.CHARTEDIT);

        _rw = rw;
        _session = session;
        // Recreated on every init call, so repeated calls do not accumulate stale components.
        _fields = new ArrayList<JTextComponent>();

        JPanel content = new JPanel();
        JScrollPane scroll = new JScrollPane(content);

        // Makes each wheel or arrow step move 30 pixels instead of the small default unit, which
        // would make this long form slow to scroll.
        scroll.getVerticalScrollBar().setUnitIncrement(30);
        // The content.add calls below use 0 through 9 as the second GBC argument, one value per
        // group, in the order the groups are built.
        add(scroll, new GBC(0,0, 1,1, 1,1, GBC.CENTER, GBC.BOTH));
        content.setLayout(new GridBagLayout());

        {
            // -- Feelings/Mood
            JPanel panel = newGroupPanel("Feelings/Mood/Affect");

            // Every group score spinner uses -1 as both its minimum and its initial value, so a
            // freshly built form, and therefore _emptyCAR, holds -1 for each score.
            _feelingsScore = new JSpinner(
                    new SpinnerNumberModel(-1, -1, 50, 1));

            // buildProb puts a "Problem areas:" label at index 0 of this panel and then one
            // checkbox per label, and it sizes the panel for two rows of wrapping.
            JPanel probs = newProbPanel();
            _feelingsProb = buildProb(probs, FEELINGS_LABELS);
            panel.add(probs,
                    new GBC(0, 0, 1, 2, 1, 0, GBC.NORTHWEST, GBC.HORIZONTAL,
                        noInsets));
            panel.add(new JLabel("Score"),
                    new GBC(1, 0, 1, 1, 0.0, 0.0, GBC.WEST,
                        GBC.NONE));
            panel.add(_feelingsScore, new GBC(2, 0, 1, 1, 0.0, 0.0,
                    GBC.WEST, GBC.NONE));

            // Each description area is created, registered in _fields, and given word wrapping
            // before being placed in its own scroll pane; the later groups repeat this sequence.
            _feelingsDescr = UIUtils.createTextArea(3, 40);
            _fields.add(_feelingsDescr);
            primpTextArea(_feelingsDescr);
            panel.add(new JScrollPane(_feelingsDescr),
                    new GBC(0, 2, 3, 1, 0, 0, GBC.WEST,
                        GBC.HORIZONTAL));

            content.add(panel, new GBC(0, 0, 1, 1, 1, 0, GBC.WEST,
                    GBC.HORIZONTAL));
        }

        {
            // -- Thought/Thinking
            JPanel panel = newGroupPanel("Thinking/Mental Process");

            _thinkingScore = new JSpinner(
                    new SpinnerNumberModel(-1, -1, 50, 1));
            _oriented = new JSpinner(
                    new SpinnerNumberModel(0, 0, 4, 1));
            _mmse = new JSpinner(
                    new SpinnerNumberModel(0, 0, 30, 1));
            _iq = new JSpinner(
                    new SpinnerNumberModel(0, 0, 255, 1));

            // Reuses the flow-layout panel from newProbPanel so the three small spinners sit on
            // one line with their labels.
            JPanel north = newProbPanel();
            north.add(new JLabel("Oriented x"));
            north.add(_oriented);
            north.add(new JLabel("MMSE Score"));
            north.add(_mmse);
            north.add(new JLabel("IQ Score"));
            north.add(_iq);
            panel.add(north,
                    new GBC(0, 0, 1, 1, 1.0, 0.0, GBC.WEST,
                        GBC.HORIZONTAL, noInsets));

            panel.add(new JLabel("Score"),
                    new GBC(1, 0, 1, 1, 0.0, 0.0, GBC.EAST,
                        GBC.NONE));
            panel.add(_thinkingScore, new GBC(2, 0, 1, 1, 0, 0,
                    GBC.EAST, GBC.NONE));

            JPanel probs = newProbPanel();
            _thinkingProb = buildProb(probs, THINKING_LABELS);
            panel.add(probs,
                    new GBC(0, 5, 3, 1, 0.0, 0.0, GBC.WEST,
                        GBC.HORIZONTAL, noInsets));

            _thinkingDescr = UIUtils.createTextArea(3, 40);
            _fields.add(_thinkingDescr);
            primpTextArea(_thinkingDescr);
            panel.add(new JScrollPane(_thinkingDescr), new GBC(0, 6,
                        3, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));

            content.add(panel, new GBC(0, 1, 1, 1, 1.0, 0.0, GBC.WEST,
                    GBC.HORIZONTAL));
        }

        // Buttons shared by the drug and medication editors
        ArrayList<String> choices = new ArrayList<String>();
        // The same list instance is passed to both DrugEditor and MedicationEditor, so any change
        // made to it after construction reaches both.
        choices.add("New");
        choices.add("Delete");
        choices.add("Up");
        choices.add("Down");

        {
            // -- Substance Use
            JPanel panel = newGroupPanel("Substance Use");

            _drugScore = new JSpinner(
                    new SpinnerNumberModel(-1, -1, 50, 1));
            panel.add(new JLabel("Score"),  new GBC(0, 0, 1, 1, 1.0,
                        0.0, GBC.EAST, GBC.NONE));
            panel.add(_drugScore, new GBC(1, 0, 1, 1, 0.0, 0.0,
                        GBC.EAST,GBC.NONE));

            // Unlike MedicationEditor below, this editor also receives the session.
            _drugEditor = new DrugEditor(rw, session, choices);
            panel.add(_drugEditor, new GBC(0, 1, 2, 1, 0, 0,
                        GBC.WEST, GBC.HORIZONTAL, noInsets));

            _drugDescr = UIUtils.createTextArea(3, 40);
            _fields.add(_drugDescr);
            primpTextArea(_drugDescr);
            // The tooltip is the only guidance shown for this area, since the group has no label
            // above it.
            _drugDescr.setToolTipText("Functional impact of current " +
                    "use, give examples of level of dependency");
            panel.add(new JScrollPane(_drugDescr), new GBC(0,9, 2,1,
                        0,0, GBC.WEST, GBC.HORIZONTAL));

            content.add(panel, new GBC(0, 2, 1, 1, 0.0, 0.0, GBC.WEST,
                    GBC.HORIZONTAL));
        }

        {
            // --- Medical / Physical
            JPanel panel = newGroupPanel("Medical/Physical");

            _medicalScore = new JSpinner(
                    new SpinnerNumberModel(-1, -1, 50, 1));

            _medicalDescr = UIUtils.createTextArea(2, 40);
            _fields.add(_medicalDescr);
            primpTextArea(_medicalDescr);
            _medicalImpact = UIUtils.createTextArea(2, 40);
            _fields.add(_medicalImpact);
            primpTextArea(_medicalImpact);
            // Receives rw and the shared choices, but no session.
            _medicationEditor = new MedicationEditor(rw, choices);

            panel.add(new JLabel("Current condition"),
                    new GBC(0, 0, 1, 1, 0.0, 0.0, GBC.WEST,
                        GBC.NONE));
            panel.add(new JLabel("Score"),  new GBC(1, 0, 1, 1, 1.0,
                        0.0, GBC.EAST, GBC.NONE));
            panel.add(_medicalScore, new GBC(2, 0, 1, 1, 0.0, 0.0,
                        GBC.EAST,GBC.NONE));
            panel.add(new JScrollPane(_medicalDescr), new GBC(0,1, 3,1,
                        0,0, GBC.WEST, GBC.HORIZONTAL));
            panel.add(new JLabel("Impact"),
                    new GBC(0, 2, 1, 1, 0.0, 0.0, GBC.WEST,
                        GBC.NONE));
            panel.add(new JScrollPane(_medicalImpact), new GBC(0, 3, 3,
                        1, 0, 0, GBC.WEST, GBC.HORIZONTAL));

            panel.add(new JLabel("Medications"),
                    new GBC(0, 4, 1, 1, 0.0, 0.0, GBC.WEST,
                        GBC.NONE));
            panel.add(_medicationEditor, new GBC(0, 5, 3, 1, 0, 0,
                        GBC.WEST, GBC.HORIZONTAL, noInsets));

            content.add(panel, new GBC(0, 3, 1, 1, 0.0, 0.0, GBC.WEST,
                    GBC.HORIZONTAL));
        }

        {
            // -- Family
            JPanel panel = newGroupPanel("Family");

            // The combo holds exactly the CAR.Resides constants in declaration order, which is why
            // readScreen can cast the selection straight back to CAR.Resides.
            _resides = new JComboBox(CAR.Resides.values());
            _residesDescr = UIUtils.createTextField(10);
            // Registered in _fields, but kept as a plain single-line field.
            _fields.add(_residesDescr);

            _familyScore = new JSpinner(
                    new SpinnerNumberModel(-1, -1, 50, 1));
            panel.add(new JLabel("Resides with"), new GBC(0, 0, 1, 1,
                        0.0, 0.0, GBC.WEST, GBC.NONE));
            panel.add(_resides, new GBC(1, 0, 1, 1, 0, 0, GBC.WEST,
                        GBC.NONE));
            panel.add(_residesDescr, new GBC(2, 0, 1, 1, 1.0, 0.0,
                        GBC.WEST, GBC.NONE));
            panel.add(new JLabel("Score"),  new GBC(3, 0, 1, 1, 0.0,
                        0.0, GBC.EAST, GBC.NONE));
            panel.add(_familyScore, new GBC(4, 0, 1, 1, 0.0, 0.0,
                        GBC.EAST,GBC.NONE));

            JPanel probs = newProbPanel();
            _familyProb = buildProb(probs, FAMILY_LABELS);
            panel.add(probs,
                    new GBC(0, 1, 5, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL,
                        noInsets));
            _familyDescr = UIUtils.createTextArea(3, 40);
            _fields.add(_familyDescr);
            primpTextArea(_familyDescr);
            panel.add(new JScrollPane(_familyDescr), new GBC(0, 2, 5, 1,
                        0, 0, GBC.WEST, GBC.HORIZONTAL));

            content.add(panel, new GBC(0, 4, 1, 1, 1.0, 0.0, GBC.WEST,
                    GBC.HORIZONTAL));
        }

        {
            // -- Interpersonal
            JPanel panel = newGroupPanel("Interpersonal");

            _interpersonalScore = new JSpinner(
                    new SpinnerNumberModel(-1, -1, 50, 1));
            JPanel probs = newProbPanel();
            _interpersonalProb = buildProb(probs, INTERPERSONAL_LABELS);
            panel.add(probs,
                    new GBC(0, 0, 1, 2, 1.0, 0.0, GBC.NORTHWEST,
                        GBC.HORIZONTAL, noInsets));
            panel.add(new JLabel("Score"),
                    new GBC(1, 0, 1, 1, 0.0, 0.0, GBC.WEST,
                        GBC.NONE));
            panel.add(_interpersonalScore, new GBC(2, 0, 1, 1, 0.0, 0.0,
                    GBC.WEST, GBC.NONE));

            _interpersonalDescr = UIUtils.createTextArea(3,40);
            _fields.add(_interpersonalDescr);
            primpTextArea(_interpersonalDescr);
            panel.add(new JScrollPane(_interpersonalDescr),
                    new GBC(0, 2, 3, 1, 0, 0, GBC.NORTHWEST, GBC.HORIZONTAL));

            content.add(panel, new GBC(0, 5, 1, 1, 1.0, 0.0, GBC.WEST,
                    GBC.HORIZONTAL));
        }

        {
            // -- Role Performance
            JPanel panel = newGroupPanel("Role Performance");

            // As with _resides, the combo contains only CAR.Role constants, so the cast in
            // readScreen holds.
            _role = new JComboBox(CAR.Role.values());
            _roleDescr = UIUtils.createTextField(10);
            _fields.add(_roleDescr);

            _roleScore = new JSpinner(
                    new SpinnerNumberModel(-1, -1, 50, 1));
            _roleEffect = UIUtils.createTextArea(2, 40);
            _fields.add(_roleEffect);
            primpTextArea(_roleEffect);
            _roleEffectDescr = UIUtils.createTextArea(3, 40);
            _fields.add(_roleEffectDescr);
            primpTextArea(_roleEffectDescr);

            panel.add(new JLabel("Role"), new GBC(0, 0, 1, 1, 0.0, 0.0,
                        GBC.WEST, GBC.NONE));
            panel.add(_role, new GBC(1, 0, 1, 1, 0, 0, GBC.WEST,
                        GBC.NONE));
            panel.add(_roleDescr, new GBC(2, 0, 1, 1, 1.0, 0.0,
                        GBC.WEST, GBC.NONE));
            panel.add(new JLabel("Score"),  new GBC(3, 0, 1, 1, 0.0,
                        0.0, GBC.EAST, GBC.NONE));
            panel.add(_roleScore, new GBC(4, 0, 1, 1, 0.0, 0.0,
                        GBC.EAST,GBC.NONE));
            panel.add(new JLabel("Effectiveness of functioning " +
                        "in identified role"), new GBC(0,1, 5,1,
                            0,0, GBC.WEST, GBC.NONE));
            panel.add(new JScrollPane(_roleEffect),
                    new GBC(0,2,5,1,0,0,GBC.WEST,GBC.HORIZONTAL));
            panel.add(new JLabel("Evidenced by"), new GBC(0,3,5,1,
                        0,0, GBC.WEST, GBC.NONE));
            panel.add(new JScrollPane(_roleEffectDescr),
                    new GBC(0,4,5,1,0,0,GBC.WEST,GBC.HORIZONTAL));

            content.add(panel, new GBC(0, 6, 1, 1, 1.0, 0.0, GBC.WEST,
                    GBC.HORIZONTAL));
        }

        {
            // -- Socio-Legal
            JPanel panel = newGroupPanel("Socio-Legal");

            _socioLegalScore = new JSpinner(
                    new SpinnerNumberModel(-1, -1, 50, 1));
            JPanel probs = newProbPanel();
            _socioLegalProb = buildProb(probs, SOCIOLEGAL_LABELS);
            panel.add(probs,
                    new GBC(0, 0, 1, 2, 1.0, 0.0, GBC.NORTHWEST,
                        GBC.HORIZONTAL, noInsets));
            panel.add(new JLabel("Score"),
                    new GBC(1, 0, 1, 1, 0.0, 0.0, GBC.WEST,
                        GBC.NONE));
            panel.add(_socioLegalScore, new GBC(2, 0, 1, 1, 0.0, 0.0,
                    GBC.WEST, GBC.NONE));

            _socioLegalDescr = UIUtils.createTextArea(3, 40);
            _fields.add(_socioLegalDescr);
            primpTextArea(_socioLegalDescr);
            panel.add(new JScrollPane(_socioLegalDescr),
                    new GBC(0, 2, 3, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));

            content.add(panel, new GBC(0, 7, 1, 1, 1.0, 0.0, GBC.WEST,
                    GBC.HORIZONTAL));
        }

        {
            // -- Self-Care
            JPanel panel = newGroupPanel("Self-Care/Basic Needs");

            _selfCareScore = new JSpinner(
                    new SpinnerNumberModel(-1, -1, 50, 1));
            JPanel probs = newProbPanel();
            _selfCareProb = buildProb(probs, SELFCARE_LABELS);
            panel.add(probs,
                    new GBC(0, 0, 1, 2, 1.0, 0.0, GBC.NORTHWEST,
                        GBC.HORIZONTAL, noInsets));
            panel.add(new JLabel("Score"),
                    new GBC(1, 0, 1, 1, 0.0, 0.0, GBC.WEST,
                        GBC.NONE));
            panel.add(_selfCareScore, new GBC(2, 0, 1, 1, 0.0, 0.0,
                    GBC.WEST, GBC.NONE));

            _selfCareDescr = UIUtils.createTextArea(3, 40);
            _fields.add(_selfCareDescr);
            primpTextArea(_selfCareDescr);
            panel.add(new JScrollPane(_selfCareDescr),
                    new GBC(0, 2, 3, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));

            content.add(panel, new GBC(0, 8, 1, 1, 1.0, 0.0, GBC.WEST,
                    GBC.HORIZONTAL));
        }

        {
            // -- Communication
            JPanel panel = newGroupPanel("Communication");

            JPanel probs = newProbPanel();
            // buildProb always adds its label first, so index 0 is that label and every checkbox
            // stays in _commProb after the removal below.
            _commProb = buildProb(probs, COMM_LABELS);
            // Drop the "Problem areas:" label
            probs.remove(0);

            _commDescr = UIUtils.createTextArea(3, 40);
            _fields.add(_commDescr);
            primpTextArea(_commDescr);
            // With no score column, the checkbox row and the text area each take a full-width row
            // on their own.
            panel.add(probs,
                    new GBC(0, 0, 1, 1, 1.0, 0.0, GBC.WEST,
                        GBC.HORIZONTAL, noInsets));
            panel.add(new JScrollPane(_commDescr),
                    new GBC(0, 1, 1, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));

            content.add(panel, new GBC(0, 9, 1, 1, 1.0, 0.0, GBC.WEST,
                        GBC.HORIZONTAL));
        }

        // This must run after every widget exists and before revert loads data. Running it later
        // would capture loaded values instead of the initial ones, and the blank-form comparison
        // in checkValues would then never match.
        _emptyCAR = readScreen();

        // In read-only mode, spinners, combos and checkboxes are disabled, while the text
        // components are only made non-editable, so their text can still be selected and copied.
        // The drug and medication editors handle their own read-only state from the rw they were
        // given.
        if (!rw) {
            _feelingsScore.setEnabled(false);
            _thinkingScore.setEnabled(false);
            _oriented.setEnabled(false);
            _mmse.setEnabled(false);
            _iq.setEnabled(false);
            _drugScore.setEnabled(false);
            _medicalScore.setEnabled(false);
            _familyScore.setEnabled(false);
            _interpersonalScore.setEnabled(false);
            _roleScore.setEnabled(false);
            _socioLegalScore.setEnabled(false);
            _selfCareScore.setEnabled(false);
            _resides.setEnabled(false);
            _role.setEnabled(false);
            _feelingsDescr.setEditable(false);
            _thinkingDescr.setEditable(false);
            _drugDescr.setEditable(false);
            _medicalDescr.setEditable(false);
            _medicalImpact.setEditable(false);
            _residesDescr.setEditable(false);
            _familyDescr.setEditable(false);
            _interpersonalDescr.setEditable(false);
            _roleDescr.setEditable(false);
            _roleEffect.setEditable(false);
            _roleEffectDescr.setEditable(false);
            _socioLegalDescr.setEditable(false);
            _selfCareDescr.setEditable(false);
            _commDescr.setEditable(false);

            for (int i = 0; i < _commProb.length; i++) {
                _commProb[i].setEnabled(false);
            }
            for (int i = 0; i < _selfCareProb.length; i++) {
                _selfCareProb[i].setEnabled(false);
            }
            for (int i = 0; i < _socioLegalProb.length; i++) {
                _socioLegalProb[i].setEnabled(false);
            }
            for (int i = 0; i < _interpersonalProb.length; i++) {
                _interpersonalProb[i].setEnabled(false);
            }
            for (int i = 0; i < _familyProb.length; i++) {
                _familyProb[i].setEnabled(false);
            }
            for (int i = 0; i < _feelingsProb.length; i++) {
                _feelingsProb[i].setEnabled(false);
            }
            for (int i = 0; i < _thinkingProb.length; i++) {
                _thinkingProb[i].setEnabled(false);
            }
        }

        // Loads the data that matches the mode (view CAR, newest CAR, or the empty baseline) and
        // clears any pending snapshot.
        revert();
    }

    /**
     * After init this list holds the 14 text components created there; callers receive the live
     * list, not a copy.
     */
    public List<JTextComponent> getFields() {
        if (_fields.size() == 0)
            return null;
        return _fields;
    }

    /**
     * Centered flow with a 2-pixel horizontal gap and no vertical gap, so checkboxes wrap onto
     * further lines when the group is narrow.
     */
    private static JPanel newProbPanel() {
        return new JPanel(new FlowLayout(FlowLayout.CENTER, 2, 0));
    }

    private static JPanel newGroupPanel(String name) {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder(name));

        return panel;
    }

    /**
     * The label is always added first, at index 0, which the Communication group depends on when
     * it removes it. The size is taken only after all boxes are added.
     */
    private static JCheckBox[] buildProb(JPanel panel, String[] labels) {
        panel.add(new JLabel("Problem areas:"));
        JCheckBox[] boxes = new JCheckBox[labels.length];

        for (int i = 0; i < labels.length; i++) {
            boxes[i] = new JCheckBox(labels[i]);
            panel.add(boxes[i]);
        }

        // The minimum size of a flow panel is one line of all its components. A preferred height
        // of twice that leaves room for two lines of wrapped checkboxes, and a width of 0 keeps
        // the long row from forcing the group wider.
        Dimension size = panel.getMinimumSize();
        panel.setPreferredSize(new Dimension(0, size.height * 2));

        return boxes;
    }

    /**
     * Walks the stored bits and sets box i from bit i; boxes at or past bits.size() keep whatever
     * state they had before. The box order is the order of the matching label array.
     */
    private static void setProb(JCheckBox[] boxes, VBitSet bits) {
        for (int i = 0; i < bits.size(); i++) {
            boxes[i].setSelected(bits.get(i));
        }
    }

    /**
     * Returns false in view mode and whenever no snapshot is pending. Otherwise it compares the
     * snapshot with the newest CAR, or with _emptyCAR when the history is empty, using CAR.equals.
     * For example, with three CARs in the list the comparison is against index 2, and any
     * difference makes the result true.
     */
    @Override
        public boolean hasChanges()
        throws Exception {

            if (_updatedCAR == null || _viewCAR != null)
                return false;

            CAR current = null;
            if (_list != null && _list.size() > 0) {
                current = _list.get(_list.size() - 1);
            } else {
                current = _emptyCAR;
            }

            if (current != null && current.equals(_updatedCAR)) {
                return false;
            }

            return true;
        }

    /**
     * There are three cases. A null _list means view mode and shows _viewCAR. A non-empty list
     * shows its last entry. An empty list passes null, which setData replaces with _emptyCAR,
     * resetting every widget to its initial values. Clearing the snapshot afterwards means
     * hasChanges stays false until checkValues runs again.
     */
    public void revert() {
        if (_list == null) {
            setData(_viewCAR);
        } else if (_list.size() > 0) {
            setData(_list.get(_list.size() - 1));
        } else {
            setData(null);
        }

        _updatedCAR = null;
    }

    /** Adds the updatedCAR to the list. */
    public void apply()
        throws Exception {

            // Appends only when the snapshot from the last checkValues differs from the newest
            // entry. The appended CAR becomes the new last element, so later revert and hasChanges
            // calls compare against it.
            if (hasChanges()) {
                _list.add(_updatedCAR);
            }

            // Cleared even when nothing was appended, so a second apply without a new checkValues
            // does nothing.
            _updatedCAR = null;
        }

    /**
     * Apart from validating, this method refreshes _updatedCAR from the screen, which hasChanges
     * and apply rely on. It returns null when there is nothing to report; otherwise it returns
     * whatever CAR.validate(full) gives.
     */
    @Override
        public Object checkValues(boolean full) {
            if (_viewCAR != null)
                return null;

            _updatedCAR = readScreen();

            // This leniency applies only when there is no earlier CAR. Once history exists, even
            // an unchanged form is passed to validate.
            if (_list == null || _list.size() == 0) {
                //If this is the first CAR entry and we havn't entered
                //anything don't complain
                if (_updatedCAR.equals(_emptyCAR)) {
                    return null;
                }
            }

            return _updatedCAR.validate(full);
        }

    /**
     * With quiet set, the method allows leaving without validating. Otherwise it validates via
     * checkValues(false), which also replaces the pending snapshot. On an error it asks the user,
     * and only a Yes answer allows leaving; No or closing the dialog returns false.
     */
    @Override
        public boolean clobberCheck(boolean quiet) {
            if (quiet) {
                return true;
            }

            Object err = checkValues(false);
            if (err == null)
                return true;

            return JOptionPane.showConfirmDialog(this,
                    "Error: " + err.toString() + "\n" +
                    "Discard changes?",
                    "Unable to Save", JOptionPane.YES_NO_OPTION) ==
                JOptionPane.YES_OPTION;
        }

    public void changeClient() {}

    public void runReport(ReportStruct.ReportType type, Query query) {}

    /**
     * The editor panel itself is the component the host places on screen.
     */
    public JComponent getComponent() {
        return this;
    }

    public boolean isEditable() {
        return _rw;
    }

    /**
     * A null CAR is replaced by _emptyCAR, so every widget always receives a value. The sections
     * follow the same order as readScreen. For the two combos, a value that is not among the enum
     * constants leaves the previous selection in place, as an uneditable JComboBox ignores unknown
     * items.
     */
    private void setData(CAR car) {
        if (car == null)
            car = _emptyCAR;

        _feelingsScore.setValue(new Integer(car.getFeelingsScore()));
        setProb(_feelingsProb, car.getFeelingsProb());
        _feelingsDescr.setText(car.getFeelingsDescr());

        _thinkingScore.setValue(new Integer(car.getThinkingScore()));
        _oriented.setValue(new Integer(car.getOriented()));
        _mmse.setValue(new Integer(car.getMMSE()));
        _iq.setValue(new Integer(car.getIQ()));
        setProb(_thinkingProb, car.getThinkingProb());
        _thinkingDescr.setText(car.getThinkingDescr());

        _drugScore.setValue(new Integer(car.getDrugScore()));
        _drugEditor.setData(car.getDrugs());
        _drugDescr.setText(car.getDrugDescr());

        _medicalScore.setValue(new Integer(car.getMedicalScore()));
        _medicalImpact.setText(car.getMedicalImpact());
        _medicalDescr.setText(car.getMedicalDescr());
        _medicationEditor.setData(car.getMeds());

        _familyScore.setValue(new Integer(car.getFamilyScore()));
        _resides.setSelectedItem(car.getResides());
        _residesDescr.setText(car.getResidesDescr());
        setProb(_familyProb, car.getFamilyProb());
        _familyDescr.setText(car.getFamilyDescr());

        _interpersonalScore.setValue(new Integer(car.getInterpersonalScore()));
        setProb(_interpersonalProb, car.getInterpersonalProb());
        _interpersonalDescr.setText(car.getInterpersonalDescr());

        _roleScore.setValue(new Integer(car.getRoleScore()));
        _role.setSelectedItem(car.getRole());
        _roleDescr.setText(car.getRoleDescr());
        _roleEffect.setText(car.getRoleEffect());
        _roleEffectDescr.setText(car.getRoleEffectDescr());

        _socioLegalScore.setValue(new Integer(car.getSocioLegalScore()));
        setProb(_socioLegalProb, car.getSocioLegalProb());
        _socioLegalDescr.setText(car.getSocioLegalDescr());

        _selfCareScore.setValue(new Integer(car.getSelfCareScore()));
        setProb(_selfCareProb, car.getSelfCareProb());
        _selfCareDescr.setText(car.getSelfCareDescr());

        setProb(_commProb, car.getCommProb());
        _commDescr.setText(car.getCommDescr());
    }

    /**
     * Builds a new CAR from the current widget state on each call; nothing is cached. The drug and
     * medication lists come from the two sub-editors.
     */
    private CAR readScreen() {
        // The Integer casts hold because every spinner model was built from int arguments, so
        // SpinnerNumberModel keeps its values as Integer.
        int feelingsScore = ((Integer)_feelingsScore.getValue()).intValue();
        VBitSet feelingsProb = new VBitSet(_feelingsProb);
        String feelingsDescr = _feelingsDescr.getText();

        int thinkingScore = ((Integer)_thinkingScore.getValue()).intValue();
        int oriented      = ((Integer)_oriented.getValue()).intValue();
        int mmse          = ((Integer)_mmse.getValue()).intValue();
        int iq            = ((Integer)_iq.getValue()).intValue();
        VBitSet thinkingProb = new VBitSet(_thinkingProb);
        String thinkingDescr = _thinkingDescr.getText();

        int drugScore = ((Integer)_drugScore.getValue()).intValue();
        String drugDescr = _drugDescr.getText();

        int medicalScore = ((Integer)_medicalScore.getValue()).intValue();
        String medicalDescr = _medicalDescr.getText();
        String medicalImpact = _medicalImpact.getText();

        int familyScore = ((Integer)_familyScore.getValue()).intValue();
        // The combo contains only CAR.Resides constants, so this cast holds; the same applies to
        // the CAR.Role cast below.
        CAR.Resides resides = (CAR.Resides)_resides.getSelectedItem();
        String residesDescr = _residesDescr.getText();
        VBitSet familyProb = new VBitSet(_familyProb);
        String familyDescr = _familyDescr.getText();

        int interpersonalScore = ((Integer)_interpersonalScore.getValue()).intValue();
        VBitSet interpersonalProb = new VBitSet(_interpersonalProb);
        String interpersonalDescr = _interpersonalDescr.getText();

        int roleScore = ((Integer)_roleScore.getValue()).intValue();
        CAR.Role role = (CAR.Role)_role.getSelectedItem();
        String roleDescr = _roleDescr.getText();
        String roleEffect = _roleEffect.getText();
        String roleEffectDescr = _roleEffectDescr.getText();

        int socioLegalScore = ((Integer)_socioLegalScore.getValue()).intValue();
        VBitSet socioLegalProb = new VBitSet(_socioLegalProb);
        String socioLegalDescr = _socioLegalDescr.getText();

        int selfCareScore = ((Integer)_selfCareScore.getValue()).intValue();
        VBitSet selfCareProb = new VBitSet(_selfCareProb);
        String selfCareDescr = _selfCareDescr.getText();

        VBitSet commProb = new VBitSet(_commProb);
        String commDescr = _commDescr.getText();

        List drugs = _drugEditor.getData();
        List meds = _medicationEditor.getData();

        // The first argument is always 0 here, and the date is the local date at the moment of
        // reading. Snapshots taken on different days therefore differ in that field, whatever
        // CAR.equals makes of it.
        return new CAR(0,
                feelingsScore, feelingsProb, feelingsDescr,
                thinkingScore, oriented, mmse, iq, thinkingProb, thinkingDescr,
                drugScore, drugDescr, medicalScore, medicalDescr, medicalImpact,
                familyScore, resides, residesDescr, familyProb, familyDescr,
                interpersonalScore, interpersonalProb, interpersonalDescr,
                roleScore, role, roleDescr, roleEffect, roleEffectDescr,
                socioLegalScore, socioLegalProb, socioLegalDescr,
                selfCareScore, selfCareProb, selfCareDescr,
                commProb, commDescr, new LocalDate(), drugs, meds);
    }

    /**
     * Wraps at word boundaries. Inside a JScrollPane a wrapping JTextArea follows the viewport
     * width, so these areas never scroll sideways.
     */
    private void primpTextArea(JTextArea area) {
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
    }

    /* Field labels */
    private static final String FEELINGS_LABELS[] = {
        "Mood lability",
        "Coping skills",
        "Suicidal/homicidal ideation/plan",
        "Depression",
        "Anger",
        "Anxiety",
        "Euphoria",
        "Change in appetite/sleep patterns"
    };

    /**
     * Array position sets both the checkbox order on screen and the bit index that setProb reads.
     * Inserting or reordering entries in any of these arrays would therefore attach stored bits to
     * different labels.
     */
    private static final String THINKING_LABELS[] = {
        "Memory",
        "Cognitive process",
        "Concentration",
        "Judgement",
        "Obsessions",
        "Delusions/hallucinations",
        "Belief system",
        "Learning disabilities",
        "Impulse control"
    };

    /**
     * Seven entries, so the Family group builds seven checkboxes, and setProb expects at most
     * seven bits for it.
     */
    private static final String FAMILY_LABELS[] = {
        "Parenting",
        "Conflict",
        "Abuse/violence",
        "Communication",
        "Marital",
        "Sibling",
        "Parent/child"
    };

    /**
     * Five entries; the Interpersonal bit set maps onto these in order.
     */
    private static final String INTERPERSONAL_LABELS[] = {
        "Peers/friends",
        "Social interaction",
        "Withdrawal",
        "Make/keep friends",
        "Conflict"
    };

    /**
     * Seven entries, shown in the Socio-Legal group in this order.
     */
    private static final String SOCIOLEGAL_LABELS[] = {
        "Ability to follow rules/laws",
        "Authority issues",
        "Legal issues",
        "Aggression",
        "Probation/parole",
        "Abides by personal ethical/moral value system",
        "Antisocial behaviours"
    };

    /**
     * Six entries for the Self-Care group's checkboxes.
     */
    private static final String SELFCARE_LABELS[] = {
        "Hygiene",
        "Food",
        "Clothing",
        "Shelter",
        "Medical/dental needs",
        "Transportation"
    };

    /**
     * These become the Communication checkboxes. Unlike the other groups, their panel loses its
     * leading label after buildProb returns.
     */
    private static final String COMM_LABELS[] = {
        "ESL",
        "Hearing impaired",
        "Non-verbal",
        "Uses interpreter",
        "Signs",
        "Uses mechanical device",
        "Speech impaired",
        "Fluency"
    };
}
