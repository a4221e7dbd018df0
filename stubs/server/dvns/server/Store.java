package dvns.server;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in server: the in-memory records every handler shares. A record is a map of field name to
 * text value (the "id" field included), kept per table under its id. The server assigns ids; rows
 * always come back in ascending id order, as copies, so callers change a record only through put.
 * Every method locks the store, and a caller that reads, changes and puts back one record holds the
 * lock with synchronized (store) around the three steps.
 */
public class Store
{
	private Map<String, TreeMap<Integer, Map<String, String>>> _tables = new HashMap<>();

	/*-----------------------------------*/
	// The seed file: one record per line, "table | id | field=value | field=value ...". An id of +
	// takes the next free id. Blank lines and lines starting with # are skipped; a missing field reads
	// as 0 or "" and a value cannot hold "|".
	public synchronized void load(String file)
		throws Exception
	{
		try (BufferedReader r = new BufferedReader(new FileReader(file)))
		{
			String line;
			while ((line = r.readLine()) != null)
			{
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				String[] parts = line.split("\\|");
				Map<String, String> rec = new LinkedHashMap<>();
				rec.put("id", parts[1].trim().equals("+") ? "0" : parts[1].trim());
				for (int i = 2; i < parts.length; i++)
				{
					int eq = parts[i].indexOf('=');
					rec.put(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1).trim());
				}
				put(parts[0].trim(), rec);
			}
		}
	}

	/*-----------------------------------*/
	private TreeMap<Integer, Map<String, String>> table(String name)
	{
		TreeMap<Integer, Map<String, String>> t = _tables.get(name);
		if (t == null)
			_tables.put(name, t = new TreeMap<>());
		return t;
	}

	/*-----------------------------------*/
	public synchronized List<Map<String, String>> rows(String table)
	{
		List<Map<String, String>> l = new ArrayList<>();
		for (Map<String, String> rec : table(table).values())
			l.add(new LinkedHashMap<>(rec));
		return l;
	}

	/*-----------------------------------*/
	// The rows whose field equals value, compared as text.
	public synchronized List<Map<String, String>> rows(String table, String field, Object value)
	{
		List<Map<String, String>> l = new ArrayList<>();
		for (Map<String, String> rec : rows(table))
			if (String.valueOf(value).equals(get(rec, field)))
				l.add(rec);
		return l;
	}

	/*-----------------------------------*/
	public synchronized Map<String, String> get(String table, int id)
	{
		Map<String, String> rec = table(table).get(id);
		return rec == null ? null : new LinkedHashMap<>(rec);
	}

	/*-----------------------------------*/
	// The first row whose field equals value, or null.
	public synchronized Map<String, String> find(String table, String field, Object value)
	{
		List<Map<String, String>> l = rows(table, field, value);
		return l.isEmpty() ? null : l.get(0);
	}

	/*-----------------------------------*/
	// Stores a copy of rec. An id of 0 or none takes the table's next id, which is also written into
	// rec. Returns the id.
	public synchronized int put(String table, Map<String, String> rec)
	{
		TreeMap<Integer, Map<String, String>> t = table(table);
		int id = Integer.parseInt(get(rec, "id").isEmpty() ? "0" : get(rec, "id"));
		if (id == 0)
			id = t.isEmpty() ? 1 : t.lastKey() + 1;
		rec.put("id", String.valueOf(id));
		t.put(id, new LinkedHashMap<>(rec));
		return id;
	}

	/*-----------------------------------*/
	public synchronized void remove(String table, int id)
	{
		table(table).remove(id);
	}

	/*-----------------------------------*/
	// A field's value, "" when the record has none.
	public static String get(Map<String, String> rec, String field)
	{
		String v = rec.get(field);
		return v == null ? "" : v;
	}

	/*-----------------------------------*/
	public static int getInt(Map<String, String> rec, String field)
	{
		String v = get(rec, field);
		return v.isEmpty() ? 0 : Integer.parseInt(v);
	}
}
