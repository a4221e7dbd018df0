/*
 * Shows one claim item in a modal dialog: read-only header fields, a table of its services with
 * buttons for service operations, and a results table. show picks an owner window and stores the
 * session and service IO in static fields, and the constructors then build everything in init. The
 * service operations reach the selected table rows through SRSource and SRIterator, which read
 * each row's cells and write changed values back into the model. A shared selection listener
 * recomputes which operations are enabled after each selection change, save or delete.
 */
package dvns.milan.editors;

import dvns.data.VBitSet;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.TableListModel;
import dvns.gui.table.TableObjectEditor;
import dvns.milan.MilanApp;
import dvns.milan.data.Claim;
import dvns.milan.data.ClaimItem;
import dvns.milan.data.Service;
import dvns.milan.data.ServiceEvent;
import dvns.milan.data.ServiceSequence;
import dvns.milan.data.Session;
import dvns.milan.reports.PrintService;
import dvns.milan.reports.ServiceIO;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.GridBagConstants;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 *  The object is edited in a dialog, so that all tables are <b>Modal</b>.
 */

public class ClaimItemDialog extends JDialog
{
  /**
   * Static, so all instances share whatever the last call to show stored; show assigns it before
   * building the dialog, and showClaim and SRSource read it later.
   */
  protected static Session _session;
  /**
   * Static like _session and set in the same place; SRSource and SRIterator use it to edit, save,
   * delete and load services.
   */
  protected static ServiceIO _serviceIO;
  protected ResultEditor _resultEditor;
  protected JTable _services;
  protected TableListModel _listModel;
  /**
   * Kept as a field so SRSource can call it directly, with a null event, after saves and deletes,
   * as well as on real selection changes.
   */
  protected ListSelectionListener _lsl;

  /**
   * The owner is chosen by type: a Dialog or a Frame is used directly, and null takes the Frame
   * branch. Any other JComponent recurses with its top-level ancestor, and anything else throws
   * RuntimeException.
   */
  public static void show(Component parent, Session session, ServiceIO serviceIO, ClaimItem item)
  {
      _session = session;
      _serviceIO = serviceIO;
      JDialog dlg;

      if (parent instanceof Dialog)
    {
    dlg = new ClaimItemDialog((Dialog) parent, session, item);
    }
  else
    {
      if ((parent == null) || (parent instanceof Frame))
        {
    dlg = new ClaimItemDialog((Frame) parent, session, item);
        }
      else if (parent instanceof JComponent)
        {
          // The ancestor goes through the same checks; a component with no window gives null,
          // which then takes the Frame branch.
          ClaimItemDialog.show(((JComponent) parent).getTopLevelAncestor(), session, serviceIO, item);

          return;
        }
      else
    {
      throw new RuntimeException("Invalid parent component");
    }
    }

    // Sizing and the close policy must come before setVisible, because a modal dialog blocks in
    // setVisible until it is closed.
    MilanApp.forceFit(dlg, false);
    dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    dlg.setVisible(true);
  }

  private ClaimItemDialog(Dialog parent, Session session, ClaimItem item)
  {
    super(parent, "ClaimItem", true);
    init(session, item);
  }

  private ClaimItemDialog(Frame parent, Session session, ClaimItem item)
  {
    super(parent, "ClaimItem", true);
    init(session, item);
  }

  private void init(Session session, ClaimItem item)
  {
    // The patient's payor set supplies account 1 and the facility's payor set supplies account 4,
    // both looked up for the item's payor and date.
    String patientInsurance = session.getPatientPayorSet(item.getPatient(), item.getPayor(), item.getItemDate(), item.getPPS()).getAccount1();
    String facilityInsurance = session.getFacilityPayorSet(item.getFacility(), item.getPayor(), item.getItemDate()).getAccount4();

    // The empty-string concatenation turns any value into text, so a null field shows as the word
    // null instead of throwing.
    JTextField name = UIUtils.createTextField(item.getName() + "", 20);
    JTextField units = UIUtils.createTextField(item.getUnits() + "", 20);
    JTextField paid = UIUtils.createTextField(item.getPaid() + "", 20);
    JTextField date = UIUtils.createTextField(DateUtils.formatJodaLocalDate(item.getItemDate()) + "", 20);
    JTextField due = UIUtils.createTextField(item.getDue() + "", 20);
    JTextField status = UIUtils.createTextField(item.getClaimStatus() + "", 20);
    JTextField code = UIUtils.createTextField(item.getCode() + "", 20);
    JTextField payor = UIUtils.createTextField(item.getPayor() + "", 20);
    // Patient and insurance.
    JTextField patient = UIUtils.createTextField(item.getPatient() + " " + patientInsurance, 20);
    // Facility and insurance.
    JTextField facility = UIUtils.createTextField(item.getFacility() + " " + facilityInsurance, 20);

    code.setEditable(false);
    paid.setEditable(false);
    name.setEditable(false);
    units.setEditable(false);
    payor.setEditable(false);
    date.setEditable(false);
    status.setEditable(false);
    due.setEditable(false);
    patient.setEditable(false);
    facility.setEditable(false);
    // The model is linked to the table in both directions before its rows are set, and the header
    // gets the model's mouse listener.
    _listModel = new TableListModel(ClaimItem.getServiceStruct());
    _services = new JTable(_listModel);
    _listModel.setTable(_services);
    _listModel.addMouseListenerToHeaderInTable(_services);
    _listModel.setValues(item.getServices());

    List<String> labels = new ArrayList<String>();
    labels.add("View");
    _resultEditor = new ResultEditor(true, session, labels);
    _resultEditor.setData(item.getResults());

    /*
     * Build the UI.
     */
    Container cp = this.getContentPane();
    cp.setLayout(new GridBagLayout());
    /*
     * ClaimItem Information.
     */
    JPanel subPanel = new JPanel(new GridBagLayout());
    subPanel.setBorder(BorderFactory.createTitledBorder("ClaimItem Information"));
    JLabel label = new JLabel("Status");
    subPanel.add(label, new GBC(0, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
    subPanel.add(status, new GBC(1, 0, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
    label = new JLabel("Payor");
    subPanel.add(label, new GBC(2, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
    subPanel.add(payor, new GBC(3, 0, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
    label = new JLabel("Facility");
    subPanel.add(label, new GBC(0, 1, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
    subPanel.add(facility, new GBC(1, 1, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
    label = new JLabel("Patient");
    subPanel.add(label, new GBC(2, 1, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
    subPanel.add(patient, new GBC(3, 1, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
    label = new JLabel("Code");
    subPanel.add(label, new GBC(0, 2, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
    subPanel.add(code, new GBC(1, 2, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
    label = new JLabel("Name");
    subPanel.add(label, new GBC(2, 2, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
    subPanel.add(name, new GBC(3, 2, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
    label = new JLabel("Units");
    subPanel.add(label, new GBC(0, 3, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
    subPanel.add(units, new GBC(1, 3, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
    label = new JLabel("Date");
    subPanel.add(label, new GBC(2, 3, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
    subPanel.add(date, new GBC(3, 3, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
    label = new JLabel("Due");
    subPanel.add(label, new GBC(0, 4, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
    subPanel.add(due, new GBC(1, 4, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
    label = new JLabel("Paid");
    subPanel.add(label, new GBC(2, 4, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
    subPanel.add(paid, new GBC(3, 4, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
    cp.add(subPanel, new GBC(0, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.BOTH));
    /*
     * Services.
     */
    subPanel = new JPanel(new GridBagLayout());

    subPanel.setBorder(BorderFactory.createTitledBorder("Services"));

    JScrollPane sp = new JScrollPane(_services);
    subPanel.add(sp, new GBC(0, 0, 1, 1, 1.0, 1.0, GBC.CENTER, GBC.BOTH, GridBagConstants.NO_INSETS));

    // Keeps the table's natural width but fixes the height at 120 pixels, so the services pane
    // does not crowd out the result editor.
    Dimension size = sp.getPreferredSize();

    size = new Dimension(size.width, 120);

    sp.setPreferredSize(size);
    sp.setSize(size);

    /*
     * Add the service ops
     */
    final ServiceOp serviceOps[] = ServiceOp.getOps(new SRSource());
    JPanel ops = new JPanel(new GridBagLayout());

    for (int ii = 0; ii < serviceOps.length; ii++)
      {
        ops.add(new JButton(serviceOps[ii]));
      }

    subPanel.add(ops, new GBC(0, 1, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
    cp.add(subPanel, new GBC(0, 1, 1, 1, 1.0, 1.0, GBC.WEST, GBC.BOTH));
    cp.add(_resultEditor, new GBC(0, 2, 1, 1, 1.0, 1.0, GBC.WEST, GBC.BOTH));
    /*
     * Actions.
     */
    final JButton close = new JButton(new AbstractAction("Close")
      {
        public void actionPerformed(ActionEvent evt)
        {
          ClaimItemDialog.this.dispose();
        }
      });
    final JButton claim = new JButton(new AbstractAction("View Claim")
      {
        public void actionPerformed(ActionEvent evt)
        {
          ClaimItemDialog.this.showClaim(item);
        }
      });
    // Pressing Enter anywhere in the dialog closes it.
    this.getRootPane().setDefaultButton(close);
    subPanel = new JPanel(new GridBagLayout());
    subPanel.add(claim);
    subPanel.add(close);
    cp.add(subPanel, new GBC(0, 3, 1, 1, 0.0, 0.0, GBC.CENTER, GBC.NONE, GridBagConstants.NO_INSETS));
    _lsl = new ListSelectionListener()
      {
        public void valueChanged(ListSelectionEvent evt)
        {
          // An exception from any op is printed and swallowed, but it ends the loop, so the ops
          // after it keep their previous enabled state.
          try
            {
        for (int ii = 0; ii < serviceOps.length; ii++)
          {
      serviceOps[ii].setEnabled();
          }
            }
          catch (Exception ex)
            {
              ex.printStackTrace();
            }
        }
      };
    _services.getSelectionModel().addListSelectionListener(_lsl);
    _services.setColumnSelectionAllowed(false);
    _services.addMouseListener(new MouseAdapter()
      {
        public void mouseClicked(MouseEvent evt)
        {
          // A double-click or a middle-button click runs the first op through view, which checks
          // that the op is enabled.
          if ((evt.getClickCount() == 2) || (evt.getButton() == MouseEvent.BUTTON2))
      {
        view(serviceOps[0]);
      }
        }
      });
    // The listener ignores its event, so calling it with null sets the ops' initial enabled state
    // for the empty selection.
    _lsl.valueChanged(null);
  }

  /**
   * A new Claim is built from the item's claim id and sequence. The claim dialog's owner is this
   * dialog's owner, and any failure is printed and reported in an error box.
   */
  private void showClaim(ClaimItem item)
  {
    try
      {
        ClaimDialog.show(this.getParent(), _session, _serviceIO,
                         new Claim(item.getClaim(), item.getClaimSeq(), _session, _serviceIO.getIO().getComm()));
      }
    catch (Exception ex)
      {
        ex.printStackTrace();
        MsgDlg.showError(this, ex);
      }
  }

  private void view(Action view)
  {
    // When the op is disabled nothing runs, and the user is told a single row must be selected.
    if (view.isEnabled())
      {
  view.actionPerformed(null);
      }
    else
      {
        MsgDlg.showError(this, "Single selection required.");
      }
  }

  /*
   * Support classes and interfaces.
   */
  private class SRSource implements ServiceOp.Source
        {
          /**
           * Each call returns a new SRIterator, which takes a snapshot of the rows selected at
           * that moment.
           */
          public Iterator<ServiceOp.ServiceInfo> iterator()
          {
    return new SRIterator();
        }

          public Session getSession()
          {
      return _session;
  }

          public Component getParent()
          {
      return ClaimItemDialog.this;
  }

          public Service edit(Service service)
          {
      return _serviceIO.edit(ClaimItemDialog.this, service);
  }

          public PrintService getPrintService(Service service) throws Exception
          {
      return _serviceIO.getPrintService(service);
  }

          public void changed()
          {
            try
              {
      // The op states are refreshed whether the save succeeds or fails, so the buttons match the
      // data either way.
      _serviceIO.save(false);
      _lsl.valueChanged(null);
    }
            catch (Exception ex)
              {
      _lsl.valueChanged(null);
      ex.printStackTrace();
      MsgDlg.showError(ClaimItemDialog.this, ex);
    }
  }

          public void delete(List<Service> services, String deleteReason)
          {
            try
              {
        // A false result means only part of the delete failed; it still refreshes the ops and
        // shows one general message.
        boolean deleted = _serviceIO.delete(services, deleteReason);

      _lsl.valueChanged(null);

        if (!deleted)
          {
            MsgDlg.showError(ClaimItemDialog.this, "Some deletes failed");
          }
    }
  catch (Exception ex)
    {
      _lsl.valueChanged(null);
      ex.printStackTrace();
      MsgDlg.showError(ClaimItemDialog.this, ex);
    }
        }
    }

  /**
   * Holds the selected view rows taken at construction; later selection changes do not affect an
   * iterator already in use.
   */
  private class SRIterator implements Iterator<ServiceOp.ServiceInfo>
  {
    int []_rows;
    int _idx;

    public SRIterator()
    {
      _rows = _services.getSelectedRows();
      _idx = 0;
    }

    public boolean hasNext()
    {
      return _idx < _rows.length;
    }

    public ServiceOp.ServiceInfo next()
    {
      // Each info object keeps its own index. For selected rows {2, 5}, the first next gets i = 0
      // and works on row 2, the second gets i = 1 and row 5. Calling next past the end does not
      // throw at once; the returned info throws ArrayIndexOutOfBoundsException on first use.
      final int i = _idx++;

      return new ServiceOp.ServiceInfo()
      {
        public ServiceSequence.Status getCurrentStatus()
        {
    // Column 3's text is matched against each Status constant's toString; if no constant matches,
    // NoSuchElementException is thrown.
    String status = _services.getValueAt(_rows[i], 3).toString();

    for (ServiceSequence.Status s : ServiceSequence.Status.values())
      {
        if (s.toString().equals(status))
    {
      return s;
          }
      }

    throw new NoSuchElementException("Status " + status + " not found!");
        }

        public VBitSet getCurrentFlags()
        {
    // Column 0 of the model row holds the flags as an Integer, read as a bit set as wide as the
    // flag label list.
    return new VBitSet(((Integer) _listModel.getValueAt(_rows[i], 0)).intValue(),
           ServiceSequence.Flags.LABELS.length);
        }

        public int getNumSequences()
        {
    return ((Integer) _services.getValueAt(_rows[i], 1)).intValue();
  }

        public Service getService() throws Exception
        {
    // The id comes from column 0 and the service is loaded fresh through the service IO, not taken
    // from the table.
    Integer id = (Integer) _services.getValueAt(_rows[i], 0);

    return _serviceIO.loadService(id.intValue());
  }

        public void addDetail(Service service, ServiceEvent event)
      throws Exception
        {
    service.addEvent(event);
    // The event is saved against the last sequence index; a service with 3 sequences after
    // addEvent saves it at index 2.
    event.save(service.getId(), service.getSequences().size() - 1, _serviceIO.getIO().getComm());
  }

        public void changed(Service service)
        {
    // Changes are written straight into the model's row list: flags at 0, sequence count at 2,
    // status text at 4, formatted start date at 5 and report flags at 6. The update event then
    // repaints that one row.
    List values = (List) _listModel.getValues().get(_rows[i]);
    ServiceSequence current = service.getCurrent();

    values.set(0, current.getFlags().intValue());
    values.set(2, new Integer(service.getSequences().size()));
    values.set(4, current.getStatus().toString());
    values.set(5, DateUtils.JODA_RPT_DATETIME_FMT_TZ.print(current.getStartDate()));
    values.set(6, current.getRptFlags());
    _listModel.fireTableRowsUpdated(_rows[i], _rows[i]);
  }
      };
    }

    public void remove()
    {
      // Removing through the iterator is not supported and always throws.
      throw new UnsupportedOperationException("Remove not implemented.");
    }
  }

  /**
   * Lists the claim item's results without letting the user change them: deleting is refused for
   * every row, and editing a row only shows its detail text.
   */
  public class ResultEditor extends TableObjectEditor<ClaimItem.Result>
  {
    private Session _session;

    public ResultEditor(boolean selectionEnabled, Session session, List<String> editorLabels)
    {
      super(ClaimItem.Result.class, false, editorLabels);
      _session = session;
    }

    protected <L extends List<ClaimItem.Result>> boolean canDelete(int[] rows, L data)
    {
      return false;
    }

    protected ClaimItem.Result showDialog(final JDialog dlg, ClaimItem.Result obj, boolean readWrite)
    {
  MsgDlg.showInfo(dlg, obj.getDetail(), "Details");
  return null;
    }

    protected ClaimItem.Result showDialog(final JDialog dlg)
    {
      // Creating a new result is not offered; it shows a notice and returns null.
      MsgDlg.showInfo(dlg, "Not Implemented!");
      return null;
    }
  }
}
