/*
 * Shows one payroll in a modal dialog with a read-only summary, a table of service line items and
 * a table of extra entries, plus buttons in edit mode to add either kind of line. The static show
 * method picks the owner window and opens the dialog. The Service Adjustment button opens the
 * nested ServiceAdjust dialog, which loads the note's details and its earlier payroll lines from
 * the server through PayrollAdjustInfo and PayrollServiceEntry. The Add Extra Entry button opens
 * ExtraAdjust. Both child dialogs report back by calling createServiceAdjustment or createExtra,
 * which write through Payroll2 and then refresh the total boxes and table models from the shared
 * PayrollInfo.
 */
package dvns.milan.editors;

import static dvns.gui.UIUtils.createTextField;
import static dvns.util.DateUtils.RAWSQL_TO_LD;
import static dvns.util.DateUtils.UTF2DateTime;
import static dvns.util.DateUtils.formatJodaDateTimeNoTime;
import static dvns.util.DateUtils.formatJodaLocalDate;

import dvns.data.CustomTimeZone;
import dvns.gui.JComponentDialog;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.table.TableObject;
import dvns.gui.table.TableObject.Cols;
import dvns.gui.table.TableObjectModel;
import dvns.milan.MilanApp;
import dvns.milan.data.Payor;
import dvns.milan.data.Payscale2.Basis;
import dvns.milan.data.Session;
import dvns.milan.editors.Payroll2.PayrollInfo;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;
import dvns.util.GridBagConstants;
import dvns.util.Transaction;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.DataInput;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;

import org.joda.time.DateTime;

/**
 * Modal payroll viewer and editor, built only through show because both constructors are private.
 */
public class PayrollDialog2 extends JDialog
{
   /**
    * Supplies the lookups of patients, codes, payors, therapists and time zones that the child
    * dialogs need.
    */
   protected Session _session;
   /**
    * Receives every write: service adjustments and extra entries both go through its put methods.
    */
   protected Payroll2 _payroll2;
   /**
    * The payroll on display. After each put, its totals, details and entries are read again to
    * refresh the view.
    */
   protected PayrollInfo _pi;
   /**
    * Kept as fields, unlike the other summary boxes, because createServiceAdjustment and
    * createExtra rewrite their text after a put.
    */
   protected JTextField _total;
   protected JTextField _sliding;
   /**
    * Server connection passed on to ServiceAdjust so it can load note details.
    */
   protected MilanIO _io;
   /**
    * Models behind the two tables. After a put, setList replaces their rows.
    */
   protected TableObjectModel<PayrollDetail2> _svcModel;
   protected TableObjectModel<PayrollEntry2> _extraModel;
   protected JTable _svcLines;
   protected JTable _extraEntries;
   protected JButton _addServiceAdj;
   protected JButton _addEntry;
   /**
    * Owner for error messages from this dialog's writes. It is the window given to the
    * constructor, not this dialog.
    */
   protected Component _parent;

   /**
    * Resolves the owner window. A Dialog, a Frame or null is used directly; any other JComponent
    * is swapped for its top-level ancestor and the call repeated; anything else raises a
    * RuntimeException. For example, a JPanel inside a Frame recurses once and takes the Frame
    * branch. The dialog is modal, so setVisible blocks until the user closes it.
    */
   public static void show(Component parent, Session session, Payroll2 payroll2, PayrollInfo pi, DialogType t, MilanIO io) {
      PayrollDialog2 pd2 = null;
      if (parent instanceof Dialog) {
         pd2 = new PayrollDialog2((Dialog) parent, session, payroll2, pi, t, io);
      } else if (parent instanceof Frame || parent == null) {
         // Casting null to Frame is legal, so a null parent also lands in this branch.
         pd2 = new PayrollDialog2((Frame) parent, session, payroll2, pi, t, io);
      } else {
         if (parent instanceof JComponent) {
            show(((JComponent) parent).getTopLevelAncestor(), session, payroll2, pi, t, io);
            return;
         } else {
            throw new RuntimeException("Invalid parent component");
         }
      }
      // Sizes the dialog to fit before the blocking setVisible call.
      MilanApp.forceFit(pd2, false);
      pd2.setVisible(true);
   }

   /**
    * Owner is a Dialog, and the dialog is modal. The DialogType becomes a single flag, and only
    * EDIT gets the adjustment buttons.
    */
   private PayrollDialog2(Dialog parent, Session session, Payroll2 payroll2, PayrollInfo pi, DialogType t, MilanIO io) {
      super(parent, "Payroll", true);
      _parent = parent;
      _session = session;
      _payroll2 = payroll2;
      _io = io;
      _pi = pi;
      init(t == DialogType.EDIT);
   }

   /**
    * Same as the Dialog constructor, but for a Frame owner or no owner.
    */
   private PayrollDialog2(Frame parent, Session session, Payroll2 payroll2, PayrollInfo pi, DialogType t, MilanIO io) {
      super(parent, "Payroll", true);
      _parent = parent;
      _session = session;
      _payroll2 = payroll2;
      _pi = pi;
      _io = io;
      init(t == DialogType.EDIT);
   }

   /**
    * Builds four stacked rows in the content pane: summary, service lines, extra entries and
    * buttons. Every summary box is read-only. The two tables start from the lists the PayrollInfo
    * holds at this moment.
    */
   private void init(boolean edit) {
      JTextField pid_t = new JTextField(_pi.getId() + "");
      // Dates here use the raw SQL date formatter, while ServiceAdjust uses formatJodaLocalDate
      // for the same fields.
      JTextField eff_t = new JTextField(RAWSQL_TO_LD.print(_pi.getEffective()));
      JTextField exp_t = new JTextField(RAWSQL_TO_LD.print(_pi.getExpires()));
      JTextField day_t = new JTextField(_pi.getDays() + "");
      JTextField the_t = new JTextField(_pi.getTherapist().toString());
      JTextField psc_t = new JTextField(_pi.getPayscale2().toString());
      _total = new JTextField(_pi.getGrandTotal() + "");
      _sliding = new JTextField(_pi.getSliding() + "");

      pid_t.setEditable(false);
      eff_t.setEditable(false);
      exp_t.setEditable(false);
      day_t.setEditable(false);
      the_t.setEditable(false);
      psc_t.setEditable(false);
      _total.setEditable(false);
      _sliding.setEditable(false);

      Container cp = getContentPane();
      cp.setLayout(new GridBagLayout());
      JPanel p = new JPanel(new GridBagLayout());
      p.setBorder(BorderFactory.createTitledBorder("Summary"));

      // The summary grid is two rows of four label and value pairs, with labels in even columns
      // and values in odd ones.
      p.add(new JLabel("ID"), new GBC(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      p.add(pid_t, new GBC(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
      p.add(new JLabel("Starting"), new GBC(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      p.add(eff_t, new GBC(3, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
      p.add(new JLabel("Ending"), new GBC(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      p.add(exp_t, new GBC(5, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
      p.add(new JLabel("Days"), new GBC(6, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      p.add(day_t, new GBC(7, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

      p.add(new JLabel("Therapist"), new GBC(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      p.add(the_t, new GBC(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
      p.add(new JLabel("Payscale"), new GBC(2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      p.add(psc_t, new GBC(3, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
      p.add(new JLabel("Grand Total"), new GBC(4, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      p.add(_total, new GBC(5, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
      p.add(new JLabel("Sliding"), new GBC(6, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      p.add(_sliding, new GBC(7, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

      cp.add(p, new GBC(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH));

      // Service lines come from the PayrollInfo details. createServiceAdjustment resets this
      // model's list after each put.
      _svcModel = new TableObjectModel<PayrollDetail2>(PayrollDetail2.class, _pi.getDetails());
      _svcLines = _svcModel.createTable();
      JPanel p1 = new JPanel(new GridBagLayout());
      p1.setBorder(BorderFactory.createTitledBorder("Service Line Items"));
      JScrollPane jsp = new JScrollPane(_svcLines);
      p1.add(jsp, new GBC(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, GridBagConstants.NO_INSETS));
      // Keeps the scroll pane's preferred width but fixes its height at 120 pixels. The
      // extra-entries pane below is sized the same way.
      Dimension d1 = jsp.getPreferredSize();
      d1 = new Dimension(d1.width, 120);
      jsp.setPreferredSize(d1);
      jsp.setSize(d1);
      cp.add(p1, new GBC(0, 1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH));

      // Extra entries come from the PayrollInfo's entry list. createExtra resets this model after
      // each put.
      _extraModel = new TableObjectModel<PayrollEntry2>(PayrollEntry2.class, _pi.getPayrollEntries());
      _extraEntries = _extraModel.createTable();
      JPanel p2 = new JPanel(new GridBagLayout());
      p2.setBorder(BorderFactory.createTitledBorder("Extra Entries"));
      JScrollPane jsp2 = new JScrollPane(_extraEntries);
      p2.add(jsp2, new GBC(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, GridBagConstants.NO_INSETS));
      Dimension d2 = jsp2.getPreferredSize();
      d2 = new Dimension(d2.width, 120);
      jsp2.setPreferredSize(d2);
      jsp2.setSize(d2);
      cp.add(p2, new GBC(0, 2, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH));

      JPanel p4 = new JPanel(new FlowLayout());
      // Each button opens a modal child dialog, so the handler returns only after that child
      // closes.
      _addServiceAdj = new JButton(new AbstractAction("Service Adjustment") {
         public void actionPerformed(ActionEvent e) {
            adjustDialog();
         }
      });
      _addEntry = new JButton(new AbstractAction("Add Extra Entry") {
         public void actionPerformed(ActionEvent e) {
            entryDialog();
         }
      });
      // Done only disposes. Writes already happened as each child dialog was confirmed, so nothing
      // is left to save here.
      JButton done = new JButton(new AbstractAction("Done") {
         public void actionPerformed(ActionEvent e) {
            dispose();
         }
      });
      done.setMnemonic(KeyEvent.VK_D);

      // In HISTORY mode the adjustment buttons are built but never added, which leaves only Done.
      if (edit) {
         _addServiceAdj.setMnemonic(KeyEvent.VK_S);
         _addEntry.setMnemonic(KeyEvent.VK_E);
         p4.add(_addServiceAdj);
         p4.add(_addEntry);
      }
      p4.add(done);
      cp.add(p4, new GBC(0, 3, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE));
   }

   /**
    * Starts a service adjustment. If exactly one service row is selected, that row's service,
    * payor and basis are used. Otherwise the user types a note id, the payor stays null so the
    * server's payor is kept, and the basis comes from the first service row or else the payscale.
    * A failure while loading the note is reported and nothing is created.
    */
   private void adjustDialog() {
      int[] i = _svcLines.getSelectedRows();
      if (i.length == 1) {
         // Uses the selected view index directly as the list index, so the table's row order must
         // match the model list.
         PayrollDetail2 pd = _svcModel.getList().get(i[0]);
         try {
            new ServiceAdjust(this, _session, pd.getService(), pd.getPayor(), _io, _pi, pd.getBasis());
         } catch (Exception e) {
            MsgDlg.showException(_parent, e, "Error adding a ServiceAdjustment");
         }
      } else {
         // A null result, or anything other than a text field, ends the method without a message.
         JComponent jc = JComponentDialog.show("Need a service Id.", "Please enter the Note Id to create an adjustment for", UIUtils.createTextField(0));
         if (jc != null && jc instanceof JTextField) {
            String sid_s = ((JTextField) jc).getText().trim();
            // Blank input cancels with a message instead of asking again.
            if (sid_s.length() < 1) {
               MsgDlg.showError(_parent, "No service given", "Canceled");
               return;
            }
            Integer sid = null;
            try {
               // Non-numeric text such as 12a also cancels; the stack trace is printed as well as
               // the message shown.
               sid = Integer.parseInt(sid_s);
            } catch (NumberFormatException e1) {
               e1.printStackTrace();
               MsgDlg.showError(_parent, "Invalid service id given", "Canceled");
               return;
            }

            // Chooses the basis from the first service line, else from the payscale. If both are
            // null, ServiceAdjust falls back to SLIDING.
            Basis b = null;
            List<PayrollDetail2> pdl = _svcModel.getList();
            if (pdl.size() > 0) {
               b = pdl.get(0).getBasis();
            }
            if (b == null) {
               b = _pi.getPayscale2().getBasis();
            }

            try {
               // Passing a null payor keeps the payor the server sends for this note.
               new ServiceAdjust(this, _session, sid, null, _io, _pi, b);
            } catch (Exception e) {
               e.printStackTrace();
               MsgDlg.showError(_parent, e, "Error adding a ServiceAdjustment");
            }
         }
      }
   }

   /**
    * Callback from ServiceAdjust's OK button. It writes the line through Payroll2, then refreshes
    * the grand total and reloads the service table from the PayrollInfo. Sliding is not refreshed
    * here, while createExtra does refresh it. Any exception is shown against the owner window and
    * not rethrown, so ServiceAdjust closes either way.
    */
   private void createServiceAdjustment(int sid, int seq, int fid, int pid, int cid, DateTime sdt,
      Float units, Float miles, Float hours, Float amount, String comments, int mid, Basis b)
   {
      try {
         _payroll2.putServiceEntry(_pi, sid, seq, fid, pid, cid, sdt, units, miles, hours, amount, comments, mid, b);
         _total.setText(_pi.getGrandTotal() + "");
         _svcModel.setList(_pi.getDetails());
      } catch (Exception e) {
         MsgDlg.showError(_parent, e);
      }
   }

   /**
    * ExtraAdjust is modal and shows itself from its constructor, so this returns after it closes.
    * It reports back through createExtra.
    */
   private void entryDialog() {
      new ExtraAdjust(this, _session, _pi);
   }

   /**
    * Writes an extra entry through Payroll2, then refreshes both the grand total and sliding boxes
    * and reloads the extra-entries table. Exceptions are shown, not rethrown, so ExtraAdjust
    * closes either way.
    */
   public void createExtra(String descr, Float quantity, String units, Float total) {
      try {
         _payroll2.putPayrollEntry(_pi, descr, quantity, units, total);
         _total.setText(_pi.getGrandTotal() + "");
         _sliding.setText(_pi.getSliding() + "");
         _extraModel.setList(_pi.getPayrollEntries());
      } catch (Exception e) {
         MsgDlg.showError(_parent, e);
      }
   }

   /**
    * Modal dialog for one manual service line. It shows payroll and note summaries, takes typed
    * units, mileage, amount, duration and a reason, and previews the effect in two tables. The
    * first table shows earlier lines for this note on the current payroll, the typed line, and
    * their total. The second shows the same across all payrolls. OK validates the input and hands
    * the values to createServiceAdjustment.
    */
   public class ServiceAdjust extends JDialog
   {
      /**
       * Hides the outer _parent. Here it is the owning PayrollDialog2, used for callbacks and as
       * owner of the therapist prompt.
       */
      private PayrollDialog2 _parent;
      private Session _session;
      private PayrollInfo _pi;
      private Basis _basis;
      /**
       * Note details and the note's existing payroll lines as loaded from the server.
       */
      private PayrollAdjustInfo _pai;
      private JTextField _payrollId;
      private JTextField _payrollStart;
      private JTextField _payrollEnd;
      private JTextField _payrollDays;
      private JTextField _payrollTherapist;
      private JTextField _note;
      private JTextField _date;
      private JTextField _patient;
      private JTextField _service;
      private JTextField _payor;
      private JTextField _therapist;
      private JTextField _duration;
      private JTextField _units;
      private JTextField _mileage;
      private JTextField _amount;
      private JTextField _comments;
      /**
       * Preview row built from the typed values. recalcTotals rewrites it after key events.
       */
      private PayrollServiceEntry _current;
      /**
       * Preview row holding the typed values plus every earlier line on this payroll.
       */
      private PayrollServiceEntry _currentAdjust;
      /**
       * Preview row holding the typed values plus earlier lines on all payrolls.
       */
      private PayrollServiceEntry _currentNetAdjust;
      /**
       * Earlier lines whose payroll id equals the shown payroll, a subset of _apse.
       */
      private List<PayrollServiceEntry> _cpse;
      /**
       * Every earlier line for the note, whichever payroll holds it.
       */
      private List<PayrollServiceEntry> _apse;
      private JTable _currentTable;
      private JTable _netTable;
      private CurrentAdjustment _ctm;
      private CurrentAdjustment _ntm;

      /**
       * Loads the note info first, so a server failure throws before any window appears and
       * adjustDialog reports it. The constructor ends by showing the modal dialog, so it returns
       * only after the dialog closes.
       */
      public ServiceAdjust(PayrollDialog2 parent, Session session, int serviceId, Payor payor, MilanIO io, PayrollInfo pi, Basis basis)
         throws Exception
      {
         super(parent, "Service Payroll Adjustment", true);
         _parent = parent;
         _session = session;
         _pai = PayrollAdjustInfo.getPayrollAdjustInfo(session, payor, serviceId, io);
         _basis = basis;
         // A null basis from adjustDialog defaults to SLIDING.
         if (_basis == null) _basis = Basis.SLIDING;
         _pi = pi;
         // Label overrides make this row read This and Not Saved in the first two columns instead
         // of numeric ids. The two rows below do the same with their own labels.
         _current = new PayrollServiceEntry()
         {

            public String getPayroll() {
               return "This";
            }

            public String getServiceEntry() {
               return "Not Saved";
            }
         };
         // Zeroed so the preview has values before recalcTotals first runs. The other two rows
         // start at 0 because their float fields are primitives.
         _current._units = new Float(0);
         _current._mileage = new Float(0);
         _current._duration = new Float(0);
         _current._amount = new Float(0);
         _currentAdjust = new PayrollServiceEntry()
         {

            public String getPayroll() {
               return "Total";
            }

            public String getServiceEntry() {
               return "On Payroll";
            }
         };
         _currentNetAdjust = new PayrollServiceEntry()
         {

            public String getPayroll() {
               return "NET Total";
            }

            public String getServiceEntry() {
               return "All Payrolls";
            }
         };
         _cpse = new ArrayList<PayrollServiceEntry>();
         _apse = new ArrayList<PayrollServiceEntry>();
         // Splits the loaded lines. Every line goes into _apse, and lines on the shown payroll
         // also go into _cpse. For example, with lines on payrolls 7 and 9 and the dialog showing
         // 9, _cpse gets one line and _apse gets two.
         for (PayrollServiceEntry pse : _pai._pse) {
            if (pse._payroll == _pi.getId()) _cpse.add(pse);
            _apse.add(pse);
         }
         init();
         MilanApp.forceFit(this, true);
         setVisible(true);
      }

      /**
       * Builds five stacked panels and the button row, then wires the input fields so that any key
       * event schedules recalcTotals.
       */
      private void init() {
         JPanel summary = new JPanel(new GridBagLayout());
         summary.setBorder(new TitledBorder("Payroll Summary"));
         _payrollId = new JTextField("" + _pi.getId());
         _payrollStart = createTextField(10);
         _payrollEnd = createTextField(10);
         _payrollDays = createTextField(3);
         _payrollStart.setText(formatJodaLocalDate(_pi.getEffective()));
         _payrollEnd.setText(formatJodaLocalDate(_pi.getExpires()));
         _payrollDays.setText(_pi.getDays() + "");
         _payrollTherapist = new JTextField("" + _pi.getTherapist());
         int pickx = 0;
         summary.add(new JLabel("Payroll"), new GBC(pickx++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
         summary.add(_payrollId, new GBC(pickx++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
         summary.add(new JLabel("Starting"), new GBC(pickx++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
         summary.add(_payrollStart, new GBC(pickx++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
         summary.add(new JLabel("Ending"), new GBC(pickx++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
         summary.add(_payrollEnd, new GBC(pickx++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
         summary.add(new JLabel("Days"), new GBC(pickx++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
         summary.add(_payrollDays, new GBC(pickx++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
         summary.add(new JLabel("Therapist"), new GBC(pickx++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
         // Only the therapist box takes extra width, with weight 1.
         summary.add(_payrollTherapist, new GBC(pickx++, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
         _payrollId.setEditable(false);
         _payrollStart.setEditable(false);
         _payrollEnd.setEditable(false);
         _payrollDays.setEditable(false);
         _payrollTherapist.setEditable(false);

         JPanel noteSummary = new JPanel(new GridBagLayout());
         noteSummary.setBorder(new TitledBorder("Note Summary"));
         _note = new JTextField("" + _pai._service);
         _date = new JTextField("" + formatJodaDateTimeNoTime(_pai._start));
         // Note ids become display text through Session lookups. Concatenating with an empty
         // string turns a null lookup result into the text null.
         _patient = new JTextField("" + _session.getPatient(_pai._patient));
         _service = new JTextField("" + _session.getCode(_pai._code));
         _payor = new JTextField("" + _session.getPayor(_pai._payor));
         _therapist = new JTextField("" + _session.getTherapist(_pai._therapist));
         pickx = 0;
         noteSummary.add(new JLabel("Note"), new GBC(pickx++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
         noteSummary.add(_note, new GBC(pickx++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
         noteSummary.add(new JLabel("Date"), new GBC(pickx++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
         noteSummary.add(_date, new GBC(pickx++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
         noteSummary.add(new JLabel("Payor"), new GBC(pickx++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
         noteSummary.add(_payor, new GBC(pickx++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
         noteSummary.add(new JLabel("Patient"), new GBC(pickx++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
         noteSummary.add(_patient, new GBC(pickx++, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

         JPanel tp = new JPanel(new GridBagLayout());
         pickx = 0;
         tp.add(new JLabel("Service"), new GBC(pickx++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
         tp.add(_service, new GBC(pickx++, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
         tp.add(new JLabel("Therapist"), new GBC(pickx++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
         tp.add(_therapist, new GBC(pickx++, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
         // Service and therapist sit on a second row spanning the eight columns of the first.
         noteSummary.add(tp, new GBC(0, 1, 8, 0, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

         _note.setEditable(false);
         _date.setEditable(false);
         _patient.setEditable(false);
         _service.setEditable(false);
         _payor.setEditable(false);
         _therapist.setEditable(false);
         // Compares the display text of the note's therapist with the payroll's. A mismatch is
         // shown in red, and OK then asks for confirmation.
         if (!(_therapist.getText().equals(_payrollTherapist.getText()))) {
            _therapist.setForeground(Color.RED);
            _payrollTherapist.setForeground(Color.RED);
         }

         JPanel duplicate = new JPanel(new GridBagLayout());
         duplicate.setBorder(new TitledBorder("Values for new Service Line Item"));
         _units = createTextField(4);
         _mileage = createTextField(4);
         _amount = createTextField(4);
         _duration = createTextField(4);
         _comments = createTextField(0);
         // recalcTotals is queued with invokeLater instead of running inside the listener, so it
         // reads the field text after the key has been applied.
         final Runnable run = new Runnable() {

            public void run() {
               recalcTotals();
            }
         };
         // All three key events queue a recalc, so one keystroke can run it several times. Each
         // run recomputes from scratch, so the result does not depend on how many runs happen.
         KeyListener kl = new KeyListener() {

            public void keyTyped(KeyEvent e) {
               javax.swing.SwingUtilities.invokeLater(run);
            }

            public void keyPressed(KeyEvent e) {
               javax.swing.SwingUtilities.invokeLater(run);
            }

            public void keyReleased(KeyEvent e) {
               javax.swing.SwingUtilities.invokeLater(run);
            }
         };

         pickx = 0;
         duplicate.add(new JLabel("Units"), new GBC(pickx++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
         duplicate.add(_units, new GBC(pickx++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
         duplicate.add(new JLabel("Mileage"), new GBC(pickx++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
         duplicate.add(_mileage, new GBC(pickx++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
         duplicate.add(new JLabel("Amount"), new GBC(pickx++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
         duplicate.add(_amount, new GBC(pickx++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
         duplicate.add(new JLabel("Duration"), new GBC(pickx++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
         duplicate.add(_duration, new GBC(pickx++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
         duplicate.add(new JLabel("Reason"), new GBC(pickx++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
         duplicate.add(_comments, new GBC(pickx++, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

         /*
          * Need a table with the previous entries and a total. And table with
          * the net for all entries on the payroll
          */
         JPanel atp = new JPanel(new GridBagLayout());
         atp.setBorder(new TitledBorder("Adjustment On Current Payroll"));
         // Row order matters to the renderer: the last two rows, the typed line and the total, get
         // highlighted.
         List<PayrollServiceEntry> data = new ArrayList<PayrollServiceEntry>();
         data.addAll(_cpse);
         data.add(_current);
         data.add(_currentAdjust);
         _ctm = new CurrentAdjustment(data);
         _currentTable = _ctm.createTable();
         atp.add(new JScrollPane(_currentTable), new GBC(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH));

         JPanel np = new JPanel(new GridBagLayout());
         np.setBorder(new TitledBorder("Net Adjustment For All Payrolls"));
         // Same layout for all payrolls. _current is shared by both tables, so one update shows in
         // both.
         data = new ArrayList<PayrollServiceEntry>();
         data.addAll(_apse);
         data.add(_current);
         data.add(_currentNetAdjust);
         _ntm = new CurrentAdjustment(data);
         _netTable = _ntm.createTable();
         np.add(new JScrollPane(_netTable), new GBC(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH));

         // Rows in the last two positions get a color built from the selection background with
         // green and blue swapped, which marks the typed and total rows. Other rows use the normal
         // selection or table background. Column 6, Comments, shows its full text as a tooltip.
         // Other columns clear the tooltip because the renderer component is reused across cells.
         // A null value or a non-label component throws, and the throw is ignored.
         DefaultTableCellRenderer cellRenderer = new DefaultTableCellRenderer() {

            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
               Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
               if (table.getRowCount() - 2 <= row) {
                  Color c = table.getSelectionBackground();
                  comp.setBackground(new java.awt.Color(c.getRed(), c.getBlue(), c.getGreen()));
               } else {
                  comp.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
               }
               if (column == 6) {
                  try {
                     ((JLabel) comp).setToolTipText(value.toString());
                  } catch (Throwable t) {
                     ;
                  }
               } else {
                  try {
                     ((JLabel) comp).setToolTipText("");
                  } catch (Throwable t) {
                     ;
                  }
               }
               return comp;
            }//getTableCellRendererComponent

         };
         // Registered for Object, String and Float, so every column of the seven-column layout
         // uses this renderer.
         _currentTable.setDefaultRenderer(Object.class, cellRenderer);
         _currentTable.setDefaultRenderer(String.class, cellRenderer);
         _currentTable.setDefaultRenderer(Float.class, cellRenderer);
         _netTable.setDefaultRenderer(Object.class, cellRenderer);
         _netTable.setDefaultRenderer(String.class, cellRenderer);
         _netTable.setDefaultRenderer(Float.class, cellRenderer);

         Container cp = getContentPane();
         cp.setLayout(new GridBagLayout());
         // Only the two tables get vertical weight, so extra height goes to them.
         cp.add(summary, new GBC(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
         cp.add(noteSummary, new GBC(0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
         cp.add(duplicate, new GBC(0, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
         cp.add(atp, new GBC(0, 3, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH));
         cp.add(np, new GBC(0, 4, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH));

         // OK confirms any therapist mismatch, parses the four numbers, and requires at least one
         // non-zero value and a reason. It then passes the values to the parent and closes.
         JButton ok = new JButton(new AbstractAction("OK") {

            public void actionPerformed(ActionEvent e) {
               // Asks only when the therapist text differs, the same test that colored the boxes
               // red in init.
               if (!(_therapist.getText().equals(_payrollTherapist.getText()))) {
                  // YES_NO_CANCEL result codes: 0 (Yes) goes on to save, 1 (No) keeps the dialog
                  // open for changes, and 2 (Cancel) closes it. Closing the prompt returns -1,
                  // which is treated like No.
                  int response = JOptionPane.showConfirmDialog(_parent,
                     "Are you sure you want to add payroll entries\non this payroll for a service performed by another therapist?",
                     "Payroll is for different Therpist than service id.",
                     JOptionPane.YES_NO_CANCEL_OPTION);
                  switch (response) {
                     case JOptionPane.CLOSED_OPTION:
                     case JOptionPane.NO_OPTION:
                        return;
                     case JOptionPane.CANCEL_OPTION:
                        System.out.println("canceled, disposing");
                        dispose();
                        return;
                  }
               }
               // emsg is set before each check so that the catch shows the message for the step
               // that failed.
               String emsg = "";
               Float units = new Float(0f);
               Float mileage = new Float(0f);
               Float duration = new Float(0f);
               Float amount = new Float(0f);
               try {
                  // Text that does not parse, including empty text, silently counts as 0.
                  // recalcTotals instead marks such a field red.
                  try {
                     units = new Float(_units.getText());
                  } catch (NumberFormatException nfe) {
                     units = new Float(0f);
                  }
                  try {
                     mileage = new Float(_mileage.getText());
                  } catch (NumberFormatException nfe) {
                     mileage = new Float(0f);
                  }
                  try {
                     amount = new Float(_amount.getText());
                  } catch (NumberFormatException nfe) {
                     amount = new Float(0f);
                  }
                  try {
                     duration = new Float(_duration.getText());
                  } catch (NumberFormatException nfe) {
                     duration = new Float(0f);
                  }
                  emsg = "At least one value must be non-zero";
                  // The Float values unbox for these comparisons. Example: units 0, mileage 0,
                  // amount 0 and a blank duration are all zeros, so the input is rejected.
                  if (units == 0f && mileage == 0f && amount == 0f && duration == 0f)
                     throw new Exception("all zeros");

                  emsg = "No reason given in comments";
                  if (_comments.getText().trim().length() < 1) throw new Exception("no comments");

                  // Mileage maps to the miles parameter and duration to hours. The reason gets the
                  // same MANUAL SERVICE ADJUSTMENT prefix as the preview row.
                  _parent.createServiceAdjustment(_pai._service, _pai._sequence, _pai._facility, _pai._payor,
                     _pai._code, _pai._start, units, mileage, duration, amount,
                     "MANUAL SERVICE ADJUSTMENT:" + _comments.getText().trim(), _pai._patient, _basis);
                  // Reached even if the parent's write failed, because createServiceAdjustment
                  // shows its own error and does not rethrow.
                  dispose();
               } catch (Exception exc) {
                  MsgDlg.showError(ServiceAdjust.this, emsg);
               }
            }

         });
         JButton cancel = new JButton(new AbstractAction("Cancel") {

            public void actionPerformed(ActionEvent e) {
               dispose();
            }

         });
         ok.setMnemonic(KeyEvent.VK_O);
         cancel.setMnemonic(KeyEvent.VK_C);
         JPanel p = new JPanel(new FlowLayout());
         p.add(ok);
         p.add(cancel);
         cp.add(p, new GBC(0, 5, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
         // Runs the first recalc after init, so the preview rows and field colors are set before
         // any typing.
         javax.swing.SwingUtilities.invokeLater(run);
         _units.addKeyListener(kl);
         _mileage.addKeyListener(kl);
         _amount.addKeyListener(kl);
         _duration.addKeyListener(kl);
         _comments.addKeyListener(kl);

      }//init

      /**
       * Rebuilds the preview from the input fields. Each numeric field starts red and turns white
       * only when its text parses; empty or bad text leaves that value at 0. The total rows then
       * add the typed values to the earlier lines, whose values were negated on load. Example: an
       * earlier line on this payroll of -2.5 units plus 2.5 typed gives 0 on the Total row.
       */
      private void recalcTotals() {
         // Reset first, so a field that stops parsing falls back to 0 instead of keeping its last
         // value.
         _current._units = new Float(0);
         _current._mileage = new Float(0);
         _current._amount = new Float(0);
         _current._duration = new Float(0);

         _units.setBackground(Color.RED);
         _mileage.setBackground(Color.RED);
         _amount.setBackground(Color.RED);
         _duration.setBackground(Color.RED);
         if (_units.getText().length() > 0) {
            try {
               _current._units = Float.parseFloat(_units.getText());
               _units.setBackground(Color.WHITE);
            } catch (NumberFormatException nfe) {
               ;
            }
         }
         if (_mileage.getText().length() > 0) {
            try {
               _current._mileage = Float.parseFloat(_mileage.getText());
               _mileage.setBackground(Color.WHITE);
            } catch (NumberFormatException nfe) {
               ;
            }
         }
         if (_amount.getText().length() > 0) {
            try {
               _current._amount = Float.parseFloat(_amount.getText());
               _amount.setBackground(Color.WHITE);
            } catch (NumberFormatException nfe) {
               ;
            }
         }
         if (_duration.getText().length() > 0) {
            try {
               _current._duration = Float.parseFloat(_duration.getText());
               _duration.setBackground(Color.WHITE);
            } catch (NumberFormatException nfe) {
               ;
            }
         }
         // The preview comment carries the same prefix that OK sends, or is empty when the reason
         // is blank.
         if (_comments.getText().trim().length() > 0) {
            _current._comments = "MANUAL SERVICE ADJUSTMENT:" + _comments.getText().trim();
         } else {
            _current._comments = "";
         }
         // Starts from the typed values, then adds each earlier line on this payroll.
         _currentAdjust._units = _current._units;
         _currentAdjust._mileage = _current._mileage;
         _currentAdjust._amount = _current._amount;
         _currentAdjust._duration = _current._duration;
         for (PayrollServiceEntry pse : _cpse) {
            _currentAdjust._units += pse._units;
            _currentAdjust._mileage += pse._mileage;
            _currentAdjust._amount += pse._amount;
            _currentAdjust._duration += pse._duration;
         }

         // Same sum, over lines from every payroll.
         _currentNetAdjust._units = _current._units;
         _currentNetAdjust._mileage = _current._mileage;
         _currentNetAdjust._amount = _current._amount;
         _currentNetAdjust._duration = _current._duration;
         for (PayrollServiceEntry pse : _apse) {
            _currentNetAdjust._units += pse._units;
            _currentNetAdjust._mileage += pse._mileage;
            _currentNetAdjust._amount += pse._amount;
            _currentNetAdjust._duration += pse._duration;
         }
         // Both models hold these same row objects, so only a change notice is needed.
         _ctm.fireTableDataChanged();
         _ntm.fireTableDataChanged();
      }
   }//ServiceAdjust

   /**
    * Modal form for a free-form payroll entry: description, quantity, unit label and amount,
    * passed to createExtra on OK.
    */
   public class ExtraAdjust extends JDialog
   {
      private PayrollDialog2 _parent;
      private Session _session;
      private PayrollInfo _pi;
      private JTextField _descr;
      private JTextField _qty;
      private JTextField _qunits;
      private JTextField _amount;

      /**
       * Shows itself at the end of the constructor. Being modal, the constructor returns only
       * after the dialog closes.
       */
      public ExtraAdjust(PayrollDialog2 parent, Session session, PayrollInfo pi) {
         super(parent, "Extra Entry", true);
         _parent = parent;
         _session = session;
         _pi = pi;
         init();
         MilanApp.forceFit(this, false);
         setVisible(true);
      }

      private void init() {
         _descr = createTextField(30);
         _qty = createTextField(10);
         _qunits = createTextField(10);
         _amount = createTextField(10);
         Container cp = getContentPane();
         cp.setLayout(new GridBagLayout());
         cp.add(new JLabel("Description"), new GBC(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
         cp.add(_descr, new GBC(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
         cp.add(new JLabel("Quantity"), new GBC(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
         cp.add(_qty, new GBC(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
         cp.add(new JLabel("of Units"), new GBC(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
         cp.add(_qunits, new GBC(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
         cp.add(new JLabel("Amount"), new GBC(0, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
         cp.add(_amount, new GBC(1, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
         // Quantity and amount must both parse, and an empty box fails too. Description and unit
         // text are passed as typed, even when empty.
         JButton ok = new JButton(new AbstractAction("OK") {

            public void actionPerformed(ActionEvent e) {
               String emsg = "";
               Float q = new Float(0);
               Float amount = new Float(0);
               try {
                  // The message is set before each parse so the error names the failing field. For
                  // example, quantity 3 with amount abc reports Amount.
                  emsg = "Invalid value for Quantity";
                  q = new Float(_qty.getText());
                  emsg = "Invalid value for Amount";
                  amount = new Float(_amount.getText());
                  _parent.createExtra(_descr.getText(), q, _qunits.getText(), amount);
                  // Runs after createExtra even if its write failed, because createExtra shows its
                  // own error.
                  dispose();
               } catch (Exception exc) {
                  MsgDlg.showError(ExtraAdjust.this, emsg);
               }
            }

         });
         JButton cancel = new JButton(new AbstractAction("Cancel") {

            public void actionPerformed(ActionEvent e) {
               dispose();
            }
         });
         ok.setMnemonic(KeyEvent.VK_O);
         cancel.setMnemonic(KeyEvent.VK_C);
         JPanel p = new JPanel(new FlowLayout());
         p.add(ok);
         p.add(cancel);
         cp.add(p, new GBC(0, 4, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      }
   }//ExtraAdjust

   /**
    * Note details needed to build a service line, read from one server transaction.
    */
   private static class PayrollAdjustInfo
   {
      int _service;
      int _sequence;
      DateTime _start;
      int _patient;
      int _therapist;
      int _facility;
      int _payor;
      int _code;
      List<PayrollServiceEntry> _pse;

      /**
       * Sends the service id under a named transaction and reads the reply in a fixed order:
       * service, sequence, time zone id, start text, patient, therapist, facility, payor, code,
       * then the existing payroll lines. A detail code other than 1 becomes an exception. A
       * non-null payor argument replaces the reply's payor, which is still read so that the stream
       * stays aligned.
       */
      protected static PayrollAdjustInfo getPayrollAdjustInfo(Session session, Payor payor, int serviceId, MilanIO io)
         throws Exception
      {
         String tid = "Milan_InfoForPayrollServiceEntry";
         Transaction.log(tid, 1);
         io.getComm().getOutput(tid, 1).writeInt(serviceId);
         DataInput in = io.getComm().getInput();
         if (Transaction.processReturnHeader(in, 1).detailCode == 1) {
            PayrollAdjustInfo pai = new PayrollAdjustInfo();
            pai._service = in.readInt();
            pai._sequence = in.readInt();
            // As in getpse, an unknown zone id falls back to the user's time zone.
            CustomTimeZone ctz = session.getTimeZoneById(in.readInt());
            if (ctz == null) ctz = session.getUserCustomTZ();
            pai._start = UTF2DateTime(in.readUTF(), ctz.getZone());
            pai._patient = in.readInt();
            pai._therapist = in.readInt();
            pai._facility = in.readInt();
            pai._payor = in.readInt();
            if (payor != null) pai._payor = payor.getId();
            pai._code = in.readInt();
            pai._pse = PayrollServiceEntry.get(session, in);
            return pai;
         } else {
            throw new Exception("Unable to obtain required Info for creating a new Payroll Service Entry");
         }
      }
   }//PayrollAdjustInfo

   /**
    * One existing payroll line for the note as read from the server. It is also the row type of
    * the preview tables.
    */
   private static class PayrollServiceEntry
      implements TableObject
   {
      int _entry;
      int _payroll;
      int _sequence;
      int _facility;
      int _payor;
      int _code;
      /**
       * Display values after getpse has scaled and negated them, not the raw server integers.
       */
      float _units;
      float _duration;
      float _mileage;
      float _amount;
      int _ratemethodid;
      DateTime _start;
      CustomTimeZone _startTZ;
      String _comments;

      /**
       * Reads lines until getpse meets the terminating zero entry id. A zero first id gives an
       * empty list.
       */
      protected static List<PayrollServiceEntry> get(Session session, DataInput in)
         throws IOException
      {
         List<PayrollServiceEntry> list = new ArrayList<PayrollServiceEntry>();
         PayrollServiceEntry pse = null;
         while ((pse = getpse(session, in)) != null) {
            list.add(pse);
         }
         return list;
      }

      /**
       * Reads one line, or returns null when the first int is 0, which ends the list. Stored
       * values are negated and scaled: raw units 250 becomes -2.5, duration 5400 becomes -1.5
       * hours, miles 12 becomes -12, and amount 1234 becomes -12.34.
       */
      private static PayrollServiceEntry getpse(Session session, DataInput in)
         throws IOException
      {
         int entry = in.readInt();
         if (entry == 0) return null;
         PayrollServiceEntry pse = new PayrollServiceEntry();
         pse._entry = entry;
         pse._payroll = in.readInt();
         pse._sequence = in.readInt();
         pse._facility = in.readInt();
         pse._payor = in.readInt();
         pse._code = in.readInt();
         int units = in.readInt();
         int duration = in.readInt();
         int miles = in.readInt();
         int amount = in.readInt();
         // The zero checks keep an unset value at plain 0 instead of the -0.0 that negating 0
         // would give.
         pse._units = units == 0 ? 0 : -1f * units / 100;
         pse._duration = duration == 0 ? 0 : -1f * duration / (60 * 60);
         pse._mileage = miles == 0 ? 0 : -1f * miles;
         pse._amount = amount == 0 ? 0 : -1f * amount / 100;
         pse._ratemethodid = in.readInt();
         // The start text is parsed in the line's own zone, or the user's zone when the id is
         // unknown.
         CustomTimeZone ctz = session.getTimeZoneById(in.readInt());
         pse._startTZ = ctz == null ? session.getUserCustomTZ() : ctz;
         pse._start = UTF2DateTime(in.readUTF(), pse._startTZ.getZone());
         pse._comments = in.readUTF();
         return pse;
      }

      /**
       * The preview rows override these two getters to show labels instead of numbers.
       */
      public String getPayroll() {
         return "" + _payroll;
      }

      public String getServiceEntry() {
         return "" + _entry;
      }

      /**
       * Column order must match CurrentAdjustment's LAYOUT: two ids, units, mileage, amount,
       * hours, comments. Floats are boxed to match the Float column class.
       */
      public Object getTableField(int idx) {
         switch (idx) {
            case 0:
               return getPayroll();
            case 1:
               return getServiceEntry();
            case 2:
               return new Float(_units);
            case 3:
               return new Float(_mileage);
            case 4:
               return new Float(_amount);
            case 5:
               return new Float(_duration);
            case 6:
               return _comments;
            default:
               return null;
         }
      }
   }//PayrollServiceEntry

   /**
    * Table model for the two preview tables, with a fixed seven-column layout.
    */
   private static class CurrentAdjustment
      extends TableObjectModel<PayrollServiceEntry>
      implements Serializable
   {
      /**
       * Columns 0, 1 and 6 are String and the rest Float. The renderer ties its tooltip to column
       * 6.
       */
      private static Cols LAYOUT = new Cols() {

         public int getCount() {
            return 7;
         }

         public Class getClass(int idx) {
            switch (idx) {
               case 0:
                  return String.class;
               case 1:
                  return String.class;
               case 6:
                  return String.class;
            }
            return Float.class;
         }

         public String getName(int idx) {
            switch (idx) {
               case 0:
                  return "Payroll ID";
               case 1:
                  return "Payroll Line ID";
               case 2:
                  return "Units";
               case 3:
                  return "Mileage";
               case 4:
                  return "Amount";
               case 5:
                  return "Hours";
               case 6:
                  return "Comments";
            }
            return "unknown";
         }
      };

      public CurrentAdjustment(List<PayrollServiceEntry> data) {
         super(LAYOUT, data);
      }
   }

   /**
    * Sets the mode of PayrollDialog2: EDIT adds the two adjustment buttons, and HISTORY shows the
    * payroll read-only with only Done.
    */
   static public enum DialogType
   {

      EDIT, HISTORY;
   }
}//PayrollDialog2
