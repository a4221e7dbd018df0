/*
 * Keeps a scanned document's editable fields next to a baseline copy of each (the fields prefixed
 * _o), which holds the values last read from or saved to the server, plus an ordered list of page
 * image ids. Setters and page operations change only the working fields and announce each real
 * change through fpc. needsSync compares working fields with the baseline and also asks each page
 * image. send uploads dirty images and then the document, and only after a successful save does it
 * copy the working values into the baseline. latestFromServer overwrites both copies from a server
 * stream, and discardChanges feeds the baseline back through the setters.
 */
package dvns.milan.data;

import dvns.data.CustomTimeZone;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.joda.time.DateTime;

public class ScannedDocument implements Comparable<ScannedDocument>, ScannedDocumentInterface 
{
	/*
	 * A scanned document has:
	 *  - id
	 *  - sequence
	 *  - patient id
	 *  - name
	 *  - info
	 *  - category
	 *  - date
	 *  - timezone
	 *  - deleted
	 *  - page ids
	 */
	
	private int _id;
	private int _sequence;
	/**
	 * Each _o field is the baseline twin of the field beside it; needsSync, discardChanges and
	 * send all rely on the pairs.
	 */
	private int _patientId, _oPatientId;
	private String _name, _oName;
	private String _info, _oInfo;
	private Session _session;
	private ScanningCategory _category, _oCategory;
	private DateTime _date, _oDate;
	private CustomTimeZone _dateTZ, _oDateTZ;
	private boolean _deleted, _oDeleted;
	
	/**
	 * Page image ids in display order, resolved to ScannedImage objects through _sdm; the page
	 * operations below replace this list with a fresh one rather than editing it in place.
	 */
	private List<Integer> _pages, _oPages;
	
	private ScannedDataManager _sdm;
	/**
	 * Three separate notification channels, all fed by fpc.
	 */
	private Set<ChangeListener> listeners;
	private Set<ScannedDocumentChangeListener> sdlisteners;
	private PropertyChangeSupport props;
	
	/**
	 * Working and baseline copies start equal, so only a dirty page image can make a new instance
	 * report needsSync. Each supplied image is stamped with this document's id as it is listed.
	 */
	public ScannedDocument(ScannedDataManager _sdm, int id, int sequence, int patientId, String name, String info, ScanningCategory category, DateTime date, CustomTimeZone dateTZ, boolean deleted, List<ScannedImage> pages, Session session) 
	{
		super();
		this._sdm = _sdm;
		this._id = id;
		this._sequence = sequence;
		this._oPatientId = this._patientId = patientId;
		this._oName = this._name = name;
		this._oInfo = this._info = info;
		this._oCategory = this._category = category;
		this._oDate = this._date = date;
		this._oDateTZ = this._dateTZ = dateTZ;
		this._oDeleted = this._deleted = deleted;
		this._pages = new ArrayList<Integer>();
		this._oPages = new ArrayList<Integer>();
		for(ScannedImage i : pages)
		{
			i.setDocumentId(_id);
			this._pages.add(i.getId());
			this._oPages.add(i.getId());
		}
		this.listeners = new LinkedHashSet<ChangeListener>();
		this.sdlisteners = new LinkedHashSet<ScannedDocumentChangeListener>();
		this.props = new PropertyChangeSupport(this);
		this._session = session; 
	}

	/**
	 * _session and the listener sets are set up before latestFromServer runs: it resolves the time
	 * zone through this._session, and it calls fpc for fields that differ from their defaults.
	 */
	public ScannedDocument(Session session, ScannedDataManager _sdm, int id, DataInput in, List<ScanningCategory> catList) throws Exception
	{
		super();
		this._session = session;
		this._sdm = _sdm;
		this._id = id;
		this.listeners = new LinkedHashSet<ChangeListener>();
		this.sdlisteners = new LinkedHashSet<ScannedDocumentChangeListener>();
		this.props = new PropertyChangeSupport(this);
		latestFromServer(_session, id, in, catList);
	}
	
	/**
	 * Reads in this fixed order: sequence, patient id, name, info, category id, time zone id, date
	 * text, comma-separated page ids, then a deleted byte where 1 means true. Each value goes into
	 * both the working and the baseline field, so unsaved local edits are dropped. Sequence,
	 * patient, name, info, category, deleted and pages then fire a change when they differ from
	 * the working value held before the read.
	 */
	public void latestFromServer(Session session, int id, DataInput in, List<ScanningCategory> catList) throws Exception
	{
		// A stream for another document is refused before anything is read.
		if(this._id != id) throw new IllegalArgumentException("Attempted to resyncFromServer a different ScannedDocument Id!");
		
		// These locals shadow the baseline fields of the same names and keep the pre-read working
		// values for the change checks at the end; the this._o assignments below still reach the
		// fields.
		int _oSequence = this._sequence;
		int _oPatientId = this._patientId;
		String _oName = this._name;
		String _oInfo = this._info;
		ScanningCategory _oCategory = this._category;
		DateTime _oDate = this._date;
		CustomTimeZone _oDateTZ = this._dateTZ;
		boolean _oDeleted = this._deleted;
		List<Integer> _oPages = this._pages;

		this._sequence = in.readInt();
		this._oPatientId = this._patientId = in.readInt();
		this._oName = this._name = in.readUTF();
		this._oInfo = this._info = in.readUTF();
		this._oCategory = this._category = IdUtils.find(catList, in.readInt());
		this._oDateTZ = this._dateTZ = this._session.getTimeZoneById(in.readInt());
		this._oDate = this._date = DateUtils.UTF2DateTime(in.readUTF(), _dateTZ.getZone(), false);
		String pagesList = in.readUTF();
		this._oDeleted = this._deleted = (in.readByte() == 1);
		
		// Entries that do not parse as integers are skipped, so "3,x,7" gives pages [3, 7].
		String[] pgStr = pagesList.split(",");
		this._pages = new ArrayList<Integer>();
		this._oPages = new ArrayList<Integer>();
		
		for(String s : pgStr)
		{
			Integer i = null;
			try
			{
				i = new Integer(s);
			}
			catch(Exception e)
			{}
			if(i != null) 
			{
				this._pages.add(i);
				this._oPages.add(i);
			}
		}
		
		if(_oSequence != this._sequence) 				fpc("sequence", 	_oSequence, 	this._sequence);
		if(_oPatientId != this._patientId) 				fpc("patientId", 	_oPatientId, 	this._patientId);
		if((_oName == null && this._name != null) || (_oName != null && !_oName.equals(this._name))) 				fpc("name", 		_oName, 		this._name);
		if((_oInfo == null && this._info != null) || (_oInfo != null && !_oInfo.equals(this._info))) 				fpc("info", 		_oInfo, 		this._info);
		if((_oCategory == null && this._category != null) || (_oCategory != null && !_oCategory.equals(this._category))) 	fpc("category", 	_oCategory, 	this._category);
		if(_oDeleted != this._deleted) 					fpc("deleted", 		_oDeleted, 		this._deleted);
		if((_oPages == null && this._pages != null) || (_oPages != null && !_oPages.equals(this._pages))) 				fpc("pages", 		_oPages, 		this._pages);
	}
	
	/**
	 * Asks the server to resend this document by id and rereads it through latestFromServer when
	 * the header reports success; on any other status it prints a message and returns with local
	 * state untouched.
	 */
	protected void updateFromServer(HTTPComm hc, List<ScanningCategory> catList) throws Exception
	{
		DataOutput out = hc.getOutput("Scan_ReloadDocument", 1);
		out.writeInt(this._id);
		DataInputStream in = hc.getInput();

		Transaction.ReturnHeader rh = Transaction.processReturnHeader(in, 1);
		if(rh.statusCode != Transaction.StatusCode.SUCCESS)
		{
			System.err.print("Error reloading scanned document information for " + this._id);
			return;
		}
		
		
		latestFromServer(_session, this._id, in, catList);
	}
	
	public String toString()
	{
		return getName();
	}
	
	public int getId() 
	{
		return _id;
	}
	
	public int getSequence()
	{
		return this._sequence;
	}

	public int getPatientId() 
	{
		return _patientId;
	}

	public ScanningCategory getCategory() 
	{
		return _category;
	}

	public String getName() 
	{
		return _name;
	}

	public String getInfo() 
	{
		return _info;
	}

	public DateTime getDate() 
	{
		return _date;
	}

	public boolean isDeleted() 
	{
		return _deleted;
	}

	/**
	 * The result is a new list, so callers can change it without touching this document; with
	 * includeDeleted false, images whose getDeleted is true are left out.
	 */
	public List<ScannedImage> getPages(boolean includeDeleted) 
	{
		List<ScannedImage> x = _sdm.findPages(_pages);
		List<ScannedImage> r = new ArrayList<ScannedImage>(x.size());
		if(includeDeleted) r.addAll(x); else for(ScannedImage s : x) if(!s.getDeleted()) r.add(s);
		return r;
	}

	public void setPatientId(int _patientId) 
	{
		if(this._patientId == _patientId) return;
		int oId = this._patientId;
		this._patientId = _patientId;
		fpc("patientId", oId, _patientId);
	}

	public void changePatient(Patient patient) 
	{
		setPatientId(patient.getId());
	}

	public void setCategory(ScanningCategory _category) 
	{
		// Identity is tested before equals so an unchanged category fires nothing; null to null
		// also counts as unchanged.
		if((this._category == null) ? (_category != null) : (this._category != _category && !this._category.equals(_category)))
		{
			ScanningCategory oCat = this._category;
			this._category = _category;
			fpc("category", oCat, _category);
		}
	}

	public void setName(String _name) 
	{
		// Null-safe equality check, as in setInfo and setDate: no event fires when the value is
		// unchanged, including null to null.
		if((this._name == null) ? (_name == null) : (this._name.equals(_name))) return;
		String oN = this._name;
		this._name = _name;
		fpc("name", oN, _name);
	}

	public void setInfo(String _info) 
	{
		if((this._info == null) ? (_info == null) : (this._info.equals(_info))) return;
		String oInf = this._info;
		this._info = _info;
		fpc("info", oInf, _info);
	}

	public void setDate(DateTime _date) 
	{
		if((this._date == null) ? (_date == null) : (this._date.equals(_date))) return;
		DateTime oDate = this._date;
		this._date = _date;
		fpc("date", oDate, _date);
	}

	public void setDeleted(boolean _deleted) 
	{
		if(this._deleted == _deleted) return;
		boolean oDel = this._deleted;
		this._deleted = _deleted;
		fpc("deleted", oDel, _deleted);
	}

	public void delete() 
	{
		setDeleted(true);
	}

	public void undelete() 
	{
		setDeleted(false);
	}

	public void setPages(List<Integer> _pages) 
	{
		// The given list is stored as is, not copied; every caller in this class passes a newly
		// built list.
		if((this._pages == null) ? (_pages == null) : (this._pages.equals(_pages))) return;
		List<Integer> oPg = this._pages; 
		this._pages = _pages;
		fpc("pages", oPg, _pages);
	}
	
	public boolean containsImage(ScannedImage image)
	{
		return this._pages.contains(image.getId());
	}
	
	/**
	 * Any earlier occurrence of the id is removed first, so appending an image already present
	 * moves it to the end: [4, 8, 9] with 8 gives [4, 9, 8].
	 */
	public void appendImage(ScannedImage image)
	{
		List<Integer> nIds = new ArrayList<Integer>(this._pages);
		Iterator<Integer> it = nIds.iterator();
		while(it.hasNext()) if(it.next().intValue() == image.getId()) it.remove();
		nIds.add(image.getId());
		image.setDocumentId(this._id);
		setPages(nIds);
	}
	
	/**
	 * Like appendImage but inserts at the front: [4, 8, 9] with 9 gives [9, 4, 8].
	 */
	public void prependImage(ScannedImage image)
	{
		List<Integer> nIds = new ArrayList<Integer>(this._pages);
		Iterator<Integer> it = nIds.iterator();
		while(it.hasNext()) if(it.next().intValue() == image.getId()) it.remove();
		nIds.add(0, image.getId());
		image.setDocumentId(this._id);
		setPages(nIds);
	}

	/**
	 * The target index is taken before removal: with [4, 8, 9] and 9, p is 1, removal leaves [4,
	 * 8], and inserting at 1 gives [4, 9, 8]. The first image gets p of -1 and goes back to the
	 * front, unchanged.
	 */
	public void moveImageUpOne(ScannedImage image)
	{
		List<Integer> nIds = new ArrayList<Integer>(this._pages);
		// An image not yet in the document is prepended instead.
		if(nIds.contains(image.getId()))
		{
			int p = nIds.indexOf(image.getId());
			p--;
			// remove ...
			Iterator<Integer> it = nIds.iterator();
			while(it.hasNext()) if(it.next().intValue() == image.getId()) it.remove();

			// insert back
			if(p < 0) nIds.add(0, image.getId());
			else if(p > nIds.size()) nIds.add(image.getId());
			else nIds.add(p, image.getId());

			image.setDocumentId(this._id);
			setPages(nIds);
		}
		else this.prependImage(image);
	}
	
	/**
	 * With [4, 8, 9] and 4, p is 1, removal leaves [8, 9], and inserting at 1 gives [8, 4, 9]. The
	 * last image gets p past the shortened list and is appended, unchanged; an image not in the
	 * document is appended.
	 */
	public void moveImageDownOne(ScannedImage image)
	{
		List<Integer> nIds = new ArrayList<Integer>(this._pages);
		if(nIds.contains(image.getId()))
		{
			int p = nIds.indexOf(image.getId());
			p++;
			// remove ...
			Iterator<Integer> it = nIds.iterator();
			while(it.hasNext()) if(it.next().intValue() == image.getId()) it.remove();

			// insert back
			if(p < 0) nIds.add(0, image.getId());
			else if(p > nIds.size()) nIds.add(image.getId());
			else nIds.add(p, image.getId());

			image.setDocumentId(this._id);
			setPages(nIds);
		}
		else appendImage(image);
	}
	
	/**
	 * Drops every occurrence of the id and sets the image's document id to 0; the image is not
	 * marked deleted.
	 */
	public void removeImage(ScannedImage image)
	{
		List<Integer> nIds = new ArrayList<Integer>(this._pages);
		Iterator<Integer> it = nIds.iterator();
		while(it.hasNext()) if(it.next().intValue() == image.getId()) it.remove();
		image.setDocumentId(0);
		setPages(nIds);
	}
	
	/**
	 * Unlike removeImage, this keeps the id in the page list and marks the image itself deleted,
	 * only when it belongs to this document.
	 */
	public void deleteImage(ScannedImage image)
	{
		if(this._pages.contains(image.getId())) image.setDeleted(true);
	}
	
	/**
	 * Each field goes back through its setter, so only fields that actually revert fire events.
	 * Pages get a copy of the baseline because setPages stores the list it receives, which would
	 * otherwise make the working and baseline lists one object.
	 */
	public void discardChanges() 
	{
		this.setCategory(this._oCategory);
		this.setDate(this._oDate);
		this.setDeleted(this._oDeleted);
		this.setInfo(this._oInfo);
		this.setName(this._oName);
		this.setPages(new ArrayList<Integer>(this._oPages));
		this.setPatientId(this._oPatientId);
	}

	/**
	 * Time zone and sequence are not compared; every page image, deleted ones included, is asked
	 * as well.
	 */
	public boolean needsSync() 
	{
		if((this._category == null) ? (this._oCategory != null) : (!this._category.equals(this._oCategory))) return true;
		if((this._date == null) ? (this._oDate != null) : (!this._date.equals(this._oDate))) return true;
		if((this._deleted != this._oDeleted)) return true;
		if((this._info == null) ? (this._oInfo != null) : (!this._info.equals(this._oInfo))) return true;
		if((this._name == null) ? (this._oName != null) : (!this._name.equals(this._oName))) return true;
		if((this._pages == null) ? (this._oPages != null) : (!this._pages.equals(this._oPages))) return true;
		if(this._patientId != this._oPatientId) return true;
		for(ScannedImage i : getPages(true)) if(i.needsSync()) return true;
		return false;
	}
	
	public Object validate()
	{
		return null; // all good
	}

	/**
	 * Returns false after printing any exception from send; the baseline only moves forward when
	 * send completes.
	 */
	public boolean sync(HTTPComm hc) 
	{
		try 
		{
			send(hc);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Dirty page images, deleted ones included, are sent before the document record. The record
	 * carries id, sequence, patient id, name, info, category id (0 when null), date text, time
	 * zone id, page ids and a 1 or 0 deleted byte, in that order.
	 */
	public void send(HTTPComm hc) throws Exception
	{
		if(!needsSync()) return;
		
		for(ScannedImage i : getPages(true)) if(i.needsSync()) i.send(hc);
		
		DataOutput out = hc.getOutput("Scan_SaveDocument", 1);
		out.writeInt(this._id);
		out.writeInt(this._sequence);
		out.writeInt(this._patientId);
		out.writeUTF(_name);
		out.writeUTF(_info);
		out.writeInt((this._category == null) ? 0 : this._category.getId());
		out.writeUTF(DateUtils.formatSQLDateTime(_date));
		out.writeInt(this._dateTZ.getId());
		// Page ids are joined with commas, e.g. [3, 7, 9] becomes "3,7,9", the form
		// latestFromServer splits.
		StringBuffer sb = new StringBuffer();
		for(Integer i : _pages)
		{
			if(sb.length() > 0) sb.append(",");
			sb.append(i);
		}
		out.writeUTF(sb.toString());
		out.writeByte((byte)(this._deleted ? 1 : 0));

		DataInputStream in = hc.getInput();
		Transaction.ReturnHeader rh = Transaction.processReturnHeader(in, 1);
		
		// A failed save throws here, before the baseline is touched, leaving the edits pending.
		if(rh.statusCode != Transaction.StatusCode.SUCCESS) throw new Exception("Error saving scanned document " + this._id);
		int oSeq = this._sequence;
		// The server's detail code becomes the new sequence; hashCode and equals use the sequence,
		// so this instance's hash changes here.
		this._sequence = rh.detailCode;
		fpc("sequence", oSeq, this._sequence);
		
		this._oPatientId = this._patientId;
		this._oName = this._name;
		this._oInfo = this._info;
		this._oCategory = this._category;
		this._oDate = this._date;
		this._oDateTZ = this._dateTZ;
		// Copied so the baseline never shares the working list object.
		this._oPages = new ArrayList<Integer>(this._pages);
		this._oDeleted = this._deleted;
	}

	public int hashCode() 
	{
		// Mixes id and sequence, the two fields equals compares: id 1 with sequence 5 gives (0 ^
		// 5) | 65536 = 65541.
		return ((_id >>> 16) ^ _sequence) | (_id << 16);
	}

	public boolean equals(Object obj) 
	{
		if(obj == null) return false;
		if(!(obj instanceof ScannedDocument)) return false;
		return equals((ScannedDocument)obj);
	}

	/**
	 * Documents match on id and sequence alone; every other field is ignored.
	 */
	public boolean equals(ScannedDocument o) 
	{
		if(o == null) return false;
		if(o == this) return true;
		return _id == o._id && _sequence == o._sequence;
	}

	/**
	 * Orders by id, then by sequence, using differences of the values; a null argument returns
	 * Integer.MIN_VALUE.
	 */
	public int compareTo(ScannedDocument o) 
	{
		if(o == null) return Integer.MIN_VALUE;
		if(this.equals(o)) return 0;
		int i;
		if((i = _id - o._id) != 0) return i;
		return _sequence - o._sequence;
	}

	public synchronized void addScannedDocumentChangeListener(ScannedDocumentChangeListener l) 
	{
		if(!this.sdlisteners.contains(l)) this.sdlisteners.add(l);
	}

	public synchronized void removeScannedDocumentChangeListener(ScannedDocumentChangeListener l)
	{
		this.sdlisteners.remove(l);
	}

	public boolean actualDocument() 
	{
		return true;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) 
	{
		this.props.addPropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) 
	{
		this.props.addPropertyChangeListener(propertyName, listener);
	}
	
	public void removePropertyChangeListener(PropertyChangeListener listener) 
	{
		this.props.removePropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) 
	{
		this.props.removePropertyChangeListener(propertyName, listener);
	}
	
	public synchronized boolean addChangeListener(ChangeListener cl)
	{
		return listeners.add(cl);
	}

	public synchronized boolean removeChangeListener(ChangeListener cl)
	{
		return listeners.remove(cl);
	}

	/**
	 * Listener sets are copied under the lock so fpc can notify outside it while listeners are
	 * added or removed.
	 */
	private synchronized Set<ChangeListener> getListeners()
	{
		return new LinkedHashSet<ChangeListener>(listeners);
	}
	
	private synchronized Set<ScannedDocumentChangeListener> getSDListeners()
	{
		return new LinkedHashSet<ScannedDocumentChangeListener>(sdlisteners);
	}
	
	/**
	 * PropertyChangeSupport skips its own listeners when old and new values are equal and
	 * non-null, but ChangeListeners and document listeners are called on every fpc call, each with
	 * a fresh event or the property name.
	 */
	private void fpc(String prop, Object oldValue, Object newValue)
	{
		Set<ChangeListener> l = getListeners();
		Set<ScannedDocumentChangeListener> sl = getSDListeners();
		this.props.firePropertyChange(prop, oldValue, newValue);
		ChangeEvent ce = new ChangeEvent(this);
		for(ChangeListener i : l) i.stateChanged(ce);
		for(ScannedDocumentChangeListener i : sl) i.scannedDocumentValueUpdated(this, prop);
	}

	public void prependAll(List<ScannedImage> images) 
	{
		insertAllAt(images,0);
	}

	/**
	 * Ids of the given images are removed first, and position then counts against the shortened
	 * list. A negative position becomes 0, and one at or past its end appends. Example: [1, 2, 3,
	 * 4] with images 3 and 5 at position 1 gives [1, 3, 5, 2, 4].
	 */
	public void insertAllAt(List<ScannedImage> images, int position) 
	{
		if(position < 0) position = 0;
		List<Integer> nIds = new ArrayList<Integer>(this._pages);
		Iterator<Integer> it = nIds.iterator(); 
		while(it.hasNext())
		{
			Integer itNext = it.next();
			for(ScannedImage im : images) if(im.getId() == itNext.intValue()) 
			{
				it.remove();
				break;
			}
		}

		if(position >= nIds.size()) for(ScannedImage im : images)
		{
			nIds.add(im.getId());
			im.setDocumentId(this._id);
		}
		else for(ScannedImage im : images)
		{
			nIds.add(position++, im.getId());
			im.setDocumentId(this._id);
		}
		
		setPages(nIds);
	}

	
}
