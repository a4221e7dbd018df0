/*
 * Loads the ASI records for one appointment through CMH_GetASI. It reads ids until a 0, lets each
 * ASI constructor read the rest of its record from the stream, then orders the list with
 * IdUtils.OrderById.
 */
package dvns.milan.io;

import dvns.milan.data.ASI;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ASITransaction extends Transaction {

    // ------------------------------------------------------------------------
    // 
    public static List<ASI> get( final int appointmentId, final HTTPComm comm )
        throws Exception {

        final DataOutput out = comm.getOutput( "CMH_GetASI", 1 );
        out.writeInt( appointmentId );

        final DataInput in = comm.getInput();
        processReturnHeader( in, 1 );
        int id;

        final List<ASI> retVal = new ArrayList<ASI>();
        while ( (id = in.readInt()) != 0 ) {
            // The ASI constructor must consume exactly one record's fields, or the next readInt
            // will not land on an id.
            retVal.add( new ASI( id, in ) );
        }
        Collections.sort( retVal, new IdUtils.OrderById() );
        return( retVal );
    }

}
