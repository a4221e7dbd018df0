/*
 * Models one drug-used lookup entry, which adds an integer drug type to the id, code and name.
 * load requests the set, checks the reply header, and reads records until a zero id, with the
 * DataInput constructor decoding each one. The entries come back sorted by id and cannot be
 * modified.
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

public class DrugUsed implements Id, Serializable {

	private String _name;
	private String _APSCode;
	private int _id;
	private int _drugType;

	public DrugUsed(int id, DataInput input) throws Exception {
		_id = id;
		// The drug-type int is read before the strings because it comes first in each record after
		// the id.
		_drugType = input.readInt();
		_APSCode = input.readUTF();
		_name = input.readUTF();
	}

	public DrugUsed(int id, int drugType, String APSCode, String name) {
		_id = id;
		_drugType = drugType;
		_APSCode = APSCode;
		_name = name;
	}

	public int getId() {
		return _id;
	}

	public int getDrugType() {
		return _drugType;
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
	 * Only ids are compared, so drug type, code and name play no part in equality.
	 */
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof DrugUsed))
			return false;
		DrugUsed other = (DrugUsed) obj;
		if (_id != other._id)
			return false;
		return true;
	}

	public static List<DrugUsed> load(HTTPComm comm) throws Exception {
		comm.getOutput("Milan_GetDrugUsed", 1);
		DataInput input = comm.getInput();
		Transaction.processReturnHeader(input, 1);
		List<DrugUsed> items = new ArrayList<DrugUsed>();
		int id;
		// Reading continues until an id of 0 arrives; an empty reply gives an empty list.
		while ((id = input.readInt()) != 0) {
			items.add(new DrugUsed(id, input));
		}
		Collections.sort(items, new IdUtils.OrderById());
		return Collections.unmodifiableList(items);
	}

}
