/*
 * Edits Joda LocalDate or DateTime table cells through a DateTimeEditor component. JTable first
 * calls getTableCellEditorComponent, which builds a new editor for the value, records whether the
 * value is date-only, and keeps the original value. getCellEditorValue later reads the result from
 * that same editor, so it depends on a component having been requested first. stopCellEditing and
 * cancelCellEditing only notify the registered listeners, and JTable then reads the value itself.
 */
package dvns.gui.table;

import dvns.gui.components.DateTimeEditor;
import dvns.util.DateUtils;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class TableDateTimeEditor implements TableCellEditor {
	/**
	 * This is replaced on each edit, so it always belongs to the cell most recently passed to
	 * getTableCellEditorComponent.
	 */
	private DateTimeEditor _editor;
	/**
	 * Chooses which reader getCellEditorValue uses and which bounds it clamps to.
	 */
	private boolean _isLocalDate;
	/**
	 * The value the cell held when editing began, returned when the edited text cannot be read.
	 */
	private Object _value;
	private java.util.List<CellEditorListener> _editorListeners;
	
	public TableDateTimeEditor() {
		_editorListeners = new java.util.ArrayList<CellEditorListener>();
	}
	
	public Component getTableCellEditorComponent(final JTable table, Object value, boolean isSelected, int rowIndex, int vColIndex)
	{
		// A LocalDate opens a date-only editor. A DateTime opens the full date-time editor with
		// every optional argument null or false.
		if (value instanceof DateTime || value instanceof LocalDate) {
			if(value instanceof LocalDate) {
				_isLocalDate = true;
				LocalDate dt = (LocalDate) value;
				_editor = new DateTimeEditor(dt, false, "Table DateTime Editor");
			} else {
				_isLocalDate = false;
				org.joda.time.DateTime dt = (org.joda.time.DateTime) value;
				_editor = new DateTimeEditor(
						dt, null,
						null, false, false, false, false,
						"Table DateTime Editor", null, null
				);
			}
		} else {
			// A null value also reaches this branch, and then value.getClass() throws a
			// NullPointerException before the message is built.
			throw new IllegalArgumentException("value \"" + value + "\" a '" + value.getClass() + "' is not a Date!");
		}
		_value = value;
		return _editor;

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
		// Listeners are notified from a copy of the list because JTable removes its own listener
		// while handling the event, and changing the list during iteration would throw
		// ConcurrentModificationException.
		for (CellEditorListener listener : new java.util.ArrayList<CellEditorListener>(_editorListeners))
		{
			listener.editingCanceled(event);
		}		
	}

	/* (non-Javadoc)
	 * @see javax.swing.CellEditor#stopCellEditing()
	 */
	public boolean stopCellEditing() {
		ChangeEvent event = new ChangeEvent(this);
		for (CellEditorListener listener : new java.util.ArrayList<CellEditorListener>(_editorListeners))
		{
			listener.editingStopped(event);
		}
		// Editing is never refused here. Unreadable or out-of-range input is handled later in
		// getCellEditorValue.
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
		// A read failure is printed and keeps the cell's previous value; a value outside the allowed
		// range is clamped to its nearest bound.
		if(_isLocalDate) {
			LocalDate v = null;
			try {
				v = _editor.getDate();
			} catch (Exception e) {
				e.printStackTrace();
				return _value;
			}
			// getDate gives null, not an exception, for text it cannot read.
			if(v==null && _editor.getText().length()>0) return _value;
			// Null with empty text is returned as null and clears the cell. A date before
			// LOCALTIMEBEGINS is raised to that bound, and a date after LOCALTIMEENDS is lowered
			// to that bound.
			if(v!=null) {
				if(v.isBefore(DateUtils.LOCALTIMEBEGINS)) v = DateUtils.LOCALTIMEBEGINS;
				if(v.isAfter(DateUtils.LOCALTIMEENDS)) v = DateUtils.LOCALTIMEENDS;
			}
			return v;			
		} else {
			DateTime v = null;
			try {
				// Unlike the date-only path, this path has no text check, so a null from
				// getDateTime is returned as null.
				v = _editor.getDateTime();
			} catch (Exception e) {
				e.printStackTrace();
				return _value;
			}
			if(v!=null) {
				// Values are clamped into the range from DateUtils.DEFAULT_MIN to
				// DateUtils.DEFAULT_MAX.
				if(v.isBefore(DateUtils.DEFAULT_MIN)) v = DateUtils.DEFAULT_MIN;
				if(v.isAfter(DateUtils.DEFAULT_MAX)) v = DateUtils.DEFAULT_MAX;
			}
			return v;
		}
	}
}
