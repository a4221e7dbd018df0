/*
 * Edits or displays one treatment plan from a chart's plan list: two text areas plus a problem
 * list held by a ProblemEditor. One constructor targets the latest plan of a chart, the other a
 * historical plan found by id, and _viewIndex records which one. The host calls checkValues to
 * read the screen into _updatedTxPlan and validate it, then apply to write that plan into the
 * list. revert and apply both clear _updatedTxPlan, so hasChanges reports false until checkValues
 * runs again.
 */
package dvns.milan.editors;

import dvns.data.Query;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.milan.data.Chart;
import dvns.milan.data.Patient;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.data.TxPlan;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;
import dvns.util.IdUtils;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

import org.joda.time.LocalDate;

/**
 * Editor for a TxPlan's summary, comments and problems.
 */
public class TxPlanEditor extends JPanel implements Editor
{
  private TxPlan _updatedTxPlan;
  private List<TxPlan> _list;
  private List<JTextComponent> _fields;

  private int _viewIndex = -1; // -1: current -else: index of tx plan is being viewed
  private Patient _patient;
  private JTextArea _intComments;
  private JTextArea _interpSummary;
  private JList _plist;
  private boolean _isRetro;
  private boolean _bh;
  private boolean _rw;
  private ProblemDialog.ProblemEditor _probEditor;
  private ChartPanel _cp;

  public TxPlanEditor(
    ChartPanel cp, Session s, MilanIO mio, Chart c, boolean isBH)
  {
    // _cp must be set before init, which adds the Import action only when _cp is non-null.
    _cp = cp;
    init(s, mio, c.getTxPlans(), c.getPatient(), isBH, true);
  }

  public TxPlanEditor(
    Session s, MilanIO mio, List<TxPlan> list, Patient p, int id, boolean isBH)
  {
    // Set before init, which uses it to choose the plan to show; an id that is not in the list
    // stops construction.
    _viewIndex = IdUtils.findIndex(list, id);
    if (_viewIndex < 0) throw new RuntimeException("Can't view txplan");
    init(s, mio, list, p, isBH, false);
  }

  private void init(
    Session s, MilanIO mio, List<TxPlan> list, Patient p, boolean isBH,
    boolean isCurrent)
  {
    _list = list;
    _fields = new ArrayList<JTextComponent>();
    _patient = p;
    _bh = isBH;
    // Retro editing applies only to a historical plan and needs RETROGOAL; writing also needs
    // online mode, CHARTEDIT and no NERF permission, so an offline editor is read-only.
    _isRetro = !isCurrent && s.hasPerm(Session.Perm.RETROGOAL);
    _rw = ((isCurrent || _isRetro) && mio.isOnline() &&
           !s.hasPerm(Session.Perm.NERF) && s.hasPerm(Session.Perm.CHARTEDIT));

    _intComments = UIUtils.createTextArea(5,40);
    _interpSummary = UIUtils.createTextArea(7,40);
    _fields.add(_intComments);
    _fields.add(_interpSummary);

    // The problem editor gets the shown plan's effective date, or today when the list is empty or
    // that plan has no date.
    LocalDate eff = new LocalDate();
    if (_list == null || _list.size() == 0) {
    } else {
      TxPlan tx = null;
      if (_viewIndex >= 0) tx = _list.get(_viewIndex); // historical tx-plan
      else                 tx = _list.get(_list.size()-1); // current tx-plan
      if (tx == null || tx.getEffective() == null) {
      } else {
        eff = tx.getEffective();
      }
    }

    if (!_rw) {
      _interpSummary.setEditable(false);
      _intComments.setEditable(false);
    }

    Insets ins = new Insets(1,5,1,5);

    setLayout(new GridBagLayout());
    JPanel op = new JPanel();
    op.setLayout(new GridBagLayout());
    int rowNum = 0;

    ChartPanel.addRow(rowNum++, op, "Interpretive Summary", _interpSummary);
    ChartPanel.addRow(rowNum++, op, "Internal Comments", _intComments);
    add(new JScrollPane(op), new GBC(0,0,1,1,1.0,.4,GBC.WEST,GBC.BOTH,ins));

    List actions = new ArrayList();
    actions.add("New");
    actions.add("Up");
    actions.add("Down");
    actions.add("Delete");
    if (_cp != null) actions.add("Import");
    _probEditor = new ProblemDialog.ProblemEditor(
      _rw, s, mio, _patient, eff, _bh, _isRetro, actions, _cp);
    JPanel pp = new JPanel(new GridBagLayout());
    pp.setBorder(BorderFactory.createTitledBorder("Problems"));
    pp.add(_probEditor, new GBC(0,0,1,1,1.0,1.0,GBC.WEST,GBC.BOTH));
    add(pp, new GBC(0,2,1,1,1.0,.6,GBC.WEST,GBC.BOTH));

    // Runs after the problem editor exists because revert writes the plan's problems into it.
    revert();
  }

  public List<JTextComponent> getFields()
  {
    // init always adds the two text areas, so after construction this returns the list.
    if (_fields.size() == 0) return null;
    return _fields;
  }

  public boolean hasChanges() throws Exception
  {
    // With no pending plan from checkValues there is nothing to save; with one and an empty list
    // it always counts as a change, and otherwise it is compared with the viewed plan, or with the
    // latest plan in the current view.
    if (_updatedTxPlan == null) return false;
    if (_list.size() == 0) return true;
    TxPlan tp = _list.get(_list.size()-1);
    if (_viewIndex >= 0) tp = _list.get(_viewIndex);
    return _updatedTxPlan.equals(tp) ? false : true;
  }

  public void revert()
  {
    if (_viewIndex >= 0) setData(_list.get(_viewIndex));
    else if (_list != null && _list.size() > 0) setData(_list.get(_list.size()-1));
    else {
      Component[] comps = { _intComments, _interpSummary };
      for (int i = 0; i < comps.length; ++i)
        ((JTextArea)comps[i]).setText("");
      _probEditor.setData(new ArrayList());
    }
    _updatedTxPlan = null;
  }

  public void apply() throws Exception
  {
    if (!hasChanges()) {
    } else {
      // In the current view the edited plan is appended and becomes the new latest plan; in a
      // historical view it replaces that entry and the latest plan is left as it was, hence the
      // warning.
      if (_viewIndex < 0) {
        _list.add(_updatedTxPlan);
      } else {
        _list.set(_viewIndex, _updatedTxPlan);
        MsgDlg.showWarning(this,
          "The latest TxPlan has not been updated to\n" +
          "reflect any changes you have made. Please\n" +
          "update the TxPlan if applicable",
          "Warning");
      }
      _probEditor.setData(_updatedTxPlan.getProblems());
    }
    _updatedTxPlan = null;
  }

  public Object checkValues(boolean isNew)
  {
    // A new record with every field and the problem list empty passes validation and clears
    // _updatedTxPlan, so apply adds nothing.
    if (isEmpty() && isNew) { _updatedTxPlan = null; return null; } // empty record ok.

    // A failure while reading the screen comes back as the exception's text instead of
    // propagating.
    try {
      _updatedTxPlan = readScreen();
    } catch (Exception e) {
      e.printStackTrace();
      return e.toString();
    }

    // null means valid; any other object is an error that callers such as clobberCheck display.
    return _updatedTxPlan.validate(isNew);
  }

  public boolean clobberCheck(boolean notifyChange)
  {
    // With notifyChange set the check is skipped; otherwise the screen is validated as an existing
    // record, and on failure Yes lets the caller go on with the edits dropped while No blocks it.
    if (notifyChange) return true;
    Object err = checkValues(false);
    if (err == null) return true;

    // offer to discard changes
    String desc = "Unable to Save";
    String msg = "Error: "+err.toString()+"\nDiscard changes?";
    int ans = JOptionPane.showConfirmDialog(
      this, msg, desc, JOptionPane.YES_NO_OPTION);
    if (ans == JOptionPane.YES_OPTION) {
      return true;
    } else {
      return false;
    }
  }

  public void changeClient()
  {
  }

  public void runReport(ReportStruct.ReportType type, Query q)
  {
    // not used
  }

  public JComponent getComponent() { return this; }

  public boolean isEditable() { return _rw; }
  
  // populate screen with the given tx plan
  private void setData(TxPlan tx)
  {
    _interpSummary.setText(tx.getInterpSummary());
    _intComments.setText(tx.getIntComments());
    _probEditor.setData(tx.getProblems());
  }

  private boolean isEmpty()
  {
    if (_interpSummary.getText().length() > 0) return false;
    if (_intComments.getText().length() > 0) return false;
    if (_probEditor.getData().size() > 0) return false;
    return true;
  }

  private TxPlan readScreen() throws Exception
  {
    int id = 0;
    LocalDate d = new LocalDate();
    // A plan in the current view gets id 0 and today's date; a historical plan keeps its id and
    // effective date.
    if (_viewIndex < 0) {
      d = new LocalDate();
    } else {
      TxPlan tp = _list.get(_viewIndex);
      id = tp.getId();
      d = tp.getEffective();
    }
    List plist = _probEditor.getData();

    return new TxPlan(
      id, d, _intComments.getText(),
      _interpSummary.getText(), plist,true);
  }
}
