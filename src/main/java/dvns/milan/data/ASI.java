/*
 * Holds one set of ASI and TASI severity scores for a patient, with a change stage and an
 * effective date. A record is either read back from a binary stream, which leaves it unmarked, or
 * built from entered values, which marks it as needing sync. validate checks the scores and stage,
 * and send posts a marked record through the CMH_AddASI transaction. After a send, the record
 * takes the server's detail code as its id and drops the sync mark, so a second send does nothing.
 * equals compares only the scores and the stage.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;

import org.joda.time.LocalDate;

public class ASI implements Id, Serializable
{
  /**
   * Ids run 1 to 6 in declaration order, and the stream constructor depends on that: a stored
   * stage byte n selects values()[n-1], so 3 gives PREP.
   */
  public enum Stage implements Id
  {
    PRECONT(1, "Pre-Contemplation"),
    CONT(2, "Contemplation"),
    PREP(3, "Preparation"),
    ACTION(4, "Action"),
    MAINT(5, "Maintenance"),
    UNKNOWN(6, "Unknown");

    /**
     * send writes this number as the stage, and 0 stands for no stage.
     */
    private int _id;
    private String _desc;

    private Stage(int id, String desc)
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
   * 0 marks a record the server has not stored yet, and send replaces it with the returned detail
   * code.
   */
  private int _id;
  private int _medical;
  private int _employ;
  private int _alcoholUse;
  private int _drugUse;
  private int _legalStatus;
  private int _familySocial;
  private int _psychStatus;
  private int _chemical;
  private int _school;
  private int _empSup;
  private int _family;
  private int _peerSoc;
  private int _legal;
  private int _psychiatric;
  private LocalDate _effective;
  private Stage _stage;
  /**
   * Left false for records read from the stream and set true by the value constructor, so only
   * newly entered scores get posted.
   */
  private boolean _needSync = false;

  /**
   * Reads fourteen score bytes, then one stage byte, then a UTF date string, in exactly that
   * order.
   */
  public ASI(int id, DataInput in) throws Exception
  {
    _id = id;
    _medical = in.readByte();
    _employ = in.readByte();
    _alcoholUse = in.readByte();
    _drugUse = in.readByte();
    _legalStatus = in.readByte();
    _familySocial = in.readByte();
    _psychStatus = in.readByte();
    _chemical = in.readByte();
    _school = in.readByte();
    _empSup = in.readByte();
    _family = in.readByte();
    _peerSoc = in.readByte();
    _legal = in.readByte();
    _psychiatric = in.readByte();
    byte stage = in.readByte();
    // A stage byte of 0 leaves no stage, which validate later rejects. Any byte below 0 or above 6
    // makes the array lookup throw ArrayIndexOutOfBoundsException.
    if(stage == 0) _stage = null;
    else _stage = Stage.values()[stage-1];
    _effective = DateUtils.UTF2LocalDate(in.readUTF());
  }

  /**
   * The id stays 0 and the record is marked for sync, so the next send posts it and substitutes
   * today's date.
   */
  public ASI(int medical, int employ, int alcoholUse, int drugUse,
             int legalStatus, int familySocial, int psychStatus,
             int chemical, int school, int empSup, int family, int peerSoc,
             int legal, int psychiatric, LocalDate effective, Stage stage)
  {
    _id = 0;
    _medical = medical;
    _employ = employ;
    _alcoholUse = alcoholUse;
    _drugUse = drugUse;
    _legalStatus = legalStatus;
    _familySocial = familySocial;
    _psychStatus = psychStatus;
    _chemical = chemical;
    _school = school;
    _empSup = empSup;
    _family = family;
    _peerSoc = peerSoc;
    _legal = legal;
    _psychiatric = psychiatric;
    _effective = effective;
    _stage = stage;
    _needSync = true;
  }

  public int getId()
  {
    return _id;
  }

  public int getASIMedical()
  {
    return _medical;
  }

  public int getASIEmploy()
  {
    return _employ;
  }

  public int getASIAlcoholUse()
  {
    return _alcoholUse;
  }

  public int getASIDrugUse()
  {
    return _drugUse;
  }

  public int getASILegalStatus()
  {
    return _legalStatus;
  }

  public int getASIFamily_Social()
  {
    return _familySocial;
  }

  public int getASIPsychStatus()
  {
    return _psychStatus;
  }

  public int getTASIChemical()
  {
    return _chemical;
  }

  public int getTASISchool()
  {
    return _school;
  }

  public int getTASIEmpSup()
  {
    return _empSup;
  }

  public int getTASIFamily()
  {
    return _family;
  }

  public int getTASIPeerSoc()
  {
    return _peerSoc;
  }

  public int getTASILegal()
  {
    return _legal;
  }

  public int getTASIPsychiatric()
  {
    return _psychiatric;
  }

  public LocalDate getEffective()
  {
    return _effective;
  }

  public Stage getStage()
  {
    return _stage;
  }

  public Object validateForPA(Patient.FullChart fullChart)
  {
    if(fullChart == Patient.FullChart.NONE || fullChart == Patient.FullChart.OPTIONAL)
      return null;

    return null;
  }

  /**
   * Returns the message for the first failed check, or null when everything passes or skip is
   * true.
   */
  public Object validate(boolean skip)
  {
    if(skip) return null;

    // With seven TASI values the count of 9s must be 0 or 7. For example, three 9s leaves 3 % 7 =
    // 3, which is nonzero, so the message is returned.
    int nines = 0;
    int[] tasi =
        new int[]{_chemical, _school, _empSup, _family, _peerSoc, _legal, _psychiatric};
    for(int i = 0; i < tasi.length; i++)
      if(tasi[i] == 9) nines++;
    if(nines != 0 && (nines % tasi.length) != 0)
      return "If one TASI value is 9, ALL values must be 9.";

    // The seven ASI scores each accept only 0 through 9.
    if(_medical < 0 || _medical > 9)
      return "'Medical' must be 0-9";
    if(_employ < 0 || _employ > 9)
      return "'Employ/Support' must be 0-9";
    if(_alcoholUse < 0 || _alcoholUse > 9)
      return "'Alcohol Use' must be 0-9";
    if(_drugUse < 0 || _drugUse > 9)
      return "'Drug Use' must be 0-9";

    if(_legalStatus < 0 || _legalStatus > 9)
      return "'Legal Status' must be 0-9";
    if(_familySocial < 0 || _familySocial > 9)
      return "'Family/Social Rel.' must be 0-9";
    if(_psychStatus < 0 || _psychStatus > 9)
      return "'Psychiatric Status' must be 0-9";

    // Each TASI score accepts 0 through 4, plus -1 and 9. So 5 fails, while -1 passes.
    if((_chemical < 0 || _chemical > 4) && _chemical != -1 && _chemical != 9)
      return "'Chemical' must be 0-4 (or 9)";
    if((_school < 0 || _school > 4) && _school != -1 && _school != 9)
      return "'School' must be 0-4 (or 9)";
    if((_empSup < 0 || _empSup > 4) && _empSup != -1 && _empSup != 9)
      return "'Emp/Sup' must be 0-4 (or 9)";
    if((_family < 0 || _family > 4) && _family != -1 && _family != 9)
      return "'Family' must be 0-4 (or 9)";
    if((_peerSoc < 0 || _peerSoc > 4) && _peerSoc != -1 && _peerSoc != 9)
      return "'Peer/Soc' must be 0-4 (or 9)";
    if((_legal< 0 || _legal> 4) && _legal!= -1 && _legal!= 9)
      return "'Legal' must be 0-4 (or 9)";
    if((_psychiatric < 0 || _psychiatric> 4) && _psychiatric!= -1 && _psychiatric!= 9)
      return "'Psychiatric' must be 0-4 (or 9)";

    // The stage is checked last, so score errors are reported ahead of a missing stage.
    if(_stage == null)
      return "Stage is required";
    return null;
  }

  /**
   * Returns false without any I/O when nothing changed. Otherwise it writes the record, reads the
   * reply header and returns true.
   */
  public boolean send(int patientId, HTTPComm comm) throws Exception
  {
    //1) if no changes during the session, then no need to log it:
    if(!_needSync)
      return false;

    //2) log change to database:
    Transaction.log("CMH_AddASI", 1, "Send");
    DataOutput out = comm.getOutput("CMH_AddASI", 1);
    LocalDate effective = _effective;
    // A record with id 0 is sent with today's date in place of its stored effective date, and
    // _effective itself is left unchanged.
    if(_id == 0)
      effective = new LocalDate();
    out.writeInt(patientId);
    // Each score is narrowed to one byte, which holds every value validate accepts (-1 through 9).
    out.writeByte((byte) _medical);
    out.writeByte((byte) _employ);
    out.writeByte((byte) _alcoholUse);
    out.writeByte((byte) _drugUse);
    out.writeByte((byte) _legalStatus);
    out.writeByte((byte) _familySocial);
    out.writeByte((byte) _psychStatus);
    out.writeByte((byte) _chemical);
    out.writeByte((byte) _school);
    out.writeByte((byte) _empSup);
    out.writeByte((byte) _family);
    out.writeByte((byte) _peerSoc);
    out.writeByte((byte) _legal);
    out.writeByte((byte) _psychiatric);
    // The stage goes out as a full int rather than a byte, with 0 when no stage is set.
    out.writeInt(_stage == null ? 0 : _stage.getId());
    out.writeUTF(DateUtils.formatSQLDate(effective));

    //3) process result:
    Transaction.ReturnHeader trans = Transaction.processReturnHeader(comm.getInput(), 1);
    // Once the id is nonzero, later sends keep the stored effective date.
    _id = trans.detailCode;
    _needSync = false;
    return true;
  }

  /**
   * Id, effective date and sync state are ignored, so a saved record equals an unsaved one with
   * the same scores and stage.
   */
  public boolean equals(Object obj)
  {
    if(obj == this)
      return true;
    if(obj == null)
      return false;
    if(!(obj instanceof ASI))
      return false;

    ASI asi = (ASI) obj;
    if(_medical != asi._medical) return false;
    if(_employ != asi._employ) return false;
    if(_alcoholUse != asi._alcoholUse) return false;
    if(_drugUse != asi._drugUse) return false;
    if(_legalStatus != asi._legalStatus) return false;
    if(_familySocial != asi._familySocial) return false;
    if(_psychStatus != asi._psychStatus) return false;

    if(_chemical != asi._chemical) return false;
    if(_school != asi._school) return false;
    if(_empSup != asi._empSup) return false;
    if(_family != asi._family) return false;
    if(_peerSoc != asi._peerSoc) return false;
    if(_legal != asi._legal) return false;
    if(_psychiatric != asi._psychiatric) return false;

    if(_stage != asi._stage) return false;

    return true;
  }

  /**
   * Uses only fields that equals compares, so equal records always share a hash.
   */
  public int hashCode()
  {
    return _medical ^ _employ ^ _alcoholUse ^ _drugUse;
  }
}
