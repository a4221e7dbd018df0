/*
 * Checked exception for failed logins, carrying either a fixed "Username not found." message, a
 * caller's text, or a remaining-attempts message.
 */
package dvns.util;

public class BadUserNamePasswordException
	extends Exception
{
	public BadUserNamePasswordException()
	{
		super("Username not found.");
	}

	public BadUserNamePasswordException(String msg)
	{
		super(msg);
	}

	/**
	 * The count shown is nAttempts + 10, so 0 prints "10 incorrect attempts"; the singular word
	 * appears only when that sum is 1.
	 */
	public BadUserNamePasswordException(int nAttempts)
	{
		super("Password incorrect.  You have " + (nAttempts + 10)
									+ " incorrect " + (nAttempts + 10 == 1 ? "attempt" : "attempts") + "\n"
									+ "remaining before " + "your Milan access is suspended.");
	}

	public BadUserNamePasswordException(String msg, Throwable t)
	{
		super(msg, t);
	}

} // end of class
