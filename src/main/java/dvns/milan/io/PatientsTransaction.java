/*
 * Loads the patient list from the server and asks the server whether a patient is a duplicate.
 * Patient records are read in a fixed order, with enum codes mapped from 1-based values, the
 * therapist looked up in the session, and every patient tied to the session user's client. The
 * list is sorted by id before it is returned.
 */
package dvns.milan.io;

import dvns.data.Gender;
import dvns.data.VBitSet;
import dvns.milan.data.APSName;
import dvns.milan.data.Patient;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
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

public class PatientsTransaction {
	
	public static List<Patient> get(Session session, HTTPComm comm) throws Exception {
		Transaction.log("Milan_GetPatients", 1) ;
		comm.getOutput("Milan_GetPatients", 1) ;
		DataInput in = comm.getInput() ;
		Transaction.processReturnHeader(in, 1) ;

		// The first id is read before the loop and the next one at the end of each pass; an id of
		// 0 ends the list.
		int id = in.readInt() ;
		
		List<Patient> patients = new ArrayList<Patient>() ;

		while (id != 0) {
			// Gender codes are 1-based: code 1 maps to values()[0], and a code of 0 throws an
			// ArrayIndexOutOfBoundsException.
			Gender g = Gender.values()[in.readInt()-1] ;
			
			int warningCode = in.readInt();
			Patient.Warning warning = Patient.Warning.NONE ;
			// A warning code of 0 or less means NONE; code 2 maps to values()[1].
			if( warningCode > 0 )
				warning = Patient.Warning.values()[warningCode-1] ;
			
			int chartCode = in.readInt();
			// A chart code of 0 or less keeps REQUIRED as the default.
			Patient.FullChart fullChart = Patient.FullChart.REQUIRED ;
			if( chartCode > 0 )
				fullChart = Patient.FullChart.values()[chartCode-1] ;
			
			// The therapist id is resolved against the therapists the session already holds.
			Therapist therapist = IdUtils.find(session.getTherapists(), in.readInt()) ;
			int status = in.readInt() ;
			
			// The flag bits are read with a size equal to the number of flag labels.
			VBitSet flags = new VBitSet(in, Patient.Flags.LABELS.length) ;
			LocalDate dob = DateUtils.UTF2LocalDate(in.readUTF()) ;
			LocalDate startDate = DateUtils.UTF2LocalDate(in.readUTF()) ;
			LocalDate endDate = DateUtils.UTF2LocalDate(in.readUTF()) ;
			APSName apsName = new APSName(in) ;
			String lastName = in.readUTF() ;
			String firstName = in.readUTF() ;
			String ssn = in.readUTF() ;
			String address = in.readUTF() ;
			String phone = in.readUTF() ;

			patients.add(new Patient(id, apsName, firstName, lastName, ssn, address, phone, g, dob, startDate, endDate,
				session.getUser().getClient(), warning, fullChart, therapist, status, flags, false)) ;

			id = in.readInt() ;
		}

		/** sort the patients by id **/
		Collections.sort(patients, new IdUtils.OrderById()) ;

		return patients ;
	}

	/**
	 * Sends the first name, last name, SSN, DOB in SQL format and client id. A reply of 1 means a
	 * duplicate exists. Any exception is printed and gives false, so a failed check reads as no
	 * duplicate.
	 */
	public static boolean checkForDupePt( Patient p, HTTPComm comm) throws Exception {
		boolean result = false ;
		try {
			Transaction.log("Milan_DupePatient", 1) ;
			DataOutput out = comm.getOutput("Milan_DupePatient", 1) ;
			out.writeUTF( p.getFirstName() ) ;
			out.writeUTF( p.getLastName() ) ;
			out.writeUTF( p.getSSN() ) ;
			out.writeUTF( DateUtils.formatSQLDate( p.getDoB() ) ) ;
			out.writeInt(p.getClient().getId()) ;
			DataInput in = comm.getInput() ;
			Transaction.processReturnHeader(in, 1) ;
			if(in.readInt() == 1) result = true ;
		} catch (Exception e) {
			e.printStackTrace() ;
		}
		
		return result ;
	}

}
