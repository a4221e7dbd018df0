package dvns.milan.data.storage;

import com.thoughtworks.xstream.XStream;

import dvns.gui.ModalProgress;
import dvns.gui.MsgDlg;
import dvns.util.BadUserNamePasswordException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ProgressMonitorInputStream;
import javax.swing.SwingUtilities;

/**
 * This is a concrete FileManager implementation which
 * uses an XStream to serialize/deserialize the T data object
 * which must be serializable.
 *
 * The StandardFileManager automatically loads and saves the
 * data to the incremental offline filename
 */
public class StandardFileManager<T extends Serializable> extends dvns.milan.data.storage.FileManager {
  /**
   * The user name of the offline user.
   */
  private String _userName;
  /**
   * The password of the offline user.
   */
  private String _userPassword;
  /**
   * The name of the server we will talk with to move
   * the escrowed user/pass to ONLINE and back
   */
  private String _serverName;
  /**
   * The Port of the server we will talk with to move
   * the escrowed user/pass to ONLINE and back
   */
  private int _serverPort;
  /**
   * The _fileName used to create the unique offline data file name
   */
  private String _fileBase;
  /**
   * The _escrowKey we have for this user/pass.
   * Null if this is a new user to this machine.
   * Can be updated with setEscrowKey once the user
   * has logged on
   */
  private String _escrowKey;

  /**
   * Create the StandardFileManager to handle dynamic escrow keys
   * for user/pass and manage saving with an updated escrow key if the
   * escrow key changes.
   *
   * @param userName        The user name of the offline user.
   * @param userPassword    The password of the offline user.
   * @param serverName      The name of the server we will talk with to move the escrowed
   *                        user/pass to ONLINE and back
   * @param serverPort      The port of the server we will talk with to move the escrowed
   *                        user/pass to ONLINE and back
   * @param fileBaseName    The fileBaseName This will be used to add additional _BF to the end
   *                        and to create an MD5 has of the user name
   * @param escrowKey       The generated escrow key.  This will be set to null if this
   *                        file manager is talking with a server which does not store
   *                        escrow encryption keys because of a new user name.
   *                        In that case, the server will update the escrowed encryption key
   *                        it holds with the new one (the value when it logs into the server)
   */
  public StandardFileManager(String userName, String userPassword, String serverName, int serverPort, String fileBaseName, String escrowKey) {
    _userName = userName;
    _userPassword = userPassword;
    _serverName = serverName;
    _serverPort = serverPort;
    _fileBase = fileBaseName;
    _escrowKey = escrowKey;
  }

  /**
   * If the user changes the username, it might need to be updated
   */
  public void setUserName(String userName) {_userName = userName;}

  /**
   * If the user changes the password, it might need to be updated
   */
  public void setPassword(String pass) {_userPassword = pass;}

  /**
   * If the state state of the escrow key changes becasue
   * the user logs in ofline and changes a password,
   * we might need to update this escrow key stored onsite
   * so that it can be checked for being valid
   */
  public void setEscrowKey(String key) {_escrowKey = key;}

  /**
  * Return the InputStream from the offline file.
  * This will return null if no file is available
  * or an exception will be raised if the data
  * is deemed invalid.
  * The underlying InputStream will be surrounded by a
  * ProgressMonitorInputStream so that it updates as the
  * file is loaded.
  * This code will ensure that valid file exists and
  * has a correct UserName/Password
  *
  * @return The InputStream
  * or null if no file exists
  * @throws dvns.util.BadUserNamePasswordException If the
  * userName/Password combination is bad
  * @throws Exception If another error occurred trying to get
  * the inputStream such as talking with the server or testing
  * the data file is valid or...
  */
  private InputStream getInputStream(String statusMessage) throws Exception {
    InputStream is = null;
    if (!fileExists()) {
      getLog().log(Level.INFO, "No offline data file exists");
      return null;
    }
    if (!fileIsValid()) {
      getLog().log(Level.WARNING, "The offline data file is not valid!");
      return null;
    }
    if (!testValidUserNamePassword()) {
      getLog().log(Level.SEVERE, "Invalid UserName/Password");
      throw new BadUserNamePasswordException("UserName/Password was not valid for offline data!");
    }

    if (!isOffline()) {
        getLog().log(Level.WARNING, "Asked to load an ONLINE file!");
    }

    is = getInputStream();
    is = new ProgressMonitorInputStream(null,
    statusMessage,
    is);
    return is;
  }


  @SuppressWarnings({"ThrowablePrintedToSystemOut"})
  public void saveFile(T data, final ModalProgress monitor) throws BadUserNamePasswordException, Exception {
    String filename = null;
    // Check for DEBUG XML output file
    try {
      filename = System.getProperty(FileManager.DEBUGOUTPUTPROP);
    } catch (Throwable e) {
      getLog().log(Level.SEVERE, "Error looking for DEBUG Output Stream FileName", e);
    }
    if (filename != null) {
      getLog().log(Level.WARNING, "Saving raw XML to '" + filename + "'");
      debugOutputSaveFile(data, monitor, filename);
      return;
    }
    OutputStream os = getOutputStream(monitor);
    try {
      ObjectOutputStream oos = new ObjectOutputStream(os);
      XStream xstream = new XStream();
      xstream.toXML(data, oos);
      oos.close();
    } finally {
      if (monitor != null) {
        SwingUtilities.invokeLater(
            new Runnable() {
              public void run() {
                monitor.dispose();
              }
            }
        );
      }
    }
  }

  /**   * This method exists to save data into a STATIC debug XML output stream.   * This is used when debugging to save already verified data as an XML file.   *   * @param data The data to save to the serverOutput file   * @param monitor The ModalProgress monitor we might need to dispose once saved   * or null if we do not have one   * @param filename the filename to save to   * @throws java.lang.Exception If the save failed   */
  private void debugOutputSaveFile(T data, final ModalProgress monitor, String filename) throws Exception {
    File output = new File(filename);
    FileOutputStream fos = new FileOutputStream(output);
    try {
      ObjectOutputStream oos = new ObjectOutputStream(fos);
      XStream xstream = new XStream();
      xstream.toXML(data, oos);
      oos.close();
    } finally {
      fos.close();
    }

    // Dispose of the existing basic model set dialog
    if (monitor != null) {
      SwingUtilities.invokeLater(
          new Runnable() {
            public void run() {
              monitor.dispose();
            }
          }
      );
    }
  }

  ///////////////////////////////////////////////////////////////////
  // The below methods implement the FileManager abstract methods
  ///////////////////////////////////////////////////////////////////

  /**
   * Return the 'name' of the file 'base name' used while generating the offline file.
   * This string acts as a postfix before additional data is added.
   *
   * @return the 'name' of the file 'base name' used while generating the offline file
   */
  public String getFileBaseName() {
    return _fileBase;
  }

  /**
   * Return the UserName used to encrypt/decrypt the data file.
   *
   * @return the UserName used to encrypt/decrypt the data file
   */
  public String getUserName() {
    return _userName;
  }

  /**
   * Return the Password used to encrypt/decrypt the data file.
   *
   * @return the Password used to encrypt/decrypt the data file
   */
  public String getPasswordForEscrow() {
    return _userName.toLowerCase() + _userPassword;
  }

  /**
   * Return the Escrowed Key used to encrypt/decrypt the data file.
   * WARNING: This does NOT lookup the escrow key from the
   * currently stored data file, but instead returns the previously
   * downloaded encryption key we know about, or the last one we
   * generated ourself
   *
   * @return the Escrowed Key used to encrypt/decrypt the data file
   */
  public String getEscrowKey() {
    if (_escrowKey == null)
       Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "No escrow key available!");
    return _escrowKey;
  }

  /**
   * Return the IP Address or name of the server we will talk with to move the escrowed
   * user/pass to ONLINE and back
   *
   * @return the IP Address or name of the server we will talk with
   */
  public String getServerName() { return _serverName; }

  /**
   * Return the IP Port of the server we will talk with to move the escrowed
   * user/pass to ONLINE and back
   *
   * @return the IP Port of the server we will talk with
   */
  public int getServerPort() { return _serverPort; }

  /**
   * Load the saved data set from the offline file.
   * This will return null if no file is available
   * or an exception will be raised if the data
   * is deemed invalid.
   *
   * The file will be laoded with a ProgressMonitorInputStream
   * so the user get feedback during loading.
   * If the cancel button on the progress monitor is pressed
   * the application exits.
   *
   * @return The model set set loaded from file
   * or null if no file exists
   * @throws dvns.util.BadUserNamePasswordException
   * If the userName/Password combination is bad
   * @throws Exception If another error occurred trying to get
   * the inputStream such as talking with the server or testing
   * the data file is valid or...
   */
  @SuppressWarnings("unchecked")
  public T loadFile() throws Exception {
    return loadFile("Loading Offline Data");
  }

  /**
   * Load the saved data set from the offline file.
   * This will return null if no file is available
   * or an exception will be raised if the data
   * is deemed invalid.
   *
   * The file will be laoded with a ProgressMonitorInputStream
   * so the user get feedback during loading.
   * If the cancel button on the progress monitor is pressed
   * the application exits.
   *
   * @param inputMsg The msg to display in the progress monitor
   * @return The model set set loaded from file
   * or null if no file exists
   * @throws dvns.util.BadUserNamePasswordException
   * If the userName/Password combination is bad
   * @throws Exception If another error occurred trying to get
   * the inputStream such as talking with the server or testing
   * the data file is valid or...
   */
  @SuppressWarnings("unchecked")
  public T loadFile(String inputMsg) throws Exception {
    String filename = null;
    // Check for DEBUG XML input file
    try {
      filename = System.getProperty(FileManager.DEBUGINPUTPROP);
    } catch (Throwable e) {
      getLog().log(Level.SEVERE, "Error looking for DEBUG Input Stream FileName", e);
    }
    if (filename != null) {
      getLog().log(Level.WARNING, "Loading raw XML from '" + filename + "'");
      return debugInputLoadFile(inputMsg, filename);
    }
    ObjectInputStream ois = null;
    InputStream fis = getInputStream(inputMsg);
    if (fis == null) {
      return null; // Did not work
    }
    T model = null;
    try {
      XStream xstream = new XStream();
      ois = new ObjectInputStream(fis);
      model = (T) xstream.fromXML(ois);
      ois.close();
    } catch (InterruptedIOException iioE) {
      MsgDlg.showError(null, inputMsg + " Cancelled");
      System.exit(0);
    } finally {
      if (fis != null) {
        try {
          (ois != null ? ois : fis).close();
        } catch (Throwable e) {
          e.printStackTrace();
        }
      }
    }
    return model;
  }

  /**
   * This method exists to allow a DEBUG input stream to be loaded.
   * This method will rebuild a model from the xml stored in the raw
   * xml input file given by filename.
   *
   * @param inputMsg The msg to display in the progress monitor
   * @param filename the filename to load
   * @return The model set set loaded from the input file
   * @throws java.lang.Exception If the load failed
   */
  @SuppressWarnings("unchecked")
  public T debugInputLoadFile(String inputMsg, String filename) throws Exception {
    InputStream fis = debugInputGetInputStream(inputMsg, filename);
    if (fis == null) {
      return null; // Did not work
    }
    ObjectInputStream ois = null;
    T model = null;
    try {
      XStream xstream = new XStream();
      ois = new ObjectInputStream(fis);
      model = (T) xstream.fromXML(ois);
      ois.close();
    } catch (InterruptedIOException iioE) {
      MsgDlg.showError(null, inputMsg + " Cancelled");
      System.exit(0);
    } finally {
      if (fis != null) {
        try {
          (ois != null ? ois : fis).close();
        } catch (Throwable e) {
          e.printStackTrace();
        }
      }
    }
    return model;
  }

  /**
   * This method exists to allow a DEBUG input stream to be loaded.
   * This method will rebuild the XML based input stream from a
   * static raw XML input file given by filename.
   *
   * @param statusMessage The status mesage to display in the progress montior
   * @param filename the filename to load
   * @return The loaded input stream from the debug input filename
   * @throws java.lang.Exception If the load failed
   */
  private InputStream debugInputGetInputStream(String statusMessage, String filename) throws Exception {
    InputStream fis = null;
    // Use a raw file as input stream
    File offline = new File(filename);
    if (!offline.exists()) {
      getLog().log(Level.SEVERE, "No DEBUG offline data file '" + filename + "' exists");
      throw new FileNotFoundException("DEBUG offline INPUT data file '" + filename + "' does NOT EXIST!");
    }
    getLog().log(Level.INFO, "Loading XML from '" + filename + "'");
    fis = new FileInputStream(offline);
    fis = new ProgressMonitorInputStream(null, statusMessage, fis);
    return fis;
  }
}
