package dvns.gui.components;

import static org.junit.Assert.*;

import dvns.data.CustomTimeZone;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JSpinner;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;
import org.junit.Test;

public class DateTimePanelTest
{
	private static final CustomTimeZone CENTRAL = new CustomTimeZone(4, "America/Chicago", "Central");

	/** Set hands the listeners the time shown in the spinners, which is the time it commits. */
	@Test
	public void setChecksTheTimeItCommits()
	{
		DateTimePanel p = new DateTimePanel(new MutableDateTime(2026, 12, 19, 9, 0, 0, 0, CENTRAL.getZone()), true, true,
				CENTRAL, Collections.singleton(CENTRAL));
		final List<DateTime> checked = new ArrayList<DateTime>();
		p.addListener(new DateTimePanel.Listener()
		{
			public boolean checkValue(MutableDateTime cal) { checked.add(cal.toDateTime()); return true; }
		});
		((JSpinner) find(p, JSpinner.class, null)).setValue(11);
		((JButton) find(p, JButton.class, "Set")).doClick();
		assertEquals(p.getValue(), checked.get(0));
	}

	/** With a time field but no zones given, the panel builds and keeps its calendar's zone. */
	@Test
	public void timeFieldWithoutZonesKeepsTheCalendarsZone()
	{
		MutableDateTime cal = new MutableDateTime(2026, 12, 19, 9, 30, 0, 0, CENTRAL.getZone());
		assertEquals(cal.toDateTime(), new DateTimePanel(cal, true, true).getValue());
	}

	/** The first component of the type (and button text, if given) in the container, or null. */
	private static Component find(Container c, Class<?> type, String text)
	{
		for (Component k : c.getComponents())
		{
			if (type.isInstance(k) && (text == null || text.equals(((JButton) k).getText())))
				return k;
			if (k instanceof Container && find((Container) k, type, text) != null)
				return find((Container) k, type, text);
		}
		return null;
	}
}
