/*
 * Builds a patient picker panel, shown inside a dialog by showOpen or embedded without one, that
 * lists the session's patients filtered by facility, therapist, name text and a current-versus-all
 * toggle. The constructor wires the combo boxes, name field and buttons so that each change reruns
 * setPatients, which refills the shared patients list in place and notifies its list model.
 * setView flips the _viewAll flag and then refreshes facilities, therapists and patients in that
 * order, because patient filtering reads both combo selections. A chosen patient is handed to a
 * Listener, and when a dialog is present it is disposed after a successful open.
 */
package dvns.milan;

import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.BoxListModel;
import dvns.gui.components.ItemListModel;
import dvns.milan.data.ACL;
import dvns.milan.data.Facility;
import dvns.milan.data.Patient;
import dvns.milan.data.PatientTherapist;
import dvns.milan.data.Session;
import dvns.milan.data.Session.Perm;
import dvns.milan.data.Therapist;
import dvns.milan.data.User.Access;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.GridBagConstants;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import org.joda.time.LocalDate;

/**
 * Panel whose buttons depend on whether a dialog is passed: with one it offers Open Chart and
 * Cancel; without one it can also offer New Note, Edit Patient and New Patient, depending on
 * session permissions and the online flag.
 */
public class OpenDialog extends JPanel 
{
	/**
	 * When true, the lists include discharged patients, skip facility-link date checks, and offer
	 * every user facility and therapist rather than only those current today. It starts true in
	 * the constructor so the first setView flips it to the current-only view.
	 */
	private boolean _viewAll;
	/**
	 * When false, setPatients keeps only patients whose hasChart is true.
	 */
	private boolean _online;
	/**
	 * Toggle button whose text names the mode a click switches to, not the mode in effect.
	 */
	private JButton _view;
	
	/**
	 * Wraps a new panel in a dialog and sizes it to 350 by 500 after packing. The dialog is
	 * centered on screen when it has no parent and placed relative to the parent otherwise, but
	 * only when UIUtils.forceFit returns false.
	 */
	public static void showOpen(Frame parent, Session session, Patient patient, Facility facility, Therapist therapist, Listener listener, boolean online)
	{
		JDialog dialog = UIUtils.createDialog(parent, "Open Chart", true);
	    OpenDialog p = new OpenDialog(parent, session, patient, facility, therapist, listener, dialog, online);
		dialog.setContentPane(p);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.pack();
		dialog.setSize(350,500);
		if (!UIUtils.forceFit(dialog))
		{
			if (dialog.getParent() == null)
				UIUtils.center(dialog);
			else
				dialog.setLocationRelativeTo(dialog.getParent());
		}
		dialog.setVisible(true);
	}
	
	/**
	 * Callbacks for the panel's actions; each receives the patient selected in the list, except
	 * New Patient, which passes null to openPatient.
	 */
	public interface Listener
	{
		void openChart(Patient patient);
		boolean openPatient(Patient patient);
		void newService(Patient patient);
		void openTherapist(Therapist therapist);
	}
	
	/**
	 * Embedded form with no dialog, so Cancel is omitted and the New Note and patient-edit buttons
	 * become possible.
	 */
	public OpenDialog(Component parent, Session session, Patient patient, Facility facility, Therapist therapist, Listener listener, boolean online)
	{
		this(parent, session, patient, facility, therapist, listener, null, online);
	}
	
	public OpenDialog(final Component parent, 
					  final Session session, 
					  Patient patient, 
					  Facility facility, 
					  Therapist therapist, 
					  final Listener listener, 
					  final JDialog dialog, 
					  boolean online)
	{
		// Each of these three checks returns before any layout or component is set up, leaving an
		// empty panel with _view null.
		if (session == null)
		{
			MsgDlg.showError(parent, "You must log in first.");
			return;
		}
		if (session.getUserTherapists().size() == 0)
		{
			MsgDlg.showError(parent, "No therapists found.");
			return;
		}
		if (session.getUserFacilities().size() == 0)
		{
			MsgDlg.showError(parent, "No facilities found.");
			return;
		}
		_viewAll = true;
		// These fields belong to this panel, so each OpenDialog keeps its own filter flags and
		// View button.
		_online = online;
		// These three lists back the models below; the set methods clear and refill them in place
		// and then call changed, so the models and views are never replaced.
		final List<Patient> patients = new ArrayList<Patient>();
		final List<Facility> facilities = new ArrayList<Facility>();
		final List<Therapist> therapists = new ArrayList<Therapist>();
		final ItemListModel patientModel = new ItemListModel(patients);
		final BoxListModel facilityModel = new BoxListModel(facilities);
		final BoxListModel therapistModel = new BoxListModel(therapists);
		final JList patientView = new JList(patientModel);
		final JTextField name = UIUtils.createTextField(30);
		final JComboBox facilityBox = new JComboBox(facilityModel);
		final JComboBox therapistBox = new JComboBox(therapistModel);
		patientView.setCellRenderer(new PatientListCellRenderer());
		this.setLayout(new GridBagLayout());
		
		// Only SELECTED events refresh, so a selection change reruns the filter once and not again
		// for the DESELECTED event of the old item.
		facilityBox.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				if (e.getStateChange() == ItemEvent.SELECTED)
					setPatients(session, patients, name, facilityBox, therapistBox, patientModel, patientView);
			}
		});
		this.add(new JLabel("Facility"), new GBC(0,0,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL));
		this.add(facilityBox, new GBC(1,0,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL));
		
		therapistBox.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				if (e.getStateChange() == ItemEvent.SELECTED)
					setPatients(session, patients, name, facilityBox, therapistBox, patientModel, patientView);
			}
		});
		this.add(new JLabel("Therapist"), new GBC(0,1,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL));
		this.add(therapistBox, new GBC(1,1,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL));
		
		// The name filter applies only when Enter fires the field's action, not on each keystroke.
		name.addActionListener(new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				setPatients(session, patients, name, facilityBox, therapistBox, patientModel, patientView);
			}
		});
		this.add(new JLabel("Name"), new GBC(0,2,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL));
		this.add(name, new GBC(1,2,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL));
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));
		// This initial label is overwritten by the setView call at the end of the constructor.
		panel.add(_view = new JButton(new AbstractAction("View All")
		{
			public void actionPerformed(ActionEvent e)
			{
				setView(session, patients, facilities, therapists, patientModel, facilityModel, therapistModel, patientView, name, facilityBox, therapistBox);
			}
		}));
		_view.setMnemonic(KeyEvent.VK_V);
		JButton reset = new JButton(new AbstractAction("Reset")
		{
			public void actionPerformed(ActionEvent e)
			{
				// Setting the flag true here lets setView switch to the current-only filter,
				// updating the button text and reloading the combo contents.
				_viewAll = true;
				name.setText("");
				// Selecting index 0 fires the item listeners only if the selection actually
				// changes; the setView call below reruns setPatients either way.
				facilityBox.setSelectedIndex(0);
				therapistBox.setSelectedIndex(0);
				setView(session, patients, facilities, therapists, patientModel, facilityModel, therapistModel, patientView, name, facilityBox, therapistBox);
			}
		});
		reset.setMnemonic(KeyEvent.VK_T);
		panel.add(reset);
		this.add(panel, new GBC(0,3,2,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE, GridBagConstants.NO_INSETS));
		
		patientView.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane pane = new JScrollPane(patientView);
		pane.setMinimumSize(new Dimension(250,400));
		this.add(pane, new GBC(0,4,2,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH));
		
		JPanel viewPanel = new JPanel(new GridBagLayout());
		// A double click, or any click with the middle button, opens the selected row: as a chart
		// with CHARTVIEW, otherwise as a patient record with EDITPATIENT, and nothing happens
		// without either permission.
		patientView.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2 || e.getButton() == MouseEvent.BUTTON2)
				{
					Therapist therapist = (Therapist)therapistBox.getSelectedItem();
					Patient patient = (Patient)patientView.getSelectedValue();
					if (session.hasPerm(Perm.CHARTVIEW))
					{
						if (validate(parent, patient, facility, therapist))
						{
							setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
							listener.openChart(patient);
							setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							// The dialog is disposed only after the listener call has returned.
							if (dialog != null)
								dialog.dispose();
						}
					}
					else if (session.hasPerm(Perm.EDITPATIENT))
					{
						if (validate(parent, patient, facility, therapist))
						{
							listener.openPatient(patient);
							if (dialog != null)
								dialog.dispose();
						}
					}
				}
			}
		});
		//
		// Open Chart
		//
		if (session.hasPerm(Perm.CHARTVIEW))
		{
			JButton openChart = new JButton(new AbstractAction("Open Chart")
			{
				public void actionPerformed(ActionEvent e)
				{
					Therapist therapist = (Therapist)therapistBox.getSelectedItem();
					Patient patient = (Patient)patientView.getSelectedValue();
					if (validate(parent, patient, facility, therapist))
					{
						setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						listener.openChart(patient);
						setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						if (dialog != null)
							dialog.dispose();
					}
				}
			});
			openChart.setMnemonic(KeyEvent.VK_O);
			// Button placement: with New Note, both buttons share row 0; in a dialog Open Chart
			// takes column 0 and Cancel column 1; otherwise Open Chart spans both columns.
			if (dialog == null && session.hasPerm(Perm.NOTEEDIT))
			{
				viewPanel.add(openChart, new GBC(0,0,1,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL));
				JButton newService = new JButton(new AbstractAction("New Note")
				{
					public void actionPerformed(ActionEvent e)
					{
						Therapist therapist = (Therapist)therapistBox.getSelectedItem();
						Patient patient = (Patient)patientView.getSelectedValue();
						if (validate(parent, patient, facility, therapist))
						{
							setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
							listener.newService(patient);
							setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							if (dialog != null)
								dialog.dispose();
						}
					}
				});
				newService.setMnemonic(KeyEvent.VK_N);
				viewPanel.add(newService, new GBC(1,0,1,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL));
			}
			else if (dialog != null)
				viewPanel.add(openChart, new GBC(0,0,1,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL));
			else 
				viewPanel.add(openChart, new GBC(0,0,2,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL));
		}
		//
		// Cancel
		//
		if (dialog != null)
		{
			AbstractAction cancelAction = new AbstractAction("Cancel")
			{
				public void actionPerformed(ActionEvent e)
				{
					dialog.dispose();
				}
			};
			JButton cancel = new JButton(cancelAction);
			cancel.setMnemonic(KeyEvent.VK_C);
			viewPanel.add(cancel, new GBC(1,0,1,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL));
		}
		// Edit Patient and New Patient appear only in the embedded form, when online, with
		// EDITPATIENT and without NERF, on row 1 of the button panel.
		if (online && dialog == null && !session.hasPerm(Perm.NERF) && session.hasPerm(Perm.EDITPATIENT))
		{
			JButton edit = new JButton(new AbstractAction("Edit Patient")
			{
				public void actionPerformed(ActionEvent e)
				{
					Therapist therapist = (Therapist)therapistBox.getSelectedItem();
					Patient patient = (Patient)patientView.getSelectedValue();
					if (validate(parent, patient, facility, therapist))
					{
						listener.openPatient(patient);
						// The list is rebuilt after openPatient returns so it reflects the
						// session's patients at that point; the boolean openPatient returns is not
						// used.
						setPatients(session, patients, name, facilityBox, therapistBox, patientModel, patientView);
					}
				}
			});
			edit.setMnemonic(KeyEvent.VK_E);
			viewPanel.add(edit, new GBC(0,1,1,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL));
			
			JButton add = new JButton(new AbstractAction("New Patient")
			{
				public void actionPerformed(ActionEvent e)
				{
					// Passing null asks the listener for a new patient rather than an existing
					// one.
					listener.openPatient(null);
					setPatients(session, patients, name, facilityBox, therapistBox, patientModel, patientView);
				}
			});
			add.setMnemonic(KeyEvent.VK_P);
			viewPanel.add(add, new GBC(1,1,1,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL));
		}
		this.add(viewPanel, new GBC(0,5,2,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL, GridBagConstants.NO_INSETS));
		// Because _viewAll was set true above, this first call switches to the current-only view
		// and fills all three lists.
		setView(session, patients, facilities, therapists, patientModel, facilityModel, therapistModel, patientView, name, facilityBox, therapistBox);
	}

	/**
	 * Rebuilds the patients list from three working lists: deduplicated candidates from the
	 * session, patients linked to the selected facility, and patients linked to the selected
	 * therapist, then keeps candidates that pass the name, facility and therapist tests. Any
	 * exception is shown through MsgDlg and the model is then not notified.
	 */
	private void setPatients (Session session, List<Patient> patients, JTextField name, JComboBox facilityBox, JComboBox therapistBox, ItemListModel patientModel, JList patientView)
	{
		try
		{
			patients.clear();
			// Upper-casing both sides makes the match case-insensitive; it is a substring test on
			// the patient's toString, so "smi" matches both "Smith" and "Goldsmith".
			String lastName = name.getText().toUpperCase();
			Facility facility = (Facility)facilityBox.getSelectedItem();
			Therapist therapist = (Therapist)therapistBox.getSelectedItem();
			Access access = session.getUser().getAccess();
			// The map serves only as a seen-set of patient ids, so a patient appearing twice in
			// session.getPatients is added once.
			Map<Integer,Integer> map = new HashMap<Integer,Integer>();
			List<Patient> user = new ArrayList<Patient>();
			List<Patient> fac = new ArrayList<Patient>();
			List<Patient> ther = new ArrayList<Patient>();
			LocalDate today = new LocalDate();
			for (Patient patient : session.getPatients())
			{
				LocalDate discharged = patient.getDischarged();
				// The current view keeps a patient whose discharge date is absent or after today:
				// with today the 10th, a discharge on the 15th is kept and one on the 10th is
				// dropped. Offline, only patients with a chart pass.
				if ((_viewAll || discharged == null || today.isBefore(discharged)) &&
					(_online || patient.hasChart()))
				{
					Integer key = patient.getId();
					if (!map.containsKey(key))
					{
						map.put(key, key);
						user.add(patient);
					}
				}
			}
			// Facility links are gathered only when a facility is selected, the box holds more
			// than one entry, and either a real facility (id above 0) is chosen or the user's
			// access is FACILITY.
			if (facility != null && facilityBox.getItemCount() > 1 && (facility.getId() > 0 || access == Access.FACILITY))
			{
				for (ACL acl : session.getFacilityPat())
				{
					Facility acl_facility = session.getFacility(acl.getItemA());
					// ACL item A is matched as a facility id and item B as a patient id. A chosen
					// facility matches by id, while the id 0 entry accepts any facility the
					// session holds today. Link dates are checked only in the current view.
					if (facility.getId() > 0 && acl_facility != null &&
						acl_facility.getId() == facility.getId() &&
							(_viewAll || DateUtils.between(today, acl.getEffective(), acl.getExpires())))
						fac.add(session.getPatient(acl.getItemB()));
					else if (facility.getId() == 0 && acl_facility != null &&
							 session.hasFacility(acl_facility, today) && 
							 (_viewAll || DateUtils.between(today, acl.getEffective(), acl.getExpires())))
						fac.add(session.getPatient(acl.getItemB()));
				}
			}
			// Therapist links follow the same pattern, keyed by patient id, except that effective
			// and expiry dates are checked in both views.
			if (therapist != null && therapistBox.getItemCount() > 1 && (therapist.getId() > 0 || access == Access.THERAPIST))
			{
				Map<Integer,List<PatientTherapist>> patientTherapists = session.getPatientTherapist();
				for (Integer key : patientTherapists.keySet())
				{
					List<PatientTherapist> list = patientTherapists.get(key);
					for (PatientTherapist ptherapist : list)
					{
						if (therapist.getId() > 0 && ptherapist.getTherapist() != null &&
							ptherapist.getTherapist().getId() == therapist.getId() &&
							DateUtils.between(today, ptherapist.getEffective(), ptherapist.getExpires()))
							ther.add(session.getPatient(key));
						else if (therapist.getId() == 0 && ptherapist.getTherapist() != null &&
							session.hasTherapist(ptherapist.getTherapist(), today) &&
							DateUtils.between(today, ptherapist.getEffective(), ptherapist.getExpires()))
							ther.add(session.getPatient(key));
					}
				}
			}
			// If either combo has no selection, nothing is added and the list stays empty.
			if (facility != null && therapist != null)
			{
				// An ALL-access user with no name text and both id 0 entries gets every candidate
				// unfiltered, skipping the id check below.
				if (access == Access.ALL && 
                    lastName.length() == 0 && 
                    facility.getId() == 0 && 
                    therapist.getId() == 0)
				{
					for (Patient patient : user)
						patients.add(patient);
				}
                else
                {
    				// Otherwise candidates with an id of 0 or below are skipped. Since && binds
    				// tighter than ||, each location test reads (id is 0 and access is not that
    				// type) or the patient was linked above, so a FACILITY-access user on the id 0
    				// entry must appear in fac.
    				for (Patient patient : user)
    				{
    					if (patient != null && patient.getId() > 0)
    					{
    						String name1 = patient.toString().toUpperCase();
    						if ((lastName.length() == 0 || name1.indexOf(lastName) >= 0) &&
    							(facility.getId() == 0 && access != Access.FACILITY || 
    							 fac.indexOf(patient) >= 0) &&
    							(therapist.getId() == 0 && access != Access.THERAPIST || 
    							 ther.indexOf(patient) >= 0))
    						{
    							patients.add(patient);
    						}
    					}
    				}
                }
			}
			// Patient must be Comparable for this sort to compile, so the list shows its natural
			// order.
			if (patients.size() > 0)
				Collections.sort(patients);
			patientModel.changed();
			// Clearing the selection after the refill means the action buttons report "Selection
			// required." until the user picks a row again.
			patientView.clearSelection();
		}
		catch (Exception ex)
		{
			MsgDlg.showException(null, ex);
		}
	}

	/**
	 * Refills the facility combo with the bogus entry plus the user's facilities, only those
	 * current today in the current view or all of them otherwise, sorted, then restores the
	 * previous choice if still present and falls back to index 0.
	 */
	private void setFacilities(Session session, List<Facility> facilities, JComboBox facilityBox, BoxListModel facilityModel)
	{
		try
		{
			Facility selected = (Facility)facilityBox.getSelectedItem();
			List<Facility> list = new ArrayList<Facility>();
			// After the sort below, index 0 holds whichever item sorts first, not necessarily this
			// bogus entry.
			list.add(0, Facility.getBogus());
			if (!_viewAll)
				list.addAll(session.getUserFacilities(new LocalDate()));
			else
				list.addAll(session.getUserFacilities());
			Collections.sort(list);
			facilities.clear();
			facilities.addAll(list);
			facilityModel.changed();
			// Restoring uses indexOf, so the old choice survives only when an equal facility is in
			// the new list.
			if (selected != null && facilities.indexOf(selected) < 0)
				selected = null;
			// setSelectedIndex may fire the item listener, which runs setPatients while the
			// therapist combo still holds its old contents; the final setPatients call in setView
			// brings the list in line with both combos.
			if (selected == null)
				facilityBox.setSelectedIndex(0);
			else
				facilityBox.setSelectedIndex(facilities.indexOf(selected));
		}
		catch (Exception ex)
		{
			MsgDlg.showException(null, ex);
		}
	}
	
	/**
	 * Mirror of setFacilities for the therapist combo, with the same selection restore and
	 * fallback to index 0.
	 */
	private void setTherapists(Session session, List<Therapist> therapists, JComboBox therapistBox, BoxListModel therapistModel)
	{
		try
		{
			Therapist selected = (Therapist)therapistBox.getSelectedItem();
			List<Therapist> list = new ArrayList<Therapist>();
			list.add(Therapist.getBogus());
			if (!_viewAll)
				list.addAll(session.getUserTherapists(new LocalDate()));
			else
				list.addAll(session.getUserTherapists());
			Collections.sort(list);
			therapists.clear();
			therapists.addAll(list);
			therapistModel.changed();
			if (selected != null && therapists.indexOf(selected) < 0)
				selected = null;
			if (selected == null)
				therapistBox.setSelectedIndex(0);
			else
				therapistBox.setSelectedIndex(therapists.indexOf(selected));
		}
		catch (Exception ex)
		{
			MsgDlg.showException(null, ex);
		}
	}
	
	/**
	 * Flips _viewAll, labels the button with the mode the next click selects, then refreshes
	 * facilities, therapists and patients in that order. Example: starting from true, the flag
	 * becomes false, only today's facilities and therapists are offered, and the button reads
	 * "View All".
	 */
	private void setView
		(Session session, 
		 List<Patient> patients, List<Facility> facilities, List<Therapist> therapists,
		 ItemListModel patientModel, BoxListModel facilityModel, BoxListModel therapistModel,
		 JList patientView, JTextField name, JComboBox facilityBox, JComboBox therapistBox)
	{
		if (_viewAll)
		{
			_viewAll = false;
			_view.setText("View All");
		}
		else
		{
			_viewAll = true;
			_view.setText("View Current");
		}
		setFacilities(session, facilities, facilityBox, facilityModel);
		setTherapists(session, therapists, therapistBox, therapistModel);
		setPatients(session, patients, name, facilityBox, therapistBox, patientModel, patientView);
	}
	
	/**
	 * Only the patient is checked; the facility and therapist arguments do not affect the result.
	 */
	private static boolean validate(Component parent, Patient patient, Facility facility, Therapist therapist)
	{
		if (patient == null)
		{
			MsgDlg.showError(parent, "Selection required.");
			return false;
		}
		return true;
	}
	
	/**
	 * Colors each patient row by status, with a past discharge taking precedence over any warning;
	 * selected rows keep the list's selection colors, so for them status shows mainly through the
	 * tooltip.
	 */
	public class PatientListCellRenderer extends DefaultListCellRenderer
	{
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// The cast assumes every list element is a Patient, as the model built on the patients
			// list supplies.
			Patient patient = (Patient)value;
			Patient.Warning warning = patient.getWarning();
			String text = patient.toString();
			String tooltip = "Admitted: " + DateUtils.formatJodaLocalDate(patient.getAdmitted());
			Color background = Color.WHITE;
			Color foreground = Color.BLACK;
			if (isSelected)
			{
				background = list.getSelectionBackground();
				foreground = list.getSelectionForeground();
			}
			// A discharge before today greys the row and replaces the admitted-date tooltip; a
			// patient discharged today is not greyed.
			if (patient.getDischarged() != null && patient.getDischarged().isBefore(new LocalDate()))
			{
				if (!isSelected)
				{
					background = new Color(204,204,204);
				}
				tooltip = "Discharged: " + DateUtils.formatJodaLocalDate(patient.getDischarged());
			}
			else if (warning != Patient.Warning.NONE)
			{
				// sign is set only for an unselected LOTLOC row, so a selected LOTLOC row gets the
				// generic warning tooltip instead.
				boolean sign = false;
				if (warning == Patient.Warning.NOTE30 ||
					warning == Patient.Warning.NOTE60 ||
					warning == Patient.Warning.NOTE90)
				{
					if (!isSelected)
						background = new Color(255,255,153);
				}	
				else if (warning == Patient.Warning.TPR)
				{
					if (!isSelected)
						background = Color.ORANGE;
				}
				else if (warning == Patient.Warning.NOTXPLAN || warning == Patient.Warning.NOPARTIAL)
				{
					if (!isSelected)
						background = new Color(255,204,153);
				}
				else if (warning == Patient.Warning.LOTLOC)
				{
					if (!isSelected)
					{
						background = Color.GREEN;
						sign = true;
					}
				}
				else if (!isSelected)
					background = Color.PINK;
				if (sign)
					tooltip = "DMH Notification or Pending CDC";
				else
					tooltip = "Warning: " + patient.getWarning().toString();
			}
			label.setText(text);
			label.setToolTipText(tooltip);
			label.setBackground(background);
			label.setForeground(foreground);
			return label;
		}
	}
}
