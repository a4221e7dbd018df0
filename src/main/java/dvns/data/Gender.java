package dvns.data;

/**
 * The id is the constant's position. The server numbers genders from 1, so the wire carries
 * getId()+1 and readers take values()[n-1]. The code is the one letter printed on the CDC form.
 */
public enum Gender implements Id {

	UNKNOWN(0, "Unknown", "U"),
	FEMALE(1, "Female", "F"),
	MALE(2, "Male", "M");

	private int _id;
	private String _desc;
	private String _code;

	private Gender(int id, String desc, String code) {
		_id = id;
		_desc = desc;
		_code = code;
	}

	public int getId() {
		return _id;
	}

	public String getCode() {
		return _code;
	}

	@Override
	public String toString() {
		return _desc;
	}
}
