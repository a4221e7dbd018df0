package dvns.server;

import static org.junit.Assert.*;

import dvns.data.Query;
import dvns.gui.MsgDlg;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.milan.reports.HistoricalDataDetailedReport;
import dvns.milan.reports.LOCReport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The report jobs against the stand-in's seed: a search answers the stored rows in the columns
 * ReportStruct declares, with the footer totals of the rows, and each row exports as a CSV line.
 */
public class ReportTest
{
	private StubFixture _fx;
	private MilanIO _io;
	private Session _s;

	@Before
	public void start() throws Exception
	{
		_fx = new StubFixture();
		_io = _fx.io();
		_s = _fx.login(_io, "admin", "admin");
	}

	@After
	public void stop() throws Exception { _fx.close(); }

	private Query run(String type, int patient, DateTime start, DateTime stop, String name) throws Exception
	{
		Query q = new Query(new Query.QueryType(new ReportStruct(), type), patient, 0, 0, 0, 0, 0, 0, 1, null, null, start,
				stop, name, "", "", "", "", _s.getTimeZones());
		_io.runQuery(q, true);
		return q;
	}

	@Test
	public void patientSearchAndExport() throws Exception
	{
		Query q = run("Patient", 0, null, null, "doe");
		assertEquals(1, q.getResult1().size());
		List<Object> row = q.getResult1().get(0);
		assertEquals(1, row.get(0));
		assertTrue(q.list2String(1, row, "\",\"", false).startsWith("1\",\"Doe, Jane A\",\"2023-01-01\",\"Main Street Clinic\""));
		assertTrue(run("Patient", 0, null, null, "nobody").getResult1().isEmpty());
	}

	@Test
	public void noteDetailRowsDatesAndTotals() throws Exception
	{
		Query q = run("NoteDetailAdmin", 1, null, null, "");
		assertEquals(2, q.getResult1().size());
		int minutes = 0;
		for (List<Object> r : q.getResult1())
		{
			assertEquals("Doe, Jane A", r.get(4));
			assertTrue(r.get(9) instanceof DateTime);
			minutes += (Integer)r.get(11);
		}
		assertEquals(1, q.getResult2().size());
		assertEquals(minutes, q.getResult2().get(0).get(0));
		// the range takes in its first and last day: the notes of 11/03 and 11/10
		assertEquals(2, run("NoteDetailAdmin", 1, new DateTime(2026, 11, 3, 0, 0), new DateTime(2026, 11, 10, 0, 0), "")
				.getResult1().size());
		assertEquals(1, run("NoteDetailAdmin", 1, new DateTime(2026, 11, 4, 0, 0), null, "").getResult1().size());
	}

	// A saved detailed historical query rerun with a race box ticked keeps that filter: no seeded
	// patient has a race, so it finds none, where the same query without the box finds some.
	@Test
	public void historicalDetailedRerunKeepsItsRaces() throws Exception
	{
		MsgDlg.useHeadlessMode(true);
		HistoricalDataDetailedReport r = new HistoricalDataDetailedReport(new ReportsPanel(null), _s, _io);
		Query.QueryType t = new Query.QueryType(new ReportStruct(), "HistoricalDetailed");
		int client = _s.getUser().getClient().getId();
		assertTrue(r.runQuery(new Query(t, 0, 0, 0, 0, 0, client, 0, 0, null, null, null, null, "", "", "", "", "",
				_s.getTimeZones())));
		assertFalse(r.runQuery(new Query(t, 0, 0, 0, 0, 1, client, 0, 0, null, null, null, null, "", "", "", "", "",
				_s.getTimeZones())));
	}

	// A saved letter-of-collaboration query rerun keeps its source: an internal letter of patient 1
	// is found when the query asks for internal letters, and not when it asks for external ones.
	@Test
	public void locRerunKeepsItsSource() throws Exception
	{
		MsgDlg.useHeadlessMode(true);
		Map<String, String> loc = new HashMap<String, String>();
		loc.put("patientId", "1");
		loc.put("internal", "1");
		loc.put("status", "3");
		_fx.server.getStore().put("locs", loc);
		LOCReport r = new LOCReport(new ReportsPanel(null), _s, _io);
		Query.QueryType t = new Query.QueryType(new ReportStruct(), "LetterOfCollab");
		assertTrue(r.runQuery(new Query(t, 0, 0, 0, 1, 0, 0, 0, 0, null, null, null, null, "0", "0", "", "", "",
				_s.getTimeZones())));
		assertFalse(r.runQuery(new Query(t, 0, 0, 0, 2, 0, 0, 0, 0, null, null, null, null, "0", "0", "", "", "",
				_s.getTimeZones())));
	}
}
