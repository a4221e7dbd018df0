/*
 * Builds a one-page letter of termination for a patient, shows it in a print preview and returns
 * the same pages rendered as PDF bytes. print creates an instance whose build method fills one
 * PrintContainer with three sections in a fixed order: header, body, then signature. Each section
 * method receives the next free row, places text items, blank rows and ruled lines at increasing
 * rows, and returns the last row it used. build adds one to that result to get the next section's
 * start. The finished container is appended to a Book, which both the preview and the PDF loop
 * read; values come from the letter, the patient's chart and session payor lookups.
 */
package dvns.milan.reports;

import dvns.gui.PrintPreview;
import dvns.milan.data.Chart;
import dvns.milan.data.LetterOfTerm;
import dvns.milan.data.Patient;
import dvns.milan.data.Payor;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.util.gridprint.PrintContainer;
import dvns.util.gridprint.PrintGBC;
import dvns.util.gridprint.PrintRectangle;
import dvns.util.gridprint.TextItem;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.ByteArrayOutputStream;

import org.joda.time.LocalDate;

public class PrintLOT
{
	
	/**
	 * Checkbox captions, indexed in step with _letter.getReason(x) in body; the last entry is the
	 * free-text option, and the letter's other text can be added on the same row.
	 */
	private String[] _reason = {
		"Inconvenient location/hours",
		"Concerns about the quality of services received",
		"Does not have a good relationship with staff",
		"Unaware of other agency",
		"Provider doesn't offer all desired services",
		"Moved or new provider is closer or more convenient",
		"Declined to respond",
		"Other (fill in blank) _____________________________________________________________________________"
	};
	private Graphics2D _g;
	private Session _session;
	private Patient _patient;
	/**
	 * Static, so one value is shared by all instances; the constructor overwrites it each time a
	 * letter is built.
	 */
	private static LetterOfTerm _letter;
	/**
	 * Today's date at construction; the header's payor lookup and the therapist signature use it,
	 * while signature looks up the NPI with the letter's own date.
	 */
	private LocalDate _date;
	/**
	 * Unicode ballot box (U+2610) for unticked reasons; the ticked form below is U+2611.
	 */
	private String _emptyBox = "\u2610";
	private String _checkedBox = "\u2611";
	private String _name;	
	
	/**
	 * Style 0 is Font.PLAIN; these fonts and the static render context are reused by every
	 * TextItem the class creates.
	 */
	private static Font fontN = new Font("Sans", Font.PLAIN, 9);
	private static Font fontB = new Font("Sans", Font.BOLD, 9);
	private static Font fontMid = new Font("Sans", Font.BOLD, 11);
	private static Font fontBig = new Font("Sans", Font.BOLD, 14);
	private static FontRenderContext _frc = TextItem.createFontRenderContext();
	
	/**
	 * Private, so instances come only through print; caches the patient and a "first last" display
	 * name that header and body both print.
	 */
	private PrintLOT(Session session, Chart c, Graphics g, LetterOfTerm letter) {
		_session = session;
		_letter = letter;
		_g = (Graphics2D) g;
		_patient = c.getPatient();
		_name = _patient.getFirstName() + " " + _patient.getLastName();
		_date = new LocalDate();
	}
	
	
	/**
	 * Builds the letter, shows the preview, then renders the same Book page by page into an
	 * in-memory PDF with iText. Any failure while writing is rethrown wrapped in a
	 * RuntimeException, so a returned array is never null.
	 */
	public static byte[] print(Component c,
			Session session, Chart chart, LetterOfTerm letter)
	{
		PrintLOT pLOT = new PrintLOT(session, chart, c.getGraphics(), letter);
		Book book = pLOT.build();

		PrintPreview.show(c, book);
		
		// Write PDF
        byte[] pdf = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // The PDF page is US Letter; the default AWT Paper is also Letter, 612 by 792 points,
            // so it matches the graphics size taken from each PageFormat.
            com.lowagie.text.Document document = new com.lowagie.text.Document(com.lowagie.text.PageSize.LETTER);
            com.lowagie.text.pdf.PdfWriter writer = com.lowagie.text.pdf.PdfWriter.getInstance(document, out);

            document.open();
            java.awt.Graphics2D g2 = null;
            // One mapper is reused for every page to translate AWT fonts into PDF fonts.
            com.lowagie.text.pdf.DefaultFontMapper mapper = new com.lowagie.text.pdf.DefaultFontMapper();

            for (int i = 0; i < book.getNumberOfPages(); i++) {
                // The document already has its first page after open, so a new page is requested
                // only before the second and later pages.
                if (i > 0) {
                    document.newPage();
                }

                java.awt.print.PageFormat pageFormat = book.getPageFormat(i);

                // Each page draws through its own Graphics2D on the PDF content, which is disposed
                // before the next page is started.
                g2 = writer.getDirectContent().createGraphics((float) pageFormat.getWidth(), (float) pageFormat.getHeight(), mapper);

                java.awt.print.Printable printable = book.getPrintable(i);
                printable.print(g2, pageFormat, i);
                g2.dispose();
            }
            // The document is closed before the stream is read so out holds the complete PDF.
            document.close();
            writer.close();

            pdf = out.toByteArray();

            return pdf;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } 
	}
	
	/**
	 * Threads a row counter through the sections: from top 15, header ends on row 27, body starts
	 * at 29 and ends on 48, and signature starts at 50 and ends on 67.
	 */
	public Book build() 
	{
		Book book = new Book();
		Paper paper = new Paper();
		PageFormat pf = new PageFormat();
				
        // Set page
        pf.setOrientation(PageFormat.PORTRAIT);
        // With the default 612 by 792 Paper this gives a 540 by 720 imageable area starting 35
        // points from the top-left, leaving 37 points on the right and bottom.
        paper.setImageableArea(35, 35, paper.getWidth() - 72, paper.getHeight() - 72);
        pf.setPaper(paper);
	       
        int top 	= 15;
        int height 	= 5;
        
        PrintContainer pc = new PrintContainer(top);

        // Header
        height		= this.header(pc, top, pf);
        
        top			= height + 1;
        // Body
        height		= this.body(pc, top);
        
        top			= height + 1;
        // Signature
        height 		= this.signature(pc, top);
        
        top 		= height + 1;
        
        // Add to book
        pc.appendToBook(book,pf);

        
        return book;
	}
	
	/**
	 * Places the CDC key on row top, the title six rows lower, then the member name and recipient
	 * ID on one row, and returns the row after a trailing blank; with top 15 the rows are 15, 21,
	 * 25 and a blank at 26, returning 27.
	 */
	public int header(PrintContainer pc, int top, PageFormat pf)
	{
		int height 	= 5;
		
		Rectangle2D cdc = new Rectangle2D.Float(39, 79, 521, 25);
		Rectangle2D header = new Rectangle2D.Float(0, 0, 
				(float) pf.getPaper().getWidth() - 16, 
				(float) pf.getPaper().getHeight() - 16);
		
        // cdc key
        String keyS = "CDCKey: " + _letter.getCDCKey();
        TextItem key= new TextItem(fontB, _frc, keyS);
        pc.add(key, new PrintGBC(1,top,2,1,0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        // blankLine returns the row it was given, so height becomes top + 5 and the increment
        // below puts the title one row further down.
        height 		= this.blankLine(pc, top + 5);

        // header
        height++;
        TextItem pDN = new TextItem(fontBig, _frc, 
  	              "BEHAVIORAL HEALTH SERVICES LETTER OF TERMINATION");
       	pc.add(pDN, new PrintGBC(1,height,8,1,
        		0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE));
	
        height		= this.blankLine(pc, height + 3);
        
        height++;
        // Recipient ID is account 1 of the patient's primary payor set as of today's date, not the
        // letter's date.
        String recipID = _session.getPrimaryPayorSet(_patient, _date).getAccount1();
        pDN = new TextItem(fontN, _frc, "Member Name: " + _name);
        // The name spans five columns from column 1 and the ID starts at column 6, so both share
        // one row.
        pc.add(pDN, new PrintGBC(1,height,5,1,
        		0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        pDN = new TextItem(fontN, _frc, "Recipient ID: " + recipID);
        pc.add(pDN, new PrintGBC(6,height,2,1,
        		0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        
        height++;
        height			= this.blankLine(pc, height);
        height++;
		return height;
	}
	
	/**
	 * Writes the consent paragraph as five fixed lines, a rule, the reasons prompt and one
	 * checkbox row per _reason entry, then a closing rule, and returns the row after it. From top
	 * 28 the paragraph fills rows 29 to 33, the rules fall on 35 and 47, the reasons on 38 to 45,
	 * and 48 is returned.
	 */
	public int body(PrintContainer pc, int top)
	{
		String b = _patient.getClient().getTitle();
		// The start date is printed as an underscore blank followed by the (MM/DD/YY) hint rather
		// than a value.
		String a = "_____________";
		String body1, body2, body3, body4, body5;
		body1 = "I, " + _name + ", have discussed my services " +
				"with the clinician identified below and understand that";
		body2 = "the billing system reflects that I have been receiving services at another agency. After discussing my service";
		body3 = "options with the clinician, including the possibility of receiving designated services from both agencies, I have";
		body4 = "decided that I would like to discontinue receiving services from the other agency, and begin receiving services";
		body5 = "from " + b + " as of " + a + " (MM/DD/YY).";
		String info = "My reason for ending services with the other agency is as follows (check all that apply):";
		int height, x;
		float line = 1.0f;

		height = top + 1;
		TextItem b1;
		
		b1 = new TextItem(fontN, _frc, body1);
		pc.add(b1, new PrintGBC(1,height,8,1,
	        		0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		height++;

		b1 = new TextItem(fontN, _frc, body2);
		pc.add(b1, new PrintGBC(1,height,8,1,
	        		0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		height++;

		b1 = new TextItem(fontN, _frc, body3);
		pc.add(b1, new PrintGBC(1,height,8,1,
	        		0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		height++;
		
		b1 = new TextItem(fontN, _frc, body4);
		pc.add(b1, new PrintGBC(1,height,8,1,
	        		0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		height++;
		
		b1 = new TextItem(fontN, _frc, body5);
		pc.add(b1, new PrintGBC(1,height,8,1,
	        		0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		height++;
		
        height		= this.blankLine(pc, height);
		height++;
		PrintRectangle pr = new PrintRectangle(500, line);
		pc.add(pr, new PrintGBC(1,height,8,1,
				0,0,GridBagConstraints.WEST,GridBagConstraints.NONE));
		
		height++;
        height		= this.blankLine(pc, height);
		height++;
		
		b1 = new TextItem(fontN, _frc, info);
		pc.add(b1, new PrintGBC(1,height,8,1,
	        		0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		
		height++;
		
		for (x = 0; x < _reason.length; x++)
		{
			// getReason is queried for indexes 0 to 7, one per caption, choosing the ticked or
			// empty box.
			if (_letter.getReason(x))
			{
				b1 = new TextItem(fontN, _frc, "  " + _checkedBox + "   " + _reason[x]);
				pc.add(b1, new PrintGBC(1,height,6,1,
			        		0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
			}
			else 
			{
				b1 = new TextItem(fontN, _frc, "  " + _emptyBox + "   " + _reason[x]);
				pc.add(b1, new PrintGBC(1,height,6,1,
			        		0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
			}
			// Only on the last row, and only when the other text is non-empty, that text is added
			// on the same row starting at column 3, while the caption starts at column 1.
			if (x == _reason.length - 1 && !_letter.getOtherText().isEmpty())
			{
				b1 = new TextItem(fontN, _frc, _letter.getOtherText());
				pc.add(b1, new PrintGBC(3,height,6,1,
			        		0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
			}
			height++;
		}
		
		height++;
		pr = new PrintRectangle(500, line);
		pc.add(pr, new PrintGBC(1,height,8,1,
				0,0,GridBagConstraints.WEST,GridBagConstraints.NONE));
		
		height++;
		return height;
	}
	
	/**
	 * Adds a single-space text item so the given row is occupied and returns that row unchanged;
	 * callers increment afterwards to move past it.
	 */
	public int blankLine(PrintContainer pc, int top)
	{
		TextItem line = new TextItem(fontN, _frc, " ");
        pc.add(line, new PrintGBC(1,top,5,1, 
        		0,0,GridBagConstraints.CENTER,GridBagConstraints.NONE));
		return top;
	}
	
	/**
	 * Lays out the closing statement and three signature blocks for member, guardian and
	 * clinician, each a 200-wide line over columns 1 to 4 and a 100-wide line over columns 5 to 6
	 * with captions below. The clinician block first prints the therapist's signature text and NPI
	 * above their captions. From top 49 the rows run 50 to 67 and 67 is returned.
	 */
	public int signature(PrintContainer pc, int top)
	{
		int height, x;
        float line = 1.0f;

		String s1, s2, s3, s4, s5, s6, s7, s8;
		s1 = "I understand that by signing this form I will be ending all of the services previously received at the other";
		s2 = "agency (including any medication services).";
		s3 = "Date Signed";
		s4 = "Member Signature (14 and over must sign)";
		s5 = "Legal Guardian Signature";
		s6 = "Name of Clinician, Credentials";
		s7 = "NPI";
		s8 = "Clinician Signature";
		_letter.getFacility();
		Therapist t = _letter.getTherapist();
		Payor pay = _letter.getPayor();
		LocalDate d = _letter.getDate().toLocalDate();
		// The value printed above the NPI caption is account 1 of the therapist's payor set for
		// the letter's payor on the letter's date.
		String signS = _session.getTherapistPayorSet(t, pay, d,0).getAccount1();
		
		TextItem temp2;
		height = top + 1;
		
        height		= this.blankLine(pc, height);
		height++;
		temp2 = new TextItem(fontN, _frc, s1);
		pc.add(temp2, new PrintGBC(1,height,8,1,
				0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		
		height++;
		temp2 = new TextItem(fontN, _frc, s2);
		pc.add(temp2, new PrintGBC(1,height,8,1,
				0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		
		height++;
        height		= this.blankLine(pc, height);
		height++;
		PrintRectangle pr = new PrintRectangle(200, line);
		pc.add(pr, new PrintGBC(1,height,4,1,
				0,0,GridBagConstraints.WEST,GridBagConstraints.NONE));
		pr = new PrintRectangle(100, line);
		pc.add(pr, new PrintGBC(5,height,2,1,
				0,0,GridBagConstraints.WEST,GridBagConstraints.NONE));
		
		height++;
		temp2 = new TextItem(fontN, _frc, s4);
		pc.add(temp2, new PrintGBC(1,height,4,1,
				0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		temp2 = new TextItem(fontN, _frc, s3);
		pc.add(temp2, new PrintGBC(5,height,1,1,
				0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		
		height++;
        height		= this.blankLine(pc, height);
		height++;
		pr = new PrintRectangle(200, line);
		pc.add(pr, new PrintGBC(1,height,4,1,
				0,0,GridBagConstraints.WEST,GridBagConstraints.NONE));
		pr = new PrintRectangle(100, line);
		pc.add(pr, new PrintGBC(5,height,2,1,
				0,0,GridBagConstraints.WEST,GridBagConstraints.NONE));
		
		height++;
		temp2 = new TextItem(fontN, _frc, s5);
		pc.add(temp2, new PrintGBC(1,height,4,1,
				0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		temp2 = new TextItem(fontN, _frc, s3);
		pc.add(temp2, new PrintGBC(5,height,1,1,
				0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		
		height++;
		// Four blank rows, 59 to 62 when top is 49, separate the guardian block from the
		// clinician's name row.
		x = 0;
		while (x < 4){
		height		= this.blankLine(pc, height);
		height++;
		x++;
		}
		
		// The signature text is resolved for today's date, unlike the NPI lookup above.
		temp2 = new TextItem(fontB, _frc, _letter.getTherapist().getSignature(_session, _date));
		pc.add(temp2, new PrintGBC(1,height,4,1,0, 0, 
				GridBagConstraints.WEST, GridBagConstraints.NONE));
		temp2 = new TextItem(fontB, _frc, signS);
		pc.add(temp2, new PrintGBC(5,height,1,1,0, 0, 
				GridBagConstraints.WEST, GridBagConstraints.NONE));
		
		height++;
		temp2 = new TextItem(fontN, _frc, s6);
		pc.add(temp2, new PrintGBC(1,height,4,1,
				0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		temp2 = new TextItem(fontN, _frc, s7);
		pc.add(temp2, new PrintGBC(5,height,1,1,
				0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		
		height++;
        height		= this.blankLine(pc, height);
		height++;
		pr = new PrintRectangle(200, line);
		pc.add(pr, new PrintGBC(1,height,4,1,
				0,0,GridBagConstraints.WEST,GridBagConstraints.NONE));
		pr = new PrintRectangle(100, line);
		pc.add(pr, new PrintGBC(5,height,2,1,
				0,0,GridBagConstraints.WEST,GridBagConstraints.NONE));
		
		height++;
		temp2 = new TextItem(fontN, _frc, s8);
		pc.add(temp2, new PrintGBC(1,height,4,1,
				0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		temp2 = new TextItem(fontN, _frc, s3);
		pc.add(temp2, new PrintGBC(5,height,1,1,
				0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		
		return height;
	}
}
