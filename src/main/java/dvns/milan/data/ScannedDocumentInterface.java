/*
 * Defines how callers use a scanned document: read its fields and page images, edit them, add,
 * reorder or detach pages given as ScannedImage objects, and upload pending edits with needsSync
 * and sync over HTTPComm. Edits are announced to ScannedDocumentChangeListener instances
 * registered through this interface. ScannedDocument is the implementation shown, and its
 * actualDocument returns true.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.util.HTTPComm;

import java.util.List;

import org.joda.time.DateTime;

public interface ScannedDocumentInterface extends Id
{
	
	public int getPatientId();
	public ScanningCategory getCategory();
	public String getName();
	public String getInfo();
	public DateTime getDate();
	public boolean isDeleted();
	/**
	 * With includeDeleted false, images marked deleted are left out.
	 */
	public List<ScannedImage> getPages(boolean includeDeleted);
	
	public void changePatient(Patient p);
	public void setCategory(ScanningCategory c);
	public void setName(String name);
	public void setInfo(String info);
	public void setDate(DateTime date);
	public void delete();
	public void undelete();
	
	public boolean containsImage(ScannedImage image);
	public void appendImage(ScannedImage image);
	public void prependImage(ScannedImage image);
	public void prependAll(List<ScannedImage> images);
	public void insertAllAt(List<ScannedImage> images, int position);
	public void moveImageUpOne(ScannedImage image);
	public void moveImageDownOne(ScannedImage image);
	public void removeImage(ScannedImage image);
	public void deleteImage(ScannedImage image);
	
	public boolean needsSync();
	public boolean sync(HTTPComm hc);

	public void addScannedDocumentChangeListener(ScannedDocumentChangeListener l);
	public void removeScannedDocumentChangeListener(ScannedDocumentChangeListener l);

	public boolean actualDocument();
	
}
