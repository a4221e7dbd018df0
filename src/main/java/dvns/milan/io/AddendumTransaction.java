/*
 * Loads the addenda of one note through CMH_GetAddendums and returns them ordered with
 * IdUtils.OrderById. After the return header, each record is an id, three dates sent as UTF
 * strings, a 1-based yes/no code and twelve strings. A 0 id ends the list.
 */
package dvns.milan.io;

import dvns.milan.data.Addendum;
import dvns.milan.data.Lookup;
import dvns.milan.data.Session;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDate;

public class AddendumTransaction extends Transaction {

    // ------------------------------------------------------------------------
    // 
    public static List<Addendum> get( final int noteId, final HTTPComm comm, final Session session )
        throws Exception {

        final DataOutput out = comm.getOutput( "CMH_GetAddendums", 1 );
        out.writeInt( noteId );

        final DataInput in = comm.getInput();
        processReturnHeader( in, 1 );
        int id;

        final List<Addendum> retVal = new ArrayList<Addendum>();
        // Every field is read into a local in stream order, so the constructor call below can take
        // the fields in a different order without affecting parsing.
        while ( (id = in.readInt()) != 0 ) {
            final LocalDate date1 = DateUtils.UTF2LocalDate( in.readUTF() );
            final LocalDate date2 = DateUtils.UTF2LocalDate( in.readUTF() );
            final LocalDate date3 = DateUtils.UTF2LocalDate( in.readUTF() );
            // The code is 1-based: 1 gives the first YesNo constant. A 0, or a code past the last
            // constant, throws ArrayIndexOutOfBoundsException and aborts the whole load.
            final Lookup.YesNo yesNo = Lookup.YesNo.values()[ in.readInt()-1 ];
            final String text1 = in.readUTF();
            final String text2 = in.readUTF();
            final String text3 = in.readUTF();
            final String text4 = in.readUTF();
            final String text5 = in.readUTF();
            final String text6 = in.readUTF();
            final String text7 = in.readUTF();
            final String text8 = in.readUTF();
            final String text9 = in.readUTF();
            final String text10 = in.readUTF();
            final String text11 = in.readUTF();
            final String text12 = in.readUTF();
            // The strings are passed in read order except that text11 goes ahead of text9 and
            // text10. For the ninth to eleventh strings, a constructor position therefore does not
            // equal a stream position.
            retVal.add(
                new Addendum( id,
                              date1,
                              date2,
                              date3,
                              text1,
                              text2,
                              text3,
                              text4,
                              text5,
                              text6,
                              text7,
                              text8,
                              text11,
                              text9,
                              text10,
                              text12,
                              yesNo,
                              false ) );
        }
        Collections.sort( retVal, new IdUtils.OrderById() );
        return( retVal );
    }

}
