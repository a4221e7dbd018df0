/*
 * Holds one postal address with its phone, name and type, and moves it to and from the server over
 * HTTPComm data streams. load fetches every address in one call and groups the addresses into
 * lists keyed by the int that precedes each record, each list sorted by id. An address built
 * without an id is flagged for sync. send writes such an address once, takes the server's detail
 * code as its new id and clears the flag. validate returns the first failing rule's message, or
 * null when every check passes.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Address implements Serializable, Id {

	private int _id;
	private String _addr1;
	private String _addr2;
	private String _city;
	private State _state;
	private String _zip;
	private String _phone;
	private String _name;
	private AddrType _type;
	/**
	 * True only for addresses made by the id-less constructor; send writes nothing while it is
	 * false, and sets it false after a write.
	 */
	private boolean _needSync = false;

	public Address(int id, String a1, String a2, String c, State s, String z,
			String p, String n, AddrType t) {
		_id = id;
		_addr1 = a1;
		_addr2 = a2;
		_city = c;
		_state = s;
		_zip = z;
		_phone = p;
		_name = n;
		_type = t;
	}

	public Address(String a1, String a2, String c, State s, String z,
			String p, String n, AddrType t) {
		this(0, a1, a2, c, s, z, p, n, t);
		_needSync = true;
	}

	/**
	 * Reads the fields in the order id, type index, addr1, addr2, city, state code, zip, phone and
	 * name, and the type index must be 0 to 3 or AddrType throws. _state becomes the last entry in
	 * states whose code matches, and stays null when none does, which validate then rejects.
	 */
	public Address(List<State> states, DataInput dais) throws Exception {
		_id = dais.readInt();
		_type = new AddrType(dais.readInt());
		_addr1 = dais.readUTF();
		_addr2 = dais.readUTF();
		_city = dais.readUTF();
		String s = dais.readUTF();
		_zip = dais.readUTF();
		_phone = dais.readUTF();
		_name = dais.readUTF();
		for (State st : states)
			if (st.getCode().equals(s))
				_state = st;
	}

	public int getId() {
		return _id;
	}

	public String getAddr1() {
		return _addr1;
	}

	public String getAddr2() {
		return _addr2;
	}

	public String getCity() {
		return _city;
	}

	public State getState() {
		return _state;
	}

	public String getZip() {
		return _zip;
	}

	public String getPhone() {
		return _phone;
	}

	public String getName() {
		return _name;
	}

	public AddrType getType() {
		return _type;
	}

	public String toString() {
		return _name;
	}

	public static Map<Integer, List<Address>> load(Session s, HTTPComm comm)
			throws Exception {
		List<State> states = s.getStates();

		Transaction.log("Milan_GetAddresses", 1);
		comm.getOutput("Milan_GetAddresses", 1);
		DataInput dais = comm.getInput();
		Transaction.processReturnHeader(dais, 1);

		Map<Integer, List<Address>> rval = new HashMap<Integer, List<Address>>();

		// The stream is a series of key ints, each followed by one address record, and a key of 0
		// ends it; records that share a key land in the same list.
		int id = 0;
		while ((id = dais.readInt()) != 0) {
			List<Address> lst = rval.get(id);
			if (lst == null) {
				lst = new ArrayList<Address>();
				rval.put(id, lst);
			}
			Address addr = new Address(states, dais);
			if (addr.getType() != null) // skip unsupported types
				lst.add(addr);
		}
		for (List<Address> lst : rval.values())
			Collections.sort(lst, new IdUtils.OrderById());

		return rval;
	}

	public Object validate() {
		return validate(false);
	}

	/**
	 * Length limits are checked before the blank-field, state and zip-digit checks, so an
	 * over-long field is reported first.
	 */
	public Object validate(boolean b) {
		if (_addr1.length() > 250)
			return "Address 1 is too long.";
		else if (_addr2.length() > 250)
			return "Address 2 is too long.";
		else if (_city.length() > 20)
			return "City is too long.";
		else if (_zip.length() > 10)
			return "Zip code is too long.";
		else if (_phone.length() > 40)
			return "Phone is too long.";
		else if (_name.length() > 40)
			return "Name is too long.";
		if (_name.length() == 0)
			return "Name must not be blank.";
		if (_addr1.length() == 0)
			return "Address 1 must not be blank.";
		if (_city.length() == 0)
			return "City must not be blank.";
		if (_state == null)
			return "You must select a state from the list.";
		if (_zip.length() == 0)
			return "Zip code must not be blank.";
		// Only digits count: "12345-6789" strips to nine digits and passes, while "1234" leaves
		// four and fails.
		String zp = _zip.replaceAll("\\D", "");
		if ((zp.length() != 5) && (zp.length() != 9))
			return "Zip code must contain either five or nine digits.";
		return null;
	}

	public boolean send(int patientId, HTTPComm comm) throws Exception {
		if (!_needSync)
			return false;
		Transaction.log("Milan_AddAddress", 1, "Send");
		DataOutput daos = comm.getOutput("Milan_AddAddress", 1);
		daos.writeInt(_id);
		daos.writeInt(patientId);
		// The server takes the type as a one-based number, so local index 2 (Primary) goes out as
		// 3, and a missing type goes out as 1.
		daos.writeInt((_type == null) ? 1 : _type.getId() + 1);
		daos.writeUTF(_addr1);
		daos.writeUTF(_addr2);
		daos.writeUTF(_city);
		daos.writeUTF(_state.getCode());
		daos.writeUTF(_zip);
		daos.writeUTF(_phone);
		daos.writeUTF(_name);

		// The return header's detail code replaces the id written above.
		_id = Transaction.processReturnHeader(comm.getInput(), 1).detailCode;

		_needSync = false;
		return true;
	}

	/**
	 * Equal when all text fields and the state match; an address with a null state equals only
	 * itself, and types are compared only when both sides have one.
	 */
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (o == null)
			return false;
		if (!(o instanceof Address))
			return false;
		Address a = (Address) o;
		if (!_addr1.equals(a.getAddr1()))
			return false;
		if (!_addr2.equals(a.getAddr2()))
			return false;
		if (!_city.equals(a.getCity()))
			return false;
		if ((a.getState() == null) || (_state == null))
			return false;
		if (!_state.equals(a.getState()))
			return false;
		if (!_zip.equals(a.getZip()))
			return false;
		if (!_phone.equals(a.getPhone()))
			return false;
		if (!_name.equals(a.getName()))
			return false;
		// Types are not must-have:
		if ((_type != null) && (a.getType() != null)
				&& (a.getType().getId() != _type.getId()))
			return false;
		return true;
	}

	/**
	 * Hashes only fields that equals always compares, so equal addresses get equal hashes.
	 */
	public int hashCode() {
		return _addr1.hashCode() ^ _addr2.hashCode() ^ _city.hashCode()
				^ _state.hashCode() ^ _zip.hashCode();
	}

	/**
	 * An index into the four names in types; both constructors reject anything outside that list.
	 */
	public static class AddrType implements Serializable {

		private static final String[] types;
		static {
			types = new String[] { "Billing", "Contact", "Primary", "Work" };
		}

		private int _type;

		public AddrType(int type) throws Exception {
			if ((type < 0) || (type >= types.length)) {
				throw new Exception("Unknown Address Type");
			}
			_type = type;
		}

		/**
		 * Matches exactly and case-sensitively, so "Work" gives index 3 while "work" throws.
		 */
		public AddrType(String n) throws Exception {
			_type = -1;
			for (int i = 0; i < types.length; i++)
				if (n.equals(types[i]))
					_type = i;
			if (_type < 0)
				throw new Exception("Unknown Address Type");
		}

		public int getId() {
			return _type;
		}

		public String toString() {
			return types[_type];
		}

		public static AddrType[] getTypes() {
			AddrType[] vals = new AddrType[types.length];
			try {
				for (int i = 0; i < types.length; i++)
					vals[i] = new AddrType(i);
			} catch (Exception ignore) {
			}
			return vals;
		}

	}

}
