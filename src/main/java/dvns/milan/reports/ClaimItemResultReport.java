/*
 * Adds the claim-item result report on top of the shared claim-item search screen, adding facility
 * region, payor and item-type checkbox filters in grid row 3 and a footer with a View button and
 * totals. The base constructor calls addFooter before this class's constructor body runs, so the
 * footer controls exist before the region, payor and checkbox controls are built. runQuery loads a
 * saved Query into the controls and then runs the shared search; readScreen does the reverse and
 * builds a Query of type "ClaimItemResult". Double-clicking or middle-clicking a single row opens
 * that claim item in ClaimItemDialog.
 */
package dvns.milan.reports;

import dvns.data.Id;
import dvns.data.Query;
import dvns.data.VBitSet;
import dvns.gui.MsgDlg;
import dvns.milan.data.Claim;
import dvns.milan.data.ClaimItem;
import dvns.milan.data.Code;
import dvns.milan.data.Facility;
import dvns.milan.data.Patient;
import dvns.milan.data.Payor;
import dvns.milan.data.Region;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.editors.ClaimItemDialog;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionListener;

/**
 * Paid (or not) aspect of ClaimItem
 *
 */
public class ClaimItemResultReport extends ClaimItemReport {

	// View button
	protected JButton _view;

	// Total amount
	protected JLabel _totalAmt;

	// Facility Region
	private JComboBox _facRegion;
	
	// Payor 
	private JComboBox _payor;

	// List selection listener
	private ListSelectionListener _lsl;
	
	// Checkboxes
	private JCheckBox[] _include;

	/** 
	 * Get report layout
	 * @param rp Parent reports panel
	 * @param parent Session
	 * @param io I/O
	 */
	public ClaimItemResultReport(
				ReportsPanel rp, 
				Session parent, 
				MilanIO io) {

		// Layout
		super(rp, parent, io, getQueryType(parent), 1);

		// Checkboxes
		_include = new JCheckBox[ClaimItem.TYPE_LABELS.length];
		
		// Facility regions
		List<Region> regions = new ArrayList<Region>(5);
		// The region with id 0 means any region; readScreen sends its id as text, so "0" selects
		// all regions.
		regions.add(new Region(0, " *ANY*", null, null));
		regions.addAll(parent.getRegions());
		Collections.sort(regions.subList(1, regions.size()), new OrderByToStringIgnoreCase());
		_facRegion = new JComboBox(regions.toArray());
		
		// Payors
		List<Payor> payors = new ArrayList<Payor>(10);
		// The getBogus payor sits at index 0, ahead of the sorted real payors; clear() selects it.
		payors.add(Payor.getBogus());
		payors.addAll(parent.getPayors());
		Collections.sort(payors.subList(1, payors.size()), new OrderByToStringIgnoreCase());
		_payor  = new JComboBox(payors.toArray());
		
		// Include panel
		JPanel incPane = new JPanel();
		incPane.setLayout(new GridBagLayout());
		
		// Number of item types
		int len = ClaimItem.TYPE_LABELS.length;
		
		// Build
		for (int i = 0; i < len; i++) {
			// One checkbox per item-type label; checkbox i lines up with label i, and VBitSet
			// reads and sets them as one integer.
			_include[i] = new JCheckBox(ClaimItem.TYPE_LABELS[i]);
			
			// Add checkbox
			incPane.add(_include[i], new GBC(i, 0, 1, 1, 0, 0,
				GBC.WEST, GBC.NONE));
		}

	
		// Add FacRegion
		add(new JLabel("FacRegion"), new GBC(0, 3, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
		// Row 3 is the one extra parameter row the super call reserved with border 1, so buttons
		// go at row 4 and results at row 5.
		add(_facRegion, new GBC(1, 3, 1, 1, 1, 0, GBC.WEST, GBC.BOTH));

		// Add Include
		add(new JLabel("Include"), new GBC(2, 3, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
		add(incPane, new GBC(3, 3, 1, 1, 1, 0, GBC.WEST, GBC.BOTH));
		
		// Add Payor
		add(new JLabel("Payor"), new GBC(4, 3, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
		// defaults() runs only after every control exists, because clear() touches the payor,
		// region and checkbox controls.
		add(_payor, new GBC(5, 3, 1, 1, 1, 0, GBC.WEST, GBC.BOTH));
		
		// Set defaults
		defaults();
	}
	
	/**
	 * @return QueryType
	 */
	private static Query.QueryType getQueryType(Session parent) {
		// Ignores the session; on failure it returns null, which the base constructor then uses to
		// build the table model.
		try {
			return new Query.QueryType(new ReportStruct(), "ClaimItemResult");
		} catch (Exception e) {
			return null;
		}
	}


	/**
	 * @see dvns.milan.reports.ClaimItemReport#addButtons(javax.swing.JPanel)
	 */
	protected void addButtons(JPanel ds) {
	}
	
	/**
	 * @see dvns.milan.reports.ClaimItemReport#setResults2(List)
	 */
	protected void setResults2(List<List<Object>> r) {
		// Runs only after a search got past readScreen, so _query holds the query just run; View
		// is enabled only when it found rows.
		_view.setEnabled(false);
		_totalAmt.setText("");
		if (_query.getResult1().size() > 0)
			_view.setEnabled(true);
		// The total is the first cell of the first row of the second result set; no second rows
		// leave the label blank.
		if (r.size() > 0)
			_totalAmt.setText("Total Amount: " + r.get(0).get(0));
	}
	
	/**
	 * @see dvns.milan.reports.ClaimItemReport#addFooter(javax.swing.JPanel)
	 */
	protected void addFooter(JPanel resultsPanel) {

		// Double or middle clicks view the item
		_table.addMouseListener(new MouseAdapter() {
			// Either a double-click with any button or a click of the middle button opens the
			// selected row.
			public void mouseClicked(MouseEvent me) {
				if ((me.getClickCount() == 2) || me.getButton() == MouseEvent.BUTTON2)
					view();
			}
		});
		
		// View action
		_view = new JButton(new AbstractAction("View") {
			public void actionPerformed(ActionEvent ae) {
				view();
			}
		});
		
		// Set mnemonics
		_view.setMnemonic(KeyEvent.VK_E);

		// Put view on the left
		JPanel viewPan = new JPanel(new GridBagLayout());
		// _view and _totalAmt have no field initializers, so values set here during the super
		// constructor are not overwritten afterwards.
		viewPan.add(_view, new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		
		// Total amount label
		_totalAmt = new JLabel("");
		// Put totals on the right
		JPanel totalPan = new JPanel();
		totalPan.add(_totalRows);
		totalPan.add(_totalAmt);
		
		// Add to footer panel
		resultsPanel.add(viewPan, new GBC(0, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		// Both panels share grid cell (0,1); with fill NONE, the WEST and EAST anchors place View
		// on the left and the totals on the right.
		resultsPanel.add(totalPan, new GBC(0, 1, 1, 1, 0, 0, GBC.EAST, GBC.NONE));
	}

	/**
	 * Query has all params we need to run
	 * @param query Query
	 * @return True if we got results
	 */
	public boolean runQuery(Query query) {

		// clear() first, so any parameter with no matching item leaves its box at index 0 and
		// dates stay empty.
		clear();
		
		// Patient
		for (int i = 0; i < _patient.getItemCount(); i++) {
			// Each loop matches a stored id against the items; if several items share the id, the
			// last match stays selected.
			if (query.getIntParam1() == ((Patient)_patient.getItemAt(i)).getId())
				_patient.setSelectedIndex(i);
		}
		
		// Therapist
		for (int i = 0; i < _therapist.getItemCount(); i++) {
			if (query.getIntParam2() == ((Therapist)_therapist.getItemAt(i)).getId())
				_therapist.setSelectedIndex(i);
		}

		// Activity
		for (int i = 0; i < _activity.getItemCount(); i++) {
			if (query.getIntParam3() == ((Code)_activity.getItemAt(i)).getId())
				_activity.setSelectedIndex(i);
		}

		// Facility
		for (int i = 0; i < _facility.getItemCount(); i++) {
			if (query.getIntParam4() == ((Facility)_facility.getItemAt(i)).getId())
				_facility.setSelectedIndex(i);
		}

		// Payor
		for (int i = 0; i < _payor.getItemCount(); i++) {
			if (query.getIntParam5() == ((Id)_payor.getItemAt(i)).getId())
				_payor.setSelectedIndex(i);
		}

		//Status
		for (int i = 0; i < _status.getItemCount(); i++) {
			// Skips the "*ANY*" String entry, so a stored status of 0 leaves the "*ANY*" selection
			// made by clear().
			if (_status.getItemAt(i) instanceof Claim.ClaimStatus && query.getIntParam6() == ((Claim.ClaimStatus)_status.getItemAt(i)).getId())
				_status.setSelectedIndex(i);
		}

		// Date Type
		for (int i = 0; i < _dateType.getItemCount(); i++) {
			if (query.getIntParam8() == ((DateType)_dateType.getItemAt(i)).getId())
				_dateType.setSelectedIndex(i);
		}
		
        // Get bits
        int codes = 0;
        try {
            // A missing or non-numeric value leaves codes at 0, which unchecks every item-type
            // checkbox.
            codes = new Integer(query.getStrParam1()).intValue();
        } catch (Exception e) { }
        VBitSet bs = new VBitSet(codes, ClaimItem.TYPE_LABELS.length);
		bs.set(_include);
		
		// Facility Region (stored as text in the query)
		for (int i = 0; i < _facRegion.getItemCount(); i++) {
			// Region ids are stored as text, so each id is turned into a String to compare, as
			// readScreen writes it.
			if (query.getStrParam4().equals(((Region)_facRegion.getItemAt(i)).getId() + ""))
				_facRegion.setSelectedIndex(i);
		}
		
		// Start
		if (query.getDateParam3() != null)
			_pStart.setDateTime(query.getDateParam3());
		
		// Stop
		if (query.getDateParam4() != null)
			_pStop.setDateTime(query.getDateParam4());

		// Set
		_query = query;
		
		// Disable
		_print.setEnabled(false);

		// Disable
		_results.setEnabled(false);
		
		// Run with params
		return search();
	}
	
	/**
	 * @see dvns.milan.reports.ClaimItemReport#readScreen()
	 */
	public Query readScreen() 
			throws Exception {
		// Get params
		int activity  = ((Code)_activity.getSelectedItem()).getId();
		// LinkBox gives ids directly, while plain combo boxes need their selected item cast to its
		// type.
		int patient   = _patient.getSelectedItemId();
		int facility  = _facility.getSelectedItemId();
		int therapist = _therapist.getSelectedItemId(); 		
		int payor 	  = ((Id)_payor.getSelectedItem()).getId();
		int dateType  = ((DateType)_dateType.getSelectedItem()).getId();
		// The "*ANY*" String entry becomes status 0; any other item must be a ClaimStatus.
		int status    = (_status.getSelectedItem() instanceof String) ? 0 :
			((Claim.ClaimStatus)_status.getSelectedItem()).getId();
		
		// Include codes
		String include = new VBitSet(_include).intValue() + "";
		
		// Facility Region
		String facRegion = ((Region)_facRegion.getSelectedItem()).getId() + "";
		
		// New query
		return new Query(new Query.QueryType(new ReportStruct(), "ClaimItemResult"), 
				patient, 
				therapist, 
				activity,
				facility,
				payor,
				status,
				// Carried over from the previous query
				_query.getIntParam7(),
				dateType,
				_query.getDateParam1(),
				_query.getDateParam2(),
				_pStart.getDateTime(),
				_pStop.getDateTime(),
				include,
                _query.getStrParam2(),
                _query.getStrParam3(),
                facRegion,
				"", _session.getTimeZones());
	}

	public void clear() {
		super.clear();
        if (_payor.getItemCount() > 0)
            _payor.setSelectedIndex(0);
        if (_facRegion.getItemCount() > 0)
            _facRegion.setSelectedIndex(0);
        // A value of 0 unchecks every item-type checkbox.
        VBitSet bs = new VBitSet(0, ClaimItem.TYPE_LABELS.length);
		bs.set(_include);
		// Disabled here as well as in setResults2, since clearing empties the table without a
		// search.
		_view.setEnabled(false);
		_totalAmt.setText("");
	}

	/**
	 * Subclass defaults start from a cleared screen and then pick a status.
	 */
	public void defaults() {
		// Clear dialog
		clear();
		
		// Default status
		_status.setSelectedIndex(6);
		
		// Zero totals
		_totalAmt.setText("");
	}

	// ----------------- Private Methods -----------------
	private void view() {
		// View needs exactly one selected row; zero or several rows show an error instead.
		int[] rows = _table.getSelectedRows();
		if (rows.length == 1) {
			// Column 0 of the model must hold the claim item key as an Integer.
			Integer key = (Integer)_tableModel.getValueAt(rows[0], 0);
			try {
				// Errors from building the ClaimItem or opening the dialog are shown to the user
				// rather than thrown.
				ClaimItemDialog.show(this, _session, _serviceIO, 
						new ClaimItem(key.intValue(), _session, _milanIO.getComm()));
			} catch (Exception e) {
				MsgDlg.showException(this, e);
			}
		} else {
			MsgDlg.showError(this, "Single selection required.");
		}
	}    
}
