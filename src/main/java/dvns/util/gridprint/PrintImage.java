/*
 * Wraps an AWT image as a fixed-size item whose size is the image's pixel dimensions times a
 * scale, 0.7 by default, and draws it at that scale from the cell origin.
 */
package dvns.util.gridprint;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.ImageObserver;

/**
 * 
 * A scalable image.
 * 
 */
public class PrintImage extends PrintFixedSize
{

  private Image _img;

  /**
   * The scale of this image, used both for its size and for drawing.
   */
  float _scale;

  public PrintImage(Image i)
  {
    this(i, 0.7f);
  }

  public PrintImage(Image i, float scale)
  {
    // Image reports -1 for a dimension not yet known, which would give a negative size here.
    super(i.getWidth(_nop) * scale, i.getHeight(_nop) * scale);
    _img = i;
    _scale = scale;
  }

  public void draw(Graphics2D g)
  {
    g.drawImage(_img, new AffineTransform(_scale, 0, 0, _scale, 0,
        0), _nop);
  }

  /**
   * Returning false tells the image no further update notifications are wanted.
   */
  private static final ImageObserver _nop = new ImageObserver()
  {
    public boolean imageUpdate(Image img, int infoflags, int x,
                               int y, int width, int height)
    {
      return false;
    }
  };

}
