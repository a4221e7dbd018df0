/*
 * Holds one cell's grid placement for PrintContainer: start column and row, column and row spans,
 * stretch weights, an anchor, a fill mask and four paddings. The fields are package-private and
 * read directly by the container.
 */
package dvns.util.gridprint;

public class PrintGBC
{

  int _x;

  int _y;

  int _width;

  int _height;

  float _xweight;

  float _yweight;

  /**
   * One of the Const anchors 10 to 18; the container places other values like NW, printing a
   * message for the vertical choice.
   */
  int _anchor;

  /**
   * Bit mask tested by the container: HORIZONTAL (1) stretches the item to its cell width at
   * layout, VERTICAL (2) to its content height at draw, and BOTH (3) does both.
   */
  int _fill;

  float _leftPad;

  float _rightPad;

  float _topPad;

  float _bottomPad;

  /**
   * Re-exports some Const values so callers can write PrintGBC.CENTER without implementing Const;
   * not every constant is re-exported.
   */
  public static final int CENTER = Const.CENTER, NORTHEAST = Const.NORTHEAST, EAST = Const.EAST, SOUTH = Const.SOUTH,
      WEST = Const.WEST, NORTHWEST = Const.NORTHWEST, NONE = Const.NONE, HORIZONTAL = Const.HORIZONTAL;

  public PrintGBC(int x, int y, int width, int height,
                  float widthWeight, float heightWeight,
                  int anchor, int fill, float leftPad,
                  float rightPad, float topPad, float bottomPad)
  {
    _x = x;
    _y = y;
    _width = width;
    _height = height;
    _xweight = widthWeight;
    _yweight = heightWeight;
    _anchor = anchor;
    _fill = fill;
    _leftPad = leftPad;
    _rightPad = rightPad;
    _topPad = topPad;
    _bottomPad = bottomPad;
  }

  public PrintGBC(int x, int y, int width, int height,
                  float widthWeight, float heightWeight,
                  int anchor, int fill, float leftRightPad,
                  float topBottomPad)
  {
    // One value serves both left and right padding, the other both top and bottom.
    this(x, y, width, height, widthWeight, heightWeight, anchor,
        fill, leftRightPad, leftRightPad, topBottomPad,
        topBottomPad);
  }

  public PrintGBC(int x, int y, int width, int height,
                  float widthWeight, float heightWeight,
                  int anchor, int fill)
  {
    // Every padding defaults to 2.
    this(x, y, width, height, widthWeight, heightWeight, anchor,
        fill, 2, 2);
  }

  public static interface Const
  {

    public static final int CENTER = 10;

    public static final int NORTH = 11;

    public static final int NORTHEAST = 12;

    public static final int EAST = 13;

    public static final int SOUTHEAST = 14;

    public static final int SOUTH = 15;

    public static final int SOUTHWEST = 16;

    public static final int WEST = 17;

    public static final int NORTHWEST = 18;

    /**
     * Short aliases used by PrintContainer, which implements Const, in its anchor switches.
     */
    public static final int C = CENTER;

    public static final int N = NORTH;

    public static final int NE = NORTHEAST;

    public static final int E = EAST;

    public static final int SE = SOUTHEAST;

    public static final int S = SOUTH;

    public static final int SW = SOUTHWEST;

    public static final int W = WEST;

    public static final int NW = NORTHWEST;

    public static final int NONE = 0;

    public static final int HORIZONTAL = 1;

    public static final int VERTICAL = 2;

    public static final int BOTH = 3;

    public static final int H = HORIZONTAL;

    public static final int V = VERTICAL;

  }

}
