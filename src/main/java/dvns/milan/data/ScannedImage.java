/*
 * Holds one scanned image's server record and tracks local edits to its patient, document,
 * rotation and deleted flag against the values the server last confirmed. Each editable field has
 * an _o twin holding the server value. The setters change only the working copy, needsSync
 * compares the two, send writes the record and then copies working values into the twins, and
 * discardChanges pushes the twins back through the setters. Server data arrives from a DataInput
 * stream through latestFromServer or from a Scan_ReloadImage request through updateFromServer.
 * Every changed value is announced by fpc to three separate kinds of listener.
 */
package dvns.milan.data;

import dvns.data.CustomTimeZone;
import dvns.data.Id;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.DataInput;
import java.io.DataOutput;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.joda.time.DateTime;

/**
 * ScannedImage class that is used to represent an image that has been scanned into the system.
 * Provides methods to retrieve data about this image object as well as look up
 * information needed to load the actual image itself.
 */
public class ScannedImage implements Id, Comparable<ScannedImage> {
	/**
	 * Server key, fixed for the life of the object; latestFromServer rejects input meant for any
	 * other id.
	 */
	private int _id;
	/**
	 * Paired with _id in equals, hashCode and compareTo; after each send it is replaced by the
	 * server's detail code.
	 */
	private int _sequence;
	/**
	 * The o-prefixed twins on this and the next three lines hold the last server-confirmed value,
	 * and needsSync compares each pair.
	 */
	private int _patientId, _oPatientId;
	private int _documentId, _oDocumentId;
	private int _rotation, _oRotation;
	private boolean _deleted, _oDeleted;
	
	private Session _session;
	private String _sourceInfo;
	private DateTime _sourceDate;
	private CustomTimeZone _sourceDateTZ;
	private String _thumbType;
	private String _imageType;
	
	/**
	 * Guarded by this object's monitor. fpc iterates over a copy, so listeners may add or remove
	 * themselves while being notified. Insertion order is kept, so calls follow registration order
	 * and a duplicate add is ignored.
	 */
	private Set<ChangeListener> listeners;
	private PropertyChangeSupport props;
	private Set<ScannedImageChangeListener> ilisteners;
	
	/** Constructor -- creates a scanned image from the values passed in.
	 */
	public ScannedImage(Session session, int id, int sequence, int patientId, int documentId,
			int rotation, boolean deleted, String sourceInfo, DateTime sourceDate, CustomTimeZone sourceDateTZ,
			String thumbType, String imageType) {
		_id = id;
		_session = session;
		_sequence = sequence;
		// The chained assignments make working and confirmed values equal, so a new object reports
		// needsSync false.
		_oPatientId = _patientId = patientId;
		_oDocumentId = _documentId = documentId;
		_oRotation = _rotation = rotation;
		_oDeleted = _deleted = deleted;
		
		_sourceInfo = sourceInfo;
		_sourceDate = sourceDate;
		_sourceDateTZ = sourceDateTZ;	
		_thumbType = thumbType;
		_imageType = imageType;
		
		listeners = new LinkedHashSet<ChangeListener>();
		props = new PropertyChangeSupport(this);
		ilisteners = new LinkedHashSet<ScannedImageChangeListener>();
	}
	
	/** Constructor -- description of a saved image being read from a previous
	 *  transaction with the milan server.
	 */
	public ScannedImage(Session session, int id, DataInput input) throws Exception {
		// The listener sets must exist before latestFromServer runs because it fires events
		// through fpc. The snapshotted fields still hold defaults here (0, false, null), so most
		// read values fire events even though no listener can be registered yet.
		_id = id;
		listeners = new LinkedHashSet<ChangeListener>();
		props = new PropertyChangeSupport(this);
		ilisteners = new LinkedHashSet<ScannedImageChangeListener>();
	
		latestFromServer(session, id, input);
	}
	
	/** Updates the data in this object from the provided input.  Fires
	 *  events with information about the updated values.
	 *  
	 *  Throws exception if the given Id does not match this image's Id.
	 */
	public void latestFromServer(Session session, int id, DataInput input) throws Exception {
		// The id is not read from the stream, so the caller must supply the matching one; a
		// mismatch throws before any field changes.
		if (_id != id)
			throw new IllegalArgumentException("Attempted to resyncFromServer a different ScannedImage Id!");
		
		// Prior values are saved so that, after reading, only fields that actually differ fire
		// events.
		int b_sequence = _sequence;
		int b_patientId = _patientId;
		int b_documentId = _documentId;
		int b_rotation = _rotation;
		boolean b_deleted = _deleted;
		String b_sourceInfo = _sourceInfo;
		DateTime b_sourceDate = _sourceDate;
		CustomTimeZone b_sourceDateTZ = _sourceDateTZ;
		String b_thumbType = _thumbType;
		String b_imageType = _imageType;
		
		// Wire order: sequence, patient, document, rotation, a deleted byte, source info, a time
		// zone id, the source date string, thumb type, image type. Writing the confirmed twins too
		// means any unsaved local edit is dropped.
		_sequence = input.readInt();
		_oPatientId = _patientId = input.readInt();
		_oDocumentId = _documentId = input.readInt();
		_oRotation = _rotation = input.readInt();
		// Only a byte of exactly 1 means deleted; 0 or any other value gives false.
		_oDeleted = _deleted = (input.readByte() == 1 ? true : false);
		_sourceInfo = input.readUTF();
		_sourceDateTZ = session.getTimeZoneById(input.readInt());
		// The date string is parsed in the zone looked up on the line above, so the zone id must
		// be read first.
		_sourceDate = DateUtils.UTF2DateTime( input.readUTF(), _sourceDateTZ.getZone(), false);
		_thumbType = input.readUTF();
		_imageType = input.readUTF();
		
		if (b_sequence != _sequence) fpc("sequence", b_sequence, _sequence);
		if (b_patientId != _patientId) fpc("patientId", b_patientId, _patientId);
		if (b_documentId != _documentId) fpc("documentId", b_documentId, _documentId);
		if (b_rotation != _rotation) fpc("rotation", b_rotation, _rotation);
		if (b_deleted != _deleted) fpc("deleted", b_deleted, _deleted);
		// Null-safe comparison: null to "x" fires, "x" to null fires because equals returns false,
		// and null to null fires nothing. No event is sent when only the time zone changes.
		if ((b_sourceInfo == null && _sourceInfo != null) || (b_sourceInfo != null && !b_sourceInfo.equals(_sourceInfo)))
			fpc("sourceInfo", b_sourceInfo, _sourceInfo);
		if ((b_sourceDate == null && _sourceDate != null) || (b_sourceDate != null && !b_sourceDate.equals(_sourceDate)))
			fpc("sourceDate", b_sourceDate, _sourceDate);
		if ((b_thumbType == null && _thumbType != null) || (b_thumbType != null && !b_thumbType.equals(_thumbType))) 
			fpc("thumbType", b_thumbType, _thumbType);
		if ((b_imageType == null && _imageType != null) || (b_imageType != null && !b_imageType.equals(_imageType)))
			fpc("imageType", b_imageType, _imageType);
	}
	
	/**
	 * Requests this image's record by id and, on status 0, reads it into the working and confirmed
	 * fields. Only the five numeric and boolean fields fire events here. A nonzero status leaves
	 * every field unchanged and only prints to standard error.
	 */
	protected void updateFromServer(Session session, HTTPComm comm) throws Exception {
		int b_sequence = _sequence;
		int b_patientId = _patientId;
		int b_documentId = _documentId;
		int b_rotation = _rotation;
		boolean b_deleted = _deleted;
	
		DataOutput out = comm.getOutput("Scan_ReloadImage", 1);
		out.writeInt(_id);
		
		DataInput in = comm.getInput();
		// The return header has to be consumed before the body can be read.
		Transaction.ReturnHeader header = Transaction.processReturnHeader(in, 1);
		if (header.statusCode == Transaction.StatusCode.SUCCESS) {
			_sequence = in.readInt();
			_oPatientId = _patientId = in.readInt();
			_oDocumentId = _documentId = in.readInt();
			_oRotation = _rotation = in.readInt();
			_oDeleted = _deleted = (in.readByte() == 1 ? true : false);
			// The reply carries the time zone twice; the one after the source info is used.
			in.readInt();
			_sourceInfo = in.readUTF();
			_sourceDateTZ = session.getTimeZoneById(in.readInt());
			_sourceDate = DateUtils.UTF2DateTime( in.readUTF(), _sourceDateTZ.getZone(), false);
			_thumbType = in.readUTF();
			_imageType = in.readUTF();
			
			if (b_sequence != _sequence) fpc("sequence", b_sequence, _sequence);
			if (b_patientId != _patientId) fpc("patientId", b_patientId, _patientId);
			if (b_documentId != _documentId) fpc("documentId", b_documentId, _documentId);
			if (b_rotation != _rotation) fpc("rotation", b_rotation, _rotation);
			if (b_deleted != _deleted) fpc("deleted", b_deleted, _deleted);
		} else {
			System.err.println("Error reloading scanned image information for " + _id);
		}
	}
	
	public int getId() { return _id; }
	public int getSequence() { return _sequence; }
	public int getPatientId() { return _patientId; }
	public int getDocumentId() { return _documentId; }
	public int getRotation() { return _rotation; }
	public boolean getDeleted() { return _deleted; }
	public String getSourceInfo() { return _sourceInfo; }
	public DateTime getSourceDate() { return _sourceDate; }
	public String getThumbType() { return _thumbType; }
	public String getImageType() { return _imageType; }
	
	/** Sets the patient associated with the ScannedImage
	 */
	public void setPatientId(int patientId) {
		// Returns early when unchanged so no event fires. _oPatientId is left alone, which is what
		// lets needsSync report the edit.
		if (_patientId == patientId) return;
		Integer tmp = _patientId;
		_patientId = patientId;
		fpc("patientId", tmp, patientId);
	}
	
	/** Modifies the document (category) associated with this scanned image
	 */
	public void setDocumentId(int documentId) {
		// Same pattern as setPatientId: no event for an unchanged value, and the confirmed twin is
		// not touched.
		if (_documentId == documentId) return;
		Integer tmp = _documentId;
		_documentId = documentId;
		fpc("documentId", tmp, documentId);
	}
	
	/** Modifies the rotation of this image, normalized to the range 0..359 degrees
	 */
	public void setRotation(int rotation) {
		// The local shadows the field; this._rotation below is the stored value. Negative input is
		// raised by whole turns and then reduced: -90 becomes 270, 725 becomes 5, 360 becomes 0.
		int _rotation = rotation;
		while (_rotation < 0) _rotation += 360;
		_rotation = _rotation % 360;
		if (this._rotation == _rotation) return;
		Integer tmp = this._rotation;
		this._rotation = _rotation;
		fpc("rotation", tmp, _rotation);
	}
	
	/** Marks this image as deleted by the user
	 */
	public void setDeleted(boolean deleted) {
		if (_deleted == deleted) return;
		Boolean tmp = _deleted;
		_deleted = deleted;
		fpc("deleted", tmp, deleted);
	}
	
	/** Resets unsaved value changes that this object may have
	 */
	public void discardChanges() {
		// Each setter fires only when its field differs, so reverting one edited field produces
		// exactly one notification.
		setPatientId(_oPatientId);
		setDocumentId(_oDocumentId);
		setRotation(_oRotation);
		setDeleted(_oDeleted);
	}
	
	/** Returns true if this object has been changed locally and needs to be updated
	 *  on the server.
	 */
	public boolean needsSync() {
		// Only the four editable fields count; sequence, source, thumb and image values have no
		// setters.
		if (_patientId != _oPatientId) return true;
		if (_documentId != _oDocumentId) return true;
		if (_rotation != _oRotation) return true;
		if (_deleted != _oDeleted) return true;
		return false;
	}
	
	public Object validate() {
		return null;
	}
	
	/** Sends changes to this image to the server, if needed
	 */
	public void send(HTTPComm comm) throws Exception {
		// With no local edits nothing is written or read, so repeated calls cost no request.
		if (!needsSync()) return;		
		DataOutput output = comm.getOutput("Scan_UpdateImage", 1);
		output.writeInt(_id);
		output.writeInt(_sequence);
		output.writeInt(_patientId);
		output.writeInt(_documentId);
		output.writeInt(_rotation);
		// Fields are sent in this order, with the deleted flag last as 1 or 0. This order is not
		// the one latestFromServer reads.
		output.writeUTF(_sourceInfo);
		output.writeUTF(DateUtils.formatSQLDateTime(_sourceDate));
		output.writeUTF(_thumbType);
		output.writeUTF(_imageType);
		output.writeByte(_deleted ? 1 : 0);

		DataInput input = comm.getInput();
		Transaction.ReturnHeader header = Transaction.processReturnHeader(input, 1);
		if (header.statusCode != Transaction.StatusCode.SUCCESS)
			throw new Exception("Error updating scanned image information for " + _id);
		
		// Arguments are evaluated left to right, so the old sequence is captured before the
		// header's detail code is stored. PropertyChangeSupport skips the property event if both
		// values are equal, but fpc still notifies the other two listener kinds.
		fpc("sequence", _sequence, _sequence = header.detailCode);
		// Copying working values into the twins marks the edits as saved, so needsSync now returns
		// false and discardChanges will not undo them.
		_oPatientId = _patientId;
		_oDocumentId = _documentId;
		_oRotation = _rotation;
		_oDeleted = _deleted;
	}

  @Override
	public int hashCode() {
		int hash;
		// For id 3 and sequence 5: 3 >>> 16 is 0, XOR 5 gives 5, OR 3 << 16 (196608) gives 196613.
		// The sequence is part of the hash, so the value changes whenever send or a reload changes
		// the sequence.
		hash = _id >>> 16;
		hash = hash ^ _sequence;
		hash = hash | (_id << 16);
		return hash;
	}
	
  @Override
	public boolean equals(Object o) {
		if (o == null) return false;
		if (!(o instanceof ScannedImage)) return false;
		return equals((ScannedImage) o);
	}
	
	public boolean equals(ScannedImage info) {
		if (info == null) return false;
		if (info == this) return true;
		// Equality depends only on id and sequence; patient, rotation and the other fields are
		// ignored.
		if (_id == info._id && _sequence == info._sequence) return true;
		return false;
	}

	/** Compares two ScannedImage objects.  {@inheritDoc}
	 */
	public int compareTo(ScannedImage info) {
		// A null argument returns Integer.MIN_VALUE, which orders this object before null.
		// Otherwise the order is by id, then by sequence, using plain subtraction: id 7 against id
		// 4 returns 3.
		if (info == null) return Integer.MIN_VALUE;
		if (equals(info)) return 0;
		
		int ret;
		ret = _id - info._id;
		if (ret != 0) return ret;
		return _sequence - info._sequence;
	}

	/** Add a property change listener to this object
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		props.addPropertyChangeListener(listener);
	}
	
	/** Add a property change listener for only one property field
	 */
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		props.addPropertyChangeListener(propertyName, listener);
	}
	
	/** Removes a property change listener
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		props.removePropertyChangeListener(listener);
	}
	
	/** Removes a property change listener for only one property field
	 */
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		props.removePropertyChangeListener(propertyName, listener);
	}

	/** Add a change listener
	 */
	public synchronized boolean addChangeListener(ChangeListener listener) {
		return listeners.add(listener);
	}
	
	/** Removes a change listener from the list of waiting listeners
	 */
	public synchronized boolean removeChangeListener(ChangeListener listener) {
		return listeners.remove(listener);
	}
	
	/** Adds a ScannedImageChangeListener to this object
	 */
	public synchronized boolean addChangeListener(ScannedImageChangeListener listener) {
		return ilisteners.add(listener);
	}
	
	/** Removes a ScannedImageChangeListener from the list of waiting listeners
	 */
	public synchronized boolean removeChangeListener(ScannedImageChangeListener listener) {
		return ilisteners.remove(listener);
	}
	
	/**
	 * The copy is taken under the lock, so fpc can iterate without holding it.
	 */
	private synchronized Set<ChangeListener> getListeners() {
		return new LinkedHashSet<ChangeListener>(listeners);
	}

	private synchronized Set<ScannedImageChangeListener> getImageListeners() {
		return new LinkedHashSet<ScannedImageChangeListener>(ilisteners);
	}

	/** Fires property change for listeners  
	 */
	private void fpc(String prop, Object old, Object now) {
		// copies of the listener sets, so listeners may be changed while firing
		Set<ChangeListener> listeners = getListeners();
		Set<ScannedImageChangeListener> ilisteners = getImageListeners();
		
		// Bean property listeners are notified first, then plain ChangeListeners with one shared
		// event, then ScannedImageChangeListeners with the property name.
		props.firePropertyChange(prop, old, now);
		
		ChangeEvent ce = new ChangeEvent(this);
		for (ChangeListener l : listeners)
			l.stateChanged(ce);
		
		for (ScannedImageChangeListener l : ilisteners)
			l.scannedImageValueUpdated(this, prop);
	}

}
