/*
 * Loads a chart's testing records from the server and returns them sorted by id, resolving each
 * therapist id through the session.
 */
package dvns.milan.io;

import dvns.milan.data.Session;
import dvns.milan.data.Testing;
import dvns.milan.data.Therapist;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDate;

public class TestingTransaction extends Transaction
{
	public static List<Testing> get(int chart_id, HTTPComm comm, Session session)
		throws Exception
	{
		DataOutput o = comm.getOutput("CMH_GetTestings", 1);
		o.writeInt(chart_id);
		DataInput i = comm.getInput();
		// Records follow until a zero id, so a chart with no records yields an empty list.
		processReturnHeader(i, 1);
		
		int id;
		List<Testing> l = new ArrayList<Testing>();
		while((id = i.readInt()) != 0)
		{
			LocalDate dtTesting = DateUtils.UTF2LocalDate(i.readUTF());
			int type = i.readInt();
			Therapist therapist = session.getTherapist(i.readInt());
			String ref = i.readUTF();
			String result = i.readUTF();
			String note = i.readUTF();
			String baseNoteRef = i.readUTF();
			// The constructor takes the base note reference before ref, result and note, although
			// the stream sends it last.
			l.add(new Testing(id, type, dtTesting, therapist, baseNoteRef, ref, result, note, false));
		}
		Collections.sort(l, new IdUtils.OrderById());
		return(l);
	}

}
