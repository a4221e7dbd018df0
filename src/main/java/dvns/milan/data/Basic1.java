/*
 * Holds one patient's basic intake record: counts, guardian and emergency contacts, lookup choices
 * such as therapist, screens and referrals, and race, flag and alert bit sets. A record is built
 * either from a server stream, resolving lookup ids through a Session, or from editor values,
 * which marks it as needing sync. validate and validateForPA each check the fields in a fixed
 * order and return the first error message, or null when the record passes. send writes the record
 * to the server only when it needs sync, then adopts the returned code as its id. On the wire, a
 * missing lookup or enum is written as 0, and any other value as its id.
 */
package dvns.milan.data;

import dvns.data.Gender;
import dvns.data.Id;
import dvns.data.VBitSet;
import dvns.milan.data.lookups.MaritalStatus;
import dvns.milan.data.lookups.MilitaryStatus;
import dvns.milan.data.lookups.PreferredLanguages;
import dvns.milan.data.lookups.ReferralType;
import dvns.milan.data.lookups.ScreenResult;
import dvns.milan.data.lookups.ServiceFocus;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.ObjUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;

import org.joda.time.LocalDate;

/**
 * Implements Id through _id, which is 0 for a record built from editor values until send stores
 * the server's returned code.
 */
public class Basic1 implements Id, Serializable
{
	/**
	 * Plain int counters; only _highestGrade is range-checked (in validateForPA), while the rest
	 * are stored and sent as given.
	 */
	private int _id, _highestGrade, _admits, _tps, _erAdmits, _suspensions, _runaways;
	private LocalDate _effective;
	private String _languageOther, _guardianName, _guardianRel, _emergName, _emergNumber, _alert, _caseNumber;
	private Therapist _therapist;
	private ServiceFocus _serviceFocus;
	private ScreenResult _mhScreen, _saScreen, _tScreen, _gamScreen;
	private MaritalStatus _marital;
	private boolean _englishWell;
	private PreferredLanguages _language;
	private Guardian _guardian;
	private MHYears _years;
	/**
	 * Bit positions line up with RACE_LABELS, FLAG_LABELS and ALERTS_LABELS; the stream
	 * constructor sizes each set from the matching array's length.
	 */
	private VBitSet _race, _flags, _alerts;
	private ReferralType _cdc1, _cdc2;
	private String _cdc1n, _cdc2n;
	private MilitaryStatus _militaryStatus;
	/**
	 * Stays false for stream-loaded records, so send skips them; it is set by the value
	 * constructor and cleared after a successful send.
	 */
	private boolean _needSync = false;

	
	/**
	 * Field order here must match the layout the server writes, which differs from the order send
	 * writes; pid becomes the id because the stream does not carry it.
	 */
	public Basic1( Session s, int pid, DataInput in ) throws Exception
	{
		this._id = pid;
		this._highestGrade = in.readInt();
		this._admits = in.readInt();
		this._erAdmits = in.readInt();
		this._suspensions = in.readInt();
		this._runaways = in.readInt();
		// The MH-years and guardian ids are kept in locals and mapped to enums only after the
		// whole stream is read.
		int y = in.readInt();
		int g = in.readInt();
		// Each lookup is resolved by id through the Session.
		this._therapist = s.getTherapist( in.readInt() );
		this._tps = in.readInt();
		this._cdc1 = s.getReferralType( in.readInt() );
		this._cdc2 = s.getReferralType( in.readInt() );
		this._militaryStatus = s.getMilitaryStatus( in.readInt() );

		
		this._marital = s.getMaritalStatus( in.readInt() );
		this._serviceFocus = s.getServiceFocus( in.readInt() );
		this._mhScreen = s.getScreenResult( in.readInt() );
		this._saScreen = s.getScreenResult( in.readInt() );
		this._tScreen = s.getScreenResult( in.readInt() );
		this._gamScreen = s.getScreenResult( in.readInt() );
		this._language = s.getPreferredLanguage( in.readInt() );
		this._guardianName = in.readUTF();
		this._guardianRel = in.readUTF();
		this._caseNumber = in.readUTF();
		this._emergName = in.readUTF();
		this._emergNumber = in.readUTF();
		this._effective = DateUtils.UTF2LocalDate( in.readUTF() );
		this._cdc1n = in.readUTF();
		this._cdc2n = in.readUTF();
		this._languageOther = in.readUTF();
		this._alert = in.readUTF();
		// Each bit set reads as many bits as its label array has entries, so adding a label
		// changes how many bits are consumed from the stream.
		this._flags = new VBitSet( in, FLAG_LABELS.length );
		this._race = new VBitSet( in, RACE_LABELS.length );
		// Only the byte 1 means true; send writes 1 or 2, so the pair round-trips.
		this._englishWell = in.readByte() == 1;
		this._alerts = new VBitSet( in, ALERTS_LABELS.length );
		
		// 0 means unset; otherwise the id picks values()[id-1], e.g. y = 3 gives F1TO5, whose id
		// is 3.
		if( y == 0 )
			this._years = null;
		else
			this._years = MHYears.values()[y-1];
		
		if( g == 0 )
			this._guardian = null;
		else
			this._guardian = Guardian.values()[g-1];

	}

	
	
	
	/**
	 * Builds a record from edited values with id 0, so send treats it as new; callers pass null
	 * lookups for unselected fields.
	 */
	public Basic1( boolean eng, PreferredLanguages lang, LocalDate eff, String alert, String otherLang,
			 String gn, String gr, String cn, String en, String enum_,
			 Therapist th, MaritalStatus ms, VBitSet race, VBitSet flags, VBitSet alerts, int grade, MHYears y, Guardian g, ServiceFocus sf, int admits, int eradmits, int suspensions, int runaways, int tps,
			 ReferralType cdc1, String cdc1n, ReferralType cdc2, String cdc2n, MilitaryStatus militaryStatus, ScreenResult mhs, ScreenResult sas, ScreenResult ts, ScreenResult gs )
	{
		this._id = 0;
		this._alert = alert;
		this._language = lang;
		this._effective = eff;
		this._englishWell = eng;
		this._languageOther = otherLang;
		this._guardianName = gn;
		this._guardianRel = gr;
		this._caseNumber = cn;
		this._emergName = en;
		this._emergNumber = enum_;
		this._marital = ms;
		this._serviceFocus = sf;
		this._race = race;
		this._flags = flags;
		this._alerts = alerts;
		this._highestGrade = grade;
		this._years = y;
		this._guardian = g;
		this._admits = admits;
		this._erAdmits = eradmits;
		this._suspensions = suspensions;
		this._runaways = runaways;
		this._therapist = th;
		this._mhScreen = mhs;
		this._saScreen = sas;
		this._tScreen = ts;
		this._gamScreen = gs;
		this._cdc1 = cdc1;
		this._cdc2 = cdc2;
		this._cdc1n = cdc1n;
		this._cdc2n = cdc2n;
		this._militaryStatus = militaryStatus;
		
		this._tps = tps;
		
		// Marks this record for the next send.
		this._needSync = true;
	}
	
	
	@Override
	public int getId() { return this._id; }
	public PreferredLanguages getLanguage() { return this._language; } 
	
	public LocalDate getEffective() { return this._effective; }
	public boolean speaksEnglishWell() { return this._englishWell; }
	public String getOtherLang() { return this._languageOther; }
	public String getGuardianName() { return this._guardianName; }
	public String getGuardianRel() { return this._guardianRel; }
	public String getCaseNumber() { return this._caseNumber; }
	public String getEmergName() { return this._emergName; }
	public String getEmergNumber() { return this._emergNumber; }
	public MaritalStatus getMarital() { return this._marital; }
	
	public VBitSet getFlags() { return this._flags; }
	/**
	 * idx follows FLAG_LABELS order, e.g. 2 is "Probation"; the race and alert getters below index
	 * RACE_LABELS and ALERTS_LABELS the same way.
	 */
	public boolean getFlag( int idx ) { return this._flags.get(idx); }
	
	public VBitSet getRace() { return this._race; }
	public boolean getRace( int idx ) { return this._race.get(idx); }
	
	public VBitSet getAlerts() { return this._alerts; }
	public boolean getAlerts( int idx ) { return this._alerts.get(idx); }
	
	public int getHighestGrade() { return this._highestGrade; }
	public Guardian getGuardian() { return this._guardian; }
	public MHYears getMHYears() { return this._years; }
	public Therapist getTherapist() { return this._therapist; }
	public ServiceFocus getServiceFocus() { return this._serviceFocus; }

	public ScreenResult getMentalHealthScreenResult() { return this._mhScreen; }
	public ScreenResult getSubstanceAbuseScreenResult() { return this._saScreen; }
	public ScreenResult getTraumaScreenResult() { return this._tScreen; }
	public ScreenResult getGamblingScreenResult() { return this._gamScreen; }
	
	public int getAdmits() { return this._admits; }
	public int getERAdmits() { return this._erAdmits; }
	public int getSuspensions() { return this._suspensions; }
	public int getRunaways() { return this._runaways; }
	public int getTherapistPayorSet() { return this._tps; }
	public String getAlert() { return this._alert; }
	

	public MilitaryStatus getMilitaryStatus() { return this._militaryStatus; }
	public ReferralType getCDCPrimary() { return this._cdc1; }
	public ReferralType getCDCSecondary() { return this._cdc2; }
	public String getCDCPrimaryNumber() { return this._cdc1n; }
	public String getCDCSecondaryNumber() { return this._cdc2n; }
	
	/**
	 * Checks fields needed for a prior authorization and returns the first failure message, or
	 * null; charts marked NONE or OPTIONAL are accepted without any check.
	 */
	public Object validateForPA( Patient.FullChart fc, Patient bc, PriorAuth auth )
	{
		if( fc == Patient.FullChart.NONE || fc == Patient.FullChart.OPTIONAL )
			return null;
		
		// These length checks call length() directly, so the three strings must be non-null when a
		// full chart is required.
		if( this._languageOther.length() > 40 )
			return "Other Language is too long.";
		
		if( this._guardianRel.length() > 40 )
			return "Guardian Relation is too long.";
		
		if( this._guardianName.length() > 40 )
			return "Guardian Name is too long.";
		
		if( this._marital == null )
			return "Marital Status is required";
		
		if( this._years == null )
			return "TX Years is required";
		
		if( this._therapist == null )
			return "Lead therapist is required";
		
		if( this._militaryStatus == null )
			return "Military Status required";
		
		if( this._guardian == null )
			return "Guardian Type is required";
		
		// The null check just above guarantees _guardian is set here; NONE needs both guardian
		// strings empty, and any other type needs both non-empty.
		if( this._guardian.equals(Guardian.NONE )  )
		{
			if( this._guardianRel.length() > 0 )
				return "Guardian Relation must be blank for Guardian Type of None.";
			if( this._guardianName.length() > 0 )
				return "Guardian Name must be blank for Guardian Type of None.";
		}
		else
		{
			if( this._guardianRel.length() == 0 )
				return "Guardian Relation is required.";
			if( this._guardianName.length() == 0 )
				return "Guardian Name is required.";
		}
		
		// Military status ids 1 and 3 need age 16 or more; e.g. age 15 with id 3 fails.
		if( bc.getAge() < 16 && ( this._militaryStatus.getId() == 1 || this._militaryStatus.getId() == 3 ) )
			return "Age must be 16 or higher for active-duty military/veteran status.";
		
		// Grade checks run from most specific to general: e.g. age 4 with grade 1 hits the first
		// message, age 10 with grade 11 the second (grade equal to age passes), and a negative
		// grade falls through to the 0-25 check.
		if( bc.getAge() < 5 && this._highestGrade > 0 )
			return "Highest Grade must be 0 for patient age";
		
		if( this._highestGrade > bc.getAge() )
			return "Highest Grade must be less than patient age";
		
		if( this._highestGrade < 0 || this._highestGrade > 25 )
			return "Highest Grade must be 0-25";
		
		// CDC referral rules apply only to OPBH or IPBH program types; for other types the method
		// returns null here.
		if( auth.getProgramType().isOPBH() || auth.getProgramType().isIPBH() )
		{
			if( this._cdc1 == null )
				return "Must select the primary CDC Referral";
			// A primary referral whose APS code is "00" counts as none.
			if( this._cdc1.getAPSCode().equals("00") )
				return "Primary CDC Referral may not be NONE";
			// A referral with id 30 needs exactly 10 characters in its number string; the length
			// is checked, not whether the characters are digits.
			if( this._cdc1.getId() == 30 )
			{
				if( this._cdc1n == null || this._cdc1n.length() != 10 )
					return "Must provide 10-digit Agency NPI# for the primary CDC Referral";
			}

			if( this._cdc2 == null )
				return "Must select the secondary CDC Referral";
		
			if( this._cdc2.getId() == 30 )
			{
				if( this._cdc2n == null || this._cdc2n.length() != 10 )
					return "Must provide 10-digit Agency NPI# for the secondary CDC Referral";
			}


			// APS code "49" on either referral requires the patient to be at least 18.
			if( this._cdc1.getAPSCode().equals("49") || this._cdc2.getAPSCode().equals("49") )
			{
				if( bc.getAge() < 18 )
					return "TANF customers must be at least 18 years old.";
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the first failing rule's message, or null; inactive records pass without checks, and
	 * the referral and screen checks run only when complete is true.
	 */
	public Object validate( boolean isInactive, boolean odmhsas, boolean complete, Patient bcp )
	{
		if( isInactive )
			return null;
		
		if( bcp.getGender() == Gender.UNKNOWN )
			return "Please select male or female for patient gender";
		
		int raceCount = 0;
		
		// Index 4 ("Hispanic") is left out of the count, so it cannot satisfy the race requirement
		// on its own.
		if( this._race.get( 0 ) ) raceCount++;
		if( this._race.get( 1 ) ) raceCount++;
		if( this._race.get( 2 ) ) raceCount++;
		if( this._race.get( 3 ) ) raceCount++;
		if( this._race.get( 5 ) ) raceCount++;
		if( this._race.get( 6 ) ) raceCount++;

		// With only the Hispanic bit set, the count is 0, so the more specific message is
		// returned; with no bits set at all, the generic one is.
		if( raceCount == 0 )
		{
			if( this._race.get( 4 ) )
				return "A Race in addition to Hispanic is required";

			return "Must select a Race";
		}
				
		// Exactly one of "speaks English well" or a preferred language must be given: both set
		// fails, and neither set fails.
		if( this._englishWell && this._language != null )
			return "Cannot have preferred language when speaks English well";
		
		if( ! this._englishWell && this._language == null )
			return "Must select preferred language";
		
		// Preferred language ids 2 and 9 need a non-empty other-language text.
		if( this._language != null &&
			( this._language.getId() == 2 || this._language.getId() == 9 ) &&
			( this._languageOther == null || this._languageOther.length() < 1 ) )
				return "Must specify other language details";
		
		// The referral and screen checks run only for a complete record, yet the service-focus
		// checks below run regardless and call getAPSCode on serviceFocus. An incomplete record
		// with no service focus is therefore rejected before those calls.
		if( complete )
		{
			
			// A null alert passes; a non-null alert may hold at most 50 characters.
			if( this._alert != null && this._alert.length() > 50 )
				return "CDC Alert is too long; it must be 50 characters or less";
			
			if( this._serviceFocus == null )
				return "Invalid ServiceFocus";
			
			if( this._mhScreen == null )
				return "Invalid Mental Health Screen";
			
			if( this._saScreen == null )
				return "Invalid Substance Abuse Screen";
			
			if( this._tScreen == null )
				return "Invalid Trauma Screen";
			
			if( this._gamScreen == null )
				return "Invalid Gambling Screen";
			
			if( this._cdc1 == null )
				return "Primary CDC Referral is required";
			else
			{
				if( this._cdc1.getAPSCode().equals("00") )
					return "Primary CDC Referral may not be NONE";

				// In this method the NPI requirement keys on APS code "40", whereas validateForPA
				// keys on referral id 30.
				if( this._cdc1.getAPSCode().equals("40") )
				{
					if( this._cdc1n == null )
						return "Must provide the 10-digit Primary CDC Referral Agency NPI#";

					if( this._cdc1n.length() != 10 )
						return "The Primary CDC Referral Agency NPI # must be 10 digits";
				}
			}
	
			if( this._cdc2 == null )
				return "Secondary CDC Referral is required";  		

			if( this._cdc2.getAPSCode().equals("40") )
			{
				if( this._cdc2n == null )
					return "Must provide the 10-digit Secondary CDC Referral Agency NPI#";

				if( this._cdc2n.length() != 10 )
					return "The Secondary CDC Referral Agency NPI # must be 10 digits";
			}
		}
		
		if( this._serviceFocus == null )
			return "Invalid ServiceFocus";
		
		// Together these two checks make APS code "30" required exactly when odmhsas is false:
		// e.g. odmhsas true with "30" fails the first, and odmhsas false with "12" fails the
		// second.
		if( odmhsas && this._serviceFocus.getAPSCode().equals("30") )
			return "Invalid service focus for patient payor";
		
		if( ! odmhsas && ! this._serviceFocus.getAPSCode().equals( "30" ) )
			return "Service focus must be \"Non-ODMHSAS/OHCA funded\" for patient payor";
		
		// Age bounds by service-focus APS code: "09" needs 16 or more, the listed codes need 18 or
		// more, "23" needs 12 to 17, and "14" needs 21 or less.
		if( this._serviceFocus.getAPSCode().equals("09") && bcp.getAge() < 16 )
			return "Service focus of SPTU requires an age of 16 or older";

		if( ( this._serviceFocus.getAPSCode().equals("12") || this._serviceFocus.getAPSCode().equals("15") ||
			  this._serviceFocus.getAPSCode().equals("16") || this._serviceFocus.getAPSCode().equals("17") ||
			  this._serviceFocus.getAPSCode().equals("18") || this._serviceFocus.getAPSCode().equals("22") )
		    && bcp.getAge() < 18 )
			return "Service focus of " + this._serviceFocus.getCodeName().toString() + " requires an age of 18 or older";

		if( this._serviceFocus.getAPSCode().equals("23") && ( bcp.getAge() < 12 || bcp.getAge() >= 18 ) )
			return "Service focus of Day School requires an age of at least 12 and less than 18";
		
		if( this._serviceFocus.getAPSCode().equals("14") && bcp.getAge() > 21 )
			return "Service focus of SOC requires an age of 21 or younger";


		String sptuMsg = "Service Focus of SPTU requires a DOC number of up"+
				"<br>to 10 digits, with the first three characters being \"DOC\""+
				"<br><br>Please use upper case letters for the prefix.";
		
		// For code "09", the case number needs at least four characters, exactly "DOC" first, then
		// only digits; e.g. "DOC12345" passes, while "doc123" and "DOC12A" fail because matching
		// is case-sensitive. A null case number would throw here.
		if( this._serviceFocus.getAPSCode().equals("09") )
		{
			if( this._caseNumber.isEmpty() || this._caseNumber.length() < 4 )
				return sptuMsg;
			else if( ! this._caseNumber.substring(0,3).matches("DOC") || ! this._caseNumber.substring(3).matches("\\d+") )
				return sptuMsg;
		}

		String tanfMsg = "Primary referral of TANF/child welfare requires a DHS case number formatted as follows:"+
				"<br>--SEVEN characters for TANF customers, beginning with the letter \"C\" or \"H\"; or"+
				"<br>--TEN characters for Child Welfare customers, beginning with the letters \"KK\""+
				"<br><br>Please use upper case letters for the prefix.";
		
		// The complete flag is tested first; a complete record has already passed the null check
		// on _cdc1, so getAPSCode is safe. Examples: "C123456" (7 chars, starts with C) passes,
		// "KK12345678" (10 chars, starts with KK) passes, and "X123456" fails.
		if( complete && this._cdc1.getAPSCode().equals("49") )
		{
			if( this._caseNumber.isEmpty() || this._caseNumber.length() < 3 )
				return tanfMsg;
			else if( this._caseNumber.length() != 7 && this._caseNumber.length() != 10 )
				return tanfMsg;
			else if( this._caseNumber.length() == 7 && ! this._caseNumber.substring(0,1).matches("C|H") )
				return tanfMsg;
			else if( this._caseNumber.length() == 10 && ! this._caseNumber.substring(0,2).matches("KK") )
				return tanfMsg;
		}
		
		return null;
	}
	

	
	
	/**
	 * Sends the record only when it needs sync and returns whether anything was sent; MHstatus is
	 * written into the message but is not stored on the record.
	 */
	public boolean send( final int MHstatus, final HTTPComm comm ) throws Exception
	{
		if( ! this._needSync )
			return false;
		
		Transaction.log( "CMH_AddBasic1", 1, "Send" );
		
		// Every value written after this goes into the "CMH_AddBasic1" request, in the exact order
		// the server reads it.
		DataOutput out = comm.getOutput( "CMH_AddBasic1", 1 );
		
		// a record not yet stored on the server becomes effective today
		if( this._id == 0 )
			this._effective = new LocalDate();

		out.writeInt( this._id );
		out.writeInt( this._highestGrade );
		out.writeInt( this._admits );
		out.writeInt( this._erAdmits );
		out.writeInt( this._suspensions );
		out.writeInt( this._runaways );
		// Enum and lookup fields are written as their id, or as 0 when unset, the same 0 the
		// stream constructor treats as null.
		out.writeInt( this._years == null ? 0 : this._years.getId() );
		out.writeInt( this._guardian == null ? 0 : this._guardian.getId() );
		out.writeInt( this._therapist == null ? 0 : this._therapist.getId() );
		out.writeInt( this._tps );
		out.writeInt( this._serviceFocus == null ? 0 : this._serviceFocus.getId() );
		out.writeInt( MHstatus );
		out.writeInt( this._marital == null ? 0 : this._marital.getId() );
		out.writeInt( this._militaryStatus == null ? 0 : this._militaryStatus.getId() );
		
		out.writeInt( this._cdc1 == null ? 0 : this._cdc1.getId() );
		out.writeInt( this._cdc2 == null ? 0 : this._cdc2.getId() );

		out.writeInt( this._mhScreen == null ? 0 : this._mhScreen.getId() );

		out.writeInt( this._saScreen == null ? 0 : this._saScreen.getId() );
		out.writeInt( this._tScreen == null ? 0 : this._tScreen.getId() );
		out.writeInt( this._gamScreen == null ? 0 : this._gamScreen.getId() );
		
		out.writeInt( this._language == null ? 0 : this._language.getId() );
		out.writeUTF( this._alert );
		out.writeUTF( this._guardianName );
		out.writeUTF( this._guardianRel );
		out.writeUTF( this._caseNumber );
		out.writeUTF( this._emergName );
		out.writeUTF( this._emergNumber );
		out.writeUTF( DateUtils.formatSQLDate( this._effective ) );
		out.writeUTF( this._cdc1n );
		out.writeUTF( this._cdc2n );


		out.writeUTF( this._languageOther );
		
		// A null bit set is written as a single zero byte in place of the set's own encoding.
		if( this._flags == null )
			out.writeByte( 0 );
		else
			this._flags.send( out );

		if( this._race == null )
			out.writeByte( 0 );
		else
			this._race.send( out );

		// Writes 1 for true and 2 for false; the stream constructor reads only 1 as true.
		out.writeByte( this._englishWell? 1 : 2 );
		
		if( this._alerts == null )
			out.writeInt( 0 );
		else
			this._alerts.send( out );
		
		
		// The reply's detail code becomes the id, so a new record gets its server id here.
		this._id = Transaction.processReturnHeader( comm.getInput(), 1 ).detailCode;
			
		// Cleared only after the reply header is processed; if any earlier step throws, the record
		// stays marked and a later send retries it.
		this._needSync = false;
		
		return true;
	}

	
	@Override
	public boolean equals( Object o )
	{
		if( o == this )
			return true;
		
		if( o == null )
			return false;
		
		if( ! ( o instanceof Basic1 ) )
			return false;
		
		Basic1 h = (Basic1) o;
		
		// Enum and lookup fields are compared by identity, which relies on each being a single
		// shared instance per id.
		if( this._marital != h._marital )
			return false;
		
		if( this._language != h._language )
			return false;
		
		if( this._highestGrade != h._highestGrade )
			return false;
		
		if( this._admits != h._admits )
			return false;
		
		if( this._erAdmits != h._erAdmits )
			return false;
		
		if( this._suspensions != h._suspensions )
			return false;
		
		if( this._runaways != h._runaways )
			return false;
		
		if( this._years != h._years )
			return false;
		
		if( this._guardian != h._guardian )
			return false;
		
		// Calls equals on this record's strings directly, so _languageOther and the guardian and
		// emergency strings must be non-null on this side.
		if( ! this._languageOther.equals( h._languageOther ) )
			return false;
		
		if( this._englishWell != h._englishWell )
			return false;
		
		if( ! this._guardianName.equals( h._guardianName ) )
			return false;
		
		if( ! this._guardianRel.equals( h._guardianRel ) )
			return false;
		
		if( ! this._emergName.equals( h._emergName ) )
			return false;
		
		if( ! this._emergNumber.equals( h._emergNumber ) )
			return false;
		
		// Nullable objects are checked pairwise: both null counts as equal, and exactly one null
		// counts as different.
		if( this._therapist != null && h._therapist == null )
			return false;
		
		if( this._therapist == null && h._therapist != null )
			return false;
		
		if( this._therapist != null && ! this._therapist.equals( h._therapist ) )
			return false;
		
		if( this._race != null && h._race == null )
			return false;
		
		if( this._race == null && h._race != null )
			return false;
		
		if( this._race != null && ! this._race.equals( h._race ) )
			return false;
		
		if( this._flags != null && h._flags == null )
			return false;
		
		if( this._flags == null && h._flags != null )
			return false;
		
		if( this._flags != null && ! this._flags.equals( h._flags ) )
			return false;
		
		if( this._alerts != null && h._alerts == null )
			return false;
		
		if( this._alerts == null && h._alerts != null )
			return false;
		
		if( this._alerts != null && ! this._alerts.equals( h._alerts ) )
			return false;
		
		if( this._cdc1 == null && h._cdc1 != null )
			return false;
		
		if( this._cdc1 != null && ! this._cdc1.equals( h._cdc1 ) )
			return false;
		
		if( this._cdc2 == null && h._cdc2 != null )
			return false;
		
		if( this._cdc2 != null && ! this._cdc2.equals( h._cdc2 ) )
			return false;
		
		if( this._cdc1n == null && h._cdc1n != null )
			return false;
		
		if( this._cdc1n != null && ! this._cdc1n.equals( h._cdc1n ) )
			return false;
		
		if( this._cdc2n == null && h._cdc2n != null )
			return false;
		
		if( this._cdc2n != null && ! this._cdc2n.equals( h._cdc2n ) )
			return false;

		if( this._militaryStatus != h._militaryStatus )
			return false;

		// The remaining nullable fields are compared through ObjUtils.equals.
		if( ! ObjUtils.equals( this._alert, h._alert ) )
			return false;
		
		if( ! ObjUtils.equals( this._mhScreen, h._mhScreen ) )
			return false;
		

		if( ! ObjUtils.equals( this._saScreen, h._saScreen ) )
			return false;
		
		if( ! ObjUtils.equals( this._tScreen, h._tScreen ) )
			return false;
		
		if( ! ObjUtils.equals( this._gamScreen, h._gamScreen ) )
			return false;
		
		if( ! ObjUtils.equals( this._serviceFocus, h._serviceFocus ) )
			return false;
		
		if( ! ObjUtils.equals( this._caseNumber, h._caseNumber ) )
			return false;

		return true;
	}
	
	
	/**
	 * The ids run 1 to 6 in declaration order, which the stream constructor relies on when it maps
	 * an id to values()[id-1]; reordering or renumbering the constants would break that mapping.
	 */
	public static enum MHYears implements Id
	{
		UK( 1, "Unknown" ),
		LT1( 2, "Less than 1" ),
		F1TO5( 3, "1 to 5" ),
		F6TO10( 4, "6 to 10" ),
		F11TO20( 5, "11 to 20" ),
		GT20( 6, "Greater than 20" );
	
		private int _id;
		private String _desc;
		
		private MHYears( int id, String d )
		{
			this._id = id;
			this._desc = d;
		}
		
		@Override
		public int getId()
		{
			return this._id;
		}
		
		@Override
		public String toString() { return this._desc; }
	}
	
	/**
	 * The ids 1 to 4 follow declaration order for the same values()[id-1] mapping; validateForPA
	 * treats NONE differently from the other three guardian types.
	 */
	public static enum Guardian implements Id
	{
		NONE( 1, "None" ),
		PERSON( 2, "Person" ),
		PROPERTY( 3, "Property" ),
		BOTH( 4, "Both" );
		
		private int _id;
		private String _desc;
		
		private Guardian( int id, String d )
		{
			this._id = id;
			this._desc = d;
		}
		
		@Override
		public int getId()
		{
			return this._id;
		}
		
		@Override
		public String toString() { return this._desc; }
	}
	
	
	// labels for the bits of the race, flag and alert sets
	public static final String
		RACE_LABELS[] =
		{
			"White",
			"American Indian",
			"Asian",
			"African American",
			"Hispanic",
			"Pacific Islander",
			"Other"
		},
		FLAG_LABELS[] =
		{
			"Special Ed",
			"In School",
			"Probation"
		},
		ALERTS_LABELS[] =
		{
			"Acquired Brain Injury",
			"Alcohol/Substance Addiction",
			"Dementia",
			"Developmental Disability",
			"Dual Diagnosis - AOD/DD",
			"Dual Diagnosis - AOD/MH",
			"Dual Diagnosis - MH/DD",
			"Hearing Impairment",
			"HIV-Positivity/AIDS",
			"Homelessness",
			"Case Management",
			"Mental Disorder",
			"New Immigrant",
			"Physical Disability",
			"Un-/Underemployment",
			"Visual Impairment",
			"Other Addiction",
			"Unknown"
		};
}
