/*
 * Fetches access-control lists for several ACL types in one Milan_GetACLs request and returns one
 * list per requested type, in request order. The request is the type codes followed by a 0. After
 * the return header, the reply holds one zero-terminated block of records per type, read in the
 * same order as the types.
 */
package dvns.milan.io;

import dvns.milan.data.ACL;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;

public class ACLTransaction extends Transaction {

    // ------------------------------------------------------------------------
    // 
    public static List<List<ACL>> get( final List<ACL.ACLType> aclTypes, final HTTPComm comm )
        throws Exception {
        
        log( "Milan_GetACLs", 1, "types.size()="+aclTypes.size() );
        
        final DataOutput out = comm.getOutput( "Milan_GetACLs", 1 );
        final List<List<ACL>> retVal = new ArrayList<List<ACL>>( aclTypes.size() );

        for( final ACL.ACLType type : aclTypes ) {
            out.writeInt( type.getType() );
        }
        // The 0 ends the type list, so a type whose code is 0 would cut the request short.
        out.writeInt( 0 ); // terminate the list of ACLTypes
        
        int recds;
        final DataInput in = comm.getInput();
        final ReturnHeader rh = processReturnHeader( in, 1 );

        for ( final ACL.ACLType type : aclTypes ) {
            // The header's detailCode only sets the initial capacity; the list still grows to
            // however many records the block holds.
            final List<ACL> thisList = new ArrayList<ACL>( rh.detailCode );
            retVal.add( thisList );
            // Each block ends at a 0 record id. For example, if the second type's block is a
            // single 0, that type's list is empty but still present in retVal, so retVal always
            // has one entry per type.
            while ( (recds = in.readInt()) != 0 ) {
                final int first = in.readInt();
                final int second = in.readInt();
                final LocalDate startDate = DateUtils.UTF2LocalDate( in.readUTF() );
                final LocalDate endDate = DateUtils.UTF2LocalDate( in.readUTF() );
                final String text = in.readUTF();
                thisList.add( new ACL( type,
                                       recds,
                                       first,
                                       second,
                                       startDate,
                                       endDate,
                                       text, false ) );
            }
        }
        return( retVal );
    }

}
