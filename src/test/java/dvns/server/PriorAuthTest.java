package dvns.server;

import static org.junit.Assert.*;

import dvns.data.VBitSet;
import dvns.gui.MsgDlg;
import dvns.milan.data.AuthUsage;
import dvns.milan.data.Authorization;
import dvns.milan.data.Basic1;
import dvns.milan.data.Chart;
import dvns.milan.data.LetterOfTerm;
import dvns.milan.data.PAExtra;
import dvns.milan.data.PALevel;
import dvns.milan.data.Patient;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.ServiceUsage;
import dvns.milan.data.Session;
import dvns.milan.editors.ChartPanel;
import dvns.milan.editors.DiagnosisEditor;
import dvns.milan.editors.Editor;
import dvns.milan.io.MilanIO;
import dvns.milan.reports.PrintPriorAuth;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The treatment-plan and prior-auth jobs: parts saved through a chart and read back by a new
 * session against the stand-in server.
 */
public class PriorAuthTest
{
	private StubFixture _fx;
	private MilanIO _io;
	private Session _s;
	private Chart _chart;

	@Before
	public void start() throws Exception
	{
		_fx = new StubFixture();
		_io = _fx.io();
		_s = _fx.login(_io, "admin", "admin");
		_chart = _s.getChart(_io, 1);
	}

	@After
	public void stop() throws Exception { _fx.close(); }

	/** Jane Doe's chart as a second session loads it. */
	private Chart reload() throws Exception
	{
		MilanIO io = _fx.io();
		return _fx.login(io, "admin", "admin").getChart(io, 1);
	}

	/** A submitted Initial request with one approved authorization, saved with the chart. */
	private PriorAuth savePA() throws Exception
	{
		Patient p = _chart.getPatient();
		LocalDate today = new LocalDate();
		PriorAuth base = new PriorAuth(0, 1, 0, 0, 0, _s.getUserCustomTZ(), _s.getUserCustomTZ(), p.getDoB(), today,
				new DateTime(_s.getUserCustomTZ().getZone()), today.plusMonths(3), today, null, null, "", "Faxed", "", p.getSSN(),
				PriorAuth.PALength.THREE_M, _s.getPayor(2), _s.getProgramType(1), PriorAuth.PAType.INITIAL, PALevel.NOTSET(_s),
				_s.getFacility(1), _s.getUser(), _s.getUser(), null, null, null, PriorAuth.PAStatus.SUBMITTED, false, false,
				p.getNName(), p.getGender(), null, null, "", null, _s.getFacility(1), null, null, null, null, null, null, null,
				null, p, false, 23);
		Authorization a = new Authorization(0, 10, 8, "PA-77", today, today.plusMonths(3), _s.getCode(1), null,
				_s.getTherapist(1), _s.getTherapist(1), Authorization.AuthStatus.APPROVED, p, _s.getPayor(2), false, base);
		base.getAuths().add(a);
		base.setDirty();
		_chart.getPAs().add(base);
		_chart.send(_s, _io);
		return base;
	}

	@Test
	public void basic1SavedThroughChartReadsBack() throws Exception
	{
		VBitSet race = new VBitSet(1 << 3, 7), alerts = new VBitSet((1 << 17) | 1, 18);
		_chart.getBasic1s().add(new Basic1(true, null, new LocalDate(), "", "", "", "", "C-1", "Mom Doe", "555-0199",
				_s.getTherapist(1), null, race, new VBitSet(2, 3), alerts, 9, Basic1.MHYears.values()[2], null,
				_s.getServiceFocus(2), 1, 2, 0, 0, 0, null, "", null, "", null, null, null, null, _s.getScreenResult(3)));
		_chart.send(_s, _io);

		// the seed's Basic1 of Jane comes first, the one saved last
		Chart c = reload();
		Basic1 b = c.getBasic1s().get(c.getBasic1s().size() - 1);
		assertEquals("Mom Doe", b.getEmergName());
		assertEquals(9, b.getHighestGrade());
		assertEquals(1, b.getTherapist().getId());
		assertEquals(2, b.getServiceFocus().getId());
		assertEquals(race, b.getRace());
		// the 18-bit alerts set is the last field: its third byte must come back whole
		assertEquals(alerts, b.getAlerts());
		assertEquals(Basic1.MHYears.values()[2], b.getMHYears());
		assertEquals(3, b.getGamblingScreenResult().getId());
	}

	@Test
	public void priorAuthSavedWithAuthorizationsReadsBack() throws Exception
	{
		int id = savePA().getId();

		Chart c = reload();
		PriorAuth pa = c.getPriorAuth(id);
		assertEquals(PriorAuth.PAStatus.SUBMITTED, pa.getStatus());
		assertEquals(PriorAuth.PAType.INITIAL, pa.getPAType());
		assertEquals(1, pa.getSequence());
		assertEquals(2, pa.getMainPayor().getId());
		Authorization a = pa.getAuths().get(0);
		assertEquals(1, a.getCode().getId());
		assertEquals(10, a.getProposed());
		assertEquals(8, a.getGranted());
		assertEquals(Authorization.AuthStatus.APPROVED, a.getStatus());
		assertEquals("PA-77", a.getPANumber());
		// the server's extent and usage of the authorization
		assertEquals(1, pa.getExtents().size());
		assertEquals(8, pa.getExtents().get(0).getGranted());
		assertEquals(a.getId(), pa.getAuthUsages().get(0).getAuthorization().getId());
		// a submitted request gets its CDC record, pending, as one of the PA extras
		PAExtra cdc = c.getPAExtras().get(0);
		assertEquals(PAExtra.Type.CDC, cdc.getType());
		assertEquals("Pending", cdc.getStatus());
	}

	@Test
	public void letterOfTerminationSavedFinal() throws Exception
	{
		PriorAuth pa = savePA();
		LetterOfTerm lot = new LetterOfTerm(0, 0, "R-9", new DateTime(_s.getUserCustomTZ().getZone()), _s.getUserCustomTZ(),
				_chart.getPatient(), _s.getPayor(2), pa, "Moved away", _s.getTherapist(1), new VBitSet(5, 8), "Sent");
		lot.setPDFData(new byte[] { 37, 80, 68, 70 });
		lot.save(_io);

		Chart c = reload();
		LetterOfTerm l = c.getLOTs().get(0);
		assertEquals(LetterOfTerm.LOTStatus.FINAL, l.getStatus());
		assertTrue(l.getReason(0) && !l.getReason(1) && l.getReason(2));
		assertEquals("Moved away", l.getOtherText());
		assertEquals(pa.getId(), l.getPriorAuth().getId());
		// the PA extras list the letter under its own id, as PAExtraEditor's View looks it up
		for (PAExtra e : c.getPAExtras())
			if (e.getType() == PAExtra.Type.LOT)
				assertSame(l, c.getLOT(e.getId()));
	}

	@Test
	public void oneDayApprovedAuthorizationIsValid() throws Exception
	{
		// from the 9th through the 10th: the from date is before the through date
		LocalDate from = new LocalDate(2027, 2, 9);
		Authorization a = new Authorization(0, 10, 8, "PA-78", from, from.plusDays(1), _s.getCode(1), null,
				_s.getTherapist(1), _s.getTherapist(1), Authorization.AuthStatus.APPROVED, _chart.getPatient(),
				_s.getPayor(2), false, null);
		assertNull(a.validate(_s, _s.getFacility(1), from));
	}

	@Test
	public void usagesListTheirOwnPriorAuthsNotes() throws Exception
	{
		// the seeded PA of Jane covers her November notes; a new one from today covers none
		PriorAuth seeded = _chart.getPriorAuth(1301);
		seeded.refreshAuthorizationDetails(_s, _io.getComm());
		savePA().refreshAuthorizationDetails(_s, _io.getComm());
		AuthUsage u = seeded.getAuthUsages().get(0);
		Set<Integer> notes = new HashSet<Integer>();
		for (ServiceUsage su : u.getUsages())
			if (su.getAuthUsageId() == u.getId())
				notes.add(su.getServiceId());
		assertEquals(new HashSet<Integer>(Arrays.asList(101, 102)), notes);
	}

	/** Jane's request as a foster-care one, with no residence or TFC record, prints every page. */
	@Test
	public void fosterCareRequestWithoutResidencePrints() throws Exception
	{
		PriorAuth pa = _chart.getPriorAuth(1301);
		pa.setProgramType(_s.getProgramType(4));
		Field f = PriorAuth.class.getDeclaredField("_residence");
		f.setAccessible(true);
		f.set(pa, null);
		PrintPriorAuth p = new PrintPriorAuth(_s, _chart, pa);
		BufferedImage img = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < p.getNumberOfPages(); i++)
			p.print(img.createGraphics(), p.getPageFormat(i), i);
	}

	// Strengths typed in the plan's Addendum tab, found unsaved when the user tried to leave, then
	// cleared and saved: the chart gets no addendum.
	@Test
	public void clearedAddendumIsNotSaved() throws Exception
	{
		MsgDlg.useHeadlessMode(true);
		int before = _chart.getAddendums().size();
		ChartPanel panel = new ChartPanel(_chart, false);
		Map<String, Editor> eds = new HashMap<String, Editor>();
		eds.put("Addendum", _chart.getEditor(_s, _io, null, panel, "Addendum", true));
		panel.setPanel(_chart, eds, new String[] { "Addendum" });
		JTextComponent strengths = eds.get("Addendum").getFields().get(0);
		strengths.setText("Reads at grade level");
		assertFalse(panel.checkSaved());
		strengths.setText("");
		panel.apply();
		_chart.send(_s, _io);

		assertEquals(before, reload().getAddendums().size());
	}

	/**
	 * The Diagnosis tab of a chart with no diagnosis (Mary Major's): a GAF typed and checked, then
	 * erased, leaves a blank form, and saving it adds no diagnosis.
	 */
	@Test
	public void clearedDiagnosisFormAddsNoDiagnosis() throws Exception
	{
		Chart chart = _s.getChart(_io, 141);
		DiagnosisEditor ed = new DiagnosisEditor(null, _s, chart, true, true);
		Field f = DiagnosisEditor.class.getDeclaredField("_gaf");
		f.setAccessible(true);
		JTextField gaf = (JTextField) f.get(ed);
		gaf.setText("50");
		ed.checkValues(false);
		gaf.setText("");
		assertNull(ed.checkValues(false));
		ed.apply();
		chart.send(_s, _io);

		MilanIO io = _fx.io();
		assertEquals(0, _fx.login(io, "admin", "admin").getChart(io, 141).getDiagnoses().size());
	}
}
