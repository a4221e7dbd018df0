/*
 * Fetches two client-scoped caches: problems filtered by a key/value map, and objectives filtered
 * by one string. Both requests send the client id first. Both replies are zero-terminated records
 * whose leading int is resolved against the session's lookup data.
 */
package dvns.milan.io;

import dvns.milan.data.Lookup;
import dvns.milan.data.Objective;
import dvns.milan.data.Problem;
import dvns.milan.data.Session;
import dvns.milan.data.TxService;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CacheTransaction extends Transaction {

    // ------------------------------------------------------------------------
    // 
    public static List<Problem> getProblemCache( final Session session, final HTTPComm comm,
                                                 final int clientId, final Map<String,String> filters )
        throws Exception {

        int id;
        final List<Problem> retVal = new ArrayList<Problem>();
        // This single list object is passed to every Problem built below.
        final ArrayList goals = new ArrayList();

        final DataOutput out = comm.getOutput( "Milan_GetProblemCache", 1 );
        out.writeInt( clientId );
        // Pairs are written in the map's iteration order, key before value.
        for ( final Map.Entry<String,String> pair : filters.entrySet() ) {
            out.writeUTF( pair.getKey() );
            out.writeUTF( pair.getValue() );
        }
        // "END" closes the filter list, so a filter key of "END" cannot be told apart from the
        // terminator in this stream.
        out.writeUTF( "END" );

        final DataInput in = comm.getInput();
        processReturnHeader( in, 1 );
        while ( (id = in.readInt()) != 0 ) {
            // The leading int is a skill-area id looked up in the session's skill areas. The two
            // strings are read left to right as the Problem's first two arguments.
            retVal.add( new Problem( in.readUTF(),
                                     in.readUTF(),
                                     IdUtils.find( session.getSkillAreas(), id ),
                                     null,
                                     false,
                                     goals ) );
        }
        return( retVal );
    }

    // ------------------------------------------------------------------------
    // 
    public static List<Objective> getObjectiveCache( final Session session, final HTTPComm comm,
                                                     final int clientId, final String filter )
        throws Exception {

        int id;
        final List<Objective> retVal = new ArrayList<Objective>();

        final DataOutput out = comm.getOutput( "Milan_GetObjectiveCache", 1 );
        out.writeInt( clientId );
        out.writeUTF( filter );

        final DataInput in = comm.getInput();
        processReturnHeader( in, 1 );
        while ( (id = in.readInt()) != 0 ) {
            // The leading int is a treatment-service id and the next int a treatment-method id.
            // Both are resolved through the session before the objective text is read.
            final TxService tx = session.getTxService( id );
            final Lookup method = session.getTxMethod( in.readInt() );
            final String objective = in.readUTF();
            retVal.add(
                new Objective( method, // method specific
                               tx, // treatment
                               null, null, "", "", objective, "", false ) );
        }
        return( retVal );
    }

}
