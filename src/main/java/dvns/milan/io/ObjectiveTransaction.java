/*
 * Reads objectives from an already opened reply stream into a map keyed by treatment plan, problem
 * and ordinal. Each record starts with a nonzero plan id, followed by problem and ordinal ints and
 * then the objective body, which the Objective constructor reads from the same stream; a plan id
 * of 0 ends the list.
 */
package dvns.milan.io;

import dvns.milan.data.Lookup;
import dvns.milan.data.Objective;
import dvns.milan.data.TxService;

import java.io.DataInput;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectiveTransaction {
	public static class Key {
		private int _txPlan ;
		private int _problem ;
		private int _ordinal ;

		public Key(int txPlan, int problem, int ordinal) {
			_txPlan = txPlan ;
			_problem = problem ;
			_ordinal = ordinal ;
		}

		public boolean equals(Object o) {
			Key ok = (Key) o ;
			return _txPlan == ok._txPlan && _problem == ok._problem && _ordinal == ok._ordinal ;
		}

		public int hashCode() {
			// Plan 5, problem 2, ordinal 1 gives 5 ^ 131072 ^ 16777216 = 16908293.
			return _txPlan ^ (_problem << 16) ^ (_ordinal << 24) ;
		}
	}

	public static Map<Key, Objective> get(int boot, List<TxService> services, List<Lookup> stati, DataInput in)
					throws Exception {
		Map<Key, Objective> result = new HashMap<Key, Objective>() ;

		int txPlanId ;
		while ((txPlanId = in.readInt()) != 0) {
			int problem = in.readInt() ;
			int ordinal = in.readInt() ;
			Objective o = new Objective(services, stati, in) ;
			// A repeated key replaces the objective stored earlier.
			result.put(new Key(txPlanId, problem, ordinal), o) ;
		}

		return result ;
	}
}
