/*
 * Straightens a scanned page by finding its two top alignment dots and rotating the image until
 * both dots share a row. The first dot is sought near a fixed hint, and the second a fixed
 * distance to its right on the same row. If either dot is missing, the page is turned 180 degrees
 * and searched again, and this happens at most once overall. The result is a ScannedPage holding
 * the file, the dots found on the returned image and a TYPE_BYTE_BINARY image; any miss that
 * cannot be recovered throws a RuntimeException.
 */
package dvns.milan.scanning.Filters;

import dvns.milan.scanning.data.AlignmentDot;
import dvns.milan.scanning.data.ScannedPage;
import dvns.util.ImageUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RotatorFilter {

    /**
     * Private, so the class is used only through its static method.
     */
    private RotatorFilter() {
    }

    public static ScannedPage rotate(BufferedImage origImage, File f, Logger log) throws Exception {
        // Pixels per point is the width over 8.5, then over 72. A width of 1700 gives 200 and
        // about 2.78, which puts the first hint near (181, 126).
        float dpi = origImage.getWidth() / 8.5f;
        float ppp = dpi / 72f;
        //Warning: Symetrical points are assumed in all the code below

        //Hint search area for AlignmentDot1
        int SA1HintX = (int) (65.5 * ppp);
        int SA1HintY = (int) (45.5f * ppp);

        BufferedImage img = origImage;
        AlignmentDot ad1 = AlignmentDot.findAlignmentDot1(img, log, new Point(SA1HintX, SA1HintY));
        log.log(Level.FINER, "Found AlignmentDot1 " + ad1);
        // Set whenever img has been turned, so that the dot-2 branch never turns the page a second
        // time.
        boolean flipedPage = false;

        if (ad1 == null) {
            log.info("Flipping image to find alignment dot 1");
            flipedPage = true;
            img = ImageUtils.rotateDeg(img, 180);
            //and alignment dots

            //	AlignmentDot1
            ad1 = AlignmentDot.findAlignmentDot1(img, log, new Point(SA1HintX, SA1HintY));
            if (ad1 == null) {
                log.severe("Unable to find alignment dot 1 on page!");
                throw new RuntimeException("Did not find AlignmentDot 1 for flipped page");
            }

        }


        // The second dot is expected 468 points right of the first on the same row, which is about
        // 1300 pixels at 2.78 pixels per point.
        int SA2HintX = ad1.getX() + (int) (468 * ppp);
        int SA2HintY = ad1.getY();

        AlignmentDot ad2 = AlignmentDot.findAlignmentDot2(img, log, new Point(SA2HintX, SA2HintY));
        log.log(Level.FINER, "Found AlignmentDot2 " + ad2);

        if (ad2 == null) {
            if (flipedPage) {
                log.severe("Was unable to find alignment dot 2 on page after flipped for dot1!");
                throw new RuntimeException("Did not find AlignmentDot 2 on flipped page for dot1");
            }
            //Lets see if it is here on a flip
            flipedPage = true;
            // Turning changes every coordinate, so dot 1 must be found again before its position
            // can hint at dot 2.
            img = ImageUtils.rotateDeg(img, 180);
            ad1 = AlignmentDot.findAlignmentDot1(img, log, new Point(SA1HintX, SA1HintY));
            if (ad1 == null) {
                log.severe("Was unable to find a new AlignmentDot 1 after flipping to find AlignmentDot 2");
                throw new RuntimeException("Did not find AlignmentDot1 after flipping to search for AlignmentDot 2");
            }
            SA2HintX = ad1.getX() + (int) (468 * ppp);
            SA2HintY = ad1.getY();
            ad2 = AlignmentDot.findAlignmentDot2(img, log, new Point(SA2HintX, SA2HintY));

        }

        // Only ad2 can still be null here, after the search for dot 2 on the turned page.
        if ((ad1 == null) || (ad2 == null)) {
            log.severe("Did not find all required alignment dots will after flip: " + flipedPage + ", giving up.");
            throw new RuntimeException("Was unable to find alignment dot 1 and 2 have [" + ad1 + "," + ad2 + "]");
        }
        Point2D a = new Point2D.Double(ad1.getX(), ad1.getY());
        Point2D b = new Point2D.Double(ad2.getX(), ad2.getY());

        // The test is exact equality, so even a one-pixel difference in row takes the rotation
        // path below.
        if (a.getY() == b.getY()) {
            log.info("No rotation needed!");
            // Copies the whole image into a binary-typed image, so both return paths give the same
            // image type.
            return new ScannedPage(f, ad1, ad2, ImageUtils.getSubImage(img, new Rectangle(img.getWidth(), img.getHeight()), BufferedImage.TYPE_BYTE_BINARY));
        }
        // cz is the right-angle corner on a's row under or over b, so the vertical offset over the
        // a-b distance is the sine of the tilt. For a=(100,100) and b=(1400,113) that is
        // 13/1300.07, about 0.0100 radians.
        Point2D cz = new Point2D.Double(b.getX(), a.getY());

        double rotAngZ = Math.asin(b.distance(cz) / a.distance(b));
        log.finer("Rotate ang is " + rotAngZ);
        //Assume the page is being rotated counter clockwise
        //if it is clockwise then we have to rotate it back
        //such that a.y is less then b.y
        if (b.getY() < a.getY()) {
            rotAngZ = -rotAngZ;
        }

        //Now rotate it the other way back to a "B" level image
        rotAngZ = -rotAngZ;//just remember that the image does not rotate the way I usually think
        // Filled white so that corners left uncovered after rotation read as paper and not as the
        // zero-valued pixels the new image starts with.
        BufferedImage rotatedImg = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g2 = rotatedImg.createGraphics();
        g2.setColor(Color.white);
        g2.fillRect(0, 0, rotatedImg.getWidth(), rotatedImg.getHeight());
        //The Bufferd Image Rotates on the upper left corner of the image,
        //so rotate around the first alignment dot instead

        log.fine("rotating " + rotAngZ + " for a=" + a + ",b=" + b);
        // Rotating about dot 1 keeps dot 1 at its old coordinates, so a still serves as the hint
        // for finding it again.
        g2.rotate(rotAngZ, a.getX(), a.getY());
        g2.drawImage(img, 0, 0, null);

        AlignmentDot rad1 = AlignmentDot.findAlignmentDot1(rotatedImg, log, new Point((int) a.getX(), (int) a.getY()));

        // After rotation b lies on a's row at the a-b distance to the right, for example at a.x +
        // 1300 in the case above.
        AlignmentDot rad2 = AlignmentDot.findAlignmentDot2(rotatedImg, log, new Point((int) (a.getX() + a.distance(b)), (int) a.getY()));
        if (rad1 == null) {
            throw new RuntimeException("Unable to find AlignmentDot1 after rotational correction");
        }
        log.finer("AlignmentDot1 after rotate is " + rad1 + " vs " + ad1);
        if (rad2 == null) {
            throw new RuntimeException("Unable to find AlignmentDot2 after rotational correction");
        }
        log.finer("AlignmentDot2 after rotate is " + rad2 + " vs " + ad2);
        // These corrected points are only logged; the returned page gets rad1 and rad2 themselves.
        Point2D.Double ca = new Point2D.Double(rad1.getX(), rad1.getY());
        Point2D.Double cb = new Point2D.Double(rad2.getX(), rad2.getY());
        log.finer("Corrected ca=" + ca + ",cb=" + cb);
        return new ScannedPage(f, rad1, rad2, rotatedImg);
    }

}
