/*
 * Fetches the patient payor sets from the server and builds PatientPayorSet objects, linking each
 * to a payor the session already holds. The request has no body. After the header, each record in
 * the reply starts with a nonzero id and the list ends with an id of 0.
 */
package dvns.milan.io;

import dvns.milan.data.PatientPayorSet;
import dvns.milan.data.Payor;
import dvns.milan.data.Session;
import dvns.milan.data.lookups.Relation;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;

public class PatientPayorSetTransaction extends Transaction {

	public static List<PatientPayorSet> get(Session session, HTTPComm comm) throws Exception {
		log("Milan_GetPatientPayorSet", 1) ;
		comm.getOutput("Milan_GetPatientPayorSet", 1) ;
		DataInput in = comm.getInput() ;
		processReturnHeader(in, 1) ;

		List<PatientPayorSet> l = new ArrayList<PatientPayorSet>(100) ;

		int id ;
		
		// The fields must be read in exactly the server's order, because the stream carries no
		// field markers.
		while ((id = in.readInt()) != 0) {
			int payorId = in.readInt() ;
			// The relation code is resolved through Relation.find against the relation table.
			Relation relation = Relation.find(in.readInt()) ;
			int insuranceType = in.readInt() ;
			int sequence = in.readInt() ;
			int reasonId = in.readInt() ;
			int status = in.readInt() ;
			String subscriber = in.readUTF() ;
			String cardholder = in.readUTF() ;
			String planName = in.readUTF() ;
			String groupNumber = in.readUTF() ;
			String groupName = in.readUTF() ;
			String memberNumber = in.readUTF() ;
			// Dates arrive as strings and are converted with DateUtils.UTF2LocalDate.
			LocalDate startDate = DateUtils.UTF2LocalDate(in.readUTF()) ;
			LocalDate endDate = DateUtils.UTF2LocalDate(in.readUTF()) ;
			String note = in.readUTF() ;
			String comment = in.readUTF() ;
			Payor payor = session.getPayor(payorId) ;
			
			// A record whose payor the session does not know is still read in full, which keeps
			// the stream aligned, but it is dropped from the result.
			if( payor != null )
			{
				l.add(new PatientPayorSet(
					id, reasonId, status, sequence, insuranceType, startDate, endDate, 
					payor, relation, planName, groupNumber, groupName, memberNumber, subscriber,
					cardholder, note, comment, false)
				) ;
			}
		}

		return l ;
	}
}
