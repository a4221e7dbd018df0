package dvns.gui.components;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

public class BoxListModel<P,T> extends AbstractListModel implements ComboBoxModel {
	private List<T> _list;
	private Object _selection;
	private P _prepend;
	private int _size;
	
	/** create an empty box list model
	 * 
	 */
	
	public BoxListModel () { this (Collections.emptyList()); }
	
	/** create a box list model that 
	 * displays the elements on the 
	 * given list.
	 * 
	 * @param list - initial list
	 */
	
	public <L extends List<T>> BoxListModel (L list) {
		this (null, list); }	
	
	/** create a box list model that 
	 * displays the elements of the 
	 * given array after an optional 
	 * prepended object.
	 * 
	 * @param prepend - optional prepended object
	 * @param values - values array
	 */
	
	public BoxListModel (P prepend, T [] values) {
		this (prepend, Arrays.asList(values)); }
	
	/** create a box list model that 
	 * displays the elements of the 
	 * given list after an optional 
	 * prepended object.
	 * 
	 * @param prepend - optional prepended object
	 * @param list - initial list
	 */
	
	public <L extends List<T>> BoxListModel (P prepend, L list) {
		_prepend = prepend;
		_list = list;
		// The size is cached here because changed() needs the old size to report the removed
		// interval.
		_size = getSize(); }
	
	/**
	 * @see javax.swing.ListModel#getSize()
	 */
	
	public int getSize () {
		// When a prepend object is set it occupies index 0, so a list of 3 reports a size of 4.
		return _prepend != null ? _list.size() + 1 : _list.size(); }
	
	/**
	 * @see javax.swing.ListModel#getElementAt(int)
	 */
	
	public Object getElementAt (int i) {
		// Indexes shift by one when a prepend object is present, so index 0 returns it and index i
		// maps to list element i-1.
		return _prepend == null
				? _list.get(i)
				: (i == 0 
					? _prepend
					: _list.get(i-1)); }
	
	/** set the values of the list
	 * 
	 * @param list - elements to set
	 */
		
	public <L extends List<T>> void setValues (L list) {
		setValues (null, list); }
	
	/** set the values of the list
	 * 
	 * @param prepend - optional prepended object
	 * @param list - elements to set
	 */
	
	public <L extends List<T>> void setValues (P prepend, L list) {
		_prepend = prepend;
		_list = list;
		changed(); }
	
	/** get the prepended object
	 * 
	 * @return - see above
	 */
	
	public P getPrepend () {
		return _prepend; }
		
	/** get the box's values
	 * 
	 * @return values list
	 */
	
	public List<T> getValues () {
		return _list; }
	
	/** the box has changed; notify 
	 * all listeners so they know
	 * to update
	 */
	
	public void changed () {
		// Uses the size cached at the last change, not the new list, so listeners are told to drop
		// exactly the rows they currently hold before the new rows are added.
		if (_size > 0)
			fireIntervalRemoved(this, 0, _size-1);
		_size = _list.size();
		if (_prepend != null) 
			_size++;
		if (_size > 0)
			fireIntervalAdded(this, 0, _size-1); }
	
	/**
	 * The selection is not checked against the list, so any object, including null, can be
	 * selected.
	 */
	public void setSelectedItem (Object value) {
		_selection = value;
		// The -1,-1 interval reports a change of the selection rather than of any list row.
		fireContentsChanged(this, -1, -1); }
	
	public Object getSelectedItem() {
		return _selection; }
}
