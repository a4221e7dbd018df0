/*
 * Provides the shared Swing search screen for reports that filter query results by patient and a
 * start and end date, with subclasses adding their own filter rows and deciding what View and Open
 * Chart do. A subclass turns its widgets into a Query in readScreen; search sends that query
 * through MilanIO, fills the results table from the query's first result list and enables View and
 * Open Chart only when rows came back. runQuery lets a caller load a saved query into the widgets
 * and then search. clear and defaults reset the shared widgets, and subclasses extend both to
 * reset their own.
 */
package dvns.milan.reports;

import dvns.data.Query;
import dvns.gui.LinkBox;
import dvns.gui.MsgDlg;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.components.TableListModel;
import dvns.milan.data.Patient;
import dvns.milan.data.Session;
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
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.joda.time.DateTime;

public abstract class LOTLOCReport extends JPanel implements Report {

   protected Session _session;
   protected Query _query;
   protected MilanIO _milanIO;
   /**
    * Gives the results table its columns through getR1Struct in the constructor; the subclasses
    * build a fresh query type in readScreen rather than reusing this one.
    */
   protected Query.QueryType _queryType;
   protected ReportsPanel _reditor;
   /**
    * Set by setCallBack and run by the Cancel button; subclasses also run it in open to close this
    * panel after handing the query to the reports panel.
    */
   protected CallBack _dispose;
   protected TableListModel _tableModel;

   protected JTable _table;
   protected List<Patient> _patients;
   protected LinkBox<Patient> _patient;
   protected JButton _view, _clear, _defaults, _open, _search, _cancel;
   protected JLabel _totalRows;
   protected DateTimeEditor _startDate, _endDate;

   /**
    * Implementations clear the screen, load the given query's parameters into the widgets and
    * return the result of search, which is true only when rows were found.
    */
   public abstract boolean runQuery(Query query);

   /**
    * Resets through clear first, then sets a window from 30 days before now to 14 days after now;
    * run at noon on day 40, start becomes noon of day 10 and end noon of day 54.
    */
   protected void defaults() {

      clear();
      _startDate.setDateTime(new DateTime().minusDays(30));
      _endDate.setDateTime(new DateTime().plusDays(14));
   }

   /**
    * Builds the query from the current widget values; an exception thrown here becomes an error
    * dialog showing its message, and search returns false without running anything.
    */
   protected abstract Query readScreen() throws Exception;

   public JComponent getComponent() { return this; }

   /**
    * The Cancel button is hidden by the constructor and made visible only here, once there is a
    * callback for its action to run.
    */
   public void setCallBack(CallBack cb) {
      _dispose = cb;
      _cancel.setVisible(true);
   }

   protected void clear() {

      _query = Query.getBogus();

      _startDate.setDateTime(null);
      _endDate.setDateTime(null);
      // Empties the results and disables View and Open Chart, since neither has a row to act on.
      _totalRows.setText("Results: 0");
      _tableModel.setValues(new ArrayList<>());
      _view.setEnabled(false);
      _open.setEnabled(false);
   }

   /**
    * Returns true only when the query ran and returned at least one row. A failed readScreen
    * returns false before the table is touched, while a failure from MilanIO shows the exception
    * and falls through with the empty lists, so the table is emptied and the count reads 0.
    */
   public boolean search() {

      List r1 = new ArrayList();
      List r2 = new ArrayList(1);
      try {

         try {
            _query = readScreen();
         }
         catch (Exception e) {
            MsgDlg.showError(this, e.getMessage());
            return false;
         }
         this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         try {
            _milanIO.runQuery(_query, false);
         }
         finally {
            // The default cursor comes back whether or not runQuery throws.
            this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
         }
         // Only the first result list feeds the table; its columns follow the structure handed to
         // the TableListModel in the constructor.
         r1 = _query.getResult1();
         r2 = _query.getResult2();
      }
      catch (Exception e) {
         MsgDlg.showException(this, e);
      }
      _totalRows.setText("Results: " + r1.size());
      _tableModel.setValues(r1);
      // Both buttons are disabled first and re-enabled below only when there are rows, so a search
      // with no hits leaves nothing to view or open.
      _view.setEnabled(false);
      _open.setEnabled(false);
      if (r1.size() > 0) {
         _tableModel.setValues(r1);
         _view.setEnabled(true);
         _open.setEnabled(true);
         return true;
      }
      return false;
   }

   protected abstract void view();

   protected abstract void open();

   /**
    * offset makes room for the subclass's filter rows: the button row goes at 4 + offset and the
    * results just below it, and empty grid rows take no space in GridBagLayout. LOTReport passes 2
    * and fills rows 1 and 2, so its buttons land on row 6 and its results on row 7.
    */
   public LOTLOCReport(ReportsPanel reditor, Session session, MilanIO milanIO, Query.QueryType queryType, int offset) {

      _session = session;
      _milanIO = milanIO;
      _reditor = reditor;
      _queryType = queryType;
      _totalRows = new JLabel("Results: 0");
      _patients = new ArrayList<Patient>(100);
      // The placeholder patient is added ahead of the session's patients and then sorted with them
      // by case-insensitive toString, so its final position depends on its text.
      _patients.add(Patient.getBogus());
      _patients.addAll(_session.getPatients());
      Collections.sort(_patients, new OrderByToStringIgnoreCase());
      _patient = new LinkBox<Patient>(_patients, true);
      _startDate = new DateTimeEditor(null, null, null,
              true, false, false, _session.isDifferentTimeZone(),
              "Start Date", _session.getUserCustomTZ(), _session.getFacZones());

      _endDate = new DateTimeEditor(null, null, null,
              true, false, false, _session.isDifferentTimeZone(),
              "End Date", _session.getUserCustomTZ(), _session.getFacZones());

      // The model is built from the query type's result structure and assigned inline, so
      // _tableModel exists before the listeners, clear and search use it.
      _table = new JTable(_tableModel = new TableListModel(queryType.getR1Struct()));
      _tableModel.setTable(_table);
      _tableModel.addMouseListenerToHeaderInTable(_table);
      // A double click, or a click with the middle button, runs view, but only for sessions
      // holding the EDITPATIENT permission.
      _table.addMouseListener(new MouseAdapter() {
         public void mouseClicked(MouseEvent e) {
            if (_session.hasPerm(Session.Perm.EDITPATIENT) && (e.getClickCount() == 2 || e.getButton() == 2)) {
               view();
            }
         }
      });
      JScrollPane p = new JScrollPane(_table);

      _clear = new JButton(new AbstractAction("Clear") {
         public void actionPerformed(ActionEvent e) { clear(); }
      });

      _defaults = new JButton(new AbstractAction("Defaults") {
         public void actionPerformed(ActionEvent e) { defaults(); }
      });

      _search = new JButton(new AbstractAction("Search") {
         public void actionPerformed(ActionEvent e) { search(); }
      });

      _view = new JButton(new AbstractAction("View") {
         public void actionPerformed(ActionEvent e) { view(); }
      });

      _cancel = new JButton(new AbstractAction("Cancel") {
         public void actionPerformed(ActionEvent e) { _dispose.perform(); }
      });

      _open = new JButton(new AbstractAction("Open Chart") {
         public void actionPerformed(ActionEvent e) { open(); }
      });
      _clear.setMnemonic(KeyEvent.VK_C);
      _defaults.setMnemonic(KeyEvent.VK_D);
      _search.setMnemonic(KeyEvent.VK_S);
      // View takes E and Cancel takes N because C is already used by Clear.
      _view.setMnemonic(KeyEvent.VK_E);
      _cancel.setMnemonic(KeyEvent.VK_N);
      _open.setMnemonic(KeyEvent.VK_O);
      _cancel.setVisible(false);
      this.setLayout(new GridBagLayout());

      this.add(new JLabel("Patient"), new GBC(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
      this.add(_patient, new GBC(1, 0, 1, 1, .5, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
      this.add(new JLabel("Start Date"), new GBC(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
      this.add(_startDate, new GBC(3, 0, 1, 1, .5, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
      this.add(new JLabel("End Date"), new GBC(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
      this.add(_endDate, new GBC(5, 0, 1, 1, .5, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

      // rows between the first row and here are left for the subclass's own filters
      int j = 4 + offset;
      JPanel p1 = new JPanel(new GridBagLayout());
      p1.add(_search, new GBC(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      p1.add(_defaults, new GBC(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      p1.add(_clear, new GBC(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      p1.add(_totalRows, new GBC(3, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE));
      p1.add(_cancel, new GBC(5, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      this.add(p1, new GBC(0, j++, 6, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0)));

      JPanel p2 = new JPanel(new GridBagLayout());
      p2.setBorder(BorderFactory.createTitledBorder("Results"));
      p2.add(new JScrollPane(_table), new GBC(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH));

      JPanel p3 = new JPanel(new GridBagLayout());
      p3.add(_view, new GBC(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      // Open Chart is always created and is enabled by search, but it is only placed on screen for
      // sessions with the CHARTVIEW permission.
      if (_session.hasPerm(Session.Perm.CHARTVIEW)) {
         p3.add(_open, new GBC(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      }
      p2.add(p3, new GBC(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      this.add(p2, new GBC(0, j++, 6, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0)));
   }
}
