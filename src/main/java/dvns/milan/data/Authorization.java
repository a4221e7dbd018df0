/*
 * Holds one prior-authorization line: payor, service code, original and current therapist,
 * proposed and granted counts, validity dates, status and an optional bundle, linked to its parent
 * PriorAuth only by a weak reference. Instances are built from fields, copied from another
 * instance, or read from a DataInput whose ids are resolved through a Session. Every setter except
 * setId marks the record dirty, so isDirty reports pending changes. Usage, extent and extent-link
 * lists are not stored but rebuilt on each call by filtering the parent's collections by this id.
 * The class also supplies validation messages, a sort order, static column metadata and per-row
 * values for a table view.
 */
package dvns.milan.data;

import dvns.gui.table.RenderLocalDate;
import dvns.gui.table.TableObject;
import dvns.util.DateUtils;

import java.io.DataInput;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

/*
 * Authorization.java
 *
 * Authorization data class
 *
 */

public class Authorization implements Serializable, TableObject, Comparable<Authorization>
{
	/**
	 * Key used by equals, hashCode and the filters that pick usages and extent links; it becomes 0
	 * after clearId.
	 */
	private int          _id;
	private Payor        _payor;
	private Code         _code;
	private Therapist    _origTherapist, _currTherapist;
	private Patient      _patient;
	private int          _proposed, _granted;
	private AuthStatus   _status;
	private AuthBundle   _bundle;
	private boolean      _userWait;
	/**
	 * _thru mirrors _expires: constructors and both date setters keep them equal, while the table
	 * shows _thru and validation and equals use _expires.
	 */
	private LocalDate    _effective, _expires, _thru;
	private String       _paNumber;
	/**
	 * True while in-memory changes are pending; it is set by the field constructor and by every
	 * setter except setId, and cleared when read from a stream or given an id.
	 */
	private boolean      _needSync;
	/**
	 * Weak and transient, so this object does not keep the parent PriorAuth reachable; after Java
	 * deserialization the field is null, so getPA returns null and the derived lists come back
	 * empty.
	 */
	private transient WeakReference<PriorAuth> _pa;
	
	public Authorization(int id, int proposed, int granted, String paNumber,
							  LocalDate effective, LocalDate expires, Code code,
							  AuthBundle authBundle, Therapist orig, Therapist curr, AuthStatus status, Patient patient, Payor payor, boolean userWait, PriorAuth pa)
	{
		_id = id;
		_proposed = proposed;
		_granted = granted;
		_paNumber = paNumber;
		_effective = effective;
		_expires = expires;
		_thru = expires;
		_origTherapist = orig;
		_currTherapist = curr;
		_status = status;
		_patient = patient;
		_payor = payor;
		_userWait = userWait;
		_code = code;
		_bundle = authBundle;
		_pa = new WeakReference<PriorAuth>(pa);
		_needSync = true;
	}

	
	/**
	 * Shares the referenced objects with source rather than duplicating them, and takes a new weak
	 * reference only if source's PriorAuth is still reachable, otherwise leaving no link.
	 */
	public Authorization(Authorization source)
	{
		_id = source.getId();
		_proposed = source._proposed;
		_granted = source._granted;
		_paNumber = source._paNumber;
		_effective = source._effective;
		_expires = source._expires;
		_thru = source._thru;
		_code = source._code;
		_bundle = source._bundle;
		_origTherapist = source._origTherapist;
		_currTherapist = source._currTherapist;
		_status = source._status;
		_patient = source._patient;
		_payor = source._payor;
		_userWait = source._userWait;
		_needSync = source._needSync;
		_pa = null;
		if (source._pa != null)
		{
			PriorAuth auth = source._pa.get();
			if (auth != null) _pa = new WeakReference<PriorAuth>(auth);
		}
	}
	
	public Authorization(Authorization source, PriorAuth pa)
	{
		this(source);
		// A null pa leaves this copy unlinked even when source had a PriorAuth.
		if (pa == null) _pa = null;
		else _pa = new WeakReference<PriorAuth>(pa);
	}
	
	/**
	 * Fields are read in a fixed order that must match how the record was written: payor id, code
	 * id, proposed, granted, effective and expiry text, two therapist ids, status, bundle id, PA
	 * number and user-wait flag, with ids resolved through the session.
	 */
	public Authorization(int id, PriorAuth pa, Session session, Patient patient, DataInput in) throws Exception
	{
		_id = id;
		_patient = patient;
		_payor = session.getPayor(in.readInt());
		_code = session.getCode(in.readInt());
		_proposed = in.readInt();
		_granted = in.readInt();
		_effective = DateUtils.UTF2LocalDate(in.readUTF());
		_expires = DateUtils.UTF2LocalDate(in.readUTF());
		_thru = _expires;
		_origTherapist = session.getTherapist(in.readInt());
		_currTherapist = session.getTherapist(in.readInt());
		// stored status ids are 1-based
		_status = AuthStatus.values()[in.readInt() - 1];
		_bundle = session.getAuthBundle(in.readInt());
		_paNumber = in.readUTF();
		_userWait = in.readBoolean();
		
		// A freshly loaded record starts clean, unlike one built from fields.
		_needSync = false;
		_pa = new WeakReference<PriorAuth>(pa);
	}
	
	public int getId() { return _id; }
	public int getProposed() { return _proposed; }
	public int getGranted() { return _granted; }
	public String getPANumber() { return _paNumber; }
	public LocalDate getEffective() { return _effective; }
	public LocalDate getExpires() { return _expires;  }
	public LocalDate getThru() { return _thru;  }
	public Patient getPatient() { return _patient; }
	public Payor getPayor() { return _payor; }
	public boolean hasUserWait() { return _userWait; }
	public Therapist getOrigTherapist() { return _origTherapist; }
	public Therapist getCurrTherapist() { return _currTherapist; }
	public AuthStatus getStatus() { return _status; }
	public Code getCode() { return _code; }
	public AuthBundle getAuthBundle() { return _bundle; }

	public String toString() {  return _payor + " " + _code; }
	
	/**
	 * Prefers this authorization's own date and falls back to the parent's, converted to a
	 * LocalDate; pa must be non-null when this record has no date.
	 */
	public LocalDate getEffective(PriorAuth pa)
	{
		LocalDate effective = getEffective();
		if (effective != null) return effective;
		return pa.getEffective().toLocalDate();
	}
	
	/**
	 * The through date is resolved exactly as the expiry date.
	 */
	public LocalDate getThru(PriorAuth pa, LocalDate effective) { return getExpires(pa, effective); }
	
	/**
	 * Resolution order is own expiry, then the parent's expiry, then effective plus the parent's
	 * duration less one day. A 3-month duration starting on the 15th ends on the 14th three months
	 * later, 10 days from the 1st ends on the 10th, and any other duration field yields null.
	 */
	public LocalDate getExpires(PriorAuth pa, LocalDate effective)
	{
		LocalDate thru = getExpires();
		if (thru != null) return thru;
		thru = pa.getExpires();
		if (thru != null) return thru;
		
		// derive from the prior auth's duration ("M" = months, "D" = days)
		thru = null;
		if (pa.getDuration().getField().equals("M"))
		{
			thru = effective.plusMonths(pa.getDuration().getAmount()).minusDays(1);
		}
		else if (pa.getDuration().getField().equals("D"))
		{
			thru = effective.plusDays(pa.getDuration().getAmount()).minusDays(1);
		}
		
		return thru;
	}
	
	
	/**
	 * Returns 0 when there is no bundle. Otherwise the count is the granted amount when APPROVED
	 * and the proposed amount in any other status, times a rate that stays 1 unless the bundle
	 * totals MONEY or NONE and a CodePayor exists for the date. That date is this record's own
	 * effective date, or the argument when it has none. For example, a MONEY bundle with rate 50
	 * and 10 granted gives 500.
	 */
	public int getAmount(Session session, Facility facility, LocalDate effective)
	{
		int amount = 0;
		LocalDate date = getEffective() != null ? getEffective() : effective;

		if (getAuthBundle() != null)
		{
			AuthBundle bundle = getAuthBundle();
			int rate = 1;
			if (bundle.getTotalType() == AuthBundle.TotalType.MONEY || bundle.getTotalType() == AuthBundle.TotalType.NONE)
			{
				CodePayor codePayor = session.getCodePayor(facility, getPayor(), getCode(), date);
				if (codePayor != null) rate = codePayor.getRate();
			}
			
			amount = rate * (getStatus() == AuthStatus.APPROVED ? getGranted() : getProposed());
		}
		
		return amount;
	}
	
	
	/**
	 * Keeps the parent's usages whose authorization has this id, so any Authorization with the
	 * same id matches. The set drops duplicates, the result is sorted by AuthUsage's natural
	 * order, and it is empty when unlinked.
	 */
	public List<AuthUsage> getAuthUsages()
	{
		Set<AuthUsage> authUsages = new HashSet<AuthUsage>();
		List<AuthUsage> theAuthUsages = new ArrayList<AuthUsage>();
		
		PriorAuth pa = getPA();
		if (pa != null)
		{
			for (AuthUsage authUsage : pa.getAuthUsages())
			{
				if (authUsage.getAuthorization() != null && authUsage.getAuthorization().getId() == this.getId()) authUsages.add(authUsage);
			}
		}
		
		theAuthUsages.addAll(authUsages);
		Collections.sort(theAuthUsages);
		return theAuthUsages;
	}


	/**
	 * Collects the distinct extent ids from this record's extent links, then looks each id up
	 * among the parent's extents. Ids with no matching extent are skipped, and when several
	 * extents match, the last one listed wins.
	 */
	public List<AuthExtent> getAuthExtents()
	{
		List<AuthExtent> theExtents = new ArrayList<AuthExtent>();
		Set<Integer> extentIds = new HashSet<Integer>();
		
		PriorAuth pa = getPA();
		if (pa != null)
		{
			List<AuthExtentAuthorization> authAuths = getAuthExtentAuthorizations();
			for (AuthExtentAuthorization authAuth : authAuths)
			{
				AuthExtent extent = authAuth.getAuthExtent();
				extentIds.add(extent.getId());
			}
			
			for (Integer id : extentIds)
			{
				AuthExtent extent = null;
				for (AuthExtent ex : pa.getExtents())
				{
					if (ex.getId() == id.intValue()) extent = ex;
				}
				if (extent != null) theExtents.add(extent);
			}
		}
		
		Collections.sort(theExtents);
		return theExtents;
	}


	/**
	 * Same id filtering as getAuthUsages, applied to the parent's extent-authorization links.
	 */
	public List<AuthExtentAuthorization> getAuthExtentAuthorizations()
	{
		Set<AuthExtentAuthorization> extentAuths = new HashSet<AuthExtentAuthorization>();
		List<AuthExtentAuthorization> theAuthExtentAuths = new ArrayList<AuthExtentAuthorization>();
		
		PriorAuth pa = getPA();
		if (pa != null)
		{
			for (AuthExtentAuthorization authAuth : pa.getAuthExtentsAuths())
			{
				if (authAuth.getAuthorization().getId() == this.getId()) extentAuths.add(authAuth);
			}
		}
		
		theAuthExtentAuths.addAll(extentAuths);
		Collections.sort(theAuthExtentAuths);
		return theAuthExtentAuths;
	}
	
	/**
	 * Null both when the record was never linked and when the parent has been garbage collected.
	 */
	public PriorAuth getPA()
	{
		if (_pa != null) return _pa.get();
		return null;
	}
	
	/**
	 * Returns the first failing rule's message, or null when every check passes; the checks run in
	 * the order shown, so that order decides which message appears when several fail.
	 */
	public Object validate(Session session, Facility facility, LocalDate effective)
	{
		String msg = "Please select payor.";
		if (_payor == null) return msg;
		msg = "Please select code.";
		if (_code == null) return msg;
		msg = "Please select original therapist.";
		if (_origTherapist == null) return msg;
		msg = "Please select current therapist.";
		if (_currTherapist == null) return msg;
		if (_status == AuthStatus.APPROVED)
		{
			msg = "PA number required.";
			// Approved records need a PA number of 4 to 12 characters, both dates, and an expiry
			// at least a day after the effective date.
			if (_paNumber.length() == 0) return msg;
			msg = "PA number is too short.";
			if (_paNumber.length() < 4) return msg;
	  msg = "PA number is too long.";
	  if (_paNumber.length() > 12) return msg;
	  msg = "From date is required.";
	  if (_effective == null) return msg;
	  msg = "Through date is required.";
	  if (_expires == null) return msg;
	  msg = "From date must be before through date.";
	  // This rejects the dates unless effective falls at least one day before expires. With
	  // expires on the 10th, an effective date of the 9th passes and the 10th fails.
	  if (_effective.isAfter(getExpires().minusDays(1))) return msg;
	  msg = "Through date must be less than a year after from date.";
	  // An expiry exactly one year after the effective date passes; one day later fails.
	  if (getExpires().isAfter(getEffective().plusYears(1))) return msg;
		}
		// Looked up with the effective argument, not this record's own date; only REQUESTED
		// records are rejected when no CodePayor exists.
		CodePayor codePayor = session.getCodePayor(facility, _payor, _code, effective);
		msg = "Invalid service for payor.";
		if (_status == AuthStatus.REQUESTED && codePayor == null)
			return msg;
		if (_bundle != null)
		{
			// set when the bundle contains the selected code
			boolean found = false;
			// The bundle check fails only when no detail carries the selected code's id.
			for (AuthBundle.Detail detail : _bundle.details())
			{
				if (detail.getCode() != null && detail.getCode().getId() == _code.getId())
					found = true;
			}
			// The bundle name in the message comes from its toString.
			msg = "Selected service is not valid for Bundle '" + _bundle + "'.";
			if (!found)
				return msg;
		}
		return null;
	}
	

	/**
	 * Compares id, user wait, both counts, PA number, effective and expiry dates, status, code,
	 * bundle, both therapists and payor; patient, _thru, the dirty flag and the PriorAuth link are
	 * ignored.
	 */
	public boolean equals(Object o)
	{
		if (o == this) return true;
		if (o == null) return false;
		if (!(o instanceof Authorization)) return false;
		
		Authorization a = (Authorization)o;

		if (_id != a.getId()) return false;
		if (_userWait != a.hasUserWait()) return false;
		if (_proposed != a._proposed) return false;
		if (_granted != a._granted) return false;

		if ((_paNumber == null && a._paNumber != null) ||
			(_paNumber != null && a._paNumber == null) ||
			(_paNumber != null && !_paNumber.equals(a._paNumber))) return false;

		if ((_effective == null && a._effective != null) ||
			(_effective != null && a._effective == null) ||
			(_effective != null && !_effective.equals(a._effective))) return false;

		if ((_expires == null && a._expires != null) ||
			(_expires != null && a._expires == null) ||
			(_expires != null && !_expires.equals(a._expires))) return false;

		if ((_status == null && a._status != null) ||
			(_status != null && a._status == null) ||
			(_status != null && !_status.equals(a._status))) return false;

		if ((_code == null && a._code != null) ||
			(_code != null && a._code == null) ||
			(_code != null && !_code.equals(a._code))) return false;

		if ((_bundle == null && a._bundle != null) ||
			(_bundle != null && a._bundle == null) ||
			(_bundle != null && !_bundle.equals(a._bundle))) return false;

		if ((_origTherapist == null && a._origTherapist != null) ||
			 (_origTherapist != null && !_origTherapist.equals(a._origTherapist)))
		{
			return false;
		}

		if ((_currTherapist == null && a._currTherapist != null) ||
			 (_currTherapist != null && !_currTherapist.equals(a._currTherapist)))
		{
			return false;
		}

		if ((_payor == null && a._payor != null) ||
			 (_payor != null && !_payor.equals(a._payor)))
		{
			return false;
		}

		return true;
	}
	
	
	/**
	 * Consistent with equals, because equal objects must share the same id.
	 */
	public int hashCode() {  return  _id; }

	/**
	 * Orders by payor, then bundle, code text ignoring case, effective date, expiry and finally
	 * id; a key is skipped when either side's value is null. _payor must be non-null.
	 */
	public int compareTo(Authorization o)
	{
		int x = _payor.compareTo(o.getPayor());
		if (x != 0) return x;

		if ((_bundle != null)&&(o._bundle != null))
			x = _bundle.compareTo(o._bundle);
		if (x != 0) return x;

		if ((_code != null)&&(o._code != null))
			x = _code.toString().compareToIgnoreCase(o._code.toString());
		if (x != 0) return x;

		if ((_effective != null)&&(o._effective != null))
			x = _effective.compareTo(o._effective);
		if (x != 0) return x;

		if ((_expires != null)&&(o._expires != null))
			x = _expires.compareTo(o._expires);
		if (x != 0) return x;

		return  _id - o._id;
	}


	/**
	 * The position in this array is the index used by the class, width and field switches below,
	 * so all four must change together.
	 */
	private static final String[] _headers = { "Id", "Payor", "Bundle", "Service", "Therapist", "Proposed", "Granted", "PA#", "From", "Through",
							"Status", "UW" };

	public static int getTableColumnCount() { return _headers.length; }
	/**
	 * Indexes outside 0 to 11 return null here, while getTableColumnName throws
	 * ArrayIndexOutOfBoundsException for them.
	 */
	public static Class getTableColumnClass(int i)
	{
		switch (i)
		{
			case 0 : return Integer.class;
			case 1 : return String.class;
			case 2 : return String.class;
			case 3 : return String.class;
			case 4 : return String.class;
			case 5 : return Integer.class;
			case 6 : return Integer.class;
			case 7 : return String.class;
			case 8 : return RenderLocalDate.class;
			case 9 : return RenderLocalDate.class;
			case 10: return String.class;
			case 11: return Boolean.class;
		}
		
		return null;
	}
	public static String getTableColumnName(int i) { return _headers[i]; }
	/**
	 * Returns -1 for any index without a width.
	 */
	public static int getTableColumnWidth(int i)
	{
		switch (i)
		{
			case 0 : return 60;
			case 1 : return 100;
			case 2 : return 80;
			case 3 : return 220;
			case 4 : return 100;
			case 5 : return 30;
			case 6 : return 30;
			case 7 : return 100;
			case 8 : return 80;
			case 9 : return 80;
			case 10: return 60;
			case 11: return 20;
		}
		
		return -1;
	}


	public Object getTableField(int i)
	{
		switch (i)
		{
			case 0 : return new Integer(_id);
			case 1 : return _payor == null ? "" : _payor.toString();
			// A missing bundle shows as NONE, and other missing references show as empty text.
			case 2 : return _bundle == null ? "NONE" : _bundle.toString();
			case 3 : return _code == null ? "" : _code.toString();
			case 4 : return _currTherapist == null ? "" : _currTherapist.toString();
			case 5 : return new Integer(_proposed);
			case 6 : 
				// with usages, show the sum of their (possibly pending) grants
				Integer granted = new Integer(_granted);
				// For example, usages granted 4 and 6, where the first has a pending grant of 8 in
				// its parent's map, show 14 instead of the stored granted value.
				if (getAuthUsages() != null && getAuthUsages().size() > 0)
				{
					int totalGranted = 0;
					for (AuthUsage au : getAuthUsages())
					{
						int g = 0;
						Map<AuthUsage, Integer> newAuthUsageGrants = au.getPA().getNewAuthUsageGrants();
						if (newAuthUsageGrants != null && newAuthUsageGrants.containsKey(au)) g = newAuthUsageGrants.get(au);
						else g = au.getGranted();
						totalGranted += g;
					}
					granted = new Integer(totalGranted);
				}
				return granted;
			case 7 : return _paNumber;
			case 8 : return _effective;
			// Shows _thru, which the setters keep equal to the expiry.
			case 9 : return _thru;
			case 10: return _status.toString();
			case 11: return new Boolean(_userWait);
			default : break;
		}

		return null;
	}

	/**
	 * After this the record is dirty, and the filters then match every usage or extent link whose
	 * authorization id is also 0.
	 */
	public void clearId()  
	{ 
		setDirty();
		_id = 0;
	}

	public void setPayor(Payor payor) 
	{ 
		setDirty();
		_payor = payor;
	}
							
	public void setUserWait(boolean userWait) 
	{ 
		setDirty();
		_userWait = userWait;
	}
							
	public void setProposed(int proposed) 
	{ 
		setDirty();
		_proposed  = proposed;
	}
							
	public void setGranted(int granted) 
	{ 
		setDirty();
		_granted = granted;
	}
						
	public void setPANumber(String paNumber) 
	{ 
		setDirty();
		_paNumber = paNumber;
	}
						
	public void setEffective(LocalDate date) 
	{ 
		setDirty();
		_effective = date;
	}
						
	public void setAuthBundle(AuthBundle authBundle) 
	{ 
		setDirty();
		_bundle = authBundle;
	}
						
	/**
	 * Both date setters keep _thru and _expires equal, and a null date makes both null.
	 */
	public void setThru(LocalDate date) 
	{ 
		setDirty();
		_thru = date;
		if (date == null) _expires = null;
		else _expires = date;
	}
						
	public void setExpires(LocalDate date) 
	{ 
		setDirty();
		_expires = date;
		_thru = date;
	}
						
	public void setCode(Code code) 
	{ 
		setDirty();
		_code = code;
	}
	public void setOrigTherapist(Therapist therapist) 
	{ 
		setDirty();
		_origTherapist = therapist;
	}
	
	public void setCurrTherapist(Therapist therapist)
	{ 
		setDirty();
		_currTherapist = therapist;
	}

	public void setStatus(AuthStatus status)
	{ 
		setDirty();
		_status = status;
	}
						
	
	/**
	 * Unlike the other setters, this clears the dirty flag rather than setting it.
	 */
	public void setId(int id)
	{ 
		_needSync = false;
		_id = id;
	}

	
	public void setDirty() { _needSync = true; }
	public boolean isDirty() { return _needSync; }
	
	
	public enum AuthStatus
	{
		/**
		 * Declaration order matters: the stream constructor maps a stored value n to values()[n -
		 * 1], so 1 reads as REQUESTED, 2 as APPROVED and 3 as DENIED, whatever the 0-based id
		 * given here.
		 */
		REQUESTED(0, "Requested"), APPROVED(1, "Approved"),DENIED(2, "Denied");
		
		private int _id;
		private String _desc;
		
		AuthStatus(int id, String desc)
		{
			_id = id;
			_desc = desc;
		}
		
		public int getId() { return _id; }
		public String toString() { return _desc; }
	}
	
	/**
	 * Returns a new list holding the same Authorization objects, not copies. When status is
	 * non-null, each input object is set to it and marked dirty. A null list yields null.
	 */
	public static List<Authorization> copy(List<Authorization> auths, AuthStatus status)
	{
		if (auths == null) return null;
		List<Authorization> copies = new ArrayList<Authorization>(auths.size());
		
		for (Authorization auth : auths)
		{
			if (status != null) auth.setStatus(status);
			
			copies.add(auth);
		}
		
		return copies;
	}

}
