/*
 * Ties a client to one code group together with a rate set, a duration set, a note id, a size
 * limit and option bits, and loads all such links for a client from the host. load sends the
 * client id, then reads fixed-layout records until a negative code-group id ends the list,
 * resolving each numeric id through the Session's lookup methods.
 */
package dvns.milan.data;

import dvns.data.VBitSet;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ClientCodeGroup implements Serializable
{
    private Client _client;
    private Lookup _codeGroup;
    private Lookup _rateSet;
    private DurationSet _durationSet;
    private VBitSet _flags;
    private int _noteId;
    private int _maxSize;

    /**
     * Bit positions in _flags. SIZE is the number of bits load reads per record and must match the
     * number of constants.
     */
    public static enum Flags
    {

        NONE(0, "None"), AUTOGEN(1, "AutoGen"), AUTOSHOW(2, "AutoShow");

        public static final int SIZE = 3;

        private Flags(int id, String desc)
        {
            _id = id;
            _desc = desc;
        }

        @Override
        public String toString()
        {
            return _desc;
        }

        public int getId()
        {
            return _id;
        }

        private int _id;
        private String _desc;
    }

    public ClientCodeGroup(Client client, Lookup codeGroup, Lookup rateSet, DurationSet durationSet, int noteId,
            int maxSize, VBitSet flags)
    {
        _client = client;
        _codeGroup = codeGroup;
        _rateSet = rateSet;
        _durationSet = durationSet;
        _noteId = noteId;
        _maxSize = maxSize;
        _flags = flags;
    }

    public Client getClient()
    {
        return _client;
    }

    public Lookup getCodeGroup()
    {
        return _codeGroup;
    }

    public Lookup getRateSet()
    {
        return _rateSet;
    }

    public DurationSet getDurationSet()
    {
        return _durationSet;
    }

    public VBitSet getFlags()
    {
        return _flags;
    }

    public boolean getFlag(Flags flag)
    {
        return _flags.get(flag.getId());
    }

    public int getNoteId()
    {
        return _noteId;
    }

    /**
     * Returns an empty list when the first id read is negative. Each record is five ints followed
     * by a three-bit VBitSet, and the session lookups decide which objects the ids map to.
     */
    public static List<ClientCodeGroup> load(Client client, Session session, HTTPComm comm) throws Exception
    {
        List<ClientCodeGroup> codeGroups = new ArrayList<ClientCodeGroup>();

        Transaction.log("Milan_GetClientCodeGroups", 1);

        DataOutput out = comm.getOutput("Milan_GetClientCodeGroups", 1);

        out.writeInt(client.getId());

        DataInput in = comm.getInput();
        Transaction.processReturnHeader(in, 1);

        int cgId = 0;
        // A negative id marks the end; reading stops before any other field, so the end marker
        // carries no payload.
        while ((cgId = in.readInt()) >= 0)
        {
            Lookup cg = session.getCodeGroup(cgId);
            Lookup rs = session.getRateSet(in.readInt());
            DurationSet ds = session.getDurationSet(in.readInt());
            int noteId = in.readInt();
            int maxSize = in.readInt();
            VBitSet flags = new VBitSet(in, ClientCodeGroup.Flags.SIZE);

            codeGroups.add(new ClientCodeGroup(client, cg, rs, ds, noteId, maxSize, flags));
        }

        return codeGroups;
    }
}
