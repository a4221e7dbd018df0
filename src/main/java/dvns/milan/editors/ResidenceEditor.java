package dvns.milan.editors;

import dvns.data.Query;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.milan.data.Address;
import dvns.milan.data.Chart;
import dvns.milan.data.County;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Residence;
import dvns.milan.data.Session;
import dvns.milan.data.State;
import dvns.milan.data.lookups.CurrentResidence;
import dvns.milan.data.lookups.IncarcerationStatus;
import dvns.milan.data.lookups.LegalStatus;
import dvns.milan.data.lookups.LivingSituation;
import dvns.milan.data.lookups.Placement;
import dvns.util.GBC;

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

/**
 * Editor for a patient's residence records. The records form a history list in which the last
 * entry is the current one; saving appends a new Residence rather than changing one. The primary
 * address on the form is one of the patient's addresses: a new or changed address is added to the
 * session's address list for the patient, which Chart.send sends before the residences, so the
 * residence goes out with the address's new id. The form is the same for BH and other plans.
 */
public class ResidenceEditor extends JPanel implements Editor {

	/**
	 * The order fixes the custody setters used in readScreen and the getters used in setData.
	 */
	private static final String[] CUSTODY_LABELS = {"DHS", "OJA", "IH", "DOC"};

	private Session _session;
	private int _patientId;
	private boolean _rw;
	private List<Residence> _list;
	private Residence _emptyResidence;
	private Residence _updatedResidence;

	private AddressPanel _address;
	private JComboBox _countyOfResidence;
	private JComboBox _stateOfResidence;
	private JTextField _zipOfResidence;
	private JComboBox _currRes;
	private JComboBox _livingSituation;
	private JCheckBox _chronHomeless;
	private JComboBox _incarcStatus;
	private JComboBox _legalStatus;
	private JComboBox _countyOfCommitment;
	private JComboBox _placement;
	private JSpinner _groupHomeLevel;
	private JCheckBox _systemsOfCare;
	private JCheckBox _ICFMR;
	private DateTimeEditor _ICFMRAdmitDate;
	private JCheckBox _TFC;
	private JCheckBox _multiFoster;
	private JSpinner _fosterPlacements;
	private DateTimeEditor _fosterAdmitDate;
	private JCheckBox[] _custody;
	private JTextField[] _worker;
	private JTextField[] _workerPh;
	private JTextField[] _workerAddr;

	/**
	 * Shows the residence stored with a prior authorization, read-only. The record (if any) is
	 * wrapped in a private one-element list, so apply never reaches the chart.
	 */
	public ResidenceEditor(Session session, Chart chart, boolean isBhTxPlan, Residence residence) {
		_list = new ArrayList<Residence>(1);
		if (residence != null) _list.add(residence);
		init(session, chart, false);
	}

	/**
	 * Works on the chart's own residence list, so apply appends straight into the chart's history.
	 */
	public ResidenceEditor(ChartPanel panel, Session session, Chart chart, boolean isBhTxPlan, boolean rw) {
		_list = chart.getResidences();
		init(session, chart, rw);
	}

	private void init(Session session, Chart chart, boolean rw) {
		_session = session;
		_patientId = chart.getPatient().getId();
		// Edit mode needs both the caller's request and the session's CHARTEDIT permission.
		_rw = rw && session.hasPerm(Session.Perm.CHARTEDIT);

		_address = new AddressPanel(session.getStates());
		_address.setBorder(new TitledBorder("Primary Address"));

		List<County> counties = new ArrayList<County>(session.getCounties());
		Collections.sort(counties);
		_countyOfResidence = new JComboBox(counties.toArray());
		_countyOfCommitment = new JComboBox(counties.toArray());
		_stateOfResidence = new JComboBox(session.getStates().toArray());
		_zipOfResidence = UIUtils.createTextField(10);
		_currRes = new JComboBox(session.getCurrentResidences().toArray());
		_livingSituation = new JComboBox(session.getLivingSituations().toArray());
		_chronHomeless = new JCheckBox("Chronic Homelessness");
		_incarcStatus = new JComboBox(session.getIncarcerationStatuses().toArray());
		_legalStatus = new JComboBox(session.getLegalStatuses().toArray());
		_placement = new JComboBox(session.getPlacements().toArray());
		_groupHomeLevel = new JSpinner(new SpinnerNumberModel(0, 0, 9, 1));
		_systemsOfCare = new JCheckBox("Systems of Care");
		_ICFMR = new JCheckBox("ICF/MR");
		_ICFMRAdmitDate = new DateTimeEditor(false, "ICF/MR Admit Date");
		_TFC = new JCheckBox("Therapeutic Foster Care");
		_multiFoster = new JCheckBox("Multiple Placements");
		_fosterPlacements = new JSpinner(new SpinnerNumberModel(0, 0, 99, 1));
		_fosterAdmitDate = new DateTimeEditor(false, "Foster Care Placement Date");

		setLayout(new GridBagLayout());
		JPanel content = new JPanel(new GridBagLayout());

		JPanel residencePanel = new JPanel(new GridBagLayout());
		residencePanel.setBorder(new TitledBorder("Residence"));
		addPair(residencePanel, 0, 0, "County of Residence", _countyOfResidence);
		addPair(residencePanel, 2, 0, "State of Residence", _stateOfResidence);
		addPair(residencePanel, 4, 0, "Zip of Residence", _zipOfResidence);
		addPair(residencePanel, 0, 1, "Current Residence", _currRes);
		addPair(residencePanel, 2, 1, "Living Situation", _livingSituation);
		residencePanel.add(_chronHomeless, new GBC(4, 1, 2, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		addPair(residencePanel, 0, 2, "Incarcerated", _incarcStatus);
		addPair(residencePanel, 2, 2, "Legal Status", _legalStatus);
		addPair(residencePanel, 4, 2, "County of Commitment", _countyOfCommitment);
		addPair(residencePanel, 0, 3, "Child Placement", _placement);
		addPair(residencePanel, 2, 3, "Group Home Level", _groupHomeLevel);
		residencePanel.add(_systemsOfCare, new GBC(4, 3, 2, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));

		JPanel carePanel = new JPanel(new GridBagLayout());
		carePanel.setBorder(new TitledBorder("ICF/MR and Foster Care"));
		carePanel.add(_ICFMR, new GBC(0, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		addPair(carePanel, 1, 0, "Admit Date", _ICFMRAdmitDate);
		carePanel.add(_TFC, new GBC(0, 1, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		addPair(carePanel, 1, 1, "Placement Date", _fosterAdmitDate);
		carePanel.add(_multiFoster, new GBC(3, 1, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		addPair(carePanel, 4, 1, "Number of Placements", _fosterPlacements);

		JPanel custodyPanel = new JPanel(new GridBagLayout());
		custodyPanel.setBorder(new TitledBorder("Custody"));
		custodyPanel.add(new JLabel("Worker"), new GBC(1, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		custodyPanel.add(new JLabel("Phone"), new GBC(2, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		custodyPanel.add(new JLabel("Address"), new GBC(3, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		_custody = new JCheckBox[CUSTODY_LABELS.length];
		_worker = new JTextField[CUSTODY_LABELS.length];
		_workerPh = new JTextField[CUSTODY_LABELS.length];
		_workerAddr = new JTextField[CUSTODY_LABELS.length];
		for (int i = 0; i < CUSTODY_LABELS.length; i++) {
			_custody[i] = new JCheckBox(CUSTODY_LABELS[i]);
			_worker[i] = UIUtils.createTextField(15);
			_workerPh[i] = UIUtils.createTextField(10);
			_workerAddr[i] = UIUtils.createTextField(20);
			// The worker fields apply only to a checked custody type.
			_custody[i].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setCustodyEditable();
				}
			});
			custodyPanel.add(_custody[i], new GBC(0, i + 1, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
			custodyPanel.add(_worker[i], new GBC(1, i + 1, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
			custodyPanel.add(_workerPh[i], new GBC(2, i + 1, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
			custodyPanel.add(_workerAddr[i], new GBC(3, i + 1, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		}

		content.add(_address, new GBC(0, 0, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		content.add(residencePanel, new GBC(0, 1, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		content.add(carePanel, new GBC(0, 2, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
		content.add(custodyPanel, new GBC(0, 3, 1, 1, 1.0, 1.0, GBC.NORTHWEST, GBC.HORIZONTAL));
		add(new JScrollPane(content), new GBC(0, 0, 1, 1, 1.0, 1.0, GBC.NORTHWEST, GBC.BOTH));

		_address.setEditableEnabled(_rw);
		JComponent[] controls = {_countyOfResidence, _stateOfResidence, _currRes, _livingSituation,
			_chronHomeless, _incarcStatus, _legalStatus, _countyOfCommitment, _placement, _groupHomeLevel,
			_systemsOfCare, _ICFMR, _ICFMRAdmitDate, _TFC, _multiFoster, _fosterPlacements, _fosterAdmitDate};
		for (JComponent control : controls)
			control.setEnabled(_rw);
		_zipOfResidence.setEditable(_rw);
		for (int i = 0; i < CUSTODY_LABELS.length; i++)
			_custody[i].setEnabled(_rw);

		// What a blank form reads as: the baseline for a chart with no residence yet, so an
		// untouched form is neither a change nor an error.
		_emptyResidence = new Residence(null, null, null, "", null, null,
			new Residence.CustodyInfo(), new Residence.FosterInfo(), null, null, null, null,
			false, 0, false, null, "", "", "", "", "", "", "", "", "", "", "", "", null, 0, false);

		revert();
	}

	private static void addPair(JPanel panel, int x, int y, String label, JComponent control) {
		panel.add(new JLabel(label), new GBC(x, y, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
		panel.add(control, new GBC(x + 1, y, 1, 1, 1.0, 0.0, GBC.WEST, GBC.NONE));
	}

	/**
	 * Unchecking a custody type clears its worker fields, which Residence.validateForPA rejects
	 * without that custody.
	 */
	private void setCustodyEditable() {
		for (int i = 0; i < CUSTODY_LABELS.length; i++) {
			boolean on = _custody[i].isSelected();
			if (!on) {
				_worker[i].setText("");
				_workerPh[i].setText("");
				_workerAddr[i].setText("");
			}
			_worker[i].setEditable(_rw && on);
			_workerPh[i].setEditable(_rw && on);
			_workerAddr[i].setEditable(_rw && on);
		}
	}

	/**
	 * The form holds no free text to spell-check.
	 */
	public List<JTextComponent> getFields() {
		return null;
	}

	/**
	 * Nothing read since the last revert or apply is no change. The latest entry, or the blank
	 * form for an empty history, is the baseline.
	 */
	public boolean hasChanges() throws Exception {
		if (_updatedResidence == null) return false;

		Residence current = (_list.size() > 0) ? _list.get(_list.size() - 1) : _emptyResidence;
		return !current.equals(_updatedResidence);
	}

	public void revert() {
		setData((_list.size() > 0) ? _list.get(_list.size() - 1) : null);
		_updatedResidence = null;
	}

	/**
	 * Appends the pending residence. A new address goes into the session's list of the patient's
	 * addresses, so Chart.send sends it (and so gives it an id) before the residence.
	 */
	public void apply() throws Exception {
		if (hasChanges()) {
			Address address = _updatedResidence.getAddress();
			List<Address> addresses = _session.getPatientAddresses(_patientId);
			if (addresses == null) {
				addresses = new ArrayList<Address>();
				_session.setPatientAddresses(_patientId, addresses);
			}
			if (address != null && !addresses.contains(address)) addresses.add(address);
			_list.add(_updatedResidence);
		}
		_updatedResidence = null;
	}

	/**
	 * A read-only editor has nothing to check. Otherwise the screen is read into
	 * _updatedResidence and Residence.validate decides; skip true skips every check. A failure
	 * while reading the screen (a bad date) becomes the returned message.
	 */
	public Object checkValues(boolean skip) {
		if (!_rw) return null;

		try {
			_updatedResidence = readScreen();
		}
		catch (Exception e) {
			return e.getMessage();
		}
		// An untouched first entry is no error.
		if (_list.size() == 0 && _updatedResidence.equals(_emptyResidence)) return null;

		return _updatedResidence.validate(skip);
	}

	public boolean clobberCheck(boolean quiet) {
		if (quiet) return true;

		Object err = checkValues(false);
		if (err == null) return true;

		return JOptionPane.showConfirmDialog(this, "Error: " + err.toString() + "\nDiscard changes?",
				"Unable to Save", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	public void changeClient() {}

	public void runReport(ReportStruct.ReportType type, Query query) {}

	public JComponent getComponent() {
		return this;
	}

	public boolean isEditable() {
		return _rw;
	}

	/**
	 * A null residence clears the form. Custody boxes are set before setCustodyEditable, which
	 * clears the worker fields of unchecked types, and the worker text is set after it.
	 */
	private void setData(Residence residence) {
		if (residence == null) {
			_address.setData(null);
			JComboBox[] combos = {_countyOfResidence, _stateOfResidence, _currRes, _livingSituation,
				_incarcStatus, _legalStatus, _countyOfCommitment, _placement};
			for (JComboBox combo : combos)
				combo.setSelectedIndex(-1);
			_zipOfResidence.setText("");
			_chronHomeless.setSelected(false);
			_systemsOfCare.setSelected(false);
			_groupHomeLevel.setValue(0);
			_ICFMR.setSelected(false);
			_ICFMRAdmitDate.setLocalDate(null);
			_TFC.setSelected(false);
			_multiFoster.setSelected(false);
			_fosterPlacements.setValue(0);
			_fosterAdmitDate.setLocalDate(null);
			for (int i = 0; i < CUSTODY_LABELS.length; i++)
				_custody[i].setSelected(false);
			setCustodyEditable();
			return;
		}

		_address.setData(residence.getAddress());
		_countyOfResidence.setSelectedItem(residence.getCountyOfResidence());
		_stateOfResidence.setSelectedItem(residence.getStateOfResidence());
		_zipOfResidence.setText(residence.getZipOfResidence());
		_currRes.setSelectedItem(residence.getCurrentResidence());
		_livingSituation.setSelectedItem(residence.getLivingSituation());
		_chronHomeless.setSelected(residence.isChronicHomlessness());
		_incarcStatus.setSelectedItem(residence.getIncarcerationStatus());
		_legalStatus.setSelectedItem(residence.getLegalStatus());
		_countyOfCommitment.setSelectedItem(residence.getCountyOfCommitment());
		_placement.setSelectedItem(residence.getRestrictivePlacement());
		_groupHomeLevel.setValue(residence.getGroupHomeLevel());
		_systemsOfCare.setSelected(residence.isSystemsOfCare());
		_ICFMR.setSelected(residence.isICFMR());
		_ICFMRAdmitDate.setLocalDate(residence.getICFMRAdmitDate());
		_TFC.setSelected(residence.getFosterInfo().isTFC());
		_multiFoster.setSelected(residence.getFosterInfo().isMultiFoster());
		_fosterPlacements.setValue(residence.getFosterPlacements());
		_fosterAdmitDate.setLocalDate(residence.getFosterAdmitDate());

		Residence.CustodyInfo custody = residence.getCustodyInfo();
		_custody[0].setSelected(custody.isDHS());
		_custody[1].setSelected(custody.isOJA());
		_custody[2].setSelected(custody.isIH());
		_custody[3].setSelected(custody.isDOC());
		setCustodyEditable();
		String[][] workers = {
			{residence.getDHSWorker(), residence.getDHSWorkerPh(), residence.getDHSWorkerAddr()},
			{residence.getOJAWorker(), residence.getOJAWorkerPh(), residence.getOJAWorkerAddr()},
			{residence.getIHWorker(), residence.getIHWorkerPh(), residence.getIHWorkerAddr()},
			{residence.getDOCWorker(), residence.getDOCWorkerPh(), residence.getDOCWorkerAddr()}};
		for (int i = 0; i < CUSTODY_LABELS.length; i++) {
			_worker[i].setText(workers[i][0]);
			_workerPh[i].setText(workers[i][1]);
			_workerAddr[i].setText(workers[i][2]);
		}
	}

	/**
	 * Reads the address panel as a Primary address. A panel with no name, street, city or zip is
	 * no address, which Residence.validate reports. An address equal to one the patient already
	 * has is that stored address, so only a new or changed address is sent.
	 */
	private Address readAddress() throws Exception {
		Address address = _address.readScreen(new Address.AddrType("Primary"));
		if (address.getName().length() == 0 && address.getAddr1().length() == 0
				&& address.getCity().length() == 0 && address.getZip().length() == 0)
			return null;

		List<Address> addresses = _session.getPatientAddresses(_patientId);
		if (addresses != null)
			for (Address a : addresses)
				if (a.equals(address)) return a;
		return address;
	}

	/**
	 * Builds a new Residence, id 0, dated today and marked for sending. The date editors throw on
	 * text that is not a date.
	 */
	private Residence readScreen() throws Exception {
		Residence.CustodyInfo custody = new Residence.CustodyInfo();
		custody.setDHS(_custody[0].isSelected());
		custody.setOJA(_custody[1].isSelected());
		custody.setIH(_custody[2].isSelected());
		custody.setDOC(_custody[3].isSelected());
		Residence.FosterInfo foster = new Residence.FosterInfo();
		foster.setTFC(_TFC.isSelected());
		foster.setMultiFoster(_multiFoster.isSelected());

		return new Residence(readAddress(),
			(County)_countyOfResidence.getSelectedItem(), (State)_stateOfResidence.getSelectedItem(),
			_zipOfResidence.getText(), (LegalStatus)_legalStatus.getSelectedItem(),
			(County)_countyOfCommitment.getSelectedItem(), custody, foster,
			(CurrentResidence)_currRes.getSelectedItem(), (Placement)_placement.getSelectedItem(),
			(IncarcerationStatus)_incarcStatus.getSelectedItem(), (LivingSituation)_livingSituation.getSelectedItem(),
			_chronHomeless.isSelected(), ((Number)_groupHomeLevel.getValue()).intValue(),
			_ICFMR.isSelected(), _ICFMRAdmitDate.getDate(),
			_worker[0].getText(), _workerPh[0].getText(), _workerAddr[0].getText(),
			_worker[1].getText(), _workerPh[1].getText(), _workerAddr[1].getText(),
			_worker[2].getText(), _workerPh[2].getText(), _workerAddr[2].getText(),
			_worker[3].getText(), _workerPh[3].getText(), _workerAddr[3].getText(),
			_fosterAdmitDate.getDate(), ((Number)_fosterPlacements.getValue()).intValue(),
			_systemsOfCare.isSelected());
	}
}
