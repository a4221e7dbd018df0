/*
 * Fetches the server's detail code for a service id, and returns 0 without contacting the server
 * when the id is not positive.
 */
package dvns.milan.io;

import dvns.util.HTTPComm;
import dvns.util.Transaction;

public class ServicePatientTransaction
{
	public static int get(int id, HTTPComm comm) throws Exception
	{
		if (id > 0)
		{
			Transaction.log("Milan_ServicePatient", 1);
			comm.getOutput("Milan_ServicePatient", 1).writeInt(id);
			return (Transaction.processReturnHeader(comm.getInput(), 1).detailCode);
		} 
		else
		{
			return (0);
		}
	}

}
