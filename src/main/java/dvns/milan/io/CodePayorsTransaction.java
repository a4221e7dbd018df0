/*
 * Fetches the code-payor records from the server and turns each into a CodePayor linked to the
 * session's rate sets, duration sets and payors. The request carries no parameters; after the
 * reply header, records are read until a leading id of 0. The session's rate-set, duration-set and
 * payor data are consulted while reading, so they must be loaded before this runs. A record whose
 * payor lookup returns null is read in full and then dropped.
 */
package dvns.milan.io;

import dvns.milan.data.CodePayor;
import dvns.milan.data.DurationSet;
import dvns.milan.data.Lookup;
import dvns.milan.data.Payor;
import dvns.milan.data.Session;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;

import org.joda.time.LocalDate;

public class CodePayorsTransaction extends Transaction 
{
    public static java.util.List<CodePayor> get(Session session, HTTPComm comm) throws Exception
    {
        log("Milan_GetCodePayor", 1);
        DataOutput dos = comm.getOutput("Milan_GetCodePayor", 1);
        DataInput dis = comm.getInput();
        processReturnHeader(dis, 1);
        java.util.List<CodePayor> set = new ArrayList(100);
        
        java.util.List<Lookup> act_list = session.getRateSets();
        java.util.List<DurationSet> dset_list = session.getDurationSets();
        
        int cpid;
        // Every field of a record is read before deciding whether to keep it, so skipped records
        // leave the stream aligned on the next record's id.
        while ((cpid = dis.readInt()) != 0) 
        {
            int codeId  = dis.readInt();
            Lookup act = IdUtils.find(act_list, dis.readInt());
            DurationSet dset = IdUtils.find(dset_list, dis.readInt());
            int authFlags = dis.readInt();
            int mtmFlags  = dis.readInt();
            int ddrFlags  = dis.readInt();
            int flags1    = dis.readInt();
            LocalDate startDate = DateUtils.UTF2LocalDate(dis.readUTF());
            LocalDate claimStartD = DateUtils.UTF2LocalDate(dis.readUTF());
            LocalDate endDate   = DateUtils.UTF2LocalDate(dis.readUTF());
            // The second int of the record is the key passed to the payor lookup; it is used for
            // nothing else.
            Payor p = session.getPayor(codeId);
            if(p != null)
                set.add(new dvns.milan.data.CodePayor(cpid, authFlags, mtmFlags, ddrFlags, flags1, act, 
                    startDate, claimStartD, endDate, p, dset,false));
        }
        return set;
    }
    
}
