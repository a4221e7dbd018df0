/*
 * Fetches the patients that have a warning note, sets each one's warning on the Patient object the
 * session returns, and gives them back in natural sort order.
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

public class WarnNoteTransaction extends Transaction
{
	/**
	 * get a list of patients with a warning note set
	 */
	public static List<Patient> get(Session session, HTTPComm comm)
	throws Exception
	{
		log("Milan_GetWarnNoteList", 1);

		comm.getOutput("Milan_GetWarnNoteList", 1);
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
			// Types are one-based and 0 means NONE, so 1 selects values()[0].
			if (note_type > 0)
				warning = Patient.Warning.values()[note_type-1];
			Patient p = session.getPatient(id);
			if (p == null)
				continue;
			p.setWarning(warning);
			l.add(p);
		}
		Collections.sort(l);
		return(l);
	}

}
