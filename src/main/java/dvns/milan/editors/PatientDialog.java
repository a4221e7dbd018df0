/*
 * Edits one patient in a dialog made of five stacked sections: the patient's own fields and
 * address, then program enrollments, facility links, therapists and payor sets. Each table section
 * works on its own row list in a column model and edits it in place. OK first runs every section's
 * validateData, then saves the patient, which for a new patient assigns the id that the later
 * sections stamp on their rows, then the other sections, then the address. After each send, the
 * section writes its result back into the Session's cached lists or maps. Editing needs the
 * dialog-wide permissions plus each section's own permission, and a section that cannot be edited
 * skips both its checks and its save.
 */
package dvns.milan.editors;

import dvns.data.Gender;
import dvns.data.VBitSet;
import dvns.gui.LinkBox;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.table.AbstractColumnModel;
import dvns.gui.table.RenderLocalDate;
import dvns.gui.table.TableDateTimeEditor;
import dvns.milan.MilanApp;
import dvns.milan.data.ACL;
import dvns.milan.data.APSName;
import dvns.milan.data.Address;
import dvns.milan.data.Facility;
import dvns.milan.data.Patient;
import dvns.milan.data.PatientPayorSet;
import dvns.milan.data.PatientProgram;
import dvns.milan.data.PatientTherapist;
import dvns.milan.data.Payor;
import dvns.milan.data.Program;
import dvns.milan.data.Session;
import dvns.milan.data.Session.Perm;
import dvns.milan.data.Therapist;
import dvns.milan.data.lookups.Relation;
import dvns.milan.data.lookups.TransactionType;
import dvns.milan.io.MilanIO;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.HTTPComm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableCellEditor;

import org.joda.time.LocalDate;

/**
 * showDialog builds a plain JDialog, not an instance of this class. The class holds that static
 * method, the small helpers and the nested section panels and column models.
 */
public class PatientDialog extends JDialog {
	/**
	 * Shows the patient editor; a null patient means a new one. Returns the saved patient, or null
	 * when nothing was saved.
	 */
	public static Patient showDialog(	Frame f, 
										Patient patient, 
										Session session,
										MilanIO io) throws Exception {
		// This one connection is passed to every section and used for all of their saves.
		final HTTPComm comm = io.getComm();
		// The saved patient is read from _patientInfo right after setVisible returns, so the
		// returned value depends on this dialog blocking until it is closed.
		final JDialog d = UIUtils.createDialog(f,patient==null?"New Patient":patient.toString(),true);
		// Closing the window acts like Cancel: nothing is sent, and showDialog returns whatever
		// _saved holds.
		d.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// Editing needs to be online with EDITPATIENT and no NERF. The programs, facilities,
		// therapists and payors sections each also need their own permission.
		final boolean canEdit = io.isOnline() && !session.hasPerm(Perm.NERF) && session.hasPerm(Perm.EDITPATIENT);

		// Each section receives the dialog-wide canEdit. Sections that throw while loading make
		// showDialog throw before the dialog appears.
		final PatientInfo _patientInfo = new PatientInfo(session,patient,io,comm,canEdit);
		final PatientProgramInfo _programInfo = new PatientProgramInfo(session,patient,comm,canEdit);
		final PatientFacilityInfo _facilityInfo = new PatientFacilityInfo(session,patient,comm,canEdit);
		final PatientTherapistInfo _therapistInfo = new PatientTherapistInfo(session,patient,comm,canEdit);
		final PatientPayorInfo _payorInfo = new PatientPayorInfo(session,patient,comm,canEdit);

		// The patient panel gets no vertical weight, so any extra height is shared by the four
		// table sections.
		JPanel jp = new JPanel(new GridBagLayout());
		jp.add(_patientInfo,new GBC(0,0,1,1,1.0,0,GBC.WEST,GBC.BOTH));
		jp.add(_programInfo,new GBC(0,1,1,1,1.0,1.0,GBC.NORTH,GBC.BOTH));
		jp.add(_facilityInfo,new GBC(0,2,1,1,1.0,1.0,GBC.NORTH,GBC.BOTH));
		jp.add(_therapistInfo,new GBC(0,3,1,1,1.0,1.0,GBC.NORTH,GBC.BOTH));
		jp.add(_payorInfo,new GBC(0,4,1,1,1.0,1.0,GBC.NORTH,GBC.BOTH));
		Container contentPane = d.getContentPane();
		contentPane.setLayout(new GridBagLayout());
		// The whole body scrolls as one, and each table also scrolls inside its fixed 80-pixel
		// pane.
		contentPane.add(new JScrollPane(jp),new GBC(0,0,1,1,1.0,1.0,GBC.WEST,GBC.BOTH));

		JPanel p = new JPanel();
		// Without canEdit there is no OK button, only Close, so nothing in the dialog can be
		// saved.
		if(canEdit) {
			JButton btn = new JButton(new AbstractAction("OK") {
				public void actionPerformed(ActionEvent ae) {
					Patient thePatient;
					try {
						// Every section is checked before anything is sent, so a failed check
						// shows its message and leaves the dialog open with nothing saved.
						thePatient = _patientInfo.validateData();
						// A section that is not editable returns at once, so only sections the
						// user could change are checked.
						_programInfo.validateData();
						_facilityInfo.validateData();
						_therapistInfo.validateData();
						_payorInfo.validateData();
					}
					catch(Exception e) {
						MsgDlg.showError(d,e);
						return;
					}
					// If a save throws partway, the earlier sections are already sent and the
					// dialog stays open. A second OK validates again and sends again; by then
					// PatientInfo has switched to the saved patient and its id.
					try {
						// The patient goes first: its save sets the id of a new patient, which
						// the other sections stamp on their rows.
						_patientInfo.save(thePatient,comm);
						_programInfo.save(thePatient,comm);
						_facilityInfo.save(thePatient,comm);
						_therapistInfo.save(thePatient,comm);
						_payorInfo.save(thePatient,comm);
						// This runs last, since a new patient's address needs the id set by the
						// patient save.
						_patientInfo.saveAddress(thePatient,comm);
						// The dialog closes only when every save has succeeded.
						d.dispose();
					}
					catch(Exception e) {
						MsgDlg.showException(d,e);
					}
				}
			});
			btn.setMnemonic('O');
			p.add(btn);
		}
		// Cancel sends nothing. If an earlier OK saved the patient and then failed in a later
		// section, _saved is already set, so Cancel still returns that patient.
		JButton btn = new JButton(new AbstractAction(canEdit?"Cancel":"Close") {
			public void actionPerformed(ActionEvent ae) {
				d.dispose();
			}
		});
		btn.setMnemonic('C');
		p.add(btn);
		// A gridy of 100 keeps the button row below the body whatever row the body uses.
		contentPane.add(p,new GBC(0,100,1,1,1.0,0,GBC.CENTER,GBC.BOTH));

		// now show the dialog
		MilanApp.forceFit(d,true);
		d.setVisible(true);
		// Null unless PatientInfo.save ran at least once while the dialog was open.
		return _patientInfo._saved;
	}

	/**
	 * Commits a cell still being edited, so its value is in the row before the row is read or
	 * removed.
	 */
	private static void stopEditing(JTable table) {
		if(table.isEditing()) {
			TableCellEditor editor = table.getCellEditor();
			// Committing writes the editor's value into the row the editor is on, which must still
			// be at its index.
			if(editor != null) editor.stopCellEditing();
		}
	}
	/**
	 * The table in a scroll pane 80 pixels high, so it scrolls instead of growing.
	 */
	private static JScrollPane scroll(JTable table) {
		// Single selection means getSelectedRow is the only row that Remove or Edit acts on.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane sp = new JScrollPane(table);
		// The width comes from the table's preferred size; only the height is fixed.
		Dimension d = new Dimension(sp.getPreferredSize().width,80);
		sp.setPreferredSize(d);
		sp.setSize(d);
		return sp;
	}
	/**
	 * The column of buttons on the right of a section.
	 */
	private static JPanel buttons(Action... actions) {
		// One button per action, stacked at gridy i in the order given. HORIZONTAL fill gives them
		// all the same width.
		JPanel p = new JPanel(new GridBagLayout());
		for(int i = 0; i < actions.length; i++)
			p.add(new JButton(actions[i]),new GBC(0,i,1,1,0.0,0.0,GBC.WEST,GBC.HORIZONTAL));
		return p;
	}

	/**
	 * The patient's own fields and address. A null patient means a new one, built with id 0.
	 */
	static class PatientInfo extends JPanel {
		final JTextField _lastName = UIUtils.createTextField(10),
						 _firstName = UIUtils.createTextField(10),
						 _middleName = UIUtils.createTextField(10),
						 _maidenName = UIUtils.createTextField(10),
						 _rName = UIUtils.createTextField(10),
						 _SSN = UIUtils.createTextField(10),
						 _patient1 = UIUtils.createTextField(10),
						 _patient2 = UIUtils.createTextField(10),
						 _comments = UIUtils.createTextField(30),
						 _client = UIUtils.createTextField(10),
						 _cashCredit = UIUtils.createTextField(10);
		final DateTimeEditor _birthDate = new DateTimeEditor(false,"Birth Date"),
							_admitted = new DateTimeEditor(true,"Admitted"),
							_discharged = new DateTimeEditor(true,"Discharged");
		final JComboBox _suffix = new JComboBox(APSName.Suffix.values()),
						_gender = new JComboBox(Gender.values()),
						_warning = new JComboBox(Patient.Warning.values()),
						_fullChart = new JComboBox(Patient.FullChart.values());
		/**
		 * Each checkbox is stored at its flag's getId, so flag ids must run from 0 to one less
		 * than the number of flags.
		 */
		final JCheckBox[] _flags = new JCheckBox[Patient.Flags.values().length];
		final LinkBox<Therapist> _theraQA;
		final AddressPanel _address;
		/**
		 * The type the address panel is read back with. It comes from the shown address, or is
		 * "Primary" when there is none.
		 */
		Address.AddrType _addrType;
		/**
		 * The baseline for detecting address changes. It is reset after setPatient and after a
		 * successful saveAddress.
		 */
		Address _shownAddress;
		Session _session;
		HTTPComm _comm;
		/**
		 * _patient is where the id, client and cash credit come from, and becomes the saved
		 * patient after save. _saved is set only by save and is what showDialog returns.
		 */
		Patient _patient, _saved;
		/**
		 * Stays true until the first successful save, so a retried OK skips the duplicate check.
		 */
		boolean _isNewPatient;
		public PatientInfo(Session session,Patient patient,MilanIO io,HTTPComm comm,boolean editable) throws Exception {
			super(new GridBagLayout());
			_session = session;
			_comm = comm;
			_isNewPatient = (patient == null);
			// Sorting a copy keeps the session's therapist list in its own order.
			List<Therapist> therapists = new ArrayList<Therapist>(session.getTherapists());
			Collections.sort(therapists);
			_theraQA = new LinkBox<Therapist>(therapists,false,patient==null?null:patient.getTherapistQA());
			// The placeholder first entry stands for no QA therapist. It is selected explicitly,
			// since the combo selects its first therapist on its own.
			_theraQA.insertItemAt(Therapist.getBogus(),0);
			if(patient == null || patient.getTherapistQA() == null) _theraQA.setSelectedIndex(0);
			// The panel's state choices come from the session.
			_address = new AddressPanel(session.getStates());
			setBorder(new TitledBorder("Patient Information"));
			// Three label and field pairs per row. Through add(String,...) the pair at x=2 takes
			// grid columns 4 and 5, for six columns in all.
			add("Last Name",_lastName,0,0);
			add("First Name",_firstName,1,0);
			add("Middle Name",_middleName,2,0);
			add("Maiden Name",_maidenName,0,1);
			add("Suffix",_suffix,1,1);
			add("Gender",_gender,2,1);
			add("SSN",_SSN,0,2);
			add("Birth Date",_birthDate,1,2);
			add("RName",_rName,2,2);
			add("Patient1",_patient1,0,3);
			add("Patient2",_patient2,1,3);
			add("Client",_client,2,3);
			add("Admitted",_admitted,0,4);
			add("Discharged",_discharged,1,4);
			add("QA Therapist",_theraQA,2,4);
			add("Warning",_warning,0,5);
			add("Full Chart",_fullChart,1,5);
			add("Cash Credit",_cashCredit,2,5);
			// Comments start in column 1 and span the remaining five columns; the flag row below
			// does the same.
			add(new JLabel("Comments"),new GBC(0,6,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(_comments,new GBC(1,6,5,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			JPanel fp = new JPanel();
			for(Patient.Flags flag : Patient.Flags.values())
				fp.add(_flags[flag.getId()] = new JCheckBox(flag.toString()));
			add(new JLabel("Flags"),new GBC(0,7,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(fp,new GBC(1,7,5,1,0.0,0.0,GBC.WEST,GBC.NONE));
			add(_address,new GBC(0,8,6,1,1.0,0.0,GBC.WEST,GBC.BOTH));
			setPatient(patient);
			setEditable(editable);
		}
		/**
		 * The label goes in grid column 2x and the component in 2x+1. For example, x=1 uses
		 * columns 2 and 3.
		 */
		private void add(String label,Component c,int x,int y) {
			add(new JLabel(label),new GBC(2*x,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(c,new GBC(2*x+1,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
		}
		private void setPatient(Patient patient) throws Exception {
			_patient = patient;
			// Cash credit is kept in cents and changes only through invoices and payments.
			_cashCredit.setText(String.format("%.2f",(patient==null?0:patient.getCashCredit())/100.0));
			// A new patient shows the session user's client, which getPatient also uses.
			_client.setText((patient==null?_session.getUser().getClient():patient.getClient()).toString());
			Address address = null;
			if(patient != null) {
				_lastName.setText(patient.getLastName());
				_firstName.setText(patient.getFirstName());
				_middleName.setText(patient.getMiddleName());
				_maidenName.setText(patient.getMaidenName());
				_suffix.setSelectedItem(patient.getSuffix());
				_gender.setSelectedItem(patient.getGender());
				_SSN.setText(patient.getSSN());
				_birthDate.setLocalDate(patient.getDoB());
				_rName.setText(patient.getRName());
				_patient1.setText(patient.getPatient1());
				_patient2.setText(patient.getPatient2());
				_admitted.setLocalDate(patient.getAdmitted());
				_discharged.setLocalDate(patient.getDischarged());
				_warning.setSelectedItem(patient.getWarning());
				_fullChart.setSelectedItem(patient.getFullChart());
				_comments.setText(patient.getInternallComments());
				// Copies the stored flag bits into the checkboxes.
				patient.getFlags().set(_flags);
				// The newest address (the list is in id order) is the one shown.
				List<Address> addresses = _session.getPatientAddresses(patient.getId());
				if(addresses != null && addresses.size() > 0) address = addresses.get(addresses.size()-1);
			}
			else {
				// A new patient starts with no gender selected, so validateData makes the user
				// choose one. Admitted is today and discharged is the open end date.
				_suffix.setSelectedItem(APSName.Suffix.NONE);
				_gender.setSelectedIndex(-1);
				_admitted.setLocalDate(new LocalDate());
				_discharged.setLocalDate(DateUtils.LOCALTIMEENDS);
				_warning.setSelectedItem(Patient.Warning.NONE);
				_fullChart.setSelectedItem(Patient.FullChart.REQUIRED);
			}
			// A stored address with no type is also read back as "Primary".
			_addrType = (address == null || address.getType() == null) ? new Address.AddrType("Primary") : address.getType();
			_address.setData(address);
			// What the panel shows now; only a changed address is checked and sent.
			_shownAddress = _address.readScreen(_addrType);
		}
		protected Patient getPatient() throws Exception {
			// The placeholder at index 0 has id 0 and is turned into a null QA therapist below.
			Therapist qa = _theraQA.getSelectedItem();
			// Builds a new Patient on each call, with id 0 for a new patient. Client, cash credit
			// and the id come from _patient, not from the fields.
			return new Patient(	_patient == null ? 0 : _patient.getId(),
								new APSName(_lastName.getText(), _firstName.getText(), _middleName.getText(),
										_maidenName.getText(), (APSName.Suffix)_suffix.getSelectedItem()),
								_rName.getText(), _SSN.getText(), _patient1.getText(), _patient2.getText(),
								_comments.getText(), (Gender)_gender.getSelectedItem(), _birthDate.getDate(),
								_admitted.getDate(), _discharged.getDate(),
								_patient == null ? _session.getUser().getClient() : _patient.getClient(),
								(Patient.Warning)_warning.getSelectedItem(), (Patient.FullChart)_fullChart.getSelectedItem(),
								(qa == null || qa.getId() == 0) ? null : qa,
								_patient == null ? 0 : _patient.getCashCredit(),
								new VBitSet(_flags), true);
		}
		/**
		 * Returns the patient built from the fields, or throws with the first failed check.
		 */
		protected Patient validateData() throws Exception {
			// Gender is checked before getPatient, which casts the selection.
			if(_gender.getSelectedItem()==null) 
				throw new Exception("Must select a gender!");
			Patient patient = getPatient();
			if(patient.getDischarged().isBefore(patient.getAdmitted())) 
				throw new Exception("Discharged date cannot be before admitted date!");
			// validate runs the server duplicate check only when newItem is false. Milan_DupePatient
			// carries no id, so a saved patient would match itself: only a new one is checked, and
			// the Duplicate flag lets an intended duplicate through.
			Object validation = patient.validate(_comm,false,_isNewPatient);
			// A non-null result is a failure: an Exception is thrown as it is, and anything else
			// becomes the message.
			if(validation != null) {
				if(validation instanceof Exception) throw (Exception)validation;
				else throw new Exception(validation.toString());
			}
			// The address is validated only when it differs from what was shown; an untouched
			// address is not checked.
			Address address = readAddress();
			if(address != null) {
				validation = address.validate();
				if(validation != null) throw new Exception(validation.toString());
			}
			return patient;
		}
		/**
		 * Null means the address is unchanged. validateData and saveAddress both use that to skip
		 * it.
		 */
		private Address readAddress() {
			Address address = _address.readScreen(_addrType);
			return address.equals(_shownAddress) ? null : address;
		}
		protected void save(Patient patient,HTTPComm comm) throws Exception {
			// sends the patient and replaces it in the session's list
			patient.save(_session,comm);
			// Later getPatient calls, such as on a retried OK, now carry the assigned id and
			// client.
			_patient = _saved = patient;
			// Keeps a retry from running the duplicate check against the record just saved.
			_isNewPatient = false;
		}
		/**
		 * A changed address is sent as a new one and added to the end of the patient's list.
		 */
		protected void saveAddress(Patient patient,HTTPComm comm) throws Exception {
			Address address = readAddress();
			if(address == null) return;
			address.send(patient.getId(),comm);
			// A new list is built and set, leaving the list that was fetched unchanged, with the
			// new address appended last. That is the one setPatient would show.
			List<Address> addresses = new ArrayList<Address>();
			if(_session.getPatientAddresses(patient.getId()) != null) 
				addresses.addAll(_session.getPatientAddresses(patient.getId()));
			addresses.add(address);
			_session.setPatientAddresses(patient.getId(),addresses);
			// The sent address becomes the baseline, so a second call finds no change and sends
			// nothing.
			_shownAddress = address;
		}
		/**
		 * Client and cash credit are left out on purpose, so they stay read-only.
		 */
		protected void setEditable(boolean val) {
			_lastName.setEditable(val);
			_firstName.setEditable(val);
			_middleName.setEditable(val);
			_maidenName.setEditable(val);
			_rName.setEditable(val);
			_SSN.setEditable(val);
			_patient1.setEditable(val);
			_patient2.setEditable(val);
			_comments.setEditable(val);
			// Client and cash credit are set false whatever val is.
			_client.setEditable(false);
			_cashCredit.setEditable(false);
			_birthDate.setEnabled(val);
			_admitted.setEnabled(val);
			_discharged.setEnabled(val);
			_suffix.setEnabled(val);
			_gender.setEnabled(val);
			_warning.setEnabled(val);
			_fullChart.setEnabled(val);
			_theraQA.setEnabled(val);
			for(JCheckBox cb : _flags) cb.setEnabled(val);
			_address.setEditableEnabled(val);
		}
	}
	/**
	 * The patient's program enrollments. Remove keeps at least one row, since an empty list is
	 * never sent.
	 */
	static class PatientProgramInfo extends JPanel {
		PatientProgramColumnModel _ppcm;
		JTable _pptable;
		Session _session;
		boolean _editable;
		public PatientProgramInfo(Session session,Patient patient,HTTPComm comm,boolean editable) throws Exception {
			super(new GridBagLayout());
			_session = session;
			// Editing this section needs the dialog-wide canEdit and EDITPATIENTPROGRAM.
			_editable = editable && session.hasPerm(Perm.EDITPATIENTPROGRAM);
			setBorder(new TitledBorder("Patient Programs"));
			// Rows are copies, so the session's entries change only on save.
			List<PatientProgram> ppl = new ArrayList<PatientProgram>();
			// A new patient, or one with no cached programs, starts with an empty table.
			if(patient != null && session.getPatientPrograms().get(patient.getId()) != null)
				for(PatientProgram pp : session.getPatientPrograms().get(patient.getId()))
					ppl.add(new PatientProgram(pp.getProgram(),pp.getDischarge(),pp.getEffective(),pp.getExpires(),pp.getUser()));
			_ppcm = new PatientProgramColumnModel(session,ppl,_editable);
			_pptable = _ppcm.createTable();
			add(scroll(_pptable),new GBC(0,0,1,1,1.0,1.0,GBC.WEST,GBC.BOTH));
			// Add and Remove exist only when the section is editable. Otherwise the table's cells
			// are locked too (see isCellEditable).
			if(_editable) {
				add(buttons(new AbstractAction("Add") {
					public void actionPerformed(ActionEvent ae) {
						addProgram();
					}
				},new AbstractAction("Remove") {
					public void actionPerformed(ActionEvent ae) {
						delProgram();
					}
				}),new GBC(1,0,1,1,0.0,0.0,GBC.NORTHWEST,GBC.NONE));
			}
		}
		private void addProgram() {
			// Admitted today and not discharged; validate rejects it until a program is picked.
			_ppcm.getList().add(new PatientProgram(null,TransactionType.getBogus(),new LocalDate(),DateUtils.LOCALTIMEENDS,_session.getUser()));
			_ppcm.fireTableDataChanged();
		}
		private void delProgram() {
			// This check comes first, so with one row the message is about the count even if
			// nothing is selected.
			if(_ppcm.getList().size() < 2) {
				MsgDlg.showError(this,"You must have at least one program","Too Few Programs");
				return;
			}
			int row = _pptable.getSelectedRow();
			if(row == -1) {
				MsgDlg.showError(this,"You need to select a program to delete","No Program Selected");
				return;
			}
			// Committing before the removal keeps a pending edit from being written into the row
			// that moves into this index.
			stopEditing(_pptable);
			_ppcm.getList().remove(row);
			_ppcm.fireTableDataChanged();
		}
		protected void validateData() throws Exception {
			if(!_editable) return;
			stopEditing(_pptable);
			Object val;
			for(PatientProgram pp : _ppcm.getList()) {
				val = pp.validate();
				if(val != null) throw new Exception(val.toString());
			}
		}
		protected void save(Patient patient,HTTPComm comm) throws Exception {
			if(!_editable) return;
			// A sorted copy is sent and cached, and the table keeps its own order.
			List<PatientProgram> list = new ArrayList<PatientProgram>(_ppcm.getList());
			Collections.sort(list);
			PatientProgram.send(patient,list,comm);
			// The cache gets the same list object that was sent.
			_session.setPatientPrograms(patient.getId(),list);
		}
	}
	/**
	 * The facilities the patient belongs to. At least one row must remain, both for Remove and at
	 * validation.
	 */
	static class PatientFacilityInfo extends JPanel {
		PatientFacilityColumnModel _pfcm;
		JTable _pftable;
		Session _session;
		boolean _editable;
		public PatientFacilityInfo(Session session,Patient patient,HTTPComm comm,boolean editable) throws Exception {
			super(new GridBagLayout());
			_session = session;
			_editable = editable && session.hasPerm(Perm.EDITPATIENTFACILITY);
			setBorder(new TitledBorder("Patient Facilities"));
			List<PatientFacility> pfl = new ArrayList<PatientFacility>();
			// Facility links come from the session-wide ACL list, keeping those whose item B is
			// this patient's id.
			if(patient != null)
				for(ACL acl : session.getFacilityPat())
					if(acl.getItemB() == patient.getId()) pfl.add(new PatientFacility(acl));
			_pfcm = new PatientFacilityColumnModel(session,pfl,_editable);
			_pftable = _pfcm.createTable();
			add(scroll(_pftable),new GBC(0,0,1,1,1.0,1.0,GBC.WEST,GBC.BOTH));
			if(_editable) {
				add(buttons(new AbstractAction("Add") {
					public void actionPerformed(ActionEvent ae) {
						addFacility();
					}
				},new AbstractAction("Remove") {
					public void actionPerformed(ActionEvent ae) {
						delFacility();
					}
				}),new GBC(1,0,1,1,0.0,0.0,GBC.NORTHWEST,GBC.NONE));
			}
		}
		private void addFacility() {
			try {
				// Facility 0 is rejected by validate until one is picked; the patient id is set on
				// save.
				_pfcm.getList().add(new PatientFacility(0,0,DateUtils.LOCALTIMEBEGINS,DateUtils.LOCALTIMEENDS));
				_pfcm.fireTableDataChanged();
			} catch (Exception e) {
				// On failure the error is only printed, and no row is added.
				e.printStackTrace();
			}
		}
		private void delFacility() {
			if(_pfcm.getList().size() < 2) {
				MsgDlg.showError(this,"You must have at least one facility","Too Few Facilities");
				return;
			}
			int row = _pftable.getSelectedRow();
			if(row == -1) {
				MsgDlg.showError(this,"You need to select a facility to delete","No Facility Selected");
				return;
			}
			stopEditing(_pftable);
			_pfcm.getList().remove(row);
			_pfcm.fireTableDataChanged();
		}
		protected void validateData() throws Exception {
			if(!_editable) return;
			stopEditing(_pftable);
			// With zero rows, for example a new patient whose user never pressed Add, the save is
			// blocked here.
			if(_pfcm.getList().size() < 1) throw new Exception("You need to add at least one facility!");
			Object val;
			for(PatientFacility pf : _pfcm.getList()) {
				val = pf.validate();
				if(val != null) throw new Exception(val.toString());
			}
		}
		protected void save(Patient patient,HTTPComm comm) throws Exception {
			if(!_editable) return;
			// Not a copy: the rows in the table get the patient id and then go into the cache.
			List<PatientFacility> list = _pfcm.getList();
			// the first entry is sent with mode 1, the rest with mode 0
			boolean first = true;
			for(PatientFacility pf : list) {
				// For a new patient this is the id just set by the patient save.
				pf.setPatient(patient.getId());
				pf.send(first?1:0,comm);
				first = false;
			}
			// this patient's cached entries are replaced by the ones just sent
			List<ACL> al = new ArrayList<ACL>();
			for(ACL acl : _session.getFacilityPat())
				if(acl.getItemB() != patient.getId()) al.add(acl);
			// PatientFacility is an ACL, so the sent rows go into the cache unchanged.
			al.addAll(list);
			_session.setFacilityPat(al);
		}
	}
	/**
	 * The patient's therapists and their roles. The whole list is sent, even when empty.
	 */
	static class PatientTherapistInfo extends JPanel {
		PatientTherapistColumnModel _ptcm;
		JTable _pttable;
		Session _session;
		boolean _editable;
		public PatientTherapistInfo(Session session,Patient patient,HTTPComm comm,boolean editable) throws Exception {
			super(new GridBagLayout());
			_session = session;
			_editable = editable && session.hasPerm(Perm.EDITPATIENTTHERAPIST);
			setBorder(new TitledBorder("Patient Therapists"));
			List<PatientTherapist> ptl = new ArrayList<PatientTherapist>();
			// The table starts from PatientTherapist.clone of the cached list.
			if(patient != null && session.getPatientTherapist().get(patient.getId()) != null)
				ptl = PatientTherapist.clone(session.getPatientTherapist().get(patient.getId()));
			_ptcm = new PatientTherapistColumnModel(session,ptl,_editable);
			_pttable = _ptcm.createTable();
			add(scroll(_pttable),new GBC(0,0,1,1,1.0,1.0,GBC.WEST,GBC.BOTH));
			if(_editable) {
				add(buttons(new AbstractAction("Add") {
					public void actionPerformed(ActionEvent ae) {
						addTherapist();
					}
				},new AbstractAction("Remove") {
					public void actionPerformed(ActionEvent ae) {
						delTherapist();
					}
				}),new GBC(1,0,1,1,0.0,0.0,GBC.NORTHWEST,GBC.NONE));
			}
		}
		private void addTherapist() {
			// validate rejects the row until a therapist is picked
			_ptcm.getList().add(new PatientTherapist(null,PatientTherapist.Role.NONE,new LocalDate(),DateUtils.LOCALTIMEENDS));
			_ptcm.fireTableDataChanged();
		}
		private void delTherapist() {
			// Unlike programs and facilities, therapists have no minimum, so the last row can be
			// removed.
			int row = _pttable.getSelectedRow();
			if(row == -1) {
				MsgDlg.showError(this,"You need to select a therapist to delete","No Therapist Selected");
				return;
			}
			stopEditing(_pttable);
			_ptcm.getList().remove(row);
			_ptcm.fireTableDataChanged();
		}
		protected void validateData() throws Exception {
			if(!_editable) return;
			stopEditing(_pttable);
			Object val;
			for(PatientTherapist pt : _ptcm.getList()) {
				val = pt.validate();
				if(val != null) throw new Exception(val.toString());
			}
		}
		protected void save(Patient patient,HTTPComm comm) throws Exception {
			if(!_editable) return;
			List<PatientTherapist> list = new ArrayList<PatientTherapist>(_ptcm.getList());
			Collections.sort(list);
			// The whole list is sent, sorted, under the patient's id.
			PatientTherapist.send(patient.getId(),list,comm);
			// The cached map entry is replaced with the sorted list that was sent.
			_session.getPatientTherapist().put(patient.getId(),list);
		}
	}
	/**
	 * The patient's payor set, edited row by row in PatientPayorSetDialog. Add, Edit and Remove
	 * set _dirty; a dirty list is sent whole as a new set.
	 */
	static class PatientPayorInfo extends JPanel {
		PatientPayorColumnModel _ppcm;
		JTable _pptable;
		Session _session;
		Patient _patient;
		boolean _editable, _dirty;
		public PatientPayorInfo(Session session,Patient patient,HTTPComm comm,boolean editable) throws Exception {
			super(new GridBagLayout());
			_session = session;
			_patient = patient;
			// Editing needs canEdit and EDITPATIENTPAYOR, but View is offered either way.
			_editable = editable && session.hasPerm(Perm.EDITPATIENTPAYOR);
			_dirty = false;
			setBorder(new TitledBorder("Patient Payors"));
			List<PatientPayorSet> ppl = session.getPatientPayorSets(patient);
			Collections.sort(ppl);
			_ppcm = new PatientPayorColumnModel(ppl);
			_pptable = _ppcm.createTable();
			_pptable.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					// A double click, or a click with the middle button, opens the row just as the
					// Edit or View button does.
					if(e.getClickCount() == 2 || e.getButton() == MouseEvent.BUTTON2) editPayor();
				}
			});
			add(scroll(_pptable),new GBC(0,0,1,1,1.0,1.0,GBC.WEST,GBC.BOTH));
			// One action serves as Edit or View. It is the only button when the section is
			// read-only.
			Action edit = new AbstractAction(_editable?"Edit":"View") {
				public void actionPerformed(ActionEvent ae) {
					editPayor();
				}
			};
			if(_editable) {
				add(buttons(edit,new AbstractAction("Add") {
					public void actionPerformed(ActionEvent ae) {
						addPayor();
					}
				},new AbstractAction("Remove") {
					public void actionPerformed(ActionEvent ae) {
						delPayor();
					}
				}),new GBC(1,0,1,1,0.0,0.0,GBC.NORTHWEST,GBC.NONE));
			}
			else add(buttons(edit),new GBC(1,0,1,1,0.0,0.0,GBC.NORTHWEST,GBC.NONE));
		}
		private void editPayor() {
			// Anything other than exactly one selected row is treated as no selection.
			int row = _pptable.getSelectedRowCount()==1?_pptable.getSelectedRow():-1;
			if(row == -1) {
				MsgDlg.showError(this,"Please select a payor","No Payor Selected");
				return;
			}
			PatientPayorSet opps = _ppcm.getRow(row);
			// read-only unless editable; the dialog also checks online and EDITPATIENTPAYOR
			PatientPayorSet npps = PatientPayorSetDialog.show(_pptable,_session,opps,_editable);
			// The row is replaced only when the dialog returns a set that differs from the old
			// one. A cancelled or unchanged dialog leaves _dirty alone.
			if(npps != null && !npps.equals(opps)) {
				_ppcm.getList().set(row,npps);
				_ppcm.fireTableDataChanged();
				_dirty = true;
			}
		}
		private void addPayor() {
			// Template for the dialog: open dates, full percent, named after the patient.
			PatientPayorSet dummy = new PatientPayorSet(_patient==null?0:_patient.getId(),1,0,100,0,
								DateUtils.LOCALTIMEBEGINS,DateUtils.LOCALTIMEENDS,null,null,"","","","",
								_patient==null?"":_patient.getFirstName(),_patient==null?"":_patient.getLastName(),
								"","",true);
			// The new row always opens editable, since addPayor is reached only when the section
			// is editable.
			PatientPayorSet npps = PatientPayorSetDialog.show(_pptable,_session,dummy,true);
			if(npps != null) {
				_ppcm.getList().add(npps);
				_ppcm.fireTableDataChanged();
				_dirty = true;
			}
		}
		private void delPayor() {
			// No cell here is editable, so there is no pending edit to stop before the removal.
			int row = _pptable.getSelectedRow();
			if(row == -1) {
				MsgDlg.showError(this,"You must select a payor to delete","No Payor Selected");
			}
			else if(_ppcm.getList().size() < 2) {
				MsgDlg.showError(this,"You need to have at least one payor","Too Few Payors");
			}
			else {
				_ppcm.getList().remove(row);
				_ppcm.fireTableDataChanged();
				_dirty = true;
			}
		}
		protected void validateData() throws Exception {
			if(!_editable) return;
			Object val;
			for(PatientPayorSet pps : _ppcm.getList()) {
				val = pps.validate();
				if(val != null) throw new Exception(val.toString());
			}
		}
		protected void save(Patient patient,HTTPComm comm) throws Exception {
			// A clean list sends nothing, so only viewing payors never creates a new set.
			if(!_editable || !_dirty) return;
			// Set 0 goes with the first send and the server answers the set number, which the
			// rest are sent with, so all rows form one new set.
			int set = 0;
			List<PatientPayorSet> ppl = new ArrayList<PatientPayorSet>();
			// Worked example with three rows: the first goes out with set 0, and the server
			// answers with a set number, say 7. Rows two and three then go out with 7, and all
			// three are cached as set 7.
			for(PatientPayorSet pps : _ppcm.getList()) {
				// The table row gets the patient id. The copy pps2, built with the current set
				// number, is what is sent and cached.
				pps.setPatient(patient.getId());
				PatientPayorSet pps2 = new PatientPayorSet(pps,set);
				pps2.send(set,comm);
				set = pps2.getSet();
				ppl.add(pps2);
			}
			// the session's lookups take the patient's highest set, which is this new one
			_session.getPatientPayorSets().addAll(ppl);
			// Cleared only after every row was sent, so a failed send leaves the list dirty for a
			// retry.
			_dirty = false;
		}
	}
	private static class PatientProgramColumnModel extends AbstractColumnModel<PatientProgram> {
		private Session _session;
		private boolean _editable;
		public PatientProgramColumnModel(Session session,List<PatientProgram> lst,boolean editable) {
			super(lst);
			_session = session;
			_editable = editable;
		}
		/**
		 * Columns 0 to 3 can be edited; the user column (4) never can.
		 */
		@Override public boolean isCellEditable(int col,PatientProgram row) {
			return _editable && col < 4;
		}
		@Override public int getNumCols() {
			return 5;
		}
		@Override public Object getColValue(int colNum, PatientProgram rowData) {
			switch(colNum) {
				case 0: return rowData.getProgram();
				case 1: return rowData.getEffective();
				case 2: return rowData.getThru();
				case 3: return rowData.getDischarge();
				// Blank when the row has no user.
				case 4: return rowData.getUser()==null?"":rowData.getUserName();
			}
			return null;
		}
		@Override public String getTableName() {
			return "Patient Programs";
		}
		@Override public String getTitle(int colNum) {
			switch(colNum) {
				case 0: return "Program";
				case 1: return "Admitted";
				case 2: return "Discharged";
				case 3: return "Discharge";
				case 4: return "User";
			}
			return "";
		}
		@Override public int getWidth(int colNum) {
			switch(colNum) {
				case 0: return 22;
				case 3: return 16;
				case 4: return 16;
			}
			return 11;
		}
		/**
		 * The editors and renderers below are registered by class, so the classes returned here
		 * decide which editor each column gets.
		 */
		@Override public Class getClass(int colNum) {
			switch(colNum) {
				case 0: return Program.class;
				case 1: return LocalDate.class;
				case 2: return LocalDate.class;
				case 3: return TransactionType.class;
				case 4: return String.class;
			}
			return Object.class;
		}
		@Override public void setTableRenderers(JTable table) {
		    super.setTableRenderers(table);
			table.setDefaultRenderer(LocalDate.class,RenderLocalDate.getRenderer());
		}
		@Override public void setTableEditors(JTable table) {
		    super.setTableEditors(table);
			List<Program> lst = new ArrayList<Program>(_session.getPrograms());
			Collections.sort(lst);
			// Program choices are a sorted copy of the session's programs.
			table.setDefaultEditor(Program.class,new DefaultCellEditor(new JComboBox(lst.toArray())));
			table.setDefaultEditor(TransactionType.class,new DefaultCellEditor(new JComboBox(_session.getTransactionTypes().toArray())));
			table.setDefaultEditor(LocalDate.class,new TableDateTimeEditor());
		}
		/**
		 * A value of the wrong type is ignored, so for example a null from the date editor keeps
		 * the old date. Column 4 is never written.
		 */
		public void setValueAt(Object value,int row,int col) {
			PatientProgram rd = getRow(row);
			switch(col) {
				case 0: if(value instanceof Program) rd.setProgram((Program)value); break;
				case 1: if(value instanceof LocalDate) rd.setEffective((LocalDate)value); break;
				case 2: if(value instanceof LocalDate) rd.setThru((LocalDate)value); break;
				case 3: if(value instanceof TransactionType) rd.setDischarge((TransactionType)value); break;
			}
		}
	}
	private static class PatientFacilityColumnModel extends AbstractColumnModel<PatientFacility> {
		private Session _session;
		private boolean _editable;
		public PatientFacilityColumnModel(Session session,List<PatientFacility> lst,boolean editable) {
			super(lst);
			_session = session;
			_editable = editable;
		}
		@Override public boolean isCellEditable(int col,PatientFacility row) {
			// Every column is editable when the section is editable, including the facility
			// picker.
			return _editable;
		}
		@Override public int getNumCols() {
			return 3;
		}
		@Override public Object getColValue(int colNum, PatientFacility rowData) {
			switch(colNum) {
				// The row stores only the facility id, and the Facility shown is looked up from
				// the session.
				case 0: return _session.getFacility(rowData.getFacility());
				case 1: return rowData.getEffective();
				case 2: return rowData.getExpires();
			}
			return null;
		}
		@Override public String getTableName() {
			return "Patient Facilities";
		}
		@Override public String getTitle(int colNum) {
			switch(colNum) {
				case 0: return "Facility";
				case 1: return "Effective";
				case 2: return "Expires";
			}
			return "";
		}
		@Override public int getWidth(int colNum) {
			switch(colNum) {
				case 0: return 22;
			}
			return 16;
		}
		@Override public Class getClass(int colNum) {
			switch(colNum) {
				case 0: return Facility.class;
				case 1: return LocalDate.class;
				case 2: return LocalDate.class;
			}
			return Object.class;
		}
		@Override public void setTableRenderers(JTable table) {
		    super.setTableRenderers(table);
			table.setDefaultRenderer(LocalDate.class,RenderLocalDate.getRenderer());
		}
		@Override public void setTableEditors(JTable table) {
		    super.setTableEditors(table);
			// choices come from the session user's facilities
			List<Facility> lst = new ArrayList<Facility>(_session.getUserFacilities());
			Collections.sort(lst);
			table.setDefaultEditor(Facility.class,new DefaultCellEditor(new JComboBox(lst.toArray())));
			table.setDefaultEditor(LocalDate.class,new TableDateTimeEditor());
		}
		public void setValueAt(Object value,int row,int col) {
			PatientFacility rd = getRow(row);
			switch(col) {
				// Only the chosen facility's id is stored in item A.
				case 0: if(value instanceof Facility) rd.setFacility(((Facility)value).getId()); break;
				case 1: if(value instanceof LocalDate) rd.setEffective((LocalDate)value); break;
				case 2: if(value instanceof LocalDate) rd.setExpires((LocalDate)value); break;
			}
		}
	}
	private static class PatientTherapistColumnModel extends AbstractColumnModel<PatientTherapist> {
		private Session _session;
		private boolean _editable;
		public PatientTherapistColumnModel(Session session,List<PatientTherapist> lst,boolean editable) {
			super(lst);
			_session = session;
			_editable = editable;
		}
		@Override public boolean isCellEditable(int col,PatientTherapist row) {
			// All four columns, therapist, role and both dates, are editable together.
			return _editable;
		}
		@Override public int getNumCols() {
			return 4;
		}
		@Override public Object getColValue(int colNum, PatientTherapist rowData) {
			switch(colNum) {
				case 0: return rowData.getTherapist();
				case 1: return rowData.getRole();
				case 2: return rowData.getEffective();
				case 3: return rowData.getThru();
			}
			return null;
		}
		@Override public String getTableName() {
			return "Patient Therapists";
		}
		@Override public String getTitle(int colNum) {
			switch(colNum) {
				case 0: return "Therapist";
				case 1: return "Role";
				case 2: return "Effective";
				case 3: return "Thru";
			}
			return "";
		}
		@Override public int getWidth(int colNum) {
			switch(colNum) {
				case 0: return 22;
				case 1: return 9;
			}
			return 16;
		}
		@Override public Class getClass(int colNum) {
			switch(colNum) {
				case 0: return Therapist.class;
				case 1: return PatientTherapist.Role.class;
				case 2: return LocalDate.class;
				case 3: return LocalDate.class;
			}
			return Object.class;
		}
		@Override public void setTableRenderers(JTable table) {
		    super.setTableRenderers(table);
			table.setDefaultRenderer(LocalDate.class,RenderLocalDate.getRenderer());
		}
		@Override public void setTableEditors(JTable table) {
		    super.setTableEditors(table);
			// choices come from the session user's therapists, already sorted
			table.setDefaultEditor(Therapist.class,new DefaultCellEditor(new JComboBox(_session.getUserTherapists().toArray())));
			// Role choices are every Role value, including NONE, which new rows start with.
			table.setDefaultEditor(PatientTherapist.Role.class,new DefaultCellEditor(new JComboBox(PatientTherapist.Role.values())));
			table.setDefaultEditor(LocalDate.class,new TableDateTimeEditor());
		}
		public void setValueAt(Object value,int row,int col) {
			PatientTherapist rd = getRow(row);
			switch(col) {
				case 0: if(value instanceof Therapist) rd.setTherapist((Therapist)value); break;
				case 1: if(value instanceof PatientTherapist.Role) rd.setRole((PatientTherapist.Role)value); break;
				case 2: if(value instanceof LocalDate) rd.setEffective((LocalDate)value); break;
				case 3: if(value instanceof LocalDate) rd.setThru((LocalDate)value); break;
			}
		}
	}
	/**
	 * Read-only; rows are changed through PatientPayorSetDialog.
	 */
	private static class PatientPayorColumnModel extends AbstractColumnModel<PatientPayorSet> {
		public PatientPayorColumnModel(List<PatientPayorSet> lst) {
			super(lst);
		}
		@Override public int getNumCols() {
			return 7;
		}
		/**
		 * Priority and copay are shown as integers, and account 1 is shown as "Payor ID".
		 */
		@Override public Object getColValue(int colNum, PatientPayorSet rowData) {
			switch(colNum) {
				case 0: return rowData.getPriority();
				case 1: return rowData.getPayor();
				case 2: return rowData.getRelation();
				case 3: return rowData.getAccount1();
				case 4: return rowData.getEffective();
				case 5: return rowData.getExpires();
				case 6: return rowData.getCopay();
			}
			return null;
		}
		@Override public String getTableName() {
			return "Patient Payors";
		}
		@Override public String getTitle(int colNum) {
			switch(colNum) {
				case 0: return "Priority";
				case 1: return "Payor";
				case 2: return "Relation";
				case 3: return "Payor ID";
				case 4: return "Effective";
				case 5: return "Expires";
				case 6: return "Copay";
			}
			return "";
		}
		@Override public int getWidth(int colNum) {
			switch(colNum) {
				case 0: return 6;
				case 1: return 14;
				case 6: return 6;
			}
			return 11;
		}
		@Override public Class getClass(int colNum) {
			switch(colNum) {
				// Priority and copay are treated as Integer, which picks their renderer.
				case 0: return Integer.class;
				case 1: return Payor.class;
				case 2: return Relation.class;
				case 3: return String.class;
				case 4: return LocalDate.class;
				case 5: return LocalDate.class;
				case 6: return Integer.class;
			}
			return Object.class;
		}
		@Override public void setTableRenderers(JTable table) {
		    super.setTableRenderers(table);
			table.setDefaultRenderer(LocalDate.class,RenderLocalDate.getRenderer());
		}
	}
	/**
	 * Facility link stored as an ACL of type 4 (FacilityPatient): item A is the facility and item
	 * B the patient.
	 */
	private static class PatientFacility extends ACL {
		/**
		 * A copy of a cached ACL with the same type, items, dates and label.
		 */
		public PatientFacility(ACL acl) {
			super( acl.getType(), acl.getItemA(), acl.getItemB(), acl.getItemC(), 
					acl.getEffective(), acl.getExpires(), acl.getLabel(),false);
		}
		public PatientFacility(int facility,int patient,LocalDate eff,LocalDate exp) throws Exception {
			// A new link with item C set to 0 and an empty label. The facility and patient ids
			// given are filled in later by the table and by save.
			super( new ACLType(4), facility, patient, 0, eff, exp, "", true);
		}
		public int getFacility() {
			return getItemA();
		}
		public void setFacility(int value) {
			setItemA(value);
		}
		public void setPatient(int value) {
			setItemB(value);
		}
		/**
		 * Checks run in this order, and the first failure is returned. Equal effective and expires
		 * dates pass, since only a positive compareTo fails.
		 */
		public Object validate() {
			if(getFacility() == 0) return "Must select a Facility";
			if(getEffective() == null) return "Must provide an Effective Date";
			if(getExpires() == null) return "Must provide an Expire Date";
			if(getEffective().compareTo(getExpires()) > 0) return "Effective Date cannot be after Expire Date";
			return null;
		}
	}
}
