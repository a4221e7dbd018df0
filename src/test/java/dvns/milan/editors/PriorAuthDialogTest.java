/*
 * Checks two behaviors of PriorAuthDialog in a StubFixture session logged in as admin: the
 * starting authorizations getAuthsFromTxPlan gives a Response to a Submitted request, and that
 * readScreen leaves a request's reviewer as it was. readScreen is reached by reflection on a
 * dialog built through its non-public constructor. Each test opens its own fixture and closes it
 * in finally, so a failed assertion still releases it, and both build their prior authorizations
 * through the pa helper.
 */
package dvns.milan.editors;

import static org.junit.Assert.*;

import dvns.milan.data.Chart;
import dvns.milan.data.PALevel;
import dvns.milan.data.Patient;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Problem;
import dvns.milan.data.Session;
import dvns.milan.data.TxPlan;
import dvns.milan.io.MilanIO;
import dvns.server.StubFixture;

import java.awt.Frame;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.Test;

/**
 * The authorizations a new Response starts with: those of its original's plan, which for a request
 * still Submitted is the plan it requested (no plan is authorized before it is preapproved).
 */
public class PriorAuthDialogTest
{
	/**
	 * Builds a prior authorization for patient p where only the requested plan, type, status and
	 * original vary; every other argument is fixed (payor 2, program type 1, facility 1, the
	 * session's user), so the tests differ only in those values.
	 */
	private static PriorAuth pa(Session s, Patient p, int txPlanReq, PriorAuth.PAType type, PriorAuth.PAStatus status,
			PriorAuth orig)
	{
		// One today value fills both date arguments, so they agree even if the test runs across
		// midnight.
		LocalDate today = new LocalDate();
		return new PriorAuth(0, 1, txPlanReq, 0, 0, s.getUserCustomTZ(), s.getUserCustomTZ(), p.getDoB(), today,
				new DateTime(s.getUserCustomTZ().getZone()), null, today, null, null, "", "", "", p.getSSN(),
				PriorAuth.PALength.THREE_M, s.getPayor(2), s.getProgramType(1), type, PALevel.NOTSET(s), s.getFacility(1),
				s.getUser(), s.getUser(), orig, null, null, status, false, false, p.getNName(), p.getGender(), null, null,
				"", null, s.getFacility(1), null, null, null, null, null, null, null, null, p, false, 23);
	}

	@Test
	public void responseToSubmittedRequestStartsFromItsPlan() throws Exception
	{
		StubFixture fx = new StubFixture();
		try
		{
			MilanIO io = fx.io();
			Session s = fx.login(io, "admin", "admin");
			Chart chart = s.getChart(io, 1);
			// Plan 7, with no problems, is added to the chart so the request's plan id resolves
			// there; an empty result below then rests on the Submitted status.
			chart.getTxPlans().add(new TxPlan(7, new LocalDate(), "", "", new ArrayList<Problem>(), false));
			PriorAuth orig = pa(s, chart.getPatient(), 7, PriorAuth.PAType.INITIAL, PriorAuth.PAStatus.SUBMITTED, null);
			// The response itself requests plan 0; its authorizations come through orig, which
			// requested plan 7.
			PriorAuth response = pa(s, chart.getPatient(), 0, PriorAuth.PAType.RESPONSE, PriorAuth.PAStatus.PROPOSED, orig);
			// Program type 1, today and payor 2 alone are passed; with orig still Submitted the
			// list must be empty.
			assertTrue(PriorAuthDialog.getAuthsFromTxPlan(s, chart, s.getProgramType(1), new LocalDate(),
					Collections.singletonList(s.getPayor(2)), response).isEmpty());
		}
		finally
		{
			fx.close();
		}
	}

	/**
	 * Reading a request's screen, as its save does, keeps the request's reviewer, which the dialog
	 * shows but cannot change.
	 */
	@Test
	public void savedRequestKeepsItsReviewer() throws Exception
	{
		StubFixture fx = new StubFixture();
		try
		{
			MilanIO io = fx.io();
			Session s = fx.login(io, "admin", "admin");
			Chart chart = s.getChart(io, 1);
			PriorAuth pa = pa(s, chart.getPatient(), 0, PriorAuth.PAType.INITIAL, PriorAuth.PAStatus.SUBMITTED, null);
			pa.setReviewer(PriorAuth.REVIEWERS[0]);
			// The constructor is not public, so it is looked up by its exact parameter types; any
			// change to that signature makes this lookup throw NoSuchMethodException.
			Constructor<PriorAuthDialog> c = PriorAuthDialog.class.getDeclaredConstructor(Frame.class, MilanIO.class,
					Session.class, Chart.class, ChartPanel.class, PriorAuth.class, List.class, boolean.class);
			c.setAccessible(true);
			// A null frame, chart panel and list, with false for the flag, are enough for
			// readScreen here.
			PriorAuthDialog d = c.newInstance(null, io, s, chart, null, pa, null, false);
			Method m = PriorAuthDialog.class.getDeclaredMethod("readScreen", boolean.class);
			m.setAccessible(true);
			// true is passed as the save path passes it.
			m.invoke(d, true);
			assertEquals(PriorAuth.REVIEWERS[0], pa.getReviewer());
			// Disposing the dialog releases its window before the fixture closes.
			d.dispose();
		}
		finally
		{
			fx.close();
		}
	}
}
