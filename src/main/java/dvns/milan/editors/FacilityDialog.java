/*
 * Builds a dialog to view or edit one facility's details and its list of payor sets, then sends
 * both over HTTP. It returns a facility rebuilt from the form. showDialog stacks a FacilityInfo
 * panel above a FacilityPayorInfo panel. The OK action validates both panels before saving either,
 * and passes the same Facility object to both saves so the payor sets are stamped with its id
 * after it is sent. Session permissions decide which fields are editable and whether each save
 * runs. FacilityPayorColumnModel supplies the payor table's seven read-only columns.
 */
package dvns.milan.editors;

import dvns.data.CustomTimeZone;
import dvns.gui.LinkBox;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.table.AbstractColumnModel;
import dvns.gui.table.RenderLocalDate;
import dvns.milan.MilanApp;
import dvns.milan.data.Facility;
import dvns.milan.data.FacilityPayorSet;
import dvns.milan.data.Lookup;
import dvns.milan.data.Patient;
import dvns.milan.data.Payor;
import dvns.milan.data.Region;
import dvns.milan.data.Session;
import dvns.milan.data.User;
import dvns.milan.io.MilanIO;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.HTTPComm;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

import org.joda.time.LocalDate;

public class FacilityDialog extends JDialog {
	/**
	 * The result is read from the form after setVisible returns, so Cancel or closing the window
	 * still yields a Facility built from the fields. Null comes back only when getFacility throws.
	 */
	public static Facility showDialog(Frame parent, final Facility f, final Session session, final MilanIO io) throws Exception {
		final HTTPComm comm = io.getComm();
		// A null facility means a new one is being created, which sets both the title and an id of
		// 0 in getFacility.
		final JDialog dialog = UIUtils.createDialog(parent, f==null?"New Facility":f.getLabel(), true);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		final FacilityInfo _facilityInfo = new FacilityInfo(f, session);
		final FacilityPayorInfo _facilityPayorInfo = new FacilityPayorInfo(f, session, comm);
		Container c = dialog.getContentPane();
		c.setLayout(new GridBagLayout());
		c.add(_facilityInfo, new GBC(0,0,1,1,1,0,GBC.WEST,GBC.BOTH));
		c.add(_facilityPayorInfo, new GBC(0,1,1,1,1,1,GBC.NORTH,GBC.BOTH));

		JPanel bp = new JPanel(); // buttons
		// Saving needs ADMIN without NERF, so the OK button exists only for such sessions. The
		// same test guards FacilityInfo.validateData and save.
		final boolean saveok = !session.hasPerm(Session.Perm.NERF) && session.hasPerm(Session.Perm.ADMIN);
		if (saveok) {
			JButton button = new JButton(new AbstractAction("OK") {
				public void actionPerformed(ActionEvent e) {
					try {
						// Both panels are validated before anything is sent. A validation failure
						// shows the error and leaves the dialog open for correction.
						_facilityInfo.validateData(session);
						_facilityPayorInfo.validateData();
					}
					catch (Exception x) {
						MsgDlg.showError(dialog, x);
						return;
					}
					try {
						// A fresh Facility is built from the fields rather than modifying the one
						// passed in. It keeps the original id, or 0 when new.
						Facility f = _facilityInfo.getFacility();
						// Details are sent before the payor sets because the payor save stamps
						// each set with f.getId().
						_facilityInfo.save(session, f, comm);
						_facilityPayorInfo.save(f, session, comm);
						dialog.dispose();
					}
					catch (Exception x) {
						// A failure here also keeps the dialog open. If the payor save is the step
						// that throws, the facility details have already been sent.
						MsgDlg.showException(dialog, x);
					}
				}
			});
			button.setMnemonic(KeyEvent.VK_O);
			bp.add(button);
		}
		// Name, type and region follow isSystem alone, so a system session without save rights can
		// still edit them.
		_facilityInfo.setEditable(saveok, session.isSystem());
		JButton button = new JButton(new AbstractAction(saveok?"Cancel":"Close") {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});
		button.setMnemonic(KeyEvent.VK_C);
		bp.add(button);
		// Row 100 only needs to be larger than the panels' rows 0 and 1 to keep the buttons at the
		// bottom.
		c.add(bp, new GBC(0,100,1,1,1,0,GBC.CENTER,GBC.BOTH));
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		MilanApp.forceFit(dialog, false);
		dialog.setVisible(true);
		try { return _facilityInfo.getFacility(); }
		catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Form for the facility's own fields. The combo boxes are filled from session lists, and
	 * getFacility turns the current field values into a new Facility.
	 */
	private static class FacilityInfo extends JPanel {
		final JTextField _name = UIUtils.createTextField(10);
		final JTextField _address1 = UIUtils.createTextField(10);
		final JTextField _address2 = UIUtils.createTextField(10);
		final JTextField _phone = UIUtils.createTextField(10);
		final JTextField _fax = UIUtils.createTextField(10);
		final JTextField _city = UIUtils.createTextField(10);
		final JTextField _state = UIUtils.createTextField(2);
		final JTextField _zip = UIUtils.createTextField(10);
		final DateTimeEditor _effective = new DateTimeEditor(true, "Effective");
		final DateTimeEditor _expires = new DateTimeEditor(true, "Expires");
		JComboBox _type;
		JComboBox _region;
		JComboBox _timeZone;
		LinkBox<User> _user;
		Facility _facility;
		Session _session;

		public FacilityInfo(Facility f, Session s) {
			super(new GridBagLayout());
			_session = s;
			// Working on a copy keeps the sort and the removal of type 9999 out of the session's
			// own list.
			List types = new ArrayList(s.getFacilityTypes());
			Collections.sort(types);
			types.remove(s.getFacilityType(9999));
			List<User> list = s.getUsers();
			// Unlike the types, the user list is sorted as returned, without taking a copy.
			Collections.sort(list);
			_type = new JComboBox(types.toArray());
			_user = new LinkBox<User>(list, true);
			_region = new JComboBox(s.getRegions().toArray());
			_timeZone = new JComboBox(_session.getTimeZones().toArray());
			setBorder(new TitledBorder("Facility Information"));
			add(new JLabel("Name"), new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			add(_name, new GBC(1, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
			add(new JLabel("Contact"), new GBC(2, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			add(_user, new GBC(3, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
			add(new JLabel("Address1"), new GBC(4, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			add(_address1, new GBC(5, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
			add(new JLabel("Phone"), new GBC(0, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			add(_phone, new GBC(1, 1, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
			add(new JLabel("Fax"), new GBC(2, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			add(_fax, new GBC(3, 1, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
			add(new JLabel("Address2"), new GBC(4, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			add(_address2, new GBC(5, 1, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
			add(new JLabel("City"), new GBC(0, 2, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			add(_city, new GBC(1, 2, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
			add(new JLabel("State"), new GBC(2, 2, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
			add(_state, new GBC(3, 2, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			add(new JLabel("Zip"), new GBC(4, 2, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
			add(_zip, new GBC(5, 2, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			add(new JLabel("Region"), new GBC(0, 3, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			add(_region, new GBC(1, 3, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
			add(new JLabel("Type"), new GBC(2, 3, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			add(_type, new GBC(3, 3, 3, 1, 0, 0, GBC.WEST, GBC.BOTH));
			add(new JLabel("Effective"), new GBC(0, 4, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			add(_effective, new GBC(1, 4, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
			add(new JLabel("Time Zone"), new GBC(2, 4, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			add(_timeZone, new GBC(3, 4, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
			add(new JLabel("Expires"), new GBC(4, 4, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			add(_expires, new GBC(5, 4, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
			setFacility(f);
		}

		/**
		 * Every field is cleared first and the dates are reset to the default range. For a null
		 * facility the form therefore stays blank, with dates from LOCALTIMEBEGINS to
		 * LOCALTIMEENDS.
		 */
		private void setFacility(Facility f ) {
			_facility = f;
			_name.setText("");
			_address1.setText("");
			_phone.setText("");
			_address2.setText("");
			_fax.setText("");
			_city.setText("");
			_state.setText("");
			_zip.setText("");
			_timeZone.setSelectedIndex(-1);
			_type.setSelectedIndex(-1);
			_user.setSelectedIndex(-1);
			_region.setSelectedIndex(-1);
			try {
				_effective.setLocalDate(DateUtils.LOCALTIMEBEGINS);
				_expires.setLocalDate(DateUtils.LOCALTIMEENDS);
			}
			catch (Exception x) { // never
			}
			if (f != null) {
				_name.setText(f.getLabel());
				_address1.setText(f.getAddr1());
				_phone.setText(f.getPhone());
				_address2.setText(f.getAddr2());
				_fax.setText(f.getFax());
				_city.setText(f.getCity());
				_state.setText(f.getState());
				_zip.setText(f.getZipCode());
				_type.setSelectedItem(f.getType());
				_user.setSelectedItem(f.getUser());
				_region.setSelectedItem(f.getRegion());
				_effective.setLocalDate(f.getEffective());
				_expires.setLocalDate(f.getExpires());
				_timeZone.setSelectedItem(f.getTimeZone());
			}
		}

		// validates the fields of the edited facility
		protected void validateData(Session s) throws Exception {
			// Sessions that cannot save skip validation entirely, matching the saveok rule in
			// showDialog.
			if (s.hasPerm(Session.Perm.NERF) || !s.hasPerm(Session.Perm.ADMIN)) return;
			Facility f = getFacility();
			// validate returns null when the facility is valid. An Exception result is rethrown as
			// is, and any other object becomes the message of a new Exception.
			Object x = f.validate();
			if (x != null) {
				if (x instanceof Exception) {
					throw (Exception) x;
				} else {
					throw new Exception(x.toString());
				}
			}

			//Ensure time zone in list of zones:
			if (!s.getFacZones().contains(f.getTimeZone())) {
				// This change to the session happens during validation. The zone therefore stays
				// added even if the later save fails.
				s.addFacilityTimeZone(f.getTimeZone());
			}

			String addr = f.getAddr1();
			// The pattern is anchored at the start and case-sensitive. "PO Box 5" and "P.O. Box 5"
			// match, and so does "POINT RD", but "po box" and " PO Box" do not. A match only shows
			// a warning and does not stop the save.
			Pattern pattern = Pattern.compile("(^PO)|(^P\\.O\\.)");
			Matcher matcher = pattern.matcher(addr);
			if (matcher.find()) {
				MsgDlg.showWarning(this, "NOTE: A facility whose address begins with \"PO\" or \"P.O.\" will most\nlikely have its billing denied!  " +
						"Please consider editing the address.");
			}
		}

		/**
		 * The client comes from the logged-in user, not from the edited facility. Any exception
		 * from the date editors propagates to the caller.
		 */
		protected Facility getFacility() throws Exception {
			return new Facility(
					_facility == null ? 0 : _facility.getId(),
					_session.getUser().getClient(),
					(Lookup) _type.getSelectedItem(),
					(Region) _region.getSelectedItem(),
					_user.getSelectedItem(),
					_name.getText(),
					_address1.getText(),
					_address2.getText(),
					_city.getText(),
					_state.getText(),
					_zip.getText(),
					_phone.getText(),
					_fax.getText(),
					_effective.getDate(),
					_expires.getDate(),
					(CustomTimeZone) _timeZone.getSelectedItem(),
					true
			);
		}

		/**
		 * After sending, the session's cached list is refreshed: any entry with the same id is
		 * removed, f is appended, and the list is re-sorted. For example, cached ids 3 and 7 with
		 * f having id 7 leave the old 7 out and the new one in.
		 */
		protected void save(Session s, Facility f, HTTPComm comm) throws Exception {
			if (s.hasPerm(Session.Perm.NERF) || !s.hasPerm(Session.Perm.ADMIN)) return;
			f.send( comm );

			// now get the list of facilities and update the one we changed
			List<Facility> facs = s.getFacilities();
			for (Iterator<Facility> iter = facs.iterator(); iter.hasNext(); ) {
				Facility e = iter.next();
				if (e.getId() == f.getId()) {
					iter.remove();
				}
			}
			facs.add(f);
			Collections.sort(facs);
		}

		/**
		 * btnvisible governs the address, contact and date fields, while systemOnly governs name,
		 * type and region. The time zone box is not touched here.
		 */
		protected void setEditable(boolean btnvisible, boolean systemOnly) {
			_address1.setEditable(btnvisible);
			_phone.setEditable(btnvisible);
			_address2.setEditable(btnvisible);
			_fax.setEditable(btnvisible);
			_city.setEditable(btnvisible);
			_state.setEditable(btnvisible);
			_zip.setEditable(btnvisible);
			_user.setEnabled(btnvisible);
			_name.setEditable(systemOnly);
			_type.setEnabled(systemOnly);
			_region.setEnabled(systemOnly);
			_effective.setEnabled(btnvisible);
			_expires.setEnabled(btnvisible);
		}
	}

	/**
	 * Keeps payor-set edits in the table model's list and marks them in _dirty. Nothing is sent
	 * until save runs.
	 */
	private static class FacilityPayorInfo extends JPanel {
		Session _session;
		Facility _facility;
		FacilityPayorColumnModel _fpcm;
		JTable _fptable;
		boolean _dirty;
		public FacilityPayorInfo(Facility f, Session s, HTTPComm comm) throws Exception {
			super(new GridBagLayout());
			_session = s;
			_facility = f;
			_dirty = false;
			setBorder(new TitledBorder("Facility Payors"));
			List<FacilityPayorSet> fps = s.getFacilityPayorSets(f);
			_fpcm = new FacilityPayorColumnModel(s, fps);
			_fptable = _fpcm.createTable();
			_fptable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			_fptable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			JScrollPane scroll = new JScrollPane(_fptable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
			_fptable.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					// A double click or a middle-button click opens the editor. This listener is
					// added whatever the edit flag below, but save skips sessions that lack edit
					// rights.
					if (e.getClickCount() == 2 || e.getButton() == MouseEvent.BUTTON2) {
						editPayor(_session);
					}
				}
			});
			Dimension ps = scroll.getPreferredSize();
			// Only the height is fixed, at 120 pixels. The width stays at the scroll pane's
			// preferred width.
			ps = new Dimension(ps.width, 120);
			scroll.setPreferredSize(ps);
			scroll.setSize(ps);
			add(scroll, new GBC(0,0,1,1,1,1,GBC.WEST,GBC.BOTH));
			// The Edit, Add and Remove buttons follow the same NERF and isSystem rule that
			// validateData and save use.
			final boolean edit = !_session.hasPerm(Session.Perm.NERF) && _session.isSystem();
			if (edit) {
				JPanel p = new JPanel(new GridBagLayout());
				JButton editbtn = new JButton(new AbstractAction("Edit") { public void actionPerformed(ActionEvent e) { editPayor(_session); }});
				JButton addbtn = new JButton(new AbstractAction("Add") { public void actionPerformed(ActionEvent e) { addPayor(_session); }});
				JButton delbtn = new JButton(new AbstractAction("Remove") { public void actionPerformed(ActionEvent e) { delPayor(); }});
				p.add(editbtn, new GBC(0,0,1,1,0,0,GBC.WEST,GBC.HORIZONTAL));
				p.add(addbtn,  new GBC(0,1,1,1,0,0,GBC.WEST,GBC.HORIZONTAL));
				p.add(delbtn,  new GBC(0,2,1,1,0,0,GBC.WEST,GBC.HORIZONTAL));
				add(p, new GBC(1,0,1,1,0,0,GBC.NORTHWEST,GBC.NONE));
			}
		}

		private void editPayor(Session s) {
			// Editing requires exactly one selected row; with no selection, row stays -1 and an
			// error is shown.
			int row = _fptable.getSelectedRowCount()==1?_fptable.getSelectedRow():-1;
			if (row != -1) {
				FacilityPayorSet ofps = _fpcm.getRow(row);
				FacilityPayorSet nfps = FacilityPayorSetDialog.show(_fptable, s, ofps);
				// A null result means the editor was cancelled. An equal set leaves the list and
				// the dirty flag unchanged, while a changed one replaces the row in place so the
				// order is kept.
				if (nfps != null && !nfps.equals(ofps)) {
					_fpcm.getList().remove(row);
					_fpcm.getList().add(row, nfps);
					_fpcm.fireTableDataChanged();
					_dirty = true;
				}
			}
			else {
				MsgDlg.showError(this, "Please select a payor to edit", "No Payor Selected");
			}
		}

		private void addPayor(Session s) {
			try {
				Payor payor = null;
				// The last payor whose bill type is NOPAY becomes the default; if none exists, the
				// payor stays null.
				for (Payor p : _session.getPayors()) {
					if (p.getBillType() == Payor.BillType.NOPAY)
						payor = p;
				}
				// Default new set: set number 0, 30 days, no flags, open-ended dates and empty
				// codes. Nothing is added unless the editor returns a result.
				FacilityPayorSet dummy = new FacilityPayorSet(
						_facility==null?0:_facility.getId(),
						_session.getUser().getClient().getId(),
						0, // set
						30, // days
						0, // flags
						null, // audit
						DateUtils.LOCALTIMEBEGINS, // effective
						DateUtils.LOCALTIMEENDS, // expires
						"", "", "", "", "", "", "", // npi, fein, contract codes, etc.
						payor,
						Patient.FullChart.REQUIRED,
						FacilityPayorSet.PADurations.ALL,
						FacilityPayorSet.RenderType.FACNPI,
						null,
						null,
						true
				);
				FacilityPayorSet nfps = FacilityPayorSetDialog.show(_fptable, s, dummy);
				if (nfps != null) {
					_fpcm.getList().add(nfps);
					_fpcm.fireTableDataChanged();
					_dirty = true;
				}
			}
			catch (Exception x) {
				// Errors here are only printed, and the list is left unchanged.
				x.printStackTrace(); // should not happen
			}
		}

		private void delPayor() {
			int row = _fptable.getSelectedRow();
			if (row == -1) {
				MsgDlg.showError(this, "You must select a payor to delete", "No Payor Selected");
			}
			else if (_fpcm.getList().size() < 2) {
					MsgDlg.showError(this, "You need to have at least one payor", "Too Few Payors");
			}
			else {
				_fpcm.getList().remove(row);
				_fpcm.fireTableDataChanged();
				_dirty = true;
			}
		}

		protected void validateData() throws Exception {
			if (_session.hasPerm(Session.Perm.NERF) || !_session.isSystem()) return;
			List<FacilityPayorSet> fps = _fpcm.getList();
			// An empty list is rejected first. Then the first set whose validate returns non-null
			// stops validation with that value as the message.
			if (fps.size() < 1) throw new Exception("You must have at least one payor!");
			for (FacilityPayorSet p : fps) {
				Object x = p.validate();
				if (x != null) throw new Exception(x.toString());
			}
		}

		protected void save(Facility f, Session s, HTTPComm comm) throws Exception {
			if (_session.hasPerm(Session.Perm.NERF) || !_session.isSystem()) return;
			// Unchanged tables send nothing, so simply opening and saving a facility does not
			// resend its payor sets.
			if (_dirty) {
				int set = 0;
				List<FacilityPayorSet> upds = new ArrayList<FacilityPayorSet>();
				for (FacilityPayorSet fps : _fpcm.getList()) {
					fps.setFacility(f.getId());
					// Each row is sent as a copy built with the running set number. set then takes
					// the value getSet returns, so later rows carry it. For example, the first row
					// goes out with 0; if its getSet then returns 42, the remaining rows are sent
					// with 42.
					FacilityPayorSet ufps = new FacilityPayorSet(fps, set);
					ufps.send(set, comm);
					set = ufps.getSet(); // this sets new set#s for the facility
					upds.add(ufps);
				}
				// The sent copies are appended to the session's cached payor-set list.
				if (upds.size() > 0)
					s.getFacilityPayorSets().addAll(upds);
			}
		}
	}

	/**
	 * Table model for payor sets. getNumCols, getColValue, getTitle and getClass must agree on the
	 * same seven column indexes.
	 */
	private static class FacilityPayorColumnModel extends AbstractColumnModel<FacilityPayorSet> {
		private Session _session;
		public FacilityPayorColumnModel(Session s, List<FacilityPayorSet> list) {
			super(list);
			_session = s;
		}

		/**
		 * No cell is editable in place; every change goes through FacilityPayorSetDialog.
		 */
		public boolean isCellEditable(int row, FacilityPayorSet t) {
			return false;
		}

		@Override
		public int getNumCols() {
			return 7;
		}

		@Override
		public Object getColValue(int col, FacilityPayorSet o) {
			switch (col) {
			case 0:
				return o.getPayor();
			case 1:
				return o.getEffective();
			case 2:
				return o.getExpires();
			case 3:
				return o.getAccount1();
			case 4:
				return o.getAccount2();
			case 5:
				return o.getAccount3();
			case 6:
				return o.getAccount4();
			}
			return null;
		}

		@Override
		public String getTableName() {
			return "Facility Payors";
		}

		@Override
		public String getTitle(int col) {
			switch (col) {
			case 0:
				return "Payor";
			case 1:
				return "Effective";
			case 2:
				return "Expires";
			case 3:
				return "NPI";
			case 4:
				return "FEIN";
			case 5:
				return "Contract Codes";
			case 6:
				return "Payor ID";
			}
			return "";
		}

		@Override
		public int getWidth(int col) {
			// The Payor column gets 14 and every other column gets 11, in whatever units
			// AbstractColumnModel uses.
			switch (col) {
			case 0:
				return 14;
			default:
				return 11;
			}
		}

		@Override
		public Class getClass(int col) {
			switch (col) {
			case 0:
				return Payor.class;
			case 1:
			case 2:
				return LocalDate.class;
			case 3:
			case 4:
			case 5:
			case 6:
				return String.class;
			}
			return Object.class;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void setTableRenderers(JTable table) {
			// The base renderers are installed first, so the LocalDate renderer set next replaces
			// any default for that class.
			super.setTableRenderers(table);
			table.setDefaultRenderer(LocalDate.class, RenderLocalDate.getRenderer());
		}
	}

}
