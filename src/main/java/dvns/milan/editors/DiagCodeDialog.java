/*
 * Shows a modal dialog with one checkbox row for each code that a Diagnosis actually holds (up to
 * seven, labelled by axis), plus a box that selects or clears them all. The constructor gathers
 * the non-null codes in a fixed axis order and records each code id with its field name. init lays
 * out the rows, and save collects the checked ids. show blocks until the dialog closes and returns
 * the map of chosen code ids to field names.
 */
package dvns.milan.editors;

import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.milan.data.DiagCode;
import dvns.milan.data.Diagnosis;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;

import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * DiagCodeDialog implements a dialog for selecting
 * diagnoses to be included in generated goal/objective
 * searches.
 *
 */
public class DiagCodeDialog extends JDialog
{
   /**
    * One box per present code, in the same order as the rows.
    */
   private DiagCodeBox[] _results;
   /**
    * _displayed maps each present code's id, as a string, to its field name, such as "Code1PA".
    * save copies the checked entries into _selected.
    */
   private Map<String, String> _selected, _displayed;

   /**
    * Creates and shows an asking dialog modal to its parent.
    * @param parent JDialog that is the parent to this dialog
    * @param diag Diagnosis whose codes are in question
    * @return Map of selected diagnosis code ids to their code field names;
    * empty if dialog canceled
    */
   public static Map<String, String> show(JDialog parent, Session session, MilanIO io, Diagnosis diag)
   {
      DiagCodeDialog dlg = new DiagCodeDialog(parent, session, io, diag);

      dlg.pack();
      UIUtils.center(dlg);
      dlg.setVisible(true);

      // Read after the modal setVisible returns, which happens only once save() or Cancel disposes
      // the dialog.
      return dlg._selected;
   }

   public DiagCodeDialog(JDialog parent, Session session, MilanIO io, Diagnosis diagnosis)
   {
      super(parent, "Diagnosis Selection", true);

      // Insertion order is kept, so rows appear in axis order. If two fields hold codes with the
      // same id, for example 42, both rows show, but _displayed keeps the later field name for
      // "42".
      Map<String, DiagCode> diagCodeMap = new LinkedHashMap<String, DiagCode>();
      _displayed = new HashMap<String, String>();

      DiagCode code1PA = diagnosis.getCode1PA();
      DiagCode code1PB = diagnosis.getCode1PB();
      DiagCode code1PC = diagnosis.getCode1PC();
      DiagCode code1SA = diagnosis.getCode1SA();
      DiagCode code1SB = diagnosis.getCode1SB();
      DiagCode code2_a = diagnosis.getCode2A();
      DiagCode code2_b = diagnosis.getCode2B();

      // Null codes get neither a row nor an id entry.
      if (code1PA != null)
      {
         diagCodeMap.put("Axis Ia Primary", code1PA);
         _displayed.put(Integer.toString(code1PA.getId()),"Code1PA");
      }
      if (code1PB != null)
      {
         diagCodeMap.put("Axis Ia Secondary", code1PB);
         _displayed.put(Integer.toString(code1PB.getId()),"Code1PB");
      }
      if (code1PC != null)
      {
         diagCodeMap.put("Axis Ia Tertiary", code1PC);
         _displayed.put(Integer.toString(code1PC.getId()),"Code1PC");
      }
      if (code1SA != null)
      {
         diagCodeMap.put("Axis Ib Primary", code1SA);
         _displayed.put(Integer.toString(code1SA.getId()),"Code1SA");
      }
      if (code1SB != null)
      {
         diagCodeMap.put("Axis Ib Secondary", code1SB);
         _displayed.put(Integer.toString(code1SB.getId()),"Code1SB");
      }
      if (code2_a != null)
      {
         diagCodeMap.put("Axis II Primary", code2_a);
         _displayed.put(Integer.toString(code2_a.getId()),"Code2A");
      }
      if (code2_b != null)
      {
         diagCodeMap.put("Axis II Secondary", code2_b);
         _displayed.put(Integer.toString(code2_b.getId()),"Code2B");
      }

      init(diagCodeMap);
   }

   public void init(Map<String, DiagCode> diagCodeMap)
   {
      Container cp = getContentPane();
      cp.setLayout(new GridBagLayout());
      // Row 0 holds the select-all control, so code rows start at 1 and use index row - 1 into
      // _results.
      int row = 1;

      // Created empty here, so closing with Cancel returns an empty map and never null.
      _selected = new HashMap<String, String>();
      _results = new DiagCodeBox[diagCodeMap.size()];

      // Match diagnosis codes & descriptions with check
      // boxes to select multiple diagnoses for search
      JPanel diagCodePanel = new JPanel(new GridBagLayout());

      // Check box for all
      final JCheckBox selectAll = new JCheckBox();
      selectAll.addActionListener(new AbstractAction()
      {
         public void actionPerformed(ActionEvent e)
         {
            // Copies the select-all box's new state to every code box.
            selectAll(selectAll.isSelected());
         }
      });

      // All boxes
      JLabel top = new JLabel();
      top.setText("Select/unselect all");
      diagCodePanel.add(top, new GBC(0, 0, 2, 1, 0, 0, GBC.WEST, GBC.NONE));
      diagCodePanel.add(selectAll, new GBC(2, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));

      diagCodePanel.setToolTipText("Check one or more boxes to include the diagnoses in your goals/objectives search.");
      diagCodePanel.setBorder(BorderFactory.createTitledBorder("Select diagnoses to include in search:"));

      // List of boxes
      for (Map.Entry<String, DiagCode> diagCodeEntry : diagCodeMap.entrySet())
      {
         JLabel axis = new JLabel(diagCodeEntry.getKey());
         JTextField tf = UIUtils.createTextField(50);
         String desc = diagCodeEntry.getValue().getName();
         // Descriptions longer than 76 characters are cut to their first 76; a 90-character name
         // shows characters 0 to 75.
         if (desc.length() > 76)
            desc = desc.substring(0, 76);
         tf.setText(desc);
         tf.setEditable(false);

         // The box carries its DiagCode, so save() can read the id back from it.
         _results[row - 1] = new DiagCodeBox(diagCodeEntry.getValue());

         diagCodePanel.add(axis, new GBC(0, row, 2, 1, 0, 0, GBC.WEST, GBC.NONE));
         diagCodePanel.add(_results[row - 1], new GBC(2, row, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
         diagCodePanel.add(tf, new GBC(4, row, 6, 1, 1, 0, GBC.WEST, GBC.NONE));
         row++;
      }

      JPanel bottomBtns = new JPanel();
      AbstractAction okAction = new AbstractAction("OK")
      {
         public void actionPerformed(ActionEvent e)
         {
            save();
         }
      };
      JButton ok = new JButton(okAction);
      ok.setMnemonic(KeyEvent.VK_O);
      bottomBtns.add(ok);
      AbstractAction cancel = new AbstractAction("Cancel")
      {
         public void actionPerformed(ActionEvent e)
         {
            dispose();
         }
      };
      JButton can = new JButton(cancel);
      can.setMnemonic(KeyEvent.VK_C);
      bottomBtns.add(can);

      // Now add the panels
      cp.add(diagCodePanel, new GBC(0, 0, 1, 1, 1, 1, GBC.WEST, GBC.BOTH));
      cp.add(bottomBtns, new GBC(0, 1, 1, 1, 0, 0, GBC.CENTER, GBC.BOTH));
   }

   private void save()
   {
      // For each selected diagnosis, add to include list
      for (int i = 0; i < _results.length; i++)
      {
         // Two checked boxes whose codes share an id produce a single map entry.
         if (_results[i].isSelected())
         {
            String key = Integer.toString(_results[i].getCode().getId());
            _selected.put(key, _displayed.get(key));
         }

      }
      // With nothing checked the user is told so and the dialog stays open for another try.
      if (_selected.isEmpty())
      {
         MsgDlg.showInfo(this, "No diagnoses have been selected.");
         return;
      }

      // accept selection
      dispose();
   }

   /**
    * A checkbox that keeps a reference to the code it stands for.
    */
   class DiagCodeBox extends JCheckBox
   {
      private DiagCode _code;

      public DiagCodeBox(DiagCode mc)
      {
         _code = mc;
      }

      public DiagCode getCode()
      {
         return _code;
      }
   }

   /**
    * Sets every code box but leaves the select-all box as it is.
    */
   private void selectAll(boolean all)
   {
      for (DiagCodeBox box : _results)
      {
         box.setSelected(all);
      }
   }
}
