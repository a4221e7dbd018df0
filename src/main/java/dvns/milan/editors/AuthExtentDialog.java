/*
 * Shows a modal editor for the unit grants on one AuthExtent and stores the changed counts as
 * pending grants on the extent's PA. init copies each AuthUsage's granted count into a working
 * map, sets a per-code value per unit (1 for unit-counted bundles, otherwise the highest matching
 * CodePayor rate), and overlays any pending grants already held by the PA. initGUI builds a
 * read-only summary, two override checkboxes and a table with one row per AuthUsage whose Granted
 * column has -/+ buttons. Every step goes through GrantValue, which changes the shared count map
 * and calls refreshValues to redraw totals, re-check the checkboxes and refresh the table. OK
 * warns when rehab units exceed the bundle's cap, then saves; Cancel drops every change.
 */
package dvns.milan.editors;

import dvns.gui.MsgDlg;
import dvns.gui.table.TableObject;
import dvns.gui.table.TableObjectModel;
import dvns.milan.MilanApp;
import dvns.milan.data.AuthBundle;
import dvns.milan.data.AuthExtent;
import dvns.milan.data.AuthExtentAuthorization;
import dvns.milan.data.AuthUsage;
import dvns.milan.data.Authorization;
import dvns.milan.data.Code;
import dvns.milan.data.CodePayor;
import dvns.milan.data.Facility;
import dvns.milan.data.FacilityPayorSet;
import dvns.milan.data.Patient;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.io.MilanIO;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.logging.DVNSLogUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;

import org.joda.time.LocalDate;

/**
 * Each instance edits one AuthExtent. The counts it holds stay local until OK, when saveNewGrants
 * writes them to the extent's PA; nothing is written to the AuthUsages themselves.
 */
public class AuthExtentDialog extends JDialog {
	/**
	 * Created at Level.OFF, so the info, fine and warning calls below print nothing unless the
	 * logger's level is raised elsewhere.
	 */
	private static Logger L = DVNSLogUtil.setupLogger(AuthExtentDialog.class
			.getName(), Level.OFF);

	/**
	 * Chooses the JDialog owner from parent: a Dialog or a Frame is used directly, and null goes
	 * to the Frame constructor through the cast. A JComponent recurses once with its top-level
	 * ancestor. Any other Component type throws a RuntimeException. The dialog is modal, so
	 * setVisible blocks until OK or Cancel disposes it.
	 */
	public static void showDialog(Component parent, MilanIO io, Session session, AuthExtent extent) {
		AuthExtentDialog aed = null;
		if (parent instanceof Dialog) {
			aed = new AuthExtentDialog((Dialog)parent, io, session, extent);
		} else if (parent == null || parent instanceof Frame) {
			aed = new AuthExtentDialog((Frame)parent, io, session, extent);
		} else if (parent instanceof JComponent) {
			// The return is needed because the recursive call has already built and shown the
			// dialog; falling through would use a null aed.
			showDialog(((JComponent)parent).getTopLevelAncestor(), 
					io, session, extent);
			return;
		} else {
			throw new RuntimeException("Invalid parent component");
		}
		// Sizing runs before setVisible because the modal setVisible call does not return until
		// the dialog closes.
		MilanApp.forceFit(aed, false);
		aed.setVisible(true);
	}

	private AuthExtentDialog(Frame parent, MilanIO io, Session session, AuthExtent extent) {
		// Both constructors pass true for modality and call init, so all state setup lives in one
		// place.
		super(parent, "AuthExtent: " + extent.getId(), true);
		init(io, session, extent);
	}
	
	private AuthExtentDialog(Dialog parent, MilanIO io, Session session, AuthExtent extent) {
		super(parent, "AuthExtent: " + extent.getId(), true);
		init(io, session, extent);
	}
	
	/**
	 * Fills the working state before any widget exists, because initGUI's summary fields and the
	 * checkbox setup already read _grantCounts and _valuePerUnit.
	 */
	@SuppressWarnings("unchecked")
	private void init(MilanIO io, Session session, AuthExtent extent) {
		_io = io;
		_session = session;
		_extent = extent;
		// _grantCounts starts from each AuthUsage's stored granted value and is the only copy the
		// buttons change.
		_grantCounts = new HashMap<AuthUsage, Integer>();
		_valuePerUnit = new HashMap<Code, Integer>();
		// Sets _hasRehab if any usage's code has the REHAB flag; only then does the OK action add
		// up rehab units.
		for (AuthUsage au : _extent.getAuthUsages()) {
			_grantCounts.put(au, au.getGranted());
			Authorization auth = au.getAuthorization();
			Code code = auth.getCode();
			if (code.getFlag(Code.Flags.REHAB)) {
				_hasRehab = true;
			}
			// A code's value per unit is fixed by the first usage met with that code; later usages
			// with the same code reuse it without another lookup.
			if (_valuePerUnit.containsKey(code))
				continue;
			AuthBundle bundle = auth.getAuthBundle();
			//bundle may be null
			if (bundle == null || bundle.getTotalType() == AuthBundle.TotalType.UNITS) {
				// With no bundle, or a bundle that totals in units, every unit counts as 1. Any
				// other total type uses the looked-up rate, which can be 0 when nothing matches.
				_valuePerUnit.put(code, 1);
				continue;
			}
			_valuePerUnit.put(code, lookupCostPerUnit(au));
			
		}
		
		// apply any temporary new grants stored in pa
		Map<AuthUsage, Integer> newGrants = extent.getPA().getNewAuthUsageGrants();
		// Pending grants saved by an earlier OK replace the stored counts, so reopening the dialog
		// shows the edited values. A null map from the PA means nothing is pending.
		for (AuthUsage au : _grantCounts.keySet()) {
			if (newGrants != null && newGrants.containsKey(au)) { 
				_grantCounts.put(au, newGrants.get(au));
			}
		}
		for (AuthUsage au : _grantCounts.keySet()) {
			Code code = au.getAuthorization().getCode();
			L.info("AuthExtentDialog init: AuthUsage " + au.getId() + " was "
				+ "granted " + _grantCounts.get(au)
				+ " for code " + code + " calcula"
				+ "ted cost per unit was " + _valuePerUnit.get(code));
		}
		// initGUI must run last: its summary fields and checkbox setup read the maps filled above.
		initGUI();
	}
	
	/**
	 * Lays the content out on one 12-column grid with four rows: identity and dates, totals
	 * (FINANCIAL users only), the override checkboxes (CLERK users only), the table, and then the
	 * buttons.
	 */
	private void initGUI() {
		JPanel manpanel = new JPanel(new GridBagLayout());

		// top of panel
		
		AuthBundle bundle = _extent.getBundle();
		// Expects at least one AuthExtentAuthorization; the first one supplies the Extent Period
		// shown.
		AuthExtentAuthorization aea = _extent.getAuthExtentAuthorizations().get(0);
		LocalDate effective = _extent.getEffective();
		LocalDate thru = _extent.getThru();
		
		JLabel lPayor = new JLabel("Payor");
		JLabel lBundle = new JLabel("Bundle");
		JLabel lPeriod = new JLabel("Extent Period");
		JLabel lEffective = new JLabel("Effective");
		JLabel lThru = new JLabel("Thru");
		JLabel lMax = new JLabel("MAX");
		JLabel lProposed = new JLabel("Orig Proposed");
		JLabel lOrigGranted = new JLabel("Orig Granted");
		JLabel lGranted = new JLabel("Granted");
		JLabel lHard = new JLabel("Hard");
		JLabel lSoft = new JLabel("Soft");
		JTextField fPayor = new JTextField(_extent.getPayor().toString());
		JTextField fBundle = new JTextField(bundle == null ? "NONE" : bundle.getName());
		JTextField fPeriod = new JTextField("" + aea.getExtent());
		JTextField fEffective = new JTextField(DateUtils.formatJodaLocalDate(effective));
		JTextField fThru = new JTextField(DateUtils.formatJodaLocalDate(thru));		
		JTextField fMax = new JTextField(formatAmount(_extent.getMax()));
		JTextField fProposed = new JTextField(formatAmount(_extent.getProposed()));
		JTextField fOrigGranted = new JTextField(formatAmount(_extent.getOrigGranted()));
		// Granted is kept in a field because refreshValues rewrites it after each step. Hard, Soft
		// and the other fields are filled once and never refreshed.
		_granted = new JTextField(formatAmount(calcCurrentGranted()));
		JTextField fHard = new JTextField(formatAmount(calcCurrentHard()));
		JTextField fSoft = new JTextField(formatAmount(calcCurrentSoft()));
		_allowPastMax = new JCheckBox("Enable more than Payor allows.");
		_allowBelowTot = new JCheckBox("Enable less then currently used.");
		
		// Runs in init mode because the change listeners are attached only below and _model does
		// not exist yet, so a refreshValues call here could not finish. The checkboxes are built
		// even for users without CLERK, since the grant rules read their selected state.
		calcJCheckboxesEnabled(true);
		// Either checkbox change redraws everything, because each one widens or narrows what
		// GrantValue allows.
		_allowPastMax.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent ce) {
				refreshValues();
			}
		});
		
		_allowBelowTot.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent ce) {
				refreshValues();
			}
		});
		
		fPayor.setEditable(false);
		fBundle.setEditable(false);
		fPeriod.setEditable(false);
		fEffective.setEditable(false);
		fThru.setEditable(false);
		fMax.setEditable(false);
		fProposed.setEditable(false);
		fOrigGranted.setEditable(false);
		_granted.setEditable(false);
		Font f = _granted.getFont();
		_granted.setFont(f.deriveFont(Font.BOLD, f.getSize()+1));
		fHard.setEditable(false);
		fSoft.setEditable(false);		
		fProposed.setHorizontalAlignment(JTextField.RIGHT);
		fOrigGranted.setHorizontalAlignment(JTextField.RIGHT);
		fHard.setHorizontalAlignment(JTextField.RIGHT);
		fSoft.setHorizontalAlignment(JTextField.RIGHT);
		fMax.setHorizontalAlignment(JTextField.RIGHT);
		_granted.setHorizontalAlignment(JTextField.CENTER);
		
		manpanel.add(lPayor, new GBC(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE));
		manpanel.add(fPayor, new GBC(1, 0, 2, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		manpanel.add(lBundle, new GBC(3, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE));
		manpanel.add(fBundle, new GBC(4, 0, 2, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		manpanel.add(lPeriod, new GBC(6, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE));
		manpanel.add(fPeriod, new GBC(7, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE));
		manpanel.add(lEffective, new GBC(8, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE));
		manpanel.add(fEffective, new GBC(9, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		manpanel.add(lThru, new GBC(10, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE));
		manpanel.add(fThru, new GBC(11, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		// Without FINANCIAL the money totals and the bold current Granted field are never added,
		// but they are still computed.
		if (_session.hasPerm(Session.Perm.FINANCIAL)) {
			manpanel.add(lProposed, new GBC(0, 1, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE));
			manpanel.add(fProposed, new GBC(1, 1, 1, 1, 1.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
			manpanel.add(lOrigGranted, new GBC(2, 1, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE));
			manpanel.add(fOrigGranted, new GBC(3, 1, 1, 1, 1.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
			manpanel.add(lHard, new GBC(4, 1, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE));
			manpanel.add(fHard, new GBC(5, 1, 1, 1, 1.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
			manpanel.add(lSoft, new GBC(6, 1, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE));
			manpanel.add(fSoft, new GBC(7, 1, 1, 1, 1.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
			manpanel.add(lGranted, new GBC(8, 1, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE));
			manpanel.add(_granted, new GBC(9, 1, 1, 1, 1.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
			manpanel.add(lMax, new GBC(10, 1, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE));
			manpanel.add(fMax, new GBC(11, 1, 1, 1, 1.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		}
		if (_session.hasPerm(Session.Perm.CLERK)) {
			manpanel.add(_allowPastMax, new GBC(0, 2, 6, 1, 1.0, 0.0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL));
			manpanel.add(_allowBelowTot, new GBC(6, 2, 6, 1, 1.0, 0.0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL));
		}

		// middle of panel
		
		/* Setup model */

		List<AuthUsageEditObject> auo_list = new ArrayList<AuthUsageEditObject>();
		// One row per AuthUsage, in the extent's order. Each row's GrantValue shares this dialog's
		// maps.
		for (AuthUsage au : _extent.getAuthUsages()) {
			auo_list.add(new AuthUsageEditObject(this, au));
		}
		_model = new TableObjectModel<AuthUsageEditObject>(
				AuthUsageEditObject.class, auo_list);
		JTable table = _model.createTable(true);

		/* Add renderers / editors */

		table.setDefaultRenderer(GrantValue.class, new GrantValueRenderer());
		// Renderer and editor are keyed by class, matching the GrantValue class that column 6
		// reports.
		table.setDefaultEditor(GrantValue.class, new GrantValueEditor());
		
		/* Display table */

		JScrollPane sp = new JScrollPane();
		sp.setViewportView(table);
		
		manpanel.add(sp, new GBC(0, 3, 12, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH));

		// bottom of panel / buttons
		
		final ArrayList<AuthUsageEditObject> copy = new ArrayList<AuthUsageEditObject>(auo_list);
		// Sets _rehabLimit from the bundle name: the listed names map to 32, 48, 64 or 9999 units.
		// Any other name, or no bundle, keeps the field's default of 9999.
		final AuthBundle finalbundle = _extent.getBundle();
		if (finalbundle != null) {
			if (finalbundle.getName().equals("PG042") 
				|| finalbundle.getName().equals("PG046")
				|| finalbundle.getName().equals("PG002")) _rehabLimit = 32;
			if (finalbundle.getName().equals("PG043") 
				|| finalbundle.getName().equals("PG047")
				|| finalbundle.getName().equals("PG003")) _rehabLimit = 48;
			if (finalbundle.getName().equals("PG044") 
				|| finalbundle.getName().equals("PG048")
				|| finalbundle.getName().equals("PG004")) _rehabLimit = 64;
			if (finalbundle.getName().equals("PG045") 
				|| finalbundle.getName().equals("PG008")
				|| finalbundle.getName().equals("PG049")) _rehabLimit = 9999;
			// When Patient.is5y6m is false for the extent's effective date and the patient's date
			// of birth, the cap becomes 0, so any rehab grant above zero gives the warning.
			if(!Patient.is5y6m(_extent.getEffective(),_extent.getPatient().getDoB())) _rehabLimit = 0;
		}
		// Adds up the current counts of the REHAB-coded rows. Example: counts 20 and 16 under a
		// cap of 32 give 36 > 32, so the warning shows.
		AbstractAction aOk = new AbstractAction("OK") {
			public void actionPerformed(ActionEvent ae) {
				if (_hasRehab) {	
					int rehabTot = 0;
					for (AuthUsageEditObject auo : copy) {
						if (auo._authUsage.getAuthorization().getCode().getFlag(
							Code.Flags.REHAB)) rehabTot += auo._grantValue.getCurrentValue();
					}
					// The warning is advice only: saveNewGrants runs afterward whether or not it
					// was shown.
					if (rehabTot > _rehabLimit) { 			
						MsgDlg.showWarning(AuthExtentDialog.this, 
								"The total monthly cap for all rehab services for bundle " + 
								finalbundle.getName() + " is " + _rehabLimit + " units; if\n" +
								"you bill more than this, the state might try to recoup the " +
								"overpayment later."); 					
					}
				}
				saveNewGrants();
			}
		};
		AbstractAction aCancel = new AbstractAction("Cancel") {
			public void actionPerformed(ActionEvent ae) {
				// Cancel only disposes, so the edits in _grantCounts are dropped and the PA's
				// pending map is left as it was.
				dispose();
			}
		};
		JPanel buttons = new JPanel();
		JButton ok = new JButton(aOk);
		JButton cancel = new JButton(aCancel);
		buttons.add(ok);
		buttons.add(cancel);
	
		manpanel.add(buttons, new GBC(0, 4, 12, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE));

		// complete dialog
		
		getContentPane().add(manpanel);
		// One initial refresh sets the button enable states and the percent column from the loaded
		// counts.
		refreshValues();
	}
	
	/** calcJCheckboxesEnabled - update the enabled and selected state
	 * of the override checkboxes, refreshing values if one was changed.
	 */
	private void calcJCheckboxesEnabled() {
		// This is the form refreshValues uses. Because a refresh comes back here, the cycle stops
		// after one repeat: on the second pass the checkboxes already match, so nothing is
		// changed.
		calcJCheckboxesEnabled(false);
	}

	/** calcJCheckboxesEnabled - update the enabled and selected state
	 * of the override checkboxes; in init mode no refresh is done.
	 */
	private void calcJCheckboxesEnabled(boolean initMode) {
		// updateGUI records whether a checkbox was changed here, so values that depend on it can
		// be redrawn.
		boolean updateGUI = false;
		boolean overGranted = false;
		// A usage is over-granted when hard plus soft (used units) is more than its working grant
		// count. Example: hard 5, soft 3, granted 6 gives 8 > 6.
		for (AuthUsage au : _extent.getAuthUsages()) {
			if ((au.getHard() + au.getSoft() > _grantCounts.get(au))) {
				overGranted = true;
			}
		}
		// A max below 1 means there is no payor ceiling to keep, so going past the max is forced
		// on and the user cannot turn it off.
		if (_extent.getMax() < 1) {
			if (!_allowPastMax.isSelected()) {
				_allowPastMax.setSelected(true);
				updateGUI = true;
			}
			_allowPastMax.setEnabled(false);
		} else {
			// Otherwise a CLERK may toggle the override, unless the patient has the LOCKUSAGE
			// flag.
			_allowPastMax.setEnabled(_session.hasPerm(Session.Perm.CLERK)
					&& !_extent.getPatient().getFlag(Patient.Flags.LOCKUSAGE.getId()));
		}
		// While any usage is over-granted, going below the used total is forced on and locked, so
		// decrementing stays possible for the over-granted rows.
		if (overGranted == true) {
			if (!_allowBelowTot.isSelected()) {
				_allowBelowTot.setSelected(true);
				updateGUI = true;
			}
			_allowBelowTot.setEnabled(false);
		} else {
			// Users without CLERK cannot keep this override on once no usage is over-granted.
			if (_allowBelowTot.isSelected() && !_session.hasPerm(Session.Perm.CLERK)) {
				_allowBelowTot.setSelected(false);
				updateGUI = true;
			}
			_allowBelowTot.setEnabled(_session.hasPerm(Session.Perm.CLERK)); 
		}
		// setSelected may also have fired the change listeners. This explicit refresh covers init
		// mode, where those listeners are not yet attached.
		if (updateGUI && !initMode) refreshValues();
	}

	/**
	 * Merges every working count into the PA's pending map (or a new map if there is none), drops
	 * entries equal to the AuthUsage's stored granted value, stores the map on the PA and closes.
	 * Only counts that differ from the stored grant stay pending.
	 */
	@SuppressWarnings("unchecked")
	private void saveNewGrants() {
		Map<AuthUsage, Integer> newGrants = _extent.getPA().getNewAuthUsageGrants();
		if (newGrants == null) {
			newGrants = new HashMap<AuthUsage, Integer>();
		}
		for (AuthUsage au : _grantCounts.keySet()) {
			newGrants.put(au, _grantCounts.get(au));
		}
		
		// remove grants that haven't changed
		
		Set<AuthUsage> dontSave = new HashSet<AuthUsage>();
		// The unchanged entries are collected first and removed in a second loop, because removing
		// from newGrants while iterating its key set would throw ConcurrentModificationException.
		for (AuthUsage au : newGrants.keySet()) {
			if (newGrants.get(au) == au.getGranted())
				dontSave.add(au);
		}
		for (AuthUsage au : dontSave) {
			newGrants.remove(au);
		}
		_extent.getPA().setNewAuthUsageGrants(newGrants);
		dispose();
	}

	/**
	 * Shows an amount in units or in money. No bundle, or a unit-totalled bundle, gives the plain
	 * integer. MONEY and NONE bundles show dollars to FINANCIAL users, treating value as cents
	 * (12345 becomes "$123.45"); other users see the share of the extent's max instead.
	 */
	private String formatAmount(int value) {
		AuthBundle bundle = _extent.getBundle();
		if (bundle == null) {
			return "" + value;
		}
		if (bundle.getTotalType() == AuthBundle.TotalType.MONEY 
			|| bundle.getTotalType() == AuthBundle.TotalType.NONE) {
			if (_session.hasPerm(Session.Perm.FINANCIAL)) {
				double dollars = value / 100.0;
				DecimalFormat format = new DecimalFormat("0.00");
				return "$" + format.format(dollars);
			} else {
				return formatPercent(value);
			}
		}
		return "" + value;
	}
	
	/**
	 * Gives value as a share of the extent's max. Example: 250 of 1000 gives "25.000%". A zero max
	 * returns the bare number, and an exact match returns "100%" without decimals.
	 */
	private String formatPercent(int value) {
		if (_extent.getMax() == 0) {
			return value + "";
		}
		if (_extent.getMax() == value) {
			return "100%";
		}
		double percent = 100 * value / (double)_extent.getMax();
		DecimalFormat format = new DecimalFormat("0.000");
		return format.format(percent) + "%";
	}
	
	/**
	 * Two decimals for the table's percent column, for example 33.333 becomes "33.33%".
	 */
	private String formatGrantPercent(double percent) {
		DecimalFormat format = new DecimalFormat("0.00");
		return format.format(percent) + "%";
	}
	
	/**
	 * Share of the whole current grant total that one row's value makes up. Example: a row worth
	 * 30 out of a total of 120 gives 25.0. A zero total gives 0 rather than dividing by zero.
	 */
	private double obtainGrantPercent(int value) {
		int granted = calcCurrentGranted();
		if (granted == 0) {
			return 0;
		}
		return value * 100.0 / granted;
	}
	
	// returns zero if no matching rate set is found for the code's payor
	private int lookupCostPerUnit(AuthUsage au) {
		// Scans every session CodePayor and keeps the highest rate among those that pass all the
		// checks, so the order of the list does not matter.
		L.info("Looking up cost per unit on au "
				+ au.getId());
		int ret = 0;
		Authorization auth = au.getAuthorization();
		Facility facility = auth.getPA().getFacility();
		for (CodePayor cp : _session.getCodePayors()) {
			L.fine("Examining CodePayor " + cp + ", "
					+ cp.getRateSet());
			// Payor and code are matched by id; cp.getCode() is compared with the code's id.
			if (cp.getPayor().getId() != auth.getPayor().getId()) {
				L.finer("Payor id did not match");
				continue;
			}
			if (cp.getCode() != auth.getCode().getId()) {
				L.finer("Code did not match");
				continue; 
			}
			// These two checks keep a CodePayor only if its date range overlaps the usage's
			// effective-to-expires range; touching endpoints count as overlap.
			if (cp.getEffective().isAfter(au.getExpires())) {
				L.finer("Code not yet effective");
				continue;
			}
			if (cp.getExpires().isBefore(au.getEffective())) {
				L.finer("Code expired");
				continue;
			}
			L.info("Found a valid CodePayor: " + cp 
					+ ", RateSet=" + cp.getRateSet()
					+ ",Looking for Facility " + facility + "," + facility.getId()); 
			FacilityPayorSet fps = _session.getFacilityPayorSet(
					facility, cp.getPayor(), au.getEffective());
			// The facility's payor set on the usage's effective date must exist and name the same
			// RateSet object as the CodePayor; the != compares references, not contents.
			if (fps == null || cp.getRateSet() == null 
					|| fps.getRateSet() == null 
					|| fps.getRateSet() != cp.getRateSet()) {
				L.info(
						"FacilityPayorSet.getRateSet() != CodePayor.getRateSet");
				continue;
			}
			L.warning("Found CodePayor to use, rate is: " + cp.getRate());
			// A rate below the best so far is skipped; an equal or higher rate replaces it.
			if (cp.getRate() < ret) {
				continue;
			}
			ret = cp.getRate();
		}
		return ret;
	}
	
	/**
	 * Total grant value: each usage's working count times its code's value per unit. Example: 3
	 * units at 1500 plus 2 units at 1 gives 4502.
	 */
	private int calcCurrentGranted() {
		int tot = 0;
		for (AuthUsage au : _extent.getAuthUsages()) {
			tot += _grantCounts.get(au) * _valuePerUnit.get(au.getAuthorization().getCode());
		}
		return tot;
	}
	
	/**
	 * Same sum as calcCurrentGranted, but over used hard units instead of granted counts.
	 */
	private int calcCurrentHard() {
		int tot = 0;
		for (AuthUsage au : _extent.getAuthUsages()) {
			tot += au.getHard() * _valuePerUnit.get(au.getAuthorization().getCode());
		}
		return tot;
	}

	/**
	 * Same sum over soft units.
	 */
	private int calcCurrentSoft() {
		int tot = 0;
		for (AuthUsage au : _extent.getAuthUsages()) {
			tot += au.getSoft() * _valuePerUnit.get(au.getAuthorization().getCode());
		}
		return tot;
	}
	
	/**
	 * Called after every count or checkbox change. It updates the Granted field, lets each open
	 * editor re-check its buttons, repaints all rows and then re-checks the checkboxes, which can
	 * cause one more refresh.
	 */
	protected void refreshValues() {
		_granted.setText(formatAmount(calcCurrentGranted()));
		for (AuthUsageEditObject auo : _model.getList()) {
			auo.recalcEnabled();
		}
		_model.fireTableDataChanged();
		calcJCheckboxesEnabled();
	}
	
	/**
	 * Default cap for the OK warning; initGUI may lower it from the bundle name and the patient's
	 * date of birth.
	 */
	private int _rehabLimit = 9999; 
	private boolean _hasRehab;
	private MilanIO _io;
	private Session _session;
	private AuthExtent _extent;
	/**
	 * Working grant count per AuthUsage, changed in place by GrantValue. It reaches the PA only
	 * through saveNewGrants.
	 */
	private HashMap<AuthUsage, Integer> _grantCounts;
	/**
	 * Value of one unit per Code, set once in init; it scales counts into the totals compared with
	 * the extent's max.
	 */
	private HashMap<Code, Integer> _valuePerUnit;
	private JTextField _granted;
	/**
	 * When selected, the increment limit against the extent's max is lifted; _allowBelowTot
	 * likewise lifts the decrement limit against the used total.
	 */
	private JCheckBox _allowPastMax;
	private JCheckBox _allowBelowTot;
	private TableObjectModel<AuthUsageEditObject> _model;
	
	/** static class AuthUsageEditObject */
	
	public static class AuthUsageEditObject implements
			TableObject, Comparable<AuthUsageEditObject> {

		/**
		 * One table row for one AuthUsage. The progress bar and GrantValue are built once here and
		 * reused each time the row is read.
		 */
		public AuthUsageEditObject(AuthExtentDialog aed, AuthUsage au) {
			_aed = aed;
			_authUsage = au;
			// Range 0 to 100 with an initial value of 0; the bar is filled from the percent
			// column.
			_percent = new JProgressBar(0,0,100);
			_percent.setStringPainted(true);
			_percent.setOpaque(true);
			_grantValue = new GrantValue(_aed, _authUsage);
		}

		/** static methods */

		private static final String[] _headers = { "Id", "Auth", "Code",
				"Total", "Paid", "Unpaid", "Granted", "%" };

		public static int getTableColumnCount() {
			return _headers.length;
		}
			
		/**
		 * Column classes line up with _headers by index; column 6 reports GrantValue so the table
		 * picks the custom renderer and editor.
		 */
		public static Class getTableColumnClass(int column) {
			switch (column) {
			case 0:
				return Integer.class;
			case 1:
				return Integer.class;
			case 2:
				return String.class;
			case 3:
				return Integer.class;
			case 4:
				return Integer.class;
			case 5:
				return Integer.class;
			case 6:
				return GrantValue.class;
			case 7:
				return JProgressBar.class;
			default:
				return null;
			}
		}
				
		/**
		 * Column 6 is the only column that can be edited; isCellEditable further limits it per
		 * row.
		 */
		public static boolean canEditColumn(int column) {
			if (column == 6)
				return true;
			else
				return false;
		}
			
		public boolean isCellEditable(int columnIndex) {
			// special handling on 'Granted' because edit widget requires
			// disabling cell editing when both can't be changed
			if (columnIndex == 6) {
				return _grantValue.canDecrementValue() 
					|| _grantValue.canIncrementValue();
			}
			return false;
		}
		
		public static int getTableColumnWidth(int column) {
			switch (column) {
			case 0:
				return 50;
			case 1:
				return 50;
			case 2:
				return 150;
			case 3:
				return 30;
			case 4:
				return 30;
			case 5:
				return 30;
			case 6:
				return 90;
			case 7:
				return 30;
			default:
				return -1;
			}
		}
			
		public static String getTableColumnName(int column) {
			return _headers[column];
		}

		/** instance methods */
		
		public Object getTableField(int column) {
			switch (column) {
			// Total is hard plus soft, Paid is hard and Unpaid is soft.
			case 0:
				return new Integer(_authUsage.getId());
			case 1:
				return new Integer(_authUsage.getAuthorization().getId());
			case 2:
				return _authUsage.getAuthorization().getCode().toString();
			case 3:
				return new Integer(_authUsage.getHard()
						+ _authUsage.getSoft());
			case 4:
				return new Integer(_authUsage.getHard());
			case 5:
				return new Integer(_authUsage.getSoft());
			case 6:
				return _grantValue;			
			case 7: 
				// Percent is this row's count times its code's value per unit, as a share of the
				// dialog's current grant total. Example: 4 units at 25 out of a total of 400 gives
				// 25.00%.
				int granted = _aed._grantCounts.get(_authUsage);
				Authorization auth = _authUsage.getAuthorization();
				int perUnit = _aed._valuePerUnit.get(auth.getCode());
				int grantVal = granted * perUnit;
				double percent = _aed.obtainGrantPercent(grantVal);
				String text = _aed.formatGrantPercent(percent);
				// The bar takes the truncated whole percent (25.9 shows as 25) while the text
				// keeps two decimals.
				_percent.setValue((int)percent);
				_percent.setString(text);
				return _percent;
			default:
				return null;
			}
		}

		/**
		 * No-op: grant changes are written straight into the dialog's count map by GrantValue, so
		 * no value needs to be stored back through the model.
		 */
		public void setValueAt(Object value,
				int rowIndex, int columnIndex) {
					
		}
		
		/**
		 * Only reaches an editor while this row's GrantValue points at one.
		 */
		protected void recalcEnabled() {
			_grantValue.notifyEditor();
		}
		
		/**
		 * Orders rows by authorization id, so usages under one authorization compare as equal.
		 */
		public int compareTo(AuthUsageEditObject o) {
			if (o == null) {
				return Integer.MIN_VALUE;
			} else {
				return _authUsage.getAuthorization().getId()
						- o._authUsage.getAuthorization().getId();
			}
		}
		
		/** instance data */
		
		private AuthUsage _authUsage;
		private AuthExtentDialog _aed;
		/**
		 * Reused on every read of column 7 for this row, so the latest read sets what is drawn.
		 */
		private JProgressBar _percent;
		private GrantValue _grantValue;
	}
	
	/** class GrantValueEditor */
	
	public class GrantValueEditor extends AbstractCellEditor
			implements TableCellEditor {	
		/**
		 * Press and hold for auto-repeat: a press makes one step at once, then after 800 ms
		 * repeats every 100 ms until release, which stops the timer and ends editing. Both buttons
		 * follow the same pattern.
		 */
		public GrantValueEditor() {
			
			_sub.addMouseListener(new MouseAdapter() {
				
				Timer delay1;
				
				public void mousePressed(MouseEvent e) {
					ActionListener doClickAction = new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							// The first timer tick shortens the delay, so the 800 ms wait applies
							// only once per press.
							delay1.setDelay(100);
							_currentValue.decrement();
							refreshLabel();
							_currentValue.setEditing(null);
						}
					};
					// A new Timer is made on each press and dropped on release, so a timer never
					// outlives its press.
					delay1 = new javax.swing.Timer(800, doClickAction);
					delay1.start();
					// decrement calls refreshValues itself; refreshLabel here then updates this
					// editor's own label and buttons.
					_currentValue.decrement();
					refreshLabel();
					// Clearing the link after a step means later refreshValues calls no longer
					// update this editor's label until getTableCellEditorComponent links it again.
					_currentValue.setEditing(null);
				}
				
				// Ending the edit on release lets the table return to the renderer, which then
				// shows the new count.
				public void mouseReleased(MouseEvent e) {
					fireEditingStopped();
					delay1.stop();
					delay1 = null;
				}
			});
			
			_add = new JButton("+");
			_add.addMouseListener(new MouseAdapter() {
				
				Timer delay1;
				
				public void mousePressed(MouseEvent e) {
					ActionListener doClickAction = new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							delay1.setDelay(100);
							_currentValue.increment();
							refreshLabel();
							_currentValue.setEditing(null);
						}
					};
					delay1 = new javax.swing.Timer(800, doClickAction);
					delay1.start();
					_currentValue.increment();
					refreshLabel();
					_currentValue.setEditing(null);
				}
				
				public void mouseReleased(MouseEvent e) {
					delay1.stop();
					delay1 = null;
					fireEditingStopped();
				}
			});
			// Same small size for both buttons, so the count label in the middle takes the spare
			// width.
			Dimension dim = new Dimension(8,13);
			_sub.setPreferredSize(dim);
			_add.setPreferredSize(dim);
			_sub.setMaximumSize(dim);
			_add.setMaximumSize(dim);
			
			_display = new JLabel("");
			_display.setOpaque(true);
			_display.setBackground(Color.WHITE);
			_display.setHorizontalAlignment(JLabel.CENTER);
	
			_panel.add(_sub, new GBC(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE));
			_panel.add(_display, new GBC(1, 0, 1, 1, 1.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL));
			_panel.add(_add, new GBC(2, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE));
			_panel.setOpaque(true);
		}
		
		public void mousePressed(MouseEvent e) {
		}
		
		/**
		 * Returns the same GrantValue the cell holds; the count has already changed in the shared
		 * map.
		 */
		public Object getCellEditorValue() {
			return _currentValue;
		}
		
		public Component getTableCellEditorComponent(JTable table,
				Object value, boolean isSelected, int row, int column) {
			// Links the value to this editor so refreshValues can update the open editor's buttons
			// through notifyEditor.
			_currentValue = (GrantValue) value;
			if (_currentValue == null) 
				fireEditingStopped();
			_currentValue.setEditing(this);
			refreshLabel();
			return _panel;
		}
		
		/**
		 * Buttons are enabled according to what GrantValue allows for the row right now; with no
		 * current value the label is cleared and both buttons are disabled.
		 */
		private void refreshLabel() {
			if (_currentValue != null) {
				_display.setText("" + _currentValue.getCurrentValue());
				_sub.setEnabled(_currentValue.canDecrementValue());
				_add.setEnabled(_currentValue.canIncrementValue());
			} else {
				_display.setText("");
				_sub.setEnabled(false);
				_add.setEnabled(false);
			}
		}
		
		/**
		 * Set for each edited cell; one editor instance is shared by every row.
		 */
		GrantValue _currentValue;
		JPanel _panel = new JPanel(new GridBagLayout());
		JButton _sub = new JButton("-");
		JButton _add;
		JLabel _display;
	}
		
	/** static class GrantValue
	 * 
	 * value that notifies the current editor when there is a content
	 * change outside the editor
	 * */
	
	public static class GrantValue
	{
		/**
		 * Holds no count of its own: the value it reports and changes lives in the dialog's
		 * _grantCounts, under this AuthUsage.
		 */
		public GrantValue(AuthExtentDialog aed, AuthUsage au) {
			_authUsage = au;
			_aed = aed;
		}
		
		/**
		 * Only updates a linked editor; with none linked it does nothing.
		 */
		public void notifyEditor() {
			if (_editing != null) _editing.refreshLabel();
		}
		
		/**
		 * Takes the editor that owns this value, or null to unlink it.
		 */
		protected void setEditing(GrantValueEditor gve) {
			_editing = gve;
		}
		
		public boolean canDecrementValue() {
			
			// Editing needs a CodePayor for the facility, payor, code and extent effective date
			// whose range covers that date, and also one of: EXTENTEDIT, CHARTPAFINAL, or a bundle
			// with id above 2 whose current therapist the session has on the usage's effective
			// date.
			AuthBundle bundle = _authUsage.getAuthorization().getAuthBundle();
			Therapist auth_ther = _authUsage.getAuthorization().getCurrTherapist();
			
			boolean mayEdit = true;
			// check authority to edit the AuthExtent
			AuthExtent ae = _authUsage.getAuthExtent();
			CodePayor cp = _aed._session.getCodePayor(ae.getPA().getFacility(), ae.getPayor(), 
				_authUsage.getAuthorization().getCode(), ae.getEffective());
			if (!(cp != null && DateUtils.betweenClosed(ae.getEffective(), 
				cp.getEffective(), cp.getExpires()) 
				&& (_aed._session.hasPerm(Session.Perm.EXTENTEDIT)
				|| _aed._session.hasPerm(Session.Perm.CHARTPAFINAL) 
				|| (bundle != null && bundle.getId() > 2 &&
				_aed._session.hasTherapist(auth_ther, _authUsage.getEffective())))))
				mayEdit = false;

			if (mayEdit == false) return false;

			// A negative working count is reset to 0 and stored back before the decrement limit is
			// checked.
			int granted = _aed._grantCounts.get(_authUsage);
			int tot = _authUsage.getHard() + _authUsage.getSoft();
			
			if (granted < 0) {
				granted = 0;
				_aed._grantCounts.put(_authUsage, granted);
			}
			
			// Decrement needs a count above 0 and, unless going below used is on, a count above
			// hard plus soft. Example: granted 8 with 8 used allows no decrement.
			return (granted > 0 && (granted > tot 
					|| _aed._allowBelowTot.isSelected()));
		}

		public boolean canIncrementValue() {

			// Same permission check as canDecrementValue.
			AuthBundle bundle = _authUsage.getAuthorization().getAuthBundle();
			Therapist auth_ther = _authUsage.getAuthorization().getCurrTherapist();

			boolean mayEdit = true;
			// check authority to edit the AuthExtent
			AuthExtent ae = _authUsage.getAuthExtent();
			CodePayor cp = _aed._session.getCodePayor(ae.getPA().getFacility(), ae.getPayor(), 
				_authUsage.getAuthorization().getCode(), ae.getEffective());
			if (!(cp != null && DateUtils.betweenClosed(ae.getEffective(), 
				cp.getEffective(), cp.getExpires()) 
				&& (_aed._session.hasPerm(Session.Perm.EXTENTEDIT)
				|| _aed._session.hasPerm(Session.Perm.CHARTPAFINAL) 
				|| (bundle != null && bundle.getId() > 2 &&
				_aed._session.hasTherapist(auth_ther, _authUsage.getEffective())))))
				mayEdit = false;

			if (mayEdit == false) return false;
			
			int granted = _aed._grantCounts.get(_authUsage);
			// Increment is allowed while one more unit of this code still fits under the max, or
			// when going past the max is on. Example: max 100, 10 per unit, total 90 gives 90 <=
			// 90, so it is allowed and the total reaches 100.
			return (_aed.calcCurrentGranted() <= _aed._extent.getMax() 
					- _aed._valuePerUnit.get(_authUsage.getAuthorization().getCode()) 
					|| _aed._allowPastMax.isSelected());
		}
		
		/**
		 * Checks the limit again before changing the count, so a repeat tick that goes over the
		 * limit leaves the count alone; the refresh runs either way.
		 */
		public void increment() {
			if (canIncrementValue()) {
				int granted = _aed._grantCounts.get(_authUsage);
				granted++;
				_aed._grantCounts.put(_authUsage, granted);
			}
			_aed.refreshValues();
		}
		
		public void decrement() {
			if (canDecrementValue()) {
				int granted = _aed._grantCounts.get(_authUsage);
				granted--;
				_aed._grantCounts.put(_authUsage, granted);
			}
			_aed.refreshValues();
		}
		
		/**
		 * Reads the shared working count for this usage.
		 */
		public int getCurrentValue() {
			return _aed._grantCounts.get(_authUsage);
		}
		
		private AuthUsage _authUsage;
		private AuthExtentDialog _aed;
		private GrantValueEditor _editing;
	}
	
	/** static class GrantValueRenderer */
	
	public static class GrantValueRenderer extends DefaultTableCellRenderer
	{
		/**
		 * Builds a new panel for each paint that mirrors the editor's -/label/+ layout. Button
		 * states come from the same rules the editor uses, so cells that can't change show
		 * disabled buttons.
		 */
		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (value instanceof GrantValue) {
				GrantValue gv = (GrantValue) value; 
				JPanel panel = new JPanel(new GridBagLayout());
				
				JButton sub = new JButton("-");
				JButton add = new JButton("+");
				sub.setEnabled(gv.canDecrementValue());
				add.setEnabled(gv.canIncrementValue());
				
				JLabel display = new JLabel("" + gv.getCurrentValue());
				display.setOpaque(true);
				display.setHorizontalAlignment(JLabel.CENTER);
				// The label borrows the default renderer's background, so selected rows still show
				// the selection colour.
				display.setBackground(c.getBackground());
				// Button height follows the table's row height, minus 3 pixels, so the buttons fit
				// inside the row.
				Dimension dim = new Dimension(8, table.getRowHeight()-3);
				sub.setPreferredSize(dim);
				add.setPreferredSize(dim);
				sub.setMaximumSize(dim);
				add.setMaximumSize(dim);
				
				panel.add(sub, new GBC(0, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE));
				panel.add(display, new GBC(1, 0, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL));
				panel.add(add, new GBC(2, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.EAST, GridBagConstraints.NONE));
				panel.setOpaque(true);
				
				return panel;
			} else {
				return c;
			}
		}
	}
}
