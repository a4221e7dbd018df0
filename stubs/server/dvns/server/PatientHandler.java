package dvns.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in server: patients and what hangs off them. Only the session client's patients go out,
 * and with them only rows whose patientId is one of theirs. Address types are kept 0-based, as
 * Milan_GetAddresses sends them (Milan_AddAddress sends them 1-based).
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
}
