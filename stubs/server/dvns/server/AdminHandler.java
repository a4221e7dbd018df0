package dvns.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in server: clients, users, facilities, therapists, client settings and the link lists
 * (ACLs). Users are one table: ordinary users belong to a client, system users carry system=1;
 * password, failures (failed logins since the last good one) and enabled are server-side fields.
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
	// led by item A (a). Permissions (type 12) are the logged-in user's: item B is the user.
	public void Milan_GetACLs(Call c)
		throws Exception
	{
		List<List<Map<String, String>>> lists = new ArrayList<>();
		int total = 0;
		for (int t; (t = c.in.readInt()) != 0;)
		{
			List<Map<String, String>> rows = new ArrayList<>();
			for (Map<String, String> acl : c.store.rows("acls", "type", t))
				if (t != 12 || Store.getInt(acl, "b") == c.userId)
					rows.add(acl);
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
}
