package dvns.milan.editors;

import dvns.gui.table.TableObjectEditor;
import dvns.milan.data.Drug;
import dvns.milan.data.Session;

import java.util.List;

import javax.swing.JDialog;

/**
 * Drug editor
 */
public class DrugEditor extends TableObjectEditor<Drug>
{
    /**
     * Passed to every dialog so the combo boxes are filled from the session lookups.
     */
    private Session _session;


    /**
     * Constructor                                                    <br>
     * 
     * @param rw
     * @param session
     * @param columnNames
     */
    public DrugEditor(boolean rw, Session session, List<String> columnNames)
    {
        super(Drug.class, rw, columnNames);
        _session = session;
    }

    /**
     * Show the dialog                                                <br>
     * 
     * @param parent
     * @param event
     * @param rw
     * @return
     */
    protected Drug showDialog(JDialog parent, Drug event, boolean rw)
    {
        // Returns null when the user cancels, otherwise a new Drug built from the screen.
        return DrugDialog.showDialog(parent, event, rw, _session);
    }

    /**
     * Show a dialog for an entirely new Drug event                   <br>
     * 
     * @param parent
     * @return
     */
    protected Drug showDialog(JDialog parent)
    {
        // New entries always open editable, starting from a Drug built from the session.
        return DrugDialog.showDialog(parent, new Drug(_session), true, _session);
    }
}
