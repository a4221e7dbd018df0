/*
 * Represents one employment-status lookup entry, which has a validity flag, and loads the full set
 * from the server. load checks the reply header and parses records until a zero id. validValues
 * does not contact the server: it filters the statuses the session already holds and returns only
 * those flagged valid.
 */
package dvns.milan.data.lookups;

import dvns.data.Id;
import dvns.milan.data.Session;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EmploymentStatus implements Id, Serializable {

	private int _id;
	private String _desc;
	private String _code;
	private boolean _valid;

	public EmploymentStatus(int id, DataInput input) throws Exception {
		_id = id;
		// The flag is true only for the value 1; 0, 2 or any other int leaves the status invalid.
		_valid = input.readInt() == 1;
		_code = input.readUTF();
		_desc = input.readUTF();
	}

	public EmploymentStatus(int id, int valid, String code, String desc) {
		_id = id;
		_valid = valid == 1;
		_code = code;
		_desc = desc;
	}

	public boolean isValid() { return _valid; }

	/**
	 * This filters whatever list session.getEmploymentStatuses returns and keeps its order; if no
	 * status is valid, the result is a zero-length array.
	 */
	public static EmploymentStatus[] validValues(Session session) {
		List<EmploymentStatus> list = new ArrayList<EmploymentStatus>();
		for (EmploymentStatus status : session.getEmploymentStatuses())
			if (status.isValid())
				list.add(status);
		return list.toArray(new EmploymentStatus[0]);
	}

	public int getId() {
		return _id;
	}

	public String toString() {
		return _desc;
	}

	/**
	 * Two statuses are equal when their ids match, even if their validity or text differs.
	 */
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof EmploymentStatus))
			return false;
		EmploymentStatus other = (EmploymentStatus) obj;
		if (_id != other._id)
			return false;
		return true;
	}

	public static List<EmploymentStatus> load(HTTPComm comm) throws Exception {
		comm.getOutput("Milan_GetEmploymentStatus", 1);
		DataInput input = comm.getInput();
		Transaction.processReturnHeader(input, 1);
		List<EmploymentStatus> items = new ArrayList<EmploymentStatus>();
		int id;
		// An id of 0 ends the records, so a status with id 0 cannot be loaded.
		while ((id = input.readInt()) != 0) {
			items.add(new EmploymentStatus(id, input));
		}
		Collections.sort(items, new IdUtils.OrderById());
		return Collections.unmodifiableList(items);
	}

}
