/*
 * Presents a list of images as a printable document, one image per page. getPageFormat picks
 * portrait or landscape and letter or legal paper with no margins for each image. print scales
 * that image to fit the format and draws it at the page origin. The same object serves as the
 * Printable for every page and tells pages apart by index.
 */
package dvns.util.print;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.util.List;

public class PrintableImages implements Printable,Pageable {

	 /**
	  * Kept as given; the page count and the page indices follow this list.
	  */
	 List<BufferedImage> _images;

     public PrintableImages(List<BufferedImage> images){
		 _images=images;
     }

     public int getNumberOfPages(){
          return _images.size();
     }
     
     public BufferedImage getPage(int index){
          return _images.get(index);
     }
     
     public PageFormat getPageFormat(int pageIndex){
          BufferedImage img=getPage(pageIndex);
          int w=img.getWidth();
          int h=img.getHeight();

          boolean landscape=false;
          // After the swap the ratio is short side over long side. Example: 1000x1500 gives 0.667;
          // letter (0.773) is 0.106 away and legal (0.607) is 0.060 away, so legal wins. A square
          // image stays portrait and gets letter; a tie goes to legal.
          float ratio=w/(float)h;
          if (ratio>1){
               landscape=true;
               ratio=h/(float)w;
          }
          // pick letter or legal, whichever aspect ratio is closer to the image's
          float rLetter=612f/792f;
          float rLegal=612f/1008f;
          float eLetter=rLetter-ratio;
          float eLegal=rLegal-ratio;
          eLetter=eLetter*eLetter;
          eLegal=eLegal*eLegal;
          
          Paper p=new Paper();
          if (eLetter < eLegal){
               p.setSize(612,792);
          }else{
               p.setSize(612,1008);
          }            
          // The whole sheet is imageable, so there is no margin.
          p.setImageableArea(0,0,p.getWidth(),p.getHeight());
          
          PageFormat pf = new PageFormat();
          pf.setPaper(p);
          pf.setOrientation(landscape?PageFormat.LANDSCAPE:PageFormat.PORTRAIT);
          return pf;
     }
     
     public Printable getPrintable(int pageIndex){
          return this;
     }
     
     public int print(Graphics graphics, PageFormat pageFormat,int pageIndex){
          if (pageIndex < 0 || pageIndex >= _images.size()){
               return NO_SUCH_PAGE;
          }          
          BufferedImage page=getPage(pageIndex);
          if (page==null){
               return NO_SUCH_PAGE;
          }
          // Draws on a copy so the hints do not stay on the caller's graphics.
          Graphics2D g2=(Graphics2D)graphics.create();
          g2.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
          g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
          
          Paper p = pageFormat.getPaper();
          Rectangle2D paper = new Rectangle2D.Double(0,0,p.getWidth(), p.getHeight());
          Rectangle2D img=new Rectangle2D.Double(0,0,page.getWidth(),page.getHeight());
          // scale the image to fit the page in points
          double scale = Math.min(pageFormat.getWidth()/page.getWidth(), pageFormat.getHeight()/page.getHeight());
          g2.drawRenderedImage(page,AffineTransform.getScaleInstance(scale,scale));
          g2.dispose();
          return PAGE_EXISTS;
     }
}
