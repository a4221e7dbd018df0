package dvns.data;

import static org.junit.Assert.*;

import dvns.milan.data.ReportStruct;
import dvns.util.DateUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;

/** The rules of Query that the reports rest on, over ReportStruct's layouts. */
public class QueryTest
{
	private static Query query(String type) throws Exception
	{
		return new Query(new Query.QueryType(new ReportStruct(), type), 0, 0, 0, 0, 0, 0, 0, 0, null, null, null, null, "", "",
				"", "", "", Arrays.asList(new CustomTimeZone(4, "America/Chicago", "Central")));
	}

	@Test
	public void readsEachColumnType() throws Exception
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		for (int n : new int[] { 1, 0, 1, 0 })
			o.writeInt(n);
		o.writeInt(16);
		o.writeInt(7);
		o.writeInt(1);
		for (String s : new String[] { "Main", "Doe, Jane", "Lee, Ann", "Outpatient", "Individual", "Signed" })
			o.writeUTF(s);
		o.writeUTF("2026-11-03 15:00,4");
		o.writeUTF("S");
		o.writeInt(30);
		o.writeUTF("2.5");
		Query q = query("NoteDetail");
		List<Object> row = q.getResult(new DataInputStream(new ByteArrayInputStream(b.toByteArray())), 1, 1, true).get(0);
		assertEquals(Integer.valueOf(16), row.get(0));
		assertEquals("Signed", row.get(8));
		assertEquals(9, ((DateTime)row.get(9)).getHourOfDay());
		assertEquals(Float.valueOf(2.5f), row.get(12));
	}

	@Test
	public void placeholderKeepsTheZones() throws Exception
	{
		query("NoteDetail");
		Query.getBogus();
		assertEquals("Central", Query.getTimeZoneById(4).getDisplayName());
	}

	@Test
	public void exportsTimestamps() throws Exception
	{
		Query.QueryStruct qs = new Query.QueryStruct()
		{
			public String[] getTypeDescs() { return new String[] { "Stamps" }; }
			public List<String[]> getR1Struct(int type) { return Arrays.asList(new String[][] { { "At", "TIMESTAMP", "160", "18" } }); }
			public List<String[]> getR2Struct(int type) { return getR1Struct(type); }
			public List<Integer> getFooterTypes() { return Arrays.<Integer>asList(); }
		};
		Query q = new Query(new Query.QueryType(qs, 0), 0, 0, 0, 0, 0, 0, 0, 0, null, null, null, null, "", "", "", "", "",
				Arrays.asList(new CustomTimeZone(4, "America/Chicago", "Central")));
		DateTime at = new DateTime(2026, 11, 3, 15, 0);
		assertEquals(DateUtils.JODA_RPT_DATETIME_FMT_TZ.print(at), q.list2String(1, Arrays.<Object>asList(at), ",", false));
	}

	@Test
	public void footersAndSignatureColumns() throws Exception
	{
		ReportStruct rs = new ReportStruct();
		assertTrue(query("NoteDetail").getQueryType().hasFooter());
		assertFalse(query("Patient").getQueryType().hasFooter());
		// PayscaleRates' rates table is wider than its first table and still exports
		Query q = query("PayscaleRates");
		assertEquals("1,2,3,Pay,Medicaid,Service,8-22,25.0", q.list2String(2, Arrays.<Object>asList(1, 2, 3, "Pay", "Medicaid",
				"Service", "8-22", 25f), ",", false));
		// the signature block is printed for types 1 and 12, whose columns 4 and 5 are patient and therapist
		for (String type : new String[] { "NoteDetail", "NoteDetailAdmin" })
		{
			int id = new Query.QueryType(rs, type).getType();
			assertTrue(id == 1 || id == 12);
			assertEquals("Patient", rs.getR1Struct(id).get(4)[0]);
			assertEquals("Therapist", rs.getR1Struct(id).get(5)[0]);
		}
	}
}
