/*
 * Loads and updates a patient's letters of collaboration, letters of termination, PA terminations
 * and LOT/LOC notes. Each getter sends the patient id, checks the header and then reads records
 * led by a non-zero id until it reads a 0. The record body is parsed by the type's own constructor
 * from the same stream, and the list is sorted by id. manualFinalize and setLOTLOCNoteRead each
 * send one update and only check the header. Exceptions propagate to the caller.
 */
package dvns.milan.io;

import dvns.milan.data.Chart;
import dvns.milan.data.LOTLOCNote;
import dvns.milan.data.LetterOfCollab;
import dvns.milan.data.LetterOfTerm;
import dvns.milan.data.PATermination;
import dvns.milan.data.Patient;
import dvns.milan.data.Session;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Collections;

public class LOTLOCTransaction extends Transaction
{
    public static java.util.List<LetterOfCollab> getLOCs(Chart chart, Session session, HTTPComm comm, Patient pt) throws Exception
    {
        DataOutput dos = comm.getOutput("Milan_GetLOCs", 1);
        dos.writeInt(pt.getId());
        DataInput dis = comm.getInput();
        processReturnHeader(dis, 1);
        java.util.List<LetterOfCollab> locList = new ArrayList<LetterOfCollab>();

        int id = 1;
        while ((id = dis.readInt()) != 0)
            locList.add(new LetterOfCollab(chart, id, session, dis));

        Collections.sort(locList, new IdUtils.OrderById());
        return locList;
    }

    public static java.util.List<LetterOfTerm> getLOTs(Chart chart, Session session, HTTPComm comm, Patient pt) throws Exception
    {
        DataOutput dos = comm.getOutput("Milan_GetLOTs", 1);
        dos.writeInt(pt.getId());
        DataInput dis = comm.getInput();
        processReturnHeader(dis, 1);
        java.util.List<LetterOfTerm> lotList = new ArrayList<LetterOfTerm>();

        int id = 1;
        while ((id = dis.readInt()) != 0)
            lotList.add(new LetterOfTerm(chart, id, session, dis));

        Collections.sort(lotList, new IdUtils.OrderById());
        return lotList;
    }

    public static java.util.List<PATermination> getPATs(Chart chart, Session session, HTTPComm comm, Patient pt) throws Exception
    {
        DataOutput dos = comm.getOutput("Milan_GetPATerminations", 1);
        dos.writeInt(pt.getId());
        DataInput dis = comm.getInput();
        processReturnHeader(dis, 1);
        java.util.List<PATermination> latList = new ArrayList<PATermination>();

        int id = 1;
        while ((id = dis.readInt()) != 0)
            latList.add(new PATermination(chart, id, session, dis));

        Collections.sort(latList, new IdUtils.OrderById());
        return latList;
    }

    public static boolean manualFinalize(HTTPComm comm, String type, int id, String finDate) throws Exception
    {
        DataOutput dos = comm.getOutput("Milan_FinalizeLOTLOC", 1);
        dos.writeInt(id);
        // The server expects the id first, then the type text, then the finalize date text.
        dos.writeUTF(type);
        dos.writeUTF(finDate);
        DataInput dis = comm.getInput();
        processReturnHeader(dis, 1);
        // This method has no false path; it returns true once the header is processed, so any
        // failure reaches the caller only as an exception.
        return true;
    }

    public static java.util.List<LOTLOCNote> getLOTLOCNotes(Chart chart, Session session, HTTPComm comm, Patient pt) throws Exception
    {
        DataOutput dos = comm.getOutput("Milan_GetLOTLOCNotes", 1);
        dos.writeInt(pt.getId());
        DataInput dis = comm.getInput();
        processReturnHeader(dis, 1);
        java.util.List<LOTLOCNote> lotLocList = new ArrayList<LOTLOCNote>();

        int id = 1;
        while ((id = dis.readInt()) != 0)
            lotLocList.add(new LOTLOCNote(id, dis));

        Collections.sort(lotLocList, new IdUtils.OrderById());
        return lotLocList;
    }
    
    public static void setLOTLOCNoteRead(HTTPComm comm, int noteId) throws Exception
    {
        DataOutput dos = comm.getOutput("Milan_SetLOTLOCNoteRead", 1);
        // Only the note id is sent, and nothing is read back beyond the header.
        dos.writeInt(noteId);
        DataInput dis = comm.getInput();
        processReturnHeader(dis, 1);
    }
}
