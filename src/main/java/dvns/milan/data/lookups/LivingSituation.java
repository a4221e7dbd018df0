/*
 * Represents one living-situation lookup entry and loads the full set from a server reply. load
 * requests the data, checks the reply header, and reads records until it meets a zero id, decoding
 * each through the DataInput constructor. It returns the entries sorted and read-only.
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

public class LivingSituation implements Id, Serializable {

	private String _name;
	private String _APSCode;
	private int _id;

	/**
	 * Each record holds the code and then the name after the id; reversing these reads would swap
	 * the two strings.
	 */
	public LivingSituation(int id, DataInput input) throws Exception {
		_id = id;
		_APSCode = input.readUTF();
		_name = input.readUTF();
	}

	public LivingSituation(int id, String APSCode, String name) {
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
	 * Two entries are equal when their ids match.
	 */
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof LivingSituation))
			return false;
		LivingSituation other = (LivingSituation) obj;
		if (_id != other._id)
			return false;
		return true;
	}

	public static List<LivingSituation> load(HTTPComm comm) throws Exception {
		comm.getOutput("Milan_GetLivingSituation", 1);
		DataInput input = comm.getInput();
		Transaction.processReturnHeader(input, 1);
		List<LivingSituation> items = new ArrayList<LivingSituation>();
		int id;
		// A zero id marks the end of the list, so no entry with id 0 can be loaded.
		while ((id = input.readInt()) != 0) {
			items.add(new LivingSituation(id, input));
		}
		Collections.sort(items, new IdUtils.OrderById());
		return Collections.unmodifiableList(items);
	}

}
