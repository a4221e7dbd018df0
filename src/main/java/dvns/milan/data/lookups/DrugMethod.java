/*
 * Models one drug-method lookup entry, which carries an integer administration-route value besides
 * its id, code and name. load requests the set, checks the reply header, and decodes id-prefixed
 * records through the DataInput constructor until it reads a zero id. The list it returns is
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

public class DrugMethod implements Id, Serializable {

	private String _name;
	private String _APSCode;
	private int _id;
	private int _drugAdminRoute;

	public DrugMethod(int id, DataInput input) throws Exception {
		_id = id;
		// The route int comes before the code and the name on the wire; reading these out of order
		// would corrupt every later field.
		_drugAdminRoute = input.readInt();
		_APSCode = input.readUTF();
		_name = input.readUTF();
	}

	public DrugMethod(int id, int drugAdminRoute, String APSCode, String name) {
		_id = id;
		_drugAdminRoute = drugAdminRoute;
		_APSCode = APSCode;
		_name = name;
	}

	public int getId() {
		return _id;
	}

	public int getDrugAdminRoute() {
		return _drugAdminRoute;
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
	 * Equality uses only the id, so entries with the same id but different route values still
	 * match.
	 */
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof DrugMethod))
			return false;
		DrugMethod other = (DrugMethod) obj;
		if (_id != other._id)
			return false;
		return true;
	}

	public static List<DrugMethod> load(HTTPComm comm) throws Exception {
		comm.getOutput("Milan_GetDrugMethod", 1);
		DataInput input = comm.getInput();
		Transaction.processReturnHeader(input, 1);
		List<DrugMethod> items = new ArrayList<DrugMethod>();
		int id;
		// A zero id marks the end of the records and is never turned into an entry.
		while ((id = input.readInt()) != 0) {
			items.add(new DrugMethod(id, input));
		}
		Collections.sort(items, new IdUtils.OrderById());
		return Collections.unmodifiableList(items);
	}

}
