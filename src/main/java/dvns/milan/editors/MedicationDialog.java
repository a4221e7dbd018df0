/*
 * Edits or displays one Medication in a modal dialog with drug, dose, frequency and reason fields.
 * showDialog builds and places the dialog, then blocks on setVisible until okay or cancel disposes
 * it, and returns _result. Both okay and cancel first rebuild _result from the fields through
 * readScreen. okay keeps the result only when it validates, while cancel sets it to null. The
 * caller therefore gets a new Medication after OK and null after a discarded edit.
 */
package dvns.milan.editors;

import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.milan.data.Medication;
import dvns.util.GBC;
import dvns.util.GridBagConstants;

import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class MedicationDialog extends JDialog
{
    private Medication _origMedication;
    /**
     * Null until readScreen first runs; this is the value showDialog returns.
     */
    private Medication _result;
    private JTextField _drug;
    private JTextField _dose;
    private JTextField _frequency;
    private JTextField _reason;

    /**
     * The boolean goes to the constructor's allowEdit parameter, where true enables the fields and
     * adds the OK button, so pass true to allow editing. The medication argument's values fill the
     * fields.
     */
    public static Medication showDialog(JDialog parent, Medication medication,
                                        boolean allowEdit)
    {
        MedicationDialog dlg =
                new MedicationDialog(parent,medication,allowEdit);
        dlg.pack();
        // Custom placement is applied only when UIUtils.forceFit returns false. A dialog without a
        // parent is centered; otherwise it is placed relative to its parent.
        if (!UIUtils.forceFit(dlg)) {
            if (dlg.getParent() == null) {
                UIUtils.center(dlg);
            } else {
                dlg.setLocationRelativeTo(dlg.getParent());
            }
        }
        dlg.setVisible (true);
        return (dlg._result);
    }

    private MedicationDialog(JDialog parent, Medication medication,
                             boolean allowEdit) {
        super (parent,"Medication Editor",true);
        _origMedication = medication;
        _drug = new JTextField (medication.getDrug(),10);
        _dose = new JTextField (medication.getDose(),10);
        _frequency = new JTextField (medication.getFrequency(),10);
        _reason = new JTextField (medication.getReason(),10);
        Container c = getContentPane();
        c.setLayout (new GridBagLayout());
        c.add (new JLabel ("Drug"),    new GBC(0,0,1,1,0.0,0.0,GridBagConstants.WEST,GridBagConstants.NONE));
        c.add (_drug,                  new GBC(1,0,1,1,0.0,0.0,GridBagConstants.WEST,GridBagConstants.HORIZONTAL));
        c.add (new JLabel ("Dose"),    new GBC(0,1,1,1,0.0,0.0,GridBagConstants.WEST,GridBagConstants.NONE));
        c.add (_dose,                  new GBC(1,1,1,1,0.0,0.0,GridBagConstants.WEST,GridBagConstants.HORIZONTAL));
        c.add (new JLabel ("Frequency"), new GBC(0,2,1,1,0.0,0.0,GridBagConstants.WEST,GridBagConstants.NONE));
        c.add (_frequency,               new GBC(1,2,1,1,0.0,0.0,GridBagConstants.WEST,GridBagConstants.HORIZONTAL));
        c.add (new JLabel ("Reason"),  new GBC(0,3,1,1,0.0,0.0,GridBagConstants.WEST,GridBagConstants.NONE));
        c.add (_reason,                new GBC(1,3,1,1,0.0,0.0,GridBagConstants.WEST,GridBagConstants.HORIZONTAL));
        // True enables all four fields. With false they are disabled and the only button reads
        // Close, which still runs the same cancel path.
        _drug.setEnabled (allowEdit);
        _dose.setEnabled (allowEdit);
        _frequency.setEnabled (allowEdit);
        _reason.setEnabled (allowEdit);
        JButton okayButton;
        JPanel controlPanel = new JPanel();
        if (allowEdit) {
            okayButton = new JButton (new AbstractAction ("OK") {
                public void actionPerformed(ActionEvent e) {
                    okay();
                }});
            okayButton.setMnemonic((int)'O');
            controlPanel.add (okayButton);
        }
        JButton cancelButton = new JButton (new AbstractAction (allowEdit ? "Cancel" : "Close") {
            public void actionPerformed(ActionEvent e) {
                cancel();
            }});
        cancelButton.setMnemonic((int)'C');
        controlPanel.add (cancelButton);
        c.add(controlPanel,new GBC(0,5,2,1,0.0,0.0,GridBagConstants.CENTER,GridBagConstants.NONE));
    }

    private void readScreen() {
        _result = new Medication(_drug.getText(),_dose.getText(),
                _frequency.getText(),_reason.getText());
    }

    private void okay() {
        readScreen();
        Object err = _result.validate();
        // On a validation error the message is shown and the dialog stays open, with _result
        // cleared to null until the next readScreen.
        if (err != null) {
            _result = null;
            MsgDlg.showError(this,err,"Error");
        } else {
            dispose();
        }
    }

    private void cancel() {
        readScreen();
        // The dialog closes without asking when the fields hold a valid medication equal to the
        // original; otherwise the user must confirm the discard. Answering No leaves the dialog
        // open. Either way _result is set to null, so the caller receives no result.
        if ((_result.validate() == null &&
                _result.equals(_origMedication)) ||
                JOptionPane.showConfirmDialog(this,"Discard Changes?",
                        "Confirm",JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            _result = null;
            dispose();
        } else {
            _result = null;
        }
    }

}
