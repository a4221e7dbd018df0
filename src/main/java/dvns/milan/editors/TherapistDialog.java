/*
 * Runs a modal dialog that creates or edits one therapist together with the therapist's facility,
 * payor and credential rows, and returns the saved therapist or null. Four panels are built from
 * the cached lists in Session, so the dialog opens without a server round trip. On OK, the panels
 * are validated in a fixed order (info, facilities, payors, credentials). Once all four pass, they
 * are saved in the same order, each one sending over the shared HTTPComm and then updating the
 * matching Session cache. Every panel and column model repeats the same permission test, "ADMIN
 * and not NERF", which gates editing, the Add/Remove buttons, validation and saving.
 */
package dvns.milan.editors;

import dvns.data.Gender;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.table.AbstractColumnModel;
import dvns.gui.table.RenderLocalDate;
import dvns.gui.table.TableDateTimeEditor;
import dvns.milan.MilanApp;
import dvns.milan.data.ACL;
import dvns.milan.data.Facility;
import dvns.milan.data.Lookup;
import dvns.milan.data.Payor;
import dvns.milan.data.Payscale2;
import dvns.milan.data.Region;
import dvns.milan.data.Session;
import dvns.milan.data.Session.Perm;
import dvns.milan.data.Therapist;
import dvns.milan.data.TherapistPayorSet;
import dvns.milan.io.MilanIO;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.HTTPComm;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableCellEditor;

import org.joda.time.LocalDate;

/**
 * Holds only static members: showDialog builds a plain JDialog from UIUtils and fills it with the
 * nested panels, and no instance of this class is created here.
 */
public class TherapistDialog extends JDialog {
	/**
	 * Returns null when the user cancels or closes, or when rebuilding the therapist fails after a
	 * save. A null therapist means a new record. Any exception thrown while the panels load their
	 * rows propagates to the caller before the dialog is shown.
	 */
	public static Therapist showDialog( Frame f, 
										Therapist therapist, 
										Session session,
										MilanIO milanIO) throws Exception {
		// One HTTPComm is shared by all panels, for both their construction and every later save.
		HTTPComm comm = milanIO.getComm();
		// A null therapist gets the title "New Therapist"; otherwise the title is "Last, First",
		// for example "Smith, Ann".
		final JDialog d = UIUtils.createDialog(f,therapist==null?"New Therapist":therapist.getLName()+", "+therapist.getFName(),true);
		d.setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// The panels keep their own references to session and therapist, so the OK handler only
		// has to call them in order.
		final TherapistInfo _therapistInfo = new TherapistInfo(session,therapist);
		final TherapistPayorInfo _therapistPayorInfo = new TherapistPayorInfo(therapist,session,comm);
		final TherapistFacilityInfo _therapistFacilityInfo = 
				new TherapistFacilityInfo(therapist,session,comm);
		final TherapistCredentialInfo _therapistCredentialInfo = 
				new TherapistCredentialInfo(therapist,session,comm);
		
		Container contentPane = d.getContentPane();
		contentPane.setLayout(new GridBagLayout());
		contentPane.add(_therapistInfo,new GBC(0,0,1,1,1.0,0,GBC.WEST,GBC.BOTH));
		contentPane.add(_therapistFacilityInfo,new GBC(0,1,1,1,1.0,1.0,GBC.NORTH,GBC.BOTH));
		contentPane.add(_therapistPayorInfo,new GBC(0,2,1,1,1.0,1.0,GBC.NORTH,GBC.BOTH));
		contentPane.add(_therapistCredentialInfo,new GBC(0,3,1,1,1.0,1.0,GBC.NORTH,GBC.BOTH));
		
		JPanel p = new JPanel();
		// The same predicate is evaluated in each panel and column model; here it chooses between
		// an OK+Cancel and a Close-only button bar and sets the info fields' editability.
		final boolean canEdit = !session.hasPerm(Perm.NERF) && session.hasPerm(Perm.ADMIN);
		// A one-element array lets the anonymous OK action record success where the code after
		// setVisible can read it, since captured locals cannot be reassigned.
		final boolean[] saved = new boolean[1];
		if(canEdit) {
			JButton btn = new JButton(new AbstractAction("OK") {
				public void actionPerformed(ActionEvent ae) {
					// err starts true, so an exception from any validator leaves it set. The error
					// is then shown, nothing is sent, and the dialog stays open for correction.
					boolean err = true;
					try {
						// validate the data
						if(!_therapistInfo.validateData(session)) return;
						// Each table validator stops any open cell edit before checking, so a
						// value still being typed is committed and checked.
						_therapistFacilityInfo.validateData(session);
						_therapistPayorInfo.validateData();
						_therapistCredentialInfo.validateData();
						
						err = false;
					}
					catch(Exception e) {
						MsgDlg.showError(d,e);
					}
					
					if(!err) {
						// Saves run in sequence with no rollback. If a later save throws, the
						// earlier ones have already been sent; the exception is shown and saved[0]
						// stays false.
						try {
							// send the data
							Therapist theTherapist = _therapistInfo.getTherapist();
							_therapistInfo.save(session, theTherapist, comm);
							_therapistFacilityInfo.save(theTherapist, comm);
							_therapistPayorInfo.save(theTherapist,session, comm);
							_therapistCredentialInfo.save(theTherapist, comm);
							// The flag is set before dispose so that, once setVisible returns, the
							// method returns the therapist rather than null.
							saved[0] = true;
							d.dispose();
						}
						catch(Exception e) {
							MsgDlg.showException(d,e);
						}
						
					}
				}
			});
			// Only the info panel is toggled here. The tables get their read-only state from each
			// column model's isCellEditable and from the Add/Remove buttons not being created.
			_therapistInfo.setEditable(true);
			btn.setMnemonic('O');
			p.add(btn);
		}
		else {
			_therapistInfo.setEditable(false);
		}
		
		// Cancel/Close only disposes the dialog; nothing is sent and saved[0] remains false, so
		// showDialog returns null.
		JButton btn = new JButton(new AbstractAction(canEdit?"Cancel":"Close") {
			public void actionPerformed(ActionEvent ae) {
				d.dispose();
			}
		});
		btn.setMnemonic('C');
		p.add(btn);
		// The row index 100 just has to be larger than the panels' rows 0 to 3, so the button bar
		// sits below them.
		contentPane.add(p,new GBC(0,100,1,1,1.0,0,GBC.CENTER,GBC.BOTH));
		
		// now show the dialog
		MilanApp.forceFit(d,true);
		d.setVisible(true);
		try {
			// This runs after the modal dialog closes. On Cancel or Close the result is null;
			// after a save it rebuilds a Therapist from the fields, or is null if that throws.
			if(!saved[0]) return null;
			return _therapistInfo.getTherapist();
		}
		catch(Exception ex) {
			return null;
		}
	}
	/**
	 * Top panel holding the therapist's own fields. _therapist supplies the id for getTherapist
	 * and is replaced after a save. _isNewTherapist is fixed at construction, so the duplicate
	 * check depends on how the dialog was opened, not on later saves.
	 */
	private static class TherapistInfo extends JPanel {
		final JTextField _firstName = UIUtils.createTextField(10), 
						 _lastName = UIUtils.createTextField(10),
						 _middleName = UIUtils.createTextField(10),
						 _SSN = UIUtils.createTextField(10),
						 _client = UIUtils.createTextField(10);
		final DateTimeEditor _birthDate = new DateTimeEditor(true,"Birth Date"),
							_effective = new DateTimeEditor(true,"Effective"),
							_expires = new DateTimeEditor(true,"Expires");
		/**
		 * _region and _payscale are only declared here because their items come from the session
		 * and are created in the constructor.
		 */
		final JComboBox _gender = new JComboBox(Gender.values()),
							_region, _payscale;
		Session _session;
		Therapist _therapist;
		boolean _isNewTherapist;
		// therapist = null for new therapist
		public TherapistInfo(Session session,Therapist therapist) {
			super(new GridBagLayout());
			_session = session;
			_therapist = therapist;
			_isNewTherapist = (therapist == null);
			// The session's regions and payscales are copied into new lists before sorting, so the
			// session collections keep their own order. Sorting is case-insensitive by toString,
			// for example "east" before "North".
			ArrayList regions = new ArrayList(), payscales = new ArrayList();
			regions.addAll(session.getRegions());
			payscales.addAll(session.getPayscale2s());
			Collections.sort(regions,new OrderByToStringIgnoreCase());
			Collections.sort(payscales,new OrderByToStringIgnoreCase());
			_region = new JComboBox(regions.toArray());
			_payscale = new JComboBox(payscales.toArray());
			setBorder(new TitledBorder("Therapist Information"));
			int y = 0;
			add(new JLabel("First Name"),new GBC(0,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(_firstName,new GBC(1,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(new JLabel("Middle Name"),new GBC(2,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(_middleName,new GBC(3,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(new JLabel("Last Name"),new GBC(4,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(_lastName,new GBC(5,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			
			y=1;
			add(new JLabel("SSN"),new GBC(0,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(_SSN,new GBC(1,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(new JLabel("Birth Date"),new GBC(2,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(_birthDate,new GBC(3,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(new JLabel("Gender"),new GBC(4,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(_gender,new GBC(5,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			
			y=2;
			add(new JLabel("Region"),new GBC(0,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(_region,new GBC(1,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(new JLabel("Client"),new GBC(2,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(_client,new GBC(3,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(new JLabel("Payscale"),new GBC(4,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(_payscale,new GBC(5,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			
			y=3;
			add(new JLabel("Effective"),new GBC(0,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(_effective,new GBC(1,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(new JLabel("Expires"),new GBC(4,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(_expires,new GBC(5,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			// Fields are filled only after every component has been created and laid out, since
			// setTherapist touches all of them.
			setTherapist(therapist);
		}
		/**
		 * Every field is reset first, so a null therapist ends with blank text, no gender, region
		 * or payscale selected, and the effective/expires editors set to the DateUtils begin/end
		 * bounds. The client field is made read-only regardless of permission.
		 */
		private void setTherapist(Therapist therapist ) {
			_therapist = therapist;
			_firstName.setText("");
			_middleName.setText("");
			_lastName.setText("");
			_SSN.setText("");
			_birthDate.setDate(null);
			_client.setText("");
			_client.setEditable(false);
			_gender.setSelectedIndex(-1);
			_region.setSelectedIndex(-1);
			_payscale.setSelectedIndex(-1);
			// A failure while setting the default date bounds is swallowed so that the form still
			// opens; the therapist's own dates overwrite them below anyway.
			try { 
				_effective.setLocalDate(DateUtils.LOCALTIMEBEGINS);
				_expires.setLocalDate(DateUtils.LOCALTIMEENDS);
			}
			catch (Exception ex) {
				// ignore
			}
			if(therapist != null) {
				_firstName.setText(therapist.getFName());
				_middleName.setText(therapist.getMName());
				_lastName.setText(therapist.getLName());
				_SSN.setText(therapist.getSSN());
				_birthDate.setLocalDate(therapist.getDoB());
				_gender.setSelectedItem(therapist.getGender());
				_region.setSelectedItem(therapist.getRegion());
				// The client field is display only: getTherapist takes the client from the session
				// user, not from this text.
				_client.setText(therapist.getClient().toString());
				_payscale.setSelectedItem(therapist.getPayscale2());
				_effective.setLocalDate(therapist.getEffective());
				_expires.setLocalDate(therapist.getExpires());
			}
		}
		/**
		 * Checks run in a fixed order and the first failure is thrown with its message, for
		 * example a missing gender is reported before a missing region. Without permission the
		 * method returns false without any message.
		 */
		protected boolean validateData(Session session) throws Exception {
			if(session.hasPerm(Perm.NERF) || !session.hasPerm(Perm.ADMIN)) return false;
			if(_birthDate.getDate()==null) 
				throw new Exception("Must select a birthdate!");
			if(_gender.getSelectedItem()==null) 
				throw new Exception("Must select a gender!");
			if(_region.getSelectedItem()==null) 
				throw new Exception("Must select a region!");
			if(_payscale.getSelectedItem()==null) 
				throw new Exception("Must select a payscale!");
			if(_effective.getDate()==null) 
				throw new Exception("Must select an effective date!");
			if(_expires.getDate()==null) 
				throw new Exception("Must select an expiration date!");
			// isBefore is strict, so identical effective and expiry dates pass. An expiry of the
			// 1st with an effective date of the 2nd throws.
			if(_expires.getDate().isBefore(_effective.getDate())) 
				throw new Exception("Expiration date cannot be before effective date!");
			// The candidate built here is what both the duplicate scan and therapist.validate()
			// inspect, so they see exactly what would be sent.
			Therapist therapist = getTherapist();

			boolean dup = false;
			// Only new therapists are scanned. A match is the same SSN ignoring case, or the same
			// first and last names (ignoring case) plus an equal birth date. Entries sharing the
			// candidate's id are skipped, and a new candidate has id 0.
			if(_isNewTherapist) {
				for(Therapist t : session.getTherapists()) {
					if(therapist.getId() == t.getId()) continue;
					if(therapist.getSSN().equalsIgnoreCase(t.getSSN()) || 
							(therapist.getFName().equalsIgnoreCase(t.getFName()) && 
							 therapist.getLName().equalsIgnoreCase(t.getLName()) && 
							 therapist.getDoB().equals(t.getDoB()))) {
						dup = true;
						break;
					}
				}
				// A duplicate cannot be overridden from this dialog: the message is shown and
				// false makes the OK handler return without saving.
				if(dup) {
					JOptionPane.showMessageDialog(getRootPane(), 
									"The therapist you have just entered appears to be a duplicate.\n" +
									"Please check for expired therapists, duplicate names, or social security numbers.");
					return false;
				}
			}
			// validate() yields null when valid. An Exception result is rethrown as is; any other
			// object becomes the message via toString.
			Object validation = therapist.validate();
			if(validation != null) {
				if(validation instanceof Exception) throw (Exception)validation;
				else throw new Exception(validation.toString());
			}
			return true;
		}
		/**
		 * Each call builds a new Therapist rather than updating _therapist. The id comes from
		 * _therapist or is 0; the client comes from the logged-in user of the session. Any
		 * exception from the constructor propagates.
		 */
		protected Therapist getTherapist() throws Exception {
			return new Therapist(	_therapist == null ? 0 : _therapist.getId(),
									_session.getUser().getClient(), 
									(Region)_region.getSelectedItem(), (Payscale2)_payscale.getSelectedItem(), 
									_firstName.getText(), _middleName.getText(), 
									_lastName.getText(), 
									_SSN.getText(), _birthDate.getDate(), 
									(Gender)_gender.getSelectedItem(), 
									_effective.getDate(), _expires.getDate(),true);
		}
		/**
		 * After sending, any cached therapist with the same id is removed and the saved object is
		 * appended, so the session list ends with one entry for that id. It is then re-sorted by
		 * Therapist's natural ordering.
		 */
		protected void save(Session session,Therapist therapist,HTTPComm comm) throws Exception {
			if(session.hasPerm(Perm.NERF) || !session.hasPerm(Perm.ADMIN)) return;
			therapist.send(comm);
			// Updating _therapist means a later getTherapist call, such as the one showDialog
			// makes after closing, reuses the saved therapist's id.
			_therapist = therapist;
			List therapists = session.getTherapists();
			Iterator i = therapists.iterator();
			
			// replace any cached copy of this therapist with the saved one
			while(i.hasNext())
				if(((Therapist)i.next()).getId() == therapist.getId()) i.remove();
			therapists.add(therapist);
			Collections.sort(therapists);
		}
		/**
		 * The client field is left alone here; setTherapist has already made it read-only.
		 */
		protected void setEditable(boolean val) {
			_firstName.setEditable(val);
			_middleName.setEditable(val);
			_lastName.setEditable(val);
			_birthDate.setEnabled(val);
			_SSN.setEditable(val);
			_gender.setEnabled(val);
			_region.setEnabled(val);
			_payscale.setEnabled(val);
			_effective.setEnabled(val);
			_expires.setEnabled(val);
		}
	}
	/**
	 * Middle panel editing the therapist's facility rows. Rows are taken from the session's
	 * facility-therapist ACL list and edited in place through the column model's list. Add/Remove
	 * buttons exist only with permission.
	 */
	private static class TherapistFacilityInfo extends JPanel {
		TherapistFacilityColumnModel _tfcm;
		JTable _tftable;
		Session _session;
		public TherapistFacilityInfo(Therapist therapist,
						Session session,
						HTTPComm comm) throws Exception {
			super(new GridBagLayout());
			_session = session;
			setBorder(new TitledBorder("Therapist Facilities"));
			List<TherapistFacility> tfl = TherapistFacility.load(therapist, session, comm);
			_tfcm = new TherapistFacilityColumnModel(session,tfl);
			_tftable = _tfcm.createTable();
			_tftable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			JScrollPane sp = new JScrollPane(_tftable);
			Dimension d = sp.getPreferredSize();
			// The scroll pane keeps its preferred width but is given a fixed preferred height of
			// 80.
			d = new Dimension(d.width,80);
			sp.setPreferredSize(d);
			sp.setSize(d);
			add(sp,new GBC(0,0,1,1,1.0,1.0,GBC.WEST,GBC.BOTH));
			if(!_session.hasPerm(Perm.NERF) && _session.hasPerm(Perm.ADMIN)) {
				JPanel p = new JPanel(new GridBagLayout());
				JButton btn = new JButton(new AbstractAction("Add") {
					public void actionPerformed(ActionEvent ae) {
						addFacility();
					}
				});
				p.add(btn,new GBC(0,0,1,1,0.0,0.0,GBC.WEST,GBC.HORIZONTAL));
				btn = new JButton(new AbstractAction("Remove") {
					public void actionPerformed(ActionEvent ae) {
						delFacility();
					}
				});
				p.add(btn,new GBC(0,1,1,1,0.0,0.0,GBC.WEST,GBC.HORIZONTAL));
				add(p,new GBC(1,0,1,1,0.0,0.0,GBC.NORTHWEST,GBC.NONE));
			}
		}
		/**
		 * Appends a placeholder row of ACL type 3 with facility 0, therapist 0 and the widest date
		 * range. validate rejects facility 0, so the user must pick one, and the therapist id is
		 * filled in at send time.
		 */
		private void addFacility() {
			try {
				_tfcm.getList().add(new TherapistFacility(new ACL.ACLType(3),0,0,0,
								DateUtils.LOCALTIMEBEGINS,DateUtils.LOCALTIMEENDS));
				_tfcm.fireTableDataChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		/**
		 * Refuses to drop below one row. With a single row the error is shown before the selection
		 * is even checked; with two rows and none selected the second error is shown instead.
		 */
		private void delFacility() {
			if(_tfcm.getList().size() < 2) {
				MsgDlg.showError(this,"You must have at least one facility","Too Few Facilities");
				return;				
			}
			int row = _tftable.getSelectedRow();
			if(row == -1) {
				MsgDlg.showError(this,"You need to select a facility to delete","No Facility Selected");
				return;				
			}
			// Any open edit is committed to its row before the list shrinks, rather than leaving
			// the editor tied to an index that then belongs to another row.
			if(_tftable.isEditing()) {
				TableCellEditor editor = _tftable.getCellEditor();
				if(editor != null) editor.stopCellEditing();
			}
			_tfcm.getList().remove(row);
			_tfcm.fireTableDataChanged();
		}
		/**
		 * A new therapist starts with no facility rows, so the emptiness check here is what
		 * enforces at least one. Rows are then checked in table order and the first message is
		 * thrown.
		 */
		protected void validateData(Session session) throws Exception {
			if(_session.hasPerm(Perm.NERF) || !_session.hasPerm(Perm.ADMIN)) return;
			if(_tftable.isEditing()) {
				TableCellEditor editor = _tftable.getCellEditor();
				if(editor != null) editor.stopCellEditing();
			}
			List list = _tfcm.getList();
			if(list.size() < 1) throw new Exception("You need to add at least one facility!");
			Object val;
			for(TherapistFacility tf : (List<TherapistFacility>)list) {
				val = tf.validate(_session);
				if(val != null) throw new Exception(val.toString());
			}
		}
		/**
		 * The rows are sent, then every cached facility-therapist ACL whose itemB equals this
		 * therapist's id is removed and the table rows are appended. For example, three cached
		 * entries and two table rows leave two. Rows that send skipped as duplicates are still
		 * appended here.
		 */
		protected void save(Therapist therapist,HTTPComm comm) throws Exception {
			if(_session.hasPerm(Perm.NERF) || !_session.hasPerm(Perm.ADMIN)) return;
			List list = _tfcm.getList();
			TherapistFacility.send(therapist, list, comm);
			List al = _session.getFacilityThera();
			Iterator i = al.iterator();
			
			// drop this therapist's cached entries before adding the saved ones
			while(i.hasNext()) {
				if(((ACL)i.next()).getItemB() == therapist.getId()) i.remove();
			}
			for(Object o : list) al.add(o);
		}
	}
	/**
	 * Bottom panel for credential rows, mirroring the facility panel. Unlike that panel,
	 * validateData does not require a row, while delCredential still refuses to remove the last
	 * remaining one.
	 */
	private static class TherapistCredentialInfo extends JPanel {
		TherapistCredentialColumnModel _tccm;
		JTable _tctable;
		Session _session;
		public TherapistCredentialInfo(Therapist therapist, 
									Session session,
									HTTPComm comm) throws Exception {
			super(new GridBagLayout());
			_session = session;
			setBorder(new TitledBorder("Therapist Credentials"));
			List<TherapistCredential> tcl = TherapistCredential.load(therapist, session, comm);
			_tccm = new TherapistCredentialColumnModel(session,tcl);
			_tctable = _tccm.createTable();
			_tctable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			JScrollPane sp = new JScrollPane(_tctable);
			Dimension d = sp.getPreferredSize();
			d = new Dimension(d.width,80);
			sp.setPreferredSize(d);
			sp.setSize(d);
			add(sp,new GBC(0,0,1,1,1.0,1.0,GBC.WEST,GBC.BOTH));
			if(!_session.hasPerm(Perm.NERF) && _session.hasPerm(Perm.ADMIN)) {
				JPanel p = new JPanel(new GridBagLayout());
				JButton btn = new JButton(new AbstractAction("Add") {
					public void actionPerformed(ActionEvent ae) {
						addCredential();
					}
				});
				p.add(btn,new GBC(0,0,1,1,0.0,0.0,GBC.WEST,GBC.HORIZONTAL));
				btn = new JButton(new AbstractAction("Remove") {
					public void actionPerformed(ActionEvent ae) {
						delCredential();
					}
				});
				p.add(btn,new GBC(0,1,1,1,0.0,0.0,GBC.WEST,GBC.HORIZONTAL));
				add(p,new GBC(1,0,1,1,0.0,0.0,GBC.NORTHWEST,GBC.NONE));
			}
		}
		/**
		 * Placeholder row of ACL type 7 with credential 0 and the widest date range; validate
		 * rejects credential 0 until one is chosen.
		 */
		private void addCredential() {
			try {
				_tccm.getList().add(new TherapistCredential(new ACL.ACLType(7),0,0,0,
								DateUtils.LOCALTIMEBEGINS,DateUtils.LOCALTIMEENDS));
				_tccm.fireTableDataChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		/**
		 * With one row the "too few" error wins over the selection check; the edit is committed
		 * before removal for the same reason as in delFacility.
		 */
		private void delCredential() {
			if(_tccm.getList().size() < 2) {
				MsgDlg.showError(this,"You must have at least one credential","Too Few Credentials");
				return;				
			}
			int row = _tctable.getSelectedRow();
			if(row == -1) {
				MsgDlg.showError(this,"You need to select a credential to delete","No Credential Selected");
				return;				
			}
			if(_tctable.isEditing()) {
				TableCellEditor editor = _tctable.getCellEditor();
				if(editor != null) editor.stopCellEditing();
			}
			_tccm.getList().remove(row);
			_tccm.fireTableDataChanged();
		}
		/**
		 * An empty credential list passes; each row otherwise goes through
		 * TherapistCredential.validate, and the first message is thrown.
		 */
		protected void validateData() throws Exception {
			if(_session.hasPerm(Perm.NERF) || !_session.hasPerm(Perm.ADMIN)) return;
			if(_tctable.isEditing()) {
				TableCellEditor editor = _tctable.getCellEditor();
				if(editor != null) editor.stopCellEditing();
			}
			Object val;
			for(TherapistCredential tc : _tccm.getList()) {
				val = tc.validate();
				if(val != null) throw new Exception(val.toString());
			}
		}
		/**
		 * Same send-then-replace step as the facility panel, but against the session's
		 * credential-therapist cache.
		 */
		protected void save(Therapist therapist,HTTPComm comm) throws Exception {
			if(_session.hasPerm(Perm.NERF) || !_session.hasPerm(Perm.ADMIN)) return;
			List list = _tccm.getList();
			TherapistCredential.send(therapist, list, comm);
			List al = _session.getCredentialThera();
			Iterator i = al.iterator();
			
			// drop this therapist's cached entries before adding the saved ones
			while(i.hasNext()) {
				if(((ACL)i.next()).getItemB() == therapist.getId()) i.remove();
			}
			for(Object o : list) al.add(o);
		}
	}
	/**
	 * Panel for payor rows. Rows come from the session's payor sets for this therapist. Adding or
	 * removing a row sets _dirty, while edits to existing rows are detected through each row's
	 * isDirty at save time. The table scrolls horizontally because its seven columns are not
	 * auto-resized.
	 */
	private static class TherapistPayorInfo extends JPanel {
		TherapistPayorColumnModel _tpcm;
		JTable _tptable;
		Session _session;
		Therapist _therapist;
		boolean _dirty;
		public TherapistPayorInfo(Therapist therapist, Session session, HTTPComm comm) throws Exception {
			super(new GridBagLayout());
			_session = session;
			_therapist = therapist;
			_dirty = false;
			setBorder(new TitledBorder("Therapist Payors"));
			List tpl = session.getTherapistPayorSets(therapist);
			_tpcm = new TherapistPayorColumnModel(session,tpl);
			_tptable = _tpcm.createTable();
			_tptable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			_tptable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			JScrollPane sp = new JScrollPane(_tptable,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
			Dimension d = sp.getPreferredSize();
			d = new Dimension(d.width,80);
			sp.setPreferredSize(d);
			sp.setSize(d);
			add(sp,new GBC(0,0,1,1,1.0,1.0,GBC.WEST,GBC.BOTH));
			if(!_session.hasPerm(Perm.NERF) && _session.hasPerm(Perm.ADMIN)) {
				JPanel p = new JPanel(new GridBagLayout());
				JButton btn = new JButton(new AbstractAction("Add") {
					public void actionPerformed(ActionEvent ae) {
						addPayor();
					}
				});
				p.add(btn,new GBC(0,0,1,1,0.0,0.0,GBC.WEST,GBC.HORIZONTAL));
				btn = new JButton(new AbstractAction("Remove") {
					public void actionPerformed(ActionEvent ae) {
						delPayor();
					}
				});
				p.add(btn,new GBC(0,1,1,1,0.0,0.0,GBC.WEST,GBC.HORIZONTAL));
				add(p,new GBC(1,0,1,1,0.0,0.0,GBC.NORTHWEST,GBC.NONE));
			}
		}
		private void addPayor() {
			try {
				// A new therapist has no id yet, so new rows get 0; save stamps the saved
				// therapist's id onto every row before sending.
				int therapist = _therapist == null ? 0 : _therapist.getId(); 
				// The null payor makes validateData reject the row until a payor is chosen.
				_tpcm.getList().add(new TherapistPayorSet(therapist,null,0,DateUtils.LOCALTIMEBEGINS,DateUtils.LOCALTIMEENDS,"","","","",true));
				_tpcm.fireTableDataChanged();
				_dirty = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		/**
		 * Unlike the facility and credential panels, there is no minimum row count, so every payor
		 * row may be removed.
		 */
		private void delPayor() {
			int row = _tptable.getSelectedRow();
			if(row == -1) {
				MsgDlg.showError(this,"You need to select a payor to delete","No Payor Selected");
				return;				
			}
			if(_tptable.isEditing()) {
				TableCellEditor editor = _tptable.getCellEditor();
				if(editor != null) editor.stopCellEditing();
			}
			_tpcm.getList().remove(row);
			_tpcm.fireTableDataChanged();
			_dirty = true;
		}
		/**
		 * For each row: a missing payor throws. Otherwise row.validate() runs, and the extra NPI
		 * and taxonomy checks apply only when it passed and the payor's bill type id exceeds 999.
		 * The first message found is thrown.
		 */
		protected void validateData() throws Exception {
			if(_session.hasPerm(Perm.NERF) || !_session.hasPerm(Perm.ADMIN)) return;
			if(_tptable.isEditing()) {
				TableCellEditor editor = _tptable.getCellEditor();
				if(editor != null) editor.stopCellEditing();
			}
			Object val;
			for(TherapistPayorSet tps : _tpcm.getList()) {
				if(tps.getPayor() == null) throw new Exception("You must select a payor.");
				// payors 99 and 100 are not checked
				if(tps.getPayor().getId() == 99 || tps.getPayor().getId() == 100) continue;
				
				val = tps.validate();

				if(val == null) {
					if(tps.getPayor().getBillType().getId() > 999) {
						// rendering NPI must be 10 digits, not all the same
						Pattern pattern = Pattern.compile("\\D"); // anything but a digit
						Matcher matcher = pattern.matcher(tps.getAccount1());
						if(matcher.find() || tps.getAccount1().length() != 10) {
							val = "Rendering NPI for " + tps.getPayor() + " must be 10 digits";
						}
						// The repeat test runs even when the length test already failed and can
						// replace its message. "1111111111" and "11" both end as "Invalid
						// rendering NPI", and so does an empty string, because the loop never
						// runs.
						boolean diff = false;
						for(int i = 1; i < tps.getAccount1().length(); i++) {
							if(tps.getAccount1().charAt(i) != tps.getAccount1().charAt(i-1)) {
								diff = true;
							}
						}
						if(!diff)  val = "Invalid rendering NPI for " + tps.getPayor();
						// Taxonomy is only checked once the NPI passes. Lengths 0 and 10 are
						// accepted; 9 is rejected.
						if(val == null) {
							// taxonomy is optional, but must be 10 characters if given
							if(tps.getAccount3().length() != 0 && tps.getAccount3().length() != 10) {
								val = "Taxonomy for " + tps.getPayor() + " must be 10 characters";
							}
						}
					}
				}
				if(val != null) throw new Exception(val.toString());
			}
		}
		/**
		 * Nothing is sent unless a row was added or removed or some row reports isDirty. When
		 * something changed, every row is resent, not just the changed ones.
		 */
		protected void save(Therapist therapist,Session session,HTTPComm comm) throws Exception {
			if(_session.hasPerm(Perm.NERF) || !_session.hasPerm(Perm.ADMIN)) return;
			if(!_dirty) {
				for(TherapistPayorSet tps : _tpcm.getList()) if(tps.isDirty()) _dirty = true;
			}
			if(_dirty) {
				// set starts at 0 for the first row. After each send, the copy's getSet() value is
				// passed into the next row's copy and send, chaining all rows through one set
				// value.
				int set = 0;
				ArrayList tpl = new ArrayList();
				for(TherapistPayorSet tps : _tpcm.getList()) {
					tps.setTherapist(therapist.getId());
					TherapistPayorSet tps2 = new TherapistPayorSet(tps,set);
					tps2.send(set,comm);
					set = tps2.getSet();
					tpl.add(tps2);
				}
				// Only the sent copies are appended to the session's payor-set collection; _dirty
				// is then cleared, so a repeated call with no new changes sends nothing.
				if(tpl.size() > 0) {
					session.getTherapistPayorSets().addAll(tpl);
				}
				_dirty = false;
			}
		}
	}
	/**
	 * Four-column model over the credential rows. Every cell is editable exactly when the
	 * permission test passes. Column 1 shows itemC, labeled "Defunct", as a checkbox value.
	 */
	private static class TherapistCredentialColumnModel extends AbstractColumnModel<TherapistCredential> {
		private Session _session;
		public TherapistCredentialColumnModel(Session session,List<TherapistCredential> lst) {
			super(lst);
			_session = session;
		}
		@Override public boolean isCellEditable(int col,TherapistCredential row) {
			return !_session.hasPerm(Perm.NERF) && _session.hasPerm(Perm.ADMIN);
		}
		@Override public int getNumCols() {
			return 4;
		}
		@Override public Object getColValue(int colNum, TherapistCredential rowData) {
			switch(colNum) {
				// The stored id is turned into the session's Lookup so that the cell shows the
				// credential and the combo editor can match it.
				case 0: return _session.getCredential(rowData.getCredential());
				// Any nonzero itemC shows as true; for example 0 gives false and 1 or 2 give true.
				case 1: if(rowData.getMoot()==0) return false; else return true;
				case 2: return rowData.getEffective();
				case 3: return rowData.getExpires();
			}
			return null;
		}
		@Override public String getTableName() {
			return "Therapist Credentials";
		}
		@Override public String getTitle(int colNum) {
			switch(colNum) {
				case 0: return "Credential";
				case 1: return "Defunct";
				case 2: return "Effective";
				case 3: return "Expires";
			}
			return "";
		}
		@Override public int getWidth(int colNum) {
			switch(colNum) {
				case 0: return 22;
				case 1: return 5;
				case 2: return 16;
				case 3: return 16;
			}	return 16;
		}
		/**
		 * These classes are the keys registered in setTableRenderers and setTableEditors: Lookup
		 * gets the credential combo, LocalDate gets the date editor and renderer, and Boolean is
		 * left to the table's defaults.
		 */
		@Override public Class getClass(int colNum) {
			switch(colNum) {
				case 0: return Lookup.class;
				case 1: return Boolean.class;
				case 2: return LocalDate.class;
				case 3: return LocalDate.class;
			}
			return Object.class;
		}
		@Override public void setTableRenderers(JTable table) {
		    super.setTableRenderers(table);
			table.setDefaultRenderer(LocalDate.class,RenderLocalDate.getRenderer());
		}
		/**
		 * The combo is filled once, when the table is created, from a sorted copy of the session's
		 * credentials; credentials added to the session later do not appear until the dialog is
		 * reopened.
		 */
		@Override public void setTableEditors(JTable table) {
		    super.setTableEditors(table);
			List <Lookup> lst;
			lst = new ArrayList<Lookup>(_session.getCredentials());
			Collections.sort(lst);
			table.setDefaultEditor(Lookup.class,new DefaultCellEditor(new JComboBox(lst.toArray())));
			table.setDefaultEditor(LocalDate.class,new TableDateTimeEditor());
		}

		/**
		 * Values of an unexpected type are ignored and the row is left unchanged. Column 1 writes
		 * 1 for true and 0 for false.
		 */
		public void setValueAt(Object value,int row,int col) {
			TherapistCredential rd = getRow(row);
			switch(col) {
				case 0: if(value instanceof Lookup) {
					rd.setCredential(((Lookup)value).getId());
				} break;
				case 1: if(value instanceof Boolean) {
					if(((Boolean)value).booleanValue()) {
						rd.setMoot(1);
					} else {
						rd.setMoot(0);
					}
				} break;
				case 2: if(value instanceof LocalDate) rd.setEffective((LocalDate)value); break;
				case 3: if(value instanceof LocalDate) rd.setExpires((LocalDate)value); break;
			}
		}
	}
	/**
	 * Three-column model over the facility rows. Cells show the session's Facility for the stored
	 * id, and the editor's choices come from the user's facilities.
	 */
	private static class TherapistFacilityColumnModel extends AbstractColumnModel<TherapistFacility> {
		private Session _session;
		public TherapistFacilityColumnModel(Session session,List<TherapistFacility> lst) {
			super(lst);
			_session = session;
		}
		@Override public boolean isCellEditable(int col,TherapistFacility row) {
			return !_session.hasPerm(Perm.NERF) && _session.hasPerm(Perm.ADMIN);
		}
		@Override public int getNumCols() {
			return 3;
		}
		@Override public Object getColValue(int colNum, TherapistFacility rowData) {
			switch(colNum) {
				case 0: return _session.getFacility(rowData.getFacility());
				case 1: return rowData.getEffective();
				case 2: return rowData.getExpires();
			}
			return null;
		}
		@Override public String getTableName() {
			return "Therapist Facilities";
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
				case 1: return 16;
				case 2: return 16;
			}
			return 9;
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
			// The combo lists a sorted copy of the user's facilities, using Facility's natural
			// ordering.
			List<Facility> lst = new ArrayList<Facility>(_session.getUserFacilities());
			Collections.sort(lst);
			table.setDefaultEditor(Facility.class,new DefaultCellEditor(new JComboBox(lst.toArray())));
			table.setDefaultEditor(LocalDate.class,new TableDateTimeEditor());
		}
		/**
		 * Only values of the expected type are applied; the row stores the facility id, not the
		 * Facility object.
		 */
		public void setValueAt(Object value,int row,int col) {
			TherapistFacility rd = getRow(row);
			switch(col) {
				case 0: if(value instanceof Facility) rd.setFacility(((Facility)value).getId()); break;
				case 1: if(value instanceof LocalDate) rd.setEffective((LocalDate)value); break;
				case 2: if(value instanceof LocalDate) rd.setExpires((LocalDate)value); break;
			}
		}
	}
	/**
	 * Seven-column model over the payor sets: payor, two dates, then four free-text account
	 * columns edited as Strings.
	 */
	private static class TherapistPayorColumnModel extends AbstractColumnModel<TherapistPayorSet> {
		private Session _session;
		public TherapistPayorColumnModel(Session session,List<TherapistPayorSet> lst) {
			super(lst);
			_session = session;
		}
		@Override public boolean isCellEditable(int col,TherapistPayorSet row) {
			return !_session.hasPerm(Perm.NERF) && _session.hasPerm(Perm.ADMIN);
		}
		@Override public int getNumCols() {
			return 7;
		}
		@Override public Object getColValue(int colNum, TherapistPayorSet rowData) {
			switch(colNum) {
				case 0: return rowData.getPayor();
				case 1: return rowData.getEffective();
				case 2: return rowData.getExpires();
				case 3: return rowData.getAccount1();
				case 4: return rowData.getAccount2();
				case 5: return rowData.getAccount3();
				case 6: return rowData.getAccount4();
			}
			return null;
		}
		@Override public String getTableName() {
			return "Therapist Payors";
		}
		@Override public String getTitle(int colNum) {
			switch(colNum) {
				case 0: return "Payor";
				case 1: return "Effective";
				case 2: return "Expires";
				case 3: return "Rendering NPI";
				case 4: return "ZIP Code";
				case 5: return "Taxonomy";
				case 6: return "Legacy ID";
			}
			return "";
		}
		/**
		 * Payor and both dates are 11 wide; the four text columns and any other index are 14.
		 */
		@Override public int getWidth(int colNum) {
			switch(colNum) {
				case 0: return 11;
				case 1: return 11;
				case 2: return 11;
				default: return 14;
			}
		}
		@Override public Class getClass(int colNum) {
			switch(colNum) {
				case 0: return Payor.class;
				case 1: return LocalDate.class;
				case 2: return LocalDate.class;
				case 3: return String.class;
				case 4: return String.class;
				case 5: return String.class;
				case 6: return String.class;
			}
			return Object.class;
		}
		@Override public void setTableRenderers(JTable table) {
		    super.setTableRenderers(table);
			table.setDefaultRenderer(LocalDate.class,RenderLocalDate.getRenderer());
		}
		@Override public void setTableEditors(JTable table) {
		    super.setTableEditors(table);
			// The payor combo is a copy sorted case-insensitively by toString, matching the region
			// and payscale combos.
			List<Payor> lst = new ArrayList<Payor>(_session.getPayors());
			Collections.sort(lst,new OrderByToStringIgnoreCase());
			table.setDefaultEditor(Payor.class,new DefaultCellEditor(new JComboBox(lst.toArray())));
			table.setDefaultEditor(LocalDate.class,new TableDateTimeEditor());
		}
		public void setValueAt(Object value,int row,int col) {
			TherapistPayorSet rd = getRow(row);
			switch(col) {
				// The payor and text columns cast without an instanceof check and rely on the
				// Payor combo and String editors to supply those types; the date columns ignore
				// anything else.
				case 0: rd.setPayor((Payor)value); break;
				case 1: if(value instanceof LocalDate) rd.setEffective((LocalDate)value); break;
				case 2: if(value instanceof LocalDate) rd.setExpires((LocalDate)value); break;
				case 3: rd.setAccount1((String)value); break;
				case 4: rd.setAccount2((String)value); break;
				case 5: rd.setAccount3((String)value); break;
				case 6: rd.setAccount4((String)value); break;
			}
		}
	}
	/**
	 * Facility row stored as an ACL: itemA is the facility id, itemB the therapist id and itemC
	 * the moot value. The copy constructor passes false as its final flag, while the new-row
	 * constructor passes true with an empty label.
	 */
	private static class TherapistFacility extends ACL {
		public TherapistFacility(ACL acl) {
			super( acl.getType(), acl.getItemA(), acl.getItemB(), acl.getItemC(), 
					acl.getEffective(), acl.getExpires(), acl.getLabel(),false);
		}
		public TherapistFacility(ACLType type,int facility,int therapist,int moot,LocalDate eff,LocalDate exp) {
			super( type, facility, therapist, moot, eff, exp, "", true);
		}
		public int getFacility() {
			return getItemA();
		}
		public int getTherapist() {
			return getItemB();
		}
		public void setFacility(int value) {
			setItemA(value);
		}
		public void setTherapist(int value) {
			setItemB(value);
		}
		/**
		 * Checks run in order and return the first message; compareTo > 0 rejects an effective
		 * date after the expiry, so equal dates pass.
		 */
		public Object validate(Session session) {
			if(getFacility() == 0) return "Must select a Facility";
			if(getEffective() == null) return "Must provide an Effective Date";
			if(getExpires() == null) return "Must provide an Expire Date";
			if(getEffective().compareTo(getExpires()) > 0) return "Effective Date cannot be after Expire Date";
			session.getFacility(getFacility());

			return null;
		}
		/**
		 * A null therapist, as for a new record, yields an empty list. Otherwise each cached ACL
		 * whose itemB matches the id is wrapped in a new row object, so table edits do not touch
		 * the cache until save.
		 */
		public static List<TherapistFacility> load(Therapist therapist,Session session,HTTPComm comm) throws Exception {
			List<TherapistFacility> rv = new ArrayList<TherapistFacility>();
			if(therapist != null) {
				List<ACL> tfl = session.getFacilityThera();
				for(ACL tf : tfl) {
					if(tf.getItemB() == therapist.getId()) {
						rv.add(new TherapistFacility(tf));
					}
				}
			}
			return rv;
		}
		/**
		 * The therapist id is stamped on every row before the set lookup, so rows are compared as
		 * they will be sent. A row equal to one already seen is skipped: rows A, B, A send A then
		 * B. An empty list sends nothing.
		 */
		public static void send(Therapist therapist,List<TherapistFacility> list, HTTPComm comm) throws Exception {
			HashSet<TherapistFacility> set = new HashSet(list.size());
			ArrayList<ACL> l2 = new ArrayList<ACL>(list.size());
			for(TherapistFacility tf : list) {
				tf.setTherapist(therapist.getId());
				if(set.contains(tf)) continue;
				set.add(tf);
				l2.add(tf);
			}
			// the first entry is sent with mode 1, the rest with mode 0
			boolean first = true;
			for(ACL a : l2) {
				a.send(first?1:0,comm);
				first = false;
			}
		}
	}
	/**
	 * Credential row stored as an ACL: itemA is the credential id, itemB the therapist id and
	 * itemC the moot value shown in the "Defunct" column.
	 */
	private static class TherapistCredential extends ACL {
		public TherapistCredential(ACL acl) {
			super( acl.getType(), acl.getItemA(), acl.getItemB(), acl.getItemC(), 
					acl.getEffective(), acl.getExpires(), acl.getLabel(),false);
		}
		public TherapistCredential(ACLType type,int credential,int therapist,int moot,LocalDate eff,LocalDate exp) {
			super( type, credential, therapist, moot, eff, exp, "", true);
		}
		public int getCredential() {
			return getItemA();
		}
		public int getTherapist() {
			return getItemB();
		}
		public int getMoot() {
			return getItemC();
		}
		public void setCredential(int value) {
			setItemA(value);
		}
		public void setTherapist(int value) {
			setItemB(value);
		}
		public void setMoot(int value) {
			setItemC(value);
		}
		/**
		 * Same ordered checks as the facility row, but with no session lookup; credential 0 marks
		 * a placeholder that has not been chosen.
		 */
		public Object validate() {
			if(getCredential() == 0) return "Must select a Credential";
			if(getEffective() == null) return "Must provide an Effective Date";
			if(getExpires() == null) return "Must provide an Expire Date";
			if(getEffective().compareTo(getExpires()) > 0) return "Effective Date cannot be after Expire Date";
			return null;
		}
		/**
		 * Mirrors the facility load, filtering the session's credential-therapist cache by itemB.
		 */
		public static List<TherapistCredential> load(Therapist therapist,Session session,HTTPComm comm) throws Exception {
			List<TherapistCredential> rv = new ArrayList<TherapistCredential>();
			if(therapist != null) {
				List<ACL> tcl = session.getCredentialThera();
				for(ACL tc : tcl) {
					if(tc.getItemB() == therapist.getId()) {
						rv.add(new TherapistCredential(tc));
					}
				}
			}
			return rv;
		}
		/**
		 * Same stamping, de-duplication and first-row mode as the facility send, applied to
		 * credential rows.
		 */
		public static void send(Therapist therapist,List<TherapistCredential> list, HTTPComm comm) throws Exception {
			HashSet<TherapistCredential> set = new HashSet(list.size());
			ArrayList<ACL> l2 = new ArrayList<ACL>(list.size());
			for(TherapistCredential tc : list) {
				tc.setTherapist(therapist.getId());
				if(set.contains(tc)) continue;
				set.add(tc);
				l2.add(tc);
			}
			// the first entry is sent with mode 1, the rest with mode 0
			boolean first = true;
			for(ACL a : l2) {
				a.send(first?1:0,comm);
				first = false;
			}
		}
	}
}
