/*
 * Reads services and their sequences from the server, either every service of a chart's patient or
 * a single service by id. Sequence records end at the value 999. Each ServiceSequence constructor
 * reads its own fields from the stream, so parsing stays aligned only if it consumes exactly one
 * record.
 */
package dvns.milan.io;

import dvns.gui.MsgDlg;
import dvns.milan.data.Chart;
import dvns.milan.data.Service;
import dvns.milan.data.ServiceSequence;
import dvns.milan.data.Session;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ServiceTransaction extends Transaction
{
	public static List<Service> get(Session session, Chart chart, HTTPComm comm, int max_age)
		throws Exception
	{
		DataOutputStream o = comm.getOutput("CMH_GetServices", 1);
		o.writeInt(chart.getPatient().getId());
		o.writeInt(max_age);
		DataInputStream i = comm.getInput();
		processReturnHeader(i, 1);
		
		int id = 0;
		
		List<Service> l = new ArrayList<Service>();
		
		try
		{
			while((id = i.readInt()) != 0)
			{
				List<ServiceSequence> seqs = new ArrayList<ServiceSequence>();
				int seq;
				while ((seq = i.readInt()) != 999)
				{
					// Pads with nulls so that each sequence sits at the index equal to its number:
					// arriving numbers 0 and 2 leave a null at index 1.
					while (seqs.size() < seq)
						seqs.add(null);
					
					seqs.add(new ServiceSequence(null, seq, i, session));
				}
				l.add(new Service(chart, id, seqs));
			}
		}
		catch(Exception e2)
		{
			// Any parse failure shows the id being read and then ends the whole application.
			MsgDlg.showException(null, e2, "Error loading progress note " + id + ".\n Please report this error to Acme Software.");
			System.exit(1);
		}
		
		return(l);
	}
	
	public static Service get(Session session, Chart chart, int id, HTTPComm comm)
		throws Exception
	{
		DataOutputStream o = comm.getOutput("CMH_GetService", 1);
		o.writeInt(id);
		DataInputStream i = comm.getInput();
		processReturnHeader(i, 1);
		
		List<ServiceSequence> seqs = new ArrayList<ServiceSequence>();
		int seq;
		// Unlike the list form, this appends sequences in arrival order without padding.
		while ((seq = i.readInt()) != 999)
			seqs.add(new ServiceSequence(null, seq, i, session));
		
		return(new Service(chart, id, seqs));
	}
}
