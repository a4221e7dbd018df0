package dvns.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in server: payor setup of therapists, facilities and codes, and later claims and invoices.
 * A payor set's rows are led by their owner's id, so one owner can have several.
 */
public class BillingHandler
{
	/*-----------------------------------*/
	public void Milan_GetTherapistPayorSet(Call c)
		throws Exception
	{
		List<Map<String, String>> l = new ArrayList<>();
		for (Map<String, String> t : c.store.rows("therapists", "clientId", c.clientId))
			l.addAll(c.store.rows("therapistPayorSets", "therapistId", t.get("id")));
		c.ok(l.size());
		c.list(l, "i therapistId, i payorId, i set, D eff, D exp, s acct1, s acct2, s acct3, s acct4");
	}

	/*-----------------------------------*/
	public void Milan_GetFacilityPayorSet(Call c)
		throws Exception
	{
		List<Map<String, String>> l = c.store.rows("facilityPayorSets", "clientId", c.clientId);
		c.ok(l.size());
		c.list(l, "i facilityId, i clientId, i billFac, i payorId, i priority, i set, i rateSetId, i fullChart, "
				+ "i paDurs, i renType, v8 flags, v3 paFlags, s codesMH, s codesSA, D eff, D exp, s acct1, s acct2, "
				+ "s acct3, s acct4, s taxonomy");
	}

	/*-----------------------------------*/
	public void Milan_GetCodePayor(Call c)
		throws Exception
	{
		c.table("codePayors", "i codeId, i payorId, i rateSetId, i durationSetId, i rate, i txService, i minDur, "
				+ "i defaultDur, D eff, D exp, D billExp");
	}
}
