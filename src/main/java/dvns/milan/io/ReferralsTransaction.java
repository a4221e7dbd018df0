/*
 * Loads a patient's referrals, external referrals and referral release log through three requests
 * that share one shape. Each request sends the patient id, checks the return header and then reads
 * records until it meets a zero id. Every record's leading id is read here, and the rest of the
 * record is parsed by the matching constructor.
 */
package dvns.milan.io;

import dvns.milan.data.Referral;
import dvns.milan.data.ReferralExternal;
import dvns.milan.data.ReferralReleaseLogEntry;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.List;

public class ReferralsTransaction extends Transaction
{
	public static List<Referral> getReferrals(int pt_id, HTTPComm comm) throws Exception
	{
		List<Referral> rc = new ArrayList<Referral>();
		
		DataOutput out = comm.getOutput("Milan_GetReferrals", 1);
		
		out.writeInt(pt_id);
		
		DataInput in = comm.getInput();
		
		processReturnHeader(in, 1);
		
		int srv_id;
		// Each Referral constructor has to read exactly its own fields; reading too few or too
		// many misaligns the next readInt, which this loop treats as the following id or the
		// terminator.
		while((srv_id = in.readInt()) != 0)
			rc.add(new Referral(srv_id, in));
		
		return rc;
	}
	
	public static List<ReferralExternal> getExtReferrals(int pt_id, HTTPComm comm) throws Exception
	{
		List<ReferralExternal> rc = new ArrayList<ReferralExternal>();
		
		DataOutput out = comm.getOutput("Milan_GetExternalReferrals", 1);
		
		out.writeInt(pt_id);
		
		DataInput in = comm.getInput();
		
		processReturnHeader(in, 1);
		
		int ref_id;
		// The same zero-terminated rule applies here. A patient with no external referrals gets an
		// empty list, never null.
		while((ref_id = in.readInt()) != 0)
			rc.add(new ReferralExternal(ref_id, in));
		
		return rc;
	}
	
	public static List<ReferralReleaseLogEntry> getEntries(int pt_id, HTTPComm comm) throws Exception
	{
		List<ReferralReleaseLogEntry> rc = new ArrayList<ReferralReleaseLogEntry>();
		
		DataOutput out = comm.getOutput("Milan_GetReferralReleaseLog", 1);
		
		out.writeInt(pt_id);
		
		DataInput in = comm.getInput();
		
		processReturnHeader(in, 1);

		int entry_id;
		// The list keeps the server's order; unlike other transactions, it is not sorted.
		while((entry_id = in.readInt()) != 0)
			rc.add(new ReferralReleaseLogEntry(entry_id, in));
		
		return rc;
}
}
