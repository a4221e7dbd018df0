/*
 * Shows one claim read-only: header fields, a table of the services it bills with ServiceOp
 * buttons under it, and its claim items, plus Print and Close. show resolves the owner and init
 * builds the whole dialog. SRSource and SRIterator turn the selected table rows into
 * ServiceOp.ServiceInfo objects that read and write row values by column position, and ClaimSource
 * wraps the single claim for ClaimOp.Print. One shared selection listener recomputes the enabled
 * state of every service op; it runs on each selection change, once at the end of init, and again
 * after each save or delete.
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
import dvns.milan.reports.PrintClaim;
import dvns.milan.reports.PrintService;
import dvns.milan.reports.ServiceIO;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.GridBagConstants;
import dvns.util.HTTPComm;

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
import java.util.Collections;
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
 *  Shows one claim: its header, the services it bills and its claim items. Modal, like
 *  ClaimItemDialog, whose claim button opens it.
 */

public class ClaimDialog extends JDialog
{
  /**
   * Kept on the dialog so the inner source, iterator and editor classes can reach them after init
   * returns.
   */
  protected Session _session;
  protected ServiceIO _serviceIO;
  protected Claim _claim;
  protected ItemEditor _itemEditor;
  protected JTable _services;
  /**
   * Holds the service rows as lists of column values. SRIterator reads and rewrites those values
   * by position.
   */
  protected TableListModel _listModel;
  /**
   * Called directly with a null event whenever the op buttons must be re-enabled, so it must not
   * touch its argument.
   */
  protected ListSelectionListener _lsl;

  /**
   * Resolves the owner as ClaimItemDialog.show does; returns when the modal dialog is closed.
   */
  public static void show(Component parent, Session session, ServiceIO serviceIO, Claim claim)
  {
    JDialog dlg;

    // A JComponent not yet in a window has a null top-level ancestor, so the retry lands in the
    // Frame branch with no owner.
    if (parent instanceof Dialog)
      {
        dlg = new ClaimDialog((Dialog) parent, session, serviceIO, claim);
      }
    else if ((parent == null) || (parent instanceof Frame))
      {
        dlg = new ClaimDialog((Frame) parent, session, serviceIO, claim);
      }
    else if (parent instanceof JComponent)
      {
        ClaimDialog.show(((JComponent) parent).getTopLevelAncestor(), session, serviceIO, claim);

        return;
      }
    else
      {
        throw new RuntimeException("Invalid parent component");
      }

    MilanApp.forceFit(dlg, false);
    // The dialog is modal, so this blocks until Close disposes it.
    dlg.setVisible(true);
  }

  private ClaimDialog(Dialog parent, Session session, ServiceIO serviceIO, Claim claim)
  {
    // Unlike CPActionDialog, init is not wrapped in a try here. A runtime exception while building
    // the dialog reaches the caller of show, and nothing is displayed.
    super(parent, "Claim", true);
    init(session, serviceIO, claim);
  }

  private ClaimDialog(Frame parent, Session session, ServiceIO serviceIO, Claim claim)
  {
    super(parent, "Claim", true);
    init(session, serviceIO, claim);
  }

  private void init(Session session, ServiceIO serviceIO, Claim claim)
  {
    _session = session;
    _serviceIO = serviceIO;
    _claim = claim;

    // The payor sets the claim was made under, as PrintClaim looks them up.
    String patientInsurance = session.getPatientPayorSet(claim.getPatient(), claim.getCurrPayor(), claim.getStart(), claim.getPPS()).getAccount1();
    String facilityInsurance = session.getFacilityPayorSet(claim.getFacility(), claim.getCurrPayor(), claim.getStart(), claim.getFPS()).getAccount4();

    // The sequence is kept 0-based and shown 1-based, as the claim reports show it.
    JTextField id = UIUtils.createTextField(claim.getClaim() + "-" + (claim.getClaimSeq() + 1), 20);
    // Concatenating with an empty string turns each value into its text; a null value would show
    // as "null".
    JTextField status = UIUtils.createTextField(claim.getClaimStatus() + "", 20);
    JTextField payor = UIUtils.createTextField(claim.getCurrPayor() + "", 20);
    JTextField diag = UIUtils.createTextField(claim.getDiagCode() + "", 20);
    JTextField patient = UIUtils.createTextField(claim.getPatient() + " " + patientInsurance, 20);
    JTextField facility = UIUtils.createTextField(claim.getFacility() + " " + facilityInsurance, 20);
    JTextField start = UIUtils.createTextField(DateUtils.formatJodaLocalDate(claim.getStart()), 20);
    JTextField stop = UIUtils.createTextField(DateUtils.formatJodaLocalDate(claim.getStop()), 20);
    // Only a positive prior authorization number is shown. Zero, for example, leaves the field
    // empty.
    JTextField priorAuth = UIUtils.createTextField((claim.getPriorAuth() > 0 ? claim.getPriorAuth() + "" : ""), 20);

    // Every header field is read-only; nothing on this dialog edits the claim itself.
    id.setEditable(false);
    status.setEditable(false);
    payor.setEditable(false);
    diag.setEditable(false);
    patient.setEditable(false);
    facility.setEditable(false);
    start.setEditable(false);
    stop.setEditable(false);
    priorAuth.setEditable(false);
    _listModel = new TableListModel(Claim.getServiceStruct());
    _services = new JTable(_listModel);
    // The model is linked to the table and given the header listener before the rows are loaded,
    // so header clicks sort the rows it holds.
    _listModel.setTable(_services);
    _listModel.addMouseListenerToHeaderInTable(_services);
    _listModel.setValues(claim.getServices());

    List<String> labels = new ArrayList<String>();
    labels.add("View");
    // With "View" as its only label, the item editor offers just that action.
    _itemEditor = new ItemEditor(labels);
    _itemEditor.setData(claim.getItems());

    /*
     * Build the UI.
     */
    Container cp = this.getContentPane();
    cp.setLayout(new GridBagLayout());
    /*
     * Claim Information.
     */
    JPanel subPanel = new JPanel(new GridBagLayout());
    subPanel.setBorder(BorderFactory.createTitledBorder("Claim Information"));
    JLabel label = new JLabel("Claim");
    subPanel.add(label, new GBC(0, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
    subPanel.add(id, new GBC(1, 0, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
    label = new JLabel("Status");
    subPanel.add(label, new GBC(2, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
    subPanel.add(status, new GBC(3, 0, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
    label = new JLabel("Payor");
    subPanel.add(label, new GBC(0, 1, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
    subPanel.add(payor, new GBC(1, 1, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
    label = new JLabel("Diagnosis");
    subPanel.add(label, new GBC(2, 1, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
    subPanel.add(diag, new GBC(3, 1, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
    label = new JLabel("Facility");
    subPanel.add(label, new GBC(0, 2, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
    subPanel.add(facility, new GBC(1, 2, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
    label = new JLabel("Patient");
    subPanel.add(label, new GBC(2, 2, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
    subPanel.add(patient, new GBC(3, 2, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
    label = new JLabel("Start");
    subPanel.add(label, new GBC(0, 3, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
    subPanel.add(start, new GBC(1, 3, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
    label = new JLabel("Stop");
    subPanel.add(label, new GBC(2, 3, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
    subPanel.add(stop, new GBC(3, 3, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
    label = new JLabel("Prior Auth");
    subPanel.add(label, new GBC(0, 4, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
    subPanel.add(priorAuth, new GBC(1, 4, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
    cp.add(subPanel, new GBC(0, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.BOTH));
    /*
     * Services.
     */
    subPanel = new JPanel(new GridBagLayout());

    subPanel.setBorder(BorderFactory.createTitledBorder("Services"));

    JScrollPane sp = new JScrollPane(_services);
    subPanel.add(sp, new GBC(0, 0, 1, 1, 1.0, 1.0, GBC.CENTER, GBC.BOTH, GridBagConstants.NO_INSETS));

    Dimension size = sp.getPreferredSize();

    // The scroll pane keeps its natural width but asks for a height of 120 pixels whatever the
    // number of services.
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
    /*
     * Claim items.
     */
    _itemEditor.setBorder(BorderFactory.createTitledBorder("Claim Items"));
    cp.add(_itemEditor, new GBC(0, 2, 1, 1, 1.0, 1.0, GBC.WEST, GBC.BOTH));
    /*
     * Actions. Print is ClaimOp's own Print, so it prints on the same backgrounds and only for the
     * statuses and permissions the claim reports allow.
     */
    final ClaimOp print = new ClaimOp.Print(new ClaimSource());
    // Enabled once here, because the claim's status does not change while this dialog is open.
    print.setEnabled();
    final JButton close = new JButton(new AbstractAction("Close")
      {
        public void actionPerformed(ActionEvent evt)
        {
          ClaimDialog.this.dispose();
        }
      });
    // Enter triggers Close, so pressing it dismisses the dialog.
    this.getRootPane().setDefaultButton(close);
    subPanel = new JPanel(new GridBagLayout());
    subPanel.add(new JButton(print));
    subPanel.add(close);
    cp.add(subPanel, new GBC(0, 3, 1, 1, 0.0, 0.0, GBC.CENTER, GBC.NONE, GridBagConstants.NO_INSETS));
    _lsl = new ListSelectionListener()
      {
        public void valueChanged(ListSelectionEvent evt)
        {
          try
            {
              // Each op decides for itself whether the current selection suits it. A failure is
              // only printed, so one faulty op cannot stop the selection change.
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
    // Only whole rows are selected, which matches SRIterator reading rows rather than cells.
    _services.setColumnSelectionAllowed(false);
    _services.addMouseListener(new MouseAdapter()
      {
        public void mouseClicked(MouseEvent evt)
        {
          // Either a double click or a middle-button click opens the clicked selection through the
          // first op.
          if ((evt.getClickCount() == 2) || (evt.getButton() == MouseEvent.BUTTON2))
            {
              view(serviceOps[0]);
            }
        }
      });
    // Sets the starting enabled state of the ops before any row has been selected.
    _lsl.valueChanged(null);
  }

  private void view(Action view)
  {
    // When the view op is disabled, the user gets a message asking for exactly one selected row
    // instead of a silent no-op.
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
      return ClaimDialog.this;
    }

    public Service edit(Service service)
    {
      return _serviceIO.edit(ClaimDialog.this, service);
    }

    public PrintService getPrintService(Service service) throws Exception
    {
      return _serviceIO.getPrintService(service);
    }

    public void changed()
    {
      try
        {
          // After a save the listener runs again, because an op may have changed a row's status or
          // flags. On failure it runs too, so the buttons still match the table.
          _serviceIO.save(false);
          _lsl.valueChanged(null);
        }
      catch (Exception ex)
        {
          _lsl.valueChanged(null);
          ex.printStackTrace();
          MsgDlg.showError(ClaimDialog.this, ex);
        }
    }

    public void delete(List<Service> services, String deleteReason)
    {
      try
        {
          // delete returns false when at least one service was not deleted. The buttons are
          // refreshed in every case before the result is reported.
          boolean deleted = _serviceIO.delete(services, deleteReason);

          _lsl.valueChanged(null);

          if (!deleted)
            {
              MsgDlg.showError(ClaimDialog.this, "Some deletes failed");
            }
        }
      catch (Exception ex)
        {
          _lsl.valueChanged(null);
          ex.printStackTrace();
          MsgDlg.showError(ClaimDialog.this, ex);
        }
    }
  }

  /**
   * Reads the rows through the model by Claim.getServiceStruct positions: 0 flags, 1 id,
   * 2 sequences, 5 status, 6 start, 7 report flags. Header sorts reorder the model's own list, so
   * table rows and model rows stay the same.
   */
  private class SRIterator implements Iterator<ServiceOp.ServiceInfo>
  {
    /**
     * Snapshot of the selected rows taken when the iterator is built, so a selection change during
     * an op does not shift the rows it works on.
     */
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
      // The index is copied into a final local, so each ServiceInfo keeps its own row after next
      // moves on.
      final int i = _idx++;

      return new ServiceOp.ServiceInfo()
      {
        public ServiceSequence.Status getCurrentStatus()
        {
          // The status column holds text, which is matched against each status's toString. Text
          // with no match throws NoSuchElementException.
          String status = _listModel.getValueAt(_rows[i], 5).toString();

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
          // The flags column holds an int, which is widened to a bit set sized by the number of
          // flag labels.
          return new VBitSet(((Integer) _listModel.getValueAt(_rows[i], 0)).intValue(),
                             ServiceSequence.Flags.LABELS.length);
        }

        public int getNumSequences()
        {
          return ((Integer) _listModel.getValueAt(_rows[i], 2)).intValue();
        }

        public Service getService() throws Exception
        {
          Integer id = (Integer) _listModel.getValueAt(_rows[i], 1);

          return _serviceIO.loadService(id.intValue());
        }

        public void addDetail(Service service, ServiceEvent event)
          throws Exception
        {
          service.addEvent(event);
          // The event is saved under the index of the last sequence. For example, a service with 3
          // sequences saves it under index 2.
          event.save(service.getId(), service.getSequences().size() - 1, _serviceIO.getIO().getComm());
        }

        public void changed(Service service)
        {
          // Writes the service's new state back into the row's value list at positions 0, 2, 5, 6
          // and 7, then fires a row update so the table repaints. For example, a service now
          // holding 4 sequences puts 4 in column 2.
          List values = (List) _listModel.getValues().get(_rows[i]);
          ServiceSequence current = service.getCurrent();

          values.set(0, current.getFlags().intValue());
          values.set(2, new Integer(service.getSequences().size()));
          values.set(5, current.getStatus().toString());
          values.set(6, DateUtils.JODA_RPT_DATETIME_FMT_TZ.print(current.getStartDate()));
          values.set(7, current.getRptFlags());
          _listModel.fireTableRowsUpdated(_rows[i], _rows[i]);
        }
      };
    }

    public void remove()
    {
      // Ops only read through this iterator; removing rows is not supported.
      throw new UnsupportedOperationException("Remove not implemented.");
    }
  }

  /**
   * This dialog's one claim, for the Print op.
   */
  private class ClaimSource implements ClaimOp.Source
  {
    public Iterator<ClaimOp.ClaimInfo> iterator()
    {
      ClaimOp.ClaimInfo info = new ClaimOp.ClaimInfo()
        {
          public Claim.ClaimStatus getClaimStatus()
          {
            return _claim.getClaimStatus();
          }

          public Claim getClaim()
          {
            return _claim;
          }

          public int getClaimId()
          {
            return _claim.getClaim();
          }

          public int getClaimSeq()
          {
            return _claim.getClaimSeq();
          }

          // Nothing to refresh: the header fields were filled once in init from the claim.
          public void changed(Claim claim)
          {
          }
        };

      // The claim shown here is the only one, so Print always acts on this single claim.
      return Collections.singletonList(info).iterator();
    }

    public Session getSession()
    {
      return _session;
    }

    public ServiceIO getServiceIO()
    {
      return _serviceIO;
    }

    public PrintClaim getPrintClaim(String background, List<Claim> claims)
    {
      return _serviceIO.getPrintClaim(background, claims);
    }

    public HTTPComm getComm() throws Exception
    {
      return _serviceIO.getIO().getComm();
    }

    public Component getParent()
    {
      return ClaimDialog.this;
    }

    /**
     * Printing changes nothing shown here.
     */
    public void changed()
    {
    }
  }

  /**
   * The claim's items; View or a double click opens the item in a ClaimItemDialog.
   */
  public class ItemEditor extends TableObjectEditor<ClaimItem>
  {
    public ItemEditor(List<String> editorLabels)
    {
      super(ClaimItem.class, false, editorLabels);
    }

    /**
     * Opens the item in a nested modal ClaimItemDialog. The null result gives the editor no
     * replacement object, and the readWrite flag is not used.
     */
    protected ClaimItem showDialog(final JDialog dlg, ClaimItem obj, boolean readWrite)
    {
      ClaimItemDialog.show(dlg, _session, _serviceIO, obj);
      return null;
    }

    protected ClaimItem showDialog(final JDialog dlg)
    {
      // Adding new claim items from here only shows a message and returns null.
      MsgDlg.showInfo(dlg, "Not Implemented!");
      return null;
    }
  }
}
