/*
 * Asks the user for a password in a modal dialog and returns it as a string, or null on Cancel.
 * showDialog resolves the owner window, then sizes, positions and shows the dialog. After the
 * modal call returns, it reads the static _result that init created and the handlers filled.
 * Because _result is static, each init replaces it, and showDialog reads whatever the most recent
 * dialog stored.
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
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class SignDialog extends JDialog {
	/**
	 * Shared by every instance and recreated by init, so a window closed without OK or Cancel
	 * leaves its result null.
	 */
	private static Result _result = null;

	class Result {
		private String _str = null;

		public Result() {
			_str  = null;
		}

		public void setResult(String s) {
			_str = s;
		}

		public String getResult() {
			return _str;
		}
	}

	/**
	 * Returns the typed password on OK or Enter, and null on Cancel or when the window is closed
	 * another way. A JComponent parent is swapped for its top-level window and the call repeats.
	 */
	public static String showDialog(Component parent, String user) {
		SignDialog sd = new SignDialog();
		if (parent instanceof Dialog) {
			sd = new SignDialog((Dialog)parent, user);
		} else if (parent == null || parent instanceof Frame) {
			sd = new SignDialog((Frame)parent, user);
		} else if (parent instanceof JComponent) {
			return showDialog(((JComponent)parent).getTopLevelAncestor(), user);
		} else {
			throw new RuntimeException("Invalid parent component");
		}

		sd.pack();
		sd.repaint();

		// When forceFit returns false, the dialog is centred on screen if there is no parent, or
		// placed relative to the parent otherwise.
		if (!UIUtils.forceFit(sd)) {
			if (parent == null)
				UIUtils.center(sd);
			else
				sd.setLocationRelativeTo(parent);
		}

		sd.setVisible(true);
		return _result.getResult();
	}

	private SignDialog() {
	}

	private SignDialog(Dialog parent, String user) {
		super(parent, "Sign Progress Notes", true);
		init(user);
	}

	private SignDialog(Frame parent, String user) {
		super(parent, "Sign Progress Notes", true);
		init(user);
	}

	private void init(String user) {
		_result = new Result();

		// Prompt area
		JPanel promptPnl = new JPanel();
		// The <BR> works only because the label text is wrapped in html tags below.
		String prompt = "Enter the password for " + user +
						"<BR>to sign the selected progress notes.";
		promptPnl.add(new JLabel("<html><font size=5>" + prompt + "</font></html>"));

		// GUI controls
		final JPasswordField passField = new JPasswordField();
		JPanel pwdPanel = new JPanel(new GridBagLayout());
		pwdPanel.setBorder(BorderFactory.createTitledBorder("Password"));
		pwdPanel.add(passField, new GBC(0,0,1,1,1.0,0.0,GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL));

		// Buttons
		JPanel buttonsPanel = new JPanel();
		JButton okButton = new JButton(new AbstractAction("OK") {
			public void actionPerformed(ActionEvent e) {
				_result.setResult(new String(passField.getPassword()));
				dispose();
			}
		});
		okButton.setMnemonic(KeyEvent.VK_O);
		buttonsPanel.add(okButton);

		JButton cancelButton = new JButton(new AbstractAction("Cancel") {
			public void actionPerformed(ActionEvent e) {
				_result.setResult(null);
				dispose();
			}
		});
		cancelButton.setMnemonic(KeyEvent.VK_C);
		buttonsPanel.add(cancelButton);

		// Pressing Enter in the password field accepts the entry like OK. Without this listener,
		// Enter would trigger the default button, which is Cancel.
		passField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				_result.setResult(new String(passField.getPassword()));
				dispose();
			}
		});

		getRootPane().setDefaultButton(cancelButton);

		// Dialog layout
		Container c = getContentPane();
		c.setLayout(new GridBagLayout());
		c.add(promptPnl, new GBC(0,0,1,1,0.0,0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		c.add(pwdPanel, new GBC(0,1,1,1,0.0,0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		c.add(buttonsPanel, new GBC(0,2,1,1,0.0,0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
	}
}
