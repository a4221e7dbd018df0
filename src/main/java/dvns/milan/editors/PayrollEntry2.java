/*
 * Holds one summary row of a payroll table: an id, a description, a quantity with its unit label,
 * and a value. Rows sort by ascending id, and getTableField maps five column indices onto these
 * fields.
 */
package dvns.milan.editors;

import dvns.gui.table.TableObject;

public class PayrollEntry2 implements Comparable<PayrollEntry2>, TableObject {
  private int _id;
  private String _descr;
  private float _quantity;
  private float _value;
  private String _unitsDescr;

  /**
   * quantity is a boxed Float that is unboxed into a primitive, so a null quantity throws
   * NullPointerException.
   */
  public PayrollEntry2(int serviceId, String descr, Float quantity, String unitsDescr, float value) {
    _id = serviceId;
    _descr = descr;
    _quantity = quantity;
    _unitsDescr = unitsDescr;
    _value = value;
  }

  public int getID() {
    return _id;
  }

  public String getDescr() {
    return _descr;
  }

  public float getQuantity() {
    return _quantity;
  }

  public String getUnitsDescr() {
    return _unitsDescr;
  }

  public float getValue() {
    return _value;
  }

  @Override
  public int compareTo(PayrollEntry2 other) {
    // A plain subtraction gives ascending id order: ids 3 and 7 give -4, so 3 sorts first.
    return _id - other.getID();
  }

  private static final String[] _detailHeaders = {
    "ID",
    "Descr",
    "Quantity",
    "Units",
    "Amount"
  };

  public static int getTableColumnCount() {
    return _detailHeaders.length;
  }

  public static Class getTableColumnClass(int col) {
    // Every column reports Object, whatever value getTableField returns for it.
    return Object.class;
  }

  public static String getTableColumnName(int column) {
    return _detailHeaders[column];
  }

  @Override
  public Object getTableField(int fld) {
    switch (fld) {
    case 0: return _id;
    case 1: return _descr;
    case 2: return _quantity;
    case 3: return _unitsDescr;
    case 4: return _value;
    default: return "unknown";
    }
  }
}
