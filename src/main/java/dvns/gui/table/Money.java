/*
 * Shows numeric cell values as currency text through a Swing cell renderer. render does the
 * formatting, and getRenderer replaces the default renderer's text with that result.
 */
package dvns.gui.table;

import java.awt.Component;
import java.text.NumberFormat;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class Money {
	public static String render(Object o) {
        // The value must be a Number or null; any other type makes the formatter throw.
        if (o == null) {
            return "";
        }
        // The currency format comes from the JVM's default locale, so the symbol, the grouping and
        // the number of decimals shown for a value such as 1234.5 all follow that locale.
        return NumberFormat.getCurrencyInstance().format(o);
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
