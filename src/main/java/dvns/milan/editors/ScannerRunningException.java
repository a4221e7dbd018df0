/*
 * Checked exception that carries only a message and has no behaviour of its own.
 */
package dvns.milan.editors;

public class ScannerRunningException extends Exception {
    public ScannerRunningException(String msg) {
        super(msg);
    }
}
