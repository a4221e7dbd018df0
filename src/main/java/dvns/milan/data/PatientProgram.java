/*
 * Describes one enrollment of a patient in a program, with admit and expiry dates, a discharge
 * type and a user, and moves lists of enrollments to and from the server. load fetches every
 * enrollment, groups them by patient id and sorts each group. The static send writes one patient's
 * list as a zero-terminated stream. Expiry is kept as the exclusive end of a range, shown by
 * toString as "[effective,expires)", and getThru and setThru convert to and from a thru date
 * through DateUtils.
 */
package dvns.milan.data;

import dvns.milan.data.lookups.TransactionType;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;

// Object representing a Patient enrollment into a Program
public class PatientProgram implements Serializable,Comparable<PatientProgram>
{
	private Program _program;
	private TransactionType _discharge;
	private LocalDate _effective;
	private LocalDate _expires;
	private User _user;
		
	public PatientProgram(Program program,TransactionType discharge,LocalDate effective,LocalDate expires,User user)
	{
		_program=program;
		_discharge=discharge;
		_effective=effective;
		_expires=expires;
		_user=user;
	}
	
	// used to read input from a stream
	public PatientProgram(DataInput input,Session session) throws Exception
	{
		// Fields are read in the server's order: program id, discharge id, effective date, expires
		// date and user id, with each id resolved through the session.
		_program=session.getProgram(input.readInt());
		_discharge=session.getTransactionType(input.readInt());
		_effective=DateUtils.UTF2LocalDate(input.readUTF());
		_expires=DateUtils.UTF2LocalDate(input.readUTF());
		_user=session.getUser(input.readInt());
	}
	
	public Program getProgram() { return _program; }
	public TransactionType getDischarge() { return _discharge; }
	public LocalDate getEffective() { return _effective; }
	public LocalDate getExpires() { return _expires; }
	public LocalDate getThru() { return DateUtils.calcThru(_expires); }
	/**
	 * Formatted as the last name, a comma and a space, then the first name.
	 */
	public String getUserName() { return _user.getLName()+", "+_user.getFName(); }
	public User getUser() { return _user; }
	public String toString() { return _program+" ["+_effective+","+_expires+")"; }
	
	// overrides object equals
	public boolean equals(Object object)
	{
		if (object==this) return true;
		if (object==null)
			return false;
		
		if (!(object instanceof PatientProgram))
			return false;
		
		PatientProgram pt=(PatientProgram)object;
		
		// The user is not compared, so enrollments that differ only in their user are equal.
		if (!_program.equals(pt._program)) return false;
		if (!_discharge.equals(pt._discharge)) return false;
		if (_effective.compareTo(pt._effective)!=0) return false;
		if (_expires.compareTo(pt._expires)!=0) return false;
		
		return true;
	}
	
	// overrides object hashcode
	public int hashCode() { return _program.getId(); }

	// compareable
	public int compareTo(PatientProgram p)
	{
		// Sorts by program, then admit date, then expiry date, so entries for the same program
		// line up in date order.
		int ret=_program.compareTo(p._program);
		
		if (ret!=0) return ret;
		
		ret=_effective.compareTo(p._effective);
		
		if (ret!=0) return ret;
		ret=_expires.compareTo(p._expires);
	
		return ret;
	}
	
	
	public void setProgram(Program program) { _program=program; }
	public void setDischarge(TransactionType discharge) { _discharge=discharge; }
	public void setEffective(LocalDate effective) { _effective=effective; }
	public void setThru(LocalDate thru) { _expires=DateUtils.calcExpires(thru); }
	
	public Object validate()
	{
		if (getProgram()==null) return "Patient Program must be set.";		
		// The discharge must have id 0 exactly when expires holds the open-ended value built from
		// year 9999, month 12, day 31; a discharge with any other pairing is rejected.
		if (getDischarge().getId()==0 && _expires.compareTo(DateUtils.LOCALTIMEENDS)!=0) return "Patient Program Discharge must be set.";
		if (getDischarge().getId()!=0 && _expires.compareTo(DateUtils.LOCALTIMEENDS)==0) return "Patient Program Discharge must not be set.";
		// Effective must come strictly before expires, so a same-day range fails; an admit date
		// after today's local date also fails.
		if (_effective.compareTo(_expires)>=0) return "Patient Program Discharge Date must be after Admit Date.";
		if (_effective.isAfter(new LocalDate())) return "Patient Program Admit Date cannot be in the future.";
		
		return null;
	}
	
	private void send(DataOutput dataOutput) throws Exception
	{
		dataOutput.writeInt(_program.getId());
		dataOutput.writeUTF(DateUtils.formatSQLDate(_effective));
		dataOutput.writeUTF(DateUtils.formatSQLDate(_expires));
		// A null discharge is sent as id 0, the same value that validate treats as no discharge.
		dataOutput.writeInt(_discharge==null ? 0 : _discharge.getId());
	}
	
	public static void send(Patient patient,List<PatientProgram> patientPrograms,HTTPComm comm) throws Exception
	{
		// An empty list returns before any request is made, so nothing is sent for a patient with
		// no programs.
		if (patientPrograms.size()==0) return;
		
		Transaction.log("Milan_SetPatientPrograms",1);
		DataOutput dataOutput=comm.getOutput("Milan_SetPatientPrograms",1);	// SET Programs
		
		dataOutput.writeInt(patient.getId());
		
		for (PatientProgram pp : patientPrograms)
			pp.send(dataOutput);
		
		// zero terminates the list
		dataOutput.writeInt(0);
		// The reply header is read to finish the exchange, and its detail code is not used.
		Transaction.processReturnHeader(comm.getInput(),1);
	}

	// load - load in patient programs and return as a list for each patient id
	public static Map<Integer,List<PatientProgram>> load(Session session,HTTPComm comm) throws Exception
	{
		Transaction.log("Milan_GetPatientPrograms",1);
		comm.getOutput("Milan_GetPatientPrograms",1);	// GET PatientPrograms
		DataInput data=comm.getInput();
		
		Transaction.processReturnHeader(data,1);

		Map<Integer,List<PatientProgram>> map=new HashMap<Integer,List<PatientProgram>>();
		int patient;

		// Each record starts with its patient id, and a zero id ends the stream. The list is
		// created before the record is read, so a patient whose only records name programs unknown
		// to the session still gets an empty list.
		while ((patient=data.readInt()) !=0)
		{
			List<PatientProgram> list=map.get(patient);

			if (list==null)
			{
				list=new ArrayList<PatientProgram>();
				map.put(patient,list);
			}
			
			PatientProgram pp=new PatientProgram(data,session);
			
			// Records whose program id the session cannot resolve are dropped.
			if (pp.getProgram()!=null)
				list.add(pp);
		}

		// Each patient's list is sorted with compareTo, by program and then by dates.
		for (List<PatientProgram> list : map.values())
			Collections.sort(list);

		return map;
	}
}
