package dvns.gui.table;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JTable;

/**
 * TableMenuCopy adds a 'Copy' choice to the table that will copy
 * the (string representation of the) table cell under the mouse
 * to the clipboard.
 */
public class TableMenuCopy implements TableMenuItem, ActionListener {
    /**
     * One instance serves every popup; the target cell is stored by setPopupInfo and read when the
     * item is chosen.
     */
    private JMenuItem _jmi;
    
    private JTable _table;
    private int _row;
    private int _col;

    public TableMenuCopy() {
        _jmi = new JMenuItem("Copy");
        _jmi.addActionListener(this);
    }
    
    public JMenuItem getMenuItem() {
        return _jmi;
    }

    public boolean isValidFor(JTable t, int row, int col) {
        if (t == null) return false;
        if (row < 0) return false;
        if (row >= t.getRowCount()) return false;
        if (col < 0) return false;
        if (col >= t.getColumnCount()) return false;
        // A null cell has nothing to copy, so the item is left out of the popup rather than
        // failing in toString.
        if (t.getValueAt(row, col) == null) return false;
        return true;
    }

    public void setPopupInfo(JTable t, int row, int col) {
        _table = t;
        _row = row;
        _col = col;
    }

    /**
     * Get the string value to copy. Overide this function to change the
     * representation of the string that goes to the clipboard
     */
    public String getStringValueFor(JTable t, int row, int col) {
        return t.getValueAt(row,col).toString();
    }

    public void actionPerformed(ActionEvent e) {
        // The table may have shrunk since the popup opened, so the stored cell is checked again
        // before it is read.
        if (!isValidFor(_table,_row,_col) )
            return;
        String s = getStringValueFor(_table,_row,_col);
        Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
        StringSelection selection = new StringSelection(s);
        // The selection acts as its own owner, since StringSelection is also a ClipboardOwner.
        cb.setContents(selection,selection);
    }
    
    /**
     * Every instance of one class counts as equal, so a table keyed on these items holds at most
     * one item per class.
     */
    public boolean equals(Object o) {
        return o != null && o.getClass().equals(getClass());
    }

    public int hashCode() {
        return getClass().hashCode();
    }
}
