/*
 * Shows a modal dialog that lets the user pick the TWAIN source held in a ScannerConfig and switch
 * its document feeder on or off. Picking a source writes it into the config and refreshes the
 * checkbox from that source's CAP_FEEDERENABLED capability. Ticking the box stores a wanted value
 * on that capability, and OK disposes the dialog. Because the dialog is modal and shown from the
 * constructor, the constructor returns only after the dialog closes.
 */
package dvns.scan.morena.gui;

import dvns.scan.morena.ScannerConfig;
import dvns.scan.morena.TwainSourceInfo;
import dvns.scan.morena.twain.BooleanCAP;
import dvns.scan.morena.twain.Capability;
import dvns.util.GBC;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;

public class ConfigureDialog extends JDialog
{
   private JComboBox _selectedSource;
   private JCheckBox _adf;
   private ScannerConfig _config;
   public ConfigureDialog(ScannerConfig config)
   {
      _config = config;
      setLayout(new GridBagLayout());
      _selectedSource = new JComboBox(config.getAvailableTwainSources());
      _selectedSource.setSelectedItem(config.getSelectedTwainSource());
      _selectedSource.addActionListener(new ActionListener()
      {
         @Override public void actionPerformed(ActionEvent e)
         {
            Object obj = _selectedSource.getSelectedItem();
            if(obj instanceof TwainSourceInfo)
            {
               TwainSourceInfo tsi = (TwainSourceInfo) obj;
               _config.setSelectedTwainSource(tsi);
               setOptions(tsi);
            }
         }
      });
      // Runs only on user clicks, since setSelected does not fire action events. It stores the new
      // state as the wanted value only when none is set yet or it differs, and does nothing for a
      // missing, read-only or non-boolean capability.
      _adf = new JCheckBox(new AbstractAction("Enable AutoDocument Feeder")
      {
         @Override public void actionPerformed(ActionEvent e)
         {
            TwainSourceInfo tsi = _config.getSelectedTwainSource();
            Capability cap = tsi.getCapability("CAP_FEEDERENABLED");
            if(cap != null && cap.supportsSet() && cap instanceof BooleanCAP)
            {
               BooleanCAP bcap = (BooleanCAP) cap;
               boolean newval = _adf.isSelected();
               if(bcap.getWantedValue() == null || newval!=(boolean)bcap.getWantedValue())
                  bcap.setWantedValue(newval);
            }
         }
      });
      add(_selectedSource,new GBC(0,0,1,1,0,0,GBC.WEST,GBC.HORIZONTAL));
      add(_adf,new GBC(0,1,1,1,0,0,GBC.WEST,GBC.HORIZONTAL));
      add(new JButton(new AbstractAction("OK") { public void actionPerformed(ActionEvent e) { dispose(); } }), new GBC(0,2,1,1,0,0,GBC.CENTER,GBC.NONE));
      // Fills the checkbox for the initially selected source before packing, so the dialog opens
      // showing that source's state.
      setOptions(_config.getSelectedTwainSource());
      pack();
      setModal(true);
      setVisible(true);
   }
   private void setOptions(TwainSourceInfo tsi)
   {
      setADFOption(tsi.getCapability("CAP_FEEDERENABLED"));
   }
   /**
    * Disables and clears the box unless the capability is boolean. The shown state falls back from
    * the wanted value to the default, then the last value, then false, and the box is editable
    * only if the capability can be set.
    */
   private void setADFOption(Capability c)
   {
      if(c == null)
      {
         _adf.setEnabled(false);
         _adf.setSelected(false);
      }
      else
      {
         if(!(c instanceof BooleanCAP)) 
         {
            _adf.setEnabled(false);
            _adf.setSelected(false);
         }
         else
         {
            BooleanCAP bcap = (BooleanCAP) c;
            Boolean bool = bcap.getWantedValue();
            if(bool == null) bool = bcap.getDefault();
            if(bool == null) bool = bcap.getLastValue();
            if(bool == null) bool = false;
            _adf.setSelected(bool);
            _adf.setEnabled(bcap.supportsSet());
         }
      }
      
   }
}
