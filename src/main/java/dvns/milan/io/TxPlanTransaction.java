/*
 * Loads a chart's TxPlan records together with their problems from one server reply. The problems
 * come first and are parsed into a map keyed by plan id and position. The plan records that follow
 * pick up their problems from that map.
 */
package dvns.milan.io;

import dvns.milan.data.Lookup;
import dvns.milan.data.Problem;
import dvns.milan.data.TxPlan;
import dvns.milan.data.TxService;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;

public class TxPlanTransaction extends Transaction
{
	public static List<TxPlan> get(int chart_id, List<TxService>txSvcsList, List<Lookup> lookup1, List<Lookup> lookup2, HTTPComm comm)
		throws Exception
	{

		DataOutput o = comm.getOutput("Milan_GetTxPlans", 1);		
		o.writeInt(chart_id);
		DataInput i = comm.getInput();
		Transaction.processReturnHeader(i, 1);
		
		Map<ProblemTransaction.Key, Problem> problems;
		List<TxPlan> txPlans;
		int id;
		
		// Must run before the plan loop, because the problem data comes before the plans in the
		// stream.
		problems = ProblemTransaction.get(chart_id, txSvcsList, lookup1, lookup2, i);
		
		txPlans = new ArrayList<TxPlan>();
		
		while ((id = i.readInt()) != 0)
		{
			LocalDate dtTxPlan = DateUtils.UTF2LocalDate(i.readUTF());
			String name = i.readUTF();
			String desc = i.readUTF();
			List<Problem> txProblems;
			Problem p;
			int n;
			
			txProblems = new ArrayList<Problem>();
			n = 1;
			// Collects positions 1, 2, 3 and so on up to the first gap: keys (7,1), (7,2) and
			// (7,4) give plan 7 only two problems.
			while ((p = problems.get(new ProblemTransaction.Key(id, n))) != null)
			{
				txProblems.add(p);
				n++;
			}
			txPlans.add(new TxPlan(id, dtTxPlan, name, desc, txProblems, false));
		}
		Collections.sort(txPlans, new IdUtils.OrderById());

		return (txPlans);
	}
}
