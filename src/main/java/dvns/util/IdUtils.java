/*
 * Keeps lists of Id objects sorted by ascending id and looks entries up by binary search. Every
 * helper assumes the list is already in OrderById order.
 */
package dvns.util;

import dvns.data.Id;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class IdUtils {
	/**
	 * A miss from binarySearch returns -(insertion point) - 1, so ids [2, 5, 9] with 7 give -3 and
	 * index 2. An equal id goes at the matched position, which allows duplicates.
	 */
	public static <T extends Id> void insert(List<T> list, T val) {
		final int pos = Collections.binarySearch(list, val, new OrderById());
		final int index;
		if (pos < 0) {
			index = -(pos + 1);
		} else {
			index = pos;
		}
		list.add(index, val);
	}

	/**
	 * Returns the position, or a negative value when the id is absent. IntId serves as a probe
	 * that carries only the id.
	 */
	static public int findIndex(List<? extends Id> aList, int _id) {
		return Collections.binarySearch(aList, new IntId(_id), new OrderById());
	}

	static public <T extends Id> T find(List<T> aList, int _id) {
		if (aList == null) {
			return null;
		}
		final int ndx = findIndex(aList, _id);
		if (ndx >= 0) {
			return aList.get(ndx);
		} else {
			return null;
		}
	}

	static public class IntId implements Id {

		private int _id;

		public IntId(int aId) {
			_id = aId;
		}

		public int getId() {
			return _id;
		}
	}

	static public class OrderByIdRev implements Comparator<Id> {

		public int compare(Id o1, Id o2) {
			return o2.getId() - o1.getId();
		}
	}

	static public class OrderById implements Comparator<Id> {

		public int compare(Id o1, Id o2) {
			return o1.getId() - o2.getId();
		}
	}
}
