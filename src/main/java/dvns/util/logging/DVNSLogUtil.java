/*
 * Configures java.util.logging loggers and their handlers from settings keyed by logger name, read
 * first from an optional properties file and then from system properties, which win when both
 * define a key. setupLogger is the entry point: it registers the name, applies a level through
 * setupLevel, then attaches handlers through setupHandler, which builds each named handler once
 * via createHandler and caches it in HANDLERS so later loggers share the same instance. The static
 * block must run first, since it creates NAMES and HANDLERS and loads LOGGING_PROPS before any
 * logger is configured.
 */
package dvns.util.logging;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.MemoryHandler;
import java.util.logging.SocketHandler;

public class DVNSLogUtil
{
	 /**
	  * Starts as a throwaway logger with a time-stamped name so that messages written during class
	  * initialization have somewhere to go; the static block later replaces it with this class's
	  * own configured logger.
	  */
	 private static Logger L = Logger.getLogger("dvns.util.logging.DVNSLogUtil_templog_"+(new Date()).getTime());
	 private static HashSet<String>  NAMES = null;
	 private static String LOGLEVEL_PROP_SUFFIX = ".DefaultLoggingLevel";
	 private static String HANDLER_NAME= ".LoggingHandlerNames";
	 private static HashMap<String, Handler> HANDLERS = null;
	 private static Properties LOGGING_PROPS = null;
	 
	 /**
	  * Order matters here: the sets and maps must exist and the properties file must be loaded
	  * before setupLogger runs. While the file is being located LOGGING_PROPS is still null, so
	  * its path can only come from the system property
	  * dvns.util.logging.DVNSLogUtil.LoggingPropertiesFile.
	  */
	 static
	 {
    L.fine("DVNSLogUtil is initializing");
    String name = DVNSLogUtil.class.getName();
    NAMES = new HashSet<String>();
    HANDLERS = new HashMap<String,Handler>();
    LOGGING_PROPS = getPropertiesFromFile(name+".LoggingPropertiesFile");
    // setupLogger logs through the temporary L while it works, and only after it returns does L
    // point to the configured logger.
    L = setupLogger(name, Level.INFO);

	 }
	 /**
	  * If the logger has already been initialized the existing logger  will be returned with
	  * no new configuration
	  */
	 public static Logger setupLogger(String loggerName, Level defaultLevel)
	 {
		  // A null name gets an unconfigured anonymous logger instead of an exception.
		  if (loggerName == null)
		  {
		  	L.log(Level.SEVERE,"DVNSLogUtil was given NULL for loggerName, returning"+"the anonymous logger",new IllegalArgumentException("No loggerName given"));
	      return Logger.getAnonymousLogger();
		  }
		  // A repeated name returns the existing logger unchanged, so level and handlers are
		  // applied at most once per name for the life of the class.
		  if (NAMES.contains(loggerName))
		  {
		  	L.log(Level.WARNING,"Have already initialized Logger '"+loggerName+"' returning logger with no additional setup",new IllegalStateException("Logger already initialized"));
		  	return Logger.getLogger(loggerName);
		  }
		  // The name is recorded before configuration, so a later call with the same name is
		  // treated as a repeat even if this setup logged errors.
		  NAMES.add(loggerName);

		  Logger L2 = Logger.getLogger(loggerName);

		  setupLevel(loggerName, L2, defaultLevel);	  
		  setupHandler(loggerName, L2);

		  return L2;
	 }
	 /** @param L2 the logger to setup, this should never be null but probably can be */
	 private static void setupLevel(String loggerName, Logger L2, Level defaultLevel)
	 {
		  // A null default is replaced by OFF, so a logger whose level property is missing or
		  // unparsable ends up silent.
		  if (defaultLevel == null)
		  {
			  L.log(Level.WARNING,"DVNSLogUtil was given NULL for defaultLevel on '"+loggerName+"' using default of OFF",new IllegalArgumentException("No default level "));
			  defaultLevel=Level.OFF;
		  }
		  String defaultLevelProp = loggerName+LOGLEVEL_PROP_SUFFIX;
		  // For example, a property "my.Logger.DefaultLoggingLevel=fine" is upper-cased by
		  // parseLogLevelValue and sets my.Logger to FINE.
		  String defaultLevelValue = lookupProperty(defaultLevelProp);
		  Level level = parseLogLevelValue(defaultLevelValue);
		  if (level == null)
		  {
		  	L.fine("Did not receive parsable log level '"+defaultLevelValue+"' for '"+defaultLevelProp+"' setting to default value '"+defaultLevel+"'");
		  	setLogLevel(L2,defaultLevel);
		  	return;
		  }
		  setLogLevel(L2, level);
		  L.fine("Set LogLevel to '"+level+"' for '"+defaultLevelValue+"' from '"+defaultLevelProp+"'");
	 }
	 
   private static void setupHandler(String loggerName, Logger L2)
   {
   	// The value is a comma-separated list such as "console,file"; entries are not trimmed, so
   	// "console, file" looks up a handler named " file".
   	String handlerNames = DVNSLogUtil.lookupProperty(loggerName+HANDLER_NAME);
    String[] namesArray = null;
    if (handlerNames == null || handlerNames.length()<1)
    	return;
    namesArray = handlerNames.split(",");

    for (String name:namesArray)
    {
    	// A null result from createHandler is also stored, so containsKey stays true and a name
    	// that could not be built is not retried for later loggers.
    	if (!HANDLERS.containsKey(name))
    	{
    		HANDLERS.put(name,createHandler(name));
    	}
    	Handler h = HANDLERS.get(name);
    	
    	if (h==null)
    	{
          /* the handler is not configured or could not be created */
    		continue;
    	}
    	try
    	{
    	   L2.addHandler(h);
    	}
    	catch (Exception e)
    	{
    		L.log(Level.SEVERE,"Error adding handler '"+name+"' to '"+loggerName+"'");
    	}
      
    }
   }
   
   
   private static Handler createHandler(String handlerName)
   {
   	// Handler keys are grouped under a per-name prefix, e.g. name "file" gives
   	// "dvns.util.logging.DVNSLogUtil.Handlers.file." followed by HandlerType, Level, Pattern and
   	// so on.
   	String base = DVNSLogUtil.class.getName()+".Handlers.";
   	base += (handlerName)+".";
   	L.info("Have base '"+base+"'");
   	String type = DVNSLogUtil.lookupProperty(base+"HandlerType");
   	if (type == null || type.length() < 1)
   	{
   		L.info("No HandlerType defined");
   		return null;
   	}
   	// HandlerType is matched exactly and case-sensitively against the handler class's simple name.
   	if (type.equals("ConsoleHandler"))
   	{
   		return setupConsoleHandler(base);
   	}
    if (type.equals("FileHandler"))
    {
    	return setupFileHandler(base);
    }
    if (type.equals("SocketHandler"))
    {
    	return setupSocketHandler(base);
    }
    if (type.equals("MemoryHandler"))
    {
    	return setupMemoryHandler(base);
    }
    L.severe("Do not know how to handle HandlerType '"+type+"'");
    return null;
   }
   
   private static SocketHandler setupSocketHandler(String base)
   {
   	L.severe("DO NOT KNOW HOW TO SETUP A SOCKET HANDLER YET");
   	return null;
   }
   private static MemoryHandler setupMemoryHandler(String base)
   {
   	L.severe("DO NOT KNOW HOW TO SETUP A MEMORY HANDLER YET");
   	return null;
   }
   private static ConsoleHandler setupConsoleHandler(String base)
   {
   	String level     = lookupProperty(base+"Level");
   	String formatter = lookupProperty(base+"Formater");
   	String filter    = lookupProperty(base+"Filter");
   	
    // Any of these that parse to null is skipped by setupHandler, leaving the ConsoleHandler's own
    // default for that setting.
    Level level2 = parseLogLevelValue(level);
    Formatter form= parseFormatterValue(formatter);
    Filter filt = parseFilterValue(filter);
    ConsoleHandler ch = new ConsoleHandler();
    setupHandler(ch, level2, form, filt);
    return ch;
   }
   
   private static FileHandler setupFileHandler(String base)
   {
   	String level     = lookupProperty(base+"Level");
   	String formatter = lookupProperty(base+"Formater");
   	String filter    = lookupProperty(base+"Filter");
   	String append    = lookupProperty(base+"Append");
   	String pattern   = lookupProperty(base+"Pattern");
   	String limit = lookupProperty(base+"Limit");
   	String count = lookupProperty(base+"Count");
   	
   	// The default pattern uses FileHandler's tokens: %h is the user's home directory and %u a
   	// number that keeps concurrent files apart.
   	if (pattern == null || pattern.length() < 1)
   	{
   		String defaultPat = "%h/java%u.log";
      L.warning("DID NOT RECIEVE Pattern for FileHandler '"+base+"' changed "+" to '"+defaultPat+"'");
      pattern = defaultPat;
   	}
   	
   	
    Level level2 = parseLogLevelValue(level);
    Formatter form= parseFormatterValue(formatter);
    Filter filt = parseFilterValue(filter);
    FileHandler fh = null;
    boolean doAppend = false;
    // Append is enabled only for a value equal to TRUE ignoring case; any other value, or none,
    // truncates.
    if (append != null && append.toUpperCase().equals("TRUE"))
    {
    	doAppend = true;
    }
    
    // Defaults passed to FileHandler: a limit of 0 means no size limit, and a count of 1 means a
    // single file with no rotation; an unparsable value leaves the default in place.
    int iLimit = 0;
    int iCount = 1;
    try
    {
    	if (limit != null)
    	  iLimit = Integer.parseInt(limit);
    }
    catch (NumberFormatException nfe)
    {
        L.finest("FileHandler '"+base+"' did not have valid limit '"+limit+"'");
    }
    try
    {
    	if (count != null)
    	  iCount = Integer.parseInt(count);
    }
    catch (NumberFormatException nfe)
    {
        L.finest("FileHandler '"+base+"' did not have valid limit '"+count+"'");
    }
    
    try
    {
  	   // FileHandler opens the file here, so I/O problems or a bad pattern surface as exceptions;
  	   // they are logged and the handler is reported as not created.
  	   fh = new FileHandler(pattern, iLimit, iCount, doAppend);
    }
    catch (Exception e)
    {
      L.log(Level.SEVERE, "Error constructing FileHandler('"+pattern+"',"+iLimit+","+iCount+","+doAppend+"): "+e.getMessage(),e);
      return null;
    }
    if (fh == null)
    {
    	  L.severe("Error creating the FileHandler!");
    	  return null;
    }
    
    setupHandler(fh, level2, form, filt);
    
    return fh;
   }

   /**
    * Each setter is in its own try block so a failure on one, such as a SecurityException from the
    * logging manager, does not stop the others from being applied.
    */
   private static void setupHandler(Handler h, Level level2, Formatter form, Filter filt)
   {
		try
		{
   		 if (level2 != null) { h.setLevel(level2); }
		}
		catch (Exception e)
		{
		 L.severe("Error setting Handler Level to '"+level2+"'");
		}
		try
		{
   		 if (form != null) { h.setFormatter(form); }
		}
		catch (Exception e)
		{
		 L.severe("Error setting Handler Formatter to'"+form+"'");
		}
		try
		{
   		 if (filt != null) {h.setFilter(filt); }
		}
		catch (Exception e)
		{
		 L.severe("Error setting Handler Filter to '"+filt+"'");
		}
   }
   
   private static Formatter parseFormatterValue(String formatter)
   {
   	if (formatter != null && formatter.length() >= 1)
   	{
     L.severe("DO NOT KNOW HOW TO SETUP FORMATTER FROM '"+formatter+"'");
   	}
   	return null;
   }
   
   private static Filter parseFilterValue(String filter)
   {
   	if (filter != null && filter.length() >= 1)
   	{
     L.severe("DO NOT KNOW HOW TO SETUP FILTER FROM '"+filter+"'");
   	}
   	return null;
   }
   
   /**
    * Throwable is caught so a permission failure while setting a level is logged rather than
    * aborting logger setup or class initialization.
    */
   private static void setLogLevel(Logger L2, Level level2)
   {
	    try
	    {
	  	  L2.setLevel(level2);
	    }
	    catch (Throwable t)
	    {
	  	  L.log(Level.SEVERE,"Error setting logger '"+L2.getName()+"' to '"+level2+"'",t);
	    }
   }
   /**
    * Only the standard level names are recognised after upper-casing, so "warning" maps to
    * WARNING, while numeric values like "800" or custom names return null and the caller's default
    * is used.
    */
   private static Level parseLogLevelValue(String value)
   {
   	  if (value == null) return null;
   	  if (value.length() < 1) return null;
   	  value = value.toUpperCase();

   	  if (value.equals("ALL"))
   	  { 
   	  	return Level.ALL; 
   	  }
	  	  if (value.equals("CONFIG"))
	  	  { 
	  	  	return Level.CONFIG; 
	  	  }
	  	  if (value.equals("FINE"))
	  	  { 
	  	  	return Level.FINE; 
	  	  }
	  	  if (value.equals("FINER"))
	  	  { 
	  	  	return Level.FINER; 
	  	  }
	  	  if (value.equals("FINEST"))
	  	  { 
	  	  	return Level.FINEST; 
	  	  }
	  	  if (value.equals("INFO"))
	  	  { 
	  	  	return Level.INFO; 
	  	  }
	  	  if (value.equals("OFF"))
	  	  { 
	  	  	return Level.OFF; 
	  	  }
	  	  if (value.equals("SEVERE"))
	  	  { 
	  	  	return Level.SEVERE; 
	  	  }
	  	  if (value.equals("WARNING"))
	  	  { 
	  	  	return Level.WARNING; 
	  	  }
	  	  
	  	  return null;
   }
   
	 private static Properties getPropertiesFromFile(String key)
	 {
      L.fine("Obtaining DVNSLogUtil Properties");
		  String loggingFile = lookupProperty(key);
		  
		  if (loggingFile != null)
			  L.info("Looking for file '"+loggingFile+"' from '"+key+"'");

			// A missing or empty path means no properties file; lookupProperty then consults only
			// system properties.
			if (loggingFile == null || loggingFile.length() < 1) return null;
			
			Properties logprops = new Properties();
			FileInputStream input = null;
			try
			{
				File f = new File(loggingFile);
				input = new FileInputStream(f);
				// If opening or loading fails, the Properties object is still returned, empty or
				// holding whatever was read before the error, rather than null.
				logprops.load(input);
			}
			catch (Exception e)
			{
				L.log(Level.WARNING,"Error loading properties file '"+loggingFile+"' from '"+key+"'",e);
			}
			finally 
			{
				try
				{
					if (input != null)
					   input.close();
				}
				catch (Exception f)
				{
					L.log(Level.WARNING,"Error closing properties input stream",f);
				}
			}
         L.info("Found "+logprops.keySet().size()+" properties in file");
         // Every loaded key and value is written at INFO level during class initialization.
         for (Object kk: logprops.keySet())
         {
         	L.info("Have prop '"+kk+"' == '"+logprops.getProperty(kk.toString())+"'");
         }
			return logprops;
	 }

	 /**
	  * First looks in the LoggingProperties file. If  the property is defined there then the value
	  * returned will be a predefined value.
	  * <p>
	  * Next this method looks for the property as a system property.  make sure you starte the jvm with
	  * -D<key>=<value> if you want to override the LoggingProperties value. If found, the system property
	  * value will be used and returned.
	  * 
	  * @param key the key for the property
	  * 
	  * @return Null if not found in either place
	  */
	 private static String lookupProperty(String key)
	 {
		 if (key == null) return null;
		 String propValue=null, sysValue=null;
		 try
		 {
			 if (LOGGING_PROPS != null)
			 {
				 L.fine("Attempting to lookup '"+key+"' from LoggingProperties.");
				 propValue = LOGGING_PROPS.getProperty(key);
				 if (propValue  == null)
				 {
					 L.finer("  Property not found in LoggingProperties");
				 }
				 else
				 {
					 L.finer("  Found value '"+propValue+"' in LoggingProperties");
				 }
			 }
			 // The system property is read even when the file supplied a value, and replaces it;
			 // e.g. file Level=INFO with -D...Level=FINE yields FINE.
			 sysValue = System.getProperty(key);
			 if (sysValue != null)
			 {
				 if (propValue != null)
				 {
					 L.finer("Overriding '"+key+"'='"+propValue+"' from Syste"+"m Property to '"+sysValue+"'");
				 }
				 propValue = sysValue;
			 }
		 }
		 catch (Throwable th)
		 {
			 // On any error the method returns whatever value had been found before the failure,
			 // possibly the file value or null.
			 L.log(Level.WARNING,"Error looking for property '"+key+"'",th);
		 }
		 return propValue;
	 }
	
}
