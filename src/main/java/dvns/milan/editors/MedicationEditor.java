/*
 * Table editor for Medication rows that opens MedicationDialog for viewing, editing and adding
 * entries.
 */
package dvns.milan.editors;

import dvns.gui.table.TableObjectEditor;
import dvns.milan.data.Medication;

import java.util.List;

import javax.swing.JDialog;

public class MedicationEditor extends TableObjectEditor<Medication>
{
	public MedicationEditor(boolean editable, List<String> subForm) {
		super(Medication.class,editable,subForm);
	}
	protected Medication showDialog(JDialog dlg, Medication med, boolean readWrite) {
		return MedicationDialog.showDialog(dlg,med,readWrite);
	}
	protected Medication showDialog(JDialog dlg) {
		// A new entry starts from an empty Medication with the flag true, so its fields are
		// enabled.
		return MedicationDialog.showDialog(dlg,new Medication(),true);
	}
}
