/*
 * Finds an alignment dot, a solid black ellipse about 13 points across, on a scanned page image,
 * and records its bounds, centre and match difference. Each public finder builds a search box,
 * either around a caller's hint or at a nominal position given in points. It trims blank margins
 * from that box, then matches generated ellipse templates of several sizes against it through
 * ImageUtils.findBestFit. Failed attempts fall back from the trimmed box to the untrimmed one and
 * then to a nominal or very large region, and null is returned only when every attempt fails. The
 * accepted fit is translated into page coordinates, and instances are written and read through
 * Externalizable with a leading version byte.
 */
package dvns.milan.scanning.data;

import dvns.util.ImageUtils;
import dvns.util.ImageUtils.BestImageFit;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds information on the coordinates of an alignment dot on a
 * scanned page
 * <p>Bounds are defined by the bounding box that contains the found dot
 * <p>
 */
public class AlignmentDot implements Externalizable {
    public static final long serialVersionUID = 1L;
    //dot size is 13 points
    private static final float ESIZE = 13f;
    /**
     * The white margin in pixels drawn around every ellipse template; the constructor takes it off
     * the fit bounds again.
     */
    private static final int BORDER = 16;
    //shrink threshold is how many dark pixels wide we will look
    //on an edge before trying to shrink it
    private static final int SHRINKTHRESHOLD = 4;
    /**
     * Formats the match percentage shown by toString with at least two integer digits and one
     * decimal.
     */
    private static final DecimalFormat PERCFORMAT = new DecimalFormat("00.0");
    /**
     * A best fit is accepted only when its difference fraction is strictly below this value.
     */
    private static final float MAXPERCENTDIFF = .06f;
    /**
     * In page pixel coordinates, after the template border and pad have been removed.
     */
    private Rectangle _bounds;
    /**
     * The midpoint of _bounds, rounded down by integer halving.
     */
    private Point _center;
    /**
     * The difference fraction reported by the accepted fit; lower values mean a closer match.
     */
    private float _matchPercent;

    /**
     * Externalizable needs a public no-argument constructor so that readExternal can fill in the
     * fields afterwards.
     */
    public AlignmentDot() {
        //intentionally empty
    }

    /**
     * Computes the bounds of the alignment dot on the image from the best fit
     * found inside the given search area
     * <p/>
     *
     * @param img
     * @param orignalSearchArea
     * @param bestFit
     */
    private AlignmentDot(BufferedImage img, Rectangle orignalSearchArea, BestImageFit bestFit) {
        if (img == null) {
            throw new NullPointerException("Was given a null BufferedImage");
        }
        if (orignalSearchArea == null) {
            throw new NullPointerException("Was given a null Search Area");
        }
        if (bestFit == null) {
            throw new NullPointerException("Was given a null BestImageFit");
        }

        // The fit bounds cover the whole template in search-box coordinates. For a template of
        // width 36 with pad 4 (72 by 68) found at (20,25) in a box at (300,200), the border steps
        // give (36,41,40,36), the pad gives (40,41,36,36), and the offset gives (340,241,36,36).
        Rectangle disqBorder = bestFit.getBounds();
        //Now cap it to remove the border area
        disqBorder.x += BORDER;
        disqBorder.y += BORDER;
        disqBorder.width -= BORDER * 2;
        disqBorder.height -= BORDER * 2;
        //remove the padding added on the left of the ellipse
        disqBorder.x += bestFit.getPad();
        disqBorder.width -= bestFit.getPad();
        // Adding the box origin converts sub-image coordinates into page coordinates; the box
        // passed in must be the one that was matched.
        disqBorder.x += orignalSearchArea.x;
        disqBorder.y += orignalSearchArea.y;
        _bounds = new Rectangle(disqBorder);
        _matchPercent = bestFit.getDiffPercent();
        // For the bounds above the centre is (358,259); an odd width of 37 would also give 358.
        _center = new Point(_bounds.width / 2 + _bounds.x,
                            _bounds.height / 2 + _bounds.y);
    }

    private AlignmentDot(Rectangle bounds, Point center, float matchPercent) {
        _bounds = new Rectangle(bounds);
        _center = new Point(center);
        _matchPercent = matchPercent;
    }

    /**
     * Returns the X location of the alignment dot
     *
     * @return alignment dot x, in pixels
     */
    public int getX() {
        return _center.x;
    }

    /**
     * Returns the Y location of the alignment dot
     *
     * @return alignment dot y, in pixels
     */
    public int getY() {
        return _center.y;

    }

    /**
     * Returns the alignment dot's center point
     * <p>
     *
     * @return center point
     */
    public Point getCenter() {
        // The Point returned is the field itself, not a copy.
        return _center;
    }

    /**
     * Returns the boundaries of the found alignment dot
     * <p>
     *
     * @return Alignment Dot Boundaries
     */
    public Rectangle getBounds() {
        // The Rectangle returned is the field itself, not a copy.
        return _bounds;
    }

    /**
     * Returns the percent difference between the associated
     * Ellipse image and the image of this dot found on the page
     * <p>
     *
     * @return match diff percent
     */
    public float getMatchDiffPercent() {
        return _matchPercent;
    }

    public String toString() {
        // Shows the match and not the difference: a difference of 0.023 prints as 97.7%.
        return "@(" + _center.x + "," + _center.y + ")~"
                + PERCFORMAT.format(100f - (_matchPercent * 100f)) + "%";
    }

    /**
     * Creates a new AlignmentDot guessing that it is the first alignment dot.
     * <p>dotHint should be an estimated point near which the dot is expected to
     * be, in pixels
     * <p>The given BufferedImage is expected to be a page after scaling
     * <p>A java.util.Logger should be provided to the method in order for
     * diagnostic data to be output.
     * <p>null will be returned if the dot is not found
     *
     * @param img     BufferedImage of page to find dot on, must not be null
     * @param mlogger Logger to log messages to, must not be null
     * @param dotHint point near where the dot is expected to be
     * @return AlignmentDot or null
     */
    public static AlignmentDot findAlignmentDot1(BufferedImage img,
                                                 Logger mlogger,
                                                 Point dotHint) {
        // Delegates to the private overload, which takes the same arguments with the hint first.
        return findAlignmentDot1(dotHint, img, mlogger);
    }//findAlignmentDot1

    /**
     * Creates a new AlignmentDot guessing that it is the second
     * alignment dot.
     * <p>See findAlignmentDot1() method for more on the dotHint parameter
     * <p>The given BufferedImage is expected to be a page after scaling
     * <p>null will be returned if the dot is not found
     *
     * @param img     BufferedImage of page to find dot on
     * @param mlogger Logger to log messages to, must not be null
     * @param dotHint point near where the dot is expected to be
     * @return AlignmentDot or null
     */
    public static AlignmentDot findAlignmentDot2(BufferedImage img,
                                                 Logger mlogger,
                                                 Point dotHint) {
        // Delegates to the public overload that takes the hint first.
        return findAlignmentDot2(dotHint, img, mlogger);
    }//findAlignmentDot2

    private static java.awt.Rectangle createHintedRectangle(BufferedImage img,
                                                            Point dotHint) {
        //How much to grow the rectangle in either direction
        int SA_GROWSIZE = 76;
        float ppp = calcPPP(img);
        int ellipseMaxSize = calcMaxSize(ppp, ESIZE);
        // A square of the largest expected ellipse size centred on the hint. At 2.78 pixels per
        // point that is 39 pixels, so x is hint.x - 19.
        Rectangle r = new Rectangle(
                dotHint.x - ellipseMaxSize / 2,
                dotHint.y - ellipseMaxSize / 2,
                ellipseMaxSize,
                ellipseMaxSize);
        // Grows the square by 76 pixels on every side, for example from 39 to 191 pixels across;
        // the result is not clipped to the image.
        r.grow(SA_GROWSIZE, SA_GROWSIZE);
        return r;
    }

    private static AlignmentDot findAlignmentDot1(Point dotHint,
                                                  BufferedImage img,
                                                  Logger l) {
        l.finer("Looking for Hinted Location AlignmentDot1");
        // The fallback order is the trimmed hint box, then the untrimmed hint box, then the
        // nominal-position search.
        Rectangle sA = createHintedRectangle(img, dotHint);
        Rectangle sAS = shrinkSearchArea(img, sA, ESIZE, l);
        BestImageFit bfit = findBestAlignmentDotFit(img, sAS, ESIZE, l, false);
        if (bfit == null) {
            l.warning("Unable to find a best fit "
                              + "alignment dot1 on shrink hint look");
            bfit = findBestAlignmentDotFit(img, sA, ESIZE, l, true);
            if (bfit == null) {
                l.warning("Unable to find a best fit "
                                  + "alignment dot1 on normal hint look");
                // Last resort: a search at the nominal position, which itself may return null.
                return findAlignmentDot1(img, l);
            }
            // Built with sA and not sAS, because the fit's coordinates are relative to the box
            // that was actually matched.
            return new AlignmentDot(img, sA, bfit);
        }
        return new AlignmentDot(img, sAS, bfit);
    }

    /**
     * Creates a new AlignmentDot guessing that it is the second
     * alignment dot.
     * <p>See findAlignmentDot1() method for more on the dotHint parameter
     * <p>The given BufferedImage is expected to be a page after scaling
     * <p>null will be returned if the dot is not found
     *
     * @param dotHint point near where the dot is expected to be
     * @param img     BufferedImage of page to find dot on
     * @param l       Logger to log messages to, must not be null
     * @return AlignmentDot or null
     */
    public static AlignmentDot findAlignmentDot2(Point dotHint,
                                                 BufferedImage img,
                                                 Logger l) {
        l.finer("Looking for Hinted Location AlignmentDot2");
        // Uses the same fallback order as dot 1, ending in the nominal search for dot 2.
        Rectangle sA = createHintedRectangle(img, dotHint);
        Rectangle sAS = shrinkSearchArea(img, sA, ESIZE, l);

        BestImageFit bfit = findBestAlignmentDotFit(img, sAS, ESIZE, l, false);
        if (bfit == null) {
            l.warning("Unable to find a best fit "
                              + "alignment dot2 on shrink hint look");
            bfit = findBestAlignmentDotFit(img, sA, ESIZE, l, false);
            if (bfit == null) {
                l.warning("Unable to find a best fit "
                                  + "alignment dot2 on normal hint look");
                // Last resort: a search at the nominal position, which itself may return null.
                return findAlignmentDot2(img, l);
            }
            return new AlignmentDot(img, sA, bfit);
        }
        return new AlignmentDot(img, sAS, bfit);
    }

    /**
     * Creates a new AlignmentDot guessing that it is the first alignment dot,
     * searching at its nominal position on the page.
     * <p>The given BufferedImage is expected to be a page after scaling
     * <p>A java.util.Logger should be provided to the method in order for
     * diagnostic data to be output.
     * <p>null will be returned if the dot is not found
     *
     * @param img     BufferedImage of page to find dot on, must not be null
     * @param l       Logger to log messages to, must not be null
     * @return AlignmentDot or null
     */
    public static AlignmentDot findAlignmentDot1(
            BufferedImage img,
            Logger l) {

        l.info("Searching for AlignmentDot1");
        // The nominal dot-1 position is (59,39) points; at width 1700 this yields a 185-pixel
        // square at (73,18).
        Rectangle tsArea = findSearchArea(img, 59f, 39f, ESIZE, l);
        Rectangle searchArea;
        Rectangle searchAreaShrunk = shrinkSearchArea(img, tsArea, ESIZE, l);
        searchArea = tsArea;

        // The widest fallback is the top-left third of the width and quarter of the height, for
        // example 566 by 550 on a 1700 by 2200 page.
        Rectangle megaArea = new Rectangle(0, 0, img.getWidth() / 3,
                                           img.getHeight() / 4);

        BestImageFit bfit
                = findBestAlignmentDotFit(img, searchAreaShrunk, ESIZE, l, false);
        if (bfit == null) {
            l.warning("Unable to find a best fit "
                              + "alignment dot1 on shrink search");
            bfit = findBestAlignmentDotFit(img, searchArea, ESIZE, l, false);
            if (bfit == null) {
                l.warning("Unable to find a best fit "
                                  + "alignment dot1 on normal search");
                bfit = findBestAlignmentDotFit(img, megaArea, ESIZE, l, false);
                if (bfit == null) {
                    l.warning("Unable to find a best fit "
                                      + "alignment dot1 on very large search");
                    return null;
                }
                return new AlignmentDot(img, megaArea, bfit);
            }
            return new AlignmentDot(img, searchArea, bfit);
        }
        // Each return passes the box that produced the fit, so the constructor offsets correctly.
        return new AlignmentDot(img, searchAreaShrunk, bfit);
    }//findAlignmentDot1

    /**
     * Creates a new AlignmentDot guessing that it is the second
     * alignment dot, searching at its nominal position on the page.
     * <p>The given BufferedImage is expected to be a page after scaling
     * <p>null will be returned if the dot is not found
     *
     * @param img     BufferedImage of page to find dot on
     * @param l       Logger to log messages to, must not be null
     * @return AlignmentDot or null
     */
    public static AlignmentDot findAlignmentDot2(
            BufferedImage img,
            Logger l) {
        l.fine("Searching for AlignmentDot2");
        // The nominal dot-2 position is (527,39) points; at width 1700 the square starts near x
        // 1373.
        Rectangle tsArea = findSearchArea(img, 527f, 39f, ESIZE, l);
        Rectangle searchArea;
        Rectangle searchAreaShrunk = shrinkSearchArea(img, tsArea, ESIZE, l);
        searchArea = tsArea;

        // The right-hand third of the top quarter: on a 1700-wide page it starts at x 1129 and is
        // 564 wide, ending before the right edge.
        Rectangle megaArea = new Rectangle(img.getWidth() * 2 / 3 - 4, 0,
                                           img.getWidth() / 3 - 2, img.getHeight() / 4);

        BestImageFit bfit
                = findBestAlignmentDotFit(img, searchAreaShrunk, ESIZE, l, false);
        if (bfit == null) {
            l.warning("Unable to find a best fit "
                              + "alignment dot2 on shrink search");
            bfit = findBestAlignmentDotFit(img, searchArea, ESIZE, l, false);
            if (bfit == null) {
                l.warning("Unable to find a best fit "
                                  + "alignment dot2 on normal search");
                bfit = findBestAlignmentDotFit(img, megaArea, ESIZE, l, false);
                if (bfit == null) {
                    l.warning("Unable to find a best fit "
                                      + "alignment dot2 on very large search");
                    return null;
                }
                return new AlignmentDot(img, megaArea, bfit);
            }
            return new AlignmentDot(img, searchArea, bfit);
        }
        return new AlignmentDot(img, searchAreaShrunk, bfit);
    }//findAlignmentDot2

    private static float calcDPI(BufferedImage img) {
        // The page is taken as 8.5 inches wide, so a width of 1700 gives 200.
        return img.getWidth() / 8.5f;
    }

    /**
     * Pixels per point
     *
     * @param img
     * @return
     */
    private static float calcPPP(BufferedImage img) {
        float dpi = calcDPI(img);
        // Dividing by 72 points per inch gives pixels per point, about 2.78 at 200.
        return dpi / 72f;
    }

    /**
     * Takes a ppp and calculates the max number of pixels needed
     * to represent a shape of the given size
     * <p>
     *
     * @param ppp
     * @param shapeSize
     * @return
     */
    private static int calcMaxSize(float ppp, float shapeSize) {
        // Rounds up one point beyond the shape size: 2.78 times 14 gives 39 for a 13-point dot.
        return (int) Math.ceil(ppp * (shapeSize + 1f));
    }

    private static int calcMinSize(float ppp, float shapeSize) {
        // Rounds down one point below the shape size: 2.78 times 12 gives 33.
        return (int) Math.floor(ppp * (shapeSize - 1f));
    }

    private static int calcESearchSize(float ppp, float shapeSize) {
        // Three points beyond the shape size, rounded up: 45 at 2.78 pixels per point.
        return (int) Math.ceil(
                ppp * (shapeSize + 3f));
    }

    /**
     * Finds a search area for an alignment dot near the nominal position on
     * the given Image page.
     * <p/>
     *
     * @param img            BufferedImage to find search area on
     * @param nominalX       hint point in points where the image might be
     * @param nominalY       hint point in points where the image might be
     * @param dotSizePoints  float describing estimated size of circle
     * @param mLog           where diagnostic information is written to
     * @return search area
     */
    private static Rectangle findSearchArea(
            BufferedImage img,
            float nominalX,
            float nominalY,
            float dotSizePoints,
            Logger mLog) {
        calcDPI(img);
        //make a ppp
        float ppp = calcPPP(img);
        int ellipseMaxSize = calcMaxSize(ppp, dotSizePoints);

        // The square side is 3.4 search sizes plus both template borders: 45 times 3.4 is 153,
        // plus 32 gives 185.
        int searchSize = (int)
                Math.ceil(calcESearchSize(ppp, dotSizePoints) * 3.4f + BORDER * 2);

        //Now calculate the upperleft corner of the box
        float edX = nominalX * ppp - (float) ellipseMaxSize * 1.9f - BORDER;
        float edY = nominalY * ppp - (float) ellipseMaxSize * 1.9f - BORDER;

        // The box is kept at least 10 pixels from the left edge; if its far side reaches the right
        // edge, it is moved so that its far side sits 11 pixels inside.
        if (edX < 10f) {
            edX = 10f;
        }
        if ((edX + searchSize) >= img.getWidth()) {
            edX = ((float) img.getWidth() - 1f - (float) searchSize - 10f);
        }
        // Still under 10 after both clamps means the image is narrower than the box plus about 21
        // pixels, so no placement fits.
        if (edX < 10f) {

            throw new RuntimeException("Given Image with width "
                                               + img.getWidth()
                                               + " is too narrow for search "
                                               + "width of " + searchSize
                                               + " for an "
                                               + " estimated Ellipse size of "
                                               + dotSizePoints + "("
                                               + (dotSizePoints * ppp) + ")");
        }
        // The same clamping on the vertical axis, with the same failure when the image is too
        // short.
        if (edY < 10f) {
            edY = 10f;
        }
        if ((edY + searchSize) >= img.getHeight()) {
            edY = ((float) img.getHeight() - 1f - (float) searchSize - 10f);
        }

        if (edY < 10f) {
            throw new RuntimeException("Given Image with height "
                                               + img.getHeight()
                                               + " is too short for search "
                                               + "height of " + searchSize
                                               + " for an "
                                               + " estimaged Ellipse size of "
                                               + dotSizePoints + "("
                                               + (dotSizePoints * ppp) + ")");
        }

        Rectangle sA = new Rectangle(
                (int) Math.floor(edX),
                (int) Math.floor(edY),
                searchSize, searchSize);
        mLog.fine("Initial search rectangle is " + sA);
        return sA;
    }//findSearchArea


    /**
     * Shrinks the search area one pixel per edge and pass while that edge
     * has a wide enough band without black pixels
     */
    private static Rectangle shrinkSearchArea(BufferedImage bImg,
                                              Rectangle searchArea,
                                              float dotSizePoints,
                                              Logger mLog) {
        // Works on a copy, so the caller's rectangle keeps its original size.
        Rectangle sA = new Rectangle(searchArea);

        BufferedImage bi = ImageUtils.getSubImage(bImg, sA);

        int ESizeExtra = 40;

        float ppp = calcPPP(bImg);
        int ellipseMaxSize = calcMaxSize(ppp, dotSizePoints);

        //A non-negotiable border that we will never go inside of
        //The +8 is just a buffer
        int binBorderSize = ellipseMaxSize + ESizeExtra + 8;

        // higherCheck becomes 28, so an edge shrinks only while more than 29 blank lines lie
        // against it.
        float DEBUG_DOTFULLSIZE = 27.2f;
        int maxInkedWidth = 4;
        // A pixel counts as ink only when its three colour channels sum to zero, so only pure
        // black counts.
        int threshold = 0;
        boolean shrinkDet = true;
        // Repeats until a full pass moves no edge; each pass moves every edge by at most one
        // pixel, so the loop always ends.
        while (shrinkDet) {
            shrinkDet = false;
            //Try to shrink on the top edge
            int higherCheck = (int) Math.ceil(DEBUG_DOTFULLSIZE);
            int inX, inY;
            int topIntersect = 0;
            // Scanning stops binBorderSize short of the far edge, which caps the blank count and
            // keeps each side of the box from shrinking much below binBorderSize plus about 30.
            for (inY = 0; (inY < (sA.height - binBorderSize)); inY++) { //y
                int blackHits = 0;
                // Each row's scan stops as soon as four black pixels are seen, because that
                // already marks the row as inked.
                for (inX = 0; (inX < sA.width) & (blackHits < maxInkedWidth); inX++) {//x
                    int rgb = bi.getRGB(inX, inY);
                    int redVal = rgb & 0x0000ff;
                    int greenVal = (rgb & 0x00ff00) >> 8;
                    int blueVal = (rgb & 0xff0000) >> 16;
                    int totColor = redVal + greenVal + blueVal;
                    if (totColor <= threshold) {
                        blackHits++;
                    }
                }
                if (blackHits >= maxInkedWidth) {
                    break;
                }
                topIntersect++;
            }
            //remove 1 extra buffer pixel 1 extra scratch pixel
            if (topIntersect - higherCheck > 1) {
                sA.height--;
                sA.y++;
                shrinkDet = true;
            }

            //Try for the bottom
            bi = ImageUtils.getSubImage(bImg, sA);

            int bottomIntersect = 0;
            // Counts blank rows upward from the last row, stopping above binBorderSize.
            for (inY = sA.height - 1; (inY > binBorderSize); inY--) { //y
                int blackHits = 0;
                for (inX = 0; (inX < sA.width) & (blackHits < maxInkedWidth); inX++) {
                    //x
                    int rgb = bi.getRGB(inX, inY);
                    int redVal = rgb & 0x0000ff;
                    int greenVal = (rgb & 0x00ff00) >> 8;
                    int blueVal = (rgb & 0xff0000) >> 16;
                    int totColor = redVal + greenVal + blueVal;
                    if (totColor <= threshold) {
                        blackHits++;
                    }
                }
                if (blackHits >= maxInkedWidth) {
                    break;
                }
                bottomIntersect++;
            }
            //remove 1 extra buffer pixel 1 extra scratch pixel
            if (bottomIntersect - higherCheck > 1) {
                sA.height--;
                shrinkDet = true;
            }


            //Now do the left intersection
            bi = ImageUtils.getSubImage(bImg, sA);

            //prevent a rub off the search area edge
            int leftIntersect = 0;
            // The same count runs over columns from the left; a column needs four black pixels to
            // stop it.
            for (inX = 0; (inX < (sA.width - binBorderSize)); inX++) { //x
                int blackHits = 0;
                for (inY = 0; (inY < sA.height) & (blackHits < maxInkedWidth); inY++) {
                    //y
                    int rgb = bi.getRGB(inX, inY);
                    int redVal = rgb & 0x0000ff;
                    int greenVal = (rgb & 0x00ff00) >> 8;
                    int blueVal = (rgb & 0xff0000) >> 16;
                    int totColor = redVal + greenVal + blueVal;
                    if (totColor <= threshold) {
                        blackHits++;
                    }
                }
                if (blackHits >= maxInkedWidth) {
                    break;
                }
                leftIntersect++;
            }//while

            if (leftIntersect - higherCheck > 1) {
                sA.x++;
                sA.width--;
                shrinkDet = true;
            }

            //And the right intersection
            bi = ImageUtils.getSubImage(bImg, sA);

            int rightIntersect = 0;
            // Counts blank columns leftward from the last column, stopping above binBorderSize.
            for (inX = sA.width - 1; inX > binBorderSize; inX--) { //x
                int blackHits = 0;
                for (inY = 0; (inY < sA.height) & (blackHits < maxInkedWidth); inY++) {//y
                    int rgb = bi.getRGB(inX, inY);
                    int redVal = rgb & 0x0000ff;
                    int greenVal = (rgb & 0x00ff00) >> 8;
                    int blueVal = (rgb & 0xff0000) >> 16;
                    int totColor = redVal + greenVal + blueVal;
                    if (totColor <= threshold) {
                        blackHits++;
                    }
                }
                if (blackHits >= maxInkedWidth) {
                    break;
                }
                rightIntersect++;
            }//while

            // Only width changes, because the right edge moves without shifting the origin.
            if (rightIntersect - higherCheck > 1) {
                sA.width--;
                shrinkDet = true;
            }
        }

        mLog.fine("Shrunken search rectangle is " + sA);
        return sA;
    }//shrinkSearchArea

    /**
     * @param expectedSizePoints
     * @param imgFromScannedPage
     * @param mlogger            Logger to log to, may not be null
     * @return
     */
    private static BestImageFit findBestAlignmentDotFit(BufferedImage imgFromScannedPage,
                                                        Rectangle searchArea,
                                                        float expectedSizePoints,
                                                        Logger mlogger, boolean stupidCheck) {
        float ppp = calcPPP(imgFromScannedPage);

        // Template widths run from the minimum to the maximum size, for example 33 to 39 pixels at
        // 2.78 pixels per point.
        int smallestPossibleShape = calcMinSize(ppp, expectedSizePoints);
        int largestPossibleShape = calcMaxSize(ppp, expectedSizePoints);
        BufferedImage searchAreaBI = ImageUtils.getSubImage(imgFromScannedPage,
                                                            searchArea);

        BestImageFit currentBestFit = null;
        //try the sizes starting in the middle of the range and moving outward

        List<Integer> orderedElList = new ArrayList<Integer>();
        int lastLength = 0;
        // Orders the sizes from the middle outward: for 33 to 39 this gives 36, 37, 35, 38, 34,
        // 39, 33. The loop ends when a pass adds nothing.
        int sID = smallestPossibleShape
                + (largestPossibleShape - smallestPossibleShape) / 2;
        orderedElList.add(sID);
        int sInc = 1;
        while (orderedElList.size() != lastLength) {
            lastLength = orderedElList.size();
            int newOID = sID + sInc;
            if (newOID <= largestPossibleShape) {
                orderedElList.add(newOID);
            }
            newOID = sID - sInc;
            if (newOID >= smallestPossibleShape) {
                orderedElList.add(newOID);
            }
            sInc++;
        }

        // This limit is passed unchanged to every findBestFit call.
        long bestDiffSoFar = (Long.MAX_VALUE - 3L);
        for (int idVal : orderedElList) {
            int boundsHeight = idVal;
            // Each width is tried with seven heights, from three below to three above it, so up to
            // 49 templates are matched.
            for (int newExpectedDotSize = boundsHeight - 3; newExpectedDotSize <= boundsHeight +
                    3; newExpectedDotSize++) {
                int pad = 0;
                // The pad brings the width up to a multiple of 8, for example 4 for a width of 36;
                // with the 32 border pixels, each template row fills whole bytes of the binary
                // image.
                if ((boundsHeight % 8) > 0) {
                    pad = 8 - (boundsHeight % 8);
                }
                BufferedImage eImg = createEllipse(boundsHeight,
                                                   newExpectedDotSize,
                                                   BORDER, pad);

                BestImageFit tfit = null;
                try {
                    tfit = ImageUtils.findBestFit(searchAreaBI,
                                                  eImg, bestDiffSoFar);
                } catch (Exception ex) {//fall throughs
                    mlogger.log(Level.WARNING, "Exception on a best "
                            + "fit, will ignore and continue trying: "
                            + ex.getMessage());
                    ex.printStackTrace();
                }
                if (tfit != null) {
                    tfit.setPad(pad);
                    if (currentBestFit == null) {
                        currentBestFit = tfit;
                        mlogger.finer("Assigned first fit " + currentBestFit
                                              + " on " + idVal + "," + newExpectedDotSize);
                    } else {
                        // Only a strictly smaller pixel difference replaces the current fit, so on
                        // a tie the size closer to the middle stays.
                        if (tfit.getPixelDiff() < currentBestFit.getPixelDiff()) {
                            currentBestFit = tfit;
                            mlogger.finer("Found better fit " + currentBestFit
                                                  + " on " + idVal + "," + newExpectedDotSize);
                        }
                    }
                    // A zero difference returns at once, without the MAXPERCENTDIFF check below.
                    if (currentBestFit.getPixelDiff() == 0l) {
                        mlogger.fine("Perfect fit returning");
                        return currentBestFit;
                    }
                } else {
                    mlogger.finest("CurrentBestFit was null for " + idVal + "," + newExpectedDotSize);
                }//tfit != null
            }//for newExpectedDotSize
        }//for idVal in orderedElList
        if (currentBestFit == null) {
            mlogger.warning("BestFit was null!");
            return null;
        }
        // Even the best of all the sizes is rejected unless its difference fraction is below
        // MAXPERCENTDIFF.
        if (currentBestFit.getDiffPercent() < MAXPERCENTDIFF) {
            mlogger.info("Returning Best Fit: " + currentBestFit);
            return currentBestFit;
        } else {
            mlogger.warning("BIF '" + currentBestFit
                                    + "' did not match withen " + MAXPERCENTDIFF
                                    + " returning null");
        }
        return null;
    }//findBestFit

    /**
     * A white canvas with a filled black ellipse at (border + pad, border). For width 36, height
     * 35, border 16 and pad 4 the canvas is 72 by 67 and the ellipse starts at (20,16).
     */
    private static BufferedImage createEllipse(int width, int height, int border, int pad) {
        BufferedImage eImg = new BufferedImage(width + border * 2 + pad,
                                               height + border * 2, BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g2d = eImg.createGraphics();
        g2d.setColor(Color.white);
        g2d.fillRect(0, 0, width + border * 2 + pad, height + border * 2);
        g2d.setColor(Color.black);
        //paint the image at the boxBorder interface
        g2d.fill(new Ellipse2D.Float(border + pad, border, width, height));
        return eImg;
    }

    /**
     * Implements externalizable readExternal() method
     *
     * @param oin
     * @throws IOException
     * @throws ClassNotFoundException
     * @see java.io.Externalizable
     */
    public void readExternal(ObjectInput oin)
            throws IOException, ClassNotFoundException {
        // The leading byte selects the field layout; only layout 0 is known, and any other value
        // throws ClassNotFoundException.
        byte mCV = oin.readByte();
        switch (mCV) {
            case 0: {//current version
                _bounds = (Rectangle) oin.readObject();
                _center = (Point) oin.readObject();
                _matchPercent = oin.readFloat();
                break;
            }
            default: {
                throw new ClassNotFoundException(
                        "AlignmentDot does not know about class version "
                                + mCV);
            }
        }//switch
    }//readExternal

    /**
     * implements externalizable writeExternal method
     *
     * @param oout
     * @throws IOException
     * @see java.io.Externalizable
     */
    public void writeExternal(ObjectOutput oout) throws IOException {
        // The write order must match readExternal: version byte, bounds, centre, then the match
        // float.
        oout.writeByte(0);//current version
        oout.writeObject(_bounds);
        oout.writeObject(_center);
        oout.writeFloat(_matchPercent);
    }//writeExternal
}
