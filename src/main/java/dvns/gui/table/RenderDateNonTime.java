/*
 * Shows java.util.Date cell values as date-only text in a Swing table.
 * AbstractColumnModel.setTableRenderers registers getRenderer's renderer for
 * RenderDateNonTime.class, so any column whose getClass returns that class is drawn with it.
 */
package dvns.gui.table;

import dvns.util.DateUtils;

import java.awt.Component;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class RenderDateNonTime implements Comparable<Object> {

    public static String render(Object o) {
        // The cast means the cell value must be a java.util.Date, and
        // DateUtils.formatStringNonTime chooses the text.
        return DateUtils.formatStringNonTime((java.util.Date) o);
    }

    public int compareTo(Object other) {
        return ((Date) (Object) this).compareTo((Date) other);
    }

    public static TableCellRenderer getRenderer() {
        return new DefaultTableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                Component renderer = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                ((JLabel) renderer).setText(render(value));
                return renderer;
            }
        };
    }
}
