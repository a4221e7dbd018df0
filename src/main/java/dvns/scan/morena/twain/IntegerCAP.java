package dvns.scan.morena.twain;

import SK.gnome.twain.TwainException;
import SK.gnome.twain.TwainSource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Wraps one integer TWAIN capability reached by reflection on the source's get/set methods. The
 * mode settles in the constructor: UNKNOWN if no usable getter, UNSUPPORTED if the getter throws a
 * TwainException, RO if it reads, RW if writing the read value back also works.
 */
public class IntegerCAP implements Capability<Integer> {

	private String _capname;
	private String _base;
	private String _setMethodName;
	private String _getMethodName;
	private Integer _wanted;
	private Integer _current;
	private Integer _default;
	private CAPMODE _mode;
	
	/**
	 * Looks up "get"+baseName and "set"+baseName on the source's own class; getDeclaredMethod does
	 * not see inherited methods, so accessors declared only in a superclass are not found.
	 */
	public IntegerCAP(TwainSource source, String capName, String baseName ) {
		_capname = capName;
		_base = baseName;
		_getMethodName = null;
		_setMethodName = null;
		_wanted = null;		
		_current = null;
		_default = null;
		_mode = CAPMODE.UNKNOWN;
		
		Class<?> sourceClass = source.getClass();
		

		Method getMethod = null;
		
		
		// try to access get method:
		try {
			getMethod = sourceClass.getDeclaredMethod("get"+_base);
			_getMethodName = "get"+_base;
		} catch (NoSuchMethodException e) {
			System.err.println("Unable to find method 'get"+_base+"()' for CAP '"+_capname+"'");
			e.printStackTrace();
			// Returning here leaves the mode UNKNOWN, so isValid() reports false.
			return; // no 'get' method -> we cant do anything
		}
		
		// verify return type:
		if (!getMethod.getReturnType().equals(int.class)) {
			System.err.println("Found Method '"+_getMethodName+"' does not return an int but returns a '"+getMethod.getReturnType()+"'!");
			// Clearing the name makes obtainGetMethod return null later, so the current value is
			// never re-read.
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
			// An empty name rather than null marks "no setter"; obtainSetMethod treats both the
			// same and returns null.
			_setMethodName = "";
		}

		
		// setMethod may be null here; initializeValues then stops at the RO mode.
		initializeValues(source, getMethod, setMethod);
		
	}
	
	/**
	 * Same as the other constructor, but with explicit method names. A null or empty setter name
	 * gives a read-only capability.
	 */
	public IntegerCAP(TwainSource source, String capName, String getMethodName, String setMethodName) {
		_capname = capName;
		_base = "";
		_getMethodName = getMethodName;
		_setMethodName = setMethodName;
		_wanted = null;		
		_current = null;
		_default = null;
		_mode = CAPMODE.UNKNOWN;

		Class<?> sourceClass = source.getClass();

		Method setMethod = null;
		Method getMethod = null;
		
		
		// try to access get method:
		if (_getMethodName == null || _getMethodName.length() < 1) {
			// This check is on the getter name, although the message names the setter.
			System.err.println("Invalid setMethodName given for CAP '"+_capname+"'");
			_getMethodName = null;
			_setMethodName = null;
			return;
		}
		
		try {
			getMethod = sourceClass.getDeclaredMethod(_getMethodName);
		} catch (NoSuchMethodException e) {
			System.err.println("Unable to find method '"+_getMethodName+"()' for CAP '"+_capname+"'");
			e.printStackTrace();
			_getMethodName = null;
			_setMethodName = null;
			return; // no 'get' method -> we cant do anything
		}
		
		// verify return types:
		if (!getMethod.getReturnType().equals(int.class)) {
			System.err.println("Found Method '"+_getMethodName+"' does not return an int but returns a '"+getMethod.getReturnType()+"'!");
			_getMethodName = null;
			return;
		}
		
		// try to access set method
		if (_setMethodName == null) _setMethodName = "";
		if (_setMethodName.length() > 0) { 
			try {
				setMethod = sourceClass.getDeclaredMethod(_setMethodName, int.class);
			} catch (NoSuchMethodException e) {
				// This message builds its name from _base, which is empty in this constructor, so
				// it reads "set()" rather than the given name.
				System.err.println("Unable to find method 'set"+_base+"()' for CAP '"+_capname+"'");
				_setMethodName = "";
				e.printStackTrace();
			}
		}

		initializeValues(source, getMethod, setMethod);
		
	}
	
	
	/**
	 * intializes all values and modes
	 * 
	 * @param source
	 * @param getMethod
	 * @param setMethod
	 */
	private void initializeValues(TwainSource source, Method getMethod, Method setMethod) {
		// check if we can read current value:
		initializeValuesGet(source, getMethod);
		
		// (only if we could read a value we can write a value)
		if (supportsGet() && (setMethod != null)) {
			initializeValuesSet(source, setMethod);
		}
	}

	/**
	 * A TwainException from the getter marks the capability UNSUPPORTED. Any other failure is only
	 * logged and leaves the mode UNKNOWN. The first value read also becomes the default.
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
	 * Only called once the getter succeeded, so _current is non-null here. Success promotes the
	 * mode to RW and seeds _wanted. A TwainException keeps the mode RO without logging.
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

	/**
	 * Does nothing and returns false unless the mode is RW.
	 */
	@Override
	public boolean updateSourceValue(TwainSource source, Integer value) {
		boolean result = false;
		if (supportsSet()) {
			setWantedValue(value);
			result = updateSourceValue(source);
		}
		return result;
	}

	@Override
	public void setWantedValue(Integer value) {
		if (this.supportsSet()) {
			_wanted = value;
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
				System.err.println("Unable to read current value for CAP '"+_capname+"'");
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
		return new Integer[0];
	}



	@Override
	public Integer[] renegotiateRange(TwainSource source) {
		return getRange();
	}

	@Override
	public boolean supportsRange() {
		return false;
	}

	@Override
	public boolean isValid() {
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

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Twain Integer Capability:");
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
		
		return buffer.toString();
	}

}
