/*
 * Callback with no arguments or result.
 */
package dvns.util;

public interface CallBack
{
	public void perform();
}
