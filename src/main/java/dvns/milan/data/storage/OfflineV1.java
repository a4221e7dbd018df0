package dvns.milan.data.storage;

import dvns.crypt.Twofish;
import dvns.gui.ModalProgress;
import dvns.util.BadUserNamePasswordException;
import dvns.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * OfflineV1 handles the File I/O for offline file version 1. <br><br>
 *
 * Offline file contents for version 1:<br>
 * <ul>
 * <li>Everything on disk is big endian.
 * <li>Offsets are from the start of the file.
 * </ul>
 * Version                     [int]               0 <br>
 * JournalingStage             [byte]              4 <br>
 * OnlineStatus                [byte]              5 <br>
 * DataStorageMode             [byte]              6 <br>
 * FileSize                    [long]              8 <br>
 * MD5Sum                      [byte[16]]         16 <br>
 * ServerName                  [byte[256]]        32 <br>
 * ServerPort                  [int]             288 <br>
 * EscrowSize                  [int]             292 <br>
 * DataSize                    [long]            296 <br>
 * Escrowsection               [byte[EscrowSize]]304 <br>
 * Datasection                       304+EscrowSize<br>
 *
 * @see dvns.gui.ModalProgress
 * @see FileManager
 * @see FileHandler
 */
public class OfflineV1 implements FileHandler
{
  private WeakReference<FileManager> _fileManager;

  /**
   * Standard constructor.
   *
   * @param fileManager reference to the manager that is in charge
   */
  public OfflineV1(FileManager fileManager)
  {
    _fileManager = new WeakReference<>(fileManager);
  }

  //<editor-fold defaultstate="collapsed" desc=" Constants ">
  protected static final long FILE_VERSION_POS        = 0l;
  protected static final long FILE_JOURNALSTAGE_POS   = FILE_VERSION_POS        + 4l; // null, corrupted, started edit, complete edit, completed copy -> tmp
  protected static final long FILE_ONLINESTATUS_POS   = FILE_JOURNALSTAGE_POS   + 1l; // offline, online, file-corrupted
  protected static final long FILE_DATESTORAGEMODE_POS= FILE_ONLINESTATUS_POS   + 1l;
  protected static final long FILE_FILESIZE_POS       = FILE_DATESTORAGEMODE_POS+ 2l;
  protected static final long FILE_MD5SUM_POS         = FILE_FILESIZE_POS       + 8l;
  protected static final long FILE_SERVERNAME_POS     = FILE_MD5SUM_POS         +16l;
  protected static final long FILE_SERVERPORT_POS     = FILE_SERVERNAME_POS     +256l;
  protected static final long FILE_ESCROWSIZE_POS     = FILE_SERVERPORT_POS     + 4l;
  protected static final long FILE_DATASIZE_POS       = FILE_ESCROWSIZE_POS     + 4l;
  //var escrow section
  //var data section
  protected static final long FILE_ESCROWSTART_POS    = FILE_DATASIZE_POS       + 8l;

  protected static final int MD5_LENGTH = 16;
  protected static final int MAX_SERVERNAME_LENGTH  = 256;
  //</editor-fold>

  @Override
  public boolean fileExists()
  {
    try
      { if( getDataFile().exists() ) return true; }
    catch( IOException ioe )
      { getLog().log(Level.SEVERE,null,ioe); }
    try
      { if( getTempFile().exists() ) return true; }
    catch( IOException ioe )
      { getLog().log(Level.SEVERE,null,ioe); }
    return false;
  }

  @Override
  public boolean fileIsValid()
  {
    boolean dataValid = false;
    boolean tempValid = false;
    try
      { dataValid = isFileValid(getDataFile(),false); }
    catch( IOException ioe )
      { getLog().log(Level.SEVERE,null,ioe); }
    try
      { tempValid = isFileValid(getTempFile(),true); }
    catch( IOException ioe )
      { getLog().log(Level.SEVERE,null,ioe); }
    return dataValid|tempValid;
  }

  @Override
  public boolean isOffline()
  {
    boolean offline = false;
    try
    {
      File f = chooseFile();
      if( f != null
        && getOnlineStatus(f) == OnlineStatus.OFFLINE )
        offline = true;
    }
    catch( IOException ioe )
      { getLog().log(Level.INFO,"Error while attempting to find Offline status",ioe); }
    return offline;
  }

  @Override
  public boolean markOnline() throws IOException
  {
    File f = chooseFile();
    if( f == null ) return true; //No file to mark online!
    OnlineStatus nuStatus = OnlineStatus.ONLINE;
    OnlineStatus newStatus = setOnlineStatus(nuStatus,f);
    return newStatus == nuStatus;
  }

  @Override
  public void clearDataCache() throws IOException
  {
    File df = getDataFile();
    if( df != null && df.exists() )
    {
      RandomAccessFile raf = null;
      try
      {
        raf = new RandomAccessFile(df,"rwd");
        resetNew(raf);
      }
      catch( IOException ioe )
      {
        getLog().log(Level.SEVERE,"Error while reseting data file",ioe);
        throw ioe;
      }
      finally
      {
        if( raf != null )
          try { raf.close();} catch( IOException ioe ) { /* ignore */ }
      }
    }
    df = getTempFile();
    if( df != null && df.exists() )
    {
      RandomAccessFile raf = null;
      try
      {
        raf = new RandomAccessFile(df,"rwd");
        resetNew(raf);
      }
      catch( IOException ioe )
      {
        getLog().log(Level.SEVERE,"Error while reseting temp file",ioe);
        throw ioe;
      }
      finally
      {
        if( raf != null )
          try { raf.close();} catch( IOException ioe ) { /* ignore */ }
      }
    }
  }

  @Override
  public boolean testValidUserNamePassword() throws IOException, BadUserNamePasswordException
  {
    // Just make use of the escrow validation
    getEscrowedKeyFromDataFile();
    return true;
  }

  @Override
  public String getEscrowedKeyFromDataFile() throws IOException, BadUserNamePasswordException
  {
    File f = chooseFile();
    RandomAccessFile raf = new RandomAccessFile(f,"r");
    try
    {
      DataStorageMode dsm = getByteFlagEnum(DataStorageMode.class,raf);
      if( !dsm.requiresEscrow() ) return null; // The storage mode doesn't support escrow
      return unlockEscrow(raf); // may be null!
    }
    finally
    {
      try { raf.close(); }
      catch( IOException ioe ) { /* ignore */ }
    }
  }

  @Override
  public long getDataLength() throws IOException
  {
    File f = chooseFile();
    RandomAccessFile raf = null;
    try
    {
      raf = new RandomAccessFile(f,"r");
      return obtainDataLength(raf);
    }
    finally
    {
      if( raf != null )
        try { raf.close(); }
        catch( IOException ioe ) { /* ignore */ }
    }
  }

  /**
   * Chooses and returns the file that should be used to return data from.
   * This handled journaled rewrites, corruption recovery etc for each backing
   * file version.<br><br>
   *
   * Currently it must return the file handle of the data file or the temp file
   * since they are the only files that are consistantly provided in the version.
   *
   * @return a File reference to used for data, or null if no valid file exists
   * 
   * @throws IOException
   */
  private File chooseFile() throws IOException
  {
    // Determine valid files
    boolean dataV = isFileValid(getDataFile(),false);
    boolean tmpV = isFileValid(getTempFile(),true);

    if( dataV && tmpV )
    {
      // Two valid data files .. we need to determine which is "newer" (the one
      // most recent)
      FileJournalStage dFJS = getFileJournalStage(getDataFile());
      if( dFJS == FileJournalStage.EDITINGTMP /** not the FINAL */ )
      {
        // If the state of the "newer" (based on assumption) file shows that its
        // a "partially" form of the validated data (datafile) then we should
        // continue boning up the data file with data from the temp file.
        getLog().log(Level.WARNING,"FOUND NEWER(ASSUMED) VALID TEMP FILE, WILL CONTINUE UPDATING DATA FILE.");
        copyTempToData();
        return chooseFile(); // Once copied, choose again!
      }
      getLog().log(Level.INFO,"Choose datafile '"+getDataFile()+"'");
      return getDataFile();
    }
    else if( dataV )
    {
      getLog().log(Level.INFO,"Choose datafile '"+getDataFile()+"'");
      return getDataFile();
    }
    else if( tmpV )
    {
      // skip datafile its invalid and we're instructed to use it...
      getLog().log(Level.WARNING,"FOUND A VALID TEMP FILE BUT THE DATA FILE WAS CORRUPT, COPYING NEW DATA FILE FROM EXISTING TEMP!");
      copyTempToData();
      return chooseFile(); // Once copied, choose again!
    }
    else
    {
      getLog().log(Level.INFO,"No valid data file available");
      return null;
    }
  }

  /**
   * Copies data from the TMP file into the DAT file and closes both files.
   * @throws IOException
   */
  private void copyTempToData() throws IOException
  {
    RandomAccessFile tmp = null;
    RandomAccessFile dat = null;
    try
    {
      File df = getDataFile();
      File tf = getTempFile();
      dat = new RandomAccessFile(df,"rwd");
      tmp = new RandomAccessFile(tf,"rwd");
      copyTempToData(tmp,dat);
    }
    finally
    {
      if( dat != null ) try { dat.close(); } catch( Exception e) { getLog().log(Level.WARNING,"Error closing data file",e); }
      if( tmp != null ) try { tmp.close(); } catch( Exception e) { getLog().log(Level.WARNING,"Error closing temp file",e); }
    }
  }

  @Override
  public InputStream getInputStream() throws BadUserNamePasswordException, Exception
  {
    File f  = chooseFile();
    if( f == null )
      throw new Exception("No data file available");
    return getInputStream(f,null);
  }

  /**
   * Returns an input stream using the provided file.
   *
   * @param used the file to use, does not do any system check of its contents!
   * @param escrowKey optional escrow key override
   * @return the inputstream for the file
   *
   * @throws Exception having left the used file in the same state as before
   *                   the method was called
   * @throws BadUserNamePasswordException if the escrowed data cannot be unlocked
   *                   using on things the user knows
   */
  public InputStream getInputStream(File used, String escrowKey) throws Exception, BadUserNamePasswordException
  {
    RandomAccessFile raf = null;
    boolean closeRaf = true;
    try
    {
      raf = new RandomAccessFile(used,"r");
      DataStorageMode dsm = getByteFlagEnum(DataStorageMode.class,raf);
      String key = null;
      if( dsm.requiresEscrow() )
      {
        if( escrowKey != null )
        {
          getLog().log(Level.WARNING,"Using a provided escrow key instead of internall file escrow key");
          key = escrowKey;
        }
        else
        {
          getLog().log(Level.INFO,"Unlocking escrow key");
          key = unlockEscrow(raf); // may be null!
        }
      }
      if( dsm.requiresEscrow() && key==null )
        throw new IOException("Was unable to unlock the escrow data");

      long dataStart = FILE_ESCROWSTART_POS + obtainEscrowLength(raf);
      OfflineV1InputStream oin = new OfflineV1InputStream(dataStart,raf);
      InputStream in = dsm.unwrap(oin,key);
      closeRaf = false;
      return in;
    }
    finally
    {
      if( closeRaf )
      {
        getLog().log(Level.SEVERE,"Premature return from getInputStream() closing RAF");
        if( raf != null )
          try { raf.close(); }
          catch( IOException ioe ) { /* ignore */ }
      }
      else
      {
        // we're returning an initialized input stream, which may not have been
        // used yet and will need the RAF, as such it won't be closed here
        getLog().log(Level.INFO,"Standard getInputStream() [SUCCESS] not closing RAFs");
      }
    }
  }

  /**
   * An in put stream to read a subset of a random access file.
   */
  public static class OfflineV1InputStream extends InputStream
  {
    private RandomAccessFile _file;
    public OfflineV1InputStream(long start, RandomAccessFile file) throws IOException
    {
      _file = file;
      _file.seek(start);
    }

    @Override
    public void close() throws IOException
    {
      _file.close();
    }

    @Override
    public int read() throws IOException
    {
      return _file.read();
    }
  }

  @Override
  public OutputStream getOutputStream() throws BadUserNamePasswordException, Exception
  {
    return getOutputStream(null);
  }

  @Override
  public OutputStream getOutputStream(ModalProgress modalProg) throws BadUserNamePasswordException, Exception
  {
    return getOutputStream(DataStorageMode.NORMAL.getDefaultValue(),modalProg);
  }

  private OutputStream getOutputStream(DataStorageMode dsm, ModalProgress modalProg) throws BadUserNamePasswordException, Exception
  {
    boolean closeRafs = true;
    File existing = null; // The handle to the existing file if one is in existence ... not openned necessarily, but not null if we have one.
    RandomAccessFile oldRaf = null;
    RandomAccessFile tmp = null;
    RandomAccessFile dat = null;
    try
    {
      existing = chooseFile();
      File df = getDataFile();
      File tf = getTempFile();

      if( existing != null )
        oldRaf = new RandomAccessFile(existing,"r");

      boolean requiresEscrow  = dsm.requiresEscrow();
      String escrowKey        = null;
      if( requiresEscrow )
      {
        // Lookup existing escrow, since we may be writing updated versions into
        // the data file.
        escrowKey = _fileManager.get().getEscrowKey();
        if( escrowKey == null || escrowKey.length() < 1 )
        {
          getLog().log(Level.WARNING,"Attempting to obtain escrowkey from existing data");
          escrowKey = unlockEscrow(oldRaf); // may be null!
        }

        if( escrowKey == null || escrowKey.length() < 1 )
          throw new Exception("Unable to obtain escrow key for data encyption");

        getLog().log(Level.INFO,"Using current escrow key found in original offline file, instead of asking the server...");
      }

      // Determine some info about what will be the current file whether it exists
      // or is a new file etc.
      String serverName = _fileManager.get().getServerName();
      if( serverName == null || serverName.length() < 1 )
      {
        if( oldRaf != null )
        {
          getLog().log(Level.INFO,"FileManager does not know current servername using '"+existing+"' file to lookup existing "
                                 +"value.");
          serverName = obtainServerName(oldRaf);
        }
        else
          getLog().log(Level.SEVERE,"No server name information available");
      }
      if( serverName == null || serverName.length() < 1 )
        throw new IOException("Unable to obtain server for data file");

      int portNum = _fileManager.get().getServerPort();
      if( portNum < 1 )
      {
        if( oldRaf != null )
        {
          getLog().log(Level.INFO,"FileManager does not know current server port using '"+existing+"' file to lookup existing "
                                 +"value.");
          portNum = obtainServerPort(oldRaf);
        }
        else
          getLog().log(Level.SEVERE,"No server port information available");
      }
      if( portNum < 1 )
        throw new IOException("Unable to obtain server port for data file");

      // Begin the proccess of preparing the temp and data files, and get some
      // choosen info from the file.
      if( oldRaf != null )
      {
        // Close existing so we can re-open in read/write access
        oldRaf.close();
        oldRaf = null;
      }

      boolean dataV = isFileValid(df,false);
      boolean tmpV = isFileValid(tf,true);

      dat = new RandomAccessFile(df,"rwd");
      tmp = new RandomAccessFile(tf,"rwd");

      // Setup the generic file structures etc ...

      // [data file begins journaling]
      if( !dataV )
      {
        // The DATA file did not exist or needs to be over written ...
        getLog().log(Level.WARNING,"Original Data File not valid, marking new...");
        resetNew(dat);
      }
      else
      {
        // Existing valid file found and will be removed once the final data
        // file is copied over the data file
        FileJournalStage clean = FileJournalStage.EDITINGTMP;
        getLog().log(Level.INFO,"Marking DATA->journal->"+clean);
        FileJournalStage nu = setFileJournalStage(clean,dat);
        // (IMPORTANT) sanity checks...
        if( nu != clean )
          throw new IOException("Marking of DATA file journal to "+clean
                               +"failed DATA journal states "+nu);
      }

      if( !tmpV )
      {
        // Because of the way that the file marking system works, this point
        // shows that the there is not a valid tmp file that should be overwritten,
        // so no harm, no foul, just go on...
        getLog().log(Level.WARNING,"Original Temp File not valid, marking new...");
        resetNew(tmp);
      }
      else
      {
        // Existing valid file found and will be overwritten, mark it as no
        // longer usable.
        FileJournalStage clean = FileJournalStage.TMPINVALID;
        getLog().log(Level.INFO,"Marking TEMP->journal->"+clean);
        FileJournalStage nu = setFileJournalStage(clean,tmp);
        // (IMPORTANT) sanity checks...
        if( nu != clean )
          throw new IOException("Marking of TEMP file journal to "+clean
                               +"failed TEMP journal states "+nu);
      }

      // standard fileHeaderPart
      setByteFlagEnum(OnlineStatus.OFFLINE.getDefaultValue(),tmp);//mark offline to prevent problems in error cases

      setByteFlagEnum(dsm,tmp);

      tmp.setLength(FILE_FILESIZE_POS);//mark as size zero so we need to require at least one data save action to the file for it to be considered valid.
      recordFileSize(0,tmp);// This wont be set until TMP is closed
      recordMD5Sum(new byte[MD5_LENGTH],tmp);// This wont be set until TMP is closed

      // ServerName
      recordServerName(serverName,tmp);
      recordServerPort(portNum,tmp);

      // Escrowsection
      long dataStart;
      if( requiresEscrow )
      {
        byte[] escrowData = lockEscrow(escrowKey);
        recordEscrowData(escrowData,tmp);
        dataStart = FILE_ESCROWSTART_POS + escrowData.length;
      }
      else
      {
        recordEscrowData(new byte[0],tmp);
        dataStart = FILE_ESCROWSTART_POS;
      }

      recordDataLength(0l,tmp); // this wont be set until TMP is closed!
      tmp.setLength(dataStart); // Reset the length to its current offset.

      // Do the wrapping after the data length has been recorded so that we
      // always have the header info for this session regardless of what is
      // written into the data section later.
      OutputStream rawOut = new OfflineV1OutputStream(this,dataStart,tmp,dat,modalProg);
      OutputStream out = dsm.wrap(rawOut, escrowKey);
      closeRafs = false;
      return out;
    }
    catch( Exception e )
    {
      // Log the error for the application
      getLog().log(Level.SEVERE,"Error while obtaining OutputStream!",e);
      throw e; // rethrow the error for the application
    }
    finally
    {
      if( closeRafs )
      {
        getLog().log(Level.SEVERE,"Premature return from getOutputStream() closing RAFs");
        if( oldRaf != null )
          try { oldRaf.close(); }
          catch( IOException ioe ) { /* ignore */ }
        if( tmp != null )
          try { tmp.close(); }
          catch( IOException ioe ) { /* ignore */ }
        if( dat != null )
          try { dat.close(); }
          catch( IOException ioe ) { /* ignore */ }
      }
      else
      {
        // we're returning an initialized output stream, which may not have been
        // used yet and will need the RAFs, as such the RAFs wont be closed here
        getLog().log(Level.INFO,"Standard getOutputStream() [SUCCESS] not closing RAFs");
      }
    }
  }

  /**
   * An output stream writing the data section of the TMP file. Closing it
   * finishes the TMP file and copies it into the DAT file.
   */
  public static class OfflineV1OutputStream extends OutputStream
  {
    private OfflineV1 _fileHandler;
    private long _datastartpos;
    private long _datalength;
    private RandomAccessFile _temp;
    private RandomAccessFile _data;
    private ModalProgress _progress;

    public OfflineV1OutputStream(OfflineV1 fileHandler, long start, RandomAccessFile temp, RandomAccessFile data, ModalProgress progress) throws IOException
    {
      _fileHandler = fileHandler;
      _datastartpos = start;
      _datalength = 0l;
      _temp = temp;
      _data = data;
      _temp.seek(_datastartpos);
      _progress = progress;
    }

    @Override
    public void write(int b) throws IOException
    {
      _temp.write(b);
      _datalength += 1;
    }

    @Override
    public void write(byte[] data) throws IOException
    {
      _temp.write(data);
      _datalength += data.length;
    }

    @Override
    public void write(byte[] data, int off, int len) throws IOException
    {
      _temp.write(data,off,len);
      _datalength += len;
    }

    @Override
    public void close() throws IOException
    {
      _fileHandler.finishOutputStreamValidation(_datalength,_temp,_data,_progress);
    }
  }

  private void finishOutputStreamValidation(long dataLength, RandomAccessFile tmp, RandomAccessFile dat, ModalProgress modalprog) throws IOException
  {
    if( modalprog != null )
    {
      modalprog.setMinimum(0);
      modalprog.setValue(0);

      modalprog.setMaximum(8);

      modalprog.setNote("Validating and Closing Data File");
    }

    // Begin "closing" the tmp file.
    getLog().log(Level.INFO,"Preparing to close the tmp file");
    getLog().log(Level.INFO,"Recording data length of "+dataLength);
    recordDataLength(dataLength,tmp);

    if( modalprog != null ) modalprog.increment();

    getLog().log(Level.INFO,"Recording file length of "+tmp.length());
    recordFileSize(tmp.length(),tmp);

    if( modalprog != null ) modalprog.increment();

    getLog().log(Level.INFO,"Calculating digest info");
    byte[] mddata = calculateMD5Sum(tmp);
    getLog().log(Level.INFO,"Finished MD5 calculation on TMP of "+StringUtils.hexStringFromBytes(mddata));
    recordMD5Sum(mddata,tmp);

    if( modalprog != null ) modalprog.increment();

    getLog().log(Level.INFO,"closing TMP");
    tmp.close();

    if( modalprog != null ) modalprog.increment();

    // Begin "closing" the data file.
    File tmpF = getTempFile();// get temp as File so we can check validation info.
    RandomAccessFile tmpsource = null;
    try
    {
    getLog().log(Level.INFO,"Attempting to validate TMP file");
    if( !isFileValid(tmpF,true,true) )
      // ignore journaling state...
      throw new IOException("The newly created TMP file was not valid!");
    if( modalprog != null ) modalprog.increment();

    // [tmp FILE valud after this point!]
    tmpsource = new RandomAccessFile(tmpF,"rwd");
    FileJournalStage nuJS = FileJournalStage.TMPVALID;
    getLog().log(Level.INFO,"Marking TEMP->journal->"+nuJS);
    nuJS = setFileJournalStage(nuJS,tmpsource);
    if( nuJS != FileJournalStage.TMPVALID )
      throw new IOException("Marking of TEMP file journal to "+FileJournalStage.TMPVALID
                           +"failed, TEMP journal states "+nuJS);
    if( modalprog != null ) modalprog.increment();

    // sanity checks have passed, so the tmp file is marked as valid, we can
    // continue.

    // The journal flag of tmpsource lies before the copied range, so it is not
    // included in the copy process.
    copyTempToData(tmpsource,dat);
    if( modalprog != null ) modalprog.increment();

    // Close the RAFs used for data.
    tmpsource.close();
    dat.close();
    }
    finally
    {
      if( tmpsource != null ) try { tmpsource.close(); } catch( IOException ioe ) { /* ignore */ }
      try { dat.close(); } catch( IOException ioe ) { /* ignore */ }
    }

    if( modalprog != null ) modalprog.setProgress(modalprog.getMaximum());
  }

  private void copyTempToData(RandomAccessFile tmp, RandomAccessFile dat) throws IOException
  {
    FileJournalStage nuJS;

    // [DAT FILE begin data replacement, invalid...]
    nuJS = FileJournalStage.COPYINGTMP;
    getLog().log(Level.INFO,"Marking DATA->journal->"+nuJS);
    nuJS = setFileJournalStage(nuJS,dat);
    if( nuJS != FileJournalStage.COPYINGTMP )
      throw new IOException("Marking of DATA->journal->"+FileJournalStage.COPYINGTMP
                           +"failed, DATA journal states "+nuJS);

    // Copy everything after the journal flag from the temp file to the data file
    long preDatasize = FILE_JOURNALSTAGE_POS + 1;
    long totalsize = tmp.length();
    long size = (totalsize-preDatasize);
    dat.setLength(totalsize);

    tmp.seek(preDatasize);
    dat.seek(preDatasize);
    long copied = 0;
    FileChannel datF = dat.getChannel();
    FileChannel tmpF = tmp.getChannel();
    while( copied < size )
    {
      long position  = preDatasize + copied;
      long left = size - copied;
      long nu = datF.transferFrom(tmpF,position,left);
      copied += nu;
      getLog().log(Level.INFO,"Copied "+nu+" of "+left+" at "+position+". Total "+copied+"/"+size);
    }

    // Begin "closing" the data
    getLog().log(Level.INFO,"closing DAT");
    dat.close();// close dataFile to avoid access conflicts.

    File datF2 = getDataFile(); // get the private file handle

    getLog().log(Level.INFO,"Attempting to validate DAT file");
    if( !isFileValid(datF2,false,true) )
      throw new IOException("The newly created DAT file was not valid!");

    RandomAccessFile datTmp = new RandomAccessFile(datF2,"rwd");

    // We need to mark the DATAfile as copied and untrusted because the FINAL
    // commits are yet to be done. (Namely marking the TMP file as reset and
    // marking the DAT file as FINISHED). These operations are safe and will at
    // least prevent us from using the datafile in the future without re-running
    // this code.
    nuJS = FileJournalStage.RESETTINGTMP;
    getLog().log(Level.INFO,"Marking DATA->journal->"+nuJS);
    nuJS = setFileJournalStage(nuJS,datTmp);
    if( nuJS != FileJournalStage.RESETTINGTMP )
      throw new IOException("Marking of DATA file journal to "
               +FileJournalStage.RESETTINGTMP+"failed, DATA journal states "
               +nuJS);

    // reset the temp file since we're done reading the data ...
    // and mark the data file a good after this (since the if no error occured
    // in the previous action, this action wont)...
    resetNew(tmp);

    // Finish the copy process
    nuJS = FileJournalStage.FINAL;
    getLog().log(Level.INFO,"Marking DATA->journal->"+nuJS);
    nuJS = setFileJournalStage(nuJS,datTmp);
    if( nuJS != FileJournalStage.FINAL )
      throw new IOException("Marking of DATA file journal to "+FileJournalStage.FINAL
                           +"failed, DATA journal states "+nuJS);

    // close the RAFs used to replace the data file
    datTmp.close();
    tmp.close();
  }

  private void resetNew(RandomAccessFile baseFile) throws IOException
  {
    baseFile.setLength(0);
    recordVersion(1,baseFile);
    setByteFlagEnum(FileJournalStage.NEW,baseFile);
    setByteFlagEnum(OnlineStatus.OFFLINE.getDefaultValue(),baseFile);
    setByteFlagEnum(DataStorageMode.NORMAL.getDefaultValue(),baseFile);
    recordFileSize(0,baseFile);// This wont be set until TMP is closed
    recordMD5Sum(new byte[MD5_LENGTH],baseFile);// This wont be set until TMP is closed
    recordServerName(_fileManager.get().getServerName(),baseFile);
    recordServerPort(_fileManager.get().getServerPort(),baseFile);
    recordEscrowData(new byte[0],baseFile);// This wont be set until TMP is closed
    recordDataLength(0l,baseFile);// This wont be set until TMP is closed
  }

  /**
   * Builds the DAT file reference inside the currently assigned data directory.
   *
   * @return the expected filename of the DAT file
   * @throws IOException if the file manager could not get enough info to compute a filename
   */
  private File getDataFile() throws IOException
  {
    FileManager l_fmsm = _fileManager.get();
    File dataDir = l_fmsm.getDataDirectory();
    String baseFileName = l_fmsm.calculateFileName();
    return new File(dataDir,baseFileName+".DAT");
  }

  /**
   * Builds the TMP file reference inside the currently assigned data directory.
   *
   * @return the expected filename of the TMP file
   * @throws IOException if the file manager could not get enough info to compute a filename
   */
  private File getTempFile() throws IOException
  {
    FileManager l_fmsm = _fileManager.get();
    File dataDir = l_fmsm.getDataDirectory();
    String baseFileName = l_fmsm.calculateFileName();
    return new File(dataDir,baseFileName+".TMP");
  }

  /**
   * Validates the file including its journal state.
   */
  public boolean isFileValid(File fileToTest, boolean tempFileFlag)
  {
    return isFileValid(fileToTest,tempFileFlag,false);
  }

  /**
   * Checks to see if the provided file correctly follows this FileV1 descriptions
   * and general file format requiremnts.
   *
   * @param fileToTest the file to test for proper contents
   * @param tempFileSemanticExpected if the file should be utilized as a temp file
   * @param ignoreJFS if JournalState fields should be ignored for validity (only when
   *        used internally to explicitly change/clear/mark the journal field)
   * @return true if the file is valid
   */
  private boolean isFileValid(File fileToTest, boolean tempFileSemanticExpected, boolean ignoreJFS)
  {
    getLog().log(Level.INFO,"Testing if file '"+fileToTest+"' is valid");
    if( !fileToTest.exists() )
      return false; // there was no file
    RandomAccessFile raf = null;
    try
    {
      raf = new RandomAccessFile(fileToTest,"r");

      // Test: ensure supported version
      int version;
      if( ( version = obtainVersion(raf) ) != 1 )
      {
        getLog().log(Level.INFO,"Unexpected file version: "+version);
        return false;
      }

      // Test: ensure valid journal state
      if( !ignoreJFS )
      {
        FileJournalStage localJS = getFileJournalStage(raf);
        if( !localJS.validStateToReadData() )
        {
          getLog().log(tempFileSemanticExpected?Level.INFO:Level.WARNING,
                       "Invalid journal state: "+localJS
                      +" tmpfile: "+tempFileSemanticExpected
                      +" ignoring: "+ignoreJFS);
          return false;
        }

        // Test: ensure journal state indicates intended use (temp/data)
        if( tempFileSemanticExpected && !localJS.isTempFileFlag() )
        {
          getLog().log(Level.WARNING,"Invalid TEMP JournalState: "+localJS);
          return false;
        }
        if( !tempFileSemanticExpected && !localJS.isDataFileFlag() )
        {
          getLog().log(Level.WARNING,"Invalid DATA JournalState: "+localJS);
          return false;
        }
      }
      else
      {
        getLog().log(Level.INFO,"Ignoring FileJournalState while validating");
      }

      // Internal file info validation ...

      // Test: ensure valid online status flag
      OnlineStatus os = getOnlineStatus(raf);
      if( !os.isValid() )
      {
        getLog().log(Level.WARNING,"Invalid OnlineStatus flag: "+os);
        return false;
      }

      // Test: ensure valid Data Storage mode defined.
      DataStorageMode dsm = getDataStorageMode(raf);
      if( !dsm.isValid() )
      {
        // Only logged, the checks after this point decide on validity.
        getLog().log(Level.WARNING,"Invalid DataStorageMode flag: "+dsm);
      }

      // TEST: ensure valid length
      long serFilelen = obtainFileSize(raf); // internally calculated during writing process
      long actFilelen = raf.length(); // length of file currently under test
      if( serFilelen != actFilelen )
      {
        getLog().log(Level.WARNING,"FileSize mismatch, file internally is "
                                  +" recorded at "+serFilelen+" is actually "+actFilelen);
        return false;
      }

      // Test: MD5 from stored file
      getLog().log(Level.INFO,"Staring MD5 validation on file "+fileToTest);
      byte[] readMDArr   = obtainMD5Sum(raf); // internally calculated during writing process
      byte[] validMDArr  = calculateMD5Sum(raf); // return of the MD5 on the actual current file under test
      getLog().log(Level.INFO,"Finished MD5 calculation on file "+fileToTest);
      if( !Arrays.equals(readMDArr, validMDArr) )
      {
        getLog().log(Level.WARNING,"Data MD5 mismatch internal value is "
                       +StringUtils.hexStringFromBytes(readMDArr)
                       +" vs actual MD5 of "
                       +StringUtils.hexStringFromBytes(validMDArr));
        return false;
      }

      // Test: ensure servername exists
      String serverName = obtainServerName(raf);
      if( serverName.length() < 1 )
      {
        getLog().log(Level.WARNING,"No servername found!");
        return false;
      }

      // Test: ensure a port is present
      int port = obtainServerPort(raf);
      if( port < 1 )
      {
        getLog().log(Level.WARNING,"Invalid server port: "+port);
        return false;
      }

      // Test: ensure a valid escrow length (if required)
      int hl; // header length

      hl = obtainEscrowLength(raf);
      if( hl < dsm.minimumEscrowLength() )
      {
        getLog().log(Level.WARNING,"Invalid escrow length: "
                          +hl+" at least "+dsm.minimumEscrowLength()
                          +" is "+" required for DataStorageMode "
                          +dsm);
        return false;
      }

      // Test: ensure header data can be read based on the determined length
      if( hl > 0 )
        obtainEscrowData(raf);//since we're not storing it

      // Test: ensure a valid data length
      long dl; // data length
      dl = obtainDataLength(raf);
      if( dl < 0l )
      {
        getLog().log(Level.WARNING,"Invalid data length: "+dl);
        return false;
      }

      // TEST: validate known file size against real file size
      long expectedlen = FILE_ESCROWSTART_POS + hl + dl;
      if( expectedlen != actFilelen )
      {
        getLog().log(Level.WARNING,"Data size mismatch!"
                            +" File is "+actFilelen+"("+serFilelen+")"
                            +" vs calculated "+expectedlen+"("
                            +"FHP="+FILE_ESCROWSTART_POS
                            +",HL="+hl
                            +",DL="+dl);
        return false;
      }

      getLog().log(Level.INFO,"The file '"+fileToTest+"' appears kosher!");
      return true;
    }
    catch( IOException ioe )
    {
      getLog().log(Level.SEVERE,"File '"+fileToTest+"' is not valid."
                          +" Error while reading file:",ioe);
      return false;
    }
    finally
    {
      if( raf != null )
        try { raf.close(); }
        catch( IOException ioe )
        {
          getLog().log(Level.WARNING,"Error while closing File '"+fileToTest+"'",ioe);
        }
    }
  }

  /**
   * Gets the declared version number from the file, this is an internal recorded
   * number.
   */
  private int obtainVersion(RandomAccessFile raf) throws IOException
  {
    raf.seek(FILE_VERSION_POS);
    return raf.readInt();
  }

  /**
   * Sets the declared version number of the file, this is an internal recorded
   * number.
   */
  private void recordVersion(int version, RandomAccessFile raf) throws IOException
  {
    raf.seek(FILE_VERSION_POS);
    raf.writeInt(version);
  }

  /**
   * Gets the declared file size from the file, this is an internal recorded
   * number. It should be the same as the actualsize returned by the operating
   * system.
   */
  private long obtainFileSize(RandomAccessFile raf) throws IOException
  {
    raf.seek(FILE_FILESIZE_POS);
    return raf.readLong();
  }

  /**
   * Sets the declared file size of the file, this is an internal recorded
   * number.
   */
  private void recordFileSize(long length, RandomAccessFile raf) throws IOException
  {
    raf.seek(FILE_FILESIZE_POS);
    raf.writeLong(length);
  }

  /**
   * Gets the declared md5 sum, this is an internal recorded
   * value. It should be the same as the actual md5 sum of the current file
   * returned by the operating system.
   */
  private byte[] obtainMD5Sum(RandomAccessFile raf) throws IOException
  {
    byte[] data = new byte[MD5_LENGTH];
    raf.seek(FILE_MD5SUM_POS);
    raf.readFully(data);
    return data;
  }

  /**
   * Calculates the MD5 sum value for the current file, this will be the actual
   * MD5 value when it is called and may not match the declared value.
   */
  private byte[] calculateMD5Sum(RandomAccessFile raf) throws IOException
  {
    try
    {
      raf.seek(FILE_SERVERNAME_POS); // the first standard byte we calculate
      MessageDigest md = MessageDigest.getInstance("MD5");

      byte[] buffer = new byte[4092];
      int nu = 0;
      // The whole buffer is digested for every read, the stored sums depend on it.
      while( (nu = raf.read(buffer)) > 0 )
        md.update(buffer);
      byte[] mddata = md.digest();

      if( mddata.length != MD5_LENGTH )
        throw new IOException("Invalid length for calculated MD5 Sum!");
      return mddata;
    }
    catch( NoSuchAlgorithmException nsae )
    {
      Logger.getLogger(OfflineV1.class.getName()).log(Level.SEVERE, null, nsae);
      throw new IOException("MD5 algorithim is unavailable",nsae);
    }
  }

  /**
   * Sets the declared md5 sum for the file, this is an internal recorded
   * value.
   */
  private void recordMD5Sum(byte[] data, RandomAccessFile raf) throws IOException
  {
    if( data.length != MD5_LENGTH )
      throw new IOException("Invalid length for a MD5 Sum!");
    raf.seek(FILE_MD5SUM_POS);
    raf.write(data);
  }

  /**
   * Gets the declared servername used for the data, this is an internal recorded
   * string.
   */
  private String obtainServerName(RandomAccessFile raf) throws IOException
  {
    byte[] data = new byte[MAX_SERVERNAME_LENGTH];
    raf.seek(FILE_SERVERNAME_POS);
    raf.readFully(data);
    return new String(data).trim();
  }

  /**
   * Sets the declared server name for the file, this is an internal recorded
   * value.
   */
  private void recordServerName(String serverName, RandomAccessFile raf) throws IOException
  {
    if( serverName.length() > MAX_SERVERNAME_LENGTH )
      throw new IOException("Servername '"+serverName+"' is too long!");
    StringBuffer nuSB = new StringBuffer();
    nuSB.append(serverName);
    for( int i=serverName.length(); i<= MAX_SERVERNAME_LENGTH; i++ )
      nuSB.append(" ");
    byte[] data = nuSB.toString().getBytes();
    raf.seek(FILE_SERVERNAME_POS);
    raf.write(data,0,MAX_SERVERNAME_LENGTH);
  }

  /**
   * Gets the declared port number used for the data, this is an internal recorded
   * value.
   */
  private int obtainServerPort(RandomAccessFile raf) throws IOException
  {
    raf.seek(FILE_SERVERPORT_POS);
    return raf.readInt();
  }

  /**
   * Sets the declared server port for the file, this is an internal recorded
   * value.
   */
  private void recordServerPort(int port, RandomAccessFile raf) throws IOException
  {
    raf.seek(FILE_SERVERPORT_POS);
    raf.writeInt(port);
  }

  /**
   * Gets the length of the escrow section, this is an internal recorded
   * number.
   */
  private int obtainEscrowLength(RandomAccessFile raf) throws IOException
  {
    raf.seek(FILE_ESCROWSIZE_POS);
    return raf.readInt();
  }

  /**
   * Reads the escrow data from the file.
   */
  private byte[] obtainEscrowData(RandomAccessFile raf) throws IOException
  {
    byte[] data;

    int hl = obtainEscrowLength(raf);
    if( hl > 0 )
    {
      data = new byte[hl];
      raf.seek(FILE_ESCROWSTART_POS);
      raf.readFully(data);
    }
    else
      data = new byte[0];
    return data;
  }

  /**
   * Sets the escrow data for the session, the length will be encoded into the
   * file to assist in future readings.
   */
  private void recordEscrowData(byte[] data, RandomAccessFile raf) throws IOException
  {
    raf.seek(FILE_ESCROWSIZE_POS);
    raf.writeInt(data.length);

    if( data.length > 0 )
    {
      raf.seek(FILE_ESCROWSTART_POS);// This will always be the correct position from this point forward.
      raf.write(data);
    }
  }

  private long obtainDataLength(RandomAccessFile raf) throws IOException
  {
    raf.seek(FILE_DATASIZE_POS);
    return raf.readLong();
  }

  private void recordDataLength(long datal, RandomAccessFile raf) throws IOException
  {
    raf.seek(FILE_DATASIZE_POS);
    raf.writeLong(datal);
  }

  /**
   * Attempts to unencrypt and return the escrow data stored in the EscrowStart field.
   *
   * @param raf File to unlock
   * @return escrow key
   *
   * @throws IOException if the file has no escrow section
   * @throws BadUserNamePasswordException
   */
  private String unlockEscrow(RandomAccessFile raf) throws IOException, BadUserNamePasswordException
  {
    if( _fileManager.get().debugInput() )
      return _fileManager.get().getDebugInputEscrowKey();

    DataStorageMode dsm = getDataStorageMode(raf);
    if( !dsm.requiresEscrow() )
      throw new IOException("File does not have an escrow section!");
    byte[] escrowdata = obtainEscrowData(raf);
    try
    {
      return unlockEscrow(escrowdata,dsm);
    }
    catch( BadUserNamePasswordException badun )
    {
      getLog().log(Level.WARNING,"Bad UserName/Password while opening file",badun);
      throw badun; // rethrow as is
    }
    catch( Throwable t )
    {
      getLog().log(Level.SEVERE,"Unable to unlock escrow from data!",t);
      throw new BadUserNamePasswordException("Unable to unlock escrow section if file!\n"
                                            +"It appears to be a  Bad Username or Password problem", t);
    }
  }

  /**
   *
   * @param escrowdata some random bytes which we will decrypt by fetching the
   *                   key from the current FileManager
   * @param securityLevel the corespoinding data security mode for the escrow
   * @return the decrypted escrow key
   */
  private String unlockEscrow(byte[] escrowdata, DataStorageMode securityLevel) throws BadUserNamePasswordException, NoSuchAlgorithmException, UnsupportedEncodingException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, IOException
  {
    String escrowPass = _fileManager.get().getPasswordForEscrow();

    //initialize the decryption cipher so that it can be used, the AES key is
    //the MD5 of the escrow password
    byte[] hashedPass = MessageDigest.getInstance("MD5").digest(StringUtils.encodeString(escrowPass));
    SecretKeySpec decryptionKey = new SecretKeySpec(hashedPass,"AES");
    Cipher decryptCipher = Cipher.getInstance("AES");
    decryptCipher.init(Cipher.DECRYPT_MODE,decryptionKey); // Initialize the cipher

    byte[] hiddenData = decryptCipher.doFinal(escrowdata);
    // validate the contents of the decrypted data

    // contents should include
    //  SIZE    | description
    //  4       | Int Length of decrypted plain-header
    //  0 - MAX | decrypted plain-header
    //  16      | MD5( {length bytes} {decrypted plain-header} )

    // validate the size of the decrypted content is sufficient
    if( hiddenData.length < securityLevel.minimumEscrowLength() )
    {
      getLog().log(Level.WARNING,"Did not get large enough decrypted buffer!");
      throw new BadUserNamePasswordException("Bad Username or Password, "
                          +"Unable to decrypt offline data.");
    }

    ByteArrayInputStream bais = new ByteArrayInputStream(hiddenData);
    DataInputStream dis = new DataInputStream(bais);
    int declaredPasswordLength = dis.readInt();
    // validate the size of the decrypted content is sufficient
    if( hiddenData.length < securityLevel.minimumEscrowLength() + declaredPasswordLength )
    {
      getLog().log(Level.WARNING,"The passwd reported length of "
                    +declaredPasswordLength+" is to long for decrypted buffer!");
      throw new BadUserNamePasswordException("Bad Username or Password, "
                          +"Unable to decrypt offline data.");
    }
    byte[] hiddenPassword = new byte[declaredPasswordLength];
    dis.readFully(hiddenPassword);

    byte[] usedMD5SumArr = new byte[16];
    dis.readFully(usedMD5SumArr);

    // prepare to verify the MD5 integrity of the data by crating a new digest
    MessageDigest digest = MessageDigest.getInstance("MD5");
    digest.update((byte)(0xFF&(declaredPasswordLength>>24)));
    digest.update((byte)(0xFF&(declaredPasswordLength>>16)));
    digest.update((byte)(0xFF&(declaredPasswordLength>>8)));
    digest.update((byte)(0xFF&(declaredPasswordLength)));
    digest.update(hiddenPassword);

    byte[] actualMD5SumArr = digest.digest();

    if( !Arrays.equals(usedMD5SumArr,actualMD5SumArr) )
    {
      getLog().log(Level.WARNING,"The MD5 validation failed for the escrow data "
                    +"with "
                    +StringUtils.hexStringFromBytes(usedMD5SumArr)
                    +" vs "
                    +"calc "
                    +StringUtils.hexStringFromBytes(actualMD5SumArr));
      throw new BadUserNamePasswordException("Bad Username or Password, "
                          +"Unable to decrypt offline data.");
    }
    // data is presumed valid at this point, just use it
    return StringUtils.decodeString(hiddenPassword);
  }

  /**
   * Locks the escrow key so that it is obvious that its secured (meaning that
   * the value resulting from this function can be unencrypted with a call to
   * unlockEscrow.
   *
   * @param escrowKey the escrow key to use
   * @return encrypted escrow key data ( method is internal only and
   *         not exposed ).
   * @throws UnsupportedEncodingException;
   */
  private byte[] lockEscrow(String escrowKey) throws UnsupportedEncodingException, NoSuchAlgorithmException, IOException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException
  {
    if( escrowKey == null || escrowKey.length() < 1 )
      throw new IllegalArgumentException("Was not given a valid escrow key to encrypt the data with!");
    byte[] passArr = StringUtils.encodeString(escrowKey);
    byte[] passArrLength; // needed for during MD5Sum and during actual writing and reading ...
    {
      int len = passArr.length;
      passArrLength = new byte[]{ (byte)(0xFF&(len>>24)),
                                  (byte)(0xFF&(len>>16)),
                                  (byte)(0xFF&(len>>8)),
                                  (byte)(0xFF&(len)) };
    }

    //calculate the MD5 Sum with the encoded password
    byte[] md5Arr;
    { // use a block to keep variables cleaned up when done.
      MessageDigest digest = MessageDigest.getInstance("MD5");
      digest.update(passArrLength);
      digest.update(passArr);
      md5Arr = digest.digest();
    }

    byte[] plainText;
    { // use a block to keep variables cleaned up when done.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeInt(passArr.length);
      dos.write(passArr);
      dos.write(md5Arr);
      dos.close();
      plainText = baos.toByteArray();
    }

    //initialize the encryption cipher so that it can be used
    SecretKeySpec encryptionKey;
    { // use a block to keep variables cleaned up when done.
      String escrowPass = _fileManager.get().getPasswordForEscrow();
      // the AES key is the MD5 of the escrow password
      byte[] hashedPass = MessageDigest.getInstance("MD5").digest(StringUtils.encodeString(escrowPass));
      encryptionKey = new SecretKeySpec(hashedPass,"AES");
    }
    Cipher encryptCipher = Cipher.getInstance("AES");
    encryptCipher.init(Cipher.ENCRYPT_MODE, encryptionKey); // Initialize the cipher

    byte[] cipherText = encryptCipher.doFinal(plainText);
    return cipherText;
  }

  private Logger getLog()
  {
    return _fileManager.get().getLog();
  }

  private enum FileJournalStage implements ByteFlagEnum<FileJournalStage>
  {
    NEW(0x00),

    /* Unknown or damaged journal flag */
    FILE_CORUPTED(0x01),

    /* DATA file: a new TMP file is being written, the DATA file still holds
     * the previous data */
    EDITINGTMP(0x0A),

    /* TEMP file: being rewritten, its contents are not usable */
    TMPINVALID(0x5A),

    /* DATA file: its contents are being replaced from the TMP file */
    COPYINGTMP(0x55),

    /* TEMP file: completely written and validated */
    TMPVALID(0xA5),

    /* DATA file: the copy has finished, the TMP file is being reset */
    RESETTINGTMP(0xAA),

    /* Nominal operating state. File is fine */
    FINAL(0xFF);

    private FileJournalStage(int value) { _flagValue = (byte)(0xFF&value); }
    private byte _flagValue;

    @Override
    public byte getFlagValue()
    {
      return _flagValue;
    }

    @Override
    public long getFlagPosition()
    {
      return FILE_JOURNALSTAGE_POS;
    }

    @Override
    public String getDescName()
    {
      return "FileJournalStage";
    }

    @Override
    public FileJournalStage getInvalidValue()
    {
      return FILE_CORUPTED;
    }

    @Override
    public FileJournalStage getDefaultValue()
    {
      return NEW;
    }

    @Override
    public FileJournalStage lookupByFlag(byte value)
    {
      for( FileJournalStage fjs : values() )
        if( fjs.getFlagValue() == value )
          return fjs;
      return null;
    }

    public boolean validStateToReadData()
    {
      switch( this )
      {
        case NEW: return false;
        case FILE_CORUPTED: return false;
        case EDITINGTMP: return true; // the old state is probably good and is the most recent used in the best case.
        case TMPINVALID: return false;
        case COPYINGTMP: return false; // See def above
        case TMPVALID: return true; // This would have only been marked if the temp contained good data
        case RESETTINGTMP: return false; // marked before tmp cleared, but data file damaged in some fashion
        case FINAL: return true;
      }
      return false;
    }

    public boolean isTempFileFlag()
    {
      switch( this )
      {
        case NEW: return true;
        case FILE_CORUPTED: return true;
        case EDITINGTMP: return false;
        case TMPINVALID: return true;
        case COPYINGTMP: return false;
        case TMPVALID: return true;
        case RESETTINGTMP: return false;
        case FINAL: return false;
      }
      return false;
    }

    public boolean isDataFileFlag()
    {
      switch( this )
      {
        case NEW: return true;
        case FILE_CORUPTED: return true;
        case EDITINGTMP: return true;
        case TMPINVALID: return false;
        case COPYINGTMP: return true;
        case TMPVALID: return false;
        case RESETTINGTMP: return true;
        case FINAL: return true;
      }
      return false;
    }
  }

  private enum OnlineStatus implements ByteFlagEnum<OnlineStatus>
  {
    ONLINE(0x00),

    /* Corrupted file */
    FILE_CORUPTED(0x01),

    OFFLINE(0xFF);

    private OnlineStatus(int value) { _flagValue = (byte)(0xFF&value); }
    private byte _flagValue;

    @Override
    public byte getFlagValue()
    {
      return _flagValue;
    }

    @Override
    public long getFlagPosition()
    {
      return FILE_ONLINESTATUS_POS;
    }

    @Override
    public String getDescName()
    {
      return "OnlineStatus";
    }

    @Override
    public OnlineStatus getInvalidValue()
    {
      return FILE_CORUPTED;
    }

    @Override
    public OnlineStatus getDefaultValue()
    {
      return OFFLINE;
    }

    @Override
    public OnlineStatus lookupByFlag(byte value)
    {
      for( OnlineStatus fjs : values() )
        if( fjs.getFlagValue() == value )
          return fjs;
      return null;
    }

    public boolean isValid()
    {
      if( this == OnlineStatus.ONLINE )
        return true;
      else if( this == OnlineStatus.OFFLINE )
        return true;
      return false;
    }
  }//---------- end OnlineStatus
  
  public enum DataStorageMode implements ByteFlagEnum<DataStorageMode>
  {
    NORMAL(0x00),

    UNENCRYPTED(0x01),

    DEFLATED(0x02),

    FILE_CORUPTED(0xFF);
    // !!! Make sure to update the validation method below when ever a
    //     security level is added !!! //

    public final static String DEFPROP = "dvns.milan.data.storage.OfflineV1.DataStorageMode.DefaultValue";
    private final static String LOGNAME = "dvns.milan.data.storage.OfflineV1.DataStorageMode";

    private DataStorageMode(int value) { _flagValue = (byte)(0xFF&value); }
    private byte _flagValue;

    @Override
    public byte getFlagValue()
    {
      return _flagValue;
    }

    @Override
    public long getFlagPosition()
    {
      return FILE_DATESTORAGEMODE_POS;
    }

    @Override
    public String getDescName()
    {
      return "DataStorageMode";
    }

    @Override
    public DataStorageMode getInvalidValue()
    {
      DataStorageMode value = null;
      return FILE_CORUPTED;
    }

    @Override
    public DataStorageMode getDefaultValue()
    {
      // A system property can select another storage mode as the default
      DataStorageMode value = null;
      try
      {
        String confVal;
        // mode ...
        confVal = System.getProperty(DEFPROP);
        Logger.getLogger(LOGNAME).log(Level.WARNING,"Obtained default datastoragemode of '"
                +confVal
                +"' on '"+DEFPROP+"'");
        if( confVal == null )
        {
          Logger.getLogger(LOGNAME).log(Level.WARNING,"normal store");
          return NORMAL;
        }
        if( confVal.equals("") )
        {
          Logger.getLogger(LOGNAME).log(Level.WARNING,"normal store");
          return NORMAL;
        }
        if( confVal.toUpperCase().equals("NORMAL") )
        {
          Logger.getLogger(LOGNAME).log(Level.WARNING,"normal store");
          return NORMAL;
        }
        if( confVal.toLowerCase().equals("0x00") )
        {
          Logger.getLogger(LOGNAME).log(Level.WARNING,"normal store");
          return NORMAL;
        }
        if( confVal.toUpperCase().equals("DEFLATED") )
        {
          Logger.getLogger(LOGNAME).log(Level.WARNING,"deflated store");
          return DEFLATED;
        }
        if( confVal.toLowerCase().equals("0x02") )
        {
          Logger.getLogger(LOGNAME).log(Level.WARNING,"deflated store");
          return DEFLATED;
        }
        if( confVal.toUpperCase().equals("UNENCRYPTED") )
        {
          Logger.getLogger(LOGNAME).log(Level.WARNING,"unencrypted store");
          return UNENCRYPTED;
        }
        if( confVal.toLowerCase().equals("0x01") )
        {
          Logger.getLogger(LOGNAME).log(Level.WARNING,"unencrypted store");
          return UNENCRYPTED;
        }
        Logger.getLogger(LOGNAME).log(Level.SEVERE,"Do not know how to handle Default DataStorageMode '"+confVal+"'");
      }
      catch( Throwable t )
      {
        Logger.getLogger(LOGNAME).log(Level.SEVERE,"Error looking up default mode",t);
      }
      return NORMAL;
    }

    @Override
    public DataStorageMode lookupByFlag(byte value)
    {
      for( DataStorageMode fjs : values() )
        if( fjs.getFlagValue() == value )
          return fjs;
      return null;
    }

    /**
     * In bytes, the minimum length of the escrow data, null escrow data is the
     * same as not having escrow data.
     * 
     * @return 20 for NORMAL, 0 otherwise
     */
    public int minimumEscrowLength()
    {
      if( this == NORMAL )
        return 20;
      else
        return 0;
    }

    /**
     * Wraps the outputstream using the specified method with the chosen password.
     *
     * @param out the OutputStream to wrap
     * @param passwd the password to use while encrypting the OutputStream
     * @return the wrapped OutputStream, or null for an unknown mode
     * @throws Exception if the wrapping fails in some fashion
     */
    public OutputStream wrap(OutputStream out, String passwd) throws Exception
    {
      if( this == NORMAL )
      {
        Logger.getLogger(LOGNAME).log(Level.WARNING,"wraping normal");
        OutputStream nout = Twofish.createOutputStream(out,passwd);
        nout = new DeflaterOutputStream(nout);
        return nout;
      }
      else if( this == UNENCRYPTED )
      {
        Logger.getLogger(LOGNAME).log(Level.WARNING,"wraping unencrypted");
        OutputStream nout = new DeflaterOutputStream(out);
        return nout;
      }
      else if( this == DEFLATED )
      {
        Logger.getLogger(LOGNAME).log(Level.WARNING,"wraping deflated");
        return out;
      }
      Logger.getLogger(dvns.milan.data.storage.FileManager.class.getName()).log(Level.SEVERE,"Unknown DataStorageMode for wrap "+this);
      return null;
    }

    public InputStream unwrap(InputStream in, String passwd) throws Exception
    {
      if( this == NORMAL )
      {
        InputStream nin = Twofish.createInputStream(in,passwd);
        nin = new InflaterInputStream(nin);
        return nin;
      }
      else if( this == UNENCRYPTED )
      {
        InputStream nin = new InflaterInputStream(in);
        return nin;
      }
      else if( this == DEFLATED )
      {
        return in;
      }
      Logger.getLogger(dvns.milan.data.storage.FileManager.class.getName()).log(Level.SEVERE,"Unknown DataStorageMode for unwrap "+this);
      return null;
    }

    public boolean isValid()
    {
      if( this == NORMAL )
        return true;
      else if( this == UNENCRYPTED )
        return true;
      else if( this == DEFLATED )
        return true;
      else
        return false;
    }

    public boolean requiresEscrow()
    {
      return minimumEscrowLength() > 0;
    }
  }//---------- end DataStorageMode

  private FileJournalStage setFileJournalStage(FileJournalStage flag, RandomAccessFile raf) throws IOException
  {
    return setByteFlagEnum(flag,raf);
  }

  private OnlineStatus setOnlineStatus(OnlineStatus flag, File file) throws IOException
  {
    RandomAccessFile raf = null;
    OnlineStatus report = OnlineStatus.FILE_CORUPTED.getInvalidValue();
    try
    {
      raf = new RandomAccessFile(file,"rwd");
      report = setOnlineStatus(flag,raf);
    }
    finally
    {
      if( raf != null)
        try { raf.close();} catch( IOException ioe) { /* ignore */ }
    }
    return report;
  }

  private OnlineStatus setOnlineStatus(OnlineStatus nu, RandomAccessFile raf) throws IOException
  {
    return setByteFlagEnum(nu,raf);
  }

  private DataStorageMode setDataStorageMode(DataStorageMode flag, RandomAccessFile raf) throws IOException
  {
    return setByteFlagEnum(flag,raf);
  }

  private FileJournalStage getFileJournalStage(File file) throws FileNotFoundException
  {
    RandomAccessFile raf = null;
    FileJournalStage report = FileJournalStage.FILE_CORUPTED.getInvalidValue();
    try
    {
      raf = new RandomAccessFile(file,"r");
      report = getFileJournalStage(raf);
    }
    finally
    {
      if( raf != null)
        try { raf.close();} catch( IOException ioe) { /* ignore */ }
    }
    return report;
  }

  private FileJournalStage getFileJournalStage(RandomAccessFile raf)
  {
    return getByteFlagEnum(FileJournalStage.class,raf);
  }

  private OnlineStatus getOnlineStatus(File file) throws FileNotFoundException
  {
    RandomAccessFile raf = null;
    OnlineStatus report = OnlineStatus.FILE_CORUPTED.getInvalidValue();
    try
    {
      raf = new RandomAccessFile(file,"r");
      report = getOnlineStatus(raf);
    }
    finally
    {
      if( raf != null)
        try { raf.close();} catch( IOException ioe) { /* ignore */ }
    }
    return report;
  }

  private OnlineStatus getOnlineStatus(RandomAccessFile raf)
  {
    return getByteFlagEnum(OnlineStatus.class,raf);
  }

  private DataStorageMode getDataStorageMode(RandomAccessFile raf)
  {
    return getByteFlagEnum(DataStorageMode.class,raf);
  }

  private <T extends ByteFlagEnum> T getByteFlagEnum(Class<T> flagInterface, RandomAccessFile raf)
  {
    T flag = flagInterface.getEnumConstants()[0];
    try
    {
      // Store the position so we can return control to the calling method
      // fairly simply without reforcing it to reset its location or do the
      // operation over again.
      long filepos = raf.getFilePointer();

      raf.seek(flag.getFlagPosition());
      byte jsVal = raf.readByte();
      raf.seek(filepos); // Return the file pointer to the original state
      T jsEnum = (T)flag.lookupByFlag(jsVal);
      if( jsEnum == null )
      {
        getLog().log(Level.SEVERE,"Unknown flag value "+jsVal+" for "+flag.getDescName());
        return (T)flag.getInvalidValue();
      }
      return jsEnum;
    }
    catch( IOException ioe )
    {
      getLog().log(Level.SEVERE,"Error reading "+flag.getDescName()+" flag on File",ioe);
      return (T)flag.getInvalidValue();
    }
  }

  private <T extends ByteFlagEnum> T setByteFlagEnum(T nu, RandomAccessFile raf) throws IOException
  {
    // Store the position so we can return control to the calling method
    // fairly simply without reforcing it to reset its location or do the
    // operation over again.
    long filepos = raf.getFilePointer();

    raf.seek(nu.getFlagPosition());
    raf.writeByte(nu.getFlagValue());
    // we're not forcing the buffer to write here ... that is why we use
    // the "rwd" mode instead
    T redata = (T)getByteFlagEnum(nu.getClass(),raf);
    raf.seek(filepos); // Return the file pointer to the original state
    return redata;
  }

  /**
   * This interface provides the basic support for a byte enum that can be marked
   * on a RandomAccessFile. There is not really any baggage that must be there
   * additionally this interface does not enforce that you use an enum to implement
   * it.
   */
  private static interface ByteFlagEnum<E extends Enum<E>>
  {
    public byte getFlagValue();
    public long getFlagPosition();
    public String getDescName();
    public <E extends ByteFlagEnum> E getInvalidValue();
    public <E extends ByteFlagEnum> E getDefaultValue();
    public <E extends ByteFlagEnum> E lookupByFlag(byte value);
  }//---------- end ByteFlagEnum<E>
}//----- end OFfline V1
