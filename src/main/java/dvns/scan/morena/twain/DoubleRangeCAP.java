/*
 * Wraps one numeric TwainSource setting whose allowed values come as a list, using reflection on
 * the get, set, getDefault and getSupported methods named from a base suffix. The constructor
 * checks each method's signature, then initializeValues reads the value and writes it back to
 * probe RW access. Only for writable settings does it then load the source's default and the
 * supported list. Once that list is known, setWantedValue accepts only values found in it.
 * updateSourceValue refreshes the list, validates, writes through the setter and re-reads the
 * getter into _current, looking each method up again by its stored name.
 */
package dvns.scan.morena.twain;

import SK.gnome.twain.TwainException;
import SK.gnome.twain.TwainSource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This is the a CAP class to handle a TWON_RANGE CAP that is used to contain a list of
 * double values.
 *
 */
public class DoubleRangeCAP implements Capability<Double> {

    private String _capname, _base;

    private String _setMethodName;

    private String _getMethodName;

    /**
     * Name of the method returning the allowed values as a double[]; it is empty when that method
     * is absent or mistyped, which makes renegotiateRange a no-op.
     */
    private String _supportMethodName;

    /**
     * Name of the default-value getter; it is empty when missing or not returning a primitive
     * double.
     */
    private String _defaultMethodName;

    private Double _wanted;

    private Double _current;

    /**
     * Starts as the first value read and is replaced by the source's own default only when the
     * setting is writable and that method answers.
     */
    private Double _default;

    /**
     * Boxed copy of the last supported list read; never null, starting as an empty array.
     */
    private Double[] _range;

    /**
     * Becomes true after the supported list is read successfully once and never returns to false,
     * even if a later read fails.
     */
    private boolean _supportsRange;

    private CAPMODE _mode;


    public DoubleRangeCAP(TwainSource source, String capName, String base) {
        _capname = capName;
        _base = base;
        _getMethodName = null;
        _setMethodName = null;
        _supportMethodName = null;
        _defaultMethodName = null;
        _wanted = null;
        _current = null;
        _default = null;
        _range = new Double[0];
        _mode = CAPMODE.UNKNOWN;
        _supportsRange = false;

        Class cls = source.getClass();

        Method getMethod = null;
        try {
            // getDeclaredMethod only finds methods declared on the runtime class itself; a missing
            // or non-double getter returns early with the mode UNKNOWN.
            getMethod = cls.getDeclaredMethod("get" + _base);
            _getMethodName = "get" + _base;
        } catch (NoSuchMethodException e) {
            System.err.println("Unable to find method 'get" + _base + "()' for CAP '" + _capname + "'");
            e.printStackTrace();
            return;
        }

        if (!getMethod.getReturnType().equals(Double.TYPE)) {
            System.err.println("Found Method '" + _getMethodName + "' does not return an double but returns a '"
                    + getMethod.getReturnType() + "'!");
            _getMethodName = null;
            return;
        }

        Method setMethod = null;
        try {
            setMethod = cls.getDeclaredMethod("set" + _base, new Class[]{Double.TYPE});
            _setMethodName = "set" + _base;
        } catch (NoSuchMethodException e) {
            System.err.println("Unable to find method 'set" + _base + "()' for CAP '" + _capname + "'");
            // A missing setter, default or supported method is not fatal: an empty name just
            // disables that feature, so the capability can still end up RO.
            _setMethodName = "";
        }

        Method defaultMethod = null;
        try {
            defaultMethod = cls.getDeclaredMethod("getDefault" + _base);
            _defaultMethodName = "getDefault" + _base;
        } catch (NoSuchMethodException e) {
            System.err.println("Unable to find method 'getDefault" + _base + "()' for CAP '" + _capname + "'");
            _defaultMethodName = "";
        }
        if (defaultMethod != null) {
            if (!defaultMethod.getReturnType().equals(Double.TYPE)) {
                System.err.println("Found Method '" + _defaultMethodName + "' does not return an double but returns a '"
                        + defaultMethod.getReturnType() + "'!");
                _defaultMethodName = "";
                defaultMethod = null;
            }
        }

        Method supportedMethod = null;
        try {
            supportedMethod = cls.getDeclaredMethod("getSupported" + _base);
            _supportMethodName = "getSupported" + _base;
        } catch (NoSuchMethodException e) {
            System.err.println("Unable to find method 'getSupported" + _base + "()' for CAP '" + _capname + "'");
            _supportMethodName = "";
        }
        if (supportedMethod != null) {
            double[] oa = new double[]{};
            // The supported method must return exactly a primitive double[]; a Double[] or other
            // array type is rejected here.
            if (!supportedMethod.getReturnType().equals(oa.getClass())) {
                System.err.println("Found Method '" + _supportMethodName + "' does not return a " + oa.getClass() + " but returns a '"
                        + supportedMethod.getReturnType() + "'!");
                _supportMethodName = "";
                supportedMethod = null;
            }
        }


        initializeValues(source, getMethod, setMethod, defaultMethod, supportedMethod);
    }

    private void initializeValues(TwainSource source, Method getMethod, Method setMethod, Method defaultMethod, Method supportedMethod) {
        initializeValuesGet(source, getMethod);
        if (supportsGet() && (setMethod != null)) {
            initializeValuesSet(source, setMethod);
        }
        // Default and range are only read for writable settings, so an RO capability keeps its
        // default equal to the first read and an empty range.
        if (supportsSet() && (defaultMethod != null)) {
            initializeValuesDefault(source, defaultMethod);
        }
        if (supportsSet() && (supportedMethod != null)) {
            initializeValuesSupported(source, supportedMethod);
        }
    }

    private void initializeValuesGet(TwainSource source, Method getMethod) {
        try {
            // A successful read makes the capability RO; a TwainException marks it UNSUPPORTED,
            // while other failures leave it UNKNOWN.
            _current = (Double) getMethod.invoke(source);
            _default = _current;
            _mode = CAPMODE.RO;
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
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
            // Writing back the value just read tests writability; success makes the mode RW and
            // seeds _wanted, and a TwainException keeps it RO.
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

    private void initializeValuesDefault(TwainSource source, Method defaultMethod) {
        try {
            _default = (Double) defaultMethod.invoke(source);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if ((cause != null) && (cause instanceof TwainException)) {
                // Ignore exception
            } else {
                System.err.println(e.getMessage());
                e.printStackTrace();
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
        }
    }

    private void initializeValuesSupported(TwainSource source, Method supportedMethod) {
        try {
            // Each primitive element is autoboxed, so {100.0, 200.0, 300.0} becomes a Double[3]
            // holding the same values. A failed call leaves the empty range and _supportsRange
            // false.
            double[] oa = (double[]) supportedMethod.invoke(source);
            _supportsRange = true;
            _range = new Double[oa.length];
            for (int i = 0; i < oa.length; ++i) {
                _range[i] = oa[i];
            }
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if ((cause != null) && (cause instanceof TwainException)) {
                // Ignore exception
            } else {
                System.err.println(e.getMessage());
                e.printStackTrace();
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
        }
    }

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
                method = source.getClass().getDeclaredMethod(_setMethodName, new Class[]{Double.TYPE});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return (method);
    }

    /**
     * Like the other lookups, this searches by the stored name on every call and returns null for
     * a null or empty name.
     */
    private Method obtainSupportedMethod(TwainSource source) {
        Method method = null;
        if ((_supportMethodName != null) && (_supportMethodName.length() > 0)) {
            try {
                method = source.getClass().getDeclaredMethod(_supportMethodName);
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
    public boolean updateSourceValue(TwainSource source, Double value) {
        boolean updated = false;
        if (supportsSet()) {
            // Refreshes the list first so the check in setWantedValue uses what the source
            // currently allows. The write proceeds only when value is non-null and _wanted now
            // equals it, which is how a rejected value is detected. For example, with range
            // {100.0, 200.0} and _wanted at 100.0, passing 150.0 leaves _wanted at 100.0. The
            // equality then fails, and false is returned without touching the source.
            renegotiateRange(source);
            setWantedValue(value);
            if ((value != null) && value.equals(_wanted)) {
                updated = updateSourceValue(source);
            }
        }
        return (updated);
    }

    @Override
    public void setWantedValue(Double value) {
        if (supportsSet()) {
            // Membership uses Double.equals, so only exact matches count and a null value is never
            // found; a rejected value leaves _wanted as it was. Without a known list, any value,
            // null included, is accepted.
            if (_supportsRange) {
                boolean found = false;
                for (Double uid : getRange()) {
                    if (uid.equals(value)) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    _wanted = value;
                }
            } else {
                _wanted = value;
            }
        }
    }

    @Override
    public boolean updateSourceValue(TwainSource source) {
        boolean updated = false;
        // Needs RW and a non-null wanted value. Both mask calls get false with their errors
        // swallowed. True comes back only if the setter call did not throw, and the getter is
        // re-read regardless, so _current reflects what the source kept even after a rejected
        // write.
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
                    _current = (Double) getMethod.invoke(source);
                } catch (Exception e) {
                }
            }
        }
        return (updated);
    }

    @Override
    public Double getCurrentValue(TwainSource source) {
        // A failed read logs, returns null and keeps the old _current; with no getter name the
        // cached value is returned.
        Method method = obtainGetMethod(source);
        if (method != null) {
            try {
                _current = (Double) method.invoke(source);
            } catch (Exception e) {
                System.err.println(e.getMessage());
                e.printStackTrace();
                return (null);
            }
        }
        return (_current);
    }

    @Override
    public Double getWantedValue() {
        if (supportsSet()) {
            return (_wanted);
        } else {
            return (null);
        }
    }

    @Override
    public Double getLastValue() {
        return (_current);
    }

    @Override
    public Double getDefault() {
        return (_default);
    }

    @Override
    public Double[] getRange() {
        // Until a list has been read, this returns a new empty array; afterwards it returns the
        // stored array itself.
        if (supportsRange()) {
            return (_range);
        } else {
            return (new Double[0]);
        }
    }

    @Override
    public Double[] renegotiateRange(TwainSource source) {
        // On failure the previous list and flag stay as they were. The stored array is returned
        // directly even when no list was ever read, in which case it is the empty initial array.
        Method method = obtainSupportedMethod(source);
        if (method != null) {
            try {
                double[] oa = (double[]) method.invoke(source);
                _supportsRange = true;
                _range = new Double[oa.length];
                for (int i = 0; i < oa.length; ++i) {
                    _range[i] = oa[i];
                }
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if ((cause != null) && (cause instanceof TwainException)) {
                    // Ignore exception
                } else {
                    System.err.println(e.getMessage());
                    e.printStackTrace();
                }
            } catch (Exception e) {
                System.err.println(e.getMessage());
                e.printStackTrace();
            }
        }
        return (_range);
    }

    @Override
    public boolean supportsRange() {
        return (_supportsRange);
    }

    @Override
    public boolean isValid() {
        // UNSUPPORTED still counts as valid; only a failed lookup or an unexpected error during
        // the first read leaves UNKNOWN.
        return (_mode != CAPMODE.UNKNOWN);
    }

    @Override
    public Class<Double> getDataType() {
        return Double.class;
    }

    @Override
    public String getName() {
        return (_capname);
    }

    @Override
    public String toString() {
        // For example a writable capability named X at 200.0, with wanted 200.0 and range {100.0,
        // 200.0}, prints "Twain Double Range Capability:X:RW:200.0:200.0:(100.0,200.0)"; without a
        // list the tail is ":RANGE UNAVAILABLE".
        StringBuffer buffer = new StringBuffer();
        buffer.append("Twain Double Range Capability:");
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
            if (supportsRange()) {
                buffer.append(":(");
                Double[] doubles = getRange();
                for (int i = 0; i < doubles.length; ++i) {
                    if (i > 0) {
                        buffer.append(",");
                    }
                    buffer.append(doubles[i]);
                }
                buffer.append(")");

            } else {
                buffer.append(":RANGE UNAVAILABLE");
            }
        }
        return (buffer.toString());
    }


}
