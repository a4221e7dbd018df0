/*
 * A modal dialog for creating or editing a user together with that user's facility-access and role
 * links, which are stored as ACL rows. showDialog stacks three panels: UserInfo for the user's own
 * fields, and two UserLinkInfo tables, each backed by a UserLinkColumnModel over UserLink rows. OK
 * appears only when the session may edit. It validates all three panels, then sends the user, then
 * each link list, and after each send it updates the session's cached user and ACL lists in place.
 * The saved user returns through a one-element array that OK fills before it disposes the dialog.
 */
package dvns.milan.editors;

import dvns.data.Id;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.table.AbstractColumnModel;
import dvns.gui.table.RenderLocalDate;
import dvns.gui.table.TableDateTimeEditor;
import dvns.milan.MilanApp;
import dvns.milan.data.ACL;
import dvns.milan.data.Session;
import dvns.milan.data.Session.Perm;
import dvns.milan.data.State;
import dvns.milan.data.User;
import dvns.milan.io.MilanIO;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableCellEditor;

import org.joda.time.LocalDate;

/**
 * showDialog is static and works on the dialog returned by UIUtils.createDialog; the nested
 * classes are the panels and table parts that it assembles.
 */
public class UserDialog extends JDialog {
	/**
	 * Builds and shows the modal user editor; a null user means a new one. Returns the saved user
	 * after OK, or null when the dialog was cancelled or closed.
	 */
	public static User showDialog( Frame f,
									User user,
									final Session session,
									final MilanIO milanIO) throws Exception {
		// One HTTPComm is shared by both link panels. The user itself is saved through milanIO,
		// because saving one's own password also updates the credentials milanIO holds.
		final HTTPComm comm = milanIO.getComm();
		final JDialog d = UIUtils.createDialog(f,user==null?"New User":user.toString(),true);
		// Closing the window disposes it just as Cancel does, so saved[0] stays null and the
		// caller gets null.
		d.setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// Admins without NERF edit everything. Anyone else without NERF may edit the contact
		// fields, theme and password of their own record (Edit Login).
		final boolean isAdmin = !session.hasPerm(Perm.NERF) && session.hasPerm(Perm.ADMIN);
		// Ids are compared, so a new user (null) is never self. Example: a session user with id 42
		// who opens user 42 gets isSelf true.
		final boolean isSelf = user != null && user.getId() == session.getUser().getId();
		// Worked cases: ADMIN without NERF gives true for any user; a non-admin without NERF gives
		// true only for their own record; any session with NERF gives false, so there is no OK
		// button and the other button reads Close.
		final boolean canEdit = isAdmin || (isSelf && !session.hasPerm(Perm.NERF));

		// UserInfo gets isSelf so getUser can set the temporary-password flag and save can update
		// stored credentials.
		final UserInfo _userInfo = new UserInfo(session,user,isSelf);
		// FacilityUser (type 1) and RoleUser (type 6) ACLs: item A is the facility or role, item B
		// the user.
		final UserLinkInfo _userFacilityInfo = new UserLinkInfo("Facility Access","Facility",1,user,session.getFacilityUser(),
				session.getFacilities(),session.getUserFacilities(),isAdmin);
		// Roles use one list both to look up and to offer choices. Facilities look up in
		// getFacilities but offer only getUserFacilities, so a row can show a facility the editor
		// cannot pick in the combo.
		final UserLinkInfo _userRoleInfo = new UserLinkInfo("Roles","Role",6,user,session.getRoleUser(),
				session.getRoles(),session.getRoles(),isAdmin);
		// Set by OK once everything is saved; stays null on Cancel.
		final User[] saved = new User[1];

		Container contentPane = d.getContentPane();
		contentPane.setLayout(new GridBagLayout());
		contentPane.add(_userInfo,new GBC(0,0,1,1,1.0,0,GBC.WEST,GBC.BOTH));
		// The user panel has weighty 0 and the two link tables share any extra height equally.
		contentPane.add(_userFacilityInfo,new GBC(0,1,1,1,1.0,1.0,GBC.NORTH,GBC.BOTH));
		contentPane.add(_userRoleInfo,new GBC(0,2,1,1,1.0,1.0,GBC.NORTH,GBC.BOTH));

		JPanel p = new JPanel();
		// Without edit rights no OK button exists, so nothing in this dialog can send data.
		if(canEdit) {
			JButton btn = new JButton(new AbstractAction("OK") {
				public void actionPerformed(ActionEvent ae) {
					// Everything is validated before anything is sent.
					try {
						_userInfo.validateData();
						_userFacilityInfo.validateData();
						_userRoleInfo.validateData();
					}
					catch(Exception e) {
						// The first failing panel stops the check and the dialog stays open for
						// correction; nothing has been sent yet.
						MsgDlg.showError(d,e);
						return;
					}
					try {
						// The user is sent first: a new user gets its id there, and the ACL rows
						// are stamped with it.
						User theUser = _userInfo.getUser();
						// save also stores the sent user in _user. If a later link save throws and
						// OK is pressed again, getUser then builds the user with the id from the
						// first send instead of 0.
						_userInfo.save(theUser,milanIO);
						_userFacilityInfo.save(theUser,comm);
						_userRoleInfo.save(theUser,comm);
						saved[0] = theUser;
						d.dispose();
					}
					catch(Exception e) {
						// A failure after some sends leaves the dialog open with saved[0] still
						// null; whatever was sent before the failure stays sent.
						MsgDlg.showException(d,e);
					}
				}
			});
			btn.setMnemonic('O');
			p.add(btn);
		}
		// This runs whether or not OK exists. Because isAdmin implies canEdit, the pairs seen are
		// (true,true), (false,true) for Edit Login, and (false,false) for view only.
		_userInfo.setEditable(isAdmin,canEdit);

		JButton btn = new JButton(new AbstractAction(canEdit?"Cancel":"Close") {
			public void actionPerformed(ActionEvent ae) {
				d.dispose();
			}
		});
		btn.setMnemonic('C');
		p.add(btn);
		// gridy 100 keeps the button row below the three panels at rows 0 to 2.
		contentPane.add(p,new GBC(0,100,1,1,1.0,0,GBC.CENTER,GBC.BOTH));

		// The dialog is modal, so setVisible blocks until dispose; only then does the next line
		// read saved[0].
		MilanApp.forceFit(d,true);
		d.setVisible(true);
		return saved[0];
	}
	/**
	 * The user's own fields, laid out after the full User constructor. The password field shows a
	 * new password picked through PasswordDialog; left empty, the password stays as it is.
	 */
	private static class UserInfo extends JPanel {
		final JTextField _firstName = UIUtils.createTextField(10),
						 _middleName = UIUtils.createTextField(10),
						 _lastName = UIUtils.createTextField(10),
						 _login = UIUtils.createTextField(10),
						 _password = UIUtils.createTextField(10),
						 _client = UIUtils.createTextField(10),
						 _phone = UIUtils.createTextField(10),
						 _email = UIUtils.createTextField(10),
						 _address1 = UIUtils.createTextField(10),
						 _address2 = UIUtils.createTextField(10),
						 _city = UIUtils.createTextField(10),
						 _zip = UIUtils.createTextField(10);
		final JTextArea _comments = UIUtils.createTextArea(2,40);
		final DateTimeEditor _effective = new DateTimeEditor(true,"Effective"),
							_expires = new DateTimeEditor(true,"Expires");
		// ANY, the first role and access constant, is a report filter and not offered here.
		final JComboBox _mainRole = new JComboBox(Arrays.copyOfRange(User.MainRole.values(),1,User.MainRole.values().length)),
						_access = new JComboBox(Arrays.copyOfRange(User.Access.values(),1,User.Access.values().length)),
						_theme = new JComboBox(User.Theme.values()),
						_state;
		final JCheckBox _tpr = new JCheckBox("TPR");
		final JButton _newPassword;
		Session _session;
		User _user;
		boolean _isNewUser;
		boolean _isSelf;
		public UserInfo(Session session,User user,boolean isSelf) {
			super(new GridBagLayout());
			_session = session;
			_user = user;
			_isNewUser = (user == null);
			_isSelf = isSelf;
			// The session's states are copied before sorting, so the cached list keeps its own
			// order.
			List<State> states = new ArrayList<State>(session.getStates());
			Collections.sort(states);
			_state = new JComboBox(states.toArray());
			// A null result, as the check shows, leaves the password field as it was.
			_newPassword = new JButton(new AbstractAction("New Password") {
				public void actionPerformed(ActionEvent ae) {
					String pass = PasswordDialog.showDialog(UserInfo.this,false);
					if(pass != null) _password.setText(pass);
				}
			});
			// The password can only be filled through New Password. The client field shows the
			// session user's client, which getUser also uses for every user it builds.
			_password.setEditable(false);
			_client.setEditable(false);
			setBorder(new TitledBorder("User Information"));
			int y = 0;
			add(new JLabel("First Name"),new GBC(0,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(_firstName,new GBC(1,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(new JLabel("Middle Name"),new GBC(2,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(_middleName,new GBC(3,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(new JLabel("Last Name"),new GBC(4,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(_lastName,new GBC(5,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));

			y=1;
			add(new JLabel("User Name"),new GBC(0,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(_login,new GBC(1,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(_newPassword,new GBC(2,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(_password,new GBC(3,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(new JLabel("Client"),new GBC(4,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(_client,new GBC(5,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));

			y=2;
			add(new JLabel("Phone"),new GBC(0,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(_phone,new GBC(1,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(new JLabel("Email"),new GBC(2,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(_email,new GBC(3,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(new JLabel("Theme"),new GBC(4,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(_theme,new GBC(5,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));

			y=3;
			add(new JLabel("Address1"),new GBC(0,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(_address1,new GBC(1,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(new JLabel("Address2"),new GBC(2,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(_address2,new GBC(3,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(new JLabel("City"),new GBC(4,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(_city,new GBC(5,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));

			y=4;
			add(new JLabel("State"),new GBC(0,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(_state,new GBC(1,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(new JLabel("Zip"),new GBC(2,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(_zip,new GBC(3,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(_tpr,new GBC(5,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));

			y=5;
			add(new JLabel("Main Role"),new GBC(0,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(_mainRole,new GBC(1,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(new JLabel("Access"),new GBC(2,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(_access,new GBC(3,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));

			y=6;
			add(new JLabel("Effective"),new GBC(0,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(_effective,new GBC(1,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(new JLabel("Expires"),new GBC(2,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
			add(_expires,new GBC(3,y,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));

			y=7;
			add(new JLabel("Comments"),new GBC(0,y,1,1,0.0,0.0,GBC.NORTHWEST,GBC.BOTH));
			add(new JScrollPane(_comments),new GBC(1,y,5,1,1.0,0.0,GBC.WEST,GBC.BOTH));
			// setUser runs last, after every component and combo exists.
			setUser(user);
		}
		private void setUser(User user) {
			// This shows the session user's client even when editing another existing user.
			_client.setText(_session.getUser().getClient().toString());
			// The defaults are applied before the user's values: no state, role or access
			// selected, theme METAL, and dates spanning LOCALTIMEBEGINS to LOCALTIMEENDS. A new
			// user keeps these.
			_state.setSelectedIndex(-1);
			_mainRole.setSelectedIndex(-1);
			_access.setSelectedIndex(-1);
			_theme.setSelectedItem(User.Theme.METAL);
			try {
				_effective.setLocalDate(DateUtils.LOCALTIMEBEGINS);
				_expires.setLocalDate(DateUtils.LOCALTIMEENDS);
			}
			catch (Exception ex) {
				// ignore
			}
			if(user != null) {
				_firstName.setText(user.getFName());
				_middleName.setText(user.getMName());
				_lastName.setText(user.getLName());
				_login.setText(user.getLogin());
				_phone.setText(user.getPhone());
				_email.setText(user.getEmail());
				_address1.setText(user.getAddr1());
				_address2.setText(user.getAddr2());
				_city.setText(user.getCity());
				_state.setSelectedItem(user.getState());
				_zip.setText(user.getZip());
				_comments.setText(user.getComments());
				_mainRole.setSelectedItem(user.getMainRole());
				_access.setSelectedItem(user.getAccess());
				_theme.setSelectedItem(user.getTheme());
				_tpr.setSelected(user.getTPRFlag());
				_effective.setLocalDate(user.getEffective());
				_expires.setLocalDate(user.getExpires());
			}
		}
		protected void validateData() throws Exception {
			// An existing user may leave the password empty to keep the old one; a new user may
			// not. Then a full User is built from the screen just to validate it.
			if(_isNewUser && _password.getText().length() == 0)
				throw new Exception("Must select a password!");
			// validate() returns null when valid, otherwise the message or Exception to report.
			Object validation = getUser().validate();
			if(validation != null) {
				if(validation instanceof Exception) throw (Exception)validation;
				else throw new Exception(validation.toString());
			}
		}
		protected User getUser() throws Exception {
			String pass = _password.getText();
			// A password set for someone else is temporary: that user must choose a new one at the
			// next login. Without a new password the flag stays as it was.
			boolean badPass = pass.length() > 0 ? !_isSelf : _user != null && _user.badPassword();
			// Worked badPass: an admin gives a new user the password "x" (not self), so the flag
			// is true; a user sets their own, so it is false; the field left empty keeps
			// _user.badPassword(), or false for a new user.
			return new User(	_user == null ? 0 : _user.getId(),
								(State)_state.getSelectedItem(),
								_firstName.getText(), _middleName.getText(), _lastName.getText(),
								_phone.getText(), _email.getText(), _login.getText(), pass,
								_address1.getText(), _address2.getText(), _city.getText(),
								_zip.getText(), _comments.getText(),
								_effective.getDate(), _expires.getDate(),
								(User.MainRole)_mainRole.getSelectedItem(),
								(User.Access)_access.getSelectedItem(),
								(User.Theme)_theme.getSelectedItem(), _tpr.isSelected(),
								_session.getUser().getClient(), badPass, true);
		}
		protected void save(User user,MilanIO io) throws Exception {
			String pass = _password.getText();
			// The send comes before any cache change, so if it throws the session lists stay
			// untouched.
			user.send(io.getComm());
			_user = user;
			// With a new password of one's own, later reconnects must log in with it.
			if(_isSelf && pass.length() > 0) io.setUserPass(user.getLogin(),pass);
			List<User> users = _session.getUsers();
			Iterator<User> i = users.iterator();

			// replace any cached copy of this user with the saved one, so getUser(id) finds it
			while(i.hasNext())
				if(i.next().getId() == user.getId()) i.remove();
			// Every entry with a matching id is removed, the saved user is appended, and
			// re-sorting restores id order in the session's shared list.
			users.add(user);
			Collections.sort(users,new IdUtils.OrderById());
		}
		/**
		 * all: every field (admin); own: the contact fields, theme and password (Edit Login).
		 * Client is never editable.
		 */
		protected void setEditable(boolean all,boolean own) {
			_firstName.setEditable(all);
			_middleName.setEditable(all);
			_lastName.setEditable(all);
			_login.setEditable(all);
			_comments.setEditable(all);
			_mainRole.setEnabled(all);
			_access.setEnabled(all);
			_tpr.setEnabled(all);
			_effective.setEnabled(all);
			_expires.setEnabled(all);
			// own covers the password button, contact fields, state and theme; all covers names,
			// login, comments, role, access, TPR and dates.
			_newPassword.setEnabled(own);
			_phone.setEditable(own);
			_email.setEditable(own);
			_address1.setEditable(own);
			_address2.setEditable(own);
			_city.setEditable(own);
			_state.setEnabled(own);
			_zip.setEditable(own);
			_theme.setEnabled(own);
		}
	}
	/**
	 * The user's ACL rows of one type (facility access or roles). Only admins may change them, and
	 * Remove keeps at least one row, since an empty list sends nothing.
	 */
	private static class UserLinkInfo extends JPanel {
		/**
		 * _acls is the session's cached ACL list; only save changes it.
		 */
		UserLinkColumnModel _ulcm;
		JTable _ultable;
		List<ACL> _acls;
		String _name;
		int _type;
		boolean _edit;
		public UserLinkInfo(String title,String name,int type,User user,List<ACL> acls,
						List<? extends Id> all,List<? extends Id> choices,boolean edit) {
			super(new GridBagLayout());
			_name = name;
			_type = type;
			_acls = acls;
			_edit = edit;
			setBorder(new TitledBorder(title));
			List<UserLink> rows = new ArrayList<UserLink>();
			// A null user (new one) starts with no rows.
			if(user != null) {
				for(ACL acl : acls) {
					// Each row is a new UserLink copied from a cached ACL, so table edits do not
					// touch the cache until save.
					if(acl.getItemB() == user.getId()) rows.add(new UserLink(acl));
				}
			}
			// The model edits the rows list directly; addLink and delLink change it through
			// getList.
			_ulcm = new UserLinkColumnModel(name,all,choices,rows,edit);
			_ultable = _ulcm.createTable();
			_ultable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			JScrollPane sp = new JScrollPane(_ultable);
			Dimension d = sp.getPreferredSize();
			// The table is held to 80 pixels high and keeps the preferred width.
			d = new Dimension(d.width,80);
			sp.setPreferredSize(d);
			sp.setSize(d);
			add(sp,new GBC(0,0,1,1,1.0,1.0,GBC.WEST,GBC.BOTH));
			// Add and Remove exist only for admins, since showDialog passes isAdmin as edit.
			if(edit) {
				JPanel p = new JPanel(new GridBagLayout());
				JButton btn = new JButton(new AbstractAction("Add") {
					public void actionPerformed(ActionEvent ae) {
						addLink();
					}
				});
				p.add(btn,new GBC(0,0,1,1,0.0,0.0,GBC.WEST,GBC.HORIZONTAL));
				btn = new JButton(new AbstractAction("Remove") {
					public void actionPerformed(ActionEvent ae) {
						delLink();
					}
				});
				p.add(btn,new GBC(0,1,1,1,0.0,0.0,GBC.WEST,GBC.HORIZONTAL));
				add(p,new GBC(1,0,1,1,0.0,0.0,GBC.NORTHWEST,GBC.NONE));
			}
		}
		private void addLink() {
			try {
				// Item A 0 is rejected by validate until a choice is picked; the user id is set
				// at send time.
				_ulcm.getList().add(new UserLink(new ACL.ACLType(_type),0,0,
								DateUtils.LOCALTIMEBEGINS,DateUtils.LOCALTIMEENDS));
				_ulcm.fireTableDataChanged();
			} catch (Exception e) {
				// A failure to build the row is only printed; the table stays as it was.
				e.printStackTrace();
			}
		}
		private void delLink() {
			// The row count is checked before the selection: with one row the "too few" message
			// shows even if nothing is selected.
			if(_ulcm.getList().size() < 2) {
				MsgDlg.showError(this,"You must have at least one " + _name.toLowerCase(),"Too Few Rows");
				return;
			}
			int row = _ultable.getSelectedRow();
			if(row == -1) {
				MsgDlg.showError(this,"You need to select a " + _name.toLowerCase() + " to delete","Nothing Selected");
				return;
			}
			// The open edit is committed before removal; otherwise the editor would write its
			// value into the row index that the removal shifted or dropped.
			if(_ultable.isEditing()) {
				TableCellEditor editor = _ultable.getCellEditor();
				if(editor != null) editor.stopCellEditing();
			}
			_ulcm.getList().remove(row);
			_ulcm.fireTableDataChanged();
		}
		protected void validateData() throws Exception {
			// Without edit rights the rows can't change, and save skips them too.
			if(!_edit) return;
			// Commits a cell still being edited so its value is checked and saved.
			if(_ultable.isEditing()) {
				TableCellEditor editor = _ultable.getCellEditor();
				if(editor != null) editor.stopCellEditing();
			}
			Object val;
			for(UserLink ul : _ulcm.getList()) {
				// Rows are checked in table order; the first invalid one is reported.
				val = ul.validate(_name);
				if(val != null) throw new Exception(val.toString());
			}
		}
		protected void save(User user,HTTPComm comm) throws Exception {
			if(!_edit) return;
			List<UserLink> list = _ulcm.getList();
			// The rows are sent before the cache changes, so a failed send leaves the cached ACLs
			// intact.
			UserLink.send(user,list,comm);
			Iterator<ACL> i = _acls.iterator();

			// drop this user's cached entries before adding the saved ones
			while(i.hasNext()) {
				if(i.next().getItemB() == user.getId()) i.remove();
			}
			// The full table list is added, including any rows that send skipped as duplicates.
			_acls.addAll(list);
		}
	}
	private static class UserLinkColumnModel extends AbstractColumnModel<UserLink> {
		private String _name;
		private List<? extends Id> _all, _choices;
		private boolean _edit;
		public UserLinkColumnModel(String name,List<? extends Id> all,List<? extends Id> choices,
						List<UserLink> lst,boolean edit) {
			super(lst);
			_name = name;
			_all = all;
			_choices = choices;
			_edit = edit;
		}
		/**
		 * Every column follows the one edit flag.
		 */
		@Override public boolean isCellEditable(int col,UserLink row) {
			return _edit;
		}
		@Override public int getNumCols() {
			return 3;
		}
		@Override public Object getColValue(int colNum, UserLink rowData) {
			switch(colNum) {
				case 0:
					// The id is looked up in the full list; no match, such as a new row whose item
					// A is 0, shows as an empty cell.
					for(Id item : _all) if(item != null && item.getId() == rowData.getItemA()) return item;
					return null;
				case 1: return rowData.getEffective();
				case 2: return rowData.getExpires();
			}
			return null;
		}
		@Override public String getTableName() {
			return "User " + _name;
		}
		@Override public String getTitle(int colNum) {
			switch(colNum) {
				case 0: return _name;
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
		/**
		 * The column classes pick the renderer and editor: Id gets the choice combo, and LocalDate
		 * gets the date renderer and editor.
		 */
		@Override public Class getClass(int colNum) {
			switch(colNum) {
				case 0: return Id.class;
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
			// The choices are copied before sorting, so the session's list keeps its order; they
			// are sorted case-insensitively by toString.
			List lst = new ArrayList(_choices);
			Collections.sort(lst,new OrderByToStringIgnoreCase());
			// One combo editor is built for the table and shared by every row of column 0.
			table.setDefaultEditor(Id.class,new DefaultCellEditor(new JComboBox(lst.toArray())));
			table.setDefaultEditor(LocalDate.class,new TableDateTimeEditor());
		}
		/**
		 * Values of the wrong type, such as null from an empty combo, leave the row unchanged.
		 */
		public void setValueAt(Object value,int row,int col) {
			UserLink rd = getRow(row);
			switch(col) {
				case 0: if(value instanceof Id) rd.setItemA(((Id)value).getId()); break;
				case 1: if(value instanceof LocalDate) rd.setEffective((LocalDate)value); break;
				case 2: if(value instanceof LocalDate) rd.setExpires((LocalDate)value); break;
			}
		}
	}
	/**
	 * User link stored as an ACL: item A is the facility or role, item B the user.
	 */
	private static class UserLink extends ACL {
		/**
		 * Copies each field of the cached ACL into a new object, so the cached entry isn't edited
		 * in place.
		 */
		public UserLink(ACL acl) {
			super( acl.getType(), acl.getItemA(), acl.getItemB(), acl.getItemC(),
					acl.getEffective(), acl.getExpires(), acl.getLabel(),false);
		}
		/**
		 * Item C is 0 and the label empty; item B receives the user id in send.
		 */
		public UserLink(ACLType type,int item,int user,LocalDate eff,LocalDate exp) {
			super( type, item, user, 0, eff, exp, "", true);
		}
		/**
		 * item B holds the user id.
		 */
		public void setUser(int value) {
			setItemB(value);
		}
		public Object validate(String name) {
			if(getItemA() == 0) return "Must select a " + name;
			if(getEffective() == null) return "Must provide an Effective Date";
			if(getExpires() == null) return "Must provide an Expire Date";
			// Equal dates pass: an effective date and an expiry date on the same day compare as 0,
			// so the row is valid.
			if(getEffective().compareTo(getExpires()) > 0) return "Effective Date cannot be after Expire Date";
			return null;
		}
		public static void send(User user,List<UserLink> list, HTTPComm comm) throws Exception {
			// A row equal to an earlier one (ACL.equals) is sent once.
			ArrayList<ACL> l2 = new ArrayList<ACL>(list.size());
			for(UserLink ul : list) {
				// Every row is stamped with the saved user's id before the duplicate test, so
				// equals compares rows that carry the final id.
				ul.setUser(user.getId());
				boolean dup = false;
				for(ACL a : l2) if(a.equals(ul)) dup = true;
				if(!dup) l2.add(ul);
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
