/*
 * Holds one letter of collaboration tied to an auth bundle, with its amount, NPI, email and
 * service set split between a home and an away agency. An instance is built either from plain
 * values or by reading a fixed field order from a DataInput, where the bundle, prior auth and time
 * zone ids are resolved through the Session and Chart. validate checks field lengths, the away NPI
 * and the two amounts against the bundle amount, returning the first problem as a String. save
 * then writes the record as a Milan_AddLOC transaction and blocks until the server's return header
 * is read.
 */
package dvns.milan.data;

import dvns.data.CustomTimeZone;
import dvns.data.Id;
import dvns.data.VBitSet;
import dvns.milan.io.MilanIO;
import dvns.util.DateUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;

import org.joda.time.DateTime;

/**
* Letter Of Collaboration (associated with a bundle)
* <P>
* Functions:
* <LI>Send a LOC to the server
* <LI>Simple getter/setter functions (POJO)
*/
public class LetterOfCollab implements Id,Serializable
{
	/**
	* Status enums
	*/
	public enum LOCStatus
	{
		/**
		 * Each id equals the constant's ordinal position (ANY is 0, DMHACCEPTED is 7), which the
		 * stream constructor relies on when it indexes values() with the int it reads.
		 */
		ANY(0,"*ANY*"),
		EDITING(1,"Editing"),
		DRAFT(2,"Draft"),
		SUBMITTED(3,"Submitted"),
		FINAL(4,"Final"),
		INCOMING(5,"Incoming"),
		DMHREJECTED(6,"DMH_Rejected"),
		DMHACCEPTED(7,"DMH_Accepted");
		
		private int _id;
		private String _desc;
		LOCStatus(int id,String desc){_id=id;_desc=desc;}
		public int getId(){return(_id);}
		public String toString(){return(_desc);}
	}

	// LOC attributes
	private boolean _isInternal;
	/**
	 * Both constructors start this as the inverse of _isInternal; setAcceptable can override it
	 * afterwards.
	 */
	private boolean _isAcceptable; 
	private boolean _canEdit;
	private int _amountHome;
	private int _amountAway;
	private int _id;
	private int _sequence;
	private int _cdcKey;
	private AuthBundle _bundle;
	private CustomTimeZone _dateTZ; 
	private DateTime _date; 
	private LOCStatus _status; 
	private Patient _patient;
	private PriorAuth _priorAuth;
	private String _comments;
	private String _location;
	private String _paNumber;
	private String _recipientID;
	private String _npiHome;
	private String _npiAway;
	private String _emailHome;
	private String _emailAway;
	private String _name;
	private String _phone;
	/**
	 * Either service set may be null when built through the POJO constructor; save then writes a
	 * single zero byte in its place.
	 */
	private VBitSet _servicesHome;
	private VBitSet _servicesAway;

	/**
	* POJO Constructor 
	*/
	public LetterOfCollab(boolean isInternal,int id,int sequence,int amountHome,int amountAway,
			LOCStatus status,DateTime date,CustomTimeZone dateTZ,int cdcKey, 
			Patient patient,PriorAuth priorAuth,AuthBundle bundle, 
			String comments,String location,String paNumber,String recipientID,
			String npiHome,String npiAway,String emailHome,String emailAway,
			String name,String phone,
			VBitSet servicesHome,VBitSet servicesAway)
	{
		_isInternal=isInternal;
		// For example, isInternal true gives _isAcceptable false, and isInternal false gives true.
		_isAcceptable=!isInternal;
		_id=id;
		_sequence=sequence;
		_dateTZ=dateTZ;
		_amountHome=amountHome;
		_amountAway=amountAway;
		_cdcKey=cdcKey;
		_status=status;
		_date=date;
		_patient=patient;
		_priorAuth=priorAuth;
		_bundle=bundle;

		_comments=comments;
		_location=location;
		_paNumber=paNumber;
		_recipientID=recipientID;
		_npiHome=npiHome;
		_npiAway=npiAway;
		_emailHome=emailHome;
		_emailAway=emailAway;
		_name=name;
		_phone=phone;
		_servicesHome=servicesHome;
		_servicesAway=servicesAway;
	}

	/**
	* Constructor used with data available.
	* @param chart Chart to get objects from.
	* @param id The ID of this object.
	* @param session Session to get objects from.
	* @param in DataInput to read in data from.
	* @throws Exception Problem reading from DataInput.
	*/
	public LetterOfCollab(Chart chart,int id,Session session,DataInput in) throws Exception
	{
		_id=id;
		// Reads must stay in exactly this order, since it is the layout the stream carries; moving
		// one read shifts every field after it.
		_sequence=in.readInt();
		// The stream holds only the bundle's id, which the Session turns into the AuthBundle
		// object.
		_bundle=session.getAuthBundle(in.readInt());
		_amountHome=in.readInt();
		_amountAway=in.readInt();
		// The patient is not in the stream; it always comes from the chart.
		_patient=chart.getPatient(); // Will return Chart's Patient.
		_priorAuth=chart.getPriorAuth(in.readInt());
		// Only the value 1 means internal; 0 or any other value reads as false.
		_isInternal=(in.readInt()==1);
		_isAcceptable=!_isInternal; 
		// The int is used directly as an index into values(), so 3 gives SUBMITTED, and a value
		// outside 0..7 throws ArrayIndexOutOfBoundsException.
		_status=LOCStatus.values()[in.readInt()];
		// The time zone must be read before the date, because the date string is parsed in this
		// zone's DateTimeZone.
		_dateTZ=session.getTimeZoneById(in.readInt());
		_cdcKey=in.readInt();
		// Home services are read before away services, each through VBitSet's own stream
		// constructor.
		_servicesHome=new VBitSet(in,6);
		_servicesAway=new VBitSet(in,6);
		_location=in.readUTF();
		_recipientID=in.readUTF();
		_paNumber=in.readUTF();
		_date=DateUtils.UTF2DateTime(in.readUTF(),_dateTZ.getZone());
		_name=in.readUTF();
		_phone=in.readUTF();
		_emailHome=in.readUTF();
		_emailAway=in.readUTF();
		_npiHome=in.readUTF();
		_npiAway=in.readUTF();
		_comments=in.readUTF();
	}

	/**
	* Get whether or not this is internal.
	* @return Whether or not this is internal.
	*/
	public boolean isInternal(){return(_isInternal);}
	
	/**
	* Get whether or not this is acceptable amount.
	* @return Whether or not this is acceptable amount.
	*/
	public boolean isAcceptable(){return(_isAcceptable);}

	/**
	* Get the ID of this object.
	* @return The ID of this object.
	*/
	public int getId(){return(_id);}
	
	/**
	* Get the sequence of this object.
	* @return The sequence of this object.
	*/
	public int getSequence(){return(_sequence);}
	
	/**
	* Get amount for Home agency.
	* @return Amount for Home agency.
	*/
	public int getAmountHome(){return(_amountHome);}

	/**
	* Get amount for Away agency.
	* @return Amount for Away agency.
	*/
	public int getAmountAway(){return(_amountAway);}

	/**
	* Get the CDC Key of this object.
	* @return The CDC Key of this object.
	*/
	public int getCDCKey(){return(_cdcKey);}

	/**
	* Get the bundle of this object.
	* @return The bundle of this object.
	*/
	public AuthBundle getBundle(){return(_bundle);}

	/**
	* Get the date of this object.
	* @return The date of this object.
	*/
	public DateTime getDate(){return(_date);}

	/**
	* Get the date time zone of this object.
	* @return The date time zone of this object.
	*/
	public CustomTimeZone getDateTZ(){return(_dateTZ);}

	/**
	* Get the status of this object.
	* @return The status of this object.
	*/
	public LOCStatus getStatus(){return(_status);}

	/**
	* Get the patient of this object.
	* @return The patient of this object.
	*/
	public Patient getPatient(){return(_patient);}

	/**
	* Get the PA of this object.
	* @return The PA of this object.
	*/
	public PriorAuth getPriorAuth(){return(_priorAuth);}

	/**
	* Get the comments for this object.
	* @return The comments for this object.
	*/
	public String getComments(){return(_comments);}

	/**
	* Get the location for this object.
	* @return The location for this object.
	*/
	public String getLocation(){return(_location);}

	/**
	* Get the PA Number for this object.
	* @return The PA Number for this object.
	*/
	public String getPANumber(){return(_paNumber);}

	/**
	* Get the recipient ID for this object.
	* @return The recipient ID for this object.
	*/
	public String getRecipientID(){return(_recipientID);}

	/**
	* Get the NPI for Home agency.
	* @return The NPI for Home agency.
	*/
	public String getNPIHome(){return(_npiHome);}

	/**
	* Get the NPI for Away agency.
	* @return The NPI for Away agency.
	*/
	public String getNPIAway(){return(_npiAway);}

	/**
	* Get the email for Home agency.
	* @return The email for Home agency.
	*/
	public String getEmailHome(){return(_emailHome);}

	/**
	* Get the email for Away agency.
	* @return The email for Away agency.
	*/
	public String getEmailAway(){return(_emailAway);}

	/**
	* Get the name of this object.
	* @return The name of this object.
	*/
	public String getName(){return(_name);}

	/**
	* Get the phone of this object.
	* @return The phone of this object.
	*/
	public String getPhone(){return(_phone);}

	/**
	* Get services for Home agency.
	* @return services for Home agency.
	*/
	public VBitSet getServicesHome(){return(_servicesHome);}

	/**
	* Get services for Away agency.
	* @return services for Away agency.
	*/
	public VBitSet getServicesAway(){return(_servicesAway);}
	
	/**
	* Get service, based on given index in services bit array, for Home agency.
	* @param ix index for service to get.
	* @return whether or not service exists.
	*/
	public boolean getServiceHome(int ix)
	{
		// Delegates to the home VBitSet, so _servicesHome must be non-null when this is called.
		return(_servicesHome.get(ix));
	} 
	
	/**
	* Get service, based on given index in services bit array, for Away agency.
	* @param ix index for service to get.
	* @return whether or not service exists.
	*/
	public boolean getServiceAway(int ix)
	{
		return(_servicesAway.get(ix));
	} 
	
	/**
	* Set source (currently has no effect on this object).
	* @param source Source flag
	*/
	public void setSource(boolean source)
	{
		int src=(source)?1:0;
	}

	/**
	* Set the editable status of this object
	* @param edit Editable status of object
	*/
	public void setEditable(boolean edit)
	{
		_canEdit=edit;
	}

	/**
	* Set the status (internal) of this object
	* @param status The status of this object
	*/
	public void setStatus(LOCStatus status)
	{
		// A null status is ignored, so the previous status is kept.
		if(status!=null) _status=status;
	}

	/**
	* Set whether this object was acceptable or not
	* @param acceptable Whether this object was acceptable or not
	*/
	public void setAcceptable(boolean acceptable)
	{
		_isAcceptable=acceptable; 
	}

	/**
	* Data integrity check.
	* @param bundleAmount Amount of the bundle this LOC is for (for validation)
	* @param atCapacity Whether bundle is at capacity
	* @return A String object if there is a problem; null if OK
	*/
	public Object validate(int bundleAmount,boolean atCapacity)
	{
		// Checks run in order and the first failing one returns its message, so a call reports at
		// most one problem; every String field checked here must be non-null.
		if(_name.length()>55) return("Name must be 55 characters or less in length."); 
		if(_emailHome.length()>50) return("Email must be 50 characters or less in length."); 
		if(_emailAway.length()!=0 && _emailAway.length()>50) return("Other agency email (if given) cannot be more than 50 characters in length."); 
		if(_phone.length()>25) return("Phone must be 25 characters or less in length."); 
		// An empty away NPI passes both NPI checks; "12345" passes this digit check but fails the
		// 10-digit length check below.
		if(!_npiAway.isEmpty() && !_npiAway.matches("\\d+")) return("Other agency NPI must be all numbers.");
		if(_npiAway.length()>0 && _npiAway.length()!=10) return("Second agency NPI, if provided, must be 10 digits."); 
		// Either amount being zero fails, even if the other is set.
		if(_amountHome==0 || _amountAway==0) return("Dollar amounts must be provided for both agencies."); 
		// Example: bundleAmount 1000, home 600 and away 500 give 1100, which is rejected unless
		// atCapacity is true.
		if((_amountHome+_amountAway)>bundleAmount && !atCapacity) return("Total of requested amounts exceeds bundle amount.");
		return(null);
	}

	/**
	* Performs hash code
	* @return hash code
	*/
	public int hashCode()
	{
		// Sums three int fields and multiplies by 13, e.g. home 100, away 200 and id 5
		// give 305*13 = 3965; overflow wraps silently.
		return((_amountHome+_amountAway+_id)*13);
	}

	/**
	* Compare field by field for equality.
	* @param o Object to compare for equality
	* @return true if equal
	*/
	public boolean equals(Object o)
	{
		// Bundle, patient, prior auth, away NPI, away email and both service sets are compared
		// null-aware; the other strings, status and date are called directly and must be non-null
		// on this object.
		if(o==this) return(true);
		if(o==null) return(false);
		if(!(o instanceof LetterOfCollab)) return(false);

		LetterOfCollab n=(LetterOfCollab)o;
		if(_id!=n.getId()) return(false);
		if(_amountAway!=n.getAmountAway()) return(false);
		if(_amountHome!=n.getAmountHome()) return(false);
		if(_cdcKey!=n.getCDCKey()) return(false);
		if(_bundle==null && n._bundle!=null || _bundle!=null && n._bundle==null || _bundle!=null && !_bundle.equals(n._bundle)) return(false); 
		if(_patient==null && n._patient!=null || _patient!=null && n._patient==null || _patient!=null && !_patient.equals(n._patient)) return(false);
		if(_priorAuth==null && n._priorAuth!=null || _priorAuth!=null && n._priorAuth==null || _priorAuth!=null && !_priorAuth.equals(n._priorAuth)) return(false); 
		if(!_status.equals(n._status)) return(false); 
		if(!_date.equals(n._date)) return(false); 
		if(!_comments.equals(n._comments)) return(false); 
		if(!_location.equals(n._location)) return(false); 
		if(!_paNumber.equals(n._paNumber)) return(false); 
		if(!_recipientID.equals(n._recipientID)) return(false); 
		if(!_npiHome.equals(n._npiHome)) return(false); 
		if(!_emailHome.equals(n._emailHome)) return(false); 
		if(!_name.equals(n._name)) return(false); 
		if(!_phone.equals(n._phone)) return(false); 
		if(_npiAway==null && n._npiAway!=null || _npiAway!=null && n._npiAway==null || _npiAway!=null && !_npiAway.equals(n._npiAway)) return(false); 
		if(_emailAway==null && n._emailAway!=null || _emailAway!=null && n._emailAway==null || _emailAway!=null && !_emailAway.equals(n._emailAway)) return(false);
		if(_servicesHome==null && n._servicesHome!=null || _servicesHome!=null && n._servicesHome==null || _servicesHome!=null && !_servicesHome.equals(n._servicesHome)) return(false); 
		if(_servicesAway==null && n._servicesAway!=null || _servicesAway!=null && n._servicesAway==null || _servicesAway!=null && !_servicesAway.equals(n._servicesAway)) return(false); 
		
		return(true); // Equal
	}

	/**
	* Send LOC to server.
	* Request insertion of, or updating of requested LOC.
	* @param source Source flag sent to server
	* @param isAcceptable Was LOC acceptable or not?
	* @param io comm object to be used for communication
	* @throws Exception For communication problems
	*/
	public void save(boolean source,boolean isAcceptable,MilanIO io) throws Exception
	{
		// Logs the send before opening the output stream for the Milan_AddLOC transaction.
		Transaction.log("Milan_AddLOC",1,"Send");
		DataOutput out=io.getComm().getOutput("Milan_AddLOC",1);
		int isInternal=(_isInternal)?1:0;
		int src=(source)?1:0;
		int acc=(isAcceptable)?1:0;
		// The source and acceptable flags go first as single bytes; the isAcceptable argument is
		// sent, not the _isAcceptable field.
		out.writeByte(src);
		out.writeByte(acc);
		// The order of the writes below is the wire format the server reads.
		out.writeInt(_id);
		out.writeInt(_sequence);
		out.writeInt(isInternal);
		out.writeInt(_amountHome);
		out.writeInt(_amountAway);
		// Patient, bundle and prior auth are sent by id, so all three must be non-null.
		out.writeInt(_patient.getId());
		out.writeInt(_bundle.getId());
		// A null status is sent as 0, the same id as ANY.
		out.writeInt((_status==null)?0:_status.getId());
		out.writeInt(_priorAuth.getId());
		// A null time zone is sent as the fixed id 4 in place of a zone id.
		out.writeInt((_dateTZ==null)?4:_dateTZ.getId());
		out.writeInt(_cdcKey);
		out.writeUTF(DateUtils.formatSQLDateTime(_date));
		out.writeUTF(_comments);
		out.writeUTF(_location);
		out.writeUTF(_paNumber);
		out.writeUTF(_recipientID);
		out.writeUTF(_npiHome);
		out.writeUTF(_npiAway);
		out.writeUTF(_emailHome);
		out.writeUTF(_emailAway);
		out.writeUTF(_name);
		out.writeUTF(_phone);
		// A null service set becomes one zero byte; otherwise the VBitSet writes its own encoding.
		if(_servicesHome==null) out.writeByte(0); else _servicesHome.send(out);
		if(_servicesAway==null) out.writeByte(0); else _servicesAway.send(out);
		// Blocks until the server's return header is read; any exception it raises propagates to
		// the caller.
		Transaction.processReturnHeader(io.getComm().getInput(),1); 
	}
}
