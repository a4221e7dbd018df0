/*
 * Maps an integer value to a units figure through a list of inclusive ranges read from a stream;
 * getUnits picks the units for a value and getDefaultUnit supplies a fallback figure.
 */
package dvns.milan.data;

import dvns.data.Id;

import java.io.DataInput;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * DurationSet
 * <p/>
 * Used to map ranges to duration units
 *
 */
public class DurationSet implements Serializable, Id
   {
   public static class Entry implements Serializable
      {
      private int _min;
      private int _max;
      private float _units;

      public  Entry(int min, int max, float units)   { _min = min; _max = max;  _units = units; }
      public  boolean contains(int v)                { return _min <= v && v <= _max;           }
      public  int   getMin()                         { return _min;   }
      public  int   getMax()                         { return _max;   }
      public  float getUnits()                       { return _units; }
      }

   int _id;
   private Entry[] _entries;

   public  DurationSet(int id, DataInput din) throws Exception
      {
      _id = id;
      ArrayList<Entry> al = new ArrayList<Entry>();
      short unitsCode;
      // Each record is a short units code followed by min and max ints, and a code of -1 ends the
      // list. The code is stored divided by 100, so 150 becomes 1.5.
      while ( (unitsCode = din.readShort()) != -1 )
         al.add(new Entry( din.readInt(), din.readInt(), unitsCode / 100f ));
      _entries = al.toArray(new Entry[0]);
      }
   public int getId()   { return _id; }
   /**
    * Scans the entries in order. Because && binds tighter than ||, an entry wins if it contains v,
    * or if its units exceed the best so far and it ends at or below v. With 0-10 at 0.5 and 11-20
    * at 1.0, v=25 yields 1.0, v=5 yields 0.5, and no match yields 0.
    */
   public float getUnits(int v)
      {
      float maxUnits = 0f;
      for (int i = 0; i < _entries.length; i++)
         if ( _entries[i].contains(v) || _entries[i].getUnits() > maxUnits && _entries[i].getMax() <= v )
            maxUnits = _entries[i].getUnits();
      return maxUnits;
      }
   /**
    * Returns 1 when some entry has exactly 1 unit (code 100), otherwise the first entry's units;
    * an empty set throws on index 0.
    */
   public float getDefaultUnit()
      {
      for (int i = 0; i < _entries.length; i++)
         if (_entries[i].getUnits() == 1)
            return _entries[i].getUnits();
      return _entries[0].getUnits();
      }
   }
