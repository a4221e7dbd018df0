/*
 * Holds one payroll line: a service with its date, patient, code, payor, units, mileage, duration,
 * rate and amount. It also describes how such lines appear as rows of a nine-column table. The
 * static column methods give the headers, types and widths, and getTableField returns the value
 * for each column. compareTo sorts lines by payor, then name, then patient, then start time, then
 * whole units. The rate, basis, rate method, detail type and id are kept for callers but are not
 * shown in the table.
 */
package dvns.milan.editors;

import dvns.gui.table.RenderDateTimeNoTime;
import dvns.gui.table.TableObject;
import dvns.milan.data.Code;
import dvns.milan.data.Facility;
import dvns.milan.data.Patient;
import dvns.milan.data.Payor;
import dvns.milan.data.Payscale2;

import org.joda.time.DateTime;

public class PayrollDetail2 implements Comparable<PayrollDetail2>, TableObject {
  private int _id;
  private int _service;
  private int _sequence;
  private float _units;
  private float _mileage;
  private float _duration;
  private float _amount;
  private float _rate;
  private DateTime _start;
  private Code _code;
  private Patient _patient;
  private Payor _payor;
  private Facility _facility;
  private String _name;
  private DetailType _dType;
  private Payscale2.Basis _basis;
  private String  _rateMethod;

  /**
   * Note the order of the float arguments: duration comes before units and miles, while the fields
   * are assigned in a different order below.
   */
  public PayrollDetail2(DetailType type, Payscale2.Basis basis, int id, int service, float duration, float units, float miles, float rate, float amount,
                       DateTime start, Code code, Payor payor, Patient patient, Facility facility, String name, String rateMethod) {
    _id = id;
    _service = service;
    _units = units;
    _duration = duration;
    _mileage = miles;
    _amount = amount;
    _dType = type;
    _basis = basis;
    _rate = rate;
    _start = start;
    _code = code;
    _payor = payor;
    _patient = patient;
    _facility = facility;
    _name = name;
    _rateMethod = rateMethod;    
  }

  public int getId() {
    return _id;
  }
  
  public int getService() {
    return _service;
  }

  public int getSequence() {
    return _sequence;
  }

  public float getUnits() {
    return _units;
  }

  public float getDuration() {
    return _duration;
  }

  public float getMileage() {
    return _mileage;
  }

  public float getRate() {
    return _rate;
  }

  public float getAmount() {
    return _amount;
  }
  
  public DateTime getStart() {
    return _start;
  }

  public Code getCode() {
    return _code;
  }

  public Payor getPayor() {
    return _payor;
  }

  public Patient getPatient() {
    return _patient;
  }

  public Facility getFacility() {
    return _facility;
  }

  public String getName() {
    return _name;
  }
  
  public Payscale2.Basis getBasis() {
    return _basis;
  }
  
  public String getRateMethod() {
    return _rateMethod;
  }

  /**
   * Each key is compared only when all earlier keys tie. A null payor, name or start on this
   * object throws when the sort reaches its key.
   */
  @Override
  public int compareTo(PayrollDetail2 other) {
    int comp;
    comp = _payor.compareTo(other.getPayor());
    if (comp != 0)
      return comp;
    comp = _name.compareTo(other.getName());
    if (comp != 0)
      return comp;
    comp = _patient.compareTo(other.getPatient());
    if (comp != 0)
      return comp;
    comp = _start.compareTo(other.getStart());
    if (comp != 0)
      return comp;
    else
      return (int) _units - (int) other.getUnits();
  }

  /**
   * The array order fixes the column indices used by every static column method and by
   * getTableField.
   */
  private static final String[] _headers = {
    "Note ID",
    "Date",
    "Patient",
    "Service",
    "Payor",
    "Hours",
    "Units",
    "Miles",
    "Amount"
  };
  public static int getTableColumnCount() {
    return _headers.length;
  }

  public static Class getTableColumnClass(int col) {
    switch (col) {
    case 0: return Integer.class;
    // Column 1 reports RenderDateTimeNoTime as its class, while getTableField returns the DateTime
    // itself for that column.
    case 1: return RenderDateTimeNoTime.class;
    case 2: return String.class;
    case 3: return String.class;
    case 4: return String.class;
    case 5: return Float.class;
    case 6: return Float.class;
    case 7: return Float.class;
    case 8: return Float.class;
    default:
      // Indices outside 0-8 return null here, width 0 from getTableColumnWidth and "unknown" from
      // getTableField. getTableColumnName instead throws ArrayIndexOutOfBoundsException.
      return null;
    }
  }

  public static String getTableColumnName(int col) {
    return _headers[col];
  }

  public static int getTableColumnWidth(int col) {
    switch (col) {
    case 0: return 60;
    case 1: return 160;
    case 2: return 120;
    case 3: return 260;
    case 4: return 100;
    case 5: return 40;
    case 6: return 40;
    case 7: return 40;
    case 8: return 40;
    default: return 0;
    }
  }

  public Object getTableField(int col) {
    switch (col) {
    // Column 0, headed "Note ID", returns the service number, not _id. The float columns are
    // autoboxed to Float to match getTableColumnClass.
    case 0: return _service;
    case 1: return _start;
    case 2: return _patient;
    case 3: return _code;
    case 4: return _payor;
    case 5: return _duration;
    case 6: return _units;
    case 7: return _mileage;
    case 8: return _amount;
    default:
      return "unknown";
    }
  }
  
  /**
   * Each constant has a numeric id from 1 to 7 and a label, which toString returns.
   */
  public enum DetailType {
    REVISION(1, "Revision"),
    DELETE(2, "Delete"),
    WRITEOFF(3, "WriteOff"),
    PAID(4, "Paid"),
    VOID(5, "Void"),
    PAYROLL(6, "Payroll"),
    ADJUST(7, "Adjust");

    private int _id;
    private String _desc;

    DetailType(int id, String desc) {
      _id = id;
      _desc = desc;
    }

    public int getId() {
      return _id;
    }

    @Override
    public String toString() {
      return _desc;
    }
  }
}
