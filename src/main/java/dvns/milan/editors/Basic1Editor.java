/*
 * Builds a scrolling Swing form for one patient's Basic1 record, fills it from the newest record
 * of a list, and turns the widgets back into a new Basic1 on request. Both constructors set _list
 * and _patient and then run init, which creates and lays out the widgets, enables them from the
 * read-write and _bh flags, and calls revert to load data. Callers then use checkValues to read
 * and validate the screen into _updatedBasic1, hasChanges to compare it with the newest record,
 * and apply to append it to _list. Listeners on the English checkbox, the language combo and the
 * CDC checkbox enable, clear or restore the fields that depend on them.
 */
package dvns.milan.editors;

import dvns.data.Query;
import dvns.data.VBitSet;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.milan.data.Basic1;
import dvns.milan.data.Chart;
import dvns.milan.data.Patient;
import dvns.milan.data.Payor;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.data.lookups.MaritalStatus;
import dvns.milan.data.lookups.MilitaryStatus;
import dvns.milan.data.lookups.PreferredLanguages;
import dvns.milan.data.lookups.ReferralType;
import dvns.milan.data.lookups.ScreenResult;
import dvns.milan.data.lookups.ServiceFocus;
import dvns.util.GBC;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
 * The newest record is always the last element of _list. revert loads it, hasChanges compares
 * against it and apply appends after it, so the list's order is what decides which record is
 * shown.
 */
public class Basic1Editor extends JPanel implements Editor {

	/**
	 * Source of the patient id, discharge date, QA therapist and bill types used while building,
	 * blanking and validating the form.
	 */
	private Patient _patient;
	private Session _session;
	/**
	 * The races, flags and alerts boxes are indexed in step with RACE_LABELS, FLAG_LABELS and
	 * ALERTS_LABELS. setData, isEmpty and the VBitSet built in readScreen all depend on that same
	 * index order.
	 */
	private JCheckBox[] _races;
	private JCheckBox[] _flags;
	private JCheckBox[] _alerts;
	private JCheckBox _englishWell;
	/**
	 * When checked, the alert description field can be edited. setData checks it exactly when the
	 * loaded alert text is non-empty.
	 */
	private JCheckBox _CDC;
	private JComboBox _marital;
	private JComboBox _language;
	private JComboBox _serviceFocus;
	private JComboBox _mhYears;
	private JComboBox _guardian;
	private JComboBox _therapist;
	private JComboBox _mhScreen;
	private JComboBox _saScreen;
	private JComboBox _tScreen;
	private JComboBox _gamScreen;
	private JTextField _emergName;
	private JTextField _emergNumber;
	private JTextField _otherLang;
	private JTextField _alertOtherDesc;
	private JComboBox _militaryStatus;
	private JTextField _guardianName;
	private JTextField _guardianRel;
	private JSpinner _highestGrade;
	private JSpinner _admits;
	private JSpinner _erAdmits;
	private JSpinner _suspensions;
	private JSpinner _runaways;
	/**
	 * The record last read by checkValues, or null when nothing is pending. revert and apply reset
	 * it, and both hasChanges and apply act only while it is set.
	 */
	private Basic1 _updatedBasic1;
	/**
	 * Read-write permission. It gates almost every widget, and together with _bh it gates the
	 * alerts, screenings, case number and CDC referral widgets.
	 */
	private boolean _rw;
	private boolean _CDCText;
	private boolean _bh;
	/**
	 * Records for this chart. apply appends to this same list object: the chart's own list in the
	 * first constructor, or a private one-element list in the second.
	 */
	private List<Basic1> _list;
	/**
	 * Text components exposed through getFields. init adds the alert description and the
	 * other-language field.
	 */
	private List<JTextComponent> _fields;
	private JComboBox _cdcPrimary;
	private JComboBox _cdcSecondary;
	private JTextField _cdcPrimaryNumber;
	private JTextField _cdcSecondaryNumber;
	private JTextField _caseNumber;
	/**
	 * The other-language text of the loaded record. The language listener puts it back when the
	 * user reselects a language with id 2 or 9, so switching away and back does not lose the saved
	 * text.
	 */
	private String _originalOtherLanguage;
	private String _CDCInfo;

	/**
	 * Edits the chart's whole record list, showing its last entry. The panel argument is not
	 * stored.
	 */
	public Basic1Editor(
	ChartPanel panel,
	Session session,
	Chart chart,
	boolean bh,
	boolean rw) {

		_list = chart.getBasic1s();
		_patient = chart.getPatient();
		init(session, bh, rw);

	}

	/**
	 * Edits a single given record. Because it is wrapped in a new list, apply adds to that list
	 * and not to the chart's.
	 */
	public Basic1Editor(
	Session session,
	Chart chart,
	Basic1 basic1,
	boolean bh,
	boolean rw) {

		_list = new ArrayList<Basic1>(1);
		_list.add(basic1);
		_patient = chart.getPatient();
		init(session, bh, rw);

	}

	/**
	 * The order matters here. Every widget must exist before revert runs, because setData and the
	 * listeners it triggers touch _otherLang, _CDC and the combos. The language widgets are
	 * reconciled after revert because setSelected on a checkbox does not fire its action listener.
	 */
	private void init(
	Session session,
	boolean bh,
	boolean rw) {

		_rw = rw;
		_bh = bh;
		_session = session;
		_fields = new ArrayList<JTextComponent>();
		_originalOtherLanguage = "";
		_flags = new JCheckBox[Basic1.FLAG_LABELS.length];

		for (int i = 0; i < Basic1.FLAG_LABELS.length; i++)
			_flags[i] = new JCheckBox(Basic1.FLAG_LABELS[i]);

		_races = new JCheckBox[Basic1.RACE_LABELS.length];

		for (int i = 0; i < Basic1.RACE_LABELS.length; i++)
			_races[i] = new JCheckBox(Basic1.RACE_LABELS[i]);

		_alerts = new JCheckBox[Basic1.ALERTS_LABELS.length];
		for (int i = 0; i < Basic1.ALERTS_LABELS.length; i++)
			_alerts[i] = new JCheckBox(Basic1.ALERTS_LABELS[i]);

		List serviceFoci = new ArrayList();
		serviceFoci.addAll(_session.getServiceFoci());
		Collections.sort(serviceFoci, new OrderByToStringIgnoreCase());
		_serviceFocus = new JComboBox(serviceFoci.toArray());
		_alertOtherDesc = UIUtils.createTextField(40);
		_caseNumber = UIUtils.createTextField(10);
		_fields.add(_alertOtherDesc);

		// Offers the patient's therapists as of today. The therapist on the newest record is added
		// if missing, so an older assignment can still be shown and selected.
		List therapists =
		new ArrayList(
		session.getPatientTherapists(_patient.getId(),
		new LocalDate()));

		if (_list.size() > 0) {
			Therapist therapist =
			_list.get(_list.size() - 1).getTherapist();

			if (therapist != null)
				if (!therapists.contains(therapist))
					therapists.add(therapist);
		}

		if (therapists.size() > 0)
			Collections.sort(therapists,
			new OrderByToStringIgnoreCase());

		_therapist = new JComboBox(therapists.toArray());

		List languages = new ArrayList();

		languages.addAll(_session.getPreferredLanguages());

		_language = new JComboBox(languages.toArray());
		_englishWell = new JCheckBox("Yes");
		// Checking the box disables and clears both language fields. Unchecking it selects index
		// 0, which runs the language listener and needs a non-empty language list, since
		// setSelectedIndex(0) on an empty combo throws. The lines after it then clear and disable
		// the other-language text whatever index 0 is.
		_englishWell.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (_englishWell.isSelected()) {
					_language.setEnabled(false);
					_language.setSelectedIndex(-1);
					_otherLang.setEnabled(false);
					_otherLang.setText("");
				} else {
					_language.setEnabled(_rw);
					_language.setSelectedIndex(0);
					_otherLang.setText("");
					_otherLang.setEnabled(false);

				}
			}
		});

		// only languages 2 and 9 take a free-text language name
		_language.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// JComboBox fires this listener on every setSelectedItem or setSelectedIndex call,
				// including the calls made from setData, and not only on user clicks.
				PreferredLanguages lang = (PreferredLanguages)_language.getSelectedItem();

				if (lang != null) {
					if  (lang.getId() == 2 || lang.getId() == 9) {
						_otherLang.setEnabled(_rw);
						_otherLang.setText(_originalOtherLanguage);
					} else
					{
						_otherLang.setText("");
						_otherLang.setEnabled(false);
					}
				} else {
					_otherLang.setText("");
					_otherLang.setEnabled(false);
				}
			}
		});

		List maritalStatuses = new ArrayList();
		maritalStatuses.addAll(_session.getMaritalStatuses());
		_marital = new JComboBox(maritalStatuses.toArray());

		List militaryStatuses = new ArrayList();
		militaryStatuses.addAll(_session.getMilitaryStatuses());
		_militaryStatus = new JComboBox(militaryStatuses.toArray());

		// The four screening combos share one list of results, but each one gets its own model
		// built from its own array.
		List screenResults = new ArrayList();		
		screenResults.addAll(_session.getScreenResults());		
		_mhScreen = new JComboBox(screenResults.toArray());
		_saScreen = new JComboBox(screenResults.toArray());
		_tScreen = new JComboBox(screenResults.toArray());
		_gamScreen = new JComboBox(screenResults.toArray());
		_mhYears = new JComboBox(Basic1.MHYears.values());
		_guardian = new JComboBox(Basic1.Guardian.values());
		// The count spinners run from 0 to 99 and the grade spinner from 0 to 25. All start at 0,
		// and 0 is what isEmpty treats as unset.
		_admits = new JSpinner(new SpinnerNumberModel(0, 0, 99, 1));
		_erAdmits = new JSpinner(new SpinnerNumberModel(0, 0, 99, 1));
		_suspensions = new JSpinner(new SpinnerNumberModel(0, 0, 99, 1));
		_runaways = new JSpinner(new SpinnerNumberModel(0, 0, 99, 1));
		_highestGrade = new JSpinner(new SpinnerNumberModel(0, 0, 25, 1));

		_otherLang = UIUtils.createTextField(10);
		_emergName = UIUtils.createTextField(10);
		_emergNumber = UIUtils.createTextField(10);
		_guardianName = UIUtils.createTextField(10);
		_guardianRel = UIUtils.createTextField(10);
		_fields.add(_otherLang);
		
		List referralTypes = new ArrayList();
		referralTypes.addAll(_session.getReferralTypes());
		Collections.sort(referralTypes,	new OrderByToStringIgnoreCase());		
		// The secondary combo is built from the full sorted list before anything is removed. The
		// removals below then act only on the list used for the primary combo.
		_cdcSecondary = new JComboBox(referralTypes.toArray());
		// the Health Home referral types are offered as secondary referrals only
		referralTypes.remove(new ReferralType(43,"60","Health Home Opt In-LOW"));
		referralTypes.remove(new ReferralType(44,"61","Health Home Opt In-HIGH"));
		referralTypes.remove(new ReferralType(45,"62","Health Home Opt Out"));
		_cdcPrimary = new JComboBox(referralTypes.toArray());
		_cdcPrimaryNumber = UIUtils.createTextField(10);
		_cdcSecondaryNumber = UIUtils.createTextField(10);

		// The referral combos are not editable, so setSelectedItem can only choose an entry
		// already in their lists.
		_cdcPrimary.setEditable(false);
		_cdcSecondary.setEditable(false);

		setLayout(new GridBagLayout());
		JPanel content = new JPanel(new GridBagLayout());

		JPanel racesPanel = new JPanel(new GridBagLayout());

		for (int i = 0; i < Basic1.RACE_LABELS.length; i++)
			racesPanel.add(_races[i], new GBC(i, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));

		JPanel flagsPanel = new JPanel(new GridBagLayout());

		for (int i = 0; i < Basic1.FLAG_LABELS.length; i++)
			flagsPanel.add(_flags[i], new GBC(i, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));

		JPanel cdcPanel = new JPanel(new GridBagLayout());
		cdcPanel.add(_CDC = new JCheckBox("CDC"), new GBC(0,0,1,1,0.0,0.0, GBC.WEST, GBC.NONE));
		cdcPanel.add(_alertOtherDesc, new GBC(1,0,1,1,1.0,0.0, GBC.WEST, GBC.HORIZONTAL));
		
		
		JPanel alertsPanel = new JPanel(new GridBagLayout());
		alertsPanel.setBorder(new TitledBorder("Alerts"));
		int x = 0;
		int y = 0;
		
		// four alerts per row; the CDC panel follows the last alert
		for (int i = 0; i < Basic1.ALERTS_LABELS.length; i++) {
			// The column is the index minus four per finished row. For example, with 6 alerts, i =
			// 0..3 fill row 0, y becomes 1 after i = 3, and i = 4 and 5 land at columns 0 and 1 of
			// row 1.
			x = i - y*4;
			alertsPanel.add(_alerts[i], new GBC(x, y, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
			if ((i+1)%4 == 0) y++;
			}
		
		// The CDC panel is placed one column after the last alert, on the current y. In the
		// 6-alert example that is column 2 of row 1. With 8 alerts, y has already moved to 2 after
		// i = 7, so the panel sits at column 4 of row 2.
		alertsPanel.add(cdcPanel, new GBC(x+1, y, 2, 1, 1.0, 0.0, GBC.WEST, GBC.NONE));
				
		// Toggling CDC re-runs setCDCEditable. Unchecking it erases the alert description text at
		// once.
		_CDC.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				setCDCEditable();
			}
		});

		JPanel cdcReferralsPanel = new JPanel(new GridBagLayout());
		cdcReferralsPanel.setBorder(new TitledBorder("CDC Referrals"));
		cdcReferralsPanel.add(new JLabel("*PRIMARY"), new GBC(0, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		cdcReferralsPanel.add(_cdcPrimary, new GBC(1, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		cdcReferralsPanel.add(new JLabel("Agency NPI"), new GBC(2, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		cdcReferralsPanel.add(_cdcPrimaryNumber, new GBC(3, 0, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		cdcReferralsPanel.add(new JLabel("*SECONDARY"), new GBC(0, 1, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		cdcReferralsPanel.add(_cdcSecondary, new GBC(1, 1, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		cdcReferralsPanel.add(new JLabel("Agency NPI"), new GBC(2, 1, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		cdcReferralsPanel.add(_cdcSecondaryNumber, new GBC(3, 1, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		
		JPanel caseNumberPanel = new JPanel(new GridBagLayout());
		caseNumberPanel.add(new JLabel("Family ID, DOC # or DHS Case Number "), new GBC(0, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		caseNumberPanel.add(_caseNumber, new GBC(1, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

		JPanel screeningPanel = new JPanel(new GridBagLayout());
		screeningPanel.setBorder(new TitledBorder("Screening"));
		screeningPanel.add(new JLabel("*MENTAL HEALTH"), new GBC(0, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		screeningPanel.add(_mhScreen, new GBC(1, 0, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		screeningPanel.add(new JLabel("*SUBSTANCE"), new GBC(2, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		screeningPanel.add(_saScreen, new GBC(3, 0, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		screeningPanel.add(new JLabel("*TRAUMA"), new GBC(4, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		screeningPanel.add(_tScreen, new GBC(5, 0, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		screeningPanel.add(new JLabel("Gambling"), new GBC(6, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		screeningPanel.add(_gamScreen, new GBC(7, 0, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

		JPanel basicPanel = new JPanel(new GridBagLayout());
		basicPanel.setBorder(new TitledBorder("Basic Information"));
		basicPanel.add(new JLabel("Emergency Contact"), new GBC(0, 0, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		basicPanel.add(_emergName, new GBC(1, 0, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		basicPanel.add(new JLabel("Emergency Number"), new GBC(2, 0, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		basicPanel.add(_emergNumber, new GBC(3, 0, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		basicPanel.add(new JLabel("Highest Grade"), new GBC(4, 0, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		basicPanel.add(_highestGrade, new GBC(5, 0, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

		basicPanel.add(new JLabel("Guardian Type"), new GBC(0, 1, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		basicPanel.add(_guardian, new GBC(1, 1, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		basicPanel.add(new JLabel("Guardian Name"), new GBC(2, 1, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		basicPanel.add(_guardianName, new GBC(3, 1, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		basicPanel.add(new JLabel("Guardian Relation"), new GBC(4, 1, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		basicPanel.add(_guardianRel, new GBC(5, 1, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

		basicPanel.add(new JLabel("Marital Status"), new GBC(0, 2, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		basicPanel.add(_marital, new GBC(1, 2, 1, 1, 1.0, 0.0, GBC.WEST,GBC.HORIZONTAL));
		basicPanel.add(new JLabel("TX Years"), new GBC(2, 2, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		basicPanel.add(_mhYears, new GBC(3, 2, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		basicPanel.add(new JLabel("Military Status"), new GBC(4, 2, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		basicPanel.add(_militaryStatus, new GBC(5, 2, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

		basicPanel.add(new JLabel("Speaks English Well"), new GBC(0, 3, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		basicPanel.add(_englishWell, new GBC(1, 3, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		basicPanel.add(new JLabel("Preferred Lang"), new GBC(2, 3, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		basicPanel.add(_language, new GBC(3, 3, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		basicPanel.add(new JLabel("Specify Lang"), new GBC(4, 3, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		basicPanel.add(_otherLang, new GBC(5, 3, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		

		basicPanel.add(new JLabel("Admissions"), new GBC(0, 4, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		basicPanel.add(_admits, new GBC(1, 4, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		basicPanel.add(new JLabel("ER Admissions"), new GBC(2, 4, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		basicPanel.add(_erAdmits, new GBC(3, 4, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		
		
		
		basicPanel.add(new JLabel("Lead Therapist"), new GBC(4, 4, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		basicPanel.add(_therapist, new GBC(5, 4, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		
		
		basicPanel.add(new JLabel("Youth Suspensions"), new GBC(0, 5, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		basicPanel.add(_suspensions, new GBC(1, 5, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		basicPanel.add(new JLabel("Youth Runaways"), new GBC(2, 5, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		basicPanel.add(_runaways, new GBC(3, 5, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
				

		basicPanel.add(new JLabel("*SERVICE FOCUS"), new GBC(4, 5, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		basicPanel.add(_serviceFocus, new GBC(5, 5, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		
		basicPanel.add(new JLabel("*RACE"), new GBC(0, 6, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		basicPanel.add(racesPanel, new GBC(1, 6, 5, 1, 1.0, 0.0, GBC.WEST, 11));
		basicPanel.add(new JLabel("Misc"), new GBC(0, 7, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		basicPanel.add(flagsPanel, new GBC(1, 7, 5, 1, 1.0, 0.0, GBC.WEST, 11));
		basicPanel.add(screeningPanel, new GBC(0, 8, 6, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		basicPanel.add(alertsPanel, new GBC(0, 9, 6, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		
		basicPanel.add(cdcReferralsPanel, new GBC(0, 10, 6, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		basicPanel.add(caseNumberPanel, new GBC(0, 11, 6, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		content.add(basicPanel, new GBC(0, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.BOTH));
		add(new JScrollPane(content), new GBC(0, 0, 1, 1, 1.0, 1.0, GBC.WEST, GBC.BOTH));

		// Plain fields follow rw alone. The alert, screening, case-number and CDC referral widgets
		// follow rw && _bh, and the CDC checkbox itself is enabled in setCDCEditable.
		for (int i = 0; i < Basic1.RACE_LABELS.length; i++)
			_races[i].setEnabled(rw);

		for (int i = 0; i < Basic1.FLAG_LABELS.length; i++)
			_flags[i].setEnabled(rw);

		_highestGrade.setEnabled(rw);
		_militaryStatus.setEnabled(rw);
		_mhYears.setEnabled(rw);
		_therapist.setEnabled(rw);
		_admits.setEnabled(rw);
		_erAdmits.setEnabled(rw);
		_suspensions.setEnabled(rw);
		_runaways.setEnabled(rw);
		_guardian.setEnabled(rw);
		_marital.setEnabled(rw);
		_englishWell.setEnabled(rw);
		_language.setEnabled(rw);
		_otherLang.setEditable(rw);
		_alertOtherDesc.setEditable(rw);
		_emergName.setEditable(rw);
		_emergNumber.setEditable(rw);
		_guardianName.setEditable(rw);
		_guardianRel.setEditable(rw);
		_serviceFocus.setEnabled(rw);
		for (int i = 0; i < Basic1.ALERTS_LABELS.length; i++)
			_alerts[i].setEnabled((rw && _bh));

		_mhScreen.setEnabled((rw && _bh));
		_saScreen.setEnabled((rw && _bh));
		_tScreen.setEnabled((rw && _bh));
		_gamScreen.setEnabled((rw && _bh));
		_caseNumber.setEditable((rw && _bh));
		_cdcPrimary.setEnabled((rw && _bh));
		_cdcSecondary.setEnabled((rw && _bh));
		_cdcPrimaryNumber.setEditable((rw && _bh));
		_cdcSecondaryNumber.setEditable((rw && _bh));
		// Loads the newest record, or blank defaults when the list is empty, and discards any
		// pending record.
		revert();

		// setData chose the English checkbox state without firing its listener, so the same
		// enable-and-clear rules are applied by hand here. The other-language text survives only
		// when the selected language has id 2 or 9.
		if (!_englishWell.isSelected()) {
			_language.setEnabled(rw);
			
			PreferredLanguages lang = (PreferredLanguages)_language.getSelectedItem();
			if ((lang != null) && (lang.getId() == 2 || lang.getId() == 9)) {
				_otherLang.setEnabled(rw);
			} else {
			_otherLang.setEnabled(false);
			_otherLang.setText("");
			}
		} else {
			_language.setEnabled(false);
			_otherLang.setEnabled(false);
			_language.setSelectedIndex(-1);
			_otherLang.setText("");
		}

	}

	/**
	 * Returns null only when no text fields were registered. init always adds two, so after
	 * construction this returns the list.
	 */
	public List<JTextComponent> getFields() {
		if (_fields.size() == 0) return null;
		return _fields;
		}
	
	/**
	 * The CDC box is enabled only when rw && _bh. Its checked state decides whether the alert
	 * description can be edited, and unchecking clears that text. setData calls this after every
	 * load.
	 */
	public void setCDCEditable() {
		_CDC.setEnabled(_rw && _bh);
		if (_CDC.isSelected()) {
			_CDC.setSelected(true);
			_alertOtherDesc.setEditable(_rw);
		} else {
			_CDC.setSelected(false);
			_alertOtherDesc.setEditable(false);
			_alertOtherDesc.setText("");
		}
	}
	
	/**
	 * Returns false when no record is pending, which is the case before checkValues and after
	 * revert or apply. With an empty list, any pending record counts as a change. Otherwise it
	 * counts as a change unless Basic1.equals matches the newest record.
	 */
	public boolean hasChanges() throws Exception {

		Basic1 b = null;
		if (_updatedBasic1 == null) return false;

		if (_list.size() > 0)
			b = _list.get(_list.size() - 1);

		return (b != null && b.equals(_updatedBasic1)) ? false : true;

	}

	public void revert() {

		// Falls back to the blank defaults in setData(null) when the chart has no records yet.
		if (_list.size() > 0) setData(_list.get(_list.size() - 1));
		else setData(null);

		_updatedBasic1 = null;

	}

	public void apply() throws Exception {

		// Appends only a pending record that differs from the newest one, and then clears it.
		// Without an earlier checkValues call this does nothing.
		if (hasChanges()) _list.add(_updatedBasic1);
		_updatedBasic1 = null;

	}
	
	/**
	 * Returns null when nothing needs saving, that is, when there is no list or the screen is
	 * blank. Otherwise it returns an error message or the result of validate. An exception thrown
	 * while reading the screen becomes its message. _updatedBasic1 is set only when a record is
	 * actually read, and a blank screen clears it.
	 */
	public Object checkValues(boolean checkStatus){
		
		try {
			if (_list == null || isEmpty()) {
				_updatedBasic1 = null;
				return null;
			}
			_updatedBasic1 = readScreen();
		}
		catch (Exception e) {
			return e.getMessage();
		}
		
		boolean allowMissingDiagnosis = false;
		
		// A missing diagnosis is allowed when the patient has either the OKDMH or the OKMEDICAID
		// bill type as of today.
		if (_session.hasBillType(_patient, new LocalDate(), Payor.BillType.OKDMH) || 
				_session.hasBillType(_patient, new LocalDate(), Payor.BillType.OKMEDICAID))
				allowMissingDiagnosis = true;
		
		// readScreen never returns null, so _updatedBasic1 is set whenever this line is reached.
		return _updatedBasic1.validate(checkStatus, allowMissingDiagnosis, _bh, _patient);		
	}

	/**
	 * A full check always passes. Otherwise the screen is read and validated: no message means
	 * passing, and a message asks the user, with a yes answer letting the caller discard the
	 * changes. As a side effect, checkValues updates _updatedBasic1.
	 */
	public boolean clobberCheck(boolean full) {
		
		System.out.println("in Basic1Editor clobber check!! what invoked me??");

		if (full)
			return true;

		Object rval = checkValues(false);

		if (rval == null)
			return true;

		return (JOptionPane.showConfirmDialog(this, "Error: " +rval.toString() + "\n" +
		"Discard changes?", "Unable to Save", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION);
		
	}



	
	/**
	 * Reports true only when every widget holds its unset value: no box checked, all counts 0, no
	 * combo selection, empty text and English checked. Some tests return false at once while
	 * others clear the flag, and the result is the same either way. Defaults that setData(null)
	 * places, such as gambling index 2, a therapist or a service focus, make this return false.
	 */
	private boolean isEmpty() throws Exception {

		boolean empty = true;
		for (int i = 0; i < Basic1.RACE_LABELS.length; i++)
			if (_races[i].isSelected()) empty = false;

		for (int i = 0; i < Basic1.FLAG_LABELS.length; i++)
			if (_flags[i].isSelected()) empty = false;

		for (int i = 0; i < Basic1.ALERTS_LABELS.length; i++)
			if (_alerts[i].isSelected()) empty = false;

		if ( ((Number)_admits.getValue()).intValue() != 0)  empty=false;
		if ( ((Number)_erAdmits.getValue()).intValue() != 0)  empty=false;
		if ( ((Number)_suspensions.getValue()).intValue() != 0)  empty=false;
		if ( ((Number)_runaways.getValue()).intValue() != 0)  empty=false;
		if ( ((Number)_highestGrade.getValue()).intValue() != 0)  empty=false;

		if (_militaryStatus.getSelectedIndex() != -1) return false;
		if (_serviceFocus.getSelectedItem() != null) empty=false;
		if (_mhScreen.getSelectedIndex() != -1) return false;
		if (_saScreen.getSelectedIndex() != -1) return false;
		if (_tScreen.getSelectedIndex() != -1) return false;
		if (_gamScreen.getSelectedIndex() != -1) return false;
		
		if (_otherLang.getText().length() > 0) empty=false;
		if (_alertOtherDesc.getText().length() > 0) return false;
		if (_emergName.getText().length() > 0) empty=false;
		if (_emergNumber.getText().length() > 0) empty=false;
		if (_guardianName.getText().length() > 0) empty=false;
		if (_guardianRel.getText().length() > 0) empty=false;
		if (_caseNumber.getText().length() > 0) empty=false;
		
		if (_marital.getSelectedItem() != null) empty = false;
		if (_mhYears.getSelectedItem() != null) empty = false;
		if (_therapist.getSelectedItem() != null) empty = false;
		if (_guardian.getSelectedItem() != null) empty = false;
		// An unchecked English box counts as an entry. The blank default sets it checked so that a
		// fresh screen can still test empty.
		if (!_englishWell.isSelected()) empty = false;
		if (_language.getSelectedItem() != null) empty = false;
		if (_cdcPrimary.getSelectedItem() != null) empty = false;
		if (_cdcSecondary.getSelectedItem() != null) empty = false;
		if (_cdcPrimaryNumber.getText().length() > 0) empty = false;
		if (_cdcSecondaryNumber.getText().length() > 0) empty = false;
		
		return empty;

	}

	public void changeClient() {

	}

	public void runReport(ReportStruct.ReportType type, Query query) {

	}

	public JComponent getComponent() {

		return this;

	}

	public boolean isEditable() {

		return _rw;

	}

	/**
	 * With a record, copies every field into its widget; with null, writes blank defaults.
	 * JComboBox.setSelectedItem leaves the selection unchanged when the value is not in a
	 * non-editable combo's list, so a record value that is missing from the combo keeps the
	 * previous choice.
	 */
	private void setData(Basic1 basic1) {

		if (basic1 != null) {

			for (int i = 0; i < Basic1.RACE_LABELS.length; i++)
				_races[i].setSelected(basic1.getRace(i));

			for (int i = 0; i < Basic1.FLAG_LABELS.length; i++)
				_flags[i].setSelected(basic1.getFlag(i));

			for (int i = 0; i < Basic1.ALERTS_LABELS.length; i++)			
				_alerts[i].setSelected(basic1.getAlerts(i));
			
			_cdcPrimary.setSelectedItem(basic1.getCDCPrimary());
			_cdcSecondary.setSelectedItem(basic1.getCDCSecondary());
			_admits.setValue(basic1.getAdmits());
			_erAdmits.setValue(basic1.getERAdmits());
			_suspensions.setValue(basic1.getSuspensions());
			_runaways.setValue(basic1.getRunaways());
			_highestGrade.setValue(basic1.getHighestGrade());
			_militaryStatus.setSelectedItem(basic1.getMilitaryStatus());
			
			// setSelected does not fire this checkbox's action listener, so the language fields
			// are not adjusted here. init does that after revert.
			_englishWell.setSelected(basic1.speaksEnglishWell());
			// Clearing first means a null language leaves nothing selected. Selecting the language
			// fires its listener, which fills the other-language field from the previous
			// _originalOtherLanguage.
			_language.setSelectedIndex(-1);
			if (basic1.getLanguage() != null)
				_language.setSelectedItem(basic1.getLanguage());
			// Setting the stored value and the text after the selection overrides whatever the
			// language listener just wrote.
			_originalOtherLanguage = basic1.getOtherLang();
			_otherLang.setText(basic1.getOtherLang());
			_alertOtherDesc.setText(basic1.getAlert());
			_CDC.setSelected(!_alertOtherDesc.getText().isEmpty());
			_serviceFocus.setSelectedItem(basic1.getServiceFocus());
			
			_emergName.setText(basic1.getEmergName());
			_emergNumber.setText(basic1.getEmergNumber());
			_guardianName.setText(basic1.getGuardianName());
			_guardianRel.setText(basic1.getGuardianRel());
			_caseNumber.setText(basic1.getCaseNumber());
			_marital.setSelectedItem(basic1.getMarital());
			_mhYears.setSelectedItem(basic1.getMHYears());
			_therapist.setSelectedItem(basic1.getTherapist());
			_guardian.setSelectedItem(basic1.getGuardian());
			_cdcPrimaryNumber.setText(basic1.getCDCPrimaryNumber());
			_cdcSecondaryNumber.setText(basic1.getCDCSecondaryNumber());
			_mhScreen.setSelectedItem(basic1.getMentalHealthScreenResult());
			_saScreen.setSelectedItem(basic1.getSubstanceAbuseScreenResult());
			_tScreen.setSelectedItem(basic1.getTraumaScreenResult());
			_gamScreen.setSelectedItem(basic1.getGamblingScreenResult());

		} else {

			for (int i = 0; i < Basic1.RACE_LABELS.length; i++)
				_races[i].setSelected(false);

			for (int i = 0; i < Basic1.FLAG_LABELS.length; i++)
				_flags[i].setSelected(false);

			for (int i = 0; i < Basic1.ALERTS_LABELS.length; i++)
				_alerts[i].setSelected(false);
			
			_cdcPrimary.setSelectedIndex(-1);
			_cdcSecondary.setSelectedIndex(-1);
			_mhScreen.setSelectedIndex(-1);
			_saScreen.setSelectedIndex(-1);
			_tScreen.setSelectedIndex(-1);
			// Unlike the other screens, gambling defaults to the entry at index 2, which needs at
			// least three screen results.
			_gamScreen.setSelectedIndex(2);
			_cdcPrimaryNumber.setText("");
			_cdcSecondaryNumber.setText("");
			_admits.setValue(0);
			_erAdmits.setValue(0);
			_suspensions.setValue(0);
			_runaways.setValue(0);
			_highestGrade.setValue(0);
			_militaryStatus.setSelectedIndex(-1);
			_otherLang.setText("");
			_alertOtherDesc.setText("");
			_CDC.setSelected(false);
			_emergName.setText("");
			_emergNumber.setText("");
			_guardianName.setText("");
			_guardianRel.setText("");
			_caseNumber.setText("");
			_marital.setSelectedIndex(-1);
			_mhYears.setSelectedIndex(-1);
			_guardian.setSelectedIndex(-1);
			_language.setSelectedIndex(-1);
			_englishWell.setSelected(true);
			// Preselects the patient's QA therapist. This works only if that therapist is in the
			// combo's list, per the setSelectedItem rule above.
			_therapist.setSelectedItem(_patient.getTherapistQA());
			

			// For _bh the service focus starts empty. Otherwise it starts at the session's focus
			// with id 6.
			if (_bh)
				_serviceFocus.setSelectedIndex(-1);
			else
				_serviceFocus.setSelectedItem(_session.getServiceFocus(6));
			
		}
		
		setCDCEditable();
		
		

	}

	/**
	 * Reads every widget into a new Basic1 dated today. Casts assume each combo holds its lookup
	 * type. Any exception, including one from the Basic1 constructor, reaches checkValues as a
	 * message. Warning dialogs may appear on every call.
	 */
	private Basic1 readScreen() throws Exception {

		VBitSet flags = new VBitSet(_flags);
		VBitSet races = new VBitSet(_races);
		VBitSet alerts = new VBitSet(_alerts);

		ReferralType cdcPrimary = (ReferralType)_cdcPrimary.getSelectedItem();
		ReferralType cdcSecondary = (ReferralType)_cdcSecondary.getSelectedItem();
		Number admits = (Number)_admits.getValue();
		Number erAdmits = (Number)_erAdmits.getValue();
		Number suspensions = (Number)_suspensions.getValue();
		Number runaways = (Number)_runaways.getValue();
		Number highestGrade = (Number)_highestGrade.getValue(); 
		MaritalStatus marital = (MaritalStatus)_marital.getSelectedItem();
		Basic1.MHYears mhYears = (Basic1.MHYears)_mhYears.getSelectedItem();
		Therapist therapist = (Therapist)_therapist.getSelectedItem();
		Basic1.Guardian guardian = (Basic1.Guardian)_guardian.getSelectedItem();
		String cdcPrimaryNumber = _cdcPrimaryNumber.getText();
		String cdcSecondaryNumber = _cdcSecondaryNumber.getText();
		PreferredLanguages lang = (PreferredLanguages)_language.getSelectedItem();
		MilitaryStatus military = (MilitaryStatus)_militaryStatus.getSelectedItem();
		ServiceFocus serviceFocus = (ServiceFocus)_serviceFocus.getSelectedItem();		
		ScreenResult mhScreen = (ScreenResult)_mhScreen.getSelectedItem();
		ScreenResult saScreen = (ScreenResult)_saScreen.getSelectedItem();
		ScreenResult tScreen = (ScreenResult)_tScreen.getSelectedItem();
		ScreenResult gamScreen = (ScreenResult)_gamScreen.getSelectedItem();

		LocalDate today = new LocalDate();
		LocalDate discharged = _patient.getDischarged();
		// Compares today with the discharge date. For example, primary id 21 chosen before
		// discharge gets the first warning, and id 18 or 6 on or after discharge gets the second.
		// Both are warnings only, and the record is still built.
		if (cdcPrimary != null && cdcPrimary.getId() == 21 && today.isBefore(discharged))
			MsgDlg.showWarning(this,"NOTE: The primary referral you have selected applies only to discharge\n"+
					"transactions.  If this client isn't being discharged, the CDC will not upload.");		
		if (cdcPrimary != null && (cdcPrimary.getId() == 18 || cdcPrimary.getId() == 6) && (today.isEqual(discharged) || today.isAfter(discharged)))
			MsgDlg.showWarning(this,"NOTE: The primary referral you have selected cannot be used with discharge\n"+
					"transactions.  If this client is being discharged, the CDC will not upload.");
		
		// warn only the first time this primary referral is chosen for the chart
		if (cdcPrimary != null && cdcPrimary.getId() == 39)
		{
			// The warning is skipped if any record already in _list has primary id 39, so only the
			// first selection for the chart shows it. The check is repeated each time the screen
			// is read while no stored record has it.
			boolean warning = false;
			for (Basic1 b1 : _list)
			  if (b1.getCDCPrimary() != null && b1.getCDCPrimary().getId() == 39)
				  warning = true;
			if (!warning) MsgDlg.showWarning(this,
					"NOTE: You have selected a primary referral of TANF/child welfare.  You should now\n" +						
					"save your work, click the Draft button on the treatment plans tab, and select\n" +
					"a primary presenting problem on the BasicCDC tab (required for TANF/child welfare).\n\n" +
					"Then, if the request is in Submitted status, you should uncomplete it, recomplete it,\n" +
					"and then resubmit it to force Milan to pick up this latest change.\n\n" +
					"If the primary presenting problem's default value (\"NONE - Other\") is the one you\n" +
					"want, fill in something else on the BasicCDC tab (like Level of Care) to force a save.");
		}
			
		// maxTPS comes from the session for the chosen therapist and stays 0 when no therapist is
		// selected.
		int maxTPS = 0;
		if (therapist != null)
			maxTPS = _session.getMaxTPS(therapist);

		return
					new Basic1(
							_englishWell.isSelected(),
							lang,
							new LocalDate(),
							_alertOtherDesc.getText(),
							_otherLang.getText(),
							_guardianName.getText(),
							_guardianRel.getText(),
							_caseNumber.getText(),
							_emergName.getText(),
							_emergNumber.getText(),
							therapist,
							marital,
							races,
							flags,
							alerts,
							highestGrade.intValue(),
							mhYears,
							guardian,
							serviceFocus,
							admits.intValue(),
							erAdmits.intValue(),
							suspensions.intValue(),
							runaways.intValue(),
							maxTPS,
							cdcPrimary,						
							cdcPrimaryNumber,
							cdcSecondary,
							cdcSecondaryNumber,
							military,
							mhScreen,
							saScreen,
							tScreen,
							gamScreen);

	}

}
