/*
 * Holds a billing service code with its age range, code number, modifiers and a fixed-size set of
 * flags, and loads the full list from the server. load reads Milan_GetCodes records until a zero
 * id and returns them sorted and unmodifiable. Program-type questions such as isMentalHealth are
 * answered by asking the Session which program types it links to this code on a given date.
 * Identity is the numeric id for equals and hashCode, while compareTo orders by display text.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.data.VBitSet;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDate;

public class Code implements Id, Serializable, Comparable<Code>
{
    /**
     * Each constant's id is its bit position in the VBitSet, and SIZE must equal the number of
     * constants so that loaded bit sets hold every flag.
     */
    public enum Flags 
    { 
        GROUP(0,"Group"), 
        NOBILL(1,"NoBill"), 
        REQ_GAF(2,"ReqGAF"), 
        REQ_AUTH(3,"ReqAuth"),
        REQ_METHOD(4,"ReqMethod"), 
        REQ_GOAL(5,"ReqGoal"),
        PREAUTH(6,"PreAuth"), 
        MUSTREAD(7,"MustRead"), 
        REHAB(8,"Rehab"),
        FIRSTCON(9,"FirstContact");
        
        public static final int SIZE = 10;
       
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

    
    private int      _id;
    private int      _minAge;
    private int      _maxAge;
    private String   _codeNum;
    private String   _name;
    private String   _modifiers;
    private VBitSet  _flags;
    private boolean  _stillValid;
    private boolean  _isBogus;
    
    private Code( int id, int minAge, int maxAge, String name, String codeNum, String modifiers, VBitSet flags, boolean isBogus )
    {
        _id        = id;
        _minAge    = minAge;
        _maxAge    = maxAge;
        _name      = name;
        _codeNum   = codeNum;
        _modifiers = modifiers;
        _flags     = flags;
        _isBogus   = isBogus;
        _stillValid = true;
        
        // A null flag set, as getBogus passes, becomes an empty set of Flags.SIZE bits, so getFlag
        // never reads a null set.
        if ( _flags == null )
        {
            _flags = new VBitSet(0, Flags.SIZE);
        }
    }
 
    public int getId()
    { 
        return _id; 
    }
    
    public int getMinAge()
    { 
        return _minAge; 
    }
    
    public int getMaxAge()
    { 
        return _maxAge; 
    }
    
    public VBitSet getFlags()
    { 
        return _flags; 
    }
    
    public boolean getFlag(Code.Flags flag )
    { 
        return _flags.get(flag.getId()); 
    }
    
   
    public String getModifiers()
    { 
        return _modifiers; 
    }
    
    public String getName()
    { 
        return _name; 
    }
    
    public String getCodeNum()
    { 
        return _codeNum; 
    }
    
    public boolean hasProgramType( Session session, ProgramType pt, LocalDate date )
    {
       // A null pt is always false; otherwise this is true when any program type the session links
       // to this code on the date has the same id as pt.
       if ( pt == null ) return false;
        
       for( ProgramType p : session.findProgramTypes( this, date ) )   
       {
           if ( p.getId() == pt.getId() ) 
           {
               return true;
           }
       }
       
       return false;
    }
    
    public boolean isCaseManagement( Session session , LocalDate date )
    {
        // Each is* check returns true as soon as one program type linked on the date has the
        // property, and false when the session links none.
        for( ProgramType p : session.findProgramTypes( this, date ) )   
        {
            if ( p.isCaseManagement() )  
            { 
                return true; 
            }
        }
        
        return false;
    }
    
    
    public boolean isMentalHealth( Session session, LocalDate date )
    {
        for( ProgramType p : session.findProgramTypes( this, date ) )   
        {
            if ( p.isMentalHealth() )  
            { 
                return true; 
            }
        }
        
        return false;
    }
    
    public boolean isSubstanceAbuse( Session session, LocalDate date )
    {
        for( ProgramType p : session.findProgramTypes( this, date ) )   
        {
            if ( p.isSubstanceAbuse() )  
                return true;
        }
        
        return false;
    }
    
    public boolean isTreatmentPlanReview( Session session, LocalDate date )
    {
        for( ProgramType p : session.findProgramTypes( this, date ) )   
        {
            if ( p.isTxPlanReview() )  
                return true;
        }
        
        return false;
    }
    
    
    private boolean isBogus()
    { 
        return _isBogus; 
    }
    
    public boolean ageValid( LocalDate dob, LocalDate date )
    {
        // Both bounds are strict: dob must fall after date minus one day plus _minAge years and
        // before date plus _maxAge+1 years.
        if ( dob.isAfter( date.minusDays(1).plusYears(_minAge) ) &&
             dob.isBefore( date.plusYears(_maxAge+1) ))
        {
              return true;
        }
        
        return false;
    }
    
    
    public static List<Code> load( HTTPComm transport ) throws Exception
    {
        Transaction.log( "Milan_GetCodes", 1 );
        transport.getOutput("Milan_GetCodes", 1 );

        DataInput in = transport.getInput();

        Transaction.processReturnHeader( in, 1 );
 
        List<Code> list = new ArrayList<Code>();

	int id;
		
        // Records continue until an id of 0. Each one carries min age, max age, name, code number,
        // modifiers and a flag bit set of Flags.SIZE bits, in that order.
        while ( (id = in.readInt()) != 0 )
        {
            int minAge = in.readInt();
            int maxAge = in.readInt();
            String name = in.readUTF();
            String codeNum = in.readUTF();
            String modifiers = in.readUTF();
            list.add( new Code( id, minAge, maxAge, name, codeNum, modifiers, new VBitSet( in, Flags.SIZE ), false ));
	}
        
        // Sorted with IdUtils.OrderById, then wrapped so callers cannot add or remove codes.
        Collections.sort ( list, new IdUtils.OrderById() );
        return Collections.unmodifiableList( list );
    }

    
    @Override
    public String toString()
    {
        // The bogus code renders as " *ANY*  *ANY*", and its leading space sorts it before names
        // starting with a letter or digit in compareTo.
        return _name + " " + getShortName();
    }
    
    public String getShortName()
    {
        // Commas are stripped from the modifiers, so code number "A1" with modifiers "X,Y" gives
        // "A1XY".
        return _codeNum + _modifiers.replaceAll ("," , "" );
    }
  
    
    public static Code getBogus()
    {
        // Id 0, ages 0 to 999, empty modifiers and no flags, marked bogus so isBogus can tell it
        // apart.
        return new Code( 0, 0, 999, " *ANY*", " *ANY*", "", null, true );
    }

    
    public boolean equals( Code code )
    {        
        // Two codes are equal when they share an id, which matches hashCode returning the id.
        if( code == null ) return false;
        if( code == this ) return true;
        else return _id == code._id;
    }

    @Override
    public boolean equals( Object o )
    {
        return o instanceof Code && equals( (Code) o );
    }

    
    @Override
    public int hashCode()
    {
        return _id;
    }

    
    public int compareTo( Code code )
    {
        return toString().compareTo( code.toString() );
    }
}
