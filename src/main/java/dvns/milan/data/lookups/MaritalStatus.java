/*
 * Represents one marital-status lookup entry and builds the full list from a server reply. load
 * checks the header and reads id-prefixed records through the DataInput constructor until a zero
 * id appears. The list it returns is sorted and cannot be modified.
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

public class MaritalStatus implements Id, Serializable {

	private String _name;
	private String _APSCode;
	private int _id;

	/**
	 * This reads the code first and the name second, matching the order in which they arrive on
	 * the wire.
	 */
	public MaritalStatus(int id, DataInput input) throws Exception {
		_id = id;
		_APSCode = input.readUTF();
		_name = input.readUTF();
	}

	public MaritalStatus(int id, String APSCode, String name) {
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
	 * Equality uses only the id; the code and the name are ignored.
	 */
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof MaritalStatus))
			return false;
		MaritalStatus other = (MaritalStatus) obj;
		if (_id != other._id)
			return false;
		return true;
	}

	public static List<MaritalStatus> load(HTTPComm comm) throws Exception {
		comm.getOutput("Milan_GetMaritalStatus", 1);
		DataInput input = comm.getInput();
		Transaction.processReturnHeader(input, 1);
		List<MaritalStatus> items = new ArrayList<MaritalStatus>();
		int id;
		// A reply that starts with id 0 produces an empty list.
		while ((id = input.readInt()) != 0) {
			items.add(new MaritalStatus(id, input));
		}
		Collections.sort(items, new IdUtils.OrderById());
		return Collections.unmodifiableList(items);
	}

}
