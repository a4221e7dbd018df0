/*
 * Asks the server to delete a batch of services and applies the outcome to each service's current
 * sequence. The request carries a comment and, for each service, its id and the index of its last
 * sequence, ending with a zero id. The reply holds two zero-terminated id lists: services in the
 * first are left alone, services in the second become voided approvals, and the rest are marked
 * deleted.
 */
package dvns.milan.io;

import dvns.milan.data.Service;
import dvns.milan.data.ServiceSequence;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ServiceDeleteTransaction
{
	public static boolean perform(List<Service> services, String reqComment, HTTPComm comm)
		throws Exception
	{
		Transaction.log("Milan_DeleteService", 1);
		DataOutput o = comm.getOutput("Milan_DeleteService", 1);
		
		o.writeUTF(reqComment);
		for(Service svc : services)
		{
			o.writeInt(svc.getId());
			// Sends the sequence count minus one, so a service with three sequences reports 2.
			o.writeShort(svc.getSequences().size()-1);
		}
		o.writeInt(0);
		
		DataInput i = comm.getInput();
		Transaction.processReturnHeader(i, 1);
		
		Set<Integer> dnc = new HashSet<Integer>();
		Set<Integer> void_ = new HashSet<Integer>();
		
		int id;
		while((id = i.readInt()) != 0)
			dnc.add(id);
		
		while((id = i.readInt()) != 0)
			void_.add(id);
		
		for(Service svc : services)
		{
			if(dnc.contains(svc.getId()))
				continue;
			ServiceSequence ss = svc.getCurrent();
			if(void_.contains(svc.getId()))
			{
				ss.setStatus(ServiceSequence.Status.APPROVED, false);
				ss.getFlags().set(ServiceSequence.Flags.VOID.getId(), true);
			}
			else
				ss.setStatus(ServiceSequence.Status.DELETED, false);
		}
		
		// True only when the server left none of the requested services unchanged.
		return (dnc.size() == 0);
	}
}
