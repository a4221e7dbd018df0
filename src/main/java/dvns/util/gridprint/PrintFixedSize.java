/*
 * Base for items whose width and height are fixed at construction. Both width queries return the
 * fixed width, and layout ignores the granted width. Stretch requests only print a message before
 * subclasses draw at their own size through the one-argument draw.
 */
package dvns.util.gridprint;

import java.awt.Graphics2D;

/**
 * 
 * A PrintFixedSize object knows its own dimensions and does not
 * care about the layouting.
 * 
 */
public abstract class PrintFixedSize extends PrintItem
{

  protected float _w;

  protected float _h;

  protected PrintFixedSize(float w, float h)
  {
    _w = w;
    _h = h;
  }

  public float getMinWidth()
  {
    return _w;
  }

  public float getPreferredWidth()
  {
    return _w;
  }

  public void layout(float width, boolean fill)
  {
    if (fill)
    {
      System.out.println("fillWidth is not possible");
    }
  }

  public float getHeight()
  {
    return _h;
  }

  public float getWidth()
  {
    return _w;
  }

  public abstract void draw(Graphics2D g);

  public void draw(Graphics2D g, float h, boolean fill)
  {
    if (fill)
    {
      System.out.println("fillHeight is not possible");
    }
    draw(g);
  }

}
