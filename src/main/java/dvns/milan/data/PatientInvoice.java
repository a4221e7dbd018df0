/*
 * Holds one invoice for a patient and sends new or changed invoices to the server, which returns
 * the id to keep. send does nothing unless the dirty flag from the constructor's last argument is
 * true, and it clears that flag afterwards, so a second call sends nothing. The static table
 * methods and getTableField describe the same four columns, indexed 0 to 3, and must change
 * together.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.gui.table.RenderLocalDate;
import dvns.gui.table.TableObject;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataOutput;

import org.joda.time.LocalDate;

public class PatientInvoice implements Id, TableObject,Comparable<PatientInvoice>
{
    private int _id;
    private Patient _patient;
    private Facility _facility;
    private float _due;
    private float _paid;
    private LocalDate _date;
    private boolean _needSync=false;
    
    
    public PatientInvoice(int id,Patient pt,Facility fac,float due,float paid,LocalDate dte,boolean updated)
    {
        _id=id;
        _patient=pt;
        _facility=fac;
        _due=due;
        _paid=paid;
        _date=dte;
        _needSync=updated;
    }

    public int getId() {return _id;}
    public float getAmountDue() {return _due;}
    public float getPaid() {return _paid;}
    public Patient getPatient() {return _patient;}
    public Facility getFacility() {return _facility;}
    public LocalDate getInvoiceDate() {return _date;}
    
    public Object validate()
    {
        return null;
    }
    
    /**
     * Compares ids only, so two invoices with different amounts but the same id are equal; a null
     * argument returns false.
     */
    public boolean equals(PatientInvoice p)
    {
        if (p==null) return false;
        if (_id!=p._id) return false;
        
        return true;
    }
    
    @Override
    public boolean equals(Object o)
    {
        return (o instanceof PatientInvoice) && equals((PatientInvoice)o);
    }
    
    @Override
    public int hashCode()
    {
        return _id;
    }
    
    
    public void send(HTTPComm comm) throws Exception
    {
        if (!_needSync) return;
        Transaction.log("Milan_PutPatientInvoice",1,"Send");
        DataOutput data=comm.getOutput("Milan_PutPatientInvoice",1);
        // The write order is the format the server reads: the date as an SQL date string, then
        // patient id, amount due and amount paid; the facility and current id are not sent.
        data.writeUTF(DateUtils.formatSQLDate(_date));
        data.writeInt(_patient.getId());
        data.writeFloat(_due);
        data.writeFloat(_paid);
        
        Transaction.ReturnHeader t=Transaction.processReturnHeader(comm.getInput(),1);

        // The server's detail code becomes this invoice's id, so an invoice built with a
        // placeholder id gets its real one here.
        _id=t.detailCode;
        _needSync=false;
    }
    
    public int compareTo(PatientInvoice invoice) {
        // Every invoice compares as equal, so a stable sort leaves invoices in their existing
        // order.
        return 0;
    }
    
    //
    // TABLE RENDERER METHODS
    //
    private static final String[ ] _headers = {"InvoiceID","Date","Due","Paid"};

    
    public static int getTableColumnCount() { return _headers.length; }

    public static Class getTableColumnClass(int column)
    {
        switch(column)
        {
            case 0: return Integer.class;       // InvoiceID
            case 1: return RenderLocalDate.class;// Date
            case 2: return Float.class;                // Due
            case 3: return Float.class;                // Paid
            default: return Object.class;
        }
    }

    public static String getTableColumnName(int column)
    {
        // There is no bounds check here, so a column outside 0 to 3 throws
        // ArrayIndexOutOfBoundsException instead of falling back to a default.
        return _headers[column];
    }
    
    public Object getTableField(int column)
    {
        switch(column)
        {        
            // Primitives are autoboxed, so the id comes back as an Integer and the amounts as
            // Float, matching the classes reported for columns 0, 2 and 3.
            case 0: return _id;         // InvoiceID
            case 1: return _date;       // Date
            case 2: return _due;        // Due
            case 3: return _paid;       // Paid
            default: return "unknown";
        }
    }
    public static int getTableColumnWidth(int column)
    {
        switch(column)
        {
            case 0: return 5;       // InvoiceID
            case 1: return 500;     // Date
            case 2: return 50;      // Due
            case 3: return 50;      // Paid
            default: return -1;
        }
    }
    
   
}
