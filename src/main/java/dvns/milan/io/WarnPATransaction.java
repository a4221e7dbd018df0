/*
 * Fetches the patients with a PA warning, sets the warning type on the Patient objects the session
 * returns, and gives them back in natural sort order.
 */
package dvns.milan.io;

import dvns.milan.data.Patient;
import dvns.milan.data.Session;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WarnPATransaction extends Transaction
{
	/**
	 * get a list of patients with a PA warning
	 */
	public static List<Patient> get(Session session, HTTPComm comm)
		throws Exception
	{
		log("CMH_GetWarnPAList", 1);

		comm.getOutput("CMH_GetWarnPAList", 1);
		DataInput i = comm.getInput();
		processReturnHeader(i, 1);
		int id;
		int note_type;
		List<Patient> l = new ArrayList<Patient>();
		
		while ((id = i.readInt()) != 0)
		{
			Patient.Warning warning;
			note_type = i.readInt();
			warning = Patient.Warning.NONE;
			if (note_type > 0)
				warning = Patient.Warning.values()[note_type - 1];
			
			Patient p = session.getPatient(id);
			// Ids the session does not know are skipped; the type is read before this check, so
			// the stream stays aligned.
			if (p != null)
			{
				p.setWarning(warning);
				l.add(p);
			}
		}
		Collections.sort(l);
		return(l);
	}
}
