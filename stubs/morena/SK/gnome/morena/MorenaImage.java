/*
 * Stand-in for the TWAIN scanner library SK.gnome (which can't be had), written from the project's
 * calls; it scans the image files of the folder named by the system property
 * SK.gnome.twain.TwainSource.Folder.
 */
package SK.gnome.morena;

import SK.gnome.twain.TwainException;
import SK.gnome.twain.TwainSource;

import java.awt.image.BufferedImage;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

/**
 * One page: constructing it takes the source's next page, and it then produces that page's
 * pixels for Toolkit.createImage.
 */
public class MorenaImage implements ImageProducer {
	private final BufferedImage _image;
	private final ImageProducer _pixels;

	public MorenaImage(TwainSource source) throws TwainException {
		_image=source.acquireImage();
		_pixels=_image.getSource();
	}

	public int getWidth(){ return _image.getWidth(); }
	public int getHeight(){ return _image.getHeight(); }

	public void addConsumer(ImageConsumer ic){ _pixels.addConsumer(ic); }
	public boolean isConsumer(ImageConsumer ic){ return _pixels.isConsumer(ic); }
	public void removeConsumer(ImageConsumer ic){ _pixels.removeConsumer(ic); }
	public void startProduction(ImageConsumer ic){ _pixels.startProduction(ic); }
	public void requestTopDownLeftRightResend(ImageConsumer ic){ _pixels.requestTopDownLeftRightResend(ic); }
}
