/*
 * Fills in a printed form on a Graphics2D by painting an SVG background once and then writing a
 * PriorAuth's, Session's and Patient's values into the form's character boxes. Each F field is a
 * row of FP_LOC boxes. A box's position is found by rendering the background into a grayscale
 * image and scanning outward from an estimated centre for dark pixels. Bounds and fonts are cached
 * in static maps that every caller and thread shares. drawForeground writes only after
 * loadBackground has succeeded, which drawBackground, or any first box lookup, triggers, so
 * callers paint the background first.
 */
package dvns.milan.reports;

import dvns.milan.data.APSName;
import dvns.milan.data.Facility;
import dvns.milan.data.FacilityPayorSet;
import dvns.milan.data.Patient;
import dvns.milan.data.PatientPayorSet;
import dvns.milan.data.Payor;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.data.TherapistPayorSet;
import dvns.util.ObjUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.DocumentLoader;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.gvt.CompositeGraphicsNode;
import org.apache.batik.gvt.GraphicsNode;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.w3c.dom.Document;

/**
 * Lays out the CDC form fields over the SVG background, locating each box
 * from a rendered copy of that background.
 */
public class CDCLayout {
    /**
     * When true, drawBackground overlays every field's estimated and located boxes, and
     * FP_LOC.draw marks each glyph box; false skips both overlays.
     */
    private static final boolean DEBUG_LAYOUT = false;
    /**
     * Origin offset that F's constructor adds to every field's x and y, so the field table below
     * is relative to this point; drawForegroundBounds marks it with three dots.
     */
    private static final double X = 17., Y = 31.;
    
    /**
     * HSB brightness threshold, from 0 to 1: findEdge treats the first pixel below this value as a
     * box line.
     */
    private static final double BRIGHTNESS = 0.85;
    
    /**
     * Guards loadBackground so the SVG is parsed once, and so _BACKGROUND and _BACKGROUNDLOADED
     * are written together under it.
     */
    private static final ReentrantLock _BACKGROUNDLOCK = new ReentrantLock();
    /**
     * Root content node of the parsed SVG (the first child of the built tree); null until a load
     * succeeds.
     */
    private static GraphicsNode _BACKGROUND = null;
    /**
     * Set only after a successful load; a failed load leaves it false, so the next loadBackground
     * call tries again.
     */
    private static boolean _BACKGROUNDLOADED = false;
    
    /**
     * Global lock guarding creation of the shared rendered background image.
     */
    private static final ReentrantLock _RENDERLOCK = new ReentrantLock();
    /**
     * Box bounds keyed by field and box number; the FP_LOC constructor adds a null placeholder for
     * unseen keys, and getBounds reads null as not yet computed. The map also serves as the lock
     * for its own reads and writes.
     */
    private static final HashMap<FP_LOC, Rectangle2D.Double> _RENDEREDBOUNDS
            = new HashMap<FP_LOC, Rectangle2D.Double>();
    /**
     * Global so the background is only rendered once; the computed bounds are
     * cached in _RENDEREDBOUNDS.
     */
    private static boolean _HAVEIMAGE = false;
    /**
     * Grayscale copy of the background that brightness() reads pixel by pixel; built under
     * _RENDERLOCK and null until initializeRenderInformation has run.
     */
    private static BufferedImage _RENDEREDIMAGE = null;

    /**
     * Since I'll be re-using the font I generate for a given location, cache it
     * here.
     */
    private static final HashMap<FS, Font> _FONTS = new HashMap<FS, Font>();
    
    
    /**
     * Selects how calculateBounds snaps a box onto the rendered background: B searches all four
     * edges, C splits one searched run evenly, L moves only the bottom onto a line, and T finds
     * top and bottom but keeps the estimated x and width.
     */
    private static enum FT {
        B, // A boxed field, stands alone
        L, // line like name&address
        C, // Characters, used in section 3 of form
        T, // line with downward justification
    }
    
    /**
     * Having this be a separate class is so the font resolution can be separate
     * from the font location in the box.
     */
    private static class FS {
        /**
         * Box size, in the same units as the page, that a chosen font must fit; with _char it
         * forms the cache key.
         */
        private float _width, _height;
        /**
         * Part of equals and hashCode, so the same box size with a different character is a
         * separate cache entry; calculateFont uses the character only in its error message.
         */
        private char _char;
        /**
         * Resolved font; null until it is found in _FONTS or computed.
         */
        private Font _font;
        
        /**
         * Builds a cache key and adopts any font already cached for the same width, height and
         * character. Fields are assigned before the lookup because equals and hashCode read them.
         */
        private FS(final float width, final float height, final char ch) {
            _width = width;
            _height = height;
            _char = ch;
            _font = null;
            synchronized (_FONTS) {
                final Font itmp = _FONTS.get(this);
                if (itmp != null) {
                    _font = itmp;
                }
            }
        }
        
        @Override
        public boolean equals(final Object o) {
            if (o == this)
                return true;
            if (o == null)
                return false;
            if (!(o instanceof FS))
                return false;
            final FS bo = (FS)o;
            // Exact comparison of width, height and character; two boxes that differ by any
            // fraction of a unit are different keys.
            return ObjUtils.equals(_width, bo._width)
                    && ObjUtils.equals(_height, bo._height)
                    && ObjUtils.equals(_char, bo._char);
        }
        
        @Override
        public int hashCode() {
            // Packs the character into the high bits and the truncated sizes below; for example
            // 'A' (65), width 9.6 and height 15.0 give (65 << 24) ^ (9 << 16) ^ 15. Equal keys
            // have equal truncated sizes, so this agrees with equals.
            return (_char << 24) ^ ((int)_width << 16) ^ ((int)_height);
        }
        
        /**
         * Returns the font in three tiers: this key's own field, then the shared cache, then a new
         * calculation stored into the cache. The cache lock is released between lookup and store,
         * so the slow calculation does not hold it.
         */
        protected synchronized Font getFont(final Graphics2D g) {
            if (_font != null)
                return _font;
            synchronized (_FONTS) {
                final Font itmp = _FONTS.get(this);
                if (itmp != null) {
                    _font = itmp;
                    return itmp;
                }
            }
            
            // The calculation measures with g's font metrics, so the cached font reflects the
            // render context of the first Graphics2D that asked for this key.
            final Font font = calculateFont(g);
            synchronized (_FONTS) {
                _FONTS.put(this, font);
            }
            
            return font;
        }
        
        /**
         * Tries smaller and smaller sizes until it finds one that fits in the
         * given space. The starting font size is the height of the box plus 2.
         * @return Font that will fit into a box and still look decent
         */
        private Font calculateFont(final Graphics2D g) {
            g.getFontRenderContext();
            
            // The base font is created at the box height plus 2, truncated to an int; deriveFont
            // below then sets fractional sizes.
            Font baseFont = new Font("Monospaced", Font.PLAIN,
                    (int) (_height + 2.));
            Font efont = null;
            
            // Walks the size down from height + 2 until a size fits; for a box 12 high it tries
            // 14.0, 13.9, 13.8 and so on, and stops once the size reaches 2.0 or below.
            float lSize = _height + 2.0F;
            while (lSize > 2.0F) {
                final Font fTest = baseFont.deriveFont(lSize);
                final Font fOld = g.getFont();
                g.setFont(fTest);
                final FontMetrics fm = g.getFontMetrics(fTest);
                // Max character bounds cover the largest glyph in the font, so the chosen size
                // fits any character, not only _char.
                final Rectangle2D fBound = fm.getMaxCharBounds(g);
                // Restores the caller's font so that probing sizes leaves g's state unchanged.
                g.setFont(fOld);

                if (fBound.getWidth() <= _width && fBound.getHeight() <= _height) {
                    return baseFont.deriveFont(lSize);
                }

                // Steps by 0.1 in float, so the sizes tried are approximately, not exactly,
                // tenths.
                lSize = (float) (lSize - 0.1);
            }
            // Reached when no size above 2 fits; it logs to stderr and returns height - 2
            // truncated to an int (a box 3 high gives size 1), which is not checked against the
            // box.
            if (efont == null) {
                System.err.println("CDCLayout could not find font that would " +
                        "fit in " + _width + "x" + _height + " for '" + _char
                        + "'");
                efont = new Font("Monospaced", Font.PLAIN, (int)(_height - 2.));
            }
            assert (efont != null);
            return efont;
        }
    }

    /**
     * If you want to couple a specific section of a specific box, this is your
     * object...
     */
    private static class FP_LOC {
        /**
         * Field this box belongs to; it supplies the type, count, estimated location and nominal
         * size.
         */
        private F _fld;
        /**
         * One-based index within the field; box 1 is the leftmost, and each later box is placed
         * relative to the one before it.
         */
        private int _boxNum;
        /**
         * Per-instance copy of the located bounds; null until getBounds resolves it.
         */
        private Rectangle2D.Double _bounds;
        
        /**
         * Creates a lookup key and adopts cached bounds if any exist. getLocations builds new
         * instances on every call, so the shared map, not these instances, is what keeps computed
         * bounds between calls.
         */
        private FP_LOC(final F fld, final int boxNum) {
            _fld = fld;
            _boxNum = boxNum;
            
            // Only calculate this on first access
            _bounds = null;
            // Runs after _fld and _boxNum are set because equals and hashCode read them; an unseen
            // key gets a null entry rather than computed bounds.
            synchronized (_RENDEREDBOUNDS) {
                Rectangle2D.Double bounds = _RENDEREDBOUNDS.get(this);
                if (bounds == null) {
                    _RENDEREDBOUNDS.put(this, null);
                } else {
                    _bounds = bounds;
                }
            }
        }
        
        @Override
        public String toString() {
            // Text form used by drawForegroundBounds' progress output.
            return "FP_LOC:#=" + _boxNum + ":B=" + _bounds
                    + ":F=[" + _fld + "]";
        }

        @Override
        public boolean equals(final Object o) {
            if (o == this)
                return true;
            if (o == null)
                return false;
            if (!(o instanceof FP_LOC))
                return false;
            final FP_LOC bo = (FP_LOC)o;
            // Identity is the field and box number only; bounds are left out, so a fresh instance
            // matches a cached entry.
            return ObjUtils.equals(_fld, bo._fld)
                    && ObjUtils.equals(_boxNum, bo._boxNum);
        }

        @Override
        public int hashCode() {
            // For example, box 3 hashes as (3 << 26) ^ the field's hash; equal keys have equal
            // fields and numbers, so this agrees with equals.
            return (_boxNum << 26) ^ (_fld.hashCode());
        }

        /**
         * Draws one character centred in this box. NUL and space draw nothing, which is how
         * F.draw's space padding leaves the trailing boxes empty.
         */
        public void draw(final Graphics2D g, final char ch) {
            if (ch == '\0' || ch == ' ')
                return;
            
            // fLoc is narrowed below to the smallest box in the field, while fRaw keeps this box's
            // own size for centring.
            Rectangle2D.Double fLoc = getBounds();
            final Rectangle2D.Double fRaw = getBounds();
            
            /*
             * Shrink the glyph box to the smallest box of the field so the
             * glyph fits in every box.
             */
            for (final FP_LOC rLoc : _fld.getLocations()) {
                // Reading a sibling's bounds may compute them, which recurses through earlier
                // boxes. With box widths 11, 10 and 12, every box gets a glyph area 10 wide, so
                // all characters of the field use one font size.
                final Rectangle2D apx = rLoc.getBounds();
                if (apx.getWidth() < fLoc.getWidth()) {
                    fLoc = new Rectangle2D.Double(fLoc.getX(), fLoc.getY(),
                        apx.getWidth(), fLoc.getHeight());
                }
                
                if (apx.getHeight() < fLoc.getHeight()) {
                    fLoc = new Rectangle2D.Double(fLoc.getX(), fLoc.getY(),
                            fLoc.getWidth(), apx.getHeight());
                }
            }

            // The key uses the narrowed size, so every box of a field normally resolves to the
            // same cached font.
            final FS oField = new FS((float)fLoc.width, (float)fLoc.height, ch);

            final Font gb = oField.getFont(g);

            final FontRenderContext frc = g.getFontRenderContext();
            // TextLayout bounds give the ink extent of this one glyph, which the horizontal
            // centring below needs.
            final TextLayout tl = new TextLayout("" + ch, gb, frc);
            final Rectangle2D fbound = tl.getBounds();

            if (DEBUG_LAYOUT) {
                // draw pretty boxes and center lines
                final Color oldColor = g.getColor();
                g.setColor(Color.GREEN);
                // Marks the top-left and bottom-right corners in green and fills an ellipse inset
                // 2 units on each side in blue.
                g.fill(new Ellipse2D.Double(fLoc.x, fLoc.y, 1.f, 1.f));
                g.fill(new Ellipse2D.Double(fLoc.x + fLoc.width,
                        fLoc.y + fLoc.height, 1.f, 1.f));
                g.setColor(Color.BLUE);
                final double fDistance = 2.0f;
                g.fill(new Ellipse2D.Double(fLoc.x + fDistance,
                        fLoc.y + fDistance, fLoc.width - 2 * fDistance,
                        fLoc.height - 2 * fDistance));
                g.setColor(oldColor);
            }

            // Narrowing changes only width and height, so fLoc.x is this box's own x. For a box at
            // x 100 and width 12 with a glyph 6 wide, drawing starts at 103; the baseline sits one
            // unit above the box bottom.
            tl.draw(g, (float) (fLoc.x + (fRaw.width - fbound.getWidth())/2.),
                    (float)(fLoc.y + fRaw.height - 1.));
        }
        
        /**
         * Returns the bounds of this box, computing and caching them on first
         * use. Boxes after the first are located off the previous box.
         */
        protected synchronized Rectangle2D.Double getBounds() {
            // Resolves in order: this instance's copy, then the shared map, then a fresh
            // calculation that also stores into both.
            if (_bounds != null)
                return _bounds;

            synchronized (_RENDEREDBOUNDS) {
                final Rectangle2D.Double bounds = _RENDEREDBOUNDS.get(this);
                if (bounds != null) {
                    _bounds = bounds;
                    return _bounds;
                }
            }
            
            // The field location is the bottom-left of box 1, so its top-left is that point moved
            // up by the box height; S1_Agency at (17 + 116, 31 + 16) with height 12 starts at
            // (133, 35).
            if (_boxNum == 1) {
                // First box is easy, just pivot off the location of the form
                final Point2D.Double nLoc = new Point2D.Double(_fld._loc.x,
                        _fld._loc.y - _fld._height);
            
                return calculateBounds(nLoc);
            } else {
                // Start just right of the previous box
                final FP_LOC pLoc = new FP_LOC(_fld, _boxNum - 1);
                final Rectangle2D.Double nDouble = pLoc.getBounds();
                // Next estimate starts one unit right of the previous box's located right edge,
                // which steps over the divider line, at the same top.
                final Point2D.Double nLoc = new Point2D.Double(
                        nDouble.x + nDouble.width + 1., nDouble.y);

                return calculateBounds(nLoc);
            }
        }
        
        /**
         * Finds the box edges around the given location in the rendered
         * background (pixels darker than BRIGHTNESS) and caches the result.
         */
        private synchronized Rectangle2D.Double calculateBounds(
                final Point2D.Double nLoc) {
            // Makes sure the rendered image exists before findEdge reads any pixel.
            initializeRenderInformation();
            
            // Estimated rectangle: the given top-left with the field's nominal box size.
            final Rectangle2D.Double fRaw =
                    new Rectangle2D.Double(nLoc.x, nLoc.y,
                        _fld._width, _fld._height);
            
            final Rectangle2D.Double ret = calculateBounds(fRaw);
            // Written to the map and to this instance under the map lock, so other readers see
            // either no bounds or the finished rectangle.
            synchronized (_RENDEREDBOUNDS) {
                _RENDEREDBOUNDS.put(this, ret);
                _bounds = ret;
            }
            
            return _bounds;
        }
        
        /**
         * I have to pivot differently based on FT type.  This does adjustments.
         */
        private Rectangle2D.Double calculateBounds(
                final Rectangle2D.Double fRaw) {
            // The scan starts from the estimated centre truncated to an integer pixel, which lands
            // inside the box when the estimate is roughly right.
            final double centerLocX = fRaw.getCenterX();
            final double centerLocY = fRaw.getCenterY();
            
            final Point oLoc = new Point(
                    (int)Math.floor(centerLocX),
                    (int)Math.floor(centerLocY));
            
            switch (_fld._type) {
                // Scans each direction for up to 1.7 times the nominal size. Left and right are
                // the first dark pixels, so the width spans from one line to the other; with the
                // left line at 133 and the right at 146, the box is x 133, width 13.
                case B: {
                    final int left = findLeftEdge(oLoc, _fld._width * 1.7);
                    final int right = findRightEdge(oLoc, _fld._width * 1.7);
                    final int top = findTopEdge(oLoc, _fld._height * 1.7);
                    final int bottom = findBottomEdge(oLoc,_fld._height *1.7);
                    return new Rectangle2D.Double(left, top, right - left,
                            bottom - top);
                }
                // Each scan reaches cnt times further than a single box so it can cross the whole
                // run.
                case C: {
                    /*
                     * Find the edges of the whole run of characters, split it
                     * evenly by count and take the requested chunk.
                     */
                    final int cnt = _fld._count;
                
                    final int left = findLeftEdge(oLoc, _fld._width * 1.7 * cnt);
                    final int right = findRightEdge(oLoc, _fld._width * 1.7 * cnt);
                    final int top = findTopEdge(oLoc, _fld._height * 1.7);
                    final int bottom = findBottomEdge(oLoc,_fld._height * 1.7);

                    // Removes one unit per divider before splitting: left 100, right 161 and cnt 5
                    // give (61 - 5) / 5 = 11.2 per box, and box 3 starts at 100 + 2 * 12.2 =
                    // 124.4.
                    final double avgWidth = (right - left - cnt) /
                            ((double)cnt);
                    final double bx = left
                            + (_boxNum - 1) * (1. + avgWidth);
                
                    return new Rectangle2D.Double(bx, top, avgWidth,
                            bottom - top);
                }
                // Keeps the estimated x, width and height and moves the box only vertically.
                case L: {
                    // Corner the bottom.
                    final double hMetric = _fld.apxX() + _fld._width*_fld._count/2.;
                    final Point nLoc = new Point((int)hMetric, oLoc.y);
                    final int bottom = findBottomEdge(
                            nLoc,_fld._height * 1.7);
                    // Top is bottom minus height, so the box rests on the first dark pixel below
                    // its centre, which is the underline.
                    return new Rectangle2D.Double(fRaw.x, bottom - fRaw.height,
                            fRaw.width, fRaw.height);
                }
                case T: {
                    // Find top and bottom from the horizontal center of the line.
                    final double hMetric = _fld.apxX() + _fld._width*_fld._count/2.;
                    final Point nLoc = new Point((int)hMetric, oLoc.y);
                    final int bottom = findBottomEdge(
                            nLoc,_fld._height * 1.7);
                    final int top = findTopEdge(
                            nLoc,_fld._height * 1.7);
                    // Height becomes the gap between the dark pixels found above and below, while
                    // x and width stay at the estimate.
                    return new Rectangle2D.Double(fRaw.x, top, fRaw.width,
                            bottom - top);
                }
            }
            
            return fRaw;
        }
        
        /**
         * These four helpers set the scan direction through dx and dy and keep only the coordinate
         * that direction measures.
         */
        private int findLeftEdge(final Point oLoc, final double maxTests) {
            return findEdge(oLoc, maxTests, -1, 0).x;
        }
        
        private int findRightEdge(final Point oLoc, final double maxTests) {
            return findEdge(oLoc, maxTests, 1, 0).x;
        }
        
        private int findTopEdge(final Point oLoc, final double maxTests) {
            return findEdge(oLoc, maxTests, 0, -1).y;
        }
        
        private int findBottomEdge(final Point oLoc, final double maxTests) {
            return findEdge(oLoc, maxTests, 0, 1).y;
        }
        
        /**
         * Steps one pixel at a time from oLoc in direction (dx, dy) and returns the first pixel
         * darker than BRIGHTNESS; the start pixel itself is not tested.
         */
        private Point findEdge(final Point oLoc, final double fTests,
                final int dx, final int dy) {
            // The budget is ceil(fTests) and the loop runs while it is still 0 or more, so fTests
            // 20.4 allows up to 22 steps.
            int testsLeft = (int)Math.ceil(fTests);
            Point nLoc = oLoc;
            // Stops before the outermost pixels so that every tested point stays inside the image.
            while(testsLeft >= 0
                    && nLoc.x > _RENDEREDIMAGE.getMinX()+1
                    && nLoc.x < _RENDEREDIMAGE.getWidth()-1
                    && nLoc.y > _RENDEREDIMAGE.getMinX()+1
                    && nLoc.y < _RENDEREDIMAGE.getHeight()-1) {
                nLoc = new Point(nLoc.x + dx, nLoc.y + dy);
                final double rList = brightness(nLoc);
                --testsLeft;
                if (rList < BRIGHTNESS) {
                    // First dark pixel in this direction is the edge.
                    return nLoc;
                }
            }
            
            // No edge found: the estimated edge stands in. Every caller searches 1.7 times the
            // estimated size from its centre, so that edge lies fTests / 3.4 away; the search limit
            // would grow the box and move the field's next boxes off it.
            final int half = (int)Math.round(fTests / 3.4);
            // For a box 12 wide, fTests is 20.4 and 20.4 / 3.4 rounds to 6, half the box, so the
            // fallback edge lands 6 pixels from the centre.
            return new Point(oLoc.x + dx * half, oLoc.y + dy * half);
        }
        
        /**
         * Compute brightness of a particular pixel
         */
        private float brightness(final Point p) {
            // getRGB returns packed sRGB even for a gray image, and HSB brightness is the largest
            // channel over 255, so for gray it equals the gray level scaled to 0 to 1.
            final int pixel = _RENDEREDIMAGE.getRGB(p.x, p.y);
            final Color pColor = new Color(pixel);
            final float[] hsv = Color.RGBtoHSB(pColor.getRed(),
                    pColor.getGreen(), pColor.getBlue(), null);
            return hsv[2];
        }
        
        /**
         * Renders the background once into the shared image under _RENDERLOCK; later calls return
         * at once after a render that had the background loaded.
         */
        private void initializeRenderInformation() {
            _RENDERLOCK.lock();
            try {
                if (_HAVEIMAGE)
                    return;

                // No scaling transform is set on the graphics, so image pixels correspond
                // one-to-one with the coordinates used by the field table.
                _RENDEREDIMAGE = new BufferedImage(792, 612,
                        BufferedImage.TYPE_BYTE_GRAY);
                final Graphics2D g = _RENDEREDIMAGE.createGraphics();
                g.setRenderingHint(
                        RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(
                        RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.setRenderingHint(
                        RenderingHints.KEY_RENDERING,
                        RenderingHints.VALUE_RENDER_QUALITY);
                g.setRenderingHint(
                        RenderingHints.KEY_TEXT_ANTIALIASING,
                        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                // drawBackground loads the SVG on its first call, so this nests _BACKGROUNDLOCK
                // inside _RENDERLOCK.
                drawBackground(g);

                // If the SVG failed to load, the flag stays false and the next call renders again;
                // in the meantime the image holds only drawBackground's error text.
                _HAVEIMAGE = _BACKGROUNDLOADED;
            } catch (final Exception ex) {
                // Failures are printed and swallowed, so box lookups carry on with whatever image
                // exists.
                ex.printStackTrace();
            } finally {
                _RENDERLOCK.unlock();
            }
        }
    }
    
    /**
     * One form field: a layout type, a count of boxes, the bottom-left point of the first box
     * (shifted by X and Y) and the nominal box size.
     */
    private static class F {
        private FT _type;
        private Point2D.Double _loc;
        private int _count;
        private double _width, _height;
        
        /**
         * Square boxes: the height equals the width.
         */
        private F(final FT type, final int count,
                final double  x, final double y,
                final double width) {
            this(type, count, x, y, width, width);
        }
        
        private F(final FT type, final int count,
                final double  x, final double y,
                final double width, final double height) {
            _type = type;
            // The offset is applied here, so every coordinate in the table below is relative to
            // (X, Y).
            _loc = new Point2D.Double(X + x, Y + y);
            this._count = count;
            this._width = width;
            this._height = height;
        }
        
        @Override
        public String toString() {
            return "F:T=" + _type
                    + ":C=" + _count
                    + ":L=" + _loc
                    + ":S=" + new Point2D.Double(_width, _height);
        }
        
        @Override
        public boolean equals(final Object o) {
            if (o == this)
                return true;
            if (o == null)
                return false;
            if (!(o instanceof F))
                return false;
            final F bo = (F)o;
            // Compares floored positions and sizes, so fields that differ only in fractions are
            // equal and share cached bounds; widths 7.5 and 7.9 both compare as 7.
            return ObjUtils.equals(_type, bo._type)
                    && ObjUtils.equals(_count, bo._count)
                    && ObjUtils.equals(apxW(), bo.apxW())
                    && ObjUtils.equals(apxH(), bo.apxH())
                    && ObjUtils.equals(apxX(), bo.apxX())
                    && ObjUtils.equals(apxY(), bo.apxY());
        }
        
        @Override
        public int hashCode() {
            // For a field at floored (133, 47) the hash is the type's hash ^ (133 << 11) ^ 47;
            // equal fields share type and floored coordinates, so this agrees with equals.
            final int x = apxX() << 11;
            final int y = apxY();
            return _type.hashCode() ^ x ^ y;
        }
        
        /**
         * Builds new keys numbered 1 to count on each call, and each construction touches
         * _RENDEREDBOUNDS; a count of 0 gives an empty list.
         */
        protected List<FP_LOC> getLocations() {
            final List<FP_LOC> ret = new ArrayList<FP_LOC>();
            for (int i = 1; i <= _count; ++i) {
                ret.add(new FP_LOC(this, i));
            }
            return ret;
        }

        /**
         * A boolean fills one character, and the caller chooses both codes; for example, the '2'
         * for false and '1' for true pair used throughout the section methods.
         */
        protected void draw(final Graphics2D g, final boolean val,
                final char vFalse, final char vTrue) {
            draw(g, "" + (val ? vTrue : vFalse));
        }

        /**
         * Pads with leading zeros to the box count, so 5 in a 2-box field becomes "05"; a value
         * with more digits than boxes keeps only its leading digits when draw(String) truncates
         * it.
         */
        protected void draw(final Graphics2D g, final int val) {
            String sval = "" + val;
            while (sval.length() < _count) {
                sval = "0" + sval;
            }
            draw(g, sval);
        }

        /**
         * Places characters left to right, one per box; extra characters are dropped, and unused
         * boxes get spaces, which FP_LOC.draw skips.
         */
        protected void draw(final Graphics2D g, final String sVal) {
            final FP_LOC[] locF = getLocations().toArray(new FP_LOC[0]);
            final char[] chars = new char[locF.length];
            Arrays.fill(chars, ' ');
            final char[] cVal = sVal.toCharArray();
            for (int i = 0; i < Math.min(chars.length, cVal.length); ++i) {
                chars[i] = cVal[i];
            }
            
            for (int i = 0; i < locF.length; ++i) {
                locF[i].draw(g, chars[i]);
            }
        }
        
        /**
         * Floored accessors give equals and hashCode whole-unit values.
         */
        private int apxW() {
            return (int)Math.floor(_width);
        }
        
        private int apxH() {
            return (int)Math.floor(_height);
        }
        
        private int apxX() {
            return (int)Math.floor(_loc.x);
        }
        
        private int apxY() {
            return (int)Math.floor(_loc.y);
        }
    }
    
//<editor-fold defaultstate="collapsed" desc="Form Fields">

    // Section I

    private static final F S1_Agency = new F(FT.B, 10, 116., 16., 12.);
    /**
     * Arguments are the layout type, box count, x and y of box 1's bottom-left relative to (X, Y),
     * the box width, and an optional height that defaults to the width.
     */
    private static final F S1_MID    = new F(FT.B, 9, 114., 32., 12.);
    private static final F S1_DOT    = new F(FT.B, 8, 357., 18., 12.);
    private static final F S1_DOB    = new F(FT.B, 8, 357., 32., 12.);
    private static final F S1_TMT    = new F(FT.B, 4, 546., 18., 12.);
    private static final F S1_SF     = new F(FT.B, 2, 570., 32., 12.);
    private static final F S1_TT     = new F(FT.B, 2, 732., 18., 12.);
    private static final F S1_R_W    = new F(FT.B, 1, 30., 58., 12.);
    private static final F S1_R_B    = new F(FT.B, 1, 136., 58., 12.);
    private static final F S1_R_I    = new F(FT.B, 1, 218., 58., 12.);
    private static final F S1_R_P    = new F(FT.B, 1, 136., 74., 12.);
    private static final F S1_R_A    = new F(FT.B, 1, 218., 74., 12.);
    private static final F S1_R_H    = new F(FT.B, 1, 218., 98., 12.);
    private static final F S1_SSN    = new F(FT.B, 9, 8., 98., 12.);
    private static final F S1_Gender = new F(FT.B, 1, 332., 58., 12.);
    private static final F S1_SMH    = new F(FT.B, 1, 442., 70., 18., 12.);
    private static final F S1_SSA    = new F(FT.B, 1, 442., 84., 18., 12.);
    private static final F S1_ST     = new F(FT.B, 1, 442., 99., 18., 12.);
    private static final F S1_PRef   = new F(FT.B, 2, 570., 50., 12.);
    private static final F S1_SRef   = new F(FT.B, 2, 570., 66., 12.);
    private static final F S1_PRefAN = new F(FT.B, 10, 636., 50., 12.);
    private static final F S1_SRefAN = new F(FT.B, 10, 636., 66., 12.);
    private static final F S1_CofRes = new F(FT.B, 2, 732., 82., 12.);
    private static final F S1_ZipCode = new F(FT.B,5, 638., 96., 12.);
    private static final F S1_LastFour = new F(FT.B, 4, 708., 96., 12.);

    // Section II

    private static final F S2_Res           = new F(FT.B, 1, 222, 124., 12.);
    /**
     * Section II x values are int literals widened to double; each box is 12 units square.
     */
    private static final F S2_Jail          = new F(FT.B, 1, 222, 182., 12.);
    private static final F S2_LSit          = new F(FT.B, 1,  96, 205., 12.);
    private static final F S2_CH            = new F(FT.B, 1,  222, 205., 12.);
    private static final F S2_Employ        = new F(FT.B, 1, 222, 238., 12.);
    private static final F S2_EmployT       = new F(FT.B, 1, 222, 276., 12.);
    private static final F S2_Educati       = new F(FT.B, 2, 208, 336., 12.);
    private static final F S2_InSchool      = new F(FT.B, 1, 222, 359., 12.);
    private static final F S2_Miltary       = new F(FT.B, 1, 222, 380., 12.);
    private static final F S2_Marital       = new F(FT.B, 1, 222, 400., 12.);
    private static final F S2_Prego         = new F(FT.B, 1, 222, 428., 12.);
    private static final F S2_PregoDOB      = new F(FT.B, 8, 138, 447., 12.);
    private static final F S2_Income        = new F(FT.B, 6, 163, 468., 12.);
    private static final F S2_Dependts      = new F(FT.B, 2, 209, 488., 12.);
    private static final F S2_SSI           = new F(FT.B, 1, 68, 504., 12.);
    private static final F S2_SSDI          = new F(FT.B, 1, 190, 504., 12.);
    private static final F S2_Medicare      = new F(FT.B, 1, 68, 519., 12.);
    private static final F S2_Medicaid      = new F(FT.B, 1, 190, 519., 12.);
    private static final F S2_EnglishW      = new F(FT.B, 1, 478, 130., 12.);
    private static final F S2_PrefLang      = new F(FT.B, 1, 478, 144., 12.);
    /**
     * The one L field: 16 boxes, 7.5 wide and 10 tall, sitting on an underline rather than inside
     * boxes.
     */
    private static final F S2_LangOthr      = new F(FT.L, 16, 356, 150., 7.5, 10.);
    private static final F S2_HandCap1      = new F(FT.B, 2, 376, 165., 12.);
    private static final F S2_HandCap2      = new F(FT.B, 2, 406, 165., 12.);
    private static final F S2_HandCap3      = new F(FT.B, 2, 434, 165., 12.);
    private static final F S2_HandCap4      = new F(FT.B, 2, 464, 165., 12.);
    private static final F S2_LegalSta      = new F(FT.B, 2, 318, 186., 12.);
    private static final F S2_CmtCnty       = new F(FT.B, 2, 463, 186., 12.);
    private static final F S2_Tabacco       = new F(FT.B, 2, 466, 216., 12.);
    private static final F S2_PP1           = new F(FT.B, 3, 368, 240., 12.);
    private static final F S2_PPDU1         = new F(FT.B, 2, 382, 254., 12.);
    private static final F S2_PPRoute1      = new F(FT.B, 1, 392, 268., 12.);
    private static final F S2_PPFreq1       = new F(FT.B, 1, 392, 280., 12.);
    private static final F S2_PPAge1        = new F(FT.B, 2, 382, 294., 12.);
    private static final F S2_PP2           = new F(FT.B, 3, 408, 240., 12.);
    private static final F S2_PPDU2         = new F(FT.B, 2, 422, 254., 12.);
    private static final F S2_PPRoute2      = new F(FT.B, 1, 435, 268., 12.);
    private static final F S2_PPFreq2       = new F(FT.B, 1, 435, 280., 12.);
    private static final F S2_PPAge2        = new F(FT.B, 2, 422, 294., 12.);
    private static final F S2_PP3           = new F(FT.B, 3, 458, 240., 12.);
    private static final F S2_PPDU3         = new F(FT.B, 2, 466, 254., 12.);
    private static final F S2_PPRoute3      = new F(FT.B, 1, 480, 268., 12.);
    private static final F S2_PPFreq3       = new F(FT.B, 1, 480, 280., 12.);
    private static final F S2_PPAge3        = new F(FT.B, 2, 466, 294., 12.);
    private static final F S2_LvlCare       = new F(FT.B, 2, 466, 307., 12.);
    
    /**
     * Nine two-box rows 12 units apart, filled with formatCAR's two-character strings.
     */
    private static final F S2_CAR1 = new F(FT.B, 2, 356, 330., 12.);
    private static final F S2_CAR2 = new F(FT.B, 2, 356, 342., 12.);
    private static final F S2_CAR3 = new F(FT.B, 2, 356, 354., 12.);
    private static final F S2_CAR4 = new F(FT.B, 2, 356, 366., 12.);
    private static final F S2_CAR5 = new F(FT.B, 2, 356, 378., 12.);
    private static final F S2_CAR6 = new F(FT.B, 2, 356, 390., 12.);
    private static final F S2_CAR7 = new F(FT.B, 2, 356, 402., 12.);
    private static final F S2_CAR8 = new F(FT.B, 2, 356, 414., 12.);
    private static final F S2_CAR9 = new F(FT.B, 2, 356, 426., 12.);
    
    /**
     * One-box rows 12 units apart for formatASI, with a parallel column at x 478 for formatTASI.
     */
    private static final F S2_ASI1 = new F(FT.B, 1, 348, 448., 12.);
    private static final F S2_ASI2 = new F(FT.B, 1, 348, 460., 12.);
    private static final F S2_ASI3 = new F(FT.B, 1, 348, 472., 12.);
    private static final F S2_ASI4 = new F(FT.B, 1, 348, 484., 12.);
    private static final F S2_ASI5 = new F(FT.B, 1, 348, 496., 12.);
    private static final F S2_ASI6 = new F(FT.B, 1, 348, 508., 12.);
    private static final F S2_ASI7 = new F(FT.B, 1, 348, 520., 12.);
    
    private static final F S2_TASI1 = new F(FT.B, 1, 478, 448., 12.);
    private static final F S2_TASI2 = new F(FT.B, 1, 478, 460., 12.);
    private static final F S2_TASI3 = new F(FT.B, 1, 478, 472., 12.);
    private static final F S2_TASI4 = new F(FT.B, 1, 478, 484., 12.);
    private static final F S2_TASI5 = new F(FT.B, 1, 478, 496., 12.);
    private static final F S2_TASI6 = new F(FT.B, 1, 478, 508., 12.);
    private static final F S2_TASI7 = new F(FT.B, 1, 478, 520., 12.);
    
    private static final F S2_CntLOFSc      = new F(FT.B, 2, 726, 116., 12.);
    private static final F S2_SMI           = new F(FT.B, 1, 613, 134., 12.);
    private static final F S2_SED           = new F(FT.B, 1, 740, 134., 12.);
    private static final F S2_A30D          = new F(FT.B, 2, 732, 156., 12.);
    private static final F S2_A12M          = new F(FT.B, 2, 732, 172., 12.);
    private static final F S2_SH30D         = new F(FT.B, 2, 732, 192., 12.);
    private static final F S2_CaseNum       = new F(FT.B,10, 634, 228., 12.);
    private static final F S2_TheraNPI      = new F(FT.B,10, 634, 249., 12.);
    
    // Section III and Address
    
    private static final F S3_OJA           = new F(FT.B,  1, 573, 324., 12.);
    /**
     * Section III boxes, written only by drawSection3.
     */
    private static final F S3_DHS           = new F(FT.B,  1, 671, 324., 12.);
    private static final F S3_RestPlac      = new F(FT.B,  1, 742, 346., 12.);
    private static final F S3_RP90D         = new F(FT.B,  2, 729, 395., 12.);
    private static final F S3_SH90D         = new F(FT.B,  2, 729, 421., 12.);
    private static final F S3_SAAbs90D      = new F(FT.B,  2, 729, 458., 12.);
    private static final F S3_SASus90D      = new F(FT.B,  2, 729, 480., 12.);
    private static final F S3_USSus90D      = new F(FT.B,  2, 729, 515., 12.);
    
    /**
     * Name and address rows are T fields at y 542 and 558 with boxes 16 tall, so each box's height
     * is snapped between the lines above and below.
     */
    private static final F SADDR_LName = new F(FT.T, 15, 94., 542., 9., 16.);
    private static final F SADDR_Maid  = new F(FT.T, 13, 280., 542., 10., 16.);
    private static final F SADDR_FName = new F(FT.T, 13, 444., 542., 10., 16.);
    private static final F SADDR_MName = new F(FT.T,  7, 606., 542., 10., 16.);
    private static final F SADDR_Suffx = new F(FT.T,  4, 708., 542., 10., 16.);
    private static final F SADDR_A1    = new F(FT.T,  25,  56, 558., 10., 16.);
    private static final F SADDR_A2    = new F(FT.T,  14, 340, 558., 10., 16.);
    private static final F SADDR_City  = new F(FT.T,  12, 522, 558., 10., 16.);
    private static final F SADDR_State = new F(FT.T,  2, 692, 558., 10., 16.);
//</editor-fold>
    public static void drawBackground(final Graphics2D g) {
        // Paints the background after the first call loads it; if loading failed, it writes a red
        // notice near the top of the page instead.
        loadBackground();
        if (_BACKGROUNDLOADED) {
            _BACKGROUND.primitivePaint(g);
            
            if (DEBUG_LAYOUT) {
                try {
                    // Debug overlay of every field's located boxes; any exception it throws is
                    // printed and drawing continues.
                    drawForegroundBounds(g);
                } catch (final Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            g.setColor(Color.red);
            final String s = "UNABLE TO LOAD CDC FORM BACKGROUND IMAGE";
            final int xLoc = 255;
            final int yLoc = 10 + 12;
            g.drawString(s, xLoc, yLoc);
        }
    }
    
    /**
     * Writes every section in turn; nothing is drawn unless the background has loaded, since box
     * positions come from the background's rendered image.
     */
    public static void drawForeground(final Graphics2D g, final Session ses,
            final PriorAuth pa, final Patient patient) {
        if (_BACKGROUNDLOADED) {
            drawSection1(g, ses, pa, patient);
            drawSection2(g, ses, pa, patient);
            drawSection3(g, ses, pa, patient);
            drawSectionAddress(g, ses, pa, patient);
        }
    }
    
    private static String findAgencyId(final Session ses,
            final PriorAuth pa, final Patient patient) {
        // Agency boxes get account4 of the facility payor set for the main payor; with no set, the
        // empty string leaves them blank.
        final FacilityPayorSet fps = pa.getFacilityPayorSet(ses,
                pa.getMainPayor());
        if (fps != null) {
            return fps.getAccount4();
        } else {
            return "";
        }
    }
    private static String findMemberId(final Session ses,
            final PriorAuth pa, final Patient patient) {
        // Member id boxes get account1 of the patient payor set for the main payor, or stay blank.
        final PatientPayorSet pps = pa.getPatientPayorSet(ses,
                pa.getMainPayor());
        if (pps != null) {
            return pps.getAccount1();
        } else {
            return "";
        }
    }
    private static boolean isMedicare(final Session ses, final PriorAuth pa,
            final Patient patient) {
        // Falls back to the CM facility when the PA has none; with neither, the answer is false.
        Facility facility = pa.getFacility();
        if (facility == null) {
            facility = pa.getCMFacility();
        }
        if (facility == null)
            return false;
        // Looks up payors as of the PA's effective date, or today when the PA has none.
        final LocalDate effective = pa.getEffective() != null
                ? pa.getEffective().toLocalDate() : new LocalDate();
        // True as soon as any payor for this patient and facility has the OKMEDICARE bill type.
        for (final Payor payor : ses.getPatientPayors(facility, patient, null, effective)) {
            if (payor.getBillType() == Payor.BillType.OKMEDICARE) {
                return true;
            }
        }
        return false;
    }
    private static boolean isMedicaid(final Session ses, final PriorAuth pa,
            final Patient patient) {
        Facility facility = pa.getFacility();
        if (facility == null) {
            facility = pa.getCMFacility();
        }
        if (facility == null)
            return false;
        final LocalDate effective = pa.getEffective() != null
                ? pa.getEffective().toLocalDate() : new LocalDate();
        // Same lookup as isMedicare, matching the OKMEDICAID bill type instead.
        for (final Payor payor : ses.getPatientPayors(facility, patient, null, effective)) {
            if (payor.getBillType() == Payor.BillType.OKMEDICAID) {
                return true;
            }
        }
        return false;
    }
    private static String findClinicianOfRecord(final Session ses,
            final PriorAuth pa) {
        TherapistPayorSet fps = null;
        // The therapist and set number recorded on the PA decide which therapist payor set
        // supplies the account.
        final int set = pa.getBasic1().getTherapistPayorSet();
        final Therapist th = pa.getBasic1().getTherapist();
        
        // Takes the first set matching the therapist and main payor, then replaces it with any
        // later match whose set number equals the PA's. With sets 2, 1, 3 and a wanted set of 3,
        // set 3 wins; with a wanted set of 5, set 2 stays.
        for (final TherapistPayorSet candidate : ses.getTherapistPayorSets()) {
            if (th != null && th.getId() == candidate.getTherapist()) {
                if (candidate.getPayor() == pa.getMainPayor()) {
                    if (fps == null || set == candidate.getSet()) {
                        fps = candidate;
                    }
                }
            }
        }
        // With no therapist on the PA or no matching set, the boxes stay blank.
        if (fps == null) {
            return "";
        }

        return fps.getAccount1();
    }
    
    private static void drawSection1(final Graphics2D g, final Session ses,
            final PriorAuth pa, final Patient patient) {
        // A present Basic2 marks a PA that carries the extra Basic2 data; it gates the
        // level-of-care comparison below.
        final boolean oldVer = pa.getBasic2() != null;
        
        S1_Agency.draw(g, findAgencyId(ses, pa, patient));
        S1_MID.draw(g, findMemberId(ses, pa, patient));
        
        // The transaction date and time come from the effective date, or from now when the PA has
        // none.
        DateTime pdt = new DateTime();
        if (pa.getEffective() != null)
            pdt = pa.getEffective();
        
        // "MMddyyyy" gives exactly 8 digits for the 8 date boxes, and "HHmm" gives 4 for the 4
        // time boxes.
        DateTimeFormatter dt = DateTimeFormat.forPattern("MMddyyyy");
        DateTimeFormatter tm = DateTimeFormat.forPattern("HHmm");
        
        S1_DOT.draw(g, dt.print(pdt));
        S1_DOB.draw(g, dt.print(pa.getDoB()));
        
        S1_TMT.draw(g, tm.print(pdt));
        S1_SF.draw(g, pa.getBasic1().getServiceFocus().getAPSCode());
        
        // Derive the transaction type from the PA type when none is set.
        int transType = pa.getTransType();
        
        // Zero means no type was entered, so one is derived from the PA type: FIRSTCONTACT gives
        // 27, PREAUTH 21, INITIAL and CINITIAL 23, and EXTENSION and CEXTENSION 42.
        if (transType == 0) {
            if (pa.getPAType() == PriorAuth.PAType.FIRSTCONTACT) {
                transType = 27;
            } else if (pa.getPAType() == PriorAuth.PAType.PREAUTH) {
                transType = 21;
            } else if (pa.getPAType() == PriorAuth.PAType.CINITIAL
                    || pa.getPAType() == PriorAuth.PAType.INITIAL) {
                transType = 23;
            } else if (pa.getPAType() == PriorAuth.PAType.CEXTENSION
                    || pa.getPAType() == PriorAuth.PAType.EXTENSION) {
                transType = 42;
            } else {
                // Any other PA type gives 40 when the previous PA's level of care differs from
                // this one's, and 41 otherwise, including when no previous PA or Basic2 exists.
                final PriorAuth pre = pa.getPrevPriorAuth();
                if (pre != null && pre.getBasic2() != null && oldVer
                        && pre.getBasic2().getLevelCare()
                        != pa.getBasic2().getLevelCare()) {
                    transType = 40;
                } else {
                    transType = 41;
                }
            }
        }
        // The int overload pads to the two boxes, so a derived 27 is drawn as "27" and a stored
        // single digit gains a leading zero.
        S1_TT.draw(g, transType);
        
        // Race list indices map to boxes in a fixed order (0, 3, 1, 5, 2, 4); set entries write
        // '1' and unset entries stay blank, except S1_R_H, which writes '2' when unset.
        S1_R_W.draw(g, pa.getBasic1().getRace().get(0), ' ', '1');
        S1_R_B.draw(g, pa.getBasic1().getRace().get(3), ' ', '1');
        S1_R_I.draw(g, pa.getBasic1().getRace().get(1), ' ', '1');
        S1_R_P.draw(g, pa.getBasic1().getRace().get(5), ' ', '1');
        S1_R_A.draw(g, pa.getBasic1().getRace().get(2), ' ', '1');
        S1_R_H.draw(g, pa.getBasic1().getRace().get(4), '2', '1');
        
        S1_SSN.draw(g, patient.getSSN());
        S1_Gender.draw(g, patient.getGender().getCode());
        
        // Bit of a hack right now.  I use monospaced font and fake it.
        String alert = pa.getBasic1().getAlert();
        // Padding to at least 50 characters keeps the substrings below in range; the lines take
        // 16, 16 and the remaining 18 or more characters.
        while (alert.length() < 50) {
            alert += " ";
        }
        final String tL1 = alert.substring(0, 16);
        final String tL2 = alert.substring(16, 32);
        final String tL3 = alert.substring(32);
        
        // This font stays set on g after the method returns; the F fields are unaffected because
        // they draw with TextLayout and their own fonts.
        g.setFont(new Font("Monospaced", Font.PLAIN, 7));
        // These positions are absolute page coordinates and are not shifted by X and Y like the F
        // fields.
        g.drawString(tL1, 261, 114);
        g.drawString(tL2, 261, 121);
        g.drawString(tL3, 261, 127);
        
        S1_SMH.draw(g, pa.getBasic1().getMentalHealthScreenResult().getAPSCode());
        S1_SSA.draw(g, pa.getBasic1().getSubstanceAbuseScreenResult().getAPSCode());
        S1_ST.draw(g, pa.getBasic1().getTraumaScreenResult().getAPSCode());

        S1_PRef.draw(g, pa.getBasic1().getCDCPrimary().getAPSCode());
        S1_PRefAN.draw(g, pa.getBasic1().getCDCPrimaryNumber());
        S1_SRef.draw(g, pa.getBasic1().getCDCSecondary().getAPSCode());
        S1_SRefAN.draw(g, pa.getBasic1().getCDCSecondaryNumber());
        
        // County of residence code fills the two county boxes.
        S1_CofRes.draw(g, pa.getResidence().getCountyOfResidence().getCode());
        
        // The first 5 characters of the zip go in the zip boxes and anything after in the last
        // four; a shorter zip leaves the last four blank.
        String zip = pa.getResidence().getZipOfResidence();
        // The whole zip is passed to the 5 zip boxes, and draw keeps only its first 5 characters;
        // "123456789" draws "12345" there and "6789" in the last four.
        String zip4 = zip.substring(Math.min(5, zip.length()));
        
        S1_ZipCode.draw(g, zip);
        S1_LastFour.draw(g, zip4);
    }
    
    /**
     * Format CAR score as two digits, 99 when outside 1-50.
     */
    private static String formatCAR(final int score) {
        // For example, 7 gives "07", 50 gives "50", and 0 or 51 gives "99".
        if (score < 1 || score > 50)
            return "99";
        if (score < 10)
            return "0" + score;
        return "" + score;
    }
    /**
     * ASI is only printed for customers over 18
     */
    private static String formatASI(final int score, final Patient patient) {
        // The age test uses today's date, not the PA's; a single space draws nothing, so the whole
        // ASI column stays blank for younger patients.
        if (!Patient.isOver18(new LocalDate(), patient.getDoB())) {
            return " ";
        }
        
        // Scores outside 0 to 9 print "X" rather than a digit.
        if (score < 0 || score > 9)
            return "X";
        return "" + score;
    }
    
    /**
     * TASI is only printed for customers 12-17
     */
    private static String formatTASI(final int score, final Patient patient) {
        // Also checked against today's date; out-of-range patients leave the TASI column blank.
        if (!Patient.is12to17(new LocalDate(), patient.getDoB())) {
            return " ";
        }
        
        // Scores outside 0 to 4 print "X".
        if (score < 0 || score > 4)
            return "X";
        return "" + score;
    }
    
    private static void drawSection2(final Graphics2D g, final Session ses,
            final PriorAuth pa, final Patient patient) {
        // Fields taken from Basic2 are drawn only when it is present, and the rest of the method
        // draws from Basic1, Residence and the payor lookups.
        final boolean oldVer = pa.getBasic2() != null;
        
        // Each null check leaves its boxes blank instead of drawing a code.
        if (pa.getResidence().getCurrentResidence() != null) {
            S2_Res.draw(g, pa.getResidence().getCurrentResidence().getAPSCode());
        }
        if (pa.getResidence().getIncarcerationStatus() != null) {
            S2_Jail.draw(g, pa.getResidence().getIncarcerationStatus().getAPSCode());
        }
        if (pa.getResidence().getLivingSituation() != null) {
            S2_LSit.draw(g, pa.getResidence().getLivingSituation().getAPSCode());
        }
        
        if (pa.getBasic1().getLanguage() != null) {
            S2_PrefLang.draw(g, pa.getBasic1().getLanguage().getAPSCode());
        }
        // Yes/no boxes use '1' for true and '2' for false, and the section keeps this convention
        // throughout.
        S2_CH.draw(g, pa.getResidence().isChronicHomlessness(), '2', '1');
        // An int grade is zero-padded to the two boxes, so 9 draws "09".
        S2_Educati.draw(g, pa.getBasic1().getHighestGrade());
        S2_InSchool.draw(g, pa.getBasic1().getFlag(1), '2', '1');
        S2_EnglishW.draw(g, pa.getBasic1().speaksEnglishWell(), '2', '1');
        S2_Medicare.draw(g, isMedicare(ses, pa, patient), '2', '1');
        S2_Medicaid.draw(g, isMedicaid(ses, pa, patient), '2', '1');
        // The GAF value is zero-padded into the two boxes when a diagnosis exists.
        if (pa.getDiagnosis() != null)
            S2_CntLOFSc.draw(g, pa.getDiagnosis().getGAF());
        
        if (oldVer && pa.getBasic2().getEmployment() != null) {
            S2_Employ.draw(g, pa.getBasic2().getEmployment().getId());
        }
        if (oldVer && pa.getBasic2().getEmploymentType() != null) {
            S2_EmployT.draw(g, pa.getBasic2().getEmploymentType().getAPSCode());
        }
        
        if (pa.getBasic1().getMilitaryStatus() != null) {
            S2_Miltary.draw(g, pa.getBasic1().getMilitaryStatus().getAPSCode());
        }
        
        if (pa.getBasic1().getMarital() != null) {
            S2_Marital.draw(g, pa.getBasic1().getMarital().getId());
        }
        
        if (oldVer) {
            S2_Prego.draw(g, pa.getBasic2().isPregnant(), '2', '1');
        }
        
        DateTimeFormatter dt = DateTimeFormat.forPattern("MMddyyyy");
        if (oldVer && pa.getBasic2().getDueDate() != null) {
            S2_PregoDOB.draw(g, dt.print(pa.getBasic2().getDueDate()));
        }
        if (oldVer) {
            // Annual income is zero-padded to six boxes.
            S2_Income.draw(g, pa.getBasic2().getAnnualIncome());
        }
        if (oldVer) {
            S2_Dependts.draw(g, pa.getBasic2().getDependents());
        }
        
        if (oldVer) {
            // Basic2 flag 1 feeds the SSDI box and flag 0 feeds the SSI box.
            S2_SSDI.draw(g, pa.getBasic2().getFlag(1), '2', '1');
        }
        if (oldVer) {
            S2_SSI.draw(g, pa.getBasic2().getFlag(0), '2', '1');
        }
        
        // Other-language text fills the 16 underlined boxes as entered, without uppercasing.
        S2_LangOthr.draw(g, pa.getBasic1().getOtherLang());

        if (pa.getResidence().getLegalStatus() != null) {
            S2_LegalSta.draw(g, pa.getResidence().getLegalStatus().getAPSCode());
        }

        if (pa.getResidence().getCountyOfCommitment() != null) {
            S2_CmtCnty.draw(g, pa.getResidence().getCountyOfCommitment().getCode());
        }
        
        if (oldVer && pa.getBasic2().getLevelCare() != null) {
            S2_LvlCare.draw(g, pa.getBasic2().getLevelCare().getAPSCode());
        }
        
        if (oldVer) {
            // Reads the first four handicap entries, so getHandicaps must return at least four
            // non-null items.
            S2_HandCap1.draw(g, pa.getBasic2().getHandicaps()[0].getId());
            S2_HandCap2.draw(g, pa.getBasic2().getHandicaps()[1].getId());
            S2_HandCap3.draw(g, pa.getBasic2().getHandicaps()[2].getId());
            S2_HandCap4.draw(g, pa.getBasic2().getHandicaps()[3].getId());
        
            S2_Tabacco.draw(g, pa.getBasic2().getTabaccoUse());

            // Three parallel columns, each giving the problem, drug used, route, frequency and age
            // of first use for one of the three drug records.
            S2_PP1.draw(g, pa.getBasic2().getProblem1().getAPSCode());
            S2_PPDU1.draw(g, pa.getBasic2().getDrug1().getDrugUsed().getAPSCode());
            S2_PPRoute1.draw(g, pa.getBasic2().getDrug1().getDrugMethod().getAPSCode());
            S2_PPFreq1.draw(g, pa.getBasic2().getDrug1().getDrugFrequency().getAPSCode());
            S2_PPAge1.draw(g, pa.getBasic2().getDrug1().getFirstUse());

            S2_PP2.draw(g, pa.getBasic2().getProblem2().getAPSCode());
            S2_PPDU2.draw(g, pa.getBasic2().getDrug2().getDrugUsed().getAPSCode());
            S2_PPRoute2.draw(g, pa.getBasic2().getDrug2().getDrugMethod().getAPSCode());
            S2_PPFreq2.draw(g, pa.getBasic2().getDrug2().getDrugFrequency().getAPSCode());
            S2_PPAge2.draw(g, pa.getBasic2().getDrug2().getFirstUse());

            S2_PP3.draw(g, pa.getBasic2().getProblem3().getAPSCode());
            S2_PPDU3.draw(g, pa.getBasic2().getDrug3().getDrugUsed().getAPSCode());
            S2_PPRoute3.draw(g, pa.getBasic2().getDrug3().getDrugMethod().getAPSCode());
            S2_PPFreq3.draw(g, pa.getBasic2().getDrug3().getDrugFrequency().getAPSCode());
            S2_PPAge3.draw(g, pa.getBasic2().getDrug3().getFirstUse());
        }
        
        // Every CAR score goes through formatCAR, so missing or out-of-range scores print "99".
        if (pa.getCAR() != null) {
            S2_CAR1.draw(g, formatCAR(pa.getCAR().getFeelingsScore()));
            S2_CAR2.draw(g, formatCAR(pa.getCAR().getThinkingScore()));
            S2_CAR3.draw(g, formatCAR(pa.getCAR().getDrugScore()));
            S2_CAR4.draw(g, formatCAR(pa.getCAR().getMedicalScore()));
            S2_CAR5.draw(g, formatCAR(pa.getCAR().getFamilyScore()));
            S2_CAR6.draw(g, formatCAR(pa.getCAR().getInterpersonalScore()));
            S2_CAR7.draw(g, formatCAR(pa.getCAR().getRoleScore()));
            S2_CAR8.draw(g, formatCAR(pa.getCAR().getSocioLegalScore()));
            S2_CAR9.draw(g, formatCAR(pa.getCAR().getSelfCareScore()));
        }
        
        // Both columns are drawn, and each formatter blanks its own column when the patient's age
        // does not match.
        if (pa.getASI() != null) {
            S2_ASI1.draw(g, formatASI(pa.getASI().getASIMedical(), patient));
            S2_ASI2.draw(g, formatASI(pa.getASI().getASIEmploy(), patient));
            S2_ASI3.draw(g, formatASI(pa.getASI().getASIAlcoholUse(), patient));
            S2_ASI4.draw(g, formatASI(pa.getASI().getASIDrugUse(), patient));
            S2_ASI5.draw(g, formatASI(pa.getASI().getASILegalStatus(), patient));
            S2_ASI6.draw(g, formatASI(pa.getASI().getASIFamily_Social(), patient));
            S2_ASI7.draw(g, formatASI(pa.getASI().getASIPsychStatus(), patient));
            
            
            S2_TASI1.draw(g, formatTASI(pa.getASI().getTASIChemical(), patient));
            S2_TASI2.draw(g, formatTASI(pa.getASI().getTASISchool(), patient));
            S2_TASI3.draw(g, formatTASI(pa.getASI().getTASIEmpSup(), patient));
            S2_TASI4.draw(g, formatTASI(pa.getASI().getTASIFamily(), patient));
            S2_TASI5.draw(g, formatTASI(pa.getASI().getTASIPeerSoc(), patient));
            S2_TASI6.draw(g, formatTASI(pa.getASI().getTASILegal(), patient));
            S2_TASI7.draw(g, formatTASI(pa.getASI().getTASIPsychiatric(), patient));
        }
        
        if (oldVer) {
            // Basic2 flag 3 feeds the SMI box and flag 2 feeds the SED box.
            S2_SMI.draw(g, pa.getBasic2().getFlag(3), '2', '1');
        }
        if (oldVer) {
            S2_SED.draw(g, pa.getBasic2().getFlag(2), '2', '1');
        }
        
        if (oldVer) {
            // Arrest and self-help counts are zero-padded to two boxes each.
            S2_A30D.draw(g, pa.getBasic2().getArrest30Days());
        }
        if (oldVer) {
            S2_A12M.draw(g, pa.getBasic2().getArrest12Months());
        }
        if (oldVer) {
            S2_SH30D.draw(g, pa.getBasic2().getSelfHelp30Day());
        }
        
        // Case number fills 10 boxes, truncated or padded with spaces.
        S2_CaseNum.draw(g, pa.getBasic1().getCaseNumber());
        S2_TheraNPI.draw(g, findClinicianOfRecord(ses, pa));
    }

    /**
     * Section 3, which a minority will need to fill out.
     */
    private static void drawSection3(final Graphics2D g, final Session ses,
            final PriorAuth pa, final Patient patient) {
        // Only children under 18 will see any of this section, so if the user
        // age is too high, just bail now...
        if (Patient.isOver18(new LocalDate(), patient.getDoB()))
            return;

        // Custody flags use the same '1' for true and '2' for false convention.
        S3_OJA.draw(g, pa.getResidence().getCustodyInfo().isOJA(), '2', '1');
        S3_DHS.draw(g, pa.getResidence().getCustodyInfo().isDHS(), '2', '1');
        
        S3_RestPlac.draw(g, pa.getResidence().getRestrictivePlacement().getAPSCode());
        
        // The 90-day counts come from Basic2 and are skipped when it is absent.
        if (pa.getBasic2() != null) {
            S3_RP90D.draw(g, pa.getBasic2().getRestrictivePlacement90Day());
            S3_SH90D.draw(g, pa.getBasic2().getSelfHarm90Day());
            S3_SAAbs90D.draw(g, pa.getBasic2().getSchoolAbsent90Day());
            S3_SASus90D.draw(g, pa.getBasic2().getSchoolSuspend90Day());
            S3_USSus90D.draw(g, pa.getBasic2().getDayCareSuspend90Day());
        }
    }
    
    /**
     * Patient name and address section.
     */
    private static void drawSectionAddress(final Graphics2D g, final Session ses,
            final PriorAuth pa, final Patient patient) {
        // Name parts are uppercased before drawing; the suffix is written with toString as is.
        final APSName ptName = pa.getPatientName();
        
        // Last Name
        SADDR_LName.draw(g, ptName.getLast().toUpperCase());
        // Maiden
        SADDR_Maid.draw(g, ptName.getMaiden().toUpperCase());
        // First Name
        SADDR_FName.draw(g, ptName.getFirst().toUpperCase());
        // Middle Name
        SADDR_MName.draw(g, ptName.getMiddle().toUpperCase());
        // Suffix
        SADDR_Suffx.draw(g, ptName.getSuffix().toString());
        
        // Address lines, city and state code are uppercased and truncated to each row's box count.
        SADDR_A1.draw(g, pa.getResidence().getAddress().getAddr1().toUpperCase());
        SADDR_A2.draw(g, pa.getResidence().getAddress().getAddr2().toUpperCase());
        SADDR_City.draw(g, pa.getResidence().getAddress().getCity().toUpperCase());
        SADDR_State.draw(g, pa.getResidence().getAddress().getState().getCode().toUpperCase());
    }

    /**
     * Debug overlay: it marks the origin, then for each box of every S1_, S2_, S3_ and SADDR_
     * field draws a red ellipse at three quarters of the located size, a blue dot at the field's
     * estimated point and a black dot at the located centre.
     */
    private static void drawForegroundBounds(final Graphics2D g)
            throws Exception {
        final Class c = CDCLayout.class;
        final Stroke origS = g.getStroke();
        final Color origC = g.getColor();
        
        g.setColor(Color.BLUE);
        g.fill(new Ellipse2D.Double(X,Y, 5., 5.));
        g.setColor(Color.RED);
        g.fill(new Ellipse2D.Double(X,Y, 3., 3.));
        g.setColor(Color.BLACK);
        g.fill(new Ellipse2D.Double(X,Y, 1., 1.));
        
        g.setColor(Color.RED);
        // Selects fields by name prefix through reflection, so a new field is included only when
        // it is named with one of these prefixes.
        for (final Field ff : c.getDeclaredFields()) {
            if (!ff.getName().startsWith("S1_")
                    && !ff.getName().startsWith("S2_")
                    && !ff.getName().startsWith("S3_")
                    && !ff.getName().startsWith("SADDR_"))
                continue;
            
            F working = null;
            try {
                working = (F)ff.get(null);
            } catch (final ClassCastException cce) {}
            
            if (working != null) {
                for (final FP_LOC corner : working.getLocations()) {
                    System.out.println("Working on '"+corner+"'");
                    // For a located box of 13 by 13, the red ellipse is 9.75 across and centred on
                    // the box.
                    final double woff = corner.getBounds().width * 3.f / 4.f;
                    final double hoff = corner.getBounds().height * 3.f / 4.f;
                    final double x1 = corner.getBounds().getCenterX();
                    final double y1 = corner.getBounds().getCenterY();
                    
                    final double x = x1 - woff / 2.;
                    final double y = y1 - hoff / 2.;

                    g.setColor(Color.RED);
                    g.fill(new Ellipse2D.Double(x, y, woff, hoff));
                    g.setColor(Color.BLUE);
                    
                    final Ellipse2D.Double elip = new Ellipse2D.Double(corner._fld._loc.x, corner._fld._loc.y, 2., 2.);
                    System.out.println("Have est left at " + elip.x + "@" + elip.y);
                    g.fill(elip);

                    
                    g.fill(elip);
                    
                    g.setColor(Color.BLACK);
                    g.fill(new Ellipse2D.Double(x1, y1, 1., 1.));
                    System.out.println("Finished '"+corner+"'");
                }
            }
        }
        
        g.setColor(origC);
        g.setStroke(origS);
    }

    private static void loadBackground() {
        // Loads the SVG at most once; a missing resource or a failed parse leaves
        // _BACKGROUNDLOADED false so a later call retries.
        _BACKGROUNDLOCK.lock();
        try {
            if (_BACKGROUNDLOADED)
                return;

            final GVTBuilder builder = new GVTBuilder();
            final UserAgentAdapter adapt = new UserAgentAdapter();
            final DocumentLoader loader = new DocumentLoader(adapt);
            final String iName = "dvns/milan/CDC_20111001.svg";
            // Resolves the SVG from the classpath through this class's loader.
            final URL imageURL = CDCLayout.class.getClassLoader().getResource(iName);
            if (imageURL == null) {
                System.out.println("Unable to locate file " + iName);
            } else {
                final Document doc = loader.loadDocument(imageURL.toString());
                BridgeContext bridge = new BridgeContext(adapt);
                GraphicsNode node = builder.build(bridge, doc);
                // Takes the first child of the root composite node as the background; a root of
                // another shape throws, which the catch below prints, leaving the background
                // unloaded.
                node = (GraphicsNode)((CompositeGraphicsNode)node).getChildren().get(0);
                _BACKGROUND = node;
                _BACKGROUNDLOADED = true;
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        } finally {
            _BACKGROUNDLOCK.unlock();
        }
    }
}
