/*
 * Shows Joda DateTime cell values in the report date-time style in a Swing table. render turns the
 * value into text through DateUtils, and getRenderer returns a default renderer whose text is
 * replaced by that result for every cell it draws.
 */
package dvns.gui.table;

import dvns.util.DateUtils;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.joda.time.DateTime;

public class RenderReportDateTime implements Comparable<Object> {

    public static String render(Object o) {
        // The cast requires a Joda DateTime cell value, and DateUtils.formatJodaReportDateTime
        // decides the exact text.
        return DateUtils.formatJodaReportDateTime((DateTime) o);
    }

    public int compareTo(Object other) {
        return ((DateTime) (Object) this).compareTo((DateTime) other);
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
