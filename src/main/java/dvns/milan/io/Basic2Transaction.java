/*
 * Loads Basic2 records for the given id through CMH_GetBasic2. It builds one Basic2 per nonzero
 * leading int from the stream and session until a 0 arrives, then orders the list with
 * IdUtils.OrderById.
 */
package dvns.milan.io;

import dvns.milan.data.Basic2;
import dvns.milan.data.Session;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Basic2Transaction extends Transaction {

    // ------------------------------------------------------------------------
    // 
    public static List<Basic2> get( final int id, final HTTPComm comm, final Session session )
        throws Exception {

        int recds;

        final DataOutput out = comm.getOutput( "CMH_GetBasic2", 1 );
        out.writeInt( id );

        final DataInput in = comm.getInput();
        processReturnHeader( in, 1 );
        final List<Basic2> retVal = new ArrayList<Basic2>();

        while( (recds = in.readInt()) != 0 ) {
            // Basic2 takes the stream before the session, the reverse of Basic1, and its
            // constructor must read exactly one record.
            retVal.add( new Basic2( recds, in, session ) );
        }
        Collections.sort( retVal, new IdUtils.OrderById() );

        return( retVal );
    }

}
