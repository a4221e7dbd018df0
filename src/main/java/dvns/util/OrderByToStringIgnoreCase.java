package dvns.util;

import java.util.Comparator;

/**
 * This is a simple comparator that orders objects
 * by toString(), ignoring case.
 */
public class OrderByToStringIgnoreCase implements Comparator<Object> {

    public int compare(Object o1, Object o2) {
	return o1.toString().compareToIgnoreCase(o2.toString());
    }

}
