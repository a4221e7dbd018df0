/*
 * Holds one military status entry (an id, an APS code and a display name) and fetches the whole
 * set from the server with load. load sends one request, handles the reply header, then reads
 * records until it meets a zero id, building each entry with the stream constructor. That
 * constructor must read fields in the order the server writes them. The result is sorted with
 * IdUtils.OrderById and wrapped read-only, so callers cannot add or remove entries.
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
 * Military status lookup.
 */

public class MilitaryStatus implements Id, Serializable
    {
    private int _id;
    private String _APSCode;
    private String _name;

    /**
     * The id has already been read by load, so the stream must sit just after it; the APS code is
     * read first, then the name, each as a length-prefixed UTF string.
     */
    public MilitaryStatus(int id, DataInput input)
            throws Exception
        {
        _id = id;
        _APSCode = input.readUTF();
        _name = input.readUTF();
        }

    public MilitaryStatus(int id, String APSCode, String name)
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
     * Two entries are equal when their ids match; the APS code and name are ignored.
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
        if (!(obj instanceof MilitaryStatus))
            {
            return false;
            }
        MilitaryStatus option = (MilitaryStatus) obj;
        if (_id != option._id)
            {
            return false;
            }
        return true;
        }

    public static List<MilitaryStatus> load(HTTPComm link)
            throws Exception
        {
        link.getOutput("Milan_GetMilitaryStatus", 1);

        DataInput input = link.getInput();
        // Called before the loop so the reply header is dealt with before any record is read.
        Transaction.processReturnHeader(input, 1);

        List<MilitaryStatus> retVal = new ArrayList<MilitaryStatus>();
        int id;
        // a zero id ends the list
        while ((id = input.readInt()) != 0)
            {
            // Example: a stream holding 4, "X", "Army", 0 yields one entry with id 4, and the loop
            // then stops.
            retVal.add(new MilitaryStatus(id, input));
            }
        Collections.sort(retVal, new IdUtils.OrderById());
        return Collections.unmodifiableList(retVal);
        }
    }
