/*
 * Sends one patient id to Milan_PAPatient and returns the detail code from the reply header as the
 * answer.
 */
package dvns.milan.io;

import dvns.util.HTTPComm;
import dvns.util.Transaction;

public class PAPatientTransaction {

	public static int get(int id, HTTPComm comm) throws Exception {
		Transaction.log("Milan_PAPatient", 1) ;
		comm.getOutput("Milan_PAPatient", 1).writeInt(id) ;
		return Transaction.processReturnHeader(comm.getInput(), 1).detailCode ;
	}
}
