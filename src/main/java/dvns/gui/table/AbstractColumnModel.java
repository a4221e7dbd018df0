package dvns.gui.table;

import dvns.util.ReverseComparator;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

/**
 * Table model that adapts a list of row objects of type E to a JTable, with column values, titles,
 * widths and ordering supplied per column by subclasses.
 */
public abstract class AbstractColumnModel<E> extends AbstractTableModel
{
	private List<E> _objects;
	private boolean _enableSorting;
	private JTable _createdTable;
	
	public AbstractColumnModel() {
		this(new ArrayList<E>());
	}
	
	public AbstractColumnModel(List<E> aObjects) {
		// The list is copied, so later changes to the caller's list do not reach the table and
		// sorting never reorders the caller's list.
		_objects = new ArrayList<E>(aObjects);
		_enableSorting = false;
	}

	/**
	 * Replaces the rows without firing any table event; callers must notify listeners themselves,
	 * as setList does.
	 */
	protected void setListNoChange(List<E> aObjects) {
		_objects = new ArrayList<>(aObjects);
	}
	
	public boolean isCellEditable(int row, E obj)
	{
		return false;
	}
	
	public abstract Object getColValue(int col, E obj);
	
	public abstract int getNumCols();
	
	public String getTableName() {
		return "Generic table";
	}
	
	public String getTitle(int col)
	{
		return "Column " + col;
	}
	
	/**
	 * Null rows sort before non-null rows, then null column values before non-null ones; if
	 * neither value is Comparable, their toString forms are compared.
	 */
	@SuppressWarnings("unchecked")
	public int compare(int col, E data1, E data2) {
		if(data1 == null && data2 == null) return 0;
		if(data1 == null) return -1;
		if(data2 == null) return 1;
		Object value1 = getColValue(col, data1);
		Object value2 = getColValue(col, data2);
		if(value1 == null && value2 == null) return 0;
		if(value1 == null) return -1;
		if(value2 == null) return 1;
		if (value1 instanceof Comparable) {
			return ((Comparable<Object>) value1).compareTo(value2);
		}
		// Only the second value is Comparable here, so its result is negated to keep the order
		// from data1's side.
		if (value2 instanceof Comparable) {
			return ((Comparable<Object>) value2).compareTo(value1) * -1;
		}
		// no known compare method
		return value1.toString().compareTo(value2.toString());
	}
	
	/** Returns the column width as a multiple of the widest character
	 * width in the current font
	 * @param col Column number
	 * @return Width multiplier 
	 */
	public int getWidth(int col) { return 9; }
	public Class getClass(int col) { return Object.class; }
	
	public E getRow(int row)
	{
		return getList().get(row);
	}

	/** Method to get a fully formatted table
	 *
	 * @return fully formatted JTable
	 */
	public JTable createTable()
	{
		return createTable(true);
	}

	/** Method to get a fully formatted table
	 *
	 * @param enableSorting true if column header click sorting should be enabled
	 * @return fully formatted JTable
	 */
	public JTable createTable(boolean enableSorting)
	{
		_enableSorting = enableSorting;
		// Overriding setFont recomputes column widths, because widths are multiples of the font's
		// widest character.
		_createdTable = new JTable(this) {
                    @Override
			public void setFont(Font f) {
				super.setFont(f);
				setColumnWidths(this);
			}
		};
		setModelValuesForTable(_createdTable);
		return _createdTable;
	}
	
	private void setModelValuesForTable(JTable aTable) {
		setTableRenderers(aTable);
		setTableEditors(aTable);
		setColumnWidths(aTable);
		// Sorting is attached only when createTable asked for it; a table built elsewhere gets no
		// header listener.
		if(_enableSorting) enableSorting(aTable);		
	}
	
	public void setTableRenderers(final JTable aTable) {
		aTable.setDefaultRenderer(RenderDateNonTime.class, RenderDateNonTime.getRenderer());
		aTable.setDefaultRenderer(RenderDateTime.class, RenderDateTime.getRenderer());
		aTable.setDefaultRenderer(TimeStamp.class, TimeStamp.getRenderer());
	}
	
	public void setTableEditors(final JTable aTable) {
	}
	
	public void setColumnWidths(final JTable aTable) {
		// The largest entry of the font's character width table, after sorting, becomes the unit;
		// a column with getWidth 9 and a widest character of 12 pixels gets 108 pixels.
		int[] widths = aTable.getFontMetrics(aTable.getFont()).getWidths();
		java.util.Arrays.sort(widths);
		int font_width = widths[widths.length-1];
		for(int col=0;col<getNumCols();col++)
		{
		    aTable.getColumnModel().getColumn(col).setPreferredWidth(font_width*getWidth(col));
		}
	}
	
	public void enableSorting(final JTable aTable) 
	{
		aTable.setColumnSelectionAllowed(false);
		aTable.getTableHeader().addMouseListener(new java.awt.event.MouseAdapter() {
	      @Override
          public void mouseClicked(java.awt.event.MouseEvent evt)
			{
				final TableColumnModel col_model = aTable.getColumnModel();
				int vindex = col_model.getColumnIndexAtX(evt.getX());
				final int col = aTable.convertColumnIndexToModel(vindex);
				// Single clicks only, a click that lands on a column, and a non-empty list; a
				// click beyond the last header gives -1 and is ignored.
				if(evt.getClickCount() == 1 && col!=-1 && getList().size() > 0)
				{
					// build a Comparator object for this column
					java.util.Comparator<E> inner_comp = new java.util.Comparator<E> () {
                                                @Override
						public int compare(E obj1,E obj2)
						{
							return compareCol(col, obj1, obj2);
						}
					};
					// if shift key held, reverse the sort
					java.util.Comparator<E> comp =
						(evt.getModifiers() & java.awt.event.InputEvent.SHIFT_MASK)!=0
						? new ReverseComparator<>(inner_comp)
						: inner_comp;
					// sort the Object list
					java.util.Collections.sort(AbstractColumnModel.this.getList(), comp);
					// notify the TableModel that the data has changed
					// so the table will be redrawn
					AbstractColumnModel.this.fireTableDataChanged();
				}
			}
		});
	}

	private final int compareCol(int col, E obj1,E obj2)
	{
		return compare(col, obj1, obj2);
	}
		
	// Methods for the AbstractColumnModel itself
	
	public void setList(List<E> aObjects) {
		setListNoChange(aObjects);
		// tell everyone about the change
		fireTableDataChanged();
	}
	
	public List<E> getList() {
		return _objects;
	}

	// Methods that implement the AbstractTableModel
	@Override
	public String getColumnName(int col) { return getTitle(col); }
	public int getRowCount() { return getList().size(); }
	public int getColumnCount() { return getNumCols(); }
	@Override
	public boolean isCellEditable(int row, int col) { return isCellEditable(col, getRow(row)); }
	@Override
	public Class getColumnClass(int col) { return getClass(col); }
	public Object getValueAt(int row, int col) { return getColValue(col, getRow(row)); }
	
	/**
	 * Every column below getNumCols is exported as CSV.
	 */
	public boolean isColCSVValue(int col) { return col<getNumCols(); }
	
	public String getCSVValue(int row, int col) 
	{ 
		// Double quotes become single quotes so the value can sit inside a quoted CSV field; a
		// null cell value throws here.
		return getValueAt(row, col).toString().replace('"','\''); 
	}

        @Override
	public void fireTableStructureChanged()
	{
		super.fireTableStructureChanged();
		// A structure change makes JTable rebuild its columns, so renderers, editors and widths
		// are set again on the table this model created; the header keeps its sort listener.
		if(_createdTable != null) {
			setTableRenderers(_createdTable);
			setTableEditors(_createdTable);
			setColumnWidths(_createdTable);
		}
	}
}
