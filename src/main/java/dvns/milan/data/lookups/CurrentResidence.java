/*
 * Holds one current-residence lookup entry and builds the full entry list from a server reply.
 * load sends the request through comm and checks the reply header. It then reads id-prefixed
 * records until an id of zero, hands each to the DataInput constructor, and returns the entries
 * sorted and read-only.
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

public class CurrentResidence implements Id, Serializable {

	private String _name;
	private String _APSCode;
	private int _id;

	/**
	 * The fields follow the id in wire order, code first and then name; swapping these reads would
	 * swap the two strings.
	 */
	public CurrentResidence(int id, DataInput input) throws Exception {
		_id = id;
		_APSCode = input.readUTF();
		_name = input.readUTF();
	}

	public CurrentResidence(int id, String APSCode, String name) {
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
	 * Only the id is compared, so two entries with the same id but different names count as equal.
	 */
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof CurrentResidence))
			return false;
		CurrentResidence other = (CurrentResidence) obj;
		if (_id != other._id)
			return false;
		return true;
	}

	public static List<CurrentResidence> load(HTTPComm comm) throws Exception {
		comm.getOutput("Milan_GetCurrentResidence", 1);
		DataInput input = comm.getInput();
		Transaction.processReturnHeader(input, 1);
		List<CurrentResidence> items = new ArrayList<CurrentResidence>();
		int id;
		// A zero id ends the list, so a reply whose first int is 0 yields an empty list, and no
		// entry with id 0 can be loaded.
		while ((id = input.readInt()) != 0) {
			items.add(new CurrentResidence(id, input));
		}
		Collections.sort(items, new IdUtils.OrderById());
		return Collections.unmodifiableList(items);
	}

}
