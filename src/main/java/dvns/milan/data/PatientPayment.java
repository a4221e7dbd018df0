/*
 * Holds one patient payment, with its amount, date, payor name and pay method, and presents it as
 * a five-column table row. Either constructor sets every field, and the String form parses the
 * amount itself. The static table methods and getTableField index the same columns 0 to 4, so a
 * new column needs a header, a class, a field case and a width added together.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.gui.table.RenderLocalDate;
import dvns.gui.table.TableObject;
import dvns.milan.editors.PaymentEntryDialog;

import org.joda.time.LocalDate;

/**
 * PatientPayment represents a payment made by the patient.
 */
public class PatientPayment implements Id, TableObject,Comparable<PatientPayment>
{
    /**
     * A server or placeholder id; equals and hashCode depend on this field alone.
     */
    private int _id;
    private Patient _patient;
    private Facility _facility;
    private float _amountPaid;
    private LocalDate _date;
    private String _payorName;
    private PaymentEntryDialog.PayMethod _method;
    private boolean _needSync=false;
    
    /** PatientPayment
     * Constructor, used when creating a new payment or reading one from the database.
     * @param id - id of this payment
     * @param pt - patient for payment
     * @param fac - facility for payment
     * @param pay - amount of this payment
     * @param dte - date of payment
     * @param meth - method of payment
     * @param payor - name of the payor
     * @param updated - whether the payment still needs to be synced to the server
     */
    public PatientPayment(int id,Patient pt,Facility fac,float pay,LocalDate dte,PaymentEntryDialog.PayMethod meth,String payor,boolean updated)
    {
        _id=id;
        _patient=pt;
        _facility=fac;
        _amountPaid=pay;
        _date=dte;
        _method=meth;
        _payorName=payor;
        _needSync=updated;
    }
    public PatientPayment(int id,Patient pt,Facility fac,String pay,LocalDate dte,PaymentEntryDialog.PayMethod meth,String payor,boolean updated)
    {
        _id=id;
        _patient=pt;
        _facility=fac;
        // The amount is parsed with Float's String constructor, so "12.50" becomes 12.5f, while
        // null throws NullPointerException and text such as "12,50" throws NumberFormatException
        // instead of giving zero.
        _amountPaid=new Float(pay);
        _date=dte;
        _method=meth;
        _payorName=payor;
        _needSync=updated;
    }

    /** getId - returns the id of this payment */
    public int getId() {return _id;}
    
    /** getAmountPaid - returns the amount of this payment */
    public float getAmountPaid() {return _amountPaid;}
    
    /** getPayorName - returns the name of the payor of this payment */
    public String getPayorName() {return _payorName;}
    
    /** getPatient - returns the patient of this payment */
    public Patient getPatient() {return _patient;}
    
    /** getFacility - returns the facility of this payment */
    public Facility getFacility() {return _facility;}

    /** getPaymentDate - returns the date of this payment */
    public LocalDate getPaymentDate() {return _date;}
    
    /** getPaymentMethod - returns the method of this payment */
    public PaymentEntryDialog.PayMethod getPaymentMethod() {return _method;}

    /** validate - no checks are made, always returns null */
    public Object validate()
    {
        return null;
    }
    
    /** equals
     * Test to see if two payments are the same, compared by id.
     */
    public boolean equals(PatientPayment p)
    {
        // A null argument returns false rather than throwing, and two payments with the same id
        // are equal even when their amount, date or payor differ.
        if (p==null) return false;
        if (_id!=p._id) return false;
        
        return true;
    }
    
    @Override
    public boolean equals(Object o)
    {
        return (o instanceof PatientPayment) && equals((PatientPayment)o);
    }
    
    /** hashCode
     * returns a hashCode based on the payment id, matching the way equals works
     */
    @Override
    public int hashCode()
    {
        // Equal ids give equal hashes, so payments that are equal under equals land in the same
        // hash bucket.
        return _id;
    }
    
    
    
    /** compareTo
     * All payments compare as equal.
     */
    public int compareTo(PatientPayment payment) {
        // Because every pair compares equal, a stable sort such as Collections.sort keeps payments
        // in the order they were added.
        return 0;
    }
    
    //
    // TABLE RENDERER METHODS
    //
    private static final String[ ] _headers = {"PaymentID","Date","Payment Amount","Payment Method","Name of Payor"};

    
    public static int getTableColumnCount() { return _headers.length; }

    public static Class getTableColumnClass(int column)
    {
        switch(column)
        {
            case 0: return Integer.class;       // Pay id
            case 1: return RenderLocalDate.class;// Pay Date
            case 2: return Float.class;                // Amount
            // Reports the PayMethod enum class, so column 3 receives the enum constant itself from
            // getTableField rather than its text.
            case 3: return PaymentEntryDialog.PayMethod.class;             // Method
            case 4: return String.class;         // name of payor
            default: return Object.class;
        }
    }

    public static String getTableColumnName(int column)
    {
        // Indexes the headers array directly, so any column outside 0 to 4 throws
        // ArrayIndexOutOfBoundsException rather than falling back.
        return _headers[column];
    }
    
    public Object getTableField(int column)
    {
        switch(column)
        {
            case 0: return _id;         // id
            case 1: return _date;       // PayDate
            case 2: return _amountPaid; // Amount
            case 3: return _method;     // Method
            case 4: return _payorName;  //Name of Payor
            // Indexes outside 0 to 4 give the text "unknown" rather than null.
            default: return "unknown";
        }
    }
    public static int getTableColumnWidth(int column)
    {
        switch(column)
        {
            case 0: return 5;       // PaymentID
            case 1: return 200;     // Date
            case 2: return 50;      // Amount
            case 3: return 150;     // Payment Method
            case 4: return 150;     // Name of Payor
            // -1 marks an index past the last column.
            default: return -1;
        }
    }
        
}
