/*
 * Holds a letter of term for a patient, payor, therapist and prior auth, with its reasons kept as
 * a bit set and optional PDF bytes. An instance comes either from plain values or from a DataInput
 * read in fixed order, resolving ids through the Session and Chart. Both constructors leave the
 * PDF data null, so setPDFData must be called before save. save marks the letter FINAL, writes it
 * as a Milan_AddLOT transaction ending with the PDF length and bytes, then reads the server's
 * return header.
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
* An object of this class represents a Letter of Term from a Session.
* <P>
* Functions:
* <LI>Send new LOT to server
*/
public class LetterOfTerm implements Id,Serializable
{
	/**
	* Status enums
	*/
	public enum LOTStatus
	{
		/**
		 * Each id equals the constant's ordinal position, which the stream constructor relies on
		 * when it indexes values() with the int it reads.
		 */
		ANY(0,"*ANY*"),
		DRAFT(1,"Draft"),
		SUBMITTED(2,"Submitted"),
		FINAL(3,"Final");
		
		private int _id;
		private String _desc;
		LOTStatus(int id,String desc){_id=id;_desc=desc;}
		public int getId(){return(_id);}
		public String toString(){return(_desc);}
	}

	// Letter of Term attributes
	private byte[] _letterPDFData;
	private int _id;
	private int _cdcKey;
	private DateTime _date;
	private CustomTimeZone _dateTZ;
	private LOTStatus _status;
	private Patient _patient;
	private Payor _payor;
	private PriorAuth _priorAuth;
	private String _otherText;
	private String _recipientID;
	private String _submitComments;
	private Therapist _therapist;
	private VBitSet _reasons;

	/**
	* POJO Constructor
	*/
	public LetterOfTerm(int id,int cdcKey,String recipientID,DateTime date,CustomTimeZone dateTZ,
			Patient patient,Payor payor,PriorAuth priorAuth,String otherText,
			Therapist therapist,VBitSet reasons,String submitComments)
	{
		// Status is not set here and stays null until save forces it to FINAL.
		_id=id;
		_cdcKey=cdcKey;
		_recipientID=recipientID;
		_date=date;
		_dateTZ=dateTZ;
		_patient=patient;
		_payor=payor;
		_priorAuth=priorAuth;
		_otherText=otherText;
		_therapist=therapist;
		_reasons=reasons;
		_submitComments=submitComments;

		_letterPDFData=null; 
	}

	/**
	* Constructor used with data available.
	* @param chart Chart to get objects from.
	* @param id The ID of this object.
	* @param session Session to get objects from.
	* @param in DataInput to read in data from.
	* @throws Exception Problem reading from DataInput.
	*/
	public LetterOfTerm(Chart chart,int id,Session session,DataInput in) throws Exception
	{
		_id=id; 
		// Reads must stay in this order; patient, payor and therapist ids are resolved through the
		// Session, and the prior auth id through the Chart.
		_patient=session.getPatient(in.readInt());
		_payor=session.getPayor(in.readInt());
		_therapist=session.getTherapist(in.readInt());
		_priorAuth=chart.getPriorAuth(in.readInt());
		_dateTZ=session.getTimeZoneById(in.readInt());
		_cdcKey=in.readInt();
		// Reasons are read as a VBitSet before the status int.
		_reasons=new VBitSet(in,8);
		// The int indexes values() directly, so 3 gives FINAL, and a value outside 0..3 throws
		// ArrayIndexOutOfBoundsException.
		_status=LOTStatus.values()[in.readInt()];
		// The date is parsed in the zone of the time zone read above, so that read has to come
		// first.
		_date=DateUtils.UTF2DateTime(in.readUTF(),_dateTZ.getZone());
		_otherText=in.readUTF();
		_submitComments=in.readUTF();
		_recipientID=in.readUTF();
		_letterPDFData=null; 
	}

	/**
	* Get the ID of this object.
	* @return The ID of this object.
	*/
	public int getId(){return(_id);}

	/**
	* Get the CDC Key of this object.
	* @return The CDC Key of this object.
	*/
	public int getCDCKey(){return(_cdcKey);}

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
	* Get the facility (from PA) of this object.
	* @return The facility (from PA) of this object.
	*/
	public Facility getFacility(){return(_priorAuth.getFacility());}

	/**
	* Get the patient of this object.
	* @return The patient of this object.
	*/
	public Patient getPatient(){return(_patient);}

	/**
	* Get the payor of this object.
	* @return The payor of this object.
	*/
	public Payor getPayor(){return(_payor);}

	/**
	* Get the Prior Authorization of this object.
	* @return The Prior Authorization of this object.
	*/
	public PriorAuth getPriorAuth(){return(_priorAuth);}

	/**
	* Get the other text of this object.
	* @return The other text of this object.
	*/
	public String getOtherText(){return(_otherText);}

	/**
	* Get the Recipient ID of this object.
	* @return The Recipient ID of this object.
	*/
	public String getRecipientID(){return(_recipientID);}

	/**
	* Get the comments of this object.
	* @return The comments of this object.
	*/
	public String getComments(){return(_submitComments);}

	/**
	* Get the therapist of this object.
	* @return The therapist of this object.
	*/
	public Therapist getTherapist(){return(_therapist);}

	/**
	* Get the status of this object.
	* @return The status of this object.
	*/
	public LOTStatus getStatus(){return(_status);}

	/**
	* Get the reasons of this object.
	* @return The reasons of this object.
	*/
	public VBitSet getReasons(){return(_reasons);}
	
	/**
	* Get reason at letter's given idx.
	* @param idx Index (0 relative) to get ref by.
	* @return The reason at given index.
	*/
	public boolean getReason(int idx){return(_reasons.get(idx));}

	/**
	* Set PDF data of this object.
	* @param pdfData PDF data being set.
	*/
	public void setPDFData(byte[] pdfData){_letterPDFData=pdfData;}

	/**
	* Send LOT to server.
	* Request insertion of requested LOT.
	* @param io Comm object to be used for communication
	* @throws Exception For communication problems
	*/
	public void save(MilanIO io) throws Exception
	{
		Transaction.log("Milan_AddLOT",1,"Send");
		DataOutput out=io.getComm().getOutput("Milan_AddLOT",1);
		// Status is forced to FINAL before any write and stays FINAL on this object even if the
		// send later throws.
		_status=LOTStatus.FINAL;
		out.writeInt(_id);
		// Patient, payor, prior auth and therapist are sent by id and must be non-null.
		out.writeInt(_patient.getId());
		out.writeInt(_payor.getId());
		out.writeInt(_priorAuth.getId());
		out.writeInt(_therapist.getId());
		out.writeInt(_cdcKey);
		// A null time zone is sent as the fixed id 4.
		out.writeInt((_dateTZ==null)?4:_dateTZ.getId());
		out.writeInt((_status==null)?0:_status.getId());
		// A null reasons set becomes one zero byte; otherwise the VBitSet writes its own encoding.
		if(_reasons==null) out.writeByte(0); else _reasons.send(out);
		out.writeUTF(DateUtils.formatSQLDateTime(_date));
		out.writeUTF(_recipientID);
		out.writeUTF(_otherText);
		out.writeUTF(_submitComments);
		// The PDF length goes first so the receiver knows how many raw bytes follow; the data must
		// have been set through setPDFData.
		out.writeInt(_letterPDFData.length); 
		out.write(_letterPDFData); 
		// Blocks until the server's return header is read; exceptions propagate to the caller.
		Transaction.processReturnHeader(io.getComm().getInput(),1); 
	}
}
