package dvns.scan.morena.twain;

import SK.gnome.twain.TwainException;
import SK.gnome.twain.TwainSource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A Wrapper class to allow Communications with a TWAIN STRING Capability
 * 
 * The Read/Write Mode for the CAP is derived depending on whether this
 * class can find the proper "get" / "set" Methods in the TwainSource class.
 * </br>
 * The methods are either be derived by providing the corret "base" Name, that will be 
 * extended by "get" respectivley "set" or by providing the correct Names for the "get" / "set" 
 * methods.
 * </br>
 * Note: "set" MethodName is optional. If the "get" method is found, but the "set" method is not 
 * found, the capability is considered RO (ReadOnly)
 * 
 */
public class StringCAP implements Capability<String>
{

  /** Names the CAP */
  private String _capname;
  /** Basename for the TwainSource methods to retrieve and set the CAP value */
  private String _base;
  /** Methodname to set the CAP value */
  private String _setMethodName;
  /** Methodname to retrieve the CAP value */
  private String _getMethodName;
  /** Holds the wanted value for the CAP */
  private String _wanted;
  /** Holds the last retrieved values for CAP */
  private String _current;
  /** Holds the default value for CAP */
  private String _default;
  /** Signals how we are enabled in using this CAP */
  private CAPMODE _mode;

  /**
   * Resolves "get"+baseName and "set"+baseName on the source's own class through
   * getDeclaredMethod, so methods only inherited from a superclass are not found. A missing getter
   * or a getter not returning String leaves the mode UNKNOWN, so isValid() is false. A missing
   * setter only limits the CAP to RO.
   */
  public StringCAP(TwainSource source, String capName, String baseName)
  {
    this._capname = capName;
    this._base = baseName;
    this._getMethodName = null;
    this._setMethodName = null;
    this._wanted = null;
    this._current = null;
    this._default = null;
    this._mode = CAPMODE.UNKNOWN;

    Class cl = source.getClass();
    Method get_m = null;
    Method set_m = null;
    try
    {
      get_m = cl.getDeclaredMethod("get" + this._base);
      this._getMethodName = "get" + this._base;
    } catch (NoSuchMethodException e)
    {
      System.err
          .println("Unable to find method 'get" + this._base + "()' for CAP '" + this._capname + "'");
      e.printStackTrace();
      return;
    }
    // The cast in initializeValuesGet depends on this check, because a getter of another return
    // type would fail there with a ClassCastException.
    if (get_m.getReturnType().equals(String.class)==false)
    {
      System.err.println("Found Method '" + this._getMethodName + "' does not return a String but returns a '" + get_m.getReturnType() + "'!");
      this._getMethodName = null;
      return;
    }

    try
    {
      set_m = cl.getDeclaredMethod("set" + this._base, String.class);
      this._setMethodName = "set" + this._base;
    } catch (NoSuchMethodException e)
    {
      System.err
          .println("Unable to find method 'set" + this._base + "()' for CAP '" + this._capname + "'");
      // An empty name, not null, marks "no setter", and obtainSetMethod then returns null. The
      // mode can still become RO.
      this._setMethodName = "";
      e.printStackTrace();
    }
    initializeValues(source,get_m,set_m);
  }

  /**
   * Takes explicit getter and setter names instead of a base name. A null or empty getter name
   * leaves the CAP invalid. A null or empty setter name makes the CAP at most read-only.
   */
  public StringCAP(TwainSource source, String capName, String get, String set)
  {
    this._capname = capName;
    this._base = "";
    this._getMethodName = get;
    this._setMethodName = set;
    this._wanted = null;
    this._current = null;
    this._default = null;
    this._mode = CAPMODE.UNKNOWN;

    Class cl = source.getClass();
    Method get_m = null;
    Method set_m = null;
    if (this._getMethodName == null || this._getMethodName.length() < 1)
    {
      System.err.println("Invalid setMethodName given for CAP '" + this._capname + "'");
      this._getMethodName = null;
      this._setMethodName = null;
      return;
    } else
    {
      try
      {
        get_m = cl.getDeclaredMethod(this._getMethodName);
      } catch (NoSuchMethodException e)
      {
        System.err.println("Unable to find method '" + this._getMethodName + "()' for CAP '" + this._capname + "'");
        e.printStackTrace();
        this._getMethodName = null;
        this._setMethodName = null;
        return;
      }
      if (get_m.getReturnType().equals(String.class)==false)
      {
        System.err.println("Found Method '" + this._getMethodName + "' does not return a String but returns a '" + get_m.getReturnType() + "'!");
        this._getMethodName = null;
        return;
      }
    }
    if (this._setMethodName == null)
    {
      // We want no set method
      this._setMethodName = "";
    }
    if (this._setMethodName.length() > 0)
    {
      // We have a set method
      try
      {
        set_m = cl.getDeclaredMethod(this._setMethodName, String.class);
      } catch (NoSuchMethodException e)
      {
        // _base is always "" in this constructor, so this message prints "set()" rather than the
        // requested setter name.
        System.err.println("Unable to find method 'set" + this._base + "()' for CAP '" + this._capname + "'");
        this._setMethodName = "";
        e.printStackTrace();
      }
    }
    initializeValues(source,get_m,set_m);
  }

  /**
   * Initializes the Values for the CAP
   */
  private void initializeValues(TwainSource source, Method get_m, Method set_m)
  {
    // The getter runs first because it sets the mode to RO. The setter attempt is skipped unless
    // that read succeeded, so RW always implies a readable value.
    initializeValuesGet(source,get_m);
    if (this.supportsGet() && set_m != null)
    {
      // Only try to set if we can set
      initializeValuesSet(source,set_m);
    }
  }

  /**
   * Initializes the Values for the CAP - retrieves the Current Value
   */
  private void initializeValuesGet(TwainSource source, Method get_m)
  {
    try
    {
      // Use reflection on the TWAINSource object to try to get CAP
      this._current = (String) get_m.invoke(source);
      // The value read at construction becomes the default, and getDefault() returns it later even
      // after the source value has been changed.
      this._default = this._current;
      this._mode = CAPMODE.RO;
    } catch (java.lang.reflect.InvocationTargetException e)
    {
      // Get the exception that happened during invocation
      Throwable cause = e.getCause();
      if (cause == null || (cause instanceof TwainException) == false)
      {
        // Only print the stack trace if the cause was NOT a TWAIN Exception
        System.err.println(e.getMessage());
        e.printStackTrace();
      }
      else
      {
        this._mode = CAPMODE.UNSUPPORTED;
      }
    } catch (Exception e)
    {
      System.err.println(e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Initializes the Values for the CAP - attempts to set the value to the
   * current / default
   */
  private void initializeValuesSet(TwainSource source, Method set_m)
  {
    try
    {
      // We have a set method
      set_m.invoke(source, this._current);
      this._wanted = this._current;
      this._mode = CAPMODE.RW;
    } catch (java.lang.reflect.InvocationTargetException e)
    {
      // Get the exception that happened during invocation
      Throwable cause = e.getCause();
      if (cause == null || (cause instanceof TwainException) == false)
      {
        // Only print the stack trace if the cause was NOT a TWAIN Exception
        System.err.println(e.getMessage());
        e.printStackTrace();
      }
      // if the thrown exception was a TwainException, then the CAP is
      // correctly configured for READ-ONLY, so mode should still be RO
    } catch (Exception e)
    {
      System.err.println("Have Other Exception: " + e.getMessage());
      System.err.println(e.getMessage());
      e.printStackTrace();
    }
    System.err.flush();
  }

  /**
   * Retrieves the Method used to retrieve the CAP value
   * 
   * @param source
   * @return method or null
   */
  private Method obtainGetMethod(TwainSource source)
  {
    Method get_m = null;
    if (this._getMethodName != null && this._getMethodName.length() > 0)
    {
      try
      {
        get_m = source.getClass().getDeclaredMethod(this._getMethodName);
      } catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    return get_m;
  }

  /**
   * Retrieves the Method used to set the CAP value
   * 
   * @param source
   * @return method or null
   */
  private Method obtainSetMethod(TwainSource source)
  {
    Method set_m = null;
    if (this._setMethodName != null && this._setMethodName.length() > 0)
    {
      try
      {
        set_m = source.getClass().getDeclaredMethod(this._setMethodName, String.class);
      } catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    return set_m;
  }

  @Override
  public boolean supportsGet()
  {
    return (this._mode == CAPMODE.RO || this._mode == CAPMODE.RW);
  }

  @Override
  public boolean supportsSet()
  {
    return (this._mode == CAPMODE.RW);
  }

  @Override
  public CAPMODE getMode()
  {
    return this._mode;
  }

  /**
   * Reads the live value when a getter exists; on any failure it returns null.
   */
  @Override
  public String getCurrentValue(TwainSource source)
  {
    Method get_m = obtainGetMethod(source);
    if (get_m != null)
    {
      try
      {
        this._current = (String) get_m.invoke(source);
      } catch (Exception ex)
      {
        return null;
      }
    }
    return this._current;
  }

  @Override
  public String getWantedValue()
  {
    // Returns null for RO or unsupported CAPs even if _wanted was set during construction, so
    // callers cannot tell "no wanted value" apart from "not writable".
    if (supportsSet())
    {
      return this._wanted;
    }
    return null;
  }

  @Override
  public void setWantedValue(String value)
  {
    if (supportsSet())
    {
      this._wanted = value;
    }
  }

  /**
   * Returns true only if the setter call returned normally. Afterwards the cached current value is
   * refreshed from the source, so getLastValue() shows what the source actually kept, which may
   * differ from _wanted.
   */
  @Override
  public boolean updateSourceValue(TwainSource source)
  {
    boolean ret = false;
    // A null wanted value is never sent, so this is a no-op that returns false until
    // setWantedValue has stored a non-null value.
    if (supportsSet() && this._wanted != null)
    {
      Method set_m = obtainSetMethod(source);
      Method get_m = obtainGetMethod(source);
      if (set_m != null)
      {
        try
        {
          // Unmasks these exceptions before the write. A rejected value or unsupported CAP then
          // surfaces as an exception, which is caught below and gives a false result, rather than
          // passing silently.
          source.maskUnsupportedCapabilityException(false);
        } catch (Exception e1)
        {
        }
        try
        {
          source.maskBadValueException(false);
        } catch (Exception e1)
        {
        }
        try
        {
          set_m.invoke(source, this._wanted);
          ret = true;
        } catch (Exception ex)
        {
        }
      }
      if (get_m != null)
      {
        // Update our Last Value
        try
        {
          this._current = (String) get_m.invoke(source);
        } catch (Exception e)
        {
        }
      }
    }
    return ret;
  }

  @Override
  public boolean updateSourceValue(TwainSource source, String value)
  {
    boolean ret = false;
    if (supportsSet())
    {
      // Overwrites the stored wanted value before writing, so it stays changed even if the source
      // rejects it.
      setWantedValue(value);
      ret = updateSourceValue(source);
    }
    return ret;
  }

  @Override
  public String getLastValue()
  {
    return this._current;
  }

  @Override
  public String getDefault()
  {
    return this._default;
  }

  @Override
  public String[] getRange()
  {
    // String CAPs expose no enumerated range, so this always returns an empty array, never null,
    // and renegotiating the range yields the same.
    return new String[0];
  }

  @Override
  public String[] renegotiateRange(TwainSource source)
  {
    return this.getRange();
  }

  @Override
  public boolean supportsRange()
  {
    return false;
  }

  @Override
  public boolean isValid()
  {
    return (this._mode != CAPMODE.UNKNOWN);
  }

  @Override
  public Class<String> getDataType()
  {
    return String.class;
  }

  @Override
  public String getName()
  {
    return this._capname;
  }

  @Override
  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append("Twain String Capability:");
    buf.append(this._capname);
    buf.append(":");
    buf.append(this._mode);
    // Fields are included only when the mode makes them meaningful. For example, an RO CAP renders
    // as "Twain String Capability:NAME:RO:value" with no wanted value.
    if (supportsGet())
    {
      buf.append(":");
      buf.append(this._current);
    }
    if (supportsSet())
    {
      buf.append(":");
      buf.append(this._wanted);
    }
    return buf.toString();
  }

}
