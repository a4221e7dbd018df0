/*
 * Asks the server to repost payroll for a list of ids and reports any failures to the user in
 * error dialogs. The ids go out as ints followed by a zero terminator. The reply is read as pairs
 * of id and message until a zero id, and only non-empty messages count as failures.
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

public class RepostPayrollTransaction2 extends Transaction
{
	public static void get(List ids, Component parent, HTTPComm comm) throws Exception {
		DataOutput out = comm.getOutput("Milan_RepostPayroll2", 1);
		
		Iterator itr = ids.iterator();
		
		List messages = new ArrayList<  >();
		
		while (itr.hasNext()) {
			// Each element must be an Integer. Any other type throws ClassCastException before the
			// request is sent.
			out.writeInt(((Integer) itr.next()).intValue());
		}
		
		// The zero tells the server the id list has ended, so a real id of 0 cannot be sent.
		out.writeInt(0);
		
		DataInput in = comm.getInput();
		
		processReturnHeader(in, 1);
		
		int id;
		while ((id = in.readInt()) != 0) {
			String msg = in.readUTF();
			if (msg.length() > 0) {
				messages.add("Repost failed for " + id + ": " + msg);
			}
		}
		
		// Show the failures in dialogs of at most 20 lines each
		int lineCount = 0;
		String msg = "";
		
		for (itr = messages.iterator(); itr.hasNext();) {
			String m = (String) itr.next();
			// With 45 failures, the dialogs hold 20, 20 and 5 lines. The 21st message triggers the
			// first dialog and starts the next batch with lineCount 1. If there are no failures,
			// lineCount stays 0 and no dialog is shown.
			if (lineCount < 20) {
				lineCount++;
				msg = msg + "\n" + m;
			} else {
				MsgDlg.showError(parent, msg);
				lineCount = 1;
				msg = "\n" + m;
			}
		}
		if (lineCount > 0) {
			MsgDlg.showError(parent, msg);
		}
	}
}
