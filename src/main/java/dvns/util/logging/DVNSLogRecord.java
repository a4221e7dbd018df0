package dvns.util.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * DVNS LogRecord class. It infers the source class and method from the first stack
 * frame outside of the DVNS logging wrapper code. <br/>
 * It also adds a new intermediate string value for a fine grained message "type".  this allows the
 * implementation of DVNSLogger.fine(String,String);
 * DVNSLogger.fine(String,Throwable,String) and 
 * DVNSLogger.fine(String,Object,String,String);
 *
 */
public class DVNSLogRecord extends LogRecord
{
  /** the type */
  private String  _type;
  /** true until the caller has been inferred or set explicitly */
  private transient boolean _needToInferDVNSCaller;

  /**
   * Construct a DVNS LogRecord.
   * @param level level for this message
   * @param type message type to assign to this record
   * @param msg msg to assign to this record
   */
  public DVNSLogRecord(Level level, String type, String msg)
  {
  	super(level,msg);
  	_type = type;
  	// Inference is deferred until the source is first read, so building a record does not pay for
  	// a stack walk.
  	_needToInferDVNSCaller=true;
  }
  
  /**
   * Lazily infers the caller on first access, skipping the DVNS logging wrapper code.
   * <p>{@inheritDoc}
   * 
   *  @see java.util.logging.LogRecord#getSourceClassName()
   */
  public String getSourceClassName()
  {
    if (_needToInferDVNSCaller)
    {
       // Either getter can trigger the inference, and it runs at most once per record because it
       // clears the flag first.
       inferDVNSCaller();
    }
    return super.getSourceClassName();
  }

  /**
   * Sets the source class name. for this record and no longer uses the standard
   * java behavior.  This was reading source from the stack trace which inevitably
   * pointed to some DVNS wrapper code to hide the FINER, FINEST, etc calls from
   * the regular java logger.  This way the correct messages are logged, not the
   * DVNS wrapper code, making the messages much more useful.
   *
   * @param cname
   *   The class name that you want set
   */
  public void setSourceClassName(String cname)
  {
    super.setSourceClassName(cname);
    // An explicit source set by a caller wins over inference from then on.
    _needToInferDVNSCaller=false;
  }
  /**
   * Lazily infers the caller on first access, skipping the DVNS logging wrapper code.
   * <p>{@inheritDoc}
   * 
   * @see java.util.logging.LogRecord#getSourceMethodName()
   */
  public String getSourceMethodName()
  {
    if (_needToInferDVNSCaller)
    {
       inferDVNSCaller();
    }
    return super.getSourceMethodName();
  }

  /**
   * Sets the method name for this record and no longer uses the standard
   * java behavior.  This was reading source from the stack trace which inevitably
   * pointed to some DVNS wrapper code to hide the FINER, FINEST, etc calls from
   * the regular java logger.  This way the correct messages are logged, not the
   * DVNS wrapper code, making the messages much more useful.
   *
   * @param mname
   *   The method name that you want set
   */
  public void setSourceMethodName(String mname)
  {
    super.setSourceMethodName(mname);
    _needToInferDVNSCaller=false;
  }
  
  /**
   * Return the message type, this is the intermediate fine grained string that gives the programmer a means of
   * entering multiple kinds of related messages without having to create debugging specific java methods in
   * LoggingProperties for each message type.
   * 
   * @return the base type/kind
   */
  public String getMessageType()
  {
  	return _type;
  }
  /**
   * Sets the internal type.
   * 
   * @param type the new type/kind
   */
  public void setMessageType(String type)
  {
  	_type=type;
  }
  
  /**
   * "Stack inspection": creates a Throwable and walks its stack trace to find the first
   * frame that is not part of the logging code.
   * 
   */
  private void inferDVNSCaller()
  {
  	 // The flag is cleared before the walk, so a trace that finds no caller is not searched again.
  	 _needToInferDVNSCaller=false;
	 int ii = 0;

	 // The trace starts inside this class and walks outward. Skipping continues while frames
	 // belong to the logging packages and wrappers matched by prefix below.
	 StackTraceElement[] trace = new Throwable().getStackTrace(); 
	 /* skip the frames belonging to the logging classes */
	 for (ii=0;ii<trace.length;ii++)
     {
     	String fullClassName = trace[ii].getClassName();
     	if (fullClassName.startsWith("dvns.util.DVNSLogger") || fullClassName.startsWith("dvns.util.logging") || fullClassName.startsWith("dvns.util.CustomFormatter") || fullClassName.startsWith("dvns.util.LoggingDataInputStream") || fullClassName.startsWith("java.util.logging"))
     		continue;
     	break;
     }
     // When every frame matches a skipped prefix, ii equals trace.length and no source is set.
     if (ii < trace.length)
     { 
     	StackTraceElement caller = trace[ii];
     	// These setters also clear the inference flag, so later getters return the stored caller
     	// directly.
     	setSourceClassName(caller.getClassName());
     	setSourceMethodName(caller.getMethodName());
     }
     else
     {
     	/* who knows where we are... */
     	super.getSourceClassName();
     }
  }

}
