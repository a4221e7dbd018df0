/*
 * Callback told which document changed and the name of its property.
 */
package dvns.milan.data;

public interface ScannedDocumentChangeListener 
{
	public void scannedDocumentValueUpdated(ScannedDocumentInterface document, String property);
}
