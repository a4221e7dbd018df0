package dvns.milan.scanning.data;

import dvns.milan.reports.PrintService;
import dvns.util.ImageUtils;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.Serializable;

/**
 * An ImageQuestion basically is there incase
 * we need to provide any backend magic
 * for any middle tier/service to process the 
 * data on. 
 */
public class ImageQuestion implements Serializable
{
  public static final long serialVersionUID = 1L;
  
  private GenericQuestion _question;
  
  private Rectangle _imagerect;
  
  public ImageQuestion() {}
  
  public ImageQuestion(ScannableNoteUnit snu, PrintService.ScanItem si)
  {
    if( si.getType() != PrintService.ScanType.IMAGE) 
      throw new IllegalArgumentException("Was asked to create image question " +
      		                                " from a non image scanitem unable to use a " + si.getType());
    
    _question = new GenericQuestion(si);
    
    
    ScannedPage page = snu.getPage((byte)_question.getPageNum());
    if( page == null) throw new IllegalArgumentException("The ScanItem page does not match the pages for the ScannedNoteUnit");

    _imagerect = page.translatePointsRect(_question.getBounds());

    GenericQuestion.debugDisplayImage(page, "Image Question", _imagerect);
    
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
    if( si.getType() != PrintService.ScanType.IMAGE) return false;
    return _question.matches(si);
  }

  
  public ScannedPage getPage(ScannableNoteUnit snu)
  {
    return snu.getPage(getPageNum());
  }
  

  /**
   * Gets the image from the scanned note unit that pertains to the provided 
   * question. Since it is the parent ScannableNoteUnit you provide, the 
   * provided image is normalized to the pages.
   * 
   * @param snunit The ScannableNoteUnit that is associated with the question
   * @return
   * @throws Exception
   */
  public BufferedImage getImage(ScannableNoteUnit snunit) throws Exception
  {
    return ImageUtils.getSubImage(
                                  getPage(snunit).getImage(), 
                                  getBounds());
  }
}
