package dvns.gui;

import dvns.util.GBC;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/** 
 * The default warning display dialog, called whenever something should be
 * show to the user in a more special way.  If it is HTML, then specify as
 * much.
 */
public class WarningDialog extends JDialog {
  
  /**
   * Decides whether the message is rendered as HTML or shown as plain text.
   */
  private boolean _html;
  private String _msg;
  
  /** Creates a new instance of WarningDialog in the default dialog format */
  public WarningDialog(Dialog parent, String msg) {
    this (parent, msg, false);
  }
  
  
  /** Creates a new instance of WarningDialog.  If html is true, then the
   message is shown as HTML, so formatting tags can be used in the string
   to show altered values for the text.   */
  public WarningDialog(Dialog parent, String msg, boolean html) {
    // Modal, so a caller's setVisible(true) blocks until the dialog is disposed.
    super(parent, "A Warning/Error State Occured", true);
    _msg = msg;
    _html = html;
    buildDialog();
    
  }
  
  /** Creates a new instance of WarningDialog in the default dialog format */
  public WarningDialog(Frame parent, String msg) {
    this (parent, msg, false);
  }
  
  
  /** Creates a new instance of WarningDialog.  If html is true, then the
   message is shown as HTML, so formatting tags can be used in the string
   to show altered values for the text.   */
  public WarningDialog(Frame parent, String msg, boolean html) {
    super(parent, "A Warning/Error State Occured", true);
    _msg = msg;
    _html = html;
    buildDialog();
    
  }
  
  public WarningDialog(Frame parent, String title, String msg, boolean html) {
    super(parent, title, true);
    _msg = msg;
    _html = html;
    buildDialog();
  }
  /** do the actual dialog build */
  private void buildDialog() {
    JEditorPane pane;
    if (_html)
      pane = new JEditorPane("text/html", _msg);
    else
      pane = new JEditorPane("text/plain", _msg);
    // Read-only, so the message cannot be edited, though it can still be selected and copied.
    pane.setEditable(false);
    
    // The Cancel button is the only exit built in here. It disposes the dialog and reports nothing
    // back.
    JButton cancelButton = new JButton(new AbstractAction("Cancel") {
      public void actionPerformed(ActionEvent ev) {
        cancel();
      }
    });
    final JPanel secondry = new JPanel(new GridBagLayout());
    secondry.add(new JScrollPane(pane), new GBC(0, 0, 1, 1, 1, 1, GBC.CENTER,
            GBC.BOTH));
    secondry.add(cancelButton, new GBC(0, 1, 1, 1, 0.0, 0.0, GBC.SOUTHEAST, GBC.NONE));
    // The panel is fixed at 640 by 450 for every size hint, so pack() sizes the dialog to this
    // area whatever the message length, and the scroll pane takes any overflow.
    final Dimension d = new Dimension(640, 450);
    secondry.setMaximumSize(d);
    secondry.setPreferredSize(d);
    secondry.setMinimumSize(d);
    secondry.setSize(d);
    getContentPane().add(secondry);
    
  }
  
  /******************* private functions **************************************/
  
  private void cancel() {
    dispose();
  }
  
}
