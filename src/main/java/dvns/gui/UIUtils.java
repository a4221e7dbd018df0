/*
 * Static helpers for Swing dialogs, text components, file choosers and window placement. The
 * createDialog overloads climb from a nested JComponent to its top-level window so the new dialog
 * gets a Dialog or Frame owner. The text factories attach a cut/copy/paste popup. The placement
 * methods all rely on createCenteredRectangle: setLocationRelativeTo centers on a parent's frame,
 * center chooses a screen, and forceFit shrinks oversized components to the usable screen area.
 */
package dvns.gui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.DefaultEditorKit;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class UIUtils
{

  /**
   * A Dialog parent is checked first because JDialog has separate Dialog and Frame owner
   * constructors. A null parent is cast to Frame, which gives an unowned dialog. A JComponent
   * recurses with its top-level ancestor, and that ancestor is null if the component is not yet in
   * a window. Any other component type throws.
   */
  public static JDialog createDialog(Component parent, boolean modal)
  {
    if (parent instanceof Dialog) {
      return(new JDialog((Dialog) parent, modal));
    } else if (parent == null || parent instanceof Frame) {
      return(new JDialog((Frame) parent, modal));
    } else if (parent instanceof JComponent) {
      JComponent comp = (JComponent) parent;
      return(createDialog(comp.getTopLevelAncestor(), modal));
    } else {
      throw new RuntimeException("Invalid parent component");
    }
  }

  /**
   * Same owner resolution as the two-argument overload, with a window title added.
   */
  public static JDialog createDialog(Component parent, String title,
                                     boolean modal)
  {
    if (parent instanceof Dialog) {
      return(new JDialog((Dialog) parent, title, modal));
    } else if (parent == null || parent instanceof Frame) {
      return(new JDialog((Frame) parent, title, modal));
    } else if (parent instanceof JComponent) {
      JComponent comp = (JComponent) parent;
      return(createDialog(comp.getTopLevelAncestor(), title, modal));
    } else {
      throw new RuntimeException("Invalid parent component");
    }
  }
	/**
	 * Builds a save-type chooser whose suggested file is a fixed prefix, then fname, then a
	 * timestamp, then suffix. No separator is inserted between fname and the timestamp, so callers
	 * include one themselves if they want it.
	 */
	public static JFileChooser JFC(String fname, String title, String suffix, int mode)
	{
		JFileChooser fc = new JFileChooser();
		// The pattern yields ten digits: two each for year, month, day, hour and minute, so two
		// calls within the same minute suggest the same name.
		DateTimeFormatter fmt = DateTimeFormat.forPattern("yyMMddHHmm");
		String date = fmt.print(new DateTime());
		File file = new File("Milan-"+fname+date+suffix);
		fc.setDialogType(JFileChooser.SAVE_DIALOG);
		fc.setDialogTitle(title);
		fc.setMultiSelectionEnabled(false);
		// mode 1 selects files, anything else selects directories
		if(mode == 1)
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		else
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// The suggested file is also set when the chooser selects directories only.
		fc.setSelectedFile(file);

		return(fc);
	}

  /**
   * Delegates with an empty initial text.
   */
  public static JTextArea createTextArea(int rows, int cols)
  { return(createTextArea("", rows, cols)); }

  // Create a text area component for usage in dialogs. This method is
  // supposed to set up those properties that make this text component
  // work for dialogs.
  public static JTextArea createTextArea(String text, int rows, int cols)
  {
    // Create the text area.
    JTextArea area = new JTextArea(text, rows, cols);

    // The text area shall apply line-wrapping. When wrapping, it
    // should only break on word boundaries.
    area.setLineWrap(true);
    area.setWrapStyleWord(true);

    // Setup the contextual menu.
    JPopupMenu popup = new JPopupMenu();
    // DefaultEditorKit actions act on the focused text component. Triggered from the popup, they
    // therefore operate on this area while it has focus.
    JMenuItem item = new JMenuItem(new DefaultEditorKit.CutAction());
    item.setText("Cut");
    popup.add(item);
    item = new JMenuItem(new DefaultEditorKit.CopyAction());
    item.setText("Copy");
    popup.add(item);
    item = new JMenuItem(new DefaultEditorKit.PasteAction());
    item.setText("Paste");
    popup.add(item);
    area.setComponentPopupMenu(popup);
 // Modify the component's traversal keys.
	KeyStroke nextStroke = KeyStroke.getKeyStroke(KeyEvent.VK_TAB,0);            
	KeyStroke prevStroke =   KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK);    
	// Tab and Shift+Tab are rebound to move focus instead of inserting a tab character. Without
	// this, the user could not leave a multi-line area with the keyboard.
	area.getActionMap().put("focus-next", new FocusNext());    
	area.getActionMap().put("focus-back", new FocusBack());    
	area.getInputMap().put(nextStroke, "focus-next");    
	area.getInputMap().put(prevStroke, "focus-back");
    return(area);
  }
  /**
   * The event source is the component whose input map fired, here the text area, so focus moves to
   * its successor.
   */
  private static class FocusNext extends AbstractAction {    
  public void actionPerformed(ActionEvent e) {      
    Component c = (Component) e.getSource();      
	    c.transferFocus();    
    }  
   }

  private static class FocusBack extends AbstractAction {    
  public void actionPerformed(ActionEvent e) {      
    Component c = (Component) e.getSource();      
    c.transferFocusBackward();    
    }  
   }

  public static JTextField createTextField(int cols)
  { return(createTextField("", cols)); }

  /**
   * Same popup as the text area. A single-line field keeps its default Tab handling.
   */
  public static JTextField createTextField(String text, int cols)
  {
    // Create the text field.
    JTextField field = new JTextField(text, cols);

    // Setup the contextual menu.
    JPopupMenu popup = new JPopupMenu();
    JMenuItem item = new JMenuItem(new DefaultEditorKit.CutAction());
    item.setText("Cut");
    popup.add(item);
    item = new JMenuItem(new DefaultEditorKit.CopyAction());
    item.setText("Copy");
    popup.add(item);
    item = new JMenuItem(new DefaultEditorKit.PasteAction());
    item.setText("Paste");
    popup.add(item);
    field.setComponentPopupMenu(popup);

    return(field);
  }

  /**
   * Centers child over the bounds of the parent's owning frame, using the child's current size, so
   * the child should be packed first. A null or hidden parent falls back to center.
   */
  public static void setLocationRelativeTo(Component parent, Window child)
  {
    if(parent!=null && parent.isVisible()){    
	Rectangle midRect=JOptionPane.getFrameForComponent(parent).getBounds();    
	Rectangle targetRect=createCenteredRectangle(midRect, child.getSize());    
     	Point target=targetRect.getLocation();    
     	child.setLocation(target);   }
	else  center(child);
  }
/**
 * Prefers the screen whose bounds start at 0,0, else the default screen. If the child does not fit
 * there, every screen is tried in order. The last resort is Window.setLocationRelativeTo(null).
 */
public static void center(Window child){
//now center it  
    Dimension dim = child.getSize();    
    // try to find one with location at 0,0  
    GraphicsEnvironment gEnv= GraphicsEnvironment.getLocalGraphicsEnvironment();    
    GraphicsConfiguration gConf=null;    
    GraphicsDevice[] gDevs=gEnv.getScreenDevices();    
    for(GraphicsDevice gDev : gDevs){      
	Rectangle rect= gDev.getDefaultConfiguration().getBounds();      
	if(rect.getLocation().x==0 && rect.getLocation().y==0){       
	gConf= gDev.getDefaultConfiguration();  
        }    }    
        if(gConf==null){      
	gConf= gEnv.getDefaultScreenDevice().getDefaultConfiguration();    }   
       	 Rectangle mainRect= gConf.getBounds();    
	 Rectangle targetRect=createCenteredRectangle(mainRect, dim);    
	 // The child is only placed here when the whole centered rectangle lies inside the screen, so
	 // a window larger than that screen moves on to the per-device search.
	 if(mainRect.contains(targetRect)){      
		child.setLocation(targetRect.getLocation());      
		return;	    }    
		gDevs=gEnv.getScreenDevices();    
		for(GraphicsDevice gDev : gDevs){      
		mainRect= gDev.getDefaultConfiguration().getBounds();      
		targetRect=createCenteredRectangle(mainRect, dim);      
		if(mainRect.contains(targetRect)){        
		child.setLocation(targetRect.getLocation());        
		return;      }    }    
		// otherwise fall back to centering it on the screen
		child.setLocationRelativeTo(null);
}
  public static Rectangle createCenteredRectangle(Rectangle mainRectangle,
						Dimension size)
  {    return createCenteredRectangle(mainRectangle, size.width, size.height);  }
	  
/**
 * Each dimension exceeding the maximum window bounds, which is the screen minus system bars, is
 * clamped on its own. Example: 1600x900 against 1280x1000 gives bounds 0,0,1280,900 and returns
 * true. A component that fits keeps its bounds and position.
 */
public static boolean forceFit(Component c) {
	  boolean sizeAltered = false;
	  Rectangle cRec = c.getBounds();
	  Rectangle mRec = GraphicsEnvironment
			  .getLocalGraphicsEnvironment().getMaximumWindowBounds();
	  int w = (int) cRec.getWidth(), h =
			  (int) cRec.getHeight();
	  if (cRec.getWidth() > mRec.getWidth()) {
		  w = (int) mRec.getWidth();
		  sizeAltered = true;
	  }
	  if (cRec.getHeight() > mRec.getHeight()) {
		  h = (int) mRec.getHeight();
		  sizeAltered = true;
	  }
	  if (sizeAltered) {
		  c.setBounds(0, 0, w, h);
	  }
	  return sizeAltered;
  }

/**
 * Centers a w by h rectangle on mainRectangle with integer division. Example: main 100,50,800,600
 * with 200x100 gives center 500,350 and location 400,300. A size larger than main yields a
 * location outside it, possibly negative.
 */
public static Rectangle createCenteredRectangle(Rectangle mainRectangle,
						int w,
						int h) 
{
  Point mainCenter=new Point(mainRectangle.getLocation());
  mainCenter.translate(mainRectangle.width/2, mainRectangle.height/2);    
  mainCenter.translate(-w/2, -h/2);    
  return new Rectangle(mainCenter,new Dimension(w, h));  
 }
}
