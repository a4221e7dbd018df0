package dvns.data;

import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTimeZone;

/**
 * A time zone the server knows by id, with its Joda id (the canonical name) and the short name
 * shown to users, which is also toString(). Equality and the hash use the id alone.
 */
public class CustomTimeZone implements Id, Serializable {

	//--- constructors ---//

	/**
	 * Use the factory load() for the server's list
	 */
	public CustomTimeZone(int id, String canonicalName, String displayName) {
		_id = id;
		_canonicalName = canonicalName;
		_displayName = displayName;
	}

	//--- fields ---//

	private int _id;
	private String _canonicalName;
	private String _displayName;

	//--- accessors ---//

	@Override
	public int getId() { return _id; }
	public String getCanonicalName() {return _canonicalName;}
	public String getDisplayName() {return _displayName;}
	public DateTimeZone getZone() {return DateTimeZone.forID(_canonicalName);}
	@Override
	public String toString() {
		return _displayName;
	}

	//--- identity ---//

	public boolean equals(Object o) {
		return (o instanceof CustomTimeZone) && ((CustomTimeZone) o)._id == _id;
	}

	public int hashCode() {
		return _id;
	}

	//--- factories ---//

	public static List<CustomTimeZone> load(HTTPComm sock) throws Exception {
		final String p = "Milan_GetTimeZones";
		final int vf = 1;
		Transaction.log(p, vf);
		// The request has no body beyond the header written by getOutput.
		sock.getOutput(p, vf);
		DataInput in = sock.getInput();
		Transaction.processReturnHeader(in, vf);
		//-- id, canonical name, display name; the list ends with id 0
		ArrayList<CustomTimeZone> ret = new ArrayList<CustomTimeZone>();
		int id = in.readInt();
		while (id != 0) {
			ret.add(new CustomTimeZone(id, in.readUTF(), in.readUTF()));
			id = in.readInt();
		}
		Collections.sort(ret,new IdUtils.OrderById());
		return Collections.unmodifiableList(ret);
	}
}
