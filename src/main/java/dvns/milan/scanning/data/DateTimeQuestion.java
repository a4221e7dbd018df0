package dvns.milan.scanning.data;

import dvns.milan.data.Session;
import dvns.milan.reports.PrintService;
import dvns.util.ImageUtils;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * A DateTimeQuestion is a wrapper for question requiring a joda DateTime
 * to be put in for an answer.  Currently its just a DateTime, but in order to create this
 * question we will need an instance of the user's session.
 */
public class DateTimeQuestion implements Serializable {
  public static final long serialVersionUID = 1L;
  private GenericQuestion _question;
  private Rectangle _imagerect;
  private DateTime      _date;
  
  //caching this so we can get the user tz
  private Session       _session;
  
  public DateTimeQuestion() {}
  
  public DateTimeQuestion(Session session, ScannableNoteUnit snu, PrintService.ScanItem item)
  {
    if( item.getType() != PrintService.ScanType.DATETIME) 
      throw new IllegalArgumentException("Was asked to create datetime question " +
                                         " from a non datetime scanitem; unable to use a " +
                                         item.getType());
        
    _session = session;
    _question = new GenericQuestion(item);
    
    ScannedPage outerimage = snu.getPage((byte)_question.getPageNum()); 
    if( outerimage == null) throw new IllegalArgumentException("The ScanItem page does not match the pages for the ScannedNoteUnit");
    _imagerect = outerimage.translatePointsRect(_question.getBounds());
    
    //grow image for making sure we don't get any weird crop lines
    int g = (int)( 6 * outerimage.getPPPX());
    _imagerect.grow( g,g);

    //default to the current date in the user's time zone
    _date = new DateTime(_session.getUserCustomTZ().getZone());
    
    GenericQuestion.debugDisplayImage(outerimage, "DateTime Question", _imagerect);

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
    if( si.getType() != PrintService.ScanType.DATETIME) return false;
    return _question.matches(si);
  }


  public ScannedPage getPage(ScannableNoteUnit snu)
  {
    return snu.getPage(getPageNum());
  }


  /**
   *  Gets the image associated with this DateTimeQuestion.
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
   * Gets the suggested date for this question.  This will always return something:
   * the date and time at which the question was created, in the user's time zone.
   * @return
   */
  public DateTime getSuggestion()
  {
    return _date;
  }
  
}
