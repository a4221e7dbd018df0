/*
 * Fetches every duration set and returns them sorted by id in a read-only list. Each record is a
 * non-zero id followed by fields that the DurationSet constructor reads from the stream itself; an
 * id of 0 ends the list.
 */
package dvns.milan.io;

import dvns.milan.data.DurationSet;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.util.ArrayList;
import java.util.Collections;

public class DurationSetsTransaction
{
    public static java.util.List<DurationSet> get(HTTPComm  comm) throws Exception
    {
        Transaction.log("Milan_GetDurationSets", 1);
        java.io.DataOutput dos = comm.getOutput("Milan_GetDurationSets", 1);
        java.io.DataInput  dis = comm.getInput();
        
        Transaction.processReturnHeader(dis, 1);
        
        java.util.List<DurationSet> list = new ArrayList();
        int id = 1;
        while ((id = dis.readInt()) != 0)
            list.add(new DurationSet(id, dis));
        java.util.Collections.sort(list, new IdUtils.OrderById());
        return Collections.unmodifiableList(list);
    }
}
