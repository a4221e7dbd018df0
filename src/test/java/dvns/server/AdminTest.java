package dvns.server;

import static org.junit.Assert.*;

import dvns.data.Gender;
import dvns.data.Query;
import dvns.gui.MsgDlg;
import dvns.milan.data.ACL;
import dvns.milan.data.Client;
import dvns.milan.data.Facility;
import dvns.milan.data.Program;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.data.User;
import dvns.milan.editors.AddClientDialog;
import dvns.milan.io.ClientsTransaction;
import dvns.milan.io.FacilitiesTransaction;
import dvns.milan.io.MilanIO;
import dvns.milan.io.TherapistsTransaction;
import dvns.util.DateUtils;
import dvns.util.IdUtils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JTextField;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The administration jobs through the client's own classes against the stand-in: a client, a
 * facility and a therapist saved and read back, a new client's own program, the eligibility check as
 * the Eligibility report shows it, and a new user's permissions from its role.
 */
public class AdminTest
{
	private StubFixture _fx;
	private MilanIO _io;
	private Session _s;

	@Before
	public void start() throws Exception
	{
		_fx = new StubFixture();
		_io = _fx.io();
		_s = _fx.login(_io, "sys", "sys");
	}

	@After
	public void stop() throws Exception { _fx.close(); }

	@Test
	public void clientSavedAndReadBack() throws Exception
	{
		Client c = ClientsTransaction.getClient(1, _s, _io.getComm());
		new Client(c.getId(), c.getAppType(), 2, c.getNewStatusPA(), c.getAutoStatusPA(), c.getInvoiceType(),
				45, 150000, c.getMonthlyFee(), c.getFeeSchedule(), c.getCourtesyPA(), c.getLabel(), "Acme Group",
				c.getAddr1(), "Suite 9", c.getCity(), c.getState(), c.getZipCode(), c.getPhone(), c.getFax(),
				c.getCockpit(), c.getFlags(), c.getValueAdded(), c.getPAConfig(), c.getNoteConfig(),
				c.getNoteFields(), c.getBillTitle(), c.getBillAddr1(), c.getBillAddr2(), c.getBillCity(),
				c.getBillState(), c.getBillZip(), "PO-7", 15, "edited", true).send(_io.getComm());
		Client r = ClientsTransaction.getClient(1, _s, _io.getComm());
		assertEquals(2, r.getUser());
		assertEquals(45, r.getBillTerms());
		assertEquals(150000, r.getMonthlyCap());
		assertEquals("Acme Group", r.getTitle());
		assertEquals("Suite 9", r.getAddr2());
		assertEquals("PO-7", r.getBillPON());
		assertEquals(15, r.getBillMin());
		assertEquals(c.getValueAdded(), r.getValueAdded());
		assertEquals(c.getNoteConfig(), r.getNoteConfig());
	}

	@Test
	public void facilitySavedAndReadBack() throws Exception
	{
		Facility f = new Facility(0, _s.getUser().getClient(), _s.getFacilityType(2), _s.getRegion(2), _s.getUser(2),
				"West Clinic", "7 West St", "", "Tulsa", "OK", "74107", "555-010-0160", "555-010-0161",
				new LocalDate(2020, 1, 1), new LocalDate(9999, 12, 31), _s.getTimeZoneById(5), true);
		f.send(_io.getComm());
		Facility r = IdUtils.find(FacilitiesTransaction.get(_s, _io.getComm()), f.getId());
		assertEquals("West Clinic", r.getLabel());
		assertEquals(2, r.getType().getId());
		assertEquals(2, r.getRegion().getId());
		assertEquals(5, r.getTimeZone().getId());
		assertEquals(new LocalDate(2020, 1, 1), r.getEffective());
	}

	@Test
	public void therapistSavedAndReadBack() throws Exception
	{
		Therapist t = new Therapist(0, _s.getUser().getClient(), _s.getRegion(2), _s.getPayscale2(1), "Quinn", "R",
				"Lee", "000-00-0003", new LocalDate(1985, 4, 5), Gender.FEMALE, new LocalDate(2020, 1, 1),
				new LocalDate(9999, 12, 31), true);
		t.send(_io.getComm());
		Therapist r = IdUtils.find(TherapistsTransaction.get(_s, _io.getComm()), t.getId());
		assertEquals("Lee, Quinn R", r.toString());
		assertEquals(Gender.FEMALE, r.getGender());
		assertEquals(new LocalDate(1985, 4, 5), r.getDoB());
		assertEquals(2, r.getRegion().getId());
	}

	// A new user given the Clinician role (1) as the user dialog saves it, the user then its RoleUser
	// row, logs in with the role's permissions.
	@Test
	public void newUserHasItsRolesPermissions() throws Exception
	{
		User u = new User(0, _s.getStates().get(37), "Cora", "", "Clinic", "555-010-0170", "cora@acme.test", "cora", "r7kq2m",
				"", "", "Tulsa", "74106", "", DateUtils.LOCALTIMEBEGINS, DateUtils.LOCALTIMEENDS,
				User.MainRole.THERAPIST, User.Access.THERAPIST, User.Theme.METAL, false, _s.getUser().getClient(), false, true);
		u.send(_io.getComm());
		new ACL(new ACL.ACLType(6), 1, u.getId(), 0, DateUtils.LOCALTIMEBEGINS, DateUtils.LOCALTIMEENDS, "", true)
				.send(1, _io.getComm());

		Session s2 = _fx.login(_fx.io(), "cora", "r7kq2m");
		assertTrue(s2.hasPerm(Session.Perm.NOTEEDIT));
		assertTrue(s2.hasPerm(Session.Perm.VIEWCOCKPIT));
		assertFalse(s2.hasPerm(Session.Perm.ADMIN));
	}

	// A client added through Add Client, cloned from client 1, with a program of its own: client 1's users
	// don't get that program at login, and the new client's contact gets only it.
	@Test
	public void newClientsProgramIsItsOwn() throws Exception
	{
		addHarbor("1000000");

		for (Program p : _fx.login(_fx.io(), "admin", "admin").getPrograms())
			assertNotEquals("Harbor Outpatient", p.toString());
		List<Program> own = _fx.login(_fx.io(), "hal", "hal").getPrograms();
		assertEquals(1, own.size());
		assertEquals("Harbor Outpatient", own.get(0).toString());
	}

	// Fills Add Client for Harbor Health, cloned from client 1, with its own program and contact, and
	// presses OK.
	private void addHarbor(String billCap) throws Exception
	{
		MsgDlg.useHeadlessMode(true);
		AddClientDialog d = new AddClientDialog(_s, _io);
		AddClientDialog._appType.setSelectedIndex(1);
		JTextField[] fields = { d._clientID, d._cloneID, d._acronym, d._title, d._addr1, d._city, d._zip, d._fax,
				d._billCap, d._billAdjust, d._taxonomy, d._NPI, d._FEIN, d._payorAccountNumber, AddClientDialog._priContact };
		String[] values = { "0", "1", "HBR", "Harbor Health", "9 Pier Rd", "Tulsa", "74110", "555-010-0181",
				billCap, "0", "101YM0800X", "1234567893", "73-0000001", "HBR-1", "Harbor, Hal" };
		for (int i = 0; i < fields.length; i++)
			fields[i].setText(values[i]);
		AddClientDialog._program.add(new Program(0, _s.getProgramType(1), "Harbor Outpatient", DateUtils.LOCALTIMEBEGINS,
				DateUtils.LOCALTIMEENDS));
		Field user = AddClientDialog.class.getDeclaredField("user");
		user.setAccessible(true);
		user.set(null, new User(0, "Hal", "", "Harbor", "555-010-0180", "hal@harbor.test", "hal"));
		StubFixture.button(d, "OK").doClick();
	}

	// Patient 1's Medicaid set loses its member number, so of the two checked only patient 2 (self pay) is
	// eligible.
	@Test
	public void eligibilityCheckShownByReport() throws Exception
	{
		Map<String, String> set = _fx.server.getStore().find("patientPayorSets", "patientId", 1);
		set.remove("acct1");
		_fx.server.getStore().put("patientPayorSets", set);
		_io.checkEligibility(Arrays.asList(1, 2));
		Query q = new Query(new Query.QueryType(new ReportStruct(), "Eligibility"), 0, 0, 1, 0, 0, 0, 0, 0, null,
				null, null, null, "", "", "", "", "", _s.getTimeZones());
		_io.runQuery(q, false);
		String today = new LocalDate().toString();
		int checked = 0;
		for (List<Object> row : q.getResult1())
			if (row.get(0).equals(1) || row.get(0).equals(2))
			{
				assertEquals(row.get(0).equals(2) ? "Yes" : "No", row.get(6));
				assertEquals(today, row.get(7));
				checked++;
			}
		assertEquals(2, checked);
	}

	// A monthly cap of 30,000,000 goes over what the request's whole cents can carry: the client is
	// refused, not created with a wrapped-around cap.
	@Test
	public void monthlyCapTooLargeForTheRequestIsNotSaved() throws Exception
	{
		addHarbor("30000000");

		assertNull(_fx.server.getStore().find("clients", "label", "HBR"));
	}
}
