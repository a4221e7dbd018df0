/*
 * Shows a modal dialog for creating or editing a patient group: its public flag, facility,
 * therapist, name and a multi-select patient list. show finds the owner window, then init sets the
 * static _session and _result and builds the panels. After the modal setVisible returns, show
 * reads _result. _result starts as the group passed in; OK replaces it with a new, validated
 * PatientGroup, and Cancel, Close or closing the window sets it to null. The session's online
 * state and the user's permissions decide which fields and buttons are enabled.
 */
package dvns.milan.editors;

import dvns.data.LinkItem;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.MultiLook;
import dvns.milan.MilanApp;
import dvns.milan.data.Facility;
import dvns.milan.data.Lookup;
import dvns.milan.data.Patient;
import dvns.milan.data.PatientGroup;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.util.GBC;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.joda.time.LocalDate;

/**
 * 
 * Display and edit a PatientGroup
 */
public class PatientGroupDialog extends JDialog {
	/**
	 * A JComponent parent is swapped for its top-level window and the call is retried. A parent
	 * that is neither a window nor a JComponent raises RuntimeException.
	 */
	public static PatientGroup show(Component parent, Session session, PatientGroup group) {
		PatientGroupDialog _dialog = new PatientGroupDialog();

		if (parent instanceof Dialog) {
			_dialog = new PatientGroupDialog((Dialog) parent, session, group);
		} else if (parent == null || parent instanceof Frame) {
			_dialog = new PatientGroupDialog((Frame) parent, session, group);
		} else if (parent instanceof JComponent) {
			return show(((JComponent) parent).getTopLevelAncestor(), session, group);
		} else {
			throw new RuntimeException("Invalid parent component");
		}

        MilanApp.forceFit(_dialog, false);
        
		_dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent ev) {
				_result.setResult(null);
			}
		});
		_dialog.setVisible(true);

		// This returns null after Cancel or Close or when the window is closed from its title
		// bar, and a new group after OK.
		return PatientGroupDialog._result.getResult();
	}

	private static Result _result;

	class Result {
		private PatientGroup _pg = null;

		public Result () {
			_pg = null;
		}

		public Result (PatientGroup theGroup) {
			_pg = theGroup;
		}
		
		public void setResult(PatientGroup theGroup) {
			_pg = theGroup;
		}
		
		public PatientGroup getResult() {
			return _pg;
		}
	}

	private static Session _session;

	private PatientGroupDialog() {
	}
	
	private PatientGroupDialog(Dialog parent, Session session, PatientGroup group) {
		super(parent, "Edit Patient Group", true);
		init(session, group);
	}

	private PatientGroupDialog(Frame parent, Session session, PatientGroup group) {
		super(parent, "Edit Patient Group", true);
		init(session, group);
	}

	private void init(Session session, final PatientGroup group) {
        _session = session;
		// Preloading the incoming group lets OK reuse its id. With a null group, OK builds the new
		// group with id 0.
		_result = new Result(group);

		List facility = new ArrayList<Facility>(10);
		List therapist = new ArrayList<Therapist>(10);

		//
		// add the user's facilities and therapists
		//
		facility.addAll(_session.getUserFacilities(new LocalDate()));
		therapist.addAll(_session.getUserTherapists(new LocalDate()));

		// sort by name
		Collections.sort(therapist, new OrderByToStringIgnoreCase());
		Collections.sort(facility, new OrderByToStringIgnoreCase());
		
		JPanel _infoPanel = new JPanel(new GridBagLayout());
		_infoPanel.setBorder(BorderFactory.createTitledBorder("Group Information"));
		
		final JTextField _name = UIUtils.createTextField(0);
		final JComboBox _public = new JComboBox(Lookup.YesNo.values());
		final JComboBox _facility = new JComboBox(facility.toArray());
		final JComboBox _therapist = new JComboBox(therapist.toArray());

		// y advances after each value field, so Public, Facility, Therapist and Name land on rows
		// 0 to 3.
		int y = 0;
		_infoPanel.add(new JLabel("Public"), new GBC(0, y, 1, 1, 0.0, 0.0,  GridBagConstraints.WEST, GridBagConstraints.NONE));
		_infoPanel.add(_public, new GBC(1, y++, 1, 1, 1.0, 0.0,  GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

		_infoPanel.add(new JLabel("Facility"), new GBC(0, y, 1, 1, 0.0, 0.0,  GridBagConstraints.WEST, GridBagConstraints.NONE));
		_infoPanel.add(_facility, new GBC(1, y++, 1, 1, 1.0, 0.0,  GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

		_infoPanel.add(new JLabel("Therapist"), new GBC(0, y, 1, 1, 0.0, 0.0,  GridBagConstraints.WEST, GridBagConstraints.NONE));
		_infoPanel.add(_therapist, new GBC(1, y++, 1, 1, 1.0, 0.0,  GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

		_infoPanel.add(new JLabel("Name"), new GBC(0, y, 1, 1, 0.0, 0.0,  GridBagConstraints.WEST, GridBagConstraints.NONE));
		_infoPanel.add(_name, new GBC(1, y++, 3, 1, 1.0, 0.0,  GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		// end info panel
		
		//
		// center panel
		//
		JPanel _centerPanel = new JPanel(new GridBagLayout());
		_centerPanel.setBorder(BorderFactory.createTitledBorder("Patient List"));

		final MultiLook _patients = new MultiLook(null, 0, getPatients());

		_centerPanel.add(_patients, new GBC(0, 0, 1, 1, 1.0, 1.0,  GridBagConstraints.WEST, GridBagConstraints.BOTH));
		// end center panel
		
		
		// set default selection
		_public.setSelectedItem(Lookup.YesNo.NO);

		// The public flag's enabled state depends only on the CLERK permission; the editable check
		// below does not touch it.
		if (!_session.hasPerm(Session.Perm.CLERK)) {		
			_public.setEnabled(false);
		}
		
		// A non-editable JComboBox ignores setSelectedItem for an item not in its list. So a
		// facility or therapist outside today's user lists leaves the first entry selected.
		if (group != null) {
			_name.setText(group.getName());
			_public.setSelectedItem(group.getPublic());
			_facility.setSelectedItem(group.getFacility());
			_therapist.setSelectedItem(group.getTherapist());
			_patients.setSelected(group.getPatients());
		}

		// A new group is editable whenever the session is online. The null check short-circuits,
		// so getTherapist is never called on null. When offline, every field except the public
		// flag is locked, whatever the permissions.
		boolean editable = _session.isOnline() && (group == null ||
				_session.hasPerm(Session.Perm.CLERK) || _session.hasPerm(Session.Perm.GROUPEDIT) ||
				_session.hasTherapist(group.getTherapist(), new LocalDate()));
		
		_facility.setEnabled(editable);
		_therapist.setEnabled(editable);
		_name.setEditable(editable);
		_patients.setEnabled(editable);
		
		//
		// button panel
		//
		JPanel _buttonPanel = new JPanel();
		JButton _ok = new JButton(
			new AbstractAction("OK") {
				public void actionPerformed(ActionEvent ae) {
					int pgId = 0;
					
					if (_result.getResult() != null) {
						pgId = _result.getResult().getId();
					}
					
					// The entries come from getPatients, so each one is cast to Patient.
					List selItems = _patients.getSelected();
					List<Patient> pats = new ArrayList<Patient>(selItems.size());
					
					for (Object o : selItems) {
						pats.add((Patient) o);
					}
					PatientGroup group = new PatientGroup(pgId,
							(Lookup.YesNo) _public.getSelectedItem(),
							_name.getText(),
							(Facility) _facility.getSelectedItem(), 
							(Therapist) _therapist.getSelectedItem(),
							pats,
                            true
                     );

					// A null from validate means the group is valid. Otherwise the error is shown
					// and the dialog stays open with _result unchanged.
					Object err = group.validate();
					
					if (err == null) {
						_result.setResult(group);
						PatientGroupDialog.this.dispose();
					} else {
						MsgDlg.showError(PatientGroupDialog.this, err);
					}
				}
			}
		);
		_ok.setMnemonic('O');
		
		// A read-only dialog offers only the Close button, which also returns null.
		if (editable) {
			_buttonPanel.add(_ok);
		}

		String btn = "Cancel";
		
		if (!editable) {
			btn = "Close";
		}

		JButton _cancel = new JButton(
			new AbstractAction(btn) {
				public void actionPerformed(ActionEvent ae) {
					_result.setResult(null);
					PatientGroupDialog.this.dispose();
				}
			}
		);
		_cancel.setMnemonic('C');
		_buttonPanel.add(_cancel);
		// Enter triggers Cancel or Close rather than OK.
		this.getRootPane().setDefaultButton(_cancel);	
		
		Container c = this.getContentPane();
		c.setLayout(new GridBagLayout());
		c.add(_infoPanel, new GBC(0, 0, 1, 1, 0.0, 0.0,  GridBagConstraints.WEST, GridBagConstraints.BOTH));
		// Only the patient list has weight, so it takes the extra space when the dialog grows.
		c.add(_centerPanel, new GBC(0, 1, 1, 1, 1.0, 1.0,  GridBagConstraints.WEST, GridBagConstraints.BOTH));
		c.add(_buttonPanel, new GBC(0, 2, 1, 1, 0.0, 0.0,  GridBagConstraints.WEST, GridBagConstraints.BOTH));
	}

	/**
	 * Keeps the first patient seen for each id, using the map as a set, then sorts by LinkItem's
	 * natural order. For example, ids 7, 3, 7 keep two entries, the first 7 and the 3, before
	 * sorting.
	 */
	private List<LinkItem> getPatients() {
		// skip patients that appear more than once
		HashMap<Integer, Integer> seen = new HashMap<Integer, Integer>();
		List<LinkItem> pats = new ArrayList<LinkItem>();

		for (Patient p : _session.getPatients()) {
			Integer patId = p.getId();
			if (!seen.containsKey(patId)) {
				seen.put(patId, patId);
				pats.add(p);
			}
		}

		if (pats.size() > 0) {
			Collections.sort(pats);
		}

		return pats;
	}

}
// eof
