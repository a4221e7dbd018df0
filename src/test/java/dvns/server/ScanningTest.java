/*
 * Checks that scanned pages survive a round trip through ScannedDataManager and the client's
 * HTTPComm to the in-process server that StubFixture starts, logged in as admin. Each test gets
 * its own fixture, so each starts from a server freshly loaded from the seed, and closes it
 * afterwards. The first test wraps a drawn page in a new document for patient 1, turns the page,
 * sends the document and reloads both. The second checks that a page already loaded follows a
 * change sent by another ScannedImage.
 */
package dvns.server;

import static org.junit.Assert.*;

import dvns.milan.data.ScannedDataManager;
import dvns.milan.data.ScannedDocument;
import dvns.milan.data.ScannedImage;
import dvns.milan.data.ScanningCategory;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;
import dvns.scan.morena.ImageData;
import dvns.scan.morena.ImageUtils;
import dvns.util.HTTPComm;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Scanned documents: a page scanned into a new document, flipped and saved comes back from the stand-in. */
public class ScanningTest
{
	private StubFixture _fx;

	@Before
	public void start() throws Exception { _fx = new StubFixture(); }

	@After
	public void stop() throws Exception { _fx.close(); }

	@Test
	public void scannedImageSavedAndReloaded() throws Exception
	{
		MilanIO io = _fx.io();
		Session s = _fx.login(io, "admin", "admin");
		HTTPComm comm = io.getComm();
		ScannedDataManager sdm = ScannedDataManager.singleton(s);
		BufferedImage page = new BufferedImage(170, 220, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = page.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 170, 220);
		g.setColor(Color.BLACK);
		g.drawString("Intake form", 20, 40);
		ImageData full = ImageUtils.obtainImageData(page);
		List<ScanningCategory> cats = s.getScanningCategories();

		// Patient 1 is the id later passed to loadImages and loadDocuments, so the reloads below
		// find this page and this document.
		ScannedImage si = sdm.createImage(1, 0, 0, ImageUtils.getThumbnail(full), full, comm);
		ScannedDocument doc = sdm.createDocument(1, "Intake packet", "faxed in", cats.get(0), new DateTime(),
				s.getUserCustomTZ(), Arrays.asList(si), comm);
		// The rotation changes after the document was created, and only doc.send follows, so the
		// 180 read back shows that sending the document also stores its pages' rotation.
		si.setRotation(180);
		doc.send(comm);

		sdm.goOffline();
		ScannedImage back = sdm.loadImages(1, comm).get(0);
		assertEquals(180, back.getRotation());
		assertEquals(doc.getId(), back.getDocumentId());
		// The full image bytes fetched by the page's id and type must equal the bytes first given
		// to createImage.
		assertArrayEquals(full.getData(), sdm.getImageData(back.getId(), back.getImageType(), comm));
		ScannedDocument d = sdm.loadDocuments(1, comm, cats).get(0);
		assertEquals("Intake packet", d.getName());
		assertEquals(cats.get(0), d.getCategory());
		assertEquals(Arrays.asList(back), d.getPages(false));
	}

	@Test
	public void cachedImageMovedElsewhereIsReloaded() throws Exception
	{
		MilanIO io = _fx.io();
		Session s = _fx.login(io, "admin", "admin");
		HTTPComm comm = io.getComm();
		ScannedDataManager sdm = ScannedDataManager.singleton(s);
		sdm.goOffline();
		BufferedImage page = new BufferedImage(170, 220, BufferedImage.TYPE_INT_RGB);
		ImageData full = ImageUtils.obtainImageData(page);
		sdm.createImage(1, 0, 0, ImageUtils.getThumbnail(full), full, comm);
		sdm.goOffline();
		ScannedImage cached = sdm.loadImages(1, comm).get(0);

		// another user moves the page to patient 2
		ScannedImage other = new ScannedImage(s, cached.getId(), cached.getSequence(), 1, 0, 0, false,
				cached.getSourceInfo(), cached.getSourceDate(), s.getUserCustomTZ(), cached.getThumbType(), cached.getImageType());
		// other carries cached's id, so sending it changes the page already stored for patient 1
		// instead of adding a new one.
		other.setPatientId(2);
		other.send(comm);

		// Captured before the reload, so the asserts after it show cached updated in place to
		// patient 2 while keeping its other fields.
		String source = cached.getSourceInfo(), type = cached.getImageType();
		assertTrue(sdm.loadImages(1, comm).isEmpty());
		assertEquals(2, cached.getPatientId());
		assertEquals(source, cached.getSourceInfo());
		assertEquals(type, cached.getImageType());
	}
}
