/*
 * Holds one patient residence record: address, county, state and zip of residence, county of
 * commitment, lookup codes for residence type, placement, incarceration, living situation and
 * legal status, custody and foster flags, and the contact details of each custody worker. A record
 * loaded with an id starts in sync, while one built without an id gets id 0, today's effective
 * date and a pending sync flag. The validate method checks required fields and zip format, and
 * validateForPA then applies the cross-field rules. Send writes a pending record to the
 * Milan_AddResidence call through HTTPComm and takes the returned code as the new id. The nested
 * CustodyInfo and FosterInfo classes keep their flags in VBitSets that are written inline in the
 * same stream.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.data.VBitSet;
import dvns.data.Validator;
import dvns.milan.data.lookups.CurrentResidence;
import dvns.milan.data.lookups.IncarcerationStatus;
import dvns.milan.data.lookups.LegalStatus;
import dvns.milan.data.lookups.LivingSituation;
import dvns.milan.data.lookups.Placement;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.ObjUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import org.joda.time.LocalDate;

/**
 * Identity for the Id interface comes from _id, but equality is by content, and hashCode uses only
 * the address, which equals also requires to match.
 */
public class Residence implements Id,Serializable {

  //fields
  private int _id;

  /**
   * Only this address's id goes over the wire, with 0 sent for null, and it is the sole input to
   * hashCode.
   */
  private Address _address;

  private County _countyOfResidence;

  private State _stateOfResidence;

  private String _zipOfResidence;

  private County _countyOfCommitment;

  private CustodyInfo _custodyFlags;

  private FosterInfo _fosterFlags;

  private CurrentResidence _currRes;

  private Placement _placement;

  private IncarcerationStatus _incarcStatus;

  private LivingSituation _livingSituation;

  private LegalStatus _legalStatus;

  private boolean _chronHomeless;

  /**
   * 0 means no group home level, and validateForPA allows a value above 0 only when the placement
   * id is 5. It is sent with writeByte, so only its low eight bits reach the server.
   */
  private int _groupHomeLevel;

  private boolean _ICFMR;

  private String _dhsWorker;

  private String _dhsWorkerPh;

  private String _dhsWorkerAddr;

  private String _ojaWorker;

  private String _ojaWorkerPh;

  private String _ojaWorkerAddr;

  private String _ihWorker;

  private String _ihWorkerPh;

  private String _ihWorkerAddr;

  private String _docWorker;

  private String _docWorkerPh;

  private String _docWorkerAddr;

  /**
   * When the multiple-foster flag is set, validateForPA requires more than 1, and otherwise it
   * allows no value above 0. Like the group home level, it is sent as a single byte.
   */
  private int _fosterPlacements;

  private LocalDate _ICFMRAdmitDate;

  private LocalDate _fosterAdmitDate;

  /**
   * Set to today by the constructor for new records. It is neither sent nor compared in equals.
   */
  private LocalDate _effective;

  private boolean _systemsOfCare;

  /**
   * True only for records built by the id-less constructor, and it stays true until send
   * completes. Send does nothing while it is false.
   */
  private boolean _needsSync = false;

  /**
   * Builds a record that already has a server id, so _needsSync is forced to false and send skips
   * it.
   */
  public Residence(int id,Address address,County countyOfResidence,State stateOfResidence,String zipOfResidence,LegalStatus legalStatus,County countyOfCommitment,
      CustodyInfo custodyInfo,FosterInfo fosterInfo,CurrentResidence currRes,Placement placement,IncarcerationStatus incarcStatus,LivingSituation livingSituation,
      boolean chronHomeless,int groupHomeLevel,boolean icfmr,LocalDate icfmrAdmitDate,String dhsWorker,String dhsWorkerPh,String dhsWorkerAddr,String ojaWorker,
      String ojaWorkerPh,String ojaWorkerAddr,String ihWorker,String ihWorkerPh,String ihWorkerAddr,String docWorker,String docWorkerPh,String docWorkerAddr,
      LocalDate fosterAdmitDate,int fosterPlacements,boolean systemsOfCare,LocalDate effective) {

    _id = id;
    _address = address;
    _countyOfResidence = countyOfResidence;
    _stateOfResidence = stateOfResidence;
    _zipOfResidence = zipOfResidence;
    _countyOfCommitment = countyOfCommitment;
    _custodyFlags = custodyInfo;
    _fosterFlags = fosterInfo;
    _currRes = currRes;
    _placement = placement;
    _incarcStatus = incarcStatus;
    _livingSituation = livingSituation;
    _chronHomeless = chronHomeless;
    _groupHomeLevel = groupHomeLevel;
    _ICFMR = icfmr;
    _legalStatus = legalStatus;
    _ICFMRAdmitDate = icfmrAdmitDate;
    _dhsWorker = dhsWorker;
    _dhsWorkerPh = dhsWorkerPh;
    _dhsWorkerAddr = dhsWorkerAddr;
    _ojaWorker = ojaWorker;
    _ojaWorkerPh = ojaWorkerPh;
    _ojaWorkerAddr = ojaWorkerAddr;
    _ihWorker = ihWorker;
    _ihWorkerPh = ihWorkerPh;
    _ihWorkerAddr = ihWorkerAddr;
    _docWorker = docWorker;
    _docWorkerPh = docWorkerPh;
    _docWorkerAddr = docWorkerAddr;
    _fosterAdmitDate = fosterAdmitDate;
    _fosterPlacements = fosterPlacements;
    _effective = effective;
    _systemsOfCare = systemsOfCare;
    _needsSync = false;
  }

  /**
   * Builds a new record with id 0 and an effective date of today (new LocalDate()), and marks it
   * pending so that send will transmit it.
   */
  public Residence(Address address,County countyOfResidence,State stateOfResidence,String zipOfResidence,LegalStatus legalStatus,County countyOfCommitment,
      CustodyInfo custodyInfo,FosterInfo fosterInfo,CurrentResidence currRes,Placement placement,IncarcerationStatus incarcStatus,LivingSituation livingSituation,
      boolean chronHomeless,int groupHomeLevel,boolean icfmr,LocalDate icfmrAdmitDate,String dhsWorker,String dhsWorkerPh,String dhsWorkerAddr,String ojaWorker,
      String ojaWorkerPh,String ojaWorkerAddr,String ihWorker,String ihWorkerPh,String ihWorkerAddr,String docWorker,String docWorkerPh,String docWorkerAddr,
      LocalDate fosterAdmitDate,int fosterPlacements,boolean systemsOfCare) {
    this(0,address,countyOfResidence,stateOfResidence,zipOfResidence,legalStatus,countyOfCommitment,custodyInfo,fosterInfo,currRes,placement,incarcStatus,
        livingSituation,chronHomeless,groupHomeLevel,icfmr,icfmrAdmitDate,dhsWorker,dhsWorkerPh,dhsWorkerAddr,ojaWorker,ojaWorkerPh,ojaWorkerAddr,ihWorker,
        ihWorkerPh,ihWorkerAddr,docWorker,docWorkerPh,docWorkerAddr,fosterAdmitDate,fosterPlacements,systemsOfCare,new LocalDate());
    // This must follow the this(...) call, because the delegated constructor clears the flag.
    _needsSync = true;
  }

  @Override
  public int getId() {
    return _id;
  }

  public Address getAddress() {
    return _address;
  }

  public County getCountyOfResidence() {
    return _countyOfResidence;
  }

  public State getStateOfResidence() {
    return _stateOfResidence;
  }

  public String getZipOfResidence() {
    return _zipOfResidence;
  }

  public County getCountyOfCommitment() {
    return _countyOfCommitment;
  }

  public CustodyInfo getCustodyInfo() {
    return _custodyFlags;
  }

  public FosterInfo getFosterInfo() {
    return _fosterFlags;
  }

  public CurrentResidence getCurrentResidence() {
    return _currRes;
  }

  public Placement getRestrictivePlacement() {
    return _placement;
  }

  public LegalStatus getLegalStatus() {
    return _legalStatus;
  }

  public IncarcerationStatus getIncarcerationStatus() {
    return _incarcStatus;
  }

  public LivingSituation getLivingSituation() {
    return _livingSituation;
  }

  public boolean isChronicHomlessness() {
    return _chronHomeless;
  }

  public int getGroupHomeLevel() {
    return _groupHomeLevel;
  }

  public boolean isICFMR() {
    return _ICFMR;
  }

  public boolean isSystemsOfCare() {
    return _systemsOfCare;
  }

  public LocalDate getICFMRAdmitDate() {
    return _ICFMRAdmitDate;
  }

  public String getDHSWorker() {
    return _dhsWorker;
  }

  public String getDHSWorkerPh() {
    return _dhsWorkerPh;
  }

  public String getDHSWorkerAddr() {
    return _dhsWorkerAddr;
  }
  public String getDOCWorker() {
    return _docWorker;
  }

  public String getDOCWorkerPh() {
    return _docWorkerPh;
  }

  public String getDOCWorkerAddr() {
    return _docWorkerAddr;
  }
  public String getOJAWorker() {
    return _ojaWorker;
  }

  public String getOJAWorkerPh() {
    return _ojaWorkerPh;
  }

  public String getOJAWorkerAddr() {
    return _ojaWorkerAddr;
  }
  public String getIHWorker() {
    return _ihWorker;
  }

  public String getIHWorkerPh() {
    return _ihWorkerPh;
  }

  public String getIHWorkerAddr() {
    return _ihWorkerAddr;
  }

  public LocalDate getFosterAdmitDate() {
    return _fosterAdmitDate;
  }

  public int getFosterPlacements() {
    return _fosterPlacements;
  }

  public LocalDate getEffective() {
    return _effective;
  }

  /**
   * Returns null on success, or the message for the first rule broken, so the order of the checks
   * decides which error the user sees. It dereferences _currRes, _livingSituation, _placement,
   * _custodyFlags, _fosterFlags and _zipOfResidence without null checks, so validate must have
   * passed first, and the two flag holders must be non-null. A chart value of NONE or OPTIONAL
   * skips every rule.
   */
  public Object validateForPA(Patient.FullChart chart) {

    if (chart == Patient.FullChart.NONE || chart == Patient.FullChart.OPTIONAL)
      return null;

    // The county of commitment is required before the legal status is checked, even for the
    // statuses that need it to be none.
    if (_countyOfCommitment == null)
      return "Must select County of Commitment.";

    if (_legalStatus == null)
      return "Invalid Legal Status.";
    // legal statuses 1 and 9 take no county of commitment; all others need a
    // county that is valid for residence

    if (_legalStatus.getId() != 1
        && _legalStatus.getId() != 9)
    {
      // make sure county of commitment is valid for residence
      if (!_countyOfCommitment.validResidence()) {
        return _countyOfCommitment.toString() + " is not valid for County of " + "Commitment.";
      }

    }
    else {
      // For legal status 1 or 9, a county id of 0 or 1 passes. For example, id 2 fails here even
      // if that county is valid for residence.
      if (_countyOfCommitment.getId() > 1)
        return "County of Commitment must be None for that Legal Status.";
    }

    // residence...
    if (_currRes.getId() == 10) {
      // The comparison is an exact string match. Residence type 10 needs exactly "99999", and any
      // other type is rejected only for that exact string, so "99999-0000" passes the else branch.
      if (!_zipOfResidence.equals("99999"))
        return "Homeless-Streets requires zip code 99999.";
    }
    else if (_zipOfResidence.equals("99999"))
      return "Zip code 99999 only valid for Homeless-Streets.";

    // Incarceration status 1 needs residence type 8, and status 1 or 3 needs living situation 1.
    // Residence type 8 also needs living situation 1, whatever the incarceration status.
    if (_incarcStatus == null)
      return "Invalid incarceration status.";
    // living situation/restrictive placement/residence...
    if (_incarcStatus.getId() == 1
        && _currRes.getId() != 8)
      return "'In prison' status requires Residence 'Institutional Setting'.";

    if ((_incarcStatus.getId() == 1
        || _incarcStatus.getId() == 3)
        && _livingSituation.getId() != 1)
      return "Living Situation must be 'Alone' if customer is in " + _incarcStatus.toString()
          + ".";

    if (_currRes.getId() == 8) {
      if (_livingSituation.getId() != 1)
        return "Institutional Setting requires Living Situation of 'Alone'.";
    }

    // child placement...
    // group home
    if (_placement.getId() == 5) {
      // The group home level must be non-zero exactly when the placement id is 5. For example,
      // placement 3 with level 2 fails.
      if (_groupHomeLevel == 0)
        return "Please indicate Group Home Level.";
    }
    else if (_groupHomeLevel > 0)
      return "Group Home level not applicable unless Child Placement is 'Group Home'.";
    // icf/mr
    if (_ICFMR) {
      // The ICF/MR flag and its admit date go together: the flag needs a date, and a date with no
      // flag is an error.
      if (_ICFMRAdmitDate == null)
        return "Please indicate ICF/MR admittance date.";
    }
    else if (_ICFMRAdmitDate != null)
      return "ICF/MR admittance date not applicable unless ICF/MR is selected.";

    // custody...
    // dhs
    Object err;
    // Each of the four custody flags is checked on its own, so several can be set at once. A set
    // flag requires worker name, phone and address through Validator.require, with limits of 40,
    // 20 and 40, and a non-null result is returned as the error. A clear flag requires all three
    // fields to be null or empty.
    if (_custodyFlags.isDHS()) {
      if ((err = Validator.require(_dhsWorker,"DHS Worker",40)) != null)
        return err;
      if ((err = Validator.require(_dhsWorkerPh,"DHS Worker phone",20)) != null)
        return err;
      if ((err = Validator.require(_dhsWorkerAddr,"DHS Worker address",40)) != null)
        return err;
    }
    else {
      if (_dhsWorker != null && _dhsWorker.length() != 0)
        return "DHS Worker not applicable unless DHS custody is selected.";
      if (_dhsWorkerPh != null && _dhsWorkerPh.length() != 0)
        return "DHS Worker Phone not applicable unless DHS custody is selected.";
      if (_dhsWorkerAddr != null && _dhsWorkerAddr.length() != 0)
        return "DHS Worker Address not applicable unless DHS custody is selected.";
    }
    // oja
    if (_custodyFlags.isOJA()) {
      if ((err = Validator.require(_ojaWorker,"OJA Worker",40)) != null)
        return err;
      if ((err = Validator.require(_ojaWorkerPh,"OJA Worker phone",20)) != null)
        return err;
      if ((err = Validator.require(_ojaWorkerAddr,"OJA Worker address",40)) != null)
        return err;
    }
    else {
      if (_ojaWorker != null && _ojaWorker.length() != 0)
        return "OJA Worker not applicable unless OJA custody is selected.";
      if (_ojaWorkerPh != null && _ojaWorkerPh.length() != 0)
        return "OJA Worker Phone not applicable unless OJA custody is selected.";
      if (_ojaWorkerAddr != null && _ojaWorkerAddr.length() != 0)
        return "OJA Worker Address not applicable unless OJA custody is selected.";
    }
    // ih
    if (_custodyFlags.isIH()) {
      if ((err = Validator.require(_ihWorker,"IH Worker",40)) != null)
        return err;
      if ((err = Validator.require(_ihWorkerPh,"IH Worker phone",20)) != null)
        return err;
      if ((err = Validator.require(_ihWorkerAddr,"IH Worker address",40)) != null)
        return err;
    }
    else {
      if (_ihWorker != null && _ihWorker.length() != 0)
        return "IH Worker not applicable unless IH custody is selected.";
      if (_ihWorkerPh != null && _ihWorkerPh.length() != 0)
        return "IH Worker Phone not applicable unless IH custody is selected.";
      if (_ihWorkerAddr != null && _ihWorkerAddr.length() != 0)
        return "IH Worker Address not applicable unless IH custody is selected.";
    }
    // doc
    if (_custodyFlags.isDOC()) {
      if ((err = Validator.require(_docWorker,"doc Worker",40)) != null)
        return err;
      if ((err = Validator.require(_docWorkerPh,"DOC Worker phone",20)) != null)
        return err;
      if ((err = Validator.require(_docWorkerAddr,"DOC Worker address",40)) != null)
        return err;
    }
    else {
      if (_docWorker != null && _docWorker.length() != 0)
        return "DOC Worker not applicable unless DOC custody is selected.";
      if (_docWorkerPh != null && _docWorkerPh.length() != 0)
        return "DOC Worker Phone not applicable unless DOC custody is selected.";
      if (_docWorkerAddr != null && _docWorkerAddr.length() != 0)
        return "DOC Worker Address not applicable unless DOC custody is selected.";
    }

    // foster care...
    // care date
    if (_placement.getId() == 4) {
      // Placement id 4 needs an admit date. With multiple placements flagged, the count must be at
      // least 2, so a count of 1 fails; without the flag, a count above 0 fails. The therapeutic
      // flag is allowed either way here.
      if (_fosterAdmitDate == null)
        return "Please indicate foster care placement date.";
      // care type
      if (_fosterFlags.isMultiFoster()) {
        if (_fosterPlacements <= 1)
          return "Please indicate the number of foster care placements.";
      }
      else if (_fosterPlacements > 0)
        return "Number of foster care placements not applicable unless multiple placements " +
            "is selected.";
    }
    else {
      // Outside placement 4, the admit date, the therapeutic flag, the multiple flag and any count
      // above 0 are each rejected, checked in that order.
      if (_fosterAdmitDate != null)
        return "Foster care placement date not applicable unless foster care is selected.";
      if (_fosterFlags.isTFC())
        return "Theraputic foster care not applicable unless foster care is selected.";
      // care type
      if (_fosterFlags.isMultiFoster())
        return "Multiple Foster placements not applicable unless foster care is selected.";
      if (_fosterPlacements > 0)
        return "Number of foster placements not applicable unless foster care is selected.";
    }

    return null;
  }

  /**
   * Returns null when valid or when skip is true, and otherwise the first error message. The skip
   * value is also passed on to the address's own validate. The address and the lookup null checks
   * come first, because validateForPA relies on them.
   */
  public Object validate(boolean skip) {
    if (skip)
      return null;
    if (_address == null)
      return "Primary address must not be empty.";
    Object err = _address.validate(skip);
    if (err != null)
      return err;
    else if (_livingSituation == null)
      return "Invalid living situation.";
    else if (_currRes == null)
      return "Invalid Residence Type.";
    else if (_incarcStatus == null)
      return "Must select Incarcerated.";
    else if (_placement == null)
      return "Must select Child Placement.";

    if (_countyOfResidence == null)
      return "County of Residence required.";
    // make sure county is valid for residence
    if (!_countyOfResidence.validResidence())
      return _countyOfResidence.toString() + " is not valid for County of " + "Residence.";

    if (_stateOfResidence == null)
      return "State of Residence required.";
    // make sure state is valid for residence
    if (!_stateOfResidence.validResidence())
      return _stateOfResidence.toString() + " is not valid for State of " + "Residence.";

    if (_zipOfResidence == null)
      return "Must provide valid zip code.";
    // make sure zip has five or nine digits
    else {
      // Non-digits are stripped before counting, so "73101-1234" becomes "731011234" (9 digits)
      // and passes, while "7310" fails. validateForPA still compares the raw, unstripped string
      // with "99999".
      String zip = _zipOfResidence.replaceAll("\\D","");
      if (zip.length() != 5 && zip.length() != 9)
        return "Zip code must contain either five or nine digits.";
    }

    return null;
  }

  /**
   * Returns false without any I/O when nothing is pending. Otherwise it writes every field in a
   * fixed order that the server must read in the same sequence, so adding or reordering a write
   * changes the protocol. The pending flag is cleared only after the reply header is read, so an
   * exception on the way leaves the record pending for another attempt.
   */
  public boolean send(int patientId,HTTPComm comm) throws Exception {
    if (!_needsSync)
      return false;
    Transaction.log("Milan_AddResidence",1,"Send");
    DataOutput out = comm.getOutput("Milan_AddResidence",1);
    out.writeInt(patientId);
    // Every null lookup or address is sent as 0 rather than omitted, which keeps the field
    // positions fixed.
    out.writeInt(_address == null ? 0 : _address.getId());
    out.writeInt(_countyOfCommitment == null ? 0 : _countyOfCommitment.getId());
    out.writeUTF(DateUtils.formatSQLDate(_ICFMRAdmitDate));
    out.writeUTF(DateUtils.formatSQLDate(_fosterAdmitDate));
    out.writeInt(_countyOfResidence == null ? 0 : _countyOfResidence.getId());
    out.writeInt(_stateOfResidence == null ? 0 : _stateOfResidence.getId());
    out.writeInt(_currRes == null ? 0 : _currRes.getId());
    out.writeInt(_placement == null ? 0 : _placement.getId());
    out.writeInt(_incarcStatus == null ? 0 : _incarcStatus.getId());
    out.writeInt(_livingSituation == null ? 0 : _livingSituation.getId());
    out.writeInt(_legalStatus == null ? 0 : _legalStatus.getId());
    // Both flag holders are dereferenced here without a check, so a record with null custody or
    // foster info throws before the rest is written.
    _custodyFlags.send(out);
    _fosterFlags.send(out);
    // Booleans are encoded as byte 1 for true and 2 for false, not 0 and 1.
    out.writeByte(_chronHomeless ? 1 : 2);
    out.writeByte(_groupHomeLevel);
    out.writeByte(_ICFMR ? 1 : 2);
    out.writeByte(_fosterPlacements);
    out.writeByte(_systemsOfCare ? 1 : 2);
    // writeUTF throws NullPointerException on null. The zip must be non-null before sending. A
    // null worker string, which the validation above allows when there is no custody, goes out
    // as an empty string.
    out.writeUTF(_zipOfResidence);
    out.writeUTF(_dhsWorker == null ? "" : _dhsWorker);
    out.writeUTF(_dhsWorkerPh == null ? "" : _dhsWorkerPh);
    out.writeUTF(_dhsWorkerAddr == null ? "" : _dhsWorkerAddr);
    out.writeUTF(_ojaWorker == null ? "" : _ojaWorker);
    out.writeUTF(_ojaWorkerPh == null ? "" : _ojaWorkerPh);
    out.writeUTF(_ojaWorkerAddr == null ? "" : _ojaWorkerAddr);
    out.writeUTF(_ihWorker == null ? "" : _ihWorker);
    out.writeUTF(_ihWorkerPh == null ? "" : _ihWorkerPh);
    out.writeUTF(_ihWorkerAddr == null ? "" : _ihWorkerAddr);
    out.writeUTF(_docWorker == null ? "" : _docWorker);
    out.writeUTF(_docWorkerPh == null ? "" : _docWorkerPh);
    out.writeUTF(_docWorkerAddr == null ? "" : _docWorkerAddr);
    // The detail code in the reply header becomes this record's id, replacing the 0 given by the
    // new-record constructor.
    _id = Transaction.processReturnHeader(comm.getInput(),1).detailCode;
    _needsSync = false;
    return true;
  }

  @Override
  public int hashCode() {
    // Based on the address alone, which equals also compares, so equal records always get equal
    // hash codes.
    return _address == null ? 0 : _address.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this)
      return true;
    else if (obj == null || !(obj instanceof Residence))
      return false;

    Residence other = (Residence) obj;
    // Compares every content field but not _id, _effective or _needsSync, so a freshly built
    // record equals a loaded one with the same data. Primitive fields are autoboxed for
    // ObjUtils.equals.
    return ObjUtils.equals(_address,other._address)
        && ObjUtils.equals(_countyOfCommitment,other._countyOfCommitment)
        && ObjUtils.equals(_ICFMRAdmitDate,other._ICFMRAdmitDate)
        && ObjUtils.equals(_fosterAdmitDate,other._fosterAdmitDate)
        && ObjUtils.equals(_countyOfResidence,other._countyOfResidence)
        && ObjUtils.equals(_stateOfResidence,other._stateOfResidence)

        && ObjUtils.equals(_custodyFlags,other._custodyFlags)
        && ObjUtils.equals(_legalStatus,other._legalStatus)
        && ObjUtils.equals(_custodyFlags,other._custodyFlags)
        && ObjUtils.equals(_custodyFlags,other._custodyFlags)
        && ObjUtils.equals(_custodyFlags,other._custodyFlags)
        && ObjUtils.equals(_custodyFlags,other._custodyFlags)
        && ObjUtils.equals(_fosterFlags,other._fosterFlags)
        && ObjUtils.equals(_currRes,other._currRes)
        && ObjUtils.equals(_placement,other._placement)
        && ObjUtils.equals(_incarcStatus,other._incarcStatus)
        && ObjUtils.equals(_livingSituation,other._livingSituation)

        && ObjUtils.equals(_chronHomeless,other._chronHomeless)
        && ObjUtils.equals(_groupHomeLevel,other._groupHomeLevel)
        && ObjUtils.equals(_ICFMR,other._ICFMR)
        && ObjUtils.equals(_fosterPlacements,other._fosterPlacements)
        && ObjUtils.equals(_systemsOfCare,other._systemsOfCare)
        && ObjUtils.equals(_zipOfResidence,other._zipOfResidence)

        && ObjUtils.equals(_dhsWorker,other._dhsWorker)
        && ObjUtils.equals(_dhsWorkerPh,other._dhsWorkerPh)
        && ObjUtils.equals(_dhsWorkerAddr,other._dhsWorkerAddr)
        && ObjUtils.equals(_ojaWorker,other._ojaWorker)
        && ObjUtils.equals(_ojaWorkerPh,other._ojaWorkerPh)
        && ObjUtils.equals(_ojaWorkerAddr,other._ojaWorkerAddr)
        && ObjUtils.equals(_ihWorker,other._ihWorker)
        && ObjUtils.equals(_ihWorkerPh,other._ihWorkerPh)
        && ObjUtils.equals(_ihWorkerAddr,other._ihWorkerAddr)
        && ObjUtils.equals(_docWorker,other._docWorker)
        && ObjUtils.equals(_docWorkerPh,other._docWorkerPh)
        && ObjUtils.equals(_docWorkerAddr,other._docWorkerAddr);

  }

  /**
   * Four custody flags kept in a VBitSet of width 4. The bit indices below fix the flag order
   * inside the stream that Residence.send writes.
   */
  public static class CustodyInfo implements Serializable {
    private VBitSet _bits;

    /**
     * These bit positions are part of the wire format, and the DataInput constructor reads bits in
     * the same positions.
     */
    private static final byte DHS = 0,OJA = 1,IH = 2,DOC = 3;

    public CustodyInfo() {
      _bits = new VBitSet(0,4);
    }

    /**
     * Builds a new VBitSet from the other instance's bits instead of sharing the reference.
     */
    public CustodyInfo(CustodyInfo other) {
      _bits = new VBitSet(other._bits);
    }

    /**
     * Reads 4 bits from the stream, and is the read-side counterpart of send.
     */
    public CustodyInfo(DataInput in) throws IOException {
      _bits = new VBitSet(in,4);
    }

    public void send(DataOutput out) throws IOException {
      _bits.send(out);
    }

    public boolean isDHS() {
      return _bits.get(DHS);
    }

    public boolean isOJA() {
      return _bits.get(OJA);
    }

    public boolean isIH() {
      return _bits.get(IH);
    }

    public boolean isDOC() {
      return _bits.get(DOC);
    }

    public void setDHS(boolean tf) {
      _bits.set(DHS,tf);
    }

    public void setOJA(boolean tf) {
      _bits.set(OJA,tf);
    }

    public void setIH(boolean tf) {
      _bits.set(IH,tf);
    }

    public void setDOC(boolean tf) {
      _bits.set(DOC,tf);
    }

    @Override
    public int hashCode() {
      return _bits.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == this)
        return true;
      else if (obj == null || !(obj instanceof CustodyInfo))
        return false;
      return _bits.equals(((CustodyInfo) obj)._bits);
    }
  }

  /**
   * Two foster flags, therapeutic and multiple placements, kept in a VBitSet of width 2. They are
   * written inline by Residence.send right after the custody flags.
   */
  public static class FosterInfo implements Serializable {
    private VBitSet _bits;

    /**
     * These bit positions are shared by get, set, send and the DataInput constructor.
     */
    private static final byte TFC = 0,MULTI = 1;

    public FosterInfo() {
      _bits = new VBitSet(0,2);
    }

    public FosterInfo(FosterInfo other) {
      _bits = new VBitSet(other._bits);
    }

    /**
     * Reads 2 bits, which must match the width written by send.
     */
    public FosterInfo(DataInput in) throws IOException {
      _bits = new VBitSet(in,2);
    }

    public void send(DataOutput out) throws IOException {
      _bits.send(out);
    }

    public boolean isTFC() {
      return _bits.get(TFC);
    }

    public boolean isMultiFoster() {
      return _bits.get(MULTI);
    }

    public void setTFC(boolean tf) {
      _bits.set(TFC,tf);
    }

    public void setMultiFoster(boolean tf) {
      _bits.set(MULTI,tf);
    }

    @Override
    public int hashCode() {
      return _bits.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == this)
        return true;
      else if (obj == null || !(obj instanceof FosterInfo))
        return false;
      // Two instances are equal exactly when their bit sets are equal, which also keeps hashCode
      // consistent.
      return _bits.equals(((FosterInfo) obj)._bits);
    }
  }

}
