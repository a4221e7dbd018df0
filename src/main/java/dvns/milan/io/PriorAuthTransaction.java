/*
 * Fetches prior authorizations for a patient from the server and builds PriorAuth objects from the
 * binary reply. It can also produce a pre-filled new PriorAuth from the server's latest draft
 * data, or attach a comment to an existing one. Each call sends a named request over HTTPComm,
 * writes its arguments, and then checks the return header before it reads anything. The reply
 * fields are read strictly in the server's order. Many fields are ids that are resolved against
 * lists the caller has already loaded or against lookups held in the Session.
 */
package dvns.milan.io;

import dvns.data.CustomTimeZone;
import dvns.data.Gender;
import dvns.milan.data.APSName;
import dvns.milan.data.ASI;
import dvns.milan.data.Addendum;
import dvns.milan.data.Authorization;
import dvns.milan.data.Basic1;
import dvns.milan.data.Basic2;
import dvns.milan.data.CAR;
import dvns.milan.data.Chart;
import dvns.milan.data.Diagnosis;
import dvns.milan.data.Facility;
import dvns.milan.data.FacilityPayorSet;
import dvns.milan.data.PALevel;
import dvns.milan.data.Patient;
import dvns.milan.data.PatientPayorSet;
import dvns.milan.data.Payor;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.ProgramType;
import dvns.milan.data.Residence;
import dvns.milan.data.Session;
import dvns.milan.data.TFC;
import dvns.milan.data.Testing;
import dvns.milan.data.User;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class PriorAuthTransaction extends Transaction
{
	/**
	 * Reads records until it meets an id of zero and builds one PriorAuth for each. Ids for chart
	 * items (ASI, TFC, CAR and the rest) are matched against the lists passed in. Facilities,
	 * users, payors, program types, levels and time zones are resolved through the session. The
	 * allAuths map is not read here. The finished list is sorted by id, and each entry then
	 * refreshes its authorization details over the same comm.
	 */
	public static List<PriorAuth> get(
			Session session,
			HTTPComm comm,
			Patient patient,
			Map<Integer, List<Authorization>> allAuths,
			List<Diagnosis> diags,
			List<Residence> resis,
			List<Basic1> basic1s,
			List<Basic2> basic2s,
			List<ASI> asis,
			List<TFC> tfcs,
			List<CAR> cars,
			List<Addendum> addenda,
			List<Testing> testings) throws Exception
	{
		log("CMH_GetPriorAuths", 1);
		
		DataOutput out = comm.getOutput("CMH_GetPriorAuths", 1);

		out.writeInt(patient.getId());

		DataInput in = comm.getInput();

		// The header must be consumed before the record loop, or the first readInt would read
		// header bytes as a PriorAuth id.
		processReturnHeader(in, 1);
		
		boolean training = session.getDatabase() == Session.Database.TRAINING;
		
		List<PriorAuth> rc = new ArrayList<PriorAuth>();
		// Maps each PriorAuth id already built to its object, so that later records can find their
		// parent. A record can only link to a parent that appeared earlier in the stream; a
		// forward reference finds nothing and leaves the parent null.
		Map<Integer, PriorAuth> moms = new HashMap<Integer, PriorAuth>();
		
		int id;
		// A zero id marks the end of the list. Every read inside the loop must match the server's
		// field order exactly, because a single missed field misaligns all the records that
		// follow.
		while((id = in.readInt()) != 0)
		{
			int req = in.readInt();
			int epi = in.readInt();
			int per = in.readInt();
			int mom = in.readInt();
			
			PriorAuth parent = moms.get(mom);
			
			ASI asi = IdUtils.find(asis, in.readInt());
			TFC tfc = IdUtils.find(tfcs, in.readInt());
			CAR car = IdUtils.find(cars, in.readInt());
			Addendum add = IdUtils.find(addenda, in.readInt());
			Testing test = IdUtils.find(testings, in.readInt());
			Diagnosis diag = IdUtils.find(diags, in.readInt());
			Basic1 b1 = IdUtils.find(basic1s, in.readInt());
			Basic2 b2 = IdUtils.find(basic2s, in.readInt());
			Residence resi = IdUtils.find(resis, in.readInt());
			Facility fac = session.getFacility(in.readInt());
			Facility serving = session.getFacility(in.readInt());
			User srv = session.getUser(in.readInt());
			User pro = session.getUser(in.readInt());
			Payor pay = session.getPayor(in.readInt());
			
			int revId = in.readInt();
			
			// Enum values are sent 1-based: a wire value of 1 selects values()[0]. A zero or
			// out-of-range value throws ArrayIndexOutOfBoundsException.
			PriorAuth.PAType t = PriorAuth.PAType.values()[in.readInt()-1];
			PriorAuth.PAStatus s = PriorAuth.PAStatus.values()[in.readInt()-1];
			PriorAuth.PALength l = PriorAuth.PALength.values()[in.readInt()-1];
			
			ProgramType prg = session.getProgramType(in.readInt());
			
			PALevel lvl = session.getPALevel(in.readInt());
			
			Gender g = Gender.values()[in.readInt()-1];
			
			// Value sent by the server but not used here
			in.readInt();
			
			int ins = in.readInt();
			
			int fps = in.readInt();
			int fps_sr = in.readInt();

			int pps = in.readInt();
			
			// The service-record zone id comes before the PA zone id on the wire, so it is held in
			// a variable and resolved after the PA zone has been read.
			int tz_sr_id = in.readInt();
			CustomTimeZone tz_pa = session.getTimeZoneById(in.readInt());
			CustomTimeZone tz_sr = session.getTimeZoneById(tz_sr_id);
					
			APSName n = new APSName(in);
			
			String access = in.readUTF();
			String situation = in.readUTF();
			String revision = in.readUTF();
			String notes = in.readUTF();
			String ssn = in.readUTF();
			
			LocalDate dob = DateUtils.UTF2LocalDate(in.readUTF());
			
			LocalDate opened = DateUtils.UTF2LocalDate(in.readUTF());
			LocalDate closed = DateUtils.UTF2LocalDate(in.readUTF());
			
			// The start is parsed in the PA time zone and the end in the service-record zone, so
			// the two DateTimes can carry different offsets.
			DateTime session_start = DateUtils.UTF2DateTime(in.readUTF(), tz_pa.getZone());
			DateTime session_end = DateUtils.UTF2DateTime(in.readUTF(), tz_sr.getZone());
			
			LocalDate rd = DateUtils.UTF2LocalDate(in.readUTF());
			LocalDate ed = DateUtils.UTF2LocalDate(in.readUTF());
			
			boolean current = in.readBoolean();
			boolean valid = in.readBoolean();
			
			// Each of these scans keeps the last matching set, because the loop never breaks. A
			// set number of zero or less, a null payor or a facility unknown to the session leaves
			// the result null. The facility set is matched against the main facility, and fdps_sr
			// against the serving facility.
			FacilityPayorSet fdps = null;
			for(FacilityPayorSet fps_i : session.getFacilityPayorSets())
				if(fps > 0 && fps_i != null && pay != null && fac != null && fps_i.getSet() == fps && fps_i.getPayor() == pay && fps_i.getFacility() == fac.getId())
					fdps = fps_i;
			FacilityPayorSet fdps_sr = null;
			for(FacilityPayorSet fps_i : session.getFacilityPayorSets())
				if(fps_sr > 0 && fps_i != null && pay != null && serving != null && fps_i.getFacility() == serving.getId() && fps_i.getSet() == fps_sr && fps_i.getPayor() == pay)
					fdps_sr = fps_i;
			PatientPayorSet ppds = null;
			// Patient payor sets are matched by payor id, while the facility scans above compare
			// the Payor objects by reference.
			for(PatientPayorSet ps : session.getPatientPayorSets())
				if(pps > 0 && ps != null && pay != null && ps.getPatient() == patient.getId() && ps.getSet() == pps && ps.getPayor().getId() == pay.getId())
					ppds = ps;
			
			// The revision id was read earlier but is turned into an enum only here; it uses the
			// same 1-based rule as the other enums.
			PriorAuth.PARevision rev = PriorAuth.PARevision.values()[revId-1];
			
			// The final argument is 0 here, whereas getLatest passes the caller's prt.
			PriorAuth pa = new PriorAuth(id, 
										 req,
										 epi,
										 per,
										 ins,
										 tz_pa,
										 tz_sr,
										 dob, 
										 opened,
										 session_end,
										 rd,
										 closed,
										 session_start,
										 ed,
										 revision,
										 notes,
										 ssn,
										 access,
										 l, 
										 pay, 
										 prg, 
										 t, 
										 lvl, 
										 fac, 
										 srv, 
										 pro, 
										 parent, 
										 diag, 
										 resi, 
										 s, 
										 current, 
										 valid, 
										 n, 
										 g, 
										 ppds, 
										 fdps, 
										 situation, 
										 rev, 
										 serving, 
										 fdps_sr, 
										 b1, 
										 b2, 
										 car, 
										 asi, 
										 tfc, 
										 add, 
										 test, 
										 patient, 
										 training,
										 0);
			rc.add(pa);
			// The record is registered here so that any later record naming this id as its parent
			// finds it.
			moms.put(id, pa);
		}
		
		// The server's order is not relied on; the list is sorted by id so the result always comes
		// back in id order.
		Collections.sort(rc, new IdUtils.OrderById());
		
		for(PriorAuth pa : rc)
			pa.refreshAuthorizationDetails(session, comm);
		
		return rc;
	}

	/**
	 * Returns null when the server's first int is not 1; otherwise it builds an unsaved PriorAuth
	 * (id 0, status SUBMITTED) from the patient's latest chart data. With prt 27 the length is
	 * ONE_D and program type 28 is used; any other prt gives THREE_M and program type 27. The PA
	 * level is always 18, and today's date fills the opened slot.
	 */
	public static PriorAuth getLatest(Session session, Chart chart, int req, PriorAuth.PAType t, int prt, String dx, MilanIO milan) throws Exception
	{
		log("Milan_GetLatestPADraft", 1);
		
		HTTPComm comm = milan.getComm();
		
		DataOutput out = comm.getOutput("Milan_GetLatestPADraft", 1);
		
		Patient patient = chart.getPatient();

		out.writeInt(patient.getId());
		
		DataInput in = comm.getInput();
		
		processReturnHeader(in, 1);

		PriorAuth rc = null;
		
		if(in.readInt() == 1)
		{
			int b1 = in.readInt();
			int resiId = in.readInt();
			// The b1 and resiId reads happen first, so the stream order is basic1, residence,
			// diagnosis, basic2, payor, provider, facility, zone, date.
			Basic1 basic1 = IdUtils.find(chart.getBasic1s(), b1);
			Residence resi = IdUtils.find(chart.getResidences(), resiId);
			Diagnosis diag = IdUtils.find(chart.getDiagnoses(), in.readInt());
			Basic2 basic2 = IdUtils.find(chart.getBasic2s(), in.readInt());
			Payor payor = session.getPayor(in.readInt());
			int proId = in.readInt();
			// A provider id of 0 falls back to the session's own user.
			User pro = (proId == 0) ? session.getUser() : session.getUser(proId);
			PriorAuth.PALength l = PriorAuth.PALength.THREE_M;
			if(prt == 27)
			    l = PriorAuth.PALength.ONE_D;
			Facility fac = session.getFacility(in.readInt());
			// The facility is needed for the payor-set lookup below, so a missing facility ends
			// the call with an exception instead of building a partial PriorAuth.
			if(fac == null)
			    throw new Exception("No current facility found, check Patient Facility Dates");
			CustomTimeZone tz = session.getTimeZoneById(in.readInt());
			LocalDate dos = DateUtils.parseLocalDate(in.readUTF());
			// A missing date, or the DateUtils.LOCALTIMEBEGINS marker, becomes today. For example,
			// an empty date string gives today's date, and the facility payor set is then chosen
			// for today.
			if(dos == null || dos.equals(DateUtils.LOCALTIMEBEGINS))
			    dos = new LocalDate();
			FacilityPayorSet fdps = session.getFacilityPayorSet(fac, payor, dos);
			boolean training = session.getDatabase() == Session.Database.TRAINING;
			// The patient payor set is always the primary set as of today, whatever the date of
			// service is.
			PatientPayorSet ppds = session.getPrimaryPayorSet(patient, new LocalDate());
			PALevel lvl = session.getPALevel(18);
			ProgramType ppt = null;
			if(prt == 27)
			    ppt = session.getProgramType(28);
			else
			    ppt = session.getProgramType(27);
			// The same fac and fdps are passed for both the main and the serving facility slots.
			// The chart items that this reply does not carry (CAR, ASI, TFC, addendum, testing)
			// are left null.
			rc = new PriorAuth(0,
			                   req,
			                   0,
			                   0,
			                   0,
			                   tz,
			                   tz,
			                   patient.getDoB(),
			                   dos,
			                   new DateTime(tz.getZone()),
			                   null,
			                   new LocalDate(),
			                   new DateTime(session.getUserCustomTZ().getZone()),
			                   null,
			                   "",
			                   dx,
			                   "",
			                   patient.getSSN(),
			                   l,
			                   payor,
			                   ppt,
			                   t,
			                   lvl,
			                   fac,
			                   pro,
			                   pro,
			                   null,
			                   diag,
			                   resi,
			                   PriorAuth.PAStatus.SUBMITTED,
			                   false,
			                   false,
			                   patient.getNName(), 
			                   patient.getGender(), 
			                   ppds, 
			                   fdps, 
			                   "",
			                   null,
			                   fac,
			                   fdps,
			                   basic1,
			                   basic2,
			                   null,
			                   null,
			                   null,
			                   null,
			                   null,
			                   patient,
			                   training,
			                   prt);
		}
		
		return rc;
	}

	/**
	 * Sends the PA id and the comment text. Nothing is read back beyond the return header, which
	 * is where a server error would surface.
	 */
	public static void addComment(Session session, PriorAuth main_pa, String comment, MilanIO milan) throws Exception
	{
		log("Milan_AddPAComment", 1);
		
		HTTPComm comm = milan.getComm();
		
		DataOutput out = comm.getOutput("Milan_AddPAComment", 1);
		
		out.writeInt(main_pa.getId());
		out.writeUTF(comment);
		
		DataInput in = comm.getInput();
		
		processReturnHeader(in, 1);
	}
}
