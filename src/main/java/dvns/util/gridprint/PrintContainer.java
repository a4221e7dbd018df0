/*
 * Lays out PrintItems in a grid of cells, each placed and spanned by a PrintGBC, and prints the
 * grid across pages. Items are added with add. Layout then derives column weights, minimum and
 * preferred column widths, fits the columns to the available width, and sizes rows from each
 * item's height at its granted width. Pagination groups rows at points no cell spans across, and
 * each page draws its rows plus any repeated header rows. Layout must run before paginate and
 * draw, because they rely on the column widths, row heights and header height it computes;
 * PCPageable runs it on construction.
 */
package dvns.util.gridprint;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PrintContainer extends PrintItem implements PrintGBC.Const
{

  /**
   * One placed item with its constraints, stored only in the row and column where it starts.
   */
  private static class Cell
  {
    public PrintItem _item;

    public PrintGBC _gbc;

    public Cell(PrintItem i, PrintGBC gbc)
    {
      _item = i;
      _gbc = gbc;
    }
  }

  /**
   * Row-major grid: each row lists cells by column, with null in columns where no cell starts;
   * rows may differ in length.
   */
  private List<List<Cell>> _rows;

  /**
   * Length of the longest row, used as the column count.
   */
  private int _ncols;

  private float _minWidth; // the width of the widest row

  private float[] _prefWidths; // preferred widths for all columns

  private float[] _widths; // the actual widths that will be used
                          // for drawing

  private float[] _heights; // the heights of all rows

  /**
   * Rows 0 through _headerRows inclusive are the ones repeated at the top of later pages.
   */
  private int _headerRows; // For how many rows do we have a
                          // constant header?

  private float _headerHeight; // the height of the header (same
                              // height as when first printed)

  private int _currentPage;

  /**
   * Stored by appendToBook so items such as page numbers can show the total.
   */
  private int _numberOfPages;

  /**
   * When null, no background is drawn.
   */
  private LayerHook _backgroundHook;

  public PrintContainer()
  {
    this(0);
  }

  public PrintContainer(int headerRows, LayerHook background)
  {
    _rows = new ArrayList<List<Cell>>();
    _headerRows = headerRows;
    _backgroundHook = background;
  }

  public PrintContainer(int headerRows)
  {
    this(headerRows, null);
  }

  /**
   * Adding once both the minimum width and the preferred widths have been computed throws;
   * otherwise the cached preferred widths are dropped so they are recomputed with the new item.
   */
  public void add(PrintItem item, PrintGBC gbc)
  {
    if (_minWidth != 0 && _prefWidths != null)
    {
      throw new RuntimeException("Invalid state");
    }
    _prefWidths = null;
    // Grow the grid to cover every row the cell spans; the cell itself is stored only in its start
    // row.
    while (gbc._y + gbc._height > _rows.size())
    {
      _rows.add(new ArrayList<Cell>());
    }
    int i = 0;
    for (List<Cell> row : _rows)
    {
      // Every row, including ones just added, is padded with nulls to the cell's right edge, so
      // indexing any spanned column in the start row stays in bounds.
      while (gbc._x + gbc._width > row.size())
      {
        row.add(null);
      }
      if (gbc._y == i)
      {
        row.set(gbc._x, new Cell(item, gbc));
      }
      if (row.size() > _ncols)
      {
        _ncols = row.size();
      }
      i++;
    }
  }

  public float getMinWidth()
  {
    calcMinWidth();
    return _minWidth;
  }

  public float getPreferredWidth()
  {
    calcPrefWidths();
    return sum(_prefWidths);
  }

  public float getHeight()
  {
    return sum(_heights);
  }

  public float getWidth()
  {
    return sum(_widths);
  }

  /**
   * 
   * Calculate the minimum width we need to be able to render the
   * given items.
   * 
   */
  private void calcMinWidth()
  {
    // Cached once positive; an empty grid yields 0 and is rescanned on each call.
    if (_minWidth > 0)
    {
      return;
    }
    for (List<Cell> row : _rows)
    {
      float w = 0;
      for (Cell c : row)
      {
        if (c != null)
        {
          // Multi-column cells count only in their start row; the result is the widest row,
          // paddings included.
          w += c._gbc._leftPad + c._item.getMinWidth() + c._gbc._rightPad;
        }
      }
      if (w > _minWidth)
      {
        _minWidth = w;
      }
    }
  }

  /**
   * 
   * Calculate the preferred width we need to be able to render the
   * given items.
   * 
   */
  private void calcPrefWidths()
  {
    // Computed once and cached; adding an item clears it.
    if (_prefWidths != null)
    {
      return;
    }
    // Includes padding
    _prefWidths = new float[_ncols];
    // Span lengths are handled from 1 upward, so single-column cells set widths first and wider
    // cells only add what their covered columns still lack.
    for (int l = 1; l <= _prefWidths.length; l++)
    {
      int i = 0;
      for (List<Cell> row : _rows)
      {
        if (row == null)
        {
          i++;
          continue;
        }
        int j = 0;
        for (Cell c : row)
        {
          if (c != null)
          {
            if (c._gbc._width == l || c._gbc._height == l)
            {
              float pw = c._item.getPreferredWidth();
              if (c._gbc._width == l)
              {
                // Example: a cell spanning two columns now 30 and 20 wide, with preferred width
                // 100 and paddings 2 and 2, needs 104, so 54 is spread. With weights 1 and 0 all
                // of it goes to the first column (84, 20); with both 0 it splits 27 each (57, 47).
                float w = sum(_prefWidths, j, l);
                float mw = pw + c._gbc._leftPad + c._gbc._rightPad;
                float[] weights = new float[l];
                // Weights come from the cells starting in this row at each covered column; a
                // column where no cell starts contributes 0.
                for (int k = 0; k < weights.length; k++)
                {
                  Cell ck = row.get(j + k);
                  if (ck != null)
                  {
                    weights[k] = ck._gbc._xweight;
                  }
                }
                if (w < mw)
                {
                  spread(_prefWidths, j, l, mw - w, weights);
                }
              }
            }
          }
          j++;
        }
        i++;
      }
    }
  }

  public void layout(float availableWidth, boolean fill)
  {
    float[] widthWeights = new float[_ncols];
    float[] heightWeights = new float[_rows.size()];
    float[] minWidths = new float[_ncols];
    // Weights and minimum widths are built for span lengths 1 upward, so spanning cells build on
    // what shorter cells already set.
    for (int l = 1; l <= Math.max(widthWeights.length, heightWeights.length); l++)
    {
      int i = 0;
      for (List<Cell> row : _rows)
      {
        if (row == null)
        {
          i++;
          continue;
        }
        int j = 0;
        for (Cell c : row)
        {
          if (c != null)
          {
            if (c._gbc._width == l)
            {
              if (c._gbc._xweight > 0)
              {
                // A spanning cell's weight is split evenly over its columns when they have none
                // yet, or those columns are scaled up until they total the cell's weight; columns
                // already totalling at least that weight are left alone.
                float w = sum(widthWeights, j, l);
                if (w == 0)
                {
                  fill(widthWeights, j, l, c._gbc._xweight / l);
                } else if (w < c._gbc._xweight)
                {
                  scale(widthWeights, j, l, c._gbc._xweight / w);
                }
              }
              float mw = c._item.getMinWidth()
                  + c._gbc._leftPad + c._gbc._rightPad;
              float w = sum(minWidths, j, l);
              if (mw - w > 0)
              {
                // A minimum-width shortfall is shared out by the current column weights, evenly
                // where they are all zero.
                spread(minWidths, j, l, mw - w, widthWeights, j);
              }
            }
            if (c._gbc._height == l)
            {
              if (c._gbc._yweight > 0)
              {
                // Row weights follow the same rule, using the vertical weight over the spanned
                // rows.
                float w = sum(heightWeights, i, l);
                if (w == 0)
                {
                  fill(heightWeights, i, l, c._gbc._yweight / l);
                } else if (w < c._gbc._yweight)
                {
                  scale(heightWeights, i, l, c._gbc._yweight / w);
                }
              }
            }
          }
          j++;
        }
        i++;
      }
    }
    if (sum(widthWeights, 0, widthWeights.length) == 0)
    {
      // can expand sideways, so let's do that
      fill(widthWeights, 0, widthWeights.length, 1);
    }
    calcPrefWidths();
    _widths = new float[_ncols];
    // Start from the preferred widths, then shrink or widen them to match availableWidth.
    System.arraycopy(_prefWidths, 0, _widths, 0, _widths.length);
    int loopcount = 0;
    while (true)
    {
      float pagewidth = sum(_widths);
      pagewidth -= availableWidth;
      // Spare room goes to the columns by weight and ends the loop, so the columns fill the
      // available width exactly.
      if (pagewidth < 0)
      {
        spread(_widths, 0, _widths.length, -pagewidth, widthWeights);
        break;
      }
      if (pagewidth < 0.01F)
      {
        break; // fine
      }
      // palpha scales the overshoot so that in one pass no shrinkable column is cut below its
      // minimum.
      float palpha = 1;
      float swsum = 0;
      int count = 0;
      // Only columns still wider than their minimum can shrink; if none can, the overshoot is kept
      // and the grid stays wider than the available width.
      for (int i = 0; i < _widths.length; i++)
      {
        if (_widths[i] > minWidths[i])
        {
          swsum += widthWeights[i];
          count++;
        }
      }
      if (count == 0)
      {
        break;
      }
      // Example: overshoot 40, widths 80 and 60, minimums 70 and 10, equal weights. Each column
      // would lose 20, but the first has only 10 to give, so palpha is 0.5 and each loses 10 (70,
      // 50). The next pass takes the remaining 20 from the second column alone (70, 30).
      for (int i = 0; i < _widths.length; i++)
      {
        float pclip;
        if (swsum == 0)
        {
          pclip = pagewidth / count;
        } else
        {
          pclip = pagewidth * widthWeights[i] / swsum;
        }
        float tolclip = _widths[i] - minWidths[i];
        if (tolclip > 0 && tolclip < pclip)
        {
          float alpha = tolclip / pclip;
          if (alpha < palpha)
          {
            palpha = alpha;
          }
        }
      }
      pagewidth *= palpha;
      for (int i = 0; i < _widths.length; i++)
      {
        if (_widths[i] > minWidths[i])
        {
          if (swsum == 0)
          {
            _widths[i] -= pagewidth / count;
          } else
          {
            _widths[i] -= pagewidth * widthWeights[i] / swsum;
          }
          // Snapping to the minimum within 0.01 means a column left within rounding of its minimum
          // stops counting as shrinkable.
          if (Math.abs(_widths[i] - minWidths[i]) < 0.01F)
          {
            _widths[i] = minWidths[i];
          }
        }
      }
      // After eleven shrinking passes the loop gives up with a message.
      if (loopcount == 10)
      {
        System.out
            .println("Bug?: I just can't get it small enough.");
        break;
      }
      loopcount++;
    }
    _heights = new float[_rows.size()];
    // Rows are sized by span length from 1 upward, like the columns, so single-row cells set
    // heights first.
    for (int l = 1; l <= _heights.length; l++)
    {
      Iterator<List<Cell>> rows = _rows.iterator();
      int i = 0;
      while (rows.hasNext())
      {
        List<Cell> row = rows.next();
        int j = 0;
        for (Cell c : row)
        {
          if (c != null)
          {
            if (c._gbc._height == l && c._gbc._height == l)
            {
              // Each item is laid out at its content width, the spanned columns minus the
              // horizontal paddings, and is stretched when the fill mask has H; its height is only
              // known after this call.
              float w = sum(_widths, j, c._gbc._width)
                  - (c._gbc._leftPad + c._gbc._rightPad);
              c._item.layout(w, (c._gbc._fill & PrintGBC.Const.H) != 0);
              float dh = c._gbc._topPad + c._item.getHeight()
                  + c._gbc._bottomPad;
              float sh = sum(_heights, i, l);
              // Missing height is spread over the spanned rows by row weight, evenly when those
              // weights are all zero.
              if (sh < dh)
              {
                spread(_heights, i, l, dh - sh, heightWeights, i);
              }
            }
          }
          j++;
        }
        i++;
      }
    }
    // Summing rows 0 through _headerRows inclusive matches the rows draw repeats; paginate takes
    // this height off every page after the first.
    if (_headerRows > 0)
    {
      _headerHeight = 0;
      for (int i = 0; i <= _headerRows; i++)
      {
        _headerHeight += _heights[i];
      }
    }
  }

  /**
   * PCPageable calls this before translating to the imageable area, so the hook draws in full-page
   * coordinates.
   */
  public void drawBackground(Graphics2D g, int page)
  {
    if (_backgroundHook != null)
    {
      _backgroundHook.draw(g, page);
    }
  }

  public void draw(Graphics2D g, float ignored, boolean fill)
  {
    if (fill)
    {
      System.out
          .println("PrintContainer.draw does not support fillHeight");
    }
    draw(g, 0, _heights.length);
  }

  /**
   * Draws rows from (inclusive) to to (exclusive). When starting past row 0 with header rows, the
   * header is drawn first at the top and the requested rows are pushed down by the header height;
   * the nested call starts at 0, so it does not recurse again.
   */
  public void draw(Graphics2D g, int from, int to)
  {
    if (_headerRows != 0 && from > 0)
    {
      draw(g, 0, _headerRows + 1);
    }
    for (int i = from; i < to; i++)
    {
      int j = 0;
      List<Cell> row = _rows.get(i);
      for (Cell c : row)
      {
        if (c != null)
        {
          // The transform is saved per cell and restored after drawing, so each item draws from
          // its own origin.
          AffineTransform at = g.getTransform();
          float w = sum(_widths, j, c._gbc._width);
          float h = sum(_heights, i, c._gbc._height);
          // dh is the cell's content height, the spanned rows minus the vertical paddings, and it
          // is also the height passed to the item.
          float dh = h - c._gbc._topPad - c._gbc._bottomPad;
          float xoffset = sum(_widths, 0, j);
          float yoffset = sum(_heights, from, i - from);
          if (from > 0)
          {
            yoffset += _headerHeight;
          }
          float ty;
          // Vertical placement: middle anchors center within the content height, south anchors
          // rest on the bottom padding, and north anchors and unknown values (after a message) sit
          // at the top padding.
          switch (c._gbc._anchor)
          {
          case C:
          case E:
          case W:
            ty = yoffset + c._gbc._topPad
                + (dh - c._item.getHeight()) / 2;
            break;
          case S:
          case SW:
          case SE:
            ty = yoffset + h - c._gbc._bottomPad
                - c._item.getHeight();
            break;
          default:
            System.out.println("Invalid anchor, using NW");
          case N:
          case NE:
          case NW:
            ty = yoffset + c._gbc._topPad;
            break;
          }
          float tx;
          // Horizontal placement: C, N and S center, east anchors right-align, and all others
          // left-align after the left padding. Example: cell width 100, paddings 2 and 2, item
          // width 40, anchor C gives tx = xoffset + 2 + (96 - 40) / 2 = xoffset + 30.
          switch (c._gbc._anchor)
          {
          case C:
          case S:
          case N:
            float dw = w - c._gbc._leftPad - c._gbc._rightPad;
            tx = xoffset + c._gbc._leftPad
                + ((dw - c._item.getWidth()) / 2);
            break;
          case NE:
          case E:
          case SE:
            tx = xoffset + w - c._gbc._rightPad
                - c._item.getWidth();
            break;
          default:
            tx = xoffset + c._gbc._leftPad;
            break;
          }
          g.translate(tx, ty);
          c._item.draw(g, dh,
              (c._gbc._fill & PrintGBC.Const.V) != 0);
          g.setTransform(at);
        }
        j++;
      }
    }
  }

  /**
   * 
   * Calculate a set of points where it is possible to break the
   * page.
   * 
   */
  private boolean[] calcBreakPoints()
  {
    // pts[i] true means a page may end after row i.
    boolean[] pts = new boolean[_rows.size()];
    for (int i = 0; i < pts.length; i++)
    {
      pts[i] = true;
    }
    int i = 0;
    for (List<Cell> row : _rows)
    {
      for (Cell c : row)
      {
        if (c != null)
        {
          // A cell of height h starting at row i forbids breaks after rows i to i+h-2, which keeps
          // its rows together; for example, height 3 at row 2 clears rows 2 and 3. Since add grows
          // the grid to cover each span, the last row always stays a break point.
          for (int j = 0; j < c._gbc._height - 1; j++)
          {
            pts[i + j] = false;
          }
        }
      }
      i++;
    }
    return pts;
  }

  /**
   * A run of consecutive rows printed on one sheet, starting at _start and covering _n rows.
   */
  private static class Page
  {

    int _start;

    int _n; // How many rows

    float _height; // Height of page

    float _maxHeight;

    public Page(float maxHeight, int start)

    {
      _maxHeight = maxHeight;
      _start = start;
    }

    /**
     * 
     * Returns false iff the item would make this page overflow and
     * it is not empty.
     * 
     */
    public boolean add(int rows, float height)
    {
      // An empty page accepts a group even when it overflows, so a group taller than the page
      // still gets a page, with a message, rather than being refused.
      if (_height + height > _maxHeight)
      {
        if (_n > 0)
        {
          return false;
        } else
        {
          System.out.println("Page will truncate");
        }
      }
      _n += rows;
      _height += height;
      return true;
    }

    public int getStart()
    {
      return _start;
    }

    public int getEnd()
    {
      // Exclusive end row, as draw expects.
      return _start + _n;
    }

    public String toString()
    {
      return "[" + _start + "," + (_start + _n - 1) + "]";
    }

  }

  private Page[] paginate(float height)
  {
    boolean[] points = calcBreakPoints();
    List<Page> pages = new ArrayList<Page>();
    Page page = new Page(height, 0);
    pages.add(page);
    // Only the first page gets the full height; later pages lose the header height because draw
    // repeats the header on them.
    float h = height - _headerHeight;
    float currentheight = 0;
    int rows = 0;
    for (int i = 0; i < _heights.length; i++)
    {
      currentheight += _heights[i];
      rows++;
      // Rows accumulate into a group until a break point, and each whole group goes onto a single
      // page.
      if (points[i])
      {
        if (!page.add(rows, currentheight))
        {
          // The new page starts at i - rows + 1, the group's first row.
          page = new Page(h, i - rows + 1);
          page.add(rows, currentheight);
          pages.add(page);
        }
        rows = 0;
        currentheight = 0;
      }
    }
    return pages.toArray(new Page[0]);
  }

  private static float sum(float[] w)
  {
    return sum(w, 0, w.length);
  }

  private static float sum(float[] w, int start, int n)

  {
    float sum = 0;
    for (int i = 0; i < n; i++)
    {
      sum += w[start + i];
    }
    return sum;
  }

  private static void scale(float[] w, int start, int n, float alpha)

  {
    for (int i = 0; i < n; i++)
    {
      w[start + i] *= alpha;
    }
  }

  /**
   * Adds h across n entries in proportion to the weights starting at weightstart, or evenly when
   * those weights total zero. Example: h of 10 with weights 1 and 3 adds 2.5 and 7.5.
   */
  private static void spread(float[] w, int start, int n, float h,
                             float[] weights, int weightstart)
  {
    float total = sum(weights, weightstart, n);
    if (total == 0)
    {
      for (int i = 0; i < n; i++)
      {
        w[start + i] += h / n;
      }
    } else
    {
      for (int i = 0; i < n; i++)
      {
        w[start + i] += h * weights[weightstart + i] / total;
      }
    }
  }

  private static void spread(float[] w, int start, int n, float d,
                             float[] weights)
  {
    spread(w, start, n, d, weights, 0);
  }

  /**
   * Overwrites n entries with d.
   */
  private static void fill(float[] w, int start, int n, float d)
  {
    for (int i = 0; i < n; i++)
    {
      w[start + i] = d;
    }
  }

  public Pageable getPageable()
  {
    return new PCPageable(this);
  }

  public Pageable getPageable(PageFormat pageformat)
  {
    return new PCPageable(this, pageformat);
  }

  public int getCurrentPage()
  {
    return _currentPage;
  }

  public void setCurrentPage(int p)
  {
    _currentPage = p;
  }

  public int getNumberOfPages()
  {
    return _numberOfPages;
  }

  public void setNumberOfPages(int n)
  {
    _numberOfPages = n;
  }

  public void appendToBook(Book b)
  {
    appendToBook(b, new PageFormat());
  }

  public void appendToBook(Book b, PageFormat pf)
  {
    // Building the pageable runs layout and pagination with this format.
    final Pageable pageable = getPageable(pf);
    // The page count is stored before any page prints, so page-number items can show the total.
    setNumberOfPages(pageable.getNumberOfPages());
    for (int i = 0; i < pageable.getNumberOfPages(); i++)
    {
      final int fi = i;
      b.append(new Printable()
      {
        public int print(Graphics g, PageFormat pf, int ignored)
            throws PrinterException
        {
          // Each Book page forwards its own fixed index and ignores the index the Book passes.
          pageable.getPrintable(fi).print(g, pf, fi);
          return Printable.PAGE_EXISTS;
        }
      }, pf);
    }
  }

  /**
   * Lays out and paginates the container once, on construction, for the given format, then serves
   * every page from itself with that same format.
   */
  private static class PCPageable implements Pageable, Printable
  {

    private PageFormat _pageFormat;

    private PrintContainer _container;

    private Page[] _pages;

    private int _currentPage;

    public PCPageable(PrintContainer container)
    {
      this(container, new PageFormat());
    }

    public PCPageable(PrintContainer container, PageFormat pf)
    {
      _container = container;
      _pageFormat = pf;
      _container.layout((float)pf.getImageableWidth(), true);
      _pages = _container
          .paginate((float)pf.getImageableHeight());
    }

    public int getNumberOfPages()
    {
      return _pages.length;
    }

    public int getCurrentPage()
    {
      return _currentPage;
    }

    public PageFormat getPageFormat(int i)
    {
      return _pageFormat;
    }

    public Printable getPrintable(int i)
    {
      return this;
    }

    public int print(Graphics g, PageFormat pf, int page)
    {
      Graphics2D g2d = (Graphics2D)g;
      // The current page is set before drawing, so items that read it, such as page numbers, show
      // this page.
      _container.setCurrentPage(page);
      g2d.setRenderingHint(
          RenderingHints.KEY_FRACTIONALMETRICS,
          RenderingHints.VALUE_FRACTIONALMETRICS_ON);
      _container.drawBackground(g2d, page);
      AffineTransform at = g2d.getTransform();
      // The grid draws from the imageable origin; the background was drawn before this, in page
      // coordinates.
      g2d.translate(pf.getImageableX(), pf.getImageableY());
      _container.draw(g2d, _pages[page].getStart(),
          _pages[page].getEnd());
      g2d.setTransform(at);
      if (page < getNumberOfPages())
      {
        return PAGE_EXISTS;
      } else
      {
        return NO_SUCH_PAGE;
      }
    }
  }

  /**
   * Callback for drawing behind the grid on each page; it receives the zero-based page index.
   */
  public interface LayerHook
  {

    public void draw(Graphics2D g, int currentPage);

  }

}
