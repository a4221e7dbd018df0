/*
 * Shows a modal dialog that lists pending payscale rate changes as PerformItem rows, lets the user
 * edit only the rate, and sends the rows through Payscale2.PayscaleRate.perform on Save. The
 * static show method picks the owner window and makes the dialog visible, and the private
 * constructors build the content through init. PerformItemInfo owns the table and does validation
 * and saving. PerformItemColumnModel maps each PerformItem to four columns and writes edited rates
 * back into the PerformItem objects through setRate.
 */
package dvns.milan.editors;

import dvns.gui.MsgDlg;
import dvns.gui.table.AbstractColumnModel;
import dvns.milan.MilanApp;
import dvns.milan.data.Code;
import dvns.milan.data.Payor;
import dvns.milan.data.Payscale2;
import dvns.milan.data.Payscale2.PayscaleRate.PerformItem;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;
import dvns.util.HTTPComm;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellEditor;

public class PRActionDialog extends JDialog
{
	/**
	 * Resolves the owner: a Dialog, a Frame or null is used directly, any other JComponent is
	 * swapped for its top-level ancestor and retried, and other component types are rejected. A
	 * JComponent not yet placed in a window has a null ancestor, so the retry lands in the Frame
	 * branch with no owner. Because the dialog is modal, setVisible blocks until Save or Cancel
	 * disposes it.
	 */
	public static void show(Component parent, final Session session, MilanIO io, List<PerformItem> changed)
	{
		PRActionDialog actions;
		if (parent instanceof Dialog)
			actions = new PRActionDialog((Dialog) parent, session, io, changed);
		else if (parent == null || parent instanceof Frame)
			actions = new PRActionDialog((Frame) parent, session, io, changed);
		else if (parent instanceof JComponent)
		{
			show(((JComponent) parent).getTopLevelAncestor(), session, io, changed);
			return;
		}
		else throw new RuntimeException("Invalid parent component");
		MilanApp.forceFit(actions, true);
		actions.setVisible(true);
	}

	/**
	 * Any exception from init is shown to the user instead of being thrown, so show still makes
	 * the dialog visible, possibly without its table.
	 */
	private PRActionDialog(Dialog parent, final Session session, MilanIO io, List<PerformItem> changed)
	{
		super(parent, "Edit Payscale Rates", true);
		try
		{
			init(session, io.getComm(), changed);
		}
		catch (Exception e)
		{
			MsgDlg.showException(this, e);
		}
	}

	/**
	 * Mirrors the Dialog-owned constructor; only the owner type differs.
	 */
	private PRActionDialog(Frame parent, final Session session, MilanIO io, List<PerformItem> changed)
	{
		super(parent, "Edit Payscale Rates", true);
		try
		{
			init(session, io.getComm(), changed);
		}
		catch (Exception e)
		{
			MsgDlg.showException(this, e);
		}
	}

	/**
	 * Save validates first and stops there with an error message if anything fails, leaving the
	 * dialog open; only when every item passes does it save and dispose. A failed save also leaves
	 * the dialog open, so the user can try again.
	 */
	private void init(final Session session, final HTTPComm comm, List<PerformItem> items)
		throws Exception
	{
		final PerformItemInfo info = new PerformItemInfo(items, session, comm);

		JPanel panel = new JPanel();
		JButton save = new JButton(new AbstractAction("Save")
		{
			public void actionPerformed(ActionEvent ae)
			{
				try
				{
					info.validateData();
				}
				catch (Exception e)
				{
					MsgDlg.showError(PRActionDialog.this, e);
					return;
				}
				try
				{
					info.save(session, comm);
					PRActionDialog.this.dispose();
				}
				catch (Exception e)
				{
					MsgDlg.showException(PRActionDialog.this, e);
				}
			}
		});
		save.setMnemonic(KeyEvent.VK_O);
		panel.add(save);
		JButton cancel = new JButton(new AbstractAction("Cancel")
		{
			public void actionPerformed(ActionEvent ae)
			{
				PRActionDialog.this.dispose();
			}
		});
		// Enter triggers Cancel as the default button, so pressing it closes the dialog without
		// saving.
		this.getRootPane().setDefaultButton(cancel);
		cancel.setMnemonic(KeyEvent.VK_C);
		panel.add(cancel);

		setLayout(new GridBagLayout());
		add(info, new GBC(0, 1, 1, 1, 1.0, 1.0, GBC.NORTH, GBC.BOTH));
		add(panel, new GBC(0, 2, 1, 1, 1.0, 0.0, GBC.CENTER, GBC.BOTH));
	}

	/**
	 * Keeps the table and its column model together; validateData and save both read the rows back
	 * through the column model's list.
	 */
	private static class PerformItemInfo extends JPanel
	{
		Session _session;
		JTable _itemtable;
		PerformItemColumnModel _itemcm;

		public PerformItemInfo(List<PerformItem> items, Session session, HTTPComm comm)
			throws Exception
		{
			super(new GridBagLayout());
			_session = session;

			_itemcm = new PerformItemColumnModel(session, items);
			_itemtable = _itemcm.createTable();
            _itemtable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            JScrollPane sp = new JScrollPane(_itemtable);
            Dimension d = sp.getPreferredSize();
            // Keeps the scroll pane's natural width but fixes its preferred height at 120 pixels
            // whatever the item count; the GridBag weights can still stretch it.
            Dimension d2 = new Dimension(d.width, 120);
            sp.setPreferredSize(d2); sp.setSize(d2);
			add(sp, new GBC(0, 0, 1, 1, 1.0, 1.0, GBC.WEST, GBC.BOTH));
		}

        protected void validateData()
        	throws Exception
        {
            // An open cell editor holds the typed rate until editing stops, and stopping it pushes
            // the value through setValueAt so validation sees it.
            if (_itemtable.isEditing())
            {
                TableCellEditor cel = _itemtable.getCellEditor();
                if (cel != null) cel.stopCellEditing();
            }
			for (PerformItem item : _itemcm.getList())
			{
				// validate returns null for a valid item; any other object becomes the exception
				// message, so the first invalid row ends the check.
				Object o = item.validate();
				if (o != null) throw new Exception(o.toString());
			}
        }

        protected void save(Session session, HTTPComm comm)
        	throws Exception
        {
            // The wait cursor is shown over this panel while the server call blocks.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            try
            {
                Payscale2.PayscaleRate.perform(_itemcm.getList(), this, comm);
            }
            finally
            {
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }
	}

	/**
	 * Maps each row to four columns: payscale, payor, service code and rate.
	 */
	private static class PerformItemColumnModel extends AbstractColumnModel<PerformItem>
	{
		private Session _session;

		public PerformItemColumnModel(Session session, List<PerformItem> items)
		{
			super(items);
			_session = session;
		}

		public boolean isCellEditable(int col, PerformItem obj)
		{
			// Only column 3, the rate, can be edited; payscale, payor and code are read-only.
			if (col > 2) return true;
			else return false;
		}

		public int getNumCols() { return 4; }

		public Object getColValue(int col, PerformItem obj)
		{
			Object ret = null;

			switch (col)
			{
			case 0:
				ret = obj.getPayscale();
				break;
			case 1:
				// A null payor is shown as the text "DEFAULT" instead of an empty cell.
				ret = (obj.getPayor() == null ? "DEFAULT" : obj.getPayor());
				break;
			case 2:
				ret = obj.getCode();
				break;
			case 3:
				ret = obj.getRate();
				break;
			}
			return ret;
		}

        public String getTableName() { return "Payor Rates"; }

        public String getTitle(int index)
        {
            switch (index)
			{
			case 0:
				return "Payscale";
			case 1:
				return "Payor";
			case 2:
				return "Service";
			case 3:
				return "Rate";
			default:
				return "";
			}
        }

        public int getWidth(int col)
        {
            switch (col)
            {
            case 0:
            case 1:
				return 18;
			case 2:
				return 75;
			case 3:
				return 16;
            default: return 9;
            }
        }

        public Class getClass(int col)
        {
            switch (col)
			{
			case 0:
				return Payscale2.class;
			case 1:
				return Payor.class;
			case 2:
				return Code.class;
			case 3:
				// The rate is declared Float to match setValueAt, which ignores values of any
				// other type.
				return Float.class;
			default: return Object.class;
			}
        }

        public void setTableRenderers(JTable table)
        {
            super.setTableRenderers(table);
        }

        public void setTableEditors(JTable table)
        {
            super.setTableEditors(table);
        }

        public void setValueAt(Object value, int row, int col)
        {
            PerformItem obj = getRow(row);

            switch (col)
			{
			case 3:
				// Non-Float values are dropped, leaving the old rate in place; the other columns
				// are never written.
				if (value instanceof Float) obj.setRate((Float) value);
				break;
			}
        }
	}
}
