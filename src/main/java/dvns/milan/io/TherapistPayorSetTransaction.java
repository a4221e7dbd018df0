/*
 * Loads all therapist payor sets from the server and keeps the records in server order. The
 * request carries no payload, and payor ids are resolved through the session.
 */
package dvns.milan.io;

import dvns.milan.data.Payor;
import dvns.milan.data.Session;
import dvns.milan.data.TherapistPayorSet;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;

public class TherapistPayorSetTransaction extends Transaction
{
	public static List<TherapistPayorSet> get(Session session, HTTPComm comm)
		throws Exception
	{
		Transaction.log("Milan_GetTherapistPayorSet", 1);
		comm.getOutput("Milan_GetTherapistPayorSet", 1);
		DataInput i = comm.getInput();
		Transaction.processReturnHeader(i, 1);
		
		List<TherapistPayorSet> l = new ArrayList<TherapistPayorSet>(100);
		int tps_id;
		
		while ((tps_id = i.readInt()) != 0)
		{
			int payor_id = i.readInt();
			int seq_id = i.readInt();
			LocalDate dtRegistered = DateUtils.UTF2LocalDate(i.readUTF());
			LocalDate dtLastService = DateUtils.UTF2LocalDate(i.readUTF());
			String inNetId = i.readUTF();
			String otherPayor = i.readUTF();
			String notes = i.readUTF();
			String tribalId = i.readUTF();
			// The lookup happens only after every field of the record has been read. That way,
			// dropping a record whose payor the session lacks still leaves the stream aligned for
			// the next record.
			Payor payor = session.getPayor(payor_id);
			if (payor != null)
				l.add(new TherapistPayorSet(tps_id, payor, seq_id, dtRegistered, dtLastService, inNetId, otherPayor, notes, tribalId, false));
		}
		
		return (l);
	}
}
