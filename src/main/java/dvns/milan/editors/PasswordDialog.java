/*
 * Shows a modal dialog that offers eight randomly generated passwords as radio buttons and returns
 * the one the user picks. showDialog finds the owner window and builds the dialog through one of
 * the private constructors. Their shared init lays out the panels and resets the static _result.
 * showDialog then blocks in setVisible until a button disposes the dialog. The OK, More and Cancel
 * actions report back only through _result, which showDialog reads after the modal call returns.
 * newPassword stands alone and can be called by itself.
 */
package dvns.milan.editors;

import dvns.gui.UIUtils;
import dvns.util.GBC;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.security.SecureRandom;
import java.util.Random;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class PasswordDialog extends JDialog {
	/**
	 * A JComponent parent is swapped for its top-level window and the call is retried. If that
	 * ancestor is null, the retry takes the null branch and the dialog has no owner. Any other
	 * parent that is not a window raises RuntimeException.
	 */
	public static String showDialog(Component parent, boolean expired) {
		PasswordDialog _dialog = new PasswordDialog();

		if (parent instanceof Dialog) {
			_dialog = new PasswordDialog((Dialog) parent, expired);
		} else if (parent == null || parent instanceof Frame) {
			_dialog = new PasswordDialog((Frame) parent, expired);
		} else if (parent instanceof JComponent) {
			return showDialog(((JComponent) parent).getTopLevelAncestor(), expired);
		} else {
			throw new RuntimeException("Invalid parent component");
		}

		_dialog.pack();
		_dialog.repaint();

		// The fallback placement runs only when UIUtils.forceFit returns false: UIUtils.center
		// when there is no parent, otherwise the parent's position.
		if (!UIUtils.forceFit(_dialog)) {
			if (parent == null) {
				UIUtils.center(_dialog);
			} else {
				_dialog.setLocationRelativeTo(parent);
			}
		}		
		
		// The dialog is modal, so this blocks until an action disposes it. Closing it from the
		// title bar disposes it as well, which leaves the result null.
		_dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		_dialog.setVisible(true);

		return PasswordDialog._result.getResult();
	}

	/**
	 * This is static, so it holds only the latest dialog's answer, and every init replaces it.
	 */
	private static Result _result;

	class Result {
		private String _str = null;

		public Result () {
			_str = null;
		}
		
		public void setResult(String theResult) {
			_str = theResult;
		}
		
		public String getResult() {
			return _str;
		}
	}

	private PasswordDialog() {
	}
	
	private PasswordDialog(Dialog parent, boolean expired) {
		super(parent, "Select New Password", true);
		init(expired);
	}

	private PasswordDialog(Frame parent, boolean expired) {
		super(parent, "Select New Password", true);
		init(expired);
	}

	private void init(boolean expired) {
        PasswordDialog._result = new Result();
		JPanel _topPanel = new JPanel();
        String msg = "Please select a new password.";
        if (expired) {
            msg = "Your password has expired.<BR>" + msg;
        }
		_topPanel.add(new JLabel("<html><font size=5>" + msg + "</font></html>"));
		
		//
		// center panel
		//
		JPanel _centerPanel = new JPanel(new GridBagLayout());
		_centerPanel.setBorder(BorderFactory.createTitledBorder("Passwords"));
		ButtonGroup _group = new ButtonGroup();
		final JRadioButton [] _jrb = new JRadioButton[8];
		
		//
		// add _jrb's to panel
		//
		for (int i = 0; i < 8; i++) {
			_jrb[i] = new JRadioButton(newPassword());
			_group.add(_jrb[i]);
			_centerPanel.add(_jrb[i], new GBC(i % 4, (i / 4) + 1, 1, 1, 0.0, 0.0,  GridBagConstraints.WEST, GridBagConstraints.NONE));
		}
		
		//
		// button panel
		//
		JPanel _buttonPanel = new JPanel();
		JButton _ok = new JButton(
			new AbstractAction("OK") {
				public void actionPerformed(ActionEvent ae) {
					// The result starts from null, so pressing OK with nothing selected returns
					// null. The ButtonGroup allows at most one selection, so at most one text is
					// stored.
					PasswordDialog._result.setResult(null);
					for (int i = 0; i < 8; i++) {
						if (_jrb[i].isSelected()) {
							PasswordDialog._result.setResult(_jrb[i].getText());
						}
					}
					PasswordDialog.this.dispose();
				}
			}
		);
		_ok.setMnemonic('O');
		_buttonPanel.add(_ok);

		JButton _more = new JButton(
			new AbstractAction("More") {
				public void actionPerformed(ActionEvent ae) {
					for (int i = 0; i < 8; i++) {
						// The texts are replaced in place, so a selected button stays selected but
						// now shows a new password. pack resizes the dialog to the new text
						// widths.
						_jrb[i].setText(newPassword());
					}
					PasswordDialog.this.pack();
					PasswordDialog.this.repaint();
				}
			}
		);
		_more.setMnemonic('M');
		_buttonPanel.add(_more);

		JButton _cancel = new JButton(
			new AbstractAction("Cancel") {
				public void actionPerformed(ActionEvent ae) {
					PasswordDialog._result.setResult(null);
					PasswordDialog.this.dispose();
				}
			}
		);
		// Enter triggers Cancel, not OK.
		this.getRootPane().setDefaultButton(_cancel);	
		_cancel.setMnemonic('C');
		_buttonPanel.add(_cancel);
		
		Container c = this.getContentPane();
		c.setLayout(new GridBagLayout());
		c.add(_topPanel, new GBC(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		c.add(_centerPanel , new GBC(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		c.add(_buttonPanel, new GBC(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
	}
	
	public static String newPassword() {
		Random rnd = new SecureRandom();
		int len = rnd.nextInt(2) + 6;	// length will be 6 or 7
		StringBuffer t = new StringBuffer();
		StringBuffer letters = new StringBuffer("abcdefghijkmnopqrstuvwxyz"  // NOTE: no l
				+ "23456789" // NOTE: no 0 or 1
				+ "ABCDEFGHIJKLMNPQRSTUVWXYZ"); // NOTE: no O

		for (int i = 0; i < len; i++) {
			// The alphabet holds 25 + 8 + 25 = 58 characters, so nextInt(58) picks an index from 0
			// to 57. A 7-character result can take 58^7 values.
			t.append(letters.charAt(rnd.nextInt(letters.length())) );
		}

        return new String(t);
	}
}
// eof
