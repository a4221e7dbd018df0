package dvns.data;

import dvns.util.DateUtils;

import java.io.Serializable;
import java.util.Objects;

import org.joda.time.LocalDate;

/**
 * A named record with a validity window, the base of Patient, Therapist, Facility, User, DiagCode
 * and ClientSetting. Ordering is by name ignoring case, then by id, and never reads the dates, so
 * placeholders named with a leading space (" *ANY*") sort first even with null dates. Equality
 * needs the id, name and both dates to match, while the hash uses the id alone.
 */
public class LinkItem implements Id, Serializable, Comparable<LinkItem> {

	//--- constructors ---//

	/**
	 * An item valid from 1900-01-01 to 9999-12-31.
	 */
	public LinkItem(int id, String name) {
		this(id, name, DateUtils.LOCALTIMEBEGINS, DateUtils.LOCALTIMEENDS);
	}

	public LinkItem(int id, String name, LocalDate effective, LocalDate expires) {
		_id = id;
		_name = name;
		_effective = effective;
		_expires = expires;
	}

	//--- fields ---//

	protected int _id;
	protected String _name;
	protected LocalDate _effective;
	protected LocalDate _expires;

	//--- accessors ---//

	@Override
	public int getId() { return _id; }
	public String getName() {
		return _name;
	}
	@Override
	public String toString() {
		return _name;
	}
	public LocalDate getEffective() {return _effective;}
	public LocalDate getExpires() {return _expires;}

	//--- class implementation ---//

	/**
	 * Returns null when both dates are set, otherwise the message. Subclasses run this first and
	 * then read the dates freely.
	 */
	public Object validate() {
		if (_effective == null) return "Effective may not be blank";
		if (_expires == null) return "Expires may not be blank";
		return null;
	}

	//--- identity & ordering ---//

	public boolean equals(Object o) {
		if (o==this) return true;
		if (!(o instanceof LinkItem)) return false;
		LinkItem x = (LinkItem) o;
		return this._id == x._id
				&& Objects.equals(this._name, x._name)
				&& Objects.equals(this._effective, x._effective)
				&& Objects.equals(this._expires, x._expires);
	}

	public int compareTo(LinkItem x) {
		int fc = this._name.compareToIgnoreCase(x._name);
		if (fc != 0) return fc;
		return this._id - x._id;
	}

	public int hashCode() {
		return _id;
	}
}
