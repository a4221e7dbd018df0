/*
 * Models one drug-frequency lookup entry, which adds an integer frequency value to the usual id,
 * code and name. load requests the set, checks the reply header, and parses records until a zero
 * id, with each record decoded by the DataInput constructor. The result is sorted and
 * unmodifiable.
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

public class DrugFreq implements Id, Serializable {

	private String _name;
	private String _APSCode;
	private int _id;
	private int _drugFrequency;

	public DrugFreq(int id, DataInput input) throws Exception {
		_id = id;
		// Each record carries one int ahead of the two strings, so this int must be read first or
		// the following readUTF calls would misparse the stream.
		_drugFrequency = input.readInt();
		_APSCode = input.readUTF();
		_name = input.readUTF();
	}

	public DrugFreq(int id, int drugFrequency, String APSCode, String name) {
		_id = id;
		_drugFrequency = drugFrequency;
		_APSCode = APSCode;
		_name = name;
	}

	public int getId() {
		return _id;
	}

	public int getDrugFrequency() {
		return _drugFrequency;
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
	 * Entries are matched by id only; frequency, code and name are ignored.
	 */
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof DrugFreq))
			return false;
		DrugFreq other = (DrugFreq) obj;
		if (_id != other._id)
			return false;
		return true;
	}

	public static List<DrugFreq> load(HTTPComm comm) throws Exception {
		comm.getOutput("Milan_GetDrugFrequency", 1);
		DataInput input = comm.getInput();
		Transaction.processReturnHeader(input, 1);
		List<DrugFreq> items = new ArrayList<DrugFreq>();
		int id;
		// The loop ends on id 0; if the reply holds no entries, the returned list is empty.
		while ((id = input.readInt()) != 0) {
			items.add(new DrugFreq(id, input));
		}
		Collections.sort(items, new IdUtils.OrderById());
		return Collections.unmodifiableList(items);
	}

}
