/*
 * Pixel-level helpers for BufferedImages: 180-degree rotation, cropping, counting differing pixels
 * or bits, finding a small image inside a larger one, and a compact byte format for 1-bit images.
 * The search slides the small image over every position, scores each with getRasterBinaryDiffs and
 * keeps the best as a BestImageFit. Writing runs getImageBools, then simpleRLE, then deflate.
 * Reading runs inflate, then simpleRLD, then getImageFromBools.
 */
package dvns.util;

import dvns.gui.ImageViewer;
import dvns.gui.UIUtils;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;
import javax.swing.JDialog;

public class ImageUtils {

	private ImageUtils() {
	}

	static public BufferedImage rotateDeg(BufferedImage anImg, int degrees) {

		BufferedImage ret = null;

		// Only 180 is accepted after reducing modulo 360, so 540 works but -180 and 90 throw.
		// Pixel (x, y) moves to (w-1-x, h-1-y); with w = 4, column 0 lands in column 3.
		degrees %= 360;
		switch (degrees) {
			case 180:
				int h = anImg.getHeight();
				int w = anImg.getWidth();
				ret = new BufferedImage(w, h, anImg.getType());
				for (int x = w - 1; x >= 0; x--) {
					for (int y = h - 1; y >= 0; y--) {
						int r_y = h - 1 - y;
						int r_x = w - 1 - x;
						ret.setRGB(r_x, r_y, anImg.getRGB(x, y));
					}
				}
				break;
			default:
				throw new IllegalArgumentException("I currently can only rotate 180d!");
		}
		return ret;
	}

	static public BufferedImage getSubImage(BufferedImage mainImage, Rectangle getRect) {
		return getSubImage(mainImage, getRect, mainImage.getType());
	}

	/**
	 * The white fill shows wherever the source rectangle runs past mainImage. drawImage copies
	 * source x..x+width, y..y+height to the result's origin, converting to the requested type.
	 */
	static public BufferedImage getSubImage(Image mainImage, Rectangle getRect, int type) {
		BufferedImage ret = new BufferedImage(getRect.width, getRect.height, type);
		Graphics2D gr = ret.createGraphics();
		gr.setColor(Color.white);
		gr.fill(new Rectangle(getRect.width, getRect.height));
		gr.drawImage(mainImage, 0, 0, getRect.width, getRect.height, getRect.x, getRect.y, getRect.x + getRect.width, getRect.y + getRect.height, null);
		return ret;
	}

	static public long getImageBinaryDiffs(BufferedImage a, BufferedImage b) {
		return getImageBinaryDiffs(a, b, Long.MAX_VALUE - 1);
	}

	/**
	 * Counts pixels whose ARGB values differ, walking a's size, so b must be at least as large.
	 * Once the count passes cutOff it returns at once, so any result above cutOff is exactly
	 * cutOff + 1 and is only a lower bound.
	 */
	static public long getImageBinaryDiffs(BufferedImage a, BufferedImage b, long cutOff) {
		long ret = 0;
		for (int x = 0; x < a.getWidth(); x++) {
			for (int y = 0; y < a.getHeight(); y++) {
				if (a.getRGB(x, y) != b.getRGB(x, y)) {
					ret++;
				}
				if (ret > cutOff) {
					return ret;
				}
			}
		}
		return ret;
	}

	/**
	 * Compares raw packed bytes and counts the bits that differ. For 1-bit rasters this equals the
	 * number of differing pixels. Both rasters must be byte-backed and hold arrays of equal
	 * length.
	 */
	static public long getRasterBinaryDiffs(Raster a, Raster b, long cutOff) {
		long ret = 0;
		byte[] a_b = ((DataBufferByte) a.getDataBuffer()).getData();
		byte[] b_b = ((DataBufferByte) b.getDataBuffer()).getData();
		if (a_b.length != b_b.length) {
			throw new IllegalArgumentException("GivenRasters do not match Raster1 data length != Raster2 data length!");
		}
		for (int x = 0; x < a_b.length; x++) {
			// The mask drops the sign extension of the promoted bytes, so bitCount sees only 8
			// bits. For example, 0xB0 ^ 0x91 = 0x21, which counts 2.
			int xored = (a_b[x] ^ b_b[x]) & 0xFF;
			ret += Integer.bitCount(xored);
			if (ret > cutOff) {
				return ret;
			}
		}
		return ret;
	}

	static public void viewImage(BufferedImage anImage, String title, boolean isModal) {
		ImageViewer imgView = new ImageViewer(anImage);
		JDialog jd = UIUtils.createDialog(null, title, isModal);
		Container dc = jd.getContentPane();
		dc.setLayout(new GridBagLayout());
		dc.add(imgView, new GBC(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH));
		// Setting minimum, preferred and maximum to one size makes pack give the dialog a fixed
		// 1024x800 content area.
		Dimension prefD = new Dimension(1024, 800);
		dc.setMaximumSize(prefD);
		dc.setPreferredSize(prefD);
		dc.setMinimumSize(prefD);
		jd.pack();
		UIUtils.center(jd);
		jd.setVisible(true);
	}

	/**
	 * Produces a deflated stream holding encoding byte 0, width, height and the run count, then
	 * one byte per run. readImageFromData reads it back.
	 */
	public static byte[] getImageData(BufferedImage anImage) throws Exception {
		if (anImage.getType() != BufferedImage.TYPE_BYTE_BINARY) {
			throw new IllegalArgumentException("Currently only supports TYPE_BYTE_BINARY");
		}
		if (anImage.getColorModel().getPixelSize() != 1) {
			throw new IllegalArgumentException("Currently only supports 1-bit imgaes");
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Deflater def = new Deflater(Deflater.BEST_COMPRESSION);
		DeflaterOutputStream dpo = new DeflaterOutputStream(baos, def);
		DataOutputStream dos = new DataOutputStream(dpo);
		boolean[] arr = getImageBools(anImage);
		byte encodingType = 0;
		dos.writeByte(encodingType);
		dos.writeInt(anImage.getWidth());
		dos.writeInt(anImage.getHeight());
		List<Byte> rle = simpleRLE(arr);
		int siz = rle.size();
		dos.writeInt(siz);
		for (int x = 0; x < siz; x++) {
			dos.writeByte(rle.get(x));
		}
		dos.close();
		dpo.close();
		// end() frees the deflater's native memory. The streams are closed first so all data is
		// flushed into baos.
		def.end();
		baos.close();
		return baos.toByteArray();
	}

	public static BufferedImage readImageFromData(byte[] imageData) throws Exception {
		ByteArrayInputStream bais = new ByteArrayInputStream(imageData);
		InflaterInputStream inflate = new InflaterInputStream(bais);
		DataInputStream dis = new DataInputStream(inflate);
		try {
		byte encodingType = dis.readByte();
		switch (encodingType) {
			case 0:
				int width = dis.readInt();
				int height = dis.readInt();
				int siz = dis.readInt();
				// These checks limit the work before any allocation. Each run byte covers 1 to 127
				// pixels, so the run count must lie between pixels/127 and pixels. For 100x10,
				// 1000 pixels need at least 8 runs, since 8 x 127 = 1016.
				if (width <= 0 || height < 0 || siz < 0) {
					throw new IllegalArgumentException("readImageFromData found invalid dimensions " + width + "x" + height + " or length " + siz);
				}
				long pixels = (long) width * height;
				if (pixels > Integer.MAX_VALUE || siz > pixels || pixels > (long) siz * 127) {
					throw new IllegalArgumentException("readImageFromData found inconsistent dimensions " + width + "x" + height + " for length " + siz);
				}
				// Capacity is capped so a large declared length does not reserve memory before the
				// bytes actually arrive.
				ByteArrayOutputStream rleOut = new ByteArrayOutputStream(Math.min(siz, 8192));
				for (int x = 0; x < siz; x++) {
					rleOut.write(dis.readByte());
				}
				byte[] rle = rleOut.toByteArray();
				// Pixels that no run covers stay false and become black.
				boolean[] flat = simpleRLD(rle, (int) pixels);
				return getImageFromBools(width, flat);
			default:
				throw new RuntimeException("readImageFromData does not know how to handle " + encodingType);
		}
		} finally {
			dis.close();
		}
	}

	/**
	 * Returns row-major flags, true for any pixel whose RGB (alpha masked off) is not black.
	 */
	private static boolean[] getImageBools(BufferedImage anImage) {
		boolean[] ret = new boolean[anImage.getWidth() * anImage.getHeight()];
		int ndx = 0;
		for (int y = 0; y < anImage.getHeight(); y++) {
			for (int x = 0; x < anImage.getWidth(); x++) {
				int rgb = anImage.getRGB(x, y) & 0x00FFFFFF;
				ret[ndx++] = (rgb != 0x00000000);
			}
		}
		return ret;
	}

	/**
	 * Each output byte holds a run length of 1 to 127 in its low 7 bits, with the top bit set for
	 * a run of false. [T, T, F] gives 0x02 then 0x81, and 300 true pixels give 127, 127, 46. The
	 * input must be non-empty because arr[0] seeds the first run.
	 */
	private static List<Byte> simpleRLE(boolean[] arr) {
		List<Byte> ret = new ArrayList<Byte>(arr.length / 127);
		boolean last = arr[0];
		byte cnt = 1; //always at least 1
		for (int x = 1; x < arr.length; x++) {
			boolean next = arr[x];
			if (next == last) {
				cnt++;
				// At 127 the run is written and the counter restarts at 0. Zero counts are never
				// written, because both later flushes check cnt > 0.
				if (cnt == 127) { //prevent overflow
					byte enc = cnt;
					if (!last) {
						enc |= 0x80;
					}
					ret.add(enc);
					cnt = 0;
				}
			} else {
				if (cnt > 0) {
					byte enc = cnt;
					if (!last) {
						enc |= 0x80;
					}
					ret.add(enc);
				}
				last = next;
				cnt = 1;
			}
		}
		if (cnt > 0) {
			byte enc = cnt;
			if (!last) {
				enc |= 0x80;
			}
			ret.add(enc);
		}
		return ret;
	}

	/**
	 * Inverse of simpleRLE: byte 0x81 yields one false and 0x05 five trues. A run that would pass
	 * len throws instead of writing out of bounds.
	 */
	private static boolean[] simpleRLD(byte[] arr, int len) {
		boolean[] ret = new boolean[len];
		int ndx = 0;
		for (int x = 0; x < arr.length; x++) {
			byte b = arr[x];
			int cnt = b & 0x7f;
			if (cnt > len - ndx) {
				throw new IllegalArgumentException("simpleRLD data exceeds expected length " + len);
			}
			for (int y = 0; y < cnt; y++) {
				ret[ndx++] = (b & 0x80) != 0x80;
			}
		}
		return ret;
	}

	/**
	 * Height is pixels.length / width. The image starts all white and only false entries are
	 * painted black, so a round trip maps every non-black pixel to white.
	 */
	private static BufferedImage getImageFromBools(int width, boolean[] pixels) {
		int height = pixels.length / width;
		int black = Color.black.getRGB();
		BufferedImage ret = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
		Graphics2D gr = ret.createGraphics();
		gr.setColor(Color.white);
		gr.fill(new Rectangle(width + 1, height + 1));
		int ndx = 0;
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				boolean cur = pixels[ndx++];
				if (!cur) {
					ret.setRGB(col, row, black);
				}
			}
		}
		return ret;
	}

	/**
	 * Result of a search: the top-left location of the matched image within the larger one, its
	 * difference count, and the matched image, which supplies the size.
	 */
	static public class BestImageFit implements Comparable<BestImageFit> {

		BufferedImage _img;
		long _pixelDiffs;
		Point _location;

		public BestImageFit(int x, int y, long pixelDiffs, BufferedImage img) {
			this(new Point(x, y), pixelDiffs, img);
		}

		public BestImageFit(Point location, long pixelDiffs, BufferedImage img) {
			_location = location;
			_pixelDiffs = pixelDiffs;
			_img = img;
			_pad = 0; //default length of padding added to image
		}
		public int _pad;

		public void setPad(int pad) {
			_pad = pad;
		}

		public int getPad() {
			return _pad;
		}

		public boolean equal(Object o) {
			if (o instanceof BestImageFit) {
				BestImageFit toCompare = (BestImageFit) o;
				return _location.equals(toCompare._location) && (_pixelDiffs == toCompare._pixelDiffs);
			}
			return false;
		}

		public int hashCode() {
			return (int) (_location.hashCode() ^ _pixelDiffs);
		}

		/**
		 * The ordering makes the best match the largest. Fewer diffs rank higher, then smaller x,
		 * then smaller y, so sorting ascending puts the best match last.
		 */
		public int compareTo(BestImageFit o) {
			if (equals(o)) {
				return 0;
			}
			int diffCmp = (int) (o._pixelDiffs - _pixelDiffs);//more diffs is smaller!
			if (diffCmp != 0) {
				return diffCmp;
			}
			int ret = o._location.x - _location.x;
			if (ret != 0) {
				return ret;
			}
			return o._location.y - _location.y;
		}

		/**
		 * Returns a fraction, not a percentage: 50 diffs on a 10x10 image give 0.5.
		 */
		public float getDiffPercent() {
			float size = _img.getWidth() * _img.getHeight();
			return (float) _pixelDiffs / size;
		}

		public long getPixelDiff() {
			return _pixelDiffs;
		}

		public Point getLocation() {
			return _location;
		}

		public BufferedImage getImage() {
			return _img;
		}

		public String toString() {
			return "@" + getBounds() + " diff=" + _pixelDiffs + "," + getDiffPercent();
		}

		public Rectangle getBounds() {
			Rectangle ret = new Rectangle(_img.getWidth(), _img.getHeight());
			ret.x = _location.x;
			ret.y = _location.y;
			return ret;
		}
	}

	public static BestImageFit findBestFit(BufferedImage toDetect, BufferedImage detectFor) {
		// MAX_VALUE - 2 leaves room for the smallest + 1 cutoff passed at each position without
		// overflowing.
		return findBestFit(toDetect, detectFor, Long.MAX_VALUE - 2);
	}

	public static BestImageFit findBestFit(BufferedImage toDetect, BufferedImage detectFor, long cutOff) {
		return findBestFitRasterMethod(toDetect, detectFor, cutOff);
	}

	/**
	 * Tries every top-left position where detectFor fits entirely. A 100x50 toDetect and a 10x10
	 * detectFor give x 0..90 and y 0..40, which is 3731 positions. Returns null when no position
	 * scores at or below cutOff.
	 */
	public static BestImageFit findBestFitRasterMethod(BufferedImage toDetect, BufferedImage detectFor, long cutOff) {
		long smallest = cutOff;
		BestImageFit ret = null;
		if (detectFor.getWidth() > toDetect.getWidth()) {
			throw new IllegalArgumentException("The first image must be at least as wide as the second image");
		}
		if (detectFor.getHeight() > toDetect.getHeight()) {
			throw new IllegalArgumentException("The first image must be at least as high as the second image");
		}
		Rectangle r = new Rectangle(detectFor.getWidth(), detectFor.getHeight());
		Raster detFor = detectFor.getData();
		for (int x = 0; x + detectFor.getWidth() <= toDetect.getWidth(); x++) {
			r.x = x;
			for (int y = 0; y + detectFor.getHeight() <= toDetect.getHeight(); y++) {
				r.y = y;
				// Passing smallest + 1 lets a scan stop once it cannot beat the current best. A
				// cut-short count is at least smallest + 2, so it is never chosen.
				long diffs = getRasterBinaryDiffs(toDetect.getData(r), detFor, smallest + 1);
				// Only a strictly smaller count replaces the best, so ties keep the earliest
				// position in x-then-y order. The first candidate is also accepted when it scores
				// exactly cutOff. A count of 0 cannot be improved, so it ends the scan.
				if ((diffs < smallest) || ((ret == null) && (diffs <= smallest))) {
					ret = new BestImageFit(x, y, diffs, detectFor);
					smallest = diffs;
					if (smallest == 0) {
						return ret;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * getSubImage copies the image into a white-backed 1-bit image. XOR with 255 then flips every
	 * packed bit, swapping black and white.
	 */
	public static BufferedImage getInverse(BufferedImage anImg) {
		BufferedImage ret = getSubImage(anImg, new Rectangle(anImg.getWidth(), anImg.getHeight()), BufferedImage.TYPE_BYTE_BINARY);
		DataBufferByte dbb = (DataBufferByte) ret.getRaster().getDataBuffer();
		byte[] dat = dbb.getData();
		for (int x = 0; x < dat.length; x++) {
			dbb.setElem(x, (dat[x] ^ 255));
		}
		return ret;
	}

	/**
	 * Times the two search entry points on two test images, printing the results and the elapsed
	 * milliseconds. Both calls reach findBestFitRasterMethod.
	 */
	public static void main(String[] args) throws Exception {
		BufferedImage big = ImageIO.read(new File("/home/tester/largetestimg.png"));
		BufferedImage small = ImageIO.read(new File("/home/tester/smalltestimg.png"));
		if (big == null || small == null) {
			throw new Exception("Unable to load test imgs");
		}

		long t0 = new Date().getTime();
		BestImageFit bif1 = findBestFitRasterMethod(big, small, Long.MAX_VALUE - 4);
		System.out.println("have bif1: " + bif1);
		Long t1 = new Date().getTime();
		BestImageFit bif2 = findBestFit(big, small, Long.MAX_VALUE - 4);
		System.out.println("have bif2: " + bif2);
		Long t2 = new Date().getTime();
		System.out.println("t1: " + (t1 - t0));
		System.out.println("t2: " + (t2 - t1));
	}
}
