/*
 * Fills a solid rectangle in a given colour, black by default. Its construction width is both
 * minimum and preferred width; a fill layout takes the granted width, and a fill draw takes the
 * row height.
 */
package dvns.util.gridprint;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public class PrintRectangle extends PrintItem
{

  private float _w;

  private float _h;

  private Color _color;

  public PrintRectangle(float w, float h)
  {
    this(w, h, Color.BLACK);
  }

  public PrintRectangle(float w, float h, Color c)
  {
    _w = w;
    _h = h;
    _color = c;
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
      _w = width;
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

  public void draw(Graphics2D g, float height, boolean fill)
  {
    if (fill)
    {
      _h = height;
    }
    // The caller's colour is restored after filling, so later cells keep their own colour.
    Color co = g.getColor();
    g.setColor(_color);
    g.fill(new Rectangle2D.Float(0, 0, _w, _h));
    g.setColor(co);
  }

}
