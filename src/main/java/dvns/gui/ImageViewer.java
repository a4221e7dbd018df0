package dvns.gui;

import dvns.util.GBC;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * This class will be used to display a BufferedImage with some simple scaling.
 *
 * It uses a VolatileImage as a backing buffer for the BufferedImage.
 *
 */
public class ImageViewer extends JComponent implements Scrollable
{
 //------------------------------------------------
 //  Viewing attributes of the image.
 //------------------------------------------------
 private BufferedImage _image;
 /**
  * Holds the unscaled image at full size; scaling happens only when it is drawn in paintComponent.
  */
 private VolatileImage   _backBuffer;

 //  When an image is loaded, should it automatically be resized to fit in the size of the JScrollPane?
 private boolean _fitInSize;
 /** When an image is loaded, should it automatically be resized to fit in the width of the JScrollPane? (And scroll down to see the full image) */
 private boolean _fitWidth;

 private float _xscale; // the scaling the image is rendered to.
 /** This is the scale that the user selects manually */
 private float _userScale;
 //-----------------------------------------------


 public ImageViewer(BufferedImage image) {
  // setViewImage rejects null below, so a null image throws from this constructor after this line.
  if (image==null) setOpaque(true);

  setBackground(new Color(128,128,128));
  _xscale = 1.0f;
  _userScale = 1.0f;
  _fitInSize = true;

  // Needs the fields above set first, since it reads _fitInSize and _userScale through
  // autoCalcScale.
  setViewImage(image); // this immediately causes the autoCalcScale to occur, so we needn't do it above.

  //  React to changes in size of the JScrollPane that displays this canvas.
  this.addComponentListener(new ComponentAdapter() {
   @Override
   public void componentResized(ComponentEvent cEvt) {
    // In fit modes the scale follows the component size; in user mode this sets _xscale to
    // _userScale, which zoomIn/zoomOut keep equal to it.
    _xscale = autoCalcScale();
    repaint();
   }
  });
 }

 public void zoomIn() {
  // Leaves the fit modes and changes the render scale and _userScale together, so the preferred
  // size and scroll extents follow.
  _fitInSize = false;
  _fitWidth = false;
  _xscale += 0.1f;
  _userScale = _xscale;
  revalidate();
  repaint();
 }
 
 public void zoomOut() {
  // Leaves the fit modes like zoomIn; the scale stops at one step of 0.1, so it stays above zero.
  _fitInSize = false;
  _fitWidth = false;
  _xscale = Math.max(_xscale - 0.1f, 0.1f);
  _userScale = _xscale;
  revalidate();
  repaint();
 }

 @Override
 public boolean getScrollableTracksViewportHeight() {
  return _fitInSize;
 }

 @Override
 public boolean getScrollableTracksViewportWidth() {
  return _fitInSize;
 }

 @Override
 public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
  if (orientation==SwingConstants.HORIZONTAL) {
    int dx1 = visibleRect.x;
    int dx2 = getWidth()-visibleRect.x-visibleRect.width;
    // A block scroll moves about three quarters of the visible width, clipped so it stops at the
    // image edge, e.g. width 400 at x 0 gives 296.
    int amount2skip = (int)(visibleRect.width * .74f);

    if (direction<0)
      return Math.min(dx1, amount2skip);
    // Distances are in component pixels, matching the scaled view.
    return Math.min(dx2, amount2skip);
  } else { // VERTICAL
    int dy1 = visibleRect.y;
    int dy2 = getHeight()-visibleRect.y-visibleRect.height;
    int amount2skip = (int)(visibleRect.height * .74f);

    if (direction<0)
      return Math.min(dy1, amount2skip);
    return Math.min(dy2, amount2skip);
  }
 }

 @Override
 public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
  // A unit scroll is 20 pixels, or less when closer than that to the edge.
  final int amount2skip = 20;

  if (orientation==SwingConstants.HORIZONTAL) {
    int dx1 = visibleRect.x;
    int dx2 = getWidth()-visibleRect.x-visibleRect.width;

    if (direction<0)
      return Math.min(dx1, amount2skip);
    return Math.min(dx2, amount2skip);
  } else { // VERTICAL
    int dy1 = visibleRect.y;
    int dy2 = getHeight()-visibleRect.y-visibleRect.height;

    if (direction<0)
      return Math.min(dy1, amount2skip);
    return Math.min(dy2, amount2skip);
  }
 }

 /**
  * Returns the same size as getPreferredSize().
  */
 @Override
 public Dimension getPreferredScrollableViewportSize() {
  return this.getPreferredSize();
 }

 /**
  * In AutoScaleViewAll mode this is super.getPreferredSize().
  * In AutoScaleViewWidth mode it is the preferred width and the height of the image scaled to fit that width.
  * Otherwise it is the image size scaled by the user scale.
  */
 @Override
 public Dimension getPreferredSize() {
  if (_fitInSize) {
   return super.getPreferredSize();
  }

  if (_fitWidth) {
   int xpref = super.getPreferredSize().width;
   // The height follows the width scale; for a 2000x1000 image in an 800 wide view the scale is
   // 0.4 and the height 400.
   int ypref = (int) (_image.getHeight() * autoCalcScale());
   return new Dimension(xpref, ypref);
  }

  int xpref = (int)(_image.getWidth()*_userScale);
  int ypref = (int)(_image.getHeight()*_userScale);
  return new Dimension(xpref, ypref);
 }

 public float getScale() {return _xscale;}

 public void setUserScale(float newval) {
  _userScale = newval;

  createBackBuffer();
  fillImage(new Rectangle(0,0,_image.getWidth(),_image.getHeight()));
  revalidate();
  repaint();
 }

 public boolean autoScaleViewAll() {return _fitInSize;}
 /**
  * Set the image to expand and contract to "fit" entirely in the size of this ImageViewer component.
  * @param newval If true, the whole image is scaled to fit the component and fit-to-width mode is turned off.
  */
 public void setAutoScaleViewAll(boolean newval) {
  _fitInSize=newval;

  // The two fit modes exclude each other; turning this one on switches fit-to-width off.
  if (_fitInSize&&_fitWidth) _fitWidth = false;

  // Either fit mode resets the user scale to 1.0, so leaving the fit mode later starts at actual
  // size.
  if (_fitInSize||_fitWidth) _userScale=1.0f;

  createBackBuffer();
  fillImage(new Rectangle(0, 0, _image.getWidth(), _image.getHeight()));
  revalidate();
  repaint();
 }

 public boolean autoScaleViewWidth() {return _fitWidth;}
 /**
  * Set the image to expand and contract to "fit" the width of this ImageViewer component.
  * @param newval If true, sets the image so it renders wide (using the available size of this ImageViewer component)
  * and then renders high according to the scaling ratio of the width of the previous step.  In this case, scroll pane the image is viewed in,
  * is assumed to have a vertical scrollbar that can scroll down to the lower part of the scaled image.
  */
 public void setAutoScaleViewWidth(boolean newval) {
  _fitWidth=newval;

  // Mirrors setAutoScaleViewAll: turning fit-to-width on switches fit-to-all off.
  if (_fitInSize&&_fitWidth) _fitInSize = false;

  if (_fitWidth||_fitInSize) _userScale = 1.0f;

  createBackBuffer();
  fillImage(new Rectangle(0, 0, _image.getWidth(), _image.getHeight()));
  revalidate();
  repaint();
 }

 private synchronized void createBackBuffer() {
  if (_backBuffer!=null) { _backBuffer.flush(); _backBuffer=null; }

  // createVolatileImage returns null while the component is not displayable; then the scale is
  // left unchanged.
  _backBuffer = this.createVolatileImage(_image.getWidth(), _image.getHeight());

  if (_backBuffer!=null) _xscale = autoCalcScale();
 }

 public synchronized void setViewImage(BufferedImage val) {
  setViewImage(val, true);
 }

 public synchronized void setViewImage(BufferedImage val, boolean repaintImg) {
  if (val==null)
   throw new IllegalArgumentException("Must Supply a Buffered Imaged to the ImageViewer!");
  ImageViewer.this._image = val;
  
  // The preferred size is the unscaled image size until a fit or user scale mode changes
  // getPreferredSize.
  setPreferredSize(new Dimension(_image.getWidth(),_image.getHeight()));
  createBackBuffer();
  fillImage(new Rectangle(0, 0, ImageViewer.this._image.getWidth(), ImageViewer.this._image.getHeight()));
  ImageViewer.this.revalidate();
  if (repaintImg) ImageViewer.this.repaint();
 }

 /**
  * Sets a new buffered image to view, but only the specified view_area will be re-rendered.
  * 
  * @param val The new image to view.
  * @param view_area The area of this new image to fill and re-render.
  */
 public synchronized void setViewImage(BufferedImage val, Rectangle view_area) {
  if (val==null)
   throw new IllegalArgumentException("Must Supply a Buffered Imaged to the ImageViewer!");
  ImageViewer.this._image = val;
  
  setPreferredSize(new Dimension(_image.getWidth(),_image.getHeight()));
  if (_backBuffer==null || _backBuffer.getWidth()!=_image.getWidth() || _backBuffer.getHeight()!=_image.getHeight()) {
   createBackBuffer();
   view_area = new Rectangle(0, 0, _image.getWidth(), _image.getHeight());
  }
  fillImage(view_area);
  ImageViewer.this.revalidate();
  // Only view_area is repainted, in component coordinates.
  ImageViewer.this.repaint(view_area);
 }
 
 private float autoCalcScale() {
  return autoCalcScale(_image);
 }

 /**
  * Calculates the scale to render an image at, from the current size of this component and the fit mode.
  * @param aImg The image to scale.
  * @return 1.0 if the image is null or already fits, the fitting scale in a fit mode, otherwise the user scale.
  */
 private float autoCalcScale(BufferedImage aImg) {
  if (aImg==null) return 1.0f;

  if (_fitInSize) {
    float fx = (float)getWidth()/(float)aImg.getWidth();
    float fy = (float)getHeight()/(float)aImg.getHeight();

    // Images are never enlarged: if both ratios are at least 1 the scale stays 1.0, otherwise the
    // smaller ratio keeps the whole image visible.
    if (fx>=1.0f&&fy>=1.0f) return 1.0f; // Image at scale 1.0 already fits in the component.
    return Math.min(fx, fy);
  } else if (_fitWidth) {
    float fx = (float)getWidth()/(float)aImg.getWidth();
    if (fx>=1.0f) return 1.0f; // Image scale of 1.0 does in fact fit.
    return fx;
  }

  return _userScale;
 }

 public void fillImage(Rectangle change_rect) {
  if (_backBuffer==null) {
   return;
  }
  
  Graphics g = _backBuffer.getGraphics();
  // Copies the rectangle one to one, image coordinates to back buffer coordinates, without
  // scaling.
  g.drawImage(_image, change_rect.x, change_rect.y, change_rect.x + change_rect.width, change_rect.y + change_rect.height, change_rect.x, change_rect.y, change_rect.x + change_rect.width, change_rect.y + change_rect.height, null);
  g.dispose();
 }

 @Override
 public synchronized void paintComponent(Graphics g) {
  super.paintComponent(g);

  if (_backBuffer==null) createBackBuffer();

  // Before the component is displayable no back buffer can be made, so painting is retried on a
  // later event.
  if (_backBuffer == null) {
   SwingUtilities.invokeLater(new Runnable() {
    public void run() {
     ImageViewer.this.repaint();
    }
   });
   return;
  }

  // A VolatileImage can lose its contents at any time; the loop redraws until a frame is drawn
  // without loss.
  do {
   int validationCode = _backBuffer.validate( getGraphicsConfiguration() );
   if ( validationCode == VolatileImage.IMAGE_RESTORED ) fillImage(new Rectangle(0, 0, _image.getWidth(), _image.getHeight()));
   else if ( validationCode == VolatileImage.IMAGE_INCOMPATIBLE )
   {
     // The back buffer no longer matches the graphics configuration: recreate and refill it.
     createBackBuffer();
     fillImage(new Rectangle(0, 0, _image.getWidth(), _image.getHeight()));
   }

   Rectangle clip = g.getClipBounds();

   int view_width = getWidth();
   int view_height = getHeight();

   int scaled_width = (int)(_image.getWidth() * _xscale);
   int scaled_height = (int)(_image.getHeight() * _xscale);

   if ( _backBuffer != null ) {
    // The clip is mapped back to source pixels by dividing by the scale, e.g. clip x 100 at scale
    // 0.5 reads from source x 200.
    if (clip==null)
     g.drawImage(_backBuffer, 0, 0, scaled_width, scaled_height, 0, 0, _backBuffer.getWidth(), _backBuffer.getHeight(), this);
    else
     g.drawImage(_backBuffer, clip.x, clip.y, clip.x+clip.width, clip.y+clip.height, (int)(clip.x/_xscale), (int)(clip.y/_xscale), (int)((clip.x+clip.width)/_xscale), (int)((clip.height+clip.y)/_xscale), this);
   }
  } while ( (_backBuffer == null) || (_backBuffer.contentsLost()) );
 }

 public static void main(String[] args) throws Exception{
  JFrame frame = new JFrame("ImageViewer");

  File fileToOpen = new File("/home/user/testout2001.png");

  BufferedImage bufimage = null;

  bufimage = ImageIO.read(fileToOpen);

  ImageViewer image_view = new ImageViewer(
          bufimage);

  JPanel content = new JPanel(new GridBagLayout());
  content.add(new JScrollPane(image_view), new GBC(0, 0, 1, 1, 1.0, 1.0, GBC.CENTER, GBC.BOTH));

  Dimension def_size = new Dimension(800,600);

  frame.add(content);
  frame.setSize(def_size);
  frame.setPreferredSize(def_size);

  frame.pack();
  frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
  UIUtils.center(frame);
  frame.setVisible(true);

  // Switching fit-to-all off leaves the view at the user scale of 1.0.
  image_view.setAutoScaleViewAll(false);
 }
}
