package dvns.milan.data.storage;

import dvns.gui.ModalProgress;
import dvns.util.BadUserNamePasswordException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * This is the underlying FileHandler interface that handles the details of storing and
 * reading the data from our data file.
 * This interface is meant to support several levels of functionality.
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
 * The FileHandler expects that a data set will be serialized and handled as a
 * stream of data. Most likely each data set will be a XML data structures
 * sometimes zipped in a stream of compressed data before being encrypted.
 */
public interface FileHandler {

 /**
   * Returns true if the data file exists
   *
   */
  public boolean fileExists();

  /**
   * Returns true if the data file is valid -- which means
   * that the file has the expected header/footer!
   * This can be done in a very efficient manner
   *
   */
  public boolean fileIsValid();

  /**
   * Returns true if the model was saved by mark offline
   * This can be done in a very efficient manner with a read of the header.
   *
   */
  public boolean isOffline();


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
  public boolean markOnline() throws IOException;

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
  public boolean testValidUserNamePassword() throws IOException, BadUserNamePasswordException;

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
  public String getEscrowedKeyFromDataFile() throws IOException, BadUserNamePasswordException;

  /**
   *
   * @return The length of the data file
   * @throws IOException if an error occurred trying to access the data
   * file
   */
  public long getDataLength() throws IOException;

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
  public void clearDataCache() throws IOException;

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
  public InputStream getInputStream() throws BadUserNamePasswordException, Exception;

  /**
  * Write data to the data file using an OutputStream.
  *
  * @param monitor The ModalProgress monitor we might need to update while we save
  * or null if we do not have one to update
  * @return The OutputStream to write data to
  * @throws Exception if an error occurred trying to write the data
  * such as bad encryption / authentication.
  */
 public OutputStream getOutputStream(ModalProgress monitor) throws BadUserNamePasswordException, Exception;

 /**
 * Write data to the data file using an OutputStream.
 *
 * @return The OutputStream to write data to
 * @throws Exception if an error occurred trying to write the data
 * such as bad encryption / authentication.
 */
public OutputStream getOutputStream() throws BadUserNamePasswordException, Exception;

}
