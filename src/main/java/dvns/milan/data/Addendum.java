/*
 * Holds a patient's discharge addendum: a discharge date, a rights-updated date, an effective
 * date, a post-discharge contact answer and twelve narrative texts. validate requires the contact
 * answer and runs a 1200-character Validator.limit check on each text. validateForPA runs
 * Validator.require on each text, but only when the full chart is neither NONE nor OPTIONAL. send
 * posts the record through CMH_AddAddendum only when it is marked for sync, stamping today as the
 * effective date. It then stores the returned detail code as the id and clears the mark.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.data.Validator;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataOutput;
import java.io.Serializable;

import org.joda.time.LocalDate;

public class Addendum implements Id, Serializable
{
  private int _id;
  private LocalDate _dischargeDate;
  private LocalDate _rights;
  private LocalDate _effective;
  private Lookup.YesNo _postDischarge;
  private String _strengths;
  private String _liabilities;
  private String _integration;
  private String _schoolCollab;
  private String _gains;
  private String _commRefs;
  private String _discharge;
  private String _resources;
  private String _aftercare;
  private String _clientPrefs;
  private String _abilities;
  private String _needs;
  /**
   * Comes straight from the constructor's caller, and send posts nothing unless it is true.
   */
  private boolean _needSync;

  public Addendum(int id, LocalDate dischargeDate, LocalDate rights,
                  LocalDate effective,
                  String strengths, String abilities, String liabilities,
                  String needs,
                  String integration, String schoolCollab, String commRefs,
                  String resources, String gains,
                  String discharge, String aftercare, String clientPrefs,
                  Lookup.YesNo postDischarge, boolean needSync
                  )
                  
  {
    _id = id;
    _dischargeDate = dischargeDate;
    _rights = rights;
    _effective = effective;
    _strengths = strengths;
    _abilities = abilities;
    _liabilities = liabilities;
    _needs = needs;

    _integration = integration;
    _schoolCollab = schoolCollab;
    _commRefs = commRefs;
    _resources = resources;
    _gains = gains;
    _discharge = discharge;
    _aftercare = aftercare;
    _clientPrefs = clientPrefs;

    _postDischarge= postDischarge;
    _needSync = needSync;
  }

  /**
   * Gives an empty placeholder: id 0, empty texts, contact NO and today's effective date. It is
   * not marked for sync, so send returns false for it. Its empty strings let equals compare it
   * without null texts.
   */
  public static Addendum getBogus()
  {
    return new Addendum(0,null,null,new LocalDate(),
        "", "", "",  "",
        "", "", "",  "",
        "", "", "",  "",
        Lookup.YesNo.NO,false
        );
  }

  public int getId()
  {
    return _id;
  }

  public LocalDate getDischargeDate()
  {
    return _dischargeDate;
  }

  public LocalDate getRightsUpdated()
  {
    return _rights;
  }

  public LocalDate getEffective()
  {
    return _effective;
  }

  public Lookup.YesNo getPostDischarge()
  {
    return _postDischarge;
  }

  public String getStrengths()
  {
    return _strengths;
  }

  public String getAbilities()
  {
    return _abilities;
  }

  public String getLiabilities()
  {
    return _liabilities;
  }

  public String getNeeds()
  {
    return _needs;
  }

  public String getIntegration()
  {
    return _integration;
  }

  public String getSchoolCollab()
  {
    return _schoolCollab;
  }

  public String getCommRefs()
  {
    return _commRefs;
  }

  public String getResources()
  {
    return _resources;
  }

  public String getGains()
  {
    return _gains;
  }

  public String getDischarge()
  {
    return _discharge;
  }

  public String getAftercare()
  {
    return _aftercare;
  }

  public String getClientPrefs()
  {
    return _clientPrefs;
  }

   /**
    * Each required text is checked in a fixed order, and the buffer is returned as soon as any
    * Validator.require call returns true, so at most one field is reported.
    */
   public Object validateForPA(Patient.FullChart fullChart)
  {
    if(fullChart == Patient.FullChart.NONE || fullChart == Patient.FullChart.OPTIONAL)
      return null;

    // a required full chart needs every narrative field filled in:
    StringBuffer problems = new StringBuffer();
    if(Validator.require(_strengths, 1200, "Strengths",problems))
      return problems;
    if(Validator.require(_abilities, 1200, "Abilities",   problems))
      return problems;
    if(Validator.require(_liabilities, 1200, "Liabilities",   problems))
      return problems;
    if(Validator.require(_needs, 1200, "Needs", problems))
      return problems;

    if(Validator.require(_integration, 1200, "Community Integration", problems))
      return problems;
    if(Validator.require(_schoolCollab, 1200, "School Collaboration", problems))
      return problems;
    if(Validator.require(_commRefs, 1200, "Community Service Refs", problems))
      return problems;
    if(Validator.require(_discharge, 1200, "Discharge Criteria", problems))
      return problems;

    if(Validator.require(_resources, 1200, "Caregiver Resources", problems))
      return problems;
    if(Validator.require(_aftercare, 1200, "Discharge Aftercare", problems))
      return problems;
    if(Validator.require(_clientPrefs, 1200, "Client Preferences", problems))
      return problems;
    if(Validator.require(_gains, 1200, "Gains Achieved", problems))
      return problems;
    return null;
  }


  /**
   * A missing post-discharge answer is reported before any text check. A text problem comes back
   * as the StringBuffer itself, not a String.
   */
  public Object validate(boolean skip)
  {
    if(skip) return null;
    if(_postDischarge == null)
      return "PostDischarge Contact required";

    StringBuffer problems = new StringBuffer();
    if(Validator.limit(_strengths, 1200, "Strengths",problems))
      return problems;
    if(Validator.limit(_abilities, 1200, "Abilities",   problems))
      return problems;
    if(Validator.limit(_liabilities, 1200, "Liabilities",   problems))
      return problems;
    if(Validator.limit(_needs, 1200, "Needs", problems))
      return problems;

    if(Validator.limit(_integration, 1200, "Community Integration", problems))
      return problems;
    if(Validator.limit(_schoolCollab, 1200, "School Collaboration", problems))
      return problems;
    if(Validator.limit(_commRefs, 1200, "Community Service Refs", problems))
      return problems;
    if(Validator.limit(_discharge, 1200, "Discharge Criteria", problems))
      return problems;

    if(Validator.limit(_resources, 1200, "Caregiver Resources", problems))
      return problems;
    if(Validator.limit(_aftercare, 1200, "Discharge Aftercare", problems))
      return problems;
    if(Validator.limit(_clientPrefs, 1200, "Client Preferences", problems))
      return problems;
    if(Validator.limit(_gains, 1200, "Gains Achieved", problems))
      return problems;
    return null;
  }

  /**
   * Returns false with no I/O when not marked. Otherwise it writes the record, reads the reply
   * header and returns true.
   */
  public boolean send(int patientId, HTTPComm comm) throws Exception
  {
    if(!_needSync)
      return false;

    //1) log change to database:
    Transaction.log("CMH_AddAddendum", 1, "Send");
    DataOutput out = comm.getOutput("CMH_AddAddendum", 1);
    out.writeInt(patientId);
    // The effective date is overwritten with today before it is written and stays that way after
    // the send, even for records that already had an id.
    _effective = new LocalDate();
    out.writeUTF(DateUtils.formatSQLDate(_dischargeDate));
    out.writeUTF(DateUtils.formatSQLDate(_rights));
    out.writeUTF(DateUtils.formatSQLDate(_effective));
    // When no post-discharge answer is set, 2 is written in its place.
    out.writeInt(_postDischarge == null ? 2 : _postDischarge.getId());
    // The texts go out as resources, discharge, aftercare, gains, then client preferences in the
    // second group, an order that differs from the constructor's. The receiving side must read
    // them in this order.
    out.writeUTF(_strengths);
    out.writeUTF(_abilities);
    out.writeUTF(_liabilities);
    out.writeUTF(_needs);

    out.writeUTF(_integration);
    out.writeUTF(_schoolCollab);
    out.writeUTF(_commRefs);
    out.writeUTF(_resources);
    out.writeUTF(_discharge);
    out.writeUTF(_aftercare);
    out.writeUTF(_gains);
    out.writeUTF(_clientPrefs);

    //2) process result:
    Transaction.ReturnHeader trans = Transaction.processReturnHeader(comm.getInput(), 1);
    // The server's detail code becomes the id, and the cleared mark stops a repeat post of the
    // same data.
    _id = trans.detailCode;
    _needSync = false;
    return true;
  }

 /**
  * Texts are compared with String.equals on this object's values, so every text here must be
  * non-null. The effective date, id and sync mark are not compared.
  */
 public boolean equals(Object obj)
  {
    if(obj == this)
      return true;
    if(obj == null)
      return false;
    if(!(obj instanceof Addendum))
      return false;

    Addendum addendum = (Addendum) obj;
    if(!_strengths.equals(addendum._strengths)) return false;
    if(!_abilities.equals(addendum._abilities)) return false;
    if(!_liabilities.equals(addendum._liabilities)) return false;
    if(!_needs.equals(addendum._needs)) return false;

    if(!_integration.equals(addendum._integration)) return false;
    if(!_schoolCollab.equals(addendum._schoolCollab)) return false;
    if(!_commRefs.equals(addendum._commRefs)) return false;

    if(!_resources.equals(addendum._resources)) return false;
    if(!_discharge.equals(addendum._discharge)) return false;
    if(!_aftercare.equals(addendum._aftercare)) return false;
    if(!_clientPrefs.equals(addendum._clientPrefs)) return false;
    if(!_gains.equals(addendum._gains)) return false;

    if(_postDischarge != addendum._postDischarge) return false;
    // .............................................
    // null checking discharge date:
    if(_dischargeDate != null && addendum._dischargeDate == null)
      return false;
    else if(_dischargeDate == null && addendum._dischargeDate != null)
      return false;
    else if(_dischargeDate != null && !_dischargeDate.equals(addendum._dischargeDate))
      return false;
    // .............................................
    // effective date is not compared.

    // .............................................
    // null checking date rights was  updated:
    if(_rights != null && addendum._rights == null)
      return false;
    else if(_rights == null && addendum._rights != null)
      return false;
    else if(_rights != null && !_rights.equals(addendum._rights))
      return false;
    // .............................................
    return true;
  }

  /**
   * Built only from fields that equals compares, so equal addenda hash alike whatever their id.
   */
  public int hashCode()
  {
    int result = _strengths == null ? 0 : _strengths.hashCode();
    result = 31 * result + (_dischargeDate == null ? 0 : _dischargeDate.hashCode());
    return result;
  }
}
