/*
 * Loads every event of one service from the server and appends them to the caller's list. Each
 * record is read field by field in a fixed order. Users, payors, codes and time zones are resolved
 * through the session from the ids in the record. At the end the list is sorted by the events'
 * natural order.
 */
package dvns.milan.io;

import dvns.data.CustomTimeZone;
import dvns.milan.data.Code;
import dvns.milan.data.Payor;
import dvns.milan.data.ServiceEvent;
import dvns.milan.data.Session;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class ServiceEventsTransaction
{
	public static void get(int svc_id, List<ServiceEvent> l, HTTPComm comm, Session session)
		throws Exception
	{
		Transaction.log("Milan_GetServiceEvents", 1);
		DataOutput o = comm.getOutput("Milan_GetServiceEvents", 1);
		
		o.writeInt(svc_id);
		
		DataInput i = comm.getInput();
		Transaction.processReturnHeader(i, 1);
		
		int id;
		while ((id = i.readInt()) != 0)
		{
			int svc_id2 = i.readInt();
			CustomTimeZone tz = session.getTimeZoneById(i.readInt());
			DateTime dt = DateUtils.UTF2DateTime(i.readUTF(), tz.getZone());
			String usr = session.getUser(i.readInt()).toString();
			int type = i.readInt();
			String action = i.readUTF();
			Payor payor = session.getPayor(i.readInt());
			Code code = session.getCode(i.readInt());
			int units = i.readInt();
			// Money fields arrive as negated integers scaled by 100, so a raw -2500 yields 25.0.
			float copay = (float)(0 - i.readInt()) / 100.0f;
			float ins = (float)(0 - i.readInt()) / 100.0f;
			// Negates and divides by 3600, so a raw -5400 yields 1.5.
			float mins = (float)(0 - i.readInt()) / 3600.0f;			
			String baseNoteRef = i.readUTF();
			int billingType = i.readInt();
			String billingRef = i.readUTF();
			LocalDate billingDt = DateUtils.UTF2LocalDate(i.readUTF());
			
			// A code with no matching Type falls back to REJECTED for the event type and to
			// BILLEDCR for the billing type.
			ServiceEvent.Type t = ServiceEvent.Type.REJECTED;
			ServiceEvent.Type btOut = ServiceEvent.Type.BILLEDCR;

			for (ServiceEvent.Type bt : ServiceEvent.Type.values())
			{
				if(bt.getId() == type)
					t = bt;
				if (bt.getId() == billingType)
					btOut = bt;
			}

			l.add(new ServiceEvent(id, svc_id2, dt, usr, t, action, baseNoteRef, btOut, billingRef, billingDt, payor, code, units, copay, ins, mins));
		}
		
		if(l != null && l.size() > 0)
			Collections.sort(l);
	}
}
