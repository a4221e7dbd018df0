package dvns.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in server: one request as a handler sees it. The request body is read from in, the reply
 * (header first) is written to out, which is buffered and sent in one flush after the handler
 * returns. Records move through layouts: a comma list of "type field" pairs in wire order, with the
 * types:
 *   i int, h short, b byte, z boolean, f float, s UTF, D date yyyyMMdd (a UTF), DT date-time
 *   yyyyMMddHHmmss UTC (a UTF), tz time-zone id (an int), D- a stored yyyyMMdd date sent as
 *   yyyy-MM-dd, vN a VBitSet of N bits (ceil(N/8) bytes, byte k holding bits 8k..8k+7) kept as its
 *   int value.
 */
public class Call
{
	public final Store store;
	public final DataInputStream in;
	public final DataOutputStream out;
	public final int version;
	// the logged-in user's id and client
	public final int userId;
	public final int clientId;
	// the time-zone id the client logged in with
	public final String zone;
	private ByteArrayOutputStream _buf;

	/*-----------------------------------*/
	public Call(Store store, DataInputStream in, int version, int userId, int clientId, String zone)
	{
		this.store = store;
		this.in = in;
		this.version = version;
		this.userId = userId;
		this.clientId = clientId;
		this.zone = zone;
		_buf = new ByteArrayOutputStream();
		out = new DataOutputStream(_buf);
	}

	/*-----------------------------------*/
	public byte[] reply()
	{
		return _buf.toByteArray();
	}

	/*-----------------------------------*/
	// The logged-in user's record as it is now.
	public Map<String, String> user()
	{
		return store.get("users", userId);
	}

	/*-----------------------------------*/
	// The return header as Transaction.processReturnHeader reads it.
	public void header(int status, int detail, String... messages)
		throws IOException
	{
		out.writeInt(version);
		out.writeInt(status);
		out.writeInt(detail);
		out.writeInt(messages.length);
		for (String m : messages)
			out.writeUTF(m);
	}

	/*-----------------------------------*/
	public void ok(int detail)
		throws IOException
	{
		header(0, detail);
	}

	/*-----------------------------------*/
	// Reads the fields of layout from the request into a new record.
	public Map<String, String> read(String layout)
		throws IOException
	{
		Map<String, String> rec = new LinkedHashMap<>();
		for (String item : layout.split(","))
		{
			String[] tf = item.trim().split(" +");
			String t = tf[0];
			String v;
			if (t.equals("i") || t.equals("tz"))
				v = String.valueOf(in.readInt());
			else if (t.equals("h"))
				v = String.valueOf(in.readShort());
			else if (t.equals("b"))
				v = String.valueOf(in.readByte());
			else if (t.equals("z"))
				v = in.readBoolean() ? "1" : "0";
			else if (t.equals("f"))
				v = String.valueOf(in.readFloat());
			else if (t.startsWith("v"))
			{
				int n = 0;
				for (int k = 0; k < (Integer.parseInt(t.substring(1)) + 7) / 8; k++)
					n |= (in.readByte() & 0xFF) << (8 * k);
				v = String.valueOf(n);
			}
			else
				v = in.readUTF();
			rec.put(tf[1], v);
		}
		return rec;
	}

	/*-----------------------------------*/
	// Writes the fields of layout from rec; a field rec lacks goes out as 0 or "".
	public void write(Map<String, String> rec, String layout)
		throws IOException
	{
		for (String item : layout.split(","))
		{
			String[] tf = item.trim().split(" +");
			String t = tf[0];
			String v = Store.get(rec, tf[1]);
			if (t.equals("i") || t.equals("tz"))
				out.writeInt(num(v));
			else if (t.equals("h"))
				out.writeShort(num(v));
			else if (t.equals("b"))
				out.writeByte(num(v));
			else if (t.equals("z"))
				out.writeBoolean(v.equals("1") || v.equals("true"));
			else if (t.equals("f"))
				out.writeFloat(v.isEmpty() ? 0 : Float.parseFloat(v));
			else if (t.startsWith("v"))
			{
				for (int k = 0; k < (Integer.parseInt(t.substring(1)) + 7) / 8; k++)
					out.writeByte(num(v) >> (8 * k));
			}
			else if (t.equals("D-") && v.length() == 8)
				out.writeUTF(v.substring(0, 4) + "-" + v.substring(4, 6) + "-" + v.substring(6));
			else
				out.writeUTF(v);
		}
	}

	/*-----------------------------------*/
	// Writes each row in layout, then the list end, an int 0.
	public void list(List<Map<String, String>> rows, String layout)
		throws IOException
	{
		for (Map<String, String> rec : rows)
			write(rec, layout);
		out.writeInt(0);
	}

	/*-----------------------------------*/
	// The whole reply of a plain load: a success header, every row of table, the list end.
	public void table(String table, String layout)
		throws IOException
	{
		List<Map<String, String>> rows = store.rows(table);
		ok(rows.size());
		list(rows, layout);
	}

	/*-----------------------------------*/
	private static int num(String v)
	{
		return v.isEmpty() ? 0 : Integer.parseInt(v);
	}
}
