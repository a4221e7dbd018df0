package dvns.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in server: the treatment-plan parts of a chart (diagnoses, residences, Basic1, Basic2, ASI,
 * CAR, TFC, addenda, testings) and the treatment plans with their problems and objectives. Every
 * row carries patientId. The client names the patient in odd places: CMH_AddBasic1 sends it as the
 * MH status, Milan_AddDiagnosis as the mode, CMH_AddBasic2 as the DD code. A row whose id the
 * client sends back is replaced, any other is added. Effective dates the client leaves to the
 * server are today's.
 */
public class ChartPlanHandler
{
	static final String DIAGNOSIS = "i id, i c1pa, i c1pb, i c1pc, i c1sa, i c1sb, i c2a, i c2b, i gaf, i gafHigh, i priAxis";
	static final String DIAG_TEXT = "s desc1PA, s desc1PB, s desc1PC, s desc1SA, s desc1SB, s desc2A, s desc2B, s desc3, s desc4, "
			+ "s history";
	static final String RES_WORKERS = "s zip, s dhsWorker, s dhsPhone, s dhsAddr, s ojaWorker, s ojaPhone, s ojaAddr, s ihWorker, "
			+ "s ihPhone, s ihAddr, s docWorker, s docPhone, s docAddr";
	static final String BASIC1_TEXT = "s guardianName, s guardianRel, s caseNo, s emergName, s emergNo, D eff, s cdc1n, s cdc2n, "
			+ "s languageOther";
	static final String BASIC2_DRUGS = "i d1drug, i d1method, i d1freq, i d1age, i d2drug, i d2method, i d2freq, i d2age, "
			+ "i d3drug, i d3method, i d3freq, i d3age, ";
	static final String BASIC2_DAYS = "b selfHelp30, b restrictive90, b selfHarm90, b schoolAbsent90, b schoolSuspend90, "
			+ "b dayCareSuspend90";
	static final String ASI = "b medical, b employ, b alcohol, b drug, b legalStatus, b familySocial, b psychStatus, b chemical, "
			+ "b school, b empSup, b family, b peerSoc, b legal, b psychiatric";
	static final String CAR_SCORES = "i feelings, i thinking, i oriented, i mmse, i iq, i drugScore, i medical, i family, "
			+ "i interpersonal, i roleScore, ";
	static final String CAR_TEXT = "s thinkingDescr, s drugDescr, s medicalDescr, s medicalImpact, s residesDescr, s familyDescr, "
			+ "s interpersonalDescr, s roleDescr, s roleEffect, s roleEffectDescr, s socioLegalDescr, s selfCareDescr, s commDescr, "
			+ "s feelingsDescr, D eff, v8 feelingsProb, v7 familyProb, v5 interpersonalProb, v7 socioLegalProb, v6 selfCareProb, "
			+ "v8 commProb, v9 thinkingProb";
	static final String CAR_DRUG = "i drugId, i methodId, i freqId, s drug, s dose, s frequency, s firstUse, s lastUse, "
			+ "s firstUseType, s lastUseType";
	static final String MED = "s drug, s dose, s frequency, s reason";
	static final String TFC = fields("s t", 40);
	static final String ADDENDUM = "D discharge, D rights, D eff, i postDischarge, " + fields("s a", 12);
	static final String TESTING = "D eff, i hours, i therapistId, s reason, s affected, s description, s history";
	static final String OBJECTIVE = "i txMethodId, i txServiceId, D initiated, D target, s intervention, s intComments, s name, "
			+ "s progress, z retro";

	/*-----------------------------------*/
	// "s t0, s t1, ..." : n fields of one type.
	static String fields(String prefix, int n)
	{
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++)
			b.append(i == 0 ? "" : ", ").append(prefix).append(i);
		return b.toString();
	}

	/*-----------------------------------*/
	static String today()
	{
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	/*-----------------------------------*/
	// A patient's rows of table in id order.
	static List<Map<String, String>> rows(Call c, String table, int patientId)
	{
		return c.store.rows(table, "patientId", patientId);
	}

	/*-----------------------------------*/
	// Reads i patientId and answers that patient's rows of table in layout, ended by 0.
	static void patientList(Call c, String table, String layout)
		throws Exception
	{
		List<Map<String, String>> l = rows(c, table, c.in.readInt());
		c.ok(l.size());
		c.list(l, layout);
	}

	/*-----------------------------------*/
	// Stores rec in table for the patient: replaces the row of the same id, or adds a new one.
	// Answers the id.
	static int save(Call c, String table, Map<String, String> rec, int patientId)
		throws Exception
	{
		rec.put("patientId", String.valueOf(patientId));
		if (c.store.get(table, Store.getInt(rec, "id")) == null)
			rec.put("id", "0");
		int id = c.store.put(table, rec);
		c.ok(id);
		return id;
	}

	/*-----------------------------------*/
	public void Milan_GetDiagnosis(Call c)
		throws Exception
	{
		List<Map<String, String>> l = rows(c, "diagnoses", c.in.readInt());
		c.ok(l.size());
		for (Map<String, String> d : l)
		{
			c.write(d, DIAGNOSIS + ", " + DIAG_TEXT + ", D eff");
			// axis IV: the type and the impairment, both 1-based, as sent
			for (int k = 0; k < 11; k++)
				if (Store.getInt(d, "axis" + k) > 0)
				{
					c.out.writeInt(k + 1);
					c.out.writeInt(Store.getInt(d, "axis" + k));
				}
			c.out.writeInt(0);
		}
		c.out.writeInt(0);
	}

	public void Milan_AddDiagnosis(Call c)
		throws Exception
	{
		Map<String, String> d = c.read(DIAGNOSIS.replace("i id,", "i id, i patientId,") + ", D eff, " + DIAG_TEXT + ", "
				+ fields("i axis", 11));
		save(c, "diagnoses", d, Store.getInt(d, "patientId"));
	}

	/*-----------------------------------*/
	public void Milan_GetResidences(Call c)
		throws Exception
	{
		patientList(c, "residences", "i id, i addressId, i countyCommit, D icfmrAdmit, D fosterAdmit, D eff, i countyRes, "
				+ "i stateRes, i groupHomeLevel, i fosterPlacements, v4 custody, v2 foster, i currRes, i placement, i incarc, "
				+ "i living, i legal, b chronHomeless, b icfmr, b systemsOfCare, " + RES_WORKERS);
	}

	public void Milan_AddResidence(Call c)
		throws Exception
	{
		Map<String, String> r = c.read("i patientId, i addressId, i countyCommit, D icfmrAdmit, D fosterAdmit, i countyRes, "
				+ "i stateRes, i currRes, i placement, i incarc, i living, i legal, v4 custody, v2 foster, b chronHomeless, "
				+ "b groupHomeLevel, b icfmr, b fosterPlacements, b systemsOfCare, " + RES_WORKERS);
		r.put("eff", today());
		save(c, "residences", r, Store.getInt(r, "patientId"));
	}

	/*-----------------------------------*/
	public void CMH_GetBasic1(Call c)
		throws Exception
	{
		patientList(c, "basic1", "i id, i grade, i admits, i erAdmits, i suspensions, i runaways, i years, i guardian, "
				+ "i therapistId, i tps, i cdc1, i cdc2, i military, i marital, i serviceFocus, i mh, i sa, i t, i gam, i language, "
				+ BASIC1_TEXT + ", s alert, v3 flags, v7 race, b englishWell, v18 alerts");
	}

	public void CMH_AddBasic1(Call c)
		throws Exception
	{
		Map<String, String> b = c.read("i id, i grade, i admits, i erAdmits, i suspensions, i runaways, i years, i guardian, "
				+ "i therapistId, i tps, i serviceFocus, i patientId, i marital, i military, i cdc1, i cdc2, i mh, i sa, i t, "
				+ "i gam, i language, s alert, " + BASIC1_TEXT + ", v3 flags, v7 race, b englishWell, v18 alerts");
		save(c, "basic1", b, Store.getInt(b, "patientId"));
	}

	/*-----------------------------------*/
	public void CMH_GetBasic2(Call c)
		throws Exception
	{
		patientList(c, "basic2", "i id, i pregnant, D due, i arrest30, i arrest12, i income, i dependents, i protOrder, "
				+ "i employment, i empType, " + fields("i handicap", 4) + ", i levelCare, s policeNo, D eff, z sane, z police, "
				+ "v4 flags, b tobacco, b prob1, b prob2, b prob3, " + BASIC2_DRUGS + BASIC2_DAYS + ", s memo");
	}

	public void CMH_AddBasic2(Call c)
		throws Exception
	{
		Map<String, String> b = c.read("i pregnant, i arrest30, i arrest12, i income, i dependents, i protOrder, i employment, "
				+ "i empType, i patientId, " + fields("i handicap", 4) + ", " + BASIC2_DRUGS + "i levelCare, s policeNo, D eff, "
				+ "D due, z sane, z police, b prob1, b prob2, b prob3, b tobacco, " + BASIC2_DAYS + ", v4 flags, s memo");
		save(c, "basic2", b, Store.getInt(b, "patientId"));
	}

	/*-----------------------------------*/
	public void CMH_GetASI(Call c)
		throws Exception
	{
		patientList(c, "asi", "i id, " + ASI + ", b stage, D eff");
	}

	public void CMH_AddASI(Call c)
		throws Exception
	{
		Map<String, String> a = c.read("i patientId, " + ASI + ", i stage, D eff");
		save(c, "asi", a, Store.getInt(a, "patientId"));
	}

	/*-----------------------------------*/
	// Drugs and medications are rows of carDrugs and carMeds under carId, each led by a 1 on the wire.
	public void CMH_GetCAR(Call c)
		throws Exception
	{
		List<Map<String, String>> l = rows(c, "car", c.in.readInt());
		c.ok(l.size());
		for (Map<String, String> car : l)
		{
			c.write(car, "i id, " + CAR_SCORES + "i socioLegal, i selfCare, i roleId, i resides, " + CAR_TEXT);
			for (String[] child : new String[][] { { "carDrugs", CAR_DRUG }, { "carMeds", MED } })
			{
				for (Map<String, String> r : c.store.rows(child[0], "carId", car.get("id")))
				{
					c.out.writeInt(1);
					c.write(r, child[1]);
				}
				c.out.writeInt(0);
			}
		}
		c.out.writeInt(0);
	}

	public void CMH_AddCAR(Call c)
		throws Exception
	{
		Map<String, String> car = c.read("i patientId, " + CAR_SCORES + "i selfCare, i socioLegal, i roleId, i resides, "
				+ CAR_TEXT);
		List<Map<String, String>> drugs = new ArrayList<>();
		for (int n = c.in.readInt(); n > 0; n--)
			drugs.add(c.read(CAR_DRUG));
		List<Map<String, String>> meds = new ArrayList<>();
		for (int n = c.in.readInt(); n > 0; n--)
			meds.add(c.read(MED));
		synchronized (c.store)
		{
			int id = save(c, "car", car, Store.getInt(car, "patientId"));
			for (Map<String, String> d : drugs)
			{
				d.put("carId", String.valueOf(id));
				c.store.put("carDrugs", d);
			}
			for (Map<String, String> m : meds)
			{
				m.put("carId", String.valueOf(id));
				c.store.put("carMeds", m);
			}
		}
	}

	/*-----------------------------------*/
	public void CMH_GetTFCs(Call c) throws Exception { patientList(c, "tfc", "i id, D eff, i status, i outcome, " + TFC); }

	public void CMH_AddTFC(Call c)
		throws Exception
	{
		Map<String, String> t = c.read("i patientId, i status, i outcome, " + TFC);
		t.put("eff", today());
		save(c, "tfc", t, Store.getInt(t, "patientId"));
	}

	/*-----------------------------------*/
	public void CMH_GetAddendums(Call c) throws Exception { patientList(c, "addenda", "i id, " + ADDENDUM); }

	public void CMH_AddAddendum(Call c)
		throws Exception
	{
		Map<String, String> a = c.read("i patientId, " + ADDENDUM);
		save(c, "addenda", a, Store.getInt(a, "patientId"));
	}

	/*-----------------------------------*/
	public void CMH_GetTestings(Call c) throws Exception { patientList(c, "testings", "i id, " + TESTING); }

	public void CMH_AddTesting(Call c)
		throws Exception
	{
		Map<String, String> t = c.read("i patientId, " + TESTING);
		save(c, "testings", t, Store.getInt(t, "patientId"));
	}

	/*-----------------------------------*/
	// Objectives of every plan, then problems, then the plans. A problem is (txPlanId, ordinal 1..n),
	// an objective (txPlanId, problemOrd, objOrd 1..n).
	public void Milan_GetTxPlans(Call c)
		throws Exception
	{
		List<Map<String, String>> plans = rows(c, "txPlans", c.in.readInt());
		c.ok(plans.size());
		for (Map<String, String> p : plans)
			for (Map<String, String> o : c.store.rows("objectives", "txPlanId", p.get("id")))
				c.write(o, "i txPlanId, i problemOrd, i objOrd, " + OBJECTIVE);
		c.out.writeInt(0);
		for (Map<String, String> p : plans)
			for (Map<String, String> pr : c.store.rows("problems", "txPlanId", p.get("id")))
				c.write(pr, "i txPlanId, i areaId, i impairment, i ordinal, s goal, s name, z retro");
		c.out.writeInt(0);
		c.list(plans, "i id, D eff, s intComments, s interpSummary");
	}

	public void Milan_AddTxPlan(Call c)
		throws Exception
	{
		Map<String, String> p = c.read("i patientId, D eff, s intComments, s interpSummary");
		p.put("userId", String.valueOf(c.userId));
		putProblems(c, p);
	}

	public void Milan_ReplaceTxPlanProblems(Call c)
		throws Exception
	{
		Map<String, String> req = c.read("i patientId, i id");
		Map<String, String> p = c.store.get("txPlans", Store.getInt(req, "id"));
		if (p == null)
			p = req;
		putProblems(c, p);
	}

	/*-----------------------------------*/
	// Reads the problems with their objectives and stores them as the plan's whole list.
	private void putProblems(Call c, Map<String, String> plan)
		throws Exception
	{
		List<Map<String, String>> problems = new ArrayList<>();
		List<Map<String, String>> objectives = new ArrayList<>();
		for (int n = c.in.readInt(), i = 1; i <= n; i++)
		{
			Map<String, String> pr = c.read("i areaId, i impairment, s goal, s name, z retro");
			pr.put("ordinal", String.valueOf(i));
			problems.add(pr);
			for (int m = c.in.readInt(), k = 1; k <= m; k++)
			{
				Map<String, String> o = c.read(OBJECTIVE);
				o.put("problemOrd", String.valueOf(i));
				o.put("objOrd", String.valueOf(k));
				objectives.add(o);
			}
		}
		synchronized (c.store)
		{
			int id = save(c, "txPlans", plan, Store.getInt(plan, "patientId"));
			for (String table : new String[] { "problems", "objectives" })
				for (Map<String, String> r : c.store.rows(table, "txPlanId", id))
					c.store.remove(table, Store.getInt(r, "id"));
			for (Map<String, String> pr : problems)
			{
				pr.put("txPlanId", String.valueOf(id));
				c.store.put("problems", pr);
			}
			for (Map<String, String> o : objectives)
			{
				o.put("txPlanId", String.valueOf(id));
				c.store.put("objectives", o);
			}
		}
	}

	/*-----------------------------------*/
	// The problems (goal, name, by skill area) of the plans the user wrote for patients whose
	// diagnoses hold one of the diagnosis codes asked for (the keys of the key/value list), each once.
	public void Milan_GetProblemCache(Call c)
		throws Exception
	{
		int userId = c.in.readInt();
		Set<String> codes = new HashSet<>();
		for (String key; !(key = c.in.readUTF()).equals("END"); c.in.readUTF())
			codes.add(key);
		Map<String, Map<String, String>> found = new LinkedHashMap<>();
		for (Map<String, String> p : c.store.rows("txPlans", "userId", userId))
		{
			boolean match = false;
			for (Map<String, String> d : rows(c, "diagnoses", Store.getInt(p, "patientId")))
				for (String f : new String[] { "c1pa", "c1pb", "c1pc", "c1sa", "c1sb", "c2a", "c2b" })
					match |= codes.contains(Store.get(d, f));
			if (match)
				for (Map<String, String> pr : c.store.rows("problems", "txPlanId", p.get("id")))
					found.put(pr.get("areaId") + "|" + pr.get("goal") + "|" + pr.get("name"), pr);
		}
		c.ok(found.size());
		c.list(new ArrayList<>(found.values()), "i areaId, s goal, s name");
	}

	/*-----------------------------------*/
	// The objectives, each once, of the user's plans under problems whose goal is the filter.
	public void Milan_GetObjectiveCache(Call c)
		throws Exception
	{
		Map<String, String> req = c.read("i userId, s goal");
		Map<String, Map<String, String>> found = new LinkedHashMap<>();
		for (Map<String, String> p : c.store.rows("txPlans", "userId", req.get("userId")))
			for (Map<String, String> pr : c.store.rows("problems", "txPlanId", p.get("id")))
				if (pr.get("goal").equals(req.get("goal")))
					for (Map<String, String> o : c.store.rows("objectives", "txPlanId", p.get("id")))
						if (o.get("problemOrd").equals(pr.get("ordinal")))
							found.put(o.get("txServiceId") + "|" + o.get("txMethodId") + "|" + o.get("name"), o);
		c.ok(found.size());
		c.list(new ArrayList<>(found.values()), "i txServiceId, i txMethodId, s name");
	}
}
