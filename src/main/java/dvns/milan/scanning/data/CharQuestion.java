package dvns.milan.scanning.data;

import dvns.milan.reports.PrintService;
import dvns.util.ImageUtils;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.Serializable;

/**
 * A CharQuestion represents a question where you want a text answer.  You should 
 * display this in a text area.  This question will be an open ended question
 * that will allow you to put multiple lines in.
 */
public class CharQuestion implements Serializable 
{
  public static final long serialVersionUID = 1L;
  private GenericQuestion _question;
  private Rectangle _imagerect;
  private String        _value;
  
  public CharQuestion() {}
  
  public CharQuestion(ScannableNoteUnit snu, PrintService.ScanItem item)
  {
    if( item.getType() != PrintService.ScanType.CHAR) 
      throw new IllegalArgumentException("Was asked to create char question " +
    		                                " from a non datetime scanitem unable to use a " + item.getType());
    
    _question = new GenericQuestion(item);
    
    ScannedPage outerimage = snu.getPage((byte)_question.getPageNum()); 
    if( outerimage == null ) 
      throw new IllegalArgumentException("The ScanItem page does not match the pages for the ScannedNoteUnit");
     _imagerect = outerimage.translatePointsRect(_question.getBounds()); 

    //grow bounds so we don't get cut off lines from stretching
     int g = (int)( 6 * outerimage.getPPPX());
     _imagerect.grow(g, g);
     _value = "";
     
     GenericQuestion.debugDisplayImage(outerimage, "Char Question", _imagerect);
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
   * Gets the bounds of the question as originally
   * on the scanned note unit
   * @return
   */
  public Rectangle getOriginalRect() { return _question.getBounds();  }

  /**
   * Gets the bounds for the question after
   * it was moved around.  Could be the same value
   * as the original rect (see getOriginalRect for the 
   * unaltered version.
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
    if( si.getType() != PrintService.ScanType.CHAR) return false;
    return _question.matches(si);
  }


  public ScannedPage getPage(ScannableNoteUnit snu)
  {
    return snu.getPage(getPageNum());
  }


  /**
   * Gets the image from the scanned note unit associated with this CharQuestion.
   * If the charquestion has an image associated with it, this will contain it.
   * 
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
  
  public String getSuggestion()
  {
    return _value;
  }

  /**
   * Gets the max amount of lines for this CharQuestion
   * 
   * @return number of scan areas
   */
  public int getMaxLength() { return _question.getNumItems();}
}
