/*
 * Describes one field of a code's field set, read straight from the server stream, and loads the
 * map from code groups to their field lists. load reads Milan_GetCodeFields as a series of groups,
 * each naming a field set. A field set's fields are sent the first time it appears and are reused
 * from a local cache afterwards. Each CodeField constructor consumes exactly one field's data, so
 * reads must stay in the order the server writes them.
 */
package dvns.milan.data;

import dvns.data.VBitSet;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;

public class CodeField implements Serializable
{
    public enum Flags
    {
        REQUIRED( 0, "Required" ),
        SELECTABLE( 1, "Selectable" ),
        NEW_PROBLEM( 2, "NewProblem" ),
        GROUP( 3, "Group" );

        private int _id;
        private String _desc;
        
        private Flags( int id, String desc )
        {
          _id = id;
          _desc = desc;
        }

        public int getId() { return _id; }
        public String toString() { return _desc; }
    }

    public enum Type
    {
        TEXT( 0, "TEXT" ),
        CHECK( 1, "CHECK" ),
        RADIO( 2, "RADIO" ),
        CHAR( 3, "CHAR" );

        private int _id;
        private String _desc;
        
        private Type( int id, String desc )
        {
          _id = id;
          _desc = desc;
        }

        public int getId() { return _id; }
        public String toString() { return _desc; }
    }
    
    
    private int        _ord;
    private Type       _type;
    private LocalDate  _effective;
    private LocalDate  _expires;
    private String     _label;
    private String     _desc;
    private String     _params;
    private VBitSet    _flags;

    public CodeField( int ord, DataInput in ) throws Exception
    {
        _ord = ord;
        
        int itype = in.readInt();
        // The wire type is a 1-based index into Type.values(), so 1 gives TEXT and 4 gives CHAR;
        // the enum ids are not used here.
        _type = Type.values()[itype-1];
        
        _label = in.readUTF();
        _desc = in.readUTF();
        _params = in.readUTF();
        _effective = DateUtils.UTF2LocalDate( in.readUTF() );
        _expires = DateUtils.UTF2LocalDate( in.readUTF() );
        // The flag bit set is sized by the number of Flags constants, which is four.
        _flags = new VBitSet( in, Flags.values().length );
    }
    
    
    public int getOrdinal()
    { 
        return _ord; 
    }
    
    public Type getType()
    {
        return _type;
    }
    
    public String getLabel()
    { 
        return _label; 
    }
    
    @Override
    public String toString()
    {
        return _ord + " " + _label;
    }
    
    public String getDescription()
    { 
        return _desc; 
    }
    
    public String getParams()
    { 
        return _params; 
    }
    
    public LocalDate getEffective()
    { 
        return _effective; 
    }
    
    public LocalDate getExpires()
    { 
        return _expires; 
    }
    
    public VBitSet getFlags()
    { 
        return _flags; 
    }
    
    
    public static Map<Lookup,List<CodeField>> load( Session session, HTTPComm transport ) throws Exception
    {
        Transaction.log( "Milan_GetCodeFields", 1 );
        
        transport.getOutput("Milan_GetCodeFields", 1 );

        DataInput in = transport.getInput();
        Transaction.processReturnHeader(in, 1 );
 
        Map<Lookup,List<CodeField>> map = new HashMap<Lookup,List<CodeField>>();
        
        // The group list ends at the first group number of 0 or less.
        int groupNum = in.readInt();
        Map<Integer,List<CodeField>> cfmap = new HashMap<Integer,List<CodeField>>();
        
        while( groupNum > 0 )
        {
            // The group is looked up before its data is read. When the session has no such group,
            // its field set is still read so the stream stays aligned, but nothing is added to the
            // map.
            Lookup group = session.getCodeGroup(groupNum);
            Integer fieldSetNum = in.readInt();
            List<CodeField> cflist = cfmap.get( fieldSetNum );
            
            // field sets are sent only once; later groups reuse the cached list
            if ( cflist == null )
            {
                cflist = new ArrayList<CodeField>();
                int i = in.readInt();
                
                // Each field is prefixed by its ordinal, and a value of 255 or more ends the field
                // set rather than starting a field.
                while( i < 255 )
                {
                    cflist.add( new CodeField( i, in ) );
                    i = in.readInt();
                }
                
                cfmap.put( fieldSetNum, cflist );                    
            }
            
            if ( group != null )
            {
                // Groups sharing a field set number get the same list instance, so a change to one
                // group's list shows in the others.
                map.put( group, cflist );
            }
            
            groupNum = in.readInt();
        }
        
        return map;
    }
    
}
