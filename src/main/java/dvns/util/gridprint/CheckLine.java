/*
 * Draws a black outline box with an "X" inside when built as checked, for use as one grid cell.
 * The construction width is both minimum and preferred width; layout with fill swaps in the
 * granted width, and draw with fill swaps the starting height of 1 for the row height.
 */
package dvns.util.gridprint;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

public class CheckLine extends PrintItem
{

  private FontRenderContext _frc;

  private Font _font;

  private float _w;

  private float _h;

  private boolean _checked;

  public CheckLine(Font f, FontRenderContext frc, float w, boolean checked)
  {
    _h = 1;
    _font = f;
    _frc = frc;
    _w = w;
    _checked = checked;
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
    // The caller's colour is restored after drawing, so later cells are not drawn in black.
    Color co = g.getColor();
    g.setColor(Color.BLACK);
    g.draw(new Rectangle2D.Float(0, 0, _w, _h));
    if (_checked)
    {
      g.setFont(_font);
      // The X's baseline sits 2 units above the box's top edge, 45% of the width in from the left.
      g.drawString("X", (float)(_w * 0.45), -2);
    }
    g.setColor(co);
  }

}
