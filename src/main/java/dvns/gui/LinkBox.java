package dvns.gui;

import dvns.data.LinkItem;

import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

import org.joda.time.LocalDate;

/**
 * Combo box of LinkItems, shown by their toString.
 */
public class LinkBox<T extends LinkItem> extends JComboBox
{
	public LinkBox(ComboBoxModel model)
	{
		super(model);
	}

	/**
	 * With includeExpired false, only the items in effect today are listed.
	 */
	public LinkBox(List<T> items, boolean includeExpired)
	{
		this(items, includeExpired, null);
	}

	/**
	 * As above, but current is always listed, added at the end if missing, and is selected.
	 */
	public LinkBox(List<T> items, boolean includeExpired, LinkItem current)
	{
		LocalDate today = new LocalDate();
		boolean found = false;
		for (T item : items)
		{
			if (item.equals(current))
				found = true;
			else if (!includeExpired && (item.getEffective().compareTo(today) > 0 || item.getExpires().compareTo(today) <= 0))
				continue;
			addItem(item);
		}
		if (current != null)
		{
			if (!found)
				addItem(current);
			setSelectedItem(current);
		}
	}

	@SuppressWarnings("unchecked")
	public T getSelectedItem()
	{
		return (T) super.getSelectedItem();
	}

	/**
	 * The id of the selected item, or 0 (the id of " *ANY*") when nothing is selected.
	 */
	public int getSelectedItemId()
	{
		T item = getSelectedItem();
		return item == null ? 0 : item.getId();
	}
}
