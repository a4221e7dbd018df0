/*
 * Loads a patient's Basic1 records through CMH_GetBasic1, keyed by the patient id. Each nonzero
 * leading int is passed, with the session, to a Basic1 constructor that reads the rest of the
 * record from the stream. A 0 ends the list, which is then ordered with IdUtils.OrderById.
 */
package dvns.milan.io;

import dvns.milan.data.Basic1;
import dvns.milan.data.Patient;
import dvns.milan.data.Session;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Basic1Transaction extends Transaction {

    // ------------------------------------------------------------------------
    // 
    public static List<Basic1> get( final Session session, final Patient patient, final HTTPComm comm )
        throws Exception {

        int recds;
        
        final DataOutput out = comm.getOutput( "CMH_GetBasic1", 1 );
        out.writeInt( patient.getId() );

        final DataInput in = comm.getInput();
        processReturnHeader( in, 1 );
        final List<Basic1> retVal = new ArrayList<Basic1>();

        while ( (recds = in.readInt()) != 0 ) {
            retVal.add( new Basic1( session, recds, in ) );
        }
        Collections.sort( retVal, new IdUtils.OrderById() );
        
        return( retVal );
    }

}
