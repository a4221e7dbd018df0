package dvns.server;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in server: DVNS_RunQuery, the reports of dvns.milan.data.ReportStruct. The request is the
 * type id, int1..int8, date1..date4 (yyyyMMddHHmmss in UTC, "" for none) and str1..str5; the reply
 * is two result sets, each a return header whose detail is the row count, then the rows, one value
 * per column: an int for INT and INTKEY columns, text for every other type (FLOAT "12.5", DATE
 * "yyyy-MM-dd", DATETIME "yyyy-MM-dd HH:mm,<time-zone id>" in UTC). Rows are computed from the
 * store's records; an empty first set has status 6, which the client shows as "no results". Here
 * a row is an Object[] of Integer (int), Double (float text) and String cells; dates compare as
 * yyyyMMdd text, the request's dates taken in this machine's zone.
 */
public class ReportHandler
{
	private static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;
	// HistoricalDataDetailedReport.Race, the bits of basic1.race
	private static final String[] RACES = { "White", "AmerInd", "Asian", "Black", "Hispanic", "Pacific", "Other" };

	// The request; slot 0 of each array is unused, so i[2] is int2 and d[1] date1.
	private static class Q
	{
		int type;
		int[] i = new int[9];
		String[] d = { "", "", "", "", "" };
		String[] s = { "", "", "", "", "", "" };
	}

	/*-----------------------------------*/
	public void DVNS_RunQuery(Call c)
		throws Exception
	{
		Q q = new Q();
		q.type = c.in.readInt();
		for (int k = 1; k <= 8; k++)
			q.i[k] = c.in.readInt();
		for (int k = 1; k <= 4; k++)
			q.d[k] = day(c.in.readUTF());
		for (int k = 1; k <= 5; k++)
			q.s[k] = c.in.readUTF();
		List<Object[]> r1 = new ArrayList<>(), r2 = new ArrayList<>();
		switch (q.type)
		{
			case 0: patient(c, q, r1); break;
			case 1: case 8: case 11: case 12: noteDetail(c, q, r1, r2); break;
			case 2: patientAging(c, q, r1); break;
			case 3: eligibility(c, q, r1); break;
			case 4: cdc(c, q, r1, r2); break;
			case 5: priorAuths(c, q, r1); break;
			case 6: case 7: auths(c, q, r1, r2); break;
			case 10: noteSummary(c, q, r1, r2); break;
			case 13: case 14: claims(c, q, r1, r2); break;
			case 15: case 16: case 17: claimItems(c, q, r1, r2); break;
			case 18: claimItemResults(c, q, r1, r2); break;
			case 19: billing(c, q, r1, r2); break;
			case 20: viewBilling(c, q, r1, r2); break;
			case 21: remits(c, q, r1, r2); break;
			case 22: viewRemit(c, q, r1, r2); break;
			case 23: payrolls(c, q, r1, r2); break;
			case 24: case 25: case 26: case 27: letters(c, q, r1); break;
			case 28: historicalSummary(c, q, r1); break;
			case 29: historicalDetailed(c, q, r1); break;
			case 30: case 31: historicalDrill(c, q, r1); break;
			case 32: tps(c, q, r1); break;
			case 33: client(c, q, r1); break;
			case 34: therapist(c, q, r1); break;
			case 35: user(c, q, r1); break;
			case 36: facility(c, q, r1); break;
			case 37: payorRates(c, q, r1); break;
			case 38: retailRates(c, r1); break;
			case 39: payscaleRates(c, q, r1, r2); break;
			default: c.header(4, 0, "No report type " + q.type); return;
		}
		send(c, r1, r1.isEmpty() ? 6 : 0);
		send(c, r2, 0);
	}

	/*-----------------------------------*/
	private void send(Call c, List<Object[]> rows, int status)
		throws IOException
	{
		c.header(status, rows.size());
		for (Object[] r : rows)
			for (Object v : r)
				if (v instanceof Integer)
					c.out.writeInt((Integer)v);
				else if (v instanceof Double)
					c.out.writeUTF(String.valueOf(Math.round((Double)v * 100) / 100.0));
				else
					c.out.writeUTF(String.valueOf(v));
	}

	//-------------------------------------------------------------------------------------
	// Patients

	/*-----------------------------------*/
	// 0: the patients with their current facility, therapist, program and payor, and three fields
	// named by str2..str4.
	private void patient(Call c, Q q, List<Object[]> rows)
	{
		for (Map<String, String> p : patients(c, q))
		{
			if (!yesNo(q.i[8], !discharged(p, q.d[1])))
				continue;
			int id = Store.getInt(p, "id");
			rows.add(new Object[] { id, name(p), date(p.get("eff")), name(c, "facilities", first(facilities(c, id))),
					name(c, "therapists", therapist(c, id)),
					name(c, "programs", first(links(c, "patientPrograms", id, "programId"))), name(c, "payors", payor(c, id)),
					extra(c, p, q.s[2]), extra(c, p, q.s[3]), extra(c, p, q.s[4]) });
		}
	}

	/*-----------------------------------*/
	// A patient's field as PatientDetailedReport names it.
	private String extra(Call c, Map<String, String> p, String field)
	{
		int id = Store.getInt(p, "id");
		Map<String, String> b = latest(c, "basic1", id), a = latest(c, "addenda", id);
		switch (field)
		{
			case "Race": return bits(Store.getInt(b, "race"), RACES);
			case "Flags": return bits(Store.getInt(p, "flags"), new String[] { "Generic", "Overlap", "Duplicate", "AllowRehab", "LockUsage" });
			case "Guardian": return Store.get(b, "guardianName");
			case "GuardianshipType": return new String[] { "", "None", "Person", "Property", "Both" }[Store.getInt(b, "guardian") % 5];
			case "ReferralType": return name(c, "referralType", b.get("cdc1"));
			case "PriDiagnosis": return Store.get(rec(c, "diagCodes", Store.get(latest(c, "diagnoses", id), "c1pa")), "code");
			case "Rights": return date(a.get("rights"));
			case "DisDate": return date(a.get("discharge"));
			case "PostDischarge": return new String[] { "", "Yes", "No" }[Store.getInt(a, "postDischarge") % 3];
			case "Admitted": return date(p.get("eff"));
			case "Discharged": return discharged(p, today()) ? date(p.get("exp")) : "";
			case "DOB": return date(p.get("dob"));
			case "QATherapist": return name(c, "therapists", p.get("theraQA"));
			case "Address":
			case "Phone":
				for (Map<String, String> ad : c.store.rows("addresses", "patientId", id))
					if (Store.getInt(ad, "type") == 2)
						return field.equals("Phone") ? Store.get(ad, "phone") : Store.get(ad, "addr1") + " " + Store.get(ad, "city");
				return "";
		}
		return field.isEmpty() ? "" : Store.get(p, field.substring(0, 1).toLowerCase() + field.substring(1));
	}

	// The patient's last row of a chart table (basic1, addenda, diagnoses), or an empty one.
	private static Map<String, String> latest(Call c, String table, int patientId)
	{
		List<Map<String, String>> l = c.store.rows(table, "patientId", patientId);
		return l.isEmpty() ? new HashMap<String, String>() : l.get(l.size() - 1);
	}

	// The labels of the set bits, joined by commas.
	private static String bits(int set, String[] labels)
	{
		List<String> l = new ArrayList<>();
		for (int k = 0; k < labels.length; k++)
			if ((set & 1 << k) != 0)
				l.add(labels[k]);
		return String.join(", ", l);
	}

	/*-----------------------------------*/
	// 2: each patient's open invoice balances by age as of date1.
	private void patientAging(Call c, Q q, List<Object[]> rows)
	{
		String asOf = q.d[1].isEmpty() ? today() : q.d[1];
		for (Map<String, String> p : patients(c, q))
		{
			if (!yesNo(q.i[8], !discharged(p, asOf)))
				continue;
			int id = Store.getInt(p, "id");
			Object[] r = { id, name(p), name(c, "facilities", first(facilities(c, id))), 0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
			for (Map<String, String> inv : c.store.rows("invoices", "patientId", id))
			{
				double due = (Store.getInt(inv, "billed") - Store.getInt(inv, "paid")) / 100.0;
				if (due <= 0 || Store.get(inv, "date").compareTo(asOf) > 0)
					continue;
				r[3] = (Integer)r[3] + 1;
				age(r, 4, Store.get(inv, "date"), asOf, due);
			}
			if ((Integer)r[3] > 0)
				rows.add(r);
		}
	}

	/*-----------------------------------*/
	// 3: eligibility, from the last Milan_SetEligibility check (patients.eligible, checked); int8 the
	// search type.
	private void eligibility(Call c, Q q, List<Object[]> rows)
	{
		for (Map<String, String> p : patients(c, q))
		{
			int id = Store.getInt(p, "id");
			boolean active = !discharged(p, q.d[1].isEmpty() ? today() : q.d[1]);
			boolean eligible = Store.getInt(p, "eligible") == 1;
			int t = q.i[8];
			if ((t == 1 || t == 5 || t == 6) && !active || (t == 2 || t == 7 || t == 8) && active
					|| (t == 3 || t == 5 || t == 7) && !eligible || (t == 4 || t == 6 || t == 8) && eligible)
				continue;
			rows.add(new Object[] { id, name(p), name(c, "facilities", first(facilities(c, id))), name(c, "payors", payor(c, id)),
					name(c, "programs", first(links(c, "patientPrograms", id, "programId"))), active ? "Active" : "Discharged",
					eligible ? "Yes" : "No", date(p.get("checked")) });
		}
	}

	/*-----------------------------------*/
	// 32: charts for the TPS backup: int2 facility, admitted on or after date1, discharged on or
	// before date2.
	private void tps(Call c, Q q, List<Object[]> rows)
	{
		for (Map<String, String> p : c.store.rows("patients", "clientId", c.clientId))
		{
			int id = Store.getInt(p, "id");
			String fac = first(facilities(c, id));
			if (q.i[2] != 0 && !facilities(c, id).contains(String.valueOf(q.i[2])) || !after(p.get("eff"), q.d[1])
					|| !q.d[2].isEmpty() && !(discharged(p, q.d[2]) && p.get("exp").compareTo(q.d[2]) <= 0))
				continue;
			rows.add(new Object[] { id, name(p), name(c, "facilities", fac), date(p.get("eff")),
					discharged(p, today()) ? date(p.get("exp")) : "" });
		}
	}

	/*-----------------------------------*/
	// The session client's patients passing the filters the patient reports share: int2
	// therapist, int4 facility, int5 payor, int6 program, int7 region (of a facility), str1 part of
	// the name, str5 the id.
	private List<Map<String, String>> patients(Call c, Q q)
	{
		List<Map<String, String>> l = new ArrayList<>();
		for (Map<String, String> p : c.store.rows("patients", "clientId", c.clientId))
		{
			String id = p.get("id");
			List<String> regions = new ArrayList<>();
			for (String f : facilities(c, Integer.parseInt(id)))
				regions.add(Store.get(rec(c, "facilities", Integer.parseInt(f)), "regionId"));
			if (has(q.i[2], links(c, "patientTherapists", id, "therapistId")) && has(q.i[4], facilities(c, Integer.parseInt(id)))
					&& has(q.i[5], links(c, "patientPayorSets", id, "payorId"))
					&& has(q.i[6], links(c, "patientPrograms", id, "programId")) && has(q.i[7], regions)
					&& name(p).toLowerCase().contains(q.s[1].toLowerCase()) && (q.s[5].trim().isEmpty() || q.s[5].trim().equals(id)))
				l.add(p);
		}
		return l;
	}

	/*-----------------------------------*/
	private boolean discharged(Map<String, String> p, String on)
	{
		return Store.get(p, "exp").compareTo(on.isEmpty() ? today() : on) < 0;
	}

	/*-----------------------------------*/
	// The facilities of a patient (FacilityPatient links, type 4).
	private List<String> facilities(Call c, int patientId)
	{
		List<String> l = new ArrayList<>();
		for (Map<String, String> a : c.store.rows("acls", "b", patientId))
			if (Store.getInt(a, "type") == 4)
				l.add(a.get("a"));
		return l;
	}

	/*-----------------------------------*/
	// A patient's therapist: of the current rows, the one of the lowest role (1 none, before review
	// and QA).
	private String therapist(Call c, int patientId)
	{
		Map<String, String> best = null;
		for (Map<String, String> t : c.store.rows("patientTherapists", "patientId", patientId))
			if (current(t, today()) && (best == null || Store.getInt(t, "role") < Store.getInt(best, "role")))
				best = t;
		return best == null ? "" : best.get("therapistId");
	}

	/*-----------------------------------*/
	// The payor of a patient's current payor set of first priority.
	private String payor(Call c, int patientId)
	{
		Map<String, String> best = null;
		for (Map<String, String> s : c.store.rows("patientPayorSets", "patientId", patientId))
			if (current(s, today()) && (best == null || Store.getInt(s, "priority") < Store.getInt(best, "priority")))
				best = s;
		return best == null ? "" : best.get("payorId");
	}

	//-------------------------------------------------------------------------------------
	// Prior authorizations, their authorizations and usages, CDC records and letters
	// (PriorAuthHandler); statuses and types of priorAuths and authorizations are kept 1-based.

	private static final String[] PA_STATUS = { "Review", "Proposed", "Completed", "Submitted", "PAUW", "Preapproved", "Final",
			"Defunct", "Terminated", "Suspended" };

	/*-----------------------------------*/
	// 4: CDC records; int1 patient, int2 facility, int3 payor, int4 status (CDCReport.CDCStatus id),
	// date1..date2, str1 the record's id. The second set counts those in CDCUW, whatever the status.
	private void cdc(Call c, Q q, List<Object[]> rows, List<Object[]> total)
	{
		String[] status = { "", "Draft", "Submitted", "CDCUW", "Final", "Hold", "Pending", "Terminated", "Suspended" };
		int waiting = 0;
		for (Map<String, String> r : c.store.rows("apscdc"))
		{
			if (!mine(c, r.get("patientId")) || !is(q.i[1], r.get("patientId")) || !is(q.i[2], r.get("facilityId"))
					|| !is(q.i[3], r.get("payorId")) || !between(day(r.get("date")), q.d[1], q.d[2])
					|| !q.s[1].trim().isEmpty() && !q.s[1].trim().equals(r.get("id")))
				continue;
			waiting += r.get("status").equals("CDCUW") ? 1 : 0;
			if (q.i[4] == 0 || status[q.i[4]].equals(r.get("status")))
				rows.add(new Object[] { Store.getInt(r, "patientId"), Store.getInt(r, "id"), name(c, "patients", r.get("patientId")),
						name(c, "facilities", r.get("facilityId")), name(c, "payors", r.get("payorId")),
						name(c, "therapists", r.get("therapistId")), Store.getInt(r, "transType"), date(day(r.get("date"))),
						Store.get(r, "ssn"), r.get("status"), Store.get(r, "comments") });
		}
		total.add(new Object[] { waiting });
	}

	/*-----------------------------------*/
	// 5: prior authorizations; see pas for the filters, str3..str5 the extra fields.
	private void priorAuths(Call c, Q q, List<Object[]> rows)
	{
		String[] types = { "Initial", "Extension", "Modification", "Correction", "Response", "Reconsideration", "Courtesy Initial",
				"Courtesy Extension", "PreAuth", "First Contact" };
		for (Map<String, String> pa : pas(c, q, q.i[8], q.i[6], q.s[2]))
		{
			if (!is(q.i[2], pa.get("writerId")) || !is(q.i[3], pa.get("contactId")) || !is(q.i[7], pa.get("type"))
					|| !Store.get(pa, "comments").toLowerCase().contains(q.s[1].toLowerCase()))
				continue;
			Object[] r = { Store.getInt(pa, "id"), name(c, "patients", pa.get("patientId")), name(c, "facilities", pa.get("facilityId")),
					name(c, "payors", pa.get("payorId")), name(c, "users", pa.get("writerId")),
					types[Math.max(Store.getInt(pa, "type") - 1, 0)], paStatus(pa), pa.get("paNumber"), pa.get("effDay"),
					pa.get("expDay"), "", "", "" };
			for (int k = 3; k <= 5; k++)
				r[k + 7] = q.s[k].equals("Comments") ? Store.get(pa, "comments") : q.s[k].equals("Level")
						? name(c, "paLevels", pa.get("levelId")) : q.s[k].equals("Completed") ? date(pa.get("completed"))
						: q.s[k].equals("Submitted") ? date(day(Store.get(pa, "submitted"))) : "";
			rows.add(r);
		}
	}

	/*-----------------------------------*/
	// 6 and 7: the authorizations of the PAs (int8 writer, str1 moot, str2 PA status + 1, str3 PA
	// number); int2 therapist, int3 code, int6 status; one row each in the order int7, or totals by
	// the breakdown int7.
	private void auths(Call c, Q q, List<Object[]> rows, List<Object[]> total)
	{
		Map<String, Object[]> groups = new TreeMap<>();
		for (Map<String, String> pa : pas(c, q, num(q.s[1]), num(q.s[2]), q.s[3]))
			for (Map<String, String> a : c.store.rows("authorizations", "paId", pa.get("id")))
			{
				if (!is(q.i[8], pa.get("writerId")) || !is(q.i[2], a.get("currTherapistId")) || !is(q.i[3], a.get("codeId"))
						|| !is(q.i[6], a.get("status")) || !between(a.get("eff"), q.d[1], q.d[2]) || !between(a.get("exp"), q.d[3], q.d[4]))
					continue;
				Map<String, String> u = c.store.find("authUsages", "authId", a.get("id"));
				double used = u == null ? 0 : Store.getInt(u, "hard") + Store.getInt(u, "soft");
				int granted = Store.getInt(a, "granted");
				Object[] r = { Store.getInt(a, "id"), name(c, "patients", pa.get("patientId")), name(c, "payors", a.get("payorId")),
						name(c, "therapists", a.get("currTherapistId")), name(c, "codes", a.get("codeId")),
						new String[] { "", "Requested", "Approved", "Denied" }[Store.getInt(a, "status")], Store.get(a, "paNumber"),
						dateOr(a.get("eff")), dateOr(a.get("exp")), Store.getInt(a, "proposed"), granted, used, granted - used };
				if (q.type == 6)
					rows.add(r);
				else
				{
					Map<String, String> dims = new HashMap<>();
					String[] names = { "Patient", "Payor", "Therapist", "Service", "Status" };
					for (int k = 0; k < names.length; k++)
						dims.put(names[k], (String)r[k + 1]);
					dims.put("Facility", name(c, "facilities", pa.get("facilityId")));
					dims.put("Writer", name(c, "users", pa.get("writerId")));
					long days = Math.max(7, LocalDate.parse((String)r[7]).until(LocalDate.parse((String)r[8]),
							java.time.temporal.ChronoUnit.DAYS) + 1);
					group(groups, breakdown(q.i[7], new String[0], "Facility", "Patient", "Payor", "Therapist", "Service", "Status",
							"Writer"), dims, 1, r[9], granted, granted * 7.0 / days, used, granted - used, 0.0);
				}
			}
		if (q.type == 6)
		{
			int[] cols = { 7, 8, 0, 1, 2, 3, 4, 5 };
			sort(rows, cols[Math.min(Math.max(q.i[7], 0), 7)]);
			total.add(total(rows, new Object[] { 0, 0, 0.0, 0.0 }, 9, 10, 11, 12));
			return;
		}
		rows.addAll(groups.values());
		total.add(total(rows, new Object[] { 0, 0, 0, 0.0, 0.0, 0.0, 0.0 }, 2, 3, 4, 5, 6, 7, 8));
		for (Object[] r : rows)
			r[8] = (Integer)r[4] == 0 ? 0.0 : (Double)r[6] * 100 / (Integer)r[4];
		Object[] t = total.get(0);
		t[6] = (Integer)t[2] == 0 ? 0.0 : (Double)t[4] * 100 / (Integer)t[2];
	}

	/*-----------------------------------*/
	// The session client's PAs passing int1 patient, int4 facility, int5 payor, date1..date2
	// effective, date3..date4 expires (PriorAuth only), the moot setting (1 both, 2 not of a
	// discharged patient, 3 not replaced by a later PA), the status (1-based) and the PA number of
	// one of its authorizations; each gets paNumber, effDay and expDay.
	private List<Map<String, String>> pas(Call c, Q q, int moot, int status, String number)
	{
		List<Map<String, String>> l = new ArrayList<>();
		List<Map<String, String>> all = c.store.rows("priorAuths");
		for (Map<String, String> pa : all)
		{
			boolean replaced = false, numbered = number.trim().isEmpty();
			for (Map<String, String> o : all)
				replaced |= pa.get("id").equals(o.get("prevPaId"));
			for (Map<String, String> a : c.store.rows("authorizations", "paId", pa.get("id")))
			{
				pa.putIfAbsent("paNumber", Store.get(a, "paNumber"));
				numbered |= Store.get(a, "paNumber").equals(number.trim());
			}
			pa.putIfAbsent("paNumber", "");
			pa.put("effDay", dateOr(day(Store.get(pa, "effective"))));
			pa.put("expDay", dateOr(Store.get(pa, "expires")));
			Map<String, String> p = rec(c, "patients", Store.getInt(pa, "patientId"));
			if (mine(c, pa.get("patientId")) && is(q.i[1], pa.get("patientId")) && is(q.i[4], pa.get("facilityId"))
					&& is(q.i[5], pa.get("payorId")) && is(status, pa.get("status")) && numbered
					&& ((moot == 1 || moot == 2) && discharged(p, today()) || (moot == 1 || moot == 3) && replaced) == false
					&& (q.type != 5 || between(day(Store.get(pa, "effective")), q.d[1], q.d[2])
							&& between(pa.get("expires"), q.d[3], q.d[4])))
				l.add(pa);
		}
		return l;
	}

	private static String paStatus(Map<String, String> pa)
	{
		return PA_STATUS[Math.max(Store.getInt(pa, "status") - 1, 0)];
	}

	/*-----------------------------------*/
	// 24-27: letters of termination and collaboration, DMH notes, PA terminations; int1 patient,
	// date1..date2 their date; see each for the others.
	private void letters(Call c, Q q, List<Object[]> rows)
	{
		String table = new String[] { "lots", "locs", "lotlocNotes", "paTerms" }[q.type - 24];
		for (Map<String, String> r : c.store.rows(table))
		{
			String day = q.type == 26 ? Store.get(r, "date") : day(Store.get(r, "date"));
			int st = Store.getInt(r, "status"), id = Store.getInt(r, "id"), pid = Store.getInt(r, "patientId");
			if (!mine(c, r.get("patientId")) || !is(q.i[1], r.get("patientId")) || !between(day, q.d[1], q.d[2]))
				continue;
			Map<String, String> pa = rec(c, "priorAuths", Store.getInt(r, "paId"));
			if (q.type == 24 && is(q.i[2], r.get("therapistId")) && is(q.i[3], r.get("payorId")) && is(q.i[4], r.get("status"))
					&& (Store.getInt(r, "reasons") & num(q.s[1])) == num(q.s[1]))
				rows.add(new Object[] { pid, id, name(c, "patients", r.get("patientId")), dateOr(day), name(c, "therapists",
						r.get("therapistId")), name(c, "payors", r.get("payorId")), new String[] { "", "Draft", "Submitted", "Final" }[st] });
			else if (q.type == 25 && is(q.i[3], r.get("status")) && (q.i[4] == 0 || (q.i[4] == 1) == (Store.getInt(r, "internal") == 1))
					&& (Store.getInt(r, "home") & num(q.s[1])) == num(q.s[1]) && (Store.getInt(r, "away") & num(q.s[2])) == num(q.s[2])
					&& (q.i[2] == 0 || pa != null && therapists(c, pa).contains(String.valueOf(q.i[2]))))
				rows.add(new Object[] { pid, id, name(c, "patients", r.get("patientId")), dateOr(day),
						Store.getInt(r, "internal") == 1 ? "Internal" : "External", new String[] { "*ANY*", "Editing", "Draft", "Submitted",
						"Final", "Incoming", "DMH_Rejected", "DMH_Accepted" }[st], Store.get(r, "paNumber") });
			else if (q.type == 26)
				rows.add(new Object[] { pid, id, name(c, "patients", r.get("patientId")), dateOr(day), Store.getInt(r, "noteType"),
						Store.get(r, "paNum"), Store.getInt(r, "wasRead") == 1 ? "Yes" : "No" });
			else if (q.type == 27 && is(q.i[2], r.get("status")) && is(q.i[3], r.get("type")))
				rows.add(new Object[] { pid, id, name(c, "patients", r.get("patientId")), dateOr(day), new String[] { "*ANY*",
						"Contest Termination", "Courtesy Termination" }[Store.getInt(r, "type")], new String[] { "*ANY*", "Draft",
						"Submitted", "Final" }[st] });
		}
	}

	// The therapists of a PA's authorizations.
	private static List<String> therapists(Call c, Map<String, String> pa)
	{
		List<String> l = new ArrayList<>();
		for (Map<String, String> a : c.store.rows("authorizations", "paId", pa.get("id")))
			l.add(a.get("currTherapistId"));
		return l;
	}

	// Whether the patient is the session client's.
	private static boolean mine(Call c, String patientId)
	{
		return String.valueOf(c.clientId).equals(Store.get(rec(c, "patients", patientId), "clientId"));
	}

	//-------------------------------------------------------------------------------------
	// Notes: the last revision of each service, as BillingHandler.note reads it

	/*-----------------------------------*/
	// 1, 8, 11, 12: one row per note; NoteDetail orders by int7, DoubleBill keeps the notes that
	// overlap another of the same patient, PayrollDetail the notes of payroll int7 (-1 or 0 any).
	private void noteDetail(Call c, Q q, List<Object[]> rows, List<Object[]> total)
	{
		List<Map<String, String>> notes = notes(c, q);
		if (q.type == 1 || q.type == 12)
			notes.sort((a, b) -> Store.get(b, "saved").compareTo(Store.get(a, "saved")));
		for (Map<String, String> n : notes)
		{
			if (q.type == 8 && !overlaps(n, notes))
				continue;
			// the note's own line (repeat 0, made anew by Repost) names its payroll; its pay there is
			// every line of it on that payroll, adjustments too, as the payroll's total counts them
			List<Map<String, String>> lines = c.store.rows("payrollDetails", "serviceId", n.get("serviceId"));
			Map<String, String> pay = null;
			int amount = 0;
			for (Map<String, String> d : lines)
				if (Store.getInt(d, "repeat") == 0)
					pay = d;
			for (Map<String, String> d : lines)
				if (pay != null && d.get("payrollId").equals(pay.get("payrollId")))
					amount += Store.getInt(d, "amount");
			if (q.type == 11 && q.i[7] > 0 && (pay == null || Store.getInt(pay, "payrollId") != q.i[7]))
				continue;
			Object[] r = Arrays.copyOf(note(c, n), q.type == 1 || q.type == 8 ? 13 : 15);
			if (q.type == 12)
			{
				r[13] = Store.getInt(n, "paid") / 100.0;
				r[14] = Store.getInt(n, "due") / 100.0;
			}
			else if (q.type == 11)
			{
				r[13] = amount / 100.0;
				r[14] = pay == null ? 0 : Store.getInt(pay, "payrollId");
			}
			rows.add(r);
		}
		int[] cols = { 3, 1, 11, 6, 7, 9, 8, 5 };
		if ((q.type == 1 || q.type == 12) && q.i[7] > 0 && q.i[7] <= cols.length)
			sort(rows, cols[q.i[7] - 1]);
		total.add(q.type == 8 ? total(rows, new Object[] { 0 }, 11) : q.type == 1 ? total(rows, new Object[] { 0, 0.0 }, 11, 12)
				: q.type == 11 ? total(rows, new Object[] { 0, 0.0, 0.0 }, 11, 12, 13)
				: total(rows, new Object[] { 0, 0.0, 0.0, 0.0 }, 11, 12, 13, 14));
	}

	/*-----------------------------------*/
	// 10: note totals by the breakdown int7.
	private void noteSummary(Call c, Q q, List<Object[]> rows, List<Object[]> total)
	{
		String by = breakdown(q.i[7], new String[] { "Therapist,Setting", "Setting", "Patient,Setting" }, "Date", "Facility",
				"Patient", "Service", "Status", "Therapist");
		Map<String, Object[]> groups = new TreeMap<>();
		for (Map<String, String> n : notes(c, q))
		{
			Object[] r = note(c, n);
			Map<String, String> dims = new HashMap<>();
			dims.put("Date", date(n.get("date")));
			dims.put("Facility", (String)r[3]);
			dims.put("Patient", (String)r[4]);
			dims.put("Service", (String)r[7]);
			dims.put("Status", (String)r[8]);
			dims.put("Therapist", (String)r[5]);
			dims.put("Setting", name(c, "lookup6", n.get("setting")));
			group(groups, by, dims, 1, Store.getInt(n, "billDur") / 3600.0, r[12], Store.getInt(n, "paid") / 100.0,
					Store.getInt(n, "due") / 100.0);
		}
		rows.addAll(groups.values());
		total.add(total(rows, new Object[] { 0, 0.0, 0.0, 0.0, 0.0 }, 2, 3, 4, 5, 6));
	}

	/*-----------------------------------*/
	// The note columns 0-12: flags, service, revisions, facility, patient, therapist, program,
	// code group, status, start, flag letters, minutes, units.
	private Object[] note(Call c, Map<String, String> n)
	{
		int flags = Store.getInt(n, "flags");
		String letters = "";
		for (int k = 0; k < 6; k++)
			letters += (flags & 1 << k) != 0 ? "VFNRSM".charAt(k) : "";
		String t = n.get("start");
		return new Object[] { flags, Store.getInt(n, "serviceId"), c.store.rows("serviceSeqs", "serviceId", n.get("serviceId")).size(),
				name(c, "facilities", n.get("facilityId")), name(c, "patients", n.get("patientId")),
				name(c, "therapists", n.get("therapistId")), name(c, "programs", n.get("programId")),
				name(c, "lookup2", n.get("codeGroupId")), BillingHandler.SERVICE_STATUS[Store.getInt(n, "status")],
				date(t) + " " + t.substring(8, 10) + ":" + t.substring(10, 12) + "," + Store.getInt(n, "startTz"), letters,
				Store.getInt(n, "billDur") / 60, Store.getInt(n, "units") / 100.0 };
	}

	/*-----------------------------------*/
	// The session client's notes passing the note filters: int1 patient, int2 therapist, int3 code
	// group, int4 facility, int5 program (NoteSummary: the payor, which ClaimSummary's Notes sends
	// there), int6 status, int8 date type with date3/date4, str1 flags none of which may be set,
	// str2 flags all of which must be, str3 the invoice of its RA, str5 a client setting (NoteSummary:
	// the RA, which RA's drill-downs carry there). Each note
	// gets programId, its claim item's paid, due and units, or units of its code group's durations.
	// Only the notes of the therapists the user sees (CockpitHandler.mine) pass.
	private List<Map<String, String>> notes(Call c, Q q)
	{
		BillingHandler.bill(c.store);
		Map<String, String> setting = q.type != 10 && num(q.s[5]) > 0 ? c.store.get("clientSettings", num(q.s[5])) : null;
		Set<String> mine = CockpitHandler.mine(c);
		List<Map<String, String>> l = new ArrayList<>();
		for (Map<String, String> s : c.store.rows("services"))
		{
			Map<String, String> n = BillingHandler.note(c.store, Store.getInt(s, "id"));
			if (!String.valueOf(c.clientId).equals(n.get("clientId")) || mine != null && !mine.contains(n.get("therapistId")))
				continue;
			n.put("programId", Store.get(programAt(c, n.get("patientId"), n.get("date")), "programId"));
			Map<String, String> item = c.store.find("claimItems", "serviceId", s.get("id"));
			int flags = Store.getInt(n, "flags"), ex = num(q.s[1]), in = num(q.s[2]);
			if (!is(q.i[1], n.get("patientId")) || !is(q.i[2], n.get("therapistId")) || !is(q.i[3], n.get("codeGroupId"))
					|| !is(q.i[4], n.get("facilityId")) || !is(q.i[5], q.type == 10 ? n.get("payorId") : n.get("programId"))
					|| !is(q.i[6], n.get("status")) || (flags & ex) != 0 || (flags & in) != in
					|| setting != null && !setting.get("settingId").equals(n.get("setting")) || !invoice(c, item, q.s[3])
					|| q.type == 10 && !remitted(c, item, q.s[5])
					|| !between(q.i[8] == 2 ? day(n.get("saved")) : q.i[8] > 2 ? when(c, item, q.i[8]) : n.get("date"), q.d[3], q.d[4]))
				continue;
			n.put("units", "0");
			if (item != null)
				for (String f : new String[] { "paid", "due", "units" })
					n.put(f, item.get(f));
			else
				for (Map<String, String> g : c.store.rows("clientCodeGroups", "codeGroupId", n.get("codeGroupId")))
					if (g.get("clientId").equals(n.get("clientId")))
						n.put("units", String.valueOf(BillingHandler.units(c.store, Store.getInt(g, "durationSetId"),
								Store.getInt(n, "billDur"))));
			l.add(n);
		}
		return l;
	}

	/*-----------------------------------*/
	// The patient's program row in effect on the date.
	private static Map<String, String> programAt(Call c, String patientId, String date)
	{
		for (Map<String, String> p : c.store.rows("patientPrograms", "patientId", patientId))
			if (current(p, date))
				return p;
		return new HashMap<>();
	}

	/*-----------------------------------*/
	// Whether note n's time overlaps another note of the same patient.
	private static boolean overlaps(Map<String, String> n, List<Map<String, String>> notes)
	{
		for (Map<String, String> o : notes)
			if (o != n && o.get("patientId").equals(n.get("patientId")) && minute(n, 0) < minute(o, Store.getInt(o, "billDur") / 60)
					&& minute(o, 0) < minute(n, Store.getInt(n, "billDur") / 60))
				return true;
		return false;
	}

	// A note's start plus some minutes, in minutes since the epoch.
	private static long minute(Map<String, String> n, int plus)
	{
		return LocalDateTime.parse(n.get("start"), DateTimeFormatter.ofPattern("yyyyMMddHHmmss")).toEpochSecond(ZoneOffset.UTC) / 60
				+ plus;
	}

	//-------------------------------------------------------------------------------------
	// Historical data: counts per region of the facilities, over date3..date4

	/*-----------------------------------*/
	// 28: one row per region (int2 one region); its key (HDID) is a historicalRuns row holding the
	// region and the dates, which Service Detail and Patient Detail send back.
	private void historicalSummary(Call c, Q q, List<Object[]> rows)
	{
		for (Map<String, String> g : c.store.rows("regions"))
		{
			if (!is(q.i[2], g.get("id")))
				continue;
			Map<String, String> run = new HashMap<>();
			run.put("regionId", g.get("id"));
			run.put("start", q.d[3]);
			run.put("stop", q.d[4]);
			int hd = c.store.put("historicalRuns", run);
			Object[] r = { hd, Store.getInt(g, "id"), Store.get(g, "name"), 0, 0, 0, 0, 0.0 };
			for (Map<String, String> p : historical(c, run))
			{
				r[3] = (Integer)r[3] + 1;
				r[4] = (Integer)r[4] + (between(p.get("eff"), q.d[3], q.d[4]) ? 1 : 0);
				r[5] = (Integer)r[5] + (discharged(p, today()) && between(p.get("exp"), q.d[3], q.d[4]) ? 1 : 0);
				for (Map<String, String> n : historicalNotes(c, run, p.get("id")))
				{
					r[6] = (Integer)r[6] + 1;
					r[7] = (Double)r[7] + Store.getInt(n, "billDur") / 3600.0;
				}
			}
			rows.add(r);
		}
	}

	/*-----------------------------------*/
	// 29: the patients of region int1 (client int6) active in date3..date4, with the filters int3
	// age range, int4 gender, int5 race bits, str1 warning, str2 PA, str3 note and str4 claim status.
	private void historicalDetailed(Call c, Q q, List<Object[]> rows)
	{
		int[] ages = { 0, 0, 6, 18, 41, 66, 86, 200 };
		Map<String, String> run = new HashMap<>();
		run.put("regionId", String.valueOf(q.i[1]));
		run.put("start", q.d[3]);
		run.put("stop", q.d[4]);
		for (Map<String, String> p : historical(c, run))
		{
			String id = p.get("id");
			int age = Period.between(LocalDate.parse(Store.get(p, "dob").isEmpty() ? today() : p.get("dob"), DAY), LocalDate.now()).getYears();
			int gender = Store.getInt(p, "gender");
			int race = Store.getInt(latest(c, "basic1", Integer.parseInt(id)), "race");
			String last = "", noteStatus = "", claimStatus = "", paStatus = "";
			for (Map<String, String> n : historicalNotes(c, run, id))
			{
				if (n.get("date").compareTo(last) >= 0)
					noteStatus = BillingHandler.SERVICE_STATUS[Store.getInt(n, "status")];
				last = n.get("date").compareTo(last) > 0 ? n.get("date") : last;
			}
			for (Map<String, String> cl : c.store.rows("claims", "patientId", id))
				claimStatus = BillingHandler.CLAIM_STATUS[Store.getInt(cl, "status")];
			for (Map<String, String> pa : c.store.rows("priorAuths", "patientId", id))
				paStatus = paStatus(pa);
			String warning = between(p.get("eff"), q.d[3], q.d[4]) ? "Admitted" : discharged(p, today()) && between(p.get("exp"), q.d[3],
					q.d[4]) ? "Discharged" : new String[] { "", "", "Note30", "Note60", "Note90", "NeedsTPR", "NoTxPlan", "NoPartial",
					"Ineligible", "" }[Math.min(Store.getInt(p, "warning"), 9)];
			if (q.i[3] != 0 && (age < ages[q.i[3]] || age >= ages[q.i[3] + 1]) || q.i[4] != 0 && gender != 4 - q.i[4]
					|| q.i[5] != 0 && (q.i[5] & race) == 0 || !q.s[1].isEmpty() && !q.s[1].equals(warning)
					|| !q.s[2].isEmpty() && !q.s[2].equals(paStatus) || !q.s[3].isEmpty() && !q.s[3].equals(noteStatus)
					|| !q.s[4].isEmpty() && !q.s[4].equals(claimStatus))
				continue;
			rows.add(new Object[] { Integer.valueOf(id), name(p), name(c, "regions", run.get("regionId")), age,
					new String[] { "", "Unknown", "Female", "Male" }[gender], bits(race, RACES), date(p.get("eff")),
					discharged(p, today()) ? date(p.get("exp")) : "", date(last), warning, paStatus, noteStatus, claimStatus });
		}
	}

	/*-----------------------------------*/
	// 30 and 31: the patients and the code groups of a summary row (int1 its HDID).
	private void historicalDrill(Call c, Q q, List<Object[]> rows)
	{
		Map<String, String> run = c.store.get("historicalRuns", q.i[1]);
		if (run == null)
			return;
		Map<String, Object[]> groups = new TreeMap<>();
		for (Map<String, String> p : historical(c, run))
		{
			int id = Store.getInt(p, "id");
			List<Map<String, String>> notes = historicalNotes(c, run, p.get("id"));
			double hours = 0;
			for (Map<String, String> n : notes)
			{
				hours += Store.getInt(n, "billDur") / 3600.0;
				Object[] g = groups.get(n.get("codeGroupId"));
				if (g == null)
					groups.put(n.get("codeGroupId"), g = new Object[] { q.i[1], name(c, "lookup2", n.get("codeGroupId")), 0,
							new HashSet<String>(), 0.0, 0.0 });
				g[2] = (Integer)g[2] + 1;
				((Set<String>)g[3]).add(p.get("id"));
				g[4] = (Double)g[4] + Store.getInt(n, "billDur") / 3600.0;
				g[5] = (Double)g[5] + Store.getInt(n, "units") / 100.0;
			}
			if (q.type == 30)
				rows.add(new Object[] { q.i[1], name(p), id, name(c, "facilities", first(facilities(c, id))), date(p.get("eff")),
						discharged(p, today()) ? date(p.get("exp")) : "", notes.size(), hours });
		}
		if (q.type == 31)
			for (Object[] g : groups.values())
			{
				g[3] = ((Set<?>)g[3]).size();
				rows.add(g);
			}
	}

	/*-----------------------------------*/
	// The session client's patients at a facility of the run's region (any region for 0) who were
	// in care some time in the run's dates.
	private List<Map<String, String>> historical(Call c, Map<String, String> run)
	{
		List<Map<String, String>> l = new ArrayList<>();
		for (Map<String, String> p : c.store.rows("patients", "clientId", c.clientId))
		{
			boolean in = false;
			for (String f : facilities(c, Store.getInt(p, "id")))
				in |= is(Store.getInt(run, "regionId"), Store.get(rec(c, "facilities", Integer.parseInt(f)), "regionId"));
			if (in && (run.get("stop").isEmpty() || p.get("eff").compareTo(run.get("stop")) <= 0)
					&& (run.get("start").isEmpty() || Store.get(p, "exp").compareTo(run.get("start")) >= 0))
				l.add(p);
		}
		return l;
	}

	// A patient's notes in the run's dates.
	private List<Map<String, String>> historicalNotes(Call c, Map<String, String> run, String patientId)
	{
		Q q = new Q();
		q.type = 1;
		q.i[1] = Integer.parseInt(patientId);
		q.d[3] = run.get("start");
		q.d[4] = run.get("stop");
		return notes(c, q);
	}

	//-------------------------------------------------------------------------------------
	// Claims, billing, remittances and payroll (BillingHandler, PayrollHandler)

	/*-----------------------------------*/
	// 13 and 14: claims, one row each or totals by the breakdown int7; a claim passes when its own
	// patient, facility, payor and status do and one of its items passes the item filters.
	private void claims(Call c, Q q, List<Object[]> rows, List<Object[]> total)
	{
		BillingHandler.bill(c.store);
		Map<String, Object[]> groups = new TreeMap<>();
		for (Map<String, String> cl : c.store.rows("claims"))
		{
			List<Map<String, String>> items = c.store.rows("claimItems", "claimId", cl.get("id"));
			boolean any = false;
			for (Map<String, String> i : items)
				any |= item(c, q, i, true);
			if (!any || !is(q.i[1], cl.get("patientId")) || !is(q.i[4], cl.get("facilityId")) || !is(q.i[5], cl.get("payorId"))
					|| !is(q.i[6], cl.get("status")) || !mine(c, cl.get("patientId")))
				continue;
			Object[] t = sums(items);
			Object[] r = { Store.getInt(cl, "id"), Store.getInt(cl, "seq") + 1, name(c, "patients", cl.get("patientId")),
					name(c, "facilities", cl.get("facilityId")), name(c, "payors", cl.get("payorId")), items.size(),
					BillingHandler.CLAIM_STATUS[Store.getInt(cl, "status")], date(cl.get("start")), date(cl.get("stop")), t[1], t[2],
					t[4] };
			if (q.type == 13)
				rows.add(r);
			else
			{
				Map<String, String> dims = dims(c, items.isEmpty() ? cl : items.get(0));
				dims.put("Status", (String)r[6]);
				group(groups, breakdown(q.i[7], new String[0], "Facility", "FacRegion", "Patient", "Payor", "Status", "TherRegion"),
						dims, r[5], t[1], t[2], t[3], t[4]);
			}
		}
		if (q.type == 13)
		{
			int[] cols = { 0, 0, 3, 0, 2, 4, 0, 7, 8, 6 };
			if (q.i[7] < cols.length && cols[q.i[7]] > 0)
				sort(rows, cols[q.i[7]]);
			Object[] t = total(rows, new Object[] { 0.0, 0.0, 0.0 }, 10, 9, 11);
			total.add(new Object[] { t[0], (Double)t[1] - (Double)t[0] - (Double)t[2], t[2] });
		}
		else
		{
			rows.addAll(groups.values());
			total.add(total(rows, new Object[] { 0, 0.0, 0.0, 0.0 }, 2, 4, 5, 6));
		}
	}

	/*-----------------------------------*/
	// 15, 16, 17: claim items, one row each, totals by the breakdown int7, or unpaid amounts by age.
	private void claimItems(Call c, Q q, List<Object[]> rows, List<Object[]> total)
	{
		BillingHandler.bill(c.store);
		Map<String, Object[]> groups = new TreeMap<>();
		for (Map<String, String> i : c.store.rows("claimItems"))
		{
			if (!item(c, q, i, false))
				continue;
			Object[] t = sums(Arrays.asList(i));
			Map<String, String> dims = dims(c, i);
			if (q.type == 15)
				rows.add(new Object[] { Store.getInt(i, "id"), Store.getInt(i, "claimId"), dims.get("Patient"), dims.get("Therapist"),
						dims.get("Facility"), dims.get("Payor"), dims.get("Service"), date(i.get("date")), dims.get("Status"), t[0], t[1],
						t[2], t[4] });
			else if (q.type == 16)
				group(groups, breakdown(q.i[7], new String[0], "Facility", "FacRegion", "Patient", "Payor", "Service", "Status",
						"Therapist", "TherRegion"), dims, 1, t[0], t[2], t[3], t[4]);
			else
			{
				String by = breakdown(q.i[7], new String[0], "Facility", "Payor", "Region");
				String key = (by.contains("Payor") ? dims.get("Payor") : "") + "\t" + (by.contains("Region") ? dims.get("FacRegion")
						: "") + "\t" + (by.contains("Facility") ? dims.get("Facility") : "");
				Object[] r = groups.get(key);
				if (r == null)
					groups.put(key, r = new Object[] { (Object)"", "", "", 0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 });
				System.arraycopy(key.split("\t", -1), 0, r, 0, 3);
				r[3] = (Integer)r[3] + 1;
				age(r, 4, when(c, i, q.i[8]), today(), Store.getInt(i, "due") / 100.0);
			}
		}
		rows.addAll(groups.values());
		if (q.type == 15)
		{
			int[] cols = { 0, 0, 4, 0, 2, 5, 7, 0, 6, 8, 3 };
			if (q.i[7] < cols.length && cols[q.i[7]] > 0)
				sort(rows, cols[q.i[7]]);
			Object[] t = total(rows, new Object[] { 0.0, 0.0, 0.0, 0.0 }, 9, 11, 10, 12);
			total.add(new Object[] { t[0], t[1], (Double)t[2] - (Double)t[1] - (Double)t[3], t[3] });
		}
		else if (q.type == 16)
			total.add(total(rows, new Object[] { 0, 0.0, 0.0, 0.0, 0.0 }, 2, 3, 4, 5, 6));
		else
			total.add(total(rows, new Object[] { 0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 }, 3, 4, 5, 6, 7, 8, 9));
	}

	/*-----------------------------------*/
	// 18: the results (payments, denials, adjustments) of the items passing the item filters.
	private void claimItemResults(Call c, Q q, List<Object[]> rows, List<Object[]> total)
	{
		BillingHandler.bill(c.store);
		// ClaimItemResultReport sends its therapist region in str3 too: no invoice filter here
		q.s[3] = "";
		for (Map<String, String> i : c.store.rows("claimItems"))
			if (item(c, q, i, false))
				for (Map<String, String> r : c.store.rows("claimResults", "itemId", i.get("id")))
					rows.add(new Object[] { Store.getInt(i, "id"), name(c, "patients", i.get("patientId")), name(c, "codes",
							i.get("codeId")), Store.get(r, "payor"), Store.get(r, "type"), new String[] { "", "Approved", "Denied",
							"Pending" }[Store.getInt(r, "status")], date(r.get("date")), Store.getInt(r, "amount") / 100.0,
							Store.getInt(r, "userId") == 0 ? "davinci" : name(c, "users", r.get("userId")), Store.get(r, "detail") });
		total.add(total(rows, new Object[] { 0.0 }, 7));
	}

	/*-----------------------------------*/
	// Whether a claim item passes the claim-item filters: int1 patient, int2 therapist, int3 code,
	// int4 facility, int5 payor, int6 status (8 Aging: still due after billing), int8 date type with
	// date3/date4, str1 result types one of which it must have, str2 therapist region, str3 invoice,
	// str4 facility region, str5 remittance. For a claim's items the claim's own fields are checked
	// by the caller.
	private boolean item(Call c, Q q, Map<String, String> i, boolean ofClaim)
	{
		int st = Store.getInt(i, "status"), types = num(q.s[1]), has = 0;
		for (Map<String, String> r : c.store.rows("claimResults", "itemId", i.get("id")))
			has |= 1 << Arrays.asList("PAY", "OP", "CON", "WO", "NP", "DED", "CP", "CI").indexOf(r.get("type")) & 255;
		return ofClaim || is(q.i[1], i.get("patientId")) && is(q.i[2], i.get("therapistId")) && is(q.i[3], i.get("codeId"))
				&& is(q.i[4], i.get("facilityId")) && is(q.i[5], i.get("payorId"))
				&& (q.i[6] == 8 ? st >= BillingHandler.BILLED && Store.getInt(i, "due") > 0 : is(q.i[6], i.get("status")))
				&& String.valueOf(c.clientId).equals(Store.get(rec(c, "patients", Store.getInt(i, "patientId")), "clientId"))
				? remitted(c, i, q.s[5]) && (types == 0 || (has & types) != 0) && between(when(c, i, q.i[8]), q.d[3], q.d[4]) && invoice(c, i, q.s[3])
						&& is(num(q.s[2]), Store.get(rec(c, "therapists", Store.getInt(i, "therapistId")), "regionId"))
						&& is(num(q.s[4]), Store.get(rec(c, "facilities", Store.getInt(i, "facilityId")), "regionId"))
				: false;
	}

	/*-----------------------------------*/
	// The grouping values of a claim item.
	private Map<String, String> dims(Call c, Map<String, String> i)
	{
		Map<String, String> d = new HashMap<>();
		Map<String, String> f = rec(c, "facilities", Store.getInt(i, "facilityId"));
		d.put("Facility", Store.get(f, "name"));
		d.put("FacRegion", name(c, "regions", Store.get(f, "regionId")));
		d.put("Patient", name(c, "patients", i.get("patientId")));
		d.put("Payor", name(c, "payors", i.get("payorId")));
		d.put("Service", name(c, "codes", i.get("codeId")));
		d.put("Status", BillingHandler.CLAIM_STATUS[Store.getInt(i, "status")]);
		d.put("Therapist", name(c, "therapists", i.get("therapistId")));
		d.put("TherRegion", name(c, "regions", Store.get(rec(c, "therapists", Store.getInt(i, "therapistId")), "regionId")));
		return d;
	}

	/*-----------------------------------*/
	// A claim item's day by Report.DateType: 0 or 1 performed, 2 changed (its last event), 3 billed,
	// 4 reconciled (its last result); "" when it has none.
	private static String when(Call c, Map<String, String> i, int type)
	{
		if (i == null)
			return "";
		String reconciled = "";
		for (Map<String, String> r : c.store.rows("claimResults", "itemId", i.get("id")))
			reconciled = r.get("date").compareTo(reconciled) > 0 ? r.get("date") : reconciled;
		String billed = Store.get(i, "batchDate");
		return type <= 1 ? i.get("date") : type == 3 ? billed : type == 4 ? reconciled
				: reconciled.compareTo(billed) > 0 ? reconciled : billed.isEmpty() ? i.get("date") : billed;
	}

	// Whether the item was answered on the remittance ("" any).
	private static boolean remitted(Call c, Map<String, String> i, String raId)
	{
		if (raId.isEmpty())
			return true;
		if (i != null)
			for (Map<String, String> r : c.store.rows("claimResults", "itemId", i.get("id")))
				if (raId.equals(r.get("raId")))
					return true;
		return false;
	}

	// Whether the item was answered on a remittance of the invoice label ("" any).
	private static boolean invoice(Call c, Map<String, String> i, String label)
	{
		if (label.isEmpty())
			return true;
		if (i != null)
			for (Map<String, String> r : c.store.rows("claimResults", "itemId", i.get("id")))
				if (label.equals(Store.get(rec(c, "remits", Store.getInt(r, "raId")), "invoice")))
					return true;
		return false;
	}

	/*-----------------------------------*/
	// 19: billed items per batch and patient; int5 payor, date1..date2 the batch date.
	private void billing(Call c, Q q, List<Object[]> rows, List<Object[]> total)
	{
		Map<String, Object[]> groups = new TreeMap<>();
		for (Map<String, String> i : c.store.rows("claimItems"))
		{
			if (Store.getInt(i, "batch") == 0 || !is(q.i[5], i.get("payorId")) || !between(i.get("batchDate"), q.d[1], q.d[2])
					|| !mine(c, i.get("patientId")))
				continue;
			String key = String.format("%08d %08d", Store.getInt(i, "batch"), Store.getInt(i, "patientId"));
			Object[] r = groups.get(key);
			if (r == null)
				groups.put(key, r = new Object[] { Store.getInt(i, "batch"), date(i.get("batchDate")), name(c, "payors", i.get("payorId")),
						Store.getInt(i, "patientId"), name(c, "patients", i.get("patientId")), 0, 0.0 });
			r[5] = (Integer)r[5] + 1;
			r[6] = (Double)r[6] + Store.getInt(i, "due") / 100.0;
		}
		rows.addAll(groups.values());
		total.add(total(rows, new Object[] { 0, 0.0 }, 5, 6));
	}

	/*-----------------------------------*/
	// 20: the items of batch int5 and patient int7.
	private void viewBilling(Call c, Q q, List<Object[]> rows, List<Object[]> total)
	{
		String payor = "";
		for (Map<String, String> i : c.store.rows("claimItems", "batch", q.i[5]))
			if (is(q.i[7], i.get("patientId")))
			{
				payor = name(c, "payors", i.get("payorId"));
				rows.add(new Object[] { Store.getInt(i, "claimId"), Store.getInt(i, "claimSeq"), Store.getInt(i, "id"),
						BillingHandler.CLAIM_STATUS[Store.getInt(i, "status")], name(c, "patients", i.get("patientId")),
						name(c, "codes", i.get("codeId")), date(i.get("date")), Store.getInt(i, "units") / 100.0,
						Store.getInt(i, "due") / 100.0 });
			}
		Object[] t = total(rows, new Object[] { 0.0 }, 8);
		total.add(new Object[] { payor, q.i[5], rows.size(), t[0] });
	}

	/*-----------------------------------*/
	// 21: remittances; int4 facility, int5 payor, date1..date2 run date, str3 invoice.
	private void remits(Call c, Q q, List<Object[]> rows, List<Object[]> total)
	{
		for (Map<String, String> ra : c.store.rows("remits"))
			if (is(c.clientId, Store.get(rec(c, "facilities", ra.get("facilityId")), "clientId")) && is(q.i[4], ra.get("facilityId"))
					&& is(q.i[5], ra.get("payorId")) && between(ra.get("date"), q.d[1], q.d[2])
					&& (q.s[3].isEmpty() || q.s[3].equals(ra.get("invoice"))))
				rows.add(new Object[] { Store.getInt(ra, "id"), date(ra.get("date")), name(c, "payors", ra.get("payorId")),
						name(c, "facilities", ra.get("facilityId")), Store.get(ra, "invoice"), Store.getInt(ra, "claimed") / 100.0,
						Store.getInt(ra, "recovered") / 100.0, Store.getInt(ra, "paid") / 100.0, Store.getInt(ra, "adjust") / 100.0 });
		total.add(total(rows, new Object[] { 0.0, 0.0, 0.0 }, 5, 6, 7));
	}

	/*-----------------------------------*/
	// 22: the lines of remittance int7.
	private void viewRemit(Call c, Q q, List<Object[]> rows, List<Object[]> total)
	{
		Map<String, String> ra = c.store.get("remits", q.i[7]);
		if (ra == null)
			return;
		for (Map<String, String> r : c.store.rows("claimResults", "raId", ra.get("id")))
		{
			Map<String, String> i = rec(c, "claimItems", Store.getInt(r, "itemId"));
			rows.add(new Object[] { Store.getInt(i, "id"), Store.getInt(i, "claimId"), name(c, "patients", i.get("patientId")),
					name(c, "codes", i.get("codeId")), date(i.get("date")), Store.get(r, "type"), new String[] { "", "Approved",
					"Denied", "Pending" }[Store.getInt(r, "status")], Store.getInt(i, "total") / 100.0, Store.getInt(r, "amount") / 100.0,
					Store.get(r, "detail") });
		}
		total.add(new Object[] { Store.getInt(ra, "id"), Store.getInt(ra, "claimed") / 100.0, Store.getInt(ra, "recovered") / 100.0,
				Store.getInt(ra, "paid") / 100.0, Store.getInt(ra, "adjust") / 100.0, ra.get("payorId"), date(ra.get("date")),
				name(c, "facilities", ra.get("facilityId")), name(c, "payors", ra.get("payorId")) });
	}

	/*-----------------------------------*/
	// 23: payrolls; int1 facility (of the therapist), int2 therapist, date1..date2 effective,
	// date3..date4 end.
	private void payrolls(Call c, Q q, List<Object[]> rows, List<Object[]> total)
	{
		for (Map<String, String> p : c.store.rows("payrolls", "clientId", c.clientId))
			if (has(q.i[1], acl(c, 3, "b", p.get("therapistId"), "a")) && is(q.i[2], p.get("therapistId"))
					&& between(p.get("eff"), q.d[1], q.d[2]) && between(p.get("end"), q.d[3], q.d[4]))
				rows.add(new Object[] { Store.getInt(p, "therapistId"), Store.getInt(p, "id"), name(c, "therapists", p.get("therapistId")),
						name(c, "payscales", p.get("payscaleId")), date(p.get("eff")), date(p.get("end")), date(p.get("posted")),
						Store.getInt(p, "days"), Store.getInt(p, "items"), Store.getInt(p, "total") / 100.0 });
		total.add(total(rows, new Object[] { 0, 0, 0.0 }, 7, 8, 9));
	}

	//-------------------------------------------------------------------------------------
	// Administration lookups

	/*-----------------------------------*/
	// 33: int3 client, int4 app type, int5 dead (1 yes, 2 no).
	private void client(Call c, Q q, List<Object[]> rows)
	{
		String[] appTypes = { "*ANY*", "Milan", "LBHP", "EPSDT", "OPBH", "DVSA", "IBPH", "HBT" };
		for (Map<String, String> cl : c.store.rows("clients"))
		{
			int app = Store.getInt(cl, "appType");
			boolean dead = Store.getInt(cl, "dead") == 1;
			if (is(q.i[3], cl.get("id")) && is(q.i[4], String.valueOf(app)) && yesNo(q.i[5], dead))
				rows.add(new Object[] { Store.getInt(cl, "id"), Store.get(cl, "label"), Store.get(cl, "title"), appTypes[app],
						Store.get(cl, "city"), dead ? "Yes" : "No" });
		}
	}

	/*-----------------------------------*/
	// 34: int2 user, int3 client, int4 facility, int5 payor, int6 credential, int7 region, date1
	// active on, str1 part of the name; str2..str4 the extra fields.
	private void therapist(Call c, Q q, List<Object[]> rows)
	{
		String[] genders = { "", "Unknown", "Female", "Male" };
		for (Map<String, String> t : c.store.rows("therapists"))
		{
			String id = t.get("id");
			if (!is(q.i[3], t.get("clientId")) || !has(q.i[2], acl(c, 5, "a", id, "b")) || !has(q.i[4], acl(c, 3, "b", id, "a"))
					|| !has(q.i[5], links(c, "therapistPayorSets", id, "payorId"))
					|| !has(q.i[6], acl(c, 7, "b", id, "a")) || !is(q.i[7], t.get("regionId"))
					|| !q.d[1].isEmpty() && !current(t, q.d[1]) || !name(t).toLowerCase().contains(q.s[1].toLowerCase()))
				continue;
			Object[] r = { Integer.valueOf(id), name(t), genders[Store.getInt(t, "gender")], "", "", "" };
			Map<String, String> set = first(c.store.rows("therapistPayorSets", "therapistId", id));
			for (int k = 2; k <= 4; k++)
			{
				String f = q.s[k];
				r[k + 1] = f.equals("Credentials") ? names(c, "lookup4", acl(c, 7, "b", id, "a"))
						: f.equals("Payscale") ? name(c, "payscales", t.get("payscaleId"))
						: f.equals("Region") ? name(c, "regions", t.get("regionId"))
						: f.equals("ZipCode") ? Store.get(set, "acct2") : f.equals("RenderingNPI") ? Store.get(set, "acct1")
						: f.equals("Taxonomy") ? Store.get(set, "acct3") : f.equals("LegacyID") ? Store.get(set, "acct4") : "";
			}
			rows.add(r);
		}
	}

	/*-----------------------------------*/
	// 35: int2 therapist, int3 client, int5 access, int6 main role, date1 active on, str1 part of the
	// name; str2..str4 the extra fields.
	private void user(Call c, Q q, List<Object[]> rows)
	{
		String[] roles = { "*ANY*", "Admin", "Director", "Intern", "Clerk", "FRONTDESK", "Therapist" };
		String[] access = { "*ANY*", "None", "By Therapist", "By Facility", "All" };
		for (Map<String, String> u : c.store.rows("users"))
		{
			String id = u.get("id");
			if (Store.getInt(u, "system") == 1 || !is(q.i[3], u.get("clientId")) || !has(q.i[2], acl(c, 5, "b", id, "a"))
					|| !is(q.i[5], u.get("access")) || !is(q.i[6], u.get("mainRole")) || !q.d[1].isEmpty() && !current(u, q.d[1])
					|| !name(u).toLowerCase().contains(q.s[1].toLowerCase()))
				continue;
			Object[] r = { Integer.valueOf(id), name(u), Store.get(u, "login"), roles[Store.getInt(u, "mainRole")],
					access[Store.getInt(u, "access")], "", "", "" };
			for (int k = 2; k <= 4; k++)
			{
				String f = q.s[k];
				r[k + 3] = f.equals("Roles") ? names(c, "lookup18", acl(c, 6, "b", id, "a")) : f.equals("Effective")
						? date(u.get("eff")) : f.equals("Expires") ? date(u.get("exp")) : f.isEmpty() ? ""
						: Store.get(u, f.substring(0, 1).toLowerCase() + f.substring(1));
			}
			rows.add(r);
		}
	}

	/*-----------------------------------*/
	// 36: int2 contact user, int3 client, int4 fee schedule, int5 payor, int6 type, int7 region,
	// date1 active on, str1 part of the name.
	private void facility(Call c, Q q, List<Object[]> rows)
	{
		for (Map<String, String> f : c.store.rows("facilities"))
		{
			String id = f.get("id");
			if (is(q.i[2], f.get("userId")) && is(q.i[3], f.get("clientId")) && is(q.i[4], f.get("feeSchedule"))
					&& has(q.i[5], links(c, "facilityPayorSets", id, "payorId")) && is(q.i[6], f.get("typeId"))
					&& is(q.i[7], f.get("regionId")) && (q.d[1].isEmpty() || current(f, q.d[1]))
					&& Store.get(f, "name").toLowerCase().contains(q.s[1].toLowerCase()))
				rows.add(new Object[] { Integer.valueOf(id), Store.get(f, "name"), name(c, "lookup6", f.get("typeId")),
						name(c, "regions", f.get("regionId")), name(c, "users", f.get("userId")), Store.get(f, "city"),
						Store.get(f, "phone") });
		}
	}

	/*-----------------------------------*/
	// 37: the code payor rates; int3 program, int4 rate set, int5 payor, date1 in effect on.
	private void payorRates(Call c, Q q, List<Object[]> rows)
	{
		for (Map<String, String> r : c.store.rows("codePayors"))
		{
			List<String> programs = new ArrayList<>();
			for (Map<String, String> cp : c.store.rows("codeProgramTypes", "codeId", r.get("codeId")))
				for (Map<String, String> p : c.store.rows("programs", "programTypeId", cp.get("programTypeId")))
					if (is(c.clientId, p.get("clientId")))
						programs.add(p.get("id"));
			if (!has(q.i[3], programs) || !is(q.i[4], r.get("rateSetId")) || !is(q.i[5], r.get("payorId"))
					|| !q.d[1].isEmpty() && !current(r, q.d[1]))
				continue;
			Map<String, String> code = rec(c, "codes", Store.getInt(r, "codeId"));
			rows.add(new Object[] { Store.getInt(r, "rateSetId"), Store.getInt(r, "payorId"), Store.getInt(r, "codeId"),
					name(c, "lookup9", r.get("rateSetId")), name(c, "payors", r.get("payorId")), name(c, "programs", first(programs)),
					Store.get(code, "codeNum") + Store.get(code, "modifiers").replace(",", ""), Store.get(code, "name"),
					date(r.get("eff")), date(r.get("exp")), Store.getInt(r, "defaultDur") / 60,
					name(c, "durationSets", r.get("durationSetId")), Store.getInt(r, "rate") / 100.0 });
		}
	}

	/*-----------------------------------*/
	// 38: the session client's code groups with their retail rates.
	private void retailRates(Call c, List<Object[]> rows)
	{
		String client = Store.get(c.store.get("clients", c.clientId), "label");
		for (Map<String, String> g : c.store.rows("clientCodeGroups", "clientId", c.clientId))
			rows.add(new Object[] { Store.getInt(g, "id"), Store.getInt(g, "codeGroupId"), client,
					name(c, "lookup2", g.get("codeGroupId")), name(c, "lookup9", g.get("rateSetId")),
					name(c, "durationSets", g.get("durationSetId")), Store.getInt(g, "rate") / 100.0 });
	}

	/*-----------------------------------*/
	// 39: the session client's payscales (int4 one payscale, date1 in effect on), and their rates
	// (int5 payor) as the second set.
	private void payscaleRates(Call c, Q q, List<Object[]> rows, List<Object[]> rates)
	{
		String[] basis = { "", "PayorUnits", "PayorDuration", "RetailUnits", "RetailDuration", "Sliding" };
		String[] sorting = { "", "Timesheet", "Payroll", "Both" };
		for (Map<String, String> p : c.store.rows("payscales", "clientId", c.clientId))
		{
			if (!is(q.i[4], p.get("id")) || !q.d[1].isEmpty() && !current(p, q.d[1]))
				continue;
			rows.add(new Object[] { Store.getInt(p, "id"), Store.get(p, "name"), basis[Store.getInt(p, "basis")],
					sorting[Store.getInt(p, "sorting")], date(p.get("eff")), date(p.get("exp")) });
			for (Map<String, String> r : c.store.rows("payscaleRates", "payscaleId", p.get("id")))
				if (is(q.i[5], r.get("payorId")))
					rates.add(new Object[] { Store.getInt(p, "id"), Store.getInt(r, "payorId"), Store.getInt(r, "codeId"),
							Store.get(p, "name"), name(c, "payors", r.get("payorId")), name(c, "codes", r.get("codeId")),
							Store.getInt(r, "max") == 0 ? "" : Store.getInt(r, "min") + "-" + Store.getInt(r, "max"),
							Store.getInt(r, "rate") / 100.0 });
		}
	}

	//-------------------------------------------------------------------------------------
	// Shared helpers

	/*-----------------------------------*/
	// A record's display name: "Last, First Middle" for people, Code.toString for codes, else its
	// name, label or title; "" when there is none.
	private static String name(Call c, String table, Object id)
	{
		String s = String.valueOf(id);
		Map<String, String> r = s.isEmpty() || s.equals("null") ? null : c.store.get(table, Integer.parseInt(s));
		if (r == null)
			return "";
		if (table.equals("codes"))
			return Store.get(r, "name") + " " + Store.get(r, "codeNum") + Store.get(r, "modifiers").replace(",", "");
		return r.containsKey("last") ? name(r) : Store.get(r, r.containsKey("name") ? "name" : r.containsKey("label") ? "label" : "title");
	}

	private static String name(Map<String, String> person)
	{
		return Store.get(person, "last") + ", " + Store.get(person, "first") + " " + Store.get(person, "middle");
	}

	// The names of several ids, joined by commas.
	private static String names(Call c, String table, List<String> ids)
	{
		StringBuilder sb = new StringBuilder();
		for (String id : ids)
			sb.append(sb.length() > 0 ? ", " : "").append(name(c, table, id));
		return sb.toString();
	}

	/*-----------------------------------*/
	// The field values of table's rows whose key field (patientId or therapistId, from the table
	// name) equals id, current ones only when the rows carry dates.
	private static List<String> links(Call c, String table, Object id, String field)
	{
		List<String> l = new ArrayList<>();
		for (Map<String, String> r : c.store.rows(table, table.startsWith("patient") ? "patientId" : table.startsWith("therapist")
				? "therapistId" : "facilityId", id))
			if (current(r, today()))
				l.add(Store.get(r, field));
		return l;
	}

	// The other end of the links of an ACL type whose end "key" is id.
	private static List<String> acl(Call c, int type, String key, String id, String other)
	{
		List<String> l = new ArrayList<>();
		for (Map<String, String> a : c.store.rows("acls", key, id))
			if (Store.getInt(a, "type") == type)
				l.add(a.get(other));
		return l;
	}

	private static <T> T first(List<T> l)
	{
		return l.isEmpty() ? null : l.get(0);
	}

	/*-----------------------------------*/
	// A record, or an empty one when there is none.
	private static Map<String, String> rec(Call c, String table, Object id)
	{
		Map<String, String> r = c.store.get(table, num(String.valueOf(id)));
		return r == null ? new HashMap<String, String>() : r;
	}

	// A number given as text; anything else is 0.
	private static int num(String s)
	{
		return s != null && s.trim().matches("-?[0-9]+") ? Integer.parseInt(s.trim()) : 0;
	}

	/*-----------------------------------*/
	// The rows' sums of the columns, each starting from zero's value of its type (Integer or
	// Double).
	private static Object[] total(List<Object[]> rows, Object[] zero, int... cols)
	{
		Object[] t = zero.clone();
		for (Object[] r : rows)
			for (int k = 0; k < cols.length; k++)
				t[k] = t[k] instanceof Integer ? (Object)((Integer)t[k] + (Integer)r[cols[k]])
						: (Object)((Double)t[k] + ((Number)r[cols[k]]).doubleValue());
		return t;
	}

	// Claim items' units, total, paid, adjust and due.
	private static Object[] sums(List<Map<String, String>> items)
	{
		Object[] t = { 0.0, 0.0, 0.0, 0.0, 0.0 };
		String[] f = { "units", "total", "paid", "adjust", "due" };
		for (Map<String, String> i : items)
			for (int k = 0; k < f.length; k++)
				t[k] = (Double)t[k] + Store.getInt(i, f[k]) / 100.0;
		return t;
	}

	/*-----------------------------------*/
	// The breakdown of a summary report at index k: its dimensions one by one, each followed by its
	// pairs with the later ones ("Facility", "Facility,Patient", ..., "Patient", ...), then extra.
	private static String breakdown(int k, String[] extra, String... dims)
	{
		List<String> l = new ArrayList<>();
		for (int i = 0; i < dims.length; i++)
		{
			l.add(dims[i]);
			for (int j = i + 1; j < dims.length; j++)
				l.add(dims[i] + "," + dims[j]);
		}
		l.addAll(Arrays.asList(extra));
		return k >= 0 && k < l.size() ? l.get(k) : dims[0];
	}

	// Adds values to the row of groups for the breakdown's group and subgroup, a row of the two
	// names then the values' sums.
	private static void group(Map<String, Object[]> groups, String breakdown, Map<String, String> dims, Object... values)
	{
		String[] by = breakdown.split(",");
		String g = dims.get(by[0].trim()), sub = by.length > 1 ? dims.get(by[1].trim()) : "";
		Object[] r = groups.get(g + "\t" + sub);
		if (r == null)
		{
			groups.put(g + "\t" + sub, r = new Object[values.length + 2]);
			r[0] = g;
			r[1] = sub;
			for (int k = 0; k < values.length; k++)
				r[k + 2] = values[k] instanceof Integer ? (Object)0 : (Object)0.0;
		}
		for (int k = 0; k < values.length; k++)
			r[k + 2] = r[k + 2] instanceof Integer ? (Object)((Integer)r[k + 2] + (Integer)values[k])
					: (Object)((Double)r[k + 2] + ((Number)values[k]).doubleValue());
	}

	// Orders rows by a column.
	@SuppressWarnings("unchecked")
	private static void sort(List<Object[]> rows, int col)
	{
		rows.sort((a, b) -> ((Comparable<Object>)a[col]).compareTo(b[col]));
	}

	/*-----------------------------------*/
	// Filter tests: a filter of 0 passes everything.
	private static boolean is(int filter, String value)
	{
		return filter == 0 || String.valueOf(filter).equals(value);
	}

	private static boolean has(int filter, List<String> values)
	{
		return filter == 0 || values.contains(String.valueOf(filter));
	}

	// Lookup.YesNo(Both): 0 any, 1 yes, 2 no.
	private static boolean yesNo(int filter, boolean value)
	{
		return filter == 0 || (filter == 1) == value;
	}

	/*-----------------------------------*/
	// Dates: records hold yyyyMMdd; "" or 99991231 is none.
	private static String today()
	{
		return LocalDate.now().format(DAY);
	}

	// A request date, yyyyMMddHHmmss in UTC, as a yyyyMMdd date here; "" stays "".
	private static String day(String utc)
	{
		return utc.isEmpty() ? "" : LocalDateTime.parse(utc, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")).atOffset(ZoneOffset.UTC)
				.atZoneSameInstant(ZoneId.systemDefault()).toLocalDate().format(DAY);
	}

	private static String date(String yyyyMMdd)
	{
		return yyyyMMdd == null || !yyyyMMdd.matches("\\d{8}.*") || yyyyMMdd.startsWith("9999") ? "" : yyyyMMdd.substring(0, 4) + "-"
				+ yyyyMMdd.substring(4, 6) + "-" + yyyyMMdd.substring(6, 8);
	}

	// A DATE cell, which may not be empty: the date, else today.
	private static String dateOr(String yyyyMMdd)
	{
		return date(yyyyMMdd).isEmpty() ? date(today()) : date(yyyyMMdd);
	}

	// Whether a date lies in from..to, both taken in; an empty bound is open, and an empty date is
	// in only when both are.
	private static boolean between(String date, String from, String to)
	{
		if (date == null || date.isEmpty())
			return from.isEmpty() && to.isEmpty();
		return (from.isEmpty() || date.compareTo(from) >= 0) && (to.isEmpty() || date.substring(0, 8).compareTo(to) <= 0);
	}

	// Whether a record with eff and exp dates is in effect on the date.
	private static boolean current(Map<String, String> r, String on)
	{
		return Store.get(r, "eff").compareTo(on) <= 0 && (Store.get(r, "exp").isEmpty() || Store.get(r, "exp").compareTo(on) >= 0);
	}

	// Whether date is on or after from ("" from: always).
	private static boolean after(String date, String from)
	{
		return from.isEmpty() || date != null && date.compareTo(from) >= 0;
	}

	// Adds amount to the aging bucket (0-30, 31-60, 61-90, 91-120, over 120 days) of r from column
	// col on, and to the total after them.
	private static void age(Object[] r, int col, String date, String asOf, double amount)
	{
		long days = LocalDate.parse(date.substring(0, 8), DAY).until(LocalDate.parse(asOf, DAY), java.time.temporal.ChronoUnit.DAYS);
		int k = col + (days <= 30 ? 0 : days <= 60 ? 1 : days <= 90 ? 2 : days <= 120 ? 3 : 4);
		r[k] = (Double)r[k] + amount;
		r[col + 5] = (Double)r[col + 5] + amount;
	}
}
