/*
 * Edits table cells that hold LinkItem values through a LinkBox selection component. Each call to
 * getTableCellEditorComponent builds a new LinkBox from the list and the expired-items flag given
 * to the constructor, with the cell's item preselected. getCellEditorValue reads the selection
 * back from that box. Stop and cancel only pass events to the listeners that JTable registers.
 */
package dvns.gui.table;

import dvns.data.LinkItem;
import dvns.gui.LinkBox;

import java.awt.Component;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;

public class TableLinkBoxEditor<T extends LinkItem> implements TableCellEditor
{
	private LinkBox _box;
	/**
	 * The constructor stores the caller's list object itself, and every LinkBox this editor builds
	 * receives that same list.
	 */
	private List<T> _items;
	private boolean _includeExpired;
	private List<CellEditorListener> _editorListeners;
	
	public TableLinkBoxEditor(List<T> aList, boolean includeExpired) 
	{
		_items = aList;
		_includeExpired = includeExpired;
		_editorListeners = new ArrayList<CellEditorListener>();
	}

	public Component getTableCellEditorComponent(final JTable table, Object value, boolean isSelected, int rowIndex, int vColIndex)
	{
		// The cell value must be a LinkItem or null, otherwise the cast throws.
		LinkItem item = (LinkItem) value;
		// The current item is passed to the constructor and also selected afterward, so the box
		// opens showing the cell's present value.
		_box = new LinkBox<>(_items, _includeExpired, item);
		_box.setSelectedItem(item);
		return _box;

	}

	/* (non-Javadoc)
	 * @see javax.swing.CellEditor#removeCellEditorListener(javax.swing.event.CellEditorListener)
	 */
	public void removeCellEditorListener(CellEditorListener l) {
		_editorListeners.remove(l);
	}

	/* (non-Javadoc)
	 * @see javax.swing.CellEditor#addCellEditorListener(javax.swing.event.CellEditorListener)
	 */
	public void addCellEditorListener(CellEditorListener l) {
		_editorListeners.add(l);
		
	}

	/* (non-Javadoc)
	 * @see javax.swing.CellEditor#cancelCellEditing()
	 */
	public void cancelCellEditing() {
		ChangeEvent event = new ChangeEvent(this);
		// A copy is iterated so that listeners which remove themselves during notification, as
		// JTable does, do not break the loop.
		for (CellEditorListener listener : new ArrayList<CellEditorListener>(_editorListeners))
		{
			listener.editingCanceled(event);
		}		
	}

	/* (non-Javadoc)
	 * @see javax.swing.CellEditor#stopCellEditing()
	 */
	public boolean stopCellEditing() {
		ChangeEvent event = new ChangeEvent(this);
		for (CellEditorListener listener : new ArrayList<CellEditorListener>(_editorListeners))
		{
			listener.editingStopped(event);
		}
		// Stopping always succeeds, so any selection, including none, is accepted.
		return true;
	}

	/* (non-Javadoc)
	 * @see javax.swing.CellEditor#shouldSelectCell(java.util.EventObject)
	 */
	public boolean shouldSelectCell(EventObject anEvent) {
		return true;
	}

	/* (non-Javadoc)
	 * @see javax.swing.CellEditor#isCellEditable(java.util.EventObject)
	 */
	public boolean isCellEditable(EventObject anEvent) {
		return true;
	}

	/* (non-Javadoc)
	 * @see javax.swing.CellEditor#getCellEditorValue()
	 */
	public Object getCellEditorValue() {
		LinkItem v = null;
		try
		{
			// If no box has been built yet or reading fails, the exception is printed and null is
			// returned. The cell is then cleared instead of keeping its previous item.
			v = _box.getSelectedItem();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return v;
	}

}
