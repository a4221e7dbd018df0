package dvns.milan.data;

/** Interface used to define an object that can listen to changes that occur in a Scanned Image
 */
public interface ScannedImageChangeListener {
	
	/** Fired whenever the ScannedImage is updated
	 */
	public void scannedImageValueUpdated(ScannedImage source, String property);
}
