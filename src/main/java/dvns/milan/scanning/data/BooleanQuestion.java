package dvns.milan.scanning.data;

import dvns.milan.reports.PrintService;
import dvns.util.ImageUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.Serializable;

/**
 * A BooleanQuestion is a question that has boolean values attached to it.
 * Each of those values being true/false and you want to know what the
 * bubbled areas are filled as.
 */
public class BooleanQuestion implements Serializable 
{
  public static final long serialVersionUID = 1L;
  
  private GenericQuestion _question;
  private Rectangle _imagerect;
  private boolean []    _values;
  
  public BooleanQuestion() {}
  
  public BooleanQuestion(ScannableNoteUnit snu, PrintService.ScanItem item)
  {
    if( item.getType() != PrintService.ScanType.BOOLEAN) 
      throw new IllegalArgumentException("Was asked to create boolean question " +
                                        " from a non boolean scanitem unable to use a " + item.getType());
    
    _question = new GenericQuestion(item);
    
    ScannedPage outerimage = snu.getPage((byte)_question.getPageNum()); 
    if( outerimage == null) throw new IllegalArgumentException("The ScanItem page does not match the pages for the ScannedNoteUnit");
    
    _imagerect = outerimage.translatePointsRect(_question.getBounds());
    _values = new boolean[_question.getNumItems()];
    
    //grow bounds so we don't get cut off lines from stretching
    int g = (int)( 5 * outerimage.getPPPX());
    _imagerect.grow(g,g);

    GenericQuestion.debugDisplayImage(outerimage, "Boolean Question", _imagerect);

    tryInitializeBoolean(snu, item);
  }

  public byte getPageNum() {
    return (byte) _question.getPageNum();
  }


  public int getOrdinal() {
    return _question.getOrdinal();
  }

  public String getName() {
    return _question.getName();
  }

  /**
   * returns the original bounds on scanned note unit
   * @return
   */
  public Rectangle getOriginalRect() { return _question.getBounds();  }

  /**
   * returns the ammended bounds on the scannednote unit
   * @return
   */
  public Rectangle getBounds() { return _imagerect;}
  /**
   * determines if the scanItem has a name + page #
   * 
   * @param si
   * @return
   */
  public boolean matches(PrintService.ScanItem si) 
  {
    if( si.getType() != PrintService.ScanType.BOOLEAN) return false;
    return _question.matches(si);
  }


  public ScannedPage getPage(ScannableNoteUnit snu)
  {
    return snu.getPage(getPageNum());
  }


  /**
   * Gets the image displayed associate with this boolean question. there
   * may be more than 1 boolean in this image
   * @param snunit
   * @return
   * @throws Exception
   */
  public BufferedImage getImage(ScannableNoteUnit snunit) throws Exception
  {
    return ImageUtils.getSubImage(
                                  getPage(snunit).getImage(), 
                                  getBounds());
  }

  /**
   * Returns the determined suggested boolean values of a boolean question.
   * If the _values is zero length this returned array will be also be zero legnth
   * 
   * @return values, may contain multiple values.
   */
  public boolean[]  getSuggestion() {return _values;}

  public int        getMaxLength() { return _question.getNumItems();}

  private void tryInitializeBoolean(ScannableNoteUnit snunit, PrintService.ScanItem item)
  {
    try {
      ScannedPage page = getPage(snunit);

      for( int i=0; i < _values.length; i++) 
      {
        Rectangle2D bubbleoval = item.getItems().get(i);
        Rectangle bubblerect = page.translatePointsRect(bubbleoval.getBounds());

        //pad the bubble area so hand-drawn marks around it are included
        float ppp = Math.max(page.getPPPX(), page.getPPPY());
        bubblerect.grow( (int)(6 * ppp), (int)(6 * ppp));
        BufferedImage bubbleimage = ImageUtils.getSubImage(page.getImage(), bubblerect, BufferedImage.TYPE_BYTE_BINARY);

        _values[i] = determineBool(bubbleimage,page);
      }     
    }
    catch( Exception ex )
    {
      ex.printStackTrace();
    }
  }


  /**
   * This method basically checks to see which actually overlay better. determineBool will give a (true or false) provided there is a bubble in it or not.
   * 
   * The check for determine Bool is to
   * - lookup the bubble by geometry
   * - fill it
   * - scan for fill
   * - outline pure
   * - scan for fill
   * 
   * Use the smaller difference to determine
   * 
   * @param extractedimage
   * @param page
   * @return
   */
  private boolean determineBool(BufferedImage extractedimage, ScannedPage page)
  {
    // grow buffer
    int circlewidth = 12;
    int circlefill = 8;
    int handsize = 5;
    int ppp = (int) (page.getPPPX() * circlewidth);
    int pppy = (int) (page.getPPPY() * circlefill);
    int g = (int) (handsize * Math.max( page.getPPPX(), page.getPPPY())); 

    BufferedImage buffer = new BufferedImage(ppp+(2*g), (pppy+(2*g)), BufferedImage.TYPE_BYTE_BINARY);

    Ellipse2D.Float circleroi = new Ellipse2D.Float(g,g,ppp,pppy);

    Graphics2D g2 = buffer.createGraphics();    	
    g2.setStroke(new BasicStroke(1.0f * page.getPPPX()));

    //draw the fill
    g2.setColor(Color.white);
    g2.fill(new Rectangle(buffer.getWidth(), buffer.getHeight()));

    g2.setColor(Color.black);
    g2.fill(circleroi);
    ImageUtils.BestImageFit bif_fill = ImageUtils.findBestFit(extractedimage, buffer);

    //it is possible the circle will be outside of the contract.  if it does
    //don't test
    if( bif_fill == null ) { g2.dispose(); return false; }

    //draw the blank to scale/scan
    g2.setColor(Color.white);
    g2.fill(new Rectangle(buffer.getWidth(), buffer.getHeight()));
    g2.setColor(Color.black);
    g2.draw(circleroi);
    g2.dispose();
    ImageUtils.BestImageFit bif_blank = ImageUtils.findBestFit( extractedimage, buffer);

    if( bif_blank == null)
    {
      //guessing
      return true;
    }
    //else tests
    //yea, we have a fill, a blank, and we can check whichever is more filled in is the bool
    if( bif_fill.getPixelDiff() < bif_blank.getPixelDiff()) return true;
    return false;
  }
  
}
