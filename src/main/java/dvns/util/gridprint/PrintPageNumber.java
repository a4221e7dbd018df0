/*
 * Text item showing the one-based page number, optionally with the total, taken from a
 * PrintContainer. Sample text goes to TextItem at construction; getLines rebuilds the real text
 * from the container's current page and page count on each call.
 */
package dvns.util.gridprint;

import java.awt.Font;
import java.awt.font.FontRenderContext;

public class PrintPageNumber extends TextItem
{

  private FontRenderContext _frc;

  private Font _font;

  private float _h = 1;

  private boolean _includeOutOf;

  private PrintContainer _parent;

  public PrintPageNumber(Font f, FontRenderContext frc)
  {
    super(f, frc, "Page 5");
  }

  public PrintPageNumber(Font f, FontRenderContext frc, PrintContainer parent)
  {
    super(f, frc, "Page 5 of 10");
    _font = f;
    _frc = frc;
    _parent = parent;
    _includeOutOf = true;
  }

  protected String[] getLines()
  {
    String[] lines = new String[1];
    // The container holds a zero-based index, set by the pageable before each page prints, so one
    // is added for display.
    int currentPage = _parent.getCurrentPage() + 1;
    if (_includeOutOf)
    {
      lines[0] = "Page " + currentPage + " of "
          + _parent.getNumberOfPages();
    } else
    {
      lines[0] = "Page " + currentPage;
    }
    return lines;
  }
}
