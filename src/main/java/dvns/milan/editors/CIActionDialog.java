package dvns.milan.editors;

import dvns.data.VBitSet;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.milan.MilanApp;
import dvns.milan.data.ClaimItem;
import dvns.milan.data.Session;
import dvns.util.DateUtils;
import dvns.util.GBC;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks for the details of one claim item action: the amount paid (Paid, Partial), the reason
 * (Denied), or the adjustments (Adjust, UnAdjust). The callers run it once per selected item
 * and send what it returns with ClaimItem.perform.
 */
public class CIActionDialog extends JDialog {
  ClaimItem _item;
  ClaimItem.PerformAction _action;
  ClaimItem.PerformItem _performItem;
  JTextField _amount;
  JTextField _info;
  JCheckBox[] _adjusts;
  JTextField[] _adjustAmounts;

  /**
   * The callers have no window at hand, so the dialog has no owner. Returns the built item, or
   * null when the user cancels or closes the window, which leaves the item out of the batch.
   */
  public static ClaimItem.PerformItem show(Session session, ClaimItem item, ClaimItem.PerformAction action) {
    CIActionDialog dlg = new CIActionDialog(item, action);
    MilanApp.forceFit(dlg, false);
    dlg.setVisible(true);
    return dlg._performItem;
  }

  private CIActionDialog(ClaimItem item, ClaimItem.PerformAction action) {
    super((Frame) null, action + " Claim Item " + item.getId(), true);
    init(item, action);
  }

  private void init(ClaimItem item, ClaimItem.PerformAction action) {
    _item = item;
    _action = action;
    Container cp = getContentPane();
    cp.setLayout(new GridBagLayout());

    JPanel itemPanel = new JPanel(new GridBagLayout());
    itemPanel.setBorder(BorderFactory.createTitledBorder("Claim Item"));
    String[] labels = { "Code", "Payor", "Patient", "Date", "Units", "Total", "Due", "Paid" };
    Object[] values = { item.getCode(), item.getPayor(), item.getPatient(),
        DateUtils.formatJodaLocalDate(item.getItemDate()), item.getUnits(), item.getTotal(),
        item.getDue(), item.getPaid() };
    for (int i = 0; i < labels.length; i++) {
      JTextField value = UIUtils.createTextField(values[i] + "", 15);
      value.setEditable(false);
      itemPanel.add(new JLabel(labels[i]), new GBC(i%2*2,i/2,1,1,0,0,GridBagConstraints.WEST, GridBagConstraints.NONE));
      itemPanel.add(value, new GBC(i%2*2+1,i/2,1,1,1,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
    }

    JPanel actionPanel = new JPanel(new GridBagLayout());
    actionPanel.setBorder(BorderFactory.createTitledBorder(action.toString()));
    _info = UIUtils.createTextField(20);
    int row = 0;
    switch (action) {
    case PAID:
    case PARTIAL:
      // The amount starts at what is still due.
      _amount = UIUtils.createTextField(item.getDue() + "", 10);
      actionPanel.add(new JLabel("Amount"), new GBC(0,row,1,1,0,0,GridBagConstraints.WEST, GridBagConstraints.NONE));
      actionPanel.add(_amount, new GBC(1,row++,1,1,1,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
      actionPanel.add(new JLabel("Reference"), new GBC(0,row,1,1,0,0,GridBagConstraints.WEST, GridBagConstraints.NONE));
      break;
    case DENIED:
      actionPanel.add(new JLabel("Reason"), new GBC(0,row,1,1,0,0,GridBagConstraints.WEST, GridBagConstraints.NONE));
      break;
    default:
      // One box and amount per adjustment; a box's amount counts only while it is ticked.
      _adjusts = new JCheckBox[ClaimItem.PerformItem.ADJUST_LABELS.length];
      _adjustAmounts = new JTextField[_adjusts.length];
      for (int i = 0; i < _adjusts.length; i++, row++) {
        final JCheckBox box = new JCheckBox(ClaimItem.PerformItem.ADJUST_LABELS[i]);
        final JTextField amount = UIUtils.createTextField("0.00", 10);
        amount.setEnabled(false);
        box.addItemListener(new ItemListener() {
          public void itemStateChanged(ItemEvent ie) {
            amount.setEnabled(box.isSelected());
          }
        });
        _adjusts[i] = box;
        _adjustAmounts[i] = amount;
        actionPanel.add(box, new GBC(0,row,1,1,0,0,GridBagConstraints.WEST, GridBagConstraints.NONE));
        actionPanel.add(amount, new GBC(1,row,1,1,1,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
      }
      actionPanel.add(new JLabel("Comment"), new GBC(0,row,1,1,0,0,GridBagConstraints.WEST, GridBagConstraints.NONE));
    }
    actionPanel.add(_info, new GBC(1,row,1,1,1,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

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
        _performItem = null;
        dispose();
      }
    });
    cancelBtn.setMnemonic('C');
    // Enter cancels, as in PaymentEntryDialog, so a stray keypress records nothing.
    this.getRootPane().setDefaultButton(cancelBtn);
    buttonPanel.add(cancelBtn);
    cp.add(itemPanel, new GBC(0,0,1,1,1,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
    cp.add(actionPanel, new GBC(0,1,1,1,1,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
    cp.add(buttonPanel, new GBC(0,2,1,1,1,0,GridBagConstraints.CENTER, GridBagConstraints.NONE));
  }

  private void save() {
    _performItem = null;
    switch (_action) {
    case PAID:
    case PARTIAL:
      Float amount = amount(_amount, "the amount");
      if (amount == null)
        return;
      _performItem = new ClaimItem.PerformItem(_item.getId(), _action, _info.getText(), amount);
      break;
    case DENIED:
      _performItem = new ClaimItem.PerformItem(_item.getId(), _action, _info.getText(), 0f);
      break;
    default:
      float[] a = new float[_adjusts.length];
      for (int i = 0; i < a.length; i++) {
        if (!_adjusts[i].isSelected())
          continue;
        Float adjust = amount(_adjustAmounts[i], "the " + _adjusts[i].getText() + " amount");
        if (adjust == null)
          return;
        a[i] = adjust;
      }
      _performItem = new ClaimItem.PerformItem(_item.getId(), _action, _info.getText(),
          a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7], new VBitSet(_adjusts));
    }
    dispose();
  }

  /**
   * The number in the field, or null after telling the user it is empty or not a number, which
   * keeps the dialog open.
   */
  private Float amount(JTextField field, String what) {
    String text = field.getText().trim();
    if (text.isEmpty()) {
      MsgDlg.showError(this, "You must enter " + what + ".");
      return null;
    }
    try {
      // BigDecimal takes plain numbers only, unlike Float.valueOf, which also takes "NaN" and "1f".
      return new BigDecimal(text).floatValue();
    } catch (NumberFormatException e) {
      MsgDlg.showError(this, "Not a number for " + what + ": " + text);
      return null;
    }
  }
}
