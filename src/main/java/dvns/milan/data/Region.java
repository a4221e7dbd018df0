/*
 * Holds a region: an id, a name and optional effective and expiry dates. load fetches every region
 * from the Milan_GetRegions call, reads records until an id of 0 and returns them sorted and
 * read-only. send writes one region in the same field order. equals compares all four fields,
 * hashCode uses only the id, and compareTo orders by name ignoring case.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.joda.time.LocalDate;

public class Region implements Id, Serializable, Comparable<Region> {

	//--- constructors ---//
	
	/**
	 * Use the factory load() for an immutable list
	 */
	public Region(int id, String name, LocalDate effective, LocalDate expires) {
		_id = id;
		_name = name;
		_effective = effective;
		_expires = expires;
	}
	
	/**
	 * Copies the given region.
	 */
	public Region(Region from) {
		_id = from._id;
		_name = from._name;
		_effective = from._effective;
		_expires = from._expires;
	}

	//-- Factory
	
	public static Region getBogusA() {
		// Both placeholders carry id 0, the same value load reads as the end of the list, and have
		// no dates.
		return new Region(0, " *ANY*", null, null);
	}

	public static Region getBogusN() {
		return new Region(0, "NONE", null, null);
	}
	
	//--- fields ---//
	
	private int _id;
	private String _name;
	private LocalDate _effective;
	private LocalDate _expires;
	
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
	
	public void send(DataOutput out) throws Exception {
		// The field order here matches the record layout load reads: id, name, effective date,
		// expiry date.
		out.writeInt(_id);
		out.writeUTF(_name);
		out.writeUTF(DateUtils.formatSQLDate(_effective));
		out.writeUTF(DateUtils.formatSQLDate(_expires));
	}

	//--- identity & ordering ---//
	
	public boolean equals(Object o) {
		if (o==this) return true;
		if (o==null) return false;
		if (!(o instanceof Region)) return false;
		Region x = (Region) o;
		if (this._id != x._id) return false;
		// The name must be non-null here, or this comparison throws.
		if (! this._name.equals(x._name)) return false;
		if (! Objects.equals(this._effective, x._effective)) return false;
		if (! Objects.equals(this._expires, x._expires)) return false;
		return true;
	}

	public int compareTo(Region x) {
		int fc = this._name.compareToIgnoreCase(x._name);
		if (fc != 0) return fc;
		// Equal names fall back to descending id order. Comparing id 3 with id 7 gives 7 - 3 = 4,
		// so 3 sorts after 7.
		return x.getId() - this._id;
	}
	
	public int hashCode() {
		// Only the id is hashed, so regions that are equal on all four fields always share a hash.
		return _id;
	}
	
	//--- factories ---//

	public static List<Region> load(HTTPComm sock) throws Exception {
		final String p = "Milan_GetRegions";
		final int vf = 1;
		Transaction.log(p, vf);
		sock.getOutput(p, vf);
		DataInput in = sock.getInput();
		// The return header is processed before any record is read.
		Transaction.processReturnHeader(in, vf);
		//-- read in DataInput, the list ends with id 0
		ArrayList<Region> ret = new ArrayList<Region>();
		int id = in.readInt();
		// The terminating 0 is consumed but not stored.
		while (id != 0) {
			Region r = new Region(
					id,
					in.readUTF(),
					DateUtils.UTF2LocalDate(in.readUTF()),
					DateUtils.UTF2LocalDate(in.readUTF()));
			ret.add(r);
			id = in.readInt();
		}
		// The result is sorted by IdUtils.OrderById, not by compareTo's name order, and then
		// wrapped so callers cannot modify it.
		Collections.sort(ret,new IdUtils.OrderById());
		return Collections.unmodifiableList(ret);
	}


}
