/*
 * Loads everything about one client through three requests made one after another: Milan_GetClient
 * for the detail record, facility names and facility logins, then Milan_GetPayscalesByClient and
 * Milan_GetProtoUsers. Each request writes only the client id and reads its reply to the end
 * before the next starts. getClient combines the three results into one Client. The two helper
 * methods are also public and return read-only lists.
 */
package dvns.milan.io;

import dvns.data.VBitSet;
import dvns.milan.data.Client;
import dvns.milan.data.FacilityLogin;
import dvns.milan.data.Lookup;
import dvns.milan.data.Payscale2;
import dvns.milan.data.ProgramType;
import dvns.milan.data.Session;
import dvns.milan.data.User;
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

public class ClientsTransaction extends Transaction {

    // ------------------------------------------------------------------------
    // 
    @SuppressWarnings("unused")
    public static Client getClient( final int clientId, final Session session, final HTTPComm comm )
        throws Exception {

        int recds;

        log( "Milan_GetClient", 1 );
        final DataOutput out = comm.getOutput( "Milan_GetClient", 1 );
        out.writeInt( clientId );

        final DataInput in = comm.getInput();
        processReturnHeader( in, 1 );

        Lookup facilityLookup;
        final ArrayList<FacilityLogin> facilityLogins = new ArrayList<FacilityLogin>();
        final ArrayList<Payscale2> payscales = new ArrayList<Payscale2>();
        final ArrayList<Lookup> facilityLookups = new ArrayList<Lookup>();
        final ArrayList<User> users = new ArrayList<User>();

        // client detail record:
        final ProgramType.AppType appType = ProgramType.AppType.values()[ in.readInt() ]; // type of program
        final int hcbsPayscale = in.readInt();
        // These codes are 1-based: a value of 1 selects the first constant, and 0 or a code past
        // the last constant throws ArrayIndexOutOfBoundsException.
        final Client.CockpitLoad cockpitLoad = Client.CockpitLoad.values()[ in.readInt()-1 ];
        final Client.PAStatusNew paStatusNew = Client.PAStatusNew.values()[ in.readInt()-1 ];
        final Client.PAStatusAuto paStatusAuto = Client.PAStatusAuto.values()[ in.readInt()-1 ];
        final Client.BillType billCalc = Client.BillType.values()[ in.readInt()-1 ];
        final int itemId = in.readInt();
        final int modify2 = in.readInt();
        final int modify3 = in.readInt();
        final Client.FeeSchedule feeSchedule = Client.FeeSchedule.values()[ in.readInt()-1 ];
        final int riskLevel = in.readInt();
        final int fardId = in.readInt();
        final String zip = in.readUTF();
        final String street1 = in.readUTF();
        final String street2 = in.readUTF();
        final String city = in.readUTF();
        final String state = in.readUTF();
        final String clientName = in.readUTF();
        final String party = in.readUTF();
        final String phone = in.readUTF();
        final String fax = in.readUTF();
        final String location = in.readUTF();
        final String ProfessionalCredentials = in.readUTF();
        final String tpi = in.readUTF();
        final String tpPayerId = in.readUTF();
        final String tnpi = in.readUTF();
        final String extra1 = in.readUTF();
        final String extra2 = in.readUTF();
        final String extra3 = in.readUTF();
        // Five bit sets follow, each read with its own second argument (4, 7, 3, 7, 7) that must
        // match what the server sends.
        final VBitSet sensitiveAreas = new VBitSet( in, 4 );
        final VBitSet milanOrg = new VBitSet( in, 7 );
        final VBitSet adminUsage = new VBitSet( in, 3 );
        final VBitSet piUse = new VBitSet( in, 7 );
        final VBitSet adminUse = new VBitSet( in, 7 );

        // list of facilities available for client upon login:
        while ( (recds = in.readInt()) != 0 ) {
            final String facility = in.readUTF();
            // A facility whose Lookup constructor throws is left out of facilityLookups. Reading
            // still continues with the next record, because that facility's name was already
            // consumed.
            try {
                facilityLookups.add( new Lookup( new Lookup.LookupType( "FacilityName" ), recds, facility, false ) );
            }
            catch( final Exception e ) {
                // facilities that cannot be turned into lookups are skipped
            }
        }
        // The lookups are built and ordered before the login list is read, because each login
        // resolves its facility id against this list.
        Collections.sort( facilityLookups, new IdUtils.OrderById() );

        // client facilities available upon login:
        while ( (recds = in.readInt()) != 0 ) {
            facilityLookup = IdUtils.find( facilityLookups, in.readInt() );
            final int userId = in.readInt();
            final String serviceType = in.readUTF();
            final String address = in.readUTF();
            final String addr1 = in.readUTF();
            final String addr2 = in.readUTF();
            final String addr3 = in.readUTF();
            final VBitSet serviceArrayCodes = new VBitSet( in, 1 );
            
            facilityLogins.add( new FacilityLogin( recds, facilityLookup, userId, serviceArrayCodes, serviceType, address, addr1, addr2, addr3, false ) );
        }
        Collections.sort( facilityLogins, new IdUtils.OrderById() );

        // These two calls start new requests on the same comm, so they come only after the
        // Milan_GetClient reply has been read to its end.
        final List<Payscale2> payscale2s = getByClient( clientId, comm );
        final List<User> user = getProtoUsers( clientId, comm );

        return( new Client( clientId, appType, hcbsPayscale, paStatusNew, paStatusAuto, billCalc, itemId, modify2, modify3, feeSchedule, riskLevel, fardId, zip, street1, street2, city, state, clientName, party, phone, fax, cockpitLoad, sensitiveAreas, milanOrg, adminUsage, piUse, adminUse, location, ProfessionalCredentials, tpi, tpPayerId, tnpi, extra1, extra2, extra3, facilityLogins, payscale2s, facilityLookups, user, false ) );
    }

    // ------------------------------------------------------------------------
    // 
    public static List<Payscale2> getByClient( final int clientId, final HTTPComm comm )
        throws Exception {

        // Returns the client's payscales ordered with IdUtils.OrderById. Each record is the
        // payscale fields followed by a rate count and that many rates, and a 0 id ends the list.
        int recds;

        log( "Milan_GetPayscalesByClient", 1 );
        final DataOutput out = comm.getOutput( "Milan_GetPayscalesByClient", 1 );
        out.writeInt( clientId );

        final DataInput in = comm.getInput();
        processReturnHeader( in, 1 );

        final ArrayList<Payscale2> payscales = new ArrayList<Payscale2>();

        while ( (recds = in.readInt()) != 0 ) {
            final int program = in.readInt();
            final String name = in.readUTF();
            // The Basis, Attribution, Cutoff and Sorting codes are all 1-based, so 0 or a code
            // past the last constant throws ArrayIndexOutOfBoundsException.
            final Payscale2.Basis basisType = Payscale2.Basis.values()[ in.readInt()-1 ];
            final VBitSet basisNoRounding = new VBitSet( in, 8 );
            final Payscale2.Attribution attribution = Payscale2.Attribution.values()[ in.readInt()-1 ];
            final Payscale2.Cutoff cutoff = Payscale2.Cutoff.values()[ in.readInt()-1 ];
            final Payscale2.Sorting sorting = Payscale2.Sorting.values()[ in.readInt()-1 ];
            final LocalDate effectiveDate = DateUtils.UTF2LocalDate( in.readUTF() );
            final LocalDate endDate = DateUtils.UTF2LocalDate( in.readUTF() );
            // Rates are count-prefixed rather than zero-terminated. A count of 2 reads ten ints as
            // two rates of five ints each, and a count of 0 or less reads none.
            final int rates = in.readInt();

            final ArrayList<Payscale2.PayscaleRate> payscaleRates = new ArrayList<Payscale2.PayscaleRate>();

            while ( payscaleRates.size() < rates ) {
                payscaleRates.add(
                    new Payscale2.PayscaleRate( in.readInt(),
                                                in.readInt(),
                                                in.readInt(),
                                                in.readInt(),
                                                in.readInt() ) );
            }
            
            payscales.add( new Payscale2( recds, program, name, basisType, basisNoRounding, attribution, cutoff, sorting, effectiveDate, endDate, payscaleRates, false ) );
        }
        
        Collections.sort( payscales, new IdUtils.OrderById() );

        // Callers get a read-only view; calling add or remove on it throws
        // UnsupportedOperationException.
        return( Collections.unmodifiableList( payscales ) );
    }

    // ------------------------------------------------------------------------
    // 
    public static List<User> getProtoUsers( final int clientId, final HTTPComm comm )
        throws Exception {

        // Each proto user is an id followed by six strings read in the order last, first and
        // middle name, address, phone, email. A 0 id ends the list.
        log( "Milan_GetProtoUsers", 1 );
        final DataOutput out = comm.getOutput( "Milan_GetProtoUsers", 1 );
        out.writeInt( clientId );

        final DataInput in = comm.getInput();
        processReturnHeader( in, 1 );

        int i;
        final List<User> retVal = new ArrayList<User>();
        while ( (i = in.readInt()) != 0 ) {
            final String lastName = in.readUTF();
            final String firstName = in.readUTF();
            final String middleName = in.readUTF();
            final String address = in.readUTF();
            final String phone = in.readUTF();
            final String email = in.readUTF();
            retVal.add( new User( i, lastName, firstName, middleName, address, phone, email ) );
        }
        
        Collections.sort( retVal, new IdUtils.OrderById() );

        // Like the payscales, the result is a read-only view ordered with IdUtils.OrderById.
        return( Collections.unmodifiableList( retVal ) );
    }

}
