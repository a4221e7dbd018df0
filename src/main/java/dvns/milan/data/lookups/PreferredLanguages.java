/*
 * Holds one preferred language entry (an id, an APS code and a display name) and loads every entry
 * from the server with load. load issues the request, handles the reply header, and reads
 * id-prefixed records until it reads a zero id. For each record, the stream constructor reads the
 * two strings. The collected entries are sorted with IdUtils.OrderById and returned in a read-only
 * list. toString gives the name, so a list of these shows names when displayed directly.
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
//                     PreferredLanguage
//
//  **********************************************************************

public class PreferredLanguages implements Id, Serializable
    {
    private int _id;
    private String _APSCode;
    private String _name;

    /**
     * The id comes from load; the APS code is read before the name, and swapping these reads would
     * swap the fields for every entry.
     */
    public PreferredLanguages(int id, DataInput input)
            throws Exception
        {
        _id = id;
        _APSCode = input.readUTF();
        _name = input.readUTF();
        }

    public PreferredLanguages(int id, String APSCode, String name)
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
     * Only the id is compared, so two objects from separate loads match when their ids are the
     * same.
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
        if (!(obj instanceof PreferredLanguages))
            {
            return false;
            }
        PreferredLanguages option = (PreferredLanguages) obj;
        if (_id != option._id)
            {
            return false;
            }
        return true;
        }

    public static List<PreferredLanguages> load(HTTPComm link)
            throws Exception
        {
        link.getOutput("Milan_GetPrefLanguage", 1);

        DataInput input = link.getInput();
        // Handled before the loop so that the first readInt lands on a record rather than on reply
        // header data.
        Transaction.processReturnHeader(input, 1);

        List<PreferredLanguages> retVal = new ArrayList<PreferredLanguages>();
        int id;
        // a zero id ends the list
        while ((id = input.readInt()) != 0)
            {
            // Example: a stream of 7, "E", "English", 0 yields a single entry with id 7; an
            // immediate 0 yields an empty list.
            retVal.add(new PreferredLanguages(id, input));
            }
        Collections.sort(retVal, new IdUtils.OrderById());
        return Collections.unmodifiableList(retVal);
        }
    }
