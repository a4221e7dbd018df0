/*
 * Login record linking a facility lookup to an account, login type, login id, name, password and
 * flag bits. Every setter marks the record dirty, and send uploads it only while it is dirty. The
 * upload writes a delete marker alongside the fields, so one call serves both update and removal.
 * The copy constructor yields a record that is always dirty, and records sort by login name
 * ignoring case.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.data.VBitSet;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataOutput;
import java.io.Serializable;

public class FacilityLogin implements Id, Comparable<FacilityLogin>,Serializable
	{
	private int _id;
	private int _mainFac;
	private Lookup _facility;
	private VBitSet _flags;
	private String _loginType;
	private String _loginID;
	private String _loginName;
	private String _password;
	private String _account;
	/**
	 * _needSync gates send, while _needDel is only sent and not acted on in this class.
	 */
	private boolean _needSync = false;
	private boolean _needDel = false;

	public FacilityLogin(int id, Lookup facility, int mainFac, VBitSet flags, String loginType, String loginID,
			String loginName, String password, String account, boolean needSync)
		{
		_id = id;
		_facility = facility;
		_mainFac = mainFac;
		_flags = flags;
		_loginType = loginType;
		_loginID = loginID;
		_loginName = loginName;
		_password = password;
		_account = account;
		_needSync = needSync;
		_needDel = false;
		}

	/**
	 * Copies every field but forces _needSync true, so the copy is uploaded on the next send; the
	 * VBitSet instance is shared with the source.
	 */
	public FacilityLogin(FacilityLogin FacLog)
		{
		_id = FacLog.getId();
		_facility = FacLog.getFacility();
		_mainFac = FacLog.getMainFac();
		_flags = FacLog.getFlags();
		_loginType = FacLog.getLoginType();
		_loginID = FacLog.getLoginID();
		_loginName = FacLog.getLoginName();
		_password = FacLog.getPassword();
		_account = FacLog.getAccount();
		_needDel = FacLog.getNeedDel();
		_needSync = true;
		}

	public int getId()				{ return _id;			}
	public Lookup getFacility()		{ return _facility;		}
	public int getMainFac()			{ return _mainFac;		}
	public VBitSet getFlags()		{ return _flags;		}
	public boolean getFlag(int flag){ return _flags.get(flag);}
	public String getLoginType()	{ return _loginType;	}
	public String getLoginID()		{ return _loginID;		}
	public String getLoginName()	{ return _loginName;	}
	public String getPassword()		{ return _password;		}
	public String getAccount()		{ return _account;		}
	public boolean getSync()		{ return _needSync;		}
	public boolean getNeedDel()		{ return _needDel;		}

	public void setDirty()
		{
		_needSync = true;
		}
	/**
	 * Does not mark the record dirty, so a deletion is only sent if a setter or setDirty has also
	 * run; undelete behaves the same way.
	 */
	public void setDelete()
		{
		_needDel = true;
		}
	public void undelete()
		{
		_needDel = false;
		}
	public void setFacility(Lookup facility)
		{
		_facility = facility;
		setDirty();
		}
	public void setMainFac(int mainFac)
		{
		_mainFac = mainFac;
		setDirty();
		}
	public void setFlags(VBitSet flags)
		{
		_flags = flags;
		setDirty();
		}
	public void setLoginType(String loginType)
		{
		_loginType = loginType;
		setDirty();
		}
	public void setLoginID(String loginID)
		{
		_loginID = loginID;
		setDirty();
		}
	public void setLoginName(String loginName)
		{
		_loginName = loginName;
		setDirty();
		}
	public void setPassword(String password)
		{
		_password = password;
		setDirty();
		}
	public void setAccount(String account)
		{
		_account = account;
		setDirty();
		}

	/**
	 * Joins the three parts with no separator: facility text "A", login id "b" and name "c" give
	 * "Abc", and a null facility appears as "null".
	 */
	public String toString()	{ return _facility + "" + _loginID+ "" + _loginName; }

	//check that fields are valid
	public Object validate()
		{
		// Password and main facility are not checked, and the string fields must be non-null for
		// isEmpty().
		if(_facility == null)
			return "Facility must be selected.";
		if(_account.isEmpty())
			return "Account may not be empty.";
		if(_flags == null)
			return "Flags must have a value.";
		if(_loginType.isEmpty())
			return "Login type may not be empty.";
		if(_loginID.isEmpty())
			return "Login ID may not be empty.";
		if(_loginName.isEmpty())
			return "Login name may not be empty.";
		return null;
		}

	//check to see if two facility logins are identical
	public boolean equals(FacilityLogin o)
		{
		// The facility is compared by reference, so distinct lookup objects give false even if
		// they hold the same data; flags are compared null-aware with equals.
		if (_id != o._id) return false;
		if (_facility != o._facility) return false;
		if (_mainFac != o._mainFac) return false;
		if (!_loginType.equals(o._loginType)) return false;
		if (!_loginID.equals(o._loginID)) return false;
		if (!_loginName.equals(o._loginName)) return false;
		if (!_account.equals(o._account)) return false;
		if (!_password.equals(o._password)) return false;
		if (_flags != null && o._flags == null || _flags == null && o._flags != null || _flags != null && !_flags.equals(o._flags)) return false;
		return true;
		}

	//get hashcode 
	public int hashCode()
		{
		// Combines the facility id with the id times the login-id length; for example, facility 7,
		// id 3 and login id "abcd" give 7 ^ 12 = 11.
		return _facility.getId() ^ (_id * _loginID.length());
		}

	//compare facility logins by their names
	public int compareTo(FacilityLogin o)
		{
		return _loginName.compareToIgnoreCase(o.getLoginName());
		}

	//send function - sends the data to the server
	public void send(HTTPComm comm) throws Exception
		{
		//if no values to send then done
		if (!_needSync) return;
		//log transaction
		Transaction.log("Milan_PutFacilityLogin", 1, "Send");
		//get output stream and write all values to be updated to it
		DataOutput dout = comm.getOutput("Milan_PutFacilityLogin", 1);
		dout.writeInt(_id);
		// Writes the delete marker as 1 or 0, so the same message carries removal requests.
		dout.writeInt(_needDel?1:0);
		dout.writeInt(_facility.getId());
		dout.writeInt(_mainFac);
		dout.writeUTF(_loginType);
		dout.writeUTF(_loginID);
		dout.writeUTF(_loginName);
		dout.writeUTF(_password);
		dout.writeUTF(_account);
		// Flags follow the strings and are serialized by VBitSet itself.
		_flags.send(dout);
		//process return value
		Transaction.processReturnHeader(comm.getInput(), 1);
		_needSync = false;
		}
	}
