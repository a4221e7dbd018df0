/*
 * Shows a filter form and a results table for a therapist report. The constructor fills each
 * choice list from the Session, usually with a placeholder entry first, builds the combos and the
 * grid layout, and ends by calling defaults. search turns the current selections into a Query
 * through readScreen, runs it through MilanIO and loads getResult1 into the table. runQuery works
 * the other way round: it sets the form from a saved Query's parameters and then searches. View
 * and Print/Export act on the rows from the last search and on the Query kept in _query.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.components.TableListModel;
import dvns.milan.data.Client;
import dvns.milan.data.Facility;
import dvns.milan.data.Lookup;
import dvns.milan.data.Payor;
import dvns.milan.data.Region;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.data.User;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.editors.TherapistDialog;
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
import java.util.Iterator;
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

public class TherapistReport extends JPanel implements Report
{
  private Session _session;
  /**
   * Set to Query.getBogus() by clear and replaced by readScreen's result at the start of each
   * search; print exports or prints through whatever query it holds.
   */
  private Query _query;
  private MilanIO _milanIO;
  private List<Payor> _payors;
  private List<Client> _clients;
  private List<Region> _regions;
  private List<Lookup> _credentials;
  private List<Facility> _facilities;
  private List<User> _users;
  private ReportsPanel _reditor;
  /**
   * Set only by setCallBack, which also makes Cancel visible, so the Cancel handler never runs
   * before this is assigned.
   */
  private CallBack _fn;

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
  private JComboBox _credential;
  private JComboBox _facility;
  private JComboBox _user;
  private JComboBox _extra1;
  private JComboBox _extra2;
  private JComboBox _extra3;

  private DateTimeEditor _date;


  /**
   * Choices offered by all three Extra Result combos; readScreen passes each selected string into
   * the query unchanged.
   */
  private String[] _extraFields = {
        "Credentials",
        "LegacyID",
        "Payscale",
        "Region",
        "RenderingNPI",
        "Taxonomy",
        "ZipCode",
  };




  /**
   * Each choice list is built first and sorted, then copied into its combo with toArray, so later
   * changes to a list do not reach its combo.
   */
  public TherapistReport(ReportsPanel reditor, Session session, MilanIO mIO)
  {
    _session = session;
    _milanIO = mIO;
    _reditor = reditor;

    _totalRows = new JLabel("Results: 0");
    _name = UIUtils.createTextField(0);
    _date = new DateTimeEditor(false, false, "Date");

    _payors = new ArrayList<Payor>(10);
    _clients =  new ArrayList<Client>(10);
    _regions = new ArrayList<Region>(10);
    _credentials = new ArrayList<Lookup>(10);
    _facilities = new ArrayList<Facility>(10);
    _users = new ArrayList<User>(10);
    _extra1 = new JComboBox(_extraFields);
    _extra2 = new JComboBox(_extraFields);
    _extra3 = new JComboBox(_extraFields);

    _payors.add(Payor.getBogus());
    _payors.addAll(session.getPayors());

    // The provider list holds only the logged-in user's client and gets no placeholder entry.
    _clients.add(_session.getUser().getClient());

    _regions.add(Region.getBogusA());
    _regions.addAll(_session.getRegions());

    _facilities.add(Facility.getBogus());
    _facilities.addAll(_session.getUserFacilities());

    _users.add(User.getBogus());
    _users.addAll(_session.getUsers());

    try
    {
      // A placeholder credential with id 0; if building it throws, the exception is ignored and
      // the list holds only the session's credentials.
      _credentials.add(new Lookup(new Lookup.LookupType("Credential"), 0, " *ANY*", false));
    }
    catch (Exception e1) {}
    _credentials.addAll(_session.getCredentials());

    // The placeholders sort together with the real entries, so index 0 is only the placeholder
    // while its label sorts first; the payors, regions and facilities are sorted after theirs.
    Collections.sort(_payors.subList(1, _payors.size()), new OrderByToStringIgnoreCase());
    Collections.sort(_clients);
    Collections.sort(_regions.subList(1, _regions.size()), new OrderByToStringIgnoreCase());
    Collections.sort(_credentials, new OrderByToStringIgnoreCase());
    Collections.sort(_facilities.subList(1, _facilities.size()));
    Collections.sort(_users);

    _payor = new JComboBox(_payors.toArray());
    _client = new JComboBox(_clients.toArray());
    _region = new JComboBox(_regions.toArray());
    _credential = new JComboBox(_credentials.toArray());
    _facility = new JComboBox(_facilities.toArray());
    _user = new JComboBox(_users.toArray());

    // Pressing Enter in the name field runs the same search as the Search button.
    _name.addActionListener(new AbstractAction()
    {
      public void actionPerformed(ActionEvent event)
      {
        search();
      }
    });

    Query.QueryType qt = null;
    try
    {
      // The same report type that readScreen builds; its R1 struct supplies the table's columns.
      qt = new Query.QueryType(new ReportStruct(), "Therapist");
    }
    catch (Exception e) {}


    _table = new JTable(_tableModel = new TableListModel(qt.getR1Struct()));
    _tableModel.setTable(_table);
    _tableModel.addMouseListenerToHeaderInTable(_table);

    _table.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent event)
      {
        // Opening a therapist is limited to admins, as is the View button below; either a double
        // click or a middle-button click opens it.
        if (!_session.hasPerm(Session.Perm.ADMIN))
          return;
        if (event.getClickCount() == 2 || event.getButton() == MouseEvent.BUTTON2)
        {
          view();
        }
      }
    });

    JScrollPane tablePane = new JScrollPane(_table);

    _clear = new JButton(new AbstractAction("Clear")
    {
      public void actionPerformed(ActionEvent event)
      {
        clear();
      }
    });

    _defaults = new JButton(new AbstractAction("Defaults")
    {
      public void actionPerformed(ActionEvent event)
      {
        defaults();
      }
    });

    _search = new JButton(new AbstractAction("Search")
    {
      public void actionPerformed(ActionEvent event)
      {
        search();
      }
    });

    _view = new JButton(new AbstractAction("View")
    {
      public void actionPerformed(ActionEvent event)
      {
        view();
      }
    });

    _print = new JButton(new AbstractAction("Print/Export")
    {
      public void actionPerformed(ActionEvent event)
      {
        print();
      }
    });

    _cancel = new JButton(new AbstractAction("Cancel")
    {
      public void actionPerformed(ActionEvent event)
      {
        _fn.perform();
      }
    });

    _clear.setMnemonic(KeyEvent.VK_C);
    _defaults.setMnemonic(KeyEvent.VK_D);
    _search.setMnemonic(KeyEvent.VK_S);
    _print.setMnemonic(KeyEvent.VK_P);
    _view.setMnemonic(KeyEvent.VK_V);
    _cancel.setMnemonic(KeyEvent.VK_N);
    _cancel.setVisible(false);

    this.setLayout(new GridBagLayout());

    // Rows 0 to 3 hold the filters as label and control pairs across six columns; row 4 is the
    // button bar, row 5 the table, which is the only row with vertical weight, and row 6 holds
    // View.
    add(new JLabel("Payor"), new GBC(0,0,1,1,0,0,GridBagConstraints.WEST,1));
    add(_payor, new GBC(1,0,1,1,0,0,GridBagConstraints.WEST,1));
    add(new JLabel("Provider"), new GBC(2,0,1,1,0,0,GridBagConstraints.WEST,1));
    add(_client, new GBC(3,0,1,1,0,0,GridBagConstraints.WEST,1));
    add(new JLabel("Credential"), new GBC(4,0,1,1,0,0,GridBagConstraints.WEST,1));
    add(_credential, new GBC(5,0,1,1,0,0,GridBagConstraints.WEST,1));

    add(new JLabel("Region"), new GBC(0,1,1,1,0,0,GridBagConstraints.WEST,1));
    add(_region, new GBC(1,1,1,1,0,0,GridBagConstraints.WEST,1));
    add(new JLabel("Facility"), new GBC(2,1,1,1,0,0,GridBagConstraints.WEST,1));
    add(_facility, new GBC(3,1,1,1,0,0,GridBagConstraints.WEST,1));
    add(new JLabel("User"), new GBC(4,1,1,1,0,0,GridBagConstraints.WEST,1));
    add(_user, new GBC(5,1,1,1,0,0,GridBagConstraints.WEST,1));

    add(new JLabel("Name"), new GBC(0,2,1,1,0,0,GridBagConstraints.WEST,1));
    add(_name, new GBC(1,2,3,1,0,0,GridBagConstraints.WEST,1));
    add(new JLabel("Date"), new GBC(4,2,1,1,0,0,GridBagConstraints.WEST,1));
    add(_date, new GBC(5,2,1,1,0,0,GridBagConstraints.WEST,1));

    add(new JLabel("Extra Result 1"), new GBC(0,3,1,1,0,0,GridBagConstraints.WEST,1));
    add(_extra1, new GBC(1,3,1,1,0,0,GridBagConstraints.WEST,1));
    add(new JLabel("Extra Result 2"), new GBC(2,3,1,1,0,0,GridBagConstraints.WEST,1));
    add(_extra2, new GBC(3,3,1,1,1,0,GridBagConstraints.WEST,1));
    add(new JLabel("Extra Result 3"), new GBC(4,3,1,1,0,0,GridBagConstraints.WEST,1));
    add(_extra3, new GBC(5,3,1,1,0,0,GridBagConstraints.WEST,1));

    JPanel cPanel = new JPanel(new GridBagLayout());

    cPanel.add(_search, new GBC(0,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE));
    cPanel.add(_defaults, new GBC(1,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE));
    cPanel.add(_clear, new GBC(2,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE));
    cPanel.add(_totalRows, new GBC(3,0,1,1,1,0,GridBagConstraints.EAST,GridBagConstraints.NONE));
    cPanel.add(_print, new GBC(4,0,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE));
    cPanel.add(_cancel, new GBC(5,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE));

    JPanel bPanel = new JPanel(new GridBagLayout());

    // Non-admins never see View, but search and clear still enable and disable it.
    if (_session.hasPerm(Session.Perm.ADMIN))
      bPanel.add(_view, new GBC(0,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE));

    add(cPanel, new GBC(0,4,6,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(0, 0, 0, 0)));
    add(tablePane, new GBC(0,5,6,1,1,.5,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(0, 0, 0, 0)));
    add(bPanel, new GBC(0,6,6,1,1,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0, 0, 0, 0)));

    defaults();
  }

  public JComponent getComponent()
  {
    return this;
  }

  public void setCallBack(CallBack fn)
  {
    _fn = fn;
    _cancel.setVisible(true);
  }

  /**
   * Parameters 2 to 7 map to user, client, facility, payor, credential and region, the same slots
   * readScreen fills. The loops do not break, so the last matching item wins, and an id with no
   * match keeps the entry that clear chose. Returns search's result: true only if rows came back.
   */
  public boolean runQuery(Query query)
  {
    clear();

    for (int ndx = 0; ndx < _user.getItemCount(); ndx++)
    {
      if (query.getIntParam2() == ((User)_user.getItemAt(ndx)).getId())
        _user.setSelectedIndex(ndx);
    }
    for (int ndx = 0; ndx < _client.getItemCount(); ndx++)
    {
      if (query.getIntParam3() == ((Client)_client.getItemAt(ndx)).getId())
        _client.setSelectedIndex(ndx);
    }
    for (int ndx = 0; ndx < _facility.getItemCount(); ndx++)
    {
      if (query.getIntParam4() == ((Facility)_facility.getItemAt(ndx)).getId())
        _facility.setSelectedIndex(ndx);
    }
    for (int ndx = 0; ndx < _payor.getItemCount(); ndx++)
    {
      if (query.getIntParam5() == ((Payor)_payor.getItemAt(ndx)).getId())
        _payor.setSelectedIndex(ndx);
    }
    for (int ndx = 0; ndx < _credential.getItemCount(); ndx++)
    {
      if (query.getIntParam6() == ((Lookup)_credential.getItemAt(ndx)).getId())
        _credential.setSelectedIndex(ndx);
    }
    for (int ndx = 0; ndx < _region.getItemCount(); ndx++)
    {
      if (query.getIntParam7() == ((Region)_region.getItemAt(ndx)).getId())
        _region.setSelectedIndex(ndx);
    }

    // A null date leaves the field empty as clear set it, rather than today's date as defaults
    // would.
    if (query.getDateParam1() != null)
      _date.setDateTime(query.getDateParam1());

    if (query.getStrParam1() != null)
      _name.setText(query.getStrParam1());

    _totalRows.setText("Results: 0");
    _tableModel.setValues(new ArrayList());
    _view.setEnabled(false);
    _print.setEnabled(false);

    return search();
  }


  /**
   * Reads every selected entry's id, placeholders included, and passes them in the order 0, user,
   * client, facility, payor, credential, region, 0; then the date, three nulls, the name text, the
   * three extra fields, an empty string and the session's time zones. runQuery depends on this
   * slot order.
   */
  private Query readScreen() throws Exception
  {
    int n1 = ((Payor)_payor.getSelectedItem()).getId();
    int n2 = ((Client)_client.getSelectedItem()).getId();
    int n3 = ((Region)_region.getSelectedItem()).getId();
    int n4 = ((Lookup)_credential.getSelectedItem()).getId();
    int n5 = ((Facility)_facility.getSelectedItem()).getId();
    int n6 = ((User)_user.getSelectedItem()).getId();
    String s1 = (String)_extra1.getSelectedItem();
    String s2 = (String)_extra2.getSelectedItem();
    String s3 = (String)_extra3.getSelectedItem();
    return new Query(new Query.QueryType(new ReportStruct(), "Therapist"), 0, n6, n2, n5, n1, n4, n3, 0, _date.getDateTime(), null, null, null, _name.getText(), s1, s2, s3, "", _session.getTimeZones());
  }

  private void clear()
  {
    // Drops the last query, so print works through a placeholder query until the next search.
    _query = Query.getBogus();

    _payor.setSelectedIndex(0);
    _client.setSelectedIndex(0);
    _region.setSelectedIndex(0);
    _credential.setSelectedIndex(0);
    _facility.setSelectedIndex(0);
    _user.setSelectedIndex(0);
    _extra1.setSelectedIndex(0);
    // Default extra results are index 0 "Credentials", index 3 "Region" and index 2 "Payscale".
    _extra2.setSelectedIndex(3);
    _extra3.setSelectedIndex(2);
    
    
    _date.setDateTime((DateTime)null);
    _name.setText("");
    _totalRows.setText("Results: 0");
    _tableModel.setValues(new ArrayList());

    // When a list holds exactly two entries, index 1 is selected instead of index 0; the payor
    // list has no such rule.
    if (_clients.size() == 2)
      _client.setSelectedIndex(1);
    if (_regions.size() == 2)
      _region.setSelectedIndex(1);
    if (_credentials.size() == 2)
      _credential.setSelectedIndex(1);
    if (_users.size() == 2)
      _user.setSelectedIndex(1);
    if (_facilities.size() == 2)
      _facility.setSelectedIndex(1);

    _view.setEnabled(false);
    _print.setEnabled(false);
  }

  /**
   * Same as clear except that the date is set to the current time, which is how the panel starts.
   */
  private void defaults()
  {
    clear();
    _date.setDateTime(new DateTime());
  }

  /**
   * Returns true only when the query returns at least one row. On any outcome the row count is
   * rewritten and View and Print are disabled first; they are enabled only for a non-empty result.
   */
  public boolean search()
  {
    List l = new ArrayList();
    List sList = new ArrayList(1);

    try
    {
      try
      {
        _query = readScreen();
      }
      catch (Exception ee)
      {
        // A failure while reading the form shows its message and returns false before the cursor,
        // table or count are touched.
        MsgDlg.showError(this, ee.getMessage());
        return false;
      }

      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      _milanIO.runQuery(_query, false);
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

      l = _query.getResult1();
      sList = _query.getResult2();
    }
    catch (Exception ee)
    {
      // The cursor is reset here too, because an exception from runQuery skips the reset above.
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      MsgDlg.showException(this, ee);
    }
    // On a query failure l is still the empty list, so the count reads "Results: 0"; with 12 rows
    // it reads "Results: 12".
    _totalRows.setText("Results: " + l.size());
    _tableModel.setValues(l);
    _view.setEnabled(false);
    _print.setEnabled(false);
    if (l.size() > 0)
    {
      _tableModel.setValues(l);
      _view.setEnabled(true);
      _print.setEnabled(true);
      return true;
    }

    return false;
  }

  private void view()
  {
    // Exactly one selected row is required; zero rows or several rows show an error.
    int rows[] = _table.getSelectedRows();

    if (rows.length == 1)
    {
      List list = _session.getUserTherapists();
      // Column 0 of the model holds the therapist id as an Integer and is matched against the
      // session's therapists; an id with no match does nothing.
      Integer i = (Integer)_tableModel.getValueAt(rows[0], 0);

      for (Iterator it = list.iterator(); it.hasNext(); )
      {
        Therapist t = (Therapist)it.next();

        if (t.getId() == i.intValue())
        {
          Therapist t1 = null;

          try
          {
            t1 = TherapistDialog.showDialog(null, t, _session, _milanIO);
          }
          catch (Exception e)
          {
            MsgDlg.showException(this, e);
          }
          // A new search runs only when the dialog returns a therapist that differs from the
          // original by equals; a null result, including one caused by an exception, leaves the
          // table as it is.
          if (t1 != null && !t1.equals(t))
            search();
          break;
        }
      }
    }
    else
    {
      MsgDlg.showError(this, "Single selection required.", "Error");
    }
  }

  private void print()
  {
    // Export is option 0, which maps to YES_OPTION, and Report is option 1, which maps to
    // NO_OPTION; Cancel or closing the dialog does nothing.
    int answer = JOptionPane.showOptionDialog(this, "Export saves the report to a CSV file, Report prints the report.", "Print/Export Options", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, new String[] {"Export", "Report", "Cancel"}, "Report");

    if (answer == JOptionPane.YES_OPTION)
    {
      // Not wrapped in a try, so any exception from saveMe goes to the button's action handler
      // instead of an error dialog.
      _query.saveMe(_tableModel.getValues());
    }
    else if (answer == JOptionPane.NO_OPTION)
    {
      try
      {
        _query.print(_tableModel.getValues());
      }
      catch (Exception e)
      {
        MsgDlg.showException(this, e);
      }
    }
  }
}
