package dvns.gui.components;

import dvns.gui.table.Hundreths;
import dvns.gui.table.RenderLocalDate;
import dvns.gui.table.RenderReportDateTime;

import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Table model over a list of rows, each a List of column values, laid out by a query struct:
 * one {name, type, pixel width, character width} entry per column. Row and column indexes are
 * those of the list and the struct; the table shows the rows in list order, and INTKEY and
 * CHARKEY columns are left out of its view but stay readable through getValueAt.
 */
public class TableListModel extends AbstractTableModel
{
	private List<String[]> _struct;
	private List<List<Object>> _values;
	private boolean _reverse;

	public TableListModel(List<String[]> struct)
	{
		_struct = struct;
		_values = new ArrayList<List<Object>>();
	}

	/**
	 * Sets the widths and renderers of t's columns from the struct and removes the key columns
	 * from its view.
	 */
	public void setTable(JTable t)
	{
		t.setDefaultRenderer(Float.class, Hundreths.getRenderer());
		t.setDefaultRenderer(LocalDate.class, RenderLocalDate.getRenderer());
		t.setDefaultRenderer(DateTime.class, RenderReportDateTime.getRenderer());
		TableColumnModel cm = t.getColumnModel();
		for (int i = cm.getColumnCount() - 1; i >= 0; i--)
		{
			TableColumn c = cm.getColumn(i);
			String[] s = _struct.get(c.getModelIndex());
			if (s[1].endsWith("KEY"))
				t.removeColumn(c);
			else
				c.setPreferredWidth(Integer.parseInt(s[2]));
		}
	}

	/**
	 * A click on a column header sorts the rows by that column, ascending and descending in turn
	 * (shift forces descending), with nulls first when ascending. The list given to setValues is
	 * itself reordered, so row indexes of the table, the model and getValues stay the same.
	 */
	public void addMouseListenerToHeaderInTable(final JTable t)
	{
		t.setColumnSelectionAllowed(false);
		t.getTableHeader().addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				final int col = t.convertColumnIndexToModel(t.getColumnModel().getColumnIndexAtX(e.getX()));
				if (e.getClickCount() != 1 || col == -1)
					return;
				final boolean desc = _reverse || (e.getModifiers() & InputEvent.SHIFT_MASK) != 0;
				Collections.sort(_values, new Comparator<List<Object>>()
				{
					public int compare(List<Object> r1, List<Object> r2)
					{
						Comparable c1 = (Comparable) r1.get(col);
						Comparable c2 = (Comparable) r2.get(col);
						int d;
						if (c1 == null || c2 == null)
							d = c1 == c2 ? 0 : (c1 == null ? -1 : 1);
						else if (c1.getClass() != c2.getClass())
							// e.g. a DateTime put into a CHAR column of formatted dates
							d = c1.toString().compareTo(c2.toString());
						else
							d = c1.compareTo(c2);
						return desc ? -d : d;
					}
				});
				_reverse = !_reverse;
				fireTableDataChanged();
			}
		});
	}

	/**
	 * Shows the given rows; the list is kept, not copied.
	 */
	public void setValues(List values)
	{
		_values = values;
		fireTableDataChanged();
	}

	/**
	 * The list of rows itself, in the order shown.
	 */
	public List<List<Object>> getValues()
	{
		return _values;
	}

	public int getRowCount()
	{
		return _values.size();
	}

	public int getColumnCount()
	{
		return _struct.size();
	}

	public String getColumnName(int col)
	{
		return _struct.get(col)[0];
	}

	/**
	 * The class of the values Query.getResult gives for the column's type.
	 */
	public Class getColumnClass(int col)
	{
		String type = _struct.get(col)[1];
		if (type.equals("INT") || type.equals("INTKEY"))
			return Integer.class;
		if (type.equals("FLOAT"))
			return Float.class;
		if (type.equals("DATE"))
			return LocalDate.class;
		if (type.equals("DATETIME") || type.equals("TIMESTAMP"))
			return DateTime.class;
		return String.class;
	}

	public Object getValueAt(int row, int col)
	{
		return _values.get(row).get(col);
	}
}
