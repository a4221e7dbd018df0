/*
 * Loads CAR records for an id through CMH_GetCAR and returns them ordered with IdUtils.OrderById.
 * Each record is a fixed sequence of twelve ints, two 1-based enum codes, fourteen strings, a date
 * string and seven VBitSets, followed by two flagged lists of drugs and medications. Every value
 * is read into a local first, so the long CAR constructor call can take them in its own order;
 * only the read sequence must match the server. A 0 record id ends the reply.
 */
package dvns.milan.io;

import dvns.data.VBitSet;
import dvns.milan.data.CAR;
import dvns.milan.data.Drug;
import dvns.milan.data.Medication;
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

public class CARTransaction extends Transaction {

    // ------------------------------------------------------------------------
    // 
    public static List<CAR> get( final int id, final HTTPComm comm, final Session session )
        throws Exception {

        int recds;

        final DataOutput out = comm.getOutput( "CMH_GetCAR", 1 );
        out.writeInt( id );

        final DataInput in = comm.getInput();
        processReturnHeader( in, 1 );
        final List<CAR> retVal = new ArrayList<CAR>();

        while ( (recds = in.readInt()) != 0 ) {
            final int patientId = in.readInt();
            final int commitCivil = in.readInt();
            final int preferences = in.readInt();
            final int funeralPlan = in.readInt();
            final int cprStatus = in.readInt();
            final int race = in.readInt();
            final int stage = in.readInt();
            final int phoneType = in.readInt();
            final int religion = in.readInt();
            final int ethnicity = in.readInt();
            final int living = in.readInt();
            final int language = in.readInt();
            // Both codes are 1-based: a 1 selects the first constant, and a 0 or a code past the
            // last constant throws ArrayIndexOutOfBoundsException.
            final CAR.Role role = CAR.Role.values()[ in.readInt()-1 ];
            final CAR.Resides resides = CAR.Resides.values()[ in.readInt()-1 ];
            final String priorInfo = in.readUTF();
            final String dischargePlan = in.readUTF();
            final String barrier = in.readUTF();
            final String detExp = in.readUTF();
            final String medAllergies = in.readUTF();
            final String bAntiPsych = in.readUTF();
            final String govIds = in.readUTF();
            final String workAddr = in.readUTF();
            final String educationLev = in.readUTF();
            final String emplStatus = in.readUTF();
            final String insProvider = in.readUTF();
            final String cellMobile = in.readUTF();
            final String emailAddr = in.readUTF();
            final String crisisPlan = in.readUTF();
            // The date travels as a UTF string and is turned into a LocalDate by DateUtils.
            final LocalDate declineDate = DateUtils.UTF2LocalDate( in.readUTF() );
            // The second argument differs for each bit set (8, 7, 5, 7, 6, 8, 9), and each must
            // match what the server writes for that field.
            final VBitSet priors = new VBitSet( in, 8 );
            final VBitSet bAntidep = new VBitSet( in, 7 );
            final VBitSet complexUse = new VBitSet( in, 5 );
            final VBitSet vAcuity = new VBitSet( in, 7 );
            final VBitSet speaking = new VBitSet( in, 6 );
            final VBitSet hAreas = new VBitSet( in, 8 );
            final VBitSet crisisShared = new VBitSet( in, 9 );

            // each drug and medication record is preceded by a 1
            final ArrayList<Drug> drugs = new ArrayList<Drug>();
            // Any int other than 1 ends the list, and that int is consumed by the check. Example:
            // 1, drug, 1, drug, 0, 0 yields two drugs, then the medication loop reads the second 0
            // and yields none.
            while ( in.readInt() == 1 ) {
                // Java evaluates constructor arguments left to right, so the three session lookup
                // ids, five strings and two time-use strings are taken from the stream in exactly
                // this order.
                drugs.add(
                    new Drug( session.getDrugUsed( in.readInt() ),
                              session.getDrugMethod( in.readInt() ),
                              session.getDrugFreq( in.readInt() ),
                              in.readUTF(),
                              in.readUTF(),
                              in.readUTF(),
                              in.readUTF(),
                              in.readUTF(),
                              Drug.TimeUseType.findEnum( in.readUTF() ),
                              Drug.TimeUseType.findEnum( in.readUTF() ) ) );
            }
            final ArrayList<Medication> medications = new ArrayList<Medication>();
            // Each medication is four strings, framed by the same leading 1 per item.
            while ( in.readInt() == 1 ) {
                medications.add(
                    new Medication( in.readUTF(),
                                    in.readUTF(),
                                    in.readUTF(),
                                    in.readUTF() ) );
            }

            retVal.add(
                new CAR( recds,
                         patientId,
                         priors,
                         crisisPlan,
                         commitCivil,
                         preferences,
                         funeralPlan,
                         cprStatus,
                         crisisShared,
                         priorInfo,
                         race,
                         dischargePlan,
                         stage,
                         barrier,
                         detExp,
                         phoneType,
                         resides,
                         medAllergies,
                         bAntidep,
                         bAntiPsych,
                         religion,
                         complexUse,
                         govIds,
                         ethnicity,
                         role,
                         workAddr,
                         educationLev,
                         emplStatus,
                         living,
                         vAcuity,
                         insProvider,
                         language,
                         speaking,
                         cellMobile,
                         hAreas,
                         emailAddr,
                         declineDate,
                         drugs,
                         medications ) );
        }
        Collections.sort( retVal, new IdUtils.OrderById() );

        return( retVal );
    }

}
