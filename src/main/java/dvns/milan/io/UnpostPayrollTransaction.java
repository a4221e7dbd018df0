/*
 * Offers the same unpost signature as UnpostPayrollTransaction2.get without contacting the server
 * or showing any dialog.
 */
package dvns.milan.io;

import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.awt.Component;
import java.util.List;

public class UnpostPayrollTransaction extends Transaction
{
	// Does nothing.
	public static void get(List servicesList, Component parent, HTTPComm comm)
		throws Exception
	{
	}
}
