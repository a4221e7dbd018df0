/*
 * Shows a modal login window and reports what the user chose. showLogin builds the dialog and
 * wires each button and field action to a shared local holder that records whether the user
 * confirmed and in which mode. It then blocks on setVisible until the dialog is disposed.
 * Afterwards it packs user name, password and mode into a list, or returns null when the user
 * cancelled or closed the window.
 */
package dvns.milan;

import dvns.gui.UIUtils;
import dvns.util.GBC;

import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class MilanLoginDialog
{
	public static ArrayList<String> showLogin(final Component parent, String title)
	{
		final JDialog dialog = UIUtils.createDialog(parent, title + " Login", true);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		JPanel pnlButtons = new JPanel();
		pnlButtons.setLayout(new GridBagLayout());

		// Local mutable holder lets the anonymous listeners, which can only capture final locals,
		// report back. _mode stays "Login" unless the purge button changes it.
		class Okay
		{
			public String _mode = "Login";
			public boolean _okay = false;
		};
		final Okay okay = new Okay();

        JButton btnLogin = new JButton(new AbstractAction("Login")
		{
			public void actionPerformed(ActionEvent e)
			{
				okay._okay = true;
				dialog.dispose();
			}
		});
		btnLogin.setMnemonic(KeyEvent.VK_L);
		pnlButtons.add(btnLogin, new GBC(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

		JButton btnCancel = new JButton(new AbstractAction("Cancel")
		{
			public void actionPerformed(ActionEvent e)
			{
				dialog.dispose();
			}
		});
		btnCancel.setMnemonic(KeyEvent.VK_C);
		pnlButtons.add(btnCancel, new GBC(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

		JButton btnWebsite = new JButton(new AbstractAction("Help")
		{
			public void actionPerformed(ActionEvent e)
			{
				// The page is opened only where the platform supports browsing. An IOException is
				// printed and the dialog stays open either way.
				if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
				{
					try { Desktop.getDesktop().browse(URI.create("http://acme-health.example/support.htm")); }
					catch (IOException x) { x.printStackTrace(); }
				}
			}
		});
		btnWebsite.setMnemonic(KeyEvent.VK_W);
		pnlButtons.add(btnWebsite, new GBC(0, 2, 2, 1, 2.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

		// Counts as confirmation like Login but switches the mode, so the caller receives the
		// typed credentials with index 2 set to "Purge".
		JButton btnPurge = new JButton(new AbstractAction("Delete Offline")
		{
			public void actionPerformed(ActionEvent e)
			{
				okay._okay = true;
				okay._mode = "Purge";
				dialog.dispose();
			}
		});
		btnPurge.setMnemonic(KeyEvent.VK_D);
		pnlButtons.add(btnPurge, new GBC(0, 3, 2, 1, 2.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

		final JTextField txtUserName = new JTextField();
		final JPasswordField txtPassword = new JPasswordField();
		// Enter in the user name field only moves focus on, while Enter in the password field
		// confirms exactly like the Login button.
		txtUserName.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				txtPassword.requestFocus();
			}
		});
		txtPassword.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				okay._okay = true;
				dialog.dispose();
			}
		});

		// Whatever remains of the title after removing the banner words becomes a third, smaller
		// banner line. A title equal to those words leaves an empty string, so the banner keeps
		// two lines.
		String product = title.replaceAll("Acme Health", "");
		String milanDesc = "<html><center><font size=7>Acme</font><br><font size=7>Health</font></center></html>";
		if (product.length() > 0)
			milanDesc = "<html><center><font size=7>Acme</font><br><font size=7>Health</font><br><font size=5>" + product + "</font></center></html>";

		Container container = dialog.getContentPane();
		container.setLayout(new GridBagLayout());
		container.add(new JLabel(milanDesc), new GBC(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE));
		container.add(new JLabel("UserName"), new GBC(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		container.add(txtUserName,            new GBC(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		container.add(new JLabel("Password"), new GBC(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		container.add(txtPassword,            new GBC(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		container.add(pnlButtons,             new GBC(0, 3, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE));

		// Now show the dialog and get the results
		dialog.pack();
		UIUtils.setLocationRelativeTo(parent, dialog);
		// Because the dialog is modal, this call blocks until an action disposes it or the window
		// is closed, which leaves _okay false.
		dialog.setVisible(true);
		// Null signals cancellation, so callers must check it before reading indexes.
		ArrayList<String> params = null;
		if (okay._okay)
		{
			params = new ArrayList<String>(3);
			params.add(txtUserName.getText()); // Index 0
			params.add(new String(txtPassword.getPassword())); // Index 1
			params.add(okay._mode); // Index 2
		}

		return params;
	}
}
