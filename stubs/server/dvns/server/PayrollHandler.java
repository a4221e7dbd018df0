package dvns.server;

import java.util.List;
import java.util.Map;

/**
 * Stand-in server: payscales and, later, payroll. A payscale's rates are rows of payscaleRates.
 */
public class PayrollHandler
{
	public void Milan_GetPayscales2(Call c) throws Exception { payscales(c, c.clientId); }
	public void Milan_GetPayscalesByClient(Call c) throws Exception { payscales(c, Store.getInt(c.read("i clientId"), "clientId")); }

	/*-----------------------------------*/
	// Each payscale, then its rate count and rates (payor, rate, code, min, max).
	private void payscales(Call c, int clientId)
		throws Exception
	{
		c.ok(0);
		for (Map<String, String> p : c.store.rows("payscales", "clientId", clientId))
		{
			c.write(p, "i id, i clientId, s name, i basis, v8 flags, i attribution, i cutoff, i sorting, D eff, D exp");
			List<Map<String, String>> rates = c.store.rows("payscaleRates", "payscaleId", p.get("id"));
			c.out.writeInt(rates.size());
			for (Map<String, String> r : rates)
				c.write(r, "i payorId, i rate, i codeId, i min, i max");
		}
		c.out.writeInt(0);
	}
}
