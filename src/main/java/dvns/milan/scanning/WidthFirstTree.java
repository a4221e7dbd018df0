package dvns.milan.scanning;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates the added branches level by level: one element from each branch in turn.
 */
class WidthFirstTree<T> implements Iterable<T> {

   private class WFTIterator implements Iterator<T> {

      // iterator of iterators
      private Iterator<Iterator<T>> _branchesIter;
      private Iterator<T> _branch;

      public WFTIterator() {
         findNext();
      }

      /**
       * Moves _branch to the next branch that still has an element, dropping empty ones; a null
       * _branch means the iteration is over.
       */
      private void findNext() {
         boolean skipAdd = false;
         if (_branchesIter == null) {
            // At the start of a pass, branches added since the last pass go first and then join
            // _branches for the passes after.
            if (_pending.size() > 0) {
               _branchesIter = new LinkedList<Iterator<T>>(_pending).iterator();
               _branches.addAll(_pending);
               _pending.clear();
            } else {
               _branchesIter = _branches.iterator();
               // A pass over _branches alone ends the recursion when it finds nothing; a pass over
               // new branches recurses once more so the older ones are tried.
               skipAdd = true;
            }
         }

         while (_branchesIter.hasNext()) {
            _branch = _branchesIter.next();
            if (_branch.hasNext()) {
               return;
            } else {
               // Empty branches are removed so later passes skip them.
               _branchesIter.remove();
            }
         }

         _branchesIter = null;
         _branch = null;

         // level complete, now to next level
         if (!skipAdd) {
            findNext();
         }
      }

      /**
       * Returns <tt>true</tt> if the iteration has more elements. (In other words,
       * returns <tt>true</tt> if <tt>next</tt> would return an element rather than
       * throwing an exception.)
       *
       * @return <tt>true</tt> if the iterator has more elements.
       */
      public boolean hasNext() {
         return _branch != null;
      }

      /**
       * Returns the next element in the iteration.
       *
       * @return the next element in the iteration.
       * @exception NoSuchElementException iteration has no more elements.
       */
      public T next() {
         if (!hasNext()) {
            throw new NoSuchElementException();
         }

         T t = _branch.next();
         // Looks ahead right after taking the element, so hasNext() stays a plain null check.
         findNext();     // queue the next item
         return t;
      }

      /**
       * Removal is not supported.
       *
       * @exception UnsupportedOperationException always.
       */
      public void remove() {
         throw new UnsupportedOperationException();
      }
   }
   /**
    * Branch iterators are shared by all iterators from this tree, so one iteration uses them up
    * for the next.
    */
   private List<Iterator<T>> _branches;
   private List<Iterator<T>> _pending;

   public WidthFirstTree() {
      _branches = new LinkedList<Iterator<T>>();
      _pending = new LinkedList<Iterator<T>>();
   }

   // add to be iterated BRANCH
   public void add(T[] iterable) {
      add(Arrays.asList(iterable));
   }

   public void add(List<T> iterable) {
      // Only the list's iterator is kept, so later changes to the list can break it.
      _pending.add(iterable.iterator());
   }

   /**
    * Returns an iterator over a set of elements of type T.
    *
    * @return an Iterator.
    */
   @Override
   public Iterator<T> iterator() {
      return new WFTIterator();
   }
}
