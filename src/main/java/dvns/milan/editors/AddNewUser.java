/*
 * Shows a modal dialog that collects a new user's name, login, phone and email and returns them as
 * a User. The phone field reformats itself when it loses focus. The OK action checks the fields
 * before accepting them. Once they pass, it stores the result in the static u and writes a short
 * summary into AddClientDialog._priContact. Then it closes the dialog. show_user builds the
 * dialog, blocks until the dialog closes, and then returns u to the caller.
 */
package dvns.milan.editors;

import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.milan.data.User;
import dvns.util.GBC;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class AddNewUser extends JDialog {

    public JTextField _fName;
    public JTextField _mName;
    public JTextField _lName;
    public JTextField _phone;
    public JTextField _email;
    public JTextField _login;
    /**
     * Static so that show_user, which is itself static, can read the value the OK action stored on
     * the dialog instance.
     */
    public static User u;

    public AddNewUser() {
        super(new JDialog(), "New User");


        // Create text fields
        _fName = UIUtils.createTextField(10);
        _mName = UIUtils.createTextField(10);
        _lName = UIUtils.createTextField(10);
        _phone = UIUtils.createTextField(10);
        _email = UIUtils.createTextField(10);
        _login = UIUtils.createTextField(10);

        // Content pane
        Container cp = getContentPane();
        cp.setLayout(new GridBagLayout());

        // Each grid row holds two label/field pairs in columns 0 to 3, and row is advanced only
        // after the fourth column is placed, so the three pairs of pairs fill rows 0, 1 and 2.
        int row = 0;
        cp.add(new JLabel("First Name"), new GBC(0, row, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        cp.add(_fName, new GBC(1, row, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        cp.add(new JLabel("Middle Name"), new GBC(2, row, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        cp.add(_mName, new GBC(3, row++, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE));

        cp.add(new JLabel("Last Name"), new GBC(0, row, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        cp.add(_lName, new GBC(1, row, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        cp.add(new JLabel("User Name"), new GBC(2, row, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        cp.add(_login, new GBC(3, row++, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE));


        cp.add(new JLabel("Phone"), new GBC(0, row, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        cp.add(_phone, new GBC(1, row, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        cp.add(new JLabel("email"), new GBC(2, row, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        cp.add(_email, new GBC(3, row++, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE));




        // The number is normalised as soon as the user leaves the field, so the text that OK later
        // copies into the User is already in "(area) exchange-line" form or is empty.
        _phone.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                String orginalPhone = "";
                orginalPhone = _phone.getText(); //Fetching the phone number entered by client

                // patterns set for phone no. input
                Pattern mobile = Pattern.compile("([ ]?[(]?([1-9][0-9][0-9])[)-.]?[ ]?)?([1-9][0-9]{2})[-. ]?([0-9]{4})");

                // Matcher matches entered phone pattern with pre-decided standards
                Matcher m = mobile.matcher(orginalPhone);

                // if entered phone no. matches pre-decided standards
                if (m.matches()) {
                    // If area code isnt given it sets default as 405.
                    if (m.group(1) == null) {
                        // For example "555-1234" leaves group 1 null, so the field becomes "(405)
                        // 555-1234".
                        _phone.setText("(405) " + m.group(3) + "-" + m.group(4));
                        _phone.setBackground(Color.WHITE);
                    } else {
                        // For example "4055551234" or "(212) 555.1234" give group 2 = "405" or
                        // "212", and the field becomes "(405) 555-1234" or "(212) 555-1234".
                        _phone.setText("(" + m.group(2) + ") " + m.group(3) + "-" + m.group(4));
                        _phone.setBackground(Color.WHITE);
                    }
                } else { //Colouring the entry pink to indicate error
                    // The bad text is cleared as well as highlighted, so a rejected number never
                    // reaches the User built by OK.
                    _phone.setBackground(Color.PINK);
                    _phone.setText("");
                }
            }
        });


        Action okAction = new AbstractAction("OK") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The dialog stays open with an error message until every check in Validation
                // passes.
                if (Validatedata() == true) {
                    // The id is always 0 here; the fields are copied exactly as typed, apart from
                    // the phone text already reformatted on focus loss.
                    u = new User(0, _fName.getText(), _mName.getText(), _lName.getText(), _phone.getText(), _email.getText(), _login.getText());

                    AddClientDialog._priContact.setText("Name: " + u.getFName() + " " + u.getLName() + ", " + "Phone: " + u.getPhone());
                    // u is assigned before dispose, so show_user, which resumes once the dialog
                    // closes, sees the new User.
                    dispose();
                }

            }
        };

        JButton okButton = new JButton(okAction);
        // row is 3 after the three field rows, so the buttons sit below them in columns 1 and 2,
        // with zero vertical weight.
        cp.add(okButton, new GBC(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE));

        Action cancelAction = new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        };
        JButton cancelButton = new JButton(cancelAction);
        cp.add(cancelButton, new GBC(2, row, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE));
    }

    /**
     * Returns the value of the static u once the dialog has closed.
     */
    public static User show_user() throws Exception {


        u = null;
        AddNewUser user = new AddNewUser();
        user.pack();
        UIUtils.center(user);
        // The modality must be set before setVisible, because setVisible(true) on a modal dialog
        // blocks this thread until the dialog is disposed.
        user.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        user.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        user.setVisible(true);
        return u;
    }

    /**
     * Returns the message for the first failing check, in the order first name, last name, user
     * name, email, or null when all pass; middle name and phone are not checked.
     */
    private Object Validation() {

        String error_message = null;
        if (_fName.getText().length() == 0) {
            return error_message = "First Name may not be blank";
        }
        if (_lName.getText().length() == 0) {
            return error_message = "Last Name may not be blank";
        }
        if (_login.getText().length() == 0) {
            return error_message = "User Name may not be blank";
        }
        // simple email validation
        String email_id = _email.getText();
        Pattern email = Pattern.compile(".+[@].+[.]..+");
        Matcher mail_matcher = email.matcher(email_id);
        if (!mail_matcher.matches()) {
            return error_message = "email may not be valid";
        }
        return error_message;
    }

    /**
     * Shows the error text from Validation in a MsgDlg and returns false on failure; Validation is
     * run a second time to fetch the message it shows.
     */
    private boolean Validatedata() {
        if (Validation() != null) {
            MsgDlg.showError(this, Validation());
            return false;
        }
        return true;
    }
}
