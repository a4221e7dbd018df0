/*
 * Holds one presenting problem (an id, an APS code, a problem name and a category) and loads the
 * full set from the server with load. load sends the request, handles the reply header, and reads
 * records until a zero id. Each record's three strings are read by the protected stream
 * constructor. That constructor reads them in a different order from the public constructor's
 * parameters. Entries are sorted with IdUtils.OrderById and returned read-only, and toString joins
 * the category and problem name for display.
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
//                     PresentingProblem
//
//  **********************************************************************

public class PresentingProblem implements Id, Serializable
    {
    private int _id;
    private String _probName;
    private String _APSCode;
    private String _category;

    /**
     * The stream order is APS code, problem name, category. The public constructor instead takes
     * the problem name before the APS code, so the two must not be confused when editing either
     * one.
     */
    protected PresentingProblem(int id, DataInput input)
            throws Exception
        {
        _id = id;
        _APSCode = input.readUTF();
        _probName = input.readUTF();
        _category = input.readUTF();
        }

    public PresentingProblem(int id, String probName
            , String APSCode, String category)
        {
        _id = id;
        _APSCode = APSCode;
        _probName = probName;
        _category = category;
        }

    public int getId()
        {
        return _id;
        }

    public String getAPSCode()
        {
        return _APSCode;
        }

    public String getProbName()
        {
        return _probName;
        }

    public String getCategory()
        {
        return _category;
        }

    /**
     * Builds "category: name". For example, category "A" and name "B" give "A: B". concat is
     * called on the category, so a null category throws NullPointerException, while a null name
     * appears as "null".
     */
    public String toString()
        {
        return getCategory().concat(": " + getProbName());
        }

    /**
     * Equality uses the id alone; category and name are not compared.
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
        if (!(obj instanceof PresentingProblem))
            {
            return false;
            }
        PresentingProblem option = (PresentingProblem) obj;
        if (_id != option._id)
            {
            return false;
            }
        return true;
        }

    public static List<PresentingProblem> load(HTTPComm link)
            throws Exception
        {
        link.getOutput("Milan_GetPresentingProblem", 1);

        DataInput input = link.getInput();
        Transaction.processReturnHeader(input, 1);

        List<PresentingProblem> retVal = new ArrayList<PresentingProblem>();
        int id;
        // a zero id ends the list
        while ((id = input.readInt()) != 0)
            {
            // Example: a stream of 3, "C", "Grief", "Loss", 0 gives one entry with category "Loss"
            // and name "Grief".
            retVal.add(new PresentingProblem(id, input));
            }
        Collections.sort(retVal, new IdUtils.OrderById());
        return Collections.unmodifiableList(retVal);
        }
    }
