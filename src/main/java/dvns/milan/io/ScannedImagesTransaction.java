/*
 * Declares the scanned-image operations: fetch all or by document, save, create, and per-id
 * counts. Every method throws an Exception as soon as it is called, without touching the stream or
 * the server. Callers must treat any call as failing and catch the exception; the arguments,
 * including the encrypted byte arrays, are ignored.
 */
package dvns.milan.io;

import dvns.milan.data.Patient;
import dvns.milan.data.ScannedImage;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.util.List;
import java.util.Map;

import javax.swing.ProgressMonitor;

import org.joda.time.DateTime;

public class ScannedImagesTransaction extends Transaction {
	/**
	 * The two get overloads differ only by documentId. Both throw, each with its own message.
	 */
	public static List<ScannedImage> get(boolean training, Patient patient, HTTPComm comm, ProgressMonitor pmDocument, int pmDocumentNote) throws Exception {
		throw new Exception("NEW VERSION OF Scan_GetImages NOT YET IMPLEMENTED");
	}

	public static List<ScannedImage> get(boolean training, Patient patient, int documentId, HTTPComm comm, ProgressMonitor pmDocument, int pmDocumentNote) throws Exception {
		throw new Exception("Scan_GetDocImages NO LONGER AVAILABLE ON SERVER");
	}

	public static boolean save(ScannedImage image, HTTPComm comm) throws Exception {
		throw new Exception("Scan_SaveImage NO LONGER AVAILABLE ON SERVER");
	}
	
	
	public static ScannedImage create(Patient patient, int category, String tag, String desc, DateTime scannedAt, DateTime addedAt, String mtimeEncrypt, String md5sumEncrypt, byte[] encrypted, byte[] encImageSmall, int fileSize, HTTPComm comm) throws Exception {
		throw new Exception("Scan_AddImage NO LONGER AVAILABLE ON SERVER");
	}
	
	/**
	 * The exception message is the only way a caller can tell this method apart from the others.
	 */
	public static Map<String, Integer> getCounts(int id, HTTPComm comm) throws Exception {
		throw new Exception("NO LONGER USED");
	}
}
