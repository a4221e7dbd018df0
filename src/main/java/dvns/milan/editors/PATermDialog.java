package dvns.milan.editors;

import dvns.data.CustomTimeZone;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.milan.MilanApp;
import dvns.milan.data.Chart;
import dvns.milan.data.PAExtra;
import dvns.milan.data.PATermination;
import dvns.milan.data.Patient;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;
import dvns.util.DateUtils;
import dvns.util.GBC;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Dialog for creating or viewing a contest or courtesy termination of a prior authorization. A
 * null termination starts a new one on the chart's current PA; Draft and Submit save it through
 * Milan_AddPATermination. An existing termination opens read-only unless it is still a DRAFT.
 */
public class PATermDialog extends JDialog
{
	private JComboBox _type;
	private JTextArea _comments;

	private int _cdcKey;
	private String _recipientID;

	private MilanIO _io;
	private Patient _patient;
	private PATermination _pat;
	private PriorAuth _priorAuth;
	private Session _session;

	public static void showDialog(Component parent, MilanIO site, Session session,
			Patient patient, PATermination pat)
	{
		PATermDialog dialog;

		if (parent instanceof Dialog)
		{
			dialog = new PATermDialog((Dialog)parent, site, session, patient, pat);
		}
		else if (parent instanceof Frame || parent == null)
		{
			dialog = new PATermDialog((Frame)parent, site, session, patient, pat);
		}
		else if (parent instanceof JComponent)
		{
			showDialog(((JComponent)parent).getTopLevelAncestor(), site, session, patient, pat);
			return;
		}
		else throw new RuntimeException("Invalid parent component");

		MilanApp.forceFit(dialog, false);
		dialog.setVisible(true);
	}

	private PATermDialog(Frame parent, MilanIO site, Session session, Patient patient,
			PATermination pat)
	{
		super(parent, "Contest/Courtesy Termination", true);
		init(site, session, patient, pat);
	}

	private PATermDialog(Dialog parent, MilanIO site, Session session, Patient patient,
			PATermination pat)
	{
		super(parent, "Contest/Courtesy Termination", true);
		init(site, session, patient, pat);
	}

	private void init(MilanIO site, Session session, Patient patient, PATermination pat)
	{
		// Defaults for a new termination; setPanel replaces them from an existing one or from the
		// chart's prior authorization.
		_cdcKey = 0;
		_recipientID = "";

		_io = site;
		_session = session;
		_patient = patient;
		_pat = pat;

		// Editing needs no NERF permission and either a new termination or one still in DRAFT.
		boolean editable = !_session.hasPerm(Session.Perm.NERF)
				&& (pat == null || pat.getStatus() == PATermination.PATermStatus.DRAFT);

		_type = new JComboBox(new Object[] {PATermination.PATermType.CONTEST, PATermination.PATermType.COURTESY});
		_type.setSelectedIndex(-1);
		_type.setEnabled(editable);
		_comments = UIUtils.createTextArea(6, 40);
		_comments.setEditable(editable);

		setPanel(pat);

		JTextField patientField = new JTextField(_patient.toString());
		JTextField paField = new JTextField(_priorAuth == null ? "" : _priorAuth.toString());
		JTextField cdcField = new JTextField(String.valueOf(_cdcKey));
		JTextField recipientIDField = new JTextField(_recipientID);
		patientField.setEditable(false);
		paField.setEditable(false);
		cdcField.setEditable(false);
		recipientIDField.setEditable(false);

		JPanel bodyPanel = new JPanel(new GridBagLayout());
		bodyPanel.add(new JLabel("Patient"), new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
		bodyPanel.add(patientField, new GBC(1, 0, 1, 1, 1, 0, GBC.WEST, GBC.BOTH));
		bodyPanel.add(new JLabel("Prior Auth"), new GBC(2, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
		bodyPanel.add(paField, new GBC(3, 0, 1, 1, 1, 0, GBC.WEST, GBC.BOTH));
		bodyPanel.add(new JLabel("DMH CDC ID"), new GBC(0, 1, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
		bodyPanel.add(cdcField, new GBC(1, 1, 1, 1, 1, 0, GBC.WEST, GBC.BOTH));
		bodyPanel.add(new JLabel("Recipient ID"), new GBC(2, 1, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
		bodyPanel.add(recipientIDField, new GBC(3, 1, 1, 1, 1, 0, GBC.WEST, GBC.BOTH));
		bodyPanel.add(new JLabel("Type"), new GBC(0, 2, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
		bodyPanel.add(_type, new GBC(1, 2, 1, 1, 1, 0, GBC.WEST, GBC.BOTH));
		bodyPanel.add(new JLabel("Status"), new GBC(2, 2, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
		bodyPanel.add(new JLabel((pat == null) ? "New" : pat.getStatus().toString()),
				new GBC(3, 2, 1, 1, 1, 0, GBC.WEST, GBC.BOTH));
		JScrollPane commentPane = new JScrollPane(_comments);
		commentPane.setBorder(new TitledBorder("Comments"));
		bodyPanel.add(commentPane, new GBC(0, 3, 4, 1, 1, 1, GBC.WEST, GBC.BOTH));

		JPanel buttons = new JPanel();
		if (editable)
		{
			buttons.add(new JButton(new AbstractAction("Draft")
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					save(PATermination.PATermStatus.DRAFT);
				}
			}));
			buttons.add(new JButton(new AbstractAction("Submit")
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					save(PATermination.PATermStatus.SUBMITTED);
				}
			}));
		}
		buttons.add(new JButton(new AbstractAction(editable ? "Cancel" : "Close")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		}));

		setLayout(new GridBagLayout());
		add(bodyPanel, new GBC(0, 0, 1, 1, 1, 1, GBC.WEST, GBC.BOTH));
		add(buttons, new GBC(0, 1, 1, 1, 1, 0, GBC.CENTER, GBC.NONE));
	}

	/**
	 * Chooses the prior authorization and fills the CDC key, recipient ID, type and comments, the
	 * same way LOTDialog does for a letter of termination.
	 */
	private void setPanel(PATermination pat)
	{
		if (pat != null)
		{
			_priorAuth = pat.getPriorAuth();
			_recipientID = pat.getRecipientID();
			_cdcKey = pat.getCDCKey();
			_type.setSelectedItem(pat.getType());
			_comments.setText(pat.getSubmitComments());
			return;
		}

		Chart chart = null;
		try
		{
			chart = _session.getChart(_io, _patient.getId());
		}
		catch (Exception e)
		{
			MsgDlg.showException(this, e);
			return;
		}

		// The last INITIAL, MODIFICATION or EXTENSION authorization in list order whose effective
		// date is before today wins.
		for (PriorAuth pa : chart.getPAs())
		{
			if ((pa.getPAType() == PriorAuth.PAType.INITIAL || pa.getPAType() == PriorAuth.PAType.MODIFICATION
					|| pa.getPAType() == PriorAuth.PAType.EXTENSION) && pa.getEffective() != null
					&& new LocalDate().isAfter(pa.getEffective().toLocalDate()))
			{
				_priorAuth = pa;
			}
		}
		// Without one, the PA of the last pending CDC entry is used.
		if (_priorAuth == null)
		{
			for (PAExtra pae : chart.getPAExtras())
			{
				if (pae.getType() == PAExtra.Type.CDC && pae.getStatus().equals("Pending"))
				{
					_priorAuth = pae.getPriorAuth();
				}
			}
		}
		if (_priorAuth == null) return;

		_recipientID = _priorAuth.getPPS().getAccount1();
		PAExtra cdc = chart.getPAExtraCDCFromPA(_priorAuth.getId());
		// The CDC key stays 0 when the authorization has no CDC entry.
		if (cdc != null) _cdcKey = cdc.getKey();
	}

	/**
	 * Saves the screen with the given status and closes; on an error the dialog stays open. A new
	 * termination is dated at the start of today in the PA's zone and its comments get a line
	 * saying who created it; an existing draft keeps its id, date and zone.
	 */
	private void save(PATermination.PATermStatus status)
	{
		PATermination.PATermType type = (PATermination.PATermType)_type.getSelectedItem();
		if (_priorAuth == null)
		{
			MsgDlg.showError(this, "No prior authorization found for this chart.");
			return;
		}
		if (type == null)
		{
			MsgDlg.showError(this, "Please select a termination type.");
			return;
		}

		int id = 0;
		CustomTimeZone ctz = _priorAuth.getEffectiveTZ();
		DateTime dt = new LocalDate().toDateTimeAtStartOfDay(ctz.getZone());
		String comments = _comments.getText();
		if (_pat != null)
		{
			id = _pat.getId();
			ctz = _pat.getDateTZ();
			dt = _pat.getDate();
		}
		else
		{
			comments = type + " request created on " + DateUtils.JODA_LOCALDATE.print(new LocalDate())
					+ " by " + _session.toString() + (comments.isEmpty() ? "" : "\n" + comments);
		}

		try
		{
			new PATermination(id, _cdcKey, ctz, dt, _patient, status, type, _priorAuth,
					comments, _recipientID).save(_io);
			dispose();
		}
		catch (Exception ex)
		{
			MsgDlg.showException(this, ex);
		}
	}
}
