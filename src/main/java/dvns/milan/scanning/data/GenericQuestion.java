package dvns.milan.scanning.data;

import dvns.milan.reports.PrintService;
import dvns.util.ImageUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.Serializable;

/**
 * Provides a generic backend implementation for each question.
 * Unlike the other scanned question objects, have this here so no 
 * casting of the ScanItems has to over and over be done.
 */
public class GenericQuestion implements Serializable 
{
  public static final long serialVersionUID = 1L;
  
  private int _scanitempage, _scanitemordinal;
  private String _scanitemname;
  private int _numrects;
  private Rectangle _boundingrect;

  public GenericQuestion() { }
  public GenericQuestion(PrintService.ScanItem item)
  {
    _scanitempage = item.getPage();
    _scanitemordinal = item.getOrdinal();
    _scanitemname = item.getName();
    _numrects = item.getItems().size();

    Rectangle2D first = item.getItems().get(0);

    //disturbed that there isn't a clone function for a Rectangle2D
    Rectangle2D boundingrect = new Rectangle2D.Double(first.getX(), first.getY(), first.getWidth(), first.getHeight());
    for(int i=1; i < item.getItems().size(); i++) 
    {
      boundingrect.add(item.getItems().get(i));
    }
    _boundingrect = boundingrect.getBounds();
  }
  
    /**
   * determines if the scanItem has a name + page #
   * 
   * @param si
   * @return
   */
  public boolean matches(PrintService.ScanItem si) 
  {
    //is the same page we want?
    if( _scanitempage != si.getPage()) 
      return false;
    
    if( _scanitemordinal != si.getOrdinal()) 
      return false;
    
    if( ! _scanitemname.equals(si.getName())) 
      return false;
    
    //same out of num number of objects?
    if( _numrects != si.getItems().size()) 
      return false;
    
    //making sure that all the rects are actually same rects, we don't want to 
    //have a use processing 2 questions through this one when in fact they should 
    //be unique
    for(int i=0; i < si.getItems().size(); i++) 
    {
      if( ! _boundingrect.contains(si.getItems().get(i)))
        return false;
    }
    return true;
  }
  
  /**
   * Returns the page # where as it will be 0 -> n
   * @return
   */
  public int getPage() { return _scanitempage;}

  /**
   * Gets the "human" page number offsetted by 1
   * @return
   */
  public int getPageNum() { return getPage() +1;}
  
  public int getOrdinal() {return _scanitemordinal;}
  
  public String getName() { return _scanitemname;}
  
  public int getNumItems() { return _numrects;}
  
  /**
   * Gets the bounds of where the question lived on the page.
   * This is stated in the reference frame points.
   * @return
   */
  public Rectangle getBounds() { return _boundingrect;}

  
  /** Debugging method for showing the images for each question.
   * 
   * @param page
   * @param btitle
   * @param drawto
   */
  public static void debugDisplayImage(ScannedPage page, String btitle, Rectangle drawto)
  {
    if( ! Boolean.parseBoolean( System.getProperty("dvns.milan.scanning.ImageDEBUG"))) return;
    
    try {
      BufferedImage overlay = page.getImage();
      
      //we want to have a larger and displayable region viewing each question
      BufferedImage toview = ImageUtils.getSubImage(overlay, new Rectangle(overlay.getWidth(), overlay.getHeight()), BufferedImage.TYPE_4BYTE_ABGR);
      
      //draw the rectangle out ontop of each and display
      Graphics2D g = toview.createGraphics();
      g.setColor(Color.red);
      g.setStroke(new BasicStroke(2.5f * page.getPPPX()));
      g.draw(drawto);
      ImageUtils.viewImage(toview, btitle, true);
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }
  
}
