/*
 * Reads the treatment-plan problems from a stream that a caller has already positioned and
 * attaches each problem's objectives. ObjectiveTransaction.get must consume the objective section
 * first, because it comes before the problem records in the stream. Problems are then read until a
 * zero id, and each one collects its objectives by consecutive ordinal. The result is keyed by id
 * and ordinal through the nested Key.
 */
package dvns.milan.io;

import dvns.milan.data.Lookup;
import dvns.milan.data.Objective;
import dvns.milan.data.Problem;
import dvns.milan.data.TxService;
import dvns.util.IdUtils;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProblemTransaction
{
	/**
	 * A value key made of two ints. Two keys are equal exactly when both ints match, and hashCode
	 * uses the same two fields so that it agrees with equals.
	 */
	public static class Key
	{
		@Override
		public boolean equals(Object o)
		{
			Key pk = (Key)o;
			
			return(_txPlan == pk._txPlan && _ordinal == pk._ordinal);
		}
		
		@Override
		public int hashCode()
		{
			// For example, (5, 2) hashes to 5 ^ (2 << 16) = 131077.
			return(_txPlan ^ (_ordinal << 16));
		}
		
		@Override
		public String toString()
		{
			return(_txPlan + ":" + _ordinal);
		}
		
		private int 	_txPlan;
		private int		_ordinal;
		
		public Key(int txPlan,
				   int ordinal)
		{
			_txPlan = txPlan;
			_ordinal = ordinal;
		}
	}

	/**
	 * The txPlan argument is only passed on to the objective reader. The problem keys are built
	 * from each record's own id.
	 */
	public static Map<Key, Problem> get(int txPlan,
										List<TxService> services,
										List<Lookup> targets,
										List<Lookup> problemAreas,
										DataInput in) throws Exception
	{
		Map<ObjectiveTransaction.Key, Objective> objs = ObjectiveTransaction.get(txPlan, services, targets, in);
		
		Map<Key, Problem> rc = new HashMap<Key, Problem>();
		
		int pts_id;
		while((pts_id = in.readInt()) != 0)
		{
			Lookup problemArea = IdUtils.find(problemAreas, in.readInt());
			
			Problem.Impairment impair = Problem.Impairment.values()[in.readInt()-1];
			
			int ordinal = in.readInt();
			
			String ordinalOver = in.readUTF();
			
			String text = in.readUTF();
			
			boolean valid = in.readBoolean();
			
			List<Objective> problemObjectives = new ArrayList<Objective>();
			
			int oc = 1;
			Objective objective;
			// Objectives are looked up with oc counting up from 1, and the loop stops at the first
			// missing number. If objectives 1, 2 and 4 exist, only 1 and 2 are attached.
			while((objective = objs.get(new ObjectiveTransaction.Key(pts_id, ordinal, oc))) != null)
			{
				problemObjectives.add(objective);
				oc++;
			}
			
			rc.put(new Key(pts_id, ordinal), new Problem(ordinalOver, text, problemArea, impair, valid, problemObjectives));
		}

		return rc;
	}
}
