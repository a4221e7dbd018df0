/*
 * Declares the scanned-document operations (fetch, save, create) with the same signatures as the
 * other transactions. Every method throws an Exception as soon as it is called, before any request
 * is built or any server contact is made. Callers must be ready to handle that exception, and none
 * of the arguments are read.
 */
package dvns.milan.io;

import dvns.milan.data.Patient;
import dvns.milan.data.ScannedDocument;
import dvns.milan.data.ScannedImage;
import dvns.milan.data.ScanningCategory;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.util.List;
import java.util.Map;

import javax.swing.ProgressMonitor;

import org.joda.time.DateTime;

public class ScannedDocumentsTransaction extends Transaction {
	/**
	 * None of the progress monitor, the maps or totalImages is used. The call always ends in an
	 * exception and never returns a list.
	 */
	public static List<ScannedDocument> get(boolean training, Patient patient, HTTPComm comm, ProgressMonitor pm, Map<Integer, ScannedImage> mapImages, Map<Integer, ScanningCategory> mapCategories, int totalImages) throws Exception {
		throw new Exception("NEW VERSION OF Scan_GetDocuments NOT YET IMPLEMENTED");
	}
    
	/**
	 * The boolean result is never produced; the method exits only by throwing.
	 */
	public static boolean save(ScannedDocument scannedDocument, HTTPComm comm) throws Exception {
		throw new Exception("NEW VERSION OF Scan_SaveDocument NOT YET IMPLEMENTED");
	}
	
	public static ScannedDocument create(Patient patient, ScanningCategory category, String tag, String desc, DateTime createdAt, List<ScannedImage> images, HTTPComm comm) throws Exception {
		throw new Exception("Scan_AddDocument NO LONGER AVAILABLE AS TRANSACTION");
	}
}
