/*
 * Holds one record of free-text fields plus an effective date, a status and an outcome, and can
 * check it and send it to the server. validate checks lengths and the outcome rules, and
 * validateForPA checks required fields for a given full chart. Both return null when the record
 * passes, otherwise a message object. send writes every field in a fixed order under CMH_AddTFC,
 * takes the new id from the reply and clears needSync, so a second call without re-marking does
 * nothing. equals and hashCode look at contents, never at id, date or needSync.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.data.Validator;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataOutput;
import java.io.Serializable;
import java.util.Objects;

import org.joda.time.LocalDate;

/**
 * One record sent under a program id, marked for sending by needSync. Equality compares field
 * contents, and the hash is taken from some of those contents.
 */
public class TFC implements Id, Serializable {

   /**
    * The Status ids 1 to 4 are the values send writes. toString returns the description instead of
    * the constant name.
    */
   public enum Status implements Id {

      TEMP(1, "Temporary"),
      PERM(2, "Permanent"),
      PRIVATE(3, "Private Placement"),
      CUSTODY(4, "Custody");

      private int     _id;
      private String  _desc;

      private Status(int id, String description) {
         _id = id;
         _desc = description;
      }

      public int getId() {
         return _id;
      }

      @Override
      public String toString() {
         return _desc;
      }

   }

   /**
    * Outcome ids follow the same scheme as Status. Choosing OTHER makes validate demand a
    * non-blank other-outcome text.
    */
   public enum Outcome implements Id {

      REUNION(1, "Reunification"),
      ADOPTION(2, "Adoption"),
      INDEPENDENT(3, "Independent Living"),
      OTHER(4, "Other");


      private int     _id;
      private String  _desc;

      private Outcome(int id, String description) {
         _id = id;
         _desc = description;
      }

      public int getId() {
         return _id;
      }

      @Override
      public String toString() {
         return _desc;
      }

   }

   /**
    * Zero for a record not yet sent. send overwrites it with the detail code from the reply
    * header.
    */
   private int _id;

   /**
    * Must be empty unless the outcome is OTHER. For OTHER it must be non-empty and at most 40
    * characters, as validate checks.
    */
   private String  _outOther;

   private String
      _schName,
      _specialEd,
      _physician,
      _physPhone,
      _physAddr,
      _worker2,
      _wrkr2Phone,
      _wrkr2Addr;

   private String
      _medications,
      _allowance,
      _workerSup,
      _indSkills;

   private String
      _indProvider,
      _subsProvider,
      _subsActs,
      _basicIssues,
      _socialIssues;

   private String
      _basicProvider,
      _basicActs,
      _recProvider,
      _socialProvider,
      _socialActs,
      _crisisPlan,
      _recPlan,
      _wrkr2Sup,
      _indActs;

   private String
      _explainPRes,
      _explainMRes,
      _PLocation,
      _SLocation,
      _PParticipants,
      _SParticipants,
      _PFrequency,
      _SFrequency,
      _PLength,
      _SLength,
      _PResponsibilities,
      _SResponsibilities;

   private String                   //DHS Comments
      _DHSComments;

   /**
    * Set only in the constructor and read by getEffective. Neither equals nor hashCode looks at
    * it.
    */
   private LocalDate
      _effective;

   private Status
      _status;

   private Outcome
      _outcome;

   /**
    * Gates send: when false, send returns false without writing anything. A successful send clears
    * it, and nothing in this class sets it true again after construction.
    */
   private boolean
      _needSync = false;

   /**
    * Stores each argument as given, without copying or null checks. Some parameters land in fields
    * with different names: primary goes to _workerSup, secondary to _worker2, reccent to
    * _recProvider, subscent to _subsActs, phoneResExp to _explainPRes and mailResExp to
    * _explainMRes. Pass empty strings rather than null for the text fields, since validate, equals
    * and send call methods on them.
    */
   public TFC (int id, LocalDate effective, Status status,
         Outcome outcome, String outOther,
         String schName, String sped,
         String respPhys, String physPhone, String physAddr,
         String primary, String secondary, String wrkr2Phone,
         String wrkr2Addr, String wrkr2Sup,
         String meds, String allow, String indplan,
         String indprovider, String indact, String reccent,
         String subsprov, String subscent,
         String basicLiving, String basicLivingProv,
         String basicLivingActs, String social,
         String socialProv, String socialActs,
         String crisisPlan, String recPlan, String PFreq,
         String PLength, String Plocat, String PPart, String PRes,
         String SFreq, String SLength, String SLocat, String SPart,
         String SRes, String phoneResExp,
         String mailResExp, String DHSComm,
         boolean needSync)
   {
      _id = id;

      _effective = effective;
      _status = status;
      _outcome = outcome;
      _outOther = outOther;

      _schName = schName;
      _specialEd = sped;
      _physician = respPhys;
      _physPhone = physPhone;
      _physAddr = physAddr;
      _workerSup = primary;
      _worker2 = secondary;
      _wrkr2Phone = wrkr2Phone;
      _wrkr2Addr = wrkr2Addr;
      _wrkr2Sup = wrkr2Sup;
      _medications = meds;
      _allowance = allow;
      _indSkills = indplan;
      _indProvider = indprovider;
      _indActs = indact;
      _recProvider = reccent;
      _subsProvider = subsprov;
      _subsActs = subscent;
      _basicIssues = basicLiving;
      _basicProvider = basicLivingProv;
      _basicActs = basicLivingActs;
      _socialIssues = social;
      _socialProvider = socialProv;
      _socialActs = socialActs;
      _crisisPlan = crisisPlan;
      _recPlan = recPlan;
      _PFrequency = PFreq;
      _PLength = PLength;
      _PLocation = Plocat;
      _PParticipants = PPart;
      _PResponsibilities = PRes;
      _SFrequency = SFreq;
      _SLength = SLength;
      _SLocation = SLocat;
      _SParticipants = SPart;
      _SResponsibilities = SRes;
      _explainPRes = phoneResExp;
      _explainMRes = mailResExp;
      _DHSComments = DHSComm;

      _needSync = needSync;
   }


   @Override
   public int getId()
   {
      return _id;
   }

   public LocalDate getEffective()
   {
      return _effective;
   }


   public Status getStatus()
   {
      return _status;
   }


   public Outcome getOutcome()
   {
      return _outcome;
   }


   public String getOutOther()
   {
      return _outOther;
   }


   public String getSchName()
   {
      return _schName;
   }


   public String getSpecialEd()
   {
      return _specialEd;
   }


   public String getPhysician()
   {
      return _physician;
   }


   public String getPhysPhone()
   {
      return _physPhone;
   }


   public String getPhysAddr()
   {
      return _physAddr;
   }


   public String getWorkerSup()
   {
      return _workerSup;
   }


   public String getWorker2()
   {
      return _worker2;
   }


   public String getWrkr2Phone()
   {
      return _wrkr2Phone;
   }


   public String getWrkr2Addr()
   {
      return _wrkr2Addr;
   }


   public String getWrkr2Sup()
   {
      return _wrkr2Sup;
   }

   public String getMedications()
   {
      return _medications;
   }


   public String getAllowance()
   {
      return _allowance;
   }


   public String getIndSkills()
   {
      return _indSkills;
   }


   public String getIndProvider()
   {
      return _indProvider;
   }


   public String getIndActs()
   {
      return _indActs;
   }


   public String getRecProvider()
   {
      return _recProvider;
   }


   public String getSubsProvider()
   {
      return _subsProvider;
   }


   public String getSubsActs()
   {
      return _subsActs;
   }


   public String getBasicIssues()
   {
      return _basicIssues;
   }


   public String getBasicProvider()
   {
      return _basicProvider;
   }


   public String getBasicActs()
   {
      return _basicActs;
   }


   public String getSocialIssues()
   {
      return _socialIssues;
   }


   public String getSocialProvider()
   {
      return _socialProvider;
   }


   public String getSocialActs()
   {
      return _socialActs;
   }


   public String getCrisisPlan()
   {
      return _crisisPlan;
   }


   public String getRecPlan()
   {
      return _recPlan;
   }


   public String getPFrequency()
   {
      return _PFrequency;
   }


   public String getPLength()
   {
      return _PLength;
   }


   public String getPLocation()
   {
      return _PLocation;
   }


   public String getPParts()
   {
      return _PParticipants;
   }


   public String getPResps()
   {
      return _PResponsibilities;
   }


   public String getSFrequency()
   {
      return _SFrequency;
   }


   public String getSLength()
   {
      return _SLength;
   }


   public String getSLocation()
   {
      return _SLocation;
   }


   public String getSParts()
   {
      return _SParticipants;
   }


   public String getSResps()
   {
      return _SResponsibilities;
   }


   /**
    * Returns the explanation of phone restrictions, not the parental responsibilities; getPResps
    * returns those.
    */
   public String getPRes()
   {
      return _explainPRes;
   }


   /**
    * Returns the explanation of mail restrictions, passed to the constructor as mailResExp.
    */
   public String getMRes()
   {
      return _explainMRes;
   }


   public String getDHSComments()
   {
      return _DHSComments;
   }


   //checks required fields unless the full chart is NONE or OPTIONAL
   public Object validateForPA(Patient.FullChart fc)
   {
      if((fc == Patient.FullChart.NONE || fc == Patient.FullChart.OPTIONAL))
         return null;
      // Returns null when every check passes. Otherwise it returns the StringBuffer at the first
      // check whose Validator.require call returns true, so the order of these lines decides which
      // field is reported. Status, outcome, the parental and sibling contact fields and the DHS
      // comments are not required here; validate checks only their lengths.
      StringBuffer sb = new StringBuffer();

      // The lengths are 40 for names and phones, 80 for addresses and providers, and 1200 for
      // longer text, the same limits validate uses for these fields.
      if (Validator.require(_schName, 40, "School Name", sb)) return sb;

      if (Validator.require(_physician, 40, "Responsible Physician Name", sb)) return sb;
      if (Validator.require(_physPhone, 40, "Responsible Physician Phone", sb)) return sb;
      if (Validator.require(_workerSup, 40, "Primary Case Worker Supervisor", sb)) return sb;

      if (Validator.require(_worker2, 40, "Secondary Case Worker Name", sb)) return sb;
      if (Validator.require(_wrkr2Phone, 40, "Secondary Case Worker Phone", sb)) return sb;
      if (Validator.require(_wrkr2Addr, 40, "Secondary Case Worker Address", sb)) return sb;
      if (Validator.require(_wrkr2Sup, 40, "Secondary Case Worker Supervisor", sb)) return sb;
      if (Validator.require(_physAddr, 80, "Responsible Physician Address", sb)) return sb;

      if (Validator.require(_indProvider, 80, "Independent Living Skills Provider", sb)) return sb;
      if (Validator.require(_recProvider, 80, "Recreational Activities Provider", sb)) return sb;
      if (Validator.require(_subsProvider, 80, "Substance Abuse Provider", sb)) return sb;
      if (Validator.require(_basicProvider, 80, "Basic Living Provider", sb)) return sb;
      if (Validator.require(_socialProvider, 80, "Social Skills Provider", sb)) return sb;

      if (Validator.require(_indActs, 1200, "Independent Living Skills Activities", sb)) return sb;
      if (Validator.require(_subsActs, 1200, "Substance Abuse Activities", sb)) return sb;
      if (Validator.require(_basicIssues, 1200, "Basic Living Issues", sb)) return sb;
      if (Validator.require(_basicActs, 1200, "Basic Living Activities", sb)) return sb;
      if (Validator.require(_socialIssues, 1200, "Social Skills Issues", sb)) return sb;
      if (Validator.require(_medications, 1200, "Medications", sb)) return sb;
      if (Validator.require(_allowance, 1200, "Allowance", sb)) return sb;
      if (Validator.require(_indSkills, 1200, "Independent Living Skills Plan", sb)) return sb;
      if (Validator.require(_specialEd, 1200, "Special Education Services", sb)) return sb;
      if (Validator.require(_socialActs, 1200, "Social Skills Activities", sb)) return sb;
      if (Validator.require(_crisisPlan, 1200, "Crisis Intervention/Management Plan", sb)) return sb;
      if (Validator.require(_recPlan, 1200, "Recreational Activities Plan", sb)) return sb;
      return null;
   }


   /**
    * Passing skip as true returns null at once. Otherwise the result is null when all checks pass,
    * a String for the status and outcome rules, or the StringBuffer from the first failing
    * Validator.limit call, so callers must handle both types.
    */
   public Object validate(boolean skip)
   {
      if (skip)
         return null;

      if (_status == null)
         return "Status is required";
      if (_outcome == null)
         return "Outcome is required";
      // OTHER needs text, and every other outcome needs none. For example, outcome ADOPTION with
      // other text "x" returns "Other Outcome must be blank". _outOther must be non-null here, or
      // length() throws.
      if (_outcome == Outcome.OTHER)
      {
         if (_outOther.length() == 0)
            return "Other Outcome must not be blank";
      }
      else if (_outOther.length() > 0)
         return "Other Outcome must be blank";

      StringBuffer sb = new StringBuffer();

      // From here the checks stop at the first field for which Validator.limit returns true, and
      // that buffer is returned.
      if (Validator.limit(_outOther, 40, "Other Outcome", sb)) return sb;

      if (Validator.limit(_schName, 40, "School Name", sb)) return sb;

      if (Validator.limit(_physician, 40, "Responsible Physician Name", sb)) return sb;
      if (Validator.limit(_physPhone, 40, "Responsible Physician Phone", sb)) return sb;
      if (Validator.limit(_workerSup, 40, "Primary Case Worker Supervisor", sb)) return sb;

      if (Validator.limit(_worker2, 40, "Secondary Case Worker Name", sb)) return sb;
      if (Validator.limit(_wrkr2Phone, 40, "Secondary Case Worker Phone", sb)) return sb;
      if (Validator.limit(_wrkr2Addr, 40, "Secondary Case Worker Address", sb)) return sb;
      if (Validator.limit(_wrkr2Sup, 40, "Secondary Case Worker Supervisor", sb)) return sb;
      if (Validator.limit(_physAddr, 80, "Responsible Physician Address", sb)) return sb;

      if (Validator.limit(_indProvider, 80, "Independent Living Skills Provider", sb)) return sb;
      if (Validator.limit(_recProvider, 80, "Recreational Activities Provider", sb)) return sb;
      if (Validator.limit(_subsProvider, 80, "Substance Abuse Provider", sb)) return sb;
      if (Validator.limit(_basicProvider, 80, "Basic Living Provider", sb)) return sb;
      if (Validator.limit(_socialProvider, 80, "Social Skills Provider", sb)) return sb;

      if (Validator.limit(_indActs, 1200, "Independent Living Skills Activities", sb)) return sb;
      if (Validator.limit(_subsActs, 1200, "Substance Abuse Activities", sb)) return sb;
      if (Validator.limit(_basicIssues, 1200, "Basic Living Issues", sb)) return sb;
      if (Validator.limit(_basicActs, 1200, "Basic Living Activities", sb)) return sb;
      if (Validator.limit(_socialIssues, 1200, "Social Skills Issues", sb)) return sb;
      if (Validator.limit(_medications, 1200, "Medications", sb)) return sb;
      if (Validator.limit(_allowance, 1200, "Allowance", sb)) return sb;
      if (Validator.limit(_indSkills, 1200, "Independent Living Skills Plan", sb)) return sb;
      if (Validator.limit(_specialEd, 1200, "Special Education Services", sb)) return sb;
      if (Validator.limit(_socialActs, 1200, "Social Skills Activities", sb)) return sb;
      if (Validator.limit(_crisisPlan, 1200, "Crisis Intervention/Management Plan", sb)) return sb;
      if (Validator.limit(_recPlan, 1200, "Recreational Activities Plan", sb)) return sb;

      // Contact frequency, length, location and participants allow 255 characters. The
      // responsibilities allow 1200, the restriction explanations 255 and the DHS comments 1200.
      if (Validator.limit(_PFrequency, 255, "Parental Contact Frequency", sb)) return sb;
      if (Validator.limit(_PLength, 255, "Parental Contact Length", sb)) return sb;
      if (Validator.limit(_PLocation, 255, "Parental Contact Location", sb)) return sb;
      if (Validator.limit(_PParticipants, 255, "Parental Contact Participants", sb)) return sb;
      if (Validator.limit(_PResponsibilities, 1200, "Parental Responsibilities", sb)) return sb;
      if (Validator.limit(_SFrequency, 255, "Sibling Contact Frequency", sb)) return sb;
      if (Validator.limit(_SLength, 255, "Sibling Contact Length", sb)) return sb;
      if (Validator.limit(_SLocation, 255, "Sibling Contact Location", sb)) return sb;
      if (Validator.limit(_SParticipants, 255, "Sibling Contact Participants", sb)) return sb;
      if (Validator.limit(_SResponsibilities, 1200, "Sibling Responsibilities", sb)) return sb;
      if (Validator.limit(_explainPRes, 255, "Explanation of Phone Restrictions", sb)) return sb;
      if (Validator.limit(_explainMRes, 255, "Explanation of Mail Restrictions", sb)) return sb;
      if (Validator.limit(_DHSComments, 1200, "DHS Worker Comments", sb)) return sb;


      return null;
   }


   /**
    * Returns false and does no I/O unless needSync is set. Otherwise it writes the whole record,
    * reads the reply and returns true.
    */
   public boolean send(int patientId, HTTPComm comm)
      throws Exception
   {
      if ( !_needSync )
         return false;
      // Logs the transaction before opening the output for the same transaction name and version
      // number.
      Transaction.log("CMH_AddTFC", 1, "Send");
      DataOutput output = comm.getOutput("CMH_AddTFC", 1);
      LocalDate ms = _effective;
      if (_id == 0)
         ms = new LocalDate();
      // Fields are written by position, with no names or count: patient id, status id, outcome id,
      // then forty UTF strings in this order. Adding or moving a field changes the layout sent.
      output.writeInt(patientId);
      // A null status or outcome is written as 0, a value no constant uses, since their ids start
      // at 1.
      output.writeInt(_status == null ? 0 : _status.getId());
      output.writeInt(_outcome == null ? 0 : _outcome.getId());
      // writeUTF throws on null and on text over 65535 encoded bytes. The 1200-character ceiling
      // in validate stays within that, at most 3600 bytes.
      output.writeUTF(_outOther);
      output.writeUTF(_schName);
      output.writeUTF(_specialEd);
      output.writeUTF(_physician);
      output.writeUTF(_physPhone);
      output.writeUTF(_physAddr);
      output.writeUTF(_workerSup);
      output.writeUTF(_worker2);
      output.writeUTF(_wrkr2Phone);
      output.writeUTF(_wrkr2Addr);
      output.writeUTF(_wrkr2Sup);
      output.writeUTF(_medications);
      output.writeUTF(_allowance);
      output.writeUTF(_indSkills);
      output.writeUTF(_indProvider);
      output.writeUTF(_indActs);
      output.writeUTF(_recProvider);
      output.writeUTF(_subsProvider);
      output.writeUTF(_subsActs);
      output.writeUTF(_basicIssues);
      output.writeUTF(_basicProvider);
      output.writeUTF(_basicActs);
      output.writeUTF(_socialIssues);
      output.writeUTF(_socialProvider);
      output.writeUTF(_socialActs);
      output.writeUTF(_crisisPlan);
      output.writeUTF(_recPlan);
      output.writeUTF(_PFrequency);
      output.writeUTF(_PLength);
      output.writeUTF(_PLocation);
      output.writeUTF(_PParticipants);
      output.writeUTF(_PResponsibilities);
      output.writeUTF(_SFrequency);
      output.writeUTF(_SLength);
      output.writeUTF(_SLocation);
      output.writeUTF(_SParticipants);
      output.writeUTF(_SResponsibilities);
      output.writeUTF(_explainPRes);
      output.writeUTF(_explainMRes);
      output.writeUTF(_DHSComments);
      // The reply is read only after every field is written, and its header's detail code becomes
      // this record's id. If processReturnHeader throws, _needSync stays set, so a later call
      // sends the record again.
      _id = Transaction.processReturnHeader(comm.getInput(), 1).detailCode;
      _needSync = false;
      return true;
   }


   /**
    * Compares status and outcome by reference, which works because they are enum constants, then
    * every text field with String.equals. The id, effective date and needSync are ignored, so a
    * sent record and an unsent copy with the same contents are equal.
    */
   @Override
   public boolean equals(Object ob)
   {
      if (ob == this)
         return true;
      if (ob == null)
         return false;
      if (!(ob instanceof TFC))
         return false;
      TFC e = (TFC) ob;
           if (_status != e._status)  return false;
      else if (_outcome != e._outcome)  return false;

      // Text fields are dereferenced on this side, so a null here throws, while a null on the
      // other side only yields false.
      if (!_outOther.equals(e._outOther))  return false;

      if (!_schName.equals(e._schName))  return false;
      if (!_specialEd.equals(e._specialEd)) return false;

      if (!_physician.equals(e._physician)) return false;
      if (!_physPhone.equals(e._physPhone)) return false;
      if (!_physAddr.equals(e._physAddr)) return false;
      if (!_workerSup.equals(e._workerSup)) return false;

      if (!_worker2.equals(e._worker2)) return false;
      if (!_wrkr2Phone.equals(e._wrkr2Phone)) return false;
      if (!_wrkr2Addr.equals(e._wrkr2Addr)) return false;
      if (!_wrkr2Sup.equals(e._wrkr2Sup)) return false;
      if (!_medications.equals(e._medications)) return false;
      if (!_allowance.equals(e._allowance)) return false;
      if (!_indSkills.equals(e._indSkills)) return false;
      if (!_indProvider.equals(e._indProvider)) return false;
      if (!_indActs.equals(e._indActs)) return false;
      if (!_recProvider.equals(e._recProvider)) return false;
      if (!_subsProvider.equals(e._subsProvider)) return false;
      if (!_subsActs.equals(e._subsActs)) return false;
      if (!_basicIssues.equals(e._basicIssues)) return false;
      if (!_basicProvider.equals(e._basicProvider)) return false;
      if (!_basicActs.equals(e._basicActs)) return false;
      if (!_socialIssues.equals(e._socialIssues)) return false;
      if (!_socialProvider.equals(e._socialProvider)) return false;
      if (!_socialActs.equals(e._socialActs)) return false;
      if (!_crisisPlan.equals(e._crisisPlan)) return false;
      if (!_recPlan.equals(e._recPlan)) return false;

      if (!_PFrequency.equals(e._PFrequency)) return false;
      if (!_PLength.equals(e._PLength)) return false;
      if (!_PLocation.equals(e._PLocation)) return false;
      if (!_PParticipants.equals(e._PParticipants)) return false;
      if (!_PResponsibilities.equals(e._PResponsibilities)) return false;
      if (!_SFrequency.equals(e._SFrequency)) return false;
      if (!_SLength.equals(e._SLength)) return false;
      if (!_SLocation.equals(e._SLocation)) return false;
      if (!_SParticipants.equals(e._SParticipants)) return false;
      if (!_SResponsibilities.equals(e._SResponsibilities)) return false;
      if (!_explainPRes.equals(e._explainPRes)) return false;
      if (!_explainMRes.equals(e._explainMRes)) return false;

      if (!_DHSComments.equals(e._DHSComments)) return false;

      return true;
   }


   /**
    * Objects.hash accepts null values. Records that differ only in fields outside these five share
    * a hash but still compare unequal.
    */
   @Override
   public int hashCode()
   {
      // Built only from fields that equals compares, so equal records hash alike.
      return Objects.hash(_status, _outcome, _outOther, _schName, _physician);
   }




}
