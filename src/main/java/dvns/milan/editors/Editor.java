/*
 * Declares the contract for an editor component: applying, reverting and checking edits and
 * values, detecting changes, exposing its Swing component and text fields, and running a report
 * for a query.
 */
package dvns.milan.editors;

import dvns.data.Query;
import dvns.milan.data.ReportStruct;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/**
 * Main Editor Class
 */
public interface Editor
{
    public void apply() throws Exception;

    public boolean hasChanges() throws Exception;

    public boolean clobberCheck(boolean withParent);

    public Object checkValues(boolean silent);

    public JComponent getComponent();

    public void revert();

    public void changeClient();

    public void runReport(ReportStruct.ReportType type, Query query);

    public String getName();

    public boolean isEditable();

    public List<JTextComponent> getFields();
    
}
