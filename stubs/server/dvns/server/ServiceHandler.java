package dvns.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in server: progress notes (services), their sequences (revisions), fields, fax images and
 * events. A service is a services row (patientId); each revision a serviceSeqs row keyed by
 * serviceId and seq, its note fields serviceFields rows (seqId, idx, type, data) and its fax pages
 * serviceImages rows (seqId, data), blobs kept in base64; their history is serviceEvents rows.
 * With them the blank fax-note forms (serviceForms), patient groups, the user dictionary and the
 * look-ups of a service's or prior authorization's patient.
 */
public class ServiceHandler
{
	// a sequence as ServiceSequence(DataInputStream) reads it, up to its images
	private static final String SEQ = "i therapistId, i billDur, i totalDur, i codeGroupId, i progress, i facilityId, i status, "
			+ "i diagCodeId, i grpSize, DT start, tz startTz, s refCodes, s grpFocus, v6 flags, i sigUserId, DT sigDate, "
			+ "i sigType, tz sigTz";
	private static final String EXTRA = "i txPlan, i prob0, i prob1, i prob2, i obj0, i obj1, i obj2, i txApp, i setting, "
			+ "i gafBegin, i gafEnd, i mileage";

	/*-----------------------------------*/
	// Every service of the patient; fax pages only for revisions saved within maxAge days.
	public void CMH_GetServices(Call c)
		throws Exception
	{
		Map<String, String> req = c.read("i patientId, i maxAge");
		String since = utc(new Date(System.currentTimeMillis() - Store.getInt(req, "maxAge") * 86400000L));
		c.ok(0);
		for (Map<String, String> s : c.store.rows("services", "patientId", req.get("patientId")))
		{
			c.write(s, "i id");
			sequences(c, Store.getInt(s, "id"), since);
		}
		c.out.writeInt(0);
	}

	/*-----------------------------------*/
	public void CMH_GetService(Call c)
		throws Exception
	{
		int id = c.in.readInt();
		c.ok(0);
		sequences(c, id, "");
	}

	/*-----------------------------------*/
	// Stores one revision: the first int is the service (0: a new one), the second the revision's
	// index, the third the patient. A signature is taken only with the user's password (otherwise
	// the revision is kept as a draft and the reply is status 9) and stamps the signer and the time.
	// The reply's detail is the service id.
	public void CMH_AddService(Call c)
		throws Exception
	{
		Map<String, String> q = c.read("i serviceId, i seq, i patientId, z newSeq, tz startTz, tz nextApptTz, "
				+ "i therapistId, i billDur, i totalDur, i codeGroupId, i progress, i facilityId, i status, i diagCodeId, "
				+ "i grpSize, s grpFocus, s refCodes, DT start, v6 flags");
		List<String> images = new ArrayList<>();
		for (int n = c.in.readByte(); n > 0; n--)
			images.add(blob(c, c.in.readInt()));
		List<String[]> fields = new ArrayList<>();
		for (int n = c.in.readByte() & 0xFF; n > 0; n--)
		{
			String data = blob(c, c.in.readShort() & 0xFFFF);
			fields.add(new String[] { String.valueOf(c.in.readByte()), data });
		}
		String pass = c.in.readUTF();
		String signature = pass.isEmpty() ? "" : blob(c, c.in.readInt());
		if (!pass.isEmpty())
			q.putAll(c.read("i sigType"));
		q.putAll(c.read(EXTRA + ", tz nextApptTz, DT nextAppt"));
		boolean bad = !pass.isEmpty() && !pass.equals(Store.get(c.user(), "password"));
		if (bad)
		{
			// kept as an unsigned draft, as the client then holds it
			pass = "";
			q.put("status", "4");
			q.put("flags", String.valueOf(Store.getInt(q, "flags") & ~(1 << 4)));
			q.remove("sigType");
		}
		synchronized (c.store)
		{
			int id = Store.getInt(q, "serviceId");
			if (id == 0)
			{
				Map<String, String> s = new LinkedHashMap<>();
				s.put("patientId", q.get("patientId"));
				id = c.store.put("services", s);
			}
			q.put("serviceId", String.valueOf(id));
			q.remove("patientId");
			q.put("saved", utc(new Date()));
			q.put("userId", String.valueOf(c.userId));
			Map<String, String> old = seq(c, id, Store.getInt(q, "seq"));
			if (old != null)
			{
				q.put("id", old.get("id"));
				for (String f : new String[] { "sigUserId", "sigDate", "sigType", "sigTz", "signature" })
					if (!q.containsKey(f))
						q.put(f, Store.get(old, f));
				for (Map<String, String> f : c.store.rows("serviceFields", "seqId", old.get("id")))
					c.store.remove("serviceFields", Store.getInt(f, "id"));
				for (Map<String, String> f : c.store.rows("serviceImages", "seqId", old.get("id")))
					c.store.remove("serviceImages", Store.getInt(f, "id"));
			}
			if (!pass.isEmpty())
			{
				q.put("sigUserId", String.valueOf(c.userId));
				q.put("sigDate", utc(new Date()));
				q.put("sigTz", q.get("startTz"));
				q.put("signature", signature);
			}
			else if (!q.containsKey("sigTz"))
				q.put("sigTz", q.get("startTz"));
			int seqId = c.store.put("serviceSeqs", q);
			if (Store.getInt(q, "seq") == 0 && old == null)
				event(c, q, 200, "");
			else if (old == null)
				event(c, q, 208, "");
			if (!pass.isEmpty())
				event(c, q, 202, "");
			if (Store.getInt(q, "status") == 6 && (old == null || Store.getInt(old, "status") != 6))
				event(c, q, 203, "");
			for (String img : images)
			{
				Map<String, String> r = new LinkedHashMap<>();
				r.put("seqId", String.valueOf(seqId));
				r.put("data", img);
				c.store.put("serviceImages", r);
			}
			for (int i = 0; i < fields.size(); i++)
			{
				Map<String, String> r = new LinkedHashMap<>();
				r.put("seqId", String.valueOf(seqId));
				r.put("idx", String.valueOf(i));
				r.put("type", fields.get(i)[0]);
				r.put("data", fields.get(i)[1]);
				c.store.put("serviceFields", r);
			}
			if (bad)
				c.header(9, id, "Wrong password: the note was not signed");
			else
				c.ok(id);
		}
	}

	/*-----------------------------------*/
	// A revision is marked read by its therapist: MustRead (flag bit 5) is cleared.
	public void Milan_Service_NoteRead(Call c)
		throws Exception
	{
		Map<String, String> req = c.read("i serviceId, i seq");
		synchronized (c.store)
		{
			Map<String, String> q = seq(c, Store.getInt(req, "serviceId"), Store.getInt(req, "seq"));
			if (q != null)
			{
				q.put("flags", String.valueOf(Store.getInt(q, "flags") & ~(1 << 5)));
				c.store.put("serviceSeqs", q);
			}
		}
		c.ok(0);
	}

	/*-----------------------------------*/
	// Each service with the index of its current revision as the client knows it. A service gone,
	// already deleted or revised since is left alone (first list); one that is billed, invoiced or
	// paid is voided, kept approved with the Void flag (second list); the others are deleted. Both
	// kinds get a Deleted event with the comment.
	public void Milan_DeleteService(Call c)
		throws Exception
	{
		String comment = c.in.readUTF();
		List<Integer> dnc = new ArrayList<>();
		List<Integer> voided = new ArrayList<>();
		synchronized (c.store)
		{
			for (int id; (id = c.in.readInt()) != 0;)
			{
				int last = c.in.readShort();
				List<Map<String, String>> seqs = c.store.rows("serviceSeqs", "serviceId", id);
				Map<String, String> q = seqs.isEmpty() ? null : seqs.get(seqs.size() - 1);
				if (q == null || Store.getInt(q, "seq") != last || Store.getInt(q, "status") == 2
						|| (Store.getInt(q, "flags") & 1) != 0)
				{
					dnc.add(id);
					continue;
				}
				if (c.store.find("claimItems", "serviceId", id) != null || c.store.find("invoiceEntries", "serviceId", id) != null
						|| c.store.find("payrollDetails", "serviceId", id) != null)
				{
					voided.add(id);
					q.put("status", "6");
					q.put("flags", String.valueOf(Store.getInt(q, "flags") | 1));
				}
				else
					q.put("status", "2");
				c.store.put("serviceSeqs", q);
				event(c, q, 207, comment);
			}
		}
		c.ok(0);
		for (List<Integer> l : Arrays.asList(dnc, voided))
		{
			for (int id : l)
				c.out.writeInt(id);
			c.out.writeInt(0);
		}
	}

	/*-----------------------------------*/
	// The history of a service, every revision's events.
	public void Milan_GetServiceEvents(Call c)
		throws Exception
	{
		List<Map<String, String>> l = c.store.rows("serviceEvents", "serviceId", c.in.readInt());
		c.ok(l.size());
		c.list(l, "i id, i seq, tz tz, DT at, i userId, i type, s action, i payorId, i codeId, i units, i copay, "
				+ "i ins, i secs, s baseNoteRef, i billingType, s billingRef, D billingDate");
	}

	/*-----------------------------------*/
	// An event the client made (printed, rejected, comment, undelete...); the type goes as a byte,
	// the ids above 127 wrapped. The reply's body is the new id.
	public void Milan_AddDetail(Call c)
		throws Exception
	{
		int id = c.in.readInt();
		int seq = c.in.readByte() & 0xFF;
		int type = c.in.readByte() & 0xFF;
		String action = c.in.readUTF();
		Map<String, String> q = seq(c, id, seq);
		if (q == null)
			q = seq(c, id, 0);
		int eventId = q == null ? 0 : event(c, q, type, action);
		c.ok(0);
		c.out.writeInt(eventId);
	}

	/*-----------------------------------*/
	// The patient of a service, as the reply's detail (0 when there is none).
	public void Milan_ServicePatient(Call c)
		throws Exception
	{
		Map<String, String> s = c.store.get("services", c.in.readInt());
		c.ok(s == null ? 0 : Store.getInt(s, "patientId"));
	}

	/*-----------------------------------*/
	// The patient of a prior authorization, as the reply's detail (0 when there is none).
	public void Milan_PAPatient(Call c)
		throws Exception
	{
		Map<String, String> pa = c.store.get("priorAuths", c.in.readInt());
		c.ok(pa == null ? 0 : Store.getInt(pa, "patientId"));
	}

	/*-----------------------------------*/
	// A blank fax-note form printed for a patient; the reply's detail is its id, the page barcode.
	public void Milan_PutServiceForm(Call c)
		throws Exception
	{
		c.ok(c.store.put("serviceForms", c.read("i pa, i codeGroupId, i patientId, i therapistId, i facilityId, D target")));
	}

	/*-----------------------------------*/
	// Status 6 for a form not there.
	public void Milan_GetServiceForm(Call c)
		throws Exception
	{
		Map<String, String> f = c.store.get("serviceForms", c.in.readInt());
		if (f == null)
		{
			c.header(6, 0);
			return;
		}
		c.ok(0);
		c.write(f, "i pa, i serviceId, i codeGroupId, i patientId, i therapistId, i facilityId, D target, s items");
		byte[] b = Base64.getDecoder().decode(Store.get(f, "questions"));
		c.out.writeInt(b.length);
		c.out.write(b);
	}

	public void Milan_SetServiceForm(Call c) throws Exception { setForm(c, c.read("i id, s items")); }
	public void Milan_SetServiceFormScanned(Call c) throws Exception { setForm(c, c.read("i id, i serviceId")); }

	/*-----------------------------------*/
	// The answers read off a scanned form; status 7 when it has some already (none clears them).
	public void Milan_SetServiceFormQuestions(Call c)
		throws Exception
	{
		Map<String, String> req = c.read("i id");
		req.put("questions", blob(c, c.in.readInt()));
		Map<String, String> f = c.store.get("serviceForms", Store.getInt(req, "id"));
		if (f != null && !Store.get(f, "questions").isEmpty() && !req.get("questions").isEmpty())
			c.header(7, 0, "The form already has questions");
		else
			setForm(c, req);
	}

	/*-----------------------------------*/
	// The forms scanned and not yet posted as notes.
	public void Milan_GetServiceForms(Call c)
		throws Exception
	{
		c.ok(0);
		for (Map<String, String> f : c.store.rows("serviceForms"))
			if (!Store.get(f, "questions").isEmpty() && Store.getInt(f, "serviceId") == 0)
				c.write(f, "i id");
		c.out.writeInt(0);
	}

	/*-----------------------------------*/
	// A group is replaced whole, or removed when dead; the reply's detail is its id.
	public void Milan_PutPatientGroup(Call c)
		throws Exception
	{
		Map<String, String> g = c.read("i id, i dead, i public, i facilityId, i therapistId, s name, s patients");
		if (Store.getInt(g, "dead") != 0)
		{
			c.store.remove("patientGroups", Store.getInt(g, "id"));
			c.ok(Store.getInt(g, "id"));
			return;
		}
		g.remove("dead");
		c.ok(c.store.put("patientGroups", g));
	}

	/*-----------------------------------*/
	// The user's own words for the spell checker, ended by "".
	public void Milan_GetDictionary(Call c)
		throws Exception
	{
		c.ok(0);
		for (Map<String, String> w : c.store.rows("userWords", "userId", c.userId))
			c.write(w, "s word");
		c.out.writeUTF("");
	}

	/*-----------------------------------*/
	public void Milan_AddDictionary(Call c)
		throws Exception
	{
		Map<String, String> w = c.read("s word");
		w.put("userId", String.valueOf(c.userId));
		c.store.put("userWords", w);
		c.ok(0);
	}

	/*-----------------------------------*/
	// Changes the fields of req on the stored form.
	private void setForm(Call c, Map<String, String> req)
		throws Exception
	{
		synchronized (c.store)
		{
			Map<String, String> f = c.store.get("serviceForms", Store.getInt(req, "id"));
			if (f == null)
			{
				c.header(6, 0);
				return;
			}
			f.putAll(req);
			c.store.put("serviceForms", f);
		}
		c.ok(0);
	}

	/*-----------------------------------*/
	// Adds an event to the revision q by the session user, now; returns its id.
	private static int event(Call c, Map<String, String> q, int type, String action)
	{
		Map<String, String> e = new LinkedHashMap<>();
		e.put("serviceId", q.get("serviceId"));
		e.put("seq", q.get("seq"));
		e.put("userId", String.valueOf(c.userId));
		e.put("at", utc(new Date()));
		e.put("tz", q.get("startTz"));
		e.put("type", String.valueOf(type));
		e.put("action", action);
		return c.store.put("serviceEvents", e);
	}

	/*-----------------------------------*/
	// The revisions of a service, each led by its index, ended by 999; pages of revisions saved
	// before since are left out.
	private void sequences(Call c, int serviceId, String since)
		throws Exception
	{
		for (Map<String, String> q : c.store.rows("serviceSeqs", "serviceId", serviceId))
		{
			// a zone the record lacks goes out as the start's, since the client resolves each one
			for (String tz : new String[] { "sigTz", "nextApptTz" })
				if (Store.getInt(q, tz) == 0)
					q.put(tz, q.get("startTz"));
			c.write(q, "i seq, " + SEQ);
			List<Map<String, String>> images = Store.get(q, "saved").compareTo(since) < 0 ? new ArrayList<Map<String, String>>()
					: c.store.rows("serviceImages", "seqId", q.get("id"));
			c.out.writeByte(images.size());
			for (Map<String, String> img : images)
			{
				byte[] b = Base64.getDecoder().decode(img.get("data"));
				c.out.writeInt(b.length);
				c.out.write(b);
			}
			for (Map<String, String> f : c.store.rows("serviceFields", "seqId", q.get("id")))
			{
				byte[] b = Base64.getDecoder().decode(f.get("data"));
				c.write(f, "i idx, b type");
				c.out.writeShort(b.length);
				c.out.write(b);
			}
			c.out.writeInt(9999);
			c.write(q, EXTRA + ", DT nextAppt, tz nextApptTz");
		}
		c.out.writeInt(999);
	}

	/*-----------------------------------*/
	// The serviceSeqs row of a service's revision, or null.
	private static Map<String, String> seq(Call c, int serviceId, int seq)
	{
		for (Map<String, String> q : c.store.rows("serviceSeqs", "serviceId", serviceId))
			if (Store.getInt(q, "seq") == seq)
				return q;
		return null;
	}

	/*-----------------------------------*/
	private static String blob(Call c, int len)
		throws Exception
	{
		byte[] b = new byte[len];
		c.in.readFully(b);
		return Base64.getEncoder().encodeToString(b);
	}

	/*-----------------------------------*/
	// A time as the wire's DT, yyyyMMddHHmmss in UTC.
	private static String utc(Date d)
	{
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}
}
