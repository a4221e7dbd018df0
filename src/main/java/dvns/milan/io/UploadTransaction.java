/*
 * Uploads a file's bytes under a display name and returns the detail code from the server's reply
 * header.
 */
package dvns.milan.io;

import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataOutput;

public class UploadTransaction extends Transaction
{
	public static int uploadFile(byte[] data, String displayName, HTTPComm comm)
		throws Exception
	{
		DataOutput o = comm.getOutput("Milan_UploadFile", 1);
		
		o.writeUTF(displayName);
		// The length prefix marks where the unframed bytes end.
		o.writeInt(data.length);
		o.write(data);
		
		return(Transaction.processReturnHeader(comm.getInput(), 1).detailCode);
	}	
}
