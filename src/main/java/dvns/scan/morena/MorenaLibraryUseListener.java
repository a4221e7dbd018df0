/*
 * Callback that MorenaLibraryManager calls on the Swing event thread for each change in who holds
 * the library lock.
 */
package dvns.scan.morena;

public interface MorenaLibraryUseListener {
    
    public void MorenaLibraryUsageChange(MorenaLibraryManagerEvent event);
}
