/*
 * Stand-in for the TWAIN scanner library SK.gnome (which can't be had), written from the project's
 * calls; it scans the image files of the folder named by the system property
 * SK.gnome.twain.TwainSource.Folder.
 */
package SK.gnome.twain;

/**
 * Thrown when the source has no folder or no pages, or refuses a capability value.
 */
public class TwainException extends Exception {
	public TwainException(String msg){
		super(msg);
	}
}
