/*
 * Holds one invoice line (amount, service name and date, patient and payor id) and presents it as
 * a table row. The static column methods and getTableField share column indices 0 to 2, so the
 * date, service and amount columns must stay in the same order in all of them.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.gui.table.RenderLocalDate;
import dvns.gui.table.TableObject;

import org.joda.time.LocalDate;

public class InvoiceEntry implements Id, TableObject, Comparable<InvoiceEntry> {

	private int _id, _invoice, _payor;
	private float _amount;
	private String _serviceName;
	private LocalDate _serviceDate;
	private Patient _patient;
	private boolean _needSync = false;

	public InvoiceEntry(int id, int invoice, float amount, Patient patient, int payor, String serviceName, LocalDate serviceDate, boolean needSync) {
		_id = id;
		_invoice = invoice;
		_amount = amount;
		_patient = patient;
		_payor = payor;
		_serviceName = serviceName;
		_serviceDate = serviceDate;
		_needSync = needSync;
	}

	@Override
	public int getId() {
		return _id;
	}

	public int getInvoice() {
		return _invoice;
	}

	public int getPayor() {
		return _payor;
	}

	public float getAmountDue() {
		return _amount;
	}

	public String getServiceName() {
		return _serviceName;
	}

	public LocalDate getServiceDate() {
		return _serviceDate;
	}

	public Patient getPatient() {
		return _patient;
	}

	@Override
	public int compareTo(InvoiceEntry entry) {
		// Negating the other patient's comparison against this one orders entries by patient in
		// the same direction as this patient's own compareTo.
		return 0 - entry.getPatient().compareTo(_patient);
	}

	private static final String[] _headers = { "Date", "Service", "Amount" };
	public static int getTableColumnCount() { return _headers.length;	}
	/**
	 * Unknown columns fall back to Object.class, while getTableColumnName throws for any index
	 * outside the header array.
	 */
	public static Class getTableColumnClass(int column) {
		switch (column) {
			case 0:
				return RenderLocalDate.class;
			case 1:
				return String.class;
			case 2:
				return Float.class;
		}
		return Object.class;
	}
	public static String getTableColumnName(int column) {
		return _headers[column];
	}
	@Override
	public Object getTableField(int column) {
		switch (column){
			case 0:
				return _serviceDate;
			case 1:
				return _serviceName;
			case 2:
				// The float is boxed to Float, which matches the class given for column 2.
				return _amount;
			default:
				return "unknown";
		}
	}
	public static int getTableColumnWidth(int i) {
		switch (i){
			case 0:
				return 60;
			case 1:
				return 500;
			case 2:
				return 60;
			default:
				return -1;
		}
	}

}
