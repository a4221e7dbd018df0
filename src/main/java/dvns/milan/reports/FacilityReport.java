/*
 * Provides a facility search panel that filters by payor, provider, region, facility type, fee
 * schedule, contact, name and date. It runs a "Facility" query through MilanIO and lists the rows
 * in a table. The constructor fills each combo box, most with a placeholder entry at index 0, and
 * ends with defaults(), so the form opens cleared with the current date but no search run.
 * readScreen turns the selections into a Query and search sends it and keeps it in _query;
 * runQuery goes the other way, pushing a saved query's parameters back into the controls before
 * searching. Print/Export and View act on the last search and are enabled only after a search
 * returns rows.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.data.Query.QueryType;
import dvns.gui.LinkBox;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.components.TableListModel;
import dvns.gui.table.TableMenuCopy;
import dvns.gui.table.TablePopupMenu;
import dvns.milan.data.Client;
import dvns.milan.data.Facility;
import dvns.milan.data.Lookup;
import dvns.milan.data.Payor;
import dvns.milan.data.Region;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.data.Session.Perm;
import dvns.milan.data.User;
import dvns.milan.editors.FacilityDialog;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.CallBack;
import dvns.util.GBC;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.joda.time.DateTime;

/**
 * Implements Report so a host can embed the panel through getComponent, close it through the
 * callback given to setCallBack, and replay a saved query with runQuery.
 */
public class FacilityReport extends JPanel implements Report {

	private Session _session;
	/**
	 * Query from the latest search, or the getBogus placeholder set by clear(); print() calls
	 * saveMe or print on it with the table's rows.
	 */
	private Query _query;
	private MilanIO _milanIO;
	private List<Payor> _payors;
	private List<Client> _clients;
	private List<Region> _regions;
	private List<Lookup> _types;
	private List<Lookup> _feeschedules;
	private List<User> _users;
	private ReportsPanel _reditor;
	/**
	 * Callback run by the Cancel button; set by setCallBack, which is also what makes Cancel
	 * visible.
	 */
	private CallBack _dispose;

	private TableListModel _tableModel;
	private JTable _table;

	private JButton _view;
	private JButton _print;
	private JButton _clear;
	private JButton _defaults;
	private JButton _search;
	private JButton _cancel;

	private JLabel _totalRows;

	private JTextField _name;
	
	private JComboBox _payor;
	private JComboBox _client;
	private JComboBox _region;
	private JComboBox _type;
	private JComboBox _feeschedule;
	/**
	 * Contact chooser built from _users; readScreen reads its id through getSelectedItemId rather
	 * than casting the selected item.
	 */
	private LinkBox _user;

	private DateTimeEditor _date;

	public FacilityReport(ReportsPanel reditor, Session session, MilanIO milanIO) {
		super();

		_session = session;
		_milanIO = milanIO;
		_reditor = reditor;

		_totalRows = new JLabel("Results: " + 0);

		_name = UIUtils.createTextField(0);
		_date = new DateTimeEditor(false, false, "Date");
		_payors = new ArrayList<Payor>(10);
		_clients = new ArrayList<Client>(10);
		_regions = new ArrayList<Region>(10);
		_types = new ArrayList<Lookup>(10);
		_feeschedules = new ArrayList<Lookup>(10);
		_users = new ArrayList<User>(10);
		
		// Index 0 of payors, regions and users holds a getBogus placeholder, and clear() selects
		// index 0, so these filters start on the placeholder.
		_payors.add(Payor.getBogus());
		_payors.addAll(session.getPayors());
		// The provider list holds only the logged-in user's own client, with no placeholder in
		// front of it.
		_clients.add(_session.getUser().getClient());
		_regions.add(Region.getBogusA());
		_regions.addAll(_session.getRegions());
		_users.add(User.getBogus());
		_users.addAll(_session.getUsers());
		try { 
			// The " *ANY*" lookup with id 0 is the type placeholder; if building it throws, the
			// exception is swallowed and the list holds only real types.
			_types.add(new Lookup(new Lookup.LookupType("FacilityType"), 0, " *ANY*", false));
		} catch(Exception e) {
		} 
		_types.addAll(_session.getFacilityTypes());
		
		try {
			_feeschedules.add(new Lookup(new Lookup.LookupType("FeeSchedule"), 0, " *ANY*", false));
		} catch (Exception e) {
		}
		_feeschedules.addAll(_session.getFeeSchedules());
		
		// The payors and regions are sorted after their placeholder, which stays at index 0.
		Collections.sort(_payors.subList(1, _payors.size()), new OrderByToStringIgnoreCase());
		Collections.sort(_clients);
		Collections.sort(_regions.subList(1, _regions.size()), new OrderByToStringIgnoreCase());
		Collections.sort(_types, new OrderByToStringIgnoreCase());
		Collections.sort(_feeschedules);
		Collections.sort(_users);
		_payor = new JComboBox(_payors.toArray());
		_client = new JComboBox(_clients.toArray());
		_region = new JComboBox(_regions.toArray());
		_type = new JComboBox(_types.toArray());
		_feeschedule = new JComboBox(_feeschedules.toArray());
		_user = new LinkBox(_users, true);
		
		_name.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				search();
			}
		});

		QueryType type = null;

		try {
			// The same "Facility" query type that readScreen sends supplies the table's column
			// layout through getR1Struct, so the columns line up with the result rows.
			type = new QueryType(new ReportStruct(), "Facility");
		} catch (Exception e) {
		}

		_table = new JTable(_tableModel = new TableListModel(
				type.getR1Struct()));
		_tableModel.setTable(_table);
		_tableModel.addMouseListenerToHeaderInTable(_table);
		TablePopupMenu.addMenuItem(_table, new TableMenuCopy());
		_table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Admins can open the clicked row's facility by double-clicking or with mouse
				// button 2; view() still requires exactly one selected row.
				if (_session.hasPerm(Perm.ADMIN)
						&& (e.getClickCount() == 2 || e.getButton() == 2)) {
					view();
				}
			}
		});
		JScrollPane scrollPane = new JScrollPane(_table);

		_clear = new JButton(new AbstractAction("Clear") {
			@Override
			public void actionPerformed(ActionEvent e) {
				clear();
			}
		});

		_defaults = new JButton(new AbstractAction("Defaults") {
			@Override
			public void actionPerformed(ActionEvent e) {
				defaults();
			}
		});

		_search = new JButton(new AbstractAction("Search") {
			@Override
			public void actionPerformed(ActionEvent e) {
				search();
			}
		});

		_view = new JButton(new AbstractAction("View") {
			@Override
			public void actionPerformed(ActionEvent e) {
				view();
			}
		});

		_print = new JButton(new AbstractAction("Print/Export") {
			@Override
			public void actionPerformed(ActionEvent e) {
				print();
			}
		});

		_cancel = new JButton(new AbstractAction("Cancel") {
			@Override
			public void actionPerformed(ActionEvent e) {
				_dispose.perform();
			}
		});

		_clear.setMnemonic(KeyEvent.VK_C);
		_defaults.setMnemonic(KeyEvent.VK_D);
		_search.setMnemonic(KeyEvent.VK_S);
		_print.setMnemonic(KeyEvent.VK_P);
		_view.setMnemonic(KeyEvent.VK_V);
		_cancel.setMnemonic(KeyEvent.VK_N);

		// Cancel stays hidden until setCallBack supplies _dispose, so its action only runs once a
		// callback exists.
		_cancel.setVisible(false);

		setLayout(new GridBagLayout());

		add(new JLabel("Payor"), new GBC(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH));
		add(_payor, new GBC(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
			GridBagConstraints.BOTH));
		add(new JLabel("Provider"), new GBC(2, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH));
		add(_client, new GBC(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH));
		add(new JLabel("Type"), new GBC(4, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH));
		add(_type, new GBC(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH));

		add(new JLabel("Region"), new GBC(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH));
		add(_region, new GBC(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH));
		add(new JLabel("Feeschedule"), new GBC(2, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH));
		add(_feeschedule, new GBC(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH));
		add(new JLabel("Contact"), new GBC(4, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH));
		add(_user, new GBC(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH));

		add(new JLabel("Name"), new GBC(0, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH));
		add(_name, new GBC(1, 2, 3, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH));
		add(new JLabel("Date"), new GBC(4, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH));
		add(_date, new GBC(5, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH));

		JPanel buttons1 = new JPanel(new GridBagLayout());
		buttons1.add(_search, new GBC(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE));
		buttons1.add(_defaults, new GBC(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE));
		buttons1.add(_clear, new GBC(2, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE));
		buttons1.add(_totalRows, new GBC(3, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.NONE));
		buttons1.add(_print, new GBC(4, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.NONE));
		buttons1.add(_cancel, new GBC(5, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE));
		JPanel buttons2 = new JPanel(new GridBagLayout());
		// The View button is placed only for admins, matching the admin check on the table's mouse
		// listener.
		if (_session.hasPerm(Perm.ADMIN)) {
			buttons2.add(_view, new GBC(0, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE));
		}

		add(buttons1, new GBC(0, 3, 6, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0)));
		add(scrollPane, new GBC(0, 4, 6, 1, 1, 0.5, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0)));
		add(buttons2, new GBC(0, 5, 6, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0)));

		// Starts with a cleared form and the current date; no query runs until Search, Enter in
		// the name field, or runQuery.
		defaults();
	}

	/******************************************************************************
	 *
	 * Report interface
	 *
	 *******************************************************************************/

	@Override
	public JComponent getComponent() {
		return this;
	}

	@Override
	public void setCallBack(CallBack c) {
		_dispose = c;
		_cancel.setVisible(true);
	}

	@Override
	public boolean runQuery(Query query) {

		// Clearing first means any control whose id is not found in the query keeps its cleared
		// selection instead of an earlier one.
		clear();

		// Each loop selects the entry whose id equals the matching int parameter, using the slots
		// readScreen writes (Int2 contact, Int3 provider, Int4 fee schedule, Int5 payor, Int6
		// type, Int7 region); if several entries share the id, the last one wins. Example:
		// getIntParam5() of 7 selects the payor whose getId() is 7.
		for(int i = 0; i < _user.getItemCount(); i++) {
			if(query.getIntParam2() == ((User)_user.getItemAt(i)).getId())
				 _user.setSelectedIndex(i);
		}

		for(int i = 0; i < _client.getItemCount(); i++) {
			if(query.getIntParam3() == ((Client)_client.getItemAt(i)).getId())
				 _client.setSelectedIndex(i);
		}
		
		for(int i = 0; i < _feeschedule.getItemCount(); i++) {
			if(query.getIntParam4() == ((Lookup) _feeschedule.getItemAt(i)).getId())
				 _feeschedule.setSelectedIndex(i);
		}
		
		for(int i = 0; i < _payor.getItemCount(); i++) {
			if(query.getIntParam5() == ((Payor) _payor.getItemAt(i)).getId())
				 _payor.setSelectedIndex(i);
		}
		
		for (int i = 0; i < _type.getItemCount(); i++) {
			if (query.getIntParam6() == ((Lookup) _type.getItemAt(i)).getId())
				_type.setSelectedIndex(i);
		}
		
		for (int i = 0; i < _region.getItemCount(); i++) {
			if (query.getIntParam7() == ((Region) _region.getItemAt(i)).getId())
				_region.setSelectedIndex(i);
		}
		
		// A null date or name keeps the cleared value, so a saved query without a date searches
		// with an empty date rather than the current one.
		if(query.getDateParam1() != null)
			_date.setDateTime(query.getDateParam1());
		if(query.getStrParam1() != null)
			_name.setText(query.getStrParam1());
		_totalRows.setText("Results: " + 0);
		_tableModel.setValues(new ArrayList<>());
		_view.setEnabled(false);
		_print.setEnabled(false);

		// Returns whether the replayed search found any rows.
		return search();
	}

	/**
	 * Casts each combo's selected item to its entity type; a missing selection or a failing
	 * QueryType constructor throws, and search shows that as an error without running anything.
	 * The unused slots are sent as 0, null or "".
	 */
	private Query readScreen() throws Exception {

		int payor = ((Payor)_payor.getSelectedItem()).getId();
		int client_id = ((Client)_client.getSelectedItem()).getId();
		int region = ((Region)_region.getSelectedItem()).getId();
		int type = ((Lookup)_type.getSelectedItem()).getId();
		int feeschedule = ((Lookup)_feeschedule.getSelectedItem()).getId();
		int user = _user.getSelectedItemId();

		return new Query(new QueryType(new ReportStruct(), "Facility"), // Type
						0, 					// Int1
						user, 					// Int2 Contact
						client_id,                     // Int3 Provider
						feeschedule,					// Int4 FeeSchedule
						payor,				// Int5 Payor
						type,				// Int6 Type
						region,				// Int7 Region
						0,				    // Int8
						_date.getDateTime(),	// Date1
						null,					// Date2
						null,					// Date3
						null,					// Date4
						_name.getText(), 		// Str1 Name
						"",			// Str2
						"",			// Str3
						"",			// Str4
						"",			// Str5
						_session.getTimeZones());
	}

	/**
	 * Resets every filter to index 0, puts the getBogus query in _query so it is non-null before
	 * the first search, and empties the table. Where a list holds exactly two entries, the
	 * placeholder and one real item, the real item is then selected.
	 */
	private void clear() {
		_query = Query.getBogus();
		_payor.setSelectedIndex(0);
		_client.setSelectedIndex(0);
		_region.setSelectedIndex(0);
		_type.setSelectedIndex(0);
		_feeschedule.setSelectedIndex(0);
		_user.setSelectedIndex(0);
		_date.setDateTime(null);
		_name.setText("");
		_totalRows.setText("Results: " + 0);
		_tableModel.setValues(new ArrayList<>());
		// Example: a session with a single region gives _regions a size of 2, so index 1, that
		// region, is chosen.
		if (_clients.size() == 2)
			_client.setSelectedIndex(1);
		if (_regions.size() == 2)
			_region.setSelectedIndex(1);
		if (_types.size() == 2)
			_type.setSelectedIndex(1);
		if (_users.size() == 2)
			_user.setSelectedIndex(1);
		if (_feeschedules.size() == 2)
			_feeschedule.setSelectedIndex(1);

		// Nothing can be viewed or printed until a search finds rows again.
		_view.setEnabled(false);
		_print.setEnabled(false);
	}

	private void defaults() {

		clear();

		// Same as clear(), except the date filter is set to the current moment.
		_date.setDateTime(new DateTime());
	}

	/**
	 * Reads the screen, runs the query and shows its first result set, returning true only when at
	 * least one row came back. If readScreen fails, the table and buttons are left as they were.
	 * If the query itself throws, the error is shown, and the table is emptied with a count of 0.
	 */
	public boolean search() {

		List result1 = new ArrayList<>();
		List result2 = new ArrayList<>(1);

		try {

			try {
				this._query = readScreen();
			} catch (Exception e) {
				MsgDlg.showError(this, e.getMessage());
				return false;
			}

			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			_milanIO.runQuery(_query, false);

			// Reached only on success; if runQuery throws, the wait cursor is restored in the catch below.
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

			result1 = _query.getResult1();
			result2 = _query.getResult2();

		} catch (Exception e) {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			MsgDlg.showException(this, e);
		}

		// Example: 12 rows show "Results: 12" and enable View and Print; 0 rows leave both
		// disabled.
		_totalRows.setText("Results: " + result1.size());
		_tableModel.setValues(result1);

		_view.setEnabled(false);
		_print.setEnabled(false);

		if (result1.size() > 0) {
			_tableModel.setValues(result1);
			_view.setEnabled(true);
			_print.setEnabled(true);
			return true;
		}
		return false;
	}

	/**
	 * Opens the facility editor for the single selected row, taking the facility id from model
	 * column 0 and looking it up among the session's user facilities. A row whose id is not among
	 * them does nothing. When the dialog returns a facility not equal to the original, the search
	 * reruns to refresh the list.
	 */
	private void view() {

		int rows[] = _table.getSelectedRows();

		if (rows.length != 1) {
			MsgDlg.showError(this, "Single selection required.", "Error");
			return;
		}

		List<Facility> facilities = _session.getUserFacilities();

		// Column 0 of the result rows is expected to hold the facility id as an Integer.
		Integer facilityID = (Integer) _tableModel.getValueAt(rows[0], 0);

        Facility selected = null;
		
		for (Facility c : facilities) {
			if (c.getId() == facilityID) {
                
				try {
					selected = FacilityDialog.showDialog(
							null, c, _session, _milanIO);
				} catch (Exception e) {
					MsgDlg.showException(this, e);
				}

				// A null result, including after an exception from the dialog, or an unchanged
				// facility skips the refresh.
				if (selected != null && !selected.equals(c)) {
					search();
				}
				return;
			}
		}
    }
	/**
	 * The option dialog returns the index of the chosen option: 0 (YES_OPTION) is Export, saving
	 * the rows through saveMe, and 1 (NO_OPTION) is Report, printing them. Cancel (2) or closing
	 * the dialog (-1) does nothing. "Report" is the preselected option.
	 */
	private void print() {

		Object[] options = { "Export", "Report", "Cancel" };

		int choice = JOptionPane
				.showOptionDialog(
						this,
						"Export saves the report to a CSV file, Report prints the report.",
						"Print/Export Options",
						JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE, null, options, options[1]);

		if (choice == JOptionPane.YES_OPTION) {
			_query.saveMe(_tableModel.getValues());
		} else if (choice == JOptionPane.NO_OPTION) {
			try {
				_query.print(_tableModel.getValues());
			} catch (Exception e) {
				MsgDlg.showException(this, e);
			}
		}
	}
}
