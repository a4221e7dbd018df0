/*
 * Shows a modal dialog for editing or viewing a chart's treatment-plan tabs and reports whether
 * the user left by saving. show picks a Dialog or Frame owner, builds the dialog and blocks until
 * it closes. init builds one editor per shown tab inside a new ChartPanel and adds OK, Review,
 * Spell Check and Cancel buttons around it. OK and Review run apply, send and checkValues in turn,
 * and only a run with no exception clears _canceled and closes the dialog.
 */
package dvns.milan.editors;

import dvns.gui.MsgDlg;
import dvns.gui.Spell;
import dvns.milan.MilanApp;
import dvns.milan.data.Chart;
import dvns.milan.data.Client;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;
import dvns.util.ValidationException;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class TxPlanDialog extends JDialog
{
  private boolean _isDraft;
  /**
   * Stays true unless OK or Review completes without error, so closing through the window or
   * Cancel makes show return false.
   */
  private boolean _canceled = true;

  public static boolean show(
    Component parent, Session s, MilanIO mio, ChartPanel cp, PriorAuth pa,
    boolean edit, boolean allowEdit, boolean draft)
  {
    JDialog d = null;

    // A JComponent is replaced by its top-level window and tried again, and a null owner takes the
    // Frame branch, so a component not yet in a window gets an unowned dialog; any other Component
    // type, such as a plain Window, raises a RuntimeException.
    if (parent instanceof Dialog) {
      d = new TxPlanDialog((Dialog)parent, s, mio, cp, pa, edit, allowEdit, draft);

    } else if (parent == null || (parent instanceof Frame)) {
      d = new TxPlanDialog((Frame)parent, s, mio, cp, pa, edit, allowEdit, draft);

    } else if (parent instanceof JComponent) {
      return show(((JComponent)parent).getTopLevelAncestor(), s, mio, cp, pa, edit, allowEdit, draft);

    } else {
      throw new RuntimeException("Invalid parent component");
    }

    MilanApp.forceFit(d, true);
    d.setVisible(true);
    // show returns only after the dialog closes because the dialog is modal. _canceled starts out
    // true.
    if (!((TxPlanDialog)d)._canceled) return true;
    else                              return false;
  }

  private TxPlanDialog(
    Dialog parent, Session s, MilanIO mio, ChartPanel cp, PriorAuth pa,
    boolean edit, boolean allowEdit, boolean draft)
  {
    super(
      parent, "TxPlan for "+cp.getChart().getPatient()+" - Milan ID " +
      cp.getChart().getPatient().getId(), true);
    init(s, mio, cp, pa, edit, allowEdit, draft);
  }

  private TxPlanDialog(
    Frame parent, Session s, MilanIO mio, ChartPanel cp, PriorAuth pa,
    boolean edit, boolean allowEdit, boolean draft)
  {
    super(
      parent, "TxPlan for "+cp.getChart().getPatient()+" - Milan ID " +
      cp.getChart().getPatient().getId(), true);
    init(s, mio, cp, pa, edit, allowEdit, draft);
  }

  private void init(
    final Session s, final MilanIO mio, final ChartPanel cp, final PriorAuth pa,
    boolean edit, boolean allowEdit, boolean draft)
  {
    _isDraft = draft;
    // Starts from allowEdit and becomes true when any built editor reports itself editable; it
    // decides whether the edit buttons appear and whether the last button reads Cancel or Close.
    boolean canUpdate = allowEdit;
    final Chart c = cp.getChart();

    // Edits go into this new panel rather than into cp, while cp is still passed to the tab checks
    // and to review.
    final ChartPanel u = new ChartPanel(c, _isDraft);
    final String[] names = c.getTxPlanTabNames(edit);
    final HashMap eds = new HashMap();

    // A tab is skipped when the chart says not to show it or when no editor comes back, so eds may
    // hold fewer entries than names, while setPanel still receives the full names array.
    for (String name : names) {
      // check if we want this tab
      if (!c.showTxPlanTab(s, pa, cp, name)) continue;

      Editor ed = c.getEditor(s, mio, pa, u, name, allowEdit);

      if (ed == null) continue;
      eds.put(name, ed);
      if (ed.isEditable()) canUpdate = true;
    }

    u.setPanel(c, eds, names);

    JPanel cmdPanel = new JPanel();
    // Created with empty text because setAction supplies the Review label, which
    // updateReviewButton may then replace or hide.
    final JButton review = new JButton("");
    review.setAction(new AbstractAction("Review")
    {
      public void actionPerformed(ActionEvent ae)
      {
        String err = null;
        try {
          u.apply();
          c.send(s, mio);
          u.checkValues();
          c.review(cp, s, mio);
          updateReviewButton(s, mio, c, pa, review);

        } catch (ValidationException e) {
          err = e.getMessage();
          MsgDlg.showError(TxPlanDialog.this, e.getMessage());
        } catch (Exception e) {
          // String.valueOf turns a null message into "null", so err is non-null and the dialog
          // stays open even for an exception with no message.
          err = String.valueOf(e.getMessage());
          MsgDlg.showException(TxPlanDialog.this, e);
        }

        if (err == null) {
          _canceled = false;
          dispose();
        }
      }
    });
    review.setMnemonic(KeyEvent.VK_R);
    updateReviewButton(s, mio, c, pa, review);

    JButton o = new JButton(new AbstractAction("OK")
    {
      public void actionPerformed(ActionEvent ae)
      {
        String err = null;
        try {
          u.apply();
          c.send(s, mio);
          u.checkValues();
          updateReviewButton(s, mio, c, pa, review);
        } catch (ValidationException e) {
          err = e.getMessage();
          MsgDlg.showError(TxPlanDialog.this, e.getMessage());
        } catch (Exception e) {
          err = String.valueOf(e.getMessage());
          MsgDlg.showException(TxPlanDialog.this, e);
        }

        if (err == null) {
          _canceled = false;
          dispose();
        }
      }
    });
    o.setMnemonic(KeyEvent.VK_O);

    JButton sp = new JButton(new AbstractAction("Spell Check")
    {
      public void actionPerformed(ActionEvent ae)
      {
        int mistakes = 0;
        TxPlanDialog d = TxPlanDialog.this;
        // Each shown editor's text fields are checked in tab order after its tab is brought
        // forward; an exception skips that editor, and the summed counts from Spell.check choose
        // the closing message.
        for (String name : names) {
          List fields = new ArrayList();
          Editor ed = (Editor)eds.get(name);
          if (ed == null) continue;
          fields = ed.getFields();
          if (fields == null) continue;
          try {
            u.setFocus(name);
            mistakes += Spell.check(
              d, s.getSpellChecker(d, mio), fields);
          } catch (Exception e) {
            continue;
          }
        }

        if (mistakes == 0) {
          MsgDlg.showInfo(d, "No spelling errors!", "Spell-Checker");
        } else {
          MsgDlg.showInfo(d, "Spell-check complete.", "Spell-Checker");
        }
      }
    });
    sp.setMnemonic(KeyEvent.VK_S);

    String cancel = canUpdate ? "Cancel" : "Close";
    JButton c2 = new JButton(new AbstractAction(cancel)
    {
      public void actionPerformed(ActionEvent ae)
      {
        // The result of hasChanges is not used: a normal return closes the dialog, while an
        // exception leads to a discard prompt headed by its message. Yes reverts the panel, reruns
        // checkValues with errors ignored and closes as canceled; No leaves the dialog open.
        try {
          u.hasChanges();
          _canceled = true;
          dispose();
        } catch(Exception e) {
          int ans = JOptionPane.showConfirmDialog(
            TxPlanDialog.this, e.getMessage()+" Discard Changes ?",
            "Confirm Discard Changes", JOptionPane.YES_NO_OPTION);
          if (ans == JOptionPane.YES_OPTION) {
            u.revert();
            try {
              u.checkValues();
            } catch (Exception ee) {}
            _canceled = true;
            dispose();
          }
        }
      }
    });
    c2.setMnemonic(KeyEvent.VK_C);
    // Pressing Enter runs Cancel or Close, not OK.
    getRootPane().setDefaultButton(c2);

    // A read-only dialog shows only Close; Spell Check also needs allowEdit, and
    // updateReviewButton still decides whether Review is visible.
    if (canUpdate) {
      cmdPanel.add(o);
      if (allowEdit) { cmdPanel.add(sp); }
      cmdPanel.add(review);
    }
    cmdPanel.add(c2);

    // dialog layout
    Container cp2 = getContentPane();
    cp2.setLayout(new GridBagLayout());
    cp2.add(u, new GBC(
      0,0,1,1,1.0,1.0,GBC.WEST,GBC.BOTH));
    cp2.add(cmdPanel, new GBC(
      0,1,1,1,0.0,0.0,GBC.WEST,GBC.BOTH));
  }

  private void updateReviewButton(
    Session s, MilanIO mio, Chart c, PriorAuth pa, JButton review)
  {
    String label = null;
    boolean doShow = false;
    // Review shows only when online, when the REVIEW status id is exactly one below the client's
    // new prior-auth status id, and when the chart returns a non-null label; a new status id of
    // REVIEW's id plus one passes the check, and any other id hides the button.
    if (mio.isOnline()) {
      Client cc = s.getUser().getClient();
      if (PriorAuth.PAStatus.REVIEW.getId() == cc.getNewStatusPA().getId()-1) {
        doShow = true;
      }
      if (doShow) label = c.getReviewLabel(s, pa);
    }
    if (label == null) {
      review.setVisible(false);
    } else {
      review.setText(label);
      review.setVisible(true);
    }
  }
}
