/*
 * Models one prior-authorization request along with its authorizations, extents, extent links,
 * usages and pending usage grants, and checks, uploads and refreshes it. A request is built either
 * from stored values, which validateNew then defaults and checks, or as a copy of another request
 * with a new authorization list through set. Mutators and capture mark it dirty, and validate
 * walks the header and authorization rules in a fixed order, returning the first error text or
 * null. send writes the header only while isDirty holds, then sends the authorizations and pending
 * grants and reloads the details, so ids assigned by the server replace local ones.
 */
package dvns.milan.data;

import dvns.data.CustomTimeZone;
import dvns.data.Gender;
import dvns.data.Id;
import dvns.gui.table.RenderDateTimeNoTime;
import dvns.gui.table.RenderLocalDate;
import dvns.gui.table.TableObject;
import dvns.milan.io.AuthorizationTransaction;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Equality, hashing and ordering are defined on the request's own fields. hashCode uses only the
 * effective date time, which equals also compares, so two equal requests always hash alike.
 */
public class PriorAuth implements Id,Serializable,Comparable<PriorAuth>,TableObject
{
  /**
   * _oldUploadID keeps the upload id that was in force when uncomplete reset _uploadID to zero. It
   * starts at zero and is otherwise only copied by set.
   */
  private int      _oldUploadID;
  private int      _id,_sequence,_txPlanReq,_txPlanAuth,_uploadID;
  private DateTime _effective,_submitted;
  private CustomTimeZone _effectiveTZ,_submittedTZ;
  private LocalDate      _admitDate,_completed,_dob,_expires,_terminated;
  private String   _comments,_subComments,_intComments,_ssn;
  private PAType   _typePA;
  private PALength _duration;
  private Payor    _mainPayor;
  private ProgramType _progType;
  private Facility    _facility;
  private PALevel     _level;

  private User    _writer,_contact;
  /**
   * Link to the request this one follows. getPrevPriorAuth may step one link further for
   * modifications, and equals compares this link recursively.
   */
  private PriorAuth _prevPA;
  private Diagnosis _diagnosis;
  private Residence _residence;
  private PAStatus  _status;

  /**
   * _needSync is the request's own dirty flag. Every setX mutator except setNewAuthUsageGrants
   * sets it, as do setManualPreAuth, capture for most statuses and uncomplete. send clears it once
   * the server has answered the header.
   */
  private boolean   _isBilled,_needsExt,_needSync,_isFake,_isManualPreAuth;
  private APSName   _patientName;
  private Gender    _gender;
  private Patient   _patient;
  private int       _transType;
  private String    _reviewer;
  private PARevision _revision;
  private Complexity _complexity;

  /**
   * A second facility and facility payor set, kept apart from _facility and _fps. send writes the
   * facility id and the set number, and validate requires the facility.
   */
  private Facility       _facilityCM;
  private FacilityPayorSet _fpsCM;

  private Basic1    _basic1;
  private Basic2    _basic2;
  private CAR       _car;
  private ASI       _asi;
  private TFC       _tfc;
  private Addendum  _addendum;
  private Testing   _testing;

  private PatientPayorSet  _pps;
  private FacilityPayorSet _fps;
  /**
   * Authorizations are only fetched from the server while this list is empty. send empties it to
   * force a reload when no grants are pending.
   */
  private List<Authorization>    _auths;
  private List<AuthExtent>       _authExtents;
  private List<AuthUsage>        _authUsages;
  private List<AuthExtentAuthorization> _AEAs;

  /**
   * Usage grants not yet sent, keyed by AuthUsage object; any entry makes isDirty true. Because
   * the keys are objects, refreshAuthorizationDetails and set re-key this map by usage id whenever
   * the usage list is rebuilt, and they drop entries whose id has no match.
   */
  private Map<AuthUsage,Integer> _newGrant;


  /**
   * Stores each value as given, with three defaults: a null ssn becomes an empty string, a null
   * name a new APSName and a null gender Gender.UNKNOWN, so send can write them without null
   * checks. The detail lists and grant map start empty and the request starts clean. validateNew
   * then sets the revision, complexity and reviewer, and it may throw.
   */
  public PriorAuth(int             id,
                   int             sequence,
                   int             txPlanReq,
                   int             txPlanAuth,
                   int             uploadID,
                   CustomTimeZone  submittedTZ,
                   CustomTimeZone  effectiveTZ,
                   LocalDate       dob,
                   LocalDate       admitDate,
                   DateTime        effective,
                   LocalDate       expires,
                   LocalDate       completed,
                   DateTime        submitted,
                   LocalDate       terminated,
                   String          comments,
                   String          subComments,
                   String          intComments,
                   String          ssn,
                   PALength        duration,
                   Payor           mainPayor,
                   ProgramType     progType,
                   PAType          paType,
                   PALevel         level,
                   Facility        facility,
                   User            writer,
                   User            contact,
                   PriorAuth       prevPA,
                   Diagnosis       diagnosis,
                   Residence       residence,
                   PAStatus        status,
                   boolean         isBilled,
                   boolean         needsExt,
                   APSName         patientName,
                   Gender          gender,
                   PatientPayorSet pps,
                   FacilityPayorSet fps,
                   String          reviewer,
                   PARevision      revision,
                   Facility        facilityCM,
                   FacilityPayorSet fpsCM,
                   Basic1           basic1,
                   Basic2           basic2,
                   CAR              car,
                   ASI              asi,
                   TFC              tfc,
                   Addendum         addendum,
                   Testing          testing,
                   Patient          patient,
                   boolean          isFake,
                   int              transType)
  {
    _id           = id;
    _patient      = patient;
    _level        = level;
    _sequence     = sequence;
    _txPlanReq    = txPlanReq;
    _txPlanAuth   = txPlanAuth;
    _uploadID     = uploadID;
    _submittedTZ  = submittedTZ;
    _effectiveTZ  = effectiveTZ;
    _dob          = dob;
    _admitDate    = admitDate;
    _effective    = effective;
    _expires      = expires;
    _completed    = completed;
    _submitted    = submitted;
    _terminated   = terminated;
    _comments     = comments;
    _subComments  = subComments;
    _intComments  = intComments;
    _ssn          = ssn != null ? ssn : "";
    _duration     = duration;
    _mainPayor    = mainPayor;
    _typePA       = paType;
    _progType     = progType;
    _facility     = facility;
    _writer       = writer;
    _contact      = contact;
    _prevPA       = prevPA;
    _diagnosis    = diagnosis;
    _residence    = residence;
    _status       = status;
    _isBilled     = isBilled;
    _needsExt     = needsExt;
    _patientName  = patientName  != null ? patientName  : new APSName();
    _gender       = gender       != null ? gender       : Gender.UNKNOWN;
    _pps          = pps;
    _fps          = fps;
    _needSync     = false;
    _isFake       = isFake;
    _revision     = revision;
    _reviewer     = reviewer;
    _facilityCM   = facilityCM;
    _basic1       = basic1;
    _basic2       = basic2;
    _car          = car;
    _asi          = asi;
    _tfc          = tfc;
    _addendum     = addendum;
    _testing      = testing;
    _fpsCM        = fpsCM;
    _transType    = transType;
    _oldUploadID  = 0;
    _auths        = new ArrayList<Authorization>();
    _authExtents  = new ArrayList<AuthExtent>();
    _AEAs         = new ArrayList<AuthExtentAuthorization>();
    _authUsages   = new ArrayList<AuthUsage>();
    _newGrant     = new HashMap<AuthUsage,Integer>();

    validateNew();
  }

  /**
   * Copies paBase field by field through set. set needs the lists and the grant map to exist, so
   * they are created before it runs. The authorization list given here replaces paBase's
   * authorizations, and each one is rebound to the new request.
   */
  public PriorAuth(PriorAuth paBase,List<Authorization> auths)
  {
    _auths       = new ArrayList<Authorization>();
    _authExtents = new ArrayList<AuthExtent>();
    _AEAs        = new ArrayList<AuthExtentAuthorization>();
    _authUsages  = new ArrayList<AuthUsage>();
    _newGrant    = new HashMap<AuthUsage,Integer>();

    _id          = paBase._id;
    this.set(paBase,auths);
    _prevPA      = paBase.getOriginalPA();
  }

  /**
   * Replaces the previous-request link without marking the request dirty, unlike setPrevPriorAuth.
   */
  public void fixRef(PriorAuth incoming)
  {
    _prevPA      = incoming;
  }

  //load authorizations, extents and usages for this request
  public void refreshAuthorizationDetails(Session client,HTTPComm comm) throws Exception
  {
    //authorizations are only loaded when none are present
    if (_auths.size() < 1)
      _auths.addAll(AuthorizationTransaction.get(_patient,client,this,comm));

    // Extents, extent links and usages are always reloaded and replace the current lists.
    // Authorizations above are only fetched into an empty list, which is why send clears that list
    // before calling this when no grants were sent.
    _authExtents = AuthExtent.getUpdates(client,this,comm);
    _AEAs        = AuthExtentAuthorization.load(this,comm);
    //Get AuthUsages
    _authUsages  = AuthUsage.getUpdates(this,comm);

    // Indexes the fresh usages by id so the pending grants, keyed by old AuthUsage objects, can
    // move onto the new objects. For example, a grant of 5 on usage id 12 survives only if the
    // reload still holds a usage with id 12; otherwise it is dropped.
    HashMap<Integer,AuthUsage> map = new HashMap<Integer,AuthUsage>();
    for (AuthUsage au: _authUsages)
      map.put(au.getId(),au);

    HashMap<AuthUsage,Integer> newUsage = new HashMap<AuthUsage,Integer>();
    for (AuthUsage au: _newGrant.keySet())
    {
      //re-key the pending grants to the freshly loaded AuthUsages
      AuthUsage newAU = map.get(au.getId());
      if (newAU != null)
        newUsage.put(newAU,_newGrant.get(au));
    }
    _newGrant.clear();
    _newGrant.putAll(newUsage);
  }


  //accessors
  public int         getId()        { return _id;        }
  public int         getUploadID()  { return _uploadID;  }
  public int         getOldUploadID()  { return _oldUploadID;  }
  
  public int         getSequence()  { return _sequence;  }
  public DateTime    getEffective() { return _effective; }
  public CustomTimeZone getEffectiveTZ() { return _effectiveTZ; }
  public PALength    getDuration()  { return _duration;  }
  /**
   * Derived from the expires date through DateUtils.calcThru rather than stored.
   */
  public LocalDate   getThru()      { return DateUtils.calcThru(_expires); }
  public LocalDate   getExpires()   { return _expires;  }
  public LocalDate   getCompleted(){ return _completed; }
  public LocalDate   getTerminated(){ return _terminated; }
  public DateTime    getSubmitted() { return _submitted; }
  public CustomTimeZone getSubmittedTZ(){ return _submittedTZ; }
  public String      getComments()  { return _comments;  }
  public String      getSubmitComments()  { return _subComments;  }
  public String      getInternalComments()  { return _intComments;  }
  public Payor       getMainPayor() { return _mainPayor; }
  public Facility    getFacility()  { return _facility;  }
  public User        getWriter()    { return _writer;    }
  public User        getContact()   { return _contact;   }
  public PriorAuth     getOriginalPA(){ return _prevPA;     }
  public LocalDate     getAdmitDate() { return _admitDate;  }
  public int         getTxPlanReq() { return _txPlanReq;  }
  public int         getTxPlanAuth(){ return _txPlanAuth; }
  public Diagnosis   getDiagnosis() { return _diagnosis;  }
  public Residence   getResidence() { return _residence;  }
  public PAStatus    getStatus()    { return _status;     }
  public PAType      getPAType()    { return _typePA;     }
  public ProgramType getProgramType(){ return _progType;  }
  public APSName     getPatientName(){ return _patientName; }
  public String      getSSN()       { return _ssn; }
  public LocalDate   getDoB()       { return _dob; }
  public Gender      getGender()    { return _gender; }
  public boolean     isFakeDB()     { return _isFake; }
  public Patient     getPatient()   { return _patient; }
  public int         getTransType() { return _transType; }

  public String      getReviewer()  { return _reviewer;  }
  public PARevision  getPARevision(){ return _revision;  }

  public Facility    getCMFacility(){ return _facilityCM; }

  public Basic1      getBasic1()    { return _basic1;    }
  public Basic2      getBasic2()    { return _basic2;    }
  public CAR         getCAR()       { return _car;       }
  public Addendum    getAddendum()  { return _addendum;  }
  public Testing     getTesting()   { return _testing;   }
  public ASI         getASI()       { return _asi;       }
  public TFC         getTFC()       { return _tfc;       }

  public Complexity getComplexity(){ return _complexity; }

  public PALevel    getPALevel()   { return _level; }

  public PatientPayorSet  getPPS()         { return _pps;  }

  public List<Authorization>         getAuths(){ return _auths;  }

  public List<AuthExtent>            getExtents(){ return _authExtents;  }
  public List<AuthExtentAuthorization> getAuthExtentsAuths()
                                                 { return _AEAs;  }
  public List<AuthUsage>             getAuthUsages(){ return _authUsages;  }

  //a modification refers back to the request it modifies
  public PriorAuth getPrevPriorAuth()
  {
    // For a modification whose previous request itself has a predecessor, the link is followed one
    // step further. For example, if C modifies B and B modifies A, C's call asks B; B resolves to
    // A because A exists, so C returns A rather than B.
    PriorAuth prev = _prevPA;
    if ((_typePA == PAType.MODIFICATION) && (prev != null) && (prev.getPrevPriorAuth() != null))
      prev = prev.getPrevPriorAuth();
    return prev;
  }

  //set of the same facility and set number for another payor
  public FacilityPayorSet getFacilityPayorSet(Session client,Payor payor)
  {
    // Starts from the request's own set and keeps it when the payor is the main payor. Otherwise
    // each session set with the same facility, the same positive set number and exactly the given
    // payor object replaces it, so the last match wins. If nothing matches, or the own set is null
    // or has a non-positive number, the own set is returned unchanged.
    FacilityPayorSet fps = _fps;
    if ((_mainPayor == null) || !payor.equals(_mainPayor))
    {
      for (FacilityPayorSet other: client.getFacilityPayorSets())
      {
        if ((fps != null) && (fps.getSet() > 0) &&
            (other.getFacility() == fps.getFacility()) &&
            (other.getSet() == fps.getSet()) &&
            (other.getPayor() == payor))
          fps = other;
      }
    }
    return fps;
  }

  //set of the same patient and set number for another payor
  public PatientPayorSet getPatientPayorSet(Session client,Payor payor)
  {
    // Same search as getFacilityPayorSet, matching on patient instead of facility. Patient, set
    // and payor objects are compared by identity, so only the session's own instances match.
    PatientPayorSet pps = _pps;
    if ((_mainPayor == null) || !payor.equals(_mainPayor))
    {
      for (PatientPayorSet other: client.getPatientPayorSets())
      {
        if ((pps != null) && (pps.getSet() > 0) &&
            (other.getPatient() == pps.getPatient()) &&
            (other.getSet() == pps.getSet()) &&
            (other.getPayor() == payor))
          pps = other;
      }
    }
    return pps;
  }

  public boolean     isBilled()     { return _isBilled;    }

  public boolean isDirty()
  {
    // Returns true at the first sign of pending work: the request's own flag, any dirty
    // authorization, or any pending usage grant. Because of that last check, setNewAuthUsageGrants
    // need not set the flag itself.
    if (_needSync)
      return _needSync;
    for (Authorization auth: _auths)
    {
      if (auth.isDirty())
        return true;
    }
    if (_newGrant.keySet().size() > 0)
      return true;
    return false;
  }


  public DateTime computeEffective()
  {
    // Takes the earliest authorization effective date, turned into a date time at the start of the
    // day. Authorizations without an effective date are skipped, and the request's own effective
    // date time is used when none has one.
    DateTime effective = null;
    for (Authorization auth: _auths)
      if (auth.getEffective()==null)
        continue;
      else
        if (effective == null)
          effective = auth.getEffective().toDateTimeAtStartOfDay();
        else if (auth.getEffective().isBefore(effective.toLocalDate()))
          effective = auth.getEffective().toDateTimeAtStartOfDay();

    if (effective == null)
      effective = _effective;

    return effective;
  }

  public LocalDate computeExpires()
  {
    // Takes the latest authorization expires date, then the request's own, then derives one from
    // the duration. For example, THREE_M has field M and amount 3, so it adds three months to the
    // effective date, while FOURTEEN_D adds 14 days. With no effective date the result stays null.
    LocalDate expires = null;
    for (Authorization auth: _auths)
      if (auth.getExpires()== null)
        continue;
      else
        if (expires == null)
          expires = auth.getExpires();
        else if (auth.getExpires().isAfter(expires))
          expires = auth.getExpires();

    if (expires == null)
      expires = _expires;

    if ((expires == null) && (_effective != null))
    {
      String field = _duration.getField();
      int    amt   = _duration.getAmount();
      if (_duration.getField().equals("M"))
        expires = _effective.toLocalDate().plusMonths(_duration.getAmount());
      else if (_duration.getField().equals("D"))
        expires = _effective.toLocalDate().plusDays(_duration.getAmount());
    }

    return expires;
  }


  /**
   * Copies the form values onto the request in one step, and any status other than REVIEW or
   * PROPOSED marks it dirty. Unlike the constructor, it stores a null name, ssn or gender as
   * given. send writes the ssn and name without checks, so callers pass non-null values.
   */
  public void capture(PAStatus status,
                      PAType   type,
                      APSName  patientName,
                      String   ssn,
                      LocalDate dob,
                      LocalDate admitDate,
                      Gender        gender,
                      Diagnosis    diagnosis,
                      Residence     residence,
                      int            txPlanReq,
                      PatientPayorSet  pps,
                      FacilityPayorSet fps,
                      FacilityPayorSet fpsCM,
                      CAR              car,
                      ASI              asi,
                      TFC              tfc,
                      Basic1           basic1,
                      Basic2           basic2,
                      Addendum         addendum,
                      Testing          testing)
  {
    if ((status != PAStatus.REVIEW) && (status != PAStatus.PROPOSED))
      setDirty();

    // COMPLETED stamps today's date only when none is set. SUBMITTED always restamps the submitted
    // time with now, while PAUW, PREAPPROVED and FINAL stamp it only when missing, so an existing
    // submitted time survives those later steps.
    if ((status == PAStatus.COMPLETED) && (_completed == null))
    {
      //default is now()
      _completed = new LocalDate();
    }
    else if (status == PAStatus.SUBMITTED)
    {
      _submitted  = new DateTime();
    }
    else if ((status ==  PAStatus.PAUW) ||
             (status ==  PAStatus.PREAPPROVED) ||
             (status ==  PAStatus.FINAL))
    {
      if (_submitted == null)
        _submitted  = new DateTime();
    }


    _status       = status;
    _diagnosis    = diagnosis;
    _admitDate    = admitDate;
    _residence    = residence;

    _txPlanReq    = txPlanReq;

    _patientName  = patientName;
    _typePA       = type;
    _ssn          = ssn;
    _dob          = dob;
    _gender       = gender;

    _fps          = fps;
    _pps          = pps;
    _fpsCM        = fpsCM;
    _car          = car;

    _addendum     = addendum;
    _testing      = testing;
    _asi          = asi;
    _tfc          = tfc;

    _basic1       = basic1;
    _basic2       = basic2;
  }


  /**
   * Checks run in a fixed order and the first failure returns its message, so a request with
   * several problems reports only the earliest; null means every check passed. PREAPPROVED and
   * FINAL count as preauthorized, which requires an expires date and relaxes two duration rules.
   * The patient argument supplies the date of birth and programs, while checkOver tests the
   * request's own patient field.
   */
  public Object validate(Session client,Patient patient)
  {
    boolean isPreAuth;
    isPreAuth = (_status == PAStatus.PREAPPROVED) || 
                (_status == PAStatus.FINAL);

    if (_effective == null)
      return "Effective date is required";

    if (_duration == null)
      return "Duration is required";

    if (_mainPayor == null)
      return "Main Payor is required";

    if (_facility == null)
      return "Please select Facility1";

    if (_contact == null)
      return "Please select contact";

    if (_writer == null)
      return "Please select writer";

    if (_typePA == null)
      return "PA type is required";

    if (_progType == null)
      return "Please select TxPlan type";

    if (_gender == null)
      return "Please select patient gender";

    // First-contact requests must use the main payor whose id is 105.
    if (_typePA == PAType.FIRSTCONTACT)
      if (_mainPayor.getId() != 105)
        return "MainPayor must be TANF for First Contact requests";

    if ((_completed != null) && _completed.isAfter(new LocalDate()))
      return "Completed date may not be in the future";

    // An unknown gender passes only while the request is in REVIEW or PROPOSED.
    if ((_gender == Gender.UNKNOWN) && (_status != PAStatus.REVIEW) && 
                                       (_status != PAStatus.PROPOSED))
      return "Please select male or female for patient gender";

    if (isPreAuth)
    {
      if (_expires == null)
        return "Expires date is required";

      if (_expires.isBefore(_effective.toLocalDate()))
        return "Expires date must be after Effective Date";
    }


    // The else binds to the innermost if, so both program checks apply only to requests that are
    // neither preauthorized nor ONE_M. For example, a PROPOSED THREE_M request with program type
    // id 17 fails here.
    if (_duration != PALength.ONE_M)
      if (!isPreAuth)
        if (_progType.getId() == 15)
          return "Duration must be 1 month for Step Down requests";
        else if ((_progType.getId() == 17))
          return "Duration must be 1 month for Exceptional Case requests";

    // Program type id 27 needs THREE_M unless the request is preauthorized or a first contact.
    if (_duration != PALength.THREE_M)
      if (!isPreAuth)
        if (_typePA != PAType.FIRSTCONTACT)
          if (_progType.getId() == 27)
             return "Duration must be 3 months for PreAuth requests";

    // Applies to preauthorized requests too, unlike the two rules before it.
    if (_duration != PALength.ONE_D)
      if (_typePA == PAType.FIRSTCONTACT)
          return "Duration must be 1 day for First Contact/DH519 requests";

    // PREAUTH and FIRSTCONTACT requests both need level id 18, with program type ids 27 and 28
    // respectively. A missing level fails as well.
    if (_typePA == PAType.PREAUTH)
    {
      if (_progType.getId() !=  27)
        return "TxPlan Type must be Initial Contact Services for PreAuth requests";
      if ((_level == null) || (_level.getId() != 18))
        return "TxPlan Level must be N/A for PreAuth requests";
    }

    if (_typePA == PAType.FIRSTCONTACT)
    {
      if (_progType.getId() !=  28)
        return "TxPlan Type must be TANF for First Contact requests";
      if ((_level == null) || (_level.getId() != 18))
        return "TxPlan Level must be N/A for Initial Contact requests";
    }


    // Records whether any rehab-flagged code has MH in its name. This feeds the last rule, on the
    // main payor's bill type.
    boolean rehab = false;
    if (_auths != null)
    {
      boolean found_TRP = false;
      boolean found_mainPayor = false;

      // Marks which authorization statuses occur, indexed by AuthStatus.getId, so every status id
      // must lie below the number of statuses.
      boolean[] statusFound = new boolean[Authorization.AuthStatus.values().length];

      Map<Program,Integer> programs = new HashMap<Program,Integer>();

      for (Authorization auth: _auths)
      {
        if ((auth.getCode().getFlag(Code.Flags.REHAB))&&(auth.getCode().getName().contains("MH")))
          rehab = true;
        if (auth.getPayor() == _mainPayor)
          found_mainPayor = true;
        //use the auth effective date, falling back to the request's
        LocalDate aEffective = auth.getEffective();
        // An authorization without its own effective date is checked against the request's
        // effective date, both here and in the bundle lookup.
        if (aEffective == null)
          aEffective = _effective.toLocalDate();

        //validate auth
        Object msg = auth.validate(client,_facility,aEffective);
        if (msg != null)
        {
          return "Authorization "+auth+"\n" +
                 msg.toString();
        }

        // The level is needed for the bundle lookup, so this check is only reached once at least
        // one authorization exists.
        if (_level == null)
          return "Please select TxPlan Level";
        AuthBundle ab  = auth.getAuthBundle();
        // The bundle stored on the authorization must equal the one the session derives from the
        // authorization, program type, effective date, the patient's date of birth and the level.
        // Both missing also passes; if only one is missing, or they differ, the check fails.
        AuthBundle ab1 = AuthBundle.getAuthBundle(client,
                                                  auth,
                                                  _progType,
                                                  aEffective,
                                                  patient.getDoB(),
                                                  _level.getId());

        //check the setting of the AuthBundle
        if (((ab1 == null) && (ab != null)) ||
             ((ab1 != null) && (ab == null)) ||
             ((ab1 != null) && (!ab1.equals(ab))))
        {
           return "Invalid bundle for Payor, TxPlan Type, and Level for authorization:\n"+
                  auth.toString()+"\n"+
                  "AuthBundle: "+((ab  == null) ? "Not Found" : ab.getName() )+" vs "+
                  "Auth: "+((ab1 == null) ?  "Not Found" : ab1.getName());
        }

        // Treatment-plan-review codes are recognized at the request's effective date, not the
        // authorization's.
        statusFound[auth.getStatus().getId()] = true;
        if (auth.getCode().isTreatmentPlanReview(client,_effective.toLocalDate()))
        {
          found_TRP = true;
        }
      }

      // Every type except PREAUTH and FIRSTCONTACT needs at least one authorization under the main
      // payor object, unless the request is in REVIEW.
      if (!found_mainPayor&&
          (_typePA != PAType.PREAUTH)&&
          (_typePA != PAType.FIRSTCONTACT)&&
          (_status != PAStatus.REVIEW))
        return "No authorizations match this request's main payor.";

      //check that program is valid in client
      boolean foundProgramType = false;
      // The program type must match one of the patient's programs on the effective date. PREAUTH
      // and FIRSTCONTACT requests with program type id 27 match any program, but a patient with no
      // programs still fails. The failure only counts in REVIEW, PROPOSED and COMPLETED.
      for (Program prog : client.getPatientPrograms(patient.getId(), _effective.toLocalDate()))
      {
        if (_progType == prog.getProgramType())
          foundProgramType = true;
        else if ((_typePA == PAType.PREAUTH || _typePA == PAType.FIRSTCONTACT) && _progType.getId() == 27)
          foundProgramType = true;
      }

      if ((foundProgramType == false) &&((_status == PAStatus.REVIEW)||(_status == PAStatus.PROPOSED)||(_status == PAStatus.COMPLETED)))
      {
        return "Invalid TxPlan Type for patient program";
      }

      // Outside REVIEW, the level id must lie between 1 and 254 inclusive.
      if ((_status != PAStatus.REVIEW)&&((_level.getId() < 1) || (_level.getId() > 254)))
      {
        return "Invalid TxPlan Level for patient program";
      }

      // A proposed request may not hold approved or denied authorizations, and a preauthorized one
      // may not hold requested ones.
      if ((_status == PAStatus.PROPOSED) &&
          (statusFound[Authorization.AuthStatus.APPROVED.getId()] ||
           statusFound[Authorization.AuthStatus.DENIED.getId()]))
      {
        //status check to see if authorizations are in
        //correct status
        return "Authorizations must all have status of requested";
      }

      if (isPreAuth &&
          statusFound[Authorization.AuthStatus.REQUESTED.getId()])
      {
        return "Authorizations must all be either approved or denied";
      }

      //check to see if an authorization has already been
      //entered...
      HashSet<String> paymentCode = new HashSet<String>(_auths.size());
      Map<String,String> bundlePA = new HashMap<String,String>(_auths.size());
      //check for overlap
      for (Authorization auth1: _auths)
      {
        String key1 = auth1.getPayor().getId()+":"+auth1.getCode().getId();
        if ((auth1.getEffective() != null) && (auth1.getExpires() != null))
        {
          for (Authorization auth2: _auths)
          {
            String key2 = auth2.getPayor().getId()+":"+auth2.getCode().getId();
            //if different ids, but same payor+code exception to check
            if ((auth1.getId() != auth2.getId()) && key1.equals(key2) &&
                (auth2.getEffective() != null) && (auth2.getExpires() != null) &&
                (DateUtils.intersects(auth1.getEffective(),auth1.getThru(),
                                      auth2.getEffective(),auth2.getThru())))
            {
              return "Overlapping authorization: "+auth1;
            }
            else if (auth2.getStatus() == Authorization.AuthStatus.APPROVED)
            {
              //grouped dates have this constraint
              AuthBundle ab = auth2.getAuthBundle();
              if (ab != null)
              {
                 // Approved authorizations in the same bundle with the same PA number must share
                 // effective and expires dates, and the first one seen sets the expected pair.
                 // This runs only while scanning from a dated authorization and only for pairs
                 // that did not overlap.
                 String bundKey = ab.getId() + ":"+auth2.getPANumber();
                 String bundVal = DateUtils.formatSQLDate(auth2.getEffective()) + ":"+
                                  DateUtils.formatSQLDate(auth2.getExpires());
                 if (bundlePA.containsKey(bundKey))
                 {
                   if (!bundlePA.get(bundKey).equals(bundVal))
                     return "Dates for bundled authorizations must be the same";
                 }
                 else
                     bundlePA.put(bundKey,bundVal);
              }
            }
          }
        }
        else
        {
          //checks for duplicates with undefined effective / expire time

          if (paymentCode.contains(key1))
          {
            return "Duplicate authorization: "+auth1;
          }
          else
            paymentCode.add(key1);
        }
      } //for Authorization overlap

      
      // A treatment-plan-review authorization is required whenever the program type demands one
      // for the level, except in REVIEW and for FIRSTCONTACT requests.
      if ((_status != PAStatus.REVIEW) &&
          !found_TRP &&
          (_typePA != PAType.FIRSTCONTACT)&&
          _progType.tprRequired(_level.getId()))
      {
        return "A TxPlan Review authorization is required";
      }
    } //if auth != null


    // These run even when the authorization rules passed. The reviewer may be null but not longer
    // than 40 characters.
    if (_complexity == null)
      return "Complexity is required";

    if (_reviewer != null)
      if (_reviewer.length() > 40)
        return "Reviewer is too long.";

    if (_facilityCM == null)
      return "Please select Facility2";


    if (_auths != null)
    {
      // Bundle totals are summed before the per-authorization checks and used for the over-limit
      // test after them.
      Map<AuthBundle,Integer> authAmount = getAuthAmounts(client);
      for (Authorization auth: _auths)
      {
        //checks validity of AuthPayorCode and AuthBundle in client
        LocalDate aEff = auth.getEffective();
        if (aEff == null)
          aEff = _effective.toLocalDate();
        
        // A mental-health program type rejects substance-abuse codes, and a substance-abuse one
        // rejects mental-health codes. Each code is judged at the authorization's own effective
        // date, or the request's.
        if (_progType.isMentalHealth())
        {
          if (auth.getCode().isSubstanceAbuse(client,aEff))
            return "A/D authorization not allowed for MH TxPlan Type for:\n"+
                   auth.getCode();
        }
        else if (_progType.isSubstanceAbuse())
        {
          if (auth.getCode().isMentalHealth(client,aEff))
            return "MH authorization not allowed for A/D TxPlan Type for:\n"+
                   auth.getCode();
        }

        Object result = AuthBundle.authValid(client,
                                             _effective.toLocalDate(),
                                             auth);
        if (result != null)
          return result;
      }

      // Over-limit checks are skipped when finalizing. The first bundle whose checkOver returns
      // text stops validation, and bundles are visited in HashMap order.
      if (_status != PAStatus.FINAL)
      {
        for (AuthBundle authBundle: authAmount.keySet())
        {
          //bubble up max error, if not good
          Object result = checkOver(authAmount,authBundle);
          if (result != null)
            return result;
        } //compute total for each bundle
      } //aren't trying to finalize
    }//auths not null


    // Rehab codes with MH in the name are refused for a patient without rehab when the main
    // payor's bill type is OKMEDICAID. The message starts with a line break.
    if (!patient.hasRehab() && rehab && (_mainPayor.getBillType().getId() == Payor.BillType.OKMEDICAID.getId()))
    {
      return "\nRemove Rehab Authorizations from Request."+
             "\nRemove Rehab from Goals and Objectives on TxPlan.";
    }

    return null;
  }

  /**
   * Requests with an id of zero or below read New PriorAuth. Only saved SUBMITTED requests get an
   * upload note: upload id 0 shows Uploading Later, and any positive id shows Uploaded.
   */
  public String toString()
  {
      String msg = "New PriorAuth";
      if (_id > 0)
          msg = "PriorAuth #" + _id;
      if (_patientName != null && _patientName.getLast().length() > 0)
          msg += " for " + _patientName;
      if (_id > 0 && getStatus().equals(PAStatus.SUBMITTED))
      {
          if (getUploadID() == 0)
              msg += " (Uploading Later)";
          else if (getUploadID() == 1)
              msg += " (Uploaded)";
          else if (getUploadID() > 1)
              msg += " (Uploaded)";
      }
      return msg;
  }

  /**
   * Puts later effective date times first and, on equal times, higher sequence numbers first,
   * because each comparison sets the other request against this one. For example, sequences 4 and
   * 9 on the same time place 9 first.
   */
  public int compareTo(PriorAuth trg)
  {
    int r = 0;

    if (0 != (r = trg.getEffective().compareTo(_effective)))
      return r;

    return trg.getSequence() - _sequence;
  }

  public int hashCode()
  {
    return _effective.hashCode();
  }

  //null strings compare equal to empty strings
  public static boolean equals(String a,String b)
  {
    if (a == null)
      a = "";
    if (b == null)
      b = "";
    return a.equals(b);
  }


  /**
   * Packs the request's own fields into the long form of send. The revision and complexity go one
   * above their ids, and absent optional parts go as zero. _revision and _facilityCM must be set.
   */
  public void send(Session client,
                    int action,
                    HTTPComm comm)  throws Exception
  {
    send(client,
         action,
         comm,
         _revision.getId()+1,_facilityCM.getId(),
         _basic1 != null ? _basic1.getId() : 0,
         _basic2 != null ? _basic2.getId() : 0,
         _complexity != null ? _complexity.getId()+1: 0,
         _car != null ? _car.getId() : 0,
         _addendum != null ? _addendum.getId() : 0,
         _testing  != null ? _testing.getId() : 0,
         _asi  != null ? _asi.getId() : 0,
         _tfc  != null ? _tfc.getId() : 0,
         _fpsCM!= null ? _fpsCM.getSet() : 0,
         _reviewer,
         _txPlanReq,_txPlanAuth,_diagnosis != null ? _diagnosis.getId() : 0,
         _residence != null ? _residence.getId() : 0);
  }

  /**
   * Does nothing while isDirty is false. Otherwise it writes the header in the exact order the
   * CMH_PutPriorAuth message at version 1 expects, so fields must not be reordered. It then reads
   * the return header, adopts the server's id and sequence, and sends the authorizations under
   * that sequence.
   */
  public void send(Session client,
                    int action,
                    HTTPComm comm,
                    int papr,
                    int cmFacility,
                    int basic1,
                    int basic2,
                    int complexity,
                    int car,
                    int addendum,
                    int testing,
                    int asi,
                    int tfc,
                    int cmFpsSet,
                    String reviewer,
                    int    txPlanReq,
                    int    txPlanAuth,
                    int    diagnosis,
                    int    residence)  throws Exception
  {

    if (!isDirty())
      return;

    String msg = "CMH_PutPriorAuth";
    int    ver = 1;

    //Log
    Transaction.log(msg,ver,"Send");

    DataOutput output;
    output = comm.getOutput(msg,ver);

    output.writeInt(action);
    output.writeInt(_sequence);
    output.writeInt(_id);
    output.writeInt((_mainPayor == null) ? 0 : _mainPayor.getId());
    output.writeInt(papr);
    // Type, status, duration and gender are written one above their ids. A missing main payor,
    // previous request, program type or set goes as zero.
    output.writeInt(_typePA.getId()+1);
    output.writeInt(_status.getId()+1);
    output.writeInt(_facility.getId());
    output.writeInt(cmFacility);
    output.writeInt(_writer.getId());
    output.writeInt(_contact.getId());
    output.writeInt((_prevPA == null) ? 0 : _prevPA.getId());
    output.writeInt(basic1);
    output.writeInt(basic2);
    output.writeInt(txPlanReq);
    output.writeInt(txPlanAuth);
    output.writeInt(diagnosis);
    output.writeInt(residence);
    output.writeInt((_progType == null) ? 0 : _progType.getId());
    output.writeInt(complexity);
    output.writeInt(car);
    output.writeInt(addendum);
    output.writeInt(testing);
    output.writeInt(asi);
    output.writeInt(tfc);
    output.writeInt(_level.getId());
    output.writeInt(_duration.getId()+1);
    output.writeInt(_gender.getId()+1);
    output.writeInt((_fps == null) ? 0 : _fps.getSet());
    output.writeInt(cmFpsSet);
    output.writeInt((_pps == null) ? 0 : _pps.getSet());

    output.writeInt(_uploadID);
    // Timezones
    output.writeInt(_effectiveTZ == null ? 4 : _effectiveTZ.getId());
    output.writeInt(_submittedTZ == null ? 4 : _submittedTZ.getId());

    // Dates go as SQL date strings, and the effective and submitted values as SQL date time
    // strings. Null texts go as empty strings, except the ssn, which writeUTF needs non-null.
    output.writeUTF(DateUtils.formatSQLDate(_admitDate));
    output.writeUTF(DateUtils.formatSQLDate(_expires));
    output.writeUTF(DateUtils.formatSQLDate(_dob));
    output.writeUTF(DateUtils.formatSQLDate(_completed));
    output.writeUTF(DateUtils.formatSQLDateTime(getEffective()));
    output.writeUTF(DateUtils.formatSQLDateTime(getSubmitted()));
    output.writeUTF((reviewer == null) ? "" : reviewer);
    output.writeUTF((getComments() == null) ? "" : getComments());
    output.writeUTF((getSubmitComments() == null) ? "" : getSubmitComments());
    output.writeUTF((getInternalComments() == null) ? "" : getInternalComments());
    _patientName.send(output);
    output.writeUTF(_ssn);
    output.writeBoolean(_isBilled);
    output.writeBoolean(_needsExt);
    output.writeBoolean(_isManualPreAuth);

    //Return
    Transaction.ReturnHeader  ret;
    DataInput input;
    input = comm.getInput();
    ret = Transaction.processReturnHeader(input,ver);

    //take the id and sequence assigned by the server
    _id = ret.detailCode;

    // The sequence arrives as the text of the first return message. Text that is not a number
    // throws NumberFormatException here, after the id has already been taken.
    _sequence = new Integer(ret.getMessage(0)).intValue();

    //PA set to not dirty here
    _needSync = false;

    // The authorizations are sent with the sequence the server just returned.
    sendAuths(comm ,action, _sequence, _auths);

    // When grants were pending, they are sent and cleared and the authorization list is kept.
    // Otherwise the list is emptied so the refresh below reloads it, because
    // refreshAuthorizationDetails fetches authorizations only into an empty list.
    if (_newGrant.size() > 0)
    {
      AuthUsage.updateGrants(comm,_newGrant);
      _newGrant.clear();
    }
    else
      _auths.clear();
    //refresh authorizations, etc
    refreshAuthorizationDetails(client,comm);
  }

  /**
   * Writes the count, then one record per authorization. A missing payor, code or therapist goes
   * as zero, and a missing status as 1; otherwise the status id plus one is sent. After the return
   * header it reads one id per authorization in list order, so the list must not change between
   * writing and reading.
   */
  public void sendAuths(HTTPComm comm,
                        int action,
                        int sequence,
                        List<Authorization> auths) throws Exception
  {
    String msg = "CMH_PutAuthorizations";
    int    ver = 1;
    Transaction.log(msg,ver,"Send");

    DataOutput output;
    output = comm.getOutput(msg,ver);

    output.writeInt(action);
    output.writeInt(sequence);
    output.writeInt(auths.size());

    for (Authorization auth: auths)
    {
      output.writeInt(auth.getId());
      output.writeInt((auth.getPayor() == null) ? 0 : auth.getPayor().getId());
      output.writeInt((auth.getCode()  == null) ? 0 : auth.getCode().getId());
      output.writeInt((auth.getOrigTherapist() == null) ? 0 : auth.getOrigTherapist().getId());
      output.writeInt((auth.getCurrTherapist() == null) ? 0 : auth.getCurrTherapist().getId());
      output.writeInt(auth.getProposed());
      output.writeInt(auth.getGranted());
      output.writeInt((auth.getAuthBundle()   == null) ? 0 : auth.getAuthBundle().getId());
      output.writeInt((auth.getStatus() == null) ? 1 : auth.getStatus().getId()+1);
      output.writeUTF(DateUtils.formatSQLDate(auth.getEffective()));
      output.writeUTF(DateUtils.formatSQLDate(auth.getExpires()));
      output.writeUTF(auth.getPANumber());
      output.writeBoolean(auth.hasUserWait());
    }

    //Return
    Transaction.ReturnHeader  ret;
    DataInput input;
    input = comm.getInput();
    ret = Transaction.processReturnHeader(input,ver);

    //take the ids assigned by the server
    for (Authorization auth: auths)
    {
      auth.setId(input.readInt());
    }
  }


  /**
   * Compares id, dates, duration, comments, main payor, facility, writer, contact, previous
   * request, status, type, program type, level, authorizations, pending grants, reviewer, second
   * facility and complexity. Patient details such as name, ssn and date of birth are not compared.
   * The level is compared by identity, and the previous request with equals, so a chain of links
   * is compared to its end.
   */
  public boolean equals(Object object)
  {
    if (object == this)
      return true;
    
    if (object == null)
      return false;

    if (!(object instanceof PriorAuth))
      return false;
    
    PriorAuth compare = (PriorAuth)object;
    
    if (_id != compare._id)
      return false;
    if (_effective == null && compare._effective != null)
      return false;
    if (_effective != null && !_effective.equals(compare._effective))
      return false;
    if (_expires == null && compare._expires != null)
      return false;
    if (_expires != null && !_expires.equals(compare._expires))
      return false;
    if (_duration  == null && compare._duration != null)
      return false;
    if (_duration != null && !_duration.equals(compare._duration))
      return false;
    if (_completed == null && compare._completed != null)
      return false;
    if (_completed != null && !_completed.equals(compare._completed))
      return false;
    if (_submitted == null && compare._submitted != null)
      return false;
    if (_submitted != null && !_submitted.equals(compare._submitted))
      return false;
    if (!equals(_comments,compare._comments))
      return false;
    if (!equals(_subComments,compare._subComments))
      return false;
    if (!equals(_intComments,compare._intComments))
      return false;
    if (_mainPayor == null && compare._mainPayor != null)
      return false;
    if (_mainPayor != null && compare._mainPayor == null)
      return false;
    if (_mainPayor != null && !_mainPayor.equals(compare._mainPayor))
      return false;
    if (_facility == null && compare._facility != null)
      return false;
    if (_facility != null && !_facility.equals(compare._facility))
      return false;
    if (_writer == null && compare._writer != null)
      return false;
    if (_writer != null && !_writer.equals(compare._writer))
      return false;
    if (_contact == null && compare._contact != null)
      return false;
    if (_contact != null && !_contact.equals(compare._contact))
      return false;
    if (_prevPA == null && compare._prevPA != null)
      return false;
    if (_prevPA != null && !_prevPA.equals(compare._prevPA))
      return false;

    if (_status == null && compare._status != null)
      return false;
    if (_status != null && !_status.equals(compare._status))
      return false;

    if (_typePA == null && compare._typePA != null)
      return false;
    if (_typePA != null && !_typePA.equals(compare._typePA))
      return false;
    if (_progType == null && compare._progType != null)
      return false;
    if (_progType != null && !_progType.equals(compare._progType))
      return false;
    if (_level != compare._level)
        return false;

    if (!(_auths.equals(compare._auths)))
      return false;

    if (!_newGrant.equals(compare._newGrant))
      return false;

    if (_reviewer == null && compare._reviewer != null)
      return false;
    if (_reviewer != null && !_reviewer.equals(compare._reviewer))
      return false;


    if (_facilityCM== null && compare._facilityCM != null)
      return false;
    if (_facilityCM!= null && !_facilityCM.equals(compare._facilityCM))
      return false;

    if (_complexity == null && compare._complexity != null)
      return false;
    if (_complexity != null && !_complexity.equals(compare._complexity))
      return false;

    return true;
  }
  
 
  //TableObject Methods
    
  
  private static final String[] _headers = new String[] {"Id", "Request", "MainPayor",
      "Facility","Effective","Duration","Completed", "Status"
     	};
    
  /**
   * The column count follows the header array, whose eight entries line up with the indexes served
   * by getTableColumnClass and getTableField.
   */
  public static int getTableColumnCount() {
    return _headers.length;
  }

  /**
   * The effective and completed columns return renderer classes, so those columns show dates
   * without times. Any index outside 0 to 7 yields null.
   */
  public static Class getTableColumnClass(int columnIndex) {
    switch (columnIndex) {
      case 0 :
        return Integer.class;
      case 1 :
        return String.class;
      case 2 :
        return String.class;
      case 3 :
        return String.class;
      case 4 :
        return RenderDateTimeNoTime.class;
      case 5 :
        return String.class;
      case 6: 
        return RenderLocalDate.class;
      case 7 :
        return String.class;
    }
    return null;
  }

  /**
   * Indexes the header array directly, so an index outside 0 to 7 throws
   * ArrayIndexOutOfBoundsException.
   */
  public static String getTableColumnName(int columnIndex) {
    return _headers[columnIndex];
  }

  /**
   * Returns the raw field for each column, boxing only the id. Any other index yields null.
   */
  public Object getTableField(int columnIndex) {
    switch (columnIndex) {
      case 0 :
        return new Integer(_id);
      case 1 :
        return _typePA;
      case 2 :
        return _mainPayor;
      case 3 :
        return _facility;
      case 4:
        return _effective;
      case 5:
        return _duration;
      case 6:
        return _completed;
      case 7 :
        return _status;
    }
    return null;
  }


  /**
   * Checks for under utilization of AuthBundle
   */
  public Object checkUnder(Session client,
                           Patient patient,
                           Map<AuthBundle,Integer> authAmount,
                           AuthBundle authBundle)
  {
    // Returns a message when the bundle's requested total falls below 90 percent of its maximum,
    // otherwise null. It only checks bundles with a positive total, and only for statuses other
    // than REVIEW, DEFUNCT, FINAL, TERMINATED and SUSPENDED.
    String msg = null;

    patient.getClient();
    boolean usePatientBilled = ((_status != PAStatus.REVIEW) &&
                                (_status != PAStatus.DEFUNCT) &&
                                (_status != PAStatus.FINAL)  &&
                                (_status != PAStatus.TERMINATED)&&
                                (_status != PAStatus.SUSPENDED));
    if ((authBundle != null) && (authBundle.getTotal() > 0) && usePatientBilled)
    {
      // The cap drops to zero when it is not 9999, the request's own patient, not the argument,
      // fails Patient.is5y6m at the effective date, and that patient has no rehab.
      int  rehaCap = authBundle.getRehabCap();

      if (rehaCap != 9999)
        if (!Patient.is5y6m(_effective.toLocalDate(),_patient.getDoB()))
            if (!_patient.hasRehab())
                rehaCap = 0;

      // Monthly bundles scale both the total and the rehab cap by the duration's month factor. For
      // example, a total of 1000 with THREE_M gives a maximum of 3000. A requested sum of 2500 is
      // then below 2700, and a money bundle reports it as $25.00 against $30.00, short by $5.00.
      float max = (float)authBundle.getTotal();
      if (authBundle.getDuration() == AuthBundle.Duration.MONTH)
      {
        max = authBundle.getTotal() * this.getDuration().getMonths();
        rehaCap = (int)(rehaCap * this.getDuration().getMonths());
      }
      int   tot = authAmount.get(authBundle).intValue();

      if (tot < (max * .9)) //check 90% of total
      {
          float diff = max - tot;
          DecimalFormat dollar = new DecimalFormat("$#,##0.00");
          DecimalFormat decimal= new DecimalFormat("##0");

          if ((authBundle.getTotalType() == AuthBundle.TotalType.MONEY) ||
              (authBundle.getTotalType() == AuthBundle.TotalType.NONE))
          {
            msg = "Total amount requested ("+dollar.format(tot/100.0F)+") is less than "+
                  "max allowed amount ("+dollar.format(max/100)+") by "+
                  dollar.format(diff/100);
          }
          else
          {
            msg = "Total units requested ("+decimal.format(tot)+") is less than "+
                  "max allowed amount ("+decimal.format(max)+") by "+
                  decimal.format(diff)+".";
          }
          //figure out rehab problem...
          int rehaCount   = 0;
          // Rehab units are summed over every authorization: granted units for approved ones and
          // proposed units for the rest.
          float rehaGrants = 0;

          if (_auths != null)
          for (Authorization auth: _auths)
          {
            if (auth.getCode().getFlag(Code.Flags.REHAB))
            {
              rehaCount++;
              if (auth.getStatus() == Authorization.AuthStatus.APPROVED)
                rehaGrants += auth.getGranted();
              else
                rehaGrants += auth.getProposed();
            }
          }
          // The cap is shared by integer division, so a cap of 10 over 3 rehab authorizations
          // gives 3. Below that share, a hint is appended, or it replaces the message when every
          // code is rehab or treatment plan. At or above the share, that all-rehab case drops the
          // message.
          if (rehaCount > 0)
          {
            if (rehaGrants < (rehaCap/rehaCount))
            {
                if (isNotAllRehab(client))
                {
                  msg += "\n\n(Rehab units can also be maximized.)\n";
                }
                else
                {
                  msg = "Rehab units can be maximized.";
                }
            }
            else if (!isNotAllRehab(client))
              msg = null;
          }
      }//PA under 90% of bundle totals
    }//bundle != null
    return msg;
  }


  /**
   *  Checks for over utilization of AuthBundle
   */
  public Object checkOver(Map<AuthBundle,Integer> authAmount,
                          AuthBundle authBundle)
  {
    // Returns a message when the bundle's maximum or the rehab cap is exceeded, otherwise null.
    // Unlike checkUnder, it ignores the status, and when extents exist it compares their summed
    // granted and maximum values instead of the bundle figures.
    String msg = null;
    if ((authBundle != null) && (authBundle.getTotal() > 0))
    {
      int  rehaCap = authBundle.getRehabCap();

      if (rehaCap != 9999)
        if (!Patient.is5y6m(_effective.toLocalDate(),_patient.getDoB()))
            if (!_patient.hasRehab())
                rehaCap = 0;

      int rehaCount = 0;
      int rehaGrant = 0;

      if (_auths != null)
      for (Authorization auth: _auths)
      {
        if (auth.getCode().getFlag(Code.Flags.REHAB))
        {
          rehaCount++;
          if (auth.getStatus() == Authorization.AuthStatus.APPROVED)
            rehaGrant += auth.getGranted();
          else
            rehaGrant += auth.getProposed();
        }
      }

      // Only the rehab cap is scaled here. The total is scaled through the factor below, and only
      // when the extents supply no maximum.
      if (authBundle.getDuration() == AuthBundle.Duration.MONTH)
      {
        rehaCap = (int)(rehaCap * this.getDuration().getMonths());
      }

      float granted= 0;
      float max    = 0;
      for (AuthExtent ext: _authExtents)
      {
        granted += ext.getGranted();
        max     += ext.getMax();
      }
      float factor = 1;
      if (authBundle.getDuration() == AuthBundle.Duration.MONTH)
      {
        factor = this.getDuration().getMonths();
      }

      // Each extent sum is used only when non-zero; otherwise the bundle's requested amount and
      // the total times the factor take its place. For example, with no extents, a monthly total
      // of 1000 and SIX_M give a maximum of 6000, so a request of 6500 exceeds it by 500.
      if (granted == 0)
        granted = authAmount.get(authBundle);

      if (max == 0)
        max =  authBundle.getTotal() * factor;

      if (granted > max)
      {
        float diff = granted - max;
        DecimalFormat dollar = new DecimalFormat("$#,##0.00");
        DecimalFormat decimal= new DecimalFormat("##0");
        if ((authBundle.getTotalType() == AuthBundle.TotalType.MONEY) ||
            (authBundle.getTotalType() == AuthBundle.TotalType.NONE))
        {
          msg = "Total amount requested ("+dollar.format(granted/100)+") exceeds "+
                "max allowed amount ("+dollar.format(max/100)+") by "+
                dollar.format(diff/100);
        }
        else
        {
          msg = "Total units requested ("+decimal.format(granted)+") exceeds "+
                "max allowed amount ("+decimal.format(max)+") by "+
                decimal.format(diff)+".";
        }
      }

      // Rehab overuse is not reported for the five bundles named here. For others, it is appended
      // to any total message when the summed rehab units exceed the scaled cap.
      boolean rehaSA =  authBundle.getName().equals("PG008") ;
      boolean rehaMH =  authBundle.getName().equals("PG011") ;
      boolean rehaXC =  authBundle.getName().equals("PG015") ;
      boolean rehaXR =  authBundle.getName().equals("PG045") ;
      boolean rehaXS =  authBundle.getName().equals("PG049") ;

      boolean exempt = rehaSA || rehaMH || rehaXC || rehaXR || rehaXS;
      //only check if normal setting
      if ((rehaCount > 0) && !exempt)
      {
        if (rehaGrant > rehaCap)
        {
          String overuse = "\n\nRehab overuse: rehab unit cap (total for ALL rehab services on this request) is "+
                    rehaCap+" and this "+"request has "+rehaGrant+".";
          if (msg == null)
            msg = overuse;
          else
            msg += overuse;
        }
      }
    }//bundle != null
    return msg;
  }

  public Map<AuthBundle,Integer> getAuthAmounts(Session client)
  {
    // Sums each authorization's amount per bundle, priced for the request's facility at its
    // effective date. Authorizations without a bundle are left out, so a request with none yields
    // an empty map.
    Map<AuthBundle,Integer> authAmount = new HashMap<AuthBundle,Integer>();
    if (_auths != null)
    for (Authorization auth: _auths)
    {
      AuthBundle ab = auth.getAuthBundle();
      if (ab != null)
      {
        if (!authAmount.containsKey(ab))
          authAmount.put(ab,0);
        authAmount.put(ab,authAmount.get(ab)+auth.getAmount(client,_facility,_effective.toLocalDate()));
      }
    }//compute tot for each bundle
    return authAmount;
  }


  /**
   * Fills each bundle up to its total by handing out units. Rehab authorizations are zeroed first,
   * granted for approved ones and proposed for the rest, so they are rebuilt from scratch. The
   * others keep their units, which count toward the starting sums.
   */
  public void maxAuthAmounts(Session client,LocalDate validate)
  {
    int  rehaCount   = 0;

    if (_auths != null)
    {
      //clear old usage
      for (Authorization auth: _auths)
        if (auth.getCode().getFlag(Code.Flags.REHAB))
        {
          rehaCount++;
          if (auth.getStatus() == Authorization.AuthStatus.APPROVED)
             auth.setGranted(0);
          else
             auth.setProposed(0);
        }

      Map<AuthBundle,Integer> authAmount = getAuthAmounts(client);

      for (AuthBundle authBundle : authAmount.keySet())
      {
          boolean rehaccess = false;
          boolean gotOne = true;
          float totTotal = authBundle.getTotal();
          int rehaCap = 9999;
          // Only the seven bundles named here enforce a rehab cap. For every other bundle, rehab
          // codes are filled like any other code, and the cap is scaled only when rehab
          // authorizations exist.
          if ( authBundle.getName().equals("PG042") ||
               authBundle.getName().equals("PG043") ||
               authBundle.getName().equals("PG044") ||
               authBundle.getName().equals("PG046") ||
               authBundle.getName().equals("PG047") ||
               authBundle.getName().equals("PG048") ||
               authBundle.getName().equals("PG049"))

          {
            rehaccess = true;
            rehaCap = authBundle.getRehabCap();
          }

          if (authBundle.getDuration() == AuthBundle.Duration.MONTH)
          {
            totTotal = authBundle.getTotal() * this.getDuration().getMonths();
            if ((rehaCount > 0) && rehaccess)
              rehaCap = (int)(rehaCap * this.getDuration().getMonths());
          }

          //add one unit per pass to each fitting authorization until the bundle is full
          while (gotOne && (authAmount.get(authBundle) < totTotal))
          {
            gotOne = false;
            for (Authorization auth: _auths)
            {
              boolean isRehab = auth.getCode().getFlag(Code.Flags.REHAB);

              if ( authBundle == auth.getAuthBundle())
               if (!auth.getCode().isTreatmentPlanReview(client,validate))
              {
                // A unit bundle adds 1 to the bundle sum per unit. A money bundle adds the code's
                // rate when the session has one, yet the authorization still gains only one unit.
                // For example, starting from zero, a rate of 250 and a total of 1000 over one
                // authorization give 4 units and a sum of 1000. Treatment-plan-review codes and
                // authorizations in other bundles are skipped.
                int ratio = 1;
                //money bundles count the rate of the code
                if ((authBundle.getTotalType() == AuthBundle.TotalType.MONEY) ||
                    (authBundle.getTotalType() == AuthBundle.TotalType.NONE))
                {
                  CodePayor cp = client.getCodePayor(_facility,auth.getPayor(),auth.getCode(),validate);
                  if (cp != null)
                    ratio = cp.getRate();
                }
                // A step that would pass the total is skipped, but another authorization with a
                // smaller step may still fit. The loop ends once a whole pass adds nothing.
                if (ratio + authAmount.get(authBundle) <= totTotal)
                {
                  boolean added = false;
                  if (isRehab && rehaccess)
                  {
                    // The rehab cap counts units, one per grant, and is reset for each bundle.
                    if (rehaCap > 0)
                    {
                      gotOne = added = true;
                      authAmount.put(authBundle,authAmount.get(authBundle)+ratio);
                      rehaCap--;
                    }
                  }
                  else
                  {
                    gotOne = added = true;
                    authAmount.put(authBundle,authAmount.get(authBundle)+ratio);
                  }

                  if (added)
                  {
                    if (auth.getStatus() == Authorization.AuthStatus.APPROVED)
                       auth.setGranted(auth.getGranted()+1);
                    else
                       auth.setProposed(auth.getProposed()+1);
                  }
                }
              }
            }
          }

       }//for AuthBundle
    } //if auths != null
  }


  /**
   * True when any authorization's code is neither flagged rehab nor has Treatment Plan anywhere in
   * its name. An empty list gives false.
   */
  public boolean isNotAllRehab(Session client)
  {
    boolean billNotRehab = false;

    Code authorizationTempCode;
    Pattern trp = Pattern.compile("(Treatment Plan){1}");
    Matcher m;
    boolean rehabTEMP,trpTEMP;

    if (this.getAuths() != null && this.getAuths().size()>0)
    {
      for (Authorization authorizationTemp: this.getAuths())
      {
        authorizationTempCode = authorizationTemp.getCode();
        m = trp.matcher(authorizationTempCode.getName());
        rehabTEMP = authorizationTempCode.getFlag(Code.Flags.REHAB);
        trpTEMP   = (m.find()) ? true : false;
        billNotRehab = (!rehabTEMP && !trpTEMP) ? true : billNotRehab;
      }
    }
  return billNotRehab;
  }


  /**
   * Overwrites every field of this request from paBase, including its id, dirty flag and links,
   * but takes the authorizations from the given list, each wrapped with new
   * Authorization(auth,this). Extents, extent links and usages are copied from paBase the same
   * way, and pending grants are moved onto the copied usages by id.
   */
  public void set(PriorAuth paBase,List<Authorization> auths)
  {
    _id          = paBase.getId();
    _uploadID    = paBase.getUploadID();
    _oldUploadID = paBase.getOldUploadID();
    _sequence    = paBase.getSequence();
    _effective   = paBase.getEffective();
    _effectiveTZ = paBase.getEffectiveTZ();
    _duration    = paBase.getDuration();
    _expires     = paBase._expires;
    _completed   = paBase._completed;
    _terminated  = paBase._terminated;
    _submitted   = paBase.getSubmitted();
    _submittedTZ = paBase.getSubmittedTZ();
    _comments    = paBase._comments;
    _subComments = paBase._subComments;
    _intComments = paBase._intComments;
    _mainPayor   = paBase.getMainPayor();
    _facility    = paBase.getFacility();
    _typePA      = paBase.getPAType();
    _writer      = paBase._writer;
    _contact     = paBase._contact;
    _prevPA      = paBase._prevPA;
    _admitDate   = paBase._admitDate;
    _txPlanReq   = paBase._txPlanReq;
    _txPlanAuth  = paBase._txPlanAuth;
    _diagnosis   = paBase.getDiagnosis();
    _residence   = paBase.getResidence();
    _status      = paBase.getStatus();
    _patientName = paBase._patientName;
    _ssn         = paBase._ssn;
    _dob         = paBase._dob;
    _gender      = paBase._gender;
    _fps         = paBase._fps;
    _pps         = paBase._pps;
    _isBilled    = paBase._isBilled;
    _needsExt    = paBase._needsExt;
    _progType    = paBase.getProgramType();
    _level       = paBase.getPALevel();
    _needSync    = paBase._needSync;
    _isFake      = paBase._isFake;
    _patient     = paBase._patient;
    _reviewer    = paBase.getReviewer();
    _revision    = paBase._revision;
    _facilityCM  = paBase._facilityCM;
    _basic1      = paBase._basic1;
    _car         = paBase.getCAR();
    _addendum    = paBase.getAddendum();
    _testing     = paBase.getTesting();
    _asi         = paBase.getASI();
    _tfc         = paBase.getTFC();
    _basic2      = paBase.getBasic2();
    _fpsCM       = paBase._fpsCM;
    _complexity  = paBase.getComplexity();
    _isManualPreAuth = paBase._isManualPreAuth;
    _transType   = paBase._transType;

    _auths.clear();
    for (Authorization auth: auths)
      _auths.add(new Authorization(auth,this));

    _authExtents.clear();
    for (AuthExtent ext: paBase._authExtents)
      _authExtents.add(new AuthExtent(ext,this));

    _AEAs.clear();
    for (AuthExtentAuthorization aea: paBase._AEAs)
      _AEAs.add(new AuthExtentAuthorization(aea,this));

    _authUsages.clear();
    HashMap<Integer,AuthUsage> map = new HashMap<Integer,AuthUsage>();
    for (AuthUsage au: paBase._authUsages)
    {
      AuthUsage copy = new AuthUsage(au,this);
      _authUsages.add(copy);
      map.put(copy.getId(),copy);
    }

    //re-key the pending grants to the copied AuthUsages
    _newGrant.clear();
    for (AuthUsage au: paBase._newGrant.keySet())
    {
      AuthUsage copy = map.get(au.getId());
      if (copy != null)
        _newGrant.put(copy,paBase._newGrant.get(au));
    }
  }

  //mutators
  public void setManualPreAuth()
  {
    // send writes this as the last header flag. Only set, copying from another request, turns it
    // off again.
    _isManualPreAuth = true;
    setDirty();
  }

  /**
   * Every setter below marks the request dirty before storing, so a later send writes the header
   * even when the value did not change.
   */
  public void setReviewer(String reviewer)            { setDirty(); _reviewer = reviewer; }
  public void setCMFacility(Facility facility)        { setDirty(); _facilityCM = facility; }
  public void setComplexity(Complexity complexity)    { setDirty(); _complexity = complexity; }
  public void setPAType(PAType type)                  { setDirty(); _typePA = type; }
  public void setProgramType(ProgramType type)        { setDirty(); _progType = type; }
  public void setLevel(PALevel level)                 { setDirty(); _level = level; }
  public void setEffective(DateTime effective)        { setDirty(); _effective = effective; }
  public void setEffectiveTZ(CustomTimeZone zone)     { setDirty(); _effectiveTZ = zone; }
  public void setCompleted(LocalDate completed)       { setDirty(); _completed = completed; }
  public void setExpires(LocalDate expires)           { setDirty(); _expires = expires; }
  public void setDuration(PALength duration)          { setDirty(); _duration = duration; }
  public void setThru(LocalDate thru)                 { setDirty(); _expires = thru; }
  public void setMainPayor(Payor payor)               { setDirty(); _mainPayor = payor; }
  public void setFacility(Facility facility)          { setDirty(); _facility = facility; }
  public void setWriter(User writer)                  { setDirty(); _writer = writer; }
  public void setContact(User contact)                { setDirty(); _contact = contact; }
  public void setPrevPriorAuth(PriorAuth prevPA)      { setDirty(); _prevPA = prevPA; }
  public void setBilled(boolean isBilled)             { setDirty(); _isBilled = isBilled; }
  public void setNeedsExtension(boolean needsExt)     { setDirty(); _needsExt = needsExt; }
  public void setComments(String comments)            { setDirty(); _comments = comments; }
  public void setSubmitComments(String comments)      { setDirty(); _subComments = comments; }
  public void setInternalComments(String comments)    { setDirty(); _intComments = comments; }
  public void setStatus(PAStatus status)              { setDirty(); _status = status; }
  public void setUploadID(int uploadID)               { setDirty(); _uploadID = uploadID; }

  /**
   * Leaves the dirty flag alone, because isDirty already reports any non-empty grant map. Null and
   * an empty map both clear the pending grants, and an equal map leaves them as they are.
   * Otherwise the entries are copied in, so later changes to the caller's map do not reach this
   * request.
   */
  public void setNewAuthUsageGrants(Map<AuthUsage,Integer> grants)
  {
    if (grants == null)
    {
      _newGrant.clear();
      return;
    }
    if (grants.keySet().size() < 1)
    {
      _newGrant.clear();
      return;
    }
    if (grants.equals(_newGrant))
      return;
    _newGrant.clear();
    _newGrant.putAll(grants);
  }

  public Map<AuthUsage,Integer> getNewAuthUsageGrants()
  {
    // Returns a new map, so callers can change it without changing the request.
    Map<AuthUsage,Integer> grants = new HashMap<AuthUsage,Integer>();
    grants.putAll(_newGrant);
    return grants;
  }

  /**
   * Null for a null usage or for one without a pending grant. The lookup uses the usage's equals
   * and hashCode.
   */
  public Integer getNewAuthUsageGrant(AuthUsage au)
  {
    if (au == null)
      return null;
    if (_newGrant.containsKey(au))
      return _newGrant.get(au);
    return null;
  }

  /**
   * Stores the caller's list itself, so later changes to that list change the request's
   * authorizations.
   */
  public void setAuths(List<Authorization> auths)     { setDirty(); _auths = auths; }
  public void setTxPlanAuth(int txPlanAuth)           { setDirty(); _txPlanAuth = txPlanAuth; }

  /**
   * Sets only the request's own flag; authorizations report their own state to isDirty.
   */
  public void setDirty()
  {
    _needSync = true;
  }

  //returns an error message, or null when the request was set back to proposed
  public String uncomplete(Session client)
  {
    // For requests other than PREAUTH and FIRSTCONTACT that are not in REVIEW, authorizations go
    // back to requested with no dates, grant, PA number or user wait. Every authorization is
    // checked first, so a refusal over an approved one leaves them all unchanged. A system session
    // skips that refusal.
    if ((getPAType() != PAType.PREAUTH) &&
        (getPAType() != PAType.FIRSTCONTACT) &&
        (getStatus() != PAStatus.REVIEW))
    {
      for (Authorization auth: _auths)
      {
        if ((auth.getStatus() == Authorization.AuthStatus.APPROVED) && !client.isSystem())
          return "PA has approved authorizations.\nUnable to uncomplete.";
      }
      for (Authorization auth: _auths)
      {
        auth.setUserWait(false);
        auth.setEffective(null);
        auth.setExpires(null);
        auth.setGranted(0);
        auth.setStatus(Authorization.AuthStatus.REQUESTED);
        auth.setPANumber("");
      }
    }
    // The header is reset for every type: it goes back to PROPOSED, the upload id moves into
    // _oldUploadID, and the completed and submitted stamps are cleared, so capture stamps them
    // again later.
    _status      = PAStatus.PROPOSED;
    _oldUploadID = _uploadID;
    _uploadID    = 0;
    _completed   = null;
    _submitted   = null;
    setDirty();
    return null;
  }

  /**
   * Runs once from the main constructor. It fills a missing revision with PARevision.CURRENT and
   * always overwrites the complexity: MODERATE for INITIAL and CINITIAL, LOW otherwise.
   */
  private void validateNew()
  {
    if (_revision == null)
      _revision = PARevision.CURRENT;

    _complexity = Complexity.LOW;
    if ((_typePA == PAType.INITIAL) || (_typePA == PAType.CINITIAL))
      _complexity = Complexity.MODERATE;

    if ((_reviewer != null) && (_reviewer.length() != 0))
    {
      // The main constructor assigns _reviewer before calling this.
      int idx = Arrays.asList(REVIEWERS).indexOf(_reviewer);
      // A non-empty reviewer must match a REVIEWERS entry exactly, case included, or a
      // RuntimeException aborts construction. An empty string becomes null.
      if (idx < 0)
        throw new RuntimeException("Invalid reviewer");
      _reviewer = REVIEWERS[idx];
    }
    else
      _reviewer = null;
  }

  public FacilityPayorSet getCMFPS()  { return _fpsCM; }

  //CM set of the same facility and set number for another payor
  public FacilityPayorSet getFacilityPayorSetCM(Session client,Payor payor)
  {
    // Same search as getFacilityPayorSet, but it starts from and falls back to the second facility
    // payor set.
    FacilityPayorSet fps = _fpsCM;
    if (!payor.equals(_mainPayor))
    {
      for (FacilityPayorSet other: client.getFacilityPayorSets())
      {
        if ((fps != null) && (fps.getSet() > 0) &&
            (other.getFacility() == fps.getFacility()) &&
            (other.getSet() == fps.getSet()) &&
            (other.getPayor() == payor))
          fps = other;
      }
    }
    return fps;
  }


  /**
   * Ids start at 0 and follow declaration order. send writes each id plus one.
   */
  public enum PAType
  {
    INITIAL(0,"Initial"),
    EXTENSION(1,"Extension"),
    MODIFICATION(2,"Modification"),
    CORRECTION(3,"Correction"),
    RESPONSE(4,"Response"),
    RECONSIDERATION(5,"Reconsideration"),
    CINITIAL(6,"Courtesy Initial"),
    CEXTENSION(7,"Courtesy Extension"),
    PREAUTH(8,"PreAuth"),
    FIRSTCONTACT(9,"First Contact");

    private int    _id;
    private String _desc;

    PAType(int id,String desc)
    {
      _id   = id;
      _desc = desc;
    }

    public int    getId()    { return _id;   }
    public String toString() { return _desc; }
  }

  /**
   * Ids 0 to 9 follow declaration order, and send writes each id plus one. capture, validate,
   * checkUnder and uncomplete branch on these values.
   */
  public enum PAStatus
  {
    REVIEW(0,"Review"),
    PROPOSED(1,"Proposed"),
    COMPLETED(2,"Completed"),
    SUBMITTED(3,"Submitted"),
    PAUW(4,"PAUW"),
    PREAPPROVED(5,"Preapproved"),
    FINAL(6,"Final"),
    DEFUNCT(7,"Defunct"),
    TERMINATED(8,"Terminated"),
    SUSPENDED(9,"Suspended");

    private int    _id;
    private String _desc;

    PAStatus(int id,String desc)
    {
      _id   = id;
      _desc = desc;
    }

    public int    getId()    { return _id;   }
    public String toString() { return _desc; }
  }

  /**
   * Each length has a field, M for months or D for days, with the amount computeExpires adds. Its
   * month factor scales monthly bundle totals and rehab caps. For example, FOURTEEN_D counts as
   * 0.5 months, so a monthly total of 1000 becomes 500.
   */
  public enum PALength
  {
    ONE_M(0,"1 Month","M",1,1.0F),
    THREE_M(1,"3 Months","M",3,3.0F),
    SIX_M(2,"6 Months","M",6,6.0F),
    TWELVE_M(3,"12 Months","M",12,12.0F),
    FOURTEEN_D(4,"14 Days","D",14,0.5F),
    THIRTY_D(5,"30 Days","D",30,1.0F),
    SIXTY_D(6,"60 Days","D",60,2.0F),
    NINETY_D(7,"90 Days","D",90,3.0F),
    ONE_D(8,"One Day","D",1,0.03F);

    private float  _months;
    private int    _id;
    private int    _amount;
    private String _desc;
    private String _field;
    private static List<PALength> _monthDurs;
    private static List<PALength> _allDurs;
    private static List<PALength> _dayDurs;

    static
    {
      // The month list also holds SIXTY_D and ONE_D. The lists are unmodifiable, so getList can
      // hand out the shared instances.
      _monthDurs = Collections.unmodifiableList(Arrays.asList(new PALength[] {ONE_M,SIXTY_D,THREE_M,SIX_M,
                                                                              TWELVE_M,ONE_D}));
      _allDurs   = Collections.unmodifiableList(Arrays.asList(new PALength[] {ONE_M,THREE_M,SIX_M,TWELVE_M,
                                                                              FOURTEEN_D,THIRTY_D,SIXTY_D,
                                                                              NINETY_D,ONE_D}));
      _dayDurs   = Collections.unmodifiableList(Arrays.asList(new PALength[] {FOURTEEN_D,THIRTY_D,SIXTY_D,
                                                                              NINETY_D,ONE_D}));
    }

    //durations allowed by the facility payor set
    public static List<PALength> getList(FacilityPayorSet fps)
    {
      // A null set, or one whose duration kind is neither DAYS nor MONTHS, gets every length.
      if (fps != null)
      {
        if (fps.getPADurations().equals(FacilityPayorSet.PADurations.DAYS))
          return _dayDurs;
        if (fps.getPADurations().equals(FacilityPayorSet.PADurations.MONTHS))
          return _monthDurs;
      }
      return _allDurs;
    }

    PALength(int id,String desc,String field,int amount,float months)
    {
      _id     = id;
      _desc   = desc;
      _field  = field;
      _amount = amount;
      _months = months;
    }

    public int    getId()     { return _id;     }
    public String toString()  { return _desc;   }
    public String getField()  { return _field;  }
    public int    getAmount() { return _amount; }
    public float  getMonths() { return _months; }
  }

  public enum PAMoot
  {
    NONE(0,"NONE"),
    BOTH(1,"BOTH"),
    DISCHARGED(2,"DISCHARGED"),
    ISPREVIOUS(3,"ISPREVIOUS");

    private int    _id;
    private String _desc;

    PAMoot(int id,String desc)
    {
      _id   = id;
      _desc = desc;
    }

    public int    getId()    { return _id;   }
    public String toString() { return _desc; }
  }

  public enum PARevision
  {
    INITIAL(0),
    SA(1),
    BHAID(2),
    APS(3),
    FAMSPLIT(4),
    RVU(5),
    APS2(6),
    RVU2(7),
    NORVU(8),
    CDCV1(9);

    /**
     * The revision validateNew gives a request when none is supplied. send writes its id plus one,
     * so CDCV1 goes out as 10.
     */
    public static final PARevision CURRENT;
    private int _id;

    static
    {
      CURRENT = CDCV1;
    }

    PARevision(int id)
    {
      _id = id;
    }

    public int getId() { return _id; }
  }

  /**
   * validateNew picks the value. send writes its id plus one, or zero when it is absent.
   */
  public enum Complexity
  {
    LOW(0,"Low"),
    MODERATE(1,"Moderate");

    private int    _id;
    private String _desc;

    Complexity(int id,String desc)
    {
      _id   = id;
      _desc = desc;
    }

    public int    getId()    { return _id;   }
    public String toString() { return _desc; }
  }

  /**
   * validateNew accepts only exact entries of this array and stores the entry itself.
   */
  public static String[] REVIEWERS = {"Reviewer A", "Reviewer B", "Reviewer C", "Reviewer D", "Reviewer E",
      "Reviewer F", "Reviewer G", "Reviewer H", "Reviewer I", "Reviewer J", "Reviewer K", "Reviewer L",
      "Reviewer M", "Reviewer N", "Reviewer O", "Reviewer P", "Reviewer Q", "Reviewer R", "Reviewer S",
      "Reviewer T", "Reviewer U", "Reviewer V", "Reviewer W", "Reviewer X", "Reviewer Y",
      "Appeals Committee", "Consultant", "Unknown"};
}
