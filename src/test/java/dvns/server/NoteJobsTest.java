package dvns.server;

import static org.junit.Assert.*;

import dvns.data.Gender;
import dvns.milan.data.APSName;
import dvns.milan.data.Chart;
import dvns.milan.data.Code;
import dvns.milan.data.CockpitEntry;
import dvns.milan.data.Patient;
import dvns.milan.data.Service;
import dvns.milan.data.ServiceEvent;
import dvns.milan.data.ServiceField;
import dvns.milan.data.ServiceSequence;
import dvns.milan.data.Session;
import dvns.milan.editors.ServiceDialog;
import dvns.milan.io.MilanIO;
import dvns.milan.io.ServiceDeleteTransaction;
import dvns.milan.io.WarnNoteTransaction;
import dvns.util.DateUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The progress-note jobs against the stand-in: a note written in Jane Doe's chart (patient 1,
 * Terry at Main Street Clinic, Individual Therapy), saved with the chart and read back; signing;
 * the server's delete rule; the cockpit's note counts, the same on Refresh.
 */
public class NoteJobsTest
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

	/** A draft of 50 minutes two days ago with one line of text, saved through the chart. */
	private Service newNote(Chart chart, ServiceSequence.Status status) throws Exception
	{
		ServiceSequence seq = new ServiceSequence(null, 3000, 3300, _s.getDiagCodes().get(0), 1, "", "",
				new DateTime().minusDays(2), _s.getTimeZoneById(4), status, _s.getTherapist(1), _s.getFacility(1),
				_s.getCodeGroup(1), ServiceSequence.Progress.PROGRESS, null,
				new ServiceField[] { new ServiceField.Text("Slept better this week") }, null, true, true,
				0, 0, 0, 0, 0, 0, 0, null, 0, 0, 0, null, _s.getTimeZoneById(4), null);
		Service svc = new Service(chart, seq);
		chart.getServices().add(svc);
		assertTrue(chart.send(_s, _io).isEmpty());
		return svc;
	}

	private ServiceSequence reload(Chart chart, int id) throws Exception
	{
		for (Service s : new Chart(_s, _io.getComm(), chart.getPatient(), true).getServices())
			if (s.getId() == id)
				return s.getCurrent();
		return null;
	}

	@Test
	public void noteSavedThroughChartIsReadBackAndSigned() throws Exception
	{
		Chart chart = _s.getChart(_io, 1);
		Service svc = newNote(chart, ServiceSequence.Status.DRAFT);
		assertTrue(svc.getId() > 0);
		ServiceSequence back = reload(chart, svc.getId());
		assertEquals(3000, back.getBillDuration());
		assertEquals(ServiceSequence.Status.DRAFT, back.getStatus());
		assertEquals("Individual Therapy", back.getCodeGroup().toString());
		assertEquals("Slept better this week", back.getNoteFields()[0].toString());
		assertEquals(svc.getCurrent().getStartDate().getMillis() / 60000, back.getStartDate().getMillis() / 60000);

		// a wrong password leaves a draft, the right one signs it as the user
		svc.getCurrent().sign(_s.getUser(), "wrong", false, 1, svc.getId(), _s.getUserCustomTZ());
		List<Object> errs = chart.send(_s, _io);
		assertTrue(errs.get(0).toString().startsWith("NOT SIGNED"));
		assertEquals(ServiceSequence.Status.DRAFT, reload(chart, svc.getId()).getStatus());
		svc.getCurrent().sign(_s.getUser(), "admin", false, 1, svc.getId(), _s.getUserCustomTZ());
		assertTrue(chart.send(_s, _io).isEmpty());
		back = reload(chart, svc.getId());
		assertEquals(ServiceSequence.Status.SIGNED, back.getStatus());
		assertTrue(back.getFlag(ServiceSequence.Flags.SIGNED.getId()));
		assertEquals(_s.getUser().getId(), back.getSigUser().getId());
	}

	@Test
	public void deleteVoidsBilledNotesAndKeepsStaleOnes() throws Exception
	{
		Chart chart = _s.getChart(_io, 1);
		Service draft = newNote(chart, ServiceSequence.Status.DRAFT);
		Service billed = newNote(chart, ServiceSequence.Status.APPROVED);
		Service stale = newNote(chart, ServiceSequence.Status.DRAFT);
		BillingHandler.bill(_fx.server.getStore());
		// the server holds a later revision of this one than the client knows
		Map<String, String> rev = _fx.server.getStore().rows("serviceSeqs", "serviceId", stale.getId()).get(0);
		rev.put("id", "0");
		rev.put("seq", "1");
		_fx.server.getStore().put("serviceSeqs", rev);

		assertFalse(ServiceDeleteTransaction.perform(Arrays.asList(draft, billed, stale), "duplicate", _io.getComm()));
		assertEquals(ServiceSequence.Status.DELETED, reload(chart, draft.getId()).getStatus());
		ServiceSequence voided = reload(chart, billed.getId());
		assertEquals(ServiceSequence.Status.APPROVED, voided.getStatus());
		assertTrue(voided.getFlag(ServiceSequence.Flags.VOID.getId()));
		assertEquals(ServiceSequence.Status.DRAFT, reload(chart, stale.getId()).getStatus());
	}

	@Test
	public void cockpitCountsStoredNotesByStatusAndAge() throws Exception
	{
		int drafts = noteCount(CockpitEntry.Type.DRAFT);
		int rejected = noteCount(CockpitEntry.Type.REJECTED);
		Chart chart = _s.getChart(_io, 1);
		newNote(chart, ServiceSequence.Status.DRAFT);
		newNote(chart, ServiceSequence.Status.DRAFT);
		newNote(chart, ServiceSequence.Status.REJECTED);
		assertEquals(drafts + 2, noteCount(CockpitEntry.Type.DRAFT));
		assertEquals(rejected + 1, noteCount(CockpitEntry.Type.REJECTED));
	}

	/** Refresh (the flag 1) counts what the first load counted: a therapist's own notes and reviews. */
	@Test
	public void cockpitRefreshKeepsATherapistsCounts() throws Exception
	{
		MilanIO io = _fx.io();
		_fx.login(io, "thera", "thera");
		assertEquals(counts(io, false), counts(io, true));
	}

	private String counts(MilanIO io, boolean refresh) throws Exception
	{
		String s = "";
		for (List<CockpitEntry> l : CockpitEntry.get(io.getComm(), refresh).values())
			for (CockpitEntry e : l)
				s += e.getType() + " " + e.getCount(0) + "/" + e.getCount(1) + "/" + e.getCount(2) + "\n";
		return s;
	}

	/** The 0-30 days count of a note row of the cockpit. */
	private int noteCount(CockpitEntry.Type type) throws Exception
	{
		for (CockpitEntry e : CockpitEntry.get(_io.getComm(), true).get(CockpitEntry.Family.NOTE))
			if (e.getType() == type)
				return (Integer)e.getCount(0);
		return -1;
	}

	/** A note whose stored fields skip an index is read back, changed and sent again whole. */
	@Test
	public void noteWithAGapInItsFieldsIsSentAgain() throws Exception
	{
		Chart chart = _s.getChart(_io, 1);
		int id = newNote(chart, ServiceSequence.Status.DRAFT).getId();
		Store store = _fx.server.getStore();
		String seqId = store.rows("serviceSeqs", "serviceId", id).get(0).get("id");
		Map<String, String> field = store.rows("serviceFields", "seqId", seqId).get(0);
		field.put("idx", "1");
		store.put("serviceFields", field);
		Chart back = new Chart(_s, _io.getComm(), chart.getPatient(), true);
		for (Service s : back.getServices())
			if (s.getId() == id)
				s.getCurrent().setStatus(ServiceSequence.Status.REJECTED);
		assertTrue(back.send(_s, _io).isEmpty());
		ServiceSequence seq = reload(chart, id);
		assertEquals(ServiceSequence.Status.REJECTED, seq.getStatus());
		assertEquals("Slept better this week", seq.getNoteFields()[1].toString());
	}

	/** Edit on a signed and received note, then Cancel, leaves the note's flags as they were. */
	@Test
	public void cancelledEditKeepsTheFlagsOfASignedNote() throws Exception
	{
		Map<String, String> row = _fx.server.getStore().rows("serviceSeqs", "serviceId", 101).get(0);
		row.put("flags", "24");
		_fx.server.getStore().put("serviceSeqs", row);
		final Chart chart = _s.getChart(_io, 1);
		Service found = null;
		for (Service s : chart.getServices())
			if (s.getId() == 101)
				found = s;
		final Service svc = found;
		Thread t = new Thread(new Runnable()
		{
			public void run() { ServiceDialog.show(new JFrame(), _s, chart, svc, _io); }
		});
		t.start();
		StubFixture.click("Edit");
		StubFixture.click("Cancel");
		t.join(10000);
		assertTrue(svc.getCurrent().getFlag(ServiceSequence.Flags.RCVD.getId()));
	}

	/** A comment added to a note whose events were not yet shown joins the note's stored events. */
	@Test
	public void commentJoinsTheStoredEventsOfANote() throws Exception
	{
		Chart chart = _s.getChart(_io, 1);
		int id = newNote(chart, ServiceSequence.Status.DRAFT).getId();
		Service svc = null;
		for (Service s : new Chart(_s, _io.getComm(), chart.getPatient(), true).getServices())
			if (s.getId() == id)
				svc = s;

		ServiceEvent comment = new ServiceEvent(0, new DateTime(), _s, ServiceEvent.Type.COMMENT, "Called the school");
		svc.addEvent(comment);
		comment.save(svc.getId(), 0, _io.getComm());
		List<ServiceEvent> events = svc.getEvents(_io.getComm(), _s);
		String shown = "";
		for (ServiceEvent e : events)
			shown += e.getDetail() + "\n";
		assertEquals(2, events.size());
		assertTrue(shown, shown.contains("Progress Note Created"));
		assertTrue(shown, shown.contains("Called the school"));
	}

	/** A note for Jane Doe (born 2010) passes the checks the note editor runs before saving. */
	@Test
	public void noteForAPatientOfAgePassesTheSaveChecks() throws Exception
	{
		Chart chart = _s.getChart(_io, 1);
		ServiceSequence seq = new ServiceSequence(null, 3000, 3300, _s.getDiagCodes().get(0), 1, "", "",
				new DateTime().minusDays(2), _s.getTimeZoneById(4), ServiceSequence.Status.DRAFT, _s.getTherapist(1),
				_s.getFacility(1), _s.getCodeGroup(1), ServiceSequence.Progress.PROGRESS, null,
				new ServiceField[] { new ServiceField.Text("Slept better this week") }, null, true, true,
				0, 0, 0, 0, 0, 0, 0, null, 0, 0, 0, null, _s.getTimeZoneById(4), null);
		Code code = _s.getPrimaryCode(_s.getFacility(1), chart.getPatient(), _s.getCodeGroup(1),
				seq.getStartDate().toLocalDate());
		assertNull(seq.validate());
		assertNull(seq.validateExtra(_s, chart.getPatient(), code));
	}

	/**
	 * The cockpit's note warnings, after another user has added a patient without notes that this
	 * session does not hold yet: every warned patient the session holds is listed.
	 */
	@Test
	public void noteWarningsListThePatientsTheSessionHolds() throws Exception
	{
		MilanIO io2 = _fx.io();
		Session s2 = _fx.login(io2, "admin", "admin");
		Patient p = new Patient(0, new APSName("Smith", "Alice", "", "", APSName.Suffix.NONE), "", "000-00-2001", "", "",
				"note", Gender.FEMALE, new LocalDate(2001, 3, 15), new LocalDate(2024, 1, 2), DateUtils.LOCALTIMEENDS,
				s2.getUser().getClient(), Patient.Warning.NONE, Patient.FullChart.OPTIONAL, null, 0, null, true);
		p.save(s2, io2.getComm());
		assertNull(_s.getPatient(p.getId()));

		List<Patient> all = WarnNoteTransaction.get(s2, io2.getComm());
		assertTrue(all.contains(p));
		List<Patient> held = WarnNoteTransaction.get(_s, _io.getComm());
		assertEquals(all.size() - 1, held.size());
		assertFalse(held.contains(p));
	}
}
