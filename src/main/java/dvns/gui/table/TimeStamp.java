/*
 * Formats a Date as a timestamp string through DateUtils with a static render method, and supplies
 * a table cell renderer that puts that string into the cell.
 */
package dvns.gui.table;

import dvns.util.DateUtils;

import java.awt.Component;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Provide a Java Class to display (render) a java.util.Date instance as
 * a timestamp (time and date).
 * 
 * 
 */
public class TimeStamp implements java.lang.Comparable<Object> {
  /**
   * Returns the string representation of a Date instance as a timestamp.
   * This method is looked up by name on a column class to render
   * the column's values.
   * 
   * 
   */
  static public String render(Object o) {
    // The argument is cast to Date, so a value of any other type throws ClassCastException.
    return(DateUtils.formatStringTS((Date) o));
  }

  @Override
  public int compareTo(Object o) {
    // A TimeStamp holds no value of its own, so any two instances compare as equal.
    if (o instanceof TimeStamp) {
      return 0;
    }
    throw new ClassCastException("Not a TimeStamp");
  }
  
  public static TableCellRenderer getRenderer() {
    return new DefaultTableCellRenderer() {
      @Override
      public Component getTableCellRendererComponent(JTable table, Object value,
          boolean isSelected, boolean hasFocus, int row, int col) {
        Component c = super.getTableCellRendererComponent(table, value, isSelected,
            hasFocus, row, col);
        // The default renderer's label keeps its colours and selection look, and only its text is
        // replaced by the timestamp.
        JLabel l = (JLabel) c;
        l.setText(TimeStamp.render(value));
        return c;
      }
    };
  }
}
