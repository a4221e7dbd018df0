/*
 * Edits a VBitSet cell of a JTable through a read-only text summary and an Edit button that opens
 * a popup of check boxes, one per header. Each call to getTableCellEditorComponent builds a new
 * inner VBitSetEditor around the cell's set. The editor's Save button writes the boxes back into
 * that same set and refreshes the summary, and getCellEditorValue returns that set. Stopping or
 * cancelling the edit only notifies the registered CellEditorListeners.
 */
package dvns.gui.table;

import dvns.data.VBitSet;
import dvns.util.GBC;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;

/**
 * A VBitSet TableCellEditor. 
 * Intended use is to add as an editor to the appropriate column
 * of a TableObjectTable instance.
 * The RowObject used in the TableObjectModel
 * associated with the TableObjectTable instance must
 * return VBitSet instance(s) in the use of getValueAt(row, column)
 * in the TableModel.
 * 
 * eg. mytable.getColumnModel().getColumn(3).setCellEditor(new TableVBitSetEditor("MyName", tableobject.getValueAt(2, 3), MyHeaders Array of String));
 * 
 * 
 */
public class TableVBitSetEditor implements TableCellEditor 
{
  private VBitSetEditor _editor;
  private VBitSet _set;
  private String _name;
  private String[] _headers;
  private List<CellEditorListener> _editorListeners;
  
  /**
   * This class implements a VBitSet TableCellEditor.
   * To be used in the JTable:setCellEditor for an appropriate column of table. 
   * @param name name for the TableCellEditor
   * @param vbs the VBitSet instance to be edited
   * @param headers list of header names for bit labels
   */
  public TableVBitSetEditor(String name, VBitSet vbs, String[] headers) {
    _name = name;
    _set = vbs;
    _headers = headers;
    _editorListeners = new ArrayList<CellEditorListener>();

    return;
  }

  @Override
  public Component getTableCellEditorComponent(JTable table, Object value,
      boolean isSelected, int row, int column)
  {
    if(value != null && !(value instanceof VBitSet))
      throw new IllegalArgumentException("value \"" + value + "\" a '" + value.getClass() + "' is not a VBitSet!");

    VBitSet vbs = (VBitSet) value;
    _set = vbs;
    // A new editor panel is made for every edit, so check states never carry over from another
    // cell; getCellEditorValue relies on this call having happened first.
    _editor = new VBitSetEditor(_name, vbs, _headers);

    return(_editor);
  }

  @Override
  public void removeCellEditorListener(CellEditorListener l) {
    _editorListeners.remove(l);
  }

  @Override
  public void addCellEditorListener(CellEditorListener l) {
    _editorListeners.add(l);
  }

  @Override
  public void cancelCellEditing() {
    // The listeners are copied first, so a listener that removes itself while handling the event
    // does not disturb the iteration.
    List<CellEditorListener> list = new ArrayList<CellEditorListener>(_editorListeners);
    Iterator<CellEditorListener> iter = list.iterator();
    while(iter.hasNext())
    {
      iter.next().editingCanceled(new ChangeEvent(this));
    }
    return;
  }

  @Override
  public boolean stopCellEditing() {
    // This always reports success, because Save has already changed the set in place and there is
    // no validation step.
    List<CellEditorListener> list = new ArrayList<CellEditorListener>(_editorListeners);
    Iterator<CellEditorListener> iter = list.iterator();
    while(iter.hasNext()) 
    {
      iter.next().editingStopped(new ChangeEvent(this));
    }
    return(true);
  }

  @Override
  public boolean shouldSelectCell(EventObject anEvent) {
    return(true);
  }

  @Override
  public boolean isCellEditable(EventObject anEvent) {
    return(true);
  }

  @Override
  public Object getCellEditorValue() {
    return(_editor.getSet());
  }
  
  @SuppressWarnings("serial")
  private class VBitSetEditor extends JPanel
  {
    private VBitSet _vbs;
    private JCheckBox[] _boxes;
    private JPanel _vbsPanel;
    private String[] _headers;
    private JPopupMenu _jpm;
    private JTextField _dataField;
    private JButton _editBtn;
    
    public VBitSetEditor(String n, VBitSet vbs, String[] headers) {
      super(new GridBagLayout());
      _headers = headers;
      int bnum = _headers.length;
      // With a null set the editor makes a new VBitSet from 0 and the header count, so the boxes
      // and render still have a set to read.
      if (vbs != null) {
        _vbs = vbs;
      }
      else {
        _vbs = new VBitSet(0, bnum);
      }
      _dataField = new JTextField();
      _dataField.setEditable(false);
      _jpm = new JPopupMenu();
      _vbsPanel = new JPanel(new GridBagLayout());
      JPanel pnlC = new JPanel(new GridBagLayout());
      JPanel pnlS = new JPanel(new GridBagLayout());
      _boxes = new JCheckBox[bnum];
      setName(n);
      int row = 0, col = 0;
      // Boxes fill four to a grid row, starting at row 1: col is i % 4 and the row advances after
      // column 3, so six headers put boxes 0 to 3 on row 1 and boxes 4 and 5 on row 2.
      for (int i = 0; i < bnum; i++) {
        _boxes[i] = new JCheckBox(_headers[i]);
        col = i % 4;
        pnlC.add(_boxes[i], new GBC(col, row+1, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE));
        if (_vbs.get(i)) {
          _boxes[i].setSelected(true);
        }
        if(col+1 > 3) row += 1;
      }
      
      // creating actions
      pnlS.add(new JButton(new AbstractAction("Save") {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Save writes the ticks into _vbs itself, which is the object that came from the cell,
          // so that object changes in place.
          setValues(_vbs, _boxes);
          _dataField.setText(render());
          _jpm.setVisible(false);
        }
      }));
      JButton cancel = new JButton(new AbstractAction("Cancel") {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Cancel only hides the popup; the set stays as it was, though the boxes keep their
          // ticks until the next Save or a new editor.
          _jpm.setVisible(false);
        }
      });
      cancel.setMnemonic(KeyEvent.VK_C);
      pnlS.add(cancel);
      
      // build panel
      _vbsPanel.add(pnlC, new GBC(0, 0, 1, 1, 1.0, 1.0,
          GridBagConstraints.WEST, GridBagConstraints.BOTH));
      // Row 100 simply places the buttons below the check boxes, because GridBagLayout leaves the
      // empty rows in between with no height.
      _vbsPanel.add(pnlS, new GBC(0, 100, 1, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.BOTH));
      
      // build popupmenu with panel
      _jpm.add(_vbsPanel);
      // resize popupmenu
      _jpm.pack();
      
      // click button to show popupmenu
      _editBtn = new JButton(new AbstractAction("Edit") {
        @Override
        public void actionPerformed(ActionEvent e) {
          // The popup opens at the editor's left edge, 10 pixels below its top.
          _jpm.show(VBitSetEditor.this, 0, 10);
        }
      });

      add(_dataField, new GBC(0, 0, 1, 1, 1.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL));
      add(_editBtn, new GBC(1, 0, 1, 1, 0.0, 0.0,
          GridBagConstraints.EAST, GridBagConstraints.NONE));
      
      _dataField.setText(render());
    }
    
    public VBitSet getSet() {
      return(_vbs);
    }
    
    public String render() {
      String retStr = "";
      for(int i = 0; i < _vbs.size(); i++) {
        if(_vbs.get(i)) {
          // Each set bit adds a space and its header, so bits 0 and 2 with headers A, B and C give
          // " A C" with a leading space; when no bit is set the result is --none--.
          retStr += " " + _headers[i];
        }
      }
      if(!retStr.isEmpty()) return(retStr);
      else return("--none--");
    }
    
    /**
     * Sets values for VBitSet via all CheckBoxes
     * 
     * @param vbs VBitSet instance to be checked
     * @param boxes all CheckBoxes with settings
     */
    public void setValues(VBitSet vbs, JCheckBox[] boxes) {
      if(vbs == null || boxes == null) return;
      // The loop runs over the set's size and indexes boxes with the same j, so boxes must be at
      // least that long.
      for (int j = 0; j < vbs.size(); j++)
      {
        if (boxes[j].isSelected())
          vbs.set(j, true);
        else
          vbs.set(j, false);
      }
      return;
    }
  }
}
