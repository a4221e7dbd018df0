package dvns.milan.data.storage;

import dvns.gui.ModalProgress;
import dvns.util.BadUserNamePasswordException;
import dvns.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is the underlying FileManager base class that handles the details of storing and
 * reading the data from our data file.
 * 
 * It uses the internal FileHandler strategy pattern to implement the
 * below two options:<br>
 * <ul>
 * <li>One: storing data OFFLINE locally with NO ability to be used
 *  when the user is ONLINE.</li>
 * <li>TwoA: Downloading already encrypted data from the server, or authenticating
 * with the server if no valid data file exists.
 * Then, storing locally, and using offline like in Option Two.
 * And, storing back to the server using the SAME KEY the data was encrypted with
 * when downloaded.</li>
 * <li>TwoB: Downloading already encrypted data from the server, or authenticating
 * with the server if no valid data file exists.
 * Then, storing locally, and using offline like in Option Two.
 * And, storing back to the server using the SAME DATA specific key for to encrypt
 * the data set, but the KEY is encrypted by the server to our user/pass which IS
 * a different key than the key used to encrypt the data initially.</li>
 * <li>TwoC: Downloading already encrypted data from the server, or authenticating
 * with the server if no valid data file exists.
 * Then, storing locally, and using offline like in Option Two.
 * And, storing back to the server using a NEW GENERATED DATA SPECIFIC key to encrypt
 * the data set, but the KEY is encrypted by the server to our user/pass which IS
 * a different key than the key used to encrypt the data initially. This will tell
 * the server a NEW KEY existed since the old key was representative of our user/password
 * and we want to change our password/username.</li>
 * </ul>
 * 
 * The FileManager is a base class which allows several methods of generating the
 * actual underlying underling OutputStream and InputStream.
 * In addition, the data file will be encrypted automatically.
 *
 * The FileManager expects that a data set will be serialized and handled as a
 * stream of data. Most likely each data set will be a XML data structures
 * compressed in a stream of compressed data before being encrypted.
 *
 * The FileManager expects that subclasses will provide
 * <ul>
 * <li>The 'name' of the file 'base name' used while generating the offline file.
 * This string acts as a postfix before additional data is added.</li>
 * <li>The UserName used to encrypt/decrypt the data file.</li>
 * <li>The Password used to encrypt/decrypt the data file.</li>
 * <li>The Escrowed Key used to encrypt/decrypt the data file</li>
 * </ul>
 */
public abstract class FileManager  implements FileHandler {
   /**
   * This constant is the system property used to
   * determine the FileName of a RAW XML file to
   * statically load during debugging
   */
  public static final String DEBUGINPUTPROP = "dvns.milan.data.storage.FileManager.DEBUGInputXML";

  /**
   * This constant is the system property used to
   * determine the FileName of a RAW XML file to
   * statically output during debugging
   */
  public static final String DEBUGOUTPUTPROP = "dvns.milan.data.storage.FileManager.DEBUGOutputXML";

  /**
   * This constant is the system property used to
   * determine the Escrow Encryption key that the 
   * input data file is encrypted with
   */
  public static final String DEBUGINPUTESCROWKEY = "dvns.milan.data.storage.FileManager.DEBUGInputXMLEscrowKey";


  /**   * The private FileHandler strategy pattern implementation instance   */
  private OfflineV1 _fileHandler;

  /**   *   * Create the FileManager using the internal FileHandler strategy pattern   */
  public FileManager() {
    _fileHandler = new dvns.milan.data.storage.OfflineV1(this);
  }

  /**   * Return the 'name' of the file 'base name' used while generating the offline file.   * This string acts as a postfix before additional data is added.   *   * @return the 'name' of the file 'base name' used while generating the offline file   */
  public abstract String getFileBaseName();

  /**   * Return the UserName used to encrypt/decrypt the data file.   *   * @return the UserName used to encrypt/decrypt the data file   */
  public abstract String getUserName();

  /**   * Return the Password used to encrypt/decrypt the data file.   *   * @return the Password used to encrypt/decrypt the data file   */
  public abstract String getPasswordForEscrow();

  /**   * Return the Escrowed Key used to encrypt/decrypt the data file   *   * @return the Escrowed Key used to encrypt/decrypt the data file   */
  public abstract String getEscrowKey();

  /**   * Return the IP Address or name of the server we will talk with to move the escrowed   * user/pass to ONLINE and back   *   * @return the IP Address or name of the server we will talk with   */
  public abstract String getServerName();

  /**   * Return the IP Port of the server we will talk with to move the escrowed   * user/pass to ONLINE and back   *   * @return the IP Port of the server we will talk with   */
  public abstract int getServerPort();


  /**   * This method exists to allow a DEBUG input stream to be loaded.   * If this method returns a FileName, then this FileName will be read   * as input for the XStream rather than the application   * trying to read the data file locally or from the server.   *   * @return The full path to the FileName of the XStream InputStream   * or null if no FileName exists   * It will also return null of a SecurityException is generated.   */
  private String getDebugInputFileName() {
    String input = null;
    try {
      input = System.getProperty(DEBUGINPUTPROP);
    } catch (Exception e) {
      getLog().log(Level.WARNING, "Error determining if debug input file exists", e);
    }
    return input;
  }

  /**   * This method exists to allow a DEBUG output stream to be written to.   * If this method returns a FileName, then this FileName will be written   * to during save as the result of the XStream rather than the application   * trying to write the data file locally or to the server.   *   * @return The full path to the FileName of the XStream OutputStream   * or null if no FileName exists   * It will also return null of a SecurityException is generated.   */
  private String getDebugOutputFileName() {
    String output = null;
    try {
      output = System.getProperty(DEBUGOUTPUTPROP);
    } catch (Exception e) {
      getLog().log(Level.WARNING, "Error determining if debug input file exists", e);
    }
    return output;
  }

  protected String getDebugInputEscrowKey() throws IOException {
   String key = null;
   try {
     key = System.getProperty(DEBUGINPUTESCROWKEY);
   } catch (Exception e) {
     getLog().log(Level.SEVERE, "Unable to find escrow key from property '" + DEBUGINPUTESCROWKEY +
       "' when loading raw XML!", e);
   }
   if (key == null || key.length() < 1)
     throw new IOException("Escrow key does not exist withen raw 'INPUT XML' from debug mode " +
       "make sure '" + DEBUGINPUTESCROWKEY + "' property was set!");
   return key;
  }


  /**   * Return true if data should be read from 'DEBUG INPUT XML' mode   *   * @return true if data should be read from 'DEBUG INPUT XML' mode   */
  protected boolean debugInput() {
    String filename = getDebugInputFileName();
    if (filename != null && filename.length() > 0)
      return true;
    return false;
  }

  /**   * Return true if data should be written to 'DEBUG OUTPUT XML' mode   *   * @return true if data should be written to 'DEBUG OUTPUT XML' mode   */
  protected boolean debugOutput() {
    String filename = getDebugOutputFileName();
    if (filename != null && filename.length() > 0)
      return true;
    return false;
  }

  /**   * Returns true if the data file exists   *   * @return true if the data file exists   */
  public boolean fileExists() {
    if (debugInput())
      return (new File(getDebugInputFileName())).exists();
  	return _fileHandler.fileExists();
  }
  /**   * Returns true if the data file is valid -- which means
   * that the file has the expected header/footer   *   * @return true if the data file is valid -- which means
   * that the file has the expected header/footer   */
  public boolean fileIsValid() {
    if (debugInput()) {
      File f = new File(getDebugInputFileName());
			return f.exists() && f.canRead();
    }
  	return _fileHandler.fileIsValid();
  }
  /**   * Returns true if the model was saved by mark offline   * This can be done in a very efficient manner with a read of the header.   *   * @return true if the model was saved by mark offline   */
  public boolean isOffline() {
    if (debugInput()) {
      File f = new File(getDebugInputFileName());
			return f.exists() && f.canRead();
	  }
  	return _fileHandler.isOffline();
  }

  /**
   * Marks the local data as ONLINE, meaning that the
   * underlying data is NOT supposed to be used
   * for saving and loading until the user goes
   * offline again.
   * The implementation might also update the encryption
   * key used to store the data.
   *
   * @return true will be returned if the conversion worked
   * @throws IOException if an error occurred trying to access the data
   * file
   */
  public boolean markOnline() throws IOException {
  	if (debugInput())
  		return true;
  	return _fileHandler.markOnline();
  }
  /**
   * Test to see if the current userName/Password combination
   * will work and decrypt the data file
   * If the user has never logged in with a data file and they
   * can successfully talk with the server to retrieve the
   * escrowed encryption key, then return true.
   * @return true if the data file will decrypt and load the file
   * with the current userName/Password
   * @throws BadUserNamePasswordException If the current userName/Password are bad
   * @throws IOException If there was an error talking with the server trying to authenticate
   * the user or loading the data set
   */
  public boolean testValidUserNamePassword() throws IOException, BadUserNamePasswordException {
  	if (debugInput())
      return true;
  	return _fileHandler.testValidUserNamePassword();
  }

  /**
   * Return the escrow encryption key this data file
   * is encrypted with by decrypting the data file.
   * If the user has never logged in with a data file and they
   * can successfully talk with the server to retrieve the
   * escrowed encryption key, then return the retrieved escrowed
   * encryption key.
   * @return the escrow encryption key this data file
   * is encrypted with by decrypting the data file.
   * @throws BadUserNamePasswordException If the current userName/Password are bad
   * @throws IOException If there was an error talking with the server trying to authenticate
   * the user or loading the data set
   */
  public String getEscrowedKeyFromDataFile() throws IOException, BadUserNamePasswordException {
  	if (debugInput())
      return getDebugInputEscrowKey();
  	return _fileHandler.getEscrowedKeyFromDataFile();
  }

  /**
   * Return the length of the data file.   *   * @return the length of the data file   * @throws IOException if an error occurred trying to access the data   * file   */
  public long getDataLength() throws IOException {
    if (debugInput())
      return (new File(getDebugInputFileName())).length();
 		return _fileHandler.getDataLength();
  }

  /**
   * Clear the data cache.  This does NOT modify the encryption key
   * used by the data file, but the resulting data file will have
   * the same encryption key used before clearing.
   * This can be used to issure or deny access to the server too
   * because the old cached key is never sent to the server so it
   * might not be able to decrypt the new data file
   * @throws IOException if an error occurred trying to write the empty data
   * file
   */
  public void clearDataCache() throws IOException {
  	if (debugOutput())
      return;
    _fileHandler.clearDataCache();
  }

  /**
   * Return the InputStream the underlying data file
   * This InputStream must be closed if it is not null
   *
   * @return the InputStream for this file or null if no data file is fully available locally
   * @throws IOException if an error occurred trying to access the data
   * file  another type of error occurs
   * @throws BadUserNamePasswordException If the current userName/Password are bad
   * @throws Exception If there was an error talking with the server trying to authenticate
   * the user or loading the data set
   */
  public InputStream getInputStream() throws BadUserNamePasswordException, Exception {
    if (debugInput()) {
      return new FileInputStream(getDebugInputFileName());
    }
  	return _fileHandler.getInputStream();
  }

  /**
  * Write data to the data file using an OutputStream.
  *
  * @param monitor The ModalProgress monitor we might need to update while we save
  * or null if we do not have one to update
  * @return The OutputStream to write data to
  * @throws Exception if an error occurred trying to write the data
  * such as bad encryption / authentication.
  */
 public OutputStream getOutputStream(ModalProgress monitor) throws BadUserNamePasswordException, Exception {
   if(debugOutput()) {
     return new FileOutputStream(getDebugOutputFileName());
   }
 	return _fileHandler.getOutputStream(monitor);
 }
 /**
 * Write data to the data file using an OutputStream.
 *
 * @return The OutputStream to write data to
 * @throws Exception if an error occurred trying to write the data
 * such as bad encryption / authentication.
 */
public OutputStream getOutputStream() throws BadUserNamePasswordException, Exception {
  if (debugOutput()) {
    return new FileOutputStream(getDebugOutputFileName());
  }
	return _fileHandler.getOutputStream(null);
}



  /** 
    Calculate a fileName per user.  Appending the MD5
    hex value of the username to the file name.

    @return The generated filename based on the getFileBaseName() and
    the MD5 of the user name.
  */
  protected String calculateFileName() {
    final String algorithm = "MD5";

    byte[] userBytes = getUserName().toLowerCase().getBytes();

    try {
      MessageDigest md = MessageDigest.getInstance(algorithm);
      byte[] result = md.digest(userBytes);

      return getFileBaseName() + "_" + StringUtils.hexStringFromBytes(result) + "_BF";
    } catch (NoSuchAlgorithmException nsaE) {
      getLog().log(Level.WARNING, "ALGORITHM " + algorithm + " IS NOT AVAILABLE!", nsaE);

      return getFileBaseName() + "_NO" + algorithm + "_" + StringUtils.hexStringFromBytes(userBytes) + "_BF.DAT";
    }
  }


  private File getHomeDir() {
    return new File(System.getProperty("user.home"));
  }

  /**   * Return the File path to the offline data directory to   * store files in   *   * @return the File path to the offline data directory to   * store files in   * @throws IOException if no directory exists, or can be created   * @throws FileNotFoundException if no directory is suitable   */
  protected File getDataDirectory() throws IOException, FileNotFoundException {
    File home = getHomeDir();
    File winDataStore = new File(home, "Application Data");
    File winVistaStore0 = new File(home, "AppData");
    File winVistaStore = new File(winVistaStore0, "Roaming");

    File flavorSpecific = null;
    String appName = "";

    if (winVistaStore.exists() && winVistaStore.isDirectory()) {
        getLog().log(DEFL, "Stinks like vista data storage...");
        flavorSpecific = winVistaStore;
        appName = "Milan";
    } else if (winDataStore.exists() && winDataStore.isDirectory()) {
        getLog().log(DEFL, "Smells like windows data storage...");
        flavorSpecific = winDataStore;
        appName = "Milan";
    } else {
        getLog().log(DEFL, "*nix/Posix style user data storage");
        flavorSpecific = home;
        appName = ".milan";
    }

    // Test to use the data directory
    File dataDir = testForOrCreateDataDir(flavorSpecific, appName);
    if (dataDir != null) {
      getLog().log(DEFL, "Using Data Directory: " + dataDir.getAbsolutePath());
      return dataDir;
    }

    // Fall back to numbered directory names until one is usable
    for (int i = 0; i < Integer.MAX_VALUE; i++) {
      dataDir = testForOrCreateDataDir(flavorSpecific, appName + i);

      if (dataDir != null) {
        getLog().log(DEFL, "Using Data Directory: " + dataDir.getAbsolutePath());
        return dataDir;
      }
      if (!(new File(flavorSpecific, appName + i)).exists())
        break;
    }

    throw new FileNotFoundException("Unable to find available data directory in '" +
      flavorSpecific + "' using '" + appName + "'");
  }

  private File testForOrCreateDataDir(File root, String name) {
     File dir = new File(root, name);
    if (dir.exists()) {
      if (dir.isDirectory())
        return dir;
      else {
        getLog().log(Level.WARNING, "Found file '" + dir.getAbsolutePath() + "' " +
          "which was not a directory!");
        return null;
      }
    }

    if (dir.mkdir())
      return dir;

    return null;
  }

  /**   * Return the logger (and set the log level) for the application   * Applications can override this method to set the debug   * level for the FileHandler   *   * @return the logger (and set the log level) for the application   */
  protected Logger getLog() {
    Logger log = Logger.getLogger("dvns.milan.data.storage.FileManager");
    log.setLevel(Level.WARNING);
    return log;
  }

  /**
     this is the  level for most FileManager operations
     loading/downloading/handling the files/storage, etc.
  */
  protected static Level DEFL = Level.INFO;

  /**
   * Run this class as an application
   *
   * @param args the arguments to this class
   * @throws java.lang.Exception If an error occurred testing the class
   */
  public static void main(String[] args) throws Exception {
    FileManager fileManager = new FileManager() {
      public String getFileBaseName() {       return "testapp";       }
      public String getUserName() {         return "testuser";       }
      public String getPasswordForEscrow() {         return "password";       }
      public String getEscrowKey() {         return "obtainedescrow";       }
      public String getServerName() { return "localhost"; }
      public int getServerPort() { return 1454; }
      protected String calculateFileName() {        return "testdatafile";      }
    };

    System.out.println("FileManger has datafile? " + fileManager.fileExists());
    System.out.println("DataFile is valid? " + fileManager.fileIsValid());
    if (args.length > 0) {
      ObjectOutputStream oos = new ObjectOutputStream(fileManager.getOutputStream(null));
      oos.writeObject(args);
      oos.close();
      System.out.println("Wrote " + args.length + " strings to data file");
    } else {
      if (fileManager.fileIsValid()) {
        ObjectInputStream ois = new ObjectInputStream(fileManager.getInputStream());
        String[] DATA = (String[]) ois.readObject();
        System.out.println("Decrypted " + DATA.length + " strings:");
        for (int i = 0; i < DATA.length; i++)
          System.out.println(i + ":" + DATA[i]);
        ois.close();
      } else
        System.out.println("Do not have valid data file to read");
    }
  }
}
