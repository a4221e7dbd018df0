/*
 * Reads the facility-payor settings, resolving the rate set from the session's rate-set list and
 * the payor through the session. Each record mixes ints, three 1-based enum codes, two bit sets
 * read by VBitSet and several UTF fields, and an id of 0 ends the list. A record whose payor
 * lookup returns null is read fully and then dropped, and the list is returned in server order.
 */
package dvns.milan.io;

import dvns.data.VBitSet;
import dvns.milan.data.FacilityPayorSet;
import dvns.milan.data.Lookup;
import dvns.milan.data.Patient;
import dvns.milan.data.Payor;
import dvns.milan.data.Session;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.util.ArrayList;

import org.joda.time.LocalDate;

public class FacilityPayorSetTransaction extends Transaction
{
    public static java.util.List<FacilityPayorSet> get(Session session, HTTPComm comm) throws Exception  
    {
        log("Milan_GetFacilityPayorSet", 1);
        java.io.DataOutput dos = comm.getOutput("Milan_GetFacilityPayorSet", 1);
        java.io.DataInput  dis = comm.getInput();
        
        processReturnHeader(dis, 1);

        java.util.List<Lookup> act_list = session.getRateSets();
        java.util.List<FacilityPayorSet> set = new ArrayList(10);
        
        int fpid;
        while ((fpid = dis.readInt()) != 0) 
        {
            int facId     = dis.readInt();
            int stFlags   = dis.readInt();
            // This third int is the payor key used once the record has been read.
            int ptid      = dis.readInt();
            int clFlags   = dis.readInt();
            int cpFlags   = dis.readInt();
            Lookup  ctt = IdUtils.find(act_list, dis.readInt());
            // Each enum code is 1-based, so a value of 1 selects the first constant of
            // Patient.FullChart, PADurations or RenderType.
            Patient.FullChart fc = Patient.FullChart.values()[dis.readInt() - 1];
            FacilityPayorSet.PADurations padur = FacilityPayorSet.PADurations.values()[dis.readInt() - 1];
            FacilityPayorSet.RenderType submFmt = FacilityPayorSet.RenderType.values()[dis.readInt() - 1];
            // Both bit sets are read straight from the stream before the strings, with sizes
            // FacilityPayorSet.Flags.SIZE and 3, so their order here must match the server's.
            VBitSet rFlags = new VBitSet(dis, FacilityPayorSet.Flags.SIZE);
            VBitSet stFlags2 = new VBitSet(dis, 3);
            String    taxID = dis.readUTF();
            String    upin  = dis.readUTF();
            LocalDate startD = DateUtils.UTF2LocalDate(dis.readUTF());
            LocalDate endD  = DateUtils.UTF2LocalDate(dis.readUTF());
            String    rProt = dis.readUTF();
            String    grpID = dis.readUTF();
            String   grpPIN = dis.readUTF();
            String   grpNm  = dis.readUTF();
            String   addlCr = dis.readUTF();
            Payor    pay      = session.getPayor(ptid);
            
            // The constructor takes its arguments in a different order from the read order (for
            // example, taxID and upin come after grpNm), so match them by name when editing.
            if(pay != null)
                set.add(new FacilityPayorSet(fpid, facId, stFlags, clFlags, cpFlags, ctt, startD, endD, rProt, grpID,
                        grpPIN, grpNm, taxID, upin, addlCr, pay, fc, padur, submFmt, stFlags2, rFlags, false));

        }
        
        return set;
    }
}
