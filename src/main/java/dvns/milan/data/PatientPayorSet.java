/*
 * Holds one payor entry for a patient, with a priority and a set number, and sends it to the
 * server, which answers with the set number to keep. The details of the insured person and of
 * another insured person are each packed into one colon-separated string. getInsured and
 * getOthInsured split that string, and the named getters read fixed positions from it. The copy
 * constructor clones an entry under a new set number and marks it dirty. setDirty, getSync and
 * send let callers track which entries still need sending, and validate returns the first error
 * message or null.
 */
package dvns.milan.data;

import dvns.data.Gender;
import dvns.milan.data.lookups.Relation;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataOutput;
import java.io.Serializable;

import org.joda.time.LocalDate;


public class PatientPayorSet implements Comparable<PatientPayorSet>,Serializable
{
	private int _patient;
	private int _set;
	private int _priority;
	private int _sliding;
	private int _copay;
	private Relation _relation;
	private Payor _payor;
	private LocalDate _effective;
	private LocalDate _expires;
	
	private String _account1;
	private String _account2;
	private String _account3;
	private String _account4;
	private String _fName;
	private String _lName;
	
	private String _insured;
	private String _othInsured;
	private boolean _needSync=false;	// when object needs to sync to server

	public PatientPayorSet(int patient,int priority,int set,int sliding,int copay,LocalDate effective,LocalDate expires,Payor payor,Relation relation,
	String account1,String account2,String account3,String account4,String fName,String lName,String insured,String othInsured,boolean needSync)
	{
		_patient=patient;
		_payor=payor;
		_priority=priority;
		_set=set;
		_copay=copay;
		_sliding=sliding;
		_effective=effective;
		_expires=expires;
		_account1=account1;
		_account2=account2;
		_account3=account3;
		_account4=account4;
		_fName=fName;
		_lName=lName;
		_insured=insured;
		_othInsured=othInsured;
		// A missing relation falls back to the Relation found as "Self", so getInsFName and
		// getInsLName then use this entry's own names.
		_relation=(relation==null) ? Relation.find("Self") : relation;
		_needSync=needSync;
	}
	// Creates a copy of the PayorSet with a new set number, marked as needing sync
	public PatientPayorSet(PatientPayorSet pps,int set)
	{
		// Fields are copied by reference, so the copy shares its Payor and Relation objects with
		// the source.
		this._patient=pps.getPatient();
		this._priority=pps.getPriority();
		this._set=set;
		this._sliding=pps.getSliding();
		this._payor=pps.getPayor();
		this._copay=pps.getCopay();
		this._relation=pps.getRelation();
		this._effective=pps.getEffective();
		this._expires=pps.getExpires();
		this._account1=pps.getAccount1();
		this._account2=pps.getAccount2();
		this._account3=pps.getAccount3();
		this._account4=pps.getAccount4();
		this._fName=pps.getFirstName();
		this._lName=pps.getLastName();
		this._insured=pps.getInsured();
		this._othInsured=pps.getOthInsured();
		// The copy is marked dirty whatever the source's flag was, since its new set number has
		// not been sent.
		this._needSync=true;
	}
	public int getPatient() { return _patient; }
	public int getPriority() { return _priority; }
	public int getSet() { return _set; }
	public int getSliding() {return _sliding;}
	public int getCopay() {return _copay;}
	public Payor getPayor() {return _payor; }
	public Relation getRelation() {return _relation; }
	public LocalDate getEffective() {return _effective;}
	public LocalDate getExpires() {return _expires;}
	public String getAccount1() {return _account1;}
	public String getAccount2() {return _account2;}
	public String getAccount3() {return _account3;}
	public String getAccount4() {return _account4;}
	public String getFirstName() { return _fName; }
	public String getLastName() { return _lName; }

	public String getInsured() { return _insured; }
	public String getOthInsured() { return _othInsured; }
	
	public boolean getSync() { return _needSync; }

	/**
	 * Positions in the insured string: 0 policy, 1 job, 2 DOB, 3 gender, 4 first name, 5 last
	 * name, 6 address, 7 city, 8 state, 9 zip, 10 phone.
	 */
	public String getInsPolicy() { return getInsured(0); }
	public String getInsJob() { return getInsured(1); }
	public String getInsAddr() { return getInsured(6); }
	public String getInsCity() { return getInsured(7); }
	public String getInsState() { return getInsured(8); }
	public String getInsZip() { return getInsured(9); }
	public String getInsPhone() { return getInsured(10); }
	
	/**
	 * Positions in the other-insured string: 0 DOB, 1 gender, 2 first name, 3 last name, 4 policy,
	 * 5 plan, 6 job.
	 */
	public String getOthFName() { return getOthInsured(2); }
	public String getOthLName() { return getOthInsured(3); }
	public String getOthPolicy() { return getOthInsured(4); }
	public String getOthPlan() { return getOthInsured(5); }
	public String getOthJob() { return getOthInsured(6); }

	/**
	 * When the relation is self, the insured is the person named on this entry, so positions 4 and
	 * 5 of the insured string are not read.
	 */
	public String getInsFName() { return (_relation.isSelf()) ? _fName : getInsured(4); }
	public String getInsLName() { return (_relation.isSelf()) ? _lName : getInsured(5); }

	public String toString() { return _priority+" "+_payor+" "+_account1; }
	/**
	 * An empty piece means no date was stored, so it yields null instead of being parsed.
	 */
	public LocalDate getInsDOB() { return (getInsured(2).equals("")) ? null : DateUtils.UTF2LocalDate(getInsured(2)); }
	public Gender getGender() {
		// An empty gender piece is read as 0, so the first Gender constant is the default. The
		// number indexes Gender.values(), so non-numeric text throws NumberFormatException and a
		// number past the last constant throws ArrayIndexOutOfBoundsException.
		Integer i=new Integer(getInsured(3).equals("") ? "0" : getInsured(3));
		return Gender.values()[i];
}
	
	public LocalDate getOthDOB() { return (getOthInsured(0).equals("")) ? null : DateUtils.UTF2LocalDate(getOthInsured(0)); }
	public Gender getOthGender() {
		Integer i=new Integer(getOthInsured(1).equals("") ? "0" : getOthInsured(1));
		return Gender.values()[i];
	}

	// returns the colon-separated piece at the given index, or "" if absent
	public String getInsured(int piece)
	{
		String ret="";
		// String.split drops trailing empty strings, so "P1:Clerk" gives two pieces and piece 4
		// returns "", while "P1::X" keeps the empty middle piece at index 1.
		String[] pieces=_insured.split(":");
		if (pieces.length>piece) ret=pieces[piece];
		
		return ret;
	}
	public String getOthInsured(int piece)
	{
		String ret="";
		String[] pieces=_othInsured.split(":");
		if (pieces.length>piece) ret=pieces[piece];
		
		return ret;
	}

	public void setDirty() { _needSync=true; }
	public void setPatient(int pt) { _patient=pt; }
	    
	public Object validate()
	{
		// The checks run in this order and the first failure is returned, so an entry with several
		// problems reports only the earliest one.
		if (_payor==null) return "Please select payor";
		if (_effective.toString().length()==0) return "Effective may not be blank";
		if (_expires.toString().length()==0) return "Expires may not be blank";
		if (_account1.length()==0) return "Payor ID may not be blank";
		if (_fName.length()==0) return "First Name may not be blank";
		if (_lName.length()==0) return "Last Name may not be blank";
		if (_fName.equalsIgnoreCase("unknown") && _lName.equalsIgnoreCase("unknown")) return "Please enter a valid first/last name pair.";
		
		// Priority must be within 0 to 1000 and sliding within 0 to 100, both inclusive; for
		// example, priority 1001 returns "Priority is too high" while 1000 passes.
		if (_priority<0) return "Priority may not be negative";
		if (_priority>1000) return "Priority is too high";

		if (_sliding<0) return "Sliding may not be negative";
		if (_sliding>100) return "Sliding is too high";		

		// Equal effective and expire dates pass; only an effective date strictly after the expire
		// date fails.
		if (_effective.compareTo(_expires)>0) return "Effective Date can not be after Expire Date";
		if (_relation==null) return "Must include patient's relationship to insured.";
		
		return null;
	}

	/**
	 * Compares every stored field, including the set number. The payor is compared by object
	 * identity but the relation by id, and a null argument or a null string field throws
	 * NullPointerException.
	 */
	public boolean equals(PatientPayorSet p)
	{
		if (_patient!=p._patient) return false;
		if (_priority!=p._priority) return false;
		if (_set!=p._set) return false;
		
		if (_sliding!=p._sliding) return false;
		if (_payor!=p._payor) return false;
		if (_copay!=p._copay) return false;
		if (_relation.getId()!=p._relation.getId()) return false;

		if (_effective.compareTo(p._effective)!=0) return false;
		if (_expires.compareTo(p._expires)!=0) return false;
		
		if (!_account1.equals(p._account1)) return false;
		if (!_account2.equals(p._account2)) return false;
		if (!_account3.equals(p._account3)) return false;
		if (!_account4.equals(p._account4)) return false;
		if (!_fName.equals(p._fName)) return false;
		if (!_lName.equals(p._lName)) return false;
		if (!_insured.equals(p._insured)) return false;
		if (!_othInsured.equals(p._othInsured)) return false;
		
		return true;
	}

	public int hashCode()
	{
		// XOR of the patient id and the payor id, so patient 5 with payor 3 gives 6; entries equal
		// under equals share a patient and a payor object, so they hash alike.
		return _patient ^ _payor.getId();
	}
	
	public int compareTo(PatientPayorSet p)
	{
		// Orders by the toString text, so priorities compare as strings: priority 10 sorts before
		// 2 because '1' comes before '2'.
		return toString().compareTo(p.toString());
	}

	/**
	 * Sends every time it is called, leaving the dirty check to callers through getSync, and
	 * writes the given set number rather than the stored one.
	 */
	public void send(int set,HTTPComm comm) throws Exception
	{
		Transaction.log("Milan_PutPatientPayorSet",1,"Send");
		DataOutput dataOutput=comm.getOutput("Milan_PutPatientPayorSet",1);
		
		// The write order is the format the server reads: ints for patient, set, payor, relation,
		// copay, sliding and priority, then UTF strings for the names, the two SQL dates, the four
		// accounts and the two packed insured strings.
		dataOutput.writeInt(_patient);
		dataOutput.writeInt(set);
		dataOutput.writeInt(_payor.getId());
		dataOutput.writeInt(_relation.getId());
		dataOutput.writeInt(_copay);
		dataOutput.writeInt(_sliding);
		dataOutput.writeInt(_priority);
		dataOutput.writeUTF(_fName);
		dataOutput.writeUTF(_lName);
		dataOutput.writeUTF(DateUtils.formatSQLDate(_effective));
		dataOutput.writeUTF(DateUtils.formatSQLDate(_expires));
		dataOutput.writeUTF(_account1);
		dataOutput.writeUTF(_account2);
		dataOutput.writeUTF(_account3);
		dataOutput.writeUTF(_account4);
		dataOutput.writeUTF(_insured);
		dataOutput.writeUTF(_othInsured);
		
		Transaction.ReturnHeader t=Transaction.processReturnHeader(comm.getInput(),1);

		// The set number chosen by the server replaces the stored one, and the entry is marked as
		// sent.
		_set=t.detailCode;
		_needSync=false;
	}
}
