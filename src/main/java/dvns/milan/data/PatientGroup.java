/*
 * Holds a named group of patients tied to a facility and a therapist, with a yes/no public
 * setting, and keeps it in step with the server. load reads every group from one
 * Milan_GetPatientGroups reply and resolves facility, therapist and member ids through the
 * Session. send writes a changed group back with Milan_PutPatientGroup, and delete reuses send
 * with a dead marker. The same objects also feed a four-column table.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.gui.table.TableObject;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *	Patient Group data object
 *
 */
public class PatientGroup
		implements Id, Serializable,TableObject,Comparable<PatientGroup>
	{
	
	// Fields
	
	private int					_id;
	private String				_name;
	private Lookup.YesNo		_public;
	private Facility			_facility;
	private Therapist			_therapist;
	private List<Patient>		_patients;
	/**
	 * Set from the constructor argument or by delete; send clears it after the reply.
	 */
	private boolean				_needSync;
	/**
	 * When true, send tells the server the group is gone; only delete sets it.
	 */
	private boolean				_dead;
	
	/**
	 * Complete constructor
	 */
	public PatientGroup(int id, Lookup.YesNo isPublic, String name,
			Facility facility, Therapist therapist, List<Patient> patients,
			boolean needSync)
		{
		_id = id;
		_name = name;
		_public = isPublic;
		_facility = facility;
		_therapist = therapist;
		_patients = patients;
		_needSync = needSync;
		_dead = false;
		if(_patients == null)
			_patients = new ArrayList<Patient>();
		}
	
	/**
	 * No sync constructor
	 */
	public PatientGroup(PatientGroup that)
		{
		// Field references are copied, so the copy shares the original's patient list object.
		// _needSync keeps its default false, so send does nothing for the copy until delete marks
		// it.
		_id = that._id;
		_name = that._name;
		_public = that._public;
		_facility = that._facility;
		_therapist = that._therapist;
		_patients = that._patients;
		_dead = false;
		}
	
	/**
	 * Bogus constructor
	 */
	public static PatientGroup getBogus()
		{
		// Placeholder named " *ANY*" with bogus facility and therapist and no members.
		return new PatientGroup(0,Lookup.YesNo.NO," *ANY*",
				Facility.getBogus(),Therapist.getBogus(),
				new ArrayList<Patient>(),false);
		}
	
	// Getters
	
	public int getId()
		{
		return _id;
		}
	public Lookup.YesNo getPublic()
		{
		return _public;
		}
	public String getName()
		{
		return _name;
		}
	public String toString()
		{
		return _name;
		}
	public Facility getFacility()
		{
		return _facility;
		}
	public Therapist getTherapist()
		{
		return _therapist;
		}
	public List<Patient> getPatients()
		{
		return _patients;
		}
	
	/**
	 * Equals method
	 */
	public boolean equals(Object obj)
		{
		if (obj == this)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof PatientGroup))
			return false;
		PatientGroup that = (PatientGroup)obj;
		if (this._id != that._id)
			return false;
			// The public setting, facility and therapist are compared by id, and the patient lists
			// must hold equal elements in the same order; all of these must be non-null.
			if (this._public.getId() != that._public.getId())
				return false;
		if (this._facility.getId() != that._facility.getId())
			return false;
		if (this._therapist.getId() != that._therapist.getId())
			return false;
		if (!(this._name.equals(that._name)))
			return false;
		if (!(this._patients.equals(that._patients)))
			return false;
		return true;
		}
	
	// Validation methods
	
	public Object validate()
		{
		if (_name == null || _name.length() == 0)
			return "You must select a group name";
		if (_public == null)
			return "Invalid setting for Public";
		if (_facility == null)
			return "Invalid setting for Facility";
		if (_therapist == null)
			return "Invalid setting for Therapist";
		return null;
		}
	
	/**
	 * Compare method
	 */
	public int compareTo(PatientGroup that)
		{
		// Orders by name ignoring case, then by public setting id. For two groups both named
		// "Day", the one with the lower public id comes first.
		int retval = this._name.compareToIgnoreCase(that._name);
		if(retval != 0)
			return retval;
		return this._public.getId() - that._public.getId();
		}
	
	/**
	 * Hash method
	 */
	public int hashCode()
		{
		// Uses the id alone, which equals always requires to match, so equal groups hash alike.
		return _id;
		}
	
	// ========== Table Methods ==========
	
	private static final String[] _headers =
		{"Public","Facility","Therapist","Name"};
	
	/**
	 *	Return table column count -
	 * @return
	 */
	public static int getTableColumnCount()
		{
		return _headers.length;
		}
	
	/**
	 *	Return table column class -
	 * @param idx
	 * @return
	 */
	public static Class getTableColumnClass(int idx)
		{
		switch(idx)
			{
			case 0:
				return Lookup.YesNo.class;
			case 1:
				return Facility.class;
			case 2:
				return Therapist.class;
			case 3:
				return String.class;
			default:
				return Object.class;
			}
		}
	
	/**
	 *	Return table column  name -
	 * @param idx
	 * @return
	 */
	public static String getTableColumnName(int idx)
		{
		return _headers[idx];
		}
	
	/**
	 *	Get a field of the appropriate type for table or render -
	 * @see dvns.gui.table.TableObject#getTableField(int)
	 */
	public Object getTableField(int idx)
		{
		// Returns the Lookup, Facility and Therapist objects themselves, matching the classes
		// getTableColumnClass reports. Unknown indexes give the text "unknown".
		switch(idx)
			{
			case 0:
				return _public;
			case 1:
				return _facility;
			case 2:
				return _therapist;
			case 3:
				return _name;
			default:
				return "unknown";
			}
		}
	
	/**
	 *	Get table column width -
	 * @param idx
	 * @return
	 */
	public static int getTableColumnWidth(int idx)
		{
		switch(idx)
			{
			case 0:
				return 10;
			case 1:
				return 80;
			case 2:
				return 60;
			case 3:
				return 300;
			default:
				return -1;
			}
		}
	
	public void delete(HTTPComm comm)
		throws Exception
		{
		// Only marks and sends; the group is not removed from any list held in memory.
		_dead = true;
		_needSync = true;
		send(comm);
		}
	
	/**
	 * Send changes to server
	 */
	public void send(HTTPComm comm)
		throws Exception
		{
		if(!_needSync)
			return;
		Transaction.log("Milan_PutPatientGroup",
				1,"Send");
		DataOutput output = comm.getOutput
				("Milan_PutPatientGroup",1);
		// Each member id is followed by a colon: members 4 and 9 give "4:9:", and no members give
		// an empty string.
		String patients = "";
		for (Patient iPatient : _patients)
			patients += (iPatient.getId() + ":");
		output.writeInt(_id);
		// 1 for a deleted group, 0 otherwise.
		output.writeInt(_dead?1:0);
		output.writeInt(_public.getId());
		output.writeInt(_facility.getId());
		output.writeInt(_therapist.getId());
		output.writeUTF(_name);
		output.writeUTF(patients);
		Transaction.ReturnHeader header =
				Transaction.processReturnHeader(comm.getInput(),
				1);
		// The reply's detail code becomes the id, giving a new group its server id.
		_id = header.detailCode;
		_needSync = false;
		}
	
	public static List<PatientGroup> load(Session session, HTTPComm comm)
		throws Exception
	{
		Transaction.log("Milan_GetPatientGroups",
				1);
		comm.getOutput
				("Milan_GetPatientGroups",1);
		DataInput input = comm.getInput();
		Transaction.processReturnHeader(input,1);
		List<PatientGroup> retval = new ArrayList<PatientGroup>();
		int id;
		// Records repeat until an id of 0 ends the list, so a group with id 0 cannot be read.
		while((id = input.readInt()) != 0)
			{
			// The wire value is one more than the ordinal, so 1 maps to values()[0].
			Lookup.YesNo iPublic = Lookup.YesNo.values()[input.readInt() - 1];
			Facility facility = session.getFacility(input.readInt());
			Therapist therapist = session.getTherapist(input.readInt());
			String name = input.readUTF();
			// split drops trailing empty strings, so "4:9:" yields 4 and 9. An empty field yields
			// one empty string, which the check below skips. A non-numeric entry makes new Integer
			// throw.
			String[] patientIds = input.readUTF().split(":");
			ArrayList<Patient> patients = new ArrayList<Patient>(patientIds.length);
			for(int ii=0; ii<patientIds.length; ii++)
				{
				if(!patientIds[ii].equals(""))
					{
					Integer patientId = new Integer(patientIds[ii]);
					Patient patient = session.getPatient(patientId);
					// Ids the Session does not know keep their place in the group as bogus
					// patients carrying that id.
					if (patient == null)
						patient = Patient.getBogus(patientId);
					patients.add(patient);
					}
				}
			retval.add(new PatientGroup
					(id,iPublic,name,facility,therapist,patients,false));
			}
		// Sorted by id, not by the name order compareTo defines.
		Collections.sort(retval,new IdUtils.OrderById());
		return retval;
	}
}
