package dvns.data.filter;

import dvns.util.GenericSwingWorker;
import dvns.util.Progress;
import dvns.util.SwingWorker;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

/**
 * 
 * <pre>
 * This generic class provides support for filtering objects of the parameterized type, E.
 * 
 * To Filter a data set using it, simply add the Data into a collection of the type E, then create and initialize an anonymous inner class like so;
 * 
 *    GenericDataFilter<E> filter = new GenericDataFilter<E>() {
 *      public boolean keep(E val) {
 *       // Test val and return true if it shall be kept in this Data Filter.
 *      }
 *      
 *      public boolean empty() { return !atLeastOneEntryShallPass(); }
 *    }
 *    
 *    Collection<E> filteredData = filter.filterData( unfiltered_data ); 
 *    
 * Collections can also be filtered asynchronously, with each kept object passed to an ObjectFilteredCallback.
 * </pre>
 * 
 */
public abstract class GenericDataFilter<E> {
 /**
  * This is the main method of a GenericDataFilter.  If this method returns true when a generic object of the appropriate
  *  type is passed in as a parameter, then that object shall be kept.
  */
 public abstract boolean keep(E object);
 /**
  * If this data filter will pass no objects whatsoever, you should return true from this method.
  *  If it is possible for at least one object to pass, then return false.
  * 
  * @return true if no object can pass this filter
  */
 public abstract boolean empty();
 
 /**
  * Use this method to filter a List of data.
  */
 public List<E> filterData(List<? extends E> data) {
  // The result keeps the order of the input list, including duplicates and nulls that keep()
  // accepts; the input is never changed.
  List<E> result = new ArrayList<E>();
  for (E elem : data) {
   if (keep(elem)) {
    result.add(elem);
   }
  }
  return result;
 }
 
 /**
  * Use this method to filter a Set of data.
  */
 public Set<E> filterData(Set<? extends E> data) {
  // A HashSet gives no ordering, so iteration order of the result need not match the input set.
  Set<E> result = new HashSet<E>();
  for (E elem : data) {
   if (keep(elem)) {
    result.add(elem);
   }
  }
  return result;
 }
 
 /**
  * Filter a Data Collection in a background worker, showing a Progress Monitor while it runs.
  * @param items The data to filter
  * @param parent The parent component to center the progress monitor on; it is disabled while filtering
  * @param monitor_msg The message shown in the progress monitor
  * @param callback The callback that will receive each matching object
  */
 @SuppressWarnings("unchecked")
 public void filterData(final Collection<E> items, JPanel parent, Object monitor_msg, ObjectFilteredCallback callback) {
  // The progress maximum is the item count, so an empty collection runs no iterations and only
  // toggles the UI state.
  final JPanel parent_comp = parent;
  final ProgressMonitor progress_monitor = new ProgressMonitor(parent_comp, monitor_msg, "", 0, items.size());
  
  SwingWorker filter_worker = 
      new SwingWorker() {
        @Override
        public Object construct() {
      //  Lower the priority of the executing thread.
       int pri = Thread.currentThread().getPriority();
       // Priority 1 is Thread.MIN_PRIORITY, so the thread never drops below the minimum.
       if (pri>Thread.MIN_PRIORITY)
        Thread.currentThread().setPriority(pri-1);
       
       // The current glass pane cursor is saved so it can be restored after filtering.
       final Cursor default_glass_cursor = parent_comp.getRootPane().getGlassPane().getCursor();
       // The menu bar is hidden only when the root pane has one.
       final JMenuBar menu_bar = parent_comp.getRootPane().getJMenuBar();
       // The components are changed on the event thread, as Swing requires.
       SwingUtilities.invokeLater(new Runnable() { @Override public void run() {
       parent_comp.getRootPane().getGlassPane().setVisible(true);
        parent_comp.getRootPane().getGlassPane().setEnabled(true);
        parent_comp.getRootPane().getGlassPane().setCursor(new Cursor(Cursor.WAIT_CURSOR));
        
       if (menu_bar != null)
        menu_bar.setVisible(false);
       parent_comp.setEnabled(false);
       } });
       
       try {
       
       //  Pass each kept object to the callback
       int items_checked=0;
       // Cancelling the monitor stops the loop before the next item, but the UI is still restored
       // below.
       for (Iterator<E> it = items.iterator(); it.hasNext() && !progress_monitor.isCanceled(); ) {
        // Progress is set before the item is checked, so after 3 of 5 items the monitor shows 3.
        final int checked = ++items_checked;
        SwingUtilities.invokeLater(new Runnable() { @Override public void run() { progress_monitor.setProgress(checked); } });
        E object_to_check = it.next();
        if (keep(object_to_check)){
         // Passed Filter
         callback.ObjectFiltered(object_to_check);
        }
        
        Thread.yield();
       } 
                                          
       } finally {
       // These steps undo the ones above in reverse order, even if keep() or the callback
       // throws.
       SwingUtilities.invokeLater(new Runnable() { @Override public void run() {
       parent_comp.setEnabled(true);
       if (menu_bar != null)
        menu_bar.setVisible(true);
       parent_comp.getRootPane().getGlassPane().setCursor(default_glass_cursor);
       parent_comp.getRootPane().getGlassPane().setEnabled(false);
        parent_comp.getRootPane().getGlassPane().setVisible(false);
       } });
       }
        
       return null;
        }
      };
      
  filter_worker.start();
 }
 
 /**
  * Filters in the background, reporting through a Progress object instead of a ProgressMonitor.
  */
 public void filterData(final Collection<E> items, final Progress progress, String task_desc, final ObjectFilteredCallback callback) {
  progress.setWait(true);
  progress.setPrimaryAmt(0);
  // A primary maximum of -1 is set alongside the wait flag while the item count goes to the
  // secondary bar.
  progress.setPrimaryMax(-1);
  progress.setPrimaryTask(task_desc);
  progress.setSecondaryAmt(0);
  progress.setSecondaryMax(items.size());
  progress.setSecondaryTask("Filtering Data");
  
  GenericSwingWorker callback_worker = 
      new GenericSwingWorker() {
        @Override
        public Object construct() {
       try {
       for (E data_obj : items) {
       if (keep(data_obj)) callback.ObjectFiltered(data_obj);
      progress.incSecondary();
      Thread.yield();
      // Cancellation is checked after each item, so the current item is always fully processed
      // first.
      if (progress.askedToCancel()) break;
       }
      } finally {
      // reset() is reached on normal end, cancel, or if keep() or the callback throws.
      progress.reset();
      }
       return null;
      }
     };
     
     callback_worker.startlowerpriority();
 }
 
 @Override
 public String toString() {
  return "Generic GenericDataFilter of type: " + getClass();
 }
 
 /**
  * More formatted version with some simple HTML tags.
  */
 public String toStringHTMLFormat() {
  return "<Font Font-weight=\"+200\">Generic GenericDataFilter</Font> of type: <Font Font-weight=\"+100\">" + getClass() + "</Font>";
 }
 
}
