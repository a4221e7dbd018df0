/*
 * Prints a fax-note form for the first patient, draws each page into a 1700 by 2200 one-bit PNG in
 * a temporary incoming folder, and runs IncomingFaxProcessor over that folder against the
 * fixture's server. printAndFax runs before each test: it sets the processor's Modulus system
 * property from the key file, stores the printed items on the form, and builds the processor.
 * process runs the processor on its own thread until incoming is empty, then returns the
 * serialized ScannableNoteUnit file written to the snu folder. The tests check the unit's page id,
 * a MissingPages status, and the questions handleQuestions stores on the form.
 */
package dvns.milan.scanning;

import static org.junit.Assert.*;

import dvns.milan.data.Chart;
import dvns.milan.data.Lookup;
import dvns.milan.data.Patient;
import dvns.milan.data.Service;
import dvns.milan.data.ServiceForm;
import dvns.milan.data.ServiceSequence;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;
import dvns.milan.reports.PrintService;
import dvns.milan.reports.PrintService.ScanType;
import dvns.milan.reports.PrintServiceForm;
import dvns.milan.scanning.data.QuestionSet;
import dvns.milan.scanning.data.ScannableNoteUnit;
import dvns.milan.scanning.data.ScannableNoteUnitStatus;
import dvns.server.StubFixture;
import dvns.util.IdUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Fax notes: a fax-note form printed by PrintServiceForm comes back as a black and white 200 dpi
 * PNG page, and IncomingFaxProcessor reads its page id and turns the complete form into questions.
 */
public class FaxNoteTest
{
	@Rule
	public TemporaryFolder _dir = new TemporaryFolder();
	private StubFixture _fx;
	private ServiceForm _form;
	private File _incoming, _snu;
	private IncomingFaxProcessor _ifp;

	@Before
	public void printAndFax() throws Exception
	{
		_fx = new StubFixture();
		// The property must be set before the processor is built; trim drops surrounding
		// whitespace such as a final newline in the file.
		System.setProperty("dvns.milan.scanning.IncomingFaxProcessor.Modulus",
				new String(Files.readAllBytes(Paths.get("stubs/server/server-key.txt"))).trim());
		MilanIO io = _fx.io();
		Session s = _fx.login(io, "admin", "admin");
		Patient p = s.getPatients().get(0);
		Chart chart = s.getChart(io, p, false);
		Lookup group = s.getCodeGroups().get(0);
		LocalDate date = new LocalDate();
		// as PrintServiceForm.printForms makes and prints a form
		_form = new ServiceForm(0, date, group, p, s.getTherapists().get(0), s.getFacilities().get(0), io.getComm());
		ServiceSequence seq = new ServiceSequence(null, 0, 0, null, 1, null, null, date.toDateTimeAtStartOfDay(),
				s.getUserCustomTZ(), null, s.getTherapists().get(0), s.getFacilities().get(0), group, null, null, null,
				null, false, false, 1, 0, 0, 0, 0, 0, 0, null, 0, 0, 0, null, s.getUserCustomTZ(),
				IdUtils.find(s.getFacilityTypes(), 99));
		PrintServiceForm print = new PrintServiceForm(s, chart, null, null, new Service(chart, _form.getId(), seq));
		_incoming = _dir.newFolder("incoming");
		_snu = _dir.newFolder("snu");
		for (int i = 0; i < print.getNumberOfPages(); i++)
		{
			// 1700 by 2200 pixels is 8.5 by 11 inches at 200 dpi, and TYPE_BYTE_BINARY makes each
			// pixel black or white.
			BufferedImage page = new BufferedImage(1700, 2200, BufferedImage.TYPE_BYTE_BINARY);
			Graphics2D g = page.createGraphics();
			g.setColor(Color.WHITE);
			// A new binary image starts with every pixel at index 0, which is black, so the page
			// is painted white before printing.
			g.fillRect(0, 0, 1700, 2200);
			// Scaling by 200/72 turns 72-per-inch printer points into 200 dpi pixels: a 612-point
			// width becomes 1700 pixels.
			g.scale(200 / 72.0, 200 / 72.0);
			print.print(g, print.getPageFormat(i), i);
			ImageIO.write(page, "png", new File(_incoming, "fax" + i + ".png"));
		}
		// The items laid out by printing are saved on the form, so the stored form lists the scan
		// items the processor will read.
		_form.setItems(print.getItems().values(), io.getComm());
		Logger log = Logger.getAnonymousLogger();
		// Records are not passed to parent handlers, which keeps the processor's log off the
		// console.
		log.setUseParentHandlers(false);
		_ifp = new IncomingFaxProcessor(_incoming, _dir.newFolder("errors"), _snu, log, "localhost",
				_fx.server.getPort(), "admin", "admin");
	}

	@After
	public void stop() throws Exception { _fx.close(); }

	/** Runs the processor until it has taken every page, and returns the form's unit file. */
	private File process() throws Exception
	{
		// start runs on its own thread so the test thread can watch the folder and stop it.
		Thread t = new Thread(new Runnable() { public void run() { _ifp.start(); } });
		t.start();
		// Polls every 100 ms for at most 600 rounds, about 60 seconds; timing out does not fail
		// here, but a later read of the missing unit file would.
		for (int i = 0; i < 600 && _incoming.list().length > 0; i++)
			Thread.sleep(100);
		// stop is followed by interrupt to wake a sleeping or waiting worker, and join waits until
		// it has ended.
		_ifp.stop();
		t.interrupt();
		t.join();
		// The unit file is named after the form id with the ScannableNoteUnit suffix.
		return new File(_snu, _form.getId() + ".ScannableNoteUnit");
	}

	@Test
	public void pageIdReadBack() throws Exception
	{
		List<Point2D.Float> dots = OMRWorker.findDots(ImageIO.read(new File(_incoming, "fax0.png")));
		// The first dot must lie in the top half of the 2200-pixel page, and the first two dots
		// within 2 pixels of each other vertically, that is, on one row.
		assertTrue(dots.get(0).y < 1100 && Math.abs(dots.get(0).y - dots.get(1).y) < 2);
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(process())))
		{
			ScannableNoteUnit snu = (ScannableNoteUnit)in.readObject();
			assertEquals(_form.getId(), snu.getId());
			assertEquals(1, snu.getNumPages());
			assertEquals(1, snu.findAllPages((byte)1).size());
		}
	}

	@Test(timeout = 10000)
	public void unitOfMostPagesReportsItsMissingPages()
	{
		// A unit built from only the form id and the byte 127 must report MissingPages; the
		// timeout fails the test if this takes more than ten seconds.
		assertEquals(ScannableNoteUnitStatus.MissingPages, new ScannableNoteUnit(_form.getId(), (byte)127).getStatus());
	}

	@Test
	public void completeUnitTurnedIntoQuestions() throws Exception
	{
		File f = process();
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f)))
		{
			_ifp.handleQuestions((ScannableNoteUnit)in.readObject(), f);
		}
		// Handling the questions deletes the unit file.
		assertFalse(f.exists());
		MilanIO io = _fx.io();
		Session s = _fx.login(io, "admin", "admin");
		// The form is then the first entry in the questionable list.
		assertEquals(_form.getId(), (int)ServiceForm.getQuestionable(io.getComm()).get(0));
		ServiceForm form = new ServiceForm(_form.getId(), s, io.getComm());
		QuestionSet q = QuestionSet.readByteArray(form.getQuestions());
		assertEquals(_form.getId(), q.getScannableNoteUnit().getId());
		// Each scan item needs a question of its type's kind: image, date-time or char, and any
		// other type counts as boolean; the item's name is the failure message.
		for (PrintService.ScanItem i : form.getItems())
			assertNotNull(i.getName(), i.getType() == ScanType.IMAGE ? q.getImageQuestion(i) : i.getType() == ScanType.DATETIME
					? q.getDateTimeQuestion(i) : i.getType() == ScanType.CHAR ? q.getCharQustion(i) : q.getBooleanQuestion(i));
	}
}
