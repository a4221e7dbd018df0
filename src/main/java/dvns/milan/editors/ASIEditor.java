/*
 * Edits Addiction Severity Index scores: seven ASI fields, seven under-18 TASI fields, all typed
 * as integers, plus a stage-of-change choice. The records are kept in a list whose last entry
 * counts as the current one. revert shows that entry; checkValues parses the screen into a pending
 * record; hasChanges compares the pending record with the last entry; and apply appends it. Saving
 * therefore grows the list and never replaces the current entry. hasChanges and apply see only
 * what the latest checkValues produced, and both revert and apply clear the pending record.
 */
package dvns.milan.editors;

import dvns.data.Query;
import dvns.gui.UIUtils;
import dvns.milan.data.ASI;
import dvns.milan.data.Chart;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.data.Session.Perm;
import dvns.util.GBC;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

import org.joda.time.LocalDate;

public class ASIEditor extends JPanel implements Editor {

	/**
	 * The edit flag passed to the constructor. isEditable reports it even when a missing CHARTEDIT
	 * permission has made the fields read-only.
	 */
	private boolean _rw;
	/**
	 * The newest record is always at the last index; apply appends to this list object.
	 */
	private List<ASI> _list;
	/**
	 * The record parsed by the latest checkValues. Null means nothing is waiting to be applied.
	 */
	private ASI _updatedASI;

	private JTextField  _medical, _employ, _alcoholUse, _drugUse, _legalStatus, _socialRel, _psychiatricStatus, 
   					    _chemical, _school, _family, _peerSoc, _legal, _psychiatric, _empSup;
	
	private JComboBox _stage;

	@Override
	public void runReport(ReportStruct.ReportType rt, Query q) {
		// No reports
	}

	@Override
	public void changeClient() {
	}

	/**
	 * Wraps one record in a private list, so apply's append never reaches the caller's data.
	 */
	public ASIEditor (Session session, ASI asi, boolean isEditable) {
		_list = new ArrayList<ASI>(1);
		_list.add(asi);
		init(session, isEditable);
	}

	public ASIEditor (final ChartPanel chartPanel, 
					  Session session,
					  Chart chart,
					  boolean isEditable) {
		// Works directly on the list returned by chart.getASIs(), so apply adds to that list.
		_list = chart.getASIs();
		init(session, isEditable);
	}

	private void init (Session session, boolean isEditable) {
		_rw = isEditable;

		_medical = UIUtils.createTextField(3);
		_employ = UIUtils.createTextField(3);
		_alcoholUse = UIUtils.createTextField(3);
		_drugUse = UIUtils.createTextField(3);
		_legalStatus = UIUtils.createTextField(3);
		_socialRel = UIUtils.createTextField(3);
		_psychiatricStatus = UIUtils.createTextField(3);

		_chemical = UIUtils.createTextField(3);
		_school = UIUtils.createTextField(3);
		_empSup = UIUtils.createTextField(3);
		_family = UIUtils.createTextField(3);
		_peerSoc = UIUtils.createTextField(3);
		_legal = UIUtils.createTextField(3);
		_psychiatric = UIUtils.createTextField(3);


		// Offers every Stage value; setData clears the selection when no stage is known.
		_stage = new JComboBox(ASI.Stage.values());

		setLayout(new GridBagLayout());

		JPanel mid = new JPanel(new GridBagLayout());

		JPanel substance = new JPanel(new GridBagLayout());
		JPanel tasi = new JPanel(new GridBagLayout());
		JPanel stage = new JPanel(new GridBagLayout());

		substance.setBorder(new TitledBorder("ASI (Substance Abuse)"));
		tasi.setBorder(new TitledBorder("TASI: Under 18"));

		mid.add(substance, new GBC(0, 0, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.BOTH));
		mid.add(tasi, new GBC(1, 0, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.BOTH));
		mid.add(stage, new GBC(0, 1, 2, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.BOTH));

		substance.add(new JLabel("Medical"),   new GBC(0, 0, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.BOTH));
		substance.add(_medical, new GBC(1, 0, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.BOTH));

		substance.add(new JLabel("Employ/Support"),   new GBC(0, 1, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.BOTH));
		substance.add(_employ, new GBC(1, 1, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.BOTH));

		substance.add(new JLabel("Alcohol Use"),   new GBC(0, 2, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.BOTH));
		substance.add(_alcoholUse, new GBC(1, 2, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.BOTH));

		substance.add(new JLabel("Drug Use"),   new GBC(0, 3, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.BOTH));
		substance.add(_drugUse, new GBC(1, 3, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.BOTH));

		substance.add(new JLabel("Legal Status"),   new GBC(0, 4, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.BOTH));
		substance.add(_legalStatus, new GBC(1, 4, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.BOTH));

		substance.add(new JLabel("Family/Social Rel"),   new GBC(0, 5, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.BOTH));
		substance.add(_socialRel, new GBC(1, 5, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.BOTH));

		substance.add(new JLabel("Psychiatric Status"),   new GBC(0, 6, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.BOTH));
		substance.add(_psychiatricStatus, new GBC(1, 6, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.BOTH));

		tasi.add(new JLabel("Chemical"),   new GBC(2, 0, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.BOTH));
		tasi.add(_chemical, new GBC(3, 0, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.BOTH));

		tasi.add(new JLabel("School"),   new GBC(2, 1, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.BOTH));
		tasi.add(_school, new GBC(3, 1, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.BOTH));

		tasi.add(new JLabel("Emp/Sup"),   new GBC(2, 2, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.BOTH));
		tasi.add(_empSup, new GBC(3, 2, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.BOTH));

		tasi.add(new JLabel("Family"),   new GBC(2, 3, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.BOTH));
		tasi.add(_family, new GBC(3, 3, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.BOTH));

		tasi.add(new JLabel("Peer/Soc"),   new GBC(2, 4, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.BOTH));
		tasi.add(_peerSoc, new GBC(3, 4, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.BOTH));

		tasi.add(new JLabel("Legal"),   new GBC(2, 5, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.BOTH));
		tasi.add(_legal, new GBC(3, 5, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.BOTH));

		tasi.add(new JLabel("Psychiatric"),   new GBC(2, 6, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.BOTH));
		tasi.add(_psychiatric, new GBC(3, 6, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.BOTH));

		stage.add(new JLabel("Stage of Change"),   new GBC(0, 0, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.BOTH));
		stage.add(_stage, new GBC(1, 0, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.BOTH));

		add(mid, new GBC(0, 0, 1, 1, 1., 1., GridBagConstraints.CENTER, GridBagConstraints.BOTH));

		// Fields become read-only when editing is off or the session lacks CHARTEDIT.
		if (! isEditable || ! session.hasPerm(Perm.CHARTEDIT)) {
			_medical.setEditable(false);
			_employ.setEditable(false);
			_alcoholUse.setEditable(false);
			_drugUse.setEditable(false);
			_legalStatus.setEditable(false);
			_socialRel.setEditable(false);
			_psychiatricStatus.setEditable(false);
			_chemical.setEditable(false);
			_school.setEditable(false);
			_family.setEditable(false);
			_peerSoc.setEditable(false);
			_legal.setEditable(false);
			_psychiatric.setEditable(false);
			_empSup.setEditable(false);

			_stage.setEnabled(false);
		}

		// Fills the fields from the newest record, or blanks them if the list is empty.
		revert();
	}

	@Override
	public List<JTextComponent> getFields() {
		return null;
	}

	@Override
	public boolean hasChanges() throws Exception {
		ASI currASI = null;

		// If checkValues has not produced a pending record, there is nothing to save. If the list
		// is empty, any pending record counts as a change; otherwise the result depends on
		// ASI.equals against the newest entry.
		if (_updatedASI == null) return false; // shortcut
		if (_list.size() > 0) currASI = _list.get(_list.size()-1);
		if (currASI != null && currASI.equals(_updatedASI)) return false;
		return true;
	}

	@Override
	public void revert() {
		// Index size-1 is the newest record; an empty list blanks every field.
		if (_list.size() > 0) setData(_list.get(_list.size()-1));
		else setData(null);

		_updatedASI = null;
	}

	@Override
	public void apply() throws Exception {
		if (hasChanges()) {
			// Appends rather than replacing, so earlier assessments stay in the list.
			_list.add(_updatedASI);
		}

		_updatedASI = null;
	}

	/**
	 * Returns null when there is nothing wrong and nothing to save, or when validate reports no
	 * errors. Otherwise it returns a field error message or validate's result. For example, typing
	 * "abc" in Medical makes parseInt fail, and the method returns "Invalid Medical Field". An
	 * all-blank screen clears the pending record, so a blank form is never appended; the stage
	 * choice alone does not count as input.
	 */
	@Override
	public Object checkValues(boolean persistErrors) {
		try {
			if (_list == null || isEmpty()) {
				_updatedASI = null;
				return null;
			}

			_updatedASI = readScreen();
		} catch (Exception e) {
			return e.getMessage();
		}

		return _updatedASI.validate(persistErrors);
	}

	/**
	 * Returns true if saving may go ahead or the user agrees to discard changes. As a side effect,
	 * checkValues refreshes or clears the pending record.
	 */
	public boolean clobberCheck(boolean forceClobber) {
		if (forceClobber) return true;
		Object errs = checkValues(false);
		if (errs == null) return true;
		return JOptionPane.showConfirmDialog(this,  "Error: " + errs.toString() + "\nDiscard changes?", "Unable to Save", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	@Override
	public JComponent getComponent() { return this; }

	@Override
	public boolean isEditable() { return _rw; }

	/**
	 * The TASI block must be filled completely or not at all. For example, three filled fields
	 * give a count of 3, which is neither 0 nor 7, so this throws. A field holding only spaces
	 * still counts as filled.
	 */
	public void tasiCheck() throws Exception {
		int tasiCount = 0;
		if (_chemical.getText().length() > 0) tasiCount += 1;
		if (_school.getText().length() > 0) tasiCount += 1;
		if (_empSup.getText().length() > 0) tasiCount += 1;
		if (_family.getText().length() > 0) tasiCount += 1;
		if (_peerSoc.getText().length() > 0) tasiCount += 1;
		if (_legal.getText().length() > 0) tasiCount += 1;
		if (_psychiatric.getText().length() > 0) tasiCount += 1;
		if (tasiCount != 7 && tasiCount != 0 ){
   			throw new Exception("None or all of 'TASI: Under 18' field must be entered");
		}
	}

	/**
	 * True only if all fourteen text fields hold zero characters; the stage combo box is ignored.
	 */
	private boolean isEmpty() {
		boolean empty = true;

		if (! (_medical.getText().length() == 0)) {empty = false;}
		if (! (_employ.getText().length() == 0)) {empty = false;}
		if (! (_alcoholUse.getText().length() == 0)) {empty = false;}
		if (! (_drugUse.getText().length() == 0)) {empty = false;}
		if (! (_legalStatus.getText().length() == 0)) {empty = false;}
		if (! (_socialRel.getText().length() == 0)) {empty = false;}
		if (! (_psychiatricStatus.getText().length() == 0)) {empty = false;}
		if (! (_chemical.getText().length() == 0)) {empty = false;}
		if (! (_school.getText().length() == 0)) {empty = false;}
		if (! (_empSup.getText().length() == 0)) {empty = false;}
		if (! (_family.getText().length() == 0)) {empty = false;}
		if (! (_peerSoc.getText().length() == 0)) {empty = false;}
		if (! (_legal.getText().length() == 0)) {empty = false;}
		if (! (_psychiatric.getText().length() == 0)) {empty = false;}
		return empty;
	}

	/**
	 * A blank ASI field becomes 0, while a blank TASI field becomes -1, which setData shows as
	 * blank again. err names the field about to be parsed, so the catch reports the first field
	 * that fails. The TASI rule is checked only after every field has parsed. The new record is
	 * stamped with today's date.
	 */
	private ASI readScreen() throws Exception {

		int medical = 0;
		int employ = 0;
		int alcoholUse = 0;
		int drugUse = 0;
		int legalStatus = 0;
		int socialRel = 0;
		int psychiatricStatus = 0;
		int chemical = 0;
		int school = 0;
		int empSup = 0;
		int family = 0;
		int peerSoc = 0;
		int legal = 0;
		int psychiatric = 0;

		String err = null;
        String temp;
		try {
			err="Invalid Medical Field";
			temp = _medical.getText();
            if (temp.length() > 0) medical = Integer.parseInt(temp);

			err="Invalid Employ Field";
			temp = _employ.getText();
       	    if (temp.length() > 0) employ = Integer.parseInt(temp);
			

			err="Invalid Alcohol Use Field";
			temp = _alcoholUse.getText();
       		if (temp.length() > 0) alcoholUse = Integer.parseInt(temp);

			err="Invalid Drug Use Field";
			temp = _drugUse.getText(); 
	   		if (temp.length() > 0) drugUse = Integer.parseInt(temp);

			err="Invalid Legal Status Field";
			temp = _legalStatus.getText();
       		if (temp.length() > 0) legalStatus = Integer.parseInt(temp);
			
			err="Invalid Family/Social Field";
			temp = _socialRel.getText();
       		if (temp.length() > 0) socialRel = Integer.parseInt(temp);
			
			err="Invalid Psychiatric Status Field";
			temp = _psychiatricStatus.getText();
       		if (temp.length() > 0) psychiatricStatus = Integer.parseInt(temp);
		
			err="Invalid Chemical Field";
			temp = _chemical.getText();   
      		// The -1 stands for "not entered", which keeps TASI blanks apart from a real 0 score.
      		chemical = temp.length() > 0 ? (Integer.parseInt(temp)) : -1;
			
			err="Invalid School Field";
			temp = _school.getText();
       		school = temp.length() > 0 ? (Integer.parseInt(temp)) : -1;
			
			err="Invalid Emp/Sup Use Field";
			temp = _empSup.getText();
       		empSup = temp.length() > 0 ? (Integer.parseInt(temp)) : -1;
			
			err="Invalid Family Field";
			temp = _family.getText();
       		family = temp.length() > 0 ? (Integer.parseInt(temp)) : -1;
			
			err="Invalid Peer/Soc Field";
			temp = _peerSoc.getText(); 
       		peerSoc = temp.length() > 0 ? (Integer.parseInt(temp)) : -1;

			err="Invalid Legal Field";
			temp = _legal.getText();
			legal = temp.length() > 0 ? (Integer.parseInt(temp)) : -1;

			err="Invalid Psychiatric Field";
			temp = _psychiatric.getText();
			psychiatric = temp.length() > 0 ? (Integer.parseInt(temp)) : -1;

		}
		catch( NumberFormatException e) {
			// Only parse failures are turned into this message; the exception from tasiCheck
			// passes through unchanged.
			throw new Exception(err);
		}
		tasiCheck();
		return new ASI(medical, employ, alcoholUse, drugUse, 
					   legalStatus, socialRel, psychiatricStatus, chemical,
					   school, empSup, family, peerSoc, 
					   legal, psychiatric, new LocalDate(), (ASI.Stage) _stage.getSelectedItem() );
	}

	private void setData(ASI asi) {
		// Clears the selection first, so a record with no stage, or no record at all, leaves the
		// combo box empty.
		_stage.setSelectedIndex(-1);

		if (asi != null) {
			if( asi.getStage() != null) {_stage.setSelectedItem(asi.getStage());};
			_medical.setText(Integer.toString(asi.getASIMedical()));
			_employ.setText(String.valueOf(asi.getASIEmploy()));
			_alcoholUse.setText(String.valueOf(asi.getASIAlcoholUse()));
			_drugUse.setText(String.valueOf(asi.getASIDrugUse()));
			_legalStatus.setText(Integer.toString(asi.getASILegalStatus()));
			_socialRel.setText(Integer.toString(asi.getASIFamily_Social()));
			_psychiatricStatus.setText(Integer.toString((asi.getASIPsychStatus())));

            // A -1 stored by readScreen is shown as an empty field, so blank TASI values survive a
            // save and reload.
            if( asi.getTASIChemical() == -1) {_chemical.setText("");} else	{_chemical.setText(Integer.toString((asi.getTASIChemical())));}
            if( asi.getTASISchool() == -1) {_school.setText("");} else {_school.setText(Integer.toString((asi.getTASISchool())));}
            if( asi.getTASIEmpSup() == -1) {_empSup.setText("");} else {_empSup.setText(Integer.toString((asi.getTASIEmpSup())));}
            if( asi.getTASIFamily() == -1) {_family.setText("");} else {_family.setText(Integer.toString(asi.getTASIFamily()));}
            if( asi.getTASIPeerSoc() == -1) {_peerSoc.setText("");} else {_peerSoc.setText(Integer.toString((asi.getTASIPeerSoc())));}
            if( asi.getTASILegal() == -1) {_legal.setText("");} else {_legal.setText(Integer.toString((asi.getTASILegal())));}
            if( asi.getTASIPsychiatric() == -1) {_psychiatric.setText("");} else {_psychiatric.setText(Integer.toString((asi.getTASIPsychiatric())));}

		}
		else  { 
			// With no record, every text field is blanked, which isEmpty treats as no input.
			_medical.setText("");
			_employ.setText("");
			_alcoholUse.setText(""); 
			_drugUse.setText("");
			_legalStatus.setText("");
			_socialRel.setText("");
			_psychiatricStatus.setText("");

			_chemical.setText("");
			_school.setText("");
			_empSup.setText("");
			_family.setText("");
			_peerSoc.setText("");
			_legal.setText("");
			_psychiatric.setText("");
		}
		
	}

}
