/*
 * Checked exception for a locked account. IOManager throws it when the login status is -10 or
 * lower.
 */
package dvns.util;

public class LockoutException extends Exception {

	public LockoutException() {
		super("Locked Account");
	}

	public LockoutException(String msg) {
		super(msg);
	}

	public LockoutException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
