/*
 * Represents one employment-type lookup entry with two flags: one marks an employment type and the
 * other marks not being in the labor force. load parses these entries from a server reply until a
 * zero id. isValidFor uses the flags and the type's own id to decide whether a type fits a given
 * EmploymentStatus.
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

public class EmploymentType implements Id, Serializable {

	private int _id;
	private String _desc;
	private String _code;
	private boolean _isEmploymentType;
	private boolean _isNotInLaborForce;

	public EmploymentType(int id, DataInput input) throws Exception {
		_id = id;
		// The two flag ints come in fixed order before the strings, and only the value 1 sets a
		// flag.
		_isEmploymentType = input.readInt() == 1;
		_isNotInLaborForce = input.readInt() == 1;
		_code = input.readUTF();
		_desc = input.readUTF();
	}

	public EmploymentType(int id, int isEmploymentType, int isNotInLaborForce, String code, String desc) {
		_id = id;
		_isEmploymentType = isEmploymentType == 1;
		_isNotInLaborForce = isNotInLaborForce == 1;
		_code = code;
		_desc = desc;
	}

	public int getId() {
		return _id;
	}

	public String toString() {
		// This joins the code and the description, so code A with description Full prints as "A:
		// Full".
		return _code + ": " + _desc;
	}

	public String getAPSCode() {
		return _code;
	}

	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof EmploymentType))
			return false;
		EmploymentType other = (EmploymentType) obj;
		if (_id != other._id)
			return false;
		return true;
	}

	public static List<EmploymentType> load(HTTPComm comm) throws Exception {
		comm.getOutput("Milan_GetEmploymentType", 1);
		DataInput input = comm.getInput();
		Transaction.processReturnHeader(input, 1);
		List<EmploymentType> items = new ArrayList<EmploymentType>();
		int id;
		while ((id = input.readInt()) != 0) {
			items.add(new EmploymentType(id, input));
		}
		Collections.sort(items, new IdUtils.OrderById());
		return Collections.unmodifiableList(items);
	}

	public boolean isEmploymentType() { return _isEmploymentType; }
	public boolean isNotLaborType() { return _isNotInLaborForce;	}

	// Which types may be chosen depends on the employment status id
	public boolean isValidFor(EmploymentStatus status) {
		// Statuses 1 and 2 accept any employment type, status 3 accepts only the type with id 4
		// whatever its flags, status 4 accepts not-in-labor-force types, and any other status id
		// rejects every type. For example, a type with id 4 and both flags false is still valid
		// for status 3.
		switch (status.getId()) {
		case 1:
		case 2:
			return isEmploymentType();
		case 3:
			return getId() == 4;
		case 4:
			return isNotLaborType();
		default:
			return false;
		}
	}

	/**
	 * A type with neither flag set fails this check.
	 */
	public boolean isValid() { return isEmploymentType() || isNotLaborType();
	}

}
