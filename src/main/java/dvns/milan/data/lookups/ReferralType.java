/*
 * Holds one referral type (an id, an APS code and a display name) and loads the set from the
 * server with load. load sends the request, handles the reply header, and reads id-prefixed
 * records until a zero id. It then adds the id 0 "None" entry from getBogus before sorting with
 * IdUtils.OrderById and returning a read-only list. Because a zero id ends the server data, the
 * added entry's id cannot clash with any loaded entry.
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
//                     ReferralType
//
//  **********************************************************************

public class ReferralType implements Id, Serializable
    {
    private int _id;
    private String _APSCode;
    private String _name;

    /**
     * The id has already been read by load; this constructor reads the APS code and then the name.
     */
    public ReferralType(int id, DataInput input)
            throws Exception
        {
        _id = id;
        _APSCode = input.readUTF();
        _name = input.readUTF();
        }

    public ReferralType(int id, String APSCode, String name)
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
     * Only the id is compared, so any object with id 0, including a fresh getBogus result, equals
     * the one in the loaded list.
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
        if (!(obj instanceof ReferralType))
            {
            return false;
            }
        ReferralType option = (ReferralType) obj;
        if (_id != option._id)
            {
            return false;
            }
        return true;
        }

    // placeholder entry with id 0 for "no referral type"
    public static ReferralType getBogus()
        {
        // A new object is returned on each call; because equality is by id, it still matches the
        // list entry.
        return new ReferralType(0, "00", "None");
        }

    public static List<ReferralType> load(HTTPComm link)
            throws Exception
        {
        link.getOutput("Milan_GetReferralType", 1);

        DataInput input = link.getInput();
        Transaction.processReturnHeader(input, 1);

        List<ReferralType> retVal = new ArrayList<ReferralType>();
        int id;
        // a zero id ends the list
        while ((id = input.readInt()) != 0)
            {
            retVal.add(new ReferralType(id, input));
            }
        // Added after the loop and before sorting, so the sort places the zero-id entry by its id
        // along with the server entries.
        retVal.add(getBogus());
        Collections.sort(retVal, new IdUtils.OrderById());
        return Collections.unmodifiableList(retVal);
        }
    }
