package dvns.gui.components;

import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.Test;

public class TableListModelTest {

	private static List<Object> row(Object... v) {
		return new ArrayList<Object>(Arrays.asList(v));
	}

	private static void clickHeader(JTable t, int viewCol) {
		JTableHeader h = t.getTableHeader();
		Rectangle r = h.getHeaderRect(viewCol);
		MouseEvent e = new MouseEvent(h, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 1, r.y + 1, 1, false, MouseEvent.BUTTON1);
		for (MouseListener l : h.getMouseListeners())
			l.mouseClicked(e);
	}

	@Test
	public void keyColumnsHiddenAndHeaderSortsTheLiveList() {
		List<String[]> struct = Arrays.asList(new String[] {"IntFlags", "INTKEY", "40", "8"},
				new String[] {"Id", "INT", "80", "8"}, new String[] {"Name", "CHAR", "120", "12"},
				new String[] {"Minutes", "FLOAT", "60", "6"});
		TableListModel m = new TableListModel(struct);
		JTable t = new JTable(m);
		m.setTable(t);
		m.addMouseListenerToHeaderInTable(t);
		List<List<Object>> rows = new ArrayList<List<Object>>(Arrays.asList(
				row(4, 2, "b", 1.5f), row(5, 1, null, 2f), row(6, 3, "a", 0f)));
		m.setValues(rows);

		// view column 0 is Id, as callers reading table.getValueAt(row, 0) expect
		assertEquals(3, t.getColumnCount());
		assertEquals(2, t.getValueAt(0, 0));
		assertEquals(4, m.getValueAt(0, 0));

		clickHeader(t, 1);
		assertSame(rows, m.getValues());
		assertEquals(Arrays.asList(5, 6, 4), Arrays.asList(rows.get(0).get(0), rows.get(1).get(0), rows.get(2).get(0)));
		clickHeader(t, 1);
		assertEquals(Arrays.asList(4, 6, 5), Arrays.asList(rows.get(0).get(0), rows.get(1).get(0), rows.get(2).get(0)));
		assertEquals("b", t.getValueAt(0, 1));
	}

	@Test
	public void columnClassesFollowTheQueryTypes() {
		String[] types = {"INT", "INTKEY", "FLOAT", "DATE", "DATETIME", "TIMESTAMP", "CHAR", "CHARKEY", "TEXT", "MIXEDTYPE"};
		List<String[]> struct = new ArrayList<String[]>();
		for (String type : types)
			struct.add(new String[] {type, type, "50", "5"});
		TableListModel m = new TableListModel(struct);
		Class[] expect = {Integer.class, Integer.class, Float.class, LocalDate.class, DateTime.class, DateTime.class,
				String.class, String.class, String.class, String.class};
		for (int i = 0; i < types.length; i++)
			assertEquals(types[i], expect[i], m.getColumnClass(i));
	}
}
