/*
 * Holds one TPR row (a PA id tied to a patient, an expiry date, a contact and writer user, a
 * facility and internal comments) and exposes it to a table view. load() requests the
 * CMH_GetTPRList transaction and decodes a stream of records into instances, using the Session to
 * turn ids into Patient, User and Facility objects. It returns them sorted by expiry date. The
 * four static column methods and getTableField share column indexes 0 to 6, so adding a column
 * means changing all five switches and the count together.
 */
package dvns.milan.data;

import dvns.gui.table.RenderLocalDate;
import dvns.gui.table.TableObject;
import dvns.util.HTTPComm;
import dvns.util.IntDate;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDate;

public class TPR implements Serializable, TableObject, HasPatient, Comparable<TPR>
{
    private int _pa;
    private Patient _patient;
    private Facility _facility;
    private User _contact;
    private User _writer;
    private LocalDate _thru;
    private String _intComments;

    private TPR
        ( int pa
        , Patient patient
        , LocalDate thru
        , User contact
        , User writer
        , Facility facility
        , String intComments
        )
    {
        _pa = pa;
        _facility = facility;
        _patient = patient;
        _contact = contact;
        _writer = writer;
        _intComments = intComments;
        _thru = thru;
    }

    public String toString()
    {
        return _patient + ": " + _pa + ", " + _thru;
    }

    public Patient getPatient()
    {
        return _patient;
    }

    /**
     * Orders by the _thru date alone, earliest first; two records with the same date compare as 0
     * whatever their patient or PA id.
     */
    public int compareTo(TPR tpr)
    {
        return _thru.compareTo(tpr._thru);
    }

    static public int getTableColumnCount()
    {
        return 7;
    }
    
    static public Class getTableColumnClass(int column)
    {
        switch (column)
        {
            case 0: return String.class;
            case 1: return String.class;
            case 2: return RenderLocalDate.class;
            case 3: return String.class;
            case 4: return String.class;
            case 5: return String.class;
            case 6: return String.class;
        }
        // Only this column method throws on an unknown index; the name, width and field methods
        // return a fallback value instead.
        throw new RuntimeException("Invalid column");
    }
    
    static public String getTableColumnName(int column)
    {
        switch (column)
        {
            case 0: return "Client";
            case 1: return "PA Id";
            case 2: return "Expires";
            case 3: return "Contact";
            case 4: return "Writer";
            case 5: return "Facility";
            case 6: return "Internal Comments";
        }
        return "Invalid column";
    }
    
    /**
     * Contact and Writer fall through to the same 175 width; an unknown column gives -1.
     */
    static public int getTableColumnWidth(int column)
    {
        switch (column)
        {
            case 0: return 150;
            case 1: return 75;
            case 2: return 100;
            case 3:
            case 4: return 175;
            case 5: return 150;
            case 6: return 300;
        }
        return -1;
    }

    public Object getTableField(int column)
    {
        switch (column)
        {
            case 0: return this._patient.toString();
            case 1: return this._pa;
            case 2: return this._thru;
            case 3: return this._contact.toString();
            case 4: return this._writer.toString();
            case 5: return this._facility.toString();
            case 6: return this._intComments;
        }
        return "Invalid column";
    }

    static public List<TPR> load
        ( Session session
        , HTTPComm comm
        ) throws Exception
    {
        // Version 1 of the request is opened and the reply header is processed before any record
        // is read, so the next readInt lands on the first PA id.
        comm.getOutput("CMH_GetTPRList", 1);
        DataInput input = comm.getInput();
        Transaction.processReturnHeader(input, 1);

        int pa;
        List<TPR> list = new ArrayList<TPR>();
        // Records repeat until a PA id of 0, which ends the list and is not itself a record. The
        // fields after each PA id must be read in exactly this order: patient id, expiry date as
        // an int, contact user id, writer user id, facility id, then a UTF comment string.
        while ((pa = input.readInt()) != 0)
        {
            TPR tpr = 
                new TPR
                    ( pa
                    , session.getPatient(input.readInt())
                    , new LocalDate(IntDate.Int2Date(input.readInt()))
                    , session.getUser(input.readInt())
                    , session.getUser(input.readInt())
                    , session.getFacility(input.readInt())
                    , input.readUTF()
                    );
            list.add(tpr);
        }
        // Sorting uses compareTo, so the returned list runs from the earliest expiry date to the
        // latest.
        Collections.sort(list);
        return list;
    }
}
