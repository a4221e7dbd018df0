/*
 * Adapts a List of TableObject rows to a Swing table model, in which each cell is the row's
 * getTableField value. Column count, names, classes, widths and editability come from a
 * TableObject.Cols object when one is given; otherwise they come from public static methods looked
 * up by reflection on a prototype class, taken from the constructor or from the first list
 * element. createTable wires a JTable to the model with class-based renderers, column widths,
 * header-click sorting and a Copy popup item. Sorting reorders the backing list itself, so a row
 * index in the table is also the index in the list.
 */
package dvns.gui.table;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The TableObjectModel class provides an easy way to create a JTable
 * from a List of Objects that implement the TableObject interface
 */
public class TableObjectModel <T extends TableObject> 
        extends AbstractTableModel 
{
    private JTable _table;
    /**
     * Flips after each header-click sort; true means the next plain click sorts descending.
     */
    private boolean _reverse;
    /**
     * Class whose static methods describe the columns; unused when _cols is set.
     */
    private Class<? extends TableObject> _prototype;
    private TableObject.Cols _cols;
    /**
     * The caller's list is kept as given, not copied, so sorting and row edits change that list.
     */
    private List<T> _objects;

    // TableObjectModel( Class ) / TableObjectModel( List )

    public TableObjectModel( Class<T> prototype ) {
        // Collections.emptyList cannot be changed, so rows can only be added after setList
        // supplies a changeable list.
        this( prototype, Collections.<T>emptyList());
    }
    
    public <L extends List<T>>
    TableObjectModel( Class<T> prototype, L list ) {
        _prototype = prototype;
        _objects = list;
    }
    
    public <L extends List<T>>
    TableObjectModel( L list ) {
        _objects = list;
        // The list must have at least one element, since get(0) throws on an empty list; the
        // prototype is the runtime class of that first element.
        _prototype = _objects.get(0).getClass();
    }

    // TableObjectModel( Cols )

    public TableObjectModel( TableObject.Cols cols ) {
        this( cols, Collections.<T>emptyList());
    }
    
    public <L extends List<T>>
    TableObjectModel( TableObject.Cols cols, L list ) {
        _cols = cols;
        _objects = list;
    }
    
    // createTable: non-interactive

    public JTable createTable() {
        return createTable( false );
    }

    // createTable: interactive

    public JTable createTable( boolean enableInteractive ) {
        // Renderers are set before widths and sorting; the popup item copies the text of the cell
        // under the mouse to the system clipboard.
        JTable table = new JTable( this );
        setTableRenderers( table, enableInteractive );
        setColumnWidths(   table );
        enableSorting(     table );
        TablePopupMenu.addMenuItem(table, new TableMenuCopy());
        return table;
    }

    static public void setTableRenderers( JTable table ) {
        setTableRenderers( table, false ) ;
    }

    static public void setTableRenderers( JTable table, boolean enableInteractive ) {
        // Each renderer is used for columns whose getColumnClass returns exactly that class.
        table.setDefaultRenderer( RenderDateNonTime.class, RenderDateNonTime.getRenderer()  );
        table.setDefaultRenderer( RenderDateTime.class,    RenderDateTime.getRenderer()     );
        table.setDefaultRenderer( RenderDateTimeNoSec.class,RenderDateTimeNoSec.getRenderer() );
        table.setDefaultRenderer( RenderLocalDate.class,    RenderLocalDate.getRenderer() );
        table.setDefaultRenderer( RenderDateTimeNoTime.class,RenderDateTimeNoTime.getRenderer() );
        table.setDefaultRenderer( TimeStamp.class,         TimeStamp.getRenderer() );

        if( enableInteractive ) {
            // A cell whose value is a Component is painted as that component; any other value gets
            // the default rendering.
            table.setDefaultRenderer( Component.class, new DefaultTableCellRenderer() {
                    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                        if( value instanceof Component ) {
                            return (Component) value;
                        }
                        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                    }
                });

            boolean hasComponents = false;
            // The mouse listener is added only if some column class is Component or a subclass of
            // it.
            for( int column = 0; column < table.getModel().getColumnCount(); column++ ) {
                Class clazz = table.getColumnClass( column );
                if( Component.class.isAssignableFrom( clazz )) {
                    hasComponents = true;
                    break;
                }
            }
            
            if( hasComponents ) {
                // Allow access to Components
                
                // "fall through" from jtable to interactive componet.
                MouseListener forwardMouseEventsToComponent = new MouseListener() {
                        public void redirectMouseEvent(MouseEvent e) {
                            // The x position picks the view column, and the y position divided by
                            // the row height picks the row; for example y = 45 with a row height
                            // of 16 gives row 2.
                            int col = table.getColumnModel().getColumnIndexAtX(e.getX());
                            int row = e.getY() / table.getRowHeight(); // WARNING: BOGUS if rows have different heights...
                            if (row >= table.getRowCount() || row < 0 || col >= table.getColumnCount() || col < 0)
                                return;
                            Object value = table.getValueAt(row, col);
                            if (!(value instanceof Component))
                                return;
                            Component component = (Component) value;
                            // Converts the event's coordinates into the target component's own
                            // space before dispatching it.
                            MouseEvent componentEvent = SwingUtilities.convertMouseEvent(table, e, component);
                            component .dispatchEvent( componentEvent );
                            // The component appears only through the renderer, so the table is
                            // repainted to show any change the event made.
                            table.repaint();
                            // Consuming the original event when the component consumed the
                            // forwarded one keeps the table from acting on the same click.
                            if( componentEvent.isConsumed() ) {
                                e.consume();
                            }
                        }
                        
                        public void mousePressed(MouseEvent e) { 
                            redirectMouseEvent(e); 
                        }
                        
                        public void mouseReleased(MouseEvent e) { 
                            redirectMouseEvent(e); 
                        }
                        
                        public void mouseEntered(MouseEvent e) { 
                            redirectMouseEvent(e); 
                        }
                        
                        public void mouseExited(MouseEvent e) { 
                            redirectMouseEvent(e); 
                        }
                        
                        public void mouseClicked(MouseEvent e) { 
                            redirectMouseEvent(e); 
                        }
                        
                    };
                table.addMouseListener(forwardMouseEventsToComponent);
            }
        }
    }
    
    public void setColumnWidths( JTable table ) {
        // Set column widths if specified in a Cols object

        if( _cols == null ) {
            // setColumnWidths using prototype
            setColumnWidthsP( table );
            return;
        }
        
        // A width of -1 keeps the table's default; Cols.getWidth returns -1 unless overridden, so
        // only the widths a subclass supplies are applied.
        for (int i=0; i<getColumnCount(); i++) {
            int width = _cols.getWidth(i);
            if (width != -1)
                table.getColumnModel().getColumn(i).setPreferredWidth(width);
        }
    }

    public void setColumnWidthsP( JTable table ) {
        // Use the static getTableColumnWidth() method in TableObject
        try {
            // Looks up a public static getTableColumnWidth(int) on the prototype and calls it with
            // a null target once per column; if the method is absent, the default widths stay.
            Method func = _prototype.getMethod("getTableColumnWidth",new Class[] { int.class });
            for (int i=0; i<getColumnCount(); i++)
                table.getColumnModel().getColumn(i).setPreferredWidth(
                        ((Integer) func.invoke(null, new Object[]{new Integer(i)}) ).intValue());
        } catch (NoSuchMethodException x) {
            // ignore if getTableColumnWidth is not present in TableObject
        } catch (Exception x) { x.printStackTrace(); }
    }
    
    public void enableSorting(final JTable table) {
        table.setColumnSelectionAllowed( false );
        
        // sortByColumn
        table.getTableHeader().addMouseListener(new MouseAdapter() {                
                public void mouseClicked(MouseEvent e) {
                    int tableColumn = table.getColumnModel().getColumnIndexAtX(e.getX());
                    // Maps the clicked view column to its model column, so sorting still picks the
                    // right field after columns are dragged; a click past the last column gives
                    // -1.
                    int col = table.convertColumnIndexToModel(tableColumn);
                    if (e.getClickCount() == 1 && col != -1) {
                        if (_objects.size() > 0) {
                            // sort the list and refresh the table
                            Comparator<T> rowComparator = new Comparator<T>() {
                                public int compare(T r1, T r2) {
                                    // In ascending order a null key sorts before any non-null key.
                                    Comparable c1 = sortKey(r1.getTableField(col));
                                    Comparable c2 = sortKey(r2.getTableField(col));
                                    if (c1 == null && c2 == null) return 0;
                                    if (c1 == null) return -1;
                                    if (c2 == null) return 1;
                                    return c1.compareTo(c2);
                                }
                            };
                            
                            // Sorts descending when _reverse is set or Shift is held. Starting
                            // from false, plain clicks alternate ascending, descending, ascending;
                            // a Shift click sorts descending and still flips the flag, so the next
                            // plain click also sorts descending.
                            if (_reverse || (e.getModifiers() & e.SHIFT_MASK) != 0) {
                                rowComparator = new Comparator<T>() {
                                        public int compare(T r1, T r2) {
                                            Comparable c1 = sortKey(r1.getTableField(col));
                                            Comparable c2 = sortKey(r2.getTableField(col));
                                            if (c1 == null && c2 == null) return 0;
                                            // In descending order nulls go last, the reverse of
                                            // the ascending comparator.
                                            if (c1 == null) return 1;
                                            if (c2 == null) return -1;
                                            return c2.compareTo(c1);
                                        }
                                    };
                            }
                            
                            Collections.sort( _objects, rowComparator);
                            fireTableDataChanged();
                            // The flag flips after every sort of a non-empty list, whichever order
                            // was used.
                            if( _reverse )
                                _reverse = false;
                            else
                                _reverse = true;
                        }
                    }
                }
            });
    }
    
    public void setList(List<T> objectList) {
        _objects = objectList;
        // The prototype is filled in from the first element only if it is still unset, so a list
        // with a different class does not replace it.
        if (_objects != null && !_objects.isEmpty() && _prototype == null)
            _prototype = _objects.get(0).getClass();
        fireTableDataChanged();
    }
    
    public List<T> getList() {
        return _objects;
    }    


    // OVERRIDES: javax.swing.table.AbstractTableModel

    public String getColumnName(int col) {
        return _cols == null ? getColumnNameP(col) : _cols.getName(col);
    }

    public String getColumnNameP(int col) {
        try {
            // Calls a public static getTableColumnName(int) on the prototype; any failure,
            // including a missing method, gives an empty name.
            return ( _prototype.getMethod("getTableColumnName",new Class[] { int.class } ).invoke(null, new Object[]{new Integer(col)} )).toString();
        } catch(Exception x) {
            return "";
        }
    }

    public int getRowCount() {
        return _objects.size();
    }

    public int getColumnCount() {
        return _cols == null ? getColumnCountP() : _cols.getCount();
    }

    // get the ColumnCount from the prototype class
    
    public int getColumnCountP() {
        try {
            // Calls a public static getTableColumnCount() on the prototype; on any failure the
            // stack trace is printed and the table shows no columns.
            return ((Integer) _prototype.getMethod("getTableColumnCount").invoke( null )).intValue();
        } catch( Exception x ) {
            x.printStackTrace();
        }
        return 0;
    }

    public boolean isCellEditable( int row, int col ) {
        return _cols == null ? isCellEditable_P( row, col ) : isCellEditable_COLS_P( row, col );
    }

    public boolean isCellEditable_COLS_P( int row, int col ) {
        Method m = null;
        Boolean ret = null;
        
        // A cell is editable only if both the cols object and the
        // row object allow it.
        
        try {
            // A cell is editable only if a public isCellEditable(int) found on the Cols object's
            // runtime class returns true for the column; Cols itself declares no such method, so a
            // subclass must add it.
            m = _cols.getClass().getMethod("isCellEditable",new Class[] { int.class });
        } catch(Exception x) { /* ignore */ }

        if( m == null )
            return false;
        
        try {
            ret = (Boolean) m.invoke( _cols, new Object[]{ new Integer( col )});
        } catch(Exception x) {}

        // A failed lookup, a failed call or a null result all count as not editable.
        if( ret == null || !ret.booleanValue() )
            return false;
        
        // get the object from _objects and call a method in that object
        // to determine editability...
        
        TableObject     obj = _objects.get( row );
        if( obj == null )
            return false;
        
        m   = null;
        ret = null;
        
        try {
            // The instance method is looked up on the row object's class and called on the row
            // object.
            m = obj.getClass().getMethod("isCellEditable",new Class[] { int.class } );
        } catch(Exception x) { /* ignore */ }

        if( m == null )
            return false;
        
        try {
            // The row object's own answer for the column decides last; any failure again counts as
            // not editable.
            ret = (Boolean) m.invoke( obj, new Object[]{ new Integer(col) } );
        } catch(Exception x) {}

        if( ret == null || !ret.booleanValue() )
            return false;
        
        return true;
    }

    public boolean isCellEditable_P( int row, int col ) {
        Method m = null;
        Boolean ret = null;

        try {
            // The first check is a public static canEditColumn(int) on the prototype, called with
            // a null target.
            m = _prototype.getMethod("canEditColumn",new Class[] { int.class });
        } catch(Exception x) {
            /* ignore */
        }
        
        if( m == null )
            return false;
        
        try {
            ret = (Boolean) m.invoke( null, new Object[]{ new Integer(col) } );
        } catch(Exception x) {}
        
        if( ret == null || !ret.booleanValue() )
            return false;

        // get the object from _objects and call a method in that object
        // to determine editability...
        
        TableObject     obj = _objects.get( row );
        if( obj == null )
            return false;
        
        m   = null;
        ret = null;
        
        try {
            // The per-row isCellEditable(int) is looked up on the prototype class but called on
            // the row object; if the row is not an instance of that class, the call throws, which
            // is caught and counts as not editable.
            m = _prototype.getMethod("isCellEditable",new Class[] { int.class } );
        } catch(Exception x) { /* ignore */ }

        if( m == null )
            return false;
        
        try {
            ret = (Boolean) m.invoke( obj, new Object[]{ new Integer(col) } );
        } catch(Exception x) {}

        if( ret == null || !ret.booleanValue() )
            return false;
        
        return true;
    }

    public Class getColumnClass( int col ) {
        return _cols == null ? getColumnClassP( col ) : _cols.getClass( col );
    }

    public Class getColumnClassP( int col ) {
        try {
            // Calls a public static getTableColumnClass(int) on the prototype; on failure the
            // stack trace is printed and null is returned.
            return (Class) _prototype.getMethod("getTableColumnClass",new Class[] { int.class }).invoke(null, new Object[]{ new Integer( col )} );
        } catch( Exception x ) {
            x.printStackTrace();
        }
        
        return null;
    }
    
    public Object getValueAt( int row, int col ) {
        // The row index is also the list index, so each cell is read straight from the row object.
        return _objects.get( row ).getTableField( col );
    }

    // Values that are not Comparable are sorted by their text.
    private static Comparable sortKey( Object value ) {
        // Values that are not Comparable are compared by their toString text, so two such objects
        // sort alphabetically by their text.
        return ( value == null || value instanceof Comparable ) ? (Comparable) value : value.toString();
    }
    
}
