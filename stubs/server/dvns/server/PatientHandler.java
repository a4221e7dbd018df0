package dvns.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in server: patients and what hangs off them. Only the session client's patients go out,
 * and with them only rows whose patientId is one of theirs. Address types are kept 0-based, as
 * Milan_GetAddresses sends them (Milan_AddAddress sends them 1-based). A patient's programs and
 * therapists are replaced whole by each Put; a payor set Put with set 0 starts the patient's next
 * set. Milan_PutACL serves every link list (acls): mode 1 drops the type's rows of item B first.
 */
public class PatientHandler
{
	/*-----------------------------------*/
	public void Milan_GetPatients(Call c)
		throws Exception
	{
		List<Map<String, String>> l = c.store.rows("patients", "clientId", c.clientId);
		c.ok(l.size());
		c.list(l, "i id, i gender, i warning, i fullChart, i theraQA, i cashCredit, v5 flags, D dob, D eff, D exp, "
				+ "s last, s first, s middle, s maiden, b suffix, s ssn, s rName, s patient1, s patient2, s comments");
	}

	public void Milan_GetAddresses(Call c) throws Exception { patientRows(c, "addresses", "i patientId, i id, i type, s addr1, s addr2, s city, s state, s zip, s phone, s name"); }
	public void Milan_GetPatientPrograms(Call c) throws Exception { patientRows(c, "patientPrograms", "i patientId, i programId, i dischargeId, D eff, D exp, i userId"); }
	public void Milan_GetPT(Call c) throws Exception { patientRows(c, "patientTherapists", "i patientId, i therapistId, b role, D eff, D exp"); }

	/*-----------------------------------*/
	public void Milan_GetPatientPayorSet(Call c)
		throws Exception
	{
		patientRows(c, "patientPayorSets", "i patientId, i payorId, i relationId, i copay, i sliding, i priority, i set, "
				+ "s fName, s lName, s acct1, s acct2, s acct3, s acct4, D eff, D exp, s insured, s othInsured");
	}

	/*-----------------------------------*/
	// Groups of the session client's facilities; patients is the member ids, each followed by ":".
	public void Milan_GetPatientGroups(Call c)
		throws Exception
	{
		List<Map<String, String>> l = new ArrayList<>();
		for (Map<String, String> f : c.store.rows("facilities", "clientId", c.clientId))
			l.addAll(c.store.rows("patientGroups", "facilityId", f.get("id")));
		c.ok(l.size());
		c.list(l, "i id, i public, i facilityId, i therapistId, s name, s patients");
	}

	/*-----------------------------------*/
	// The rows of table that belong to the session client's patients, led by the patient, ended by 0.
	private void patientRows(Call c, String table, String layout)
		throws Exception
	{
		Set<String> ids = new HashSet<>();
		for (Map<String, String> p : c.store.rows("patients", "clientId", c.clientId))
			ids.add(p.get("id"));
		List<Map<String, String>> l = new ArrayList<>();
		for (Map<String, String> r : c.store.rows(table))
			if (ids.contains(r.get("patientId")))
				l.add(r);
		c.ok(l.size());
		c.list(l, layout);
	}

	/*-----------------------------------*/
	// Adds (id 0) or changes a patient; the reply carries the id and, as its message, the name of a
	// warning the server set (none here). A record id another of the client's patients has is
	// cleared: status 6.
	public void Milan_PutPatient(Call c)
		throws Exception
	{
		Map<String, String> req = c.read("i id, i gender, i warning, i fullChart, i theraQA, i clientId, D dob, D eff, "
				+ "D exp, s rName, s last, s first, s middle, s maiden, b suffix, v5 flags, s ssn, s patient1, "
				+ "s patient2, s comments");
		int id = Store.getInt(req, "id");
		boolean dupe = false;
		synchronized (c.store)
		{
			for (Map<String, String> p : c.store.rows("patients", "rName", req.get("rName")))
				if (!req.get("rName").isEmpty() && Store.getInt(p, "id") != id
						&& p.get("clientId").equals(req.get("clientId")))
					dupe = true;
			if (dupe)
				req.put("rName", "");
			Map<String, String> p = id == 0 ? req : c.store.get("patients", id);
			p.putAll(req);
			id = c.store.put("patients", p);
		}
		c.header(dupe ? 6 : 0, id, "");
	}

	/*-----------------------------------*/
	// 1 when the client has a patient with the same SSN, or the same first and last name and birth date.
	public void Milan_DupePatient(Call c)
		throws Exception
	{
		Map<String, String> req = c.read("s first, s last, s ssn, D dob, i clientId");
		int dupe = 0;
		for (Map<String, String> p : c.store.rows("patients", "clientId", req.get("clientId")))
			if (p.get("ssn").equals(req.get("ssn")) || (p.get("first").equalsIgnoreCase(req.get("first"))
					&& p.get("last").equalsIgnoreCase(req.get("last")) && p.get("dob").equals(req.get("dob"))))
				dupe = 1;
		c.ok(0);
		c.out.writeInt(dupe);
	}

	public void Milan_SetPatientPrograms(Call c) throws Exception { replace(c, "patientPrograms", "programId", "i programId, D eff, D exp, i dischargeId"); }
	public void Milan_PutPTs(Call c) throws Exception { replace(c, "patientTherapists", "therapistId", "i therapistId, b role, D eff, D exp"); }

	/*-----------------------------------*/
	// The patient, then rows in layout led by a non-zero key and ended by 0: the patient's new list.
	private void replace(Call c, String table, String key, String layout)
		throws Exception
	{
		String patientId = c.read("i patientId").get("patientId");
		List<Map<String, String>> l = new ArrayList<>();
		for (int k; (k = c.in.readInt()) != 0;)
		{
			Map<String, String> r = c.read(layout.substring(layout.indexOf(',') + 1));
			r.put(key, String.valueOf(k));
			r.put("patientId", patientId);
			r.put("userId", String.valueOf(c.userId));
			l.add(r);
		}
		synchronized (c.store)
		{
			for (Map<String, String> r : c.store.rows(table, "patientId", patientId))
				c.store.remove(table, Store.getInt(r, "id"));
			for (Map<String, String> r : l)
				c.store.put(table, r);
		}
		c.ok(l.size());
	}

	/*-----------------------------------*/
	// One row of a payor set; set 0 opens the patient's next set. The reply carries the set.
	public void Milan_PutPatientPayorSet(Call c)
		throws Exception
	{
		Map<String, String> r = c.read("i patientId, i set, i payorId, i relationId, i copay, i sliding, i priority, "
				+ "s fName, s lName, D eff, D exp, s acct1, s acct2, s acct3, s acct4, s insured, s othInsured");
		int set = Store.getInt(r, "set");
		synchronized (c.store)
		{
			if (set == 0)
			{
				for (Map<String, String> o : c.store.rows("patientPayorSets", "patientId", r.get("patientId")))
					set = Math.max(set, Store.getInt(o, "set"));
				r.put("set", String.valueOf(++set));
			}
			c.store.put("patientPayorSets", r);
		}
		c.ok(set);
	}

	/*-----------------------------------*/
	// Adds (id 0) or changes an address; the type arrives 1-based and is kept 0-based.
	public void Milan_AddAddress(Call c)
		throws Exception
	{
		Map<String, String> r = c.read("i id, i patientId, i type, s addr1, s addr2, s city, s state, s zip, s phone, s name");
		r.put("type", String.valueOf(Store.getInt(r, "type") - 1));
		c.ok(c.store.put("addresses", r));
	}

	/*-----------------------------------*/
	// One link-list row; mode 1 first drops the rows of that type with the same item B.
	public void Milan_PutACL(Call c)
		throws Exception
	{
		Map<String, String> r = c.read("i mode, i type, i a, i b, i c, D eff, D exp");
		synchronized (c.store)
		{
			if (r.remove("mode").equals("1"))
				for (Map<String, String> o : c.store.rows("acls", "type", r.get("type")))
					if (o.get("b").equals(r.get("b")))
						c.store.remove("acls", Store.getInt(o, "id"));
			c.store.put("acls", r);
		}
		c.ok(0);
	}
}
