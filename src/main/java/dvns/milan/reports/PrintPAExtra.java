/*
 * Prints a prior-authorization extra through the preview as a Pageable that is also its own
 * Printable. The constructor fixes the page list once: a CDC extra becomes a single CDC page, and
 * any other type becomes a cover page followed by overflow pages. print hands the page at the
 * requested index the graphics and the total page count.
 */
package dvns.milan.reports;

import dvns.gui.MsgDlg;
import dvns.gui.PrintPreview;
import dvns.milan.data.APSCDC;
import dvns.milan.data.Chart;
import dvns.milan.data.PAExtra;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.List;

public class PrintPAExtra implements Pageable, Printable
{
	private List<PriorAuthPage> _pages = new ArrayList<PriorAuthPage>();
	/**
	 * The same list instance is passed to the cover page and then to the overflow builder for this
	 * extra.
	 */
	private List<String> _overflow = new ArrayList<String>();
	private PageFormat _pf;

	public PrintPAExtra(Session session, MilanIO io, Chart chart, PAExtra extra)
	{
		// add first page
		if (extra.getType() == PAExtra.Type.CDC) {
			try {
				APSCDC cdc = new APSCDC(extra.getId(), session, chart, io.getComm());
				// If building the CDC data throws, the user is shown the error and no page is added,
				// so getNumberOfPages returns 0.
				_pages.add(new PriorAuthPageCDC(session, cdc.getFakePA(session), chart.getPatient(), 1));
			} catch (Exception ex) {
				MsgDlg.showError(null, "Unable to build the CDC page: " + ex.getMessage(), "Print");
			}
		} else {
			// INR extras print as a RESPONSE; every other non-CDC type prints as a CORRECTION.
			PriorAuth.PAType type = PriorAuth.PAType.CORRECTION;
			if (extra.getType() == PAExtra.Type.INR)
				type = PriorAuth.PAType.RESPONSE;
			PriorAuth pa = extra.getPriorAuth();
			_pages.add(new PriorAuthPageCover(session, chart, pa, type, extra.getComment(), _overflow));
			
			// Overflow pages are numbered from 2, since the cover is already in the list.
			_pages.addAll(PriorAuthPageOverflow.build(pa, _pages.size() + 1, _overflow));
		}
		
		_pf = new PageFormat();
		
		Paper paper = new Paper();
		_pf.setOrientation(PageFormat.PORTRAIT);
        paper.setImageableArea(16, 16, paper.getWidth() - 35, paper.getHeight() - 35);
        _pf.setPaper(paper);
	}

	@Override
	public int print(Graphics g, PageFormat pf, int page) throws PrinterException
	{
		int height 		= this._pages.size();
		
		// Any index at or past the list size ends printing.
		if (page >= height) {
			return Printable.NO_SUCH_PAGE;
		}
		
		Graphics2D g2 = (Graphics2D) g;
 		 
        // Turn fractional metrics on, so the fonts are correctly spaced.
        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
             RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        
        this._pages.get(page).print(g2, height);
        
		return Printable.PAGE_EXISTS;
	}

	public static void print(Component c,
			Session session, MilanIO io, Chart chart, PAExtra extra)
	{
		PrintPAExtra ppaoverflow = new PrintPAExtra(session, io, chart, extra);
        PrintPreview.show(c, ppaoverflow);
	}
	
	@Override
	public int getNumberOfPages() {
		return this._pages.size();
	}

	@Override
	public PageFormat getPageFormat(int i) {
		// Every page shares this one format; the PageFormat passed to print is not consulted.
		return _pf;
	}

	@Override
	public Printable getPrintable(int i) {
		return this;
	}
}
