/*
 * Renders String cell values that may carry an encoded date, a date and time, or plain text.
 * render tests the string against two patterns, a date-time followed by a zone ID and a date
 * followed by a zone ID, and converts or trims it to match. Any other string is shown unchanged.
 * getRenderer returns a default renderer whose text is set from render.
 */
package dvns.gui.table;

import dvns.util.DateUtils;

import java.awt.Component;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class RenderMixedType implements Comparable<Object> {

    public static String render(Object o) {
        String output = "";
        // The cell value must be a String.
        String valueString = (String) o;
        // The zone part after the comma must be at least six non-space characters, so a value
        // ending in a short ID such as ",UTC" matches neither pattern and is shown as raw text.
        Pattern localDateTimeEncoded = Pattern
                .compile("^(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2},\\S{6,})$");
        Pattern localDateEncoded = Pattern.compile("^(\\d{4}-\\d{2}-\\d{2},\\S{6,})$");
        Matcher dateTimeMatch = localDateTimeEncoded.matcher(valueString);
        Matcher dateMatch = localDateEncoded.matcher(valueString);

        if (dateTimeMatch.matches()) {
            // An all-zero date and time is shown as the bare "0000-00-00 00:00" text, and its zone
            // is not parsed.
            if (valueString.substring(0, 16).equals("0000-00-00 00:00")) {
                output = valueString.substring(0, 16);
            } else {
                DateTime value = null;
                if (valueString.isEmpty() || valueString == null) {
                    // value is null or empty
                } else {
                    String[] valueStringArray = valueString.split(",");
                    // DateTimeZone.forID throws IllegalArgumentException for an ID that Joda does
                    // not know.
                    DateTimeZone dz = DateTimeZone.forID(valueStringArray[1]);
                    // Removing every non-digit from "yyyy-MM-dd HH:mm" leaves twelve digits.
                    // Appending "00" then gives a fourteen-digit year-to-seconds string that is
                    // read in the encoded zone.
                    String dateTime = valueStringArray[0].replaceAll("\\D", "");
                    value = DateUtils.UTF2DateTime(dateTime + "00", dz);
                    output = DateUtils.formatJodaReportDateTime(value);
                }
            }
        } else if (dateMatch.matches()) {
            // For a date-only value, the zone is dropped and only the date text before the first
            // comma is shown.
            String[] dateArray = valueString.split(",");
            output = dateArray[0];
        } else {
            output = valueString;
        }
        return output;
    }

    public int compareTo(Object other) {
        return this.toString().compareTo(other.toString());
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
