/*
 * Fetches cockpit counts from the server and groups them by family for display. get sends
 * Milan_GetCockpit with an all-users flag, then reads three zero-terminated sections: type
 * descriptions, bin bounds and bin counts. The last two are merged into one three-slot Bin array
 * per Type. Each Type that received any bin becomes a CockpitEntry filed under its Type's Family,
 * and getBinDesc turns a bin's start and end bytes into a row label.
 */
package dvns.milan.data;

import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CockpitEntry implements Serializable
{
    /**
     * Declaration order matters: the server sends a type as a 1-based index into values(), so
     * inserting or reordering constants changes which type a byte means.
     */
    public enum Type
    {
        WARNPA(Family.PA), TPR(Family.PA), REVIEW(Family.PA), QA(Family.PA), PROPOSED(Family.PA),
        COMPLETED(Family.PA), SUBMITTED(Family.PA), CDCUW(Family.PA), PENDING(Family.PA),
        PAUW(Family.PA), PREAPPROVED(Family.PA),
        WARNNOTE(Family.NOTE), REJECTED(Family.NOTE), DRAFT(Family.NOTE),
        SIGNED(Family.NOTE), APPROVED(Family.NOTE),
        CREDENTIALS(Family.MISC), HOLD(Family.MISC), POSTED(Family.MISC), BILLED(Family.MISC), USERWAIT(Family.MISC);
     
        private Family _family;
        
        private Type( Family family ) { _family = family; }
        
        public Family getFamily() { return _family; }
    };
    
    
    public enum Family { NOTE, PA, MISC };


    private Type _type;
    private String _desc;
    private CockpitEntry.Bin[] _bins;

    private CockpitEntry( Type type, String desc, CockpitEntry.Bin[] bins )
    {
        _type = type;
        _desc = desc;
        _bins = bins;
    }
    
    public Type getType()
    {
        return _type;
    }

    public String toString()
    {
        return _desc;
    }

    public String getDesc()
    {
        return _desc;
    }

    public String getBinDesc( Type type, int ix )
    {
        // ix is the 0-based slot, 0 to 2, and an empty slot yields "". Warning types map the slot
        // into Patient.Warning by a fixed offset: ix 0 gives values()[5] for WARNPA and
        // values()[1] for WARNNOTE. Otherwise an end of -1 with start 0 gives "Expired", and with
        // start 30 gives "0-30". A start of -1 means no upper bound, so end 60 gives "60 or more",
        // while start 30 with end 15 gives "15-30".
        CockpitEntry.Bin bin = _bins[ix];
        if( bin == null ) return "";

        if( type == Type.WARNPA )
        {
            return Patient.Warning.values()[ix+5].toString();
        }

        if( type == Type.WARNNOTE )
        {
            return Patient.Warning.values()[ix+1].toString();
        }

        if( bin._end == -1 )
        {
            if( bin._start ==  0 )  return "Expired";
            return bin._start == -1 ? "" : "0-"  + bin._start;
        }

        return  bin._start == -1 ? bin._end + " or more" : bin._end + "-"  + bin._start;
    }


    public Object getCount( int ix )
    {
        // Returns the count boxed as Integer, or "" for an empty slot, so a table can show either
        // directly.
        return _bins[ix] == null ? "" : _bins[ix]._n;
    }

    public Integer getStart( int ix )
    {
        return _bins[ix] == null ? null : new Integer( _bins[ix]._start );
    }

    public static Map<Family,List<CockpitEntry>> get( HTTPComm transport, boolean allUsers ) throws Exception
    {
        Transaction.log( "Milan_GetCockpit", 1 );
        DataOutput out = transport.getOutput("Milan_GetCockpit", 1 );

        out.writeInt( allUsers?1:0 );

        DataInput in = transport.getInput();
        Transaction.processReturnHeader( in, 1 );

        short hiType;
        Map<Type,String> descs = new HashMap<Type,String>();

        // Section one pairs a type byte with its description until a zero byte.
        while( (hiType=in.readByte()) != 0 )
        {
            String desc = in.readUTF();
            Type t = Type.values()[hiType-1];
            descs.put( t, desc );
        }

        short binNo;
        Map<Type,Bin[]> binsMap = new HashMap<Type,CockpitEntry.Bin[]>();

        while( (hiType=in.readByte()) != 0 )
        {
            Type t = Type.values()[hiType-1];
            Bin[] bins = binsMap.get( t );
            if( bins == null )
            {
                bins = new Bin[3];
                binsMap.put( t, bins );
            }

            binNo = in.readByte();
            // Bin numbers are 1-based. The first byte read is the start and the second the end,
            // because Java evaluates arguments left to right.
            bins[binNo-1] = new Bin( in.readByte(),  in.readByte() );
        }

        while( (hiType=in.readByte()) != 0 )
        {
            Type t = Type.values()[hiType-1];

            binNo = in.readByte();
            Bin[] bins = binsMap.get( t );
            if( bins == null )
            {
                bins = new Bin[3];
                binsMap.put( t, bins );
            }

            // A count may arrive for a slot that has no bounds; the -1/-1 placeholder then
            // describes as "" but still carries its count.
            if( bins[binNo-1] == null ) bins[binNo-1] = new Bin( (byte) -1, (byte) -1 );
            bins[binNo-1]._n = in.readInt();
        }

        Map<Family,List<CockpitEntry>> retval = new HashMap<Family,List<CockpitEntry>>();

        // Walking values() rather than binsMap keeps each family's list in enum order; types with
        // no bins are left out, and a type with no description gets a null desc.
        for( Type t : Type.values() )
        {
            Bin[] bins = binsMap.get( t );
            if( bins == null ) continue;

            List<CockpitEntry> entries = retval.get( t.getFamily() );
            if( entries == null )
            {
                entries = new ArrayList<CockpitEntry>();
                retval.put( t.getFamily(), entries );
            }

            entries.add( new CockpitEntry( t, descs.get( t ), bins ) );
        }

        return retval;
    }

    private static class Bin implements Serializable
    {
        byte _start, _end;
        int _n;

        Bin( byte start, byte end )
        {
            _start = start;
            _end = end;
        }
    }

}
