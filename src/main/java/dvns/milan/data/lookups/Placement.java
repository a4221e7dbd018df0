/*
 * Holds one placement entry (an id, an APS code and a display name) and loads the full set from
 * the server with load. load sends the request, handles the reply header, and then reads records
 * until a zero id. Each record's strings are read by the stream constructor, so its read order
 * must match what the server sends. The loaded entries are sorted with IdUtils.OrderById and
 * returned as a read-only list.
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
//                     Placement
//
//  **********************************************************************

public class Placement implements Id, Serializable
    {
    private int _id;
    private String _APSCode;
    private String _name;

    /**
     * load has already consumed the id, so this constructor reads only the APS code and then the
     * name, in that order.
     */
    public Placement(int id, DataInput input)
            throws Exception
        {
        _id = id;
        _APSCode = input.readUTF();
        _name = input.readUTF();
        }

    public Placement(int id, String APSCode, String name)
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
     * Equality rests on the id alone; entries with the same id but different names compare equal.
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
        if (!(obj instanceof Placement))
            {
            return false;
            }
        Placement option = (Placement) obj;
        if (_id != option._id)
            {
            return false;
            }
        return true;
        }

    public static List<Placement> load(HTTPComm link)
            throws Exception
        {
        link.getOutput("Milan_GetPlacement", 1);

        DataInput input = link.getInput();
        // Must run before the loop so that the header is handled before the first record id is
        // read.
        Transaction.processReturnHeader(input, 1);

        List<Placement> retVal = new ArrayList<Placement>();
        int id;
        // a zero id ends the list
        while ((id = input.readInt()) != 0)
            {
            // Example: a stream of 2, "P", "Home", 5, "Q", "Shelter", 0 gives entries 2 and 5; the
            // trailing zero is read but builds nothing.
            retVal.add(new Placement(id, input));
            }
        Collections.sort(retVal, new IdUtils.OrderById());
        return Collections.unmodifiableList(retVal);
        }
    }
