/*
 * Holds one service focus entry: an id, an APS code, an age range, a code name and two further
 * strings, CAR and ASI. load fetches every entry from the server, handles the reply header, and
 * reads id-prefixed records until a zero id. For each record, the protected stream constructor
 * reads the fields in the server's order. Entries are sorted with IdUtils.OrderById and returned
 * read-only. requiresCAR and requiresASI decide from fixed id values whether the matching field
 * applies.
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
//                     ServiceFocus
//
//  **********************************************************************

public class ServiceFocus implements Id, Serializable
    {
    private int _id;
    private String _codeName;
    private String _CAR;
    private String _ASI;
    private String _APSCode;
    private int _minAge;
    private int _maxAge;

    /**
     * The stream order is APS code, min age, max age, code name, CAR, ASI. The two ints are
     * four-byte big-endian values between the strings, so reordering any read shifts every field
     * after it.
     */
    protected ServiceFocus(int id, DataInput input)
            throws Exception
        {
        _id = id;
        _APSCode = input.readUTF();
        _minAge = input.readInt();
        _maxAge = input.readInt();
        _codeName = input.readUTF();
        _CAR = input.readUTF();
        _ASI = input.readUTF();
        }

    /**
     * The stored values are not checked: minAge need not be below maxAge, and the strings may be
     * null.
     */
    public ServiceFocus(int id, String APSCode, int minAge,
                        int maxAge, String codeName, String CAR, String ASI)
        {
        _id = id;
        _codeName = codeName;
        _CAR = CAR;
        _ASI = ASI;
        _APSCode = APSCode;
        _minAge = minAge;
        _maxAge = maxAge;
        }

    public int getId()
        {
        return _id;
        }

    public String getCodeName()
        {
        return _codeName;
        }

    public String toString()
        {
        return getCodeName();
        }

    public String getCAR()
        {
        return _CAR;
        }

    public String getASI()
        {
        return _ASI;
        }

    public String getAPSCode()
        {
        return _APSCode;
        }

    public int getMinAge()
        {
        return _minAge;
        }

    public int getMaxAge()
        {
        return _maxAge;
        }

    /**
     * Equality uses the id only; age range, code name and the other strings are ignored.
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
        if (!(obj instanceof ServiceFocus))
            {
            return false;
            }
        ServiceFocus option = (ServiceFocus) obj;
        if (_id != option._id)
            {
            return false;
            }
        return true;
        }

    /**
     * True only for ids 1, 4 and 15. Id 4 also passes requiresASI, so an entry with id 4 needs
     * both.
     */
    public boolean requiresCAR()
        {
        return (getId() == 1
                || getId() == 4
                || getId() == 15);
        }

    /**
     * True only for ids 2, 4 and 16; the ASI string itself is not consulted.
     */
    public boolean requiresASI()
        {
        return (getId() == 2
                || getId() == 4
                || getId() == 16);
        }

    public static List<ServiceFocus> load(HTTPComm link)
            throws Exception
        {
        link.getOutput("Milan_GetServiceFocus", 1);

        DataInput input = link.getInput();
        Transaction.processReturnHeader(input, 1);

        List<ServiceFocus> retVal = new ArrayList<ServiceFocus>();
        int id;
        // a zero id ends the list
        while ((id = input.readInt()) != 0)
            {
            // Example: a stream of 4, "A", 0, 17, "Name", "c", "a", 0 gives one entry aged 0 to 17
            // for which both requires methods return true.
            retVal.add(new ServiceFocus(id, input));
            }
        Collections.sort(retVal, new IdUtils.OrderById());
        return Collections.unmodifiableList(retVal);
        }
    }
