package dvns.gui;

import dvns.gui.components.HighlightedFocusListener;
import dvns.util.GBC;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * This will provide a modal dialog that you can use to obtain input from the user in a J Component.
 * 
 * You specify this component in the contentpane of the JDialog, and then return either the component you specified or null if the dialog was canceled.
 */
public class JComponentDialog extends JDialog {

  public static JComponent show(String dialog_title, String msg, JComponent enclose, Color highlight_as_input) {
    return show(dialog_title,msg,enclose,null,null,highlight_as_input);
  }

  /** Show the dialog without focus highlighting. */
  public static JComponent show(String dialog_title, String msg, JComponent enclose) {
    return show(dialog_title,msg,enclose,null,null,null);
  }

  /** Show the dialog with ok and cancel action keys, without focus highlighting. */
  public static JComponent show(String dialog_title, String msg, JComponent enclose, Object ok_key, Object cancel_key) {
    return show(dialog_title,msg,enclose,ok_key,cancel_key,null);
  }

  /**
  * Show the modal dialog.
  * @param dialog_title Title of the new dialog.
  * @param msg The Msg to display a question in the top component.
  * @param item The item to put into the dialog.  Must NOT be null as you will recieve null back from
  * the dialog if the user cancels and you have no reference to the item!
  * @param ok_key ActionMap key under which the Ok action is put in the item's ActionMap, or null.
  * Bind it to a key stroke in the item's InputMap, for example;
  *   myTable.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0),"doOk");
  *
  * @param cancel_key ActionMap key under which the Cancel action is put in the item's ActionMap, or null.
  * Use the same method outlined above, for example;
  *   myTable.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0),"doCancel");
  *
  * @param highlight_as_input An optional color, passed to HighlightedFocusListener to highlight the item and the buttons
  * when they have focus.  This allows the user to know where they should be typing or clicking.
  * 
  * @return Will return the passed in JComponent or null if the user canceled the dialog.
  */
  public static JComponent show(String dialog_title, String msg, JComponent item, Object ok_key, Object cancel_key, Color highlight_as_input) {
    // Has no parent frame, so the dialog is centered by UIUtils rather than on an owner window.
    JComponentDialog input = new JComponentDialog(null, dialog_title, msg, item, ok_key, cancel_key,highlight_as_input);
    input.pack();
    UIUtils.center(input);
    // The dialog is modal, so this call blocks until ok() or cancel() disposes it.
    input.setVisible(true);
    // Null means Cancel or the window's close button was used.
    return input.getJComponent();
  }

  private JComponent getJComponent() {
    return _val;
  }

  private String _msg;
  private JComponent _val;
  private Color _highlightFocus;

  private JComponentDialog(Frame parent, String dialog_title, String msg, JComponent val, Object ok_key, Object cancel_key, Color highlightFocus) {
    super(parent, dialog_title, true);
    this._msg = msg;
    this._val = val;
    this._highlightFocus = highlightFocus;

    buildDialog(ok_key, cancel_key);
 }

 private void buildDialog(Object ok_key, Object cancel_key) {
   JTextArea msg_field = UIUtils.createTextArea(_msg,2,40);
   msg_field.setEditable(false);

   AbstractAction  cancel_action = new AbstractAction("Cancel") {
     public void actionPerformed(ActionEvent e) {
       cancel();
     }
   };

   // The window's close button cancels, as the Cancel button does.
   addWindowListener(new WindowAdapter() {
     public void windowClosing(WindowEvent e) {
       cancel();
     }
   });

   AbstractAction ok_action = new AbstractAction("Ok") {
     public void actionPerformed(ActionEvent e) {
       ok();
     }
   };

   JButton cancel_btn = new JButton(cancel_action);
   JButton ok_btn = new JButton(ok_action);

   // Actions are put into the item's own ActionMap, so they persist on the item after the dialog
   // is gone.
   ActionMap am = _val.getActionMap();
   if (ok_key!=null)
     am.put(ok_key, ok_action);
   if (cancel_key!=null)
     am.put(cancel_key,cancel_action);
 
   JPanel content = new JPanel(new GridBagLayout());
   content.add(msg_field, new GBC(0,0,2,1,1.0,0.0,GBC.WEST,GBC.NONE));
   content.add(_val, new GBC(0,1,2,1,1.0,1.0,GBC.CENTER,GBC.BOTH));
   content.add(cancel_btn, new GBC(0,2,1,1,1.0,0.0,GBC.WEST,GBC.NONE));
   content.add(ok_btn, new GBC(1,2,1,1,1.0,0.0,GBC.EAST,GBC.NONE));

   if (_highlightFocus!=null)
     HighlightedFocusListener.addTo(_highlightFocus, _val, cancel_btn, ok_btn);

   getContentPane().add(content);
   
   // Requested before the dialog is visible; whether focus arrives depends on when the window
   // opens.
   _val.requestFocusInWindow(); // Focus the Component being edited initially.
  }

  private void cancel() {
    // Clearing _val is the only signal of cancellation that show() sees.
    _val = null;
    dispose();
  }

  private void ok() {
    dispose();
  }
}
