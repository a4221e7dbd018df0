/*
 * Checked exception whose no-argument constructor supplies a default message.
 */
package dvns.util;

public class ValidationException extends Exception {
	
	public ValidationException() {
		super("Validation Error");
	}
	
	public ValidationException(String msg) {
		super(msg);
	}

}
