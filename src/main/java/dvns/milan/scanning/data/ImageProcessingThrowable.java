package dvns.milan.scanning.data;

import java.io.File;
import java.util.Date;

@SuppressWarnings({"serial"})
public class ImageProcessingThrowable extends Exception
{
  private File _errorOnFile;
  private String _errorMessage;
  private long _create, _createId;
  
  public ImageProcessingThrowable(File f, String message) { this(f,message,null); }

  /**
   * Primary constructor. Constructs an Image Procesing Throwable
   * @param f       The image file that could not be processed
   * @param errMess Error Message
   * @param cause   Throwable that caused the error
   */
  public ImageProcessingThrowable(File f, String errMess, Throwable cause)
  {
    super(errMess + " ON FILE " + f);
    if( cause != null ) initCause(cause);
    _errorOnFile = f;
    _errorMessage = errMess;
    
    //used to override the equals method
    _create = new Date().getTime();
    _createId = (long) (Math.random() * Long.MAX_VALUE);
  }
  
  /**
   * Overriding the equals method so we can actuality keep track of which throwable we are talking
   * about.  This really should only be used in the limited case where we have
   * these throwables embedded in some datastructure but we still need
   * to have lookups.
   * @param obj
   * @return
   */
  public boolean equals( Object obj)
  {
    if( obj instanceof ImageProcessingThrowable) 
    {
      ImageProcessingThrowable flpe = (ImageProcessingThrowable) obj;
      return (_create == flpe._create && _createId == flpe._createId);
    }
    return false;
  }
  
  public int hashCode() {
    return (int) (_create ^ _createId);
  }
  
  public File getFile() { return _errorOnFile; }
  
  public String getErrorMessage() { return _errorMessage; }
  
  public String toString()  { return getErrorMessage(); }
  
  /**
   * Returns the error message that has been bundled up
   * from this exception and all the inner exceptions
   */
  public String retriveErrorString()
  {
    StringBuffer errBuff = new StringBuffer();
    errBuff.append("Errors on file " + _errorOnFile + "\n");
    errBuff.append(_errorMessage.trim() + "\n");
    
    Throwable cause = getCause();
    int level = 0;
    while( cause != null )
    {
      level++;
      //determine how many tabs
      for( int i=0; i < level; i++) errBuff.append("\t");
      errBuff.append(String.valueOf(cause.getMessage()).trim() + "\n");
      
      cause = cause.getCause();
    }
    
    errBuff.append("\nSTACK TRACE INFO\n");
    for(StackTraceElement ste : getStackTrace())
      errBuff.append(ste.toString().trim() + "\n");
    
    //display all inner error info 
    cause = getCause();
    while( cause != null )
    {
      errBuff.append("\nSTACK TRACE INFO on '" + String.valueOf(cause.getMessage()).trim() + "'\n");
      for(StackTraceElement ste : cause.getStackTrace())
        errBuff.append(ste.toString().trim() + "\n");
      cause = cause.getCause();
    }
    
    return errBuff.toString();
  }
}
