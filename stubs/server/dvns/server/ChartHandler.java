package dvns.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in server: the chart's referrals, external referrals, referral release log and chart
 * reviews. A save with id 0 adds a row and answers its id; a save of an existing row replaces it
 * with the next sequence and answers that; a deleted row (deleted=1) is kept but no longer sent.
 * Review times are kept in UTC and sent with the time zone of the patient's first facility.
 */
public class ChartHandler
{
	public void Milan_GetReferrals(Call c) throws Exception { referrals(c, "referrals"); }
	public void Milan_GetExternalReferrals(Call c) throws Exception { referrals(c, "externalReferrals"); }
	public void Milan_SaveReferral(Call c) throws Exception { save(c, "referrals", c.read("i patientId, i id, h seq, D date, i source, s name, s info, b deleted")); }
	public void Milan_SaveExternalReferral(Call c) throws Exception { save(c, "externalReferrals", c.read("i patientId, i id, h seq, D date, i source, s name, s info, b deleted")); }
	public void Milan_SaveReferralReleaseLog(Call c) throws Exception { save(c, "referralReleaseLog", c.read("i patientId, i id, h seq, D date, s releaseTo, b deleted")); }

	/*-----------------------------------*/
	public void Milan_GetReferralReleaseLog(Call c)
		throws Exception
	{
		List<Map<String, String>> l = live(c, "referralReleaseLog", c.read("i patientId").get("patientId"));
		c.ok(l.size());
		c.list(l, "i id, h seq, s date, s releaseTo");
	}

	/*-----------------------------------*/
	private void referrals(Call c, String table)
		throws Exception
	{
		List<Map<String, String>> l = live(c, table, c.read("i patientId").get("patientId"));
		c.ok(l.size());
		c.list(l, "i id, h seq, D- date, i source, s name, s info");
	}

	/*-----------------------------------*/
	// The patient's rows not deleted.
	private List<Map<String, String>> live(Call c, String table, String patientId)
	{
		List<Map<String, String>> l = new ArrayList<>();
		for (Map<String, String> r : c.store.rows(table, "patientId", patientId))
			if (Store.getInt(r, "deleted") == 0)
				l.add(r);
		return l;
	}

	/*-----------------------------------*/
	private void save(Call c, String table, Map<String, String> req)
		throws Exception
	{
		int id = Store.getInt(req, "id");
		int seq = 0;
		synchronized (c.store)
		{
			Map<String, String> old = id == 0 ? null : c.store.get(table, id);
			if (id != 0 && (old == null || !old.get("patientId").equals(req.get("patientId"))))
			{
				c.header(4, 0, "No such row " + id);
				return;
			}
			if (old != null)
				seq = Store.getInt(old, "seq") + 1;
			req.put("seq", String.valueOf(seq));
			id = c.store.put(table, req);
		}
		c.ok(seq > 0 ? seq : id);
	}

	/*-----------------------------------*/
	// Each review: i therapist, i PA, b role, then completed and created, each a date-time and its zone.
	public void Milan_GetChartReviews(Call c)
		throws Exception
	{
		String patientId = c.read("i patientId").get("patientId");
		List<Map<String, String>> l = c.store.rows("chartReviews", "patientId", patientId);
		String tz = String.valueOf(zone(c, patientId));
		c.ok(l.size());
		for (Map<String, String> r : l)
		{
			r.put("tz", tz);
			c.write(r, "i therapistId, i paId, b role, DT completed, tz tz, DT created, tz tz");
		}
		c.out.writeInt(0);
	}

	/*-----------------------------------*/
	public void Milan_AddChartReview(Call c)
		throws Exception
	{
		Map<String, String> r = c.read("i patientId, i therapistId, i paId, b role, z done");
		r.put("created", now());
		r.put("completed", r.remove("done").equals("1") ? now() : "");
		c.ok(c.store.put("chartReviews", r));
	}

	/*-----------------------------------*/
	// Completes the open reviews of the PA, therapist and role.
	public void Milan_CompleteReview(Call c)
		throws Exception
	{
		Map<String, String> req = c.read("i paId, i therapistId, b role");
		synchronized (c.store)
		{
			for (Map<String, String> r : c.store.rows("chartReviews", "paId", req.get("paId")))
				if (r.get("therapistId").equals(req.get("therapistId")) && r.get("role").equals(req.get("role"))
						&& Store.get(r, "completed").isEmpty())
				{
					r.put("completed", now());
					c.store.put("chartReviews", r);
				}
		}
		c.ok(0);
	}

	/*-----------------------------------*/
	// The open reviews in a role of the session client's patients: those of the user's therapists
	// (TherapistUser links), or all of them for a user who sees all (access 4).
	public void Milan_GetUserChartReviews(Call c)
		throws Exception
	{
		String role = c.read("b role").get("role");
		boolean all = Store.getInt(c.user(), "access") == 4;
		List<String> mine = new ArrayList<>();
		for (Map<String, String> a : c.store.rows("acls", "type", 5))
			if (Store.getInt(a, "b") == c.userId)
				mine.add(a.get("a"));
		c.ok(0);
		for (Map<String, String> p : c.store.rows("patients", "clientId", c.clientId))
			for (Map<String, String> r : c.store.rows("chartReviews", "patientId", p.get("id")))
				if (r.get("role").equals(role) && Store.get(r, "completed").isEmpty()
						&& (all || mine.contains(r.get("therapistId"))))
				{
					r.put("tz", String.valueOf(zone(c, p.get("id"))));
					c.write(r, "i therapistId, i patientId, DT created, tz tz");
				}
		c.out.writeInt(0);
	}

	/*-----------------------------------*/
	// The time zone of the patient's first facility (FacilityPatient link), else Central (4).
	private int zone(Call c, String patientId)
	{
		for (Map<String, String> a : c.store.rows("acls", "type", 4))
			if (a.get("b").equals(patientId))
			{
				Map<String, String> f = c.store.get("facilities", Store.getInt(a, "a"));
				if (f != null && Store.getInt(f, "tz") > 0)
					return Store.getInt(f, "tz");
			}
		return 4;
	}

	/*-----------------------------------*/
	private static String now()
	{
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}
}
