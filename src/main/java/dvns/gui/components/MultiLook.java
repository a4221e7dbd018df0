package dvns.gui.components;

import dvns.data.LinkItem;
import dvns.gui.SearchDialog;
import dvns.util.GBC;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Chooses several items out of a list of available ones. The chosen items are shown in _list in
 * the user's order; Add picks one more through a SearchDialog, Remove drops the highlighted one,
 * and _upItem/_dwnItem move it.
 */
public class MultiLook extends JPanel
{
	public JList _list;
	public JButton _upItem;
	public JButton _dwnItem;
	private JButton _add;
	private JButton _remove;
	private DefaultListModel _model;
	private Component _owner;
	private List<? extends LinkItem> _available;
	// Every item handed to setSelected, for getDeletes.
	private List<LinkItem> _given;

	/**
	 * @param owner parent of the search dialog; null means this panel's window
	 * @param rows visible rows of the list, 0 for the list's default
	 * @param available the items Add offers
	 */
	public MultiLook(Component owner, int rows, List<? extends LinkItem> available)
	{
		super(new GridBagLayout());
		_owner = owner;
		_available = available;
		_given = new ArrayList<LinkItem>();
		_model = new DefaultListModel();
		_list = new JList(_model);
		_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		if (rows > 0)
			_list.setVisibleRowCount(rows);

		_add = new JButton(new AbstractAction("Add")
		{
			public void actionPerformed(ActionEvent e)
			{
				pick();
			}
		});
		_remove = new JButton(new AbstractAction("Remove")
		{
			public void actionPerformed(ActionEvent e)
			{
				if (_list.getSelectedIndex() >= 0)
					_model.remove(_list.getSelectedIndex());
			}
		});
		_upItem = new JButton(new AbstractAction("Up")
		{
			public void actionPerformed(ActionEvent e)
			{
				move(-1);
			}
		});
		_dwnItem = new JButton(new AbstractAction("Down")
		{
			public void actionPerformed(ActionEvent e)
			{
				move(1);
			}
		});

		add(new JScrollPane(_list), new GBC(0, 0, 1, 4, 1.0, 1.0, GBC.WEST, GBC.BOTH));
		add(_add, new GBC(1, 0, 1, 1, 0.0, 0.0, GBC.NORTH, GBC.HORIZONTAL));
		add(_remove, new GBC(1, 1, 1, 1, 0.0, 0.0, GBC.NORTH, GBC.HORIZONTAL));
		add(_upItem, new GBC(1, 2, 1, 1, 0.0, 0.0, GBC.NORTH, GBC.HORIZONTAL));
		add(_dwnItem, new GBC(1, 3, 1, 1, 0.0, 1.0, GBC.NORTH, GBC.HORIZONTAL));
	}

	/**
	 * Offers the available items that are not chosen yet and appends the one picked.
	 */
	private void pick()
	{
		List<LinkItem> choices = new ArrayList<LinkItem>();
		for (LinkItem item : _available)
			if (match(getSelected(), item) == null)
				choices.add(item);
		SearchDialog dlg = SearchDialog.show(_owner == null ? this : _owner, choices, "", null);
		if (dlg.haveSelected())
			_model.addElement(dlg.getSelected());
	}

	private void move(int step)
	{
		int i = _list.getSelectedIndex();
		if (i < 0 || i + step < 0 || i + step >= _model.size())
			return;
		_model.add(i + step, _model.remove(i));
		_list.setSelectedIndex(i + step);
	}

	/**
	 * The first item of list with the same id or the same text as item, or null. Items made
	 * elsewhere, such as a new LinkItem(0," *ANY*"), match the available item they stand for.
	 */
	private static LinkItem match(List<? extends LinkItem> list, LinkItem item)
	{
		for (LinkItem l : list)
			if (l.getId() == item.getId() || l.toString().equals(item.toString()))
				return l;
		return null;
	}

	/**
	 * The chosen items, in the order shown.
	 */
	public List<LinkItem> getSelected()
	{
		List<LinkItem> list = new ArrayList<LinkItem>(_model.size());
		for (int i = 0; i < _model.size(); i++)
			list.add((LinkItem) _model.get(i));
		return list;
	}

	/**
	 * Shows the given items as the chosen ones. They are kept as given, not swapped for the
	 * matching available items, so data they carry (such as edited dates) stays with them.
	 */
	public void setSelected(List<? extends LinkItem> items)
	{
		_model.clear();
		for (LinkItem item : items)
		{
			_model.addElement(item);
			if (match(_given, item) == null)
				_given.add(item);
		}
	}

	/**
	 * The items ever handed to setSelected that are no longer chosen.
	 */
	public List<LinkItem> getDeletes()
	{
		List<LinkItem> deletes = new ArrayList<LinkItem>();
		List<LinkItem> chosen = getSelected();
		for (LinkItem item : _given)
			if (match(chosen, item) == null)
				deletes.add(item);
		return deletes;
	}

	/**
	 * The highlighted item, or null.
	 */
	public LinkItem getSelectedItem()
	{
		return (LinkItem) _list.getSelectedValue();
	}

	public void setEnabled(boolean b)
	{
		super.setEnabled(b);
		_list.setEnabled(b);
		_add.setEnabled(b);
		_remove.setEnabled(b);
		_upItem.setEnabled(b);
		_dwnItem.setEnabled(b);
	}
}
