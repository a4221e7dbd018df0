/*
 * Describes a treatment service catalog entry with id, name and family, read from the server by
 * load. load reads records until a zero id and sorts them by id, while compareTo orders by name.
 * equals is identity, so two instances with the same id are never equal.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TxService implements Serializable, Id, Comparable<TxService> {
	private int _id;
	private String _name;
	private int _family;

	/**
	 * The caller has already read the id; family is read before name to follow the record layout.
	 */
	public TxService(int id, DataInput in) throws Exception {
		_id = id;
		_family = in.readInt();
		_name = in.readUTF();
	}

	public TxService(int id, String name, int f) {
		_id = id;
		_name = name;
		_family = f;
	}

	public static TxService getBogus() {
		return new TxService(0, " *ANY*", 0);
	}

	public int compareTo(TxService s) {return _name.compareTo(s._name);}

	public int getId() {return _id;}
	/**
	 * Services 1 and 16 are the only ones not requiring objectives.
	 */
	public boolean objsRequired() {return _id != 1 && _id != 16;}
	/**
	 * For the listed ids the count is quartered, e.g. 8 becomes 2; all others return n unchanged.
	 */
	public float getSessions(float n) {
		switch (_id) {
		case 10:
		case 11:
		case 12:
		case 13:
		case 17:
		case 18:
		case 19:
		case 33:
		case 34:
		case 36:
		case 41:
		case 42:
		case 43:
		case 44:
				return n / 4;
		}
		return n;
	}
	public int getFamily() {return _family;}

	@Override
	public String toString() {return _name;}
	@Override
	public boolean equals(Object obj) {
		return (this == obj);
	}

	public static List<TxService> load(HTTPComm comm) throws Exception {
		comm.getOutput("Milan_GetTxServices", 1);
		DataInput in = comm.getInput();
		Transaction.processReturnHeader(in, 1);

		List<TxService> services = new ArrayList<TxService>();
		int id;
		// A zero id ends the list, so no loaded service can have id 0, the id getBogus uses.
		while ((id = in.readInt()) != 0)
			services.add(new TxService(id, in));
		Collections.sort(services, new IdUtils.OrderById());
		return Collections.unmodifiableList(services);
	}
}
