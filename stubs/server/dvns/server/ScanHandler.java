package dvns.server;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * Stand-in server: scanning. Categories belong to a client, or to all with client 0. A document
 * (scanDocs) names its pages in a comma list of image ids; an image (scanImages) keeps its
 * thumbnail and full image bytes in Base64. Each save of a record raises its seq, which goes back
 * as the header's detail. Scan_CreateImage sends no time zone, so a new image takes the one the
 * client logged in with, as ScannedDataManager.createImage gives its own copy. A record that isn't
 * there is answered with status 6.
 */
public class ScanHandler
{
	private static final int NOTFOUND = 6;
	private static final String DOC = "i seq, i patientId, s name, s info, i categoryId, tz tz, DT date, s pages, b deleted";
	private static final String IMAGE = "i seq, i patientId, i docId, i rotation, b deleted, s sourceInfo, tz tz, DT sourceDate, "
			+ "s thumbType, s imageType";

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

	/*-----------------------------------*/
	// The patient's images and documents, deleted ones too, as the loaders get them.
	public void Scan_GetCounts(Call c)
		throws Exception
	{
		int patientId = c.in.readInt();
		int images = c.store.rows("scanImages", "patientId", patientId).size();
		int docs = c.store.rows("scanDocs", "patientId", patientId).size();
		c.ok(images + docs);
		c.out.writeInt(images);
		c.out.writeInt(docs);
	}

	public void Scan_GetDocuments(Call c) throws Exception { patientRows(c, "scanDocs", DOC); }
	public void Scan_GetImages(Call c) throws Exception { patientRows(c, "scanImages", IMAGE); }
	public void Scan_ReloadDocument(Call c) throws Exception { reload(c, "scanDocs", DOC); }

	/*-----------------------------------*/
	// The image's record with the time zone twice, as ScannedImage.updateFromServer reads it.
	public void Scan_ReloadImage(Call c)
		throws Exception
	{
		reload(c, "scanImages", "i seq, i patientId, i docId, i rotation, b deleted, tz tz, s sourceInfo, tz tz, "
				+ "DT sourceDate, s thumbType, s imageType");
	}

	/*-----------------------------------*/
	// Id 0 makes a new document, whose id goes back; otherwise the document is replaced and its new
	// seq goes back.
	public void Scan_SaveDocument(Call c)
		throws Exception
	{
		Map<String, String> doc = c.read("i id, i seq, i patientId, s name, s info, i categoryId, DT date, tz tz, s pages, "
				+ "b deleted");
		synchronized (c.store)
		{
			int id = Store.getInt(doc, "id");
			if (id == 0)
			{
				c.ok(c.store.put("scanDocs", doc));
				return;
			}
			Map<String, String> old = c.store.get("scanDocs", id);
			if (old == null)
			{
				c.header(NOTFOUND, 0, "No scanned document " + id);
				return;
			}
			doc.put("seq", String.valueOf(Store.getInt(old, "seq") + 1));
			c.store.put("scanDocs", doc);
		}
		c.ok(Store.getInt(doc, "seq"));
	}

	/*-----------------------------------*/
	// The image's bytes stay as they were; its new seq goes back.
	public void Scan_UpdateImage(Call c)
		throws Exception
	{
		Map<String, String> req = c.read("i id, i seq, i patientId, i docId, i rotation, s sourceInfo, DT sourceDate, "
				+ "s thumbType, s imageType, b deleted");
		Map<String, String> img;
		synchronized (c.store)
		{
			img = c.store.get("scanImages", Store.getInt(req, "id"));
			if (img == null)
			{
				c.header(NOTFOUND, 0, "No scanned image " + Store.get(req, "id"));
				return;
			}
			img.putAll(req);
			img.put("seq", String.valueOf(Store.getInt(img, "seq") + 1));
			c.store.put("scanImages", img);
		}
		c.ok(Store.getInt(img, "seq"));
	}

	/*-----------------------------------*/
	// A new image, its id going back. Given a document, the image joins its pages at the given
	// position (1 is first), 0 appending it.
	public void Scan_CreateImage(Call c)
		throws Exception
	{
		Map<String, String> img = c.read("i patientId, i docId, i position, s sourceInfo, DT sourceDate, s thumbType, "
				+ "s imageType");
		img.put("thumbData", bytes(c));
		img.put("imageData", bytes(c));
		int position = Integer.parseInt(img.remove("position"));
		synchronized (c.store)
		{
			img.put("tz", String.valueOf(zone(c)));
			int id = c.store.put("scanImages", img);
			Map<String, String> doc = c.store.get("scanDocs", Store.getInt(img, "docId"));
			if (doc != null)
			{
				List<String> pages = new ArrayList<>();
				for (String p : Store.get(doc, "pages").split(","))
					if (!p.isEmpty())
						pages.add(p);
				pages.add(position > 0 && position <= pages.size() ? position - 1 : pages.size(), String.valueOf(id));
				doc.put("pages", String.join(",", pages));
				c.store.put("scanDocs", doc);
			}
			c.ok(id);
		}
	}

	public void Scan_GetThumbData(Call c) throws Exception { data(c, "thumbData"); }
	public void Scan_GetImageData(Call c) throws Exception { data(c, "imageData"); }

	/*-----------------------------------*/
	// The rows of table for the requested patient, each led by its id, ended by 0.
	private void patientRows(Call c, String table, String layout)
		throws Exception
	{
		List<Map<String, String>> l = c.store.rows(table, "patientId", c.in.readInt());
		c.ok(l.size());
		c.list(l, "i id, " + layout);
	}

	/*-----------------------------------*/
	private void reload(Call c, String table, String layout)
		throws Exception
	{
		int id = c.in.readInt();
		Map<String, String> rec = c.store.get(table, id);
		if (rec == null)
			c.header(NOTFOUND, 0, "No " + table + " record " + id);
		else
		{
			c.ok(0);
			c.write(rec, layout);
		}
	}

	/*-----------------------------------*/
	// The request's image id (the source URL after it is not needed), answered with field's bytes.
	private void data(Call c, String field)
		throws Exception
	{
		Map<String, String> rec = c.read("i id, s url");
		Map<String, String> img = c.store.get("scanImages", Store.getInt(rec, "id"));
		if (img == null)
		{
			c.header(NOTFOUND, 0, "No scanned image " + Store.get(rec, "id"));
			return;
		}
		byte[] b = Base64.getDecoder().decode(Store.get(img, field));
		c.ok(0);
		c.out.writeInt(b.length);
		c.out.write(b);
	}

	/*-----------------------------------*/
	// A length, then that many bytes, kept as Base64.
	private static String bytes(Call c)
		throws Exception
	{
		byte[] b = new byte[c.in.readInt()];
		c.in.readFully(b);
		return Base64.getEncoder().encodeToString(b);
	}

	/*-----------------------------------*/
	// The id of the time zone the client logged in with (the login adds it to the zones when missing).
	private static int zone(Call c)
	{
		return Store.getInt(c.store.find("timeZones", "canonical", c.zone), "id");
	}
}
