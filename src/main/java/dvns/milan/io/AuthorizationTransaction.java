/*
 * Loads the authorizations of one prior authorization through Milan_Authorization_Load, sending
 * only that prior authorization's id. Each nonzero leading int becomes an Authorization that reads
 * its own fields from the stream; it is also given the prior authorization, session and patient. A
 * 0 ends the list, which keeps server order and is not sorted.
 */
package dvns.milan.io;

import dvns.milan.data.Authorization;
import dvns.milan.data.Patient;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Session;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.List;

public class AuthorizationTransaction extends Transaction {

    // ------------------------------------------------------------------------
    // 
    public static List<Authorization> get( final Patient patient, final Session session,
                                           final PriorAuth priorAuth, final HTTPComm comm ) throws Exception {

        int recds;
        final List<Authorization> retVal = new ArrayList<Authorization>();

        log( "Milan_Authorization_Load", 1 );
        final DataOutput out = comm.getOutput( "Milan_Authorization_Load", 1 );
        out.writeInt( priorAuth.getId() );

        final DataInput in = comm.getInput();
        processReturnHeader( in, 1 );

        while ( (recds = in.readInt()) != 0 ) {
            retVal.add( new Authorization( recds, priorAuth, session, patient, in ) );
        }
        
        return( retVal );
    }

}
