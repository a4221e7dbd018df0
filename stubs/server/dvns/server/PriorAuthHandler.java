package dvns.server;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in server: prior authorizations (priorAuths, one row per request: patientId and the
 * per-patient sequence name it, revisions overwrite it), their authorizations, the auth extents
 * and usages computed from them, PA extras, CDC records, letters of termination and collaboration,
 * PA terminations, the DMH notes on letters, and the cockpit's TPR and warn-PA lists.
 *
 * Extents and usages are the server's own: whenever a PA's authorizations are put, each payor and
 * bundle of them gets one extent (the bundle's total as the max, the sums of proposed and granted)
 * and each authorization one usage in its extent; usage counts the units of the patient's
 * services in the usage's dates with the authorization's code, soft while a service is unsigned,
 * hard once signed. Every change bumps a row's trackchanges, which the client compares.
 *
 * A CDC record (apscdc) is made from a PA the first time it is put as Submitted or beyond. It is
 * Pending (open: a letter of termination can close it) until the CDC actions put it on Hold or
 * resubmit it (Submitted); only a CDC that is not Pending can be made Final. PA extras are the
 * stored corrections and INRs (paExtras) followed by one row per CDC record, letter of
 * collaboration, letter of termination and PA termination of the patient, each under that
 * record's own id.
 */
public class PriorAuthHandler
{
	static final String PA_IDS = "i txPlanReq, i txPlanAuth, i prevPaId, i asiId, i tfcId, i carId, i addendumId, i testingId, "
			+ "i diagnosisId, i basic1Id, i basic2Id, i residenceId, i facilityId, i cmFacilityId, i writerId, i contactId, "
			+ "i payorId, i revision, i type, i status, i duration, i programTypeId, i levelId, i gender, i complexity, "
			+ "i uploadId, i fpsSet, i cmFpsSet, i ppsSet, tz effectiveTz, tz submittedTz, s last, s first, s middle, s maiden, "
			+ "b suffix, s ssn, s reviewer, s comments, s subComments, s intComments, D dob, D admit, D completed, DT submitted, "
			+ "DT effective, D expires, D terminated, z billed, z needsExt";
	static final String AUTH = "i payorId, i codeId, i proposed, i granted, D eff, D exp, i origTherapistId, i currTherapistId, "
			+ "i status, i bundleId, s paNumber, z userWait";
	static final String EXTENT = "i payorId, i patientId, i paSeq, i bundleId, i max, i proposed, i origGranted, i granted, "
			+ "i hard, i soft, i trackchanges, i entry, D eff, D exp";
	static final String USAGE = "i authId, i extentId, i granted, i soft, i hard, i trackchanges, i entry, D eff, D exp";
	static final String LOC = "i seq, i bundleId, i amountHome, i amountAway, i paId, i internal, i status, tz tz, i cdcKey, "
			+ "v6 home, v6 away, s location, s recipientId, s paNumber, DT date, s name, s phone, s emailHome, s emailAway, "
			+ "s npiHome, s npiAway, s comments";
	static final String LOT = "i patientId, i payorId, i therapistId, i paId, tz tz, i cdcKey, v8 reasons, i status, DT date, "
			+ "s otherText, s submitComments, s recipientId";
	static final String PATERM = "i patientId, i paId, i status, i type, i cdcKey, tz tz, DT date, s submitComments, "
			+ "s recipientId";
	// PAStatus SUBMITTED and FINAL, sent 1-based
	static final int SUBMITTED = 4, FINAL = 7;

	/*-----------------------------------*/
	static String now()
	{
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}

	/*-----------------------------------*/
	public void CMH_GetPriorAuths(Call c) throws Exception { ChartPlanHandler.patientList(c, "priorAuths", "i id, i sequence, " + PA_IDS); }
	public void Milan_Authorization_Load(Call c) throws Exception { paList(c, "authorizations", "i id, " + AUTH); }
	public void Milan_AuthExtentAuthorization_Load(Call c) throws Exception { paList(c, "authExtentAuths", "i extentId, i authId, b extent"); }
	public void Milan_AuthExtent_RequestUpdate(Call c) throws Exception { update(c, "authExtents", EXTENT); }
	public void Milan_AuthExtent_Load(Call c) throws Exception { load(c, "authExtents", EXTENT); }
	public void Milan_AuthUsage_RequestUpdate(Call c) throws Exception { update(c, "authUsages", USAGE); }
	public void Milan_AuthUsage_Load(Call c) throws Exception { load(c, "authUsages", USAGE); }
	public void Milan_GetLOCs(Call c) throws Exception { ChartPlanHandler.patientList(c, "locs", "i id, " + LOC); }
	public void Milan_GetLOTs(Call c) throws Exception { ChartPlanHandler.patientList(c, "lots", "i id, " + LOT); }
	public void Milan_GetPATerminations(Call c) throws Exception { ChartPlanHandler.patientList(c, "paTerms", "i id, " + PATERM); }

	/*-----------------------------------*/
	public void Milan_GetLOTLOCNotes(Call c)
		throws Exception
	{
		ChartPlanHandler.patientList(c, "lotlocNotes", "i id, i cdcKey, i noteType, D- date, s provId, s medicaidId, s paNum, "
				+ "s text, z wasRead");
	}

	/*-----------------------------------*/
	// Reads i paId and answers the rows of table under it.
	private void paList(Call c, String table, String layout)
		throws Exception
	{
		List<Map<String, String>> l = c.store.rows(table, "paId", c.in.readInt());
		c.ok(l.size());
		c.list(l, layout);
	}

	/*-----------------------------------*/
	// i id, i trackchanges: answers i 0 when the row is as the client has it, else i 1 and the row.
	private void update(Call c, String table, String layout)
		throws Exception
	{
		Map<String, String> req = c.read("i id, i trackchanges");
		Map<String, String> r = c.store.get(table, Store.getInt(req, "id"));
		c.ok(0);
		boolean changed = r != null && !Store.get(r, "trackchanges").equals(req.get("trackchanges"));
		c.out.writeInt(changed ? 1 : 0);
		if (changed)
			c.write(r, layout);
	}

	/*-----------------------------------*/
	// Ids up to 0; answers the rows known among them.
	private void load(Call c, String table, String layout)
		throws Exception
	{
		List<Map<String, String>> l = new ArrayList<>();
		for (int id; (id = c.in.readInt()) != 0;)
			if (c.store.get(table, id) != null)
				l.add(c.store.get(table, id));
		c.ok(l.size());
		c.list(l, "i id, " + layout);
	}

	/*-----------------------------------*/
	// The usage ids with their trackchanges, then the service usages of them ended by -1.
	public void Milan_AuthUsage_LookupAllForPA(Call c)
		throws Exception
	{
		int paId = c.in.readInt();
		refresh(c.store, paId);
		List<Map<String, String>> l = c.store.rows("authUsages", "paId", paId);
		c.ok(l.size());
		c.list(l, "i id, i trackchanges");
		for (Map<String, String> u : l)
			for (Map<String, String> s : c.store.rows("serviceUsages", "authUsageId", u.get("id")))
				c.write(s, "i authUsageId, i serviceId, i sequence, i soft, i hard");
		c.out.writeInt(-1);
	}

	/*-----------------------------------*/
	// The first int is the patient. A sequence of 0 takes the patient's next; the reply's detail is
	// the PA id and its first message the sequence.
	public void CMH_PutPriorAuth(Call c)
		throws Exception
	{
		Map<String, String> pa = c.read("i patientId, i sequence, i id, i payorId, i revision, i type, i status, i facilityId, "
				+ "i cmFacilityId, i writerId, i contactId, i prevPaId, i basic1Id, i basic2Id, i txPlanReq, i txPlanAuth, "
				+ "i diagnosisId, i residenceId, i programTypeId, i complexity, i carId, i addendumId, i testingId, i asiId, "
				+ "i tfcId, i levelId, i duration, i gender, i fpsSet, i cmFpsSet, i ppsSet, i uploadId, tz effectiveTz, "
				+ "tz submittedTz, D admit, D expires, D dob, D completed, DT effective, DT submitted, s reviewer, s comments, "
				+ "s subComments, s intComments, s last, s first, s middle, s maiden, b suffix, s ssn, z billed, z needsExt, "
				+ "z manualPreAuth");
		int patientId = Store.getInt(pa, "patientId");
		synchronized (c.store)
		{
			Map<String, String> old = c.store.get("priorAuths", Store.getInt(pa, "id"));
			if (old != null)
				pa.put("terminated", Store.get(old, "terminated"));
			if (Store.getInt(pa, "sequence") == 0)
			{
				int seq = 0;
				for (Map<String, String> r : ChartPlanHandler.rows(c, "priorAuths", patientId))
					seq = Math.max(seq, Store.getInt(r, "sequence"));
				pa.put("sequence", String.valueOf(seq + 1));
			}
			if (old == null)
				pa.put("id", "0");
			int id = c.store.put("priorAuths", pa);
			c.header(0, id, pa.get("sequence"));
			cdc(c, pa);
		}
	}

	/*-----------------------------------*/
	// The CDC record of a PA, made Pending when the PA is first put Submitted or beyond.
	private void cdc(Call c, Map<String, String> pa)
	{
		int status = Store.getInt(pa, "status");
		if (c.store.find("apscdc", "paId", pa.get("id")) == null && status >= SUBMITTED && status <= FINAL)
		{
			Map<String, String> r = new HashMap<>();
			int type = Store.getInt(pa, "type");
			r.put("paId", pa.get("id"));
			r.put("transType", String.valueOf(type == 10 ? 27 : type == 9 ? 21 : type == 1 || type == 7 ? 23
					: type == 2 || type == 8 ? 42 : 41));
			for (String f : new String[] { "patientId", "payorId", "facilityId", "diagnosisId", "basic1Id", "basic2Id", "carId",
					"asiId", "residenceId", "ppsSet", "fpsSet", "last", "first", "middle", "maiden", "suffix", "ssn", "dob", "gender" })
				r.put(f, pa.get(f));
			Map<String, String> pt = c.store.find("patientTherapists", "patientId", pa.get("patientId"));
			r.put("therapistId", pt == null ? "0" : pt.get("therapistId"));
			r.put("tz", pa.get("submittedTz"));
			r.put("date", now());
			r.put("status", "Pending");
			r.put("comments", "");
			c.store.put("apscdc", r);
		}
	}

	/*-----------------------------------*/
	// The first ints are the patient and the PA's sequence; the list is the PA's whole set of
	// authorizations. Answers their ids in request order, then refreshes the PA's extents and usages.
	public void CMH_PutAuthorizations(Call c)
		throws Exception
	{
		Map<String, String> req = c.read("i patientId, i sequence, i n");
		List<Map<String, String>> auths = new ArrayList<>();
		for (int n = Store.getInt(req, "n"); n > 0; n--)
			auths.add(c.read("i id, i payorId, i codeId, i origTherapistId, i currTherapistId, i proposed, i granted, "
					+ "i bundleId, i status, D eff, D exp, s paNumber, z userWait"));
		synchronized (c.store)
		{
			String paId = "0";
			for (Map<String, String> pa : ChartPlanHandler.rows(c, "priorAuths", Store.getInt(req, "patientId")))
				if (pa.get("sequence").equals(req.get("sequence")))
					paId = pa.get("id");
			List<Map<String, String>> old = c.store.rows("authorizations", "paId", paId);
			for (Map<String, String> a : auths)
			{
				a.put("paId", paId);
				if (c.store.get("authorizations", Store.getInt(a, "id")) == null)
					a.put("id", "0");
				c.store.put("authorizations", a);
			}
			for (Map<String, String> o : old)
				if (c.store.find("authorizations", "id", o.get("id")) != null && !sent(auths, o.get("id")))
					c.store.remove("authorizations", Store.getInt(o, "id"));
			c.ok(auths.size());
			for (Map<String, String> a : auths)
				c.out.writeInt(Store.getInt(a, "id"));
			refresh(c.store, Integer.parseInt(paId));
		}
	}

	private static boolean sent(List<Map<String, String>> auths, String id)
	{
		for (Map<String, String> a : auths)
			if (a.get("id").equals(id))
				return true;
		return false;
	}

	/*-----------------------------------*/
	// Recomputes a PA's extents (one per payor and bundle of its authorizations), the links of the
	// authorizations to them, the usages (one per authorization) and the service usages from the
	// patient's notes. A row whose values change gets its trackchanges bumped.
	static void refresh(Store store, int paId)
	{
		synchronized (store)
		{
			Map<String, String> pa = store.get("priorAuths", paId);
			if (pa == null)
				return;
			for (String t : new String[] { "authExtentAuths", "serviceUsages" })
				for (Map<String, String> r : store.rows(t, "paId", paId))
					store.remove(t, Store.getInt(r, "id"));
			List<Map<String, String>> notes = new ArrayList<>();
			for (Map<String, String> s : store.rows("services", "patientId", pa.get("patientId")))
			{
				Map<String, String> n = BillingHandler.note(store, Store.getInt(s, "id"));
				// not defunct, deleted or rejected
				if (n.containsKey("codeId") && Store.getInt(n, "status") > 3)
					notes.add(n);
			}
			Map<String, Map<String, String>> extents = new LinkedHashMap<>();
			List<Map<String, String>> usages = new ArrayList<>();
			List<Map<String, String>> serviceUsages = new ArrayList<>();
			for (Map<String, String> a : store.rows("authorizations", "paId", paId))
			{
				String key = a.get("payorId") + "|" + a.get("bundleId");
				// extents and usages expire the day after the authorization's last day, as the client's calcThru reads them
				String exp = a.get("exp").isEmpty() || a.get("exp").equals("99991231") ? a.get("exp")
						: LocalDate.parse(a.get("exp"), BillingHandler.YMD).plusDays(1).format(BillingHandler.YMD);
				Map<String, String> e = extents.get(key);
				if (e == null)
				{
					e = new HashMap<>();
					for (Map<String, String> x : store.rows("authExtents", "paId", paId))
						if ((x.get("payorId") + "|" + x.get("bundleId")).equals(key))
							e = x;
					e.put("paId", String.valueOf(paId));
					e.put("patientId", pa.get("patientId"));
					e.put("paSeq", pa.get("sequence"));
					e.put("payorId", a.get("payorId"));
					e.put("bundleId", a.get("bundleId"));
					Map<String, String> bundle = store.get("authBundles", Store.getInt(a, "bundleId"));
					e.put("max", bundle == null ? "0" : Store.get(bundle, "total"));
					for (String f : new String[] { "proposed", "granted", "hard", "soft", "sumGranted" })
						e.put(f, "0");
					e.put("eff", a.get("eff"));
					e.put("exp", exp);
					extents.put(key, e);
				}
				Map<String, String> u = store.find("authUsages", "authId", a.get("id"));
				u = u == null ? new HashMap<String, String>() : u;
				u.put("paId", String.valueOf(paId));
				u.put("authId", a.get("id"));
				u.put("key", key);
				// the authorization's grant, unless the usage's own grant was set since
				if (!Store.get(u, "authGranted").equals(a.get("granted")))
				{
					u.put("authGranted", a.get("granted"));
					u.put("granted", a.get("granted"));
				}
				int soft = 0, hard = 0;
				for (Map<String, String> n : notes)
					if (n.get("codeId").equals(a.get("codeId")) && n.get("date").compareTo(a.get("eff")) >= 0
							&& (a.get("exp").isEmpty() || n.get("date").compareTo(a.get("exp")) <= 0))
					{
						// units are kept x100 by the notes; signed notes count hard, drafts soft
						int units = Store.getInt(n, "units") / 100;
						Map<String, String> su = new HashMap<>();
						su.put("paId", String.valueOf(paId));
						su.put("authId", a.get("id"));
						su.put("serviceId", n.get("serviceId"));
						su.put("sequence", n.get("seq"));
						su.put(Store.getInt(n, "status") > 4 ? "hard" : "soft", String.valueOf(units));
						serviceUsages.add(su);
						if (Store.getInt(n, "status") > 4)
							hard += units;
						else
							soft += units;
					}
				u.put("soft", String.valueOf(soft));
				u.put("hard", String.valueOf(hard));
				u.put("eff", a.get("eff"));
				u.put("exp", exp);
				usages.add(u);
				add(e, "proposed", Store.getInt(a, "proposed"));
				add(e, "sumGranted", Store.getInt(a, "granted"));
				add(e, "granted", Store.getInt(u, "granted"));
				add(e, "soft", soft);
				add(e, "hard", hard);
				if (a.get("eff").compareTo(e.get("eff")) < 0)
					e.put("eff", a.get("eff"));
				if (exp.compareTo(e.get("exp")) > 0)
					e.put("exp", exp);
			}
			for (Map<String, String> x : store.rows("authExtents", "paId", paId))
				if (!extents.containsKey(x.get("payorId") + "|" + x.get("bundleId")))
					store.remove("authExtents", Store.getInt(x, "id"));
			for (Map<String, String> x : store.rows("authUsages", "paId", paId))
				if (store.get("authorizations", Store.getInt(x, "authId")) == null)
					store.remove("authUsages", Store.getInt(x, "id"));
			for (Map<String, String> e : extents.values())
			{
				// the grant the extent first had
				if (!e.containsKey("origGranted"))
					e.put("origGranted", e.get("sumGranted"));
				tracked(store, "authExtents", e);
			}
			for (Map<String, String> u : usages)
			{
				u.put("extentId", extents.get(u.get("key")).get("id"));
				tracked(store, "authUsages", u);
				Map<String, String> l = new HashMap<>();
				l.put("paId", String.valueOf(paId));
				l.put("extentId", u.get("extentId"));
				l.put("authId", u.get("authId"));
				l.put("extent", "1");
				store.put("authExtentAuths", l);
				for (Map<String, String> su : serviceUsages)
					if (su.get("authId").equals(u.get("authId")))
					{
						su.put("authUsageId", u.get("id"));
						store.put("serviceUsages", su);
					}
			}
		}
	}

	/*-----------------------------------*/
	private static void add(Map<String, String> r, String field, int amount)
	{
		r.put(field, String.valueOf(Store.getInt(r, field) + amount));
	}

	/*-----------------------------------*/
	// Stores r, bumping its trackchanges when it is new or differs from the stored row.
	static void tracked(Store store, String table, Map<String, String> r)
	{
		Map<String, String> old = r.containsKey("id") ? store.get(table, Store.getInt(r, "id")) : null;
		if (old != null)
		{
			old.put("trackchanges", Store.get(r, "trackchanges"));
			if (old.equals(r))
				return;
		}
		add(r, "trackchanges", 1);
		store.put(table, r);
	}

	/*-----------------------------------*/
	// Sets the granted amounts of usages (id, amount pairs up to id 0), and their extents' sums.
	public void Milan_AuthUsage_SetNewGrantAmounts(Call c)
		throws Exception
	{
		synchronized (c.store)
		{
			List<Integer> pas = new ArrayList<>();
			for (int id; (id = c.in.readInt()) != 0;)
			{
				int amount = c.in.readInt();
				Map<String, String> u = c.store.get("authUsages", id);
				if (u == null)
					continue;
				u.put("granted", String.valueOf(amount));
				add(u, "trackchanges", 1);
				c.store.put("authUsages", u);
				pas.add(Store.getInt(u, "paId"));
			}
			for (int pa : pas)
				refresh(c.store, pa);
		}
		c.ok(0);
	}

	/*-----------------------------------*/
	// Recomputes the PA's extents and usages first (as the usage lookup does), so notes saved since count.
	public void Milan_AuthExtent_LookupAllForPA(Call c)
		throws Exception
	{
		int paId = c.in.readInt();
		refresh(c.store, paId);
		List<Map<String, String>> l = c.store.rows("authExtents", "paId", paId);
		c.ok(l.size());
		c.list(l, "i id, i trackchanges");
	}

	/*-----------------------------------*/
	public void CMH_PutPAExtra(Call c)
		throws Exception
	{
		Map<String, String> e = c.read("i patientId, i paId, i type, tz tz, DT date, s comment");
		e.put("userId", String.valueOf(c.userId));
		c.ok(c.store.put("paExtras", e));
	}

	/*-----------------------------------*/
	// A comment line added to the PA's comments.
	public void Milan_AddPAComment(Call c)
		throws Exception
	{
		Map<String, String> req = c.read("i paId, s comment");
		synchronized (c.store)
		{
			Map<String, String> pa = c.store.get("priorAuths", Store.getInt(req, "paId"));
			if (pa == null)
			{
				c.header(6, 0, "No prior auth " + req.get("paId"));
				return;
			}
			String old = Store.get(pa, "comments");
			pa.put("comments", old + (old.isEmpty() || old.endsWith("\n") ? "" : "\n") + req.get("comment"));
			c.store.put("priorAuths", pa);
		}
		c.ok(0);
	}

	/*-----------------------------------*/
	// Found (1) when the patient has a Basic1 and a residence: the latest Basic1, residence,
	// diagnosis and Basic2, the payor of the patient's current primary payor set, the patient's
	// current facility and that facility's time zone, and the date of the latest note ("" none).
	public void Milan_GetLatestPADraft(Call c)
		throws Exception
	{
		int patientId = c.in.readInt();
		String today = ChartPlanHandler.today();
		Map<String, String> d = new HashMap<>();
		for (String t : new String[] { "basic1", "residences", "diagnoses", "basic2" })
			for (Map<String, String> r : ChartPlanHandler.rows(c, t, patientId))
				d.put(t, r.get("id"));
		for (Map<String, String> r : ChartPlanHandler.rows(c, "patientPayorSets", patientId))
			if (BillingHandler.covers(r, today) && (!d.containsKey("payor") || Store.getInt(r, "priority") < Store.getInt(d, "priority")))
			{
				d.put("payor", r.get("payorId"));
				d.put("priority", r.get("priority"));
			}
		for (Map<String, String> a : c.store.rows("acls", "type", 4))
			if (a.get("b").equals(String.valueOf(patientId)) && BillingHandler.covers(a, today) && !d.containsKey("facility"))
			{
				d.put("facility", a.get("a"));
				d.put("tz", Store.get(c.store.get("facilities", Store.getInt(a, "a")), "tz"));
			}
		// the client reads this date as MM/dd/yyyy
		for (Map<String, String> s : c.store.rows("services", "patientId", patientId))
		{
			String date = Store.get(BillingHandler.note(c.store, Store.getInt(s, "id")), "date");
			if (date.length() == 8)
				d.put("dos", date.substring(4, 6) + "/" + date.substring(6) + "/" + date.substring(0, 4));
		}
		c.ok(0);
		boolean found = d.containsKey("basic1") && d.containsKey("residences");
		c.out.writeInt(found ? 1 : 0);
		if (found)
			c.write(d, "i basic1, i residences, i diagnoses, i basic2, i payor, i pro, i facility, tz tz, s dos");
	}

	/*-----------------------------------*/
	public void Milan_GetAPSCDC(Call c)
		throws Exception
	{
		Map<String, String> r = c.store.get("apscdc", c.in.readInt());
		if (r == null)
		{
			c.header(6, 0, "No such CDC");
			return;
		}
		c.ok(0);
		c.write(r, "i patientId, i payorId, i facilityId, i transType, i diagnosisId, i basic1Id, i basic2Id, i carId, i asiId, "
				+ "i residenceId, i therapistId, i ppsSet, i fpsSet, tz tz, DT date, D dob, s ssn, s status, s comments, s last, "
				+ "s first, s middle, s maiden, b suffix, b gender");
	}

	/*-----------------------------------*/
	public void Milan_APSCDCSetDate(Call c)
		throws Exception
	{
		Map<String, String> req = c.read("i id, DT date, tz tz");
		synchronized (c.store)
		{
			Map<String, String> r = c.store.get("apscdc", Store.getInt(req, "id"));
			if (r != null)
			{
				r.putAll(req);
				c.store.put("apscdc", r);
			}
		}
		c.ok(0);
	}

	/*-----------------------------------*/
	// Actions on CDC records (1 add comment, 2 finalize, 3 resubmit, 4 hold), each adding its text to
	// the comments; the reply names each action with its error ("" when done). A Pending CDC cannot
	// be finalized.
	public void Milan_APSCDCAction(Call c)
		throws Exception
	{
		List<Map<String, String>> items = new ArrayList<>();
		for (int id; (id = c.in.readInt()) != 0;)
		{
			Map<String, String> item = c.read("i action, s info");
			item.put("id", String.valueOf(id));
			items.add(item);
		}
		c.ok(items.size());
		String[] names = { "", "AddComment", "MakeFinal", "Resubmit", "Hold" };
		String[] status = { "", null, "Final", "Submitted", "Hold" };
		synchronized (c.store)
		{
			for (Map<String, String> item : items)
			{
				int action = Store.getInt(item, "action");
				Map<String, String> r = c.store.get("apscdc", Store.getInt(item, "id"));
				String error = r == null ? "No such CDC" : action < 1 || action > 4 ? "Unknown action"
						: action == 2 && r.get("status").equals("Pending") ? "The CDC is Pending" : "";
				if (error.isEmpty())
				{
					if (status[action] != null)
						r.put("status", status[action]);
					r.put("comments", r.get("comments") + item.get("info"));
					c.store.put("apscdc", r);
				}
				c.out.writeInt(Store.getInt(item, "id"));
				c.out.writeUTF(action >= 1 && action <= 4 ? names[action] : String.valueOf(action));
				c.out.writeUTF(error);
			}
		}
		c.out.writeInt(0);
	}

	/*-----------------------------------*/
	// A letter of collaboration: its id 0 adds one. The source and acceptable flags lead.
	public void Milan_AddLOC(Call c)
		throws Exception
	{
		Map<String, String> r = c.read("b source, b acceptable, i id, i seq, i internal, i amountHome, i amountAway, "
				+ "i patientId, i bundleId, i status, i paId, tz tz, i cdcKey, DT date, s comments, s location, s paNumber, "
				+ "s recipientId, s npiHome, s npiAway, s emailHome, s emailAway, s name, s phone, v6 home, v6 away");
		letter(c, "locs", r);
	}

	/*-----------------------------------*/
	// A letter of termination, with its printed PDF (kept in base64); the client sends it Final.
	public void Milan_AddLOT(Call c)
		throws Exception
	{
		Map<String, String> r = c.read("i id, i patientId, i payorId, i paId, i therapistId, i cdcKey, tz tz, i status, "
				+ "v8 reasons, DT date, s recipientId, s otherText, s submitComments, i pdfLen");
		byte[] pdf = new byte[Store.getInt(r, "pdfLen")];
		c.in.readFully(pdf);
		r.put("pdf", Base64.getEncoder().encodeToString(pdf));
		letter(c, "lots", r);
	}

	/*-----------------------------------*/
	public void Milan_AddPATermination(Call c)
		throws Exception
	{
		letter(c, "paTerms", c.read("i id, i patientId, i paId, tz tz, i type, i status, i cdcKey, DT date, "
				+ "s submitComments, s recipientId"));
	}

	/*-----------------------------------*/
	// Stores a letter or termination under its id (0 or unknown: a new one) with the user who saved
	// it, and gives it a CDC key (its own id) when it has none.
	private void letter(Call c, String table, Map<String, String> r)
		throws Exception
	{
		r.put("userId", String.valueOf(c.userId));
		synchronized (c.store)
		{
			if (c.store.get(table, Store.getInt(r, "id")) == null)
				r.put("id", "0");
			int id = c.store.put(table, r);
			if (Store.getInt(r, "cdcKey") == 0)
			{
				r.put("cdcKey", String.valueOf(id));
				c.store.put(table, r);
			}
			c.ok(id);
		}
	}

	/*-----------------------------------*/
	public void Milan_SetLOTLOCNoteRead(Call c)
		throws Exception
	{
		synchronized (c.store)
		{
			Map<String, String> n = c.store.get("lotlocNotes", c.in.readInt());
			if (n != null)
			{
				n.put("wasRead", "1");
				c.store.put("lotlocNotes", n);
			}
		}
		c.ok(0);
	}

	/*-----------------------------------*/
	// Makes a letter of termination ("LOT"), collaboration ("LOC") or PA termination ("PATERM")
	// Final as of the date given (yyyyMMddHHmmss, or yyyyMMdd for midnight).
	public void Milan_FinalizeLOTLOC(Call c)
		throws Exception
	{
		Map<String, String> req = c.read("i id, s type, s date");
		String type = req.get("type").toUpperCase();
		String table = type.equals("LOT") ? "lots" : type.equals("LOC") ? "locs" : type.equals("PATERM") ? "paTerms" : null;
		synchronized (c.store)
		{
			Map<String, String> r = table == null ? null : c.store.get(table, Store.getInt(req, "id"));
			if (r == null)
			{
				c.header(6, 0, "No " + req.get("type") + " " + req.get("id"));
				return;
			}
			r.put("status", type.equals("LOC") ? "4" : "3");
			if (!req.get("date").isEmpty())
				r.put("date", (req.get("date") + "000000").substring(0, 14));
			c.store.put(table, r);
		}
		c.ok(0);
	}

	/*-----------------------------------*/
	// The session client's patients' latest Final PAs that expire within 30 days, for treatment
	// plan review; the expiry goes out as an int yyyyMMdd.
	public void CMH_GetTPRList(Call c)
		throws Exception
	{
		List<Map<String, String>> l = tprs(c);
		c.ok(l.size());
		c.list(l, "i id, i patientId, i expires, i contactId, i writerId, i facilityId, s intComments");
	}

	/*-----------------------------------*/
	// The PAs of the TPR list, which the cockpit's TPR row counts.
	static List<Map<String, String>> tprs(Call c)
	{
		String limit = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + 30 * 86400000L));
		List<Map<String, String>> l = new ArrayList<>();
		for (Map<String, String> p : c.store.rows("patients", "clientId", c.clientId))
		{
			Map<String, String> last = null;
			for (Map<String, String> pa : ChartPlanHandler.rows(c, "priorAuths", Store.getInt(p, "id")))
				if (Store.getInt(pa, "status") == FINAL)
					last = pa;
			if (last != null && !last.get("expires").isEmpty() && last.get("expires").compareTo(limit) <= 0)
				l.add(last);
		}
		return l;
	}

	/*-----------------------------------*/
	// The session client's patients with a treatment-plan warning (NoTxPlan, NoPartial, Ineligible),
	// the same ones the cockpit counts.
	public void CMH_GetWarnPAList(Call c)
		throws Exception
	{
		List<Map<String, String>> l = new ArrayList<>();
		for (Map<String, String> p : c.store.rows("patients", "clientId", c.clientId))
			if (Store.getInt(p, "warning") >= 6 && Store.getInt(p, "warning") <= 8)
				l.add(p);
		c.ok(l.size());
		c.list(l, "i id, i warning");
	}

	/*-----------------------------------*/
	// Extras of the patient: the stored ones, then one for each CDC record, LOC, LOT and PA termination.
	public void CMH_GetPAExtras(Call c)
		throws Exception
	{
		int patientId = c.in.readInt();
		List<Map<String, String>> l = ChartPlanHandler.rows(c, "paExtras", patientId);
		for (Map<String, String> r : ChartPlanHandler.rows(c, "apscdc", patientId))
			l.add(extra(r, 3, Store.get(r, "status"), "CDC " + Store.get(r, "transType"), Store.get(r, "comments")));
		for (Map<String, String> r : ChartPlanHandler.rows(c, "locs", patientId))
			l.add(extra(r, 4, status(r, "Editing", "Draft", "Submitted", "Final", "Incoming", "DMH_Rejected", "DMH_Accepted"),
					"LOC", Store.get(r, "comments")));
		for (Map<String, String> r : ChartPlanHandler.rows(c, "lots", patientId))
			l.add(extra(r, 5, status(r, "Draft", "Submitted", "Final"), "LOT", Store.get(r, "submitComments")));
		for (Map<String, String> r : ChartPlanHandler.rows(c, "paTerms", patientId))
			l.add(extra(r, 6, status(r, "Draft", "Submitted", "Final"), Store.getInt(r, "type") == 1 ? "Contest" : "Courtesy",
					Store.get(r, "submitComments")));
		c.ok(l.size());
		c.list(l, "i id, i paId, i type, tz tz, i cdcKey, DT date, s status, s trans, s comment");
	}

	/*-----------------------------------*/
	private static Map<String, String> extra(Map<String, String> r, int type, String status, String trans, String comment)
	{
		Map<String, String> e = new HashMap<>(r);
		e.put("type", String.valueOf(type));
		e.put("status", status);
		e.put("trans", trans);
		e.put("comment", comment);
		if (Store.getInt(e, "cdcKey") == 0)
			e.put("cdcKey", e.get("id"));
		return e;
	}

	/*-----------------------------------*/
	// The name of a 1-based status ordinal (0 is *ANY*).
	private static String status(Map<String, String> r, String... names)
	{
		int s = Store.getInt(r, "status");
		return s > 0 && s <= names.length ? names[s - 1] : "";
	}
}
