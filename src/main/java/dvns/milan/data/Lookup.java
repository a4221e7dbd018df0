/*
 * Represents a server-side lookup entry made of a type, an id and a label, plus a flag saying
 * whether it still has to be sent to the server. LookupType maps label strings to numeric type
 * codes through two static maps that every LookupType constructor fills. send pushes only entries
 * flagged for sync as a Milan_PutLookup transaction, takes the server's detailCode as the new id
 * and clears the flag. Equality checks id and label, and type only when both sides have one;
 * ordering is by label ignoring case. Lkp is a lighter id/label pair with no type.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataOutput;
import java.io.Serializable;
import java.util.HashMap;
import java.util.TreeSet;

/**
* An object of this class a Lookup from the server-side.
* <P>
* Functions:
* <LI>Get ID
* <LI>Get label 
* <LI>Returns enums for lookups that resemble Yes & No fields.
*/
public class Lookup implements Id,Comparable<Lookup>,Serializable
{
	/**
	* Lookup type enums
	*/
	public enum YesNo implements Id
	{
		YES(1,"Yes"),NO(2,"No");
		
		private int _id;
		private String _desc;
		YesNo(int id,String desc){_id=id;_desc=desc;}
		public int getId(){return(_id);}
		public String toString(){return(_desc);}
	}

	/**
	 * Same ids as YesNo, plus BOTH with id 0 for matching either value.
	 */
	public enum YesNoBoth implements Id
	{
		BOTH(0,"*ANY*"),YES(1,"Yes"),NO(2,"No");
		
		private int _id;
		private String _desc;
		YesNoBoth(int id,String desc){_id=id;_desc=desc;}
		public int getId(){return(_id);}
		public String toString(){return(_desc);}
	}

	/**
	* Lookup generic attributes
	*/
	private LookupType _type;
	private int _id;
	private String _label;
	/**
	 * Defaults to false, so lookups made by the copy constructor or getBogus are never sent.
	 */
	private boolean _needSync=false;

	/**
	* Lookup Type class. Labels match label in lookup table.
	*/
	public static class LookupType implements Serializable
	{
		/**
		 * desc maps label to code and desc2 maps code back to label; both are static and shared by
		 * all instances, and each constructor re-puts the same 17 pairs, so refilling leaves their
		 * contents unchanged.
		 */
		private static final HashMap<String,Integer> desc=new HashMap<String,Integer>();
		private static final HashMap<Integer,String> desc2=new HashMap<Integer,String>();

		private int _type;
		private String _label;
	
		public LookupType(int type) throws Exception
		{
			desc.put("FacilityName",new Integer(1)); 
			desc.put("CodeGroup",new Integer(2));
			desc.put("Permission",new Integer(3));
			desc.put("Credential",new Integer(4));
			desc.put("Invoice",new Integer(5)); 
			desc.put("FacilityType",new Integer(6));
			desc.put("Duration",new Integer(7));
			desc.put("CoPay",new Integer(8)); 
			desc.put("RateSet",new Integer(9));
			desc.put("Relation",new Integer(10));
			desc.put("MainRole",new Integer(11));
			desc.put("TxMethod",new Integer(14));
			desc.put("SkillArea",new Integer(15)); 
			desc.put("UserCred",new Integer(16));
			desc.put("Application",new Integer(17));
			desc.put("Role",new Integer(18));
			desc.put("FeeSchedule",new Integer(19));
			desc2.put(new Integer(1),"FacilityName"); 
			desc2.put(new Integer(2),"CodeGroup");
			desc2.put(new Integer(3),"Permission"); 
			desc2.put(new Integer(4),"Credential");
			desc2.put(new Integer(5),"Invoice"); 
			desc2.put(new Integer(6),"FacilityType");
			desc2.put(new Integer(7),"Duration");
			desc2.put(new Integer(8),"CoPay");
			desc2.put(new Integer(9),"RateSet");
			desc2.put(new Integer(10),"Relation");
			desc2.put(new Integer(11),"MainRole");
			desc2.put(new Integer(14),"TxMethod");
			desc2.put(new Integer(15),"SkillArea"); 
			desc2.put(new Integer(16),"UserCred");
			desc2.put(new Integer(17),"Application");
			desc2.put(new Integer(18),"Role");
			desc2.put(new Integer(19),"FeeSchedule");

			// Accepts only codes that have an entry in desc2, which also supplies the label.
			if(!desc2.containsKey(new Integer(type))) throw new Exception("Unknown Lookup Type");
			_type=type;
			_label=desc2.get(new Integer(type)); // Reverse lookup
		}

		/**
		* Get proper lookup type.
		* @param label Label describing lookup type
		*/
		public LookupType(String label)
		{
			desc.put("FacilityName",new Integer(1)); 
			desc.put("CodeGroup",new Integer(2));
			desc.put("Permission",new Integer(3));
			desc.put("Credential",new Integer(4));
			desc.put("Invoice",new Integer(5)); 
			desc.put("FacilityType",new Integer(6));
			desc.put("Duration",new Integer(7));
			desc.put("CoPay",new Integer(8)); 
			desc.put("RateSet",new Integer(9));
			desc.put("Relation",new Integer(10));
			desc.put("MainRole",new Integer(11));
			desc.put("TxMethod",new Integer(14));
			desc.put("SkillArea",new Integer(15)); 
			desc.put("UserCred",new Integer(16));
			desc.put("Application",new Integer(17));
			desc.put("Role",new Integer(18));
			desc.put("FeeSchedule",new Integer(19));
			desc2.put(new Integer(1),"FacilityName"); 
			desc2.put(new Integer(2),"CodeGroup");
			desc2.put(new Integer(3),"Permission"); 
			desc2.put(new Integer(4),"Credential");
			desc2.put(new Integer(5),"Invoice"); 
			desc2.put(new Integer(6),"FacilityType");
			desc2.put(new Integer(7),"Duration");
			desc2.put(new Integer(8),"CoPay");
			desc2.put(new Integer(9),"RateSet");
			desc2.put(new Integer(10),"Relation");
			desc2.put(new Integer(11),"MainRole");
			desc2.put(new Integer(14),"TxMethod");
			desc2.put(new Integer(15),"SkillArea"); 
			desc2.put(new Integer(16),"UserCred");
			desc2.put(new Integer(17),"Application");
			desc2.put(new Integer(18),"Role");
			desc2.put(new Integer(19),"FeeSchedule");

			// The type starts at -1, but an unknown label throws straight after, so no instance
			// keeps -1.
			_type=-1; // Signal failure, if case
			if(desc.containsKey(label))
			{
			    // For example, the label "TxMethod" gives type 14.
			    _type=desc.get(label).intValue();
			    _label=label;
			}
			else throw new RuntimeException("Unknown Lookup Type: "+label);	    
		}

		/**
		* Get the type of this object.
		* @return The type of this object.
		*/
		public int getType(){return(_type);}
	
		/**
		* Get the label of this object.
		* @return The label of this object.
		*/
		public String getLabel(){return(_label);}
	
		/**
		* Standard toString method override.
		* @return A String containing the label of this object.
		*/
		public String toString(){return(_label);}
		
		/**
		* Get all of the required lookup types.
		* @return LookupType array
		*/
		public static LookupType[] getLookupTypes()
		{
			// Building one LookupType fills the static maps; then one entry is made per code in
			// desc2, in ascending order.
			new LookupType("FacilityName");
			LookupType[] llt=new LookupType[desc2.size()];
			try
			{
				// Any exception ends the loop, and the entries not yet filled stay null.
				int i=0;
				for(Integer code : new TreeSet<Integer>(desc2.keySet())) llt[i++]=new LookupType(code.intValue());
			}
			catch(Exception e){} // suppress
			return(llt);
		}
	}

	/**
	* Constructor to be used for internal Lookups (incl. Label).
	* @param type LookupType to be used for this object.
	* @param id The ID of this object.
	* @param label Label for this object
	* @param needSync Whether this object must be sent to the server
	*/
	public Lookup(LookupType type,int id,String label,boolean needSync)
	{
		_type=type;
		_id=id;
		_label=label;
		_needSync=needSync;
	}
	
	/**
	* Constructor to be used for copies from other lookups.
	* @param lookup Lookup to copy from.
	*/
	public Lookup(Lookup lookup)
	{
		// _needSync is not copied, so a copy starts with it false.
		_type=lookup.getType();
		_id=lookup.getId();
		_label=lookup.getLabel();
	}

	/**
	* Get a bogus lookup option entry
	*/
	public static Lookup getBogus()
	{
		// Type is null, so equality ignores type for this entry; the leading space in its label
		// sorts it before labels that start with a letter.
		return(new Lookup(null,0," *ANY*",false));
	}

	/**
	* Get the ID of this object.
	* @return The ID of this object.
	*/
	public int getId(){return(_id);}
	
	/**
	* Get the label of this object.
	* @return The label of this object.
	*/
	public String getLabel(){return(_label);}
	
	/**
	* Standard toString method override.
	* @return A String containing the label of this object.
	*/
	public String toString(){return(_label);}
	
	/**
	* Get the lookup type of this object.
	* @return The lookup type of this object.
	*/
	public LookupType getType(){return(_type);}

	/**
	* Data integrity check.
	* @return A String object if there is a problem; null if OK
	*/
	public Object validate()
	{
		// _label must be non-null here; an empty label is the only case reported.
		if(_label.length()==0) return("Label may not be blank");
		return(null);
	}

	/**
	* Performs hash code
	* @return hash code
	*/
	public int hashCode()
	{
		// Type is left out of the hash, matching equals, which does not always compare types.
		return(_id^_label.hashCode());
	}

	/**
	* Compare for equality with an object of the same class.
	* @param o Object to compare for equality
	* @return true if equal
	*/
	public boolean equals(Object o)
	{
		if(o==null) return(false);
		// Exact class equality is required, so an instance of a subclass never equals a Lookup; a
		// match then goes to the typed overload.
		if(this.getClass()!=o.getClass()) return(false);
		return(this.equals((Lookup)o));
	}

	/**
	* Compare ID, label and (if both set) type for equality.
	* @param n Lookup object to compare for equality
	* @return true if equal
	*/
	public boolean equals(Lookup n)
	{
		if(n==null) return(false);
		if(_id!=n._id) return(false);
		if(!_label.equals(n._label)) return(false);
		// Types are compared only when both are set, so a lookup with a null type equals one with
		// any type if id and label match.
		if(_type!=null && n._type!=null && _type.getType()!=n._type.getType()) return(false);
		return(true);
	}

	/**
	* Compares this lookup to another
	* @param otherLookup The other lookup to compare to.
	* @return negative if previous, 0 is equal, positive if next
	*/
	@Override
	public int compareTo(Lookup otherLookup)
	{
	    // Ignores case, so "apple" sorts before "Banana"; otherLookup and both labels must be
	    // non-null.
	    return(_label.compareToIgnoreCase(otherLookup.getLabel()));
	}

	/**
	* Write object to given HTTPComm object
	* @param comm HTTPComm object to write to.
	* @throws Exception For communication problems
	*/
	public void send(HTTPComm comm) throws Exception
	{
		// Returns without I/O when nothing needs syncing, so repeating a successful send does
		// nothing.
		if(!_needSync) return;
		Transaction.log("Milan_PutLookup",1,"Send");
		DataOutput out=comm.getOutput("Milan_PutLookup",1);
		// _type must be non-null here, as its numeric code is written first.
		out.writeInt(_type.getType()); 
		out.writeInt(_id);
		out.writeUTF(_label);
		// The server's detailCode replaces _id; the flag is cleared only after this, so a failing
		// send leaves it set for another try.
		_id=Transaction.processReturnHeader(comm.getInput(),1).detailCode;
		_needSync=false;
	}

	/**
	* A light-weight lookup (no type)
	*/
    public static class Lkp implements Id,Comparable,Serializable
    {
		private int _id;
		private String _label;

		public Lkp(int id,String label)
		{
		    _id=id;
		    _label=label;
		}

		public int getId(){return(_id);}

		public String getLabel(){return(_label);}

		public String toString(){return(_label);}

		/**
		 * Accepts a Lkp or a Lookup and compares labels case-sensitively, unlike
		 * Lookup.compareTo.
		 */
		public int compareTo(Object otherLookup)
		{
			if(otherLookup instanceof Lkp) return(_label.compareTo(((Lkp)otherLookup).getLabel()));
			return(_label.compareTo(((Lookup)otherLookup).getLabel()));
		}
    }
}
