package dvns.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in server: scanning. Categories belong to a client, or to all with client 0.
 */
public class ScanHandler
{
	/*-----------------------------------*/
	public void Scan_GetCategories(Call c)
		throws Exception
	{
		List<Map<String, String>> l = new ArrayList<>();
		for (Map<String, String> cat : c.store.rows("scanCategories"))
			if (Store.getInt(cat, "client") == 0 || Store.getInt(cat, "client") == c.clientId)
				l.add(cat);
		c.ok(l.size());
		c.list(l, "i id, i sequence, i client, s name, s description, b deleted");
	}
}
