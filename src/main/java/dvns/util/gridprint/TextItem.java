package dvns.util.gridprint;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A PrintItem class for drawing text
 */
public class TextItem extends PrintItem
{
	/** The raw lines */
	private String[]        _rawLines;
	/**  The draw font */
	private Font            _font;
	/** The foreground color */
	private Color           _fg;
	/** The FontRenderContext to use */
	private FontRenderContext     _frc;
	/** The minimum width */
	private float           _minWidth;
	/** The preferred width */
	private float           _prefWidth;
	/** The layout width */
	private float           _width;
	/** The  layout lines */
	private String[]        _lines;
	/** The baseline positions */
	private float[]         _baselines;
	/** The layout height */
	private float           _height;
	/**
	 * Create a text item with the given font, text, and the standard black text
	 * 
	 * @param font The font
	 * @param frc The fontRenderContext
	 * @param text The text to use
	 */
	public TextItem(Font   font, FontRenderContext   frc, String text)
	{
	  this(font,frc,text,Color.BLACK);
	}
	/**
   * Create a text item with the given font, text, and desired foreground color
   * 
   * @param font The font
   * @param frc The font render context
   * @param text The text to draw
   * @param fg The foreground color for the text
   */
	public TextItem(Font   font, FontRenderContext   frc, String text, Color fg)
	{
	  _font = font;
	  _frc  = frc;
	  _fg   = fg;
	  // Each hard line break starts a new raw line; a trailing newline adds no empty line, since
	  // split drops trailing empty strings.
	  _rawLines = text.split("\n");
	  // The minimum and preferred widths depend only on the text, font and render context, so they
	  // are fixed once here and never recomputed.
	  calcMinAndPrefWidth();
	}

	/**
	 * @return  Returns the lines.
	 */
	protected String[] getLines()
	{
		return _lines;
	}
	/**
	 * @param lines The lines to set.
	 */
	protected void setLines(String[] lines)
	{
		_lines = lines;
	}

  /**
   * Returns the min width observed substring of the text.
   *
   * @return the observed minimum width for the text
   */
  public float getMinWidth() { return _minWidth; }
  /**
   * Returns the preferred width for the text, this is always at least
   * {@link #getMinWidth()}.
   *
   * @return The preferred width for the text
   */
  public float getPreferredWidth() { return _prefWidth; }
  /**
   * Returns the current height of the text based on the current pagewidth and
   * whether or not the text needs to be wrapped.
   *
   * @return The current height of the text based on the current pageWidth
   */
  public float getHeight() { return _height; }

  
  /**
   * The width laid out for this object. Undefined before first call to {@link #layout(float, boolean)}.
   */
  public float getWidth()
  {
  	return _width;
  }

  private float calcWidth(String s)
  {
  	return (float)_font.getStringBounds(s, _frc).getWidth();
  }
  /**
   * The minimum width is the widest single whitespace-separated token, because a word is never
   * broken. The preferred width is the widest raw line drawn unwrapped. Both start at zero, so an
   * empty text gives 0 for each.
   */
  private void calcMinAndPrefWidth()
  {
      for (int ii=0;ii<_rawLines.length;ii++)
      {
      	// Consecutive whitespace gives empty tokens. Those measure as zero width and never raise
      	// the minimum.
      	String[] tokens = _rawLines[ii].split("\\s");
      	for (int jj=0;jj<tokens.length;jj++)
        {
        	String         s = tokens[jj];
        	float wid = calcWidth(s);
        	if (wid > _minWidth)
        	{
        		_minWidth = wid;
        	}
        }

        float wid = calcWidth(_rawLines[ii]);
        if (wid > _prefWidth)
        {
        	_prefWidth = wid;
        }
      }
  }
	
	/**
   * Parse lines and lay them out in the given space, wrapping words that do not fit.
   * 
   * @param availableWidth
   *            The available width for layout. This will be the width of the Cell Rectangle. It will be at least the minWidth, and may be longer (or
   *            not). The layout returned by this method will be within that space.
   * @param useAvailable
   *            true to use the full available width, false to use at most the preferred width
   */
  public void layout(float availableWidth, boolean useAvailable)
  {
  	// Example: with availableWidth 300 and preferred width 120, this gives 120 when useAvailable
  	// is false and 300 when it is true. Wrapping below still tests against availableWidth, not
  	// _width.
  	_width = useAvailable ? availableWidth : Math.min(availableWidth, _prefWidth);
  	List<String>  currLines   = new ArrayList<String>();
  	List<Float>   baselines   = new ArrayList<Float>();
  	float         currentY    = 0;
  	for (int ii=0;ii<_rawLines.length;ii++)
    {
  		/* each new line is a new seed */
      String[]      tokens   = _rawLines[ii].split("\\s");
      StringBuffer  sb       = new StringBuffer();
      // An empty raw line still yields one empty token, so it produces an empty laid-out line that
      // takes up vertical space.
      if (tokens.length > 0) { sb.append(tokens[0]); }
      /* parse until the buffer is not big enough */
      for (int jj=1;jj<tokens.length;jj++)
      {
      	// This snapshot holds the text before the next word is appended, so it is the line that
      	// still fitted if the append overflows.
      	String currStr = sb.toString();
      	
      	/* add the next word and a space */
      	sb.append(' ').append(tokens[jj]);
      	
      	
      	/* if the new word is too much then the new currStr is a line */
      	if (calcWidth(sb.toString()) > availableWidth)
      	{
      		// A first word wider than availableWidth is never split. It stays alone on its line
      		// and overflows.
      		currLines.add(currStr);
      		
      		/* now we need to assign a baseline */
          LineMetrics lm = _font.getLineMetrics(currStr, _frc);
      		// Each baseline sits one ascent below the previous line's descent plus leading, so
      		// lines stack without overlapping.
      		currentY += lm.getAscent();
      		baselines.add(new Float(currentY));
      		currentY += lm.getDescent()+lm.getLeading();
      		
      		/* and for going around again, we have a new seed */
      		sb     = new StringBuffer(tokens[jj]);
            
      	}
          
      }
      /* the last string from this line */
      String currStr = sb.toString();
      currLines.add(currStr);
      
      /* since there is ONLY one line (no new line strings) this is the baseline
       * for this line */
      LineMetrics lm = _font.getLineMetrics(currStr, _frc);
      // The last wrapped piece of every raw line takes a baseline the same way as the pieces
      // flushed inside the loop.
      currentY += lm.getAscent();
      baselines.add(new Float(currentY));
      
      /* if we are on the last line of the raw strings then we should not 
       * add the extra spacing since we do the descent below */
      if (ii < _rawLines.length-1)
      	currentY += lm.getDescent()+lm.getLeading();
      else
      	_height = currentY + lm.getDescent();
      
    }
  	
  	// Every line added above also adds exactly one baseline. This check guards that pairing, which
  	// draw relies on by index.
  	if (currLines.size() != baselines.size())
  	{
  		throw new RuntimeException("Sizes do not match");
  	}
  	
  	setLines(currLines.toArray(new String[0]));
  	// The baselines array is sized from _lines, so it must be built after setLines.
  	_baselines = new float[_lines.length];
  	
  	Iterator i = baselines.iterator();
  	for (int ii=0;i.hasNext();ii++)
  	{
  		_baselines[ii] = ((Float)i.next()).floatValue();
  	}
  }
  
  /**
   * Draw the laid out lines at their baselines, starting at x=0, in the foreground color.
   * The graphics color is restored afterwards.
   * @param g the Graphics context to draw to
   *  
   * @param x the x coord for the page. This is always at ZERO in the draw method
   * @param debug unused
   */
  public void draw(Graphics2D g, float x, boolean debug)
  {
  	String[] lines = getLines();          /* the lines to draw */
    
    // The caller's color is saved and put back afterwards. The font set below is not restored.
    Color color = g.getColor();
    
  	g.setFont(_font);
  	g.setColor(_fg);
  	for (int ii=0;ii<lines.length;ii++)
  	{
     // Lines are always drawn at x = 0, whatever x is passed, and vertically from the baselines
     // worked out by layout. Calling this before layout fails because the lines are still null.
     g.drawString(lines[ii],0,_baselines[ii]);
    }
    
    g.setColor(color);
  }
  
  /**
   * Convenience method to get a font render context. This is a default context
   * that is not antialiased and uses fractional metrics.
   * 
   * @return a FontRenderContext to use for rendering text measurements.
   */
  public static FontRenderContext createFontRenderContext()
  {
    // A null transform means identity. The arguments are antialiasing off and fractional metrics
    // on, so measured widths are not rounded to whole pixels.
    return new FontRenderContext(null,false,true);
  }

}
