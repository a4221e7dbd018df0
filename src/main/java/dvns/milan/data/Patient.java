/*
 * Represents one patient: name parts, identifiers, birth date, default client, warning and chart
 * settings, QA therapist and a bitset of flags. Admitted and discharged dates live in the
 * inherited _effective and _expires. Setters that change synced data raise _needSync. send pushes
 * a dirty record with Milan_PutPatient and takes back the id and possibly a new warning, and save
 * then swaps the record into the Session's patient list. Static age helpers work on any birth
 * date.
 */
package dvns.milan.data;

import dvns.data.Gender;
import dvns.data.LinkItem;
import dvns.data.VBitSet;
import dvns.gui.MsgDlg;
import dvns.gui.table.RenderLocalDate;
import dvns.gui.table.TableObject;
import dvns.milan.io.PatientsTransaction;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.joda.time.LocalDate;

public class Patient
	extends LinkItem
	implements TableObject, HasPatient
{
	/**
	 * Each flag's id is its bit position in _flags and also its index in LABELS, whose length
	 * sizes a new bitset.
	 */
	public static enum Flags
	{
		GENERIC(0,"Generic"), OVERLAP(1,"Overlap"), DUPLICATE(2,"Duplicate"),
		ALLOWREHAB(3,"AllowRehab"), LOCKUSAGE(4,"LockUsage");
	
		public static final String[] LABELS = {"GENERIC","OVERLAP","DUPLICATE",
			"ALLOWREHAB","LOCKUSAGE"};
		
		private int _id;
		private String _desc;
		
		private Flags(int id, String desc)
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
	 * Ids start at 1, not 0. send writes the id, while a warning returned by the server is matched
	 * against the descriptions.
	 */
	public static enum Warning
	{
		 NONE(1,"None"), NOTE30(2,"Note30"), NOTE60(3,"Note60"),
		 NOTE90(4,"Note90"), TPR(5,"TPR"), NOTXPLAN(6,"NoTxPlan"),
		 NOPARTIAL(7,"NoPartial"), INELIGIBLE(8,"Ineligible"),
		 LOTLOC(9,"LOTLOC");
		 
		public static final int SIZE = 9;
		 
		private int _id;
		private String _desc;
		
		private Warning(int id, String desc)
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
	
public static enum FullChart
	{
	NONE(1,"None"), OPTIONAL(2,"Optional"), WARNING(3,"Warning"),
	REQUIRED(4,"Required");
	
	private int _id;
	private String _desc;
	
	private FullChart(int id, String desc)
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
	
private LocalDate	_DOB;
private String		_rName;
private APSName		_nName;
private String		_patient1;
private String		_patient2;
private String		_comments;
private String		_SSN;
private Gender		_gender;
private Client		_client;
private Warning		_warning;
private FullChart	_fullChart;
private Therapist	_theraQA;
/**
 * Never null after construction, because the constructor supplies a fresh set when none is passed.
 */
private VBitSet		_flags;
private int			_cashCredit;
/**
 * Raised by setDates, setFlag, setFullChart and setTherapistQA, or passed in. Cleared only at the
 * end of a send that completes.
 */
private boolean		_needSync;
/**
 * Starts false on every construction; only setHasChart raises it, and nothing shown lowers it.
 */
private boolean		_hasChart;

/**
 *	Constructor for new patient - fully built
 * @param id
 * @param aName
 * @param rName
 * @param SSN
 * @param patient1
 * @param patient2
 * @param comments
 * @param gender
 * @param DOB
 * @param admitted
 * @param discharged
 * @param defaultClient
 * @param warning
 * @param fullChart
 * @param therapistQA
 */
public Patient(int id, APSName aName, String rName,
	String SSN, String patient1, String patient2, String comments,
	Gender gender, LocalDate DOB,
	LocalDate admitted, LocalDate discharged,
	Client defaultClient, Warning warning, FullChart fullChart,
	Therapist therapistQA, int cashCredit, VBitSet flags, boolean needSync)
	{
	// aName must be non-null because its text becomes the LinkItem name. admitted and discharged
	// end up as _effective and _expires, which the date getters read.
	super(id,aName.toString(),admitted,discharged);
	_nName = aName;
	_rName = rName;
	_patient1 = patient1;
	_patient2 = patient2;
	_comments = comments;
	_SSN = SSN;
	_DOB = DOB;
	_gender = gender;
	_client = defaultClient;
	_warning = warning;
	_fullChart = fullChart;
	_needSync = needSync;
	_flags = flags;
	_hasChart = false; // chart not loaded yet
	_theraQA = therapistQA;
	_cashCredit = cashCredit;
	// A null flag set is replaced so that getFlag and setFlag never hit null; the new set is sized
	// by the five flag labels.
	if (_flags == null)
		_flags = new VBitSet(0,Flags.LABELS.length);
	}

public APSName getNName()
	{
	return _nName;
	}

public VBitSet getFlags()
	{
	return _flags;
	}

public boolean getFlag(int flag)
	{
	return _flags.get(flag);
	}

public String getFirstName()
{
	return _nName.getFirst();
}

public String getMiddleName()
	{
	return _nName.getMiddle();
	}

public String getLastName()
	{
	return _nName.getLast();
	}

public String getMaidenName()
	{
	return _nName.getMaiden();
	}

public String getSuffixStr()
	{
	return _nName.getSuffixStr();
	}

public APSName.Suffix getSuffix()
	{
	return _nName.getSuffix();
	}

public String getRName()
	{
	return _rName;
	}

public String getPatient1()
	{
	return _patient1;
	}

public String getPatient2()
	{
	return _patient2;
	}

public String getInternallComments()
	{
	return _comments;
	}

public String getSSN()
	{
	return _SSN;
	}

public LocalDate getDoB()
	{
	return _DOB;
	}

public LocalDate getAdmitted()
	{
	return _effective;
	}

public LocalDate getDischarged()
	{
	return _expires;
	}

public Gender getGender()
	{
	return _gender;
	}

public Client getClient()
	{
	return _client;
	}

public Warning getWarning()
	{
	return _warning;
	}

public FullChart getFullChart()
	{
	return _fullChart;
	}

public Therapist getTherapistQA()
	{
	return _theraQA;
	}

public int getCashCredit()
	{
	return _cashCredit;
	}

@Override
public Patient getPatient()
	{
	return this;
	}

public boolean hasChart()
	{
	return _hasChart;
	}

public boolean isDirty()
	{
	return _needSync;
	}

public int getAge()
	{
	return getAgeAsOf(null);
	}

public int getAgeAsOf(LocalDate asOf)
	{
	return getAgeAsOf(asOf,_DOB);
	}

/**
 * A null asOf means today. The year difference drops by one when the birthday has not yet come in
 * asOf's year. Born on day 20 of month 5 and checked on day 19 of month 5 fourteen years later
 * gives 14 - 1 = 13; on day 20 it gives 14.
 */
public static int getAgeAsOf(LocalDate asOf, LocalDate DoB)
	{
	if (asOf == null)
		asOf = new LocalDate();
	int age = asOf.getYear() - DoB.getYear();
	if (DoB.getMonthOfYear() > asOf.getMonthOfYear())
		age -= 1;
	else
		{
		if (DoB.getMonthOfYear() == asOf.getMonthOfYear())
			{
			if (DoB.getDayOfMonth() > asOf.getDayOfMonth())
				age -= 1;
			}
		}
	
	return age;
	}

/**
 * True for ages 12 through 17 inclusive.
 */
public static boolean is12to17(LocalDate onDate, LocalDate DoB)
	{
	if (getAgeAsOf(onDate,DoB) < 12 || getAgeAsOf(onDate,DoB) > 17)
		return false;
	else
		return true;
	}

/**
 * True from the 18th birthday on, since the test is age >= 18.
 */
public static boolean isOver18(LocalDate onDate, LocalDate DoB)
	{
	return getAgeAsOf(onDate,DoB) >= 18;
	}

public static boolean isAdult(LocalDate onDate, LocalDate DoB)
	{
	return getAgeAsOf(onDate,DoB) >= 21;
	}

/**
 * The start is inclusive through the minus-one-day comparison and the end is exclusive. It is true
 * on the birth date and false on the day exactly 36 months later. onDate may not be null here.
 */
public static boolean is0to36Months(LocalDate onDate, LocalDate DoB)
	{
	LocalDate to36months = DoB.plusMonths(36);
	if (onDate.isAfter(DoB.minusDays(1)) && onDate.isBefore(to36months))
		return true;
	else
		return false;
	}

/**
 * 66 months is five years and six months. The test is strictly after that day, so the exact day
 * returns false.
 */
public static boolean is5y6m (LocalDate onDate, LocalDate DoB)
	{
	LocalDate fiveAnd6months = DoB.plusMonths(66);
	if (onDate.isAfter(fiveAnd6months))
		return true;
	else
		return false;
	}

public boolean hasRehab()
	{
	return getFlag(Flags.ALLOWREHAB.getId());
	}

public void setCashCredit(int credit)
	{
	_cashCredit = credit;
	}

public void setHasChart()
	{
	_hasChart = true;
	}

public void setDates(LocalDate admitted, LocalDate discharged)
	{
	_effective = admitted;
	_expires = discharged;
	_needSync = true;
	}

public void setFlag(int flagId, boolean flag)
	{
	_flags.set(flagId,flag);
	_needSync = true;
	}

public void setFullChart(FullChart fullChart)
	{
	_fullChart = fullChart;
	_needSync = true;
	}

public void setTherapistQA(Therapist therapistQA)
	{
	_theraQA = therapistQA;
	_needSync = true;
	}

/**
 * Unlike the other setters, this does not raise _needSync, so a warning change alone is not sent.
 */
public void setWarning(Warning warning)
	{
	_warning = warning;
	}

/**
 *	Bogus patient -
 * @return
 */
public static Patient getBogus()
	{
	return getBogus(0);
	}

/**
 * Placeholder whose name parts read " *ANY*" and whose client, gender, warning, chart setting,
 * dates and therapist are null. PatientGroup.load uses it for member ids the Session does not
 * know.
 */
public static Patient getBogus(int id)
	{
	return new Patient(id,new APSName(" *ANY*",""," *ANY*","",APSName.Suffix.NONE),"",
			"","","","",null, null, null, null, null,null,null,null,0,null,false);
	}

/**
 *	Validate -
 * @return
 */
public Object validate(dvns.util.HTTPComm comm, boolean newItem, boolean checkDupe)
	{

	// Checks run in order and the first failing one returns its message; null means the record
	// passed.
	Object error = super.validate();
	if (error != null)
		return error;
	error = _nName.validate();
	if (error != null)
		return error;
	if (_client == null)
		return "You must select a default provider";
	if (_DOB == null || _DOB.isBefore(DateUtils.LOCALTIMEBEGINS))
		{
		return "Invalid Date of Birth (MM/DD/YYYY)";
		}
	// _SSN must be non-null here; only an empty string is rejected.
	if (_SSN.toString().length() == 0)
		{
		return "SSN may not be blank";
		}
	if (getFirstName().length() > 13)
		return "First name cannot be longer than 13 characters";
	if (getLastName().length() > 15)
		return "Last name cannot be longer than 15 characters";

	// The server duplicate check runs only when asked, for an existing record, and while the
	// DUPLICATE flag (bit 2) is clear.
	if (checkDupe && (!newItem && !_flags.get(Flags.DUPLICATE.getId())))
		{
		try
			{
			if (PatientsTransaction.checkForDupePt(this, comm) == true)
				{
				return "The patient you have entered appears to match a patient already in your\n" +
					"agency's records.  Please notify your administrator so you can be added to this patient's chart.";
				}
			}
		catch (Exception e)
			{
			// An exception during the check is printed and validation passes, so it never blocks
			// the record.
			e.printStackTrace();
			return null;
			}
		}
	
	return null;
	}

/**
 *	Equals? -
 */
public boolean equals(Patient that)
	{
	// The parameter type makes this an overload, not an override of equals(Object), so calls
	// through an Object reference, such as List.equals, reach the inherited method. Every compared
	// field but the QA therapist must be non-null on both sides. Gender, warning, chart setting and
	// therapist are compared by id, a missing QA therapist as 0, as it is sent.
	super.equals(that);
	if (this._id != that._id)
		return false;
	if (!(this._rName.equals(that._rName)))
		return false;
	if (!(this._nName.equals(that._nName)))
		return false;
	if (!(this._SSN.equals(that._SSN)))
		return false;
	if (!(this._patient1.equals(that._patient1)))
		return false;
	if (!(this._patient2.equals(that._patient2)))
		return false;
	if (!(this._comments.equals(that._comments)))
		return false;
	if (!(this._DOB.equals(that._DOB)))
		return false;
	if (!(this._expires.equals(that._expires)))
		return false;
	if (!(this._effective.equals(that._effective)))
		return false;
	if (!(this._client.equals(that._client)))
		return false;
	if (this._gender.getId() != that._gender.getId())
		return false;
	if (this._warning.getId() != that._warning.getId())
		return false;
	if (this._fullChart.getId() != that._fullChart.getId())
		return false;
	if (((this._theraQA == null)?0:this._theraQA.getId()) != ((that._theraQA == null)?0:that._theraQA.getId()))
		return false;
	if (!(this._flags.equals(that._flags)))
		return false;

	return true;
	}

/**
 *	Save session -
 * @param session
 * @throws Exception
 */
public void save(Session session, dvns.util.HTTPComm comm)
		throws Exception
	{
	// send runs first so any server-assigned id is already in _id when the old copy is filtered
	// out. If send throws, the Session list is left untouched.
	send(comm);
	// First remove any old version
	List list = new ArrayList(session.getPatients().size());
	Iterator itr = session.getPatients().iterator();
	Patient patient;
	while (itr.hasNext())
		{
		patient = (Patient)itr.next();
		// Entries with this id are dropped before this object is added and the list is re-sorted
		// by id, so the Session never holds two versions of one patient.
		if (this._id != patient.getId())
			list.add(patient);
		}
	// Now insert this new version
	list.add(this);
	// re-sort
	Collections.sort(list,new IdUtils.OrderById());
	// Now set the new list
	session.setPatients(list);
	}

/**
 *	Send updated patient record to server -
 * @throws Exception
 */
public void send(HTTPComm comm)
		throws Exception
	{
	if (!_needSync)
		return;
	Transaction.log("Milan_PutPatient",1,"Send");
	DataOutput output = comm.getOutput("Milan_PutPatient",
			1);
	output.writeInt(_id);
	// Gender goes out as its id plus one.
	output.writeInt(_gender.getId() + 1);
	output.writeInt(_warning.getId());
	output.writeInt(_fullChart.getId());
	// A missing QA therapist is sent as 0. Client, warning, chart setting and the three dates must
	// be set.
	output.writeInt((_theraQA == null)?0:_theraQA.getId());
	output.writeInt(_client.getId());
	output.writeUTF(DateUtils.formatSQLDate(_DOB));
	output.writeUTF(DateUtils.formatSQLDate(_effective));
	output.writeUTF(DateUtils.formatSQLDate(_expires));
	output.writeUTF(_rName);
	// Name parts and flags write their own formats between the fixed fields, so this order must
	// match what the server reads.
	_nName.send(output);
	_flags.send(output);
	output.writeUTF(_SSN);
	output.writeUTF(_patient1);
	output.writeUTF(_patient2);
	output.writeUTF(_comments);
	Transaction.ReturnHeader header =
			Transaction.processReturnHeader(comm.getInput(), 1);
	// The server's detail code becomes the id, so a new record takes on its real id here.
	_id = header.detailCode;
	// Status 6 marks a duplicate record id: the RName is cleared and an error dialog is shown, but
	// the call still completes.
	if (header.statusCode == 6) {
		_rName = "";
		MsgDlg.showError(null, "Duplicate Patient Record ID: Record ID was reset", "Duplicate Patient Record ID");
	}
	// An optional first message names a warning by its description. A match replaces _warning, and
	// an unknown text leaves it as it was.
	String oWarning = header.getMessage(0);
	if(oWarning != null && !oWarning.equals("")){
		for(int i=0; i < Warning.SIZE; i++)	{
			Warning eWarning = Warning.values()[i];
			if(eWarning.toString().equals(oWarning)){
				_warning = eWarning;
			}
		}
		
	}
	// Cleared last, so if any step above throws, the record stays dirty and is sent again next
	// time.
	_needSync = false;
	}

/**
 *	Static table definitions -
 */
private static final String[] _headers =
	{"Name","RName","Admitted","QA Therapist","Warning","Comments"};
	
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
		// Column 2 is the admitted LocalDate, rendered with RenderLocalDate; the others are
		// strings. Unknown indexes give null.
		switch(idx)
			{
			case 0:
				return String.class;
			case 1:
				return String.class;
			case 2:
				return dvns.gui.table.RenderLocalDate.class;
			case 3:
				return String.class;
			case 4:
				return String.class;
			case 5:
				return String.class;
			default:
				return null;
			}
		}
	
	/**
	 *	Return table column  name -
	 * @param idx
	 * @return
	 */
	public static String getTableColumnName(int idx)
		{
		// The index must lie in 0..5, or the array lookup throws.
		return _headers[idx];
		}
	
	/**
	 *	Get a field of the appropriate type for table or render -
	 * @see dvns.gui.table.TableObject#getTableField(int)
	 */
	public Object getTableField(int idx)
		{
		switch(idx)
			{
			case 0:
				return _nName.toString();
			case 1:
				return _rName;
			case 2:
				return _effective;
			case 3:
				if(_theraQA != null)
					return _theraQA.toString();
				else
					return "";
			case 4:
				return _warning.toString();
			case 5:
				return _comments;
			default:
				return null;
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
				return 300;
			case 1:
				return 200;
			case 2:
				return 100;
			case 3:
				return 200;
			case 4:
				return 100;
			case 5:
				return 300;
			default:
				return -1;
			}
		}
}
