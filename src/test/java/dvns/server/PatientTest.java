/*
 * Checks that patients, their programs, payor sets and addresses, chart referrals and new users
 * saved through the client's own save calls come back from the server. Each test gets a fresh
 * StubFixture and an admin session from start, and stop closes the fixture. Writes go through
 * _io's Comm. Reads mostly go through a second login, so values are checked as the server returns
 * them rather than as the first session's objects hold them.
 */
package dvns.server;

import static org.junit.Assert.*;

import dvns.data.Gender;
import dvns.data.VBitSet;
import dvns.milan.data.APSName;
import dvns.milan.data.Address;
import dvns.milan.data.Chart;
import dvns.milan.data.Patient;
import dvns.milan.data.PatientPayorSet;
import dvns.milan.data.PatientProgram;
import dvns.milan.data.Referral;
import dvns.milan.data.ReferralExternal;
import dvns.milan.data.ReferralReleaseLogEntry;
import dvns.milan.data.Session;
import dvns.milan.data.User;
import dvns.milan.data.lookups.Relation;
import dvns.milan.data.lookups.TransactionType;
import dvns.milan.io.MilanIO;
import dvns.util.DateUtils;

import java.util.Arrays;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The patient, chart and user jobs: records saved through the client's own save paths come back in a
 * new session.
 */
public class PatientTest
{
	/**
	 * Rebuilt for every test by start, so no test sees another's saved rows.
	 */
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

	/**
	 * Only the names, SSN and birth date vary. The patient is built with id 0, and the id is read
	 * back from getId after save.
	 */
	private Patient patient(String last, String first, String ssn, LocalDate dob)
	{
		return new Patient(0, new APSName(last, first, "", "", APSName.Suffix.NONE), "", ssn, "", "", "note", Gender.FEMALE,
				dob, new LocalDate(2024, 1, 2), DateUtils.LOCALTIMEENDS, _s.getUser().getClient(), Patient.Warning.NONE,
				Patient.FullChart.OPTIONAL, null, 0, null, true);
	}

	@Test
	public void newPatientReadsBackInNewSession() throws Exception
	{
		Patient p = patient("Smith", "Alice", "000-00-2001", new LocalDate(2001, 3, 15));
		p.save(_s, _io.getComm());
		int id = p.getId();
		PatientProgram.send(p, Arrays.asList(new PatientProgram(_s.getProgram(1), TransactionType.getBogus(),
				new LocalDate(2024, 1, 2), DateUtils.LOCALTIMEENDS, _s.getUser())), _io.getComm());
		for (int i = 0, set = 0; i < 2; i++)
		{
			PatientPayorSet pps = new PatientPayorSet(id, i + 1, set, 100, 0, new LocalDate(2024, 1, 2),
					DateUtils.LOCALTIMEENDS, _s.getPayor(2 - i), Relation.find(18), "M1", "", "", "", "Alice", "Smith", "", "", true);
			pps.send(set, _io.getComm());
			set = pps.getSet();
		}
		new Address("9 Pine Rd", "", "Tulsa", _s.getStates().get(37), "74105", "", "Alice Smith", new Address.AddrType("Primary"))
				.send(id, _io.getComm());

		// A second login loads the patient, programs, payor sets and addresses from the server.
		Session s2 = _fx.login(_fx.io(), "admin", "admin");
		Patient back = s2.getPatient(id);
		assertEquals("Smith", back.getLastName());
		assertEquals("000-00-2001", back.getSSN());
		assertEquals(new LocalDate(2001, 3, 15), back.getDoB());
		assertEquals(Patient.FullChart.OPTIONAL, back.getFullChart());
		// without a QA therapist, as the patient report compares it after an edit
		assertTrue(back.equals(s2.getPatient(id)));
		assertEquals(1, s2.getPatientPrograms().get(id).size());
		// both rows form the patient's first set, which is the one in force
		assertEquals(2, s2.getPatientPayorSets(back).size());
		assertEquals(1, s2.getPatientPayorSets(back).get(0).getSet());
		assertEquals("Primary", s2.getPatientAddresses(id).get(0).getType().toString());
	}

	@Test
	public void newPatientChecks() throws Exception
	{
		// the seeded Jane Doe, under another SSN: a duplicate only for a new patient
		Patient dupe = patient("Doe", "Jane", "000-00-9999", new LocalDate(2010, 5, 4));
		// The last validate argument marks a new patient. With true, the same name and birth date
		// as the seeded record trigger the match warning despite the other SSN. With false, the
		// same record passes.
		assertTrue(String.valueOf(dupe.validate(_io.getComm(), false, true)).contains("appears to match"));
		assertNull(dupe.validate(_io.getComm(), false, false));
		// A different first name with the same birth date is not reported as a match.
		assertNull(patient("Doe", "Janet", "000-00-9998", new LocalDate(2010, 5, 4)).validate(_io.getComm(), false, true));
		// A blank SSN is refused with this exact message even when no match check would apply.
		assertEquals("SSN may not be blank", patient("Roe", "Ann", "", new LocalDate(2010, 5, 4)).validate(_io.getComm(), false, true));
	}

	@Test
	public void chartReferralsSaveAndReload() throws Exception
	{
		Patient p = patient("Smith", "Alice", "000-00-2001", new LocalDate(2001, 3, 15));
		p.save(_s, _io.getComm());
		Chart chart = new Chart(_s, _io.getComm(), p, true);
		assertTrue(chart.getReferrals().isEmpty());
		chart.getReferrals().add(new Referral(new LocalDate(2024, 2, 1), Referral.SourceType.PROBATION, "Officer Grey", "", true));
		chart.getExtReferrals().add(new ReferralExternal(new LocalDate(2024, 2, 2), Referral.SourceType.THERAPIST, "Dr. Hale", "", true));
		chart.getReferralReleaseLog().add(new ReferralReleaseLogEntry(new LocalDate(2024, 2, 3), "Dr. Hale", true));
		// A null result from save means it reported no error.
		assertNull(chart.save(_s, _io, true));

		Session s2 = _fx.login(_fx.io(), "admin", "admin");
		// The chart is rebuilt from the second session's copy of the patient, so the referral
		// lists come from the server.
		chart = new Chart(s2, _io.getComm(), s2.getPatient(p.getId()), true);
		Referral r = chart.getReferrals().get(0);
		assertEquals(Referral.SourceType.PROBATION, r.getSource());
		assertEquals(new LocalDate(2024, 2, 1), r.getReferralDate());
		assertEquals("Dr. Hale", chart.getExtReferrals().get(0).getName());
		assertEquals(new LocalDate(2024, 2, 3), chart.getReferralReleaseLog().get(0).getReleasedDate());
		// an edit saves the next sequence of the same referral
		r.setInfo("County office");
		chart.save(s2, _io, true);
		chart = new Chart(s2, _io.getComm(), s2.getPatient(p.getId()), true);
		// After the edit there is still one referral, now at sequence 1, rather than a second row.
		assertEquals(1, chart.getReferrals().size());
		assertEquals(1, chart.getReferrals().get(0).getSequence());
		assertEquals("County office", chart.getReferrals().get(0).getInfo());
	}

	@Test
	public void newUserLogsInAndReadsBack() throws Exception
	{
		// The new user belongs to the admin's client and gets login "carl" with password "xcn5zd".
		User u = new User(0, _s.getStates().get(37), "Carl", "", "Clerk", "555-010-0160", "carl@acme.test", "carl", "xcn5zd",
				"5 Birch Ln", "", "Tulsa", "74106", "", DateUtils.LOCALTIMEBEGINS, DateUtils.LOCALTIMEENDS,
				User.MainRole.CLERK, User.Access.FACILITY, User.Theme.METAL, false, _s.getUser().getClient(), false, true);
		u.send(_io.getComm());

		// Logging in with the new login and password shows the credentials were stored, and the
		// session's user id matches the id send assigned.
		Session s2 = _fx.login(_fx.io(), "carl", "xcn5zd");
		assertEquals(u.getId(), s2.getUser().getId());
		User back = s2.getUser(u.getId());
		assertEquals("555-010-0160", back.getPhone());
		assertEquals(User.MainRole.CLERK, back.getMainRole());
		assertEquals(User.Access.FACILITY, back.getAccess());
	}
}
