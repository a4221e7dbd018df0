package dvns.gui;

import dvns.util.GBC;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Modal dialog holding one wrapped text area. Cancel and Close both set the field to null, and
 * that null is how show() tells a cancelled dialog from one confirmed with OK.
 */
public class TextDialog extends JDialog
{
  // The text area within which the text is displayed.
  private JTextArea _text = UIUtils.createTextArea(10, 80);

  public static String show(Component parent, String title)
  { return(show(parent, title, null, false)); }

  public static String show(Component parent, String title, String text)
  { return(show(parent, title, text, false)); }

  // Show the dialog. If text has been set and the dialog is not editable,
  // it is read-only and the user can only close it. Otherwise the user can
  // escape from editing (without saving anything) or save the entered
  // text. In this case, the entered text is returned.
  public static String show(Component parent, String title,
                           String text, boolean editable)
  {
    // Get the parent component dialog instance. If the parent is another
    // kind of component, this method is called recursively with the main
    // dialog instance of the parent component (the top ancestor).
    TextDialog diag;
    // A Dialog parent is checked before Frame because the two are separate AWT window types and
    // each needs its own JDialog constructor. A null parent goes to the Frame constructor and
    // gives an unowned dialog.
    if (parent instanceof Dialog) {
      diag = new TextDialog((Dialog) parent, title, text, editable);
    } else if (parent == null || parent instanceof Frame) {
      diag = new TextDialog((Frame) parent, title, text, editable);
    } else if (parent instanceof JComponent) {
      JComponent comp = (JComponent) parent;
      // Any other Swing component is swapped for its top-level ancestor and the call is repeated.
      // An ancestor that is neither Dialog nor Frame ends in the exception below.
      return(show(comp.getTopLevelAncestor(), title, text, editable));
    } else {
      throw new RuntimeException("Invalid parent component");
    }

    // Show.
    diag.pack();
    // The dialog is placed relative to the caller's component, not the resolved owner window.
    diag.setLocationRelativeTo(parent);
    diag.setVisible(true);

    // The dialog is modal, so this is only reached once the user has
    // closed it. Therefore, we can just return the current text.
    return((diag._text != null) ? diag._text.getText() : null);
  }

  public TextDialog(Frame parent, String title, String text,
                    boolean editable)
  {
    super(parent, title, true);
    init(text, editable);
  }

  public TextDialog(Dialog parent, String title, String text,
                    boolean editable)
  {
    super(parent, title, true);
    init(text, editable);
  }

  // Close the dialog without saving anything.
  private class Close extends AbstractAction 
  {
    public Close(String name) { super(name); }

    public void actionPerformed(ActionEvent e) {
      // Dropping the text area makes show() return null, so cancelling never hands back edited
      // text.
      _text = null;
      TextDialog.this.dispose();
    }
  }

  /**
   * A null text with editable false still gets the OK and Cancel pair, because the read-only
   * branch needs both non-null text and editable false.
   */
  private void init(String text, Boolean editable)
  {
    setLayout(new GridBagLayout());

    _text.setText(text);
    add(new JScrollPane(_text),
        new GBC(0, 0, 1, 1, 1.0, 1.0, GBC.WEST, GBC.BOTH));

    JPanel buttons = new JPanel();
    // Read-only mode offers only Close, which also yields null, so show() returns null for every
    // read-only dialog.
    if (text != null && !editable) {
      _text.setEditable(false);
      buttons.add(new JButton(new Close("Close")));
    } else {
      buttons.add(new JButton(new AbstractAction("OK") {
                                public void actionPerformed(ActionEvent e) {
                                  // OK disposes without touching the field, so show() returns
                                  // whatever is currently in the area.
                                  TextDialog.this.dispose();
                                }
                              }));
      buttons.add(new JButton(new Close("Cancel")));
    }
    add(buttons, new GBC(0, 1, 1, 1, 1.0, 0.0, GBC.CENTER, GBC.NONE));

    // The window's close button drops the text too, as Cancel and Close do.
    addWindowListener(new WindowAdapter() {
                        public void windowClosing(WindowEvent e) {
                          _text = null;
                          TextDialog.this.dispose();
                        }
                      });
  }

}
