/*
 * Loads a patient's residence history from the server. For each record it resolves the lookup ids
 * through the Session and matches the address id against the patient addresses the session already
 * holds. Records are read until a zero id, in a fixed field order that mixes ints, dates sent as
 * UTF strings, single-byte flags and strings. The custody and foster blocks are parsed by their
 * own constructors partway through each record. The list is sorted by id before it is returned.
 */
package dvns.milan.io;

import dvns.milan.data.Address;
import dvns.milan.data.County;
import dvns.milan.data.Residence;
import dvns.milan.data.Session;
import dvns.milan.data.State;
import dvns.milan.data.lookups.CurrentResidence;
import dvns.milan.data.lookups.IncarcerationStatus;
import dvns.milan.data.lookups.LegalStatus;
import dvns.milan.data.lookups.LivingSituation;
import dvns.milan.data.lookups.Placement;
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

public class ResidenceTransaction extends Transaction
{
	/**
	 * The pt argument is both the patient id sent to the server and the key used to fetch the
	 * session's addresses for that patient.
	 */
	public static List<Residence> get(int pt, HTTPComm comm, Session session) throws Exception
	{
		// Get the stream
		DataOutput out = comm.getOutput("Milan_GetResidences", 1);

		// Set the Patient Id
		out.writeInt(pt);

		DataInput in = comm.getInput();

		// Process return header
		processReturnHeader(in, 1);

		List<Residence> residences = new ArrayList<Residence>();

		int r;
		while((r = in.readInt()) != 0)
		{
			// The address is found by a linear scan. An id with no match gives a null address
			// rather than an error.
			Address address = getAddress(session.getPatientAddresses(pt), in.readInt());
		
			County mailing_cty = session.getCounty(in.readInt());
			
			LocalDate sd = DateUtils.UTF2LocalDate(in.readUTF());
			LocalDate ed = DateUtils.UTF2LocalDate(in.readUTF());

			LocalDate rd = DateUtils.UTF2LocalDate(in.readUTF());

			County cty = session.getCounty(in.readInt());
			State srv_st = session.getState(in.readInt());
			
			// The two state values stay raw ints and are passed to Residence unresolved, unlike
			// srv_st, which is looked up through the session.
			int home_state = in.readInt();
			int hspcli_state= in.readInt();

			// These constructors read from the same stream, so they must consume exactly their own
			// fields before the lookup ids that follow.
			Residence.CustodyInfo custInfo = new Residence.CustodyInfo(in);
			Residence.FosterInfo fosterInfo = new Residence.FosterInfo(in);
			
			CurrentResidence cr = session.getCurrentResidence(in.readInt());
			Placement placement = session.getPlacement(in.readInt());
			IncarcerationStatus ci = session.getIncarcerationStatus(in.readInt());
			LivingSituation ls = session.getLivingSituation(in.readInt());
			
			LegalStatus ls2 = session.getLegalStatus(in.readInt());
			
			// Only a byte value of 1 counts as true; 0, 2 or any other value gives false.
			boolean list = in.readByte() == 1 ? true : false;
			boolean def = in.readByte() == 1 ? true : false;
			boolean hspcli_inits = in.readByte() == 1 ? true : false;
			
			String streetPrefix = in.readUTF();
			String streetNum = in.readUTF();
			
			String str = in.readUTF();
			String apt = in.readUTF();
			
			String city = in.readUTF();
			String county = in.readUTF();
			
			String mailing_str = in.readUTF();
			String mailing_apt = in.readUTF();
			
			String mailing_city = in.readUTF();
			String mailing_county = in.readUTF();
			
			String mailing_zip = in.readUTF();
			String mailing_state = in.readUTF();
			
			String extra = in.readUTF();
			
			residences.add(new Residence(
										 r,
										 address, 
										 cty, 
										 srv_st, 
										 streetPrefix, 
										 ls2, 
										 mailing_cty, 
										 custInfo, 
										 fosterInfo, 
										 cr, 
										 placement, 
										 ci, 
										 ls, 
										 list, 
										 home_state, 
										 def, 
										 sd,
										 streetNum, 
										 str, 
										 apt, 
										 city, 
										 county, 
										 mailing_str, 
										 mailing_apt,
										 mailing_city,
										 mailing_county,
										 mailing_zip,
										 mailing_state, 
										 extra,
										 ed, 
										 hspcli_state,
										 hspcli_inits,
										 rd));
		}

		// The result is sorted by id and does not depend on the order the server sends.
		Collections.sort(residences, new IdUtils.OrderById());
		
		return residences;
	}

	/**
	 * Returns the first address whose id matches, or null when none does, including when the list
	 * is empty.
	 */
	private static Address getAddress(List<Address> addresses, int id)
	{
		for(Address address : addresses)
			if(address.getId() == id)
				return address;
		
		return null;
	}
}
