/*
 * Stand-in for the TWAIN scanner library SK.gnome (which can't be had), written from the project's
 * calls; it scans the image files of the folder named by the system property
 * SK.gnome.twain.TwainSource.Folder.
 */
package SK.gnome.morena;

public class Morena {
	/**
	 * Nothing native is loaded, so there is nothing to release.
	 */
	public static void close(){
	}
}
