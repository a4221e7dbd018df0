/*
 * Holds one drug-use entry: three lookup choices (type, administration route and frequency), plus
 * free-text name, dose, frequency, first use and last use. Two TimeUseType values say how the
 * first-use and last-use text is read. An entry is built either from full values or blank from a
 * Session. validate reports the first rule broken as a message, send writes the fields to a stream
 * in a fixed order, and the TableObject part renders six display columns from the same fields.
 */
package dvns.milan.data;

import dvns.gui.table.TableObject;
import dvns.milan.data.lookups.DrugFreq;
import dvns.milan.data.lookups.DrugMethod;
import dvns.milan.data.lookups.DrugUsed;
import dvns.util.DateUtils;

import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import org.joda.time.LocalDate;

/**
 * Handles user drug info
 */
public class Drug implements Serializable, TableObject
   {
   /**
    * Tells how a first-use or last-use string is interpreted: DATE is parsed as a date, AGE as a
    * whole number, and OTHER is not checked. Each constant carries a numeric id and the display
    * text that send writes.
    */
   public static enum TimeUseType
      {
      DATE  (1,"Date"), 
      AGE   (2,"Age"), 
      OTHER (3,"Other");

      private int _enumid;
      private String _toString;

      TimeUseType(int enumId, String text)   { _enumid = enumId; _toString = text; }
      public String toString()               { return _toString;     }
      public int    getEnumId()              { return _enumid;       }
      /**
       * Matching is case-sensitive, and any unmatched text, including null, yields OTHER rather
       * than failing; for example "age" gives OTHER.
       */
      public static TimeUseType findEnum(String text)
         {
         for (TimeUseType e : TimeUseType.values())
            if (e.toString().equals(text)) return e;
         return OTHER;
         }
      /**
       * Uses the same fallback by id: 1 gives DATE, 2 gives AGE, and any other number, such as 0,
       * gives OTHER.
       */
      public static TimeUseType findEnum(int enumId)
         {
         for (TimeUseType e : TimeUseType.values())
            if (e.getEnumId() == enumId) return e;
         return OTHER;
         }
      }

   private DrugUsed _drugType;
   private DrugMethod _drugAdminRoute;
   private DrugFreq _drugFrequency;
   private TimeUseType _drugFirstUse;
   private TimeUseType _drugLastUse;
   private String _drug;
   private String _dose;
   private String _frequency;
   private String _firstUse;
   private String _lastUse;

   public Drug(
         DrugUsed drugType, DrugMethod drugAdminRoute, DrugFreq drugFrequency,
         String drug, String dose, String frequency,
         String firstUse, String lastUse,
         TimeUseType drugFirstUse, TimeUseType drugLastUse
         )
      {
      _drugType = drugType;
      _drug = drug;
      _dose = dose;
      _frequency = frequency;
      _firstUse = firstUse;
      _lastUse = lastUse;
      _drugAdminRoute = drugAdminRoute;
      _drugFrequency = drugFrequency;
      _drugFirstUse = drugFirstUse;
      _drugLastUse = drugLastUse;
      }
   /**
    * Creates a blank entry with empty strings, OTHER for both use types, and the first element of
    * each Session lookup list, so each of those lists must hold at least one element.
    */
   public Drug(
         Session session
         )
      {
      _drug = "";
      _dose = "";
      _frequency = "";
      _firstUse = "";
      _lastUse = "";
      _drugType = session.getDrugsUsed().get(0);
      _drugAdminRoute = session.getDrugMethods().get(0);
      _drugFrequency = session.getDrugFreqs().get(0);
      _drugFirstUse = TimeUseType.OTHER;
      _drugLastUse = TimeUseType.OTHER;
      }
   public String getDrug()                { return _drug;            }
   public String getDose()                { return _dose;            }
   public String getFrequency()           { return _frequency;       }
   public String getFirstUse()            { return _firstUse;        }
   public String getLastUse()             { return _lastUse;         }
   public DrugUsed getDrugType()          { return _drugType;};
   public DrugMethod getDrugAdminRoute()  { return _drugAdminRoute;  }
   public DrugFreq getDrugFrequency()     { return _drugFrequency;   }
   public TimeUseType getDrugFirstUse()   { return _drugFirstUse;    }
   public TimeUseType getDrugLastUse()    { return _drugLastUse;     }

   /**
    * Writes the three lookup ids as ints, then the five strings, then the two TimeUseType display
    * texts rather than their ids. A reader must consume them in this order and can restore the
    * types with findEnum(String); all lookups and both use types must be non-null here.
    */
   public void send(DataOutput dout) throws IOException
      {
      dout.writeInt( _drugType.getId()       );
      dout.writeInt( _drugAdminRoute.getId() );
      dout.writeInt( _drugFrequency.getId()  );
      dout.writeUTF( _drug                   );
      dout.writeUTF( _dose                   );
      dout.writeUTF( _frequency              );
      dout.writeUTF( _firstUse               );
      dout.writeUTF( _lastUse                );
      dout.writeUTF( _drugFirstUse.toString());
      dout.writeUTF( _drugLastUse.toString() );
      }
   /**
    * Checks rules in a fixed order and returns the first failing message as a String, or null when
    * every rule passes.
    */
   public Object validate()
      {
      LocalDate date = null;
      Integer   age  = null;
      // DrugUsed:
      if (_drugType == null) return "Drug type Required";
      // A type id of 16 requires a non-empty drug name; for any other type an empty name is
      // accepted.
      if (_drugType.getId() == 16 && _drug.isEmpty()) return "'Other' drug name is selected but drug name is missing";
      if (_drug.length() > 20) return "Drug name too long (limit 20)";
      // Drugs user info
      if (_dose == null || _dose.length() == 0) return "Drug dose required";
      if (_dose.length() > 10) return "Dose too long (limit 10)";
      if (_drugFrequency == null) return "Drug frequency Required";
      // Likewise, frequency id 6 requires the free-text frequency to be non-empty.
      if (_drugFrequency.getId() == 6 && _frequency.isEmpty()) return "'Other' drug frequency is selected but drug frequency is missing";
      if (_frequency.length() > 10) return "Drug frequency too long (limit 10)";
      // Drug first use:
      if (_firstUse == null || _firstUse.length() == 0) return "Drug first use required";
      if (_firstUse.length() > 20) return "Drug first use too long (limit 20)";
      // OTHER has no case, so its text only has to pass the length checks above.
      switch (_drugFirstUse)
         {
         // Any parse failure is swallowed and leaves date null, which the next line turns into an
         // error message.
         case DATE: try { date = DateUtils.JODA_LOCALDATE.parseLocalDate(_firstUse); } catch (Exception e) {}
                    if (date == null) return "Drug first use is not a date.";
                    break;
         // Ages are whole numbers from 0 to 123 inclusive: "45" passes, "-1" and "124" fail on
         // range, and "12.5" fails to parse.
         case AGE:  try { age = Integer.parseInt(_firstUse); } catch (Exception e) {}
                    if (age == null) return "Drug first use is not a valid age";
                    if (age < 0)   return "Drug first use age cannot be negative";
                    if (age > 123) return "Drug first use age cannot be that high";
                    break;
         }
      // Drug last use:
      if (_lastUse == null || _lastUse.length() == 0) return "Drug last use required";
      if (_lastUse.length() > 20) return "Drug last use too long (limit 20)";
      switch (_drugLastUse)
         {
         // The reset is required because a failed parse throws before assigning, so without it
         // date would still hold the first-use result and a bad last-use date would pass.
         case DATE: date = null;
                    try { date = DateUtils.JODA_LOCALDATE.parseLocalDate(_lastUse); } catch (Exception e) {}
                    if (date == null) return "Drug last use is not a date.";
                    break;
         // Clears any age left from the first-use check, for the same reason date is reset above.
         case AGE:  age = null;
                    try { age = Integer.parseInt(_lastUse); } catch (Exception e) {}
                    if (age == null) return "Drug last use is not a valid age";
                    if (age < 0)   return "Drug last use age cannot be negative";
                    if (age > 123) return "Drug last use age cannot be that high";
                    break;
         }
      // DrugMethods
      if (_drugAdminRoute == null) return "Drug Admin Route Required";
      return null;
      }

   /**
    * Compares all ten fields and treats two nulls as equal; strings and lookups use equals, while
    * the enum fields use identity.
    */
   @Override
   public boolean equals(Object o)
      {
      Drug drug = (Drug)o;
      if ( _drugType == null && drug._drugType != null ||
           _drugType != null && !_drugType.equals(drug._drugType)
           ) return false;
      if ( _drug == null && drug._drug != null ||
           _drug != null && !_drug.equals(drug._drug)
           ) return false;
      if ( _dose == null && drug._dose != null ||
           _dose != null && !_dose.equals(drug._dose)
           ) return false;
      if ( _frequency == null && drug._frequency != null ||
           _frequency != null && !_frequency.equals(drug._frequency)
           ) return false;
      if ( _firstUse == null && drug._firstUse != null ||
           _firstUse != null && !_firstUse.equals(drug._firstUse)
           ) return false;
      if ( _lastUse == null && drug._lastUse != null ||
           _lastUse != null && !_lastUse.equals(drug._lastUse)
           ) return false;
      if ( _drugFirstUse == null && drug._drugFirstUse != null ||
           _drugFirstUse != null && !(_drugFirstUse == drug._drugFirstUse)
           ) return false;
      if ( _drugLastUse == null && drug._drugLastUse != null ||
           _drugLastUse != null && !(_drugLastUse == drug._drugLastUse)
           ) return false;
      if ( _drugAdminRoute == null && drug._drugAdminRoute != null ||
           _drugAdminRoute != null && !_drugAdminRoute.equals(drug._drugAdminRoute)
           ) return false;
      if ( _drugFrequency == null && drug._drugFrequency != null ||
           _drugFrequency != null && !_drugFrequency.equals(drug._drugFrequency)
           ) return false;
      return true;
      }
   /**
    * Uses only the type id and the drug name; for example, id 3 with drug "" gives 3 ^ 0 = 3, so
    * entries that differ only in other fields collide.
    */
   public int hashCode()
      {
      return _drugType.getId() ^ _drug.hashCode();
      }

   //------------------------------TableObject Implementation ----------------------------------------------------------
   private static final String[] _headers = { "Drug", "Dose", "Frequency", "First Use", "Last Use", "Admin Route" };
   /**
    * Column metadata is static and the same for every row: six String columns named from _headers.
    */
   public static int    getTableColumnCount()              { return _headers.length; }
   public static Class  getTableColumnClass(int column)    { return String.class;    }
   public static String getTableColumnName(int column)     { return _headers[column];}
   /**
    * Builds the display value for one of the six columns; a column outside 0 to 5 falls through to
    * null.
    */
   public Object getTableField(int column)
      {
      switch (column)
         {
         // Joins the type's display text and the free-text name, then trims, so an empty name
         // leaves just the type text with no trailing space.
         case 0: return (_drugType.toString() + " " + _drug).trim();
         case 1: return _dose;
         case 2: return (_drugFrequency.toString() + " " + _frequency).trim();
         case 3:
            switch (_drugFirstUse)
               {
               // AGE values get an "Age " prefix, so "16" shows as "Age 16"; DATE and OTHER text
               // is shown as entered.
               case AGE:   return "Age " + _firstUse;
               default  :  return _firstUse;
               }
         case 4:
            switch (_drugLastUse)
               {
               case AGE:   return "Age " + _lastUse;
               default  :  return _lastUse;
               }
         case 5: return _drugAdminRoute.toString();
         }
      return null;
      }
   //----------------------------------End TableObject Implementation---------------------------------------------------
   }
