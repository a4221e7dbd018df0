package dvns.milan.data;

import dvns.data.Id;
import dvns.data.Validator;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataOutput;
import java.io.Serializable;

import org.joda.time.LocalDate;

/**
 * Represents diagnostic information
 *
 */
public class Diagnosis implements Id, Serializable 
{
  private int _id;
  private int _gaf;
  private int _gafHigh;
  private int _priAxis;
  private DiagCode _code1PA;
  private DiagCode _code1PB;
  private DiagCode _code1PC;
  private DiagCode _code1SA;
  private DiagCode _code1SB;
  private DiagCode _code2A;
  private DiagCode _code2B;
  private LocalDate _effective;
  private String _desc1PA;
  private String _desc1PB;
  private String _desc1PC;
  private String _desc1SA;
  private String _desc1SB;
  private String _desc2A;
  private String _desc2B;
  private String _desc3;
  private String _desc4;
  private String _history;
  private AxisIVItem[] _axis4;
  
  private boolean _needSync = false;
  
  /**
   * Axis IV diagnostic categories
   *
   */
  public enum AxisIV 
  {
    PRISUP(0, "Primary Support Group"),
    SOCIAL(1, "Social Relations"),
    LEGAL(2, "Legal"),
    WORK(3, "Occupational"),
    PLACE(4, "Placement"),
    ECON(5, "Economic"),
    LIVSIT(6, "Living Situation"),
    HEALTH(7, "Health"),
    HCARE(8, "HealthCare"),
    EDU(9, "Education"),
    OTHER(10, "Other");
    
    private int _id;
    private String _desc;
    
    /**
     * Creates an AxisIV type with the given values.
     * @param id the id of the Axis IV item
     * @param desc the description of this Axis IV item
     */
    AxisIV(int id, String desc)
    {
      _id = id;
      _desc = desc;
    }
    
    /**
     * Gets Axis IV Item ID
     * @return the ID for this Axis IV Item
     */
    public int getId()
    {
      return _id;
    }
    
    /**
     * Gets description for this Axis IV item
     */
    @Override
    public String toString()
    {
      return _desc;
    }
  }
  
  /**
   * Pairs an Impairment with an item for the usage in AxisIV
   *
   */
  public static class AxisIVItem implements Serializable
  {
    private AxisIV _type;
    private Problem.Impairment _imp;
    
    /**
     * Creates an Axis IV item
     * @param type the type of this item
     * @param impairment the level of impairment for this item
     */
    public AxisIVItem(AxisIV type, Problem.Impairment impairment)
    {
      _type = type;
      _imp = impairment;
    }
    
    /**
     * Gets the Axis IV type for this item
     */
    public AxisIV getType()
    {
      return _type;
    }
    
    /**
     * Gets the level of impairment of this item
     */
    public Problem.Impairment getValue()
    {
      return _imp;
    }
  }
      
  /**
   * Creates a Diagnosis item with the given values
   * @param id the ID of the diagnosis
   * @param code the code of the item
   * @param code1 the code of the item
   * @param code2 the code of the item
   * @param code3 the code of the item
   * @param code4 the code of the item
   * @param code5 the code of the item
   * @param code6 the code of the item
   * @param gaf the patient's GAF
   * @param gafHigh the patient's higher GAF
   * @param priAxis the primary axis of this diagnosis
   * @param effective the effective date of the diagnosis
   * @param desc1PA the description of the diagnosis
   * @param desc1PB the description of the diagnosis
   * @param desc1PC the description of the diagnosis
   * @param desc1SA the description of the diagnosis
   * @param desc1SB the description of the diagnosis
   * @param desc2A the description of the diagnosis
   * @param desc2B the description of the diagnosis
   * @param desc3 the description of the diagnosis
   * @param desc4 the description of the diagnosis
   * @param history the diagnostic history
   * @param axis4 axis IV items
   */
  public Diagnosis(int id, DiagCode code, DiagCode code1, DiagCode code2, DiagCode code3, DiagCode code4, DiagCode code5, DiagCode code6, 
    int gaf, int gafHigh, int priAxis, LocalDate effective, String desc1PA, String desc1PB,
    String desc1PC, String desc1SA, String desc1SB, String desc2A, String desc2B, String desc3, 
    String desc4, String history, AxisIVItem[] axis4)
  {
    _id = id;
    _code1PA = code;
    _code1PB = code1;
    _code1PC = code2;
    _code1SA = code3;
    _code1SB = code4;
    _code2A = code5;
    _code2B = code6;
    // The array is stored as given and is not copied. send and validate expect one entry per
    // AxisIV id, in id order.
    _axis4 = axis4;
    _gaf = gaf;
    _gafHigh = gafHigh;
    _priAxis = priAxis;
    _effective = effective;
    _desc1PA = desc1PA;
    _desc1PB = desc1PB;
    _desc1PC = desc1PC;
    _desc1SA = desc1SA;
    _desc1SB = desc1SB;
    _desc2A = desc2A;
    _desc2B = desc2B;
    _desc3 = desc3;
    _desc4 = desc4;
    _history = history;
  }
  
  
  /**
   * Creates a modifiable Diagnosis item. Same as 
   * {@link #Diagnosis(int, DiagCode, DiagCode, DiagCode, DiagCode, DiagCode, DiagCode, DiagCode, int, int, int, LocalDate, String, String, String, String, String, String, String, String, String, String, AxisIVItem[]) Diagnosis}
   * but without an ID.
   * 
   * @param code the diagnostic code
   * @param code1 the diagnostic code
   * @param code2 the diagnostic code
   * @param code3 the diagnostic code
   * @param code4 the diagnostic code
   * @param code5 the diagnostic code
   * @param code6 the diagnostic code
   * @param gaf the GAF level
   * @param gafHigh the higher GAF level
   * @param priAxis the principal axis
   * @param effective the effective date
   * @param desc1PA the code description
   * @param desc1PB the code description
   * @param desc1PC the code description
   * @param desc1SA the code description
   * @param desc1SB the code description
   * @param desc2A the code description
   * @param desc2B the code description
   * @param desc3 the code description
   * @param desc4 the code description
   * @param history the patient history
   * @param axis4 the axis IV diagnosis
   * @see #Diagnosis(int, DiagCode, DiagCode, DiagCode, DiagCode, DiagCode, DiagCode, DiagCode, int, int, int, LocalDate, String, String, String, String, String, String, String, String, String, String, AxisIVItem[])
   */
  public Diagnosis(DiagCode code, DiagCode code1, DiagCode code2, DiagCode code3, DiagCode code4, DiagCode code5, DiagCode code6, 
    int gaf, int gafHigh, int priAxis, LocalDate effective, String desc1PA, String desc1PB,
    String desc1PC, String desc1SA, String desc1SB, String desc2A, String desc2B, String desc3, 
    String desc4, String history, AxisIVItem[] axis4)
  {
    this(0, code, code1, code2, code3, code4, code5, code6, gaf, gafHigh, priAxis, effective, desc1PA, desc1PB,
      desc1PC, desc1SA, desc1SB, desc2A, desc2B, desc3, desc4, history, axis4);

    // Only id-less records are marked for sending. send() clears this flag once the server assigns
    // an id.
    _needSync = true;
  }
  
  /**
   * Clones a diagnosis item.
   * @param diagnosis the diagnosis to clone
   */
  public Diagnosis(Diagnosis diagnosis)
  {
    // Codes, strings and the Axis IV array are shared with the source, not duplicated. _needSync
    // stays false, so a copy is never sent.
    _id = diagnosis.getId();
    _code1PA = diagnosis.getCode1PA();
    _code1PB = diagnosis.getCode1PB();
    _code1PC = diagnosis.getCode1PC();
    _code1SA = diagnosis.getCode1SA();
    _code1SB = diagnosis.getCode1SB();
    _code2A = diagnosis.getCode2A();
    _code2B = diagnosis.getCode2B();
    _gaf = diagnosis._gaf;
    _gafHigh = diagnosis._gafHigh;
    _priAxis = diagnosis.getPriAxis();
    _effective = diagnosis.getEffective();
    _desc1PA = diagnosis.getDesc1PA();
    _desc1PB = diagnosis.getDesc1PB();
    _desc1PC = diagnosis.getDesc1PC();
    _desc1SA = diagnosis.getDesc1SA();
    _desc1SB = diagnosis.getDesc1SB();
    _desc2A = diagnosis.getDesc2A();
    _desc2B = diagnosis.getDesc2B();
    _desc3 = diagnosis.getDesc3();
    _desc4 = diagnosis.getDesc4();
    _history = diagnosis.getHistory();
    _axis4 = diagnosis.getAxisIV();
  }
  
  /**
   * Gets the ID for this diagnosis item
   */
  @Override
  public int getId()
  {
    return _id;
  }
  
  /**
   * Gets the GAF
   */
  public int getGAF()
  {
    return _gaf;
  }
  
  /**
   * Gets the higher GAF
   */
  public int getGAFHigh()
  {
    return _gafHigh;
  }
  
  /**
   * Gets the primary axis for this diagnosis
   */
  public int getPriAxis()
  {
    return _priAxis;
  }

  /**
   * Gets Diagnosis Code 1PA
   */
  public DiagCode getCode1PA()
  {
    return _code1PA;
  }

  /**
   * Gets Diagnosis Code 1PB
   */
  public DiagCode getCode1PB()
  {
    return _code1PB;
  }

  /**
   * Gets Diagnosis Code 1PC
   */
  public DiagCode getCode1PC()
  {
    return _code1PC;
  }

  /**
   * Gets Diagnosis Code 1SA
   */
  public DiagCode getCode1SA()
  {
    return _code1SA;
  }

  /**
   * Gets Diagnosis Code 1SB
   */
  public DiagCode getCode1SB()
  {
    return _code1SB;
  }

  /**
   * Gets Diagnosis Code 2A
   */
  public DiagCode getCode2A()
  {
    return _code2A;
  }

  /**
   * Gets Diagnosis Code 2B
   */
  public DiagCode getCode2B()
  {
    return _code2B;
  }

  /**
   * Gets effective date
   */
  public LocalDate getEffective()
  {
    return _effective;
  }

  /**
   * Gets description of 1PA
   */
  public String getDesc1PA()
  {
    return _desc1PA;
  }

  /**
   * Gets description of 1PB
   */
  public String getDesc1PB()
  {
    return _desc1PB;
  }

  /**
   * Gets description of 1PC
   */
  public String getDesc1PC()
  {
    return _desc1PC;
  }

  /**
   * Gets description of 1SA
   */
  public String getDesc1SA()
  {
    return _desc1SA;
  }

  /**
   * Gets description of 1SB
   */
  public String getDesc1SB()
  {
    return _desc1SB;
  }

  /**
   * Gets description of 2A
   */
  public String getDesc2A()
  {
    return _desc2A;
  }

  /**
   * Gets description of 2B
   */
  public String getDesc2B()
  {
    return _desc2B;
  }

  /**
   * Gets description of 3
   */
  public String getDesc3()
  {
    return _desc3;
  }

  /**
   * Gets description of 4
   */
  public String getDesc4()
  {
    return _desc4;
  }

  /**
   * Gets description of patient's history
   */
  public String getHistory()
  {
    return _history;
  }

  /**
   * Gets list of Axis IV items
   */
  public AxisIVItem[] getAxisIV()
  {
    return _axis4;
  }
  
  /**
   * Represents the information of this diagnosis in text format
   */
  @Override
  public String toString()
  {
    return _id + ":" + getDiagText();
  }
  
  /**
   * Gets the code for the diagnosis 
   * @see #getDiagText()
   */
  public DiagCode getDiagCode()
  {
    // Any primary axis value other than 1 selects the Axis II primary code. getDiagText follows
    // the same rule.
    if (_priAxis == 1)
      return _code1PA;
    else
      return _code2A;
  }

  /**
   * Gets a textual description of the diagnosis
   */
  public String getDiagText()
  {
    if (_priAxis == 1)
      return _code1PA + ":" + _desc1PA;
    else
      return _code2A + ":" + _desc2A;
  }
  

  /**
   * Validates a diagnosis in regards to a pre authorization
   * @param auth the authorization to validate the diagnosis for
   * @param status the pre auth status
   * @param level the PA level
   */
  public Object validateForPA(PriorAuth auth, PriorAuth.PAStatus status, PALevel level)
  {
    // These rules apply only to outpatient or inpatient BH programs, and only for requests that
    // are not PREAUTH. Every other request passes with null.
    if ((auth.getPAType() != PriorAuth.PAType.PREAUTH)
      && (auth.getProgramType().isOPBH()
      || auth.getProgramType().isIPBH()))
    {
      // getCode1PA() is dereferenced here before the null checks below, so this path requires an
      // Axis Ia primary.
      if ((getCode1PA().getCode().equals("799.9")) || // other unknown and unspecified cond
          (getCode1PA().getCode().equals("V71.09")) || // no diagnosis or cond
          (getCode1PA().getCode().equals("V65.5")))  // person feigning illness
      {
        return "\"" + getCode1PA().getLabel() + "\" cannot be an Axis I primary.";
      }
      else if (auth.getProgramType().isSubstanceAbuse())
      {
        boolean hasPA = false;
        boolean hasPB = false;
        boolean hasPC = false;
        
        if (getCode1PA() != null)
          hasPA = checkDiagnosis(getCode1PA().getCode());
        
        if (getCode1PB() != null)
          hasPB = checkDiagnosis(getCode1PB().getCode());
        
        if (getCode1PC() != null)
          hasPC = checkDiagnosis(getCode1PC().getCode());
        
        if (hasPA || hasPB || hasPC)
        {
          
        }
        else
        {
          return "For substance abuse or integrated program, at least one Axis I\n"
            + "diagnosis must be between 303 and 305.93 (inclusive) or " 
            + "between 292.0 and 292.9 (inclusive).";
        }
      }
      
      if ((auth.getPAType() == PriorAuth.PAType.EXTENSION) || (auth.getPAType() == PriorAuth.PAType.CEXTENSION))
      {
        if (getGAFHigh() == 0)
          return "Invalid GAF High for extension";
      }
      
      // A GAF of 0 is accepted by validate but rejected here, so a PA needs a current GAF of at
      // least 1.
      if (_gaf < 1)
      {
        return "GAF Current must be greater than zero";
      }
      else if (getCode2A() == null) // Axis II Primary
      {
          return "An axis II primary diagnosis is required";
      }
      // Axis II other than 301 thru 301.9 only these allowed:
      // 317, 318, 318.1, 318.2, 319, V62.89, V65.5, V71.09, 799.9
      else if ((getCode2A().getCode().equals("799.9")) || // other unknown and unspecified cond
               (getCode2A().getCode().equals("V71.09")) || // no diagnosis or cond
               (getCode2A().getCode().equals("V65.5")) ||  // person feigning illness
               (getCode2A().getCode().equals("V62.89")) || // phase of life problem 
               (getCode2A().getCode().equals("317")) ||    // mild mental retardation
               (getCode2A().getCode().equals("318.0")) ||  // moderate mental retardation
               (getCode2A().getCode().equals("318.1")) ||  // severe mental retardation
               (getCode2A().getCode().equals("318.2")) ||  // profound mental retardation
               (getCode2A().getCode().equals("319")) ||    // unspecified mental retardation
               (parseAxisII(getCode2A().getCode())))       // 301 thru 301.9
      { 
      }
      else
      {
        return "If present, an Axis II diagnosis must be one of the following:\n"
          + "V62.89, V65.5, V71.09, 799.9, 317, 318, 318.1, 318.2, 319, or between 301 and 301.9 (inclusive).";
      }
      
      if ((getCode2B() != null) &&
          !(getCode2B().getCode().equals("799.9")) && // other unknown and unspecified cond
          !(getCode2B().getCode().equals("V71.09")) && // no diagnosis or cond
          !(getCode2B().getCode().equals("V65.5")) && // person feigning illness
          !(getCode2B().getCode().equals("V62.89")) && // phase of life problem
          !(getCode2B().getCode().equals("317")) && // mild mental retardation
          !(getCode2B().getCode().equals("318.0")) && // moderate mental retardation
          !(getCode2B().getCode().equals("318.1")) && // severe mental retardation
          !(getCode2B().getCode().equals("318.2")) && // profound mental retardation
          !(getCode2B().getCode().equals("319")) &&   // unspecified mental retardation
          !(parseAxisII(getCode2B().getCode()))) // 301 thru 301.9
      {
        return "If present, an Axis II diagnosis must be one of the following:\n"
          + "V62.89, V65.5, V71.09, 799.9, 317, 318, 318.1, 318.2, 319, or between 301 and 301.9 (inclusive).";
      }
      // Validator.require is called again to obtain the same message. A null result means Axis III
      // is present and within 250 characters.
      if (Validator.require(_desc3, "Axis III", 250) != null)
      {
        return Validator.require(_desc3, "Axis III", 250);
      }
      else
      {
        // Make sure axis IV does not have all items as none
        int psychosocialSet = 0;
        String note = "\n\nNOTE: Psychosocial stressor categories of \"Education\"" +
                      "and \"Other\"\nare NOT considered by APS in determining level of care";
        // Only the first length-2 Axis IV entries are checked, so with the eleven AxisIV
        // categories indexes 9 (EDU) and 10 (OTHER) never count toward the "not all NONE" rule.
        // This matches the note text. An array shorter than two runs no iterations and always
        // yields the error.
        for (int idx = 0; idx < _axis4.length - 2; idx++)
        {
          if ((_axis4[idx] != null) && (_axis4[idx].getValue() != Problem.Impairment.NONE))
            psychosocialSet = 1;
        }
        
        if (psychosocialSet == 0)
        {
          return "Axis IV error: All psychosocial stressors cannot be 'NONE'" + note;
        }
      }
    }
    
    return null;
  }
  
  /**
   * Returns true only for numeric codes in [303.0, 305.93] or [292.0, 292.9]. For example, "304.1"
   * gives true and "V71.09" gives false after a stack trace is printed.
   */
  private boolean checkDiagnosis(String code)
  {
    try
    {
      if (((Double.parseDouble(code) >= 303.0) 
        && (Double.parseDouble(code) <= 305.93))
        || ((Double.parseDouble(code) >= 292.0)
        && (Double.parseDouble(code) <= 292.9)))
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    catch(NumberFormatException e)
    {
      e.printStackTrace();
    }
    
    return false;
  }
  
  /**
   * Returns true for numeric codes from 301.0 through 301.9. For example, "301.83" gives false
   * because 301.83 is not within 301.9 as a decimal value. Non-numeric codes such as "V62.89" give
   * false.
   */
  private boolean parseAxisII(String code)
  {
    try
    {
      if ((Double.parseDouble(code) >= 301.0)
        && (Double.parseDouble(code) <= 301.9))
      {
        return true;
      }
      
      return false;
    }
    catch(NumberFormatException e)
    {
      e.printStackTrace();
    }
    
    return false;
  }
  
  /**
   * Validates a diagnosis
   * @param skip specifies if the validation should be skipped
   */
  public Object validate(boolean skip)
  {
    if (skip)
      return null;
    
    // Each code is checked against the effective date in field order, and the first non-null
    // validation result is returned. validate is called twice for a failing code, once to test the
    // result and once to return it.
    if ((getCode1PA() != null) && (getCode1PA().validate(getEffective()) != null))
      return getCode1PA().validate(getEffective());
    else if ((getCode1PB() != null) && (getCode1PB().validate(getEffective()) != null))
      return getCode1PB().validate(getEffective());
    else if ((getCode1PC() != null) && (getCode1PC().validate(getEffective()) != null))
      return getCode1PC().validate(getEffective());
    else if ((getCode1SA() != null) && (getCode1SA().validate(getEffective()) != null))
      return getCode1SA().validate(getEffective());
    else if ((getCode1SB() != null) && (getCode1SB().validate(getEffective()) != null))
      return getCode1SB().validate(getEffective());
    else if ((getCode2A() != null) && (getCode2A().validate(getEffective()) != null))
      return getCode2A().validate(getEffective());
    else if ((getCode2B() != null) && (getCode2B().validate(getEffective()) != null))
      return getCode2B().validate(getEffective());
    else if (getCode1PA() == null)
      return "An axis Ia primary diagnosis is required";
    else if ((getCode1PA() == null) && (getPriAxis() == 1))
      return "Axis Ia Primary required when principal axis";
    else if ((getCode1PA() == null) && (getCode1SA() != null))
      return "Cannot have Axis Ib data without Axis Ia data";
    else if ((getCode2A() == null) && (getPriAxis() == 2))
      return "Axis II Primary required when principal axis";
    else if ((getCode1PA() == null) && (getCode1PB() != null))
      return "Cannot have Secondary data for Axis Ia without Primary";
    else if ((getCode1SA() == null) && (getCode1SB() != null))
      return "Cannot have Secondary data for Axis Ib without Primary";
    else if ((getCode1PB() == null) && (getCode1PC() != null))
      return "Cannot have Tertiary data for Axis Ia without Secondary";
    else if ((getCode2A() == null) && (getCode2B() != null))
      return "Cannot have Secondary data for Axis II without Primary";
    else if ((getAxisIV()[AxisIV.OTHER.getId()].getValue() != Problem.Impairment.NONE) &&
      (getDesc4().length() == 0))
    {
      return "Axis IV description must exist when Other is selected";
    }
    else if ((getAxisIV()[AxisIV.OTHER.getId()].getValue() == Problem.Impairment.NONE) &&
      (getDesc4().length() > 0))
    {
      return "Axis IV description must be blank when Other is not selected";
    }
    else if (_gaf < 0)
    {
      return "GAF Current must be greater than zero or 'UK'";
    }
    else if (_gafHigh < 0)
    {
      return "GAF High must be greater than zero or 'UK'";
    }
    else if (_gaf > 99)
    {
      return "GAF Current must be less than 100";
    }
    else if (_gafHigh > 99)
    {
      return "GAF High must be less than 100";
    }
    else if (checkForDupes() != null)
    {
      return checkForDupes();
    }
    
    // A null from Validator.limit means the description fits. Codes descriptions are capped at 25
    // characters and the Other Axis IV text at 60.
    if (Validator.limit(_desc1PA, "Axis Ia Primary", 25) != null)
      return Validator.limit(_desc1PA, "Axis Ia Primary", 25);
    if (Validator.limit(_desc1PB, "Axis Ia Secondary", 25) != null)
      return Validator.limit(_desc1PB, "Axis Ia Secondary", 25);
    if (Validator.limit(_desc1PC, "Axis Ia Tertiary", 25) != null)
      return Validator.limit(_desc1PC, "Axis Ia Tertiary", 25);
    if (Validator.limit(_desc1SA, "Axis Ib Primary", 25) != null)
      return Validator.limit(_desc1SA, "Axis Ib Primary", 25);
    if (Validator.limit(_desc1SB, "Axis Ib Secondary", 25) != null)
      return Validator.limit(_desc1SB, "Axis Ib Secondary", 25);
    if (Validator.limit(_desc2A, "Axis II Primary", 25) != null)
      return Validator.limit(_desc2A, "Axis II Primary", 25);
    if (Validator.limit(_desc2B, "Axis II Secondary", 25) != null)
      return Validator.limit(_desc2B, "Axis II Secondary", 25);
    if (Validator.limit(_desc4, "Other Axis IV", 60) != null)
      return Validator.limit(_desc4, "Other Axis IV", 60);
    
    return null;
  }
  
  private Object checkForDupes()
  {
    Object message = null;
    
    if (((_code1PB != null) && (_code1PA.equals(_code1PB)))
      || ((_code1PC != null) && (_code1PA.equals(_code1PC)))
      || ((_code1SA != null) && (_code1PA.equals(_code1SA)))
      || ((_code1SB != null) && (_code1PA.equals(_code1SB)))
      || ((_code1PB != null) && (_code1PC != null) && (_code1PB.equals(_code1PC)))
      || ((_code1PB != null) && (_code1SA != null) && (_code1PB.equals(_code1SA)))
      || ((_code1PB != null) && (_code1SB != null) && (_code1PB.equals(_code1SB)))
      || ((_code1PC != null) && (_code1SA != null) && (_code1PC.equals(_code1SA)))
      || ((_code1PC != null) && (_code1SB != null) && (_code1PC.equals(_code1SB)))
      || ((_code1SA != null) && (_code1SB != null) && (_code1SA.equals(_code1SB))))
    {
      message = "Cannot have duplicate Axis I diagnoses.";
    }        
    else if ((_code2A != null) && (_code2B != null) && (_code2A.equals(_code2B)))
    {
      message = "Cannot have duplicate Axis II diagnoses.";
    }
    else if (((_code2A != null) && (_code1PA.equals(_code2A)))
      || ((_code2B != null) && (_code1PA.equals(_code2B)))
      || ((_code1PB != null) && (_code2A != null) && (_code1PB.equals(_code2A)))
      || ((_code1PB != null) && (_code2B != null) && (_code1PB.equals(_code2B)))
      || ((_code1PC != null) && (_code2A != null) && (_code1PC.equals(_code2A)))
      || ((_code1PC != null) && (_code2B != null) && (_code1PC.equals(_code2B)))
      || ((_code1SA != null) && (_code2A != null) && (_code1SA.equals(_code2A)))
      || ((_code1SA != null) && (_code2B != null) && (_code1SA.equals(_code2B)))
      || ((_code1SB != null) && (_code2A != null) && (_code1SB.equals(_code2A)))
      || ((_code1SB != null) && (_code2B != null) && (_code1SB.equals(_code2B))))
    {
      message = "Cannot have duplicate diagnoses across Axis I and Axis II.";
    }
    
    return message;
  }
  
  /**
   * Sends diagnosis information.
   * @param mode the mode of the operation
   * @param conn the HTTPComm object for data transfer
   */
  public boolean send(int patientId, HTTPComm conn)
    throws Exception
  {
    // Only records built by the id-less constructor start with _needSync true. Records loaded with
    // an id, and copies made by the clone constructor, report nothing to send and return false.
    if (_needSync == false)
      return false;
    
    Transaction.log("Milan_AddDiagnosis", 1, "Send");
    DataOutput out = conn.getOutput("Milan_AddDiagnosis", 1);
    LocalDate effectiveDate = _effective;
    
    // A record with no id yet is sent with today's date rather than the stored effective date. The
    // stored _effective field itself is left unchanged.
    if (_id == 0)
      effectiveDate = new LocalDate();
    
    // The field order here is the wire format read by Milan_AddDiagnosis. Reordering, adding or
    // dropping a write breaks the receiver. A missing code is sent as id 0.
    out.writeInt(_id);
    out.writeInt(patientId);
    out.writeInt((_code1PA == null) ? 0 : _code1PA.getId());
    out.writeInt((_code1PB == null) ? 0 : _code1PB.getId());
    out.writeInt((_code1PC == null) ? 0 : _code1PC.getId());
    out.writeInt((_code1SA == null) ? 0 : _code1SA.getId());
    out.writeInt((_code1SB == null) ? 0 : _code1SB.getId());
    out.writeInt((_code2A == null) ? 0 : _code2A.getId());
    out.writeInt((_code2B == null) ? 0 : _code2B.getId());
    out.writeInt(_gaf);
    out.writeInt(_gafHigh);
    out.writeInt(_priAxis);
    out.writeUTF(DateUtils.formatSQLDate(effectiveDate));
    // writeUTF throws on a null string, so every description and the history must be non-null
    // before sending.
    out.writeUTF(_desc1PA);
    out.writeUTF(_desc1PB);
    out.writeUTF(_desc1PC);
    out.writeUTF(_desc1SA);
    out.writeUTF(_desc1SB);
    out.writeUTF(_desc2A);
    out.writeUTF(_desc2B);
    out.writeUTF(_desc3);
    out.writeUTF(_desc4);
    out.writeUTF(_history);
    
    // Every Axis IV entry must be non-null here. Each impairment is sent as its id plus one, so an
    // impairment id of 0 goes out as 1; the receiver must undo this offset.
    for (int idx = 0; idx < _axis4.length; idx++)
      out.writeInt(_axis4[idx].getValue().getId() + 1);
    
    // The server's detail code becomes this diagnosis's id, so a new record (id 0) takes its
    // server id from this reply. The sync flag is cleared only after the header is processed, so
    // an exception leaves the record still pending.
    _id = Transaction.processReturnHeader(conn.getInput(), 1).detailCode;
    _needSync = false;
    return true;
  }
  
  /**
   * Calculates the hash code for the diagnosis
   */
  @Override
  public int hashCode()
  {
    // The hash uses only the three ints that equals also compares, so equal objects always hash
    // alike. Many unequal diagnoses will share a hash.
    return _gaf ^ _gafHigh ^ _priAxis;
  }
  
  /**
   * Checks for equality
   */
  @Override
  public boolean equals(Object obj)
  {
    // Descriptions, history and Axis IV arrays are dereferenced without null checks, so either
    // side holding a null there throws instead of returning false. The effective date and id are
    // not compared.
    if (!(obj instanceof Diagnosis))
      return false;
    
    Diagnosis diag = (Diagnosis)obj;
    
    if ((_code1PA == null) && (diag._code1PA != null))
    {
      return false;
    }
    else if ((_code1PA != null) && (diag._code1PA == null))
    {
      return false;
    }
    else if ((_code1PA != null) && (!_code1PA.equals(diag._code1PA)))
    {
      return false;
    }
    
    if ((_code1PB == null) && (diag._code1PB != null))
    {
      return false;
    }
    else if ((_code1PB != null) && (diag._code1PB == null))
    {
      return false;
    }
    else if ((_code1PB != null) && (!_code1PB.equals(diag._code1PB)))
    {
      return false;
    }
    
    if ((_code1PC == null) && (diag._code1PC != null))
    {
      return false;
    }
    else if ((_code1PC != null) && (diag._code1PC == null))
    {
      return false;
    }
    else if ((_code1PC != null) && (!_code1PC.equals(diag._code1PC)))
    {
      return false;
    }
    
    if ((_code1SA == null) && (diag._code1SA != null))
    {
      return false;
    }
    else if ((_code1SA != null) && (diag._code1SA == null))
    {
      return false;
    }
    else if ((_code1SA != null) && (!_code1SA.equals(diag._code1SA)))
    {
      return false;
    }
    
    if ((_code1SB == null) && (diag._code1SB != null))
    {
      return false;
    }
    else if ((_code1SB != null) && (diag._code1SB == null))
    {
      return false;
    }
    else if ((_code1SB != null) && (!_code1SB.equals(diag._code1SB)))
    {
      return false;
    }
    
    if ((_code2A == null) && (diag._code2A != null))
    {
      return false;
    }
    else if ((_code2A != null) && (diag._code2A == null))
    {
      return false;
    }
    else if ((_code2A != null) && (!_code2A.equals(diag._code2A)))
    {
      return false;
    }
    
    if ((_code2B == null) && (diag._code2B != null))
    {
      return false;
    }
    else if ((_code2B != null) && (diag._code2B == null))
    {
      return false;
    }
    else if ((_code2B != null) && (!_code2B.equals(diag._code2B)))
    {
      return false;
    }
    else if (_gaf != diag._gaf)
    {
      return false;
    }
    else if (_gafHigh != diag._gafHigh)
    {
      return false;
    }
    else if (_priAxis != diag._priAxis)
    {
      return false;
    }
    else if (!_desc1PA.equals(diag._desc1PA))
    {
      return false;
    }
    else if (!_desc1PB.equals(diag._desc1PB))
    {
      return false;
    }
    else if (!_desc1PC.equals(diag._desc1PC))
    {
      return false;
    }
    else if (!_desc1SA.equals(diag._desc1SA))
    {
      return false;
    }
    else if (!_desc1SB.equals(diag._desc1SB))
    {
      return false;
    }
    else if (!_desc2A.equals(diag._desc2A))
    {
      return false;
    }
    else if (!_desc2B.equals(diag._desc2B))
    {
      return false;
    }
    else if (!_desc3.equals(diag._desc3))
    {
      return false;
    }
    else if (!_desc4.equals(diag._desc4))
    {
      return false;
    }
    else if (!_history.equals(diag._history))
    {
      return false;
    }
    else if ((_axis4 != null) && (diag.getAxisIV() != null) && 
      (diag.getAxisIV().length != _axis4.length))
    {
      return false;
    }
    
    for (int idx = 0; idx < _axis4.length; idx++)
    {
      if (_axis4[idx].getValue() != diag.getAxisIV()[idx].getValue())
        return false;
    }
    
    return true;
  }
}
