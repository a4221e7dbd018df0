/*
 * Loads the diagnoses of one patient id, resolving each axis code through the session's
 * diagnosis-code lookup. Each record in the zero-terminated reply holds its own zero-terminated
 * list of axis IV items. Those items are expanded into an array with one slot per AxisIV constant,
 * defaulting to no impairment. The result is sorted by id.
 */
package dvns.milan.io;

import dvns.milan.data.DiagCode;
import dvns.milan.data.Diagnosis;
import dvns.milan.data.Diagnosis.AxisIVItem;
import dvns.milan.data.Problem;
import dvns.milan.data.Session;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Collections;

import org.joda.time.LocalDate;

public class DiagnosisTransaction extends Transaction 
{
    public static java.util.List<Diagnosis> get(int pId, HTTPComm comm, Session session) throws Exception
    {
        DataOutput dos = comm.getOutput("Milan_GetDiagnosis", 1);
        dos.writeInt(pId);
        DataInput dis = comm.getInput();
        processReturnHeader(dis, 1);
        java.util.List<Diagnosis> set = new ArrayList();

        int pid;
        while ((pid = dis.readInt()) != 0) 
        {
            DiagCode axisI1  = session.getDiagCode(dis.readInt());
            DiagCode axisI2  = session.getDiagCode(dis.readInt());
            DiagCode axisI3  = session.getDiagCode(dis.readInt());
            DiagCode axisI4  = session.getDiagCode(dis.readInt());
            DiagCode axisI5  = session.getDiagCode(dis.readInt());
            DiagCode axisII1 = session.getDiagCode(dis.readInt());
            DiagCode axisII2 = session.getDiagCode(dis.readInt());
            int serFlags = dis.readInt();
            int sorFlags = dis.readInt();
            int diag = dis.readInt();
            String dxIDate = dis.readUTF();
            String notes  = dis.readUTF();
            String oaph1  = dis.readUTF();
            String oaph2  = dis.readUTF();
            String credn    = dis.readUTF();
            String frst_diag   = dis.readUTF();
            String orig_code   = dis.readUTF();
            String orign_1   = dis.readUTF();
            String orign_2   = dis.readUTF();
            String orign_3   = dis.readUTF();
            LocalDate priorDiagD  = DateUtils.UTF2LocalDate(dis.readUTF());
            
            int diagType = 1;
            // A diag value of 0 or 1 gives type 1 and anything larger gives type 2; for example, 3
            // maps to 2.
            if(diag > 1) diagType = 2;

            AxisIVItem [] diagFFs;
            diagFFs = new AxisIVItem[Diagnosis.AxisIV.values().length];
            java.util.List<AxisIVItem> diagFFDetails = new ArrayList(Diagnosis.AxisIV.values().length);
            // Read the axis IV items sent by the server, terminated by a zero type
            int diagFF = 0;
            while ((diagFF = dis.readInt()) != 0) 
            {
                // The server sends both the item type and the impairment 1-based, so each has 1
                // subtracted to index the enum values; type 2 with impairment 1 becomes
                // AxisIV.values()[1] with Impairment.values()[0].
                Problem.Impairment impair = Problem.Impairment.values()[dis.readInt() - 1];
                diagFFDetails.add(new AxisIVItem(Diagnosis.AxisIV.values()[diagFF-1], impair));
            }
            
            // Every axis IV entry defaults to no impairment unless the server sent one
            for(int i=0; i < diagFFs.length; i++)
            {
                // Slot i is replaced by any received item whose type getId() equals i; if several
                // share that id, the last one received wins.
                diagFFs[i] = new AxisIVItem(Diagnosis.AxisIV.values()[i], Problem.Impairment.NONE);
                for(AxisIVItem item : diagFFDetails)
                    if(item.getType().getId() == i)
                        diagFFs[i] = item;
            }
        
            
            set.add(new Diagnosis(pid, axisI1, axisI2, axisI3, axisI4, axisI5,
                axisII1, axisII2, serFlags, sorFlags, diagType, priorDiagD, dxIDate, notes, oaph1, oaph2, 
                credn, frst_diag, orig_code, orign_1, orign_2, orign_3, diagFFs));
        }
        // Sorted with IdUtils.OrderById so callers see diagnoses in id order, not server order.
        Collections.sort(set, new IdUtils.OrderById());
        return set;
    }
}
