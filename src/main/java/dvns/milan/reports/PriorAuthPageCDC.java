/*
 * Prints a CDC page for a prior authorization as a standalone Printable. print renders through the
 * inherited print method, and CDCLayout draws the background and foreground in a landscape frame.
 * Each drawing method turns the graphics a quarter turn, draws, then restores the saved transform,
 * so drawing outside them stays in portrait coordinates. The caller supplies the page number, and
 * the header, revision and page-number hooks print nothing.
 */
package dvns.milan.reports;

import dvns.milan.data.Patient;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Session;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;

public class PriorAuthPageCDC extends PriorAuthPage implements Printable {
	private Session _session;
	private int _pagenumber;
	private Patient _patient;

	public PriorAuthPageCDC(Session session, PriorAuth priorAuth,
			Patient patient,
			int pagenumber) {
		super(priorAuth, null);

		_session = session;
		_pagenumber = pagenumber;
		_patient = patient;		
	}

	/**
	 * This uses a default Paper in portrait with a 5-point margin on every side. The landscape
	 * turn is applied on the graphics instead.
	 */
	public PageFormat getPageFormat() {
		Paper paper = new Paper();
		PageFormat pf = new PageFormat();

		pf.setOrientation(PageFormat.PORTRAIT);

		paper.setImageableArea(5, 5, paper.getWidth() - 10, paper.getHeight() - 10);

		pf.setPaper(paper);

		return pf;
	}

	/**
	 * pageIndex and pf are ignored: every call renders the same page and returns PAGE_EXISTS.
	 */
	public int print(Graphics g, PageFormat pf, int pageIndex) {
		print((Graphics2D)g, 0);

        return PAGE_EXISTS;
	}

    protected void printHeader() {
    }

    protected void printRevision() {
   	}

    protected void printPageNumber() {
    }

	public int getPageNumber() {
		return _pagenumber;
	}

	private AffineTransform rotateToLandscape() {
		// Save the transformation matrix for later restoration
		AffineTransform at = _g.getTransform();

		// Paint a landscaped page, with top left corner at the top
    	_g.transform(
			AffineTransform.getQuadrantRotateInstance(1, 306.0, 360.0));

		// The quarter turn rotates clockwise and shifts the page,
		// so translate to beginning
		_g.translate(-54.0, 54.0);

		// These hints stay on _g after the caller restores the transform, since setTransform
		// resets only the transform.
		_g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON);
		_g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
			RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		_g.setRenderingHint(RenderingHints.KEY_RENDERING,
			RenderingHints.VALUE_RENDER_QUALITY);
		_g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
			RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

		return at;
	}

	public void printBackground() {
		AffineTransform at = rotateToLandscape();

	   	CDCLayout.drawBackground(_g);

		_g.setTransform(at);
	}

	public void printForeground() {
		// during training session
		if (_session.getDatabase() == Session.Database.TRAINING) {
			printWaterMark(_g, WaterMark.TRAINING);
		} else if (_pa.getStatus() == PriorAuth.PAStatus.DEFUNCT) {
			printWaterMark(_g, WaterMark.DEFUNCT);
		} else if (_pa.getStatus() == PriorAuth.PAStatus.SUSPENDED) {
			printWaterMark(_g, WaterMark.SUSPENDED);
		} else if (_pa.getStatus() == PriorAuth.PAStatus.TERMINATED) {
			printWaterMark(_g, WaterMark.TERMINATED);
		} else if (_pa.getStatus() == PriorAuth.PAStatus.REVIEW ||
			_pa.getStatus() == PriorAuth.PAStatus.PROPOSED ||
			_pa.getStatus() == PriorAuth.PAStatus.COMPLETED) {

			printWaterMark(_g, WaterMark.DRAFT);
		}

		AffineTransform at = rotateToLandscape();

	   	CDCLayout.drawForeground(_g, _session, _pa, _patient);

		_g.setTransform(at);
	}
}
