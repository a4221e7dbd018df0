/*
 * Holds everything a signed-in user works with during a run: the constructor reads the user's
 * session record from the server, then loads every lookup, link, payor, patient and code list over
 * the same HTTPComm in a fixed order and keeps each in a field. Most other methods are in-memory
 * queries that join ACL link rows (two item ids plus an effective/expires range) with the entity
 * lists to answer what is visible or valid on a given date. Payor, code and PA-number resolution
 * combine the highest-numbered patient and facility payor sets with code-payor rate sets and with
 * charts cached in this session. Charts load lazily and only while online. setOffline caches the
 * user's dictionary words first, so the spell checker can still be built offline.
 */
package dvns.milan.data;

import static dvns.util.DateUtils.between;
import static dvns.util.DateUtils.betweenClosed;

import com.swabunga.spell.engine.SpellDictionary;
import com.swabunga.spell.engine.SpellDictionaryHashMap;
import com.swabunga.spell.swing.JTextComponentSpellChecker;

import dvns.data.CustomTimeZone;
import dvns.gui.IncrementingProgressMonitor;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.milan.data.Payor.BillType;
import dvns.milan.data.User.Access;
import dvns.milan.data.lookups.CurrentResidence;
import dvns.milan.data.lookups.Disability;
import dvns.milan.data.lookups.DrugFreq;
import dvns.milan.data.lookups.DrugMethod;
import dvns.milan.data.lookups.DrugUsed;
import dvns.milan.data.lookups.EmploymentStatus;
import dvns.milan.data.lookups.EmploymentType;
import dvns.milan.data.lookups.IncarcerationStatus;
import dvns.milan.data.lookups.LegalStatus;
import dvns.milan.data.lookups.LevelOfCare;
import dvns.milan.data.lookups.LivingSituation;
import dvns.milan.data.lookups.MaritalStatus;
import dvns.milan.data.lookups.MilitaryStatus;
import dvns.milan.data.lookups.Placement;
import dvns.milan.data.lookups.PreferredLanguages;
import dvns.milan.data.lookups.PresentingProblem;
import dvns.milan.data.lookups.ReferralType;
import dvns.milan.data.lookups.Relation;
import dvns.milan.data.lookups.ScreenResult;
import dvns.milan.data.lookups.ScreenType;
import dvns.milan.data.lookups.ServiceFocus;
import dvns.milan.data.lookups.TransactionType;
import dvns.milan.io.ACLTransaction;
import dvns.milan.io.ClientsTransaction;
import dvns.milan.io.CodePayorsTransaction;
import dvns.milan.io.DiagCodeTransaction;
import dvns.milan.io.DictionaryTransaction;
import dvns.milan.io.DurationSetsTransaction;
import dvns.milan.io.FacilitiesTransaction;
import dvns.milan.io.FacilityPayorSetTransaction;
import dvns.milan.io.LookupTransaction;
import dvns.milan.io.MilanIO;
import dvns.milan.io.PAPatientTransaction;
import dvns.milan.io.PatientPayorSetTransaction;
import dvns.milan.io.PatientsTransaction;
import dvns.milan.io.ScanningCategoriesTransaction;
import dvns.milan.io.ServicePatientTransaction;
import dvns.milan.io.ServiceTransaction;
import dvns.milan.io.TherapistPayorSetTransaction;
import dvns.milan.io.TherapistsTransaction;
import dvns.milan.io.UsersTransaction;
import dvns.milan.reports.PrintService.PayorItem;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;
import dvns.util.ValidationException;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.DataInput;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

/**
 * Serializable, so a whole session can be written out; fields marked transient (the scanning
 * categories and the main spell dictionary) are not written and come back null after
 * deserialization, which is why getSpellChecker reloads the dictionary whenever it finds it null.
 */
public class Session
   implements Serializable
{
   // Constants
   public enum Database
   {
      /**
       * The constructor decodes this enum from the server with values()[n], so it is matched by
       * declaration position, not by _id; the declared order must keep PRODUCTION, TRAINING and
       * DEVELOPMENT at positions 0, 1 and 2.
       */
      PRODUCTION(0, "Production"),
      TRAINING(1, "Training"),
      DEVELOPMENT(2, "Development");
      private int _id;
      private String _desc;
      Database(int id, String desc) {_id = id; _desc = desc;}
      public int getId() {return _id;}
      @Override public String toString() { return _desc; }
   }

   /**
    * hasPerm compares getId() with itemA of the permission link rows, so each constant's number
    * must equal the server's permission id; declaration order and the description text play no
    * part in that check.
    */
   public enum Perm
   {
      ADMIN(1,"ADMIN"),
      ADMINNERF(2,"ADMINNERF"),
      CLERK(3,"CLERK"),
      RETROGOAL(4,"RETROGOAL"),
      CHARTEDIT(5,"CHARTEDIT"),
      CHARTNOTEVIEW(6,"CHARTNOTEVIEW"),
      CHARTPAEDIT(7,"CHARTPAEDIT"),
      CHARTPAFINAL(8,"CHARTPAFINAL"),
      CHARTPASUBMIT(9,"CHARTPASUBMIT"),
      CHARTPAVIEW(10,"CHARTPAVIEW"),
      CHARTVIEW(11,"CHARTVIEW"),
      PAYROLL(13,"PAYROLL"),
      NERF(14,"NERF"),
      NOTEAUTO(15,"NOTEAUTO"),
      NOTEEDIT(16,"NOTEEDIT"),
      NOTEMOJOHIGH(17,"NOTEMOJOHIGH"),
      NOTEMOJOLOW(18,"NOTEMOJOLOW"),
      NOTEMOJOWO(19,"NOTEMOJOWO"),
      NOTEFORCE(20, "NOTEFORCE"),
      REPORT(21,"REPORT"),
      REPORTBARCODE(22,"REPORTBARCODE"),
      REPORTMANBILL(23,"REPORTMANBILL"),
      REPORTPA(24,"REPORTPA"),
      REPORTPAYROLL(25,"REPORTPAYROLL"),
      REPORTRA(26,"REPORTRA"),
      REPORTSUMMARY(27,"REPORTSUMMARY"),
      NOTEFAXGEN(28,"NOTEFAXGEN"),
      NOTEFAXPROC(29,"NOTEFAXPROC"),
      FINANCIAL(30,"FINANCIAL"),
      RETROAUTH(31,"RETROAUTH"),
      NOTECLONE(32,"NOTECLONE"),
      NOTEPRINTREJ(33,"NOTEPRINTREJ"),
      EDITPATIENT(34,"EDITPATIENT"),
      EDITPATIENTTHERAPIST(35,"EDITPATIENTTHERAPIST"),
      EDITPATIENTPAYOR(36,"EDITPATIENTPAYOR"),
      EDITPROGRAM(37,"EDITPROGRAM"),
      EDITPATIENTPROGRAM(38,"EDITPATIENTPROGRAM"),
      VIEWCOCKPIT(39,"VIEWCOCKPIT"),
      EDITPATIENTFACILITY(40,"EDITPATIENTFACILITY"),
      CHARTPAPRINT(41,"CHARTPAPRINT"),
      NOTENOBILL(42,"NOTENOBILL"),
      SCANNINGVIEW(43,"SCANNINGVIEW"),
      SCANNINGPRINT(44,"SCANNINGPRINT"),
      SCANNINGEDIT(45,"SCANNINGEDIT"),
      SCANNINGSCAN(46,"SCANNINGSCAN"),
      SCANNINGMOVE(47,"SCANNINGMOVE"),
      EDITSCANCATS(48,"EDITSCANCATS"),
      SCANSVIEWDEL(49,"SCANSVIEWDEL"),
      EXTENTEDIT(50,"EXTENTEDIT"),
      INVOICEPATIENT(51,"INVOICEPATIENT"),
      CHARTPAUNCOMPLETE(52,"CHARTPAUNCOMPLETE"),
      PAYROLLPOST(53,"PAYROLLPOST"),
      PAYROLLUNPOST(54,"PAYROLLUNPOST"),
      GROUPEDIT(55,"GROUPEDIT"),
      LOTLOC(56,"LOTLOC");




      private int _id;
      private String _desc;
      Perm(int id, String desc) {_id = id; _desc = desc;}
      public int getId() {return _id;}
      @Override public String toString() { return _desc; }
   }

   // general
   private int _system;
   /**
    * Set from the JVM's default zone at login; _userCustomTZ below is the entry of _timeZones
    * whose canonical name equals this zone's ID.
    */
   private DateTimeZone _userTimeZone;
   private CustomTimeZone _userCustomTZ;
   private DateTimeZone _serverTimeZone;
   private String _userTZAcronym;
   private String _serverTZAcronym;
   private User _user;
   private boolean _online;
   private boolean _differentZones;
   /**
    * Decoded from the session reply; getDatabase exposes it so callers can tell which server
    * database the login went to.
    */
   private Database _database;

   // codes
   private List<DiagCode> _diagCodes;
   private List<Code> _codes;

   // lookups
   private List<Lookup> _invoices;
   private List<Lookup> _rateSets;
   private List<Lookup> _credentials;
   private List<Lookup> _codeGroups;
   private List<Lookup> _facilityTypes;
   private List<Lookup> _relations;
   private List<Lookup> _feeSchedules;
   private List<Lookup> _roles;
   /**
    * Filled from the "TxMethod" lookup type; getTxMethods and getTxMethod read this list.
    */
   private List<Lookup> _trApproach;
   private List<Lookup> _skillAreas;

   // client
   private List<PatientGroup> _patientGroups;
   private List<ClientCodeGroup> _clientCodeGroups;
   private List<ClientSetting> _clientSettings;

   // payor
   private List<Payscale2> _payscale2s;
   private List<DurationSet> _durationSets;
   private List<CodePayor> _codePayor;
   private List<PatientPayorSet> _patientPayorSet;
   private List<TherapistPayorSet> _therapistPayorSet;
   private List<FacilityPayorSet> _facilityPayorSet;
   private List<Payor> _payors;
   private List<AuthBundle> _authBundles;


   // facility
   private List<Facility> _facilities;
   private List<DrugFreq> _drugFreqs;
   private List<County> _counties;
   private List<State> _states;

   // patients
   private List<Patient> _patients;
   private List<Notice> _notices;
   private List<Notice> _unreadNotices;

   // therapists
   private List<Therapist> _therapists;

   // misc
   private List<ACL> _permissions;
   private List<CurrentResidence> _currentResidences;
   private List<Disability> _disabilities;
   private List<DrugMethod> _drugMethods;
   private List<DrugUsed> _drugsUsed;
   private List<EmploymentStatus> _empStatuses;
   private List<EmploymentType> _empTypes;
   private List<IncarcerationStatus> _incStatuses;
   private List<LegalStatus> _legalStatuses;
   private List<LevelOfCare> _levelsOfCare;
   private List<LivingSituation> _livingSituations;
   private List<MaritalStatus> _maritalStatuses;
   private List<MilitaryStatus> _militaryStatuses;
   private List<Placement> _placements;
   private List<PreferredLanguages> _prefLanguages;
   private List<PresentingProblem> _presentingProbs;
   private List<ReferralType> _referralTypes;
   private List<ScreenResult> _screenResults;
   private List<ScreenType> _screenTypes;
   private List<ServiceFocus> _serviceFoci;
   private List<TransactionType> _transTypes;
   private List<CustomTimeZone> _timeZones;
   private Set<CustomTimeZone> _facZones;

   // links
   private List<ACL> _authBundleLevels;
   /**
    * Code-to-code-group links: itemA is the code id and itemB the code group id, each dated; most
    * code group and payor resolution below walks this list.
    */
   private List<ACL> _codeCodeGroup;
   /**
    * Code-group-to-therapist links: itemA is the code group id and itemB the therapist id.
    */
   private List<ACL> _codeGroupTherapist;
   private List<ACL> _credentialThera;
   /**
    * Facility-to-therapist links: itemA is the facility id and itemB the therapist id.
    */
   private List<ACL> _facilityTherapist;
   /**
    * Facility-to-patient links: itemA is the facility id and itemB the patient id.
    */
   private List<ACL> _facilityPatient;
   /**
    * Facility-to-user links: itemA is the facility id and itemB the user id; hasFacility and the
    * FACILITY access branches read it.
    */
   private List<ACL> _facilityUser;
   private List<ACL> _payorUser;
   private List<ACL> _roleUser;
   /**
    * Therapist-to-user links: itemA is the therapist id and itemB the user id.
    */
   private List<ACL> _therapistUser;

   /**
    * These three maps are keyed by patient id; a patient with no rows has no key, so lookups
    * return null and the getters below treat that as empty.
    */
   private Map<Integer, List<Address>> _patientAddress;
   private Map<Integer, List<PatientProgram>> _patientProgram;
   private Map<Integer, List<PatientTherapist>> _patientTherapist;

   // users
   private List<List<User>> _allUsers;
   private List<User> _users;
   private List<User> _systemUsers;

   // financial
   private List<TxService> _txService;
   private List<Region> _regions;
   private List<Program> _programs;
   private List<PALevel> _paLevels;
   /**
    * Cache of charts already loaded from the server; getChart appends to it and clearChart drops a
    * patient's entries.
    */
   private List<Chart> _patCharts;
   private Map<Lookup, List<CodeField>> _codeFields;
   /**
    * Words the user added to the dictionary; loaded once by getUserWords and appended to while
    * offline by the SD dictionary.
    */
   private List<String> _userWords;
   private List<ProgramType> _programType;
   private List<CodeProgramType> _codeProgramType;

   // scanning
   private transient List<ScanningCategory> _scanningCategories;

   /**
    * Per-id flag that only ever gets set to true; ids never set read as false, and entries are
    * never removed for the life of the session.
    */
   private Map<Integer, Boolean> _rehabWarned = new HashMap<>();
   public void setRehabWarned(int id){ _rehabWarned.put(id, true); }
   /**
    * Map.get returns null for an id that was never set, so the null test turns that into false
    * instead of unboxing null.
    */
   public boolean getRehabWarned(int id)
   {
      if(_rehabWarned.get(id) != null)
         return _rehabWarned.get(id);

      return false;
   }

   // initialized constructor
   public Session(HTTPComm comm, IncrementingProgressMonitor dlg) throws Exception
   {
      // Protocol version passed both to the Milan_GetSession request and to processReturnHeader
      // when the reply is read.
      int version = 1;

      // A session built by this constructor always starts online because every load below goes
      // through the live connection.
      _online = true;

      // Starts empty; charts are only fetched when getChart first asks for a patient.
      _patCharts = new ArrayList<Chart>();

      // The progress monitor is optional; every use of dlg is guarded so a null monitor builds the
      // session silently.
      if(dlg != null)
         dlg.incrementMax(10);

      if(dlg != null)
         dlg.increment("Loading State Information");

      // States are loaded before the session record because the state code inside that record is
      // resolved against this list.
      _states = State.load(comm);

      //** get session info **
      if(dlg != null)
         dlg.incrementMax(10);

      if(dlg != null)
         dlg.increment("Loading Session Information");

      // send request
      Transaction.log("Milan_GetSession", version);
      // The reply fields below are read positionally, so their order and types must match what the
      // server writes for this version.
      comm.getOutput("Milan_GetSession", version);

      // get reply
      DataInput in = comm.getInput();
      // The return header is consumed before any field; the field reads start only after it.
      Transaction.processReturnHeader(in, version);

      // pull apart main session into smaller pieces
      int id = in.readInt();
      int clientID = in.readInt();
      // Role, access, theme and database arrive as ordinals and are decoded with values()[n]; a
      // number past an enum's last constant throws ArrayIndexOutOfBoundsException and the whole
      // login fails.
      User.MainRole mainRole = User.MainRole.values()[in.readInt()];
      Access access = Access.values()[in.readInt()];
      User.Theme theme = User.Theme.values()[in.readInt() + 0];
      // Integer flags: any value above zero counts as true.
      boolean defaultView = (in.readInt() > 0);
      _database = Database.values()[in.readInt()];
      // System user id from the server; isSystem and toString treat any value above zero as a
      // system login.
      _system = in.readInt();


      boolean noticeWarning = (in.readInt() > 0);
      // A zero enabled flag ends the login here with a ValidationException, before the rest of the
      // reply is read and before any list is loaded.
      if(in.readInt() == 0)
         throw new ValidationException("User has been disabled!");
      State state = null;
      String stateCode = in.readUTF();
      // Last matching state wins; a code not found in the list leaves state null and the User is
      // built with it.
      for(State s:_states)
         if(s.getCode().equals(stateCode))
            state = s;

      // Each readUTF takes the next string in sequence, so adding or removing a field on either
      // side shifts every later value.
      String first = in.readUTF();
      String last = in.readUTF();
      String middle = in.readUTF();
      String address1 = in.readUTF();
      String address2 = in.readUTF();
      String city = in.readUTF();
      String zip = in.readUTF();
      String phone = in.readUTF();
      String fax = in.readUTF();
      String email = in.readUTF();
      String title = in.readUTF();
      // Effective and expiry dates of the user record arrive as strings and are parsed by
      // DateUtils.UTF2LocalDate.
      LocalDate effective = DateUtils.UTF2LocalDate(in.readUTF());
      LocalDate expires = DateUtils.UTF2LocalDate(in.readUTF());
      // server time is read but not kept
      DateUtils.UTF2DateTime(in.readUTF(), DateTimeZone.forID("America/Chicago"));
      // determine user time zone (based solely on computer zone)
      _userTimeZone = new DateTime().getZone();

      // The client record is fetched with this still partly built; it has to exist before the User
      // below, which holds it.
      Client client = ClientsTransaction.getClient(clientID, this, comm);

      // The User is assembled from the fields read above plus the client; the empty string fills
      // the argument between city and zip.
      _user = new User(id, state, first, last, middle, address1, address2, city, "", zip, phone,
                       fax, email, title, effective, expires, mainRole, access, theme, defaultView,
                       client, noticeWarning, false);


      //** get lookup info **
      if(dlg != null)
         dlg.increment("Loading lookup information");

      // construct list of types to retrieve
      ArrayList<Lookup.LookupType> types = new ArrayList<>();
      // The server answers with one list per type in request order, so the next() calls below
      // depend on this exact sequence.
      types.add(new Lookup.LookupType("CodeGroup"));
      types.add(new Lookup.LookupType("Invoice"));
      types.add(new Lookup.LookupType("FacilityType"));
      types.add(new Lookup.LookupType("RateSet"));
      types.add(new Lookup.LookupType("Relation"));
      types.add(new Lookup.LookupType("Credential"));
      types.add(new Lookup.LookupType("FeeSchedule"));
      types.add(new Lookup.LookupType("Role"));
      types.add(new Lookup.LookupType("TxMethod"));
      types.add(new Lookup.LookupType("SkillArea"));

      // retrieve data
      Iterator<List<Lookup>> lookupIter = LookupTransaction.get(types, comm).iterator();

      // initialize data members
      _codeGroups = lookupIter.next();
      _invoices = lookupIter.next();
      _facilityTypes = lookupIter.next();
      _rateSets = lookupIter.next();
      _relations = lookupIter.next();
      _credentials = lookupIter.next();
      _feeSchedules = lookupIter.next();
      _roles = lookupIter.next();
      _trApproach = lookupIter.next();
      _skillAreas = lookupIter.next();

      // and send off to relation
      Relation.initialize(_relations);


      //** get links **
      if(dlg != null)
         dlg.increment("Loading link information");

      // construct list of types to retrieve
      ArrayList<ACL.ACLType> types2 = new ArrayList<>();
      // Link types requested in one call; as with the lookups, the reply lists follow this order.
      types2.add(new ACL.ACLType("FacilityUser"));
      types2.add(new ACL.ACLType("FacilityTherapist"));
      types2.add(new ACL.ACLType("FacilityPatient"));
      types2.add(new ACL.ACLType("CodeGroupTherapist"));
      types2.add(new ACL.ACLType("CodeCodeGroup"));
      types2.add(new ACL.ACLType("TherapistUser"));
      types2.add(new ACL.ACLType("CredentialTherapist"));
      types2.add(new ACL.ACLType("Permissions"));
      types2.add(new ACL.ACLType("AuthBundleLevel"));
      types2.add(new ACL.ACLType("RoleUser"));

      // retrieve data
      Iterator<List<ACL>> aclIter = ACLTransaction.get(types2, comm).iterator();

      // initialize data members
      _facilityUser = aclIter.next();
      _facilityTherapist = aclIter.next();
      _facilityPatient = aclIter.next();
      _codeGroupTherapist = aclIter.next();
      _codeCodeGroup = aclIter.next();
      _therapistUser = aclIter.next();
      _credentialThera = aclIter.next();
      _permissions = aclIter.next();
      _authBundleLevels = aclIter.next();
      _roleUser = aclIter.next();




      // get misc data
      if(dlg != null)
         dlg.increment("Loading Counties");

      // *** Send County load request ***
      _counties = County.load(comm);

      if(dlg != null)
         dlg.increment("Loading misc Information");

      // Each lookup type loads itself through its own static load call on the same connection.
      _currentResidences = CurrentResidence.load(comm);
      _disabilities = Disability.load(comm);
      _drugFreqs = DrugFreq.load(comm);
      _drugMethods = DrugMethod.load(comm);
      _drugsUsed = DrugUsed.load(comm);
      _empStatuses = EmploymentStatus.load(comm);
      _empTypes = EmploymentType.load(comm);
      _incStatuses = IncarcerationStatus.load(comm);
      _legalStatuses = LegalStatus.load(comm);
      _levelsOfCare = LevelOfCare.load(comm);
      _livingSituations = LivingSituation.load(comm);
      _maritalStatuses = MaritalStatus.load(comm);
      _militaryStatuses = MilitaryStatus.load(comm);
      _placements = Placement.load(comm);
      _prefLanguages = PreferredLanguages.load(comm);
      _presentingProbs = PresentingProblem.load(comm);
      _referralTypes = ReferralType.load(comm);
      _screenResults = ScreenResult.load(comm);
      _screenTypes = ScreenType.load(comm);
      _serviceFoci = ServiceFocus.load(comm);
      _transTypes = TransactionType.load(comm);
      _txService = TxService.load(comm);

      _programType = ProgramType.load(comm);
      _payors = Payor.load(comm);
      // Loaders that receive this run while fields are still being assigned, so any field they
      // read must already be set above them; moving a load earlier can leave it seeing null.
      _allUsers = UsersTransaction.get(this, comm);
      _users = _allUsers.get(0);
      _systemUsers = _allUsers.get(1);

      _codes = Code.load(comm);
      // Program types are loaded a few calls earlier because these code-to-program-type rows are
      // built against them.
      _codeProgramType = CodeProgramType.load(this, comm);
      _paLevels = PALevel.load(comm);
      _payscale2s = Payscale2.get(this, comm);
      _durationSets = DurationSetsTransaction.get(comm);

      _authBundles = AuthBundle.load(this, comm);
      _codeFields = CodeField.load(this, comm);
      _timeZones = CustomTimeZone.load(comm);
      // Needs _timeZones from the previous call; a JVM zone missing from that list shows an error
      // dialog and leaves _userCustomTZ null.
      _userCustomTZ = getTimeZoneByCanonicalName(_userTimeZone.getID());
      _clientSettings = ClientSetting.load(this, comm);

      // get Program & Region info
      if(dlg != null)
         dlg.increment("Loading Programs, Regions, and Notices");

      // Programs and regions come before facilities, since facilities are loaded with this and may
      // refer to them.
      _programs = Program.load(this, comm);
      _regions = Region.load(comm);
      // A facility can be in a different time zone than the user, round up
      _facilities = FacilitiesTransaction.get(this, comm);
      // Collects the distinct zones in play: each facility's zone plus the user's; for example
      // three facilities split across two zones, with the user in one of them, leave a set of two
      // entries.
      _facZones = new HashSet<>();
      for(Facility fac:_facilities)
         _facZones.add(getTimeZoneById(fac.getTimeZone().getId()));
      _facZones.add(getTimeZoneByCanonicalName(_userTimeZone.getID()));
      // Therapists load after facilities and the link lists they are joined with.
      _therapists = TherapistsTransaction.get(this, comm);
      _notices = Notice.load(this, comm);

      // Unread notices are worked out once here: those with UNREAD status whose
      // effective-to-expires range covers the login moment. setNotices does not rebuild this list.
      _unreadNotices = new ArrayList<>();
      for(Notice n:_notices)
         if(DateUtils.between(new DateTime(), n.getEffective(), n.getExpires()) &&
            n.getStatus() == Notice.Status.UNREAD)
            _unreadNotices.add(n);

      // patient dependant
      if(dlg != null)
         dlg.increment("Loading client-specific service data");

      // Uses the client fetched for the User above.
      _clientCodeGroups = ClientCodeGroup.load(client, this, comm);

      // get various payor dependant data
      if(dlg != null)
         dlg.increment("Loading payor information");

      // Patient, therapist and facility payor sets load after payors, programs and facilities,
      // which they refer to.
      _patientPayorSet = PatientPayorSetTransaction.get(this, comm);
      _therapistPayorSet = TherapistPayorSetTransaction.get(this, comm);
      _facilityPayorSet = FacilityPayorSetTransaction.get(this, comm);
      _codePayor = CodePayorsTransaction.get(this, comm);

      // get patients
      if(dlg != null)
         dlg.increment("Loading patient information");

      // Patients first, then the per-patient maps keyed by patient id.
      _patients = PatientsTransaction.get(this, comm);
      _patientAddress = Address.load(this, comm);
      _patientProgram = PatientProgram.load(this, comm);
      _patientTherapist = PatientTherapist.load(this, comm);
      _patientGroups = PatientGroup.load(this, comm);

      // Get Diagnosis Codes
      if(dlg != null)
         dlg.increment("Loading diagnosis codes");

      // Diagnosis codes are independent of the other lists and load near the end.
      _diagCodes = DiagCodeTransaction.get(comm);

      if(dlg != null)
         dlg.increment("Loading scanning info");

      // Scanning categories are the last load; this field is transient and is not kept when the
      // session is serialized.
      _scanningCategories = ScanningCategoriesTransaction.get(comm);
   }

   // GET...
   public int getSysId() {return _system;}
   public User getUser() {return _user;}
   public DateTimeZone getServerTimeZone() {return _serverTimeZone;}
   public CustomTimeZone getUserCustomTZ() {return _userCustomTZ;}
   public Database getDatabase() {return _database;}
   /**
    * A login counts as a system login whenever the server sent a system id above zero.
    */
   public boolean isSystem() {return _system > 0;}
   public boolean isOnline() {return _online;}
   public boolean isDifferentTimeZone() {return _differentZones;}

   public List<DiagCode> getDiagCodes() {return _diagCodes;}
   public List<Code> getCodes() {return _codes;}

   public List<Lookup> getInvoices() {return _invoices;}
   public List<Lookup> getRateSets() {return _rateSets;}

   public List<Patient> getPatients() {return _patients;}
   public List<Notice> getNotices() {return _notices;}

   public List<Facility> getFacilities() {return _facilities;}
   public List<Therapist> getTherapists() {return _therapists;}
   public List<Lookup> getCredentials() {return _credentials;}
   public List<PatientGroup> getPatientGroups() {return _patientGroups;}
   public List<Payscale2> getPayscale2s() {return _payscale2s;}

   public List<ACL> getFacilityPat() {return _facilityPatient;}
   public List<ACL> getFacilityUser() {return _facilityUser;}
   public List<ACL> getFacilityThera() {return _facilityTherapist;}

   public List<Lookup> getCodeGroups() {return _codeGroups;}
   public List<ACL> getTherapistUser() {return _therapistUser;}
   public List<ACL> getCredentialThera() {return _credentialThera;}

   public List<DurationSet> getDurationSets() {return _durationSets;}

   public List<Lookup> getFacilityTypes() {return _facilityTypes;}
   public List<CodePayor> getCodePayors() {return _codePayor;}
   public List<ACL> getCodeCodeGroup() {return _codeCodeGroup;}
   public List<User> getUsers() {return _users;}
   public List<Region> getRegions() {return _regions;}
   public List<Program> getPrograms() {return _programs;}
   public List<ProgramType> getProgramTypes() {return _programType;}


   public List<TxService> getTxServices() {return _txService;}
   public List<Lookup> getRoles() {return _roles;}
   public List<Payor> getPayors() {return _payors;}
   public List<Lookup> getFeeSchedules() {return _feeSchedules;}
   public List<ACL> getAuthBundleLevels() {return _authBundleLevels;}
   public List<ACL> getRoleUser() {return _roleUser;}
   public List<ACL> getPayorUser() {return _payorUser;}
   public List<ACL> getPermissions() {return _permissions;}
   public List<ACL> getCodeGroupThera() {return _codeGroupTherapist;}
   public List<Lookup> getRelations() {return _relations;}
   public List<PALevel> getPALevels() {return _paLevels;}
   public List<CustomTimeZone> getTimeZones() {return _timeZones;}
   public Set<CustomTimeZone> getFacZones() {return _facZones;}

   public List<ClientCodeGroup> getAllCCGs() {return _clientCodeGroups;}
   public List<ClientSetting> getClientSettings() {return _clientSettings;}

   public List<AuthBundle> getAuthBundles() {return _authBundles;}
   /**
    * Returns bundles for this exact payor instance (compared with ==) whose range covers the date
    * per betweenClosed; bundles with id 1 or 2 are never returned, since only ids above 2 pass.
    */
   public List<AuthBundle> getAuthBundles(Payor payor, LocalDate effective)
   {
      List<AuthBundle> bundles = new ArrayList<>();
      for(AuthBundle b:_authBundles)
         if(b.getId() > 2 && b.getPayor() == payor &&
            betweenClosed(effective, b.getEffective(), b.getExpires()))
            bundles.add(b);
      return bundles;
   }


   public Map<Integer, List<PatientTherapist>> getPatientTherapist() {return _patientTherapist;}
   public Map<Integer, List<Address>> getPatientAddresses() {return _patientAddress;}
   public Map<Integer, List<PatientProgram>> getPatientPrograms() {return _patientProgram;}


   public List<PatientPayorSet> getPatientPayorSets() {return _patientPayorSet;}
   public List<TherapistPayorSet> getTherapistPayorSets() {return _therapistPayorSet;}
   public List<FacilityPayorSet> getFacilityPayorSets() {return _facilityPayorSet;}

   /**
    * Shorthand for the dated version using today's date.
    */
   public List<Therapist> getPatientTherapists(int patientId)
   {return getPatientTherapists(patientId, new LocalDate());}

   public Map<Lookup, List<CodeField>> getAllCodeFields() {return _codeFields;}
   public List<ScanningCategory> getScanningCategories() {return _scanningCategories;}

   /**
    * Returns the live cache list, so anything added through it, as getChart does, becomes part of
    * the cache.
    */
   public List<Chart> getCharts() {return _patCharts; }

   // SET...
   public void setOnline() {_online = true;}
   /**
    * Words are fetched while the connection is still usable, since DictionaryTransaction needs it;
    * only then is the session marked offline, and SD later builds from the cached words.
    */
   public void setOffline(MilanIO io) throws Exception
   {
      getUserWords(io);
      _online = false;
   }

   /**
    * System logins show the system user's name instead of the signed-in user's.
    */
   @Override
   public String toString()
   {
      if(getSysId() > 0)
         return getUser(getSysId()).toString();
      else
         return _user.toString();
   }

   public void setUser(User user){_user = user;}
   public void setCharts(List<Chart> charts){_patCharts = charts;}

   /**
    * Replacing the notice list here leaves _unreadNotices as computed at login.
    */
   public void setPatients(List<Patient> patients){_patients = patients;}
   public void setNotices(List<Notice> notices){_notices = notices;}
   public void setPatientGroups(List<PatientGroup> patientGroups) {_patientGroups = patientGroups;}

   public void setFacilityPat(List<ACL> facilityPatient) {_facilityPatient = facilityPatient;}
   public void setFacilityUser(List<ACL> facilityUser) {_facilityUser = facilityUser;}

   /**
    * Regular users are searched before system users, so an id present in both lists resolves to
    * the regular user; null when neither has it.
    */
   public User getUser(int id)
   {
      for(User user:_users)
         if(user.getId() == id)
            return user;

      for(User user:_systemUsers)
         if(user.getId() == id)
            return user;

      return null;
   }

   /**
    * These single-item getters delegate to IdUtils.find on the matching list.
    */
   public Lookup getRateSet(int id){return IdUtils.find(_rateSets, id);}
   public DurationSet getDurationSet(int id){return IdUtils.find(_durationSets, id);}
   public Program getProgram(int id){return IdUtils.find(_programs, id);}

   /**
    * Returns the code fields of one code group that are in force on the given day per
    * DateUtils.between, skipping null entries; a code group with no map entry gives an empty list.
    * The key lookup relies on Lookup's equals/hashCode matching the keys CodeField.load produced.
    */
   public List<CodeField> getCodeFields(Lookup codeGroup, LocalDate today)
   {
      ArrayList<CodeField> returnList = new ArrayList<>();

      if(_codeFields.get(codeGroup) != null)
         for(CodeField cf:(_codeFields.get(codeGroup)))
            if(cf != null)
               if(DateUtils.between(today, cf.getEffective(), cf.getExpires()))
                  returnList.add(cf);

      return returnList;
   }

   public List<Lookup> getTxMethods(){return _trApproach;}
   public Lookup getTxMethod(int id){return IdUtils.find(_trApproach, id);}
   public List<Lookup> getSkillAreas(){return _skillAreas;}

   // Facility Lookup Data ---------------------------------
   public County getCounty(int id) {return IdUtils.find(_counties, id);}
   public List<County> getCounties() {return _counties;}
   public State getState(int id) {return IdUtils.find(_states, id);}
   public List<State> getStates() {return _states;}

   // NEW LOOKUP DATA ---------------------------------------
   public List<CurrentResidence> getCurrentResidences(){ return _currentResidences; }
   public CurrentResidence getCurrentResidence(int id){ return IdUtils.find(_currentResidences, id); }

   public List<Disability> getDisabilities(){ return _disabilities; }
   public Disability getDisability(int id){ return IdUtils.find(_disabilities, id); }

   public List<DrugFreq> getDrugFreqs(){ return _drugFreqs; }
   public DrugFreq getDrugFreq(int id){ return IdUtils.find(_drugFreqs, id); }

   public List<DrugMethod> getDrugMethods(){ return _drugMethods; }
   public DrugMethod getDrugMethod(int id){ return IdUtils.find(_drugMethods, id); }

   public List<DrugUsed> getDrugsUsed(){ return _drugsUsed; }
   public DrugUsed getDrugUsed(int id){ return IdUtils.find(_drugsUsed, id); }

   public List<EmploymentStatus> getEmploymentStatuses(){ return _empStatuses; }
   public EmploymentStatus getEmploymentStatus(int id){ return IdUtils.find(_empStatuses, id); }

   public List<EmploymentType> getEmploymentTypes(){ return _empTypes; }
   public EmploymentType getEmploymentType(int id){ return IdUtils.find(_empTypes, id); }

   public List<IncarcerationStatus> getIncarcerationStatuses(){ return _incStatuses; }
   public IncarcerationStatus getIncarcerationStatus(int id){ return IdUtils.find(_incStatuses, id); }

   public List<LegalStatus> getLegalStatuses(){ return _legalStatuses; }
   public LegalStatus getLegalStatus(int id){ return IdUtils.find(_legalStatuses, id); }

   public List<LevelOfCare> getLevelsOfCare(){ return _levelsOfCare; }
   public LevelOfCare getLevelOfCare(int id){ return IdUtils.find(_levelsOfCare, id); }

   public List<LivingSituation> getLivingSituations(){ return _livingSituations; }
   public LivingSituation getLivingSituation(int id){ return IdUtils.find(_livingSituations, id); }

   public List<MaritalStatus> getMaritalStatuses(){ return _maritalStatuses; }
   public MaritalStatus getMaritalStatus(int id){ return IdUtils.find(_maritalStatuses, id); }

   public List<MilitaryStatus> getMilitaryStatuses(){ return _militaryStatuses; }
   public MilitaryStatus getMilitaryStatus(int id){ return IdUtils.find(_militaryStatuses, id); }

   public List<Placement> getPlacements(){ return _placements; }
   public Placement getPlacement(int id){ return IdUtils.find(_placements, id); }

   public List<PreferredLanguages> getPreferredLanguages(){ return _prefLanguages; }
   public PreferredLanguages getPreferredLanguage(int id){ return IdUtils.find(_prefLanguages, id); }

   public List<PresentingProblem> getPresentingProblems(){ return _presentingProbs; }
   public PresentingProblem getPresentingProblem(int id){ return IdUtils.find(_presentingProbs, id); }

   public List<ReferralType> getReferralTypes(){ return _referralTypes; }
   public ReferralType getReferralType(int id){ return IdUtils.find(_referralTypes, id); }

   public List<ScreenResult> getScreenResults(){ return _screenResults; }
   public ScreenResult getScreenResult(int id){ return IdUtils.find(_screenResults, id); }

   public List<ScreenType> getScreenTypes(){ return _screenTypes; }
   public ScreenType getScreenType(int id){ return IdUtils.find(_screenTypes, id); }

   public List<ServiceFocus> getServiceFoci(){ return _serviceFoci; }
   public ServiceFocus getServiceFocus(int id){ return IdUtils.find(_serviceFoci, id); }

   public List<TransactionType> getTransactionTypes(){ return _transTypes; }
   public TransactionType getTransactionType(int id){ return IdUtils.find(_transTypes, id); }

   // General Program & Financial data ----------
   public Region getRegion(int id) {return IdUtils.find(_regions, id);}
   public TxService getTxService(int id) {return IdUtils.find(_txService, id);}

   /**
    * Picks, among code-payor rows for this payor instance and code whose range covers the date
    * (both ends inclusive), the one with the latest effective date. Example: rows effective Jan 1
    * and Mar 1, both still open, date Apr 10: the Mar 1 row wins because it is after the Jan 1
    * bestEffective. Null when none qualifies.
    */
   public TxService getTxService(Payor payor, Code code, LocalDate effective)
   {
		LocalDate bestEffective = null;
      TxService returnValue = null;
      LocalDate cpEffective;
      LocalDate cpExpires;

		for(CodePayor cp:getCodePayors())
      {
         // Both range ends are wrapped in new LocalDate values so the compareTo calls below
         // compare LocalDate against LocalDate.
         cpEffective = new LocalDate(cp.getEffective());
         cpExpires = new LocalDate(cp.getExpires());

			// Strict isAfter means that among rows with equal effective dates the first one
			// encountered is kept.
			if(payor == cp.getPayor() &&
             (cp.getCode()) == code.getId() &&
             (bestEffective == null || cpEffective.isAfter(bestEffective)) &&
             cpExpires.compareTo(effective) >= 0 &&
             cpEffective.compareTo(effective) <= 0)
         {
				bestEffective = cpEffective;
				returnValue = this.getTxService(cp.getTxService());
			}
		}
		return returnValue;
	}

   /**
    * Finds the tx service for a code group by joining code-to-group links, code-payor rows and
    * approved authorizations; a null group returns null. Every match overwrites tx, so the last
    * qualifying combination in list order decides the result.
    */
   public TxService getTxService(List<Authorization> auths, Lookup group){
		TxService tx = null;

      if(group == null)
         return tx;

		// The four betweenClosed tests together say the authorization's range and the code payor's
		// range overlap. Example: auth Feb 1 to Jun 30, code payor Mar 1 to Mar 31: the code
		// payor's start falls inside the auth range, so they overlap even though neither auth end
		// lies inside the code payor's range.
		for(ACL acl:getCodeCodeGroup())
		   if(acl.getItemB() == group.getId())
				for(CodePayor cp:getCodePayors())
					if(cp.getCode() == acl.getItemA() &&
                  group.getId() == acl.getItemB())
						for(Authorization auth:auths)
							if(auth.getStatus() == Authorization.AuthStatus.APPROVED &&
                         cp.getPayor() == auth.getPayor() &&
                         cp.getCode() == auth.getCode().getId() &&
								 (betweenClosed(auth.getExpires(),
                                    cp.getEffective(),
                                    cp.getExpires()) ||
								  betweenClosed(auth.getEffective(),
                                    cp.getEffective(),
                                    cp.getExpires()) ||
								  betweenClosed(cp.getExpires(),
                                    auth.getEffective(),
                                    auth.getExpires()) ||
								  betweenClosed(cp.getEffective(),
                                    auth.getEffective(),
                                    auth.getExpires())))
								tx = getTxService(cp.getTxService());

      return tx;
	}

   // check if user has a permission
   public boolean hasPerm(Perm p)
   {
      // Permissions are evaluated against today; the rows checked are whatever the "Permissions"
      // link type returned at login, matched on itemA only.
      LocalDate today = new LocalDate();
      LocalDate effective;
      LocalDate expires;

      // First active row for the Perm id returns true; both ends are inclusive, so a row expiring
      // today still grants it.
      for(ACL acl:_permissions)
      {
         effective = acl.getEffective();
         expires = acl.getExpires();
         if(acl.getItemA() == p.getId() &&
            expires.compareTo(today) >= 0 &&
            effective.compareTo(today) <= 0)
            return true;
      }

      return false;
   }

   // get active payscales
   public List<Payscale2> getPayscale2s(LocalDate date)
   {
      // Active payscales for one date, both ends inclusive; list order follows _payscale2s.
      List<Payscale2> returnList = new ArrayList<>();
      LocalDate effective;
      LocalDate expires;

      for(Payscale2 p:getPayscale2s())
      {
         effective = p.getEffective();
         expires = p.getExpires();
         if(expires.compareTo(date) >= 0 && effective.compareTo(date) <= 0)
            returnList.add(p);
      }

      return returnList;
   }

   /**
    * Codes attached to a program type on the date, via the code-to-program-type rows; program
    * types are compared with equals, and rows with no program type are skipped. The Set removes
    * repeated codes.
    */
   public Set<Code> findCodes(ProgramType type, LocalDate date)
   {
      Set<Code> codes = new HashSet<>();
      for(CodeProgramType cpt:_codeProgramType)
         if (cpt.getProgramType() != null &&
             cpt.getProgramType().equals(type) &&
             betweenClosed(date, cpt.getEffective(), cpt.getExpires()))
            codes.add(cpt.getCode());
      return codes;
   }

   /**
    * The reverse of findCodes: program types a code belongs to on the date. This one filters the
    * date with DateUtils.between, where findCodes uses betweenClosed.
    */
   public Set<ProgramType> findProgramTypes(Code code, LocalDate date)
   {
      Set<ProgramType> programTypes = new HashSet<>();
      for(CodeProgramType cpt:_codeProgramType)
         if (cpt.getCode() != null &&
             cpt.getCode().equals(code) &&
             between(date,cpt.getEffective(), cpt.getExpires()))
            programTypes.add(cpt.getProgramType());
      return programTypes;
   }

   // return the payscale for the id
   public Payscale2 getPayscale2(int id){return IdUtils.find(_payscale2s, id);}

   // return the lookup/facility type for the id
   public Lookup getFacilityType(int id){return IdUtils.find(_facilityTypes, id);}
   public Lookup getRole(int id){return IdUtils.find(_roles, id);}
   public Payor getPayor(int id){return IdUtils.find(_payors, id);}
   public Lookup getFeeSchedule(int id){return IdUtils.find(_feeSchedules, id);}
   public Lookup getCodeGroup(int id){return IdUtils.find(_codeGroups, id);}
   /**
    * Linear scan of the code list; null when no code has the id.
    */
   public Code getCode(int id)
   {
      for(Code code:_codes)
         if(code.getId() == id)
            return code;
      return null;
   }
   public AuthBundle getAuthBundle(int id){return IdUtils.find(_authBundles, id);}
   public ProgramType getProgramType(int id){return IdUtils.find(_programType, id);}
   public PALevel getPALevel(int id){return IdUtils.find(_paLevels, id);}

   // return the facility matching the supplied id
   public Facility getFacility(int id)
   {
      // Linear scan; null when the id is not among the loaded facilities.
      for(Facility facility:_facilities)
         if(facility.getId() == id)
         return facility;

      return null;
   }

   public Patient getPatient(int id)
   {
      // Id 0 is refused outright with a RuntimeException; any other unknown id returns null.
      if(id == 0)
         throw new RuntimeException("Patient ID cannot be 0");

      for(Patient patient:_patients)
         if(patient.getId() == id)
            return patient;

      return null;
   }

   public Therapist getTherapist(int id)
   {
      for(Therapist therapist:_therapists)
         if(therapist.getId() == id)
            return therapist;

      return null;
   }

   public PatientGroup getPatientGroup(int id)
   {
      for(PatientGroup group:_patientGroups)
         if(group.getId() == id)
            return group;

      return null;
   }

   public Lookup getCredential(int id)
   {
      for(Lookup c:_credentials)
         if(c.getId() == id)
            return c;

      return null;
   }

   /**
    * Builds a new list without the patient's charts and swaps it in; a list reference obtained
    * from getCharts before this call still holds the removed charts.
    */
   public void clearChart(int patId) {
      List<Chart> tempList = new ArrayList<>(_patCharts.size());
      for(Chart c:_patCharts) {
         if(c.getPatient().getId() != patId) {
            tempList.add(c);
         }
      }
      _patCharts = tempList;
   }

   /**
    * Looks up the patient's chart in the cache, keeping the last match; loadImages only matters
    * when a new chart is built. An uncached chart is built only when io is given and online,
    * otherwise the call throws. A null patient returns null.
    */
   public Chart getChart(MilanIO io, Patient patient, boolean loadImages) throws Exception {
      Chart chart = null;
      if(patient != null)
      {
         for(Chart c:getCharts())
            if(c != null &&
               c.getPatient() != null &&
               c.getPatient().getId() == patient.getId())
               chart = c;

         // a patient list reloaded since the chart was cached holds an unmarked copy of the patient
         if(chart != null)
            patient.setHasChart();
         if(chart == null)
         {
            // A newly built chart is added to the cache and the patient is flagged, so later calls
            // find it without another server trip.
            if(io != null && io.isOnline())
            {
               chart = new Chart(this, io.getComm(), patient, loadImages);
               getCharts().add(chart);
               patient.setHasChart();
               return chart;
            } else {
               throw new Exception("Unable to load charts when offline");
            }
         }
      }
      return chart;
   }

   /**
    * Id-based lookup: patient id 0 returns null, a cached chart is returned at its first match,
    * and every cached chart is expected to have a patient. Uncached charts need an online io and
    * are loaded with images.
    */
   public Chart getChart(MilanIO io, int patientId) throws Exception {
      Chart chart = null;
      if (patientId != 0) {
         for (Chart c : getCharts())
            if (c.getPatient().getId() == patientId) {
               chart = c;
               break;
            }

         if (chart == null) {
            if (io != null && io.isOnline()) {
               // An id with no loaded patient returns null rather than throwing.
               Patient pat = getPatient(patientId);
               if (pat == null) return null;
               return getChart(io, pat, true);
            } else {
               throw new Exception("Unable to load charts when offline");
            }

         }
         return chart;
      }
      return null;
   }

   /**
    * Searches cached charts for the prior authorization first; only on a miss does it ask the
    * server which patient owns that authorization and load that patient's chart.
    */
   public Chart getChartForPriorAuth(MilanIO io, int priorAuth) throws Exception
   {
      for(Chart c:getCharts())
         if (IdUtils.find(c.getPAs(), priorAuth) != null)
            return c;

      // Offline or without io, an authorization not found in a cached chart cannot be resolved, so
      // the call throws.
      if(io != null && io.isOnline())
         return getChart(io, PAPatientTransaction.get(priorAuth, io.getComm()));
      else
         throw new Exception("Unable to load charts when offline");
   }

   /**
    * Finds the chart holding a service, first among cached charts, then by asking the server for
    * the service's patient.
    */
   public Chart getChartForService(MilanIO io, int serviceId) throws Exception
   {
      for(Chart c:getCharts())
         if(IdUtils.find(c.getServices(), serviceId) != null)
            return c;

      if(io != null && io.isOnline())
      {
         Chart c = getChart(io, ServicePatientTransaction.get(serviceId, io.getComm()));
         if(c != null)
         {
            // A chart already in the cache can predate the service, so the service itself is
            // fetched and inserted when the loaded chart lacks it.
            if(IdUtils.find(c.getServices(), serviceId) == null)
            {
               Service s = ServiceTransaction.get(this, c, serviceId, io.getComm());
               IdUtils.insert(c.getServices(), s);
            }
         }
         return c;
      }
      else
         throw new Exception("Unable to load charts when offline");
   }

   /**
    * Sends every cached chart in turn and concatenates what each send returns; an exception from
    * one chart stops the remaining sends.
    */
   public List<Object> sendCharts(MilanIO io) throws Exception {
      List<Object> returnList = new ArrayList<>();

         for(Chart c:getCharts())
         returnList.addAll(c.send(this, io));

      return returnList;
   }

   // verify that the user can access this Facility
   public boolean hasFacility(Facility facility, LocalDate date)
   {
      // True when a facility-user link joins this facility to the signed-in user and is active on
      // the date, both ends inclusive.
      LocalDate effective;
      LocalDate expires;

      for(ACL acl: _facilityUser)
      {
         effective = acl.getEffective();
         expires = acl.getExpires();
         if(facility.getId() == acl.getItemA() &&
            acl.getItemB() == _user.getId() &&
            expires.compareTo(date) >= 0 &&
            effective.compareTo(date) <= 0)
            return true;
      }

      return false;
   }

   // return a list of the Facilities that this user can access
   public List<Facility> getUserFacilities()
   {
      // Facilities visible to the user, ignoring dates. ALL sees every facility; FACILITY sees
      // facilities linked to the user; THERAPIST sees facilities linked to any therapist linked to
      // the user. indexOf keeps duplicates out.
      List<Facility> returnList = new ArrayList<>();

      for(Facility facility:_facilities)
         if(facility != null)
         {
            if(_user.getAccess() == Access.ALL)
               {
               if(returnList.indexOf(facility) < 0)
                  returnList.add(facility);
            }
            else if(_user.getAccess() == Access.FACILITY)
            {
               for(ACL acl: getFacilityUser())
                  if(acl != null)
                     if(facility.getId() == acl.getItemA() &&
                        acl.getItemB() == _user.getId() &&
                        returnList.indexOf(facility) < 0)
                              returnList.add(facility);
            }
            else if(_user.getAccess() == Access.THERAPIST)
            {
               // Joins two links on the therapist id: therapist-user itemA must equal
               // facility-therapist itemB.
               for(ACL uTher:this.getTherapistUser())
                  for(ACL fTher:this.getFacilityThera())
                     if(uTher != null && fTher != null)
                        if(facility.getId() == fTher.getItemA() &&
                           fTher.getItemB() == uTher.getItemA() &&
                           uTher.getItemB() == _user.getId() &&
                           returnList.indexOf(facility) < 0)
                           returnList.add(facility);
            }
         }
      // Sorted with the facilities' natural ordering before returning.
      if(returnList.size() > 0)
         Collections.sort(returnList);

      return returnList;
   }

   // return a list of the facilities that this user can access (as of the date provided)
   public List<Facility> getUserFacilities(LocalDate date)
   {
      // Same three access rules as the undated version, but the facility and every link used must
      // be active on the date, both ends inclusive.
      List<Facility> returnList = new ArrayList<>();
      LocalDate effective;
      LocalDate expires;
      LocalDate acEffective;
      LocalDate acExpires;

      for(Facility facility:_facilities)
      {
         // Null facilities are skipped before their dates are read.
         if(facility == null)
           continue;

         effective = facility.getEffective();
         expires = facility.getExpires();
         if(facility != null && expires.compareTo(date) >= 0 && effective.compareTo(date) <= 0)
         {
            if(_user.getAccess() == Access.ALL)
            {
               if(returnList.indexOf(facility) < 0)
                  returnList.add(facility);
            }
            else if(_user.getAccess() == Access.FACILITY)
            {
               for(ACL acl: getFacilityUser())
               {
                  if(acl == null)
                     continue;

                  acEffective = acl.getEffective();
                  acExpires = acl.getExpires();
                  if(acl != null && facility.getId() == acl.getItemA() &&
                     acl.getItemB() == _user.getId() &&
                     returnList.indexOf(facility) < 0 &&
                     acExpires.compareTo(date) >= 0 &&
                     acEffective.compareTo(date) <= 0)
                     returnList.add(facility);
               }
            }
            else if(_user.getAccess() == Access.THERAPIST)
            {
               LocalDate ufEffective;
               LocalDate ufExpires;
               LocalDate uEffective;
               LocalDate uExpires;

               for(ACL uTher:this.getTherapistUser())
                  for(ACL fTher:this.getFacilityThera())
                     if(uTher != null && fTher != null)
                     {
                        uEffective = uTher.getEffective();
                        uExpires = uTher.getExpires();
                        ufEffective = fTher.getEffective();
                        ufExpires = fTher.getExpires();
                        // Under THERAPIST access both the therapist-user link and the
                        // facility-therapist link must cover the date; one active link is not
                        // enough.
                        if(uTher != null && fTher != null &&
                           facility.getId() == fTher.getItemA() &&
                           fTher.getItemB() == uTher.getItemA() &&
                           uTher.getItemB() == _user.getId() &&
                           returnList.indexOf(facility) < 0 &&
                           ufExpires.compareTo(date) >= 0 &&
                           ufEffective.compareTo(date) <= 0 &&
                           uExpires.compareTo(date) >= 0 &&
                           uEffective.compareTo(date) <= 0)
                           returnList.add(facility);

                     }
            }
         }

      }

      if(returnList.size() > 0)
         Collections.sort(returnList);

      return returnList;
   }


   // verify that the user can access this therapist
   public boolean hasTherapist(Therapist therapist, LocalDate date)
   {
      LocalDate effective;
      LocalDate expires;

      // True when a therapist-user link joins this therapist to the signed-in user and covers the
      // date, both ends inclusive.
      for(ACL acl: _therapistUser)
      {
         effective = acl.getEffective();
         expires = acl.getExpires();
         if (therapist.getId() == acl.getItemA() &&
             acl.getItemB() == _user.getId() &&
             expires.compareTo(date) >= 0 &&
             effective.compareTo(date) <= 0)
            return true;
      }

      return false;
   }

   // return a list of the therapists that this user can access
   public List<Therapist> getUserTherapists()
   {
      // Therapists visible to the user, ignoring dates. ALL sees all; FACILITY sees therapists
      // linked to a facility linked to the user; THERAPIST sees therapists linked directly to the
      // user.
      List<Therapist> returnList = new ArrayList<>();

      for(Therapist therapist:_therapists)
         if(therapist != null)
         {
            if(_user.getAccess() == Access.ALL)
            {
               if(returnList.indexOf(therapist) < 0)
                  returnList.add(therapist);
            }
            else if(_user.getAccess() == Access.FACILITY)
            {
               // Joins on the facility id: facility-user itemA must equal facility-therapist
               // itemA, and that row's itemB is the therapist.
               for(ACL UFacL: getFacilityUser())
                  for(ACL FTherL: getFacilityThera())
                     if(UFacL != null && FTherL != null)
                        if(therapist.getId() == FTherL.getItemB() &&
                           FTherL.getItemA() == UFacL.getItemA() &&
                           UFacL.getItemB() == _user.getId() &&
                           returnList.indexOf(therapist) < 0)
                              returnList.add(therapist);
            }
            else if(_user.getAccess() == Access.THERAPIST)
            {
               for(ACL acl: getTherapistUser())
                  if(acl != null)
                     if(therapist.getId() == acl.getItemA() &&
                        acl.getItemB() == _user.getId() &&
                        returnList.indexOf(therapist) < 0)
                              returnList.add(therapist);
            }
         }

      if(returnList.size() > 0)
         Collections.sort(returnList);

      return returnList;
   }

   // return a list of the Therapists that this user can access (as of the date provided)
   public List<Therapist> getUserTherapists(LocalDate date)
   {
      // Dated variant: the therapist and each link involved must be active on the date, both ends
      // inclusive.
      List<Therapist> returnList = new ArrayList<>();
      LocalDate effective;
      LocalDate expires;
      LocalDate acEffective;
      LocalDate acExpires;
      LocalDate uEffective;
      LocalDate uExpires;

      for(Therapist therapist:_therapists)
      {
         effective = therapist.getEffective();
         expires = therapist.getExpires();
         if(therapist != null && date.compareTo(effective) >= 0 && date.compareTo(expires) <= 0)
         {
            if(_user.getAccess() == Access.ALL)
               {
               if(returnList.indexOf(therapist) < 0)
                  returnList.add(therapist);
            }
            else if(_user.getAccess() == Access.FACILITY)
            {
               for(ACL UFacL: this.getFacilityUser())
               {
                  uEffective = UFacL.getEffective();
                  uExpires = UFacL.getExpires();
                  for(ACL FTherL: this.getFacilityThera())
                  {
                     acEffective = FTherL.getEffective();
                     acExpires = FTherL.getExpires();
                     // Under FACILITY access the facility-user link and the facility-therapist
                     // link must both cover the date.
                     if(UFacL != null && FTherL != null &&
                        therapist.getId() == FTherL.getItemB() &&
                        FTherL.getItemA() == UFacL.getItemA() &&
                        UFacL.getItemB() == _user.getId() &&
                        returnList.indexOf(therapist) < 0 &&
                        date.compareTo(uEffective) >= 0 &&
                        date.compareTo(uExpires) <= 0 &&
                        date.compareTo(acEffective) >= 0 &&
                        date.compareTo(acExpires) <= 0)
                        returnList.add(therapist);
                  }
               }
            }
            else if(_user.getAccess() == Access.THERAPIST)
            {
               // effective and expires are reused here for the link's own dates; the therapist's
               // dates were already checked above.
               for(ACL acl: getTherapistUser())
               {
                  effective = acl.getEffective();
                  expires = acl.getExpires();
                  if(acl != null &&
                     therapist.getId() == acl.getItemA() &&
                     acl.getItemB() == _user.getId() &&
                     returnList.indexOf(therapist) < 0 &&
                     date.compareTo(effective) >= 0 &&
                     date.compareTo(expires) <= 0)
                     returnList.add(therapist);
               }
            }
         }
      }

      if(returnList.size() > 0)
         Collections.sort(returnList);

      return returnList;
   }


   // return a list of the Facilities that this Patient is attached to
   public List<Facility> getPatientFacilities(int patientId, LocalDate date)
   {
      // Facilities linked to the patient where both the link and the facility are active on the
      // date, both ends inclusive; ids with no loaded facility are skipped, and the result is
      // always sorted.
      List<Facility> returnList = new ArrayList<>();
      LocalDate patEffective;
      LocalDate patExpires;

      for(ACL acl: _facilityPatient)
      {
         patEffective = acl.getEffective();
         patExpires = acl.getExpires();
         if(acl.getItemB() == patientId && date.compareTo(patEffective) >= 0 && date.compareTo(patExpires) <= 0)
         {
            Facility fac = getFacility(acl.getItemA());
            if(fac == null)
               continue;

            LocalDate effective = fac.getEffective();
            LocalDate expires = fac.getExpires();
            if(fac != null &&
               returnList.indexOf(fac) < 0 &&
               date.compareTo(effective) >= 0 &&
               date.compareTo(expires) <= 0)
               returnList.add(fac);
         }
      }

      Collections.sort(returnList);
      return returnList;
   }

   // return a list of the Therapists that this Patient is attached to
   public List<Therapist> getPatientTherapists(int patientId, LocalDate now)
   {
      // Therapists attached to the patient on the date per betweenClosed, without repeats. Ids of
      // zero or below, or patients with no map entry, give an empty list.
      List<Therapist> returnList = new ArrayList<>();

      if(patientId > 0 && _patientTherapist.get(patientId) != null)
         for(PatientTherapist pt:(_patientTherapist.get(patientId)))
            if(betweenClosed(now, pt.getEffective(), pt.getExpires()))
            {
               Therapist t = pt.getTherapist();
            
               if(t != null && returnList.indexOf(t) < 0)
                  returnList.add(t);
            }

      return returnList;
   }
   
   // store indicated patient's addresses
   public void setPatientAddresses(int patientId, List<Address> aptAdds)
   {
      // Replaces the patient's whole address list; a null list leaves the key present with a null
      // value.
      _patientAddress.put(patientId, aptAdds);
   }
   
   public List<Address> getPatientAddresses(int patientId)
   {
      return _patientAddress.get(patientId);
   }
   
   public void setPatientPrograms(int patientId, List<PatientProgram> patientPrograms)
   {
      _patientProgram.put(patientId, patientPrograms);
   }
   
   public void setClientSetting(List<ClientSetting> newSettings){_clientSettings = newSettings;}
   
   /**
    * Programs attached to the patient on the date; unlike the therapist version, a program
    * attached twice appears twice.
    */
   public List<Program> getPatientPrograms(int patientId, LocalDate now)
   {
      List<Program> returnList = new ArrayList<>();
      
      if(patientId > 0 && _patientProgram.get(patientId) != null)
         for(PatientProgram pt:(_patientProgram.get(patientId)))
            if(betweenClosed(now, pt.getEffective(), pt.getExpires()))
               returnList.add(pt.getProgram());

      return returnList;
   }
   
   public List<Lookup> getCurrentCodeGroups()
   {
      // Code groups that have at least one code-to-group link active today, kept in _codeGroups
      // order; a group whose links have all expired is left out.
      LocalDate today = new LocalDate();
      List<Lookup> returnData = new ArrayList<>();
      boolean found;
      LocalDate effective;
      LocalDate expires;

      for(Lookup cg:_codeGroups)
      {
         found = false;

         for(ACL codeCodeGroup:_codeCodeGroup)
         {
            effective = codeCodeGroup.getEffective();
            expires = codeCodeGroup.getExpires();
            if(codeCodeGroup.getItemB() == cg.getId() &&
               expires.compareTo(today) >= 0 &&
               effective.compareTo(today) <= 0)
               found = true;
         }

         if (found)
            returnData.add(cg);
      }

      return returnData;
   }

   // return the code groups the specified Therapist can service within the given date
   public List<Lookup> getTherapistCodeGroups(int therapistId, LocalDate date)
   {
      // Code groups a therapist may service on the date: the therapist link must be active, the
      // group must have an active code link, and each group appears once. Group ids with no loaded
      // lookup are skipped.
      List<Lookup> returnList = new ArrayList<>();
      LocalDate effective;
      LocalDate expires;
      LocalDate codeCodeGrpEfc;
      LocalDate codeCodeGrpExp;

      for(ACL codeGrpThera:_codeGroupTherapist)
      {
         effective = codeGrpThera.getEffective();
         expires = codeGrpThera.getExpires();
         if(codeGrpThera.getItemB() == therapistId &&
            expires.compareTo(date) >= 0 &&
            effective.compareTo(date) <= 0)
         {
            boolean found = false;
            // verify the code group is contained within the active list of code groups
            for(ACL codeCodeGrp:_codeCodeGroup)
            {
               codeCodeGrpEfc = codeCodeGrp.getEffective();
               codeCodeGrpExp = codeCodeGrp.getExpires();
               if (codeCodeGrp.getItemB() == codeGrpThera.getItemA() &&
                   codeCodeGrpExp.compareTo(date) >= 0 &&
                   codeCodeGrpEfc.compareTo(date) <= 0)
                  found = true;
            }

            // if the code group is already in the list, don't add it again
            for(Lookup cg:returnList)
               if(cg.getId() == codeGrpThera.getItemA())
                  found = false;

            // found is false here if either no active code link exists or the group is already in
            // the list, so both cases skip the add.
            if(found && getCodeGroup(codeGrpThera.getItemA()) != null)
               returnList.add(getCodeGroup(codeGrpThera.getItemA()));
         }
      }

      return returnList;
   }

   // return the Facilities a specified Therapist is attached to
   public List getTherapistFacilities(int therapistId)
   {
      // Facilities linked to the therapist today, as a raw list; a link whose facility id is not
      // loaded adds a null entry, and a facility linked twice appears twice.
      LocalDate today = new LocalDate();
      List returnList = new ArrayList();
      LocalDate effective;
      LocalDate expires;

      for(ACL fth:_facilityTherapist)
      {
         effective = fth.getEffective();
         expires = fth.getExpires();
         if(fth.getItemB() == therapistId &&
            expires.compareTo(today) >= 0 &&
            effective.compareTo(today) <= 0)
            returnList.add(getFacility(fth.getItemA()));
      }

      return returnList;
   }

   // verify that the therapist has access to this code group
   public boolean hasCodeGroup(int therapistId, int codeGroupId, LocalDate date)
   {
      // Dated check of the code-group-to-therapist link using DateUtils.between.
      for(ACL acl: _codeGroupTherapist)
         if(acl.getItemA() == codeGroupId &&
            acl.getItemB() == therapistId &&
            DateUtils.between(date, acl.getEffective(), acl.getExpires()))
            return true;

      return false;
   }

   // verify that the therapist is attached to the facility
   public boolean hasFacilityThera(int therapistId, int facilityId)
   {
      // Checks only that a facility-therapist link exists, whatever its dates.
      for(ACL acl: _facilityTherapist)
         if(acl.getItemA() == facilityId && acl.getItemB() == therapistId)
            return true;

      return false;
   }


   // get the PA number for the patient/payor/date/code
   public String getPANumber(int patientId, Payor payor, LocalDate now, Code code) throws Exception
   {
      // Passes a null io, so the patient's chart must already be cached; an uncached chart makes
      // getChart throw its offline error, and patient id 0 ends in the exception below.
      Chart chart = getChart(null, patientId);
      if(chart == null)
         throw new Exception("There was a problem loading the chart");
      return chart.getPANumber(payor, now, code);
   }

   // check whether an auth bundle exists for this payor on the given date
   public boolean hasAuthBundle(Payor payor, LocalDate date)
   {
      LocalDate effective;
      LocalDate expires;

      // Same filter as getAuthBundles(payor, date) but tested with DateUtils.between, and it stops
      // at the first hit.
      for(AuthBundle ab:_authBundles)
      {
         effective = ab.getEffective();
         expires = ab.getExpires();
         if(ab.getId() > 2 && ab.getPayor() == payor &&
            DateUtils.between(date, effective, expires))
            return true;       
      }

      return false;
   }

   // return the TherapistPayorSet for the supplied therapist, payor, and effective date
   public TherapistPayorSet getTherapistPayorSet(Therapist therapist,
                                                 Payor payor,
                                                 LocalDate date,
                                                 int tpsSet)
   {
      // Last matching row wins; a tpsSet of 0 accepts any set number, and the payor is compared by
      // instance.
      TherapistPayorSet therapistPayorSet = null;
      for(TherapistPayorSet tps:_therapistPayorSet)
         if(tps.getTherapist() == therapist.getId() &&
            betweenClosed(date, tps.getEffective(), tps.getExpires()) &&
            (tpsSet == 0 || tps.getSet() == tpsSet) &&
            tps.getPayor() == payor)
            therapistPayorSet = tps;

      return therapistPayorSet;
   }

   // return all therapist payor records for the Therapist's high-numbered set
   public List<TherapistPayorSet> getTherapistPayorSets(Therapist therapist)
   {
      // Only rows in the therapist's highest set number are returned; a null therapist gives an
      // empty list.
      int tps = getMaxTPS(therapist);
      List<TherapistPayorSet> returnList = new ArrayList<>();

      for(TherapistPayorSet p:_therapistPayorSet)
         if(therapist != null && p.getTherapist() == therapist.getId() && p.getSet() == tps)
            returnList.add(p);

      return returnList;
   }

   // return the FacilityPayorSet for the supplied facility, payor, and effective date
   public FacilityPayorSet getFacilityPayorSet(Facility facility, Payor payor, LocalDate date)
   {
      // Set 0 is passed on so the overload below switches to the facility's highest set.
      return getFacilityPayorSet(facility, payor, date, 0);
   }

   public FacilityPayorSet getFacilityPayorSet(Facility facility,
                                               Payor payor,
                                               LocalDate date,
                                               int fpsSet)
   {
      FacilityPayorSet facilityPayorSet = null;

      // Any set below 1 means use the highest set. A facility with no rows has highest set 0, and
      // the fpsSet == 0 test below then accepts any set, though the facility match still finds
      // nothing.
      if(fpsSet < 1)
         fpsSet = getMaxFPS(facility);

      // Among active rows for this facility, set and payor instance, the highest priority wins;
      // strict > keeps the first row when priorities tie.
      for(FacilityPayorSet fps:_facilityPayorSet)
         if(facility != null &&
            fps.getFacility() == facility.getId() &&
            betweenClosed(date, fps.getEffective(), fps.getExpires()) &&
            (fpsSet == 0 || fps.getSet() == fpsSet) &&
            fps.getPayor() == payor &&
            (facilityPayorSet == null || fps.getPriority() > facilityPayorSet.getPriority()))
            facilityPayorSet = fps;

      return facilityPayorSet;
   }

   public List<FacilityPayorSet> getFacilityPayorSets(Facility facility)
   {
      int fps = getMaxFPS(facility);
      List<FacilityPayorSet> returnList = new ArrayList<>();

      for(FacilityPayorSet p:_facilityPayorSet)
         if(facility != null && p.getFacility() == facility.getId() && p.getSet() == fps)
            returnList.add(p);

      return returnList;
   }

   public List<PatientPayorSet> getPatientPayorSets(Patient patient)
   {
      // Rows in the patient's highest-numbered set, in list order; a null patient gives an empty
      // list.
      int pps = getMaxPPS(patient);
      List<PatientPayorSet> returnList = new ArrayList<>();

      for(PatientPayorSet p:_patientPayorSet)
         if(patient != null && p.getPatient() == patient.getId() && p.getSet() == pps)
            returnList.add(p);

      return returnList;
   }


   // return the PatientPayorSet for the supplied patient, payor, and effective date
   public PatientPayorSet getPatientPayorSet(Patient patient,
                                             Payor payor,
                                             LocalDate date,
                                             int ppsSet)
   {
      // The caller names the set exactly here; there is no fallback to the highest set, and the
      // highest priority row wins.
      PatientPayorSet patientPayorSet = null;
      for(PatientPayorSet pps:_patientPayorSet)
         if(pps.getPatient() == patient.getId() &&
            betweenClosed(date, pps.getEffective(), pps.getExpires()) &&
            pps.getSet() == ppsSet &&
            pps.getPayor() == payor &&
            (patientPayorSet == null || pps.getPriority() > patientPayorSet.getPriority()))
            patientPayorSet = pps;

      return patientPayorSet;
   }

   public PatientPayorSet getPrimaryPayorSet(Patient patient, LocalDate date)
   {
      PatientPayorSet pri = null;

      // The primary set is the active row of the highest set with the largest priority number.
      // Example: rows with priorities 1 and 2 both active today: the priority 2 row is returned.
      // Null when none is active.
      int ppsSet = getMaxPPS(patient);

      for(PatientPayorSet p:_patientPayorSet)
         if(p.getPatient() == patient.getId() &&
            betweenClosed(date, p.getEffective(), p.getExpires()) &&
            p.getSet() == ppsSet &&
            (pri == null || p.getPriority() > pri.getPriority()))
            pri = p;

      return pri;
   }

   // returns a list of payors to use based on the data supplied
   public List<Payor> getPatientPayors(Facility   facility,
                                       Patient    patient,
                                       List<Payor> payors,
                                       LocalDate  date)
   {
      // Works with payor ids, not objects, so the set intersection and the extra payors merge
      // without repeats.
      Set<Integer> facilityPayors = new HashSet<>();
      Set<Integer> patientPayors = new HashSet<>();
      int fpsSet, ppsSet;

      // honor facility and patient payors as long as they exist
      if(facility != null)
      {
         // With a facility, only payors present both in the facility's and in the patient's
         // highest active sets survive; the patient is then needed too. With no facility, only the
         // extra payors are used.
         fpsSet = getMaxFPS(facility);
         ppsSet = getMaxPPS(patient);
         for(FacilityPayorSet fps:getFacilityPayorSets())
            if(fps.getFacility() == facility.getId() &&
               fps.getSet() == fpsSet &&
               DateUtils.betweenClosed(date, fps.getEffective(), fps.getExpires()))
               facilityPayors.add(fps.getPayor().getId());

         for(PatientPayorSet pps:getPatientPayorSets())
            if(pps.getPatient() == patient.getId() &&
               pps.getSet() == ppsSet &&
               DateUtils.betweenClosed(date, pps.getEffective(), pps.getExpires()))
               patientPayors.add(pps.getPayor().getId());

         // keep only payors shared by the facility and the patient
         facilityPayors.retainAll(patientPayors);
      }

      // add additional payors and build returnList
      if (payors != null)
         for (Payor p:payors)
            facilityPayors.add(p.getId());

      // Ids map back to the session's Payor objects and are sorted with their natural ordering.
      List<Payor> returnList = new ArrayList<>(facilityPayors.size());
      for (Integer id:facilityPayors)
         returnList.add(getPayor(id));

      if(returnList.size() > 0)
         Collections.sort(returnList);

      return returnList;
   }

   // return true if there exists unread notice(s)
   public boolean hasUnreadNotice()
   {if(_unreadNotices != null && _unreadNotices.size() > 0) return true; return false;}

   // return the list of unread notices
   public List<Notice> getUnreadNotices(){return _unreadNotices;}

   // return true if a currently active notice locks the system
   public boolean isLocked()
   {
      // Locked when any notice's lock-to-expiry range covers the current moment; notices with no
      // lock time are ignored.
      boolean locked = false;
      for(Notice n:_notices)
         if(n.getLocked() != null && DateUtils.between(new DateTime(), n.getLocked(), n.getExpires()))
            locked = true;

      return locked;
   }

   // return true if patient's current PatientPayorSet (correctly active 'effective date wise')
   // uses the provided bill type
   public boolean hasBillType(Patient patient, LocalDate today, BillType bt)
   {
      boolean returnValue = false;

      // Looks only at the patient's highest-numbered set, and any active row whose payor uses the
      // bill type answers true.
      for(PatientPayorSet p:getPatientPayorSets(patient))
         if(p.getPayor().getBillType() == bt &&
            betweenClosed(today, p.getEffective(), p.getExpires()))
            returnValue = true;

      return returnValue;
   }

   public List<Lookup> getCodeGroups(int service,
                                   Payor payor,
                                   LocalDate date,
                                   LocalDate now,
                                   boolean preauth)
   {
      // Keyed by code group id, so a group reached through several codes or payors appears once;
      // the result's order follows the HashMap, not any list.
      Map<Integer, Lookup> keeper = new HashMap<>();

      // A code-payor row qualifies if it is for this payor or for any payor of bill type NOPAY,
      // with the requested service and active on the date.
      for(CodePayor cp:_codePayor)
         if ((cp.getPayor().getBillType() == BillType.NOPAY ||
             cp.getPayor() == payor) &&
             cp.getTxService() == service &&
             DateUtils.betweenClosed(date, cp.getEffective(), cp.getExpires()))
            for(ACL codecodeg:_codeCodeGroup)
               if(codecodeg.getItemA() == cp.getCode() &&
                  DateUtils.betweenClosed(date, codecodeg.getEffective(), codecodeg.getExpires()))
               {
                  // the code must match the payor unless it is a no-bill code
                  Code code = getCode(codecodeg.getItemA());
                  // ageValid gets both the service date and now, so codes can be rejected by
                  // patient age rules held on the code.
                  if (code != null &&
                      (cp.getPayor() == payor || code.getFlag(Code.Flags.NOBILL)) &&
                      code.ageValid(date, now))
                     // service 1 accepts any code, otherwise the preauth flag must match
                     if (service == 1 ||
                         (preauth && code.getFlag(Code.Flags.PREAUTH)) ||
                         !preauth && !code.getFlag(Code.Flags.PREAUTH))
                        keeper.put(new Integer(codecodeg.getItemB()), getCodeGroup(codecodeg.getItemB()));
               }

      // Copied into a new list so callers can change it without touching the map.
      return new ArrayList<>(keeper.values());
   }

   // return a list of code groups matching the passed parameters
   public List<Lookup> getCodeGroups(Code code,
                                   Payor payor,
                                   LocalDate date,
                                   LocalDate now,
                                   boolean preauth)
   {
      // Same rules as the service-based version, starting from one code. Here preauth false drops
      // PREAUTH codes, while preauth true accepts both kinds.
      Map<Integer, Lookup> keeper = new HashMap<>();

      for(CodePayor cp:_codePayor)
         if ((cp.getPayor().getBillType() == BillType.NOPAY || cp.getPayor() == payor) &&
             cp.getCode() == code.getId() &&
             DateUtils.betweenClosed(date, cp.getEffective(), cp.getExpires()))
            for(ACL codecodeg:_codeCodeGroup)
               if(codecodeg.getItemA() == cp.getCode() &&
                  DateUtils.betweenClosed(date, codecodeg.getEffective(), codecodeg.getExpires()))
               {
                  // the code must match the payor unless it is a no-bill code
                  Code code1 = getCode(codecodeg.getItemA());
                  if (code1 != null && code1.ageValid(date, now) &&
                      (cp.getPayor() == payor || code1.getFlag(Code.Flags.NOBILL)))
                     if ((preauth && code1.getFlag(Code.Flags.PREAUTH)) ||
                         !code1.getFlag(Code.Flags.PREAUTH))
                        keeper.put(new Integer(codecodeg.getItemB()), getCodeGroup(codecodeg.getItemB()));
               }

      return new ArrayList<>(keeper.values());
   }

   public ClientCodeGroup getCCGByCode(Code code, Payor payor, LocalDate date){
      ClientCodeGroup ccg = null;
      // getCodeGroup may return null; the client code group list is then scanned for an equal
      // group, the last equal one wins, and no match gives null.
      Lookup grp = getCodeGroup(code, payor, date);

      for(ClientCodeGroup cg:_clientCodeGroups)
         if(cg.getCodeGroup().equals(grp))
            ccg = cg;

      return ccg;
   }

   // return a code group matching the given parameters
   public Lookup getCodeGroup(Code code, Payor payor, LocalDate date)
   {
      // Returns the first code group reachable from an active code-payor row for this payor or a
      // NOPAY payor; the order of _codePayor and _codeCodeGroup decides which one when several
      // apply.
      for(CodePayor cp:_codePayor)
         if((cp.getPayor().getBillType() == BillType.NOPAY ||
             cp.getPayor() == payor) &&
             cp.getCode() == code.getId() &&
             DateUtils.betweenClosed(date, cp.getEffective(), cp.getExpires()))
            for(ACL codecodeg:_codeCodeGroup)
               if(codecodeg.getItemA() == cp.getCode() &&
                  DateUtils.betweenClosed(date, codecodeg.getEffective(), codecodeg.getExpires()))
                  return getCodeGroup(codecodeg.getItemB());

      return null;
   }

   // return the code payor based on the corresponding/matching rate set
   public CodePayor getCodePayor(FacilityPayorSet fps, Code code, Payor payor, LocalDate date)
   {
      CodePayor codePayor = null;


      // Matches the code payor to the facility payor set by rate set id; rows without a rate set
      // are skipped, and the last match wins.
      for(CodePayor cp:_codePayor)
         if(cp.getCode() == code.getId() &&
            cp.getPayor() == payor &&
            cp.getRateSet() != null &&
            fps.getRateSet() != null &&
            cp.getRateSet().getId() == fps.getRateSet().getId() &&
            DateUtils.betweenClosed(date, cp.getEffective(), cp.getExpires()))
            codePayor = cp;

      return codePayor;
   }

   // return the code payor based on the passed parameters
   public CodePayor getCodePayor(Facility facility, Payor payor, Code code, LocalDate date)
   {
      CodePayor returnValue = null;

      // Any null argument gives null without searching.
      if (facility != null && payor != null && code != null && date != null)
      {
         // Only the facility's highest-numbered set counts; older sets are ignored even if active
         // on the date.
         int fpsSet = getMaxFPS(facility);

         // check facility is correctly attached to the supplied payor
         for(FacilityPayorSet fps:_facilityPayorSet)
            if(fps.getFacility() == facility.getId() &&
               fps.getSet() == fpsSet &&
               fps.getPayor() == payor &&
               DateUtils.betweenClosed(date, fps.getEffective(), fps.getExpires()))
               for(CodePayor cp:_codePayor)
                  if(cp.getCode() == code.getId() &&
                     cp.getPayor() == payor &&
                     cp.getRateSet() != null &&
                     fps.getRateSet() != null &&
                     cp.getRateSet().getId() == fps.getRateSet().getId() &&
                     DateUtils.betweenClosed(date, cp.getEffective(), cp.getExpires()))
                     returnValue = cp;
      }
      return returnValue;
   }

   public CodePayor getCodePayor(Facility facility, Patient patient, Lookup lookup, LocalDate date)
   {
      CodePayor codePayor = null;
      try
      {
         // Any exception from getPayorItems, for example no eligible payor, is swallowed and gives
         // null.
         List<PayorItem> payorItems = getPayorItems(facility, patient, lookup, date, false);
         if(payorItems.size() > 0)
            codePayor = payorItems.get(0).getCodePayor();
      } catch (Exception e) {}

      return codePayor;
   }

   // get the CODE we should attach to a service
   public Code getPrimaryCode(Facility facility, Patient patient, Lookup codeGroup, LocalDate date)
   {
      Code code = null;
      try
      {
         // The date-aware lookup is tried first; an empty result or any exception falls back to
         // the undated three-argument search.
         List<PayorItem> payorItems = getPayorItems(facility, patient, codeGroup, date, false);
         if(payorItems.size() > 0)
            code = payorItems.get(0).getCode();
         else
            code = getPrimaryCode(facility, patient, codeGroup);
      } catch (Exception e) {
         code = getPrimaryCode(facility, patient, codeGroup);
      }

      return code;
   }

   // new get code based on code group
   public Code getPrimaryCode(Facility   facility,
                              Patient    patient,
                              Lookup     codeGroup)
   {
      Code newCode = null;
      
      // Ignores dates entirely; walks patient set, facility set with the same payor, code links of
      // the group, then code payors on the facility's rate set. A candidate is taken only if
      // neither the facility nor the patient priority falls below the best seen so far.
      if(facility != null && patient != null && codeGroup != null)
      {
         int fpPriority = 0;
         int ppPriority = 0;
         int fpsS = getMaxFPS(facility);
         int ppsS = getMaxPPS(patient);
         
         // VERIFY THAT THE CODE IS VALID FOR THE CODEGROUP
         for(PatientPayorSet pps:_patientPayorSet)
            if(pps.getPatient() == patient.getId() && pps.getSet() == ppsS)
               for(FacilityPayorSet fps:_facilityPayorSet)
                  if(fps.getFacility() == facility.getId() &&
                     fps.getSet() == fpsS &&
                     fps.getPayor() == pps.getPayor())
                     for(ACL codeaclgrp:_codeCodeGroup)
                        if(codeaclgrp.getItemB() == codeGroup.getId())
                           for(CodePayor cp:_codePayor)
                              if(cp.getCode() == codeaclgrp.getItemA() &&
                                 cp.getRateSet() != null &&
                                 fps.getRateSet() != null &&
                                 cp.getRateSet().getId() == fps.getRateSet().getId() &&
                                 fps.getPriority() >= fpPriority &&
                                 pps.getPriority() >= ppPriority)
                              {
                                 // Example: a first match at facility priority 1 and patient
                                 // priority 2 sets the bar at 1 and 2; a later match at 2 and 1 is
                                 // rejected because 1 is below 2, while a later 1 and 2 replaces
                                 // the code.
                                 fpPriority = fps.getPriority();
                                 ppPriority = pps.getPriority();
                                 newCode = this.getCode(cp.getCode());
                              }
         
      }
      
      return newCode;
   }

   // new get code based on code group
   public Set<Code> getCodes(Facility   facility,
                             Patient    patient,
                             Lookup codeGroup,
                             LocalDate now)
   {
      // Same walk as the undated getPrimaryCode, but patient sets and code payors must be active
      // on now, and every accepted code is collected instead of kept alone.
      Set<Code> codes = new HashSet<>(2);

      if(facility != null && patient != null && codeGroup != null)
      {
         int fpPriority = 0;
         int ppPriority = 0;
         int fpsS = getMaxFPS(facility);
         int ppsS = getMaxPPS(patient);

         for(PatientPayorSet pps:_patientPayorSet)
            if(pps.getPatient() == patient.getId() && pps.getSet() == ppsS &&
               DateUtils.betweenClosed(now, pps.getEffective(), pps.getExpires()))
               for(FacilityPayorSet fps:_facilityPayorSet)
                  if(fps.getFacility() == facility.getId() &&
                     fps.getSet() == fpsS &&
                     fps.getPayor() == pps.getPayor())
                     for(ACL codeaclgrp:_codeCodeGroup)
                        if(codeaclgrp.getItemB() == codeGroup.getId())
                           for(CodePayor cp:_codePayor)
                              if(cp.getCode() == codeaclgrp.getItemA() &&
                                 cp.getRateSet() != null &&
                                 fps.getRateSet() != null &&
                                 cp.getRateSet().getId() == fps.getRateSet().getId() &&
                                 fps.getPriority() >= fpPriority &&
                                 pps.getPriority() >= ppPriority &&
                                 DateUtils.betweenClosed(now, cp.getEffective(), cp.getExpires()))
                              {
                                 // The priority bar only rises, so codes accepted earlier at lower
                                 // priorities stay in the set.
                                 fpPriority = fps.getPriority();
                                 ppPriority = pps.getPriority();
                                 codes.add(this.getCode(cp.getCode()));
                              }
      }

      return codes;
   }

   // return the maximum Facility Payor Set
   public int getMaxFPS(Facility facility)
   {
      // Highest set number used by the facility's payor rows; 0 for a null facility or one with no
      // rows.
      int fpsS = 0;

      if(facility != null)
         for(FacilityPayorSet fps:_facilityPayorSet)
            if(fps.getFacility() == facility.getId() && fps.getSet() > fpsS)
               fpsS = fps.getSet();

      return fpsS;
   }

   // return the maximum Patient Payor Set
   public int getMaxPPS(Patient patient)
   {
      int ppsS = 0;

      if(patient != null)
         for(PatientPayorSet pps:_patientPayorSet)
            if(pps.getPatient() == patient.getId() && pps.getSet() > ppsS)
               ppsS = pps.getSet();

      return ppsS;
   }

   // return the maximum Therapist Payor Set
   public int getMaxTPS(Therapist therapist)
   {
      int maxSet = 0;

      if(therapist != null)
         for(TherapistPayorSet tps:_therapistPayorSet)
            if(tps.getTherapist() == therapist.getId() && tps.getSet() > maxSet)
               maxSet = tps.getSet();

      return maxSet;
   }

   // return a list of payors, codes and PA info as allowed by current payor info...
   // returns highest to lowest priority
   public List<PayorItem> getPayorItems(Facility   facility,
                                        Patient    patient,
                                        Lookup     codeGroup,
                                        LocalDate  now,
                                        boolean    ignoreMatch) throws Exception
   {
      // For each patient payor row, each active facility row of the highest set sharing its payor
      // (or with a NOPAY payor), each active code link of the group and each active code payor, a
      // billable code yields at most one item per payor. The items are sorted before returning.
      List<PayorItem> returnList = new ArrayList<>();
      
      if(facility != null && patient != null && codeGroup != null && now != null)
      {
         // Only the highest facility and patient set numbers are used from here on.
         int fpsS = getMaxFPS(facility);
         int ppsS = getMaxPPS(patient);
         // These record the deepest stage that matched anything, so an empty result can report
         // which step failed: patient payors, facility, code group, code, or else the PA number.
         int foundPPS = 0; // error checking found Payor
         int foundFacility = 0;
         int foundCodeGroup = 0;
         int foundCode = 0;
         String paNumber; // pre-auth number
         BillType noPay = BillType.NOPAY;
         
         for(PatientPayorSet pps:_patientPayorSet)
            if(pps.getPatient() == patient.getId())
         {
            // ignoreMatch lets an inactive row of the highest set count as found for the error
            // report.
            if ((ignoreMatch || betweenClosed(now, pps.getEffective(), pps.getExpires())) && pps.getSet() == ppsS)
               foundPPS = pps.getPatient();

            // Facility rows are scanned for every patient row of this patient, even one outside
            // the highest set; the billing test below rechecks set and dates.
            for(FacilityPayorSet fps:_facilityPayorSet)
               if (fps.getFacility() == facility.getId() &&
                  fps.getSet() == fpsS &&
                  (fps.getPayor() == pps.getPayor() || fps.getPayor().getBillType() == noPay) &&
                  betweenClosed(now, fps.getEffective(), fps.getExpires()))
               {
                  // Set as soon as any facility row matches, whether or not a code is later
                  // accepted.
                  foundFacility = fps.getFacility();

                  for(ACL codeCodeGroup:_codeCodeGroup)
                     if(codeCodeGroup.getItemB() == codeGroup.getId() &&
                        betweenClosed(now, codeCodeGroup.getEffective(), codeCodeGroup.getExpires()))
                     {
                        foundCodeGroup = codeCodeGroup.getItemB();

                        for(CodePayor cp:_codePayor)
                           if(cp.getCode() == codeCodeGroup.getItemA() &&
                              betweenClosed(now, cp.getEffective(), cp.getExpires()))
                           {
                              // Starts with the facility row's priority; raised to the patient
                              // row's priority further down if that is higher.
                              int priority = fps.getPriority();
                              // In the test below a NOBILL code always passes. Any other code
                              // needs the patient row in the highest set and active on now, a
                              // payor pairing allowed by the NOPAY rule or ignoreMatch, and a code
                              // payor on the facility row's payor with the same rate set id.
                              Code code = getCode(cp.getCode());
                             
                              // ensure the code can be billed to the payor specified
                              if (code != null &&
                                  (code.getFlag(Code.Flags.NOBILL) ||
                                   (pps.getSet() == ppsS &&
                                    (ignoreMatch ||
                                     (fps.getPayor().getBillType() != noPay ||
                                      fps.getPayor() == pps.getPayor())) &&
                                      betweenClosed(now, pps.getEffective(), pps.getExpires())
                                   ) &&
                                   ((code.getFlag(Code.Flags.NOBILL) ||
                                     (cp.getPayor() == fps.getPayor() &&
                                      cp.getRateSet() != null &&
                                      fps.getRateSet() != null &&
                                      cp.getRateSet().getId() == fps.getRateSet().getId()))
                                   )
                                  )
                                 )
                              {
                                 // Reached only when a code passes, so a nonzero value means a
                                 // code was found even if the PA check later skips it.
                                 foundCode = cp.getCode();
                                 
                                 // get the PA Num for the payor\code\treatment date
                                 paNumber = getPANumber(patient.getId(), cp.getPayor(), now, code);
                                 
                                 // Unless ignoreMatch, a code flagged REQ_AUTH with no PA number
                                 // found is skipped and later codes are tried.
                                 if (!ignoreMatch && paNumber.equals("") && code.getFlag(Code.Flags.REQ_AUTH))
                                    continue; // skip codes requiring an auth number when none exists
                                 else
                                 {
                                    // The label order is fixed: PREAUTH first, then NOBILL for
                                    // ignoreMatch or no-bill codes, then N/A when no PA number was
                                    // found; otherwise the real number stays.
                                    if (code.getFlag(Code.Flags.PREAUTH))
                                       paNumber = "PREAUTH";
                                    else
                                    if (ignoreMatch || code.getFlag(Code.Flags.NOBILL))
                                       paNumber = "NOBILL";
                                    else
                                    if (paNumber.equals(""))
                                       paNumber = "N/A";
                                 }
                                 
                                 // Example: facility row priority 1 and patient row priority 3
                                 // give the item priority 3.
                                 if (pps.getPriority() > priority)
                                    priority = pps.getPriority();
                                 
                                 // we could have a duplicate
                                 boolean found = false;
                                 // Payors are compared by instance; the first item found for a
                                 // payor is kept and later codes for the same payor are dropped.
                                 for (PayorItem pi:returnList)
                                    if (pi.getPayor() == cp.getPayor())
                                       found = true;

                                 if (!found)
                                    returnList.add(new PayorItem(priority, cp.getPayor(),
                                                                 code, paNumber, cp, pps, fps));
                              }
                           }
                     }
               }
         }
         
         // set error message if needed
         if(returnList.size() == 0)
            if (foundPPS == 0)
               throw new Exception("No eligible payors found for patient");
            else if(foundFacility == 0)
               throw new Exception("Invalid facility for patient");
            else if(foundCodeGroup == 0)
               throw new Exception("Unable to determine service");
            else if(foundCode == 0)
               throw new Exception("Unable to determine service code");
            else
               throw new Exception("Unable to determine PA Number");
         else if(returnList.size() > 0)
            Collections.sort(returnList);
      }
      
      // With a null facility, patient, code group or date no matching runs and an empty list
      // returns without an exception; otherwise an empty result has already thrown one of the
      // errors above.
      return returnList;
   }

   // returns diagnosis code with the supplied ID
   public DiagCode getDiagCode(int id){ return IdUtils.find(_diagCodes, id); }

   // Returns the list of diagnosis codes with the same passed code
   public List<DiagCode> getDiagCodes(String code)
   {
      // Exact, case-sensitive match on the code string; several diagnosis entries can share one
      // code.
      List<DiagCode> returnList = new ArrayList<>();
      for(DiagCode dc:_diagCodes)
         if(dc.getCode().equals(code))
            returnList.add(dc);
      return returnList;
   }

   public List<String> getTZDisplayNames()
   {
      // An empty or missing zone list shows an error dialog and returns an empty list.
      List<String> returnList = new ArrayList<>();
      if(_timeZones == null || _timeZones.size() == 0)
         MsgDlg.showError(null, "Time zone list is EMPTY!");
      else
         for(CustomTimeZone tz:_timeZones)
            returnList.add(tz.toString());
      return returnList;
   }

   public void addFacilityTimeZone(CustomTimeZone facTimeZone)
   {
      // Adds a zone to the set used when facilities span zones, for example after a facility's
      // zone changes.
      _facZones.add(facTimeZone);
   }

   // returns the time zone object matching the passed id
   public CustomTimeZone getTimeZoneById(int id)
   {
      // The last zone with the id wins; no match shows an error dialog and still returns null, so
      // callers must handle null.
      CustomTimeZone zone = null;
      for(CustomTimeZone tz:_timeZones)
         if(tz.getId() == id)
            zone = tz;
      if(zone == null)
         MsgDlg.showError(null, "FAILED to find time zone with id of " + id);
      return zone;
   }

   public CustomTimeZone getTimeZoneByCanonicalName(String tzName)
   {
      // Matched on the canonical name, which the constructor compares with the JVM zone ID; a miss
      // shows an error dialog and returns null.
      CustomTimeZone zone = null;
      for(CustomTimeZone tz:_timeZones)
         if(tz.getCanonicalName().equals(tzName))
            zone = tz;
      if(zone == null)
         MsgDlg.showError(null, "FAILED to find time zone called " + tzName);
      return zone;
   }

   // returns the time zone object matching the passed name
   public CustomTimeZone getTimeZoneByDisplayName(String tzName)
   {
      // Matched on the display name that getTZDisplayNames lists; a miss shows an error dialog and
      // returns null.
      CustomTimeZone zone = null;
      for(CustomTimeZone tz:_timeZones)
         if(tz.getDisplayName().equals(tzName))
            zone = tz;
      if(zone == null)
         MsgDlg.showError(null, "FAILED to find time zone called " + tzName);
      return zone;
   }

   // ------ SPELL CHECK ------

   /**
    * Load user words for dictionary.
    */
   private void getUserWords(MilanIO io) throws Exception
   {
      // Fetched only once per session; later calls reuse the cached list, so it needs a working
      // connection only the first time.
      if (_userWords == null)
         _userWords = DictionaryTransaction.get(io.getComm());
   }

   /**
    * User dictionary class.
    */
   private class SD extends SpellDictionaryHashMap
   {
      /**
       * Non-static inner class: it reads and appends to the enclosing session's _userWords.
       */
      private MilanIO _io;

      /**
       * Fills the dictionary from the cached user words, loading them first if needed;
       * constructing it offline works only if setOffline or an earlier call already cached them.
       */
      public SD(MilanIO io) throws Exception
      {
         _io = io;
         getUserWords(io);  // make sure, user word have been loaded)

         for (String word:_userWords)
            putWord(word);
      }

      /**
       * Adds a word to the in-memory map only, without sending it anywhere.
       */
      public void loadWord(String word)
      {
         putWord(word);
      }

      @Override
      public void addWord(String word)
      {
         // Online, the new word goes to the server; a failed send shows the error but the word is
         // still added locally. Offline, it is appended to the cached list so a dictionary rebuilt
         // later in this session includes it.
         if (_io.isOnline())
         {
            try
            {
               DictionaryTransaction.send(word, _io.getComm());
            }
            catch (Exception e)
            {
               MsgDlg.showException(null, e);
            }
         }
         else
            _userWords.add(word);

         // The parent's addWord then stores the word in the in-memory dictionary in every case.
         super.addWord(word);
      }
   }

   /**
    * Spell dictionary.
    */
   private transient SpellDictionary _dictionary;

   /**
    * User dictionary.
    */
   private SpellDictionary _userDictionary;

   /**
    * Just-in-time initialization for spell checker.
    */
   public JTextComponentSpellChecker getSpellChecker(Component comp, final MilanIO io)
   {
      // *** Initialize Internal Dictionary ***

      if (_dictionary == null || _userDictionary == null) {
         // Modal, undecorated dialog with an indeterminate bar, shown while the dictionaries load
         // on a worker thread.
         final JDialog dlg = UIUtils.createDialog(comp, true);

         JPanel panel = new JPanel(new GridBagLayout());
         panel.add(new JLabel("Loading dictionary, please wait..."),
            new GBC(0, 0, 1, 1, 0.0, 0.0, GBC.CENTER, GBC.NONE,
                    new Insets(20, 20, 2, 20)));

         JProgressBar bar = new JProgressBar();
         bar.setIndeterminate(true);
         panel.add(bar, new GBC(0, 1, 1, 1, 0.0, 0.0, GBC.CENTER, GBC.NONE,
                                new Insets(2, 20, 20, 20)));
         panel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
         dlg.setContentPane(panel);
         // Undecorated, so the line border set on the panel is the only visible frame.
         dlg.setUndecorated(true);
         dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
         dlg.pack();

         // position the dialog
         if (!UIUtils.forceFit(dlg)){

            // forceFit returning false leaves placement to this code: centered on screen without a
            // parent, otherwise placed relative to it.
            if (dlg.getParent() == null)
               UIUtils.center(dlg);
            else
               dlg.setLocationRelativeTo(dlg.getParent());
         }

         // *** Load dictionaries in a separate Thread ***
         new Thread()
         {
            public void run()
            {
               // Any failure is held here and handed to the event thread, where the dialog shows
               // it.
               Exception finalFailure = null;
               try
               {
                  // find a resource in the jar
                  InputStream resourceStream = this.getClass().getClassLoader().
                          getResourceAsStream("dvns/milan/dictionary");
                  // A missing resource makes getResourceAsStream return null and the reader
                  // constructor throw NullPointerException, which lands in the catch below;
                  // try-with-resources closes both readers once the dictionary is built.
                  try (InputStreamReader dictionary = new InputStreamReader(resourceStream))
                  {
                     // find a resource in the jar
                     resourceStream = this.getClass().getClassLoader().
                             getResourceAsStream("dvns/milan/phonetics");
                     try (InputStreamReader phonetics = new InputStreamReader(resourceStream))
                     {
                        // The main dictionary is built from the word list and the phonetic rules
                        // together.
                        _dictionary = new SpellDictionaryHashMap(dictionary, phonetics);
                     }
                  }
                  // The user dictionary is built after the main one; if it fails, _dictionary
                  // stays set but _userDictionary stays null, so the next call reloads both.
                  _userDictionary = new SD(io);
               }
               catch(Exception e)
               {
                  e.printStackTrace();
                  finalFailure = e;
               }
               // Copied to a final local so the anonymous Runnable can capture it.
               final Exception failure = finalFailure;

               // *** Dispose of dialog ***
               SwingUtilities.invokeLater(new Runnable(){
                  // Runs on the event thread via invokeLater; the modal dialog's event pump
                  // processes it, and dispose ends the blocking setVisible call in
                  // getSpellChecker.
                  public void run() {
                     if (failure != null)
                        MsgDlg.showError(dlg, failure.getMessage());
                     dlg.dispose();
                  }
               });
            }
         }.start();

         // modal until loading finishes or fails
         dlg.setVisible(true);
      }

      // Null here means loading failed and the error was already shown, so no checker is returned.
      if (_dictionary == null || _userDictionary == null)
         return null;

      // A new checker is built on each call, sharing the two dictionaries kept in this session.
      return new JTextComponentSpellChecker(_dictionary, _userDictionary, "Spell Checker");
   }

}
