/*
 * Builds a Swing panel that searches users and lists the matches in a table. The combo boxes, name
 * field, date editor and three extra-column choices are read by readScreen into a Query of type
 * "User". search hands that Query to MilanIO.runQuery and loads the list it returns into the table
 * model. runQuery first copies a stored Query's parameters back onto those fields and then
 * searches. View and Print/Export act on the table rows, and print goes through the Query in
 * _query, the field every search replaces.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.gui.LinkBox;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.components.TableListModel;
import dvns.milan.data.Client;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.data.User;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.editors.UserDialog;
import dvns.milan.io.MilanIO;
import dvns.util.CallBack;
import dvns.util.GBC;

import java.awt.Cursor;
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
 * 
 * The panel used to display the results of a user
 * search.  Provides clear and default options.
 */

public class UserReport extends JPanel implements Report {
    /**
     * Holds the Query that readScreen built on the last search, or the Query.getBogus placeholder
     * after clear; print saves or prints the table through it.
     */
    private Query            _query;
    private MilanIO          _milanIO;
    private Session          _session;
    private ReportsPanel     _reditor;
    /**
     * Set only by setCallBack, and the Cancel action calls perform on it, so Cancel stays hidden
     * until then.
     */
    private CallBack         _dispose;
    /**
     * Backs the Provider box and holds only the session user's client; clear checks its size to
     * decide on a preselection.
     */
    private List<Client>     _clients;
    /**
     * Holds the Therapist.getBogus placeholder followed by the session user's therapists, sorted
     * in the constructor.
     */
    private List<Therapist>  _therapists;

    private TableListModel   _tableModel;
    private JTable           _table;
    private JLabel           _totalRows;

    private JComboBox        _extra1, _extra2, _extra3;
    private JButton          _view, _print, _clear, _defaults, _search, _cancel; 
    private JComboBox        _client, _role, _access, _mainRole;
    private JTextField       _name;
    private LinkBox          _therapist;
    private DateTimeEditor   _date;

    /**
     * Each of the three extra-result boxes offers these names, and clear preselects the first
     * three (Addr1, Addr2, City).
     */
    private String []        _extraFields = { 
        "Addr1", "Addr2", "City", "Comments", "Zip", "Roles", "Effective", "Expires" };

    /**
     * Gets the panel's self-contained component.
     */
    
    @Override
    public JComponent getComponent() { return this; }

    /**
     * Sets the call back routine run by the Cancel
     * button and makes that button visible.
     */
    
    @Override
    public void setCallBack(CallBack dispose) {
        _dispose = dispose;
        _cancel.setVisible(true);
    }

    /**
     * Runs a stored query which the user can search on.
     */
    
    @Override
    public boolean runQuery(Query query) {
        // clear runs first, so any parameter that matches no item below stays at its cleared or
        // single-option default.
        clear();
        // Each loop selects the item whose id equals one integer parameter; readScreen writes the
        // therapist, client, access and main-role ids as the second, third, fifth and sixth
        // integers of the Query constructor. If ids repeat, the last match stays selected.
        for (int i = 0; i < _therapist.getItemCount() ; i++) {
            if (query.getIntParam2() == ((Therapist)_therapist.getItemAt(i)).getId()) {
                _therapist.setSelectedIndex(i); 
            }
        }
        for (int i = 0; i < _client.getItemCount() ; i++) {
            if (query.getIntParam3() == ((Client)_client.getItemAt(i)).getId()) {
                _client.setSelectedIndex(i); 
            }
        }
        for (int i = 0; i < _access.getItemCount() ; i++) {
            if (query.getIntParam5() == ((User.Access)_access.getItemAt(i)).getId()) {
                _access.setSelectedIndex(i); 
            }
        }
        for (int i = 0; i < _mainRole.getItemCount() ; i++) {
            if (query.getIntParam6() == ((User.MainRole)_mainRole.getItemAt(i)).getId()) {
                _mainRole.setSelectedIndex(i); 
            }
        }

        // A null date or name leaves the cleared value: an empty date and empty text.
        if (query.getDateParam1() != null) {
            _date.setDateTime(query.getDateParam1());
        }

        if (query.getStrParam1() != null) {
            _name.setText(query.getStrParam1());
        }

        _totalRows.setText("Results: 0");
        _tableModel.setValues(new ArrayList<>());
        _view.setEnabled(false);
        _print.setEnabled(false);
        // Returns true only when the search produced at least one row.
        return search();
    }

    /**
     * Returns the current values in all the screen fields.
     */
    
    private Query readScreen() throws Exception {
        // The casts depend on the constructor filling each box with Client, MainRole and Access
        // items; any exception here reaches search, which shows its message and returns false.
        int clientId = ((Client)_client.getSelectedItem()).getId();
        int mrId = ((User.MainRole)_mainRole.getSelectedItem()).getId();
        int accId = ((User.Access)_access.getSelectedItem()).getId();
        int thId = _therapist.getSelectedItemId();
        String extra1 = (String) _extra1.getSelectedItem();
        String extra2 = (String) _extra2.getSelectedItem();
        String extra3 = (String) _extra3.getSelectedItem();
        // Unused integer slots get 0 and unused date and string slots get null; the extra column
        // names and the session time zones travel with the query.
        return new Query(new Query.QueryType(new ReportStruct(), "User"), 0, thId, 
            clientId, 0, accId, mrId, 0, 0, _date.getDateTime(), null, null, null,
            _name.getText(), extra1, extra2, extra3, "", _session.getTimeZones());
    }

    /**
     * Clears the screen search fields.
     */
    
    private void clear() {
        // Drops the last search's Query for the placeholder while the table is emptied.
        _query = Query.getBogus();
        _client.setSelectedIndex(0); 
        _access.setSelectedIndex(0);
        _mainRole.setSelectedIndex(0);
        _therapist.setSelectedIndex(0); 
        _extra1.setSelectedIndex(0);
        // The extra boxes default to three different columns, indexes 0, 1 and 2.
        _extra2.setSelectedIndex(1);
        _extra3.setSelectedIndex(2);
        _date.setDate(null);
        _name.setText("");
        _totalRows.setText("Results: 0");
        _tableModel.setValues(new ArrayList<>());
        
        // default to user's linkbox option, if there's only one
        
        if (_clients.size() == 2) {
            _client.setSelectedIndex(1); 
        }
        // A size of 2 means the placeholder plus exactly one therapist, so that one entry is
        // selected.
        if (_therapists.size() == 2) {
            _therapist.setSelectedIndex(1);
        }
        // View and Print stay disabled until a search returns rows.
        _view.setEnabled(false);
        _print.setEnabled(false);
    }

    /**
     * Clears the screen and sets preset defaults.
     */
    
    private void defaults() {
        clear();
        // Joda's no-argument DateTime is the current moment, so a new panel opens with today's
        // date.
        _date.setDateTime(new DateTime());
    }

    /**
     * Builds a Query based on screen search fields
     * and executes the search.
     */
    
    @SuppressWarnings("unchecked")
    public boolean search() { 
        // Starts empty so that, if runQuery throws, the table still clears and the label reads
        // "Results: 0".
        List results = new ArrayList<>();
        List <Integer> indices = new ArrayList<Integer>(1);

        try {
            try {
                _query = readScreen();
            }
            catch (Exception ex) {
                MsgDlg.showError(this, ex.getMessage());
                return false;
            }
            // Shows the wait cursor during the blocking query; the outer catch restores the
            // default cursor if runQuery throws.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            _milanIO.runQuery(_query, false);
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            // The Query carries its rows back in getResult1.
            results = (List) _query.getResult1();
            indices = (List) _query.getResult2();
        }
        catch (Exception ex) { 
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            MsgDlg.showException(this, ex); 
        }

        // With 5 rows the label reads "Results: 5", View and Print are enabled and true is
        // returned; with none the buttons stay disabled and false is returned.
        _totalRows.setText("Results: " + results.size());

        _tableModel.setValues(results);
        _view.setEnabled(false);
        _print.setEnabled(false);

        if (results.size() > 0) {
            _tableModel.setValues(results);
            _view.setEnabled(true);
            _print.setEnabled(true);
            return true;
        }
        return false;
    }

    /**
     * Opens the user dialog for the single selected row
     * and searches again if the user was changed.
     */
    
    private void view() {
        // Only a single selected row is handled; column 0 of the model holds the user id.
        int [] rows = _table.getSelectedRows();
        if (rows.length == 1) {
            List<User> users = _session.getUsers();
            Integer id = (Integer) _tableModel.getValueAt(rows[0], 0);
            // The id is looked up in the session's user list; if no user matches, nothing happens.
            for (User user : users) {
                if (user.getId() == id) {
                    User u = null;
                    // The dialog's result is null when nothing comes back, and an exception also
                    // leaves it null.
                    try {u = UserDialog.showDialog(null, user, _session, _milanIO); 
                    } catch (Exception ex) { MsgDlg.showException(this, ex); };
                    // Searching again only when a different user came back refreshes the table
                    // with the edit.
                    if (u != null && !u.equals(user)) {
                        search(); 
                    } return; 
                }
            }
        } else {
            MsgDlg.showError(this, "Single selection required.", "Error");
        }
    }

    /**
     * Exports the table report to a CSV spreadsheet
     * file, or prints the table to a printer.
     */
    
    private void print() {
        // The dialog returns the index of the chosen option: Export is 0 (YES_OPTION), Report is 1
        // (NO_OPTION), and Cancel or closing the dialog matches neither, so nothing happens.
        int rtn = JOptionPane.showOptionDialog(this, 
            "Export saves the report to a CSV file, Report prints the report.",
            "Print/Export Options", JOptionPane.YES_NO_OPTION, 
            JOptionPane.QUESTION_MESSAGE, null, new String [] {"Export", "Report", "Cancel"}, "Report");
        // Both choices act on the rows now in the table model, not on a new search.
        if      (rtn == JOptionPane.YES_OPTION) { _query.saveMe(_tableModel.getValues());             } 
        else if (rtn == JOptionPane.NO_OPTION) { try {_query.print(_tableModel.getValues());
                             } catch (Exception ex) { MsgDlg.showException(this, ex); }}
    }

    /** 
     * Constructs a new UserReport component for the given
     * reports panel, session and I/O.
     */

    public UserReport(final ReportsPanel reditor, Session session, MilanIO milanIO) {
        _session = session;
        _milanIO = milanIO;
        _reditor = reditor;
        _totalRows = new JLabel("Results: 0");
        _name = UIUtils.createTextField(0);
         
        _date = new DateTimeEditor(false, false, "Date");
        _clients = new ArrayList<Client>(10);
        _therapists = new ArrayList<Therapist>(10);
        _extra1 = new JComboBox(_extraFields);
        _extra2 = new JComboBox(_extraFields);
        _extra3 = new JComboBox(_extraFields);
        // Only the session user's client is listed, so the Provider box offers that one entry.
        _clients.add(_session.getUser().getClient());
        // The placeholder therapist sits alongside the real ones, so the box can stand for no
        // particular therapist.
        _therapists.add(Therapist.getBogus());
        _therapists.addAll(_session.getUserTherapists());

        Collections.sort(_clients);
        Collections.sort(_therapists);

        _client = new JComboBox(_clients.toArray());
        _therapist = new LinkBox(_therapists, true);
        _access = new JComboBox(User.Access.values());
        _mainRole = new JComboBox(User.MainRole.values());

        // Pressing Enter in the name field runs a search.
        _name.addActionListener(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) { search(); }
            });

        // result table built from the user report structure

        Query.QueryType qt = null;
        // The table's columns come from the first result structure of the same "User" report type
        // that readScreen queries.
        try { qt = new Query.QueryType(new ReportStruct(), "User"); } catch(Exception ex) {}
        _table = new JTable(_tableModel = new TableListModel(qt.getR1Struct()));
        _tableModel.setTable(_table);
        _tableModel.addMouseListenerToHeaderInTable(_table);
        _table.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // A double click or a button-2 (middle) click opens the user dialog, and only
                    // for sessions with ADMIN permission.
                    if (_session.hasPerm(Session.Perm.ADMIN) &&
                        (e.getClickCount() == 2 || e.getButton() == 2)) { 
                        view(); } }
               });

        JScrollPane tableScroll = new JScrollPane(_table);

        // buttons

        _clear = new JButton(new AbstractAction("Clear") {
                @Override
                public void actionPerformed(ActionEvent e) { clear(); }});

        _defaults = new JButton(new AbstractAction("Defaults") {
                @Override
                public void actionPerformed(ActionEvent e) { defaults(); }});

        _search = new JButton(new AbstractAction("Search") {
                @Override
                public void actionPerformed(ActionEvent e) { search(); }});

        _view = new JButton(new AbstractAction("View") {
                @Override
                public void actionPerformed(ActionEvent e) { view(); }});

        _print = new JButton(new AbstractAction("Print/Export") {
                @Override
                public void actionPerformed(ActionEvent e) { print(); }});

        _cancel = new JButton(new AbstractAction("Cancel") {
                @Override
                public void actionPerformed(ActionEvent e) { _dispose.perform(); }});

        _clear.setMnemonic(KeyEvent.VK_C);
        _defaults.setMnemonic(KeyEvent.VK_D);
        _search.setMnemonic(KeyEvent.VK_S);
        _print.setMnemonic(KeyEvent.VK_P);
        _view.setMnemonic(KeyEvent.VK_V);
        _cancel.setMnemonic(KeyEvent.VK_N);
        // Hidden until setCallBack supplies the routine Cancel runs.
        _cancel.setVisible(false);

        // search params

        setLayout(new GridBagLayout());
        // Three rows of label and field pairs fill grid columns 0 to 5; the weights let the name
        // field, access box and date editor absorb extra width.
        add(new JLabel("Provider"),   new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
        add(_client,                  new GBC(1, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
        add(new JLabel("Main Role"),  new GBC(2, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
        add(_mainRole,                new GBC(3, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
        add(new JLabel("Therapist"),  new GBC(4, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
        add(_therapist,               new GBC(5, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));

        add(new JLabel("Name"),       new GBC(0, 1, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
        add(_name,                    new GBC(1, 1, 1, 1, 1, 0, GBC.WEST, GBC.BOTH));
        add(new JLabel("Access"),     new GBC(2, 1, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
        add(_access,                  new GBC(3, 1, 1, 1, .25, 0, GBC.WEST, GBC.BOTH));
        add(new JLabel("Date"),       new GBC(4, 1, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
        add(_date,                    new GBC(5, 1, 1, 1, .75, 0, GBC.WEST, GBC.BOTH));

        add(new JLabel("Extra Result 1"), new GBC(0, 2, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
        add(_extra1,                      new GBC(1, 2, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
        add(new JLabel("Extra Result 2"), new GBC(2, 2, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
        add(_extra2,                      new GBC(3, 2, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
        add(new JLabel("Extra Result 3"), new GBC(4, 2, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
        add(_extra3,                      new GBC(5, 2, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));

        JPanel buttons = new JPanel(new GridBagLayout());
        buttons.add(_search,    new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
        buttons.add(_defaults,  new GBC(1, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
        buttons.add(_clear,     new GBC(2, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
        buttons.add(_totalRows, new GBC(3, 0, 1, 1, 1, 0, GBC.EAST, GBC.NONE));
        buttons.add(_print,     new GBC(4, 0, 1, 1, 0, 0, GBC.EAST, GBC.NONE));
        buttons.add(_cancel,    new GBC(5, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));

        JPanel table = new JPanel(new GridBagLayout());
        // The View button is placed only for admins, matching the permission check in the table's
        // mouse listener.
        if (_session.hasPerm(Session.Perm.ADMIN)) {
            table.add(_view,        new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
        }

        // The button bar and the table each span all six columns, and the table's vertical weight
        // lets it take extra height.
        add(buttons,   new GBC(0, 3, 6, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL, new Insets(0, 0, 0, 0)));
        add(tableScroll, new GBC(0, 4, 6, 1, 1, .5, GBC.WEST, GBC.BOTH, new Insets(0, 0, 0, 0)));
        add(table,     new GBC(0, 5, 6, 1, 1, 0, GBC.WEST, GBC.NONE, new Insets(0, 0, 0, 0)));

        // defaults runs last because clear touches every component and list built above.
        defaults();
    }
}
