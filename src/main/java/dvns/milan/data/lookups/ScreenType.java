/*
 * Holds one screening type (an id, a code and a display name) and loads the full set from the
 * server with load. load sends the request, handles the reply header, and reads records until it
 * reads a zero id. The stream constructor reads the code and then the name for each record.
 * Entries are sorted with IdUtils.OrderById and handed back in a read-only list, and toString
 * shows the name.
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
//                     ScreenType
//
//  **********************************************************************

public class ScreenType implements Id, Serializable
    {
    private int _id;
    private String _code;
    private String _name;

    /**
     * Reads the code before the name; the id was read by load just before this call.
     */
    public ScreenType(int id, DataInput input)
            throws Exception
        {
        _id = id;
        _code = input.readUTF();
        _name = input.readUTF();
        }

    public ScreenType(int id, String code, String name)
        {
        _id = id;
        _code = code;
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

    public String getCode()
        {
        return _code;
        }

    public String toString()
        {
        return _name;
        }

    /**
     * Only the id decides equality; code and name are not compared.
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
        if (!(obj instanceof ScreenType))
            {
            return false;
            }
        ScreenType option = (ScreenType) obj;
        if (_id != option._id)
            {
            return false;
            }
        return true;
        }

    public static List<ScreenType> load(HTTPComm link)
            throws Exception
        {
        link.getOutput("Milan_GetScreenType", 1);

        DataInput input = link.getInput();
        // Must come before the loop so the reply header is handled ahead of the first record.
        Transaction.processReturnHeader(input, 1);

        List<ScreenType> retVal = new ArrayList<ScreenType>();
        int id;
        // a zero id ends the list
        while ((id = input.readInt()) != 0)
            {
            // Example: a stream of 6, "S1", "Initial", 0 gives one entry with code "S1"; a stream
            // of just 0 gives an empty list.
            retVal.add(new ScreenType(id, input));
            }
        Collections.sort(retVal, new IdUtils.OrderById());
        return Collections.unmodifiableList(retVal);
        }
    }
