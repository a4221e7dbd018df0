/*
 * Shows a modal details dialog for one APSCDC record and returns the record's transaction date
 * once the dialog closes. The transaction date and its time zone are the only values that can
 * change; everything else is shown read-only. show stores its arguments in static fields, picks a
 * Dialog or Frame owner, builds and centres the dialog, and then blocks in setVisible until the
 * dialog is disposed. init reads those static fields, so show must set them before it constructs
 * the dialog. The Close button runs readScreen, which writes a changed date back into the record
 * before dispose.
 */
package dvns.milan.editors;

import dvns.data.CustomTimeZone;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.milan.data.APSCDC;
import dvns.milan.data.Session;
import dvns.milan.data.Session.Perm;
import dvns.util.GBC;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

import org.joda.time.DateTime;

public class APSCDCDialog extends JDialog
{
	/**
	 * Set by show on every call and read by init and readScreen, so all instances share one
	 * current record and edit flag.
	 */
	protected static boolean	   _isEditable;
	protected static Session  _session;
	protected static APSCDC _CDC;

	/**
	 * The only input whose value is written back to the record; readScreen compares its date and
	 * zone with the record's.
	 */
	protected DateTimeEditor _transDateEditor;

	/**
	 * The returned date is read after the modal dialog has closed, so it reflects any change
	 * readScreen applied. A null client falls into the Frame branch and the dialog has no owner.
	 * Any other non-JComponent client throws.
	 */
	public static DateTime show(Component client,
								Session session,
								boolean isEditable,
								APSCDC CDC) {
		_isEditable = isEditable;
		_session = session;
		_CDC = CDC;

		APSCDCDialog dlg;
		if (client instanceof Dialog) {
			dlg = new APSCDCDialog((Dialog)client, session, CDC);
		} else if (client == null || client instanceof Frame) {
			dlg = new APSCDCDialog((Frame)client, session, CDC);
		} else if (client instanceof JComponent) {
			// Retries with the window that holds the component. If the component is not in a
			// window, getTopLevelAncestor returns null and the retry builds an ownerless dialog.
			return show(((JComponent)client).getTopLevelAncestor(), session, isEditable, CDC);
		} else
		 throw new RuntimeException("Invalid parent component");
		dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dlg.pack();
		UIUtils.center(dlg);
		// The dialog is modal, so this call does not return until Close or the window's close
		// button disposes it.
		dlg.setVisible(true);
		return _CDC.getTransDate();
	}

	private APSCDCDialog(Dialog owner,
						 Session session,
						 APSCDC CDC)  {
		super(owner, "CDC #" + CDC.getId() + " Details", true);
		init(session, CDC);
	}

	private APSCDCDialog(Frame owner,
						 Session session,
						 APSCDC CDC)  {
		super(owner, "CDC #" + CDC.getId() + " Details", true);
		init(session, CDC);
	}

	private void init(Session session,
					  final APSCDC CDC)  {

		// Seeded with the record's current date and zone so that readScreen finds no change unless
		// the user edits them.
		_transDateEditor = new DateTimeEditor(CDC.getTransDate(), null, null, true, 
						true, true, session.isDifferentTimeZone(), "Date", CDC.getTransDateTZ(), session.getFacZones());
		JTextField patientField = new JTextField(CDC.getPatient().getName());
		JTextField transTypeField = new JTextField(CDC.getTransType() + "");
		JTextField facField = new JTextField(CDC.getFacility() + "");
		JTextField statusField = new JTextField(CDC.getStatus() + "");
		JTextField payorField = new JTextField(CDC.getPayor() + "");

		JTextArea commentArea = UIUtils.createTextArea(CDC.getCDCComments(), 8, 25);
		JScrollPane sp = new JScrollPane(commentArea);
		sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

		patientField.setEditable(false);
		transTypeField.setEditable(false);
		facField.setEditable(false);
		// The date editor is enabled only when every condition holds: the caller allowed editing,
		// the session has ADMIN, it lacks NERF, and the status is Draft, Hold or CDCUW. For
		// example, an ADMIN user viewing a record in any other status sees the date disabled.
		_transDateEditor.setEnabled(_isEditable && session.hasPerm(Perm.ADMIN) && ! session.hasPerm(Perm.NERF) 
						&& (_CDC.getStatus().equals("Draft") || _CDC.getStatus().equals("Hold") || _CDC.getStatus().equals("CDCUW")));
		statusField.setEditable(false);
		payorField.setEditable(false);
		commentArea.setEditable(false);
		
		Container cp = getContentPane();
		cp.setLayout(new GridBagLayout());

		JPanel details = new JPanel(new GridBagLayout());

		JPanel down = new JPanel(new GridBagLayout());
		down.add(new JButton(new AbstractAction("Close")
		{
			// Any exception from readScreen is only printed, and the dialog still closes.
			public void actionPerformed(ActionEvent ae) {
				try {
					readScreen();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				dispose();
			}
		}),  new GBC(0, 0, 2, 1, 1., 1., GridBagConstraints.CENTER, GridBagConstraints.NONE));

		// The details grid has four columns, with labels in columns 0 and 2 and their values in
		// columns 1 and 3, giving three rows of paired fields.
		details.add(new JLabel("Status"), 
                    new GBC(0, 0, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.NONE));
		details.add(statusField, 
                    new GBC(1, 0, 1, 1, 1., 0., GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

		details.add(new JLabel("Facility"), 
                    new GBC(2, 0, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.NONE));
		details.add(facField, 
                    new GBC(3, 0, 1, 1, 1., 0., GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

		details.add(new JLabel("Patient"), 
                    new GBC(0, 1, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.NONE));
		details.add(patientField, 
                    new GBC(1, 1, 1, 1, 1., 0., GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

		details.add(new JLabel("Transaction Type"), 
                    new GBC(2, 1, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.NONE));
		details.add(transTypeField, 
                    new GBC(3, 1, 1, 1, 1., 0., GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));


		details.add(new JLabel("Transaction Date"), 
                    new GBC(0, 2, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.NONE));
		details.add(_transDateEditor, 
                    new GBC(1, 2, 1, 1, 1., 0., GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

		details.add(new JLabel("Payor"), 
                    new GBC(2, 2, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.NONE));
		details.add(payorField, 
                    new GBC(3, 2, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

		details.add(new JLabel("Comments"), 
                    new GBC(0, 3, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.NONE));
		// The comment box spans all three value columns under the Comments label.
		details.add(sp, 
                    new GBC(1, 3, 3, 5, 1., 0., GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

	

		// The details panel takes all spare space, while the button row below it keeps its
		// preferred height.
		cp.add(details, new GBC(0, 0, 1, 1, 1., 1., GridBagConstraints.WEST, GridBagConstraints.BOTH));
		cp.add(down, new GBC(0, 5, 1, 1, 0., 0., GridBagConstraints.CENTER, GridBagConstraints.BOTH));
	}

	/**
	 * The record is updated only if the date or the zone differs from the stored values. An
	 * unchanged or disabled editor therefore writes nothing. A date in the future still gets saved
	 * after the warning is shown. If reading or setting the date fails, the user is told and the
	 * record keeps its old date.
	 */
	private void readScreen() throws Exception {

		try {
			DateTime edDate = _transDateEditor.getDateTime();
			CustomTimeZone edZone =  _transDateEditor.getEditorTimeZone();

			if (!edDate.equals(_CDC.getTransDate()) || ! edZone.equals(_CDC.getTransDateTZ())) {
				if (edDate.isAfter(new DateTime())) {
					MsgDlg.showWarning(this, "Setting future transaction date-- but DMH nearly always rejects future-dated CDCs.");
				}
				_CDC.setTransDate(edDate, edZone);
			}
		} catch (Exception ex) {
			MsgDlg.showError(this, "Invalid date entered; date remains unchanged.");
		}
	}
}
