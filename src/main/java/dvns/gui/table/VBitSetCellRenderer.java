/*
 * Turns a VBitSet cell value into label text by listing the header of each set bit, and otherwise
 * relies on DefaultTableCellRenderer for the cell's appearance.
 */
package dvns.gui.table;

import dvns.data.VBitSet;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

@SuppressWarnings("serial")
/**
 * A VBitSet Cell Renderer.
 * Intended use is to add this renderer to the appropriate column
 * of a TableObjectTable instance.
 * The RowObject used in the TableObjectModel
 * associated with the TableObjectTable instance must
 * return VBitSet instance(s) in the use of getValueAt(row, column)
 * in the TableModel.
 * 
 * A bit is to be represented as a cell with availble headers/labels,
 * headers/labels are showed in order. "--none--" should be displayed
 * as sign of all off.
 */
public class VBitSetCellRenderer extends DefaultTableCellRenderer {
  private String[] _headers;
  
  /**
   * This class implements a VBitSet TableCellRenderer.
   */
  public VBitSetCellRenderer(String[] headers) {
    _headers = headers;
    
    return;
  }

  public String render(Object o) {
    String retStr = "";
    VBitSet vbs = null;
    if(o != null) {
      vbs = (VBitSet) o;
    } else {
      // A null value gets a new VBitSet from 0 and the header count; the renderer path passes
      // null values of empty cells through to here.
      vbs = new VBitSet(0, _headers.length);
    }

    // With headers X, Y and Z and only bit 1 set, the text is " Y"; because bit i indexes
    // _headers, the set must be no longer than the header array.
    for(int i = 0; i < vbs.size(); i++) {
      if(vbs.get(i)) {
        retStr += " " + _headers[i];
      }
    }
    if(!retStr.isEmpty()) return(retStr);
    else return("--none--");
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
      boolean hasFocus, int row, int column)
  {
    if(value != null && !(value instanceof VBitSet)) {
      throw new IllegalArgumentException("value \"" + value + "\" a '" + value.getClass() + "' is not a VBitSet!");
    }
    
    // The superclass call sets the colours, font and selection state, and only its text is
    // replaced afterwards.
    Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    JLabel l = (JLabel) c;
    l.setText(render(value));
    
    return c;
  }
}
