/*
 * Prints one page summarizing a paraprofessional's day from the dialog's current values. It draws
 * a 10-row by 6-column grid of 10-minute time cells from 07:00 labelled by activity code, then
 * right-aligned field labels with their values, the dialog's note field painted in place, and a
 * signature line. The object is both Pageable and Printable, always reports one page, and reads
 * everything from the dialog at draw time.
 */
package dvns.milan.reports;

import dvns.gui.PrintPreview;
import dvns.milan.editors.ParaDailyDialog;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class PrintParaDaily implements Pageable, Printable
{
	private PageFormat _pf;
	private ParaDailyDialog _pd;
	/**
	 * Fractional metrics are on here, as print sets on the page graphics, so calcWidth measures
	 * labels the way they are drawn.
	 */
	private FontRenderContext _frc = new FontRenderContext(null, false, true);
	private DateTimeFormatter formatter = DateTimeFormat.forPattern("MM/dd/yyyy");

	private PrintParaDaily(ParaDailyDialog pd)
	{
		_pd = pd;
		Paper paper = new Paper();
		_pf = new PageFormat();
		_pf.setOrientation(PageFormat.PORTRAIT);
        paper.setImageableArea(16, 16, paper.getWidth() - 32, paper.getHeight() - 32);
        _pf.setPaper(paper);
    }
	
	/**
	 * Width in points of s in font f, used to right-align labels.
	 */
	protected float calcWidth(Font f, String s)
	{
		return ((float) f.getStringBounds(s, _frc).getWidth());
	}
	
	@Override
	public int print(Graphics g, PageFormat pf, int page) throws PrinterException
	{
		Graphics2D g2 = (Graphics2D) g;
		 
        // Turn fractional metrics on, so the fonts are correctly spaced.
        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
             RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        
        // Only page 0 exists; any later index ends printing.
        if (page > 0) {
            return Printable.NO_SUCH_PAGE;
        }
        draw(g2, page);
        
        return Printable.PAGE_EXISTS;
	}

	public static void print(Component c, ParaDailyDialog pd) throws Exception
	{
		PrintParaDaily ppaoverflow = new PrintParaDaily(pd);
        PrintPreview.show(c, ppaoverflow);
    }
	
	@Override
	public int getNumberOfPages() {
		return 1;
	}

	@Override
	public PageFormat getPageFormat(int i) {
		return _pf;
	}

	@Override
	public Printable getPrintable(int i) {
		return this;
	}
	
	private void draw(Graphics2D g, int page) throws PrinterException
	{
		System.out.println("Drawing... ");
		NumberFormat twoDigits = new DecimalFormat("00");

		// Each time value becomes two label lines kept in the same order in text and text2; blank
		// entries and the codes T, F, P, H, S, M, B, E and O, compared after upper-casing, add one
		// entry to both lists, while any other value adds none. The grid reads one entry per cell
		// from each list, so it needs 60 entries.
		ArrayList timeList = _pd.getTimeValues();
		ArrayList<Object> text = new ArrayList<Object>();
		ArrayList<Object> text2 = new ArrayList<Object>();
		
		int i2, i3, i4, i5;
		// i4 and i5 are the hour and minute of the current cell, starting at 07:00.
		i4 = 7;
		i5 = 0;

		Iterator itr = timeList.iterator();
		Object temp1;
		String temp;
		
		while(itr.hasNext())
		{
			temp1 = itr.next();
			temp = temp1.toString().toUpperCase();
				if (temp.equals(" ") || temp.equals("")) {
					text.add("");
					text2.add("");
				}
				if (temp.equals("T")) {
					text.add("Toileting");
					text2.add("");
				}
				if (temp.equals("F")) {
					text.add("Feeding");
					text2.add("");
				}
				if (temp.equals("P")) {
					text.add("Positioning");
					text2.add("");
				}
				if (temp.equals("H")) {
					text.add("Hygiene");
					text2.add("");
				}
				if (temp.equals("S")) {
					text.add("Supervision");
					text2.add("");
				}
				if (temp.equals("M")) {
					text.add("Mobility");
					text2.add("Assistance");
				}
				if (temp.equals("B")) {
					text.add("Behavior");
					text2.add("Intervention");
				}
				if (temp.equals("E")) {
					text.add("Emergency");
					text2.add("Intervention");
				}
				if (temp.equals("O")) {
					text.add("Other");
					text2.add("");
				}
		}
		Iterator itr1, itr2;
		itr1 = text.iterator();
		itr2 = text2.iterator();
		
		// grid of time slots, 10 minutes per cell
		for (i2 = 71; i2 < 471; i2 = i2 + 38 + 2)
		{
			for (i3 = 46; i3 < 522; i3 = i3 + 85 + 2)
			{
				g.drawRect(i3, i2, 85, 38);
				// Grid text uses whatever font the Graphics already had, because setFont is first
				// called after the grid.
				g.drawString(twoDigits.format(i4) + ":" + twoDigits.format(i5), i3 + 2, i2 + 11);
				g.drawString(itr1.next().toString(), i3 + 2, i2 + 22);
				g.drawString(itr2.next().toString(), i3 + 2, i2 + 34);
				// After :50 the minute resets and the hour advances on a 12-hour clock, so 11:50
				// is followed by 12:00 and 12:50 by 01:00.
				if (i5 == 50)
				{
					i5 = 0;
					if (i4 < 12)
						i4++;
					else 
						i4 = 1;
				}
				else 
					i5 = i5 + 10;
			}
		}

		// Frame encloses the grid with a 2-point margin: cells span x 46 to 566 and y 71 to 469.
		g.drawRect(44, 69, 524, 402);
		g.setFont(new Font("Times New Roman", Font.BOLD, 20));
		g.drawString("Daily Paraprofessional Receipt", 150, 50);
		Font f1;
		f1 = new Font("Serif", Font.BOLD, 16);
		g.setFont(f1);
		
		g.drawString("Patient Name", 13, 20);
		g.drawString(formatter.print(_pd.getDate()), 500, 20);
		
		// Each label ends at x 160 by subtracting its measured width; values start at 163, and
		// rows are 18 points apart.
		g.drawString("Facility:", 160 - calcWidth(f1, "Facility:"), 502);
		g.drawString("Therapist:", 160 - calcWidth(f1, "Therapist:"), 520);
		g.drawString("Patient:", 160 - calcWidth(f1, "Patient:"), 538);
		g.drawString("Code:", 160 - calcWidth(f1, "Code:"), 556);
		g.drawString("Diagnosis:", 160 - calcWidth(f1, "Diagnosis:"), 574);
		g.drawString("PayorID:", 160 - calcWidth(f1, "PayorID:"), 592);
		g.drawString("Date:", 160 - calcWidth(f1, "Date:"), 610);
		g.drawString("Note:", 160 - calcWidth(f1, "Note:"), 628);
		
		g.setFont(new Font("Serif", Font.PLAIN, 16));
		
		g.drawString(_pd.getFacility().toString(), 163, 502);
		g.drawString(_pd.getTherapist().toString(), 163, 520);
		g.drawString(_pd.getPatient().toString(), 163, 538);
		g.drawString(_pd.getCodeText(), 163, 556);
		g.drawString(_pd.getDiagText(), 163, 574);
		g.drawString(_pd.getPatientAccount(), 163, 592);
		g.drawString(formatter.print(_pd.getDate()), 163, 610);
		
		Graphics2D g2 = g;
		// The note field paints at its own origin, so the graphics is shifted to (76, 635) for it
		// and shifted back so the signature line keeps page coordinates.
		g2.translate(76, 635);
		_pd.getNoteField().paint(g2);
		g2.translate(-76, -635);

		// The signature line runs from x 130 to 365, with PARA written just past its right end.
		g.drawLine(130, 753, 365, 753);
		final Font TEXT_FONT = new Font("Serif", Font.BOLD, 16);
		g.setFont(TEXT_FONT);
		g.drawString("PARA", 375, 750);
	}
}
