/*
 * Collects one patient payment in a modal dialog and hands it back to the caller. The static show
 * method picks a Dialog or Frame owner, builds the dialog through init, and blocks on setVisible
 * until the dialog is disposed. The OK action runs save, which checks the fields and builds a
 * PatientPayment into _payment before disposing; Cancel clears _payment. Because show reads
 * _payment only after the modal dialog closes, the caller gets the new payment, or null when the
 * user cancels or closes the window.
 */
package dvns.milan.editors;

import dvns.data.Id;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.milan.MilanApp;
import dvns.milan.data.Facility;
import dvns.milan.data.Patient;
import dvns.milan.data.PatientPayment;
import dvns.util.GBC;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.joda.time.LocalDate;

public class PaymentEntryDialog extends JDialog {
  Patient _patient;
  Facility _facility;
  PatientPayment _payment;
  JComboBox _method;
  JTextField _amount;
  JTextField _payorName;
  DateTimeEditor _date;
  LocalDate _paymentDate;

  /**
   * A JComponent is replaced by its top-level ancestor and the method recurses. A component that
   * sits in no window has a null ancestor and ends in the null branch, so the dialog opens with no
   * owner. Any other AWT component throws.
   */
  public static PatientPayment show(Component c, Patient p, Facility f) {
    PaymentEntryDialog dlg;
    if (c instanceof Dialog)
      dlg = new PaymentEntryDialog((Dialog) c, p, f);
    else if (c == null || c instanceof Frame)
      dlg =  new PaymentEntryDialog((Frame) c, p, f);
    else if (c instanceof JComponent)
      return show(((JComponent)c).getTopLevelAncestor(), p, f);
    else
      throw new RuntimeException("Invalid parent component");
    MilanApp.forceFit(dlg, false);
    // The dialog is modal, so this call returns only after save or Cancel has called dispose.
    dlg.setVisible(true);
    return dlg._payment;
  }

  private PaymentEntryDialog(Dialog parent, Patient p, Facility f) {
    super(parent, "Payment Detail", true);
    init(p, f);
  }

  private PaymentEntryDialog(Frame parent, Patient p, Facility f) {
    super(parent, "Payment Detail", true);
    init(p, f);
  }

  private void init(final Patient patient, final Facility facility) {
    _patient = patient;
    _facility = facility;
    Container cp = getContentPane();
    cp.setLayout(new GridBagLayout());
    JPanel topPanel = new JPanel(new GridBagLayout());
    // The combo box lists the PayMethod constants in declaration order, minus CREDIT, so "Applied
    // Credit" cannot be picked here. Index 0 is therefore CASH.
    _method = new JComboBox(PayMethod.values());
    _method.removeItem(PayMethod.CREDIT);
    _amount = UIUtils.createTextField(5);
    _payorName = UIUtils.createTextField(10);
    _method.setSelectedIndex(0);
    _date = new DateTimeEditor(new LocalDate(), true, "Payment Date");
    topPanel.setBorder(BorderFactory.createTitledBorder("Enter payment info:"));
    // The top panel is a two-row grid with four columns: a label and its field in columns 0-1 and
    // another pair in columns 2-3. Only the field columns get horizontal weight.
    topPanel.add(new JLabel("Payor Name"), new GBC(0,0,1,1,0,0,GridBagConstraints.WEST, GridBagConstraints.NONE));
    topPanel.add(_payorName, new GBC(1,0,1,1,1,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
    topPanel.add(new JLabel("Payment Date"), new GBC(2,0,1,1,0,0,GridBagConstraints.WEST, GridBagConstraints.NONE));
    topPanel.add(_date, new GBC(3,0,1,1,1,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
    topPanel.add(new JLabel("Payment Amount"), new GBC(0,1,1,1,0,0,GridBagConstraints.WEST, GridBagConstraints.NONE));
    topPanel.add(_amount, new GBC(1,1,1,1,1,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
    topPanel.add(new JLabel("Payment Method"), new GBC(2,1,1,1,0,0,GridBagConstraints.WEST, GridBagConstraints.NONE));
    topPanel.add(_method, new GBC(3,1,1,1,1,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

    JPanel buttonPanel = new JPanel(new GridBagLayout());
    JButton okBtn = new JButton(new AbstractAction("OK") {
      public void actionPerformed(ActionEvent ae) {
        save();
      }
    });
    okBtn.setMnemonic('O');
    buttonPanel.add(okBtn);
    JButton cancelBtn = new JButton(new AbstractAction("Cancel") {
      public void actionPerformed(ActionEvent ae) {
        _payment = null;
        dispose();
      }
    });
    cancelBtn.setMnemonic('C');
    // Cancel is the root pane's default button, so pressing Enter discards the entry instead of
    // saving it.
    this.getRootPane().setDefaultButton(cancelBtn);
    buttonPanel.add(cancelBtn);
    cp.add(topPanel, new GBC(0,0,1,1,0,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
    cp.add(buttonPanel, new GBC(0,2,1,1,1,0,GridBagConstraints.CENTER, GridBagConstraints.NONE));
  }

  private void save() {
    // Both results are reset first, so any failed check leaves _payment null. The dialog then
    // stays open for another try.
    _payment = null;
    _paymentDate = null;
    String amtText = _amount.getText();
    // The amount passes if it contains at least one digit anywhere. For example, "abc" is refused
    // but "12abc" is accepted.
    if (!amtText.matches(".*\\d.*"))
      MsgDlg.showError(this, "You must enter an amount.");
    else if (_payorName.getText().isEmpty())
      MsgDlg.showError(this, "You must enter a payor.");
    else {
      try {
        // An exception from the date editor is swallowed and leaves _paymentDate null, so it is
        // reported as a missing date.
        _paymentDate = _date.getDate();
      } catch (Exception e) {}
      if (_paymentDate == null)
        MsgDlg.showError(this, "You must enter a payment date.");
      else if (_paymentDate.isAfter(new LocalDate()))
        MsgDlg.showError(this, "Payment date cannot be in the future.");
      else {
        // keep only digits and the decimal point
        String amtStr = amtText.replaceAll("[^\\.\\d]", "");
        // Characters outside digits and '.' are dropped, so "$1,250.00" becomes "1250.00". Minus
        // signs are dropped too, so "-5" becomes "5". Text with no digits, such as "abc", was
        // refused above as no amount.
        System.out.println("PED:88, parsed amount of payment is " + amtStr);
        // The amount goes to PatientPayment as the stripped string, not as a number.
        _payment = new PatientPayment(0, _patient, _facility,
            amtStr, _paymentDate,
            (PayMethod)_method.getSelectedItem(), _payorName.getText(), false);
        dispose();
      }
    }
  }

  /**
   * Each constant carries a numeric id from 1 to 5 and a label. toString returns the label, which
   * is the text the combo box shows.
   */
  public enum PayMethod implements Id {
    CASH(1, "Cash"),
    CREDITCARD(2, "Credit Card"),
    CHECK(3, "Check"),
    VOUCHER(4, "Voucher"),
    CREDIT(5, "Applied Credit");
    
    private int _id;
    private String _desc;
    
    private PayMethod(int id, String str) {
      _id = id;
      _desc = str;
    }
    
    public int getId() {
      return _id;
    }
    
    public String toString() {
      return _desc;
    }
  }
}
