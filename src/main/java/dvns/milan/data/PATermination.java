/*
 * Holds one termination record tied to a patient and a PriorAuth, and moves it across the server
 * link. One constructor takes values already in hand; the other reads a record from a DataInput
 * and resolves patient, prior auth and time zone through the Session and Chart passed in. save
 * writes the record as a Milan_AddPATermination request and then reads the reply header.
 */
package dvns.milan.data;

import dvns.data.CustomTimeZone;
import dvns.data.Id;
import dvns.milan.io.MilanIO;
import dvns.util.DateUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;

import org.joda.time.DateTime;

public class PATermination
	implements Id, Serializable
{
	/**
	 * Each status id equals the constant's ordinal, which the stream constructor relies on when it
	 * turns a read int into a constant through values().
	 */
	public static enum PATermStatus
	{
		ANT(0,"*ANY*"), DRAFT(1,"Draft"), SUBMITTED(2,"Submitted"),
		FINAL(3,"Final");
	
	private int		_id;
	private String	_desc;
	
	private PATermStatus(int id, String desc)
		{
		_id = id;
		_desc = desc;
		}
	
	public int getId()
		{
		return _id;
		}
	
	public String toString()
		{
		return _desc;
		}
	}

	/**
	 * Ids again match ordinals, so a read 0 is ANY, 1 CONTEST and 2 COURTESY.
	 */
	public static enum PATermType
	{
		ANY(0,"*ANY*"), CONTEST(1,"Contest Termination"),
		COURTESY(2,"Courtesy Termination");
	
	private int		_id;
	private String	_desc;
	
	private PATermType(int id, String desc)
		{
		_id = id;
		_desc = desc;
		}
	
	public int getId()
		{
		return _id;
		}
	
	public String toString()
		{
		return _desc;
		}
	}

private int				_id;
private int				_cdcKey;
private CustomTimeZone	_dateTZ;
private DateTime		_date;
private PATermStatus	_status;
private PATermType		_type;
private Patient			_patient;
private PriorAuth		_priorAuth;
private String			_submitComments;
private String			_recipientID;

public PATermination(int id, int cdcKey, dvns.data.CustomTimeZone dateTZ,
	DateTime date, Patient patient, PATermStatus status, PATermType type,
	PriorAuth priorAuth, String submitComments, String recipientID)
	{
	_id = id;
	_cdcKey = cdcKey;
	_dateTZ = dateTZ;
	_date = date;
	_patient = patient;
	_status = status;
	_type = type;
	_priorAuth = priorAuth;
	_submitComments = submitComments;
	_recipientID = recipientID;
	}

/**
 * The field order is fixed by the incoming stream: patient id, prior auth id, status, type, cdc
 * key, zone id, date text, comments, recipient. A status or type int outside the enum's range
 * throws ArrayIndexOutOfBoundsException. The zone must resolve to non-null, because its getZone()
 * is needed to parse the date.
 */
public PATermination(Chart chart, int id, Session session, DataInput input)
		throws Exception
	{
	_id = id;
	_patient = session.getPatient(input.readInt());
	_priorAuth = chart.getPriorAuth(input.readInt());
	_status = PATermStatus.values()[input.readInt()];
	_type = PATermType.values()[input.readInt()];
	_cdcKey = input.readInt();
	_dateTZ = session.getTimeZoneById(input.readInt());
	_date = DateUtils.UTF2DateTime(input.readUTF(), _dateTZ.getZone());
	_submitComments = input.readUTF();
	_recipientID = input.readUTF();
	}

public int getId()
	{
	return _id;
	}

public int getCDCKey()
	{
	return _cdcKey;
	}

public CustomTimeZone getDateTZ()
	{
	return _dateTZ;
	}

public DateTime getDate()
	{
	return _date;
	}

public Patient getPatient()
	{
	return _patient;
	}

public PATermStatus getStatus()
	{
	return _status;
	}

public PATermType getType()
	{
	return _type;
	}

public PriorAuth getPriorAuth()
	{
	return _priorAuth;
	}

public String getRecipientID()
	{
	return _recipientID;
	}

public String getSubmitComments()
	{
	return _submitComments;
	}

public int hashCode()
	{
	// Built from the same id, cdc key and patient that equals checks, so equal records hash alike.
	// For id 3, key 5 and patient 7 it gives (3+5+7)*11 = 165. The patient must be non-null here.
	return (_id + _cdcKey + _patient.getId()) * 11;
	}

public boolean equals(Object obj)
	{
	if (obj == this)
		return true;
	
	if (obj == null)
		return false;
	
	if (!(obj instanceof PATermination))
		return false;
	
	PATermination that = (PATermination)obj;
	
	if (this._id != that.getId())
		return false;
	if (this._cdcKey != that.getCDCKey())
		return false;
	// Patient and prior auth may be null on either side, and both null counts as a match. Status,
	// type, date, comments and recipient on this object are dereferenced directly and must be set.
	if (((this._patient == null) && (that._patient != null)) ||
		((this._patient != null) && (that._patient == null)) ||
		((this._patient != null) && !(this._patient.equals(that._patient))))
		return false;
	if (((this._priorAuth == null) && (that._priorAuth != null)) ||
		((this._priorAuth != null) && (that._priorAuth == null)) ||
		((this._priorAuth != null) && !(this._priorAuth.equals(that._priorAuth))))
		return false;
	if (!(this._status.equals(that._status)))
		return false;
	if (!(this._type.equals(that._type)))
		return false;
	if (!(this._date.equals(that._date)))
		return false;
	if (!(this._submitComments.equals(that._submitComments)))
		return false;
	if (!(this._recipientID.equals(that._recipientID)))
		return false;
	
	return true;
	}

public void save(MilanIO milanIO)
		throws Exception
	{
	Transaction.log("Milan_AddPATermination",1,"Send");
	DataOutput output = milanIO.getComm().getOutput(
		"Milan_AddPATermination",1);
	
	// The request order differs from the order the stream constructor reads: id, patient, prior
	// auth, zone, type, status, cdc key, date, comments, recipient. Patient and prior auth must be
	// non-null.
	output.writeInt(_id);
	output.writeInt(_patient.getId());
	output.writeInt(_priorAuth.getId());
	// When no zone is set, a fixed zone id of 4 is sent instead of failing on null.
	output.writeInt((_dateTZ == null) ? 4 : _dateTZ.getId());
	output.writeInt(_type.getId());
	output.writeInt(_status.getId());
	output.writeInt(_cdcKey);
	output.writeUTF(DateUtils.formatSQLDateTime(getDate()));
	output.writeUTF(_submitComments);
	output.writeUTF(_recipientID);
	
	// Only the reply header is read. Unlike Patient.send, no id is taken back, so _id keeps the
	// value the record was built with.
	Transaction.processReturnHeader(
		milanIO.getComm().getInput(),1);
	}

}
