/*
 * Wraps one true/false setting of a TwainSource by calling its getter and setter through
 * reflection. The methods are found either from a base suffix (get and set plus base) or from
 * explicit names. Each constructor locates the methods, then initializeValues reads the value and
 * writes it back to probe access, recording the outcome in _mode. Later calls look the methods up
 * again by the stored names, push _wanted through the setter, and refresh _current from the
 * getter. The wanted value and writes only take effect while _mode is RW.
 */
package dvns.scan.morena.twain;

import SK.gnome.twain.TwainException;
import SK.gnome.twain.TwainSource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This is the a CAP class to handle a TWON_ONEVALUE CAP that uses a Boolean value.
 *
 */
public class BooleanCAP implements Capability<Boolean> {

    /**
     * _capname is the label used in messages and returned by getName; _base is the suffix appended
     * to get and set in the first constructor and is empty in the second.
     */
    private String _capname, _base;

    private String _setMethodName;

    private String _getMethodName;

    private Boolean _wanted;

    private Boolean _current;

    private Boolean _default;

    /**
     * Starts UNKNOWN and changes only in initializeValuesGet and initializeValuesSet, becoming
     * UNSUPPORTED, RO or RW.
     */
    private CAPMODE _mode;

    public BooleanCAP(TwainSource source, String capName, String base) {
        _capname = capName;
        _base = base;
        _getMethodName = null;
        _setMethodName = null;
        _wanted = null;
        _current = null;
        _default = null;
        _mode = CAPMODE.UNKNOWN;

        Class cls = source.getClass();

        Method getMethod = null;
        try {
            // getDeclaredMethod only sees methods declared on the source's runtime class itself,
            // so a getter inherited from a superclass counts as missing and the capability stays
            // UNKNOWN.
            getMethod = cls.getDeclaredMethod("get" + _base);
            _getMethodName = "get" + _base;
        } catch (NoSuchMethodException e) {
            System.err.println("Unable to find method 'get" + _base + "()' for CAP '" + _capname + "'");
            e.printStackTrace();
            return;
        }

        // Boolean.TYPE is the primitive boolean, so a getter returning the boxed Boolean is
        // rejected too; returning here skips initialization and leaves the mode UNKNOWN.
        if (!getMethod.getReturnType().equals(Boolean.TYPE)) {
            System.err.println("Found Method '" + _getMethodName + "' does not return a Boolean but returns a '"
                    + getMethod.getReturnType() + "'!");
            _getMethodName = null;
            return;
        }

        Method setMethod = null;
        try {
            setMethod = cls.getDeclaredMethod("set" + _base, new Class[]{Boolean.TYPE});
            _setMethodName = "set" + _base;
        } catch (NoSuchMethodException e) {
            System.err.println("Unable to find method 'set" + _base + "()' for CAP '" + _capname + "'");
            _setMethodName = "";
            e.printStackTrace();
        }

        initializeValues(source, getMethod, setMethod);
    }

    public BooleanCAP(TwainSource source, String capName, String getMethodName,
                      String setMethodName) {
        _capname = capName;
        _base = "";
        _getMethodName = getMethodName;
        _setMethodName = setMethodName;
        _wanted = null;
        _current = null;
        _default = null;
        _mode = CAPMODE.UNKNOWN;

        Class cls = source.getClass();

        Method getMethod = null;
        Method setMethod = null;
        // Without a getter name nothing can be probed, so both names are cleared and the mode
        // stays UNKNOWN, making isValid false.
        if ((_getMethodName == null) || (_getMethodName.length() < 1)) {
            System.err.println("Invalid setMethodName given for CAP '" + _capname + "'");
            _getMethodName = null;
            _setMethodName = null;
            return;
        }

        try {
            getMethod = cls.getDeclaredMethod(_getMethodName);
        } catch (NoSuchMethodException e) {
            System.err.println("Unable to find method '" + _getMethodName + "()' for CAP '" + _capname + "'");
            e.printStackTrace();
            _getMethodName = null;
            _setMethodName = null;
            return;
        }

        if (!getMethod.getReturnType().equals(Boolean.TYPE)) {
            System.err.println("Found Method '" + _getMethodName + "' does not return a boolean but returns a '"
                    + getMethod.getReturnType() + "'!");
            _getMethodName = null;
            return;
        }

        if (_setMethodName == null) {
            _setMethodName = "";
        }
        if (_setMethodName.length() > 0) {
            try {
                setMethod = cls.getDeclaredMethod(_setMethodName, new Class[]{Boolean.TYPE});
            } catch (NoSuchMethodException e) {
                System.err.println("Unable to find method 'set" + _base + "()' for CAP '" + _capname + "'");
                _setMethodName = "";
                e.printStackTrace();
            }
        }

        initializeValues(source, getMethod, setMethod);
    }

    /**
     * The write probe runs only when the read succeeded, so a capability reaches RW only after
     * first reaching RO.
     */
    private void initializeValues(TwainSource source, Method getMethod, Method setMethod) {
        initializeValuesGet(source, getMethod);
        if (supportsGet() && (setMethod != null)) {
            initializeValuesSet(source, setMethod);
        }
    }

    private void initializeValuesGet(TwainSource source, Method getMethod) {
        try {
            // The boxed result becomes both the current and default value; reaching the next line
            // means the source answered, so the mode is RO.
            _current = (Boolean) getMethod.invoke(source);
            _default = _current;
            _mode = CAPMODE.RO;
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // A TwainException from the source marks the capability UNSUPPORTED, which still
            // counts as valid; any other failure only logs and leaves the mode UNKNOWN.
            if ((cause != null) && (cause instanceof TwainException)) {
                //
                // Probably TWRC_FAILURE: Caused by: TWCC_OPERATIONERROR: this 
                // capability is not supported in this source
                //
                _mode = CAPMODE.UNSUPPORTED;
            } else {
                System.err.println(e.getMessage());
                e.printStackTrace();
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
        }
    }

    private void initializeValuesSet(TwainSource source, Method setMethod) {
        try {
            // Writing back the value just read tests writability without changing the setting;
            // success promotes the mode to RW and seeds _wanted, while a TwainException silently
            // keeps it RO.
            setMethod.invoke(source, new Object[]{_current});
            _wanted = _current;
            _mode = CAPMODE.RW;
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if ((cause != null) && (cause instanceof TwainException)) {
                // Ignore exception
            } else {
                System.err.println(e.getMessage());
                e.printStackTrace();
            }
        } catch (Exception e) {
            System.err.println("Have Other Exception: " + e.getMessage());
            System.err.println(e.getMessage());
            e.printStackTrace();
        }
        System.err.flush();
    }


    /**
     * Looked up afresh by name on the passed source each call, so no Method is cached; returns
     * null when the name is null or empty or the lookup fails.
     */
    private Method obtainGetMethod(TwainSource source) {
        Method method = null;
        if ((_getMethodName != null) && (_getMethodName.length() > 0)) {
            try {
                method = source.getClass().getDeclaredMethod(_getMethodName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return (method);
    }

    private Method obtainSetMethod(TwainSource source) {
        Method method = null;
        if ((_setMethodName != null) && (_setMethodName.length() > 0)) {
            try {
                method = source.getClass().getDeclaredMethod(_setMethodName, new Class[]{Boolean.TYPE});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return (method);
    }


    @Override
    public boolean supportsGet() {
        return ((_mode == CAPMODE.RO) || (_mode == CAPMODE.RW));
    }

    @Override
    public boolean supportsSet() {
        return (_mode == CAPMODE.RW);
    }

    @Override
    public CAPMODE getMode() {
        return (_mode);
    }

    @Override
    public boolean updateSourceValue(TwainSource source, Boolean value) {
        boolean updated = false;
        // Only in RW mode; a null value clears _wanted, and the push below then returns false.
        if (supportsSet()) {
            setWantedValue(value);
            updated = updateSourceValue(source);
        }
        return (updated);
    }

    @Override
    public void setWantedValue(Boolean value) {
        if (supportsSet()) {
            _wanted = value;
        }
    }

    @Override
    public boolean updateSourceValue(TwainSource source) {
        boolean updated = false;
        // Needs RW and a non-null wanted value. Both mask calls get false before the write, with
        // their errors swallowed. The result is true only if the setter call did not throw. The
        // getter is re-read regardless, so _current shows what the source kept even after a
        // rejected write.
        if (supportsSet() && (_wanted != null)) {
            Method setMethod = obtainSetMethod(source);
            Method getMethod = obtainGetMethod(source);
            if (setMethod != null) {
                try {
                    source.maskUnsupportedCapabilityException(false);
                } catch (Exception e) {
                }
                try {
                    source.maskBadValueException(false);
                } catch (Exception e) {
                }
                try {
                    setMethod.invoke(source, new Object[]{_wanted});
                    updated = true;
                } catch (Exception e) {
                }
            }
            if (getMethod != null) {
                try {
                    _current = (Boolean) getMethod.invoke(source);
                } catch (Exception e) {
                }
            }
        }
        return (updated);
    }

    @Override
    public Boolean getCurrentValue(TwainSource source) {
        // With no getter name the cached _current is returned; when the read throws, null is
        // returned and _current keeps its previous value.
        Method method = obtainGetMethod(source);
        if (method != null) {
            try {
                _current = (Boolean) method.invoke(source);
            } catch (Exception e) {
                return (null);
            }
        }
        return (_current);
    }

    @Override
    public Boolean getWantedValue() {
        if (supportsSet()) {
            return (_wanted);
        } else {
            return (null);
        }
    }

    @Override
    public Boolean getLastValue() {
        return (_current);
    }

    @Override
    public Boolean getDefault() {
        return (_default);
    }

    @Override
    public Boolean[] getRange() {
        // A boolean capability offers no list of choices, so the range is always empty and
        // renegotiateRange just returns it.
        return (new Boolean[0]);
    }

    @Override
    public Boolean[] renegotiateRange(TwainSource source) {
        return (getRange());
    }

    @Override
    public boolean supportsRange() {
        return (false);
    }

    @Override
    public boolean isValid() {
        // UNSUPPORTED counts as valid because the source did answer; only a failed method lookup
        // or an unexpected probe error leaves UNKNOWN.
        return (_mode != CAPMODE.UNKNOWN);
    }

    @Override
    public Class<Boolean> getDataType() {
        return Boolean.class;
    }

    @Override
    public String getName() {
        return (_capname);
    }

    @Override
    public String toString() {
        // For example a writable capability named X reading true with wanted false gives "Twain
        // Boolean Capability:X:RW:true:false"; an RO one omits the wanted part.
        StringBuffer buffer = new StringBuffer();
        buffer.append("Twain Boolean Capability:");
        buffer.append(_capname);
        buffer.append(":");
        buffer.append(_mode);
        if (supportsGet()) {
            buffer.append(":");
            buffer.append(_current);
        }
        if (supportsSet()) {
            buffer.append(":");
            buffer.append(_wanted);

        }
        return (buffer.toString());
    }


}
