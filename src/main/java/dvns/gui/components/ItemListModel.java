/*
 * Serves a caller-supplied List, tagged with an integer id, to Swing lists; the list is held by
 * reference, so code that edits it directly must call changed() to refresh views.
 */
package dvns.gui.components;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;

public class ItemListModel extends AbstractListModel{

	private int _id = 0;
	private List _itemList;

	public ItemListModel(int id, List itemList){
		this(itemList);
		_id = id;
	}

	public ItemListModel(List itemList){
    	// A null list becomes empty, so getSize returns 0.
    	if(itemList == null){
    		_itemList = new ArrayList();
    	}else{
    		_itemList = itemList;
    	}
	}

	public int getId(){
		return _id;
	}

	public List getValues(){
		return _itemList;
	}

	public int getSize(){
		return this._itemList.size();
	}

	public Object getElementAt(int i){
		return this._itemList.get(i);
	}

	public void setValues(List values){
		_itemList = values;
		changed();
	}

	public void changed(){
		// Reports the whole range as changed; for an empty list the range is 0 to -1.
		fireContentsChanged(this, 0, this._itemList.size()-1);
	}
}
