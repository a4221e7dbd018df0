/*
 * Formats a Float cell value with exactly two decimal places and provides a Swing cell renderer
 * that shows that text right-aligned. The renderer keeps the default colours and border and only
 * replaces the text and alignment.
 */
package dvns.gui.table;

import java.awt.Component;
import java.text.DecimalFormat;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class Hundreths {

    public static String render(Object o) {
        // Any value other than a Float fails at the cast. The pattern always shows two decimals
        // and at least one integer digit, so 3.5f becomes "3.50" and 0.5f becomes "0.50".
        return new DecimalFormat("#0.00").format((Float) o);
    }

    public static TableCellRenderer getRenderer() {
        return new DefaultTableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                Component renderer = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                ((JLabel) renderer).setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
                ((JLabel) renderer).setText(render(value));
                return renderer;
            }
        };
    }
}
