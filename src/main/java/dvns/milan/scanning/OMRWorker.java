/*
 * Runs a worker that connects to a job server over a socket, repeatedly asks for work, and for
 * each scanned page image locates registration dots, straightens the image and reads a page
 * identifier from the strip between the dots. Messages are framed by Transaction: a short length,
 * a short request id, then a body written through getSendStream; send flushes it and returns a
 * stream positioned after the reply's header. processPage chains findDots, flip (when the first
 * dot is in the lower half), fixAlignment and getPageId, and these share one dots list that flip
 * and fixAlignment rewrite in place, so getPageId must run after fixAlignment. Character boxes for
 * the identifier are found by seeding small all-black squares and growing them with the grow
 * methods.
 */
package dvns.milan.scanning;

import dvns.scan.ocr.NumberFont;
import dvns.util.ImageUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.awt.image.Raster;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

public class OMRWorker {

    /**
     * Lowest accepted pixel distance between the first two ordered dots; findDots returns null
     * below it.
     */
    private static final int MINDOTDIST = 1275;

    /**
     * Highest accepted pixel distance between the first two ordered dots; findDots returns null
     * above it.
     */
    private static final int MAXDOTDIST = 1338;

    // expected size of a registration dot, in pixels
    static private final float DOT_WIDTH = 50.75f;

    /**
     * Truncated to 49 wherever an int is needed, as DOT_WIDTH truncates to 50, so the kernel is 50
     * by 49.
     */
    static private final float DOT_HEIGHT = 49.0f;

    /**
     * One request/reply exchange. The send stream is consumed once and then cleared to null, so
     * each Transaction can be sent only once and a new one is built per message.
     */
    static private class Transaction {
        private short _id;
        private DataOutputStream _out;
        private InputStream _in;
        private ByteArrayOutputStream _buf;

        public Transaction(short id, DataOutputStream out, InputStream in) {
            _id = id;
            _out = out;
            _in = in;
        }

        /**
         * Optional; gives a buffer for the request body, which send measures and writes after the
         * header. A second call, or a call after send, throws.
         */
        public DataOutputStream getSendStream() {
            if ( _out == null ) {
                throw new RuntimeException("I've already been sent.");
            }
            if ( _buf != null ) {
                throw new RuntimeException("Can't call me twice.");
            }
            _buf = new ByteArrayOutputStream();
            return new DataOutputStream( _buf );
        }

        /**
         * Writes length as body size plus 2 (the id's two bytes), so a 10-byte body gives 12 and
         * an empty request gives 2. It then reads and discards the reply's length and id, leaving
         * the caller at the reply body.
         */
        public DataInputStream send() throws IOException {
            if ( _out == null ) {
                throw new RuntimeException("I've already been sent.");
            }
            byte[] data = null;
            if ( _buf != null ) {
                data = _buf.toByteArray();
            }
            _out.writeShort( (short) ((_buf == null) ? 2 : data.length + 2) );
            _out.writeShort( _id );
            if ( _buf != null ) {
                _out.write( data );
            }
            _out.flush();
            _out = null;

            DataInputStream dis = new DataInputStream ( _in );
            dis.readShort(); // length
            dis.readShort(); // ID
            _in = null;
            return dis;
        }

    }

    /**
     * argv[0] is the server host; the port is fixed at 1111. Each loop pass sends one GET_WORK
     * request and handles the reply before asking again.
     */
    public static void main( String[] argv ) throws Exception {
        // turn off logging
        Logger log = 
            Logger.getLogger("dvns.milan.scanning.OMRWorker");
        log.setLevel( Level.OFF );

        Socket s = new Socket( argv[0], 1111 );
        InputStream in = s.getInputStream();
        DataOutputStream out = 
            new DataOutputStream( new BufferedOutputStream (
                s.getOutputStream() ));
        while ( true ) {
            DataInputStream din;
            Transaction t = new Transaction( OMRBoss.GET_WORK, out, in );
            din = t.send();

            // parse work
            // 1 byte: 1 if note, otherwise page image
            // UTF string: path to work
            boolean isNote = din.readByte() == 1;
            String path = din.readUTF();
            System.out.println("got work: " + path);

            // An empty path means no work was handed out; the worker prints a message and exits
            // here.
            if ( path.length() == 0 ) {
                System.out.println("no work, sleeping");
                System.exit(0);
                Thread.sleep( 10000 );
            } else {
                if ( isNote ) {
                    processNote( path, out, in );
                } else {
                    processPage( path, out, in );
                }
            }
        }
    }

    static private void processNote( String path, 
                                     DataOutputStream out,
                                     InputStream in ) throws Exception {
        System.out.println("Can't really do anything with note.");
    }


    /**
     * On success the page image file at path is overwritten in place with the straightened PNG. If
     * no valid dot layout is found, only the path is reported back under ROT_ERR.
     */
    static private void processPage( String path,
                                     DataOutputStream out,
                                     InputStream in ) throws Exception {
        File f = new File( path );
        BufferedImage img = ImageIO.read( f );

        List<Point2D.Float> dots = findDots( img );
        if ( dots == null ) {
            Transaction t = new Transaction( OMRBoss.ROT_ERR, out, in );
            DataOutputStream dout = t.getSendStream();

            dout.writeUTF( path );

            t.send();
        } else {
            // A first dot in the lower half happens only for the upside-down ordering from
            // findDots, so the page and the dot coordinates are turned 180 degrees.
            if ( dots.get(0).getY() > img.getHeight()/2 ) {
                img = flip( img, dots );
            }

            img = fixAlignment( img, dots );

            ImageIO.write( img, "png", f );

            String crc = getPageId( img, dots );
            System.out.println("found "+crc );

            // The decoded string is expected as three space-separated numbers; parsing throws if
            // there are fewer parts or a value does not fit an int or byte.
            String[] crcParts = crc.split(" ");

            Transaction t = new Transaction( OMRBoss.PAGE_FINI, out, in );
            DataOutputStream dout = t.getSendStream();

            dout.writeUTF( path );
            dout.writeInt( Integer.parseInt( crcParts[0] ) );
            dout.writeByte( Byte.parseByte( crcParts[1] ) );
            dout.writeByte( Byte.parseByte( crcParts[2] ) );

            // After fixAlignment these are the left dot and a point on the same row at the
            // original dot spacing.
            dout.writeFloat( dots.get(0).x );
            dout.writeFloat( dots.get(0).y );
            dout.writeFloat( dots.get(1).x );
            dout.writeFloat( dots.get(1).y );

            t.send();
        }
    }

    public static List<Point2D.Float> findDots( BufferedImage img ) {
        return findDots( img, Logger.getLogger("global") );
    }

    /**
     * Builds a normalised dot-shaped kernel, convolves an inverted copy of the scan with it, and
     * keeps places where the whole window is ink. Returns 2 dots, or 3 ordered with the pair
     * first, or null when the count is different, when 3 dots do not split 2 and 1 across the
     * halves, or when the pair's spacing is out of range.
     */
    public static List<Point2D.Float> findDots( BufferedImage img, Logger log ) {

        BufferedImage dotCircle = 
            new BufferedImage( img.getWidth(), img.getHeight(),
                               BufferedImage.TYPE_BYTE_GRAY );
        Graphics2D g = dotCircle.createGraphics();

        // draw a circle in the middle
        Ellipse2D.Float e = new Ellipse2D.Float( 400f, 300f, 
                                                 DOT_WIDTH, DOT_HEIGHT );
        g.fill( e );

        // Kernel weights come from a 50 by 49 window of the drawn shape starting 25 pixels left of
        // and 24 above the ellipse's corner at (400, 300); each grey level is scaled to 0..1.
        float[] kernel = new float[ (int) DOT_WIDTH * (int) DOT_HEIGHT ];
        float total = 0;
        for ( int y = 0 ; y < DOT_HEIGHT ; y++ ) {
            for ( int x = 0 ; x < (int) DOT_WIDTH ; x++ ) {
                kernel[ y*(int) DOT_WIDTH + x ] = 
                    (dotCircle.getRGB(400 - (int) (DOT_WIDTH/2) + x, 
                                      300 - (int) (DOT_HEIGHT/2) + y) & 0xFF) /
                    255f;
                total += kernel[ y*(int) DOT_WIDTH + x ];
            }
        }

        // Dividing by the sum makes the weights add up to one, so the convolved value stays in
        // 0..255 and reaches 255 only where every weighted pixel is 255.
        float divisor = 1.0f/total;
        for ( int i = 0 ; i < kernel.length ; i++ ) {
            kernel[ i ] = kernel[ i ] * divisor;
        }

        ConvolveOp op = new ConvolveOp( new Kernel( (int) DOT_WIDTH,
                                                    (int) DOT_HEIGHT,
                                                    kernel ));

        // The scan is drawn over the same grey buffer, so the convolution below runs on the page
        // and not on the template.
        g.drawImage( img, 0, 0, null );

        // invert colours
        for ( int y = 0 ; y < dotCircle.getHeight() ; y++ ) {
            for ( int x = 0 ; x < dotCircle.getWidth() ; x++ ) {
                // Flipping the low 24 bits turns dark ink into 255, so a solid dot becomes a
                // bright patch that the kernel can match.
                dotCircle.setRGB(x, y, dotCircle.getRGB(x,y) ^ 0xFFFFFF );
            }
        }

        BufferedImage dst = op.createCompatibleDestImage( dotCircle,
                                                          dotCircle.getColorModel() );

        System.currentTimeMillis();
        op.filter( dotCircle, dst );

        Dots dots = new Dots();

        for ( int y = 0 ; y < dotCircle.getHeight() ; y++ ) {
            for ( int x = 0 ; x < dotCircle.getWidth() ; x++ ) {
                // Only a full-strength response marks a candidate. Dots.add collapses hits closer
                // than DOT_WIDTH to the first one met in row-by-row order.
                if ( (dst.getRGB(x, y) & 0xFF) == 0xFF ) {
                    dots.add( x, y );
                }
            }
        }

        List<Point2D.Float> dotsMatching = new ArrayList<Point2D.Float>();

        for ( Point p : dots.getPoints() ) {
            float xsum = 0;
            float ysum = 0;
            int count = 0;
            // The centroid covers a box twice the dot size around the candidate, from 49 above to
            // 48 below and 50 left to 49 right, averaging the coordinates of every inverted ink
            // pixel in it. For example, ink at (10, 20) and (12, 22) gives (11, 21).
            for ( int y = p.y - (int) ( DOT_HEIGHT ) ; y < p.y + (int) ( DOT_HEIGHT ) ; y++ ) {
                for ( int x = p.x - (int) ( DOT_WIDTH ) ; x < p.x + (int) ( DOT_WIDTH ) ; x++ ) {
                    if ( (dotCircle.getRGB( x, y ) & 0xFF) == 0xFF ) {
                        xsum += x;
                        ysum += y;
                        count++;
                    }
                }
            }

            if ( count <= 1000 && count >= 1140 ) {
                continue;
            }

            dotsMatching.add( new Point2D.Float( xsum / count,
                                                 ysum / count ) );
        }

        log.log( Level.INFO, "Found " + dotsMatching.size() + " dots." );
        
        if ( dotsMatching.size() == 2 || dotsMatching.size() == 3 ) {
            // check dot to dot distance for correctness
            if ( dotsMatching.size() == 2 ) {
                double d = dotsMatching.get(0).distance(
                               dotsMatching.get(1) );
                if ( d < MINDOTDIST || d > MAXDOTDIST ) {
                    log.log( Level.WARNING, "Dot distance " + d + " out of spec." );
                    return null;
                }
                return dotsMatching;
            } else {
                // With three dots, two share one half of the page and one is in the other half.
                // The shared pair is put first, left to right in the orientation the page should
                // end up in.
                List<Point2D.Float> top = new ArrayList<Point2D.Float>();
                List<Point2D.Float> bottom = new ArrayList<Point2D.Float>();
                List<Point2D.Float> parsed = new ArrayList<Point2D.Float>();
                int halfHeight = img.getHeight() / 2;

                for ( Point2D.Float p : dotsMatching ) {
                    if ( p.getY() < halfHeight ) {
                        top.add( p );
                    } else {
                        bottom.add( p );
                    }
                }
                if ( top.size() == 2 && bottom.size() == 1 ) {
                    log.log( Level.INFO, "Right side up...");

                    if ( top.get(0).getX() < top.get(1).getX() ) {
                        parsed.add( top.get(0) );
                        parsed.add( top.get(1) );
                    } else {
                        parsed.add( top.get(1) );
                        parsed.add( top.get(0) );
                    }

                    parsed.add( bottom.get(0) );
                } else if ( top.size() == 1 && bottom.size() == 2 ) {
                    log.log( Level.INFO, "Upside down...");

                    // When the page is upside down the bottom pair is stored right to left, so
                    // after flip maps x to width minus x they read left to right.
                    if ( bottom.get(0).getX() < bottom.get(1).getX() ) {
                        parsed.add( bottom.get(1) );
                        parsed.add( bottom.get(0) );
                    } else {
                        parsed.add( bottom.get(0) );
                        parsed.add( bottom.get(1) );
                    }

                    parsed.add( top.get(0) );
                } else {
                    log.log( Level.WARNING, "3 Dots on same half of img!" );
                    return null;
                }

                // Only the pair is checked against the spacing limits; the lone third dot is not
                // measured.
                double d = parsed.get(0).distance(
                    parsed.get(1) );
                if ( d < MINDOTDIST || d > MAXDOTDIST ) {
                    log.log( Level.WARNING, 
                             "Dot distance " + d + " out of spec." );
                    return null;
                }
                return parsed;
            }
        }

        return null;
    }

    /**
     * Point collector that drops any point lying closer than DOT_WIDTH to a point already kept, so
     * a blob of hits is reduced to one seed.
     */
    static private class Dots {
        private List<Point> _l = new ArrayList<Point>();

        public void add( int x, int y ) {
            Point p = new Point( x, y );

            for ( Point p2 : _l ) {
                if ( p.distance( p2 ) < DOT_WIDTH ) {
                    return;
                }
            }

            _l.add( p );
        }

        public String toString() {
            return _l.toString();
        }

        public List<Point> getPoints() {
            return _l;
        }
    }

    /**
     * Each dot (x, y) becomes (width - x, height - y) in the caller's list, so the coordinates
     * follow the image turned by ImageUtils.rotateDeg.
     */
    public static BufferedImage flip( BufferedImage img, List<Point2D.Float> dots ) {

        // dots are upside down, rotate the sucker 180deg
        for ( int i = 0 ; i < dots.size() ; i++ ) {
            Point2D.Float p = dots.get( i );

            dots.set( i, new Point2D.Float( (float) img.getWidth() - (float) p.getX(),
                                            (float) img.getHeight() - (float) p.getY() ));
        }

        return ImageUtils.rotateDeg( img, 180 );
    }

    /**
     * Rotates the page about the left dot so that the right dot lands on the same row, then
     * rewrites dots 0 and 1 to match; any third dot is left as it was.
     */
    private static BufferedImage fixAlignment( BufferedImage img,
                                               List<Point2D.Float> dots ) {

        BufferedImage rotated = new BufferedImage( img.getWidth(),
                                                   img.getHeight(),
                                                   BufferedImage.TYPE_BYTE_BINARY );

        Point2D.Float left;
        Point2D.Float right;

        if ( dots.get(0).getX() < dots.get(1).getX() ) {
            left = dots.get(0);
            right = dots.get(1);
        } else {
            left = dots.get(1);
            right = dots.get(0);
        }

        // The angle comes from the slope between the dots with y pointing down. For left (100,
        // 200) and right (1400, 210), atan(-10 / 1300) is about -0.0077 radians, which turns the
        // right dot up onto row 200.
        double theta = Math.atan(
            (left.getY() - right.getY()) / (right.getX() - left.getX()) );
        System.out.println(theta);

        Graphics2D g = rotated.createGraphics();

        // White fill comes first so the corners uncovered by the rotation stay white in the binary
        // output.
        g.setColor( Color.white );
        g.fillRect( 0, 0, rotated.getWidth(), rotated.getHeight() );

        g.rotate( theta, left.getX(), left.getY() );
        g.drawImage( img, 0, 0, null );

        // The spacing is kept, so the right dot's new x is left x plus the original distance, for
        // example 100 + 1300.04.
        float dist = (float) left.distance( right );

        dots.set( 0, left );
        dots.set( 1, new Point2D.Float( (float) left.getX() + dist, (float) left.getY() ) );

        return rotated;
    }

    /**
     * Crops the strip between the aligned dots, finds at least nine character boxes in it sorted
     * left to right, and hands both to NumberFont.decodeCRC for the identifier string.
     */
    private static String getPageId( BufferedImage img,
                                     List<Point2D.Float> dots ) {

        Point2D.Float left = dots.get(0);
        Point2D.Float right = dots.get(1);

        // The strip starts 35 pixels right of the left dot and ends 35 left of the right dot. For
        // left (100, 200) and right (1400, 200), it starts at x 135 with width 1230, and top 173
        // with height 65.
        int xOffset = (int) left.getX() + 25 + 10;
        int yOffset = (int) left.getY() - 25;
        int width = (int) right.getX() - 25 - 10 - xOffset;

        Rectangle subLoc = new Rectangle( xOffset,
                                               yOffset - 2,
                                               width, 65 );
        BufferedImage char9 = 
            ImageUtils.getSubImage( img, subLoc,
                                    BufferedImage.TYPE_BYTE_BINARY );

        List<Rectangle> l = obtainRectangles( char9,
                                              new Rectangle(0, 0, char9.getWidth(),
                                                            char9.getHeight() ) );
        // Sorting is by x first, then y, width and height, so the boxes reach the decoder in
        // left-to-right order.
        Collections.sort( l, new Comparator<Rectangle>() {
                public int compare( Rectangle a, Rectangle b ) {
                    int sort = a.x-b.x;

                    if ( sort != 0 ) {
                        return sort;
                    }

                    sort = a.y-b.y;

                    if ( sort != 0 ) {
                        return sort;
                    }

                    sort = a.width-b.width;

                    if ( sort != 0 ) {
                        return sort;
                    }

                    sort = a.height-b.height;

                    return sort;
                }
        });

        if ( l.size() < 9 ) {
            throw new RuntimeException("Only found " + l.size() + " " +
                                       "character boxes.  I need at least 9");
        }

        return NumberFont.decodeCRC( char9, l.toArray( new Rectangle[0] ) );
    }

    /**
     * Only the vertical range of sub is used; every column except the last four is scanned.
     */
    private static List<Rectangle> obtainRectangles( BufferedImage img,
                                                     Rectangle sub ) {
        List<Rectangle> rects = new ArrayList<Rectangle>();

        Raster r = img.getData();

        for ( int x = 0 ; x < img.getWidth()-4 ; x++ ) {
            scanColumnForRect( x, sub.y, sub.y + sub.height, r, rects );
        }

        return rects;
    }

    /**
     * Samples of 0 are taken as black. A seed is a black pixel whose next three pixels to the
     * right and three below are also black.
     */
    private static void scanColumnForRect( int x,
                                           final int start,
                                           final int end,
                                           final Raster r,
                                           final List<Rectangle> rects ) {

        // A column within any found box's x range, right edge included, is skipped, so each box is
        // found only once.
        for ( Rectangle t : rects ) {
            if ( (x >= t.x) && x <= t.x + t.width ) {
                return; // this col is inside a rectangle
            }
        }
        for ( int y = start ; y < end-4 ; y++ ) {
            if ( r.getSample( x, y, 0 ) != 0 ) {
                continue;
            }
            int blackPixelCount = r.getSample( x, y, 0 );
            for ( int c = x+1 ; c <= x+3 ; c++ ) {
                blackPixelCount += r.getSample( c, y, 0 );
            }
            // now check bottom
            for ( int c = y+1 ; c <= y+3 ; c++ ) {
                blackPixelCount += r.getSample( x, c, 0 );
            }
            if ( blackPixelCount == 0 ) {
                Rectangle t = new Rectangle( x, y, 3, 3 );
                growRectangle( t, r );
                // Seeds growing to less than 15 wide or 18 high are rejected as noise and not
                // added.
                if ( t.width < 15 || t.height < 18 ) {
                    // this was a fluke
                    System.out.println("Rect: " + t + " was to small for " +
                                       "number font img");
                } else {
                    rects.add( t );
                    // Scanning resumes below the accepted box; with the loop's increment the next
                    // row checked is two past its bottom edge.
                    y = t.y + t.height + 1;
                }
            }
        }
    }

    /**
     * Repeats until a full pass grows no side. The non-short-circuit OR makes all four sides try
     * every pass; with short-circuit evaluation, later sides would be skipped whenever an earlier
     * one grew.
     */
    private static void growRectangle( Rectangle rect,
                                       Raster raster ) {
        boolean hasGrown = true;
        while ( hasGrown ) {
            hasGrown = false;
            hasGrown |= growTop( rect, raster ) | growRight( rect, raster )
                        | growBottom( rect, raster ) | growLeft( rect, raster );
        }
    }

    /**
     * Clamps a negative top to 0 and stops at the image's top edge. Counts black samples along the
     * box's current top row, stopping at 3; three or more move the top up by one.
     */
    private static boolean growTop( Rectangle rect,
                                    Raster raster ) {
        if ( rect.y < 0 ) {
            rect.y = 0;
        }
        if ( rect.y == 0 ) {
            return false;
        }

        int sum = 0;
        for ( int i = rect.x ; i < rect.x + rect.width ; i++ ) {
            if ( raster.getSample(i, rect.y, 0) == 0 ) {
                sum++;
            }
            if ( sum >= 3 ) {
                break;
            }
        }

        if ( sum >= 3 ) {
            rect.y--;
            rect.height++;
            return true;
        }

        return false;
    }

    /**
     * Clamps the width to the raster and stops at the right edge. Counts black samples in the
     * column just past the right side; three or more widen the box by one.
     */
    private static boolean growRight( Rectangle rect,
                                      Raster raster ) {
        if ( rect.x + rect.width > raster.getWidth() ) {
            rect.width = raster.getWidth() - rect.x;
        }
        if ( rect.x + rect.width == raster.getWidth() ) {
            return false;
        }

        int sum = 0;
        for ( int i = rect.y ; i < rect.y + rect.height ; i++ ) {
            if ( raster.getSample( rect.x + rect.width, i, 0 ) == 0 ) {
                sum++;
            }
            if ( sum >= 3 ) {
                break;
            }
        }

        if ( sum >= 3 ) {
            rect.width++;
            return true;
        }

        return false;
    }

    /**
     * Clamps the height to the raster and stops at the bottom edge. Counts black samples in the
     * row just below the box; three or more add one row.
     */
    private static boolean growBottom( Rectangle rect,
                                       Raster raster ) {
        if ( rect.y + rect.height > raster.getHeight() ) {
            rect.height = raster.getHeight() - rect.y;
        }
        if ( rect.y + rect.height == raster.getHeight() ) {
            return false;
        }

        int sum = 0;
        for ( int i = rect.x ; i < rect.x + rect.width ; i++ ) {
            if ( raster.getSample(i, rect.y + rect.height, 0) == 0 ) {
                sum++;
            }
            if ( sum >= 3 ) {
                break;
            }
        }

        if ( sum >= 3 ) {
            rect.height++;
            return true;
        }

        return false;
    }

    /**
     * Clamps a negative left to 0 and stops at the image's left edge. Counts black samples in the
     * box's current left column; three or more move the left side out by one and widen the box.
     */
    private static boolean growLeft( Rectangle rect,
                                     Raster raster ) {
        if ( rect.x < 0 ) {
            rect.x = 0;
        }
        if ( rect.x == 0 ) {
            return false;
        }

        int sum = 0;
        for ( int i = rect.y ; i < rect.y + rect.height ; i++ ) {
            if ( raster.getSample(rect.x, i, 0) == 0 ) {
                sum++;
            }
            if ( sum >= 3 ) {
                break;
            }
        }

        if ( sum >= 3 ) {
            rect.x--;
            rect.width++;
            return true;
        }

        return false;
    }

}
