/*
 * Builds a Swing cell renderer that shows a cell value as its toString text and shows an empty
 * cell for null. getRenderer keeps the default renderer's look and replaces only its text with
 * render's result.
 */
package dvns.gui.table;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class LinkItemCellRenderer {

    public static String render(Object o) {
        // A null cell shows as blank instead of the text "null".
        if (o == null) {
            return "";
        }
        return o.toString();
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
