/*
 * Loads all therapists from the server and returns them sorted by id. The request carries no
 * payload. Every record must belong to the logged-in user's client, and that client object from
 * the session is attached to each therapist.
 */
package dvns.milan.io;

import dvns.data.Gender;
import dvns.milan.data.Payscale2;
import dvns.milan.data.Region;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDate;

public class TherapistsTransaction
{
	public static List<Therapist> get(Session session, HTTPComm comm)
		throws Exception
	{
		Transaction.log("Milan_GetTherapists", 1);
		comm.getOutput("Milan_GetTherapists", 1);
		DataInput i = comm.getInput();
		Transaction.processReturnHeader(i, 1);
		
		List<Therapist> l = new ArrayList<Therapist>();
		int id;
		
		while ((id = i.readInt()) != 0)
		{
			// Gender is a one-based byte index, so 1 selects the first Gender constant.
			Gender gender = Gender.values()[i.readByte()-1];
			LocalDate dob = DateUtils.UTF2LocalDate(i.readUTF());
			String first = i.readUTF();
			String middle = i.readUTF();
			String last = i.readUTF();
			String suffix = i.readUTF();
			LocalDate dtHired = DateUtils.UTF2LocalDate(i.readUTF());
			LocalDate dtFired = DateUtils.UTF2LocalDate(i.readUTF());
			int client_id = i.readInt();
			// Region and payscale are resolved through the session from their ids.
			Region region = session.getRegion(i.readInt());
			Payscale2 payscale2 = session.getPayscale2(i.readInt());
			
			// A single mismatching record aborts the whole load with an exception, so no partial
			// list is returned.
			if (client_id != session.getUser().getClient().getId())
			{
				throw (new Exception("Error creating therapist: client ID mismatch"));
			}
			l.add(new Therapist(id, session.getUser().getClient(), region, payscale2, first, middle, last, suffix, dob, gender, dtHired, dtFired, false));
		}

		Collections.sort(l, new IdUtils.OrderById());
		
		return (l);
	}

}
