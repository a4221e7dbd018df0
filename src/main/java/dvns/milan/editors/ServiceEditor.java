/*
 * Shows a chart's progress notes (services) in a table inside a titled panel, with buttons for a
 * new note, viewing all notes, FaxNotes form entry, cloning, paraprofessional daily entry and any
 * custom operations from ServiceOp.getOps. Edits go to a working list, _newList: revert() reloads
 * it from the chart, addService() and putService() change it, and apply() copies it back into the
 * chart's own service list. Table rows are rebuilt from that list by getServiceList(), newest
 * first, in the column order set by getServiceStruct(). Operations reach the editor through
 * SRSource, whose SRIterator walks the selected rows; after a save, edit or delete the shared
 * selection listener re-evaluates each button's enabled state.
 */
package dvns.milan.editors;

import dvns.data.CustomTimeZone;
import dvns.data.Query;
import dvns.data.VBitSet;
import dvns.gui.MsgDlg;
import dvns.gui.components.TableListModel;
import dvns.milan.data.ACL;
import dvns.milan.data.Chart;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Service;
import dvns.milan.data.ServiceEvent;
import dvns.milan.data.ServiceSequence;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.io.MilanIO;
import dvns.milan.reports.PrintParaDaily;
import dvns.milan.reports.PrintService;
import dvns.milan.reports.ServiceDetailedReport;
import dvns.milan.reports.ServiceIO;
import dvns.milan.reports.ServiceReport;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.GridBagConstants;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

//------------------------------------------------------------------------
public class ServiceEditor extends JPanel implements Editor
{
  //--Fields
  protected boolean                     _rw;
  protected JTable                      _services;
  protected TableListModel              _svcModel;
  /**
   * Listener built in init() that calls setEnabled() on every operation; it is also invoked
   * directly with a null event after saves, deletes and must-read handling, so the buttons follow
   * the current data.
   */
  protected ListSelectionListener       _svcListener;

  private   ChartPanel                  _patientEditor;
  private   Chart                       _chart;
  private   Session                     _session;
  private   ServiceIO                   _serviceIO;
  private   MilanIO                     _io;
  /**
   * Working copy of the chart's services shown in the table: revert() refills it from the chart,
   * addService() appends, putService() swaps entries by id, and apply() copies it back into the
   * chart. Services not yet stored carry ids of zero or below.
   */
  private   List<Service>               _newList;

  //------------------------------------------------------------------------
  public ServiceEditor(ChartPanel patientEditor, Session session, MilanIO io, Chart chart)
  {
    // Editing requires both an online connection and the NOTEEDIT permission; isEditable() reports
    // this value.
    _rw              = (io.isOnline() && session.hasPerm(Session.Perm.NOTEEDIT));
    _session         = session;
    _patientEditor   = patientEditor;
    _io              = io;
    _chart           = chart;
    _serviceIO       = new ServiceIO(session, io);
    _newList         = new ArrayList<Service>();;
    // FaxNotes is offered only when editing is possible, the session may also generate fax notes,
    // and the user's client has note scanning.
    init(_rw && _session.hasPerm(Session.Perm.NOTEEDIT) && _session.hasPerm(Session.Perm.NOTEFAXGEN) && _session.getUser().getClient().hasNoteScan());
  }

  //------------------------------------------------------------------------
  protected void init(boolean faxOk)
  {
    // The model's columns come from getServiceStruct(), and every row later passed through
    // setValues() must follow that order.
    _svcModel = new TableListModel(getServiceStruct());
    _services = new JTable(_svcModel);
    _svcModel.setTable(_services);
    _svcModel.addMouseListenerToHeaderInTable(_services);
    JPanel p           = new JPanel(new GridBagLayout());
    p.setBorder(BorderFactory.createTitledBorder("Services"));
    JScrollPane sp     = new JScrollPane(_services);
    p.add(sp, new GBC(0,0,1,1,1.0,1.0,GBC.CENTER,GBC.BOTH,GridBagConstants.NO_INSETS));
    // A zero preferred size keeps the table's own size from driving the layout, so the scroll pane
    // takes the space its GridBag weights give it.
    sp.setPreferredSize(new Dimension(0,0));

    // Buttons are created in this list's order: New, View All, FaxNotes, Clone, ParaDaily, then
    // custom ops, each present only when its condition holds. The listeners below capture this
    // same list.
    ArrayList<ServiceOp> ops = new ArrayList<ServiceOp>();
    if(getSession().hasPerm(Session.Perm.NOTEEDIT))
      ops.add(new New( new SRSource(getSession())));
    ops.add(new ViewAll( new SRSource(getSession())));
    if(_rw && faxOk)
      ops.add(new NewForms( new SRSource(getSession())));
    if(getSession().hasPerm(Session.Perm.NOTEEDIT))
      if(getSession().hasPerm(Session.Perm.NOTECLONE))
        ops.add(new Clone( new SRSource(getSession())));
    // Paraprofessional therapists are those linked to the patient today who also hold an ACL entry
    // with the fixed item A code, naming them as item B, that is in force today, meaning effective
    // on or before and expiring on or after the current date. A therapist matched by several
    // entries is kept once because paras is a set.
    List<Therapist> therapists = getSession().getPatientTherapists(this._chart.getPatient().getId(), new LocalDate());
    Set<Therapist> paras = new HashSet<Therapist>();;
    for (Therapist t : therapists)
    {
      List<ACL> acl = this.getSession().getCredentialThera();
      for (ACL a : acl)
      {
      if ( (a.getItemA() == 113)
      && (t.getId() == a.getItemB())
      &&  (a.getExpires().compareTo(new LocalDate()) >= 0)
      &&  (a.getEffective().compareTo(new LocalDate()) <= 0)
      )
      {
        paras.add(t);
      }
    }
    }
    // The ParaDaily button appears only when at least one such therapist was found, and it keeps
    // this set for its dialog.
    if (paras.size() > 0)
      ops.add(new ServiceEditor.ParaDaily( new SRSource(getSession()), paras));
    // Custom operations are appended after the built-in ones and receive their own source bound to
    // this editor.
    ServiceOp[] customOps = ServiceOp.getOps( new SRSource(getSession() ));
    for(ServiceOp sop:customOps)
      ops.add(sop);

    JPanel bp = new JPanel(new GridBagLayout());
    for(ServiceOp sop:ops)
      bp.add(new JButton(sop));
    p.add(bp, new GBC(0,1,1,1,0.0,0.0,GBC.WEST,GBC.NONE));
    // Add Selection Listener
    _svcListener = new ListSelectionListener()
            {
              public void valueChanged(ListSelectionEvent e)
              {
                try
                {
                  for(ServiceOp op:ops)
                    op.setEnabled();
                  
                }
                catch(Exception ex) {ex.printStackTrace();}
              }
            };
    _services.getSelectionModel().addListSelectionListener(_svcListener);
    _services.setColumnSelectionAllowed(false);

    // Allow user to double-click to view/edit
    {
      _services.addMouseListener(new MouseAdapter()
      {
        public void mouseClicked(MouseEvent me)
        {
          // A double click or a middle-button click runs every operation whose string form is
          // View/Edit through view(), which shows an error instead when that operation is
          // disabled.
          if(me.getClickCount() == 2 || me.getButton() == MouseEvent.BUTTON2)
            for(ServiceOp op:ops)
              if(op.toString().equals("View/Edit"))
                view(op);
        }
      });
    }
    // Calling the listener once with a null event sets each button's initial enabled state before
    // any row is selected.
    _svcListener.valueChanged(null);

    // Layout...
    setLayout(new GridBagLayout());
    add(new JScrollPane(p), new GBC(0,0,1,1,1.0,1.0,GBC.WEST,GBC.BOTH));

    // revert() loads the chart's services into _newList and the table, so the editor starts in
    // step with the chart.
    revert();
  } // END init

  //------------------------------------------------------------------------
  // Returns true if there are any notes that have been entered that the
  // therapist has not yet read, AND the client has 'Must Read' enabled.
  public final boolean notesExistWithMustRead()
  {
    if(!getSession().getUser().getClient().hasNoteMustRead())
      return false;
    // Works on an array snapshot of the chart's services and skips any element that is not a
    // Service; the first current sequence carrying the MustRead flag ends the search.
    final Object[] obj = getChart().getServices().toArray();
    for(Object o:obj)
      if(o instanceof Service)
      {
        Service s = (Service)o;
        if(s.getCurrent().getFlag(ServiceSequence.Flags.MustRead.getId()))
          return true;
      }
    return false;
  }

  //------------------------------------------------------------------------
  public final void handleMustReadFirst(Component parent)
  {
      MustReadDialog.show(parent,this);
  }

  //**************************************************************************
  // Private                                                                 *
  //**************************************************************************
  //------------------------------------------------------------------------
  private void view(Action op)
  {
    // Runs the operation with a null event when it is enabled; otherwise tells the user that a
    // single selection is needed.
    if(op.isEnabled())
      op.actionPerformed(null);
    else
      MsgDlg.showError(this, "Single selection required.");
  }

  //**************************************************************************
  // Editor                                                                  *
  //**************************************************************************
  public void runReport(ReportStruct.ReportType type, Query q)
  {
    
  }
  //------------------------------------------------------------------------
  public void changeClient()
  {
    
  }

  //------------------------------------------------------------------------
  public JComponent getComponent()
  {
    return this;
  }

  //------------------------------------------------------------------------
  public boolean isEditable()
  {
    return _rw;
  }

  //------------------------------------------------------------------------
  public boolean clobberCheck(boolean warn)
  {
    // With warn set the editor never blocks; otherwise it asks checkValues(), which here always
    // returns null, so both paths end in true.
    if(warn)
      return true;
    Object err = checkValues(false);
    if(err == null)
      return true;
    if(JOptionPane.showConfirmDialog(this, "Error: " + err.toString() + "\nDiscard changes?", "Unable to Save", JOptionPane.YES_NO_OPTION) !=
       JOptionPane.YES_OPTION)
      return false;
    return true;
  }

  //------------------------------------------------------------------------
  public List<JTextComponent> getFields()
  {
    return null;
  }

  //**************************************************************************
  // ServiceEditor                                                           *
  //**************************************************************************
  //------------------------------------------------------------------------
  protected Session getSession()
  {
    return _session;
  }

  //------------------------------------------------------------------------
  protected ServiceIO getServiceIO()
  {
    return _serviceIO;
  }

  //------------------------------------------------------------------------
  protected boolean isChartSaved()
  {
    // The chart counts as saved only when hasChanges() reports no changes; a failed check counts
    // as not saved.
    try
    {
      return !_patientEditor.hasChanges();
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return false;
    }
  }

  //------------------------------------------------------------------------
  public void newForms()
  {
    if(_chart.hasPartial())
    {
      ServiceFormDialog.show(ServiceEditor.this, _session, _chart, _io);
    }
    else
    {
      // Without a partial treatment plan the user is offered to create one; only a Yes opens
      // TxPlanDialog, and the fax form dialog is not shown in this call either way.
      int res = JOptionPane.showConfirmDialog(this,
                                              "A partial treatment plan must be entered in\n"+
                                              "order to enter progress notes. Would you like\n" +
                                              "to enter a partial treatment plan now?",
                                              "Enter Partial TxPlan Now?",
                                              JOptionPane.YES_NO_CANCEL_OPTION);
      if(res == JOptionPane.YES_OPTION)
        TxPlanDialog.show(this,
                          _session,
                          _io,
                          _patientEditor,
                          null,
                          true,
                          true,
                          false);
    }
  }

  //------------------------------------------------------------------------
  public void viewAll()
  {
    // The report is built for this patient's id and shown modally only when runQuery() returns
    // true; any exception is printed and shown to the user rather than passed on.
    ServiceReport report = new ServiceDetailedReport(null, _session, _io);
    try
    {
      Query.QueryType qt = new Query.QueryType(new ReportStruct(), "Patient");
      Query q      = new Query(qt, _chart.getPatient().getId(), 0, 0, 0, 0, 0,
                               6, 0, null, null, null, null, "", "", "",
                               "", "", _session.getTimeZones());
      if(report.runQuery(q))
        ReportsPanel.doModalRpt(this, "Note Details", report);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      MsgDlg.showException(this, e);
    }
  }

  //------------------------------------------------------------------------
  public Chart getChart()
  {
    return _chart;
  }

  //------------------------------------------------------------------------
  public void newService(Component parent, Service template)
  {
    // Guards run in order: permission, partial treatment plan, then unread must-read notes; each
    // can end the call before a note dialog opens.
    if(!_session.hasPerm(Session.Perm.NOTEEDIT))
    {
      MsgDlg.showError(this, "You are not allowed to create a progress note.");
      return;
    }
    if(!_chart.hasPartial())
    {
      int res = JOptionPane.showConfirmDialog(this,
                                              "A partial treatment plan must be entered in\n"+
                                              "order to enter progress notes. Would you like\n" +
                                              "to enter a partial treatment plan now?",
                                              "Enter Partial TxPlan Now?",
                                              JOptionPane.YES_NO_CANCEL_OPTION);
      if(res == JOptionPane.YES_OPTION)
        TxPlanDialog.show(this,
                          _session,
                          _io,
                          _patientEditor,
                          null,
                          true,
                          true,
                          false);
      // The call ends here even after a plan was entered, so the user starts the new note again.
      return;
    }

    // Unread must-read notes are handled first through MustReadDialog, then the service data is
    // saved and the table refreshed so the recheck below sees the updated flags; a failed save
    // still refreshes the buttons and shows the error.
    if(notesExistWithMustRead())
    {
      handleMustReadFirst(parent);
      try
      {
        getServiceIO().save(false);
        _svcListener.valueChanged(null);
        checkValues(false);
      }
      catch(Exception e)
      {
        _svcListener.valueChanged(null);
        MsgDlg.showException(this, e);
      }
    }

    // Can't be done if there are unread notes
    _svcListener.valueChanged(null);
    // If must-read notes are still unread, no new note is started.
    if(notesExistWithMustRead())
    {
      return;
    }

    Service s;
    // Without a template the note starts from an empty sequence; with one, from a copy of the
    // template's current sequence.
    if(template == null)
      s = new Service(_chart, new ServiceSequence(null,null,null));
    else
      s = new Service(_chart, template.getCurrent().copy());
    // addService() ignores a null result, so a dialog that returns nothing adds no row.
    addService(ServiceDialog.show(parent, _session, _chart, s, _io));
  }

  //------------------------------------------------------------------------
  public void newParaDaily(Component parent, Set<Therapist> paras)
  {
    ParaDailyDialog dlg = ParaDailyDialog.showDialog(parent, _session, _chart, paras);
    // Nothing happens when the dialog or its service list is null. Each returned service is added
    // to the working list, then apply() commits the list to the chart before the daily sheet is
    // printed; an error from either step is shown as a message and the added services stay in the
    // working list.
    if ((dlg != null) && (dlg.getServices() != null))
    {
      List<Service> services = dlg.getServices();
      Service[] svcarray = services.toArray(new Service[services.size()]);
      for (Service service : svcarray)
      {
        System.err.println("adding Service " + service);
        addService(service);
      }
      try
      {
        this.apply();
        PrintParaDaily.print(this, dlg);
      }
      catch (Exception e)
      {
        MsgDlg.showError(parent, e.getMessage());
      }
    }
  }

  //------------------------------------------------------------------------
  public void addService(Service s)
  {
    if(s != null)
    {
      // A service with id zero gets a fresh negative id below every working id at or below the
      // running candidate. Example: with ids 5, -1 and -3 the candidate moves from -1 to -2 on -1
      // and to -4 on -3, so the new service gets -4 and 5 is ignored.
      if(s.getId() == 0)
      {
        int newId = -1;
        
        // Find the max (min) ID
        for(Service sv:_newList)
          if(sv.getId() <= newId)
            newId = sv.getId()-1;

        // The service is rebuilt with that id around the same current sequence, so the stored
        // object is not the caller's.
        s = new Service(_chart, newId, s.getCurrent());
      }

      _newList.add(s);
      _svcModel.setValues(getServiceList(_newList));
    }
  }

  //------------------------------------------------------------------------
  public void putService(Service s)
  {
    if(s != null)
    {
      // Replaces each working entry whose id matches s with s, keeping order; when no id matches,
      // nothing is added. The table is not refreshed here.
      List<Service> newList = new ArrayList<Service>();
      for(Service sv:_newList)
      {
        if(s.getId() == sv.getId())
          newList.add(s);
        else
          newList.add(sv);
      }
      _newList = newList;
    }
  }

  //**************************************************************************
  //**************************************************************************
  //**************************************************************************
  // Editor Interface
  //------------------------------------------------------------------------
  public Object checkValues(boolean disable)
  {
    // Only rebuilds the table from the working list; no validation happens, so the result is
    // always null.
    _svcModel.setValues(getServiceList(_newList));
    return null;
  }

  //------------------------------------------------------------------------
  public void revert()
  {
    _newList.clear();
    _newList.addAll(_chart.getServices());
    _svcModel.setValues(getServiceList(_newList));
  }

  //------------------------------------------------------------------------
  public void apply() throws Exception
  {
    // When offline, services with ids of zero or below are marked clean before being committed.
    if(!_io.isOnline())
    {
      for(Service s:_newList)
        if(s.getId() <= 0)
          s.getCurrent().setDirty(false);
    }

    // The chart's list is cleared and refilled in place, so anything holding that list sees the
    // new content.
    _chart.getServices().clear();
    _chart.getServices().addAll(_newList);

    _svcModel.setValues(getServiceList(_chart.getServices()));
  }

  //------------------------------------------------------------------------
  public boolean hasChanges() throws Exception
  {
    // Reports unsaved work as soon as any service in the working list is dirty; an empty list
    // means no changes.
    for(Service s:_newList)
      if(s.isDirty())
        return true;
    return false;
  }

  //**************************************************************************
  // TableList Model                                                         *
  //**************************************************************************
  //------------------------------------------------------------------------
  public class svcSort<T>
    implements Comparator<T>
  {
    /**
     * Orders by start date, latest first, then by id ascending. Example: two services starting at
     * the same moment with ids -2 and 7 sort as -2 then 7, and both follow any service starting
     * later.
     */
    public int compare(T t1, T t2)
    {
      Service s1 = (Service)t1;
      Service s2 = (Service)t2;
      int result;

      result = ((s2.getCurrent().getStartDate().compareTo(s1.getCurrent().getStartDate())));
      if (result != 0)
        return result;
      return new Integer(s1.getId()).compareTo(new Integer(s2.getId()));
    }
  }
  public List<List<Object>> getServiceList(List<Service> svcvec)
  {
    // Sorts a copy so the caller's list keeps its order.
    svcvec = new ArrayList<Service>(svcvec);
    Collections.sort(svcvec, new svcSort());
    List<List<Object>>     list = new ArrayList<List<Object>>();
    for (Service s : svcvec)
    {
      ServiceSequence cs    = s.getCurrent();
      // Each start date is shown in the zone stored with the sequence, falling back to the user's
      // custom zone when none is stored.
      final CustomTimeZone tz = (cs.getStartDateTZ() == null) ? _session.getUserCustomTZ() : cs.getStartDateTZ();

      final DateTime       sd = cs.getStartDate().withZone(tz.getZone());
      final List<Object>   o = new ArrayList<Object>(getServiceStruct().size());

      // Values are added in getServiceStruct() order; changed() in SRIterator writes the same ten
      // columns by index and must stay in step.
      o.add(new Integer(cs.getFlags().intValue()));
      o.add(new Integer(s.getId()));
      o.add(new Integer(s.getSequences().size()));
      o.add(cs.getFacility().toString());
      o.add(cs.getTherapist().toString());
      o.add(cs.getCodeGroup().toString());
      o.add(cs.getStatus().toString());
      o.add(DateUtils.JODA_RPT_DATETIME_FMT_TZ.print(sd));
      o.add(cs.getRptFlags());

      // Bill duration is divided by 60 for the Minutes column, so 5400 becomes 90.0.
      o.add(new Float(cs.getBillDuration()/60.0F));
      list.add(o);
    }

    return list;
  }

  //------------------------------------------------------------------------
  public List<String[]> getServiceStruct()
  {
    // Each entry gives a column's name, type and two sizes as read by TableListModel; the order
    // here fixes the column indexes used by getServiceList() and SRIterator.
    final List<String[]> cols = new ArrayList<String[]>();
    cols.add(new String[] {"IntFlags",     "INTKEY", "40", "8"});
    cols.add(new String[] {"Id",           "INT", "80", "8"});
    cols.add(new String[] {"Rv",           "INT", "40", "4"});
    cols.add(new String[] {"Facility",     "CHAR", "160", "16"});
    cols.add(new String[] {"Therapist",    "CHAR", "120", "12"});
    cols.add(new String[] {"Service",      "CHAR", "350", "35"});
    cols.add(new String[] {"Status",       "CHAR", "80", "8"});
    cols.add(new String[] {"Start",        "CHAR", "160", "16"});
    cols.add(new String[] {"Flags",        "CHAR", "50", "5"});
    cols.add(new String[] {"Minutes",      "FLOAT", "60", "6"});
    return cols;
  }

  //------------------------------------------------------------------------
  //------------------------------------------------------------------------
  //------------------------------------------------------------------------
  //------------------------------------------------------------------------
  //------------------------------------------------------------------------
  //------------------------------------------------------------------------
  //------------------------------------------------------------------------
  public class New extends ServiceOp
  {
    New(ServiceOp.Source source)
    {
      super(source, true);
      putValue(Action.NAME, "New");
    }
    public void setEnabled()
    {
      // Always enabled; newService() applies the permission, plan and must-read checks when it
      // runs.
      super.setEnabled(true);
    }
    public void perform() throws Exception
    {
      newService(_source.getParent(), null);
    }
  }

  //------------------------------------------------------------------------
  public class NewForms extends ServiceOp
  {
    NewForms(ServiceOp.Source source)
    {
      super(source, true);
      putValue(Action.NAME, "FaxNotes");
    }
    public void setEnabled()
    {
      super.setEnabled(true);
    }
    public void perform() throws Exception
    {
      newForms();
    }
  }

  //------------------------------------------------------------------------
  //------------------------------------------------------------------------
  public class ViewAll extends ServiceOp
  {
    ViewAll(ServiceOp.Source source)
    {
      super(source, true);
      putValue(Action.NAME, "View All");
    }
    public void setEnabled()
    {
      super.setEnabled(true);
    }
    public void perform()
    {
      // The wait cursor is restored after viewAll(), which handles its own exceptions.
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      viewAll();
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
  }

  //------------------------------------------------------------------------
  //------------------------------------------------------------------------
  public class Clone extends ServiceOp
  {
    Clone(ServiceOp.Source source)
    {
      super(source, true);
      putValue(Action.NAME, "Clone");
    }

    /**
     * Accepts any session and service info.
     */
    public boolean isEnabled(Session session, ServiceOp.ServiceInfo info)
    {
      return true;
    }
    public void perform() throws Exception
    {
      // Each selected row is loaded through getService() and passed as a template to newService(),
      // so every clone passes the same guards and opens its own dialog.
      for(ServiceOp.ServiceInfo info:_source)
        newService(_source.getParent(), info.getService());
    }
  }

  //------------------------------------------------------------------------
  //------------------------------------------------------------------------
  public class ParaDaily extends ServiceOp
  {
    Set<Therapist> _paras;
    ParaDaily(ServiceOp.Source source, Set<Therapist> paras)
    {
      super(source, true);
      putValue(Action.NAME, "ParaDaily");
      // Keeps the therapist set found in init() for the dialog opened by perform().
      _paras = paras;
    }

    public void setEnabled()
    {
      super.setEnabled(true);
    }
    public boolean isEnabled(Session session, ServiceOp.ServiceInfo info)
    {
      return true;
    }
    public void perform() throws Exception
    {
      newParaDaily(_source.getParent(), _paras);
      
    }
  }

  //--Source Object
  //------------------------------------------------------------------------
  protected class SRSource
    implements ServiceOp.Source
  {
    private Session _session;
    public SRSource(Session s)
    {
      _session = s;
    }
    public Iterator<ServiceOp.ServiceInfo> iterator()
    {
      return new SRIterator();
    }
    public Session getSession()
    {
      return _session;
    }
    /**
     * Operations use the editor panel as the parent for their dialogs.
     */
    public Component getParent()
    {
      return ServiceEditor.this;
    }
    public Service edit(Service service)
    {
      // A null service yields an error message and a null result instead of opening the editor.
      if(service == null)
      {
        MsgDlg.showError(ServiceEditor.this, "Please save chart first.");
        return null;
      }
      return getServiceIO().edit(ServiceEditor.this,service);
    }
    public PrintService getPrintService(Service service) throws Exception
    {
      if(service == null)
      {
        MsgDlg.showError(ServiceEditor.this, "Please save chart first.");
        return null;
      }
      return getServiceIO().getPrintService(service);
    }
    public void changed()
    {
      try
      {
        // Saves service data through ServiceIO, then refreshes button states and table rows; on
        // failure the buttons are still refreshed before the exception is shown.
        getServiceIO().save(false);
        _svcListener.valueChanged(null);
        checkValues(false);
      }
      catch(Exception e)
      {
        _svcListener.valueChanged(null);
        MsgDlg.showException(ServiceEditor.this, e);
      }
    }
    public void delete(List<Service> services, String reason)
    {
      try
      {
        // A false result means some deletes failed; the buttons are refreshed whether or not all
        // succeeded.
        boolean succ = getServiceIO().delete(services, reason);
        _svcListener.valueChanged(null);
        if(!succ)
          MsgDlg.showError(ServiceEditor.this, "Some deletes failed");
      }
      catch(Exception e)
      {
        _svcListener.valueChanged(null);
        MsgDlg.showException(ServiceEditor.this, e);
      }
    }

  }

  //--Service Info Iterator Object
  //------------------------------------------------------------------------
  private class SRIterator
    implements Iterator<ServiceOp.ServiceInfo>
  {
    /**
     * Selected view rows are captured when the iterator is made, so later selection changes do not
     * affect a running operation.
     */
    int[] _rows;
    int _idx = 0;
    SRIterator()
    {
      _rows = _services.getSelectedRows();
    }
    public boolean hasNext()
    {
      return (_idx < _rows.length);
    }
    public ServiceOp.ServiceInfo next()
    {
      // The index is captured per element so each returned ServiceInfo keeps reading its own row
      // after the iterator moves on.
      final int i = _idx++;
      return new ServiceOp.ServiceInfo()
      {
        public ServiceSequence.Status getCurrentStatus()
        {
          Object sval = _services.getValueAt(_rows[i], 5);
          String s = sval.toString();
          // Matches the cell's text against each Status value's string form and throws
          // NoSuchElementException when none matches.
          ServiceSequence.Status[] stati = ServiceSequence.Status.values();
          for(ServiceSequence.Status st:stati)
            if(st.toString().equals(s))
              return st;
          throw new NoSuchElementException("Status " + s + " not found!");
        }
        public VBitSet getCurrentFlags()
        {
          int iflag   = ((Integer)_svcModel.getValueAt(_rows[i],0)).intValue();
          // The stored integer flags are unpacked into a bit set sized to the number of flag
          // labels.
          return new VBitSet(iflag, ServiceSequence.Flags.LABELS.length);
        }

        public int getNumSequences()
        {
          return ((Integer)_services.getValueAt(_rows[i],1)).intValue();
        }
        public Service getService() throws Exception
        {
          int id   = ((Integer)_services.getValueAt(_rows[i],0)).intValue();
          // The service is loaded fresh through ServiceIO for this patient rather than taken from
          // the working list.
          return getServiceIO().loadService(_chart.getPatient(), id);
        }
        public void addDetail(Service svc, ServiceEvent event) throws Exception
        {
          // The event is appended first so it belongs to the latest sequence, whose zero-based
          // index size()-1 is used when saving it.
          svc.addEvent(event);
          event.save(svc.getId(),
                     svc.getSequences().size()-1,
                     getServiceIO().getIO().getComm());
        }
        public void changed(Service svc)
        {
          // Rewrites the row in the model's values in place, in the same column order and
          // formatting as getServiceList(), then notifies the table and swaps the service into the
          // working list.
          List<Object> l = _svcModel.getValues().get(_rows[i]);
          final ServiceSequence s     = svc.getCurrent();
          l.set(0, new Integer(s.getFlags().intValue()));
          l.set(1, new Integer(svc.getId()));
          l.set(2, new Integer(svc.getSequences().size()));
          l.set(3, s.getFacility().toString());
          l.set(4, s.getTherapist().toString());
          l.set(5, s.getCodeGroup().toString());
          l.set(6, s.getStatus().toString());
          // As in getServiceList(), this column gets the start date formatted in the sequence's
          // zone, or the user's custom zone when none is stored.
          final CustomTimeZone tz = (s.getStartDateTZ() == null) ? _session.getUserCustomTZ() : s.getStartDateTZ();
          l.set(7, DateUtils.JODA_RPT_DATETIME_FMT_TZ.print(s.getStartDate().withZone(tz.getZone())));
          l.set(8, s.getRptFlags());
          // Same conversion as getServiceList(): a bill duration of 5400 shows as 90.0.
          l.set(9, Float.valueOf((float)s.getBillDuration()/(float)60.0));

          _svcModel.fireTableDataChanged();
          putService(svc);
        }
      };
    }

    public void remove()
    {
      // Removal through the iterator is not supported; deletes go through SRSource.delete().
      throw new UnsupportedOperationException("Remove not implemented.");
    }
  } // END SRIterator
}
