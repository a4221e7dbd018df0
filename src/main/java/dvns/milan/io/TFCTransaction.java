/*
 * Loads the TFC records of a chart from the server and returns them sorted by id. Each record is
 * an id followed by a date, two coded enum values and a long fixed run of strings. Every field is
 * read by position, so the read order here must match the server's write order exactly.
 */
package dvns.milan.io;

import dvns.milan.data.TFC;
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

public class TFCTransaction extends Transaction
{
	public static List<TFC> get(int chart_id, HTTPComm comm) throws Exception
	{
		DataOutput o = comm.getOutput("CMH_GetTFCs", 1);
		o.writeInt(chart_id);
		DataInput i = comm.getInput();
		processReturnHeader(i, 1);
		
		int id;
		List<TFC> l = new ArrayList<TFC>();
		// A zero id ends the list, so a chart with no records yields an empty list.
		while((id = i.readInt()) != 0)
		{
			LocalDate dtTFC = DateUtils.UTF2LocalDate(i.readUTF());
			
			TFC.Status status = null;
			int st = i.readInt();
			// Codes are one-based and 0 means unset: 0 leaves the status null, while 2 selects
			// values()[1].
			if (st != 0)
				status = TFC.Status.values()[st -1 ];

			TFC.Outcome outcome = null;
			st = i.readInt();
			if (st != 0)
				outcome = TFC.Outcome.values()[st - 1];
			
			// Forty strings follow, in TFC.send's order: three plain values, then four groups of nine,
			// where the last two groups repeat the names of the first two with a List suffix, in the
			// same order, then the DHS comments.
			String cre = i.readUTF();
			String clo = i.readUTF();
			String chart_no = i.readUTF();
			String cpsych = i.readUTF();
			String cpermit = i.readUTF();
			String cpmedexam = i.readUTF();
			String cpmedsteps = i.readUTF();
			String cnominee = i.readUTF();
			String cphysician = i.readUTF();
			String csanity = i.readUTF();
			String clegal = i.readUTF();
			String cnarcissism = i.readUTF();
			
			String cborderline = i.readUTF();
			String chistrionic = i.readUTF();
			String cantisocial = i.readUTF();
			String cavoidant = i.readUTF();
			String cdependent = i.readUTF();
			String cobsessive = i.readUTF();
			String cparanoid = i.readUTF();
			String cschizoid = i.readUTF();
			String cotherPD = i.readUTF();
			
			String cpsychList = i.readUTF();
			String cpermitList = i.readUTF();
			String cpmedexamList = i.readUTF();
			String cpmedstepsList = i.readUTF();
			String cnomineeList = i.readUTF();
			String cphysicianList = i.readUTF();
			String csanityList = i.readUTF();
			String clegalList = i.readUTF();
			String cnarcissismList = i.readUTF();
			
			String cborderlineList = i.readUTF();
			String chistrionicList = i.readUTF();
			String cantisocialList = i.readUTF();
			String cavoidantList = i.readUTF();
			String cdependentList = i.readUTF();
			String cobsessiveList = i.readUTF();
			String cparanoidList = i.readUTF();
			String cschizoidList = i.readUTF();
			String cotherPDList = i.readUTF();
			String cdhsComments = i.readUTF();
			
			// Arguments go to the constructor in read order and end with a fixed false.
			l.add(new TFC(id, dtTFC, status, outcome, cre, clo, chart_no,
					cpsych, cpermit, cpmedexam, cpmedsteps, cnominee, cphysician, 
					csanity, clegal, cnarcissism, 
					cborderline, chistrionic, cantisocial, cavoidant, 
					cdependent, cobsessive, cparanoid, cschizoid, cotherPD,
					cpsychList, cpermitList, cpmedexamList, cpmedstepsList,
					cnomineeList, cphysicianList, csanityList, clegalList, cnarcissismList,
					cborderlineList, chistrionicList, cantisocialList, cavoidantList, 
					cdependentList, cobsessiveList, cparanoidList, cschizoidList, cotherPDList, cdhsComments,
			false));
		}
		// Sorting by id means the result does not keep the server's record order.
		Collections.sort(l, new IdUtils.OrderById());
		return(l);		
	}

}
