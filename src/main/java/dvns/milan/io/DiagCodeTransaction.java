/*
 * Downloads all diagnosis codes in one request and returns them as a read-only list. Each record
 * is a non-zero id, then month, year, start and end dates as UTF text, code, description, notes
 * and four booleans; an id of 0 ends the list.
 */
package dvns.milan.io;

import dvns.milan.data.DiagCode;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Collections;

import org.joda.time.LocalDate;

public class DiagCodeTransaction extends Transaction 
{
    public static java.util.List<DiagCode> get(HTTPComm comm) throws Exception
    {
        log("Milan_GetDiagCodes", 1);
        DataOutput dos = comm.getOutput("Milan_GetDiagCodes", 1);
        DataInput dis = comm.getInput();
        
        processReturnHeader(dis, 1);
        
        java.util.List<DiagCode> dxc = new ArrayList();

        int id = 1;
        while ((id =  dis.readInt()) != 0) 
        {
            int mo  = dis.readInt();
            int yr  = dis.readInt();
            LocalDate startDate = DateUtils.UTF2LocalDate(dis.readUTF());
            LocalDate endDate   = DateUtils.UTF2LocalDate(dis.readUTF());
            String code = dis.readUTF();
            String desc = dis.readUTF();
            String notes = dis.readUTF();
            // Exactly four booleans are read per record; reading a different count would misalign
            // every following record.
            boolean [] flags = new boolean[4];
            for(int i=0; i < flags.length; i++)
                flags[i] = dis.readBoolean();
            dxc.add(new DiagCode(id, mo, yr, startDate, endDate, code, desc, notes, flags));
        }
        
        // Callers get a view that throws UnsupportedOperationException on add or remove.
        return Collections.unmodifiableList(dxc);
    }
}
