package dvns.milan.editors;

import dvns.gui.MsgDlg;
import dvns.gui.Spell;
import dvns.gui.UIUtils;
import dvns.gui.components.BoxListModel;
import dvns.gui.components.DateTimeEditor;
import dvns.milan.MilanApp;
import dvns.milan.data.Code;
import dvns.milan.data.CodePayor;
import dvns.milan.data.Facility;
import dvns.milan.data.FacilityPayorSet;
import dvns.milan.data.Lookup;
import dvns.milan.data.Objective;
import dvns.milan.data.Patient;
import dvns.milan.data.PatientPayorSet;
import dvns.milan.data.Payor;
import dvns.milan.data.Program;
import dvns.milan.data.Session;
import dvns.milan.data.TxService;
import dvns.milan.io.MilanIO;
import dvns.util.DateUtils;
import dvns.util.GBC;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.joda.time.LocalDate;

public class ObjectiveDialog extends JDialog 
{
   private JTextArea        _progress    = UIUtils.createTextArea(3, 60);
   private JTextArea        _name        = UIUtils.createTextArea(3, 60);
   private JTextArea        _interv      = UIUtils.createTextArea(3, 60);
   private JTextArea        _intComments = UIUtils.createTextArea(3, 60);
   private DateTimeEditor   _initiated;
   private DateTimeEditor   _target;

   private JComboBox        _txMethod;
   private JComboBox        _txService;

   private Objective        _result;
   private Map<TxService,Boolean> _methReqs;

   private boolean          _rw;
   private boolean          _bh;
   private boolean          _isRetro;

   /***************************************************************************
    *
    * Shows the dialog modally and returns the edited objective <p>
    *
    * @return The objective read from the screen, or null if discarded
    */
   public static Objective showDialog(JDialog parent, Session session, MilanIO io,
      Objective obj, Patient pat, LocalDate date, boolean bh, boolean isRetro, boolean rw)
   {
      ObjectiveDialog dlg = new ObjectiveDialog(
         parent, session,io, obj, pat, date, bh, isRetro, rw);
      dlg.pack();
      MilanApp.forceFit(dlg, false);
      dlg.setVisible(true);
      // The dialog is modal, so this runs only after save or discard has disposed it.
      return dlg._result;
   }
   /***************************************************************************/
   /***************************************************************************
    *
    * @param  o          Treatment Objective for display
    */
   private static String getTitle(Objective o, boolean isRetro)
   {
      // For an existing objective its own retroactive flag sets the title, and isRetro is only
      // used for a new one.
      if (o != null)
      {
         return (o.isRetroactive())? "Objective Dialog (Retroactive)":"Objective Dialog";
      } 
      return (isRetro)? "Objective Dialog (Retroactive)":"Objective Dialog";
   }

   /***************************************************************************
    *
    * Constructor
    *
    * Instantiate the dialog <p>
    *
    * @param  owner      Owner of this dialog
    * @param  session    Session used to retrieve other objects
    * @param  io         File IO
    * @param  o          Treatment Objective for display
    * @param  pat        Patient
    * @param  date       The date of the objective
    * @param  bh         True to preselect the objective's therapeutic method
    * @param  isRetro    True if a new objective is to be considered retroactive
    * @param  rw         Read-write
    */
   private ObjectiveDialog(Dialog owner, Session session,
      MilanIO io, Objective o, Patient pat, LocalDate date, boolean bh,
      boolean isRetro,boolean rw)
   {
      super(owner,getTitle(o,isRetro),true);
      init(session, io,o,pat,date,bh,isRetro,rw);
   }
   /***************************************************************************/
   /***************************************************************************
    *
    * Constructor
    *
    * Instantiate the dialog <p>
    *
    * @param  owner      Owner of this dialog
    * @param  session    Session used to retrieve other objects
    * @param  io         File IO
    * @param  o          Treatment Objective for display
    * @param  pat        Patient
    * @param  date       The date of the objective
    * @param  bh         True to preselect the objective's therapeutic method
    * @param  isRetro    True if a new objective is to be considered retroactive
    * @param  rw         Read-write
    */
   private ObjectiveDialog(Frame owner, Session session,
      MilanIO io, Objective o, Patient pat, LocalDate date, boolean bh,
      boolean isRetro,boolean rw)
   {
      super(owner,getTitle(o,isRetro),true);
      init(session, io,o,pat,date,bh,isRetro,rw);
   }
   /***************************************************************************/
   /***************************************************************************
    *
    * Builds the dialog contents <p>
    *
    * @param  session    Session used to retrieve other objects
    * @param  io         File IO
    * @param  o          Treatment Objective for display
    * @param  pat        Patient
    * @param  date       The date of the objective
    * @param  bh         True to preselect the objective's therapeutic method
    * @param  isRetro    True if a new objective is to be considered retroactive
    * @param  rw         Read-write
    */
   private void init(Session session,
      MilanIO io, Objective o, Patient pat, LocalDate date, boolean bh, 
      boolean isRetro, boolean rw)
   {
      _isRetro = isRetro;
      _bh      = bh;
      _rw      = rw;
      if (o != null)
      {
         _progress.setText(o.getProgress());
         _name.setText(o.getName());
         _interv.setText(o.getIntervention());
         _intComments.setText(o.getIntComments());
         _initiated = new DateTimeEditor(o.getInitiated(), "Initiated");
         _target    = new DateTimeEditor(o.getTarget(),    "Target");
      }
      else
      {
         // A new objective starts with both dates set to today.
         _initiated = new DateTimeEditor(new LocalDate(), "Initiated");
         _target    = new DateTimeEditor(new LocalDate(), "Target");
      }

      // Therapeutic Methods
      List<Lookup> methods = new ArrayList<Lookup>(session.getTxMethods());
      Collections.sort(methods);
      _txMethod = new JComboBox(new BoxListModel(methods));

      // Default to the method with id 1
      for (Lookup l : methods)
      {
         // The loop does not break; every method with id 1 is selected in turn, so the last one
         // wins.
         if (l.getId() == 1)   //1 - None
         {
            _txMethod.setSelectedItem(l);
         }
      }
      // With bh set, the stored method replaces the id 1 default for an existing objective.
      if (_bh && o != null)
      {
         _txMethod.setSelectedItem(o.getTxMethod());
      }

      // Treatment Services
      TxService existing = null;
      if (o != null)
      {
         existing = o.getTxService(); // existing tx service
      }
      // Only patient payor sets numbered with this value count. Other sets for the patient are
      // ignored even if they are in effect on the date.
      int set = session.getMaxPPS(pat); // payor set

      // First: get payors from active payor sets only
      List<TxService> services = new ArrayList<TxService>();
      // The existing service is listed first and never filtered out, so an objective keeps its
      // service even if it no longer qualifies on this date.
      if (existing != null)
      {
         services.add(existing);
      }
      Set<Payor> payors = new HashSet<Payor>();
      for (PatientPayorSet pps : session.getPatientPayorSets())
      {
         if (pps.getPatient() == pat.getId()
            && pps.getSet() == set
            && DateUtils.betweenClosed(date, pps.getEffective(), 
               pps.getExpires()))
         {
            payors.add(pps.getPayor());
         }
      }

      // No active payor set: fall back to the NoPay payors
      if (payors.size() == 0)
      {
         for (Payor payor : session.getPayors())
         {
            if (payor.getBillType() == Payor.BillType.NOPAY)
            {
               payors.add(payor);
            }
         }
      }

      List<Object> rateSets = 
         new ArrayList<Object>();
      
      for (Facility fac : 
         session.getPatientFacilities(pat.getId(), date))
      {
         for (Payor payor : payors)
         {
            FacilityPayorSet fps = session.getFacilityPayorSet(fac,payor,date);
            // rateSets holds each facility/payor rate set once. A null FacilityPayorSet means that
            // pair has no rate set on the date.
            if (fps != null && !rateSets.contains(fps.getRateSet()))
            {
               rateSets.add(fps.getRateSet());
            }
         }
      }

      // Find all the codes used by this patient's programs on the date
      Set<Code> codes = new HashSet<Code>();
      for (Program prog : session.getPatientPrograms(pat.getId(), date))
      {
         codes.addAll(session.findCodes(prog.getProgramType(), date));
      }

      // Weed out based on treatment service
      _methReqs = new HashMap<TxService,Boolean>();
      for (CodePayor cp : session.getCodePayors())
      {
         if (payors.contains(cp.getPayor()) 
             && rateSets.contains(cp.getRateSet()) 
             && DateUtils.betweenClosed(date,cp.getEffective(),cp.getExpires()))
         {
            Code code = session.getCode(cp.getCode());

            // A code id with no Code is skipped, and so is a REHAB code for a patient without
            // rehab.
            boolean valid = (code == null)? false : true;
            if (valid && code.getFlag(Code.Flags.REHAB) && !pat.hasRehab())
            {
               valid = false;
            }

            TxService ts = session.getTxService(cp.getTxService());
            // The contains check keeps the first matching code-payor per service, so _methReqs
            // holds the REQ_METHOD flag of that first code only. Later codes for the same service
            // are ignored.
            if (ts.objsRequired()
                && !services.contains(ts)
                && valid
                && codes.contains(code)
                && code.getFlag(Code.Flags.REQ_GOAL)
                && code.ageValid(date,pat.getDoB())
                && !code.isTreatmentPlanReview(session,date))
            {
               services.add(ts);
               _methReqs.put(ts,new Boolean(code.getFlag(Code.Flags.REQ_METHOD)));
            }
         }
      }
      // Sorting happens after the existing service was added, so it is ordered among the others
      // rather than kept at the top.
      if (services.size() > 0)
      {
         Collections.sort(services);
      }
         
      _txService = new JComboBox(new BoxListModel(services));
      // With no existing service the combo shows whatever the model selects by default.
      if (existing != null)
      {
         _txService.setSelectedItem(existing);
      }
      
      // An existing objective opened in retro mode is view-only, as is everything when not
      // read-write. A new objective in retro mode stays editable.
      if (!_rw || (_isRetro && o != null))
      {
         _txMethod.setEnabled(false);
         _progress.setEditable(false);
         _name.setEditable(false);
         _initiated.setEnabled(false);
         _target.setEnabled(false);
         _interv.setEditable(false);
         _intComments.setEditable(false);
         _txService.setEnabled(false);
      }

      _progress.setToolTipText("For Extensions/Updates only");
      _name.setToolTipText(
         "What the client will do in treatment to achieve the goal and " +
         "the behaviors by which progress will be measured");
      _interv.setToolTipText("Obsolete field, do not use");
      _intComments.setToolTipText("Internal Comments");

      // Now lay out the panel
      Container cp = getContentPane();
      cp.setLayout(new GridBagLayout());
      cp.add(new JLabel("Objective"),
         new GBC(0, 0, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
      cp.add(new JScrollPane(_name),
         new GBC(1, 0, 3, 1, 1.0, 1.0, GBC.WEST, GBC.BOTH));

      cp.add(new JLabel("Progress"),
         new GBC(0, 1, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
      cp.add(new JScrollPane(_progress),
         new GBC(1, 1, 3, 1, 1.0, 1.0, GBC.WEST, GBC.BOTH));

      // The Intervention row appears only when text is already present. readScreen rejects
      // non-blank text, so such an objective cannot be saved until the field is cleared.
      if (_interv.getText().length() > 0)
      {
         cp.add(new JLabel("Intervention"),
            new GBC(0, 2, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
         cp.add(new JScrollPane(_interv),
            new GBC(1, 2, 3, 1, 1.0, 1.0, GBC.WEST, GBC.BOTH));
      }

      cp.add(new JLabel("<html>Internal<br>Comments</html>"),
         new GBC(0, 3, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
      cp.add(new JScrollPane(_intComments),
         new GBC(1, 3, 3, 1, 1.0, 1.0, GBC.WEST, GBC.BOTH));

      cp.add(new JLabel("Initiated"),
         new GBC(0, 4, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
      cp.add(_initiated,
         new GBC(1, 4, 1, 1, 1.0, 0.0, GBC.WEST, GBC.BOTH));
      cp.add(new JLabel("Therapeutic Method"),
         new GBC(2, 4, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
      cp.add(_txMethod,
         new GBC(3, 4, 1, 1, 1.0, 0.0, GBC.WEST, GBC.BOTH));

      cp.add(new JLabel("Target"),
         new GBC(0, 5, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
      cp.add(_target,
         new GBC(1, 5, 1, 1, 1.0, 0.0, GBC.WEST, GBC.BOTH));
      cp.add(new JLabel("Treatment Service"),
         new GBC(2, 5, 1, 1, 0.0, 0.0, GBC.WEST, GBC.NONE));
      cp.add(_txService,
         new GBC(3, 5, 1, 1, 1.0, 0.0, GBC.WEST, GBC.BOTH));

      // Finally, the buttons
      JPanel p = new JPanel();
      // Simplifies to false only when in retro mode and editing an existing objective, the same
      // case that makes the fields read-only above. For example, isRetro=true with o=null gives
      // true, so a new retroactive objective still gets OK and Spell Check.
      boolean b_state = (_isRetro && (!_isRetro || o != null))? false : true;

      if (_rw && b_state)
      {
         JButton b_ok = new JButton(new AbstractAction("OK")
         {
            public void actionPerformed(ActionEvent e)
            {
               save();
            }
         });
         b_ok.setMnemonic('O');
         p.add(b_ok);


         JButton b_spell = new JButton(new AbstractAction("Spell Check")
         {
            public void actionPerformed(ActionEvent e)
            {
               // Any failure in spell checking is swallowed and the dialog stays as it was.
               try
               {
                  Spell.check(ObjectiveDialog.this,
                     session.getSpellChecker(
                        ObjectiveDialog.this,io),
                        _name, _interv, _intComments,
                        _progress);
               }
               catch (Exception ex)
               {
               }
            }
         });
         b_spell.setMnemonic('S');
         p.add(b_spell);
      }

      // "Close" is used when OK is hidden for an existing retroactive objective. In the read-only,
      // non-read-write case b_state can still be true, so the label stays "Cancel".
      String cancelLabel = (b_state)? "Cancel" : "Close";
      JButton b_cancel = new JButton(new AbstractAction(cancelLabel)
      {
         public void actionPerformed(ActionEvent e)
         {
            discard();
         }
      });
      b_cancel.setMnemonic('C');
      p.add(b_cancel);
      cp.add(p, new GBC(0, 6, 4, 1, 0.0, 0.0, GBC.CENTER, GBC.NONE));

      // Closing the window counts as Cancel, so showDialog returns null.
      addWindowListener(new WindowAdapter()
      {
         public void windowClosing(WindowEvent ev)
         {
            discard();
         }
      });
   }
   /***************************************************************************/
   /***************************************************************************
    *
    * Save and close <p>
    */
   private void save()
   {
      try
      {
         _result = readScreen();
      }
      catch (Exception ex)
      {
         MsgDlg.showError(this, ex.getMessage());
         return;
      }

      // On a validation error the dialog stays open and _result stays set. Cancel or closing the
      // window later resets it to null.
      Object err = _result.validate();
      if (err == null)
      {
         dispose();
      }
      else
      {
         MsgDlg.showError(this, err);
      }
   }
   /***************************************************************************/
   /***************************************************************************
    *
    * Close without saving <p>
    */
   private void discard()
   {
      _result = null;
      dispose();
   }
   /***************************************************************************/
   /***************************************************************************
    *
    * Read the data from the screen, creating and returning the objective <p>
    *
    * @exception Exception Thrown if there is any condition that should prevent
    *            the saving of the information that can only be detected in the
    *            context of the form (as opposed to data integrity checks built
    *            into the data class
    */
   private Objective readScreen()
      throws Exception
   {
      Lookup lu = (Lookup) _txMethod.getSelectedItem();
      TxService ts = (TxService) _txService.getSelectedItem();
      Boolean req  = _methReqs.get(ts);
      // A _result left over from an earlier attempt that failed validation keeps its retroactive
      // flag. Otherwise the flag passed to the dialog is used.
      boolean retro = _isRetro;
      if (_result != null)
      {
         retro = _result.isRetroactive();
      }

      // Order matters only for which message the user sees first. All checks run before an
      // Objective is built.
      if (_interv.getText().length() > 0)
      {
         throw new Exception("Intervention must be blank");
      }
      if (_initiated.getDate() == null)
      {
         throw new Exception("Invalid Initiated Date");
      }
      if (_target.getDate() == null)
      {
         throw new Exception("Invalid Target Date");
      }
      // A null req means the selected service has no entry in _methReqs, so no method rule
      // applies. The existing service added before the filter loop never gets an entry, and
      // neither does an empty selection.
      if (req != null && req.booleanValue() && lu.getId() == 1) // 1 - None
      {
         throw new Exception("Therapeutic Method must not be None");
      }
      // Services whose code lacks REQ_METHOD force the method back to id 1, so the method and
      // service combos must agree before saving.
      if (req != null && !req.booleanValue() && lu.getId() != 1)
      {
         throw new Exception("Therapeutic Method must be None");
      }
      return new Objective(
         lu,
         ts,
         _initiated.getDate(),
         _target.getDate(),
         _interv.getText(),
         _intComments.getText(),
         _name.getText(),
         _progress.getText(),
         retro);
   }
}
