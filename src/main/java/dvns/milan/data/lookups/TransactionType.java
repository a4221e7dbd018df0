/*
 * Holds one transaction type (an id, a string code and a display name) and loads the set from the
 * server with load. load sends the request, handles the reply header, and reads id-prefixed
 * records until a zero id. It then adds the id 0 "Not Discharged" entry from getBogus, sorts with
 * IdUtils.OrderById and returns a read-only list. getAPSCode turns the stored string code into an
 * int.
 */
package dvns.milan.data.lookups;

import dvns.data.Id;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Transaction type lookup.
 */

public class TransactionType implements Id, Serializable
    {
    private String _code;
    private String _name;
    private int _id;

    /**
     * load has already read the id; this constructor reads the code and then the name.
     */
    public TransactionType(int id, DataInput input)
            throws Exception
        {
        _id = id;
        _code = input.readUTF();
        _name = input.readUTF();
        }

    /**
     * The APSCode argument is stored as the code, so getCode returns it unchanged and getAPSCode
     * parses it.
     */
    public TransactionType(int id, String APSCode, String name)
        {
        _id = id;
        _code = APSCode;
        _name = name;
        }

    public int getId()
        {
        return _id;
        }

    /**
     * Parses the code as a decimal int. For example, "07" gives 7 and the getBogus code "0" gives
     * 0. A code that is not a whole number, or null, throws NumberFormatException on every call.
     */
    public int getAPSCode()
        {
        int retVal = 0;
        retVal = retVal + new Integer(_code).intValue();
        return retVal;
        }

    public String getName()
        {
        return _name;
        }

    public String getCode()
        {
        return _code;
        }

    public String toString()
        {
        return _name;
        }

    /**
     * Equality rests on the id alone, so any id 0 object equals the added "Not Discharged" entry.
     */
    public boolean equals(Object obj)
        {
        if (obj == this)
            {
            return true;
            }
        if (obj == null)
            {
            return false;
            }
        if (!(obj instanceof TransactionType))
            {
            return false;
            }
        TransactionType option = (TransactionType) obj;
        if (_id != option._id)
            {
            return false;
            }
        return true;
        }

    // placeholder entry with id 0 for "not discharged"
    public static TransactionType getBogus()
        {
        return new TransactionType(0, "0", "Not Discharged");
        }

    public static List<TransactionType> load(HTTPComm link)
            throws Exception
        {
        link.getOutput("Milan_GetTransactionType", 1);

        DataInput input = link.getInput();
        Transaction.processReturnHeader(input, 1);

        List<TransactionType> retVal = new ArrayList<TransactionType>();
        int id;
        // a zero id ends the list
        while ((id = input.readInt()) != 0)
            {
            retVal.add(new TransactionType(id, input));
            }
        // Added after the loop, since a zero id from the server only ends the data; the sort then
        // places this entry by its id among the rest.
        retVal.add(getBogus());
        Collections.sort(retVal, new IdUtils.OrderById());
        return Collections.unmodifiableList(retVal);
        }
    }
