package dvns.milan.data;

import dvns.data.CustomTimeZone;
import dvns.data.VBitSet;
import dvns.milan.io.MilanIO;
import dvns.milan.reports.PrintService;
import dvns.scan.morena.ImageUtils;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.StringUtils;
import dvns.util.Transaction;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public class ServiceSequence implements Serializable {
  public static final String[] PST = { "Primary", "Secondary", "Tertiary" };
  
  /**
  *  Various possible states of a service
  */
  public static enum Status {
    /** Unknown (search term) */
    ANY(0,"*ANY*"), 
    /** Historic */
    DEFUNCT(1,"Defunct"), 
    DELETED(2,"Deleted"),
    REJECTED(3,"Rejected"),
    DRAFT(4,"Draft"),
    /** Not approved, Not final, not billed */
    SIGNED(5,"Signed"), 
    /** Approved, not final, not billed */
    APPROVED(6,"Approved"),
    /** Billed, not final (ready for approval) */
    BILLED(7,"Billed"), 
    /** Approved, Final, not billed (ready to bill) */
    FINAL(8,"Final");

    /** Numeric identifier of status */
    private int _id;
    /** Status description */
    private String _desc;
    /**
    *  Private class constructor
    *
    *  @param id          Numeric identifier of status
    *  @param desc        Status description
    */
    private Status(int id, String desc) {
      _id = id;
      _desc = desc;
    }
    /**
    *  Return the numeric identifier of the status
    *
    *  @return Integer numeric identifier of status
    */
    public int getId() { 
      return _id; 
    }
    /**
    *  Return the description of the status.
    *
    *  @return     String description of status
    */
    public String toString() { 
      return _desc; 
    }
  }

  public static enum Flags {
    VOID(0,"Void"),
    FORCE(1,"Force"),
    NOBILL(2,"NoBill"),
    RCVD(3,"Rcvd"),
    SIGNED(4,"Signed"),
    MustRead(5,"MustRead");

    public static final String[] LABELS = { "V", "F", "N", "R", "S", "M" };

    private int _id;
    private String _desc;

    private Flags(int id, String desc) {
      _id = id;
      _desc = desc;
    }

    public int getId() {
      return _id;
    }

    public String toString() {
      return _desc;
    }
  }

  /** This class represent the set of possible progress in notes */
  public static enum Progress {
    /** Significant regression */
    SIGREGRESSION(0,"Significant Regression"),
    /** Normal regression */
    REGRESSION(1,"Regression"),
    SLIGHTREGRESSION(2,"Slight Regression"),
    /** No change (neither regression nor progress measured) */
    NOCHANGE(3,"No Change"),
    /** Slight progress */
    SLIGHTPROGRESS(4,"Slight Progress"),
    PROGRESS(5,"Progress"),
    SIGPROGRESS(6,"Significant Progress");

    private int _id;
    private String _desc;

    private Progress(int id, String desc) {
      _id = id;
      _desc = desc;
    }

    public int getId() {
      return _id;
    }

    public String toString() {
      return _desc;
    }
  }

  /** Origin location of object */
  private transient WeakReference<Service> _parentService;
  /** Billed duration (in minutes) */
  private int _billDur;
  /** Total duration (in minutes) */
  private int _totalDur;
  /** Size of group service (1 is individual) */
  private int _grpSize;
  /** Focus of group service */
  private String _grpFocus;
  /** Version of the signature algorithm used */
  private int _sigType;
  /** If service is not draft, what password was used to sign */
  private String _sigPass;
  /** If signed, this will hold the actual signature byte array */
  private byte[] _signatureData;

  /** Treating therapist */
  private Therapist _therapist;
  /** Signature User */
  private User _sigUser;
  /** The facility providing the service */
  private Facility _facility;
  /** Service that was provided */
  private Lookup _codeGroup;
  /** Date service was provided */
  private DateTime _start;
  /** Date service was signed */
  private DateTime _sigDate;
  /** Diagnosis code for session */
  private DiagCode _diagCode;
  /** Internal reference codes for session/note retrieval */
  private String _refCodes;
  /** Array of service flags */
  private VBitSet _flags;
  /** Progress in session */
  private Progress _progress;
  /** Current status of the service */
  private Status _status;

  /** TimeZone of start date */
  private CustomTimeZone _startTZ;
  /** TimeZone of signature date */
  private CustomTimeZone _sigDateTZ;
  
  /** Note composed of various fields */
  private ServiceField[] _note;
  /** List of progress note fax images */
  private List<byte[]> _images;

  /** Treatment plan details */
  private int _txPlan, _gafBegin, _gafEnd, _mileage;
  private int[] _probOrds = new int[3], _objOrds = new int[3];
  private Lookup _setting;
  private Lookup _txApp;
  private DateTime _nextAppt;
  private CustomTimeZone _nextApptTZ;
  private boolean _newSeq = false;

  /** True if this object should be sent with the next sync */
  private boolean _needSync = false;

  /**
  *  Public class constructor
  *
  *  @param service            Parent service of this service
  *  @param therapist          Therapist providing the service
  *  @param facility           Facility providing the service
  */
  public ServiceSequence(Service service, Therapist therapist, Facility facility) {
    // The short constructor starts a new draft with zero durations, a null start and null code
    // group, diagnosis and progress. validate() rejects it until those fields are set.
    this(service, 0, 0, null, 0, "S2NUNU", "", null, null, Status.DRAFT, therapist, facility, null, null, null, null, null, true, true, 
         0, 0, 0, 0, 0, 0, 0, null, 0, 0, 0, null, null, null);
  }
  /**
  *  Public class constructor
  *
  *  @param service        Parent service of this sequence
  *  @param status         Current status
  *  @param therapist      Therapist providing the service
  *  @param facility       Facility providing the service
  *  @param billDur        Billed duration (in minutes)
  *  @param totalDur       Total duration (in minutes)
  *  @param diagCode       Diagnosis code for session
  *  @param grpSize        Size of group service (1 is individual)
  *  @param grpFocus       Focus of group service
  *  @param refCodes       Internal reference codes for session/note retrieval
  *  @param start          Date service was provided
  *  @param codeGroup      Service that was provided
  *  @param progress       Progress in session
  *  @param note           Note composed of various fields
  *  @param flags          Array of flags
  */
  public ServiceSequence(Service service, int billDur, int totalDur, DiagCode diagCode, int grpSize, String refCodes, String grpFocus, DateTime start, CustomTimeZone startTZ, ServiceSequence.Status status, Therapist therapist, Facility facility, Lookup codeGroup, Progress progress, List<byte[]> images, ServiceField[] note, VBitSet flags, boolean newSeq, boolean needSync,
                         int txPlan, int probOrd0, int probOrd1, int probOrd2, int objOrd0, int objOrd1, int objOrd2, Lookup txApp, int gafBegin, int gafEnd, int mileage, DateTime nextAppt, CustomTimeZone nextApptTZ, Lookup setting) {
    _parentService  = (service == null) ? null : new WeakReference(service);
    _sigType        = 0;
    _sigPass        = null;
    _therapist    = therapist;
    _start          = start;
    _startTZ        = startTZ;
    _billDur        = billDur;
    _totalDur       = totalDur;
    _codeGroup      = codeGroup;
    _progress       = progress;
    _refCodes       = refCodes;
    _note           = note;
    _facility  = facility;
    _status         = status;
    _diagCode       = diagCode;
    _grpSize        = grpSize;
    _grpFocus       = grpFocus;
    _flags          = flags;
    _newSeq         = newSeq;
    _needSync       = needSync;
    _txPlan         = txPlan;
    _probOrds[0]    = probOrd0;
    _probOrds[1]    = probOrd1;
    _probOrds[2]    = probOrd2;
    _objOrds[0]     = objOrd0;
    _objOrds[1]     = objOrd1;
    _objOrds[2]     = objOrd2;
    _txApp          = txApp;
    _gafBegin       = gafBegin;
    _gafEnd         = gafEnd;
    _mileage        = mileage;
    _nextAppt       = nextAppt;
    _nextApptTZ     = nextApptTZ;
    _setting        = setting;

    if (_flags == null) {
      clearFlags(true);
    }

    _images = (images == null) ? Collections.emptyList() : Collections.unmodifiableList(images);
  }
  
  /**
  *  Public class constructor
  *
  *  @param service           Parent service of this sequence
  *  @param version           Milan format version
  *  @param dis               Input stream to read from
  *  @param session           Session used to get objects (methods, facilities, etc.)
  *  @exception Exception     Indicates the stream could not be read properly
  */
  public ServiceSequence(Service service, int version, DataInputStream dis, Session session) throws Exception {
    clearFlags(true);
    _parentService  = (service == null) ? null : new WeakReference(service);
    _sigPass        = null;
    _therapist    = session.getTherapist(dis.readInt());
    _billDur        = dis.readInt();
    _totalDur       = dis.readInt();
    _codeGroup      = session.getCodeGroup(dis.readInt());
    // Progress ids are shifted by one on the wire: send writes getId()+1, so a stored 1 maps back
    // to SIGREGRESSION (id 0). A stored 0 or a value above 7 throws
    // ArrayIndexOutOfBoundsException.
    _progress       = Progress.values()[dis.readInt() - 1];
    _facility  = session.getFacility(dis.readInt());
    // Status is read by ordinal, so the declaration order of Status must keep matching the numeric
    // ids written by send through getId().
    _status         = Status.values()[dis.readInt()];
    _diagCode       = session.getDiagCode(dis.readInt());
    _grpSize        = dis.readInt();
    
    String br = dis.readUTF();
    _startTZ = session.getTimeZoneById(dis.readInt());

    // The start time is parsed in the zone of its stored time zone id, so the zone id has to be
    // read before the date string can be converted.
    _start = DateUtils.UTF2DateTime(br, _startTZ.getZone());

    _refCodes       = dis.readUTF();
    _grpFocus       = dis.readUTF();
    _flags          = new VBitSet(dis, ServiceSequence.Flags.LABELS.length);
    
    _sigUser        = session.getUser(dis.readInt());

    br = dis.readUTF();
    _sigType        = dis.readInt();
    _sigDateTZ = session.getTimeZoneById(dis.readInt());
    _sigDate = DateUtils.UTF2DateTime(br, _sigDateTZ.getZone());

    // Final fix for older UTF bug...
    if (_grpFocus.length() == 1){
        char[] ca = new char[1];
        _grpFocus.getChars(0,1,ca,0);
        if (Character.codePointAt(ca,0) == 65279)
          _grpFocus = "";
    }

    _images = new ArrayList();
    // The page count is a signed byte, so more than 127 pages would read back as a negative count
    // and load no pages. validate() caps the list at 127 for this reason.
    byte numImages = dis.readByte();
    
    for (int i=0; i<numImages; i++) {
      // Only the low 24 bits of the length are used, so a page can hold at most 0xFFFFFF bytes.
      // validate() enforces the same limit before saving.
      byte[] image = new byte[dis.readInt() & 0x00FFFFFF];
      dis.readFully(image);
      _images.add(image);
    }

    _images = Collections.unmodifiableList(_images);

    // Read the service note
    List l = new ArrayList();
    int index;
    // The note is a sparse list of (index, field) pairs ending with the sentinel 9999. Gaps
    // between indices stay null, so the resulting array can contain null entries. For example,
    // indices 0 and 3 give an array of length 4 with nulls at 1 and 2.
    while ((index = dis.readInt()) != 9999) {
      if (index < 0 || index > 9999) {
        throw new IOException("Invalid service note field index: " + index);
      }
      while (l.size() < index+1) l.add(null);
      // Loading a field needs the facility, code group and start date, so those must already be
      // read from the stream before the note.
      l.set(index,ServiceField.load(dis, index, session, _facility,_codeGroup,_start.toLocalDate()));
    }
    _note = (ServiceField[]) l.toArray(new ServiceField[0]);

    // Read optional authorization info
    _txPlan = dis.readInt();

    for (int i=0; i<_probOrds.length; i++) {
      _probOrds[i] = dis.readInt();
    }

    for (int i=0; i<_objOrds.length; i++) {
      _objOrds[i] = dis.readInt();
    }

    _txApp = session.getTxMethod(dis.readInt());
    _setting = IdUtils.find(session.getFacilityTypes(),
                                                  dis.readInt());
    _gafBegin = dis.readInt();
    _gafEnd = dis.readInt();
    _mileage = dis.readInt();
    
    br = dis.readUTF();
    _nextApptTZ = session.getTimeZoneById(dis.readInt());
    _nextAppt = DateUtils.UTF2DateTime(br, _nextApptTZ.getZone());
  }
  /**
  *  Creates a copy of the specified sequence
  *
  *  @param  source     Sequence to clone
  */
  private ServiceSequence(final ServiceSequence source) {
    clearFlags(true);
    Service parentService = source.getParentService();
    _parentService  = parentService == null ? null : new WeakReference(parentService);
    _sigPass        = null;
    _sigType        = 0;
    _therapist    = source._therapist;

    // A copy is a new draft dated now. It has no signature data, and the signed user and signed
    // date are left unset. It is marked for sync so the copy gets sent.
    _start = new DateTime();
    _startTZ        = source._startTZ;
    _billDur        = source._billDur;
    _totalDur       = source._totalDur;
    _codeGroup      = source._codeGroup;
    _progress       = source._progress;
    _refCodes       = source._refCodes;

    _images = new ArrayList();
    _images.addAll(source._images);

    _note = new ServiceField[source._note.length];
    for (int j=0; j<_note.length; j++) {
      // Note fields are cloned so that edits to the copy do not change the source. Null entries
      // left by gaps in the source stay null.
      _note[j] = (source._note[j] == null) ? null : source._note[j].clone();
    }

    _facility   = source._facility;
    _status         = Status.DRAFT;
    _diagCode       = source._diagCode;
    _grpSize        = source._grpSize;
    _grpFocus       = source._grpFocus;
    _txPlan         = source._txPlan;

    System.arraycopy(source._probOrds, 0, _probOrds, 0, source._probOrds.length);
    System.arraycopy(source._objOrds, 0, _objOrds, 0, source._objOrds.length);

    _txApp          = source._txApp;
    _gafBegin       = source._gafBegin;
    _gafEnd         = source._gafEnd;
    _mileage        = source._mileage;
    _nextAppt       = source._nextAppt;
    _nextApptTZ     = source._nextApptTZ;
    _setting        = source._setting;

    _needSync = true;
  }
  /**
  *  Set the owning service
  *
  *  @param service  New parent service
  */
  public void setParentService(Service service) {
    _parentService = (service == null) ? null : new WeakReference(service);
  }
  /**
  *  Return the owning service
  *
  *  @return Parent service
  */
  public Service getParentService() {
    return ( _parentService == null ) ? null : _parentService.get();
  }
  /**
  *  Indicate that this is a signed progress note.
  *
  *  @param approved   Is this for an approved sequence?
  */
  public void setSigned(boolean approved) {
    // This only runs on the first signing. Calling it again leaves the status and sync flag
    // unchanged even if the approved argument differs.
    if (!_flags.get(Flags.SIGNED.getId())) {
      _flags.set(Flags.SIGNED.getId(), true);
      _status = (approved)
                ? Status.APPROVED : Status.SIGNED;
      _needSync = true;
    }
  }
  /**
  *  Indicate that this note has been read
  *
  *  @param io               MilanIO to transmit notice
  *  @param noteId           Note ID which has been read
  *  @param noteSequence     Note sequence which has been read
  */
  public void noteRead(MilanIO io, int noteId, int noteSequence) {
    // The read notice is sent to the server once, when MustRead is cleared. Failures are printed
    // and ignored, and the flag stays cleared either way.
    if (_flags.get(Flags.MustRead.getId())) {
      _flags.set(Flags.MustRead.getId(), false);
      if (noteId > 0) {
        try {
          HTTPComm comm = io.getComm();
          DataOutput d = comm.getOutput("Milan_Service_NoteRead", 1);

          d.writeInt(noteId);
          d.writeInt(noteSequence);

          Transaction.processReturnHeader(comm.getInput(), 1);
        } catch (Exception e) {
              e.printStackTrace();
        }
      }
    }
  }
  /**
  *  Update the status of the object and indicate it should be sent with the next sync
  *
  *  @param status     New status
  */
  public void setStatus(Status status) {
    setStatus(status, true);
  }
  /**
  *  Update the status of the object and indicate whether it should be sent with the next sync
  *
  *  @param status     New status
  *  @param save       True if object should be persisted, false if not
  */
  public void setStatus(Status status, boolean save) {
    _status = status;
    // Passing save=false never clears a pending sync, because it is ORed with the existing dirty
    // state.
    _needSync = _needSync || save;
  }
  /**
  *  Create a duplicate copy of the progress note
  *
  *  @return ServiceSequence clone copy
  */
  public ServiceSequence copy() {
    return new ServiceSequence(this);
  }

  public int getTxPlan() { return _txPlan; }
  public int[] getProbOrds() { return _probOrds; }
  public int[] getObjOrds() { return _objOrds; }
  public Lookup getTxApp() { return _txApp; }
  public int getGAFBegin() { return _gafBegin; }
  public int getGAFEnd() { return _gafEnd; }
  public int getMileage() { return _mileage; }
  public DateTime getNextAppt() { return _nextAppt; }
  public CustomTimeZone getNextApptTZ() { return _nextApptTZ; }
  public Lookup getSetting() { return _setting; }
  public boolean getFlag(int id) { return _flags.get(id); }

  //
  // -------------------------------------------------------------------------
  //
  //  Reporting Methods
  //
  // -------------------------------------------------------------------------
  //
  /**
  *  Get the therapist who treated
  *
  *  @return Treating therapist
  */
  public Therapist getTherapist() {
    return _therapist;
  }
  /**
  *  Get the user who signed the note.
  *
  *  @return     User who signed the note
  */
  public User getSigUser() {
    return _sigUser;
  }
  /**
  *  Get the date on which the note was signed.
  *
  *  @return     Date of signature.
  */
  public DateTime getSigDate() {
    return _sigDate;
  }
  /**
  *  Get the timezone on which the note was signed.
  *
  *  @return CustomTimeZone _sigDateTZ
  */
  public CustomTimeZone getSigDateTZ() {
    return _sigDateTZ;
  }
  /**
  *  Get the date of the session
  *
  *  @return     Date of visit
  */
  public DateTime getStartDate() {
    return _start;
  }
  /**
   * Get the timezone on which the note was started/visit occurred.
   * 
   * @return CustomTimeZone _startTZ 
   */
  public CustomTimeZone getStartDateTZ() {
    return _startTZ;
  }
  /**
  *  Get the billed duration
  *
  *  @return     Billed duration (in minutes)
  */
  public int getBillDuration() {
    return _billDur;
  }
  /**
  *  Get the total duration
  *
  *  @return     Total duration (in minutes)
  */
  public int getTotalDuration() {
    return _totalDur;
  }
  /**
  *  Get the service code
  *
  *  @return Treating service
  */
  public Lookup getCodeGroup() {
    return _codeGroup;
  }
  /**
  *  Read the progress properties of the note
  *
  *  @return Observed session progress
  */
  public Progress getProgress() {
    return _progress;
  }
  /**
  *  Return the reference codes for this object
  *
  *  @return Reference codes
  */
  public String getRefCodes() {
    return _refCodes;
  }
  /**
  *  Retrieve the facility providing the service
  *
  *  @return     Facility
  */
  public Facility getFacility() {
    return _facility;
  }
  /**
  *  Get the diagnosis required for the note
  *
  *  @return Diagnosis code
  */
  public DiagCode getDiagCode() {
    return _diagCode;
  }
  /**
  *  Get the status of the note
  *
  *  @return Status of the note
  */
  public Status getStatus() {
    return _status;
  }
  /**
  *  Get the flags of the note
  *
  *  @return Bit flags
  */
  public VBitSet getFlags() {
    return _flags;
  }
  /**
  *  Get the fields in a note.  These should be queried for summaries of the data. 
  *
  *  @return ServiceField array
  */
  public ServiceField[] getNoteFields() {
    return _note;
  }
  /**
  *  Get the number of clients involved in the session
  *
  *  @return Number of clients involved in session
  */
  public int getGroupSize() {
    return _grpSize;
  }
  /**
  *  Get the focus of the group
  *
  *  @return Group focus
  */
  public String getGroupFocus() {
    return _grpFocus;
  }
  /**
  *  Returns the number of pages scanned for this progress note.
  *
  *  @return    Scanned image pages
  */
  public byte getNumberImages() {
    return (byte) _images.size();
  }
  /**
  *  Get a copy of the list of scanned images
  *  @return     List of images, one byte array per page
  */
  public List<byte[]> getAllImages() {
      List<byte[]> ret = new ArrayList();
      ret.addAll(_images);
      return ret;
  }

  /**
  *  Convert a page of image data into a BufferedImage
  *
  *  @param  page       Page of sequence to return
  *  @return          Image of page
  */
  public BufferedImage getImage(byte page) {
    if (page >= _images.size()) {
      throw new IllegalArgumentException("Page Image " + page +
                                         " is greater than " + getNumberImages() +
                                         ", the number of image pages available!");
    }

    return ImageUtils.obtainBufferedImage(_images.get(page),0);
  }
  /**
  *  Retrieve flags as abbreviated string
  *
  *  @return     Note flags as short string
  */
  public String getRptFlags() {
    String s = "";

    for (int i=0; i<Flags.LABELS.length; i++) {
      if (getFlag(i)) {
        s += Flags.LABELS[i];
      }
    }

    return s;
  }
  /**
  *  Return a string representation of this object
  */
  public String toString() {
    return _codeGroup + ", " + _start;
  }
  /**
  *  Attempt to sign the clinical service note.  Once it has been signed,
  *  the clinical service note cannot be modified, only deleted.
  *
  *  @param signingUser   User who is attempting to sign the session
  *  @param password      Password supplied for signature
  *  @param zone			      TimeZone of user's facility. 
  *  @param approved    Has the progress note been approved for signature?
  */
  public void sign(User signingUser, String password, boolean approved, int extra1, int extra2, CustomTimeZone zone) throws Exception {
    // New signatures always use algorithm version 4. Versions below 3 are only handled by
    // calculateOldSignature.
    sign(signingUser, password, approved, 4, extra1, extra2, zone);
  }
  /**
  *  Attempt to sign the clinical service note.  Once it has been signed,
  *  the clinical service note cannot be modified, only deleted.
  *
  *  @param signingUser    User who is attempting to sign the session
  *  @param password       Password supplied for signature
  *  @param version        Version number of signature algorithm
  */
  private void sign(User signingUser, String password, boolean approved, int version,  int extra1, int extra2, CustomTimeZone zone) throws Exception {
    // _sigPass is only set while a signature is waiting to be sent. send() nulls it afterwards, so
    // this check guards against re-signing before the next sync, and the status check below covers
    // notes that are already synced.
    if ( _sigPass != null ) {
      throw new Exception("Progress note is already signed");
    }

    if ( _status != Status.DRAFT )
      throw new RuntimeException("Only Draft progress notes can be signed");
    
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);
    getParentService();
    
    // The signature bytes are produced from the current field values. Any field edited after
    // signing will no longer match _signatureData.
    calculateSignature(dos, version);
    
    _sigUser  = signingUser;
    _sigDate  = new DateTime();
    _sigDateTZ = zone;
    _sigPass  = password;
    _sigType  = version;

    // Close
    dos.close();
    bos.close();
    
    // Store data
    _signatureData = bos.toByteArray();
    setSigned(approved);
  }
  private final void calculateSignature(DataOutput dos, int version) throws Exception {
    if ( version < 3 )
      calculateOldSignature(dos, version);
    else
      calculateNewSignature(dos, version);
  }

  private final void calculateOldSignature(DataOutput dos, int version) throws Exception {
      // Encode object
      dos.writeInt(_billDur);
      dos.writeInt(_totalDur);
      dos.writeInt(_diagCode.getId());
      dos.writeInt(_grpSize);
      dos.writeUTF(_refCodes);
      dos.writeUTF(_grpFocus);
      dos.writeInt(_facility.getId());
      dos.writeInt(_therapist.getId());
      dos.writeInt(_codeGroup.getId());
      // The millisecond value is cast to int before dividing by 1000, so times far from the epoch
      // get truncated. This encoding must stay exactly as it is for old signatures to keep
      // reproducing.
      dos.writeInt((int) _start.withZone(DateTimeZone.UTC).toInstant().getMillis() / 1000);
      dos.writeInt(_progress.getId());

      dos.writeInt(_note.length);
      for (ServiceField f : _note) {
        // Version 1 and 2 signatures write field bytes without length prefixes. Version 4 prefixes
        // each field and image with its length so that boundaries are unambiguous.
        dos.write(f.getBytes());
      }

      if (version >= 2) {
        // number of images, followed by the image data
        dos.writeInt(_images.size());
        for (byte[] p : _images) {
            dos.write(p);
        }
      }
      
      signExtra(dos, version);
  }
  
  private final void calculateNewSignature(DataOutput dos, int version) throws Exception {
      // Only version 4 uses this layout. Version 3 reaches this point and throws.
      if ( version != 4 )
          throw new Exception("Do not know how to handle SignatureVersionType of " + version);

      dos.writeInt(version);
      dos.writeInt(_billDur);
      dos.writeInt(_totalDur);
      dos.writeInt(_diagCode.getId());
      dos.writeUTF(_diagCode.getCode());
      dos.writeUTF(_diagCode.getLabel());
      dos.writeInt(_grpSize);
      dos.writeUTF(_refCodes);
      byte[] grpFocus = StringUtils.encodeString(_grpFocus);
      dos.writeInt(grpFocus.length);
      dos.write(grpFocus);
      dos.writeInt(_facility.getId());
      dos.writeInt(_therapist.getId());
      dos.writeInt(_codeGroup.getId());
      dos.writeUTF(_codeGroup.getLabel());
      dos.writeUTF(DateUtils.formatSQLDateTime(_start.withZone(DateTimeZone.UTC)));
      dos.writeInt(_progress.getId());
      dos.writeInt(_note.length);
      for (ServiceField f : _note) {
          dos.writeInt(f.getBytes().length);
          dos.write(f.getBytes());
      }
      // number of images, followed by the length-prefixed image data
      dos.writeInt(_images.size());
      for (byte[] p : _images) {
          dos.writeInt(p.length);
          dos.write(p);
      }
      
      signExtra(dos, version);
  }
  //
  // -------------------------------------------------------------------------
  //
  //  Milan Synchronization Methods
  //
  // -------------------------------------------------------------------------
  //
  /**
  *  Write the sequence to the specified stream using Milan format standards.
  *
  *  @param serviceId   Parent service unique ID
  *  @param sequenceId  Sequence ID or 0 for insert
  *  @param version     Format version
  *  @param io          Local device
  *  @param session     Current session, or null to skip pre-processing
  *  @exception Exception    Indicates the stream could not be written properly
  */
  public List<Object> send(int serviceId, int sequenceId, int version, MilanIO io, Session session) throws Exception {
    // A sequence that already exists and has no changes is not resent, and the caller receives
    // null instead of a result list.
    if (sequenceId > 0 && !_needSync) return null;
    // A negative sequence id is sent as 0, which means insert.
    sequenceId = (sequenceId < 0) ? 0 : sequenceId;
    // pre-process: allocate authorization units if configured
    if (session != null)
      preSend(serviceId, sequenceId, version, io, session);
    
    HTTPComm comm = io.getComm();

    Transaction.log("CMH_AddService", 1, "Send");
    DataOutputStream d = comm.getOutput("CMH_AddService", 1);

    d.writeInt(sequenceId);
    d.writeInt(version);
    d.writeInt(serviceId);
    d.writeBoolean(_newSeq);
    
    // A missing time zone falls back to the facility's zone, so the server always gets a zone id.
    d.writeInt((_startTZ == null) ? _facility.getTimeZone().getId() : _startTZ.getId());
    d.writeInt((_nextApptTZ == null) ? _facility.getTimeZone().getId() : _nextApptTZ.getId());
    
    d.writeInt(_therapist.getId());
    d.writeInt(_billDur);
    d.writeInt(_totalDur);
    d.writeInt(_codeGroup.getId());
    // The plus one here matches the minus one in the stream constructor.
    d.writeInt(_progress.getId()+1);
    d.writeInt(_facility.getId());

    d.writeInt(_status.getId());
    d.writeInt((_diagCode == null) ? 0 : _diagCode.getId());
    d.writeInt(_grpSize);

    d.writeUTF(_grpFocus);
    d.writeUTF(_refCodes);
    d.writeUTF(DateUtils.formatSQLDateTime(_start));

    _flags.send(d);
    
    if (_images == null) {
        d.writeByte(0);
    } else {
        // The cast to byte assumes there are at most 127 pages, which validate() checks.
        d.writeByte((byte) _images.size());
        for (byte[] image : _images) {
            d.writeInt(image.length);
            d.write(image);
        }
    }

    if (_note == null) {
        d.writeByte(0);
    } else{
        // writeByte keeps only the low 8 bits, so more than 255 note fields would write a count
        // that does not match.
        d.writeByte(_note.length);

        for (int j=0; j<_note.length; j++) {
          // A gap left by a sparse note goes out as an empty text field, so the fields after it
          // keep their indices.
          ((_note[j] == null) ? new ServiceField.Text() : _note[j]).send(d);
        }
    }

    if (_sigPass == null) {
      d.writeUTF("");
    } else {
      d.writeUTF(_sigPass);
      d.writeInt(_signatureData.length);
      d.write(_signatureData);
      d.writeInt(_sigType);
      // The password is cleared once the server reply is read, so the signature goes out only once.
      // A later sign() can then pass the _sigPass check, but the status check still blocks it.
    }

    sendExtra(session,d);

    Transaction.ReturnHeader recieve = Transaction.processReturnHeader(comm.getInput(), 1);
    _sigPass = null;

    // Status code 8 from the server marks the note rejected. Status code 9 returns it to draft and
    // clears the SIGNED flag so it can be signed again.
    if (recieve.statusCode == Transaction.StatusCode.INVALIDSERVICE) {
      _status = Status.REJECTED;
    } else if (recieve.statusCode == Transaction.StatusCode.FAILEDSIGNATURE) {
      _status = Status.DRAFT;
      _flags.set(Flags.SIGNED.getId(), false);
    }

    List result = new ArrayList();
    result.add(new Integer(recieve.detailCode));

    if (recieve.statusCode == Transaction.StatusCode.INVALIDSERVICE) {
      // Only status codes 8 and 9 read messages[0]. Any other code returns a list holding just the
      // detail code.
      result.add("REJECTED " + recieve.detailCode + ": " + recieve.messages[0]);
    } else if (recieve.statusCode == Transaction.StatusCode.FAILEDSIGNATURE) {
      result.add("NOT SIGNED " + recieve.detailCode + ": " + recieve.messages[0]);
    }

    // The sequence is marked clean even when the server rejected it or refused the signature.
    _needSync = false;

    return result;
  }
  //
  // -------------------------------------------------------------------------
  //
  //  Validation Methods
  //
  // -------------------------------------------------------------------------
  //
  /**
  *  Validate the object to ensure it meets the standards for this
  *  object.
  *
  *  @return Error message to display, or null if valid
  */
  public String validate() {
    if (_facility == null) return "Invalid value for facility";
    if (_therapist == null) return "Invalid value for therapist";
    if (_codeGroup == null) return "Invalid value for service";
    if (_progress == null) return "Invalid value for progress";
    if (_diagCode == null) return "Invalid value for diagnosis";
    // The limit of 28800 minutes equals 20 days.
    if (_totalDur > 28800) return "The total duration is too long";
    if (_totalDur < _billDur) return "The total minutes cannot be less than the bill minutes";

    if (_grpSize < 1 || _grpSize > 99) {
      return "Group Size must be between 1 and 99";
    } else if (_grpSize > 1 && _grpFocus.length() <= 1) {
      return "Group Focus may not be blank when Group Size > 1";
    } else if (_grpSize < 2 && _grpFocus.length() >= 1) {
      return "Group Focus must be blank when Group Size < 2";
    } else if (_grpFocus.length() > 80) {
      return "Group Focus is too long.";
    }

    if (_start.compareTo(new DateTime()) > 0){
      return "Start must be in the past.";
    }
    // The start time zone must equal the facility's zone, so a null _startTZ fails this check.
    if (!_facility.getTimeZone().equals(_startTZ)){
      return "Start time's time zone doesn't match facility's time zone.";
    }
    if (_nextApptTZ != null && !_facility.getTimeZone().equals(_nextApptTZ)){
      return "Next appointment time zone doesn't match facility's time zone.";
    }
    
    if (_images.size() > 127) return "Too many scanned fax images attached to note!";
    
    for (int i=0; i<_images.size(); i++) {
    	if (_images.get(i).length > 0x00FFFFFF) return "Scanned Fax Image for page " + (i+1) + " is too large to save.";
    }

    return null;
  }
  /**
  *  Validate the object against the requirements of the given code.
  *
  *  @return Error message to display, or null if valid
  */
  public String validateExtra(Session session, Patient patient, Code code) {
    // Checks do not stop at the first failure. Each later failing check overwrites error, so only
    // the last failure is reported.
    String error = null;

    if (code.getFlag(Code.Flags.GROUP)) {
      if (_grpSize == 1) error = "Group size must be > 1 for a group service";
      if (_grpFocus.length() == 0) error = "Group focus must not be blank for a group service";
    }

    if (!code.ageValid(_start.toLocalDate(), patient.getDoB())){
      error = "Invalid age for service";
    }

    // make sure that the user may select the therapist
    boolean authed = false;

    for (Therapist t : session.getUserTherapists(_start.toLocalDate())) {
      if (_therapist.getId() == t.getId()) {
        authed = true;
      }
    }

    if (!authed) {
      error = "You have insufficient permissions to select that therapist";
    }

    if (code.getFlag(Code.Flags.REQ_GAF)) {
      if (_gafBegin < 1 || _gafBegin > 99) error = "Beginning LOF must be between 1 and 99";
      if (_gafEnd < 0 || _gafEnd > 99) error = "Ending LOF must be between 0 and 99 or UK";
    }

    if (code.getFlag(Code.Flags.REQ_METHOD)) {
      // A method with id 1 counts as not chosen.
      if (_txApp == null || _txApp.getId() == 1) error = "A therapeutic method is required";
    }

    if (code.getFlag(Code.Flags.REQ_AUTH)) {
      if (_txPlan == 0) error = "A treatment plan is required for services requiring authorization";
    }

    if (code.getFlag(Code.Flags.REQ_GOAL)) {
      if (_objOrds == null || _objOrds.length == 0 || _objOrds[0] == 0) error = "A primary objective is required";
      if (_probOrds == null || _probOrds.length == 0 || _probOrds[0] == 0) error = "A primary goal is required";
    }

    return error;
  }
  /**
  *  Determine whether the object has been modified and should be sent
  *  with the next sync
  *
  *  @return True if object is dirty, false if not
  */
  public boolean isDirty() {
    return _needSync;
  }
  /**
  *  Reset the dirty status of the object
  *
  *  @param save        Objected needs to be persisted?
  */
  public void setDirty(boolean save) {
    _needSync = save;
  }
  /**
  *  Reset the flags
  *
  *  @param clearSigned True to clear the SIGNED flag too, false to keep it
  */
  public void clearFlags(boolean clearSigned) {
    boolean cs = false;
    if (_flags != null) cs = _flags.get(Flags.SIGNED.getId());
    // Replacing the bitset discards every flag. With clearSigned false, only SIGNED is carried
    // over.
    _flags = new VBitSet(0,ServiceSequence.Flags.LABELS.length);
    if (!clearSigned && cs) _flags.set(Flags.SIGNED.getId(), true);
  }

  private void signExtra(DataOutput d, int version) throws Exception {
    if (version < 3) {
      for (int i=0; i<_probOrds.length; i++) {
        d.writeInt(_probOrds[i]);
        d.writeInt(_objOrds[i]);
      }

      d.writeInt(_gafBegin);
      d.writeInt(_gafEnd);
      d.writeInt(_mileage);
      int dnah = 0;
      
      if ( _nextAppt != null ){
        dnah = (int) _nextAppt.withZone(DateTimeZone.UTC).toInstant().getMillis() / 1000;
      }
      
      d.writeInt(dnah);
      d.writeInt(_txApp == null ? 0 : _txApp.getId());
      // 99 stands for "no setting" in both signature and sync data. It has to stay the same for
      // stored signatures to verify.
      d.writeInt(_setting == null ? 99 : _setting.getId());
    } else {
      d.writeUTF("signExtra_V");
      d.writeInt(version);

      if (version != 4) {
        throw new Exception("Do not know how to signExtra of version: " + version);
      }

      d.writeInt(_probOrds.length);

      for (int i=0; i<_probOrds.length; i++) {
        d.writeInt(i);
        d.writeInt(_probOrds[i]);
        d.writeInt(_objOrds[i]);
      }

      d.writeInt(_gafBegin);
      d.writeInt(_gafEnd);
      d.writeInt(_mileage);
      d.writeInt(_setting == null ? 99 : _setting.getId());
      d.writeUTF(_setting == null ? "" : _setting.getLabel());
      d.writeInt(_txPlan);

      d.writeInt(_txApp == null ? 0 : _txApp.getId());
      d.writeUTF(_txApp == null ? "" : _txApp.getLabel());

      Service service = getParentService();
      Chart chart = null;

      if ( service != null && service.getChart() != null )
        chart = service.getChart();
      
      // Version 4 signatures include details from the treatment plan, so signing fails when the
      // parent service has been collected or has no chart.
      if ( chart == null )
          throw new NullPointerException("Did not find reference chart while signing to capture problem/objective ordinal details!");

      TxPlan txPlan = chart.getTxPlan(_txPlan);

      if (txPlan == null ) {
        // -1, -2 and -3 in the signature mark a missing plan, an out-of-range problem ordinal and
        // an out-of-range objective ordinal respectively.
        d.writeInt(-1);
      } else {
        d.writeInt(txPlan.getId());
        d.writeInt(_probOrds.length);

        for (int i=0; i<_probOrds.length; i++) {
          // dump ordinals and associated items
          int probOrd = this._probOrds[i];
          int objOrd = this._objOrds[i];

          d.writeInt(i);

          List problems = txPlan.getProblems();

          Problem problem = null;

          if ( probOrd >= 0 && probOrd < problems.size() ) {
            problem = (Problem) problems.get(probOrd);
          }

          if (problem != null) {
            d.writeInt(probOrd);
            d.writeUTF(problem.getGoal());
            d.writeUTF(problem.getName());

            Lookup area = problem.getArea();
            d.writeInt( area == null ? 0 : area.getId());
            d.writeUTF( area == null ? "" : area.getLabel());

            Problem.Impairment impairment = problem.getImpairment();
            // Impairment ids are written shifted by one so that 0 can mean none.
            d.writeInt( impairment == null ? 0 : impairment.getId()+1);
            d.writeUTF( impairment == null ?  "" : impairment.toString());

            d.writeByte((problem.isRetroactive()) ? 0x01 : 0x00);

            List objectives = problem.getObjectives();

            Objective objective = null;

            if ( objOrd >= 0 && objOrd < objectives.size() ) {
              objective = (Objective) objectives.get(objOrd);
            }

            if (objective != null) {
              d.writeInt(objOrd);

              // Lookup Method?
              d.writeInt(objective.getTxMethod() == null ? 0 : objective.getTxMethod().getId());
              d.writeUTF(objective.getTxMethod() == null ? "" : objective.getTxMethod().getLabel());

              TxService txService = objective.getTxService();

              if ( txService != null ) {
                d.writeInt(txService.getId());
                d.writeUTF(txService.toString());
              } else {
                d.writeInt(0);
                d.writeUTF("");
              }

              LocalDate initiated = objective.getInitiated();
              d.writeUTF(initiated == null ?  "" : DateUtils.formatSQLDate(initiated));

              LocalDate target = objective.getTarget();
              d.writeUTF(target == null ?  "" : DateUtils.formatSQLDate(target));

              // write intervention
              d.writeUTF(objective.getIntervention() == null ? "" : objective.getIntervention());

              // write objective name
              d.writeUTF(objective.getName() == null ? "" : objective.getName());

              // objective Progress
              d.writeUTF(objective.getProgress() == null ? "" : objective.getProgress());

              // write int comments
              d.writeUTF(objective.getIntComments() == null ? "" : objective.getIntComments());

              // retroactive objective
              d.writeByte((objective.isRetroactive()) ? 0x01 : 0x00);
            } else {
              d.writeInt(-3);
            }
          } else {
            d.writeInt(-2);
          }
        }
      }
    }
  }
  
  private void preSend(int serviceId, int sequenceId, int version, MilanIO io, Session session) throws Exception {
    /* unit auto allocation */ 
    if (session.getUser().getClient().getPAConfig().get(Client.PAAUTOAUTHALLOC)) {
      autoAllocateUnits(serviceId, sequenceId, version, io, session);
    }
  }

  private void autoAllocateUnits(int serviceId, int sequenceId, int version, MilanIO io, Session session) throws Exception {
    Chart chart = session.getChart(io, serviceId);
    PriorAuth auth = findPA(session, chart.getPAs(), 
        this.getStartDate().toDate(), this.getCodeGroup(), sequenceId, version,
        serviceId, chart, io);

    // Nothing is allocated when no prior authorization covers the start date and code group.
    if (null == auth) return;

    Map<Integer,AuthBundle> abMap = new HashMap();

    for (Authorization authorization : auth.getAuths()){
      AuthBundle ab = authorization.getAuthBundle();

      // Only bundles billed as OKMEDICAID with a MONEY or NONE total type take part. The map keyed
      // by id removes duplicate bundles shared by several authorizations.
      if (null != ab 
          && ab.getPayor().getBillType() == Payor.BillType.OKMEDICAID
          && (ab.getTotalType() == AuthBundle.TotalType.MONEY || ab.getTotalType() == AuthBundle.TotalType.NONE)
          ) {
        abMap.put(ab.getId(), ab);
      }
    }

    if (abMap.values().size() < 1) return;

    for (AuthBundle ab: abMap.values()) {
       // Slack is trimmed before allocating, so every bundle starts from grants reduced to hard
       // plus soft usage.
       maximizeUnitSlack(auth, ab);
       allocateNeededSpace(serviceId, sequenceId, version, io, session, chart, auth, ab);
    }

    Map<AuthUsage,Integer> grants = auth.getNewAuthUsageGrants();

    if (null == grants) grants = new HashMap();

    // Grants built up across all bundles are sent to the server in a single call.
    if (grants.size() > 0)
      AuthUsage.updateGrants(io.getComm(), grants);
  }

  private void maximizeUnitSlack(PriorAuth auth, AuthBundle ab) {
    Map<AuthUsage, Integer> grants = new HashMap();

    if (null != auth.getNewAuthUsageGrants())
      grants.putAll(auth.getNewAuthUsageGrants());

    for (Authorization authorization : auth.getAuths())
      if ((null != authorization.getAuthBundle())
          && (authorization.getAuthBundle().getId() == ab.getId())
          && (null != authorization.getAuthUsages()))
        for (AuthUsage usage : authorization.getAuthUsages())
          if (DateUtils.betweenClosed(getStartDate().toLocalDate(), usage.getEffective(), usage.getExpires())
              && (usage.getGranted() > usage.getHard() + usage.getSoft()))
            grants.put(usage, usage.getHard() + usage.getSoft());

    auth.setNewAuthUsageGrants(grants);
  }

  private void allocateNeededSpace(int serviceId, int sequenceId, int version, 
      MilanIO io, Session session, 
      Chart chart, PriorAuth auth, AuthBundle ab) {

    Lookup codeGroup = this.getCodeGroup();

    if (null == codeGroup) return;

    Facility facility = this.getFacility();

    if (null == facility) return;

    LocalDate laDate = this.getStartDate().toLocalDate();

    if (null == laDate) return;

    Patient patient = chart.getPatient();

    if (null == patient) return;

    List<ACL> aclList = session.getCodeCodeGroup();

    Set<Code> codeSet = new HashSet();

    for (ACL acl : aclList) {
      int a = acl.getItemA();
      int b = acl.getItemB();

      if ((DateUtils.betweenClosed(laDate,
          acl.getEffective(),
          acl.getExpires()))
          && (b == codeGroup.getId())) {

        codeSet.add(session.getCode(a));
      }
    }

    // now find out if each code is valid....
    Map<Code, List<CodePayor>> codePayorListMap = new HashMap();

    List<Payor> payorList = session.getPatientPayors(facility, patient, null, laDate);

    for (Code code : codeSet){
      List<CodePayor> cpList = new ArrayList();

      for (Payor payor : payorList){
        CodePayor cp = session.getCodePayor(facility, payor, code, laDate);
        if (null != cp) cpList.add(cp);
      }

      if (cpList.size() > 0) {
        codePayorListMap.put(code, cpList);
      }
    }

    boolean authCodeExists = false;

    for (Code code : codePayorListMap.keySet())
      authCodeExists |= code.getFlag(Code.Flags.REQ_AUTH);

    if (! authCodeExists) return;

    // patient and date known, look to usage!

    List<AuthUsage> usageList  = auth.getAuthUsages();
    Set<AuthUsage> usageSet = new HashSet();

    // nested iteration to first find applicable payor-CodePayor items
    for (Code code : codePayorListMap.keySet()) {
      for (CodePayor codePayor : codePayorListMap.get(code)) {        
        for (AuthUsage usage: usageList) {
          // The usage must be active on the service date, its authorization must not have expired
          // before that date, and it must match both the code and payor and belong to this bundle.
          if ( DateUtils.betweenClosed(laDate, usage.getEffective(), usage.getExpires()) 
              && (usage.getAuthorization().getExpires().isAfter(laDate) // make sure auth expiry in future 
              || usage.getAuthorization().getExpires().equals(laDate)) //  - or on same day
              && usage.getAuthorization().getCode().getId()  == code.getId() 
              && usage.getAuthorization().getPayor().getId() == codePayor.getPayor().getId()
              && (usage.getAuthorization().getAuthBundle() != null 
              && usage.getAuthorization().getAuthBundle().getId() == ab.getId())
              ) 
          {
            usageSet.add(usage);
          }
        }
      }
    }

    if (usageSet.size() < 1) return;

    // iterate through each extent, populate details. 
    Set<AuthExtent> extentSet = new HashSet();
    // usageIds and extentIds are built here but not read by the later steps.
    String usageIds = "";

    for (AuthUsage usage : usageSet){
      extentSet.add(usage.getAuthExtent());

      if (usageIds.length() > 0) {
        usageIds += ",";
      }

      usageIds += usage.getId();
    }

    String extentIds = "";

    for (AuthExtent extent : extentSet) {
      if (extentIds.length() > 0) {
        extentIds += ",";
      }

      extentIds += extent.getId();
    }

    for (AuthExtent extent : extentSet) {
      allocateNeededSpaceByExtent( serviceId, sequenceId, version, io, session, chart, auth, ab,
          extent, usageSet);
    }
  }

  private void allocateNeededSpaceByExtent(int serviceId, int sequenceId, int version, 
      MilanIO io, Session session,
      Chart chart, PriorAuth auth, AuthBundle ab,
      AuthExtent extent, Set<AuthUsage> usageSet)
  {

    Map<AuthUsage,Integer> usageGrants = new HashMap();
    Map<Code,Integer> costPerUnitMap  = new HashMap();

    for (AuthUsage usage : extent.getAuthUsages()) {
      usageGrants.put(usage, usage.getGranted());
      // since codes can be mapped to authorizations one-to-one (therefore to usages one-to-one)
      // verify the unit cost for this code

      Authorization authorization = usage.getAuthorization();
      Code code = authorization.getCode();
      if (! costPerUnitMap.containsKey(code)) {
        // this we have to look up...
        AuthBundle authBundle = authorization.getAuthBundle();

        // in the case that the TotalType of the AB is "Units"
        // we assume cost of 1 unit per unit

        if ((null != authBundle) 
            && (authBundle.getTotalType() != AuthBundle.TotalType.UNITS)
            ) {
          costPerUnitMap.put(code, lookupCostPerUnit(usage, session));
        } else {
          costPerUnitMap.put(code, 1);
        }
      }
    }

    if (null != extent.getPA().getNewAuthUsageGrants()) {
      Map<AuthUsage,Integer> newAuthUsageGrants 
      = extent.getPA().getNewAuthUsageGrants();

      for (AuthUsage usage : usageGrants.keySet())
        if (newAuthUsageGrants.containsKey(usage)) {
          // Grants already pending in this pass replace the stored granted amounts, so earlier
          // bundles in the same send are counted.
          usageGrants.put(usage, newAuthUsageGrants.get(usage));
        }
    }

    // get the number of units required to execute this.
    Float requiredUnitsF = null;

    Facility facility = this.getFacility();
    Patient patient = chart.getPatient();
    Lookup codeGroup = this.getCodeGroup();
    LocalDate laDate = this.getStartDate().toLocalDate();


    if (null == codeGroup)
      return;

    Lookup.LookupType lt = codeGroup.getType();

    if (null == lt)
      return;

    String ltLabel = lt.getLabel();

    if (null == ltLabel)
      return;

    if (! ltLabel.equals("CodeGroup"))
      return;

    if (null == laDate)
      return;

    if (null == facility)
      return;

    if (null == patient)
      return;

    List<ACL> aclList = session.getCodeCodeGroup();

    Set<Code> codeSet = new HashSet();

    for (ACL acl : aclList) {
      int a = acl.getItemA();
      int b = acl.getItemB();

      // Unlike allocateNeededSpace, which uses betweenClosed, this check uses between, so the two
      // can disagree on ACL end dates.
      if ((DateUtils.between(laDate, 
          acl.getEffective(),
          acl.getExpires()))
          && (b == codeGroup.getId())) {

        codeSet.add(session.getCode(a));
      }
    }

    // now find out if each code is valid....
    Map<Code, List<CodePayor>> codePayorListMap = new HashMap();

    List<Payor> payorList = session.getPatientPayors(facility, patient, null, laDate);

    for (Code code : codeSet){
      List<CodePayor> cpList = new ArrayList();

      for (Payor payor : payorList){
        CodePayor cp = session.getCodePayor(facility, payor, code, laDate);
        if (null != cp) cpList.add(cp);
      }

      if (cpList.size() > 0) {
        codePayorListMap.put(code, cpList);
      }
    }

    boolean authCodeExists = false;

    for (Code code : codePayorListMap.keySet())
      authCodeExists |= code.getFlag(Code.Flags.REQ_AUTH);

    if (! authCodeExists) return;

    if (auth == null) {
      // auth should be populated.  if not, skip.
      return;
    }

    AuthUsage mainUsage = null; 

    try {
      List payorItems = session.getPayorItems(facility, patient, codeGroup, laDate, this.getFlag(ServiceSequence.Flags.NOBILL.getId()));

      PrintService.PayorItem pi = null;

      if ((null != payorItems) && (payorItems.size() > 0)) {
        // look for PI pertaining to ab's payor
        for (PrintService.PayorItem thePI : (List<PrintService.PayorItem>) payorItems) {
          if ((null == pi) 
              && (null != ab) 
              && (null != ab.getPayor()) 
              && (null != thePI)
              && (null != thePI.getPayor())
              && (ab.getPayor().getId() == thePI.getPayor().getId())) {
            pi = thePI;
          }
        }

        if (null == pi) {
          // otherwise look for a PI matching one of the extent's authorizations
          for (PrintService.PayorItem thePI : (List<PrintService.PayorItem>) payorItems) {
            if ( thePI.getPayor() != null
                && extent != null
                && extent.getAuthorizations() != null)
              for (Authorization authorization : extent.getAuthorizations())
                if ((null == pi)
                    && (authorization.getPayor() != null)
                    && (authorization.getPayor().getId() == thePI.getPayor().getId())
                    ) {
                  pi = thePI;
                }
          }
        }

        // fall back to the first one
        if (null == pi) {
          // When neither the bundle's payor nor an extent authorization's payor matches, the first
          // payor item is used.
          pi = (PrintService.PayorItem) payorItems.get(0);
        }

        CodePayor codePayor = pi.getCodePayor();

        requiredUnitsF = new Float(codePayor.getDurationSet().getUnits(this.getBillDuration()));
        Code c = pi.getCode();

        if (null == c) return;

        for (AuthUsage usage: usageSet) {
          if ((usage.getAuthorization().getCode().getId() == c.getId())
              && (usage.getAuthExtent().getId() == extent.getId())) 
          {
            // If several usages match, the last one in set iteration order wins, and that order is
            // not defined for a HashSet.
            mainUsage = usage;
          }
        }
      }

    } catch (Exception e) {
      // on any failure, skip this allocation
      return;
    }

    if (mainUsage == null)
      return;

    if (null == requiredUnitsF) {
      // nope, no valid service for valid PA. give up, return invalid.
      return;
    }

    // Partial units are rounded up. For example, 2.3 units become 3.
    int unitsRequiredInteger = 
        Double.valueOf(Math.ceil(requiredUnitsF.floatValue())).intValue();

    Integer maxUnitsAvailable = null;

    if (null == extent) {
      maxUnitsAvailable = Integer.MAX_VALUE;
    } else {
      Integer spaceAllocated = 0;

      for (AuthUsage usage : usageGrants.keySet()) {
        // Used space is the sum of each grant times its code's unit cost. For example, grants 4 at
        // cost 25 and 2 at cost 50 give 200.
        spaceAllocated += usageGrants.get(usage) * costPerUnitMap.get(usage.getAuthorization().getCode());
      }

      // how much is available in extent?
      int maxSpaceAvailable = extent.getMax() - spaceAllocated;

      if (maxSpaceAvailable <= 0)
        return;

      // convert the available space into units of the main usage's code
      int costPerUnit = costPerUnitMap.get(mainUsage.getAuthorization().getCode());

      if (costPerUnit <= 0) {
        maxUnitsAvailable = Integer.MAX_VALUE;
      } else {
        // Continuing that example with max 500 and a main cost of 50: (500-200)/50 gives 6 units
        // available.
        maxUnitsAvailable = maxSpaceAvailable / costPerUnit;
      }
    }

    if (maxUnitsAvailable == null) {
      return;
    }

    if (maxUnitsAvailable < unitsRequiredInteger) {
      return;
    }

    Map<AuthUsage, Integer> newGrants = new HashMap();

    if (null != auth.getNewAuthUsageGrants())
      newGrants.putAll(auth.getNewAuthUsageGrants());

    Integer existingGrant = 0;

    if (usageGrants.containsKey(mainUsage)){
      existingGrant = usageGrants.get(mainUsage);
    } else if (newGrants.containsKey(mainUsage)) {
      existingGrant = newGrants.get(mainUsage);
    }

    // The main usage gets every remaining unit that fits, not just the units required, so it gains
    // 6 in the example even if only 3 were needed.
    newGrants.put(mainUsage, (existingGrant + maxUnitsAvailable));
    auth.setNewAuthUsageGrants(newGrants);
  }

  private int lookupCostPerUnit(AuthUsage usage, Session session) {
    // find the highest rate among the active CodePayors matching the authorization
    int best = 0;
    Authorization authorization = usage.getAuthorization();
    Facility facility = authorization.getPA().getFacility();

    for (CodePayor codePayor : session.getCodePayors()){
      if ((codePayor.getPayor().getId() == authorization.getPayor().getId())
          && (codePayor.getCode() == authorization.getCode().getId())
          && (! codePayor.getEffective().isAfter(this.getStartDate().toLocalDate()))
          && (! codePayor.getExpires().isBefore(this.getStartDate().toLocalDate()))) {
        // found an active one...
        FacilityPayorSet fps = session.getFacilityPayorSet(facility, codePayor.getPayor(), this.getStartDate().toLocalDate() );

        if ((null != fps)
            && (null != codePayor.getRateSet()) 
            && (null != fps.getRateSet())
            && fps.getRateSet() == codePayor.getRateSet()) {
          // The rate set must be the same object instance as the facility's rate set, because the
          // comparison is by reference.
          if (codePayor.getRate() >= best)
            best = codePayor.getRate();
        }
      }
    }

    return best;
  }

  private PriorAuth findPA(Session session, List<PriorAuth> priorAuths, 
      Date laDate, Lookup codeGroup, 
      int sequenceId,
      int version, int serviceId, Chart chart, MilanIO io)
          throws Exception {
    Facility facility = this.getFacility();

    PriorAuth pa = null;

    {
      Set<Code> codeList = session.getCodes(facility, session.getPatient(serviceId), codeGroup, new LocalDate(laDate));

      for (Code code : codeList){
        PriorAuth pat = chart.findPA(facility, code, new LocalDate(laDate));

        // keep the PriorAuth with the highest id
        if ((null != pat)
            && ((pa == null) || (pat.getId() > pa.getId()))
            && (pat instanceof PriorAuth)) {
          pa = pat;
        }
      }
    } 

    refreshPAUsage(pa, io, session);

    return pa;
  }

  private void refreshPAUsage(PriorAuth pa, MilanIO io, Session session) {
    if (pa == null) return;

    try {
      // Usage is only refreshed while online. Offline or after a failed refresh, allocation
      // continues with the cached figures.
      if (io.isOnline())
        pa.refreshAuthorizationDetails(session, io.getComm());
    } catch (Exception e){
      System.err.println("Exception: " + e.getMessage() + 
          " while attempting to refreshPAUsage stats for service details (1)...");
      e.printStackTrace();
    }
  }
  /**
  *  Write the treatment plan, goal and next appointment details.
  */
  public void sendExtra(Session session, DataOutput d) throws Exception {
    d.writeInt(_txPlan);

    for (int i=0; i<_probOrds.length; i++) {
      d.writeInt(_probOrds[i]);
    }

    for (int i=0; i<_objOrds.length; i++) {
      d.writeInt(_objOrds[i]);
    }

    d.writeInt((_txApp == null) ? 0 : _txApp.getId());
    d.writeInt((_setting == null) ? 99 : _setting.getId());
    d.writeInt(_gafBegin);
    d.writeInt(_gafEnd);
    d.writeInt(_mileage);

    // A missing next-appointment zone falls back to the facility's zone here, the same zone
    // send() used earlier in the same message.
    d.writeInt((_nextApptTZ == null) ? _facility.getTimeZone().getId() : _nextApptTZ.getId());
    d.writeUTF(DateUtils.formatSQLDateTime(_nextAppt));
  }
}
