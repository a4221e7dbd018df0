package dvns.server;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in server: payscales and their rates, and payroll. A payscale's rates are rows of
 * payscaleRates. A payroll (payrolls) pays a therapist for the signed notes of a period: one
 * payrollDetails row per note, its amount the note's units (or hours, for a duration basis) times
 * the payscale's rate for the code, plus adjustments and extra entries (payrollEntries). A detail
 * goes out as its id and its note's id; several replies send amounts negated, as the client reads
 * them.
 */
public class PayrollHandler
{
	static final String HEAD = "i id, i days, i therapistId, i payscaleId, D eff, D end, D posted, i postedUserId, i total, i sliding";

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

	/*-----------------------------------*/
	// Id 0 adds a payscale; deleted drops it with its rates.
	public void Milan_PutPayscale2(Call c)
		throws Exception
	{
		Map<String, String> p = c.read("i id, i deleted, i clientId, i basis, i attribution, i cutoff, i sorting, s name, "
				+ "D eff, D exp, v8 flags");
		synchronized (c.store)
		{
			if (Store.getInt(p, "deleted") != 0)
			{
				c.store.remove("payscales", Store.getInt(p, "id"));
				for (Map<String, String> r : c.store.rows("payscaleRates", "payscaleId", p.get("id")))
					c.store.remove("payscaleRates", Store.getInt(r, "id"));
			}
			else
			{
				p.remove("deleted");
				c.store.put("payscales", p);
			}
		}
		c.ok(Store.getInt(p, "id"));
	}

	/*-----------------------------------*/
	// Sets the rate of a payscale, payor (0 any) and code; a rate of -1 removes it.
	public void Milan_PutPayscaleRate(Call c)
		throws Exception
	{
		List<String> errors = new ArrayList<>();
		for (Map<String, String> r; Store.getInt(r = c.read("i payscaleId"), "payscaleId") != 0;)
		{
			r.putAll(c.read("i payorId, i codeId, s rate"));
			Integer rate = BillingHandler.cents(r.get("rate"));
			if (rate == null || rate < -100)
			{
				errors.add("Rate " + r.get("rate") + " is not an amount");
				continue;
			}
			synchronized (c.store)
			{
				Map<String, String> old = rate(c.store, Store.getInt(r, "payscaleId"), r.get("payorId"), r.get("codeId"));
				if (old != null)
					c.store.remove("payscaleRates", Store.getInt(old, "id"));
				if (rate >= 0)
				{
					if (old != null)
						r.put("id", old.get("id"));
					r.put("rate", String.valueOf(rate));
					c.store.put("payscaleRates", r);
				}
			}
		}
		c.header(0, 0, errors.toArray(new String[0]));
	}

	/*-----------------------------------*/
	// The client's therapists with a payscale, with their region and last payroll's end.
	public void Milan_GetPayrollable2(Call c)
		throws Exception
	{
		c.ok(0);
		for (Map<String, String> t : c.store.rows("therapists", "clientId", c.clientId))
			if (Store.getInt(t, "payscaleId") > 0)
			{
				c.write(t, "i id, i regionId, i payscaleId");
				c.out.writeUTF(lastEnd(c.store, t.get("id")));
			}
		c.out.writeInt(0);
	}

	/*-----------------------------------*/
	// Posts a new payroll for each therapist, from the day after the last one's end (else the
	// therapist's start) to the end date, and sends them.
	public void Milan_GetTheraPayroll2(Call c)
		throws Exception
	{
		Map<String, String> req = c.read("i clientId, i days, D end");
		List<Map<String, String>> made = new ArrayList<>();
		for (int t; (t = c.in.readInt()) != 0;)
			synchronized (c.store)
			{
				Map<String, String> th = c.store.get("therapists", t);
				String last = lastEnd(c.store, String.valueOf(t));
				String eff = last.isEmpty() ? Store.get(th, "eff") : LocalDate.parse(last, BillingHandler.YMD).plusDays(1)
						.format(BillingHandler.YMD);
				if (eff.compareTo(req.get("end")) > 0)
					continue;
				Map<String, String> p = new LinkedHashMap<>();
				p.put("clientId", req.get("clientId"));
				p.put("therapistId", String.valueOf(t));
				p.put("payscaleId", th.get("payscaleId"));
				p.put("days", req.get("days"));
				p.put("eff", eff);
				p.put("end", req.get("end"));
				c.store.put("payrolls", p);
				made.add(post(c, p));
			}
		c.ok(made.size());
		for (Map<String, String> p : made)
		{
			c.write(p, HEAD);
			c.list(c.store.rows("payrollDetails", "payrollId", p.get("id")), "i id, i serviceId, i secs, i units, i mileage, "
					+ "i amount, s entryType, i codeId, i payorId, i patientId, i facilityId, s notes, tz tz, DT at");
			entries(c, p);
		}
		c.out.writeInt(0);
	}

	/*-----------------------------------*/
	public void Milan_GetPayroll2(Call c)
		throws Exception
	{
		List<Map<String, String>> l = new ArrayList<>();
		for (int id; (id = c.in.readInt()) != 0;)
			if (c.store.get("payrolls", id) != null)
				l.add(c.store.get("payrolls", id));
		c.ok(l.size());
		for (Map<String, String> p : l)
		{
			c.write(p, HEAD);
			for (Map<String, String> d : c.store.rows("payrollDetails", "payrollId", p.get("id")))
			{
				c.write(d, "i id, i serviceId, i secs, i units, i mileage, i codeId, i payorId, i patientId, i facilityId, "
						+ "s notes, tz tz, DT at");
				c.out.writeInt(-Store.getInt(d, "amount"));
				c.write(d, "s entryType");
			}
			c.out.writeInt(0);
			entries(c, p);
		}
		c.out.writeInt(0);
	}

	private void entries(Call c, Map<String, String> p)
		throws Exception
	{
		for (Map<String, String> e : c.store.rows("payrollEntries", "payrollId", p.get("id")))
		{
			c.write(e, "i id, s notes");
			c.out.writeInt(-Store.getInt(e, "qty"));
			c.write(e, "s units");
			c.out.writeInt(-Store.getInt(e, "value"));
		}
		c.out.writeInt(0);
	}

	/*-----------------------------------*/
	// An adjustment of one note on a payroll, with the amounts typed (units x100, seconds, cents).
	public void Milan_PayrollServiceEntry(Call c)
		throws Exception
	{
		Map<String, String> d = c.read("i payrollId, i serviceId, i seq, i facilityId, i payorId, i codeId, DT at, s units, "
				+ "s mileage, s secs, s amount, s notes");
		Map<String, String> p;
		synchronized (c.store)
		{
			int repeat = 0;
			for (Map<String, String> x : c.store.rows("payrollDetails", "serviceId", d.get("serviceId")))
				if (x.get("payrollId").equals(d.get("payrollId")))
					repeat = Math.max(repeat, Store.getInt(x, "repeat"));
			d.put("repeat", String.valueOf(repeat + 1));
			for (String f : new String[] { "units", "mileage", "secs", "amount" })
				d.put(f, String.valueOf(Math.round(Float.parseFloat(d.get(f)))));
			d.put("entryType", "Adjust");
			Map<String, String> n = BillingHandler.note(c.store, Store.getInt(d, "serviceId"));
			d.put("patientId", Store.get(n, "patientId"));
			d.put("tz", Store.get(n, "startTz").isEmpty() ? "4" : n.get("startTz"));
			d.remove("seq");
			c.store.put("payrollDetails", d);
			p = total(c.store, c.store.get("payrolls", Store.getInt(d, "payrollId")));
		}
		c.ok(0);
		c.write(d, "i id, s entryType, i units, i secs, i amount");
		c.write(p, "i total, i sliding");
	}

	/*-----------------------------------*/
	// An extra entry on a payroll (quantity x100, units, value in cents); its value adds to the total.
	public void Milan_PayrollEntry(Call c)
		throws Exception
	{
		Map<String, String> e = c.read("i payrollId, s notes, s qty, s units, s value");
		Map<String, String> p;
		synchronized (c.store)
		{
			e.put("qty", String.valueOf(Math.round(Float.parseFloat(e.get("qty")))));
			e.put("value", String.valueOf(Math.round(Float.parseFloat(e.get("value")))));
			c.store.put("payrollEntries", e);
			p = total(c.store, c.store.get("payrolls", Store.getInt(e, "payrollId")));
		}
		c.ok(0);
		c.write(e, "i id");
		c.write(p, "i total");
	}

	/*-----------------------------------*/
	// A note and every payroll line it has; detail 1 when the note exists.
	public void Milan_InfoForPayrollServiceEntry(Call c)
		throws Exception
	{
		int id = c.in.readInt();
		Map<String, String> n = BillingHandler.note(c.store, id);
		if (n.isEmpty())
		{
			c.ok(0);
			return;
		}
		c.ok(1);
		c.write(n, "i serviceId, i rv, tz startTz, DT start, i patientId, i therapistId, i facilityId, i payorId, i codeId");
		for (Map<String, String> d : c.store.rows("payrollDetails", "serviceId", id))
		{
			Map<String, String> p = c.store.get("payrolls", Store.getInt(d, "payrollId"));
			Map<String, String> ps = p == null ? null : c.store.get("payscales", Store.getInt(p, "payscaleId"));
			c.write(d, "i id, i payrollId, i repeat, i facilityId, i payorId, i codeId");
			for (String f : new String[] { "units", "secs", "mileage", "amount" })
				c.out.writeInt(-Store.getInt(d, f));
			c.out.writeInt(ps == null ? 0 : Store.getInt(ps, "basis"));
			c.write(d, "tz tz, DT at, s notes");
		}
		c.out.writeInt(0);
	}

	/*-----------------------------------*/
	// Unposting frees the notes of a payroll; reposting takes the notes and rates as they are now.
	public void Milan_UnpostPayroll2(Call c)
		throws Exception
	{
		List<Integer> ids = new ArrayList<>();
		for (int id; (id = c.in.readInt()) != 0;)
			ids.add(id);
		c.ok(0);
		for (int id : ids)
		{
			String error = "";
			synchronized (c.store)
			{
				Map<String, String> p = c.store.get("payrolls", id);
				if (p == null || Store.get(p, "posted").isEmpty())
					error = p == null ? "no such payroll" : "it is not posted";
				else
				{
					dropNotes(c.store, p);
					p.put("posted", "");
					p.put("postedUserId", String.valueOf(c.userId));
					total(c.store, p);
				}
			}
			c.out.writeInt(id);
			c.out.writeUTF(error);
		}
		c.out.writeInt(0);
	}

	public void Milan_RepostPayroll2(Call c)
		throws Exception
	{
		List<Integer> ids = new ArrayList<>();
		for (int id; (id = c.in.readInt()) != 0;)
			ids.add(id);
		c.ok(0);
		for (int id : ids)
		{
			String error = "";
			synchronized (c.store)
			{
				Map<String, String> p = c.store.get("payrolls", id);
				if (p == null)
					error = "no such payroll";
				else
					post(c, p);
			}
			c.out.writeInt(id);
			c.out.writeUTF(error);
		}
		c.out.writeInt(0);
	}

	/*-----------------------------------*/
	// Posts a payroll: a detail for each signed, not void note of the therapist in its period that no other
	// posted payroll pays, at the payscale's rate. The period is taken on the note's date, or on the
	// signing date for a payscale that attributes by signature (attribution 2) and cuts off by it (1).
	private Map<String, String> post(Call c, Map<String, String> p)
	{
		dropNotes(c.store, p);
		Map<String, String> ps = c.store.get("payscales", Store.getInt(p, "payscaleId"));
		int basis = Store.getInt(ps, "basis");
		boolean bySigning = Store.getInt(ps, "attribution") == 2 && Store.getInt(ps, "cutoff") == 1;
		for (Map<String, String> s : c.store.rows("services"))
		{
			Map<String, String> n = BillingHandler.note(c.store, Store.getInt(s, "id"));
			if (!p.get("therapistId").equals(n.get("therapistId")) || Store.getInt(n, "status") < 5 || (Store.getInt(n, "flags") & 1) != 0
					|| paid(c.store, n, p))
				continue;
			String when = bySigning ? Store.get(n, "sigDate") + "00000000" : n.get("date");
			if (when.substring(0, 8).compareTo(p.get("eff")) < 0 || when.substring(0, 8).compareTo(p.get("end")) > 0)
				continue;
			int units = Store.getInt(n, "units");
			if (basis == 3 || basis == 4)
				for (Map<String, String> g : c.store.rows("clientCodeGroups", "codeGroupId", n.get("codeGroupId")))
					if (g.get("clientId").equals(p.get("clientId")))
						units = BillingHandler.units(c.store, Store.getInt(g, "durationSetId"), Store.getInt(n, "billDur"));
			if (!n.containsKey("codeId"))
				n.put("codeId", Store.get(n, "groupCodeId"));
			Map<String, String> r = rate(c.store, Store.getInt(ps, "id"), Store.get(n, "payorId"), n.get("codeId"));
			if (r == null)
				r = rate(c.store, Store.getInt(ps, "id"), "0", n.get("codeId"));
			int rate = r == null ? 0 : Store.getInt(r, "rate");
			Map<String, String> d = new LinkedHashMap<>();
			d.put("payrollId", p.get("id"));
			d.put("repeat", "0");
			d.put("entryType", "Service");
			for (String f : new String[] { "serviceId", "secs", "codeId", "payorId", "patientId", "facilityId" })
				d.put(f, Store.get(n, f));
			d.put("units", String.valueOf(units));
			d.put("amount", String.valueOf(basis == 2 || basis == 4 ? Store.getInt(n, "billDur") * rate / 3600 : units * rate / 100));
			d.put("notes", Store.get(c.store.get("lookup2", Store.getInt(n, "codeGroupId")), "label"));
			d.put("tz", n.get("startTz"));
			d.put("at", n.get("start"));
			c.store.put("payrollDetails", d);
		}
		p.put("posted", BillingHandler.today());
		p.put("postedUserId", String.valueOf(c.userId));
		return total(c.store, p);
	}

	// Whether another posted payroll already pays the note.
	private boolean paid(Store store, Map<String, String> n, Map<String, String> p)
	{
		for (Map<String, String> d : store.rows("payrollDetails", "serviceId", n.get("serviceId")))
			if (Store.getInt(d, "repeat") == 0 && !d.get("payrollId").equals(p.get("id"))
					&& !Store.get(store.get("payrolls", Store.getInt(d, "payrollId")), "posted").isEmpty())
				return true;
		return false;
	}

	private void dropNotes(Store store, Map<String, String> p)
	{
		for (Map<String, String> d : store.rows("payrollDetails", "payrollId", p.get("id")))
			if (Store.getInt(d, "repeat") == 0)
				store.remove("payrollDetails", Store.getInt(d, "id"));
	}

	// Sums the details and extra entries of a payroll into its total and stores it.
	private Map<String, String> total(Store store, Map<String, String> p)
	{
		int total = 0;
		List<Map<String, String>> details = store.rows("payrollDetails", "payrollId", p.get("id"));
		for (Map<String, String> d : details)
			total += Store.getInt(d, "amount");
		for (Map<String, String> e : store.rows("payrollEntries", "payrollId", p.get("id")))
			total += Store.getInt(e, "value");
		p.put("total", String.valueOf(total));
		p.put("items", String.valueOf(details.size()));
		store.put("payrolls", p);
		return p;
	}

	private static Map<String, String> rate(Store store, int payscaleId, String payorId, String codeId)
	{
		for (Map<String, String> r : store.rows("payscaleRates", "payscaleId", payscaleId))
			if (String.valueOf(Store.getInt(r, "payorId")).equals(payorId.isEmpty() ? "0" : payorId) && Store.get(r, "codeId").equals(codeId))
				return r;
		return null;
	}

	private static String lastEnd(Store store, String therapistId)
	{
		String end = "";
		for (Map<String, String> p : store.rows("payrolls", "therapistId", therapistId))
			if (p.get("end").compareTo(end) > 0)
				end = p.get("end");
		return end;
	}
}
