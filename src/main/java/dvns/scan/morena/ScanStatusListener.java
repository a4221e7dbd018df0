/*
 * Callbacks for scan status changes; startScanCheck is the only one that returns a value to its
 * caller.
 */
package dvns.scan.morena;

public interface ScanStatusListener {

    public void configurationChanged();
    public boolean startScanCheck();

    public void scanningStarted();
    public void scanningFinished();
    public void cancelRequested();
}
