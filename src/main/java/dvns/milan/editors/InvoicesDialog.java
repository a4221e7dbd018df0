/*
 * A modal dialog that lists patient invoice rows, filtered by an invoiceable flag, a client, a
 * facility and a patient name, and lets the user open one patient or post invoices for the
 * selected rows. The static show method picks a constructor from the owner's type, and both
 * constructors run init, which builds the filters, table and buttons, wires listeners, and loads
 * the first data. Any filter change, Enter in the name field, or return from viewing or posting
 * calls setView, which fetches fresh rows from InvoiceTransaction and replaces the table model's
 * whole list. Selected table row indexes are used directly as positions in that model list.
 */
package dvns.milan.editors;

import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.table.TableObject;
import dvns.gui.table.TableObjectModel;
import dvns.gui.table.TableObjectUtils;
import dvns.milan.MilanApp;
import dvns.milan.data.Client;
import dvns.milan.data.Facility;
import dvns.milan.data.Lookup;
import dvns.milan.data.Patient;
import dvns.milan.data.Session;
import dvns.milan.io.InvoiceTransaction;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;
import dvns.util.GridBagConstants;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class InvoicesDialog extends JDialog
{

	/**
	 * Session for the current user; it supplies the facility and client choices and is passed to
	 * every invoice lookup and posting call.
	 */
	private Session _session;
	private JTable _items;
	private JComboBox _invoiceable;
	private JComboBox _facility;
	private JComboBox _client;
	private JTextField _name;
	/**
	 * Backing list for the table; setView swaps in a new list after each query, so held InvoiceRow
	 * references go stale after a refresh.
	 */
	private TableObjectModel<InvoiceRow> _itemModel;
	private ListSelectionListener _itemListener;

	private MilanIO _io;


	private InvoicesDialog(Dialog owner, MilanIO io, Session session)
	{
		// The true argument makes the dialog modal, so setVisible in show blocks until the dialog
		// is closed.
		super(owner, "Patient Invoices", true);
		init(io, session);
	}

	private InvoicesDialog(Frame owner, MilanIO io, Session session)
	{
		super(owner, "Patient Invoices", true);
		init(io, session);
	}


	/**
	 * Routes by owner type: a Dialog or Frame owner is used directly, and a null owner goes to the
	 * Frame constructor. For any other JComponent, show calls itself again with the component's
	 * top-level ancestor. Any other component, such as a bare AWT component, throws a
	 * RuntimeException.
	 */
	public static void show(Component owner, MilanIO io, Session session)
	{
		InvoicesDialog dlg;
		if (owner instanceof Dialog)
			dlg = new InvoicesDialog((Dialog) owner, io, session);
		else if ((owner == null) || (owner instanceof Frame))
			dlg = new InvoicesDialog((Frame) owner, io, session);
		else if (owner instanceof JComponent)
		{
			// If the component is not yet in a window, getTopLevelAncestor gives null, and the
			// recursive call then builds an ownerless dialog.
			InvoicesDialog.show(((JComponent) owner).getTopLevelAncestor(), io, session);
			return;
		}
		else
			throw new RuntimeException("Invalid parent component");
		MilanApp.forceFit(dlg, false);
		dlg.setVisible(true);
	}

	protected void init(MilanIO io, Session session)
	{
		_io = io;

		_session = session;

		session.hasPerm(Session.Perm.CLERK);


		// The facility choices are the entry from Facility.getBogus followed by the user's own
		// facilities.
		List invoiceFacilities = new ArrayList(10);
		invoiceFacilities.add(Facility.getBogus());
		invoiceFacilities.addAll(_session.getUserFacilities());

		// Sorting by case-insensitive toString means the getBogus entry lands wherever its text
		// falls, not necessarily first.
		Collections.sort(invoiceFacilities, new OrderByToStringIgnoreCase());

		// Only the user's own client is offered, so the Client combo always has exactly one
		// choice.
		List invoiceClients = new ArrayList(1);
		invoiceClients.add(session.getUser().getClient());

		_invoiceable = new JComboBox(Lookup.YesNoBoth.values());
		_facility = new JComboBox(invoiceFacilities.toArray());
		_client = new JComboBox(invoiceClients.toArray());
		_name = UIUtils.createTextField(0);

		// Set before any item listener is attached, so this selection triggers no query; the
		// explicit setView at the end does the first load.
		_invoiceable.setSelectedItem(Lookup.YesNoBoth.YES);

		Container panel = getContentPane();
		panel.setLayout(new GridBagLayout());

		JPanel topPanel = new JPanel(new GridBagLayout());
		topPanel.add(new JLabel("Invoiceable"), new GBC(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		topPanel.add(_invoiceable, new GBC(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		topPanel.add(new JLabel("Client"), new GBC(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		topPanel.add(_client, new GBC(3, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		topPanel.add(new JLabel("Facility"), new GBC(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		topPanel.add(_facility, new GBC(5, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		topPanel.add(new JLabel("Name"), new GBC(6, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		topPanel.add(_name, new GBC(7, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

		panel.add(topPanel, new GBC(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

		// -----------------

		_itemModel = new TableObjectModel<InvoiceRow>(InvoiceRow.class, new ArrayList());
		_items = _itemModel.createTable(true);
		JPanel invoicePanel = new JPanel(new GridBagLayout());
		invoicePanel.setBorder(BorderFactory.createTitledBorder("Patient Invoices"));

		JScrollPane scroll = new JScrollPane(_items);
		invoicePanel.add(scroll, new GBC(0, 0, 1, 1, 1, 1,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, GridBagConstants.NO_INSETS));

		// Keeps the preferred width but fixes the height at 300 pixels, so the row count doesn't
		// drive the dialog's height.
		Dimension size = scroll.getPreferredSize();
		Dimension fixedsize = new Dimension(size.width, 300);
		scroll.setPreferredSize(fixedsize);
		scroll.setSize(fixedsize);

		panel.add(invoicePanel, new GBC(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

		// ------------ Buttons ---------------

		JPanel buttonPanel = new JPanel(new GridBagLayout());

		Action viewPatientAction = new AbstractAction("View Patient")
		{
			public void actionPerformed(ActionEvent e) { viewPatient(); }
		};
		JButton viewPatientButton = new JButton(viewPatientAction);
		viewPatientButton.setMnemonic('V');
		buttonPanel.add(viewPatientButton);

		Action postInvoicesAction = new AbstractAction("Post Invoices")
		{
			public void actionPerformed(ActionEvent e) { postInvoices(); }
		};
		JButton postInvoicesButton = new JButton(postInvoicesAction);
		postInvoicesButton.setMnemonic('I');
		buttonPanel.add(postInvoicesButton);

		Action printAction = new AbstractAction("Print Invoice List")
		{
			public void actionPerformed(ActionEvent e) { print(); }
		};
		JButton printButton = new JButton(printAction);
		printButton.setMnemonic('P');
		buttonPanel.add(printButton);

		Action closeAction = new AbstractAction("Close")
		{
			public void actionPerformed(ActionEvent e) { dispose(); }
		};
		JButton closeButton = new JButton(closeAction);
		closeButton.setMnemonic('C');
		// Close is the default button, so the default-button key closes the dialog.
		getRootPane().setDefaultButton(closeButton);
		buttonPanel.add(closeButton);

		panel.add(buttonPanel, new GBC(0, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE));

		// ----------- listeners --------------

		_itemListener = new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)	{ updateView(); }
		};
		_items.getSelectionModel().addListSelectionListener(_itemListener);
		_items.setColumnSelectionAllowed(false);
		_items.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				// A double click, or a single click with the middle button, opens the patient the
				// same way as the View Patient button.
				if ((e.getClickCount() == 2) || (e.getButton() == MouseEvent.BUTTON2))
					InvoicesDialog.this.viewPatient();
			}
		});

		_invoiceable.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				// A selection change fires DESELECTED for the old item and SELECTED for the new
				// one; reacting only to SELECTED runs one query per change instead of two.
				if (e.getStateChange() == ItemEvent.SELECTED)
					setView();
			}
		});

		_client.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				if (e.getStateChange() == ItemEvent.SELECTED)
					setView();
			}
		});

		_facility.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				if (e.getStateChange() == ItemEvent.SELECTED)
					setView();
			}
		});

		// The name filter is applied only when Enter is pressed in the field, not on each
		// keystroke.
		_name.addActionListener(new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				setView();
			}
		});

		setView();

	}

	/**
	 * Reads the four current filter values and returns the rows from
	 * InvoiceTransaction.getInvoiceRows; the combos' items are cast back to the types that init
	 * loaded into them.
	 */
	private List<InvoiceRow> getPatientInvoices()
	{
		String patientName = _name.getText();
		Client client = (Client) _client.getSelectedItem();
		Facility facility = (Facility) _facility.getSelectedItem();
		Lookup.YesNoBoth invoiceable = (Lookup.YesNoBoth) _invoiceable.getSelectedItem();

		return InvoiceTransaction.getInvoiceRows(_io, _session, client, facility, invoiceable, patientName);
	}

	private void viewPatient()
	{
		// Zero or multiple selected rows are rejected with a message, so only a single selection
		// opens a patient.
		if (_items.getSelectedRowCount() != 1)
		{
			MsgDlg.showInfo(this, "Single selection required for viewing.");
			return;
		}
		int row = _items.getSelectedRow();
		List<InvoiceRow> invoiceRows = _itemModel.getList();
		InvoiceRow invoiceRow = (row == -1 ? null : invoiceRows.get(row));

		if (invoiceRow != null)
		{
			// Passes both the patient id and the row itself; the table is re-queried afterwards so
			// changes made in that dialog show up.
			PatientInvoiceDialog.show(this, _io, _session, invoiceRow.getPatientId(), invoiceRow);
			setView(); // refresh with latest data
		}
	}

	/**
	 * Gathers the patient of each selected row, hands them all to one
	 * InvoiceTransaction.createInvoice call, and reports their names. For example, selecting rows
	 * 0 and 2 posts for those two rows' patients in that order. With no selection, nothing is
	 * posted and an info message is shown.
	 */
	private void postInvoices()
	{
		int[] rows = _items.getSelectedRows();
		List<InvoiceRow> invoiceRows = _itemModel.getList();

		List<Patient> patients = new ArrayList<Patient>();

		if (rows.length != 0)
		{
			for (int i = 0; i < rows.length; i++)
			{
				// Rows are looked up by table index straight in the model list; null entries are
				// skipped rather than passed on.
				InvoiceRow invoiceRow = (invoiceRows.get(rows[i]) == null ? null : invoiceRows.get(rows[i]));
				if (invoiceRow != null)
					patients.add(invoiceRow.getPatient());
			}
		}

		if (patients.size() > 0)
		{
			InvoiceTransaction.createInvoice(_session, _io, patients);

			String patientNames = "";
			for (Patient patient : patients)
				patientNames += patient.toString() + "\n";
			// Each patient's toString goes on its own line of the confirmation message.
			MsgDlg.showInfo(this, "Finished posting invoices for:\n" + patientNames);

			setView(); // refresh with latest data
		}
		else
		{
			MsgDlg.showInfo(this, "No invoices posted (no patients selected).");
		}
	}

	/**
	 * Prints Invoices table.
	 */
	private void print()
	{
		try
		{
			// The printed title names the user's client, not the Client combo's selection,
			// although the two match because the combo holds only that client.
			String title = "CASH PAY ITEMS FOR " + _session.getUser().getClient();
			TableObjectUtils.print(_itemModel, 1, 1, title);
		}
		catch (Exception e)
		{
			// Any exception from printing is caught and reduced to one error message; no details
			// are shown.
			MsgDlg.showError(this, "Printing failure!");
		}
	}

	private void setView()
	{
		// Replacing the list makes the table show the new query result.
		_itemModel.setList(getPatientInvoices());

		updateView();
	}

	private void updateView()
	{
		int row = _items.getSelectedRow();
		List<InvoiceRow> invoiceRows = _itemModel.getList();
		InvoiceRow invoiceRow = (row == -1 ? null : invoiceRows.get(row));
	}


	/**
	 * One table row: a patient with an item count, facility, amount due and credit. The static
	 * methods describe four columns to TableObjectModel; the facility is stored but not shown as a
	 * column.
	 */
	public static class InvoiceRow implements TableObject, Comparable<InvoiceRow>
	{
		private Patient _patient;
		private Facility _facility;
		private int _items;
		private float _due;
		private float _credit;

		public InvoiceRow(Patient patient, int items, Facility facility, float due, float credit)
		{
			_patient = patient;
			_items = items;
			_facility = facility;
			_due = due;
			_credit = credit;
		}

		public int getPatientId()
		{
			return _patient.getId();
		}

		public int getItems()
		{
			return _items;
		}

		public float getDue()
		{
			return _due;
		}

		public float getCredit()
		{
			return _credit;
		}

		public Patient getPatient()
		{
			return _patient;
		}

		public Facility getFacility()
		{
			return _facility;
		}

		public void setItems(int items)
		{
			_items = items;
		}

		public void setDue(float due)
		{
			_due = due;
		}

		public int compareTo(InvoiceRow row)
		{
			// Computes -(other.compareTo(this)), which gives Patient's natural order. For example,
			// if the other row's patient compares greater (positive), the result is negative and
			// this row sorts first.
			return 0 - row.getPatient().compareTo(_patient);
		}

		// ------------ Table Support Below ---------------

		private static final String[] _headers = {"Patient", "Items", "Due", "Credit"};

		/**
		 * Four columns, one per header entry.
		 */
		public static int getTableColumnCount()
		{
			return _headers.length;
		}

		/**
		 * Column types let the table pick renderers: the patient object, an Integer count and two
		 * Float amounts; any other index reports Object.
		 */
		public static Class getTableColumnClass(int col)
		{
			switch (col)
			{
				case (0):
					return Patient.class;
				case (1):
					return Integer.class;
				case (2):
					return Float.class;
				case (3):
					return Float.class;
				default:
					return Object.class;
			}
		}

		public static String getTableColumnName(int col)
		{
			// An index outside 0 to 3 throws ArrayIndexOutOfBoundsException, unlike the
			// switch-based methods, which return defaults.
			return _headers[col];
		}

		/**
		 * The int and float fields are autoboxed to Integer and Float, matching
		 * getTableColumnClass; an unknown column yields the text "unknown".
		 */
		public Object getTableField(int col)
		{
			switch (col)
			{
				case (0):
					return _patient;
				case (1):
					return _items;
				case (2):
					return _due;
				case (3):
					return _credit;
				default:
					return "unknown";
			}
		}

		/**
		 * Width hints per column: patient 500, items 5, due and credit 50 each; any other index
		 * gets -1.
		 */
		public static int getTableColumnWidth(int col)
		{
			switch (col)
			{
				case (0):
					return 500;
				case (1):
					return 5;
				case (2):
					return 50;
				case (3):
					return 50;
				default:
					return -1;
			}
		}
	}

}
/* end of InvoicesDialog.java */
