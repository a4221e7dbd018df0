/*
 * Gives a JTable a context menu that is built on demand from TableMenuItem objects. The static
 * methods find the table's single TablePopupMenu by scanning its mouse listeners, and they create
 * and register one on the first add. On a popup-trigger press or release over the table, each item
 * is asked whether it applies at the clicked row and column and is told that position. The items
 * that apply are then shown in a fresh JPopupMenu.
 */
package dvns.gui.table;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JPopupMenu;
import javax.swing.JTable;

/**
 * A class to handle popup menu for JTable instances.
 * The popup menu is invoked via the platform popup trigger mouse event.
 * This class is registered as a mouse listener on any JTable instance
 * which uses a popup menu.
 * 
 * 
 *  
 */
public class TablePopupMenu extends MouseAdapter
{
  private JTable _table;
  /**
   * Because this is a HashSet, an item equal to one already added is kept only once, and the menu
   * order follows the set's iteration order rather than the order of adding.
   */
  private Set<TableMenuItem> _items;

  /**
   * Class Constructor
   * @param table the JTable instance which utilizes this popup menu class.
   */
  private TablePopupMenu(JTable table) {
    _table = table;
    _items = new HashSet<TableMenuItem>();

    // register with JTable instance to be notified of popup menu events
    _table.addMouseListener(this);
    
    return;
  }
  
  @Override
  public void mousePressed(MouseEvent e) {
    // Both press and release are handled because platforms differ on which of the two is the popup
    // trigger.
    if (e.getComponent() != _table) {
      return;
    }
    handlePopup(e);
  }
  
  @Override
  public void mouseReleased(MouseEvent e) {
    if (e.getComponent() != _table) {
      return;
    }
    handlePopup(e);
  }
  
  private void handlePopup(MouseEvent e) {
    // ignore if not a popup trigger
    if (!e.isPopupTrigger()) {
      return;
    }

    Point point = e.getPoint();
    // rowAtPoint and columnAtPoint return -1 outside the table's cells, and those values reach
    // isValidFor and setPopupInfo unchanged.
    int row = _table.rowAtPoint(point);
    int column = _table.columnAtPoint(point);
    List<TableMenuItem> menuItems = new ArrayList<TableMenuItem>();
    Iterator<TableMenuItem> iter = getTableMenuItems().iterator();
    while(iter.hasNext())
    {
      TableMenuItem mi = iter.next();
      if(mi.isValidFor(_table, row, column))
      {
        menuItems.add(mi);
        mi.setPopupInfo(_table, row, column);
      }
    }
    // No valid items to show
    if(menuItems.size() < 1) return;

    JPopupMenu popupMenu = new JPopupMenu();
    iter = menuItems.iterator();
    while(iter.hasNext())
    {
      TableMenuItem tmi = iter.next();
      popupMenu.add(tmi.getMenuItem());
    }
    // getPopupLocation returns null unless it is overridden, so the menu normally opens at the
    // mouse position.
    Point p = _table.getPopupLocation(e);
    if(p != null) popupMenu.show(_table, p.x, p.y);
    else popupMenu.show(_table, e.getX(), e.getY());
    
    return;
  }
  
  private Set<TableMenuItem> getTableMenuItems() {
    return(_items);
  }
  
  /**
   * Add the TableMenuItem to the JTable internal popup menu support.
   * 
   * @param table the JTable instance
   * @param tmi the TableMenuItem instance
   */
  public static void addMenuItem(JTable table, TableMenuItem tmi) {
    TablePopupMenu tpm = getTablePopupMenu(table);

    // The constructor registers the new instance as a mouse listener, so later lookups find this
    // same instance and the table never gets a second one from here.
    if(tpm == null) {
      tpm = new TablePopupMenu(table);     
    }
    
    tpm.getTableMenuItems().add(tmi);

    return;
  }
  
  /**
   * Remove the TableMenuItem from the table.
   * 
   * @param table the JTable instance
   * @param tmi the TableMenuItem instance
   */
  public static void removeMenuItem(JTable table, TableMenuItem tmi) {
    TablePopupMenu tpm = getTablePopupMenu(table);

    if(tpm != null) {
      // The listener stays registered even when its set becomes empty; with no items, handlePopup
      // shows nothing.
      tpm.getTableMenuItems().remove(tmi);
    }

    return;
  }
  
  /**
   * Return a list of TableMenuItem instances associated with a JTable instance.
   * 
   * @param table the JTable instance
   * 
   * @return a List instance of TableMenuItem instances.
   * The returned List may be empty.
   */
  public static List<TableMenuItem> getMenuItems(JTable table) {
    List<TableMenuItem> items = new ArrayList<TableMenuItem>();
    TablePopupMenu tpm = getTablePopupMenu(table);

    if(tpm != null) {
      // A copy is returned, so changing the list does not change the table's items.
      items.addAll(tpm.getTableMenuItems());
    }
    
    return(items);
  }
  
  private static TablePopupMenu getTablePopupMenu(JTable table) {
    Class<?> popupMenuClass = TablePopupMenu.class;

    MouseListener listeners[] = table.getMouseListeners();
    
    for (MouseListener listener : listeners) {
      // Only an exact class match counts.
      if (!listener.getClass().equals(popupMenuClass)) {
        continue;
      }
      return((TablePopupMenu)listener);
    }
    
    return(null);
  }
}
