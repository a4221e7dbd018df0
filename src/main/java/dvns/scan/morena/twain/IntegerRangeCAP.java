package dvns.scan.morena.twain;

import SK.gnome.twain.TwainException;
import SK.gnome.twain.TwainSource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Like IntegerCAP, but also uses optional "getDefault"+base and "getSupported"+base methods. The
 * second must return int[] and supplies the list of allowed values.
 */
public class IntegerRangeCAP implements Capability<Integer> {

	private String _capname;
	private String _base;
	private String _setMethodName;
	private String _getMethodName;
	private String _supportMethodName;
	private String _defaultMethodName;
	private Integer _wanted;
	private Integer _current;
	private Integer _default;
	private Integer[] _range;
	private boolean _supportsRange;
	private CAPMODE _mode;



	public IntegerRangeCAP(TwainSource source, String capName, String baseName) {
		
		_capname = capName;
		_base = baseName;
		_getMethodName = null;
		_setMethodName = null;
		_supportMethodName = null;
		_defaultMethodName = null;
		_wanted = null;		
		_current = null;
		_default = null;
		_range = new Integer[0];
		_mode = CAPMODE.UNKNOWN;
		_supportsRange = false;
		
		Class<?> sourceClass = source.getClass();
		
		
		Method getMethod = null;
				

		// try to access get method:
		try {
			getMethod = sourceClass.getDeclaredMethod("get"+_base);
			_getMethodName = "get"+_base;
		} catch (NoSuchMethodException e) {
			System.err.println("Unable to find method 'get"+_base+"()' for CAP '"+_capname+"'");
			e.printStackTrace();
			return; // no 'get' method -> we cant do anything
		}
		
		// verify return type:
		if (!getMethod.getReturnType().equals(int.class)) {
			System.err.println("Found Method '"+_getMethodName+"' does not return an int but returns a '"+getMethod.getReturnType()+"'!");
			_getMethodName = null;
			return;
		}
		
		Method setMethod = null;
		
		// try to access set method
		try {
			setMethod = sourceClass.getDeclaredMethod("set"+_base, int.class);
			_setMethodName = "set"+_base;
		} catch (NoSuchMethodException e) {
			System.err.println("Unable to find method 'set"+_base+"()' for CAP '"+_capname+"'");
			_setMethodName = "";
		}
		
		Method defaultMethod = null;
		// try to access default method (not exactly needed)
		try {
			// This method is optional. If it is missing or does not return int, the default stays
			// as the first value read.
			defaultMethod = sourceClass.getDeclaredMethod("getDefault"+_base);
			_defaultMethodName = "getDefault"+_base;
		} catch (NoSuchMethodException e) {
			System.err.println("Unable to find method 'getDefault"+_base+"()' for CAP '"+_capname+"'");
			_defaultMethodName = "";
		}
		
		// verify return type:
		if (defaultMethod != null && !(defaultMethod.getReturnType().equals(int.class))) {
			System.err.println("Found Method '"+_defaultMethodName+"' does not return an int but returns a '"+defaultMethod.getReturnType()+"'!");
			_defaultMethodName = "";
			defaultMethod = null;
		}
		
		Method supportedMethod = null;
		// try to access the method listing the supported values
		try {
			supportedMethod = sourceClass.getDeclaredMethod("getSupported"+_base);
			_supportMethodName = "getSupported"+_base;
		} catch (NoSuchMethodException e) {
			System.err.println("Unable to find method 'getSupported"+_base+"()' for CAP '"+_capname+"'");
			_supportMethodName = "";
		}
		// verify return type:
		if (supportedMethod != null ) {
			int[] values = new int[0];
			// A zero-length int[] is only used to obtain the int[] class for the comparison.
			if (!(supportedMethod.getReturnType().equals(values.getClass()))) {
				System.err.println("Found Method '"+_supportMethodName+"' does not return a "+values.getClass()+" but returns a '"+supportedMethod.getReturnType()+"'!");
				_supportMethodName = "";
				supportedMethod = null;
			}
		}
		

		
		initializeValues(source, getMethod, setMethod, defaultMethod, supportedMethod);
	}
	
	
	/**
	 * intializes all values and modes
	 * 
	 * @param source
	 * @param getMethod
	 * @param setMethod
	 * @param defaultMethod
	 * @param supportedMethod
	 */
	private void initializeValues(TwainSource source, Method getMethod,
			Method setMethod, Method defaultMethod, Method supportedMethod) {
		// check if we can read current value:
		initializeValuesGet(source, getMethod);
		
		// (only if we could read a value we can write a value)
		if (supportsGet() && (setMethod != null)) {
			initializeValuesSet(source, setMethod);
		}
		
		// (only if we can write a value we can intialize/negotiate some values)
		if (supportsSet() && (defaultMethod != null) ) {
			initializeValuesDefault(source, defaultMethod);
		}
		if (supportsSet() && (supportedMethod != null) ) {
			initializeValuesSupported(source, supportedMethod);
		}
	}
	
	
	
	/**
	 * intializes all get mode related values and modes
	 * is the first method to be called from initializeValues()
	 * 
	 * @param source
	 * @param getMethod
	 */
	private void initializeValuesGet(TwainSource source, Method getMethod) {
		// try to access get Method:
		try {
			_current = (Integer) getMethod.invoke(source);
			_default = _current;
			_mode = CAPMODE.RO;
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause != null && cause instanceof TwainException) {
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
	
	
	
	/**
	 * intializes all set mode related values and modes
	 * is the second method called in initializeValues()
	 * 
	 * @param source
	 * @param setMethod
	 */
	private void initializeValuesSet(TwainSource source, Method setMethod) {
		// check if we can write value:
		try {
			setMethod.invoke(source, _current);
			_wanted = _current; // now the current value is the wanted value.
			
			_mode = CAPMODE.RW;
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			// a TwainException means the CAP is read only
			if (cause == null || !(cause instanceof TwainException)) {
				System.err.println(e.getMessage());
				e.printStackTrace();			
			}
		} catch (Exception e) {
			System.err.println("Have Other Exception: "+e.getMessage());
			System.err.println(e.getMessage());
			e.printStackTrace();
		}		
		System.err.flush();
		
	}	
	

	/**
	 * intializes all default mode related values and modes
	 * is the third method called in initializeValues()
	 * 
	 * @param source
	 * @param defaultMethod
	 */
	private void initializeValuesDefault(TwainSource source, Method defaultMethod) {
		try {
			// Replaces the default from initializeValuesGet only if this call succeeds. A
			// TwainException leaves the earlier value without logging.
			_default = (Integer) defaultMethod.invoke(source);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause == null || !(cause instanceof TwainException)) {
				System.err.println(e.getMessage());
				e.printStackTrace();			
			}
		} catch (Exception e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
		}				
		
	}
	

	/**
	 * intializes all range mode related values and modes
	 * is the 4th and last method called in initializeValues()
	 * 
	 * @param source
	 * @param supportedMethod
	 */
	private void initializeValuesSupported(TwainSource source, Method supportedMethod) {
		try {
			int[] values = (int[]) supportedMethod.invoke(source);
			_supportsRange = true;
			
			_range = new Integer[values.length];
			for(int i = 0; i < values.length; i++) {
				_range[i] = values[i];
			}
			
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause == null || !(cause instanceof TwainException)) {
				System.err.println(e.getMessage());
				e.printStackTrace();			
			}
		} catch (Exception e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
		}		
		
	}	
	
	
	
	/**
	 * gets the Method required to access the current value for Twain
	 * uses reflection
	 * @param source The source to retrieve the value from
	 * 
	 * @return  The Method to retrieve the current value from the driver
	 *  or null if the Method cannot be obtained.
	 */
	private Method obtainGetMethod(TwainSource source) {
		Method method = null;
		if (_getMethodName != null && _getMethodName.length() > 0) {
			try {
				method = source.getClass().getDeclaredMethod(_getMethodName);
			} catch (Exception e) {
				e.printStackTrace();
			}
 		}
		return method;
	}
	
	
	/**
	 * gets the Method required to update the current value for Twain
	 * uses reflection
	 * @param source the source used to update the value.
	 * 
	 * @return the Method to use for updating the value or null if the Method cannot be obtained.
	 */
	private Method obtainSetMethod(TwainSource source) {
		Method method = null;
		
		if (_setMethodName != null && _setMethodName.length() > 0) {
			try {
				method = source.getClass().getDeclaredMethod(_setMethodName, int.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		return method;
	}
	
	
	
	/**
	 * creates a new method for the 'supported caps' function
	 * @param source the twain source to use for method retrieval from
	 * @return the 'supported caps' method or null if not available
	 */
	private Method obtainSupportedMethod(TwainSource source) {
		Method method = null;
		
		if (_supportMethodName != null && _supportMethodName.length() > 0) {
			try {
				method = source.getClass().getDeclaredMethod(_supportMethodName);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		return method;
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
		return _mode;
	}


	@Override
	public boolean updateSourceValue(TwainSource source, Integer value) {
		boolean result = false;
		if (supportsSet()) {
			// The value list is fetched again before checking, so the check uses the source's
			// current list. If that fetch fails, the old list is kept.
			renegotiateRange(source); // update range (as its somewhat cheap and we dont know if its outdated)
			// try to set the value (if valid)
			setWantedValue(value);
			if (value != null && value.equals(_wanted)) {
				result = updateSourceValue(source);
			}
		}
		return result;
	}


	@Override
	public void setWantedValue(Integer value) {
		if (this.supportsSet()) {
			if (_supportsRange) {
				// if the range is given verify that the value is acceptable and then set it:
				boolean inRange = false;
				Integer[] range = getRange();
					
				// check if the range contains the new value:
				for (Integer rangeVal : range) {
					if (rangeVal.equals(value)) inRange = true;
				}
				
				if (inRange) {
					_wanted = value;
				}
					
			} else {
				// if no range is given, just set it
				_wanted = value;
			}


		}
	}



	@Override
	public boolean updateSourceValue(TwainSource source) {
		boolean result = false;
		
		if (supportsSet() && (_wanted != null)) {
			Method setMethod = obtainSetMethod(source);
			Method getMethod = obtainGetMethod(source);
			// first turn off all Exceptions in order to be able to try to set the value:
			if (setMethod != null) {
				try {
					// mask all exceptions
					source.maskUnsupportedCapabilityException(false);
				} catch (Exception e2) {}
				
				try { 
					source.maskBadValueException(false);
				} catch (Exception e2) {}
				try {
					// try to set the value
					setMethod.invoke(source, _wanted);
					result = true;
				} catch (Exception e) {}
			}

			if (getMethod != null) {
				try {
					_current = (Integer) getMethod.invoke(source);
				} catch (Exception e) {}
			}
		}
		
		return result;
		
	}






	@Override
	public Integer getCurrentValue(TwainSource source) {
		Method getMethod = obtainGetMethod(source);
		if (getMethod != null) {
			try {
				_current = (Integer) getMethod.invoke(source);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return _current;
	}



	@Override
	public Integer getWantedValue() {
		if (supportsSet()) {
			return _wanted;
		}
		return null;
	}



	@Override
	public Integer getLastValue() {
		return _current;
	}



	@Override
	public Integer getDefault() {
		return _default;
	}



	@Override
	public Integer[] getRange() {
		// Returns the internal array itself, not a copy, so callers changing it change the stored
		// range.
		if (supportsRange()) {
			return _range;
		}
		return new Integer[0];
	}



	@Override
	public Integer[] renegotiateRange(TwainSource source) {
		Method supportedMethod = obtainSupportedMethod(source);
	
		if (supportedMethod != null) {
			try {
				int[] values = (int[]) supportedMethod.invoke(source);
				_supportsRange = true;
				
				_range = new Integer[values.length];
				for(int i = 0; i < values.length; i++) {
					_range[i] = values[i];
				}
				
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				if (cause == null || !(cause instanceof TwainException)) {
					System.err.println(e.getMessage());
					e.printStackTrace();			
				}
			} catch (Exception e) {
				System.err.println(e.getMessage());
				e.printStackTrace();
			}
		} 
		return _range;
	}

	@Override
	public boolean supportsRange() {
		return _supportsRange;
	}

	@Override
	public boolean isValid() {
		// the Capability is not valid if there is no mode set for it:
		return !(_mode == CAPMODE.UNKNOWN);
		
	}

	@Override
	public Class<Integer> getDataType() {
		return Integer.class;
	}

	@Override
	public String getName() {
		return _capname;
	}	
	
	
	/**
	 * The range, or "RANGE UNAVAILABLE", is printed only in RW mode, because ranges are only
	 * negotiated for writable capabilities.
	 */
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Twain Integer Range Capability:");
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
				Integer[] range = getRange();
				for(int i = 0; i < range.length; i++) {
					if (i > 0) buffer.append(",");
					buffer.append(range[i]);
				}
				buffer.append(")");
			} else {
				buffer.append(":RANGE UNAVAILABLE");
			}
		}
		
		return buffer.toString();
	}

}
