/*
 * Represents a user account on top of LinkItem's id, display name and effective/expiry dates,
 * adding personal, login and role data. validate checks the fields before send uploads them as one
 * Milan_PutUser record. send works only while _needSync is set, which setDirty and setGoodPassword
 * turn on. The server's reply may rename the login and always supplies the id, after which the
 * pending password is cleared. The short constructor leaves role, access, client, state and the
 * flags unset, so such a user is never sent until marked dirty.
 */
package dvns.milan.data;

import dvns.data.LinkItem;
import dvns.data.Validator;
import dvns.gui.MsgDlg;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataOutput;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.LocalDate;

public class User extends LinkItem {
	/**
	 * Each enum's id, not its ordinal, is what send writes for access, role and theme.
	 */
	public enum Access {
		ANY(0, "*ANY*"), NONE(1, "None"), THERAPIST(2, "By Therapist"), FACILITY(3, "By Facility"), ALL(4, "All");
		private int _id;
		private String _desc;
		private Access(int id, String desc) {
			_id = id;
			_desc = desc;
		}
		public int getId() {return _id;}
		@Override
		public String toString() {return _desc;}
	}

	public enum MainRole {
		ANY(0, "*ANY*"), ADMIN(1, "Admin"), DIRECTOR(2, "Director"),
		INTERN(3, "Intern"), CLERK(4, "Clerk"), FRONTDESK(5, "FRONTDESK"),
		THERAPIST(6, "Therapist");
		private int _id;
		private String _desc;
		private MainRole(int id, String desc) {
			_id = id;
			_desc = desc;
		}
		public int getId() {return _id;}
		@Override
		public String toString() {return _desc;}
	}

	public enum Theme {
		ANY(0, "NONE"), METAL(1, "Milan"), MOTIF(2, "Motif"), SYSTEM(3, "Custom"); 
		private int _laf;
		private String _lafdesc;
		private Theme(int laf, String desc) {
			_laf = laf;
			_lafdesc = desc;
		}
		public int getId() {return _laf;}
		@Override
		public String toString() {return _lafdesc;}
	}

	private String _fName;
	private String _mName;
	private String _lName;
	private String _phone;
	private String _email;
	private String _login;
	private String _newPass;
	private String _addr1;
	private String _addr2;
	private String _city;
	private String _zip;
	private String _comments;
	private MainRole _mainRole;
	private User.Theme _lookAndFeel;
	private User.Access _access;
	private State _state;

	private Client _client;
	private boolean _badPass;
	private boolean _needSync;
	private boolean _tprFlag;

	public User(int id, State state,
		String fName, String mName, String lName,
		String phone, String email, String login, String pass,
		String addr1, String addr2, String city,
		String zip, String comments,
		LocalDate eff, LocalDate exp,
		MainRole mainRole, Access access, Theme theme, boolean tprFlag,
		Client c, boolean badPass, boolean needSync) {

		// The display name is "Last, First Middle", e.g. "Smith, Ann " with an empty middle name.
		super(id, lName + ", " + fName + " " + mName, eff, exp);

		_client = c;
		_mainRole = mainRole;
		_access = access;

		_fName = fName;
		_mName = mName;
		_lName = lName;

		_phone = phone;
		_email = email;

		_login = login;
		_newPass = pass;
		_badPass = badPass;
		_needSync = needSync;

		_addr1 = addr1;
		_addr2 = addr2;

		_city = city;
		_state = state;
		_zip = zip;

		_comments = comments;
		_lookAndFeel = theme;
		_tprFlag = tprFlag;
	}
	public User(int id, String fName, String mName, String lName, String phone, String email, String login) {
		super(id, lName + ", " + fName + " " + mName, DateUtils.LOCALTIMEBEGINS, DateUtils.LOCALTIMEENDS);

		_fName = fName;
		_mName = mName;
		_lName = lName;

		_phone = phone;
		_email = email;

		_login = login;
	}

	public Client getClient() {return _client;}
	public MainRole getMainRole() {return _mainRole;}
	public Access getAccess() {return _access;}
	public Theme getTheme() {return _lookAndFeel;}
	public boolean getTPRFlag() {return _tprFlag;}

	public String getFName() {return _fName;}
	public String getMName() {return _mName;}
	public String getLName() {return _lName;}
	public String getPhone() {return _phone;}
	public String getEmail() {return _email;}
	public String getLogin() {return _login;}
		
	public boolean badPassword() {return _badPass;}

	public String getAddr1() {return _addr1;}
	public String getAddr2() {return _addr2;}
	public String getCity() {return _city;}
	public State getState() {return _state;}
	public String getZip() {return _zip;}
	public String getComments() {return _comments;}

	public void setDirty() {_needSync = true;}
	/**
	 * Storing a new password clears the bad-password flag and marks the user for upload, where the
	 * password is sent and then blanked.
	 */
	public void setGoodPassword(String p) {
		_newPass = p;
		_badPass = false;
		_needSync = true;
	}

	public static User getBogus() {
		return new User(0, null, " *ANY", "", " *ANY", "", "", "",
				"", "", "", "",
				"", "", DateUtils.LOCALTIMEBEGINS, DateUtils.LOCALTIMEENDS,
				MainRole.FRONTDESK, Access.NONE, Theme.METAL, false,
				Client.getBogus(), false, false);
	}

	@Override
	public Object validate() {
		// LinkItem's own checks run first and their message wins.
		Object o = super.validate();
		if (o != null) return o;

		StringBuffer buf = new StringBuffer();
		// Required fields are checked before length-limited optional ones; only the first failure
		// is reported.
		if (Validator.require(_fName, 50, "First Name", buf)) return buf;
		if (Validator.require(_lName, 50, "Last Name", buf)) return buf;
		if (Validator.require(_login, 20, "User Name", buf)) return buf;
		if (Validator.require(_email, 50, "Email", buf)) return buf;

		if (Validator.limit(_mName, 50, "Middle Name", buf)) return buf;
		if (Validator.limit(_phone, 50, "Phone", buf)) return buf;
		if (Validator.limit(_addr1, 50, "Address1", buf)) return buf;
		if (Validator.limit(_addr2, 50, "Address2", buf)) return buf;
		if (Validator.limit(_city, 50, "City", buf)) return buf;
		if (Validator.limit(_zip, 10, "Zip Code", buf)) return buf;
		if (Validator.limit(_comments, 255, "Comments", buf)) return buf;

		if (_state == null)
			return "You must select a state from the list.";
		if (_client == null)
			return "You must select a provider.";
		if (_mainRole == null)
			return "You must select a main role.";
		if (_lookAndFeel == null)
			return "You must select a theme.";
		if (_access == null)
			return "You must select an access level.";
		if (_expires.isBefore(_effective))
			return "Effective must not be after Expires.";

		// An open-ended expiry of 9999-12-31 needs some access, and any access other than NONE
		// needs an expiry not before today's date.
		if ((_access == User.Access.NONE) && (new LocalDate(9999, 12, 31).equals(_expires)))
			return "Access must not be None";
		if ((_access != User.Access.NONE) && (_expires.isBefore(new LocalDate())))
			return "Access must be None if expires date is today or earlier";

		// The pattern finds any character outside letters and digits, ignoring case, e.g. "ann.b"
		// fails at the dot.
		Pattern p = Pattern.compile("[^a-z0-9]", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(_login);
		if (m.find() == true){

			return "Username can only contain letters or numbers.";
		}
		
		
		return null;
	}

	/**
	 * This overloads rather than overrides equals(Object), so it is used only where the argument's
	 * static type is User; it also requires both users to have the same non-null State instance.
	 */
	public boolean equals(User o) {
		super.equals(o);
		if (o == null) return false;
		if (_id != o._id) return false;
		if (!_login.equals(o._login)) return false;

		if (!_fName.equals(o._fName)) return false;
		if (!_mName.equals(o._mName)) return false;
		if (!_lName.equals(o._lName)) return false;

		if (!_phone.equals(o._phone)) return false;
		if (!_email.equals(o._email)) return false;

		if (!_addr1.equals(o._addr1)) return false;
		if (!_addr2.equals(o._addr2)) return false;
		if (!_city.equals(o._city)) return false;
		if (!_zip.equals(o._zip)) return false;

		if (!_client.equals(o._client)) return false;
		if (!_mainRole.equals(o._mainRole)) return false;
		if (!_access.equals(o._access)) return false;

		if (!_effective.equals(o._effective)) return false;
		if (!_expires.equals(o._expires)) return false;

		if (!_newPass.equals(o._newPass)) return false;
		if (_state == null || _state != o._state) return false;
		return true;
	}

	/**
	 * The write order below is the record layout the server reads: seven ints, then fifteen
	 * strings ending with the two SQL-formatted dates.
	 */
	public void send(HTTPComm comm) throws Exception {
		if (!_needSync) return;

		Transaction.log("Milan_PutUser", 1, "Send");
		DataOutput out = comm.getOutput("Milan_PutUser", 1);

		out.writeInt(_id);
		out.writeInt(_client.getId());
		out.writeInt(_mainRole.getId());
		out.writeInt(_access.getId());
		out.writeInt(_lookAndFeel.getId());
		out.writeInt(_tprFlag ? 1 : 0);
		out.writeInt(_badPass ? 1 : 0);

		out.writeUTF(_newPass);
		out.writeUTF(_fName);
		out.writeUTF(_mName);
		out.writeUTF(_lName);
		out.writeUTF(_phone);
		out.writeUTF(_email);
		out.writeUTF(_login);
		out.writeUTF(_addr1);
		out.writeUTF(_addr2);
		out.writeUTF(_city);
		out.writeUTF(_state.getCode());
		out.writeUTF(_zip);
		out.writeUTF(_comments);
		out.writeUTF(DateUtils.formatSQLDate(_effective));
		out.writeUTF(DateUtils.formatSQLDate(_expires));

		Transaction.ReturnHeader head = Transaction.processReturnHeader(comm.getInput(), 1);
		// Status 6 means the requested login was taken; the server's replacement login in message
		// 0 is shown to the user and kept locally.
		if (head.statusCode == 6) {
			MsgDlg.showWarning(null, "The user name \"" + _login
					+ "\" is already in use.\nThe user name \"" + head.getMessage(0)
					+ "\" will be used instead.");
			_login = head.getMessage(0);
		}
		// After a successful upload the server-assigned id is stored, the pending password is
		// blanked so it is not sent again, and sync is cleared.
		_id = head.detailCode;
		_newPass = "";
		_needSync = false;
	}
}
