package dvns.gui.table;

import javax.swing.JMenuItem;
import javax.swing.JTable;

/**
 * A popup entry that is offered only for the cells it accepts.
 */
public interface TableMenuItem {
    public JMenuItem getMenuItem();
    /**
     * TableMenuItems may be valid for some table rows/cols and not
     * others... isValidFor checks to see if this TableMenuItem should
     * be added to a popup menu for table (t), cell (row,col)
     */
    public boolean isValidFor(JTable t, int row, int col);
    /**
     * Called before the menu is shown, so the item knows which table cell to act on.
     */
    public void setPopupInfo(JTable t, int row, int col);
}
