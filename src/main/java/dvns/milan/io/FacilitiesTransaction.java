/*
 * Loads the facilities of the logged-in user's client, resolving facility type, region, user and
 * time zone through session lookups. Records are read until an id of 0. Each record's client id
 * must equal the session client's id; a mismatch throws, which discards the whole list. The result
 * is sorted by id.
 */
package dvns.milan.io;

import dvns.data.CustomTimeZone;
import dvns.milan.data.Facility;
import dvns.milan.data.Lookup;
import dvns.milan.data.Region;
import dvns.milan.data.Session;
import dvns.milan.data.User;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.util.ArrayList;

import org.joda.time.LocalDate;

public class FacilitiesTransaction extends Transaction
{
    public static java.util.List<Facility> get(Session session, HTTPComm comm) throws Exception
    {
        log("Milan_GetFacilities", 1);
        java.io.DataOutput dos = comm.getOutput("Milan_GetFacilities", 1);
        java.io.DataInput  dis = comm.getInput();
        
        processReturnHeader(dis, 1);
        java.util.List<Facility> list = new ArrayList<Facility>();
        int id = 1;
        while((id = dis.readInt()) != 0)
        {
            int clId    = dis.readInt();
            Lookup fct  = session.getFacilityType(dis.readInt());
            Region  r   = session.getRegion(dis.readInt());
            User    u   = session.getUser(dis.readInt());
            String  name= dis.readUTF();
            String  add1= dis.readUTF();
            String  add2= dis.readUTF();
            String  city= dis.readUTF();
            String  state = dis.readUTF();
            String  zip   = dis.readUTF();
            String  ph1   = dis.readUTF();
            String  npi     = dis.readUTF();
            LocalDate startD = DateUtils.UTF2LocalDate(dis.readUTF());
            LocalDate expiryD = DateUtils.UTF2LocalDate(dis.readUTF());
            CustomTimeZone timeZone = session.getTimeZoneById(dis.readInt());
            
            // The check runs only after the whole record is read; throwing here abandons the rest
            // of the stream and every facility gathered so far.
            if(clId != session.getUser().getClient().getId())
                throw new Exception("Error creating facility: client ID mismatch");
            
            // The session's client object is stored, and the client id that was read serves only
            // for the check above.
            list.add(new Facility(id, session.getUser().getClient(), fct, r, u,
                    npi, name, add1, add2, city, state, zip, ph1, 
                    startD, expiryD, timeZone, false));
        }
        
        java.util.Collections.sort(list, new IdUtils.OrderById());
        
        return list;
    }
}
