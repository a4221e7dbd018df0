/*
 * Shows a searchable client list. It offers filters for client, application type and a yes/no
 * "Dead?" choice, and lists the matching rows in a sortable table. search() turns the selected
 * filters into a Query through readScreen(), runs it through MilanIO and loads the first result
 * list into the table model. The View and Print/Export buttons are enabled only while there are
 * results. View opens the selected client in ClientDialog and then searches again. Print/Export
 * either saves the table rows or prints them through the last Query.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.gui.MsgDlg;
import dvns.gui.components.TableListModel;
import dvns.gui.table.TableMenuCopy;
import dvns.gui.table.TablePopupMenu;
import dvns.milan.data.Client;
import dvns.milan.data.Lookup;
import dvns.milan.data.ProgramType;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.data.User;
import dvns.milan.editors.ClientDialog;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.ClientsTransaction;
import dvns.milan.io.MilanIO;
import dvns.util.CallBack;
import dvns.util.GBC;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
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

/**
 * The panel is both the Report component and the host of all of its own widgets; getComponent()
 * returns the panel itself.
 */
public class ClientReport extends JPanel implements Report
{   /** Session data. */  private Session _session;
    /** Query definition. */private Query _query;
    /** Clients offered in the client filter. */
    @SuppressWarnings("unchecked")  protected List<Client> _clients;
    /** Current status of filters. */ private JLabel _totalRows;
    /** Display rows. */ private JTable _table;
    /** Table data backing. */ private TableListModel _tableModel;
    /** Return to calling panel. */ private ReportsPanel _reditor;
    /** Clear button. */ private JButton _clear;
    /** Defaults button. */ private JButton _defaults;
    /** Search button. */ private JButton _search;
    /** View selected client. */  private JButton _view;
    /** Print report. */ private JButton _print;
    /** Return to invoking window. */ private JButton _cancel;
    /** Client filter. */ private JComboBox _client;
    /** AppType filter. */ private JComboBox _appType;
    /** Active filter. */ private JComboBox _active;

    /** Used by Milan IO calls. */
    private MilanIO _milanIO;
    /**
     * Declared but never assigned or read in this class.
     */
    @SuppressWarnings("unchecked")
    private List<User> _users;
    /** Exit when finished. */
    private CallBack _dispose;

    /**
     * Data entry panel.
     *
     * @param editor the reports panel that invokes this report.
     * @param session Current session info
     * @param milanIO Used by Milan IO calls.
     */
    @SuppressWarnings("unchecked")
    public ClientReport(ReportsPanel editor, Session session, MilanIO milanIO)
    {   _reditor = editor;
        _session = session;
        _milanIO = milanIO;
        _totalRows = new JLabel("Results: 0");
        _clients = new ArrayList<Client>();
        // Index 0 holds the Client.getBogus() entry, which clear() selects; the only other choice
        // is the logged-in user's own client.
        _clients.add(Client.getBogus());
        _clients.add(session.getUser().getClient());
        _client = new JComboBox(_clients.toArray());
        _appType = new JComboBox(ProgramType.AppType.values());
        _active = new JComboBox(Lookup.YesNo.values());
        Query.QueryType queryType = null;
        // If building the query type throws, queryType stays null and the table model on the next
        // statement gets no column structure.
        try { queryType = new Query.QueryType(new ReportStruct(), "Client"); }
        catch(Exception ex){}

        // The table columns come from the "Client" report structure, so column 0 is read as an
        // Integer client id by view().
        _table = new JTable(_tableModel = new TableListModel(queryType.getR1Struct()));
        _tableModel.setTable(_table);
        _tableModel.addMouseListenerToHeaderInTable(_table);
        // Both header clicks (through the model) and a Copy item in the popup menu are wired to
        // the same table.
        TablePopupMenu.addMenuItem(_table, new TableMenuCopy());
        _table.addMouseListener(new MouseAdapter()
        {   @Override public void mouseClicked(MouseEvent event)
            {   if(event.getClickCount() == 2 || event.getButton() == 2)
                    view();
            }
        });

        JScrollPane sp = new JScrollPane(_table);
        _clear = new JButton(new AbstractAction("Clear")
            { @Override public void actionPerformed(ActionEvent event) { clear(); } });
        _defaults = new JButton(new AbstractAction("Defaults")
            { @Override public void actionPerformed(ActionEvent event) { defaults(); } });
        _search = new JButton(new AbstractAction("Search")
            { @Override public void actionPerformed(ActionEvent event) { search(); } });
        _view = new JButton(new AbstractAction("View")
            { @Override public void actionPerformed(ActionEvent event) { view(); }});
        _print = new JButton(new AbstractAction("Print/Export")
            { @Override public void actionPerformed(ActionEvent event) { print(); }});
        _cancel = new JButton(new AbstractAction("Cancel")
            { @Override public void actionPerformed(ActionEvent event) { _dispose.perform(); }});
        _clear.setMnemonic(KeyEvent.VK_C);
        _defaults.setMnemonic(KeyEvent.VK_D);
        _search.setMnemonic(KeyEvent.VK_S);
        _print.setMnemonic(KeyEvent.VK_P);
        _view.setMnemonic(KeyEvent.VK_V);
        // N is used because C is already the Clear mnemonic.
        _cancel.setMnemonic(KeyEvent.VK_N);
        _cancel.setVisible(false);

        setLayout(new GridBagLayout());
        // Row 0 holds three label and combo pairs; the combos get weightx 1.0 so they share the
        // extra width.
        add(new JLabel("Client Name"),new GBC(0,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
        add(_client,new GBC(1,0,1,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
        add(new JLabel("App Type"),new GBC(2,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
        add(_appType,new GBC(3,0,1,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.BOTH));        
        add(new JLabel("Dead?"),new GBC(4,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
        add(_active,new GBC(5,0,1,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.BOTH));

        JPanel bPanel = new JPanel(new GridBagLayout());        
        bPanel.add(_search,new GBC(0,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE));
        bPanel.add(_defaults,new GBC(1,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE));
        bPanel.add(_clear,new GBC(2,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE));
        // The results label takes all slack width (weightx 1.0), which pushes Print/Export and
        // Cancel to the right edge.
        bPanel.add(_totalRows,new GBC(3,0,1,1,1.0,0.0,GridBagConstraints.EAST,GridBagConstraints.NONE));
        bPanel.add(_print,new GBC(4,0,1,1,0.0,0.0,GridBagConstraints.EAST,GridBagConstraints.NONE));
        bPanel.add(_cancel ,new GBC(5,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE));

        JPanel bPanel2 = new JPanel(new GridBagLayout());
        bPanel2.add(_view,new GBC(0,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE));

        add(bPanel, new GBC(0,3,6,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0)));
        // Only the table row has a nonzero weighty (0.5), so it absorbs the extra vertical space.
        add(sp, new GBC(0,4,6,1,1.0,0.5,GridBagConstraints.WEST,GridBagConstraints.BOTH, new Insets(0,0,0,0)));  
        add(bPanel2, new GBC(0,5,6,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets(0,0,0,0)));
        // The panel opens with the default filters rather than the cleared ones.
        defaults();
    }

    /**
     * This is the JComponent associated with this Report
     * @return The JComponent associated with this Report.
     */
    public JComponent getComponent() { return this; }

    /**
     * Set the callBack routine when the Report is run in modal mode.
     *
     * @param callBack Abstract closing callback.
     */
    public void setCallBack(CallBack callBack)
    {   _dispose = callBack;
        // Cancel only becomes usable once there is a callback for it to call.
        _cancel.setVisible(true);
    }

    /**
     * Run a report externally by specifying the query elements..
     *
     * @param query Query object with the info to do the search
     */
    public boolean runQuery(Query query)
    {   clear();
        // Selects the client whose id equals the query's second int parameter. If none matches,
        // the selection from clear() stays; if several match, the last one wins. The two loops
        // below follow the same rule.
        for(int i = 0; i < _client.getItemCount(); i++)
            if(query.getIntParam2() == ((Client)_client.getItemAt(i)).getId())
                _client.setSelectedIndex(i);
        for(int i = 0; i < _appType.getItemCount(); i++)
            if(query.getIntParam3() == ((ProgramType.AppType)_appType.getItemAt(i)).getId())
                _appType.setSelectedIndex(i);
        for(int i = 0; i < _active.getItemCount(); i++)
            if(query.getIntParam4() == ((Lookup.YesNo)_active.getItemAt(i)).getId())
                _active.setSelectedIndex(i);
        _totalRows.setText("Results: 0");
        _tableModel.setValues(new ArrayList());
        _view.setEnabled(false);
        _print.setEnabled(false);
        // The return value is search()'s result: true only when at least one row came back.
        return search();
    }

    /**
     * Read in data from the fields.
     *
     * @return The query corresponding to the current fields.
     * @throws Exception if data validation fails.
     */
    private Query readScreen() throws Exception
    {   Client client = (Client)_client.getSelectedItem();
        int clientId = client.getId();
        int appType = ((ProgramType.AppType)_appType.getSelectedItem()).getId();
        // readScreen() assumes every combo has a selection; all three are built from fixed arrays
        // and clear() always sets an index.
        int active = ((Lookup.YesNo)_active.getSelectedItem()).getId();
        // The three filter ids go into the third to fifth int positions, and the other ints are 0.
        // There are no dates, and the string fields are empty.
        return new Query(new Query.QueryType(new ReportStruct(), "Client"),
            0, 0, clientId, appType, active, 0, 0, 0,
            null, null, null, null, "", "", "", "", "", _session.getTimeZones());
    }

    /**
     * Reset the fields in the data entry form.
     */
    private void clear()
    {   _query = Query.getBogus();
        _client.setSelectedIndex(0);
        _appType.setSelectedIndex(0);
        // Clear picks index 1 for the yes/no filter, while defaults() below picks index 0.
        _active.setSelectedIndex(1);
        _totalRows.setText("Results: 0");
        _tableModel.setValues(new ArrayList());
        _view.setEnabled(false);
        _print.setEnabled(false);
    }

    /**
     * Reset fields in the data entry form.
     */
    private void defaults()
    {   clear();
        // Defaults starts from a full clear and then overrides only the app type and yes/no
        // selections.
        _appType.setSelectedIndex(4);
        _active.setSelectedIndex(0);
    }

    /**
     * List all clients that meet the search criteria.
     */
    public boolean search()
    {   List results = new ArrayList();
        try
        {   try { _query = readScreen(); }
            catch(Exception ex) { MsgDlg.showError(this, ex.getMessage()); return false; }
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            _milanIO.runQuery(_query, false);
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            results = _query.getResult1();
        }
        catch(Exception err)
        {   setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            MsgDlg.showException(this, err);
        }
        _totalRows.setText("Results: " + results.size());
        _tableModel.setValues(results);
        // Both buttons are disabled first and re-enabled only when rows exist, so a 0-row result
        // leaves nothing to view or print.
        _view.setEnabled(false);
        _print.setEnabled(false);
        if(results.size() > 0)
        {   _tableModel.setValues(results);
            _view.setEnabled(true);
            _print.setEnabled(true);
            return true;
        }
        return false;
    }

    /**
     * View the selected client.
     */
    private void view()
    {   int[] selected = _table.getSelectedRows();
        if(selected.length == 1)
        {   int clientId = (Integer)_tableModel.getValueAt(selected[0], 0);
            try { ClientDialog.show(this, ClientsTransaction.getClient(clientId, _session, _milanIO.getComm()), _milanIO); }
            catch(Exception err) { MsgDlg.showError(null, err); }
            // The table is rebuilt from the current filters after the dialog returns, including
            // when loading the client failed.
            search();
        }
        else MsgDlg.showError(this, "Single selection required.", "Error");
    }

    /**
     * Print or export the report.
     */
    private void print()
    {   int ans = JOptionPane.showOptionDialog(this,
            "Export saves the report to a CSV file, Report prints the report.",
            "Print/Export Options",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            null,
            new String[]{"Export", "Report", "Cancel" },
            "Report");
        // The options array maps to the returned index: 0 ("Export") equals YES_OPTION, 1
        // ("Report") equals NO_OPTION, and 2 ("Cancel") or closing the dialog (-1) does nothing.
        if(ans == JOptionPane.YES_OPTION)
            _query.saveMe(_tableModel.getValues());
        else if(ans == JOptionPane.NO_OPTION)
        {   try { _query.print(_tableModel.getValues()); }
            catch(Exception ex) { MsgDlg.showException(this, ex); }
        }
    }

}
