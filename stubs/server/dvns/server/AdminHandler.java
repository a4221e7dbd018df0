package dvns.server;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in server: clients, users, facilities, therapists, client settings and the link lists
 * (ACLs). Users are one table: ordinary users belong to a client, system users carry system=1;
 * password, failures (failed logins since the last good one), enabled and escrowKey (the key of the
 * user's offline file) are server-side fields. Also the lookups' edits, uploaded files and the
 * eligibility checks.
 */
public class AdminHandler
{
	public void Milan_GetClient(Call c)
		throws Exception
	{
		int id = Store.getInt(c.read("i clientId"), "clientId");
		Map<String, String> cl = c.store.get("clients", id);
		if (cl == null)
		{
			c.header(4, 0, "No client " + id);
			return;
		}
		c.ok(0);
		c.write(cl, "i appType, i user, i cockpit, i paStatusNew, i paStatusAuto, i billType, i billTerms, i billCap, "
				+ "i billAdjust, i feeSchedule, i paCourtesy, i billMin, s label, s title, s addr1, s addr2, s city, "
				+ "s state, s zip, s phone, s fax, s billTitle, s billAddr1, s billAddr2, s billCity, s billState, "
				+ "s billZip, s billPON, s comments, v4 flags, v7 valueAdded, v3 paConfig, v7 noteConfig, v7 noteFields");
		List<Map<String, String>> facilities = c.store.rows("facilities", "clientId", id);
		c.list(facilities, "i id, s name");
		List<Map<String, String>> logins = new ArrayList<>();
		for (Map<String, String> f : facilities)
			logins.addAll(c.store.rows("facilityLogins", "facilityId", f.get("id")));
		c.list(logins, "i id, i facilityId, i mainFac, s loginType, s loginId, s loginName, s password, s account, "
				+ "v1 flags");
	}

	/*-----------------------------------*/
	public void Milan_GetProtoUsers(Call c)
		throws Exception
	{
		List<Map<String, String>> users = users(c, Store.getInt(c.read("i clientId"), "clientId"));
		c.ok(users.size());
		c.list(users, "i id, s first, s middle, s last, s phone, s email, s login");
	}

	/*-----------------------------------*/
	// The session client's users (the bad-password flag leads), then every system user.
	public void Milan_GetUsers(Call c)
		throws Exception
	{
		c.ok(0);
		c.list(users(c, c.clientId), "i id, i badPass, i mainRole, i access, i theme, i tpr, s first, s middle, "
				+ "s last, s phone, s email, s login, s addr1, s addr2, s city, s state, s zip, s comments, D eff, D exp");
		c.list(c.store.rows("users", "system", 1), "i id, s first, s last, s login");
	}

	/*-----------------------------------*/
	private List<Map<String, String>> users(Call c, int clientId)
	{
		List<Map<String, String>> l = new ArrayList<>();
		for (Map<String, String> u : c.store.rows("users", "clientId", clientId))
			if (Store.getInt(u, "system") == 0)
				l.add(u);
		return l;
	}

	/*-----------------------------------*/
	// Adds (id 0) or changes a user; an empty password keeps the old one. A login another user has
	// gets a number appended: status 6 with the login used as message.
	public void Milan_PutUser(Call c)
		throws Exception
	{
		Map<String, String> req = c.read("i id, i clientId, i mainRole, i access, i theme, i tpr, i badPass, s password, "
				+ "s first, s middle, s last, s phone, s email, s login, s addr1, s addr2, s city, s state, s zip, "
				+ "s comments, D eff, D exp");
		int id = Store.getInt(req, "id");
		String login = req.get("login");
		synchronized (c.store)
		{
			Map<String, String> u = id == 0 ? null : c.store.get("users", id);
			if (u == null)
			{
				u = req;
				u.put("enabled", "1");
			}
			else if (req.get("password").isEmpty())
				req.remove("password");
			u.putAll(req);
			for (int n = 2; taken(c, u.get("login"), id); n++)
				u.put("login", login + n);
			id = c.store.put("users", u);
		}
		if (login.equals(c.store.get("users", id).get("login")))
			c.ok(id);
		else
			c.header(6, id, c.store.get("users", id).get("login"));
	}

	/*-----------------------------------*/
	private boolean taken(Call c, String login, int id)
	{
		Map<String, String> u = c.store.find("users", "login", login);
		return u != null && Store.getInt(u, "id") != id;
	}

	/*-----------------------------------*/
	// The request is the ACL types ended by 0; one list per type follows, in that order, each row
	// led by item A (a). Permissions (type 12) are the logged-in user's, from the roles the user holds
	// (RoleUser, type 6): a row per permission of each role (rolePerms), with the role link's dates.
	public void Milan_GetACLs(Call c)
		throws Exception
	{
		List<List<Map<String, String>>> lists = new ArrayList<>();
		int total = 0;
		for (int t; (t = c.in.readInt()) != 0;)
		{
			List<Map<String, String>> rows = new ArrayList<>();
			for (Map<String, String> acl : c.store.rows("acls", "type", t == 12 ? 6 : t))
				if (t != 12)
					rows.add(acl);
				else if (Store.getInt(acl, "b") == c.userId)
					for (Map<String, String> p : c.store.rows("rolePerms", "role", acl.get("a")))
					{
						Map<String, String> r = new HashMap<>(acl);
						r.put("a", p.get("perm"));
						rows.add(r);
					}
			lists.add(rows);
			total += rows.size();
		}
		c.ok(total);
		for (List<Map<String, String>> l : lists)
			c.list(l, "i a, i b, i c, D eff, D exp, s label");
	}

	/*-----------------------------------*/
	// The settings are the facility types the client uses; each row is led by a non-negative int and
	// the list ends with -1.
	public void Milan_GetClientSettings(Call c)
		throws Exception
	{
		int id = Store.getInt(c.read("i clientId"), "clientId");
		c.ok(0);
		for (Map<String, String> s : c.store.rows("clientSettings", "clientId", id))
			c.write(s, "i id, i settingId, s name, D eff, D exp, b deleted");
		c.out.writeInt(-1);
	}

	/*-----------------------------------*/
	// Led by the code group, ended by -1.
	public void Milan_GetClientCodeGroups(Call c)
		throws Exception
	{
		int id = Store.getInt(c.read("i clientId"), "clientId");
		c.ok(0);
		for (Map<String, String> g : c.store.rows("clientCodeGroups", "clientId", id))
			c.write(g, "i codeGroupId, i rateSetId, i durationSetId, i noteId, i maxSize, v3 flags");
		c.out.writeInt(-1);
	}

	/*-----------------------------------*/
	// The client checks each row's client, so only the session client's facilities go out.
	public void Milan_GetFacilities(Call c)
		throws Exception
	{
		List<Map<String, String>> l = c.store.rows("facilities", "clientId", c.clientId);
		c.ok(l.size());
		c.list(l, "i id, i clientId, i typeId, i regionId, i userId, s addr1, s addr2, s city, s state, s zip, "
				+ "s phone, s fax, s name, D eff, D exp, tz tz");
	}

	/*-----------------------------------*/
	public void Milan_GetTherapists(Call c)
		throws Exception
	{
		List<Map<String, String>> l = c.store.rows("therapists", "clientId", c.clientId);
		c.ok(l.size());
		c.list(l, "i id, b gender, D dob, s first, s middle, s last, s ssn, D eff, D exp, i clientId, i regionId, "
				+ "i payscaleId");
	}

	/*-----------------------------------*/
	// Every client's id and acronym (its label), for Add Client's checks.
	public void Milan_ClientCheck(Call c)
		throws Exception
	{
		c.ok(0);
		c.list(c.store.rows("clients"), "i id, s label");
	}

	/*-----------------------------------*/
	// A new client (id 0: the next one) with its programs and first user, its main contact, who logs
	// in with the login as password and must change it; both get the address. The clone's client settings and code groups are copied,
	// and the user takes the roles of the clone's main contact.
	// The reply is four strings before the header: client label and id, user login and id.
	public void Milan_AddUser(Call c)
		throws Exception
	{
		Map<String, String> u = c.read("s first, s middle, s last, s phone, s email, s login");
		u.putAll(c.read("s addr1, s addr2, s city, s state, s zip"));
		Map<String, String> cl = c.read("i id, i appType, i paStatusNew, "
				+ "i paStatusAuto, i billType, i billTerms, i billCap, i billAdjust, i feeSchedule, i paCourtesy, "
				+ "i cockpit, i billMin, s label, s title, s phone, s fax, s billTitle, s billAddr1, s billAddr2, "
				+ "s billCity, s billState, s billZip, s billPON, s comments, v4 flags, v3 paConfig, v7 noteConfig, "
				+ "v7 noteFields, v7 valueAdded");
		List<Map<String, String>> programs = new ArrayList<>();
		for (int n = c.in.readInt(); n > 0; n--)
			programs.add(c.read("i programTypeId, s name, D eff, D exp"));
		cl.putAll(c.read("s taxonomy, s npi, s fein, s contractCodes, s accountNo, i cloneId"));
		for (String f : new String[] { "addr1", "addr2", "city", "state", "zip" })
			cl.put(f, u.get(f));
		int id, userId;
		synchronized (c.store)
		{
			for (Map<String, String> o : c.store.rows("clients"))
				if (o.get("label").equalsIgnoreCase(cl.get("label")) || o.get("id").equals(cl.get("id")))
				{
					for (int i = 0; i < 4; i++)
						c.out.writeUTF("");
					c.header(5, 0, "Client " + cl.get("label") + " (" + o.get("id") + ") already exists");
					return;
				}
			id = c.store.put("clients", cl);
			for (Map<String, String> p : programs)
			{
				p.put("clientId", String.valueOf(id));
				c.store.put("programs", p);
			}
			for (String t : new String[] { "clientSettings", "clientCodeGroups" })
				for (Map<String, String> r : c.store.rows(t, "clientId", cl.get("cloneId")))
				{
					r.put("id", "0");
					r.put("clientId", String.valueOf(id));
					c.store.put(t, r);
				}
			String login = u.get("login");
			for (int n = 2; taken(c, u.get("login"), 0); n++)
				u.put("login", login + n);
			u.put("clientId", String.valueOf(id));
			u.put("password", u.get("login"));
			u.put("badPass", "1");
			u.put("enabled", "1");
			u.put("mainRole", "1");
			u.put("access", "4");
			u.put("theme", "1");
			u.put("eff", new SimpleDateFormat("yyyyMMdd").format(new Date()));
			u.put("exp", "99991231");
			userId = c.store.put("users", u);
			cl.put("user", String.valueOf(userId));
			c.store.put("clients", cl);
			for (Map<String, String> o : c.store.rows("clients", "id", cl.get("cloneId")))
				for (Map<String, String> a : c.store.rows("acls", "type", 6))
					if (a.get("b").equals(o.get("user")))
					{
						a.put("id", "0");
						a.put("b", String.valueOf(userId));
						c.store.put("acls", a);
					}
		}
		c.out.writeUTF(cl.get("label"));
		c.out.writeUTF(String.valueOf(id));
		c.out.writeUTF(u.get("login"));
		c.out.writeUTF(String.valueOf(userId));
		c.ok(id);
	}

	/*-----------------------------------*/
	public void Milan_PutClient(Call c)
		throws Exception
	{
		c.ok(save(c, "clients", c.read("i id, i appType, i user, i paStatusNew, i paStatusAuto, i billType, i billTerms, "
				+ "i billCap, i billAdjust, i feeSchedule, i paCourtesy, i cockpit, i billMin, s label, s title, s addr1, "
				+ "s addr2, s city, s state, s zip, s phone, s fax, s billTitle, s billAddr1, s billAddr2, s billCity, "
				+ "s billState, s billZip, s billPON, s comments, v4 flags, v3 paConfig, v7 noteConfig, v7 noteFields, "
				+ "v7 valueAdded")));
	}

	/*-----------------------------------*/
	// Adds or changes a facility login; deleted 1 removes it.
	public void Milan_PutFacilityLogin(Call c)
		throws Exception
	{
		Map<String, String> req = c.read("i id, i deleted, i facilityId, i mainFac, s loginType, s loginId, s loginName, "
				+ "s password, s account, v1 flags");
		if (req.remove("deleted").equals("1"))
		{
			c.store.remove("facilityLogins", Store.getInt(req, "id"));
			c.ok(0);
		}
		else
			c.ok(save(c, "facilityLogins", req));
	}

	/*-----------------------------------*/
	public void Milan_PutFacility(Call c)
		throws Exception
	{
		c.ok(save(c, "facilities", c.read("i id, i clientId, i typeId, i regionId, i userId, tz tz, s addr1, s addr2, "
				+ "s city, s state, s zip, s phone, s fax, s name, D eff, D exp")));
	}

	/*-----------------------------------*/
	public void Milan_PutTherapist(Call c)
		throws Exception
	{
		c.ok(save(c, "therapists", c.read("i id, i clientId, i regionId, i payscaleId, i gender, s first, s middle, "
				+ "s last, s ssn, D dob, D eff, D exp")));
	}

	/*-----------------------------------*/
	// A setting is a facility type (lookup 6) the client uses; a new one takes the type's label.
	public void Milan_ChangeClientSettings(Call c)
		throws Exception
	{
		Map<String, String> req = c.read("i clientId, i settingId, D eff, D exp, b deleted");
		synchronized (c.store)
		{
			Map<String, String> s = req;
			for (Map<String, String> o : c.store.rows("clientSettings", "clientId", req.get("clientId")))
				if (o.get("settingId").equals(req.get("settingId")))
					(s = o).putAll(req);
			if (s == req)
				s.put("name", Store.get(c.store.get("lookup6", Store.getInt(req, "settingId")), "label"));
			c.store.put("clientSettings", s);
		}
		c.ok(0);
	}

	/*-----------------------------------*/
	// Lookups of type n live in table lookupn, as Milan_GetLookups sends them.
	public void Milan_PutLookup(Call c)
		throws Exception
	{
		Map<String, String> req = c.read("i type, i id, s label");
		c.ok(save(c, "lookup" + req.remove("type"), req));
	}

	/*-----------------------------------*/
	// The file goes to the folder of the system property dvns.server.StubServer.UploadDir (the
	// temporary folder by default) under the name given; uploads records who sent what.
	public void Milan_UploadFile(Call c)
		throws Exception
	{
		Map<String, String> up = c.read("s name, i size");
		byte[] data = new byte[Store.getInt(up, "size")];
		c.in.readFully(data);
		File f = new File(System.getProperty("dvns.server.StubServer.UploadDir", System.getProperty("java.io.tmpdir")),
				up.get("name"));
		try (FileOutputStream o = new FileOutputStream(f))
		{
			o.write(data);
		}
		up.put("path", f.getPath());
		up.put("userId", String.valueOf(c.userId));
		up.put("uploaded", new SimpleDateFormat("yyyyMMdd").format(new Date()));
		c.ok(c.store.put("uploads", up));
	}

	/*-----------------------------------*/
	// Checks each patient: eligible when one of its payor sets is in effect today and its payor
	// needs no check (eligType 1) or the set carries the member number (acct1). The answer and the
	// day go on the patient (eligible 1/0, checked).
	public void Milan_SetEligibility(Call c)
		throws Exception
	{
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		int n = 0;
		for (int id; (id = c.in.readInt()) != 0; n++)
			synchronized (c.store)
			{
				Map<String, String> p = c.store.get("patients", id);
				if (p == null)
					continue;
				boolean eligible = false;
				for (Map<String, String> s : c.store.rows("patientPayorSets", "patientId", id))
					eligible |= Store.get(s, "eff").compareTo(today) <= 0 && today.compareTo(Store.get(s, "exp")) <= 0
							&& (Store.getInt(c.store.get("payors", Store.getInt(s, "payorId")), "eligType") == 1
							|| !Store.get(s, "acct1").isEmpty());
				p.put("eligible", eligible ? "1" : "0");
				p.put("checked", today);
				c.store.put("patients", p);
			}
		c.ok(n);
	}

	/*-----------------------------------*/
	// The user's key for the offline file, made the first time it is asked for.
	public void Milan_LookupEscrowKey(Call c)
		throws Exception
	{
		Map<String, String> u;
		synchronized (c.store)
		{
			u = c.user();
			if (Store.get(u, "escrowKey").isEmpty())
			{
				u.put("escrowKey", new BigInteger(128, new SecureRandom()).toString(16));
				c.store.put("users", u);
			}
		}
		c.ok(0);
		c.out.writeUTF(u.get("escrowKey"));
	}

	/*-----------------------------------*/
	// Adds req to table (id 0) or changes the fields it carries of the record. Returns the id.
	private int save(Call c, String table, Map<String, String> req)
	{
		synchronized (c.store)
		{
			Map<String, String> rec = c.store.get(table, Store.getInt(req, "id"));
			if (rec == null)
				rec = req;
			rec.putAll(req);
			return c.store.put(table, rec);
		}
	}
}
