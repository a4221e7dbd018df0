/*
 * Builds a read-only patient view by stacking five PatientDialog section panels, each built with
 * false as its last argument, inside a scroll pane. The Editor methods do no real work. They
 * report no changes, no fields and no editability, and apply, revert, changeClient and runReport
 * return without doing anything.
 */
package dvns.milan.editors;

import dvns.data.Query;
import dvns.milan.data.Patient;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;
import dvns.util.HTTPComm;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

public class PatientEditor extends JPanel implements Editor {
	/**
	 * Any exception thrown while building a section propagates out, and no editor is created.
	 */
	public PatientEditor(Session session, MilanIO io, Patient pat) throws Exception {
		HTTPComm comm = io.getComm();

		PatientDialog.PatientInfo _patInfo = new PatientDialog.PatientInfo(session, pat, io, comm, false);
		PatientDialog.PatientProgramInfo _progInfo = new PatientDialog.PatientProgramInfo(session, pat, comm, false);
		PatientDialog.PatientFacilityInfo _facInfo = new PatientDialog.PatientFacilityInfo(session, pat, comm, false);
		PatientDialog.PatientTherapistInfo _therInfo = new PatientDialog.PatientTherapistInfo(session, pat, comm, false);
		PatientDialog.PatientPayorInfo _payInfo = new PatientDialog.PatientPayorInfo(session, pat, comm, false);
		
		setLayout(new GridBagLayout());

		JPanel jp = new JPanel(new GridBagLayout());
		// All five rows have weight 1.0, so extra height is shared equally among the sections. The
		// outer scroll pane handles content taller than the panel.
		jp.add(_patInfo, new GBC(0, 0, 1, 1, 1.0, 1.0,  GridBagConstraints.WEST, GridBagConstraints.BOTH));
		jp.add(_progInfo, new GBC(0, 1, 1, 1, 1.0, 1.0,  GridBagConstraints.NORTH, GridBagConstraints.BOTH));
		jp.add(_facInfo, new GBC(0, 2, 1, 1, 1.0, 1.0,  GridBagConstraints.NORTH, GridBagConstraints.BOTH));
		jp.add(_therInfo, new GBC(0, 3, 1, 1, 1.0, 1.0,  GridBagConstraints.NORTH, GridBagConstraints.BOTH));
		jp.add(_payInfo, new GBC(0, 4, 1, 1, 1.0, 1.0,  GridBagConstraints.NORTH, GridBagConstraints.BOTH));

		// main panel
		add(new JScrollPane(jp), new GBC(0, 0, 1, 1, 1.0, 1.0,  GridBagConstraints.WEST, GridBagConstraints.BOTH));
	}

    /**
     * This returns null rather than an empty list, so callers must handle null.
     */
    public List<JTextComponent> getFields() {
        return null;
    }

	public void runReport(ReportStruct.ReportType type, Query q) {
	}

	public boolean hasChanges() throws Exception {
		return false;
	}

	public void revert() {
	}

	public void changeClient() {
	}

	/**
	 * This always allows the operation, because nothing here can be changed.
	 */
	public boolean clobberCheck(boolean deleting) {
		return true;
	}
	
	public void apply() throws Exception {
	}

	public Object checkValues(boolean deleting) {
		return null;
	}

	private boolean isEmpty() throws Exception {
		return true;
	}

	public JComponent getComponent() {
		return this;
	}

	public boolean isEditable() {
		return false;
	}
}
// eof
