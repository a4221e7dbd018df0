/*
 * Sends a list of service ids to the server for unposting and reports failures to the user. Every
 * list element must be an Integer, and the ids end with a zero. The reply pairs each id with an
 * error text that is empty on success.
 */
package dvns.milan.io;

import dvns.gui.MsgDlg;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.awt.Component;
import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UnpostPayrollTransaction2 extends Transaction {
	
	public static void get(List servicesList, Component parent, HTTPComm comm)
	throws Exception
	{
		DataOutput o = comm.getOutput("Milan_UnpostPayroll2", 1);
		Iterator i = servicesList.iterator();
		DataInput di;
		int d;
		List errors = new ArrayList();
		
		while (i.hasNext())
		{
			d = (Integer)i.next();
			o.writeInt(d);
		}
		o.writeInt(0);
		
		di = comm.getInput();
		processReturnHeader(di, 1);
		
		String error;		
		while ((d = di.readInt()) != 0)
		{
			error = di.readUTF();
			if (error.length() > 0)
				errors.add( "Unpost failed for " + d + ": " + error);			
		}
		
		// show the errors in batches of up to 20
		error =  "";
		int cnt = 0;
		for (String err : (List<String>)errors)
		{
			// With 45 errors this shows dialogs of 20, 20 and 5 messages; with no errors no dialog
			// appears.
			if (cnt < 20)
			{
				cnt++;
				error += ("\n" + err);
			}
			else
			{
				MsgDlg.showError(parent, error);
				error = "\n" + err;
				cnt = 1;
			}
		}
		if (cnt > 0)
		{
			MsgDlg.showError(parent, error);			
		}
		
	}
}
