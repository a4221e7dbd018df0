package dvns.gui.table;

public interface TableObject {
    public Object getTableField(int col);

    /**
     * The column count, name, and class information can be defined
     * in an explicit specification instead of in the TableObject
     * subclasses themselves.
     */
    public static abstract class Cols {
        /**
         * Used in place of the static methods on the row class when a model is built from Cols.
         */
        public abstract int getCount();
        public abstract Class getClass(int col);
        public abstract String getName(int col);
        /**
         * Returning -1 keeps the table's default width for that column.
         */
        public int getWidth(int col) { return -1; }
    }
}
