/*
 * Shows one Client's settings in a modal Swing dialog with four stacked panels: header fields and
 * check-box groups, a table of facility logins, a table of payscales, and a read-only table of
 * users. The dialog opens read-only, and its Edit button unlocks the panels and becomes Save. Save
 * validates the info, login and payscale panels first, then sends the rebuilt Client, every login
 * and payscale row, and the queued removals over the HTTPComm taken from MilanIO. Any failure is
 * shown in a message and leaves the dialog open. Three column models map table column indexes to
 * getters and setters on FacilityLogin, Payscale2 and User.
 */
package dvns.milan.editors;

import dvns.data.VBitSet;
import dvns.gui.LinkBox;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.table.AbstractColumnModel;
import dvns.gui.table.RenderLocalDate;
import dvns.gui.table.TableDateTimeEditor;
import dvns.gui.table.TableVBitSetEditor;
import dvns.gui.table.VBitSetCellRenderer;
import dvns.milan.data.Client;
import dvns.milan.data.FacilityLogin;
import dvns.milan.data.Lookup;
import dvns.milan.data.Payscale2;
import dvns.milan.data.ProgramType;
import dvns.milan.data.User;
import dvns.milan.io.MilanIO;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.HTTPComm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumnModel;

import org.joda.time.LocalDate;

/**
 * Modal editor for a single Client. It shares one HTTPComm across its panels, and its state moves
 * from read-only to editable to saved.
 */
public class ClientDialog extends JDialog
{
	/**
	 * Create and display a ClientDialog
	 */
	public static void show(Component c, Client client, MilanIO io) throws Exception
	{
		// The constructor shows any load error itself and does not rethrow; a panel that failed
		// to build leaves _clientUserInfo null, and the dialog is then not shown.
		ClientDialog dlg = new ClientDialog(c, client, io);
		// A non-null _clientUserInfo means all four panel constructors and getComm succeeded,
		// because they run in order inside one try block.
		if (dlg._clientUserInfo == null)
		{
			dlg.dispose();
			return;
		}
		
		// pack lays out the children first. The fixed size set next replaces the packed size, so
		// the panels scroll inside the JScrollPane when content is larger.
		dlg.pack();
		dlg.setSize(new Dimension(1300, 900));
		UIUtils.center(dlg);
		// With APPLICATION_MODAL, setVisible(true) blocks the calling thread until the dialog is
		// hidden or disposed.
		dlg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL); // new version of setModal()
		dlg.setVisible(true);
		dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	}
	
	/**
	 * Builds the panels from the given Client and wires the Edit and Cancel buttons. Because of
	 * the catch below, the method returns early with no layout when any panel constructor throws.
	 */
	private ClientDialog(Component c, Client client, MilanIO io)
	{
		super();

		_client = client;

		// Built here but never passed to the dialog as a title.
		String s = "Edit settings for " + _client.getTitle();

		try
		{
			// The same comm object is used later by save() for every send. The panels keep no
			// connection of their own.
			_comm = io.getComm();
			_clientInfo = new ClientInfo(_client);
			// false means the login and payscale panels start without Add and Remove buttons.
			// Those buttons are created only when edit() calls setEditable(true).
			_clientLoginInfo = new ClientLoginInfo(_client, false);
			_clientPayscaleInfo = new ClientPayscaleInfo(_client, false);
			_clientUserInfo = new ClientUserInfo(_client);
		}
		catch (Exception ex)
		{
			MsgDlg.showException(this, ex);
			return;
		}
		
		Container cp = getContentPane();
		cp.setLayout(new GridBagLayout());

		// Main
		
		JPanel main = new JPanel(new GridBagLayout());
		// Panels are placed at rows 0, 2, 3 and 4. Only the three table panels get weight, so
		// extra height goes to them and not to the info panel.
		int row = 0;

		main.add(_clientInfo,			new GBC(0, row, 1, 1, 0.0, 0.0, GBC.NORTH, GBC.BOTH));
		row += 2;
		main.add(_clientLoginInfo,		new GBC(0, row++, 1, 1, 1.0, 1.0, GBC.NORTH, GBC.BOTH));
		main.add(_clientPayscaleInfo,	new GBC(0, row++, 1, 1, 1.0, 1.0, GBC.NORTH, GBC.BOTH));
		main.add(_clientUserInfo,		new GBC(0, row++, 1, 1, 1.0, 1.0, GBC.NORTH, GBC.BOTH));

		// The table panels disable their own tables in their constructors, but ClientInfo needs
		// this explicit call to lock its fields and check boxes.
		_clientInfo.setEditable(false);
		
		// Buttons
		
		JPanel buttons = new JPanel();
		// The Edit button is created once and reused as the Save button: edit() swaps its Action,
		// not the button.
		Action action = new AbstractAction("Edit")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				edit();
			}
		};

		_edit = new JButton(action);
		_edit.setMnemonic(KeyEvent.VK_E);
		buttons.add(_edit);

		// Cancel disposes without sending anything, so any unsaved edits are dropped.
		action = new AbstractAction("Cancel")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				ClientDialog.this.dispose();
			}
		};
		
		JButton jb = new JButton(action);
		jb.setMnemonic(KeyEvent.VK_C);
		buttons.add(jb);
		
		// Closing the window also disposes without saving, the same as Cancel.
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e) { dispose();}
		});

		// Row 100 puts the button bar below the scroll pane at row 0 whatever the main panel
		// holds. Its zero vertical weight keeps the bar at its preferred height.
		cp.add(buttons, new GBC(0, 100, 1, 1, 1.0, 0.0, GBC.CENTER, GBC.BOTH));

		// The scroll pane's preferred size matches the full panel, so pack() has a size to work
		// with before show() fixes the final size.
		JScrollPane scroll = new JScrollPane(main);
		Dimension pref = main.getPreferredSize();
		Dimension dim = new Dimension(pref.width, pref.height);
		scroll.setPreferredSize(dim);
		scroll.setSize(dim);
		
		cp.add(scroll, new GBC(0, 0, 1, 1, 1.0, 1.0, GBC.WEST, GBC.BOTH));
	}
	
	/**
	 * Switches to edit mode. It unlocks all four panels and turns the shared button into Save. It
	 * is reached only from the Edit action, which the Save action then replaces.
	 */
	private void edit()
	{
		_clientInfo.setEditable(true);
		_clientLoginInfo.setEditable(true);
		_clientPayscaleInfo.setEditable(true);
		_clientUserInfo.setEditable(true);

		Action action = new AbstractAction("Save")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				save();
			}
		};

		// setAction reloads the button's properties from the new Action. That Action has no
		// mnemonic, so the S mnemonic is set again afterwards.
		_edit.setAction(action);
		_edit.setMnemonic(KeyEvent.VK_S);
	}
	
	/**
	 * Saving has two phases. First it validates the info, login and payscale panels, and the first
	 * failure stops it with an error before anything is sent. Then it sends the client, the logins
	 * and the payscales in that order. The user panel is neither validated nor saved.
	 */
	private void save()
	{
		// Stopping at the first failing panel means later panels are not checked until earlier
		// ones pass.
		try
		{
			_clientInfo.validateData();
			_clientLoginInfo.validateData();
			_clientPayscaleInfo.validateData();
		}
		catch (Exception ex)
		{
			MsgDlg.showError(this, ex);
			return;
		}
		
		// Sends are not undone if a later one fails. For example, if the client row is sent and a
		// login send throws, the client change stays sent, the exception is shown, and the dialog
		// remains open for another attempt.
		try
		{
			// getClient parses the form again, so this Client reflects the fields as they are now,
			// including anything typed after validation.
			Client client = _clientInfo.getClient();
			_clientInfo.save(client, _comm);
			_clientLoginInfo.save(client, _comm);
			_clientPayscaleInfo.save(client, _comm);
			// Dispose happens only after all three sends return normally.
			dispose();
		}
		catch (Exception ex)
		{
			MsgDlg.showException(this, ex);
		}
	}

	/**
	 * Toggles between the Edit and Save actions and keeps the same button instance throughout.
	 */
	JButton _edit;
	/**
	 * Connection from MilanIO, set in the constructor and used only during save().
	 */
	HTTPComm _comm;
	
	Client _client;
	/**
	 * Each panel owns its own widgets and data lists. The dialog only calls their setEditable,
	 * validateData and save methods in a fixed order.
	 */
	ClientInfo _clientInfo;
	ClientLoginInfo _clientLoginInfo ;
	ClientPayscaleInfo _clientPayscaleInfo;
	ClientUserInfo _clientUserInfo;

	/**
	 * Form for the Client's scalar fields and five check-box groups. setClient fills the widgets
	 * from a Client, and getClient builds a new Client back from them. Money fields are shown as
	 * decimal amounts but round-trip as whole cents.
	 */
	private static class ClientInfo extends JPanel
	{
		/**
		 * Remembered by setClient. getClient uses it only to decide whether to parse the id field
		 * or use 0.
		 */
		Client _client;
		
		/**
		 * Creates every widget first, then lays them out in sub-panels, and finally calls
		 * setClient to fill them. Because of that order, every field must exist before setClient
		 * runs.
		 */
		public ClientInfo(Client client)
		{
			super(new GridBagLayout());
			
			setBorder(new TitledBorder("Client Information"));

			_clientID = UIUtils.createTextField(10);
			_name = UIUtils.createTextField(10);
			_title = UIUtils.createTextField(10);
			_addr1 = UIUtils.createTextField(10);
			_addr2 = UIUtils.createTextField(10);
			_city = UIUtils.createTextField(10);
			_state = UIUtils.createTextField(10);
			_zip = UIUtils.createTextField(10);
			_phone = UIUtils.createTextField(10);
			_billTitle = UIUtils.createTextField(10);
			_billTerms = UIUtils.createTextField(10);
			_billAddr1 = UIUtils.createTextField(10);
			_billAddr2 = UIUtils.createTextField(10);
			_billCity = UIUtils.createTextField(10);
			_billState = UIUtils.createTextField(10);
			_billZip = UIUtils.createTextField(10);
			_billPON = UIUtils.createTextField(10);
			_fax = UIUtils.createTextField(10);
			_billCap = UIUtils.createTextField(10);
			_billAdjust = UIUtils.createTextField(10);
			_PACourtesy = UIUtils.createTextField(10);
			_billMin = UIUtils.createTextField(10);			
			_comments = UIUtils.createTextArea(2, 10); 
			
			// Choices come from the client's own user list. setClient picks the entry whose id
			// matches the client's main contact.
			_user = new LinkBox<User>(client.getUsers(), true);
			// Each combo box lists all constants of one enum, so setSelectedItem with a value from
			// the Client selects the matching constant.
			_appType = new JComboBox(ProgramType.AppType.values());
			_PAStatusAuto = new JComboBox(Client.PAStatusAuto.values());
			_PAStatusNew = new JComboBox(Client.PAStatusNew.values());
			_billType = new JComboBox(Client.BillType.values());
			_cockpitLoad = new JComboBox(Client.CockpitLoad.values());
			_feeSchedule = new JComboBox(Client.FeeSchedule.values());
			
			JScrollPane jspComments = new JScrollPane(_comments);

			JPanel info = new JPanel(new GridBagLayout());

			// Info grid: labels get no horizontal weight and fields get weight 1.0, so extra width
			// goes to the inputs. The first row uses eight columns, 0 through 7, which the rows
			// below line up against.
			int row = 0;
			int col = 0;
			
			info.add(new JLabel("Client ID"),	new GBC(col++, row, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
			info.add(_clientID, 				new GBC(col++, row, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
			info.add(new JLabel("Name"),		new GBC(col++, row, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
			info.add(_name, 					new GBC(col++, row, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
			info.add(new JLabel("Main Contact"),new GBC(col++, row, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
			info.add(_user, 					new GBC(col++, row, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
			info.add(new JLabel("AppType"),		new GBC(col++, row, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
			info.add(_appType, 					new GBC(col++, row++, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

			col = 0;
			info.add(new JLabel("Title"),		new GBC(col++, row, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
			// Wide fields span three columns. Example: the label sits at column 0 and col becomes
			// 1; _title covers columns 1 to 3; col += 3 moves to 4; the Billing Title label lands
			// at 4 and _billTitle covers 5 to 7, matching the eight columns of row 0.
			info.add(_title, 					new GBC(col, row, 3, 1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
			col += 3;
			info.add(new JLabel("Billing Title"),new GBC(col++, row, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
			info.add(_billTitle,				new GBC(col++, row++, 3, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

			col = 0;
			info.add(new JLabel("Address1"),	new GBC(col++, row, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
			info.add(_addr1,					new GBC(col, row, 3, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
			col += 3;
			info.add(new JLabel("Billing Addr1"),new GBC(col++, row, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
			info.add(_billAddr1,				new GBC(col++, row++, 3, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
			
			col = 0;
			info.add(new JLabel("Address2"),	new GBC(col++, row, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
			info.add(_addr2,					new GBC(col, row, 3, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
			col += 3;
			info.add(new JLabel("Billing Addr2"),new GBC(col++, row, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
			info.add(_billAddr2,				new GBC(col++, row++, 3, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
			
			col = 0;
			info.add(new JLabel("City"),		new GBC(col++, row, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
			info.add(_city,						new GBC(col, row, 3, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
			col += 3;
			info.add(new JLabel("Billing City"),new GBC(col++, row, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
			info.add(_billCity,					new GBC(col++, row++, 3, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

			// This row and the next three use one cell per widget, filling columns 0 to 7 in
			// label, field pairs.
			col = 0;
			info.add(new JLabel("State"),		new GBC(col++, row, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
			info.add(_state,					new GBC(col++, row, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
			info.add(new JLabel("Zip"),			new GBC(col++, row, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
			info.add(_zip,						new GBC(col++, row, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
			info.add(new JLabel("Billing State"),new GBC(col++, row, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
			info.add(_billState,				new GBC(col++, row, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
			info.add(new JLabel("Billing Zip"),	new GBC(col++, row, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
			info.add(_billZip,					new GBC(col++, row++, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

			col = 0;
			info.add(new JLabel("Phone"),		new GBC(col++, row, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
			info.add(_phone,					new GBC(col++, row, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
			info.add(new JLabel("FAX"),			new GBC(col++, row, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
			info.add(_fax,						new GBC(col++, row, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
			info.add(new JLabel("Bill PON"),	new GBC(col++, row, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
			info.add(_billPON,					new GBC(col++, row, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
			info.add(new JLabel("PACourtesy"),	new GBC(col++, row, 1, 1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
			info.add(_PACourtesy,				new GBC(col++, row++, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

			col = 0;
			info.add(new JLabel("Monthly Cap"),	new GBC(col++, row, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
			info.add(_billCap,					new GBC(col++, row, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
			info.add(new JLabel("Monthly Fee"),	new GBC(col++, row, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
			info.add(_billAdjust,				new GBC(col++, row, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
			info.add(new JLabel("Billing Terms"),new GBC(col++, row, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
			info.add(_billTerms,				new GBC(col++, row, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
			info.add(new JLabel("FeeSchedule"),	new GBC(col++, row, 1, 1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
			info.add(_feeSchedule,				new GBC(col++, row++, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
			
			col = 0;
			info.add(new JLabel("BillMin"),		new GBC(col++, row, 1, 1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
			info.add(_billMin,					new GBC(col++, row, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
			// Jumping to column 4 puts the Comments label under the billing-side labels and leaves
			// columns 2 and 3 empty on this row.
			col = 4;
			info.add(new JLabel("Comments"),	new GBC(col++, row, 1, 1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
			info.add(jspComments,				new GBC(col++, row, 3, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
			
			// The invoice sub-panel uses its own grid, so col and row restart at 0 here.
			JPanel invoice = new JPanel(new GridBagLayout());
			invoice.setBorder(new TitledBorder(""));

			col = 0;
			row = 0;
			
			invoice.add(new JLabel("Invoice Type"), new GBC(col++, row, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
			invoice.add(_billType, new GBC(col, row, 2, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
			col += 2;
			invoice.add(new JLabel("Cockpit Load"), new GBC(col++, row, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
			invoice.add(_cockpitLoad, new GBC(col++, row++, 2, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
			
			col = 0;
			invoice.add(new JLabel("PAStatusNew"), new GBC(col++, row, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
			invoice.add(_PAStatusNew, new GBC(col, row, 2, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
			col += 2;
			invoice.add(new JLabel("PAStatusAuto"), new GBC(col++, row, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
			invoice.add(_PAStatusAuto, new GBC(col++, row++, 2, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
			
			JPanel main = new JPanel(new GridBagLayout());
			main.setBorder(new TitledBorder(""));
			
			JPanel flags = new JPanel(new GridBagLayout());
			flags.setBorder(new TitledBorder(""));
			
			// Each check-box array is sized from its label array. The index i of a box is the
			// index later read and written in setClient, so the label order fixes which stored bit
			// each box shows.
			int n = FLAGS_LABELS.length;
			_flags = new JCheckBox[n];
			
			col = 0;
			flags.add(new JLabel("Flags:"), new GBC(col++, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
			for (int i = 0; i < n; i++) {
				_flags[i] = new JCheckBox(FLAGS_LABELS[i]);
				flags.add(_flags[i], new GBC(col++, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
			}

			n = PACONFIG_LABELS.length;
			_PAConfig = new JCheckBox[n];

			// Flags and PAConfig share one horizontal row. col keeps counting, so the separator
			// and the PAConfig boxes follow the flag boxes.
			flags.add(new JLabel("--------"), new GBC(col++, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
			flags.add(new JLabel("PAConfig:"), new GBC(col++, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
			for (int i = 0; i < n; i++) {
				_PAConfig[i] = new JCheckBox(PACONFIG_LABELS[i]);
				flags.add(_PAConfig[i], new GBC(col++, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
			}
			
			JPanel noteConfig = new JPanel(new GridBagLayout());
			noteConfig.setBorder(new TitledBorder(""));
			
			n = NOTECONFIG_LABELS.length;
			_noteConfig = new JCheckBox[n];

			col = 0;
			noteConfig.add(new JLabel("NoteConfig:"), new GBC(col++, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
			for (int i = 0; i < n; i++) {
				_noteConfig[i] = new JCheckBox(NOTECONFIG_LABELS[i]);
				// col is advanced after the add, not inside it, which gives the same
				// one-box-per-column result as the other loops.
				noteConfig.add(_noteConfig[i], new GBC(col, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
				col++;
			}
			
			JPanel noteFields = new JPanel(new GridBagLayout());
			noteFields.setBorder(new TitledBorder(""));

			n = NOTEFIELDS_LABELS.length;
			_noteFields = new JCheckBox[n];

			col = 0;
			noteFields.add(new JLabel("NoteFields:"), new GBC(col++, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
			for (int i = 0; i < NOTEFIELDS_LABELS.length; i++) {
				_noteFields[i] = new JCheckBox(NOTEFIELDS_LABELS[i]);
				noteFields.add(_noteFields[i], new GBC(col++, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
			}
			
			JPanel other = new JPanel(new GridBagLayout());
			other.setBorder(new TitledBorder(""));

			n = VALUEADDED_LABELS.length;
			_valueAdded = new JCheckBox[n];

			col = 0;
			other.add(new JLabel("ValueAdded:"), new GBC(col++, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
			for (int i = 0; i < n; i++) {
				_valueAdded[i] = new JCheckBox(VALUEADDED_LABELS[i]);
				other.add(_valueAdded[i], new GBC(col++, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
			}

			// The four check-box rows stack vertically in one sub-panel at rows 0 to 3.
			main.add(flags, 			new GBC(0, 0, 1, 1, 0.0, 0.0, GBC.CENTER, GBC.BOTH));
			main.add(noteConfig, 		new GBC(0, 1, 1, 1, 0.0, 0.0, GBC.CENTER, GBC.BOTH));
			main.add(noteFields, 		new GBC(0, 2, 1, 1, 0.0, 0.0, GBC.CENTER, GBC.BOTH));
			main.add(other, 			new GBC(0, 3, 1, 1, 0.0, 0.0, GBC.CENTER, GBC.BOTH));

			// The info grid, the invoice panel and the check-box panel are stacked at rows 0, 9
			// and 14 of this panel.
			add(info, 					new GBC(0, 0, 8, 8, 1.0, 1.0, GBC.CENTER, GBC.BOTH));
			add(invoice,				new GBC(0, 9, 5, 2, 1.0, 1.0, GBC.CENTER, GBC.BOTH));
			add(main, 					new GBC(0, 14, 8, 4, 1.0, 1.0, GBC.CENTER, GBC.BOTH));
			
			setClient(client);
		}
		
		/**
		 * Resets every widget to empty or unselected, then fills from the client when it is not
		 * null. A null client therefore leaves a blank form and unchecked boxes untouched.
		 */
		private void setClient(Client client)
		{
			_client = client;

			_clientID.setText("");
			_name.setText("");
			_title.setText("");
			_addr1.setText("");
			_addr2.setText("");
			_city.setText("");
			_state.setText("");
			_zip.setText("");
			_phone.setText("");
			_billTitle.setText("");
			_billTerms.setText("");
			_billAddr1.setText("");
			_billAddr2.setText("");
			_billCity.setText("");
			_billState.setText("");
			_billZip.setText("");
			_billPON.setText("");
			_fax.setText("");
			_billCap.setText("");
			_billAdjust.setText("");
			_PACourtesy.setText("");
			_billMin.setText("");
			_comments.setText("");

			// Index -1 clears the combo selection, so a value that isn't found in the list below
			// leaves the box blank instead of keeping an old choice.
			_user.setSelectedIndex(-1);
			_appType.setSelectedIndex(-1);
			_PAStatusAuto.setSelectedIndex(-1);
			_PAStatusNew.setSelectedIndex(-1);
			_billType.setSelectedIndex(-1);
			_cockpitLoad.setSelectedIndex(-1);
			_feeSchedule.setSelectedIndex(-1);
			
			if (client != null)
			{
				// Integer fields are shown with Integer.toString, and getClient reads them back
				// with Integer.parseInt.
				_clientID.setText(Integer.toString(client.getId()));
				_name.setText(client.getLabel());
				_title.setText(client.getTitle());
				_addr1.setText(client.getAddr1());
				_addr2.setText(client.getAddr2());
				_city.setText(client.getCity());
				_state.setText(client.getState());
				_zip.setText(client.getZipCode());
				_phone.setText(client.getPhone());
				_billTitle.setText(client.getBillTitle());
				_billTerms.setText(Integer.toString(client.getBillTerms()));
				_billAddr1.setText(client.getBillAddr1());
				_billAddr2.setText(client.getBillAddr2());
				_billCity.setText(client.getBillCity());
				_billState.setText(client.getBillState());
				_billZip.setText(client.getBillZip());
				_billPON.setText(client.getBillPON());
				_fax.setText(client.getFax());
				// Stored amounts are in cents. formatAmount turns 1250 into "12.50".
				_billCap.setText(formatAmount(client.getMonthlyCap()));
				_billAdjust.setText(formatAmount(client.getMonthlyFee()));
				_PACourtesy.setText(Integer.toString(client.getCourtesyPA()));
				_comments.setText(client.getComments());
				_billMin.setText(Integer.toString(client.getBillMin()));

				// Linear match on user id. With no match the box stays unselected; if several
				// users share the id, the last one wins.
				for (User user : client.getUsers())
					if (user.getId() == client.getUser())
						_user.setSelectedItem(user);
				
				_PAStatusAuto.setSelectedItem(client.getAutoStatusPA());
				_PAStatusNew.setSelectedItem(client.getNewStatusPA());
				_billType.setSelectedItem(client.getInvoiceType());
				_cockpitLoad.setSelectedItem(client.getCockpit());
				_appType.setSelectedItem(client.getAppType());
				_feeSchedule.setSelectedItem(client.getFeeSchedule());
				
				// Each loop runs up to its label array's length and not the client's bit count, so
				// only indexes 0 to length-1 are read.
				for (int i = 0; i < FLAGS_LABELS.length; i++)
				{
					_flags[i].setSelected(client.getFlags(i));
				}
				
				for (int i = 0; i < PACONFIG_LABELS.length; i++)
				{
					_PAConfig[i].setSelected(client.getPAConfig(i));
				}
				
				for (int i = 0; i < NOTECONFIG_LABELS.length; i++)
				{
					_noteConfig[i].setSelected(client.getNoteConfig(i));
				}
				
				for (int i = 0; i < NOTEFIELDS_LABELS.length; i++)
				{
					_noteFields[i].setSelected(client.getNoteFields(i));
				}
				
				for (int i = 0; i < VALUEADDED_LABELS.length; i++)
				{
					_valueAdded[i].setSelected(client.getValueAdded(i));
				}
			}
		}
		
		/**
		 * Converts a cent amount to a two-decimal string. For example, 1250 / 100.0 = 12.5, which
		 * formats as "12.50", and 5 formats as "0.05". A new DecimalFormat is built on each call.
		 */
		private String formatAmount(int amt)
		{
			DecimalFormat fmt = new DecimalFormat("0.00");
			return fmt.format(amt / 100.0);
		}

		/**
		 * Validates by building a full Client from the form and asking it to check itself. Parse
		 * failures from getClient, such as a NumberFormatException on an empty terms field, escape
		 * from here as well. A non-null validate() result is thrown as-is if it is an Exception;
		 * otherwise its text is wrapped in a new Exception.
		 */
		private void validateData() throws Exception
		{
			Object obj = getClient().validate();
			if (obj != null)
			{
				if (obj instanceof Exception)
					throw (Exception)obj;
				else
					throw new Exception(obj.toString());
			}
		}
		
		/**
		 * Builds a new Client from the current widget values. It is called by both validateData
		 * and the dialog's save, so the two see the same parse rules.
		 */
		private Client getClient() throws Exception
		{
			// Removing every non-digit turns the shown "12.50" back into "1250", the cent value
			// formatAmount started from.
			String amt1 = _billCap.getText();
			amt1 = amt1.replaceAll("\\D", "");
			String amt2 = _billAdjust.getText();
			amt2 = amt2.replaceAll("\\D", "");
			
			// Argument order must match the Client constructor exactly. The id is 0 when no client
			// was set; otherwise it is parsed from the read-only id field.
			return new Client(
					_client == null ? 0 : Integer.parseInt(_clientID.getText()),
					(ProgramType.AppType)_appType.getSelectedItem(),
					_user.getSelectedItem().getId(),
					(Client.PAStatusNew)_PAStatusNew.getSelectedItem(),
					(Client.PAStatusAuto)_PAStatusAuto.getSelectedItem(),
					(Client.BillType)_billType.getSelectedItem(),
					Integer.parseInt(_billTerms.getText()), 
					Integer.parseInt(amt1), 
					Integer.parseInt(amt2), 

					(Client.FeeSchedule)_feeSchedule.getSelectedItem(),
					Integer.parseInt(_PACourtesy.getText()),
					_name.getText(),
					_title.getText(),
					_addr1.getText(),
					_addr2.getText(),
					_city.getText(),
					_state.getText(),
					_zip.getText(),
					_phone.getText(),
					_fax.getText(),

					(Client.CockpitLoad)_cockpitLoad.getSelectedItem(),
					new VBitSet(_flags),
					new VBitSet(_valueAdded),
					new VBitSet(_PAConfig),
					new VBitSet(_noteConfig),
					new VBitSet(_noteFields),
					_billTitle.getText(), 
					_billAddr1.getText(), 
					_billAddr2.getText(), 
					_billCity.getText(), 
					_billState.getText(), 
					_billZip.getText(), 
					_billPON.getText(), 
					Integer.parseInt(_billMin.getText()),
					_comments.getText(), 
					true);
		}

		/**
		 * Sends the Client passed in, not one rebuilt from this panel's fields. The dialog passes
		 * the instance it got from getClient.
		 */
		private void save(Client client, HTTPComm comm) throws Exception
		{
			client.send(comm);
		}
		
		/**
		 * Text fields use setEditable, while combo boxes and check boxes use setEnabled.
		 */
		private void setEditable(boolean flag)
		{
			// The client id stays read-only in both modes because getClient parses it back as the
			// record id.
			_clientID.setEditable(false);

			_billCap.setEditable(flag);
			_billAdjust.setEditable(flag);
			_billTerms.setEditable(flag);
			_name.setEditable(flag);
			_title.setEditable(flag);
			_addr1.setEditable(flag);
			_addr2.setEditable(flag);
			_city.setEditable(flag);
			_state.setEditable(flag);
			_zip.setEditable(flag);
			_phone.setEditable(flag);
			_billTitle.setEditable(flag);
			_billAddr1.setEditable(flag);
			_billAddr2.setEditable(flag);
			_billCity.setEditable(flag);
			_billState.setEditable(flag);
			_billZip.setEditable(flag);
			_billPON.setEditable(flag);
			_fax.setEditable(flag);
			_PACourtesy.setEditable(flag);
			
			_appType.setEnabled(flag);
			_PAStatusAuto.setEnabled(flag);
			_PAStatusNew.setEnabled(flag);
			_billType.setEnabled(flag);
			_cockpitLoad.setEnabled(flag);
			_feeSchedule.setEnabled(flag);
			_user.setEnabled(flag);
			_billMin.setEditable(flag);
			_comments.setEditable(flag);

			// Each check-box group is toggled over its full label array, so every box created in
			// the constructor follows the mode.
			int n = FLAGS_LABELS.length;
			for (int i = 0; i < n; i++) {
				_flags[i].setEnabled(flag);
			}

			n = PACONFIG_LABELS.length;
			for (int i = 0; i < n; i++) {
				_PAConfig[i].setEnabled(flag);
			}

			n = NOTECONFIG_LABELS.length;
			for (int i = 0; i < n; i++) {
				_noteConfig[i].setEnabled(flag);
			}
 
			n = NOTEFIELDS_LABELS.length;
			for (int i = 0; i < n; i++) {
				_noteFields[i].setEnabled(flag);
			}

			n = VALUEADDED_LABELS.length;
			for (int i = 0; i < n; i++) {
				_valueAdded[i].setEnabled(flag);
			}
		}
		
		/**
		 * Text inputs read by getClient. Amount fields hold decimal strings, and terms, courtesy
		 * and bill-min fields hold plain integers.
		 */
		JTextField _clientID;
		JTextField _billCap;
		JTextField _billAdjust;
		JTextField _billTerms;
		JTextField _name;
		JTextField _title;
		JTextField _addr1;
		JTextField _addr2;
		JTextField _city;
		JTextField _state;
		JTextField _zip;
		JTextField _phone;

		JTextField _billTitle;
		JTextField _billAddr1;
		JTextField _billAddr2;
		JTextField _billCity;
		JTextField _billState;
		JTextField _billZip;
		JTextField _billPON;
		JTextField _fax;
		JTextField _payroll;
		JTextField _PACourtesy;
		JTextField _billMin;
		
		JTextArea _comments;
		
		/**
		 * Arrays parallel to the label arrays below. Index i of each array is bit i of the
		 * matching Client setting.
		 */
		JCheckBox[] _flags;
		JCheckBox[] _PAConfig;
		JCheckBox[] _noteConfig;
		JCheckBox[] _noteFields;
		JCheckBox[] _valueAdded;
		
		JComboBox _appType;
		JComboBox _PAStatusAuto;
		JComboBox _PAStatusNew;
		JComboBox _billType;
		JComboBox _cockpitLoad;
		JComboBox _feeSchedule;
		
		LinkBox<User> _user;
		
		/**
		 * Label order is significant: position i is the index passed to client.getFlags(i).
		 * Reordering moves which stored bit a box shows.
		 */
		static final String[] FLAGS_LABELS = { 
			"DEAD", 
			"PURGE", 
			"AUTO",
			"NONE" }; 

		/**
		 * Index i maps to client.getPAConfig(i).
		 */
		static final String[] PACONFIG_LABELS = {
			"AutoNote",
			"OverAuth",
			"AutoAllocation", };
		
		/**
		 * Index i maps to client.getNoteConfig(i).
		 */
		static final String[] NOTECONFIG_LABELS = {
			"ScanNote",
			"DigiSig",
			"ShowCreds",
			"MustRead",
			"ZeroDefaultTime",
			"FullDiag",
			"SvcCode" }; 

		/**
		 * Index i maps to client.getNoteFields(i).
		 */
		static final String[] NOTEFIELDS_LABELS = {
			"TotalDur",
			"Progress",
			"Mileage",
			"NextAppt",
			"Setting",
			"DiagCode",
			"DOB" }; 

		/**
		 * Index i maps to client.getValueAdded(i).
		 */
		static final String[] VALUEADDED_LABELS = {
			"Timesheets",
			"CashPay",
			"Scheduling",
			"Forms",
			"Scans",
			"Files",
			"TPSBackup" };
		}

	/**
	 * Editable table of the client's facility logins. Removed rows are queued in _deletes so save
	 * can send them after the remaining rows. Add and Remove buttons exist only once the panel has
	 * been made editable.
	 */
	private static class ClientLoginInfo extends JPanel
	{
		/**
		 * The table model is built from client.getLogins(), and Add and Remove work on the model's
		 * list. The table starts disabled, and buttons(edit) creates the buttons only when edit is
		 * true.
		 */
		public ClientLoginInfo(Client client, boolean edit) throws Exception
		{
			super(new GridBagLayout());

			_client = client;
			// Holds logins marked for deletion. save sends them after the visible rows.
			_deletes = new ArrayList<FacilityLogin>();
			setBorder(new TitledBorder("Client Logins"));
			
			List<FacilityLogin> logins = client.getLogins(); 
			_clcm = new ClientLoginColumnModel(client, logins);
			_cltable = _clcm.createTable();
			_cltable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			_cltable.setEnabled(false);
			JScrollPane cl = new JScrollPane(_cltable);
			Dimension pref = cl.getPreferredSize();
			// The table viewport is fixed at 80 pixels high and keeps the table's preferred width.
			Dimension dim = new Dimension(pref.width, 80);
			cl.setPreferredSize(dim);
			cl.setSize(dim);

			add(cl, new GBC(0, 0, 1, 1, 1.0, 1.0, GBC.WEST, GBC.BOTH));

			buttons(edit);
		}

		/**
		 * Creates the Add and Remove buttons and places them to the right of the table. It does
		 * nothing when edit is false, so a read-only panel has no buttons.
		 */
		private void buttons(boolean edit)
		{
			if (!edit)
				return;
			
			_buttons = new JPanel(new GridBagLayout());

			Action a1 = new AbstractAction("Add")
			{
				@Override
				public void actionPerformed(ActionEvent e) {
					addLogin();}
			};
			
			_newLogin = new JButton(a1);
			_buttons.add(_newLogin, new GBC(0, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
			
			Action a2 = new AbstractAction("Remove")
			{
				@Override
				public void actionPerformed(ActionEvent e) {
					delLogin();}
			};
			
			_delLogin = new JButton(a2);
			_buttons.add(_delLogin, new GBC(0, 1, 1, 1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

			add(_buttons, new GBC(1, 0, 1, 1, 0.0, 0.0, GBC.NORTHWEST, GBC.NONE));
		}
		
		/**
		 * Appends a blank login with id 0 to the model's list and refreshes the table. If the
		 * constructor throws, the trace is printed and no row is added.
		 */
		private void addLogin()
		{
			try
			{
				List<FacilityLogin> login = _clcm.getList();
				FacilityLogin f;
				// Id 0 and empty text fields mark a row that has not been stored yet. The
				// remaining arguments are the starting values for the editable columns.
				f = new FacilityLogin(0, null, 0, new VBitSet(0, 1), "", "", "", "", "", true);

				login.add(f);
				_clcm.fireTableDataChanged();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		/**
		 * Removes the selected row. It refuses when fewer than two rows remain or when nothing is
		 * selected, so the list never drops below one row this way.
		 */
		private void delLogin()
		{
			List<FacilityLogin> logins = _clcm.getList();

			if (logins.size() < 2)
			{
				MsgDlg.showError(this, "You must have at least one login", "No logins");
				return;
			}

			int row = _cltable.getSelectedRow();
			if (row == -1)
			{
				MsgDlg.showError(this, "You need to select a login to delete", "No login selected");
				return;
			}

			// Commits or ends any open cell edit before the row is read and removed. Otherwise a
			// pending edit could be written through setValueAt to whatever row then occupies that
			// index.
			if (_cltable.isEditing())
			{
				TableCellEditor editor = _cltable.getCellEditor();
				if (editor != null)
				{
					editor.stopCellEditing();
				}
			}
			
			// Column 0 holds the login id as an Integer (see ClientLoginColumnModel.getColValue).
			int id = (Integer)_clcm.getValueAt(row, 0);

			// Every login in the client's list with that id is flagged with setDelete and setDirty
			// and queued. A row with no match in that list is dropped from the table without being
			// queued.
			List<FacilityLogin> current = _client.getLogins();
			for (FacilityLogin  l : current)
			{
				if (l.getId() == id)
				{
					l.setDelete();
					l.setDirty();
					_deletes.add(l);
				}
			}
			
			// Removal is done by index on the model's list, after the id has been read from the
			// same row.
			_clcm.getList().remove(row);
			_clcm.fireTableDataChanged();
		}

		/**
		 * Ends any open cell edit first so that typed values reach the FacilityLogin objects, then
		 * checks each row. The first non-null validate() result is thrown as an Exception with
		 * that result's text.
		 */
		private void validateData() throws Exception
		{
			if (_cltable.isEditing())
			{
				TableCellEditor editor = _cltable.getCellEditor();
				if (editor != null)
					editor.stopCellEditing();
			}

			List<FacilityLogin> list = _clcm.getList();
			for (FacilityLogin f : list)
			{
				Object obj = f.validate();
				if (obj != null)
					throw new Exception(obj.toString());
			}
		}
		
		/**
		 * Sends every visible login first, then each queued deletion. The client argument is not
		 * used.
		 */
		private void save(Client client, HTTPComm comm) throws Exception
		{
			for (FacilityLogin login : _clcm.getList())
			{
				login.send(comm);
			}
			
			if (_deletes.size() != 0)
			{
				for (FacilityLogin delete : _deletes)
				{
					delete.send(comm);
				}
			}
		}
		
		/**
		 * Enabling or disabling the table follows the flag. Passing true also creates the Add and
		 * Remove buttons through buttons().
		 */
		private void setEditable(boolean flag)
		{
			_cltable.setEnabled(flag);
			buttons(flag);
		}
		
		/**
		 * Client whose login list is searched in delLogin.
		 */
		Client _client;
		List<FacilityLogin> _deletes;
		/**
		 * Owns the list shown in the table. Add, Remove, validate and save all go through its
		 * getList().
		 */
		ClientLoginColumnModel _clcm;
		
		JTable _cltable;
		JPanel _buttons;
		JButton _newLogin;
		JButton _delLogin;
	}

	/**
	 * Editable table of the client's payscales. It follows the same add, remove, queued-delete and
	 * save pattern as ClientLoginInfo, but validation only requires at least one row.
	 */
	private static class ClientPayscaleInfo extends JPanel
	{
		public ClientPayscaleInfo(Client client, boolean edit) throws Exception
		{
			super(new GridBagLayout());

			_client = client;
			setBorder(new TitledBorder("Client Payscales"));
			
			// The model is built over client.getPayscales(). New rows carry the client id so they
			// belong to this client when sent.
			List<Payscale2> payscales = client.getPayscales(); 
			_deletes = new ArrayList<Payscale2>();
			
			_cpcm = new ClientPayscaleColumnModel(_client, payscales);
			_cptable = _cpcm.createTable();
			_cptable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			_cptable.setEnabled(false);
			JScrollPane cp = new JScrollPane(_cptable);
			Dimension pref = cp.getPreferredSize();
			Dimension dim = new Dimension(pref.width, 80);
			cp.setPreferredSize(dim);
			cp.setSize(dim);

			add(cp, new GBC(0, 0, 1, 1, 1.0, 1.0, GBC.WEST, GBC.BOTH));

			buttons(edit);
		}

		/**
		 * As in the login panel, this does nothing unless edit is true.
		 */
		private void buttons(boolean edit)
		{
			if (!edit)
				return;
			
			_buttons = new JPanel(new GridBagLayout());

			Action a1 = new AbstractAction("Add")
			{
				@Override
				public void actionPerformed(ActionEvent e) {
					addPayscale();}
			};
			
			_newPayscale = new JButton(a1);
			_buttons.add(_newPayscale, new GBC(0, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
			
			Action a2 = new AbstractAction("Remove")
			{
				@Override
				public void actionPerformed(ActionEvent e) {
					delPayscale();}
			};
			
			_delPayscale = new JButton(a2);
			_buttons.add(_delPayscale, new GBC(0, 1, 1, 1, 0.0, 0.0, GBC.WEST, GBC.HORIZONTAL));

			add(_buttons, new GBC(1, 0, 1, 1, 0.0, 0.0, GBC.NORTHWEST, GBC.NONE));
		}
		
		/**
		 * Appends an unsaved payscale (id 0, empty name, this client's id) and refreshes the
		 * table. The two DateUtils constants fill the effective and expiry dates. Any exception is
		 * printed and no row is added.
		 */
		private void addPayscale()
		{
			try
			{
				List<Payscale2> payscales = _cpcm.getList();
				payscales.add(new Payscale2(0, 
						_client.getId(), 
						"", 
						null, 
						new VBitSet(0, 8), 
						null, null, null, 
						DateUtils.LOCALTIMEBEGINS, 
						DateUtils.LOCALTIMEENDS, 
						null, true));
				_cpcm.fireTableDataChanged();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		/**
		 * Removes the selected payscale. It refuses below two rows or with no selection, and ends
		 * an open cell edit before reading the row so that no pending value lands on a shifted
		 * row.
		 */
		private void delPayscale()
		{
			List<Payscale2> payscales = _cpcm.getList();

			if (payscales.size() < 2)
			{
				MsgDlg.showError(this, "You must have at least one payscale", "No payscales");
				return;
			}

			int row = _cptable.getSelectedRow();
			if (row == -1)
			{
				MsgDlg.showError(this, "You need to select a payscale to delete", "No payscale selected");
				return;
			}

			if (_cptable.isEditing())
			{
				TableCellEditor editor = _cptable.getCellEditor();
				if (editor != null)
				{
					editor.stopCellEditing();
				}
			}
			
			// Column 0 holds the payscale id.
			int id = (Integer)_cpcm.getValueAt(row, 0);

			// Each matching payscale in the client's list is flagged for deletion, marked dirty
			// and queued for save.
			List<Payscale2> current = _client.getPayscales();
			for (Payscale2  p : current)
			{
				if (p.getId() == id)
				{
					p.setDelete();
					p.setDirty();
					_deletes.add(p);
				}
			}
			
			_cpcm.getList().remove(row);
			_cpcm.fireTableDataChanged();
		}

		/**
		 * Ends any open cell edit so values are committed, then requires at least one row.
		 * Individual rows are not validated here.
		 */
		private void validateData() throws Exception
		{
			if (_cptable.isEditing())
			{
				TableCellEditor editor = _cptable.getCellEditor();
				if (editor != null)
					editor.stopCellEditing();
			}
			
			List<Payscale2> list = _cpcm.getList();
			if (list.size() < 1)
				throw new Exception("You need to add at least one payscale!");
		}
		
		/**
		 * Sends every remaining payscale, then each queued deletion. The client argument is not
		 * used.
		 */
		private void save(Client client, HTTPComm comm) throws Exception
		{
			for (Payscale2 payscale : _cpcm.getList())
			{
				payscale.send(comm);
			}
			
			if (_deletes.size() != 0)
			{
				for (Payscale2 delete : _deletes)
				{
					delete.send(comm);
				}
			}
		}
		
		/**
		 * Same toggling as the login panel: the table follows the flag, and true creates the
		 * buttons.
		 */
		private void setEditable(boolean flag)
		{
			_cptable.setEnabled(flag);
			buttons(flag);
		}
		
		Client _client;
		/**
		 * Payscales removed through delPayscale, sent after the remaining rows.
		 */
		List<Payscale2> _deletes;
		ClientPayscaleColumnModel _cpcm;
		
		JTable _cptable;
		JPanel _buttons;
		JButton _newPayscale;
		JButton _delPayscale;
	}
	
	/**
	 * Read-only listing of the client's users in a disabled table. The dialog never validates or
	 * saves this panel.
	 */
	private static class ClientUserInfo extends JPanel
	{
		public ClientUserInfo(Client client) throws Exception
		{
			super(new GridBagLayout());
			_client = client;
			
			setBorder(new TitledBorder("Client User List"));

			List<User> users = client.getUsers();
			_cucm = new ClientUserColumnModel(_client, users);
			_cutable = _cucm.createTable();
			_cutable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// The table stays disabled because the empty setEditable below never enables it.
			_cutable.setEnabled(false);
			JScrollPane cu = new JScrollPane(_cutable);
			Dimension pref = cu.getPreferredSize();
			Dimension dim = new Dimension(pref.width, 80);
			cu.setPreferredSize(dim);
			cu.setSize(dim);

			add(cu, new GBC(0, 0, 1, 1, 1.0, 1.0, GBC.WEST, GBC.BOTH));
		}

		/**
		 * Does nothing, so the user list stays read-only in edit mode as well.
		 */
		private void setEditable(boolean flag)
		{
		}

		Client _client;
		ClientUserColumnModel _cucm;
		
		JTable _cutable;
	}
	
	/**
	 * Maps FacilityLogin fields to nine table columns. getColValue, getTitle, getWidth, getClass,
	 * setValueAt and the editors all use the same index order, so all of them must change
	 * together.
	 */
	private static class ClientLoginColumnModel extends AbstractColumnModel<FacilityLogin>
	{
		@Override
		public boolean isCellEditable(int col, FacilityLogin login)
		{
			// Column 0, the id, is the only read-only column. setValueAt also ignores writes to
			// it.
			switch (col)
			{
			case 0:
				return false;
			default:
				return true;
			}
		}

		@Override
		public int getNumCols() { return 9; }

		@Override
		public Object getColValue(int col, FacilityLogin data)
		{
			switch (col)
			{
			case 0: return data.getId();
			case 1: return data.getFacility();
			case 2: return data.getMainFac();
			case 3: return data.getFlags();
			case 4: return data.getAccount();
			case 5: return data.getLoginType();
			case 6: return data.getLoginID();
			case 7: return data.getLoginName();
			case 8: return data.getPassword();
			}
			// Indexes outside 0 to 8 give null.
			return null;
		}

		@Override
		public String getTableName() { return "Client Logins"; }

		@Override
		public String getTitle(int col)
		{
			switch (col)
			{
			case 0: return "Id";
			case 1: return "Facility";
			case 2: return "Main Facility";
			case 3: return "Flags";
			case 4: return "Account";
			case 5: return "Login Type";
			case 6: return "Login ID";
			case 7: return "Login Name";
			case 8: return "Password";
			}
			return "";
		}

		/**
		 * Width values are per column. Any index without a case falls back to 9.
		 */
		@Override
		public int getWidth(int col)
		{
			switch (col)
			{
			case 0: return 6;
			case 1: return 25;
			case 2: return 10;
			case 3: return 25;
			case 4: return 12;
			case 5: case 6: return 8;
			case 7: case 8: return 15;
			}
			return 9;
		}

		/**
		 * Column 2 reports Integer, but its editor is a plain text field that hands setValueAt a
		 * String, which is why setValueAt parses it.
		 */
		@Override
		public Class getClass(int col)
		{
			switch (col)
			{
			case 0: return Integer.class;
			case 1: return Lookup.class;
			case 2: return Integer.class;
			case 3: return VBitSet.class;
			case 4: case 5: case 6: case 7: case 8: return String.class;
			}
			return Object.class;
		}

		@Override
		public void setTableRenderers(JTable table)
		{
			super.setTableRenderers(table);
			
			TableColumnModel model = table.getColumnModel();
			// The renderer and the editor for column 3 share FL_FLAGS, so both show the same
			// labels for the bits.
			model.getColumn( 3).setCellRenderer(new VBitSetCellRenderer(FL_FLAGS));
		}
		
		/**
		 * Builds the facility choices from the client's facility names, sorted, and gives every
		 * column its own editor instance.
		 */
		@Override
		public void setTableEditors(JTable table)
		{
			List facilities = new ArrayList<>(_client.getFacilityNames());
			// Collections.sort on this raw list needs mutually comparable elements; otherwise it
			// throws ClassCastException.
			Collections.sort(facilities);
			
			TableColumnModel model = table.getColumnModel();
			model.getColumn( 0).setCellEditor(new DefaultCellEditor(new JTextField()));
			// setValueAt stores the chosen facility only if it is a Lookup, so a choice of any
			// other type is ignored.
			model.getColumn( 1).setCellEditor(new DefaultCellEditor(new JComboBox(facilities.toArray())));
			model.getColumn( 2).setCellEditor(new DefaultCellEditor(new JTextField()));
			// Bit-set editor titled "Flags", using the same labels as the renderer.
			model.getColumn( 3).setCellEditor(new TableVBitSetEditor("Flags", null, FL_FLAGS));
			model.getColumn( 4).setCellEditor(new DefaultCellEditor(new JTextField()));
			model.getColumn( 5).setCellEditor(new DefaultCellEditor(new JTextField()));
			model.getColumn( 6).setCellEditor(new DefaultCellEditor(new JTextField()));
			model.getColumn( 7).setCellEditor(new DefaultCellEditor(new JTextField()));
			model.getColumn( 8).setCellEditor(new DefaultCellEditor(new JTextField()));
		}
		
		/**
		 * Copies an edited value into the row's FacilityLogin only when it has the type the column
		 * expects. Other values leave the field unchanged.
		 */
		@Override
		public void setValueAt(Object value, int row, int col)
		{
			FacilityLogin data = getRow(row);
			switch (col)
			{
			case 0:
				break;
			case 1: 
				if (value instanceof Lookup)
					data.setFacility((Lookup)value);
				break;
			// Text from the text field is parsed as an int. Non-numeric input makes
			// Integer.parseInt throw NumberFormatException out of setValueAt.
			case 2: 
				if (value instanceof String)
					data.setMainFac(Integer.parseInt((String)value));
				break;
			case 3: 
				if (value instanceof VBitSet)
					data.setFlags((VBitSet)value);
				break;
			case 4: 
				if (value instanceof String)
					data.setAccount((String)value);
				break;
			case 5: 
				if (value instanceof String)
					data.setLoginType((String)value);
				break;
			case 6: 
				if (value instanceof String)
					data.setLoginID((String)value);
				break;
			case 7: 
				if (value instanceof String)
					data.setLoginName((String)value);
				break;
			case 8: 
				if (value instanceof String)
					data.setPassword((String)value);
				break;
			}
		}
		
		/**
		 * The list passed to super is the one the panel adds to and removes from through
		 * getList().
		 */
		public ClientLoginColumnModel(Client client, List<FacilityLogin> list)
		{
			super(list);
			_client = client;
		}
		
		private Client _client;
		/**
		 * One label, so the login flag renderer and editor show a single named bit.
		 */
		private String[] FL_FLAGS = { "DEAD" };
	}
	
	/**
	 * Maps Payscale2 fields to ten columns. Index order must stay the same across getColValue,
	 * getTitle, getWidth, getClass, setValueAt and the editors.
	 */
	private static class ClientPayscaleColumnModel extends AbstractColumnModel<Payscale2>
	{
		/**
		 * Id and client id, columns 0 and 1, are read-only. setValueAt also ignores them.
		 */
		@Override
		public boolean isCellEditable(int col, Payscale2 payscale)
		{
			switch (col)
			{
			case 0:
			case 1:
				return false;
			default:
				return true;
			}
		}
		
		@Override
		public int getNumCols() { return 10; }

		@Override
		public Object getColValue(int col, Payscale2 data)
		{
			switch (col)
			{
			case 0: return data.getId();
			case 1: return data.getClient();
			case 2: return data.getName();
			case 3: return data.getBasis();
			case 4: return data.getFlags();
			case 5: return data.getAttribution();
			case 6: return data.getCutoff();
			case 7: return data.getSorting();
			case 8: return data.getEffective();
			case 9: return data.getExpires();
			}
			return null;
		}

		@Override
		public String getTableName() { return "Client Payscales"; }

		@Override
		public String getTitle(int col)
		{
			switch (col)
			{
			case 0: return "Id";
			case 1: return "Client";
			case 2: return "Name";
			case 3: return "Basis";
			case 4: return "Flags";
			case 5: return "Attribution";
			case 6: return "Cutoff";
			case 7: return "Sorting";
			case 8: return "Effective";
			case 9: return "Expires";
			}
			return "";
		}

		/**
		 * Any index without a case falls back to width 16.
		 */
		@Override
		public int getWidth(int col)
		{
			switch (col)
			{
			case 0: return 6;
			case 1: return 8;
			case 2: return 22;
			case 3: return 20;
			case 4: return 36;
			case 5: case 6: case 7: case 8: case 9: return 14;
			}
			return 16;
		}

		/**
		 * Enum columns use combo box editors over that enum's values, and columns 8 and 9 use
		 * LocalDate with the date renderer and editor.
		 */
		@Override
		public Class getClass(int col)
		{
			switch (col)
			{
			case 0: return Integer.class;
			case 1: return Integer.class;
			case 2: return String.class;
			case 3: return Payscale2.Basis.class;
			case 4: return VBitSet.class;
			case 5: return Payscale2.Attribution.class;
			case 6: return Payscale2.Cutoff.class;
			case 7: return Payscale2.Sorting.class;
			case 8: case 9: return LocalDate.class;
			}
			return Object.class;
		}

		@Override
		public void setTableRenderers(JTable table)
		{
			super.setTableRenderers(table);
			
			TableColumnModel model = table.getColumnModel();
			model.getColumn( 4).setCellRenderer(new VBitSetCellRenderer(PS_FLAGS));
			
			// Registers the date renderer by class, so it covers both LocalDate columns, 8 and 9.
			table.setDefaultRenderer(LocalDate.class, RenderLocalDate.getRenderer());
		}
		
		/**
		 * Columns 0 and 1 get text editors even though isCellEditable keeps them closed.
		 */
		@Override
		public void setTableEditors(JTable table)
		{
			TableColumnModel model = table.getColumnModel();
			model.getColumn( 0).setCellEditor(new DefaultCellEditor(new JTextField()));
			model.getColumn( 1).setCellEditor(new DefaultCellEditor(new JTextField()));
			model.getColumn( 2).setCellEditor(new DefaultCellEditor(new JTextField()));
			model.getColumn( 3).setCellEditor(new DefaultCellEditor(new JComboBox(Payscale2.Basis.values())));
			model.getColumn( 4).setCellEditor(new TableVBitSetEditor("Flags", null, PS_FLAGS));
			model.getColumn( 5).setCellEditor(new DefaultCellEditor(new JComboBox(Payscale2.Attribution.values())));
			model.getColumn( 6).setCellEditor(new DefaultCellEditor(new JComboBox(Payscale2.Cutoff.values())));
			model.getColumn( 7).setCellEditor(new DefaultCellEditor(new JComboBox(Payscale2.Sorting.values())));
			model.getColumn( 8).setCellEditor(new TableDateTimeEditor());
			model.getColumn( 9).setCellEditor(new TableDateTimeEditor());
		}
		
		/**
		 * Writes a value to the row's Payscale2 only when it has the column's expected type. A
		 * mismatched value is ignored and leaves the field as it was.
		 */
		@Override
		public void setValueAt(Object value, int row, int col)
		{
			Payscale2 data = getRow(row);
			switch (col)
			{
			case 0:
			case 1:
				break;
			case 2: 
				if (value instanceof String)
				data.setName((String)value);
				break;
			case 3: 
				if (value instanceof Payscale2.Basis)
					data.setBasis((Payscale2.Basis)value);
				break;
			case 4: 
				if (value instanceof VBitSet)
					data.setFlags((VBitSet)value);
				break;
			case 5: 
				if (value instanceof Payscale2.Attribution)
					data.setAttribution((Payscale2.Attribution)value);
				break;
			case 6: 
				if (value instanceof Payscale2.Cutoff)
					data.setCutoff((Payscale2.Cutoff)value);
				break;
			case 7: 
				if (value instanceof Payscale2.Sorting)
					data.setSorting((Payscale2.Sorting)value);
				break;
			case 8: 
				if (value instanceof LocalDate)
				data.setEffective((LocalDate)value);
				break;
			case 9: 
				if (value instanceof LocalDate)
					data.setExpires((LocalDate)value);
				break;
			}
		}

		public ClientPayscaleColumnModel(Client client, List<Payscale2> list)
		{
			super(list);
			_client = client;
		}
				
		private Client _client;
		/**
		 * Labels for the payscale flag bits, shared by the column 4 renderer and editor so both
		 * name the bits alike.
		 */
		private String[] PS_FLAGS = { 
			"UNITS",
			"HOURS",
			"MILES",
			"AMOUNT",
			"BLANKS",
			"SIGNATURE",
			"FACILITY",
			"PATIENT", };
	}
	
	/**
	 * Display-only model for the user table: it has no editors and an empty setValueAt, so edits
	 * never reach User objects.
	 */
	private static class ClientUserColumnModel extends AbstractColumnModel<User>
	{
		public boolean isCellEditable(int col, Payscale2 list)
		{
			return false;
		}

		@Override
		public int getNumCols() { return 5; }

		@Override
		public Object getColValue(int col, User data)
		{
			switch (col)
			{
			case 0: return data.getId();
			case 1: return data.toString();
			case 2: return data.getPhone();
			case 3: return data.getEmail();
			case 4: return data.getLogin();
			}
			return null;
		}

		@Override
		public String getTableName() { return "Client User List"; }

		@Override
		public String getTitle(int col)
		{
			switch (col)
			{
			case 0: return "Id";
			case 1: return "Full Name";
			case 2: return "Phone";
			case 3: return "Email";
			case 4: return "Username";
			}
			return "";
		}

		@Override
		public int getWidth(int col)
		{
			switch (col)
			{
			case 0: return 6;
			case 1: return 50;
			case 2: return 20;
			case 3: return 35;
			case 4: return 20;
			}
			return 16;
		}

		@Override
		public Class getClass(int col)
		{
			switch (col)
			{
			case 0: return Integer.class;
			case 1: case 2: case 3: case 4: return String.class;
			}
			return Object.class;
		}

		@Override
		public void setTableRenderers(JTable table)
		{
			super.setTableRenderers(table);			   
		}
		
		@Override
		public void setTableEditors(JTable table)
		{
		}
		
		/**
		 * Ignores every write, which keeps the User objects unchanged.
		 */
		@Override
		public void setValueAt(Object value, int row, int col)
		{
		}

		/**
		 * Keeps the client reference, although no other method in this model reads it.
		 */
		public ClientUserColumnModel(Client client, List<User> list)
		{
			super(list);
			_client = client;
		}
		
		private Client _client;
	}
}
