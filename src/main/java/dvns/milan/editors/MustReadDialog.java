/*
 * Modal gate shown before a new note is created while chart services are flagged MustRead. init
 * counts the flagged services for the message. Review Notes then opens each flagged service
 * through the ServiceEditor's service IO until none remain. Cancel only closes the dialog.
 */
package dvns.milan.editors;

import dvns.milan.data.Service;
import dvns.milan.data.ServiceSequence;
import dvns.util.GBC;
import dvns.util.GridBagConstants;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MustReadDialog extends JDialog {
	/**
	 * The window the dialog was shown over, passed on to the service edit call. After JComponent
	 * resolution it is the top-level window, not the component the caller passed in.
	 */
	private Component _parent;
	private ServiceEditor _serviceEditor;

	private MustReadDialog(Dialog parent, Component cParent, ServiceEditor se) {
		super(parent, "Notes MUST be read before creating new note.", true);
		_parent = cParent;
		_serviceEditor = se;
		init();
	}
	private MustReadDialog(Frame parent, Component cParent, ServiceEditor se) {
		super(parent, "Notes MUST be read before creating new note.", true);
		_parent = cParent;
		_serviceEditor = se;
		init();

	}

	/**
	 * A null parent matches no branch and throws. So does a JComponent that is not yet inside a
	 * window, because its top-level ancestor is null and the recursion then sees null.
	 */
	public static void show(Component parent, ServiceEditor se) {
		JDialog dialog = null;
		if (parent instanceof Dialog) {
			dialog = new MustReadDialog((Dialog)parent, parent, se);
		} else if (parent instanceof Frame) {
			dialog = new MustReadDialog((Frame)parent, parent, se);
		} else if (parent instanceof JComponent) {
			show(((JComponent)parent).getTopLevelAncestor(), se);
			return;
		} else {
			throw new RuntimeException("Invalid parent component");
		}
		dialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		dialog.pack();
		dialog.setLocationRelativeTo(dialog.getParent());
		dialog.setVisible(true);
	}

	private void init() {
		JPanel pInterior = new JPanel(new GridBagLayout());
		int cnt = 0;
		// Entries that are not Service objects are skipped, and only each service's current
		// sequence is checked for the MustRead flag. The count is taken once, when the dialog is
		// built.
		for (Object tmpObj: _serviceEditor.getChart().getServices()) {
			if (tmpObj instanceof Service) {
				Service s = (Service)tmpObj;
				if (s.getCurrent().getFlag(ServiceSequence.Flags.MustRead.getId())) {
					++cnt;
				}
			}
		}
		pInterior.add(new JLabel("There are " + cnt + " note(s) that must be " + "reviewed before creating any new notes."), new GBC(0, 0, 2, 1, 1.0, 1.0, GridBagConstants.CENTER, GridBagConstants.HORIZONTAL));
		JButton bReview = new JButton(new AbstractAction("Review Notes") {

			public void actionPerformed(ActionEvent e) {
				review();
			}
		});

		JButton bCancel = new JButton(new AbstractAction("Cancel") {

			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		});
		pInterior.add(bReview, new GBC(0, 1, 1, 1, 1.0, 1.0, GridBagConstants.WEST, GridBagConstants.NONE));
		pInterior.add(bCancel, new GBC(1, 1, 1, 1, 1.0, 1.0, GridBagConstants.EAST, GridBagConstants.NONE));
		setContentPane(pInterior);
	}
	private void cancel() {
		dispose();
	}

	/**
	 * next always returns the first service that is still flagged, so the loop ends only when each
	 * edit has cleared the flag. A service that stays flagged is opened again. The dialog closes
	 * after the last flagged service has been handled.
	 */
	private void review() {
		Service s;
		while((s = next()) != null) {
			_serviceEditor.getServiceIO().edit(_parent, s);
		}
		dispose();
	}

	private Service next() {
		for (Object tmpObj: _serviceEditor.getChart().getServices()) {
			if (tmpObj instanceof Service) {
				Service s = (Service)tmpObj;
				if (s.getCurrent().getFlag(ServiceSequence.Flags.MustRead.getId())) {
					return s;
				}
			}
		}
		return null;
	}
}
