/*
 * Builds a panel with a table of TableObject rows above a row of buttons, and expects to be placed
 * inside a JDialog. Both constructors create a model over a fresh ArrayList, build the table from
 * it and lay out the scroll pane and the button panel. The buttons and a double click call view,
 * makeNew, delete, upObj, downObj, print, export and reuse, which change the model's list in place
 * and then fire the matching model event. Subclasses supply the object dialogs through the two
 * showDialog methods, and setData and getData copy lists in and out.
 */
package dvns.gui.table;

import dvns.gui.MsgDlg;
import dvns.util.GBC;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Uses table and buttons (specified in buttonList) and builds a
 * GUI interface that can be added as a "tab" for instance
 */
public abstract class TableObjectEditor<T extends TableObject> 
        extends JPanel {    
    
    /**
     * Holds the live row list; every action reads and changes the rows through this model.
     */
    protected TableObjectModel<T> _tableModel;
    protected JTable _table;

    protected TableObjectEditor(Class<T> prototype, 
            boolean readWrite, List<String> buttonList) {
        
        // A fresh ArrayList gives the model a list that supports add, set and remove; here the
        // columns are described by static methods on the prototype class.
        _tableModel = new TableObjectModel<T>( prototype, new ArrayList<T>());
        _table = _tableModel.createTable();
        // A double click on the table does the same as the View button and opens the selected row.
        _table.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2)
                        view(readWrite);
                }
            });
                
        setLayout(new GridBagLayout());
        JScrollPane sp = new JScrollPane(_table);
        // The preferred size is 0 wide by 80 high, so the table's own row count does not set the
        // panel's preferred height.
        sp.setPreferredSize(new Dimension(0,80));
        add(sp, new GBC(0,0,1,1, 1.0,1.0, 
                GridBagConstraints.WEST, GridBagConstraints.BOTH));
        addButtons(createButtons(readWrite,buttonList));
    }

    protected TableObjectEditor(TableObject.Cols cols, 
            boolean readWrite, List<String> buttonList) {
        
        // Same build as the other constructor, except that column count, names, classes and widths
        // come from the Cols object.
        _tableModel = new TableObjectModel<T>( cols, new ArrayList<T>());
        _table = _tableModel.createTable();
        _table.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2)
                        view(readWrite);
                }
            });
                
        setLayout(new GridBagLayout());
        JScrollPane sp = new JScrollPane(_table);
        sp.setPreferredSize(new Dimension(0,80));
        add(sp, new GBC(0,0,1,1, 1.0,1.0, 
                GridBagConstraints.WEST, GridBagConstraints.BOTH));
        addButtons(createButtons(readWrite,buttonList));
    }

    protected void addButtons(Component buttonPanel) {
        add(buttonPanel, new GBC(0,1,1,1,0.0,0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE));
    }

    /**
     * View is always added first; the other buttons are added only when readWrite is true, in
     * buttonList order, and names that match no action are skipped. For example,
     * ["Delete","New","Foo"] with readWrite true gives View, Delete, New; with readWrite false it
     * gives View alone.
     */
    protected Component createButtons(boolean readWrite, List<String> buttonList) {
        JPanel buttons = new JPanel();
        Map<String,Action> actions = new HashMap<String,Action>();
        
        AbstractAction viewObj = new AbstractAction("View") {
            public void actionPerformed(ActionEvent e) {
                view(readWrite);            
            }
        };
        buttons.add(new JButton(viewObj));

        actions.put("New",new AbstractAction("New") {
            public void actionPerformed(ActionEvent e) {
                makeNew();
            }
        });
        
        actions.put("Up",new AbstractAction("Up") {
            public void actionPerformed(ActionEvent e) {
                upObj();                
            }
        });

        actions.put("Down",new AbstractAction("Down") {
            public void actionPerformed(ActionEvent e) {
                downObj();                
            }
        });
        
        actions.put("Delete",new AbstractAction("Delete") {
            public void actionPerformed(ActionEvent e) {
                delete();
            }
        });
        
        // buttonList must use the keys "Print" and "Export", not the labels "Print All" and
        // "Export All".
        actions.put("Print",new AbstractAction("Print All") {
            public void actionPerformed(ActionEvent e) {
                print();
            }
        });
        
        actions.put("Export",new AbstractAction("Export All") {
            public void actionPerformed(ActionEvent e) {
                export();
            }
        });

        actions.put("Import",new AbstractAction("Import") {
            public void actionPerformed(ActionEvent e) {
                reuse();
            }
        });

        for (String name : buttonList)
            if (actions.containsKey(name)) {
                if (readWrite)
                    buttons.add(new JButton(actions.get(name)));
            }

        return buttons; 
    }
    
    /**
     * The edit form returns the changed object, or null to leave the row as it was; the no-object
     * form returns a new object, or null to add nothing.
     */
    protected abstract T showDialog(JDialog owner, T obj, boolean readWrite);
    protected abstract T showDialog(JDialog owner);
    
    public JTable getTable() {
        return _table;
    }
    
    protected void view(boolean readWrite ) {
        // Needs a JDialog as top-level ancestor; any other window type makes the cast throw.
        JDialog rootDialog = (JDialog) getTopLevelAncestor();

        if (_tableModel.getList().size() == 0) {
            MsgDlg.showError(this,"Nothing to view.","Error");
        } else {
            if (_table.getSelectedRowCount() == 1) {
                // The table row index is used directly as the list index, which holds because
                // sorting reorders the list itself.
                int row = _table.getSelectedRow();
                List<T> objList = _tableModel.getList();
                T obj = objList.get(row);
                // A non-null result replaces the row, and only that row is redrawn.
                obj = showDialog(rootDialog, obj, readWrite);
                if (obj != null) {
                    objList.set(row,obj);
                    _tableModel.fireTableRowsUpdated(row,row);
                }    
            } else
                MsgDlg.showError(this,"Single selection required.","Error");
        }

    }
    
    protected void makeNew() {
        JDialog rootDialog = (JDialog) getTopLevelAncestor();
        T obj = showDialog(rootDialog);    
        if (obj != null) {
            List<T> objList = _tableModel.getList();
            // The new object goes at the end, so if the list now holds 4 objects, the insert event
            // covers row 3 alone.
            objList.add(obj);
            _tableModel.fireTableRowsInserted(objList.size()-1,
                                              objList.size()-1);
        }
    }

    protected void print() {
        if (_tableModel.getList().size() == 0) {
            MsgDlg.showError(this,"Nothing to print.","Error");
        } else {
            try {
                TableObjectUtils.print(_tableModel);
            } catch (Exception e) {
                e.printStackTrace();
                MsgDlg.showException(this,e,"Print Error");
            }
        }
    }
    
    protected void export() {
        if (_tableModel.getList().size() == 0) {
            MsgDlg.showError(this,"Nothing to export.","Error");
        } else {
            // Export runs only when at least one row is selected.
            if (_table.getSelectedRowCount() == 0)
                MsgDlg.showError(this,"Selection required.","Error");
            else {
                try {
                    TableObjectUtils.export(this,_tableModel);
                } catch (Exception e) {
                    MsgDlg.showException(this,e,"Export Error");
                }
            }
        }
    }

    /**
     * Override if you have a table that shouldn't let
     * rows get deleted for some reason
     */
    protected <L extends List<T>>
            boolean canDelete(int[] rows, L dataVector) {
        // Called with the selected indexes and the live list before anything is removed; returning
        // false cancels the whole deletion.
        return true;
    }

    protected void delete() {
        if (_tableModel.getList().size() == 0) {
            MsgDlg.showError(this,"Nothing to delete.","Error");
        } else {
            if (_table.getSelectedRowCount() == 0)
                MsgDlg.showError(this,"Selection required.","Error");
            else {
                int[] rows = _table.getSelectedRows();
                List<T> baseList = _tableModel.getList();
                if (!canDelete(rows,baseList))
                    MsgDlg.showError(this,"Delete not allowed.","Error");
                else {
                    // Removes from the highest index down. With rows [1,3] selected, row 3 goes
                    // first and then row 1; removing row 1 first would shift the old row 3 to
                    // index 2.
                    for (int i=rows.length-1; i>=0; i--)
                        baseList.remove(rows[i]);
                    _tableModel.fireTableDataChanged();
                }
            }
        }
    }

    private void upObj() {
        JDialog rootDialog = (JDialog) getTopLevelAncestor();

        if (_tableModel.getList().size() == 0) {
            MsgDlg.showError(this,"Nothing to move up.","Error");
        } else {
            if (_table.getSelectedRowCount() == 1) {
				int	selectedRow = _table.getSelectedRow();
                if (selectedRow == -1) 
                    MsgDlg.showError(this,"Selection required.","Error");
                else {
			    	if (selectedRow == 0)
				    	// already at top
				    	return;

					List<T> objList = _tableModel.getList();
					T obj = objList.get(selectedRow);
					// Swaps the row with the one above; row 0 has already returned with nothing to
					// do.
					objList.set(selectedRow, objList.get(selectedRow - 1));
					objList.set(selectedRow - 1, obj);
                	// A full data-changed event clears the table's selection, so the next step
                	// selects the moved row again at its new index.
                	_tableModel.fireTableDataChanged();
					_table.setRowSelectionInterval(selectedRow-1, selectedRow-1);
                }
            } else
                MsgDlg.showError(this,
                        "Please select one row to move up.","Error");
        }
    }


    private void downObj() {
        JDialog rootDialog = (JDialog) getTopLevelAncestor();

        if (_tableModel.getList().size() == 0) {
            MsgDlg.showError(this,"Nothing to move down.","Error");
        } else {
            if (_table.getSelectedRowCount() == 1) {
				int	selectedRow = _table.getSelectedRow();
                if (selectedRow == -1) 
                    MsgDlg.showError(this,"Selected required.","Error");
                else {
			    	List<T> objList = _tableModel.getList();
			    	// The last row cannot move down, so nothing changes.
			    	if (selectedRow == objList.size() - 1)
				    	// already at bottom
				    	return;

					T obj = objList.get(selectedRow);
					// Swaps the row with the one below it.
					objList.set(selectedRow, objList.get(selectedRow + 1));
					objList.set(selectedRow + 1, obj);
                	_tableModel.fireTableDataChanged();
					_table.setRowSelectionInterval(selectedRow + 1, selectedRow + 1);
                }
            } else
                MsgDlg.showError(this,"Please select one row to move down.","Error");
        }
    }


    /**
     * Action behind the "Import" button; by default it only reports
     * that it is not supported. Subclasses may override.
     */
    protected void reuse() {
        // Reports only that importing is unavailable.
        MsgDlg.showError((JDialog) getTopLevelAncestor(),"Not supported!");
    }

    public <L extends List<T>>
    void setData(L dataVector) {
        // The table gets its own copy, so later changes to the caller's list do not appear in the
        // table and table edits do not reach the caller's list.
        _tableModel.setList(new ArrayList<T>(dataVector));
    }

    public List<T> getData() {
        // Returns a copy; changing it leaves the table's rows as they are.
        return new ArrayList<T>(_tableModel.getList());
    }
   
}
