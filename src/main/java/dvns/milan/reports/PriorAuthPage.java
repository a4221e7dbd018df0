/*
 * Draws one page of a prior-authorization request form with Java2D, taking y values measured up
 * from the bottom edge that every helper flips with TOP - y. print runs a fixed sequence on the
 * Graphics2D it is given: revision label, header, watermark, footer, then the subclass's
 * background and foreground, and finally puts back the caller's font. The Graphics2D is held in _g
 * only while print runs, so the drawing and measuring helpers work only inside that sequence.
 * buildTextArea does not touch _g, so it can run earlier, and it appends any text that does not
 * fit to the overflow list shared with the caller.
 */
package dvns.milan.reports;

import dvns.milan.data.Payor;
import dvns.milan.data.PriorAuth;
import dvns.util.DateUtils;
import dvns.util.print.FixedTextArea;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.List;

public abstract class PriorAuthPage
{
    protected static final Font DETAILS = new Font("Times New Roman", Font.PLAIN, 8);
    protected static final Font COMMON = new Font("Times New Roman", Font.PLAIN, 9);
    protected static final Font UCASE = new Font("Times New Roman", Font.PLAIN, 11);
    protected static final Font FILL = new Font("Arial", Font.PLAIN, 9);
    protected static final Font HEADER1 = new Font("Times New Roman", Font.BOLD | Font.ITALIC, 12);
    protected static final Font HEADER2 = new Font("Times New Roman", Font.ITALIC, 8);
    /**
     * Coordinate flip: callers pass y up from the bottom edge and helpers draw at TOP - y, so
     * drawString(s, 35, 658) lands at device y 134; callers that pass TOP - 54 therefore draw 54
     * below the top edge.
     */
    protected static final float TOP = 792;
    /**
     * Page width used only by centerString for horizontal centering.
     */
    protected static final float WIDTH = 610;
    /**
     * Context with antialiasing and fractional metrics on, handed to text areas that are built
     * before any Graphics2D exists.
     */
    protected FontRenderContext _frc = new FontRenderContext(null, true, true);
    /**
     * Set only while print runs and cleared afterward; helpers that dereference it throw
     * NullPointerException if called outside print.
     */
    protected Graphics2D _g;
    protected PriorAuth _pa;
    /**
     * Total page count from the latest print call, shown in the footer and in the newer header.
     */
    protected int _numPages;
    /**
     * List owned by the caller and shared between pages; buildTextArea appends continuation
     * entries to it.
     */
    protected List<String> _overflow;

    public PriorAuthPage(PriorAuth pa, List<String> overflow)
    {
        _pa = pa;
        _overflow = overflow;
    }

    /**
     * The header and footer read _numPages, so it is set before any drawing; the form content is
     * drawn after the watermark, so it paints over it.
     */
    public void print(Graphics2D g, int numPages)
    {
        _g = g;
        _numPages = numPages;
        Font old = _g.getFont();
        printRevision();
        printHeader();
        printWaterMark();
        printPageNumber();
        printBackground();
        printForeground();
        // Nearly every step changes the font, so the caller's font is restored here; colour and
        // transform are restored inside printWaterMark itself.
        _g.setFont(old);
        _g = null;
    }

    /**
     * Draws a check with its lower tip at (x, y): a short stroke that starts 3.5 left of and 3.25
     * above the tip and comes down to it, then a long stroke 7 right and 8 up.
     */
    protected final void checkMark(float x, float y)
    {
        y = TOP - y;
        GeneralPath gp = new GeneralPath();
        gp.moveTo(x - 3.5f, y - 3.25f);
        gp.lineTo(x - 2, y - 3.25f);
        gp.lineTo(x, y);
        gp.lineTo(x + 7, y - 8);
        _g.draw(gp);
    }

    /**
     * Outlines a 10 by 10 square whose bottom edge sits at y, so it lines up with text drawn on
     * the same baseline.
     */
    protected final void drawBox(float x, float y)
    {
        _g.draw(new Rectangle2D.Float(x, TOP - y - 10, 10, 10));
    }

    protected final void drawString(String str, float x, float y)
    {
        _g.drawString(str, x, TOP - y);
    }

    /**
     * Returns the x just past the drawn text in the current font, so labels and underlines can be
     * chained left to right.
     */
    protected final float drawStringX(String str, float x, float y)
    {
        _g.drawString(str, x, TOP - y);
        return x + calcStringWidth(str);
    }

    /**
     * Draws a 15-wide, half-unit-high rule that ends at curX, 2 below the baseline, then the
     * label; returns the x after the label.
     */
    protected float drawCheckable(String str, float curX, float y)
    {
        fillRect(curX - 15, y - 2, 15, .5f);
        return drawStringX(str, curX, y);
    }

    /**
     * Same as drawCheckable but with a 36-wide blank before the text.
     */
    protected float preBlank(String str, float curX, float y)
    {
        fillRect(curX - 36, y - 2, 36, .5f);
        return drawStringX(str, curX, y);
    }

    protected final void setFont(Font f)
    {
        _g.setFont(f);
    }

    protected abstract void printBackground();
    protected abstract void printForeground();
    protected abstract int getPageNumber();

    /**
     * Only the first matching case draws, so a training database shows TRAINING whatever the
     * status; a status that matches nothing and fails needsDraft gets no watermark.
     */
    protected void printWaterMark()
    {
        // training trumps all
        if (_pa.isFakeDB())
            printWaterMark(_g, WaterMark.TRAINING);
        else if (_pa.getStatus() == PriorAuth.PAStatus.DEFUNCT)
            printWaterMark(_g, WaterMark.DEFUNCT);
        else if (_pa.getStatus() == PriorAuth.PAStatus.SUSPENDED)
            printWaterMark(_g, WaterMark.SUSPENDED);
        else if (_pa.getStatus() == PriorAuth.PAStatus.TERMINATED)
            printWaterMark(_g, WaterMark.TERMINATED);
        else if (needsDraft(_pa.getStatus()))
            printWaterMark(_g, WaterMark.DRAFT);
    }

    protected void printRevision()
    {
        setFont(COMMON);
        String rev = null;
        // Revisions not listed, such as NORVU, leave rev null and print no revision line; APS2,
        // RVU and RVU2 share one label.
        switch (_pa.getPARevision()) {

        case INITIAL:
            rev = "Revised 5/2005";
            break;

        case SA:
            rev = "Revised 9/14/2005";
            break;

        case BHAID:
            rev = "Revised 3/3/2006";
            break;

        case APS:
            rev = "Revised 6/27/2006";
            break;

        case FAMSPLIT:
            rev = "Revised 2/05/2007";
            break;

        case APS2:
        case RVU:
        case RVU2:
            rev = "Revised 1/14/2008";
            break;

        case CDCV1:
            rev = "Revised 11/30/2009";
            break;
        }

        // Passing TOP - 45 places the label 45 below the top edge at x 503.
        if (rev != null)
            drawString(rev, 503, TOP - 45);
    }

    protected void printHeader()
    {
        setFont(COMMON);

        // if we're on the new form, print the newfangled header and
        // significantly cut down on the work

        if (_pa.getPARevision().getId() >= PriorAuth.PARevision.APS.getId()) {
            // Any revision whose id is at least APS's id takes the template header and skips the
            // older layout below.
            printAPSHeader();
            return;
        }

        // Older layout: each label is followed by an underline that starts at the label's end
        // (running to x 290 for the name, 108 wide for the date), and the FILL value is drawn 4
        // past the label.
        float curX = drawStringX("Client Name:", 36, TOP - 54);
        fillRect(curX, TOP - 56, 290 - curX, .5f);
        setFont(FILL);
        drawString(getPatientName(), curX + 4, TOP - 54);

        setFont(COMMON);
        curX = drawStringX("Date Completed:", 301, TOP - 54);
        fillRect(curX, TOP - 56, 108, .5f);
        setFont(FILL);
        drawString(DateUtils.formatJodaLocalDate(_pa.getCompleted()), curX + 4, TOP - 54);
    }

    /**
     * Centers a text template whose underscores draw the blanks, then draws the values at fixed x
     * positions 1 unit above the template baseline; those positions only line up when the template
     * is measured in COMMON, the font printHeader sets before calling.
     */
    private void printAPSHeader()
    {
        // Stays empty when there is no PPS record, which leaves the payor ID blank empty.
        String pSvcId = "";
        if (_pa.getPPS() != null)
            pSvcId = _pa.getPPS().getAccount1();

        // identifying title only for OKMedicaid and pre RVU
        if (_pa.getMainPayor().getBillType() == Payor.BillType.OKMEDICAID &&
            _pa.getPARevision().getId() < PriorAuth.PARevision.NORVU.getId()) {
            centerString("OUTPATIENT REQUEST FOR PRIOR AUTHORIZATION", TOP - 12);
        }

        // almost like a template, use spaces where fields should go and fill in the line
        String val = "Client Name: _____________________________________________" +
            "Client PayorID: ___________________________ ";
        centerString(val, TOP - 24);
        drawString(getPatientName(), 145, TOP - 23);
        drawString(pSvcId, 410, TOP - 23);

        // Page number and total are part of the template, so this header repeats the footer's page
        // count.
        val = "Provider Number: ___________________________ " +
            "Date Completed: ___________________________ Page " +
            getPageNumber() + " of " + _numPages;
        centerString(val, TOP - 36);

        // Provider number comes from account 4 of the facility payor set for the main payor.
        drawString(_pa.getFacilityPayorSet(null, _pa.getMainPayor()).getAccount4(), 185, TOP - 35);
        drawString(DateUtils.formatJodaLocalDate(_pa.getCompleted()), 370, TOP - 35);
    }

    /**
     * Each kind has its own font size, all kinds share the same offsets, and the text drawn is the
     * constant's name.
     */
    public enum WaterMark {
        DRAFT(200),
        DEFUNCT(140),
        TRAINING(140),
        TERMINATED(120),
        SUSPENDED(140);

        private float _size;

        private WaterMark(float size)
        {
            _size = size;
        }

        public float getFontSize()
        {
            return _size;
        }

        public float getXOffset()
        {
            return 200;
        }

        public float getYOffset()
        {
            return 700;
        }
    }

    /**
     * Translates and rotates by -pi/3 about (200, 700) in raw device coordinates, not the flipped
     * ones, then draws in light grey; transform and colour are restored, but the font is left
     * changed for the caller to reset.
     */
    public static void printWaterMark(Graphics2D g, WaterMark wm)
    {
        AffineTransform trans = g.getTransform();
        g.translate(wm.getXOffset(), wm.getYOffset());
        g.rotate(- Math.PI / 3);
        g.setFont(COMMON.deriveFont(wm.getFontSize()));
        Color c = g.getColor();
        g.setColor(new Color(.7f, .7f, .7f));
        g.drawString(wm.toString(), 0, 0);
        g.setColor(c);
        g.setTransform(trans);
    }

    protected void printPageNumber()
    {
        setFont(COMMON);
        // CONFIDENTIAL is added only from page 2 onward, 51 up from the bottom, left of the
        // centered page count.
        if (getPageNumber() > 1)
            drawString("CONFIDENTIAL", 35, 51);
        centerString("Page " + getPageNumber() + " of " + _numPages, 51);
    }

    /**
     * Text that FixedTextArea reports as remainder is added to _overflow as "section (cont):
     * text", and the marker "**see section**" is passed to the area; y values are flipped with
     * TOP. No Graphics2D is used, so subclasses can call this from their constructors, and
     * overflow entries are recorded then rather than at print time.
     */
    protected FixedTextArea buildTextArea(String text, float topY, float fillY, float overflowY, float lineSpace,
                                          float indent, String section)
    {
        String next = "**see " + section + "**";
        FixedTextArea fta = new FixedTextArea(FILL, _frc, text, TOP - topY, TOP - fillY, indent, lineSpace, overflowY,
                                              true, 5, next);
        text = fta.getRemainder();
        if (text != null)
            _overflow.add(section + " (cont): " + text);
        return fta;
    }

    /**
     * Draws at once in the Graphics2D's current font and, unlike buildTextArea, collects no
     * remainder; only usable during print.
     */
    protected void wrapText(String text, float top, float drawY, float lineSpace, float width, float indent)
    {
        new FixedTextArea(_g.getFont(), _frc, text, TOP - top, TOP - drawY, indent, width, lineSpace,
                          false, 0, "").draw(_g);
    }

    /**
     * Statuses that get a DRAFT watermark; DEFUNCT, SUSPENDED and TERMINATED are caught earlier in
     * printWaterMark.
     */
    protected boolean needsDraft(PriorAuth.PAStatus status)
    {
        return
            status == PriorAuth.PAStatus.REVIEW ||
            status == PriorAuth.PAStatus.PROPOSED ||
            status == PriorAuth.PAStatus.COMPLETED;
    }

    /**
     * Centers on WIDTH using the current font's width, so a 200-wide string starts at x 205;
     * returns that width.
     */
    protected final float centerString(String str, float y)
    {
        float len = calcStringWidth(str);
        drawString(str, (WIDTH - len) / 2, y);
        return len;
    }

    /**
     * Shifts the raw device origin; the TOP flip used by the other helpers is not applied to these
     * values.
     */
    protected final void translate(float x, float y)
    {
        _g.translate(x, y);
    }

    /**
     * The width depends on the font currently set on _g, so set the font before measuring.
     */
    protected final float calcStringWidth(String str)
    {
        return (float)_g.getFontMetrics().getStringBounds(str, _g).getWidth();
    }

    /**
     * The rectangle hangs down from y: its top edge is at TOP - y and it extends height units
     * toward the bottom of the page.
     */
    protected final void fillRect(float x, float y, float width, float height)
    {
        _g.fill(new Rectangle2D.Float(x, TOP - y, width, height));
    }

    protected final void drawRect(float x, float y, float width, float height)
    {
        _g.draw(new Rectangle2D.Float(x, TOP - y, width, height));
    }

    protected String getPatientName()
    {
        return _pa.getPatientName().toString();
    }
}
