package dvns.server;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Stand-in server: the cockpit's counts, made from the stored notes, plans (the TPR list's and the
 * CDC records too), reviews, credentials and claims, and the list of patients behind its note
 * warnings. A type shows in the cockpit when the cockpit table describes it (id = CockpitEntry.Type,
 * 1-based). Counts go into three bins by age in days (0-30, 30-60, 60 or more); credentials by days
 * to expiry (expired, 0-30, 30-60); the warning types by warning.
 */
public class CockpitHandler
{
	// the cockpit types counted from rows by status: type, status
	private static final int[][] NOTES = { { 13, 3 }, { 14, 4 }, { 15, 5 }, { 16, 6 } };
	private static final int[][] PLANS = { { 5, 2 }, { 6, 3 }, { 7, 4 }, { 10, 5 }, { 11, 6 } };
	private static final int[][] CLAIMS = { { 18, 2 }, { 19, 4 } };
	private static final int[][] ITEMS = { { 20, 5 }, { 21, 6 } };

	/*-----------------------------------*/
	// Three sections ended by a byte 0: descriptions, bin bounds and counts. The first int is the
	// client's Refresh flag (1 on Refresh, 0 at the first load); both count the same: the notes and
	// reviews of the therapists the user sees (mine).
	public void Milan_GetCockpit(Call c)
		throws Exception
	{
		c.in.readInt();
		BillingHandler.bill(c.store);
		Set<String> mine = mine(c);
		Set<String> patients = new HashSet<>();
		for (Map<String, String> p : c.store.rows("patients", "clientId", c.clientId))
			patients.add(p.get("id"));
		Map<Integer, int[]> counts = new HashMap<>();
		for (Map<String, String> q : current(c.store).values())
			if (patients.contains(q.get("patientId")) && (mine == null || mine.contains(q.get("therapistId"))))
				count(counts, NOTES, q, "status", age(Store.get(q, "start")));
		for (Map<String, String> pa : c.store.rows("priorAuths"))
			if (patients.contains(pa.get("patientId")))
				count(counts, PLANS, pa, "status", age(Store.get(pa, "effective")));
		for (Map<String, String> pa : PriorAuthHandler.tprs(c))
			bin(counts, 2, age(Store.get(pa, "effective")));
		for (Map<String, String> r : c.store.rows("apscdc"))
			if (patients.contains(r.get("patientId")) && (r.get("status").equals("CDCUW") || r.get("status").equals("Pending")))
				bin(counts, r.get("status").equals("CDCUW") ? 8 : 9, age(Store.get(r, "date")));
		for (Map<String, String> r : c.store.rows("chartReviews"))
			if (patients.contains(r.get("patientId")) && Store.get(r, "completed").isEmpty()
					&& (mine == null || mine.contains(r.get("therapistId"))))
				count(counts, new int[][] { { 3, 1 }, { 4, 2 } }, r, "role", age(Store.get(r, "created")));
		for (Map<String, String> cl : c.store.rows("claims"))
			if (patients.contains(cl.get("patientId")))
				count(counts, CLAIMS, cl, "status", age(Store.get(cl, "start")));
		for (Map<String, String> ci : c.store.rows("claimItems"))
			if (patients.contains(ci.get("patientId")))
				count(counts, ITEMS, ci, "status", age(Store.get(ci, "date")));
		Set<String> therapists = new HashSet<>();
		for (Map<String, String> t : c.store.rows("therapists", "clientId", c.clientId))
			therapists.add(t.get("id"));
		for (Map<String, String> a : c.store.rows("acls", "type", 7))
			if (therapists.contains(a.get("b")) && Store.getInt(a, "c") == 0 && -age(Store.get(a, "exp")) < 60)
				bin(counts, 17, -age(Store.get(a, "exp")) + 30);
		Map<String, Integer> warned = warnings(c);
		for (Map<String, String> p : c.store.rows("patients", "clientId", c.clientId))
		{
			int w = warned.containsKey(p.get("id")) ? warned.get(p.get("id")) : 0;
			if (w >= 2 && w <= 4)
				counts(counts, 12)[w - 2]++;
			w = Store.getInt(p, "warning");
			if (w >= 6 && w <= 8)
				counts(counts, 1)[w - 6]++;
		}

		List<Map<String, String>> types = c.store.rows("cockpit");
		c.ok(0);
		for (Map<String, String> t : types)
			c.write(t, "b id, s desc");
		c.out.writeByte(0);
		for (Map<String, String> t : types)
		{
			int type = Store.getInt(t, "id");
			if (type == 1 || type == 12)
				continue;
			int[] bounds = type == 17 ? new int[] { 0, -1, 30, -1, 60, 30 } : new int[] { 30, -1, 60, 30, -1, 60 };
			for (int bin = 0; bin < 3; bin++)
			{
				c.out.writeByte(type);
				c.out.writeByte(bin + 1);
				c.out.writeByte(bounds[2 * bin]);
				c.out.writeByte(bounds[2 * bin + 1]);
			}
		}
		c.out.writeByte(0);
		for (Map<String, String> t : types)
			for (int bin = 0; bin < 3; bin++)
			{
				c.out.writeByte(Store.getInt(t, "id"));
				c.out.writeByte(bin + 1);
				c.out.writeInt(counts(counts, Store.getInt(t, "id"))[bin]);
			}
		c.out.writeByte(0);
	}

	/*-----------------------------------*/
	// The client's patients with a note warning and the warning (Patient.Warning id).
	public void Milan_GetWarnNoteList(Call c)
		throws Exception
	{
		Map<String, Integer> warned = warnings(c);
		c.ok(warned.size());
		for (Map<String, String> p : c.store.rows("patients", "clientId", c.clientId))
			if (warned.containsKey(p.get("id")))
			{
				c.out.writeInt(Store.getInt(p, "id"));
				c.out.writeInt(warned.get(p.get("id")));
			}
		c.out.writeInt(0);
	}

	/*-----------------------------------*/
	// The therapists whose notes and reviews the user sees: those of the user's TherapistUser links,
	// or null (all of them) for a user who sees all (access 4).
	static Set<String> mine(Call c)
	{
		if (Store.getInt(c.user(), "access") == 4)
			return null;
		Set<String> mine = new HashSet<>();
		for (Map<String, String> a : c.store.rows("acls", "type", 5))
			if (Store.getInt(a, "b") == c.userId)
				mine.add(a.get("a"));
		return mine;
	}

	/*-----------------------------------*/
	// The current (last) revision of every note, with the note's patientId.
	private static Map<String, Map<String, String>> current(Store store)
	{
		Map<String, Map<String, String>> l = new HashMap<>();
		for (Map<String, String> q : store.rows("serviceSeqs"))
			if (!l.containsKey(q.get("serviceId")) || Store.getInt(l.get(q.get("serviceId")), "seq") < Store.getInt(q, "seq"))
				l.put(q.get("serviceId"), q);
		for (Map<String, String> q : l.values())
		{
			Map<String, String> s = store.get("services", Store.getInt(q, "serviceId"));
			q.put("patientId", s == null ? "" : s.get("patientId"));
		}
		return l;
	}

	/*-----------------------------------*/
	// Note warnings of the client's patients in effect today: 2, 3 or 4 (Note30, 60, 90) when their
	// last signed note, or their start in care if none, is 30, 60 or 90 days old and more.
	private static Map<String, Integer> warnings(Call c)
	{
		Map<String, String> last = new HashMap<>();
		for (Map<String, String> q : current(c.store).values())
			if (Store.getInt(q, "status") >= 5 && Store.get(q, "start").compareTo(Store.get(last, q.get("patientId"))) > 0)
				last.put(q.get("patientId"), Store.get(q, "start"));
		Map<String, Integer> l = new HashMap<>();
		for (Map<String, String> p : c.store.rows("patients", "clientId", c.clientId))
		{
			if (age(Store.get(p, "eff")) < 0 || age(Store.get(p, "exp")) > 0)
				continue;
			int days = age(last.containsKey(p.get("id")) ? last.get(p.get("id")) : Store.get(p, "eff"));
			if (days >= 30)
				l.put(p.get("id"), days >= 90 ? 4 : days >= 60 ? 3 : 2);
		}
		return l;
	}

	/*-----------------------------------*/
	// Counts the row into its type's bin by age, if its field's value names one of the types.
	private static void count(Map<Integer, int[]> counts, int[][] types, Map<String, String> row, String field, int age)
	{
		for (int[] t : types)
			if (Store.getInt(row, field) == t[1])
				bin(counts, t[0], age);
	}

	/*-----------------------------------*/
	private static void bin(Map<Integer, int[]> counts, int type, int age)
	{
		counts(counts, type)[age < 30 ? 0 : age < 60 ? 1 : 2]++;
	}

	/*-----------------------------------*/
	private static int[] counts(Map<Integer, int[]> counts, int type)
	{
		if (!counts.containsKey(type))
			counts.put(type, new int[3]);
		return counts.get(type);
	}

	/*-----------------------------------*/
	// Whole days from a date (yyyyMMdd, or a date-time starting so) to today; 0 for none.
	private static int age(String date)
	{
		if (date.length() < 8)
			return 0;
		try
		{
			SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			long today = f.parse(f.format(new Date())).getTime();
			return (int)((today - f.parse(date.substring(0, 8)).getTime()) / 86400000L);
		}
		catch (Exception e)
		{
			return 0;
		}
	}
}
