package dvns.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

/**
 * A person's last, first and middle name, sent as three UTF strings in that order. Equality,
 * hashing and ordering use all three, last name first.
 */
public class Name implements Serializable, Comparable {

	//--- constructors ---//

	public Name() {
		this("", "", "");
	}

	public Name(String last, String first, String middle) {
		_last = last;
		_first = first;
		_middle = middle;
	}

	public Name(DataInput in) throws IOException {
		_last = in.readUTF();
		_first = in.readUTF();
		_middle = in.readUTF();
	}

	//--- fields ---//

	private String _last;
	private String _first;
	private String _middle;

	//--- accessors ---//

	public String getLast() {return _last;}
	public String getFirst() {return _first;}
	public String getMiddle() {return _middle;}
	/**
	 * The first n characters of the middle name, or all of it when shorter.
	 */
	public String getMiddle(int n) {
		return _middle.length() > n ? _middle.substring(0, n) : _middle;
	}

	//--- class implementation ---//

	public void send(DataOutput out) throws IOException {
		out.writeUTF(_last);
		out.writeUTF(_first);
		out.writeUTF(_middle);
	}

	public Object validate() {
		return validate("Patient");
	}

	/**
	 * Last and first names are required and each part is held to 40 characters. The label leads
	 * the message; null means valid.
	 */
	public Object validate(String label) {
		Object r;
		if ((r = Validator.require(_last, label, "last name", 40)) != null) return r;
		if ((r = Validator.require(_first, label, "first name", 40)) != null) return r;
		return Validator.limit(_middle, label, "middle name", 40);
	}

	//--- identity & ordering ---//

	public boolean equals(Object o) {
		if (!(o instanceof Name)) return false;
		Name x = (Name) o;
		return _last.equals(x._last) && _first.equals(x._first) && _middle.equals(x._middle);
	}

	public int hashCode() {
		return _last.hashCode() ^ _first.hashCode() ^ _middle.hashCode();
	}

	public int compareTo(Object o) {
		Name x = (Name) o;
		int c = _last.compareTo(x._last);
		if (c == 0) c = _first.compareTo(x._first);
		if (c == 0) c = _middle.compareTo(x._middle);
		return c;
	}
}
