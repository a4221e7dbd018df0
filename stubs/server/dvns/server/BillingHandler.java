package dvns.server;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in server: payor setup of therapists, facilities and codes, retail rates, and the claims and
 * patient invoices that bill makes from signed notes, with their actions, payments and remittances.
 * A payor set's rows are led by their owner's id, so one owner can have several. Money is kept in
 * cents and units in hundredths.
 */
public class BillingHandler
{
	static final String[] SERVICE_STATUS = { "", "Defunct", "Deleted", "Rejected", "Draft", "Signed", "Approved",
			"Billed", "Final" };
	static final String[] ADJUST_LABELS = { "OP", "CON", "WO", "NP", "DED", "CP", "CI", "TC" };
	static final int HOLD = 2, APPROVED = 3, POSTED = 4, BILLED = 5, USERWAIT = 6, FINAL = 7, DEFUNCT = 1;
	static final String[] CLAIM_STATUS = { "", "Defunct", "Hold", "Approved", "Posted", "Billed", "UserWait", "Final",
			"Aging" };
	static final String ITEM = "i claimId, i claimSeq, i batch, i tps, i pps, i units, i total, i due, i paid, b status, "
			+ "i settingId, i codeId, i payorId, i patientId, i therapistId, i facilityId, s name, s flags, D date, "
			+ "D batchDate";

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

	/*-----------------------------------*/
	// Set 0 starts the owner's next set; the rows sent after it carry the set the reply gave.
	public void Milan_PutTherapistPayorSet(Call c)
		throws Exception
	{
		putSet(c, "therapistPayorSets", "therapistId", c.read("i set, i therapistId, i payorId, D eff, D exp, s acct1, "
				+ "s acct2, s acct3, s acct4"));
	}

	public void Milan_PutFacilityPayorSet(Call c)
		throws Exception
	{
		putSet(c, "facilityPayorSets", "facilityId", c.read("i set, i facilityId, i clientId, i billFac, i payorId, "
				+ "i priority, i rateSetId, i fullChart, i paDurs, i renType, v3 paFlags, v8 flags, s codesMH, s codesSA, "
				+ "D eff, D exp, s acct1, s acct2, s acct3, s acct4, s taxonomy"));
	}

	private void putSet(Call c, String table, String owner, Map<String, String> r)
		throws Exception
	{
		synchronized (c.store)
		{
			if (Store.getInt(r, "set") == 0)
			{
				int max = 0;
				for (Map<String, String> o : c.store.rows(table, owner, r.get(owner)))
					max = Math.max(max, Store.getInt(o, "set"));
				r.put("set", String.valueOf(max + 1));
			}
			c.store.put(table, r);
		}
		c.ok(Store.getInt(r, "set"));
	}

	/*-----------------------------------*/
	// Payor rates: each row starts a rate on its date and ends the one it follows the day before.
	public void Milan_PutCodePayor(Call c)
		throws Exception
	{
		List<String> errors = new ArrayList<>();
		for (Map<String, String> r; Store.getInt(r = c.read("i rateSetId"), "rateSetId") != 0;)
		{
			r.putAll(c.read("i payorId, i codeId, D eff, s rate"));
			Integer rate = cents(r.get("rate"));
			Map<String, String> code = c.store.get("codes", Store.getInt(r, "codeId"));
			if (rate == null || rate < 0)
			{
				errors.add("Rate " + r.get("rate") + " for " + (code == null ? "?" : code.get("name")) + " is not an amount");
				continue;
			}
			synchronized (c.store)
			{
				Map<String, String> old = null;
				for (Map<String, String> p : c.store.rows("codePayors", "codeId", r.get("codeId")))
					if (p.get("payorId").equals(r.get("payorId")) && p.get("rateSetId").equals(r.get("rateSetId"))
							&& Store.get(p, "eff").compareTo(r.get("eff")) <= 0)
						old = p;
				Map<String, String> n = old == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<>(old);
				if (old == null || !old.get("eff").equals(r.get("eff")))
				{
					n.put("id", "0");
					n.put("exp", old == null ? "99991231" : old.get("exp"));
					if (old != null)
					{
						old.put("exp", LocalDate.parse(r.get("eff"), YMD).minusDays(1).format(YMD));
						c.store.put("codePayors", old);
					}
				}
				n.putAll(r);
				n.put("rate", String.valueOf(rate));
				c.store.put("codePayors", n);
			}
		}
		c.header(0, 0, errors.toArray(new String[0]));
	}

	/*-----------------------------------*/
	// Retail rates: the rate of a client's code group.
	public void Milan_PutClientCodeGroup(Call c)
		throws Exception
	{
		List<String[]> replies = new ArrayList<>();
		for (Map<String, String> r; Store.getInt(r = c.read("i clientId"), "clientId") != 0;)
		{
			r.putAll(c.read("i codeGroupId, s rate"));
			Integer rate = cents(r.get("rate"));
			String error = "";
			synchronized (c.store)
			{
				Map<String, String> g = null;
				for (Map<String, String> x : c.store.rows("clientCodeGroups", "clientId", r.get("clientId")))
					if (x.get("codeGroupId").equals(r.get("codeGroupId")))
						g = x;
				if (rate == null || rate < 0)
					error = "the rate " + r.get("rate") + " is not an amount";
				else if (g == null)
					error = "the client has no such code group";
				else
				{
					g.put("rate", String.valueOf(rate));
					c.store.put("clientCodeGroups", g);
				}
			}
			replies.add(new String[] { r.get("codeGroupId"), error });
		}
		c.ok(0);
		for (String[] r : replies)
		{
			c.out.writeInt(Integer.parseInt(r[0]));
			c.out.writeUTF(r[1]);
		}
		c.out.writeInt(0);
	}

	/*-----------------------------------*/
	// A claim with its services, then its item ids; status 6 when there is none.
	public void Milan_GetClaim(Call c)
		throws Exception
	{
		Map<String, String> req = c.read("i claimId, i claimSeq");
		bill(c.store);
		Map<String, String> claim = c.store.get("claims", Store.getInt(req, "claimId"));
		if (claim == null)
		{
			c.header(6, 0);
			return;
		}
		c.ok(0);
		c.write(claim, "i fps, i pps, b status, i payorId, i patientId, i facilityId, D start, D stop, i diagCodeId, i paId");
		List<Map<String, String>> items = c.store.rows("claimItems", "claimId", claim.get("id"));
		for (Map<String, String> i : items)
		{
			Map<String, String> n = note(c.store, Store.getInt(i, "serviceId"));
			c.write(n, "i serviceId, i flags, i rv, i therapistId, i codeGroupId, s statusName, DT start, tz startTz, "
					+ "s flagText, i secs");
		}
		c.out.writeInt(0);
		for (Map<String, String> i : items)
			c.out.writeInt(Store.getInt(i, "id"));
		c.out.writeInt(0);
	}

	/*-----------------------------------*/
	public void Milan_GetClaimItem(Call c)
		throws Exception
	{
		Map<String, String> item = c.store.get("claimItems", c.in.readInt());
		if (item == null)
		{
			c.header(6, 0);
			return;
		}
		c.ok(0);
		c.write(item, ITEM);
		c.write(note(c.store, Store.getInt(item, "serviceId")), "i serviceId, i flags, i rv, i therapistId, s statusName, "
				+ "DT start, tz startTz, s flagText, i secs");
		c.out.writeInt(0);
		c.list(c.store.rows("claimResults", "itemId", item.get("id")), "i id, D date, i amount, i userId, i status, s type, "
				+ "s payor, s payorAcct, s detail");
	}

	/*-----------------------------------*/
	// Approve, Hold, Post and Bill move a claim and its items on; Post puts the items in a billing
	// batch, whose posted claims the Billing report prints.
	public void Milan_ClaimAction(Call c)
		throws Exception
	{
		List<Map<String, String>> rows = new ArrayList<>();
		for (Map<String, String> r; Store.getInt(r = c.read("i claimId"), "claimId") != 0;)
		{
			r.putAll(c.read("i claimSeq, s action"));
			rows.add(r);
		}
		c.ok(0);
		int batch = 0;
		for (Map<String, String> r : rows)
		{
			String action = r.get("action");
			String error = "";
			synchronized (c.store)
			{
				Map<String, String> claim = c.store.get("claims", Store.getInt(r, "claimId"));
				int from = claim == null ? 0 : Store.getInt(claim, "status");
				int to = action.equals("Approve") && from == HOLD ? APPROVED : action.equals("Hold") && from == APPROVED ? HOLD
						: action.equals("Post") && from == APPROVED ? POSTED : action.equals("Bill") && from == POSTED ? BILLED : 0;
				if (claim == null)
					error = "no such claim";
				else if (to == 0)
					error = "the claim is " + CLAIM_STATUS[from];
				else
				{
					if (to == POSTED && batch == 0)
						for (Map<String, String> i : c.store.rows("claimItems"))
							batch = Math.max(batch, Store.getInt(i, "batch") + 1);
					claim.put("status", String.valueOf(to));
					c.store.put("claims", claim);
					for (Map<String, String> i : c.store.rows("claimItems", "claimId", claim.get("id")))
						if (Store.getInt(i, "status") == from)
						{
							i.put("status", String.valueOf(to));
							if (to == POSTED)
							{
								i.put("batch", String.valueOf(batch));
								i.put("batchDate", today());
							}
							c.store.put("claimItems", i);
						}
				}
			}
			c.write(r, "i claimId, s action");
			c.out.writeUTF(error);
		}
		c.out.writeInt(0);
	}

	/*-----------------------------------*/
	// The payor's answer on claim items: payments, denials, adjustments, rebilling and voiding. Each
	// request that pays, denies or adjusts is one remittance (RA) per payor.
	public void Milan_ClaimItemAction(Call c)
		throws Exception
	{
		List<Map<String, String>> rows = new ArrayList<>();
		for (Map<String, String> r; Store.getInt(r = c.read("i id"), "id") != 0;)
		{
			r.putAll(c.read("i action, s info, s amount, s a0, s a1, s a2, s a3, s a4, s a5, s a6, s a7, v8 adjusts"));
			rows.add(r);
		}
		c.ok(0);
		Map<String, Map<String, String>> remits = new LinkedHashMap<>();
		for (Map<String, String> r : rows)
		{
			String error;
			synchronized (c.store)
			{
				error = itemAction(c, r, remits);
			}
			c.write(r, "i id, i action");
			c.out.writeUTF(error);
		}
		c.out.writeInt(0);
	}

	private String itemAction(Call c, Map<String, String> r, Map<String, Map<String, String>> remits)
	{
		Map<String, String> item = c.store.get("claimItems", Store.getInt(r, "id"));
		if (item == null)
			return "no such claim item";
		int action = Store.getInt(r, "action");
		int status = Store.getInt(item, "status");
		int[][] from = { { BILLED }, { BILLED, USERWAIT }, { BILLED }, { USERWAIT }, { USERWAIT },
				{ DEFUNCT, USERWAIT, FINAL }, { DEFUNCT, FINAL } };
		int[] to = { FINAL, USERWAIT, USERWAIT, APPROVED, FINAL, USERWAIT, DEFUNCT };
		boolean ok = false;
		for (int s : from[action - 1])
			ok |= s == status;
		if (!ok)
			return "the item is " + CLAIM_STATUS[status];
		Integer amount = cents(r.get("amount"));
		int[] adjusts = new int[8];
		for (int i = 0; i < 8; i++)
		{
			Integer a = cents(r.get("a" + i));
			if (a == null)
				return "the " + ADJUST_LABELS[i] + " amount " + r.get("a" + i) + " is not a number";
			adjusts[i] = (Store.getInt(r, "adjusts") & 1 << i) != 0 ? a : 0;
		}
		if (amount == null)
			return "the amount " + r.get("amount") + " is not a number";
		List<Map<String, String>> results = new ArrayList<>();
		if (action == 1 || action == 2)
			results.add(result(item, amount, 1, "PAY"));
		else if (action == 3)
			results.add(result(item, 0, 2, ""));
		else if (action == 4)
			results.add(result(item, 0, 3, ""));
		else if (action == 5 || action == 6)
			for (int i = 0; i < 8; i++)
				if (adjusts[i] != 0)
					results.add(result(item, action == 5 ? adjusts[i] : -adjusts[i], 1, ADJUST_LABELS[i]));
		Map<String, String> ra = null;
		if (action != 4 && action != 7)
		{
			ra = remits.get(item.get("payorId"));
			if (ra == null)
			{
				ra = new LinkedHashMap<>();
				ra.put("date", today());
				ra.put("payorId", item.get("payorId"));
				ra.put("facilityId", item.get("facilityId"));
				c.store.put("remits", ra);
				ra.put("invoice", "RA-" + ra.get("id"));
				remits.put(item.get("payorId"), ra);
			}
			add(ra, "claimed", Store.getInt(item, "total"));
		}
		for (Map<String, String> res : results)
		{
			res.put("userId", String.valueOf(c.userId));
			res.put("detail", r.get("info"));
			if (ra != null)
				res.put("raId", ra.get("id"));
			add(item, res.get("type").equals("PAY") ? "paid" : "adjust", Store.getInt(res, "amount"));
			if (ra != null)
				add(ra, res.get("type").equals("PAY") ? "paid" : "adjust", Store.getInt(res, "amount"));
			c.store.put("claimResults", res);
		}
		if (ra != null)
			c.store.put("remits", ra);
		item.put("status", String.valueOf(to[action - 1]));
		item.put("due", String.valueOf(Store.getInt(item, "total") - Store.getInt(item, "paid") - Store.getInt(item, "adjust")));
		c.store.put("claimItems", item);
		return "";
	}

	private Map<String, String> result(Map<String, String> item, int amount, int status, String type)
	{
		Map<String, String> r = new LinkedHashMap<>();
		r.put("itemId", item.get("id"));
		r.put("date", today());
		r.put("amount", String.valueOf(amount));
		r.put("status", String.valueOf(status));
		r.put("type", type);
		r.put("payor", Store.get(item, "payorName"));
		r.put("payorAcct", Store.get(item, "payorAcct"));
		return r;
	}

	/*-----------------------------------*/
	// Cash-pay patients: uninvoiced items and amount, and cash credit. Invoiceable: 1 only patients
	// with uninvoiced items, 2 only those without, 0 either; the text is part of the patient's name.
	public void Milan_GetInvoiceRows(Call c)
		throws Exception
	{
		Map<String, String> req = c.read("i clientId, i facilityId, i invoiceable, s name");
		bill(c.store);
		int fac = Store.getInt(req, "facilityId");
		int yn = Store.getInt(req, "invoiceable");
		c.ok(0);
		for (Map<String, String> p : c.store.rows("patients", "clientId", req.get("clientId")))
		{
			String name = p.get("last") + ", " + p.get("first");
			if (!name.toLowerCase().contains(req.get("name").trim().toLowerCase()))
				continue;
			int items = 0, due = 0, all = 0;
			for (Map<String, String> e : c.store.rows("invoiceEntries", "patientId", p.get("id")))
				if (fac == 0 || Store.getInt(e, "facilityId") == fac)
				{
					all++;
					if (Store.getInt(e, "invoiceId") == 0)
					{
						items++;
						due += Store.getInt(e, "billed");
					}
				}
			if (all == 0 || yn == 1 && items == 0 || yn == 2 && items > 0)
				continue;
			c.out.writeInt(Store.getInt(p, "id"));
			c.out.writeInt(items);
			c.out.writeUTF(money(due));
			c.out.writeUTF(money(Store.getInt(p, "cashCredit")));
		}
		c.out.writeInt(0);
	}

	/*-----------------------------------*/
	public void Milan_GetInvoicesByPatient(Call c)
		throws Exception
	{
		List<Map<String, String>> l = c.store.rows("invoices", "patientId", c.in.readInt());
		c.ok(l.size());
		for (Map<String, String> i : l)
		{
			c.write(i, "i id, i facilityId");
			c.out.writeUTF(money(Store.getInt(i, "billed")));
			c.out.writeUTF(money(Store.getInt(i, "paid")));
			c.write(i, "D date");
		}
		c.out.writeInt(0);
	}

	/*-----------------------------------*/
	public void Milan_GetPatientPayments(Call c)
		throws Exception
	{
		List<Map<String, String>> l = c.store.rows("payments", "patientId", c.in.readInt());
		c.ok(l.size());
		for (Map<String, String> p : l)
		{
			c.write(p, "i id, i facilityId");
			c.out.writeUTF(money(Store.getInt(p, "amount")));
			c.write(p, "D date, s note, i method");
		}
		c.out.writeInt(0);
	}

	/*-----------------------------------*/
	public void Milan_GetInvoiceEntries(Call c)
		throws Exception
	{
		List<Map<String, String>> l = c.store.rows("invoiceEntries", "invoiceId", c.in.readInt());
		c.ok(l.size());
		for (Map<String, String> e : l)
		{
			c.write(e, "i id, i patientId, i facilityId");
			c.out.writeUTF(money(Store.getInt(e, "billed")));
			c.write(e, "s notes, D date");
		}
		c.out.writeInt(0);
	}

	/*-----------------------------------*/
	// Two requests share the name: patient ids ended by 0 (each patient's uninvoiced items become
	// one invoice per facility), or one whole invoice, date, patient, due and paid, whose reply
	// detail is its id. The first short tells them apart: a date's length, 8, or a patient id's top.
	public void Milan_PutPatientInvoice(Call c)
		throws Exception
	{
		int top = c.in.readUnsignedShort();
		if (top == 8)
		{
			byte[] d = new byte[8];
			c.in.readFully(d);
			Map<String, String> r = c.read("i patientId, f due, f paid");
			Map<String, String> inv = new LinkedHashMap<>();
			inv.put("patientId", r.get("patientId"));
			inv.put("date", new String(d, "UTF-8"));
			inv.put("billed", String.valueOf(Math.round(Float.parseFloat(r.get("due")) * 100)));
			inv.put("paid", String.valueOf(Math.round(Float.parseFloat(r.get("paid")) * 100)));
			c.ok(c.store.put("invoices", inv));
			return;
		}
		List<Integer> patients = new ArrayList<>();
		for (int id = top << 16 | c.in.readUnsignedShort(); id != 0; id = c.in.readInt())
			patients.add(id);
		bill(c.store);
		synchronized (c.store)
		{
			for (int p : patients)
			{
				Map<String, Map<String, String>> invs = new LinkedHashMap<>();
				for (Map<String, String> e : c.store.rows("invoiceEntries", "patientId", p))
					if (Store.getInt(e, "invoiceId") == 0)
					{
						Map<String, String> inv = invs.get(e.get("facilityId"));
						if (inv == null)
						{
							invs.put(e.get("facilityId"), inv = new LinkedHashMap<>());
							inv.put("patientId", String.valueOf(p));
							inv.put("facilityId", e.get("facilityId"));
							inv.put("date", today());
							c.store.put("invoices", inv);
						}
						add(inv, "billed", Store.getInt(e, "billed"));
						c.store.put("invoices", inv);
						e.put("invoiceId", inv.get("id"));
						c.store.put("invoiceEntries", e);
					}
			}
		}
		c.ok(0);
	}

	/*-----------------------------------*/
	// A payment pays the patient's invoices oldest first and leaves the rest as cash credit; an
	// applied credit (method 5) is taken from that credit. The reply is the new credit in cents.
	public void Milan_PutPatientPayment(Call c)
		throws Exception
	{
		Map<String, String> r = c.read("i patientId, i facilityId, s amount, s invoicedDue, i method, s note");
		Integer amount = cents(r.get("amount"));
		if (amount == null || amount <= 0)
		{
			c.header(2, 0, "The payment amount " + r.get("amount") + " is not an amount");
			return;
		}
		int credit;
		synchronized (c.store)
		{
			Map<String, String> p = c.store.get("patients", Store.getInt(r, "patientId"));
			credit = Store.getInt(p, "cashCredit");
			int left = amount;
			if (Store.getInt(r, "method") == 5)
			{
				left = Math.min(left, credit);
				credit -= left;
			}
			r.put("amount", String.valueOf(left));
			for (Map<String, String> inv : c.store.rows("invoices", "patientId", p.get("id")))
			{
				int pay = Math.min(left, Store.getInt(inv, "billed") - Store.getInt(inv, "paid"));
				if (pay > 0)
				{
					add(inv, "paid", pay);
					c.store.put("invoices", inv);
					left -= pay;
					if (Store.getInt(r, "facilityId") == 0)
						r.put("facilityId", inv.get("facilityId"));
				}
			}
			credit += left;
			p.put("cashCredit", String.valueOf(credit));
			c.store.put("patients", p);
			r.remove("invoicedDue");
			r.put("date", today());
			c.store.put("payments", r);
		}
		c.ok(0);
		c.out.writeInt(credit);
	}

	/*-----------------------------------*/
	// Brings claims and cash items up to date with the signed notes (status 5-8, neither Void, flag 1,
	// nor NoBill, flag 4).
	public static void bill(Store store)
	{
		synchronized (store)
		{
			for (Map<String, String> s : store.rows("services"))
			{
				int id = Store.getInt(s, "id");
				if (store.find("claimItems", "serviceId", id) != null || store.find("invoiceEntries", "serviceId", id) != null)
					continue;
				Map<String, String> n = note(store, id);
				int status = Store.getInt(n, "status");
				if (status < 5 || Store.getInt(n, "payorId") == 0 || (Store.getInt(n, "flags") & 5) != 0)
					continue;
				if (Store.getInt(store.get("payors", Store.getInt(n, "payorId")), "billType") == 2)
					cash(store, n);
				else if (Store.getInt(n, "codeId") != 0)
					claim(store, n);
			}
		}
	}

	private static void cash(Store store, Map<String, String> n)
	{
		Map<String, String> g = null;
		for (Map<String, String> x : store.rows("clientCodeGroups", "codeGroupId", n.get("codeGroupId")))
			if (x.get("clientId").equals(n.get("clientId")))
				g = x;
		if (g == null)
			return;
		Map<String, String> e = new LinkedHashMap<>();
		e.put("invoiceId", "0");
		for (String f : new String[] { "serviceId", "patientId", "facilityId", "date" })
			e.put(f, n.get(f));
		e.put("billed", String.valueOf(units(store, Store.getInt(g, "durationSetId"), Store.getInt(n, "billDur"))
				* Store.getInt(g, "rate") / 100));
		Map<String, String> label = store.get("lookup2", Store.getInt(n, "codeGroupId"));
		e.put("notes", label == null ? "" : label.get("label"));
		store.put("invoiceEntries", e);
	}

	private static void claim(Store store, Map<String, String> n)
	{
		Map<String, String> claim = null;
		for (Map<String, String> x : store.rows("claims", "patientId", n.get("patientId")))
			if (x.get("facilityId").equals(n.get("facilityId")) && x.get("payorId").equals(n.get("payorId"))
					&& Store.getInt(x, "status") == HOLD && x.get("start").substring(0, 6).equals(n.get("date").substring(0, 6)))
				claim = x;
		if (claim == null)
		{
			claim = new LinkedHashMap<>();
			claim.put("seq", "0");
			claim.put("status", String.valueOf(HOLD));
			for (String f : new String[] { "patientId", "facilityId", "payorId", "diagCodeId", "fps", "pps" })
				claim.put(f, n.get(f));
			claim.put("start", n.get("date"));
			claim.put("stop", n.get("date"));
		}
		// the request whose authorization covers the note's code on its date, as PriorAuthHandler matches them
		for (Map<String, String> a : store.rows("authorizations", "codeId", n.get("codeId")))
		{
			Map<String, String> pa = store.get("priorAuths", Store.getInt(a, "paId"));
			if (pa != null && pa.get("patientId").equals(n.get("patientId")) && a.get("payorId").equals(n.get("payorId"))
					&& covers(a, n.get("date")))
				claim.put("paId", a.get("paId"));
		}
		if (n.get("date").compareTo(claim.get("start")) < 0)
			claim.put("start", n.get("date"));
		if (n.get("date").compareTo(claim.get("stop")) > 0)
			claim.put("stop", n.get("date"));
		store.put("claims", claim);
		Map<String, String> i = new LinkedHashMap<>();
		i.put("claimId", claim.get("id"));
		i.put("claimSeq", claim.get("seq"));
		for (String f : new String[] { "serviceId", "patientId", "therapistId", "facilityId", "payorId", "codeId",
				"codeGroupId", "date", "units", "rate", "tps", "pps", "payorName", "payorAcct" })
			i.put(f, n.get(f));
		i.put("settingId", Store.get(store.get("facilities", Store.getInt(n, "facilityId")), "typeId"));
		int total = Store.getInt(n, "units") * Store.getInt(n, "rate") / 100;
		i.put("total", String.valueOf(total));
		i.put("due", String.valueOf(total));
		i.put("status", String.valueOf(HOLD));
		Map<String, String> p = store.get("patients", Store.getInt(n, "patientId"));
		i.put("name", p.get("last") + ", " + p.get("first"));
		store.put("claimItems", i);
	}

	/*-----------------------------------*/
	// A note as billing sees it: its last revision (rv), date, payor, payor sets, code, units and
	// rate, and groupCodeId, a code of its code group whatever the payor; fields it cannot find are
	// left out.
	static Map<String, String> note(Store store, int serviceId)
	{
		Map<String, String> n = new LinkedHashMap<>();
		Map<String, String> s = store.get("services", serviceId);
		Map<String, String> q = null;
		for (Map<String, String> x : store.rows("serviceSeqs", "serviceId", serviceId))
			if (q == null || Store.getInt(x, "seq") > Store.getInt(q, "seq"))
				q = x;
		if (s == null || q == null)
			return n;
		n.putAll(q);
		n.put("rv", q.get("seq"));
		n.put("patientId", s.get("patientId"));
		n.put("statusName", SERVICE_STATUS[Store.getInt(q, "status")]);
		n.put("secs", q.get("billDur"));
		Map<String, String> tz = store.get("timeZones", Store.getInt(q, "startTz"));
		String date = LocalDateTime.parse(q.get("start"), DT).atOffset(ZoneOffset.UTC)
				.atZoneSameInstant(ZoneId.of(tz == null ? "UTC" : tz.get("canonical"))).format(YMD);
		n.put("date", date);
		Map<String, String> p = store.get("patients", Store.getInt(s, "patientId"));
		n.put("clientId", Store.get(p, "clientId"));
		Map<String, String> pps = null;
		for (Map<String, String> x : store.rows("patientPayorSets", "patientId", s.get("patientId")))
			if (covers(x, date) && (pps == null || Store.getInt(x, "set") > Store.getInt(pps, "set")
					|| Store.getInt(x, "set") == Store.getInt(pps, "set") && Store.getInt(x, "priority") < Store.getInt(pps, "priority")))
				pps = x;
		if (pps == null)
			return n;
		String payor = pps.get("payorId");
		n.put("payorId", payor);
		n.put("pps", pps.get("set"));
		n.put("payorAcct", Store.get(pps, "acct1"));
		n.put("payorName", Store.get(store.get("payors", Integer.parseInt(payor)), "name"));
		Map<String, String> fps = null;
		for (Map<String, String> x : store.rows("facilityPayorSets", "facilityId", q.get("facilityId")))
			if (x.get("payorId").equals(payor) && covers(x, date) && (fps == null || Store.getInt(x, "set") > Store.getInt(fps, "set")))
				fps = x;
		n.put("fps", fps == null ? "0" : fps.get("set"));
		for (Map<String, String> x : store.rows("therapistPayorSets", "therapistId", q.get("therapistId")))
			if (x.get("payorId").equals(payor))
				n.put("tps", x.get("set"));
		for (Map<String, String> a : store.rows("acls", "type", 11))
			if (a.get("b").equals(q.get("codeGroupId")) && covers(a, date))
			{
				n.putIfAbsent("groupCodeId", a.get("a"));
				for (Map<String, String> cp : store.rows("codePayors", "codeId", a.get("a")))
					if (cp.get("payorId").equals(payor) && covers(cp, date) && !n.containsKey("codeId")
							&& (fps == null || cp.get("rateSetId").equals(fps.get("rateSetId"))))
					{
						n.put("codeId", cp.get("codeId"));
						n.put("rate", cp.get("rate"));
						n.put("units", String.valueOf(units(store, Store.getInt(cp, "durationSetId"), Store.getInt(q, "billDur"))));
					}
			}
		return n;
	}

	// The units (x100) a duration set gives the seconds, as the client's DurationSet picks them: the
	// entry holding them, or an entry of more units ending at or below them; 0 when none does.
	static int units(Store store, int setId, int seconds)
	{
		int units = 0;
		for (Map<String, String> e : store.rows("durationEntries", "setId", setId))
			if (Store.getInt(e, "min") <= seconds && seconds <= Store.getInt(e, "max")
					|| Store.getInt(e, "units") > units && Store.getInt(e, "max") <= seconds)
				units = Store.getInt(e, "units");
		return units;
	}

	static boolean covers(Map<String, String> r, String date)
	{
		return Store.get(r, "eff").compareTo(date) <= 0 && (Store.get(r, "exp").isEmpty() || date.compareTo(r.get("exp")) <= 0);
	}

	/*-----------------------------------*/
	static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyyMMdd");
	static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

	static String today()
	{
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	// Money typed as text ("12.5") in cents, or null when it is not a number.
	static Integer cents(String text)
	{
		try
		{
			return (int)Math.round(Double.parseDouble(text.trim()) * 100);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	static String money(int cents)
	{
		return String.valueOf(cents / 100f);
	}

	static void add(Map<String, String> r, String field, int amount)
	{
		r.put(field, String.valueOf(Store.getInt(r, field) + amount));
	}
}
