package dvns.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Stand-in server: the session bootstrap and the lookup tables (dvns.milan.data.Session's
 * constructor, in its order) and the time zones of dvns.data.CustomTimeZone.
 * Layouts follow the client's readers; fields carry the names the client's Put messages give them.
 */
public class SessionHandler
{
	public void Milan_GetStates(Call c) throws Exception { c.table("states", "i id, s name, s code, s valid"); }

	/*-----------------------------------*/
	// Ten ints and fifteen strings, as Session's constructor reads them (its names for the strings
	// differ from what it does with them: User gets first, middle, last, phone, email, login, ...).
	public void Milan_GetSession(Call c)
		throws Exception
	{
		Map<String, String> u = c.user();
		c.ok(0);
		c.write(u, "i id, i clientId, i mainRole, i access, i theme, i tpr");
		c.out.writeInt(Store.getInt(c.store.get("clients", c.clientId), "database"));
		c.out.writeInt(Store.getInt(u, "system") > 0 ? c.userId : 0);
		c.write(u, "i badPass, i enabled");
		// a disabled user's reply ends here, where the client stops reading
		if (Store.getInt(u, "enabled") == 0)
			return;
		c.write(u, "s state, s first, s middle, s last, s phone, s email, s login, s addr1, s addr2, s city, s zip, "
				+ "s comments, D eff, D exp");
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		c.out.writeUTF(f.format(new Date()));
	}

	/*-----------------------------------*/
	// The request is the lookup types ended by 0; one list per type follows, in that order.
	public void Milan_GetLookups(Call c)
		throws Exception
	{
		List<Integer> types = new ArrayList<>();
		for (int t; (t = c.in.readInt()) != 0;)
			types.add(t);
		c.ok(0);
		for (int t : types)
			c.list(c.store.rows("lookup" + t), "i id, s label");
	}

	public void Milan_GetCounties(Call c) throws Exception { c.table("counties", "i id, i stateId, s name, s code, s valid"); }
	public void Milan_GetCurrentResidence(Call c) throws Exception { c.table("currentResidence", "i id, s aps, s name"); }
	public void Milan_GetDisability(Call c) throws Exception { c.table("disability", "i id, s aps, s name"); }
	public void Milan_GetDrugFrequency(Call c) throws Exception { c.table("drugFrequency", "i id, i freq, s aps, s name"); }
	public void Milan_GetDrugMethod(Call c) throws Exception { c.table("drugMethod", "i id, i route, s aps, s name"); }
	public void Milan_GetDrugUsed(Call c) throws Exception { c.table("drugUsed", "i id, i drugType, s aps, s name"); }
	public void Milan_GetEmploymentStatus(Call c) throws Exception { c.table("employmentStatus", "i id, i valid, s code, s desc"); }
	public void Milan_GetEmploymentType(Call c) throws Exception { c.table("employmentType", "i id, i empType, i notInLabor, s code, s desc"); }
	public void Milan_GetIncarcerationStatus(Call c) throws Exception { c.table("incarcerationStatus", "i id, s aps, s name"); }
	public void Milan_GetLegalStatus(Call c) throws Exception { c.table("legalStatus", "i id, s aps, s name"); }
	public void Milan_GetLevelOfCare(Call c) throws Exception { c.table("levelOfCare", "i id, s aps, s name"); }
	public void Milan_GetLivingSituation(Call c) throws Exception { c.table("livingSituation", "i id, s aps, s name"); }
	public void Milan_GetMaritalStatus(Call c) throws Exception { c.table("maritalStatus", "i id, s aps, s name"); }
	public void Milan_GetMilitaryStatus(Call c) throws Exception { c.table("militaryStatus", "i id, s aps, s name"); }
	public void Milan_GetPlacement(Call c) throws Exception { c.table("placement", "i id, s aps, s name"); }
	public void Milan_GetPrefLanguage(Call c) throws Exception { c.table("prefLanguage", "i id, s aps, s name"); }
	public void Milan_GetPresentingProblem(Call c) throws Exception { c.table("presentingProblem", "i id, s aps, s name, s category"); }
	public void Milan_GetReferralType(Call c) throws Exception { c.table("referralType", "i id, s aps, s name"); }
	public void Milan_GetScreenResult(Call c) throws Exception { c.table("screenResult", "i id, s aps, s name"); }
	public void Milan_GetScreenType(Call c) throws Exception { c.table("screenType", "i id, s code, s name"); }
	public void Milan_GetServiceFocus(Call c) throws Exception { c.table("serviceFocus", "i id, s aps, i minAge, i maxAge, s codeName, s car, s asi"); }
	public void Milan_GetTransactionType(Call c) throws Exception { c.table("transactionType", "i id, s code, s name"); }
	public void Milan_GetTxServices(Call c) throws Exception { c.table("txServices", "i id, i family, s name"); }
	public void Milan_ProgramType_Load(Call c) throws Exception { c.table("programTypes", "i id, s title, v2 flags, i type, i appType"); }
	public void Milan_GetPayors(Call c) throws Exception { c.table("payors", "i id, i billType, i eligType, s name, v2 flags"); }
	public void Milan_GetCodes(Call c) throws Exception { c.table("codes", "i id, i minAge, i maxAge, s name, s codeNum, s modifiers, v10 flags"); }
	public void Milan_GetCodeProgramType(Call c) throws Exception { c.table("codeProgramTypes", "i id, i codeId, i programTypeId, D eff, D exp"); }
	public void Milan_GetPriorAuthLevels(Call c) throws Exception { c.table("paLevels", "i id, s name, s criteria"); }
	public void Milan_GetTimeZones(Call c) throws Exception { c.table("timeZones", "i id, s canonical, s display"); }
	public void Milan_GetRegions(Call c) throws Exception { c.table("regions", "i id, s name, D eff, D exp"); }
	public void Milan_GetDiagCodes(Call c) throws Exception { c.table("diagCodes", "i id, i parent, i level, D eff, D exp, s code, s label, s name, z f0, z f1, z f2, z f3"); }

	/*-----------------------------------*/
	// Only the session client's programs: Add Client stores a new client's programs with its id.
	public void Milan_GetPrograms(Call c)
		throws Exception
	{
		List<Map<String, String>> l = c.store.rows("programs", "clientId", c.clientId);
		c.ok(l.size());
		c.list(l, "i id, i programTypeId, s name, D- eff, D- exp");
	}

	/*-----------------------------------*/
	// Each set: its id, its entries (h units x100, i min, i max) ended by h -1.
	public void Milan_GetDurationSets(Call c)
		throws Exception
	{
		c.ok(0);
		for (Map<String, String> set : c.store.rows("durationSets"))
		{
			c.write(set, "i id");
			for (Map<String, String> e : c.store.rows("durationEntries", "setId", set.get("id")))
				c.write(e, "h units, i min, i max");
			c.out.writeShort(-1);
		}
		c.out.writeInt(0);
	}

	/*-----------------------------------*/
	// Each bundle with its details (code, max usage) as a list of their own.
	public void Milan_GetAuthBundles(Call c)
		throws Exception
	{
		c.ok(0);
		for (Map<String, String> b : c.store.rows("authBundles"))
		{
			c.write(b, "i id, i payorId, i total, i minAge, i maxAge, b billBasis, b duration, b location, b totalType, "
					+ "s name, s title, D eff, D exp");
			c.list(c.store.rows("authBundleDetails", "bundleId", b.get("id")), "i id, i codeId, i maxUsage");
		}
		c.out.writeInt(0);
	}

	/*-----------------------------------*/
	// Per code group (the CodeGroup lookups, type 2) with a field set: the group, its set number, and
	// the set's fields the first time the set appears, ended by an ordinal of 255.
	public void Milan_GetCodeFields(Call c)
		throws Exception
	{
		c.ok(0);
		Set<String> sent = new HashSet<>();
		for (Map<String, String> g : c.store.rows("lookup2"))
		{
			if (Store.getInt(g, "fieldSet") <= 0)
				continue;
			c.write(g, "i id, i fieldSet");
			if (sent.add(g.get("fieldSet")))
			{
				for (Map<String, String> f : c.store.rows("codeFields", "fieldSet", g.get("fieldSet")))
					c.write(f, "i ord, i type, s label, s desc, s params, D eff, D exp, v4 flags");
				c.out.writeInt(255);
			}
		}
		c.out.writeInt(0);
	}
}
