/*
 * Static helpers that move images between three forms: MorenaImage frames from the scanning
 * library, decoded BufferedImages, and encoded ImageData byte arrays. A scanner frame goes through
 * obtainImageData(MorenaImage, ...), which picks a BufferedImage type from the pixel type and bit
 * depth, paints the frame into it and encodes it as PNG. ImageData is decoded back with ImageIO in
 * obtainBufferedImage(ImageData), can be rotated through obtainBufferedImage(byte[], int), and
 * getThumbnail scales a decoded image into a fixed box. Most failures end in a printed stack trace
 * plus either a null image or a 0x0 ImageData, which callers detect with hasValidImageData.
 */
package dvns.scan.morena;

import SK.gnome.morena.MorenaImage;

import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * A bunch of silly little static functions for playing with images, just to
 * streamline the right way to do things.
 */
public class ImageUtils {

    /**
     * The target is sized from the frame. createBufferedImage returns null for a width or height
     * below 1, so getGraphics then throws, and unknown pixel types throw
     * UnsupportedOperationException.
     */
    public static BufferedImage obtainBufferedImage(MorenaImage image, int pixelType, int bitdepth) {
        int width = image.getWidth();
        int height = image.getHeight();
        Logger.getLogger("dvns.scan.morena.ImageUtils").log(Level.INFO, "obtainBufferedImage(MI," + pixelType + "," + bitdepth + ")");
        BufferedImage bufferedImage = createBufferedImage(width, height, pixelType, bitdepth);
        
        Image bufferedCopy = Toolkit.getDefaultToolkit().createImage(image);
        // The frame is painted at the origin without scaling, so the target's image type decides
        // how pixels are converted.
        Graphics g = bufferedImage.getGraphics();
        g.drawImage(bufferedCopy, 0, 0, null);
        g.dispose();
        return bufferedImage;
    }

    /**
     * Decodes the bytes and turns the result by the given number of degrees onto a canvas sized to
     * the rotated bounds. Null data, or bytes ImageIO can't read, end in the catch block and
     * return null; with a zero angle an unreadable image comes back as ImageIO's null directly.
     */
    public static BufferedImage obtainBufferedImage(byte[] data, int rotation) {
        BufferedImage loaded;
        try {
            loaded = ImageIO.read(new ByteArrayInputStream(data));

            // Java's remainder keeps the sign, so 450 becomes 90, -90 stays -90 (turning the other
            // way), and 360 returns the decoded image unchanged.
            int fixedAngle = rotation  % 360;

            /* if nothing changed just return directly */
            if (fixedAngle == 0) {
                return loaded;
            }

            /* convert angle to radians: */
            Double rads = Math.toRadians(fixedAngle);

            /* calculate rotated size: */
            /* establish known (box / rect ) */
            double width = loaded.getWidth();
            double height = loaded.getHeight();
            
            /* create "bounding box" */
            Rectangle2D.Double orig = new Rectangle2D.Double(0, 0, width, height);
            /* find out how we need to transform the shape */
            AffineTransform trans = AffineTransform.getRotateInstance(rads, width / 2.0d, height / 2.0d);
            /* use to create an iterator through transformed box */
            PathIterator tI = orig.getPathIterator(trans);
            /* prepare vars for bounds coords that will make up wrapping box */
            double left = Double.POSITIVE_INFINITY;
            double right = Double.NEGATIVE_INFINITY;
            double top = Double.POSITIVE_INFINITY;
            double bottom = Double.NEGATIVE_INFINITY;

            /*-----------------------------------------------------------------------
             *  For the non Java gurus: How this stuff works:
             *      1) establish basic shape and 
             *      2) transform it by a matrix (construct a new modified shape) to
             *  accomplish specific effects...
             *      
             *  But in this case, we dont WANT to transform it, we just want to know
             *  what the values are...  So we open a PathIterator on the transformed 
             *  Shape and run through all the times it turns a corner.....
             *  In the case of a rectangle that's four times, one for each corner
             */

            ArrayList<Point2D.Double> points = new ArrayList<>();
            // For a rectangle the iterator yields the corner points and then a close segment,
            // which has no coordinates and falls through the switch unmatched.
            while (!tI.isDone()) {
                /* each time through the loop, the iterator gives us the points
                 * of one segment of the new Shape, either the end point of a
                 * straight line or the control points of a curve */

                double[] coords = new double[6];
                int type = tI.currentSegment(coords);
                switch (type) {
                    case PathIterator.SEG_MOVETO:
                    case PathIterator.SEG_LINETO:
                        points.add(new Point2D.Double(coords[0], coords[1]));
                        break;

                    case PathIterator.SEG_QUADTO:
                        points.add(new Point2D.Double(coords[0], coords[1]));
                        points.add(new Point2D.Double(coords[2], coords[3]));
                        break;

                    case PathIterator.SEG_CUBICTO:
                        points.add(new Point2D.Double(coords[0], coords[1]));
                        points.add(new Point2D.Double(coords[2], coords[3]));
                        points.add(new Point2D.Double(coords[4], coords[5]));
                        break;
                }

                tI.next();
            }
            /* ok, now using that list of points, calculate the 
             absolute left / right / top / bottom
             */
            for (Point2D.Double point : points) {
                if (point.getX() > right) {
                    right = point.getX();
                }
                if (point.getX() < left) {
                    left = point.getX();
                }
                if (point.getY() > bottom) {
                    bottom = point.getY();
                }
                if (point.getY() < top) {
                    top = point.getY();
                }
            }

            /* and finally round those results up to get whole pixels */
            int neww = (int) Math.ceil(right - left);
            int newh = (int) Math.ceil(bottom - top);

            /* create an image large enough for the final product */
            int type = loaded.getType();

            // The BufferedImage constructor rejects TYPE_CUSTOM with an IllegalArgumentException,
            // so such images are copied into ARGB.
            if (type == BufferedImage.TYPE_CUSTOM) {
                type = BufferedImage.TYPE_INT_ARGB;
            }

            // Pixels the rotated image doesn't cover keep the type's zero value, which is
            // transparent for ARGB and black for opaque RGB types.
            BufferedImage adjImg = new BufferedImage(neww, newh, type);

            /* establish the rotation */
            AffineTransform at = AffineTransform.getTranslateInstance(neww / 2.0d, newh / 2.0d);
            at.rotate(rads);
            at.translate(-width / 2.0d, -height / 2.0d);
            /* and finally apply the trasnformation to the image, now that we have 
             physical space to do so */
            adjImg.createGraphics().drawImage(loaded, at, null);
            return adjImg;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Decodes only when hasValidImageData passes. It returns null for the 0x0 failure results, for
     * read exceptions, and when ImageIO finds no reader and itself returns null.
     */
    public static BufferedImage obtainBufferedImage(ImageData idata) {
        if (idata.hasValidImageData()) {
            ByteArrayInputStream bytes = new ByteArrayInputStream(idata.getData());
            try {
                return ImageIO.read(bytes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Creates an image compatible with the default screen device.
     *
     * @return A BufferedImage compatible with the default screen if the
     * system has a display, otherwise a BufferedImage of TYPE_INT_RGB
     */
    private static BufferedImage createBufferedImage(int w, int h) {
        // The empty catch swallows HeadlessException and any other failure of the screen lookup,
        // so the method still returns an image when there is no display.
        try {
            GraphicsDevice graphicsDevice = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
            GraphicsConfiguration graphicsConfiguration = graphicsDevice.getDefaultConfiguration();
            return graphicsConfiguration.createCompatibleImage(w, h);
        } catch (Exception e) {
        }
        return new BufferedImage(w, h,BufferedImage.TYPE_INT_RGB);
    }

    /**
     * Does the same screen lookup as the two-argument createBufferedImage but reports failure as
     * null, leaving the fallback choice to the caller.
     */
    private static BufferedImage tryGetCompatableImage(int w, int h) {
        BufferedImage compatable = null;
        try {
            GraphicsDevice graphicsDevice = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
            GraphicsConfiguration graphicsConfiguration = graphicsDevice.getDefaultConfiguration();
            compatable = graphicsConfiguration.createCompatibleImage(w, h);
        } catch (Exception e) {
        }
        return compatable;
    }

    /**
     * Falls back to TYPE_INT_ARGB, whereas the two-argument createBufferedImage falls back to
     * opaque TYPE_INT_RGB. A size of zero or less still fails, because the fallback constructor
     * throws IllegalArgumentException.
     */
    public static BufferedImage getCompatableImage(int w, int h) {
        BufferedImage compatable = tryGetCompatableImage(w, h);
        if (compatable == null) {
            compatable = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        }
        return compatable;
    }

    /**
     * Returns null for a width or height below 1 before it looks at the type. Pixel type 0 maps to
     * one-bit binary, 1 chooses a gray type by depth, 2 maps to int RGB, 3 to 8 use a
     * screen-compatible image, and any other value throws.
     */
    private static BufferedImage createBufferedImage(int w, int h, int pixelType, int bitdepth) {
        Logger.getLogger("dvns.scan.morena.ImageUtils").log(Level.INFO, "createBufferedImage(" + w + "," + h + "," + pixelType + "," + bitdepth + ")");
        BufferedImage bufferedImage = null;
        if (w < 1) {
            return null;
        }
        if (h < 1) {
            return null;
        }
        if (pixelType == 0) {
            bufferedImage = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
        } else if ((pixelType == 8) ||
                (pixelType == 4) ||
                (pixelType == 5) ||
                (pixelType == 3) ||
                (pixelType == 6) ||
                (pixelType == 7)) {
            bufferedImage = getCompatableImage(w, h);
        } else if (pixelType == 1) { // grayscale
            // Examples: depth 16 gives USHORT_GRAY, 8 or 4 gives BYTE_GRAY, 1 gives BYTE_BINARY,
            // and 0 or a negative depth throws.
            if( bitdepth > 8 ){
                bufferedImage = new BufferedImage(w,h, BufferedImage.TYPE_USHORT_GRAY );
            }else if(( bitdepth  <= 8 ) && (bitdepth > 1)){
                bufferedImage = new BufferedImage(w,h, BufferedImage.TYPE_BYTE_GRAY );
            }else  if(bitdepth == 1){
                bufferedImage = new BufferedImage(w,h, BufferedImage.TYPE_BYTE_BINARY );
            }else{
                throw new UnsupportedOperationException("Do not know how to handle Grayscale with a depth of " + bitdepth + ", an UNKNOWN configuration");
            }
            
        }  else if (pixelType == 2) { 
            bufferedImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        } else {
            throw new UnsupportedOperationException("Do not know how to handle Twain Pixel Type '" + pixelType + "' with bitdepth '" + bitdepth + "'");
        }

        if (bufferedImage == null) {
            throw new UnsupportedOperationException("Was unable to obtain an Image Format for Twain(" + pixelType + "," + bitdepth + ")" );
        }
        return bufferedImage;
    }

    /**
     * Takes any old buffer image, and converts it to a PNG.
     */
    public static ImageData obtainImageData(BufferedImage bufferedImage) {
        return obtainImageData("png", bufferedImage);
    }

    /**
     * Convert a BufferedImage into an ImageData Object for the given
     * Format.
     */
    public static ImageData obtainImageData(String format, BufferedImage bufferedImage) {
        return obtainImageData(format, bufferedImage, new HashMap<String,Object>());
    }
    
    /**
     * Encodes into memory with ImageIO, with three failure results. A null image gives 0x0 with
     * the requested format and an empty array. An unwritable format gives 0x0 with an empty format
     * and an empty array. An exception gives 0x0 with an empty format and null data. All of them
     * fail hasValidImageData.
     */
    public static ImageData obtainImageData(String format, BufferedImage bufferedImage, Map<String,Object> extra) {
        ImageData imagedata;
        if (bufferedImage == null) {
            return new ImageData(0, 0, format, new byte[]{}, extra);
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // ImageIO.write returns false rather than throwing when no registered writer accepts
            // this format name and image.
            boolean wrote = ImageIO.write(bufferedImage, format, baos);
            if (wrote) {
                imagedata = new ImageData(
                        bufferedImage.getWidth(),
                        bufferedImage.getHeight(),
                        format,
                        baos.toByteArray(),
                        extra);
            } else {
                imagedata = new ImageData(0,0,"", new byte[]{}, extra);
            }
            return imagedata;
        } catch (Exception e) {
            e.printStackTrace();
            imagedata = new ImageData(0, 0, "", null, extra);
        }
        return imagedata;
    }

    /**
     * Always encodes as PNG, whatever the pixel type or depth; the extra map goes through
     * unchanged to the ImageData constructor, which copies it.
     */
    public static ImageData obtainImageData(MorenaImage image, int pixelType, int bitDepth, Map<String,Object> extra) {
        String format = "png";
        Logger.getLogger("dvns.scan.morena.ImageUtils").log(Level.INFO, "obtainImageData(MI," + pixelType + "," + bitDepth + ")" );

        return ImageUtils.obtainImageData(format, obtainBufferedImage(image, pixelType, bitDepth),extra);
    }
    
    public static ImageData getThumbnail(ImageData idata) {
        return getThumbnail(idata, 85, 110);
    }

    /**
     * Null input returns null; input that can't be decoded gives a 0x0 ImageData with an empty
     * format, null data and the source's extra data. Otherwise the image is stretched to exactly
     * tn_width x tn_height without keeping its aspect ratio: 850x1100 scales by 0.1 both ways,
     * while 1700x1100 scales by 0.05 horizontally and 0.1 vertically.
     */
    public static ImageData getThumbnail(ImageData idata, int tn_width, int tn_height) {
        if(idata == null){
            return null;
        }
        BufferedImage img = obtainBufferedImage(idata);
        if (img == null) {
            return new ImageData(0, 0, "", null, idata.extraData());
        } else {
            // Uses the two-argument overload, which gives a screen-compatible image or
            // TYPE_INT_RGB without a display.
            BufferedImage thumb = createBufferedImage(tn_width, tn_height);
            Graphics2D g = thumb.createGraphics();
            g.drawRenderedImage(
                    img,
                    AffineTransform.getScaleInstance(
                            (double) tn_width / (double) img.getWidth(),
                            (double) tn_height / (double) img.getHeight()));
            g.dispose();
            // The thumbnail is re-encoded in the source's format; if no writer accepts that
            // format, the 0x0 failure result comes back and still gets the source and date set
            // below.
            ImageData thumbNail = ImageUtils.obtainImageData(idata.getFormat(), thumb, idata.extraData());
            thumbNail.setSource(idata.getSource());
            thumbNail.setSourceDate(idata.getSourceDate());
            Map<String, Object> extra = thumbNail.extraData();
            extra.clear();
            for( String key : idata.extraData().keySet()){
                extra.put(key, idata.extraData().get(key));
            }

            return thumbNail;
        }
    }

}
