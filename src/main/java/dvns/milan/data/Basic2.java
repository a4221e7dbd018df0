/*
 * Holds one client's Basic Data (Part 2) record, either read from a DataInput through a Session's
 * lookup tables or built from form values, then checked and written out as a transaction. Records
 * read from a stream keep the caller's id and start with _needSync false. The value constructor
 * sets _id to 0 and _needSync to true, so send writes only those records, then stores the returned
 * id and clears the flag. validate(boolean) checks blanks, duplicates and ranges, while
 * validateForPA adds cross-field program rules and dereferences the drug slots that
 * validate(boolean) checks for null. CDCDrug carries one drug-of-choice row, and ProtectiveOrder
 * maps stream codes to enum constants.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.data.VBitSet;
import dvns.milan.data.lookups.Disability;
import dvns.milan.data.lookups.DrugFreq;
import dvns.milan.data.lookups.DrugMethod;
import dvns.milan.data.lookups.DrugUsed;
import dvns.milan.data.lookups.EmploymentStatus;
import dvns.milan.data.lookups.EmploymentType;
import dvns.milan.data.lookups.LevelOfCare;
import dvns.milan.data.lookups.PresentingProblem;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.ObjUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * Object to hold Basic Data fields (Part 2 Instrument)
 * 
 */
public class Basic2 implements Id, Serializable
{	// Instance data
	/**
	 * Set to today by send when _id is 0; otherwise kept as read from the stream, where it arrives
	 * as a UTF date string.
	 */
	private LocalDate	_effective ;		// Effective date of this data
	private int			_arrest30days ;		// Arrests in previous 30 days
	private int			_arrest12months ;	// Arrests in previous 12 months
	private int			_id ;				// Instrument ID
	private int			_annualIncome ;		// Annual family income
	private int			_dependents ;		// Number of dependents
	private String		_policeReportNum ;	// Police report number
	private LevelOfCare _levelCare ;		// Requested level of care
	// Pregnancy information
	private boolean		_isPregnant ;		// Currently pregnant?
	private LocalDate	_dueDate ;			// Due date, if pregnant
	/**
	 * Sized to FLAG_LABELS.length; index 2 (SED) is the bit validateForPA tests against patient
	 * age.
	 */
	private VBitSet		_flags ;			// Control flags
	private EmploymentStatus _employment ;	// Family employment status
	private EmploymentType _employmentType ;// Family employment type
	private ProtectiveOrder _protectiveOrder ; // Was protective order initiated?
	/**
	 * Read, written and compared in equals like the other booleans; no validation rule looks at
	 * it.
	 */
	private boolean		_SANEExam ;
	private boolean		_policeReport ;		// Is criminal charges involved
   	// Presenting Problem Information
	private PresentingProblem _problem1 ;	// Presenting Problem #1
	private PresentingProblem _problem2 ;	// Presenting Problem #2
	private PresentingProblem _problem3 ;	// Presenting Problem #3
	// Drugs of Choice
	private CDCDrug		_drug1 ;			// Drug of choice #1
	private CDCDrug		_drug2 ;			// Drug of choice #2
	private CDCDrug		_drug3 ;			// Drug of choice #3
	/**
	 * The initializer fixes the count at four: the stream constructor reuses this length, and
	 * getHandicaps and hashCode index directly into the array.
	 */
	private Disability[]	_handicaps		= new Disability[4] ;
	private byte			_tobacco ;		// Tabacco Use
	/**
	 * These 30- and 90-day counts are stored and sent as bytes; validateForPA keeps each within
	 * its range, and 99 marks N/A for the school and day-care fields.
	 */
	private byte			_selfHelp30 ;
	private byte			_restrictive90 ;
	private byte			_selfHarm90 ;
	private byte			_schoolAbsent90 ;
	private byte			_schoolSuspend90 ;
	private byte			_dayCareSuspend90 ;
	/**
	 * True only for records built by the value constructor; send returns false without writing
	 * while it is false, and clears it after a successful round trip.
	 */
	private boolean		_needSync			= false ;
	private String _memo ;				// User Comments
	
	/**
	 * Labels for the four flag bits; the length sizes the VBitSet read in the stream constructor.
	 */
	public final static String[] FLAG_LABELS		= {"SSI", "SSDI", "SED", "SMI"} ;

/**
 * Standard constructor.
 */
public Basic2(int id, DataInput in, Session sess)
	throws Exception
{
	// Fields are read in this exact order, which defines the stream layout this constructor
	// accepts; it is not the order send writes, so the two sequences are separate formats.
	_id					= id ;
	// Only the value 1 means pregnant; send writes 1 or 2, and any other value reads as not
	// pregnant.
	_isPregnant			= in.readInt()==1 ;
	_dueDate			= DateUtils.UTF2LocalDate(in.readUTF()) ;
	_arrest30days		= in.readInt() ;
	_arrest12months		= in.readInt() ;
	_annualIncome		= in.readInt() ;
	_dependents			= in.readInt() ;
	// The protective order code is held in a local and mapped to a constant only after the rest of
	// the record is read.
	int protOrd			= in.readInt();
	_employment			= sess.getEmploymentStatus(in.readInt()) ;
	_employmentType		= sess.getEmploymentType(in.readInt()) ;
	// A fresh array of the same length replaces the one from the field initializer, so exactly
	// four disability ids are read.
	_handicaps			= new Disability[_handicaps.length] ;
	for (int i=0 ; i<_handicaps.length; i++)
		_handicaps[i]	= sess.getDisability(in.readInt()) ;
	_levelCare			= sess.getLevelOfCare(in.readInt()) ;
	_policeReportNum	= in.readUTF() ;
	_effective			= DateUtils.UTF2LocalDate(in.readUTF()) ;
	_SANEExam			= in.readBoolean() ;
	_policeReport		= in.readBoolean() ;
	// The bit set consumes its own bytes from the stream, sized by the four flag labels.
	_flags				= new VBitSet(in, FLAG_LABELS.length) ;
	_tobacco			= in.readByte() ;
	// Presenting problems arrive as single bytes, matching the writeByte of their ids in send.
	_problem1			= sess.getPresentingProblem(in.readByte()) ;
	_problem2			= sess.getPresentingProblem(in.readByte()) ;
	_problem3			= sess.getPresentingProblem(in.readByte()) ;
	// Each drug row consumes four ints from the stream; see CDCDrug's stream constructor.
	_drug1				= new CDCDrug(sess, in) ;
	_drug2				= new CDCDrug(sess, in) ;
	_drug3				= new CDCDrug(sess, in) ;
	_selfHelp30			= in.readByte() ;
	_restrictive90		= in.readByte() ;
	_selfHarm90			= in.readByte() ;
	_schoolAbsent90		= in.readByte() ;
	_schoolSuspend90	= in.readByte() ;
	_dayCareSuspend90	= in.readByte() ;
	_memo				= in.readUTF() ;
	// 0 means no protective order; any other code n selects the nth constant, so 2 gives
	// values()[1], EMERGENCY, which matches the id send writes through getId.
	if (protOrd==0) {
		_protectiveOrder 		= null;
	}
	else {
		_protectiveOrder		= ProtectiveOrder.values()[protOrd - 1] ;
		
	}
	}

/**
 * Constructor used to create a new object.
 * @param handicaps List of handicaps
 * @param isPregnant Is currently pregnant?
 * @param dueDate Date due (if pregnant)
 * @param arrest30days // Arrests in previous 30 days
 * @param arrest12months // Arrests in previous 12 months
 * @param employment // Family employment status
 * @param employmentType // Family employment type
 * @param annualIncome
 * @param dependents
 * @param flags		// Control flags
 * @param SANEExam
 * @param policeReport		// Is criminal charges involved
 * @param effective Date object becomes effective
 * @param policeReportNum Police report number (may be null)
 * @param protectiveOrder Was a protective order initiated?
 * @param comment // User comments
 */
public Basic2(Disability[] handicaps,
	LevelOfCare levelCare,
	boolean isPregnant,
	LocalDate dueDate,
	int arrest30days,
	int arrest12months,
	EmploymentStatus employment,
	EmploymentType employmentType,
	int annualIncome,
	int dependents,
	VBitSet flags,
	boolean SANEExam,
	boolean policeReport,
	LocalDate effective,
	String policeReportNum,
	ProtectiveOrder protectiveOrder,
	byte tobacco,
	PresentingProblem prob1,
	PresentingProblem prob2,
	PresentingProblem prob3,
	CDCDrug drug1,
	CDCDrug drug2,
	CDCDrug drug3,
	byte selfHelp30,
	byte restrictive90,
	byte selfHarm90,
	byte schoolAbsent90,
	byte schoolSuspend90,
	byte dayCareSuspend90,
	String comment)
	{
	// An id of 0 marks a record not yet stored; send gives it today's effective date and then
	// replaces the id with the one the reply returns.
	_id					= 0 ;
	// The handicap array is stored as given, not copied, and needs at least four entries for
	// getHandicaps and hashCode.
	_handicaps			= handicaps ;
	_levelCare			= levelCare ;
	_isPregnant			= isPregnant ;
	_dueDate			= dueDate ;
	_flags				= flags ;
	_arrest30days		= arrest30days ;
	_arrest12months		= arrest12months ;
	_employment			= employment ;
	_employmentType		= employmentType ;
	_annualIncome		= annualIncome ;
	_dependents			= dependents ;
	_SANEExam			= SANEExam ;
	_policeReport		= policeReport ;
	_policeReportNum	= policeReportNum ;
	_protectiveOrder 		= protectiveOrder;
	_effective			= effective ;
	_tobacco			= tobacco ;
	_problem1			= prob1 ;
	_problem2			= prob2 ;
	_problem3			= prob3 ;
	_drug1				= drug1 ;
	_drug2				= drug2 ;
	_drug3				= drug3 ;
	_selfHelp30			= selfHelp30 ;
	_restrictive90		= restrictive90 ;
	_selfHarm90			= selfHarm90 ;
	_schoolAbsent90		= schoolAbsent90 ;
	_schoolSuspend90	= schoolSuspend90 ;
	_dayCareSuspend90	= dayCareSuspend90 ;
	_memo				= comment ;
	// Marks the record as pending so the next send call writes it.
	_needSync			= true ;
	}

public int getId()
	{ return _id; }
public byte getSelfHelp30Day()
	{ return _selfHelp30; }
public byte getRestrictivePlacement90Day()
	{ return _restrictive90; }
public byte getSelfHarm90Day()
	{ return _selfHarm90; }
public byte getSchoolAbsent90Day()
	{ return _schoolAbsent90; }
public byte getSchoolSuspend90Day()
	{ return _schoolSuspend90; }
public byte getDayCareSuspend90Day()
	{ return _dayCareSuspend90; }
public LevelOfCare getLevelCare()
	{ return _levelCare; }
/**
 * Returns an array of the four handicaps (disabilities).
 */
public Disability[] getHandicaps() {
	// Returns a new array of the first four entries, so callers can replace elements without
	// changing this record's array; the Disability objects themselves are shared.
	return new Disability[]{_handicaps[0], _handicaps[1], _handicaps[2], _handicaps[3]  };
}
public PresentingProblem getProblem1()
	{ return _problem1; }
public PresentingProblem getProblem2()
	{ return _problem2; }
public PresentingProblem getProblem3()
	{ return _problem3; }
/**
 * Each drug getter returns a new CDCDrug from the copy constructor, which copies the four field
 * references.
 */
public CDCDrug getDrug1()
	{ return new CDCDrug(_drug1); }
public CDCDrug getDrug2()
	{ return new CDCDrug(_drug2); }
public CDCDrug getDrug3()
	{ return new CDCDrug(_drug3); }
public byte getTabaccoUse()
	{ return _tobacco; }
public boolean isPregnant()
	{ return _isPregnant; }
public LocalDate getDueDate()
	{ return _dueDate; }
public VBitSet getFlags()
	{ return _flags ; }
/**
 * Index f is a position in FLAG_LABELS, e.g. 2 for SED.
 */
public boolean getFlag(int f)
	{ return _flags.get(f) ; }
public int getArrest30Days()
	{ return _arrest30days; }
public int getArrest12Months()
	{ return _arrest12months; }
public EmploymentStatus getEmployment()
	{ return _employment; }
public EmploymentType getEmploymentType()
	{ return _employmentType; }
public int getAnnualIncome()
	{ return _annualIncome; }
public int getDependents()
	{ return _dependents; }
public boolean getSANEExam()
	{ return _SANEExam; }
public boolean getPoliceReport()
	{ return _policeReport; }
public String getPoliceReportNum()
	{ return _policeReportNum ; }
public ProtectiveOrder getProtectiveOrder()
	{ return _protectiveOrder; }
public LocalDate getEffective()
	{ return _effective; }
public String getMemo() {
	return _memo;
	}
/**
 * Changing the memo does not set _needSync, so on its own it does not make send write the record.
 */
public void setMemo(String memo) {
	_memo = memo;
	}

/**
 * Perform business logic checks for PA service.
 * @param fullChart A FullChart object that specifies to indicate if this is the full
 * chart that deals with things completely instead of PA only
 * @param drugs A list of drugs that this patient takes
 * @param patientAge The patients current age
 * @param familyId The family ID number
 * @param serviceFocus The code for the service focus
 * @param progType Program Type object specifies which billing service to 
 * perforem a check for
 * @param isStudent Is the patient in school?
 */
public Object validateForPA(Patient.FullChart fullChart,
		List<Drug> drugs, int patientAge, String familyId, String serviceFocus, ProgramType progType, boolean isStudent)
    {
    // Returns null when no rule fails, otherwise the message of the first failing check; checks
    // run in order, so reordering them changes which message a user sees. NONE and OPTIONAL charts
    // skip every check.
    if (fullChart == Patient.FullChart.NONE 
    		|| fullChart == Patient.FullChart.OPTIONAL ) return null; // null means no error
   
    // Flag index 2 is the SED box; it must be clear from age 18 on.
    if (getFlag(2) && patientAge >= 18) return "SED box must be blank (unchecked) for consumers 18 or older";
    
    // Appended only to the message for an employment type that does not fit the employment status.
    String err2 = "\n\nIf Employment is 'Full-' or 'Part-Time,'"
    		+ "Employment Type must be 1, 2, 3, 5, or 6;\nif Employment is 'Unemployed', Employment "
    		+ "Type must be 4;\nand if Employment is 'Not in Labor Force,' Employment Type must be "
    		+ "between A-F";

    // Status and type are each checked for null before isValidFor is called with both.
    if (_employment == null)
        return "Invalid EmploymentStatus";
    if (!_employment.isValid())
        return "'" + _employment + "' is no longer a valid employment";
    if (_employmentType == null)
        return "Invalid EmploymentStatus Type";
    if (!_employmentType.isValidFor(_employment)) {
    	
        return "'" + _employmentType + "' not valid for '" + _employment + "':" + err2;
    	}
    if (_protectiveOrder == null)
        return "Invalid Protective Order";
    if (_levelCare == null)
        return "LevelOfCare may not be blank";
    // Per the messages, level-of-care id 4 is the one accepted for an outpatient program type and
    // id 1 for program type id 2; id 1 also requires a non-empty memo as justification.
    if (progType.isOPBH() && _levelCare.getId() != 4)
        return "Outpatient program type requires outpatient level of care";
    if(progType.getId()==2 && _levelCare.getId()!=1)
    	return "Residential program type requires residential level of care";
    if(_levelCare.getId()==1 && _memo.isEmpty())
    	return "Residential program requires justification for inpatient services";
    // A due date must be set exactly when pregnant, and a set date may not lie before today; today
    // itself passes because isBefore is strict.
    if (_isPregnant && _dueDate == null)
        return "Must select Pregnancy due date";
    if (!_isPregnant && _dueDate != null)
        return "Must clear Pregnancy due date";
    if (_dueDate != null && _dueDate.isBefore(new LocalDate()))
        return "Pregnancy due date must be in the future";
    // One pass records which of disability ids 9, 10 and 11 appear; null slots are skipped here.
    boolean hasHOH = false;
    boolean hasDeaf = false;
    boolean hasInt = false;
    for (Disability d : _handicaps) {
    	if (d != null){    
    		if (d.getId() == 9){
    			hasHOH = true;
    		}
    		if (d.getId() == 10){
    			hasDeaf = true;
    		}
    		if (d.getId() == 11){
    			hasInt = true;
    		}
    		}
    	}
    	// Id 11 is allowed only alongside id 9 or 10.
    	if (hasInt && (!hasHOH && !hasDeaf)) {
    		return "Disability: Must select 'Hard of Hearing' or 'Deaf' if selecting 'Interpreter for the Deaf'";
    	}
    	// Scans every pair i < j: once id 1 ('None') appears, each later slot must also be id 1.
    	// For ids 1, 5, 1, 1 the pair (0, 1) sets the flag; for ids 5, 1, 1, 1 no pair does.
    	boolean none = false;
    	for (int i = 0; i < _handicaps.length-1; i++){
    		for (int j = 0; j < _handicaps.length;j++){
    			if (j>i && _handicaps[i].getId() == 1 && _handicaps[j].getId() != 1){
    				none = true;
    			}
    		}
    	}
    	if (none == true){
    		return "If 'None' is selected in the disability section, all subsequent disabilities must be 'None' as well";
    	}
    
    // Tobacco use counts 0 through 30.
    if (_tobacco < 0 || _tobacco > 30)
        return "Tobacco use must be between 0 and 30";
    // These flags are set after the problem checks and used near the end, against the drugs of
    // choice and the service focus.
    boolean alcohol = false;
    boolean drug = false;
    // Check presenting problems
    if (_problem1 == null)
        return "Must fill in 'Primary Presenting Problem Information'";
    // validateProb rejects 'NONE' as the primary problem and enforces the Family ID rule for some
    // codes.
    Object error = validateProb(_problem1, "Primary", familyId);
    if (error != null)
    	return error;
        
    if (_problem2 == null)
        return "Must fill in 'Secondary Presenting Problem Information'";
    error = validateProb(_problem2, "Secondary", familyId);
    if (error != null)
    	return error;
    
    if (_problem3 == null)
        return "Must fill in 'Tertiary Presenting Problem Information'";
    error = validateProb(_problem3, "Tertiary", familyId);
    if (error != null)
    	return error;
    
    // APS code "100" is the NONE choice: a NONE secondary forces a NONE tertiary, so NONE may fill
    // only trailing slots.
    if (_problem2.getAPSCode().equals("100") && !_problem3.getAPSCode().equals("100"))
    	return "Secondary presenting\nproblem cannot be \"NONE\" if tertiary problem is not \"NONE\"";
    
    // Compares the pairs 1-2, 2-3 and 3-1, letting NONE repeat: 710, 100, 100 passes, while 710,
    // 720, 710 fails on the 3-1 pair.
    if ((!_problem1.getAPSCode().equals("100") && _problem1.getAPSCode().equals(_problem2.getAPSCode())) ||	//checks for duplicates
    		(!_problem2.getAPSCode().equals("100") && _problem2.getAPSCode().equals(_problem3.getAPSCode())) ||
    		(!_problem3.getAPSCode().equals("100") && _problem3.getAPSCode().equals(_problem1.getAPSCode())))
    		return "The list of presenting problems cannot contain duplicates";
    
    // Codes 730, 731 and 743 appear in both helper lists, so any of them sets both alcohol and
    // drug.
    alcohol = checkAlcohol(_problem1.getAPSCode()) || checkAlcohol(_problem2.getAPSCode()) || checkAlcohol(_problem3.getAPSCode());
    drug = checkDrug(_problem1.getAPSCode()) || checkDrug(_problem2.getAPSCode()) || checkDrug(_problem3.getAPSCode());
    // Self-help attendance allows 0 to 99; the two 90-day counts that follow allow 0 to 90.
    if (_selfHelp30 < 0 || _selfHelp30 > 99)
        return "Attended self help must be between 0 and 99";
    if (_restrictive90 < 0 || _restrictive90 > 90)
        return "Days placed in restrictive placement must be between 0 and 90";
    if (_selfHarm90 < 0 || _selfHarm90 > 90)
        return "Days incident of self harm must be between 0 and 90";
    // 99 is the N/A value for the school fields: it is forbidden for a student and required
    // otherwise.
    if (isStudent) {
    	if (_schoolAbsent90 == 99)
    		return "School absences N/A box must not be checked if patient is in school";
    	if (_schoolSuspend90 == 99)
    		return "School suspensions N/A box must not be checked if patient is in school";
    }
    if (!isStudent) {
    	if (_schoolAbsent90 != 99)
    		return "School absences N/A box should be checked since patient is not in school";
    	if (_schoolSuspend90 != 99)
    		return "School suspensions N/A box should be checked since patient is not in school";
    }
    // The range checks exclude 99 so an N/A value passes; day-care suspensions get the same range
    // without the student rule.
    if ((_schoolAbsent90 < 0 || _schoolAbsent90 > 66) && !(_schoolAbsent90 == 99))
        return "Days absent from school must be between 0 and 66";
    if ((_schoolSuspend90 < 0 || _schoolSuspend90 > 66) && !(_schoolSuspend90 == 99))
        return "Days suspended from school must be between 0 and 66";
    if ((_dayCareSuspend90 < 0 || _dayCareSuspend90 > 66) && ! (_dayCareSuspend90 == 99))
        return "Days not permitted to return to Day Care must be between 0 and 66";
    // A checked Police Report box needs a number of at least one character.
    if (_policeReport && (_policeReportNum == null || _policeReportNum.length() < 1))
        return "Must set the Police Report Number!";
    // A null number is treated like an empty one, as the constructor's javadoc allows null.
    if (!_policeReport && _policeReportNum != null && !_policeReportNum.equals(""))
        return "Must select Police Report to set Police Report Number";
    // Check drug trips list to make sure contains these drugs
    if (drugs != null){
    	// This block is skipped when drugs is null. Tobacco use above zero needs a listed drug
    	// whose type id is 22, the tobacco type per the message.
    	if (_tobacco > 0){
    		boolean found = false;
    		for(Drug dt: drugs)
    			if(dt.getDrugType().getId() == 22)
    				found = true;
    		if (!found)
    			return "Must add 'Tobacco' to CAR drug list to match Tobacco Use!";
    	}
    	// Drug-used id 1 is the empty slot. A filled slot needs a listed drug whose type id equals
    	// the chosen drug's getDrugType; each slot and its DrugUsed are dereferenced here without
    	// null checks, and validate(boolean) is where those nulls are reported.
    	if(_drug1.getDrugUsed().getId() != 1){
    		boolean found = false;
    		for(Drug dt: drugs)
    			if(dt.getDrugType().getId() == _drug1.getDrugUsed().getDrugType())
    				found = true;
    		if (!found)
    			return "Must add '" + _drug1.getDrugUsed() 
    					+ "' to CAR drug list to " + "match the 'Primary Drug Choice'!";
    	}
    	if(_drug2.getDrugUsed().getId() != 1){
    		// Slots fill in order: a secondary needs a primary, and a tertiary needs both.
    		if (_drug1.getDrugUsed().getId() == 1)
    			return "Cannot have a secondary drug if primary drug field is empty";
    		boolean found = false;
    		for(Drug dt: drugs)
    			if(dt.getDrugType().getId() == _drug2.getDrugUsed().getDrugType())
    				found = true;
    		if (!found)
    			return "Must add '" + _drug2.getDrugUsed() 
    					+ "' to CAR drug list to " + "match the 'Secondary Drug Choice'!";
    	}
    	if(_drug3.getDrugUsed().getId() != 1){
    		if (_drug1.getDrugUsed().getId() == 1 || _drug2.getDrugUsed().getId() == 1)
    			return "Cannot have a tertiary drug if primary or secondary drug field is empty";
    		boolean found = false;
    		for(Drug dt: drugs)
    			if(dt.getDrugType().getId() == _drug3.getDrugUsed().getDrugType())
    				found = true;
    		if (!found)
    			return "Must add '" + _drug3.getDrugUsed() 
    					+ "' to CAR drug list to " + "match the 'Tertiary Drug Choice'!";
    	}
    }
   // Runs whether or not drugs was given, using the same pairwise scheme as the presenting
   // problems with id 1 as the repeatable empty value.
   if ((_drug1.getDrugUsed().getId() != 1 && _drug1.getDrugUsed().getId() == _drug2.getDrugUsed().getId()) || //Drugs of choice cant have duplicates
    		(_drug2.getDrugUsed().getId() != 1 && _drug2.getDrugUsed().getId() == _drug3.getDrugUsed().getId()) ||
    		(_drug3.getDrugUsed().getId() != 1 && _drug3.getDrugUsed().getId() == _drug1.getDrugUsed().getId()))
    return "The drugs of choice cannot contain duplicates";
    	
    boolean tempDVAlc = false;
    boolean tempDVDrug = false;
    // Only filled slots go through CDCDrug.validate, labeled so its messages name the slot;
    // patientAge caps the age of first use.
    if (_drug1.getDrugUsed().getId() != 1){	
    	error = _drug1.validate("Primary", patientAge);
    if (error != null){
    	return error;
    	}
    }
    if (_drug2.getDrugUsed().getId() != 1){
    	error = _drug2.validate("Secondary", patientAge);
    if (error != null){
    	return error;
    }	 
    }
   if (_drug3.getDrugUsed().getId() != 1){
    	error = _drug3.validate("Tertiary", patientAge);
    		if (error != null){
    	return error;
    	}
      }
    // Drug-used id 2 counts as alcohol and any id above 2 as another drug; ids 0 and 1 count as
    // neither.
    if (_drug1.getDrugUsed().getId() == 2 || _drug2.getDrugUsed().getId() == 2 || 
    		_drug3.getDrugUsed().getId() == 2){
    	tempDVAlc = true;
    }
    
    if (_drug1.getDrugUsed().getId() > 2 || _drug2.getDrugUsed().getId() > 2 ||
    		_drug3.getDrugUsed().getId() > 2){
    	
    	tempDVDrug = true;
    	
    }
    
    // The both-kinds case is checked first so it gets the combined message; e.g. alcohol and drug
    // problems with only drug id 2 chosen fail here rather than at the drug-only check below.
    if (alcohol && drug && (!tempDVAlc || !tempDVDrug)){
    	return "The selected presenting problems relate to BOTH alcohol and\n" + 
    			"drug abuse, but the list of drugs of choice is missing either alcohol " +
    			"or another drug, or missing both";
    }
    
    if (!tempDVAlc && alcohol){
    	return "An alcohol-related presenting\n" + 
    		     "problem is selected, but alcohol is not selected as a drug of choice";
    }
    
    if (!tempDVDrug && drug){
    	return "A drug-related presenting problem is\n" + 
    	   "selected, but a drug other than alcohol is not listed in the drugs of choice";
    }
    
    // These five service-focus codes need at least one alcohol- or drug-related presenting
    // problem.
    if ((serviceFocus.equals("02") || serviceFocus.equals("03") || serviceFocus.equals("06") || 
    		serviceFocus.equals("09") || serviceFocus.equals("21")) && !alcohol && !drug)
    		{
    	return "A drug- or alcohol-related service focus\n" +
    			"is selected, but none of the presenting problems relate to substance abuse";
    }
    
    return null;
    
    }

/**
 * True for the six APS codes counted as alcohol-related; three of them are also in checkDrug's
 * list.
 */
public static boolean checkAlcohol(String APSCode){
	return (APSCode.equals("710") || APSCode.equals("711") ||
			APSCode.equals("741") || APSCode.equals("730") ||
			APSCode.equals("731") || APSCode.equals("743"));
}

/**
 * True for the six codes counted as drug-related; 730, 731 and 743 are shared with checkAlcohol.
 */
public static boolean checkDrug(String APSCode){
	return(APSCode.equals("720") || APSCode.equals("721") ||
			APSCode.equals("742") || APSCode.equals("730") ||
			APSCode.equals("731") || APSCode.equals("743"));
}
/**
 * Returns null when the problem passes, else a message that names the slot through type.
 */
public Object validateProb(PresentingProblem prob, String type,
		String familyId)
	{
	if (prob == null)
		return type + " problem is missing the Presenting Problem";
	
	// Built up front, though it is returned only by the Family ID rule.
	final String err = "The presenting problem of \"" + prob.getProbName() + "\"" +
		"\nrequires a valid Family ID number (generally the nine-digit " +
		"Member ID of the parent in a family receving" +
		"\nservices; if both parents are in treatment, use the mother's number)." +
		"\n\nPlease reference the Family ID section of the CDC manual for more information.";
	
	// Only the exact label "Primary" rejects code 100.
	if (type.equals("Primary") && prob.getAPSCode().equals("100")){
			return "The primary presenting problem cannot be \"NONE\"";
	}
	// Codes 745, 746 and 747 need a familyId exactly nine characters long; the length is checked,
	// not whether those characters are digits.
	if(familyId.length()!=9 && (prob.getAPSCode().equals("745") || prob.getAPSCode().equals("746")
			|| prob.getAPSCode().equals("747")))
		return err;
	return null;
}   
/**
 * Returns null for staff without any check; otherwise the message of the first failing blank,
 * duplicate or range rule.
 */
public Object validate(
	boolean isStaff)
	{
	if (isStaff)
		return null ;
	if (_problem1 == null)
		return "Primary presenting problem may not be blank" ;
	if (_problem2 == null)
		return "Secondary presenting problem may not be blank" ;
	if (_problem3 == null)
		return "Tertiary presenting problem may not be blank" ;
	if (_drug1==null || _drug1.getDrugUsed()==null)
		return "Primary drug may not be blank" ;
	if (_drug2==null || _drug2.getDrugUsed()==null)
		return "Secondary drug may not be blank" ;
	if (_drug3==null || _drug3.getDrugUsed()==null)
		return "Tertiary drug may not be blank" ;
	// Drug-used id 22 is rejected in all three slots; tobacco is recorded through the tobacco
	// field instead.
	if (_drug1.getDrugUsed().getId() == 22 || _drug2.getDrugUsed().getId() == 22 ||
			_drug3.getDrugUsed().getId() == 22){
		return "'Tobacco' is not currently permitted as a selection in 'Drugs " +
				"of Choice'; please document tobacco<br>use in " +
				"'Substance Use' on the CAR tab and in the tobacco-specific " +
				"line elsewhere on the BasicCDC tab.";
	}

	// Only the drug itself was checked for null above, so a missing frequency is reported here.
	if (_drug1.getDrugFrequency() == null)
		return "Primary drug frequency of use may not be blank" ;
	if (_drug2.getDrugFrequency() == null)
		return "Secondary drug frequency of use may not be blank" ;
	if (_drug3.getDrugFrequency() == null)
		return "Tertiary drug frequency of use may not be blank" ;
	// Frequency id 6 is rejected in every slot.
	if (_drug1.getDrugFrequency().getId() == 6 || _drug2.getDrugFrequency().getId() == 6 ||
			_drug3.getDrugFrequency().getId() == 6){
		return "'Other' is not currently permitted as a selection for frequency of use" +
				" in the 'Drugs of Choice' section.";
	}

	// Every slot must be set; 'None' may repeat, but any other disability, compared by its
	// toString text, may appear only once. E.g. None, None, X, Y passes; X, None, X, Y fails.
	for (int i = 0 ; i<_handicaps.length ; i++)
		{
		if (_handicaps[i] == null) 
			return "Handicap" + (i+1) + " may not be blank" ;
		String handCap = _handicaps[i].toString() ;
		if (!handCap.equals("None"))
			for (int j=0 ; j<_handicaps.length ; j++)
				if (i!=j && _handicaps[j] != null && handCap.equals(_handicaps[j].toString()))
					return "Handicaps cannot be duplicated." ;
		}
	// Equal counts pass; only more 30-day than 12-month arrests fail.
	if (_arrest30days > _arrest12months)
		return "Arrests for year must be greater than arrest for month" ;
	// Values up to 999999 pass, and no lower bound is checked.
	if (_annualIncome > 999999)
		return "Annual income must be less than 999999" ;
	// Dependents must be 1 through 15.
	if(_dependents < 1 || _dependents > 15)
		return "Dependents must be set between 1 and 15";
	return null ;
	}

/**
 * Format Basic info via a transaction
 */
public boolean send(int ddCode, HTTPComm comm)
	throws Exception
    {
    // Returns false without touching comm when nothing is pending, and true once the reply header
    // is read.
    if (_needSync == false)
        return false;
	String TRAN ="CMH_AddBasic2";
	int ver =1;

	// The same transaction name and version go to the log and the output channel, and the version
	// again when the reply is parsed.
	Transaction.log(TRAN, ver, "Send") ;
	DataOutput out = comm.getOutput(TRAN, ver) ;
	// A new record gets today's date as its effective date before it is written.
	if (_id == 0)
	{
	_effective = new LocalDate();
	}
	// Pregnancy is encoded as 1 for yes and 2 for no, the same 1 the stream constructor tests for.
	out.writeInt(_isPregnant ? 1 : 2) ;
	out.writeInt(_arrest30days) ;
	out.writeInt(_arrest12months) ;
	out.writeInt(_annualIncome) ;
	out.writeInt(_dependents) ;
	// Each absent lookup is written as 0; ProtectiveOrder ids run from 1 to 3, so 0 stays free for
	// none.
	out.writeInt(_protectiveOrder == null ? 0 : _protectiveOrder.getId());
	out.writeInt(_employment == null ? 0 : _employment.getId()) ;
	out.writeInt(_employmentType == null ? 0 : _employmentType.getId()) ;
	// ddCode comes from the caller and goes between employment type and the four disabilities; it
	// is not kept in this record.
	out.writeInt(ddCode) ;
	for (int i = 0 ; i<_handicaps.length ; i++)
		out.writeInt(_handicaps[i] == null ? 0 : _handicaps[i].getId()) ;
	// A slot without a drug is written as four zero ints, the same width as CDCDrug.send, so later
	// fields keep their positions.
	if (_drug1 != null && _drug1.getDrugUsed() != null)
		_drug1.send(out);
	else{
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
	}
	if (_drug2 != null && _drug2.getDrugUsed() != null)
		_drug2.send(out);
	else{
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
	}
	if (_drug3 !=null && _drug3.getDrugUsed() != null)
		_drug3.send(out);
	else{
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
	}
	// A null report number goes out as an empty string, and both dates go out as SQL date strings.
	out.writeInt(_levelCare == null ? 0 : _levelCare.getId()) ;
	out.writeUTF(_policeReportNum == null ? "" : _policeReportNum);
	out.writeUTF(DateUtils.formatSQLDate(_effective));
	out.writeUTF(DateUtils.formatSQLDate(_dueDate));
	out.writeBoolean(_SANEExam);
	out.writeBoolean(_policeReport);
	// Presenting problems go out as one byte each, 0 when absent.
	if (_problem1 == null)
		out.writeByte(0);
	else
		out.writeByte(_problem1.getId());
	if (_problem2 == null)
		out.writeByte(0);
	else
		out.writeByte(_problem2.getId());
	if (_problem3 == null)
		out.writeByte(0);
	else
		out.writeByte(_problem3.getId());
	// The seven counters follow as single bytes in field order.
	out.writeByte(_tobacco);
	out.writeByte(_selfHelp30);
	out.writeByte(_restrictive90);
	out.writeByte(_selfHarm90);
	out.writeByte(_schoolAbsent90);
	out.writeByte(_schoolSuspend90);
	out.writeByte(_dayCareSuspend90);
	// Flags and memo close the message.
	_flags.send(out) ;
	out.writeUTF(_memo) ;
	// The reply's detail code becomes this record's id, so later sends keep the effective date;
	// the sync flag is cleared only after the reply is processed, so an exception leaves the
	// record pending.
	_id = Transaction.processReturnHeader(comm.getInput(), ver).detailCode ;
	_needSync = false ;
	return true ;
	}

/**
 * Hash on first handicap and level of care
 */
public int hashCode() {
	// Combines only the first disability id and the level-of-care id, e.g. 1 ^ 4 = 5; equals
	// compares both fields.
	return _handicaps[0].getId()^_levelCare.getId();
	}

 /**
  * Internal method to compare this object with another.
 * @param obj Object to compare to
 * @return True if objects are functionally "equal"
 */
public boolean equals(Object obj)
 	{
	// Compares every field except _id, _effective and _needSync, so a stored record and an unsaved
	// one with the same values are equal.
	if (obj==this)
		return true;
	if (obj==null || !(obj instanceof Basic2))
		return false;
	Basic2 other		= (Basic2)obj ;
	return Arrays.equals(_handicaps, other._handicaps)
		&& ObjUtils.equals(_flags,		other._flags)
		&& ObjUtils.equals(_tobacco,			other._tobacco)
		&& ObjUtils.equals(_levelCare,	other._levelCare)
		&& ObjUtils.equals(_isPregnant,	other._isPregnant)
		&& ObjUtils.equals(_dueDate,	other._dueDate)
		&& ObjUtils.equals(_arrest30days,		other._arrest30days)
		&& ObjUtils.equals(_arrest12months,		other._arrest12months)
		&& ObjUtils.equals(_employment,	other._employment)
		&& ObjUtils.equals(_employmentType,	other._employmentType)
		&& ObjUtils.equals(_annualIncome,	other._annualIncome)
		&& ObjUtils.equals(_memo,			other._memo)
		&& ObjUtils.equals(_dependents,			other._dependents)
		&& ObjUtils.equals(_SANEExam,			other._SANEExam)
		&& ObjUtils.equals(_policeReport,		other._policeReport)
		&& ObjUtils.equals(_policeReportNum,	other._policeReportNum)
		&& ObjUtils.equals(_protectiveOrder,	other._protectiveOrder)
		&& ObjUtils.equals(_problem1,	other._problem1)
		&& ObjUtils.equals(_problem2,	other._problem2)
		&& ObjUtils.equals(_problem3,	other._problem3)
		&& ObjUtils.equals(_drug1,	other._drug1)
		&& ObjUtils.equals(_drug2,	other._drug2)
		&& ObjUtils.equals(_drug3 ,	other._drug3)
		&& ObjUtils.equals(_selfHelp30 ,	other._selfHelp30)
		&& ObjUtils.equals(_restrictive90 ,	other._restrictive90)
		&& ObjUtils.equals(_selfHarm90 ,	other._selfHarm90)
		&& ObjUtils.equals(_schoolAbsent90 ,	other._schoolAbsent90)
		&& ObjUtils.equals(_schoolSuspend90 ,	other._schoolSuspend90)
		&& ObjUtils.equals(_dayCareSuspend90 ,	other._dayCareSuspend90);
 	}

               // Subclasses //
public static class CDCDrug implements Serializable
{
	/**
	 * One drug-of-choice row: drug, route of administration, frequency and age of first use.
	 */
	private DrugUsed	_drug ;
	private DrugMethod	_method ;
	private DrugFreq	_freq ;
	private int			_firstAge ;

	/**
	 * Reads four ints in the order send writes them, resolving the first three through the session
	 * lookups.
	 */
	public CDCDrug(Session sess, DataInput in)
		throws IOException
		{
		_drug		= sess.getDrugUsed(in.readInt()) ;
		_method		= sess.getDrugMethod(in.readInt()) ;
		_freq		= sess.getDrugFreq(in.readInt()) ;
		_firstAge	= in.readInt() ;
		}

	public CDCDrug(DrugUsed drug, DrugMethod method, DrugFreq freq,
		int firstAge)
		{ _drug		= drug ; _method	= method ; _freq = freq ;
			_firstAge	= firstAge ; }

	/**
	 * Copies the four references, so the lookup objects are shared with other.
	 */
	public CDCDrug(CDCDrug other)
		{ _drug	= other._drug ; _method	= other._method ;
			_freq = other._freq ; _firstAge	= other._firstAge ; }

	/**
	 * Returns null when the row passes, else the first failing rule's message, prefixed by label
	 * for the missing-field cases.
	 */
	public Object validate(String label, int ageNow)
		{
		if (_drug==null)
			return label + " drug is missing the Drug of Choice" ;
		if (_method == null)
			return label + " drug is missing the Route of Administration" ;
		if (_freq == null)
			return label + " drug is missing the Frequency of Use" ;
		if (_firstAge < 0 || _firstAge > 99)
			return label + " drug first age must be between 0 and 99" ;
		// Per the messages, drug ids 0 and 17 need method 5, frequency 1 and a first-use age of 0.
		if (_drug.getId() == 0 || _drug.getId() == 17)
			{
			if (_method.getId() != 5)
				return "Route of administration must be 'Other' for " + _drug ;
			if (_freq.getId() != 1)
				return "Frequency of use must be 'No use past month' for " +
					_drug ;
			if (_firstAge != 0)
				return "Age first use must be 0 for " + _drug ;
			}
		// Drug id 2 allows only method id 1, and drug id 12 only method id 3.
		if (_drug.getId() == 2 && _method.getId() != 1)
			return "Route of administration must be 'Oral' for " + _drug ;
		if (_drug.getId() == 12 && _method.getId() != 3)
			return "Route of administration must be 'Inhalation' for " + _drug;
		// A first-use age equal to the patient's age passes; first age 15 at age 14 fails.
		if (_firstAge > ageNow)
			return "Age first use must be less than patient age for " + _drug ;
		
		return null ;
		}

	/**
	 * Writes the four values as ints in stream order; method and frequency are dereferenced too,
	 * so this expects a complete row.
	 */
	public void send(DataOutput out)
		throws IOException
		{
		out.writeInt(_drug.getId()) ;
		out.writeInt(_method.getId()) ;
		out.writeInt(_freq.getId()) ;
		out.writeInt(_firstAge) ;
		}

	/**
	 * Internal method to compare this object with another.
	* @param obj Object to compare to
	* @return True if objects are functionally "equal"
	*/
public boolean equals(Object obj) {
		if (obj==this)
			return true;
		if (obj==null || !(obj instanceof CDCDrug))
			return false;
		CDCDrug other = (CDCDrug)obj;
		// Equal when all four fields match.
		return ObjUtils.equals(_drug, other._drug)
			&& ObjUtils.equals(_method, other._method)
			&& ObjUtils.equals(_freq, other._freq)
			&& ObjUtils.equals(_firstAge, other._firstAge);
	}

	@Override
	public int hashCode() {
		// Uses method and drug only, both compared in equals, so equal rows hash alike.
		return _method.hashCode()^_drug.hashCode();
	}
	/**
	 * Returns the _drug
	 * @return the _drug
	 */
	public DrugUsed getDrugUsed() {
		return _drug;
	}

	/**
	 * Returns the _method
	 * @return the _method
	 */
	public DrugMethod getDrugMethod() {
		return _method;
	}

	/**
	 * Returns the _freq
	 * @return the _freq
	 */
	public DrugFreq getDrugFrequency() {
		return _freq;
	}

	/**
	 * Returns the _firstAge
	 * @return the _firstAge
	 */
	public int getFirstUse() {
		return _firstAge;
	}
	

	}
	/**
	 * Ids equal ordinal plus one, which the stream constructor relies on when it maps code n to
	 * values()[n - 1]; adding or reordering constants changes that mapping.
	 */
	public enum ProtectiveOrder implements Id
	{
	NONE(1, "None"),
	EMERGENCY(2, "Emergency"),
	PROTECTIVE(3, "Protective");

	
	private int		_id ;
	private String	_desc ;

	ProtectiveOrder(int id, String desc)
		{ _id = id; _desc = desc ; }
	public int getId() {
		return _id;
	}

	/**
	 * Return description
	 */
	public String toString()
    	{ return _desc; }
	}

}
