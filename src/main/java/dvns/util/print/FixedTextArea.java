/*
 * Lays text out into lines that fit between a left and a right edge, from a first baseline down to
 * a bottom limit, and draws them later. The constructor walks the text piece by piece with a line
 * BreakIterator. It measures each piece with the font and appends it to the current TextLine while
 * it fits. Text that does not fit above the bottom is kept as a remainder after the etc marker is
 * placed. draw then paints the stored lines and the optional rules, so all layout happens once, at
 * construction.
 */
package dvns.util.print;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;

public class FixedTextArea {
	/**
	 * One laid-out line: its text, its start point and the summed width of its pieces, so getRight
	 * gives where the next piece would begin.
	 */
	private static class TextLine {

		private StringBuffer _sb=new StringBuffer();
		private float _x;
		private float _y;
		private float _width=0;

		public TextLine(float x,float y){
			_x=x;
			_y=y;
		}

		public void add(String txt,float w){
			_sb.append(txt);
			_width+=w;
		}

		/**
		 * The width becomes unknown, so getRight returns NaN and every later fit test with <= is
		 * false; this is called only just before layout ends.
		 */
		public void add(String txt) {
			_sb.append(txt);
			_width=Float.NaN;
		}

		public float getRight(){
			return _x+_width;
		}

		public void draw(Graphics2D g){
			g.drawString(_sb.toString(),_x,_y);
		}
	}

	private List<TextLine> _lines=new ArrayList<TextLine>();
	private String _remainder=null;

	private Font _font;
	private FontRenderContext _frc;
	private float _initialBaseline;
	private float _bottom;
	private float _left;
	private float _right;
	private float _indent;
	private float _lineHeight;
	private boolean _underline;

	/**
	 * The first line starts at x=indent, later lines at lx; empty text yields no lines at all. Any
	 * exception ends layout early and keeps the lines already built.
	 */
	public FixedTextArea(Font font,FontRenderContext frc,
					String txt,
					float y,
					float by,
					float lx,
					float rx,
					float indent,
					boolean underline,
					float lineSpace,
					String etc){
		try{
			_font=font;
			_frc=frc;
			_initialBaseline=y;
			_bottom=by;
			_left=lx;
			_right=rx;
			_indent=indent;
			_underline=underline;

			float runningY=y;

			// The line step is the height of "x" in this font plus lineSpace; underline uses the
			// same step.
			_lineHeight=_font.getLineMetrics("x",_frc).getHeight()+lineSpace;
			float wEtc=calcWidth(etc);

			BreakIterator bi=BreakIterator.getLineInstance();
			bi.setText(txt);
			int index=bi.first();
			int nextIndex=bi.next();

			// special case no more breaks
			if (nextIndex==BreakIterator.DONE){
				return;
			}
			TextLine tl=new TextLine(indent,y);
			_lines.add(tl);

			while (nextIndex!=BreakIterator.DONE){
				String str=txt.substring(index,nextIndex);
				float wStr=calcWidth(str);

				// on the last line, leave room for etc
				boolean lastLine=(runningY+_lineHeight)>by;
				float dest=lastLine?rx-wEtc:rx;

				// A piece that fits is added and the iterator advances; otherwise index stays, so
				// the same piece is tried again on the next line.
				if ((tl.getRight()+wStr)<=dest){
					tl.add(str,wStr);
					index=nextIndex;
					nextIndex=bi.next();
					continue;
				}

				// out of space on the last line: keep the rest if it is narrower than etc,
				// otherwise append etc and keep the rest as remainder
				if (lastLine){
					String str2=txt.substring(index);
					float wStr2=calcWidth(str2);
					if (wStr2<wEtc){
						tl.add(str2);
						return;
					}else{
						tl.add(etc);
						_remainder=str2;
						return;
					}
				}

				// the piece would not even fit on a fresh line, so split it by characters
				float eval=((runningY+2*_lineHeight)>by)?rx-wEtc:rx;
				// Only a piece wider than a fresh line is split. The current line is filled char
				// by char up to dest, and layout restarts on the unused rest of the text with a
				// reset iterator.
				if ((lx+wStr)>eval){
					txt=txt.substring(index+grabCharacters(str,tl,dest));
					bi.setText(txt);
					index=0;
					nextIndex=bi.next();
				}

				runningY+=_lineHeight;
				tl=new TextLine(lx,runningY);
				_lines.add(tl);
			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}
	// adds characters of str to tl while they fit before eval; returns how many chars of str were used
	private int grabCharacters(String str, TextLine tl,float eval){
		BreakIterator bi=BreakIterator.getCharacterInstance();
		bi.setText(str);
		int idx1=bi.first();
		int idx2=bi.next();
		while(idx2!=BreakIterator.DONE){
			String strSmall=str.substring(idx1,idx2);
			float wSmall=calcWidth(strSmall);
			// Returns the offset of the first char that did not fit, or the full length; zero
			// means nothing was added.
			if (!((tl.getRight()+wSmall)<=eval)){
				return idx1;
			}else{
				tl.add(strSmall,wSmall);
			}

			idx1=idx2;
			idx2=bi.next();
		}
		return str.length();
	}
	public String getRemainder(){
		return _remainder;
	}
	public int getNumLines(){
		return _lines.size();
	}
	/**
	 * Rules sit 2 units below each baseline, 0.5 thick, the first from indent and the rest from
	 * the left edge. They run down to the bottom limit whether or not text lies there.
	 */
	private void underline(Graphics2D g){
		float y=_initialBaseline;

		g.fill(new Rectangle2D.Float(_indent,y+2,_right-_indent,.5f));
		for (y+=_lineHeight;y<_bottom;y+=_lineHeight){
			g.fill(new Rectangle2D.Float(_left,y+2,_right-_left,.5f));
		}

	}
	public void draw(Graphics2D g){
		if (_underline){
			underline(g);
		}
		// The caller's font is put back afterward.
		Font oldFont=g.getFont();
		g.setFont(_font);
		for(TextLine t:_lines){
			t.draw(g);
		}
		g.setFont(oldFont);
	}
	private float calcWidth(String str){
		return (float) _font.getStringBounds(str,_frc).getWidth();
	}
}
