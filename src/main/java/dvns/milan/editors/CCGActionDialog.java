package dvns.milan.editors;

import dvns.gui.MsgDlg;
import dvns.gui.table.AbstractColumnModel;
import dvns.milan.MilanApp;
import dvns.milan.data.Client;
import dvns.milan.data.Lookup;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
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

/**
 * Dialog displays CodeGroups and Providers for setting retail rates 
 * and encapsulates screen save data functionality.
 */
public class CCGActionDialog extends JDialog
{
	/**
	 * Show the retail rates dialog.
	 * @param parent A Dialog, a Frame, a JComponent inside one of them, or null.
	 * @param items The data for the dialog.
	 */
	public static void show(Component parent, Session session, MilanIO io, List< PerformItem> items)
	{
		// Stays null only on paths that return or throw before use.
		CCGActionDialog dialog = null;
		
		if (parent instanceof Dialog)
		{
			dialog = new CCGActionDialog((Dialog)parent, session, io, items);
		}
		else if (parent == null || parent instanceof Frame)
		{
			// A null parent is cast to Frame so the dialog gets no owner.
			dialog = new CCGActionDialog((Frame)parent, session, io, items);
		}
		else if (parent instanceof JComponent)
		{
			// Get top-level ancestor and try again
			show(((JComponent)(parent)).getTopLevelAncestor(), session, io, items);
			return;
		}
		else
		{
			throw new RuntimeException("Invalid parent component");
		}
		// Runs after construction even if init failed, so a partly built dialog can still be
		// shown.
		MilanApp.forceFit(dialog, true);		
		dialog.setVisible(true);
	}
	
	/**
	 * Constructs a new CCGActionDialog.
	 * @param parent This dialog's parent.
	 */
	private CCGActionDialog(Dialog parent, Session session, MilanIO io, List<PerformItem> items)
	{
		super(parent, "Edit Retail Rates", true);		
		try
		{
			// Errors from building the table are reported in the dialog rather than thrown to the
			// caller.
			init(session, io.getComm(), items);
		}
		catch (Exception e)
		{
			MsgDlg.showException(this, e);
		}
	}

	/**
	 * Constructs a new CCGActionDialog.
	 * @param parent This dialog's parent.
	 */
	private CCGActionDialog(Frame parent, Session session, MilanIO io, List<PerformItem> items)
	{
		super(parent, "Edit Retail Rates", true);		
		try
		{
			init(session, io.getComm(),items);
		}
		catch (Exception e)
		{
			MsgDlg.showException(this, e);
		}
	}

	/**
	 * Create the dialog's contents.
	 */
	private void init(Session session, HTTPComm comm, List<PerformItem> items) throws Exception
	{
		PerformItemInfo panelInfo = new PerformItemInfo(items, session, comm);
		JPanel buttonPan = new JPanel();

		JButton okButton = new JButton(new AbstractAction("Save")
		{
			public void actionPerformed(ActionEvent ae)
			{
				// Validation failures stop here and keep the dialog open for correction.
				try
				{
					panelInfo.validateData();
				}
				catch(Exception e)
				{
					MsgDlg.showError(CCGActionDialog.this, e);
					return;
				}
				
				try
				{
					panelInfo.save(session, comm);
					// Only a save that completes without exception closes the dialog.
					dispose();
				}
				catch(Exception e)
				{
					MsgDlg.showException(CCGActionDialog.this, e);
				}
			}
		});
		okButton.setMnemonic(KeyEvent.VK_O);
		buttonPan.add(okButton);

		JButton cancelButton = new JButton(new AbstractAction("Cancel")
		{
			public void actionPerformed(ActionEvent ae)
			{
				dispose();
			}
		});
		// Enter triggers Cancel, not Save, so an accidental Enter discards edits.
		getRootPane().setDefaultButton(cancelButton);
		cancelButton.setMnemonic(KeyEvent.VK_C);
		buttonPan.add(cancelButton);

		// Fill the screen
		setLayout(new GridBagLayout());

		add(panelInfo, new GBC(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH));
		add(buttonPan, new GBC(0, 2, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH));
	}

	/**
	 * A panel that stores information about performable items and 
	 * maintains a scrollable table for user manipulation. User 
	 * can view and edit retail rates in this panel.
	 */
	private static class PerformItemInfo extends JPanel
	{
		Session               _session;     // Current Milan session object
		JTable                _itemtable;   // Performable group table
		PerformItemColumnModel _itemcm;     // Table column model implementation

		/**
		 * Assembles the PerformItem list panel.
		 * @param itemList Perform item list.
		 */
		public PerformItemInfo(List<PerformItem> itemList, Session session, HTTPComm comm) throws Exception
		{
			super(new GridBagLayout());
			_session = session;

			// Build up the performable table and place it into a scroll pane
			_itemcm = new PerformItemColumnModel(session, itemList);
			_itemtable = _itemcm.createTable();
			_itemtable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			JScrollPane scrollPane = new JScrollPane(_itemtable);
			Dimension size = scrollPane.getPreferredSize();
			// Fixed height of 120 pixels keeps the table short; width stays at its preferred
			// value.
			size = new Dimension(size.width, 120);
			scrollPane.setPreferredSize(size);
			scrollPane.setSize(size);

			// Place the scroll pane onto this panel
			add(scrollPane, new GBC(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		}

		/**
		 * Validates the contents of the PerformItem list by examining 
		 * its constituent parts.
		 */
		protected void validateData() throws Exception
		{
			// Ensure table values have been committed
			if (_itemtable.isEditing())
			{
				TableCellEditor celled = _itemtable.getCellEditor();
				if (celled != null)
					celled.stopCellEditing();
			}

			// Validate each row
			List<PerformItem> itemList = _itemcm.getList();
			for (PerformItem pi : itemList)
			{
				Object msg = pi.validate();
				if (msg != null)
					throw new Exception(msg.toString());
			}
		}

		/**
		 * Attempts to store the client code group settings.
		 */
		protected void save(Session session, HTTPComm comm) throws Exception
		{
			// Command code sent with the request and checked again in the reply header.
			final int CMD_SAVE_CLIENTCODEGROUP = 1;

			// Change cursor to wait state
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			try
			{

			// Get the transaction output and send off the request
			DataOutput out = comm.getOutput("Milan_PutClientCodeGroup", CMD_SAVE_CLIENTCODEGROUP);
			List<String> errors = new ArrayList<String>();
			for (PerformItem pi : _itemcm.getList())
			{
				// Write the row data to the server - empty rec signals end of transaction
				out.writeInt(pi.getClient().getId());
				out.writeInt(pi.getCodeGroup().getId());
				out.writeUTF(pi.getRate() + "");
			}
			// A lone zero int ends the row list; the server's reply list ends the same way.
			out.writeInt(0);

			// Get the results and display to user any errors or warnings
			DataInput in = comm.getInput();
			Transaction.processReturnHeader(in, CMD_SAVE_CLIENTCODEGROUP);
			int cgID = in.readInt();
			// Each reply record is a code group id then a message; an empty message means that row
			// succeeded.
			while (cgID != 0)
			{
				String error = in.readUTF();
				if (error.length() > 0)
					errors.add("Retail rate update" + " for " + session.getCodeGroup(cgID)
							+ " failed: " + error);

				cgID = in.readInt();
			} // end while
			
			// Show errors in batches of up to 20
			int n = 0;
			String errorBatch = "";
			for (String error : errors)
			{
				if (n < 20)
				{
					n++;
					errorBatch += "\n" + error;
				}
				else
				{
					MsgDlg.showError(this, errorBatch);
					n = 1;
					errorBatch = "\n" + error;
				}				
			}
			// n stays 0 only when there were no errors, so no empty dialog appears.
			if (n > 0)
			{
				MsgDlg.showError(this, errorBatch);
			}

			}
			finally
			{
				// Change cursor to default state
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		}
	}

	/**
	 * PerformItem table column model and data for this list.
	 */
	private static class PerformItemColumnModel extends AbstractColumnModel< PerformItem>
	{
		private Session _session;                      // Current session

		/**
		 * Constructor.
		 */
		public PerformItemColumnModel(Session session, List<PerformItem> list)
		{
			super(list);
			_session = session;
		}

		@Override
		public boolean isCellEditable(int col, PerformItem row)
		{
			// Only column 3, the rate, is editable.
			if (col > 2) return true;
			return false;
		}      

		// Implementation of AbstractColumnModel methods

		public int getNumCols()
		{
			// Must agree with the column cases in getColValue, getTitle, getWidth and getClass.
			return 4;
		}

		public Object getColValue(int col, PerformItem pi)
		{
			Object o = null;
			switch(col)
			{
			case 0:
				o = pi.getClient();
				break;
			case 1:
				o = pi.getCodeGroup();
				break;
			case 2:
				o = pi.getMinutes();
				break;
			case 3:
				o = pi.getRate();
				break;
			}
			return o;
		}

		@Override
		public String getTableName()
		{
			return "Retail Rates";
		}

		/** 
		 * Get the column name
		 */
		public String getTitle(int col)
		{
			String s = "";
			switch(col)
			{
			case 0:
				s = "Provider";
				break;
			case 1:
				s = "Service";
				break;
			case 2:
				s = "Minutes";
				break;
			case 3:
				s = "Rate";
				break;
			}
			return s;
		}

		@Override
		public int getWidth(int col)
		{
			int w = 9;
			switch(col)
			{
			case 0:
				w = 20;
				break;
			case 1:
				w = 80;
				break;
			case 2:
			case 3:
				w = 16;
				break;
			}
			return w;
		}

		/**
		 * Get the column class
		 * @param col column index
		 */
		public Class getClass(int col)
		{
			Class cls = Object.class;
			switch(col)
			{
			case 0:
				cls = Client.class;
				break;
			case 1:
				cls = Lookup.class;
				break;
			case 2:
				cls = String.class;
				break;
			case 3:
				// Float here lets the editor hand back a Float that setValueAt accepts.
				cls = Float.class;
				break;
			}
			return cls;
		}

		/**
		 * Set the table renderers
		 * @param table
		 */
		public void setTableRenderers(JTable table)
		{
			super.setTableRenderers(table);
		}

		/**
		 * Set the table editors
		 * @param table
		 */
		public void setTableEditors(JTable table)
		{
			super.setTableEditors(table);
		}

		/**
		 * Set the column value
		 * @param value value for the column
		 * @param row row index
		 * @param col column index
		 */
		public void setValueAt(Object value, int row, int col)
		{
			PerformItem pi = getRow(row);
			switch(col)
			{
			case 3:
				// Values of any other type are ignored and the old rate is kept.
				if (value instanceof Float)
					pi.setRate(((Float)value).floatValue());
				break;
			}
		}
	}
	
	public static class PerformItem
	{
		private float  _rate;
		private Lookup _codeGroup;   
		private String _minutes;     
		private Client _client;
		
		public PerformItem(float rate, String minutes, Client client, Lookup codeGroup)
		{
			_rate  = rate;      
		   _minutes = minutes;	
			_client = client;
			_codeGroup = codeGroup;   
		}
		
	   public float getRate()
	   {
	   	return _rate;
	   }
	   
	   public Client getClient()
	   {
	   	return _client;
	   }
	   
	   public String getMinutes()
	   {
	   	return _minutes;
	   }
	   
		public Lookup getCodeGroup()
		{
			return _codeGroup;
		}
		
		public void setRate(float rate)
		{
			_rate = rate;
		}
		
		/**
		 * Returns a message for the first failing check, or null when the row is valid.
		 */
		public Object validate()
		{
		   // Zero is accepted; only negative rates fail.
		   if (_rate < 0)
		   {
		   	return "Rate must be greater than zero";
		   }
		   
		   if (_client == null)
		   {
		   	return "Client nust not be blank";
		   }
		   
		   if (_codeGroup == null)
		   {
		   	return "CodeGroup must not be blank";
		   }
		   
		   return null;
		}
   }
}
