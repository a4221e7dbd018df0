/*
 * Stand-in for the TWAIN scanner library SK.gnome (which can't be had), written from the project's
 * calls; it scans the image files of the folder named by the system property
 * SK.gnome.twain.TwainSource.Folder.
 */
package SK.gnome.twain;

import java.io.File;

/**
 * TWAIN counts as available when the folder setting is given; its one source is that folder.
 */
public class TwainManager {
	private static File folder(){
		String f=System.getProperty("SK.gnome.twain.TwainSource.Folder");
		return f==null || f.trim().length()==0 ? null : new File(f.trim());
	}

	public static boolean isAvailable(){
		return folder()!=null;
	}

	/**
	 * A fresh source on each call, so each scan reads the folder again from its first page.
	 */
	public static TwainSource[] listSources() throws TwainException {
		File f=folder();
		if(f==null) throw new TwainException("No scanner folder set (system property SK.gnome.twain.TwainSource.Folder)");
		return new TwainSource[]{ new TwainSource(f) };
	}

	/**
	 * Pages are read from their files one at a time, so no session stays open to be closed.
	 */
	public static void close(){
	}
}
