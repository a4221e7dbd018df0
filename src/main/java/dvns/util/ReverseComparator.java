/*
 * Inverts another comparator's order by passing it its two arguments swapped.
 */
package dvns.util;

import java.util.Comparator;

public class ReverseComparator<T> implements Comparator<T>{
  Comparator _cmp;
  public ReverseComparator(Comparator<T> cmp) {
    _cmp =  cmp;
  }
  public int compare(T t1, T t2) {
    return _cmp.compare(t2,t1);
  }
}
