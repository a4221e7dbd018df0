package dvns.milan.editors;

import com.swabunga.spell.engine.SpellDictionary;

import dvns.gui.MsgDlg;
import dvns.gui.Spell;
import dvns.gui.UIUtils;
import dvns.gui.table.TableObjectEditor;
import dvns.milan.MilanApp;
import dvns.milan.data.Diagnosis;
import dvns.milan.data.Lookup;
import dvns.milan.data.Objective;
import dvns.milan.data.Patient;
import dvns.milan.data.Problem;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;
import dvns.util.GridBagConstants;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.joda.time.LocalDate;

/** Dialog for the capture of a problem and its objectives.  This dialog
    is for a single problem. */
public class ProblemDialog extends JDialog implements GridBagConstants {
  private Patient _patient;
  private LocalDate _date;
  private JComboBox _area;
  private JComboBox _impLevel;
  private JTextArea _name = UIUtils.createTextArea(3, 60);
  private JTextArea _goal = UIUtils.createTextArea(3, 60);
  private Problem _result;
  private boolean _rw;
  private boolean _bh;
  private boolean _isRetro;
  private ObjectiveEditor _objEditor;
  
  /** Open the dialog.
    * @param ses The metadata.
    * @param p The problem; can be null.
    * @param cio The client IO.
    * @param pat The patient.
    * @param date The default date.
    * @param isRetro True if for retroactive entry.
    * @param rw True if in read/write mode.
    * @return The new problem.  Can be null if the user cancels.
    */
  public static Problem showDialog(
    JDialog dlg, Session ses, Problem p, MilanIO cio, Patient pat,
    LocalDate date, boolean bh, boolean isRetro, boolean rw) {
    ProblemDialog pd = new ProblemDialog(dlg, ses, cio, p, pat, date, bh,
      isRetro, rw);
    MilanApp.forceFit(pd, false);
    pd.setVisible(true);
    // setVisible blocks because the dialog is modal, so _result is read only after save or discard
    // has run.
    return pd._result;
  }

  private static String getTitle(Problem p, boolean isRetro) {
    if(p != null)
      return p.isRetroactive() ? "Problem Dialog (Retroactive)"
        : "Problem Dialog";
    else
      return isRetro ? "Problem Dialog (Retroactive)" : "Problem Dialog";
  }

  /** Dialog constructor.
    * @param dlg The parent dialog.
    * @param ses The metadata.
    * @param p A problem; null if new.
    * @param cio The client IO for lookups.
    * @param pat The patient.
    * @param date The session date (for retro).
    * @param isRetro True if retroactive entry.
    * @param rw True if to allow read/write.
    */
  private ProblemDialog(Dialog dlg, Session ses, MilanIO cio, Problem p,
    Patient pat, LocalDate date, boolean bh, boolean isRetro, boolean rw) {
    super(dlg, getTitle(p, isRetro), true);
    init(ses, cio, p, pat, date, bh, isRetro, rw);
  }

  /** Dialog constructor.
    * @param dlg The parent dialog.
    * @param ses The metadata.
    * @param p A problem; null if new.
    * @param cio The client IO for lookups.
    * @param pat The patient.
    * @param date The session date (for retro).
    * @param isRetro True if retroactive entry.
    * @param rw True if to allow read/write.
    */
  private ProblemDialog(Frame dlg, Session ses, MilanIO cio, Problem p,
    Patient pat, LocalDate date, boolean bh, boolean isRetro, boolean rw) {
    super(dlg, getTitle(p, isRetro), true);
    init(ses, cio, p, pat, date, bh, isRetro, rw);
  }

  /** Come here from the constructor.
    * @param ses The metadata.
    * @param p A problem; null if new.
    * @param cio The client IO for lookups.
    * @param pat The patient.
    * @param isRetro True if retroactive entry.
    * @param rw True if to allow read/write.
    */
  private void init(Session ses, MilanIO cio, Problem p, Patient pat,
    LocalDate date, boolean bh, boolean isRetro, boolean rw) {
    _patient = pat;
    _date = date;
    _bh = bh;
    _result = p;
    _isRetro = isRetro;
    _rw = rw;
    // A new problem starts with an empty objective list. For an existing one, the editor is given
    // the problem's own list object.
    List objs = p != null ? p.getObjectives() : Collections.emptyList();
    List areas = new ArrayList(ses.getSkillAreas());
    // Skill areas are copied before sorting so the session's list is left in its own order.
    Collections.sort(areas, new OrderByToStringIgnoreCase());
    _area = new JComboBox(areas.toArray());
    _impLevel = new JComboBox(Problem.Impairment.values());
    _area.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Disabled first, so it is re-enabled only when the selected area has id 27 and the dialog
        // is read/write. Choosing another area also erases any text typed in "Other".
        _name.setEnabled(false);
        Lookup area = (Lookup)_area.getSelectedItem();
        if(area != null && area.getId() == 27)
          _name.setEnabled(_rw);
        else
          _name.setText("");
      }
    });
    // This matches the case where closeFlag is false. An existing problem opened for retroactive
    // entry is always shown read-only, whatever rw says.
    if(!_rw || (_isRetro && p != null)) {
      _area.setEnabled(false);
      _name.setEditable(false);
      _goal.setEditable(false);
      _impLevel.setEnabled(false);
    }

    // Default to the area with id 27.
    for(Iterator i = areas.iterator(); i.hasNext();) {
      Lookup l = (Lookup)i.next();
      if(l.getId() == 27)
        _area.setSelectedItem(l);
    }

    if(p != null) {
      // Only in bh mode is the problem's own area restored. Otherwise the combo keeps the id 27
      // default chosen above, even for an existing problem.
      if(_bh)
        _area.setSelectedItem(p.getArea());
      _goal.setText(p.getGoal());
      _name.setText(p.getName());
      _impLevel.setSelectedItem(p.getImpairment());
    }
    // The listener above already does this on selection changes, but the selected item was set
    // while the listener was attached. This repeat makes the final state not depend on whether
    // setSelectedItem fired an event. Only area 27 leaves the "Other" text editable; any other
    // area clears it.
    _name.setEnabled(false);
    Lookup area = (Lookup)_area.getSelectedItem();
    if(area != null && area.getId() == 27)
      _name.setEnabled(_rw);
    else
      _name.setText("");
    Container c = getContentPane();
    c.setLayout(new GridBagLayout());
    // Row 1
    c.add(new JLabel("Problem"), new GBC(0, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
    c.add(_area, new GBC(1, 0, 1, 1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
    c.add(new JLabel("Impairment"), new GBC(2, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
    c.add(_impLevel, new GBC(3, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
    // Row 2
    c.add(new JLabel("Other"), new GBC(0, 1, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
    c.add(new JScrollPane(_name), new GBC(1, 1, 3, 1, 1.0, 0.25, GBC.WEST, GBC.BOTH));
    // Row 3
    c.add(new JLabel("Goal"), new GBC(0, 2, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
    c.add(new JScrollPane(_goal), new GBC(1, 2, 3, 1, 1.0, 0.25, GBC.WEST, GBC.BOTH));
    // Row 4
    JPanel objPanel = new JPanel();
    objPanel.setLayout(new GridBagLayout());
    objPanel.setBorder(BorderFactory.createTitledBorder("Objectives"));
    String labels[] = { "New", "Up", "Down", "Delete", "Import" };
    List buttons = new ArrayList();
    for(int i = 0; i < labels.length; ++i)
      buttons.add(labels[i]);
    String goal = "";
    if(p != null) {
      goal = p.getGoal();
    }
    _objEditor = new ObjectiveEditor(_rw, ses, cio, _patient,
      _date, _bh, _isRetro, goal, buttons);
    _objEditor.setData(objs);
    objPanel.add(_objEditor, new GBC(0, 0, 1, 1, 1.0, 1.0, GBC.WEST, GBC.BOTH));
    c.add(objPanel, new GBC(0, 3, 4, 1, 1.0, 0.5, GBC.WEST, GBC.BOTH));
    JButton spellButton = null;
    // Row 5
    JPanel bottomPanel = new JPanel();
    // Simplifies to !_isRetro || p == null, so the dialog is an editable capture only for
    // non-retro entry or for a new retroactive problem. An existing problem opened retroactively
    // gets no Spell Check, and its cancel button reads "Close".
    boolean closeFlag = !(_isRetro && (!_isRetro || p != null));
    if(_rw) {
      AbstractAction aa = new AbstractAction("OK") {
        public void actionPerformed(ActionEvent e) { save(); }
      };
      JButton okButton = new JButton(aa);
      okButton.setMnemonic(KeyEvent.VK_O);
      bottomPanel.add(okButton);
      if(closeFlag) {
        aa = new AbstractAction("Spell Check") {
          public void actionPerformed(ActionEvent e) {
            ProblemDialog dlg = ProblemDialog.this;
            try {
              // Any failure here, including one from loading the spell checker, is swallowed, and
              // the button simply does nothing.
              Spell.check(dlg, ses.getSpellChecker(dlg, cio), _name, _goal);
            } catch(Exception ex) { }
          }
        };
        spellButton = new JButton(aa);
        spellButton.setMnemonic(KeyEvent.VK_S);
        bottomPanel.add(spellButton);
      }
    }
    AbstractAction aa = new AbstractAction(closeFlag ? "Cancel" : "Close") {
      public void actionPerformed(ActionEvent e) { discard(); }
    };
    JButton closeButton = new JButton(aa);
    closeButton.setMnemonic(KeyEvent.VK_C);
    bottomPanel.add(closeButton);
    c.add(bottomPanel, new GBC(0, 4, 4, 1, 0.0, 0.0, GBC.CENTER, GBC.NONE));

    // Addenda
    addWindowListener(new WindowAdapter() {
       public void windowClosing(WindowEvent e) { discard(); }
    });
  } // init

  private static SpellDictionary _dictionary = null;
  private static SpellDictionary _userDictionary = null;

  /** Save the problem. */
  private void save() {
    // An existing problem keeps its own retroactive flag, so editing it never changes that flag to
    // match this dialog's mode.
    boolean retroactive = _isRetro;
    if(_result != null)
      retroactive = _result.isRetroactive();
    // Any objective lacking an initiated or target date blocks saving before the Problem is built,
    // and the dialog stays open.
    for(Iterator i = _objEditor.getData().iterator(); i.hasNext();) {
      Objective obj = (Objective)i.next();
      if(obj.getInitiated() == null || obj.getTarget() == null) {
        MsgDlg.showError(this, "Dates are missing from one or more of your "
          + "objectives; please correct.");
        return;
      }
    }
    // _result is overwritten before validation. If validate fails, the dialog stays open holding
    // the unsaved problem, but it is only returned after OK succeeds or is cleared by discard.
    _result = new Problem(_goal.getText(), _name.getText(),
      (Lookup)_area.getSelectedItem(),
      (Problem.Impairment)_impLevel.getSelectedItem(), retroactive,
      _objEditor.getData());
    Object err = _result.validate();
    if(err == null)
      dispose();
    else
      MsgDlg.showError(this, err);
  }

  /** Kill the dialog without saving the problem. */
  private void discard() {
    // Cancel, Close and the window close box all return null to showDialog. The caller treats null
    // as nothing entered.
    _result = null;
    dispose();
  }
  
  /** An editor for a table of problems. */
  public static class ProblemEditor extends TableObjectEditor<Problem> {
    private Session _session;
    private MilanIO _mio;
    private Patient _patient;
    private LocalDate _date;
    private boolean _bh;
    private boolean _isRetro;
    private boolean _rw;
    private ChartPanel _cp;
    public List<Problem> _probCache;
    public ProblemEditor(boolean rw, Session ses, MilanIO mio,
      Patient pat, LocalDate date, boolean bh, boolean retro,
      List<String> buttons, ChartPanel cp) {
      super(Problem.class, rw, buttons);
      _session = ses;
      _rw = rw;
      _mio = mio;
      _patient = pat;
      _date = date;
      _bh = bh;
      _isRetro = retro;
      _cp = cp;
    }

    /** Add one edit capability to allow the user to modify problems
        after they have been added */
    protected Problem showDialog(JDialog d, Problem initData, boolean rw) {
      return ProblemDialog.showDialog(d, _session, initData, 
        _mio, _patient, _date, _bh, _isRetro, rw);
    }

    /** Override for the method in the super class; opens the problem
        dialog for a new problem in read/write mode. */
    protected Problem showDialog(JDialog d){
      return ProblemDialog.showDialog(d, _session, null, 
        _mio, _patient, _date, _bh, _isRetro, true);

    }

    /** Import problems for the latest diagnosis on the diagnosis tab. */
    @SuppressWarnings("unchecked")
    protected void reuse(){
      int userId = _session.getUser().getId();
      List<Diagnosis> diagnoses = new ArrayList<Diagnosis>();
      Diagnosis k;
      Diagnosis d = null;
      if(_cp != null){
        try {
          // If the chart has no "Diagnosis" editor, the cast or the call throws, and that is
          // reported as a missing tab. When _cp is null, this step is skipped and the empty list
          // triggers the next error instead.
          DiagnosisEditor diagED = (DiagnosisEditor)_cp.getEditor("Diagnosis");
          d = diagED.readScreen();
          if(d != null){
            diagnoses.add(d);
          }
        } catch(Exception e){
            MsgDlg.showError((JDialog)this.getTopLevelAncestor(), 
              "No diagnosis tab is present.");
            return;
        }
      }
      // diagnoses is never null here. The list holds at most one entry, the screen's current
      // diagnosis.
      if((diagnoses == null) || (diagnoses.size() == 0)){
        MsgDlg.showError((JDialog)this.getTopLevelAncestor(), 
          "No diagnoses found; the Diagnosis tab is incomplete.");
        return;
      }
      /* Work on the latest one. */
      k = diagnoses.get(diagnoses.size() - 1);
      Map m = DiagCodeDialog.show(
        (JDialog)this.getTopLevelAncestor(), _session, _mio, k); 
      // A null or empty code map means the user picked nothing, and the import stops silently.
      if(m != null && m.size() > 0 ){
        _probCache = GoalsImportDialog.showProbs(
          (JDialog)this.getTopLevelAncestor(), 
          _mio, _session, userId, m);
        if(_probCache != null && _probCache.size() > 0){
          List ent = _tableModel.getList();
          int first = ent.size();
          for(Problem p : _probCache){
            // skip any null entries
            if(p != null){
              ent.add(p);
            }          
          }
          // The whole range of appended rows is reported in one event.
          // The table relies on this single event to refresh.
          if(ent.size() > first)
            _tableModel.fireTableRowsInserted(first, ent.size()-1); 
        }
      }
    }
  } // ProblemEditor
  
  /** The objective editor panel for the dialog. */
  public class ObjectiveEditor extends TableObjectEditor<Objective> {
    private Session _session;
    private MilanIO _mio;
    private Patient _patient;
    private LocalDate _date;
    private boolean _bh;
    private boolean _isRetro;
    private String _goal;
    private List<Objective> _objCache;
    public ObjectiveEditor(boolean rw, Session ses, MilanIO mio,
      Patient pat, LocalDate date, boolean bh, boolean retro, String goal,
      List<String> buttons) {
      super(Objective.class, rw, buttons);
      _session = ses;
      _mio = mio;
      _patient = pat;
      _date = date;
      _bh = bh;
      _isRetro = retro;
      _goal = goal;
    }

    /** Add a new objective, starting from a copy of the first one in
        the list if there is one. */
    protected void makeNew() {
      Objective obj = null;
      JDialog d = (JDialog)getTopLevelAncestor();
      List objectives = _tableModel.getList();
      // A new objective is prefilled from a clone of the first row, so its dates and text usually
      // match the others. When the list is empty, the dialog starts blank.
      if(objectives.size() > 0){
        obj = (Objective)objectives.get(0);
        obj = Objective.clone(obj, _isRetro);
      }
      obj = showDialog(d, obj);
      if(obj != null){
        objectives.add(obj);
        _tableModel.fireTableRowsInserted(
          objectives.size()-1, objectives.size()-1);
        // Comparing dates needs at least two rows.
        if(objectives.size() > 1)
          checkDates(obj, objectives);
      }
    } // makeNew

    /** Override for table object editor.  Allow the user to modify this
        model inspection of the detail objectives. */
    protected void view(boolean rw) {
      JDialog d = (JDialog)getTopLevelAncestor();
      if(_tableModel.getList().size() == 0) {
        MsgDlg.showError(this, "Nothing to view.", "Error");
        return;
      }
      if(_table.getSelectedRowCount() == 1) {
        int ind = _table.getSelectedRow();
        List objectives = _tableModel.getList();
        Objective initData = (Objective)objectives.get(ind);
        // A null result means the user cancelled, and the row is left unchanged.
        Objective aRes = showDialog(d, initData, rw);
        if(aRes != null) { 
          objectives.set(ind, aRes);
          _tableModel.fireTableRowsUpdated(ind, ind);
          if(objectives.size() > 1)
            checkDates(aRes, objectives);
        }
      } else
        MsgDlg.showError(this, "Single selection required.", "Error");
    } // view
    
    /** Override for table object editor.  Use the import objectives dialog. */
    protected void reuse(){
      int userId = _session.getUser().getId();
      _objCache = GoalsImportDialog.showObjs(
        (JDialog)this.getTopLevelAncestor(), _mio, _session, userId, _goal);
      if(_objCache != null && _objCache.size() > 0){
        List ent = _tableModel.getList();
        int first = ent.size();
        for(Objective o : _objCache){
          if(o != null){
            ent.add(o);
          }
        }
        if(ent.size() > first)
          _tableModel.fireTableRowsInserted(first, ent.size()-1); 
      }
    }

    private void checkDates(Objective obj, List<Objective> rents) {
      boolean mixedDate = false;
      for(Objective o : rents) {
        // If any row lacks a date, no uniformity check is made. save reports missing dates later.
        if(o.getInitiated() == null || o.getTarget() == null)
          return;
        // For example, if obj has dates 1 Jan to 1 Jun and another row has 1 Jan to 1 Jul, the
        // rows are treated as mixed and the user is asked.
        if(!o.getInitiated().equals(obj.getInitiated()) ||
          !o.getTarget().equals(obj.getTarget()))
          mixedDate = true;
      }
      if(mixedDate) {
        String msg = "The initiated and target dates are not the same for " +
          "all of the objectives.  Would you like\nto apply the dates for the " +
          "objectve you just viewed/created to the rest of the objectives?";
        // A null parent centers the prompt on the screen, not on this dialog.
        int ret = JOptionPane.showConfirmDialog(null, msg, "Apply Uniform Dates?",
          JOptionPane.YES_NO_OPTION);
        if(ret == JOptionPane.YES_OPTION) {
          for(Objective o : rents) {
            // obj itself is in rents, so it is rewritten with its own values. Every row ends with
            // identical dates.
            o.setInitiated(obj.getInitiated());
            o.setTarget(obj.getTarget());
          }
          _tableModel.fireTableDataChanged();
        }
      }
    }

    /** Override for table object editor.  Allow the user to modify this
        model inspection of the detail. */
    protected Objective showDialog(JDialog d, Objective initData, boolean rw) {
      return ObjectiveDialog.showDialog(d, _session, _mio, initData, _patient,
        _date, _bh, _isRetro, rw);
    }
    /** Override for table object editor.  Not used; returns null. */
    protected Objective showDialog(JDialog d){
      // New objectives go through makeNew, which calls the two-argument form instead.
      return null;
    }
    /** Open the objective dialog in read/write mode. */
    protected Objective showDialog(JDialog d, Objective initData) {
      return ObjectiveDialog.showDialog(d, _session, _mio, initData, _patient,
        _date, _bh, _isRetro, true);
    }
  }
}
