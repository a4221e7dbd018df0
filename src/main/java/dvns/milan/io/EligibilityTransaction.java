/*
 * Sends a list of integers to the server, ending with a 0, checks only the reply header and
 * returns nothing.
 */
package dvns.milan.io;

import dvns.util.HTTPComm;
import dvns.util.Transaction;

public class EligibilityTransaction extends Transaction
{
    public static void get(java.util.List list, HTTPComm comm) throws Exception
    {
        java.io.DataOutput dos = comm.getOutput("Milan_SetEligibility", 1);
        
        for(int i : (java.util.List<Integer>) list)
            dos.writeInt(i);
        dos.writeInt(0);
        
        processReturnHeader(comm.getInput(), 1);
    }
}
