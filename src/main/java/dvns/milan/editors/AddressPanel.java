/*
 * Swing panel for entering and showing one address with a contact name and phone, laid out in a
 * GridBagLayout under an "Address" border. setData fills the fields from an Address or clears
 * them, readScreen builds a new Address from their current text, and isEmpty checks whether
 * nothing but a given name has been entered. The state combo's index 37 is the default selection
 * in the constructor, in the reset and in isEmpty, so those three places must agree. The View Map
 * button turns the street, city and state into a maps query and opens it in the system browser.
 */
package dvns.milan.editors;

import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.milan.data.Address;
import dvns.milan.data.State;
import dvns.util.GBC;

import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class AddressPanel extends JPanel
{
   private JTextField _name = UIUtils.createTextField(13);    
   private JTextField _phone = UIUtils.createTextField(15);

   private JTextField _address1 = UIUtils.createTextField(10);
   private JTextField _address2 = UIUtils.createTextField(10);
   private JTextField _city = UIUtils.createTextField(10);
   private JButton    _map;
   private JTextField _zip = UIUtils.createTextField(10);
   private JComboBox  _state;    

   private List<State> _states;
   
   public AddressPanel(List<State> states)
   {
      _states = states;

      // The combo is built from an array made from the list, so later changes to the list do not
      // show up in it. setSelectedIndex(37) throws IllegalArgumentException if the list has fewer
      // than 38 entries.
      _state = new JComboBox(_states.toArray());
      _state.setSelectedIndex(37);
      
      _map = new JButton(new AbstractAction("View Map")
      {
         @Override
public void actionPerformed(ActionEvent e)
         {
            loadMap();
         }            
      });
      
      GridBagLayout gbl = new GridBagLayout();
      setLayout(gbl);      
      setBorder(new TitledBorder("Address"));

      // The column counter k restarts on each row. Row 0 holds name, phone and the map button at
      // column 5. The street lines span 5 columns, and the second one sits in column 1 with no
      // label. Row 3 holds city, state and zip.
      int k = 0;
      add(new JLabel("*NAME"), new GBC(k++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      add(_name, new GBC(k++, 0, 1, 1, .25, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

      add(new JLabel("Phone"), new GBC(k++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      add(_phone, new GBC(k++, 0, 1, 1, .25, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));         
      add(_map, new GBC(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL));

      k = 0;
      add(new JLabel("*ADDRESS"), new GBC(k++, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      add(_address1, new GBC(k++, 1, 5, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

      add(_address2, new GBC(1, 2, 5, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));         

      k = 0;         
      add(new JLabel("*CITY"), new GBC(k++, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      add(_city, new GBC(k++, 3, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
      add(new JLabel("*STATE"), new GBC(k++, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      add(_state, new GBC(k++, 3, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
      add(new JLabel("*ZIP CODE"), new GBC(k++, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      add(_zip, new GBC(k++, 3, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
   }

   /**
    * If true, sets panel editable, else uneditable.
    */
   public void setEditableEnabled(boolean b)
   {
      _name.setEditable(b);
      _phone.setEditable(b);

      _address1.setEditable(b);
      _address2.setEditable(b);
      _city.setEditable(b);
      // A JComboBox has no editable text here, so it is disabled instead.
      _state.setEnabled(b);
      _zip.setEditable(b);
   }

   @Override
   public void setName(String name)
   {
      // This overrides Component.setName, so it fills the name field instead of setting the
      // panel's component name.
      _name.setText(name);
   }

   /**
    * Sets the data for this address.
    * @param address The address object to read from; if null reset screen.
    */
   public void setData(Address address)
   {
      if (address == null)
      {
         _address1.setText("");
         _address2.setText("");
         _city.setText("");
         // Index 37 must match the default set in the constructor, or a cleared panel will not
         // pass isEmpty.
         _state.setSelectedIndex(37);
         _zip.setText("");
         _phone.setText("");
         _name.setText("");
      }
      else
      {         
         _address1.setText(address.getAddr1());
         _address2.setText(address.getAddr2());
         _city.setText(address.getCity());
         _state.setSelectedItem(address.getState());
         _zip.setText(address.getZip());
         _phone.setText(address.getPhone());
         _name.setText(address.getName());
      }
   }

   /**
    * Check that this panel's data is empty EXCEPT for the argument
    * name field.
    */
   public boolean isEmpty(String name)
   {
      // The name must equal the argument exactly. For example, isEmpty("Bob") with name "Bob" and
      // zip "12345" returns false at the zip check.
      if (!_name.getText().equals(name))
      {
         return false;
      }
      else if (_phone.getText().length() > 0)
      {
         return false;
      }
      else if (_address1.getText().length() > 0)
      {
         return false;
      }
      else if (_address2.getText().length() > 0)
      {
         return false;
      }
      else if (_city.getText().length() > 0)
      {
         return false;
      }
      else if (_state.getName() != null && _state.getName().length() > 0)
      {
         return false;
      }
      else if (_state.getSelectedIndex() != 37)
      {
         return false;
      }
      else if (_zip.getText().length() > 0)
      {
         return false;
      }
      return true;         
   }
   
   public void loadMap()
   {
      // If the platform has no Desktop support, or later no BROWSE action, the method returns
      // without any message.
      if (Desktop.isDesktopSupported())
      {
         Desktop desktop = Desktop.getDesktop();
         
         if (_city.getText().isEmpty())
         {
            MsgDlg.showError(this, "Incomplete address; please provide a city.");
            return;
         }
         
         // Before more Desktop API is used, first check 
         // whether the API is supported by this particular 
         // virtual machine (VM) on this particular host.
         if (desktop.isSupported(Desktop.Action.BROWSE)) 
         {
            State state = (State)_state.getSelectedItem();
            String a1 = encodePart(_address1.getText()).replaceAll("\\s", "\\+");
            String city = encodePart(_city.getText()).replaceAll("\\s", "\\+");
            String sts = encodePart(state.getName()).replaceAll("\\s", "\\+");
            // The parts are joined by commas, and the same string is used for both the q and hnear
            // parameters.
            String map = a1 + "," + city + "," + sts;
            
            try 
            {
               String link = "http://maps.google.com/maps?q=" + map + "&" + "hnear=" + map;
               Desktop.getDesktop().browse(URI.create(link));
            }
            catch(Exception e)
            {
               MsgDlg.showError(this, "Failed to load browser for map display.");
            }
         }
      }      
   }
   
   private static String encodePart(String s)
   {
      try
      {
         // Every Java platform must support UTF-8, so the checked exception is rethrown as an
         // unchecked one instead of being declared.
         return URLEncoder.encode(s, "UTF-8");
      }
      catch (UnsupportedEncodingException e)
      {
         throw new IllegalStateException(e);
      }
   }

   /**
    * Extract screen data to and return an Address.
    * @param addrType The type of address to read from the screen.
    */
   public Address readScreen(Address.AddrType addrType)
   {
      // Each call builds a new Address from the current field text and the selected State. The
      // addrType argument is passed through unchanged.
      return new Address(_address1.getText(), _address2.getText(), _city.getText(),
         (State)_state.getSelectedItem(), _zip.getText(), _phone.getText(), 
         _name.getText(), addrType);
   }
}
