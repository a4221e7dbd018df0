/*
 * Represents one disability lookup entry and loads the whole set from a server reply. load issues
 * the request, checks the reply header, and reads records until it meets a zero id, passing each
 * to the DataInput constructor. The sorted list it returns cannot be changed.
 */
package dvns.milan.data.lookups;

import dvns.data.Id;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Disability implements Id, Serializable {

	private String _name;
	private String _APSCode;
	private int _id;

	/**
	 * The caller has already read the id, so this reads only the two UTF strings that follow it,
	 * code before name.
	 */
	public Disability(int id, DataInput input) throws Exception {
		_id = id;
		_APSCode = input.readUTF();
		_name = input.readUTF();
	}

	public Disability(int id, String APSCode, String name) {
		_id = id;
		_APSCode = APSCode;
		_name = name;
	}

	public int getId() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	public String getAPSCode() {
		return _APSCode;
	}

	public String toString() {
		return _name;
	}

	/**
	 * Equality depends on the id alone.
	 */
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof Disability))
			return false;
		Disability other = (Disability) obj;
		if (_id != other._id)
			return false;
		return true;
	}

	public static List<Disability> load(HTTPComm comm) throws Exception {
		comm.getOutput("Milan_GetDisability", 1);
		DataInput input = comm.getInput();
		Transaction.processReturnHeader(input, 1);
		List<Disability> items = new ArrayList<Disability>();
		int id;
		// Reading stops at the first id of 0, which acts as the end marker rather than as an
		// entry.
		while ((id = input.readInt()) != 0) {
			items.add(new Disability(id, input));
		}
		Collections.sort(items, new IdUtils.OrderById());
		return Collections.unmodifiableList(items);
	}

}
