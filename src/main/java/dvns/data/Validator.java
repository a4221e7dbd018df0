package dvns.data;

/**
 * Text checks for the validate() methods. The StringBuffer forms return true when the value fails
 * and append the message to the buffer; the other forms return the message, or null when the
 * value passes. require fails on a null or blank value or one longer than max; limit fails only
 * on a value longer than max.
 */
public class Validator {

	public static boolean require(String value, int max, String field, StringBuffer msg) {
		return fail(require(value, field, max), msg);
	}

	public static boolean limit(String value, int max, String field, StringBuffer msg) {
		return fail(limit(value, field, max), msg);
	}

	public static String require(String value, String field, int max) {
		if (value == null || value.trim().length() == 0)
			return field + " may not be blank";
		return limit(value, field, max);
	}

	public static String limit(String value, String field, int max) {
		if (value != null && value.length() > max)
			return field + " may not exceed " + max + " characters";
		return null;
	}

	/**
	 * The label leads the field name in the message, e.g. "Patient last name may not be blank".
	 */
	public static String require(String value, String label, String field, int max) {
		return require(value, label + " " + field, max);
	}

	public static String limit(String value, String label, String field, int max) {
		return limit(value, label + " " + field, max);
	}

	private static boolean fail(String err, StringBuffer msg) {
		if (err == null) return false;
		msg.append(err);
		return true;
	}
}
