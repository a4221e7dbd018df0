package dvns.util.gridprint;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * The base of a grid cell: the container asks for widths, calls layout with the chosen width,
 * reads the height, then draws the item at its origin.
 */
public abstract class PrintItem
{

  public abstract float getMinWidth();

  /**
   * 
   * The ideal width at which the item will be drawn.
   * 
   */
  public abstract float getPreferredWidth();

  /**
   * 
   * Layout the item for drawing
   * 
   */
  public abstract void layout(float width, boolean stretch);

  /**
   * 
   * The height of the entire area where this item can be drawn.
   * 
   */
  public abstract float getHeight();

  /**
   * 
   * The width of the entire area where this item can be drawn.
   * 
   */
  public abstract float getWidth();

  /*
   * We have to draw the item in a 'height' x 'width' area
   */
  public abstract void draw(Graphics2D g, float height,
                            boolean fillHeight);

  /**
   * 
   * A convenience method.
   * 
   */
  public void draw(Graphics2D g, float x, float y, float height,
                   boolean fillHeight)
  {
    AffineTransform at = g.getTransform();
    // Restores the original transform after drawing, so the translation does not affect later
    // drawing.
    g.translate(x, y);
    draw(g, height, fillHeight);
    g.setTransform(at);
  }

}
