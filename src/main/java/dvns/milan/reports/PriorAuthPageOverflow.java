/*
 * Splits a list of overflow comment strings into as many extra report pages as needed, each page
 * holding the FixedTextArea objects laid out on it. build stacks the comments in order, opening a
 * new page when a comment spills over or the running position passes 712. Page numbers are handed
 * out one after another from the given start, and printForeground draws each stored area.
 */
package dvns.milan.reports;

import dvns.milan.data.PriorAuth;
import dvns.util.print.FixedTextArea;

import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PriorAuthPageOverflow extends PriorAuthPage {
    private int _pagenumber;
    private List _textAreas;

    public static List<PriorAuthPageOverflow> build(PriorAuth pa, int page, List<String> overflow) {
        FontRenderContext frc = new FontRenderContext(null, false, true);
        List<PriorAuthPageOverflow> pages = new ArrayList<PriorAuthPageOverflow>();
        List textAreas = new ArrayList();

        FixedTextArea ta;
        float y = 81; // starting y position
        float spacing = FILL.getLineMetrics("x", frc).getHeight() + 5; // spacing between comments
        String comment;

        for (Iterator iter = overflow.iterator(); iter.hasNext();) {
            comment = iter.next().toString();
            ta = new FixedTextArea(FILL, frc, comment, y, 712, 35, 575, 35, true, 5, "next page");
            textAreas.add(ta);

            // will return non-null if comment continues to another page
            for (String rem = ta.getRemainder(); rem != null; rem = ta.getRemainder()) {
                // A remainder means the page is full. The page is closed with the areas it has so
                // far, and the rest of the comment goes onto a new page with a prefix. This
                // repeats while even that new area overflows.
                y = 81; // start y position for new page
                pages.add(new PriorAuthPageOverflow(pa, page++, textAreas));

                textAreas = new ArrayList();
                comment = "(continued from prior page) " + rem;
                ta = new FixedTextArea(FILL, frc, comment, y, 712, 35, 575, 35, true, 5, "next page");
                textAreas.add(ta);
            }

            // For example, a 3-line comment with a spacing of 15 moves y by (3+1)*15 = 60.
            y += (ta.getNumLines() + 1) * spacing;
            if (y > 712) { // can fit next comment or not?
                y = 81;
                pages.add(new PriorAuthPageOverflow(pa, page++, textAreas)); // not enough space on this page, so add these text areas and prepare to start new page
                textAreas = new ArrayList();
            }
        }

        // The last partly filled page is kept only if it holds something, so an empty overflow
        // list yields no pages.
        if (textAreas.size() > 0)
            pages.add(new PriorAuthPageOverflow(pa, page++, textAreas));

        return pages;
    }

    private PriorAuthPageOverflow(PriorAuth pa, int page, List textAreas) {
        super(pa, null);
        _pagenumber = page;
        _textAreas = textAreas;
    }

    public int getPageNumber() {
        return _pagenumber;
    }

    public void printBackground() {
        fillRect(36, 64, 538, 1);
    }

    public void printForeground() {
        FixedTextArea ta;
        for (Iterator iter = _textAreas.iterator(); iter.hasNext();) {
            ta = (FixedTextArea) iter.next();
            ta.draw(_g);
        }
    }
}
