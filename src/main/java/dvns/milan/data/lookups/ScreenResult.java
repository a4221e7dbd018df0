/*
 * Holds one screening result entry (an id, an APS code and a display name) and loads all entries
 * from the server with load. load sends the request, handles the reply header, and then reads
 * id-prefixed records until a zero id. The stream constructor reads each record's two strings. The
 * entries are sorted with IdUtils.OrderById and returned as a read-only list, so callers share one
 * fixed set per load.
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

//  **********************************************************************
//
//                     ScreenResult
//
//  **********************************************************************

public class ScreenResult implements Id, Serializable
    {
    private int _id;
    private String _APSCode;
    private String _name;

    /**
     * The id is supplied by load; the APS code is read before the name, matching the order the
     * server writes them.
     */
    public ScreenResult(int id, DataInput input)
            throws Exception
        {
        _id = id;
        _APSCode = input.readUTF();
        _name = input.readUTF();
        }

    public ScreenResult(int id, String APSCode, String name)
        {
        _id = id;
        _APSCode = APSCode;
        _name = name;
        }

    public int getId()
        {
        return _id;
        }

    public String getName()
        {
        return _name;
        }

    public String getAPSCode()
        {
        return _APSCode;
        }

    public String toString()
        {
        return _name;
        }

    /**
     * Entries are equal when their ids match, whatever their code or name.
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
        if (!(obj instanceof ScreenResult))
            {
            return false;
            }
        ScreenResult option = (ScreenResult) obj;
        if (_id != option._id)
            {
            return false;
            }
        return true;
        }

    public static List<ScreenResult> load(HTTPComm link)
            throws Exception
        {
        link.getOutput("Milan_GetScreenResult", 1);

        DataInput input = link.getInput();
        // Handled before the record loop so the first readInt reads a record id rather than header
        // data.
        Transaction.processReturnHeader(input, 1);

        List<ScreenResult> retVal = new ArrayList<ScreenResult>();
        int id;
        // a zero id ends the list
        while ((id = input.readInt()) != 0)
            {
            // Example: a stream of 1, "N", "Negative", 2, "P", "Positive", 0 yields two entries, 1
            // and 2.
            retVal.add(new ScreenResult(id, input));
            }
        Collections.sort(retVal, new IdUtils.OrderById());
        return Collections.unmodifiableList(retVal);
        }
    }
