/*
 * Holds one typed, dated comment attached to a prior authorization, with status and transaction
 * text, and moves these entries to and from the server. load sends a client id and reads records
 * until it meets a zero id. Each record goes through the private stream constructor, which
 * resolves the prior authorization from the given list and the time zone from the session. The
 * list is then sorted with compareTo. Entries made with the public constructor are marked for
 * sync; send writes only those entries and then takes the server's returned id.
 */
package dvns.milan.data;

import dvns.data.CustomTimeZone;
import dvns.gui.table.RenderDateTime;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

public
class
PAExtra
implements
	java.io.Serializable,
	dvns.gui.table.TableObject,
	dvns.data.Id, Comparable<PAExtra>{
	
	protected int _id;
	protected int _key;
	protected PriorAuth _pa;
	protected DateTime _date;
	protected CustomTimeZone _dateTZ;
	protected String _comment;
	protected String _status;
	protected String _trans;
	protected Type _type;
	/**
	 * True for entries built by the public constructor until send completes. Entries read by load
	 * keep the default false, so isDirty reports them as unchanged.
	 */
	protected boolean _needSync;


	public
	PAExtra(Session session,int id,PriorAuth pa,DateTime d,String s,String t,String comment,Type type,int key){
		this._id=id;
		this._key=key;
		this._pa=pa;
		// A null date becomes the current time. The session lookup by the date's zone id keeps
		// _dateTZ in step with _date.
		this._date=(d!=null?d:(new DateTime()));
		this._dateTZ=session.getTimeZoneByCanonicalName(this._date.getZone().getID());
		this._comment=comment;
		this._status=s;
		this._trans=t;
		this._type=type;
		this._needSync=true;
	}


	/**
	 * Fields are read in the server's record order, and the time zone must be read before the date
	 * text that is parsed in it. Type ids start at 1, so wire value 1 maps to values()[0],
	 * CORRECTION, and the enum's declaration order must follow its ids.
	 */
	private
	PAExtra(int id,DataInput in,List<PriorAuth> paList,Session session)
	throws Exception{
		this._id=id;
		this._pa=IdUtils.find(paList,in.readInt());
		this._type=Type.values()[in.readInt()-1];
		this._dateTZ=session.getTimeZoneById(in.readInt());
		this._key=in.readInt();
		this._date=DateUtils.UTF2DateTime(in.readUTF(),this._dateTZ.getZone());
		this._status=in.readUTF();
		this._trans=in.readUTF();
		this._comment=in.readUTF();
	}


	public
	int
	getId(){
		return this._id;
	}


	public
	int
	getKey(){
		return this._key;
	}


	public
	PriorAuth
	getPriorAuth(){
		return this._pa;
	}


	public
	DateTime
	getDate(){
		return this._date;
	}


	public
	CustomTimeZone
	getDateTZ(){
		return this._dateTZ;
	}


	public
	String
	getStatus(){
		return this._status;
	}


	public
	String
	getTransaction(){
		return this._trans;
	}


	public
	String
	getComment(){
		return this._comment;
	}


	public
	Type
	getType(){
		return this._type;
	}


	public
	boolean
	isDirty(){
		return(this._needSync);
	}


	public
	void
	setStatus(String s){
		this._status=s;
	}


	/**
	 * Only the date and its zone change here; _needSync is left as it is, as it is in setStatus.
	 */
	public
	void
	setDateTime(Session session,DateTime dt){
		this._date=dt;
		this._dateTZ=session.getTimeZoneByCanonicalName(this._date.getZone().getID());
	}


	public
	Object
	validate(){
		if(this._comment==null){
			return("Comment required");
		}else{
			return(null);
		}
	}


	/**
	 * Key, status and transaction are not written. The reply header's detailCode replaces _id. If
	 * reading the reply throws, _needSync stays true and a later call writes the entry again.
	 */
	public
	void
	send(int patientId,HTTPComm comm)
	throws Exception{
		if(this._needSync){
			Transaction.log("CMH_PutPAExtra",1,"Send");
			DataOutput out=comm.getOutput("CMH_PutPAExtra",1);
			out.writeInt(patientId);
			out.writeInt(this._pa.getId());
			out.writeInt(this._type.getId());
			out.writeInt(this._dateTZ.getId());
			out.writeUTF(DateUtils.localDateTimeToUTC(this._date));
			out.writeUTF(this._comment);
			this._id=Transaction.processReturnHeader(
				comm.getInput(),
				1
			).detailCode;
			this._needSync=false;
		}
	}


	/**
	 * Id, key, status and transaction play no part in equality.
	 */
	public
	boolean
	equals(Object obj){
		if(obj==this){
			return(true);
		}
		if(obj==null){
			return(false);
		}
		if(!(obj instanceof PAExtra)){
			return(false);
		}
		PAExtra extra=(PAExtra)obj;
		if(!this._pa.equals(extra._pa)){
			return(false);
		}
		if(!this._date.equals(extra._date)){
			return(false);
		}
		if(!this._comment.equals(extra._comment)){
			return(false);
		}
		if(!this._type.equals(extra._type)){
			return(false);
		}
		return(true);
	}


	public
	int
	hashCode(){
		int h=(this._pa==null?0:this._pa.hashCode());
		h=31*h+(this._date==null?0:this._date.hashCode());
		h=31*h+(this._comment==null?0:this._comment.hashCode());
		h=31*h+(this._type==null?0:this._type.hashCode());
		return(h);
	}


	/**
	 * Array positions are the column indexes used by getTableColumnClass and getTableField.
	 */
	private static final String _headers[]={
		"Id",
		"TxPlan",
		"Date",
		"Type",
		"Transaction",
		"Status"
	};


	public
	static
	int
	getTableColumnCount(){
		return(_headers.length);
	}


	public
	static
	Class
	getTableColumnClass(int c){
		switch(c){
			case 0:
				return(Integer.class);
			case 1:
				return(Integer.class);
			case 2:
				return(RenderDateTime.class);
			case 3:
				return(String.class);
			case 4:
				return(String.class);
			case 5:
				return(String.class);
		}
		return(null);
	}


	public
	static
	String
	getTableColumnName(int c){
		return(_headers[c]);
	}


	public
	Object
	getTableField(int c){
		switch(c){
			case 0:
				return(new Integer(this._id));
			case 1:
				// A missing prior authorization shows as 0.
				return(this._pa==null?new Integer(0):new Integer(this._pa.getId()));
			case 2:
				return(this._date);
			case 3:
				return(this._type.toString());
			case 4:
				return(this._trans);
			case 5:
				return(this._status);
		}
		return(null);
	}


	/**
	 * _id is the wire value that send writes and that the stream constructor turns back into a
	 * constant by position.
	 */
	public
	static
	enum
	Type{
		CORRECTION(1,"Correction"),
		INR(2,"INR"),
		CDC(3,"CDC"),
		LOC(4,"LOC"),
		LOT(5,"LOT"),
		PATERM(6,"PATerm");
		
		private int _id;
		private String _desc;
		
		
		Type(int id,String desc){
			this._id=id;
			this._desc=desc;
		}
		
		
		public
		int
		getId(){
			return(this._id);
		}
		
		
		public
		String
		toString(){
			return(this._desc);
		}
	}

	/**
	 * Sorts by type in declaration order, then newest date first, then higher id first, then
	 * higher key first. For example, two INR entries with the same date and ids 5 and 9 give 9 - 5
	 * = 4 when 5 is compared with 9, so id 9 sorts first.
	 */
	@Override
	public int compareTo(PAExtra o) {
		int order = this._type.compareTo(o.getType());
		if(order != 0) return order;
		order = 0 - this._date.compareTo(o.getDate());
		if(order != 0) return order;
		order = o.getId() - this._id;
		if(order != 0) return order;
		order = o.getKey() - this._key;
		return order;
	}
	
    public
    static
    List<PAExtra>
    load(
    	int clientId,
        List<PriorAuth> paList,
        HTTPComm comm,
        Session session
    )
    throws Exception{
        comm.getOutput(
            "CMH_GetPAExtras",
            1
        ).writeInt(clientId);
        DataInput in=comm.getInput();
        Transaction.processReturnHeader(
            in,
            1
        );
        List<PAExtra> list=new ArrayList<PAExtra>();
        int id;
        // Each non-zero id is followed by that record's fields, which the private constructor
        // consumes; a zero id ends the reply.
        while((id=in.readInt())!=0){
            list.add(
                new PAExtra(
                    id,
                    in,
                    paList,
                    session
                )
            );
        }
        if(list.size() > 0){
        	Collections.sort(list);
    	}
        return(
            list
        );
    }
}
