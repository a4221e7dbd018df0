package dvns.server;

import java.util.Map;

/**
 * Stand-in server: notices. A notice belongs to a client (0: every client; system users see all);
 * roles and facilities are comma lists of ids. Whether a user has read (1) or deleted (2) a notice
 * is a noticeReads row (noticeId, userId, status).
 */
public class NoticeHandler
{
	/*-----------------------------------*/
	public void Milan_GetNotices(Call c)
		throws Exception
	{
		boolean system = Store.getInt(c.user(), "system") > 0;
		c.ok(0);
		for (Map<String, String> n : c.store.rows("notices"))
		{
			int client = Store.getInt(n, "clientId");
			if (client != 0 && client != c.clientId && !system)
				continue;
			Map<String, String> r = read(c, Store.getInt(n, "id"));
			int status = r == null ? 0 : Store.getInt(r, "status");
			c.write(n, "i id, i clientId");
			c.out.writeInt(status == 1 ? c.userId : 0);
			c.out.writeInt(status == 2 ? c.userId : 0);
			c.write(n, "i appType, i postedBy, i severity, tz tzPosted, tz tzEffective, tz tzLocked, tz tzExpires, "
					+ "DT posted, DT effective, DT locked, DT expires, s subject, s body");
			for (String list : new String[] { Store.get(n, "roles"), Store.get(n, "facilities") })
			{
				for (String id : list.split(","))
					if (!id.trim().isEmpty())
						c.out.writeInt(Integer.parseInt(id.trim()));
				c.out.writeInt(-1);
			}
		}
		c.out.writeInt(0);
	}

	/*-----------------------------------*/
	// A new notice (id 0) or a change of one; purge removes it and who read it. The reply's detail
	// is its id.
	public void Milan_PutNotice(Call c)
		throws Exception
	{
		Map<String, String> n = c.read("i id, i purge, i appType, i clientId, i postedBy, i severity, tz tzPosted, "
				+ "tz tzEffective, tz tzLocked, tz tzExpires, DT posted, DT effective, DT locked, DT expires, s subject, s body");
		for (String list : new String[] { "roles", "facilities" })
		{
			String ids = "";
			for (int id; (id = c.in.readInt()) >= 0;)
				ids += (ids.isEmpty() ? "" : ",") + id;
			n.put(list, ids);
		}
		synchronized (c.store)
		{
			if (n.remove("purge").equals("0"))
				c.store.put("notices", n);
			else
			{
				c.store.remove("notices", Store.getInt(n, "id"));
				for (Map<String, String> r : c.store.rows("noticeReads", "noticeId", n.get("id")))
					c.store.remove("noticeReads", Store.getInt(r, "id"));
			}
		}
		c.ok(Store.getInt(n, "id"));
	}

	/*-----------------------------------*/
	// Status 0 (unread) drops the user's row, 1 (read) and 2 (deleted) keep it.
	public void Milan_SetNoticeStatus(Call c)
		throws Exception
	{
		Map<String, String> req = c.read("i noticeId, i status");
		synchronized (c.store)
		{
			Map<String, String> r = read(c, Store.getInt(req, "noticeId"));
			if (r != null)
				c.store.remove("noticeReads", Store.getInt(r, "id"));
			if (Store.getInt(req, "status") != 0)
			{
				req.put("userId", String.valueOf(c.userId));
				c.store.put("noticeReads", req);
			}
		}
		c.ok(0);
	}

	/*-----------------------------------*/
	// The logged-in user's noticeReads row for a notice, or null.
	private Map<String, String> read(Call c, int noticeId)
	{
		for (Map<String, String> r : c.store.rows("noticeReads", "noticeId", noticeId))
			if (Store.getInt(r, "userId") == c.userId)
				return r;
		return null;
	}
}
