/*
 * Represents one extent of a prior authorization: counts such as max, proposed and granted over an
 * effective and expiry date. It keeps these as a raw record of wire ints and dates, plus the
 * payor, patient and bundle those ints resolve to in the session. getUpdates refreshes a
 * PriorAuth's extents: it fetches each extent's current trackchanges value from the server and
 * rereads only the extents whose value differs. It also drops the extents the server no longer
 * lists and loads ones it has not seen. The owning PriorAuth is held weakly, and the relation
 * getters filter its usages and authorization links by this extent's id.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

public class AuthExtent implements Id, Serializable, Comparable<AuthExtent> {

    /**
     * Fields are filled straight from the stream. Payor, patient and bundle hold ids rather than
     * objects, and one record can be shared by several AuthExtent copies.
     */
    public static class AuthExtent_S implements Serializable {
        int id;
        int payor;
        int patient;
        int paSeq;
        int bundle;
        int max;
        int proposed;
        int origgranted;
        int granted;
        int hard;
        int soft;
        int trackchanges;
        int entry;
        LocalDate effective;
        LocalDate expires;

        private AuthExtent_S(int id, DataInput dis) throws Exception {
            this.id = id;
            assignFromDataInput(dis);
        }

        /**
         * Reads twelve ints and then two dates in this fixed order; the id is not part of the
         * record and keeps the value given.
         */
        private void assignFromDataInput(DataInput dis) throws Exception {
            payor = dis.readInt();
            patient = dis.readInt();
            paSeq = dis.readInt();
            bundle = dis.readInt();
            max = dis.readInt();
            proposed = dis.readInt();
            origgranted = dis.readInt();
            granted = dis.readInt();
            hard = dis.readInt();
            soft = dis.readInt();
            trackchanges = dis.readInt();
            entry = dis.readInt();
            effective = DateUtils.UTF2LocalDate(dis.readUTF());
            expires = DateUtils.UTF2LocalDate(dis.readUTF());
        }

        /**
         * Sends the id with the local trackchanges value. A reply int of 0 leaves the fields as
         * they are; any other value is followed by a full record that overwrites them.
         */
        private void requestUpdate(HTTPComm con) throws Exception {
            DataOutput dos = con.getOutput("Milan_AuthExtent_RequestUpdate", 1);
            dos.writeInt(id);
            dos.writeInt(trackchanges);
            DataInput dis = con.getInput();
            Transaction.processReturnHeader(dis, 1);
            if (dis.readInt() == 0)
                return;
            assignFromDataInput(dis);
        }

        /**
         * Maps each extent id of the prior auth to the int that follows it in the reply, which
         * getUpdates compares with trackchanges; an id of 0 ends the list.
         */
        private static Map<Integer, Integer> lookupAll(HTTPComm con, PriorAuth pa)throws Exception {
            DataOutput dos = con.getOutput("Milan_AuthExtent_LookupAllForPA", 1);
            dos.writeInt(pa.getId());
            DataInput dis = con.getInput();
            Transaction.processReturnHeader(dis, 1);
            Map<Integer, Integer> rval = new HashMap<Integer, Integer>();
            int id;
            while ((id = dis.readInt()) != 0)
                rval.put(id, dis.readInt());
            return rval;
        }

        /**
         * Writes the nonzero ids and then a 0 terminator, and reads records back until id 0, in
         * the server's order.
         */
        private static List<AuthExtent_S> load(Set<Integer> ids, HTTPComm con) throws Exception {
            DataOutput dos = con.getOutput("Milan_AuthExtent_Load", 1);
            for (Integer id : ids)
                if (id != 0) {
                    dos.writeInt(id);
                }
            dos.writeInt(0);
            DataInput dis = con.getInput();
            Transaction.processReturnHeader(dis, 1);
            List<AuthExtent_S> retAuthExtent_S = new ArrayList<AuthExtent_S>();
            int id;
            while ((id = dis.readInt()) != 0)
                  retAuthExtent_S.add(new AuthExtent_S(id, dis));
            return retAuthExtent_S;
        }
    }

    private AuthExtent_S _skel;

    private Payor _payor;
    private Patient _patient;
    /**
     * Weak and transient, so getPA returns null once the PriorAuth has been collected or after
     * deserialization, and the relation getters then return empty lists.
     */
    private transient WeakReference<PriorAuth> _pa;
    private AuthBundle _bundle;

    /* Constructors */

    private AuthExtent(AuthExtent_S skel, Session session, PriorAuth pa)  throws Exception {
        // Bundle id 0 means no bundle and leaves _bundle null; a nonzero id that the session
        // cannot find throws.
        _skel = skel;
        _patient = session.getPatient(_skel.patient);
        _payor = session.getPayor(_skel.payor);
        _pa = new WeakReference<PriorAuth>(pa);
        _bundle = session.getAuthBundle(_skel.bundle);
        if ((_bundle == null) && (_skel.bundle != 0))
       	    throw new Exception("Unable to find AuthBundle: "+skel.bundle);
    }

    /**
     * Shares o's record object instead of copying it, so a later requestUpdate through either
     * extent changes the counts and dates both see. Only the refreshed extent re-resolves its
     * payor, patient and bundle. A null pa leaves the copy without an owner.
     */
    public AuthExtent(AuthExtent o, PriorAuth pa) {
        _skel = o._skel;
        _payor = o._payor;
        _patient = o._patient;
        _bundle = o._bundle;
        _pa = null;
        if (pa != null)
            _pa = new WeakReference<PriorAuth>(pa);
    }

    /* get */
    
    public int getId() {
        return _skel.id;
    }

    public Payor getPayor() {
        return _payor;
    }

    public Patient getPatient() {
        return _patient;
    }

    public PriorAuth getPriorAuth() {
        PriorAuth pa = null;
        if (_pa != null)
            pa = _pa.get();
        return pa;
    }

    public AuthBundle getBundle() {
        return _bundle;
    }

    public int getMax() {
        return _skel.max;
    }

    public int getProposed() {
        return _skel.proposed;
    }

    public int getOrigGranted() {
        return _skel.origgranted;
    }

    public int getGranted() {
        return _skel.granted;
    }

    public int getHard() {
        return _skel.hard;
    }

    public int getSoft() {
        return _skel.soft;
    }

    public LocalDate getEffective() {
        return _skel.effective;
    }

    public LocalDate getThru() {
        return DateUtils.calcThru(getExpires());
    }

    public LocalDate getExpires() {
        return _skel.expires;
    }
    
    // Basic Object
    
	public int hashCode() {
		// Uses only the id, like equals, so an extent and its copies hash alike.
		return 71*3 + getId();
	}
    
	public boolean equals(Object o) {
		if (o == null)
			return false;
		else if (o instanceof AuthExtent) {
			AuthExtent a = (AuthExtent) o;
			return (this.getId() == a.getId());
		} else {
			return false;
		}
	}
	
    /**
     * Ascending by id; a null argument yields Integer.MIN_VALUE.
     */
    public int compareTo(AuthExtent o) {
        if (o == null)
            return Integer.MIN_VALUE;
        return this.getId() - o.getId();
    }
    // get. relations
    public List<AuthUsage> getAuthUsages() {
        // Keeps the owning PriorAuth's usages whose extent has this id. The set drops duplicates
        // as AuthUsage equality defines them, and the result follows AuthUsage's natural order.
        Set<AuthUsage> usage = new HashSet<AuthUsage>();
        List<AuthUsage> aul = new ArrayList<AuthUsage>();
        PriorAuth a = getPA();
        if (a != null) {
            for (AuthUsage au : a.getAuthUsages()) {
                if  (au.getAuthExtent().getId() == getId())
                    usage.add(au);
            }
        }
        aul.addAll(usage);
        Collections.sort(aul);
        return aul;
    }
    
    /**
     * Collects the authorization ids linked to this extent, then looks each one up among the
     * PriorAuth's authorizations. An id with no match is skipped, and when several share an id the
     * last one found is used.
     */
    public List<Authorization> getAuthorizations() {
        List<Authorization> pal = new ArrayList<Authorization>();
        Set<Integer> authId = new HashSet<Integer>();
        PriorAuth p = getPA();
        if (p != null) {
        	//Gets authorization ids from AuthExtentAuth's
        	for (AuthExtentAuthorization eth : getAuthExtentAuthorizations()) {
                authId.add(eth.getAuthorization().getId());
            }
        	//Finds those in Authorization list
            for (Integer i : authId) {
                Authorization a = null;
            	for (Authorization check : p.getAuths()) {
            		if (check.getId() == i.intValue()) {
            			a = check;
            		}
            	}
                if (a != null)
                	pal.add(a);
            }
        }
        Collections.sort(pal);
        return pal;
    }
    
    /**
     * Same filtering as getAuthUsages, applied to the PriorAuth's extent-authorization links.
     */
    public List<AuthExtentAuthorization> getAuthExtentAuthorizations() {
        Set<AuthExtentAuthorization> auth = new HashSet<AuthExtentAuthorization>();
        List<AuthExtentAuthorization> aul = new ArrayList<AuthExtentAuthorization>();
        PriorAuth p = getPA();
        if (p != null) {
            for (AuthExtentAuthorization au : p.getAuthExtentsAuths()) {
                if  (au.getAuthExtent().getId() == getId())
                    auth.add(au);
            }
        }
        aul.addAll(auth);
        Collections.sort(aul);
        return aul;
    }
    
    
    public PriorAuth getPA() {
        if (_pa != null)
            return _pa.get();
        else
            return null;
    }


    /**
     * Returns the kept extents in the PriorAuth's order, followed by newly loaded ones, and leaves
     * out extents the server no longer lists. A changed extent is updated in place, so references
     * held elsewhere see the new values.
     */
    protected static List<AuthExtent> getUpdates(Session session, PriorAuth pa, HTTPComm con) throws Exception {
        List<AuthExtent> extents = pa.getExtents();
        Map<Integer, Integer> new_trackchanges = AuthExtent_S.lookupAll(con, pa); //update checks
        List<AuthExtent> l = new ArrayList<AuthExtent>();
        for (AuthExtent e : extents) {
            if (new_trackchanges.containsKey(e.getId())) {
                if (e._skel.trackchanges == new_trackchanges.get(e.getId())) {
                    l.add(e);
                } else {
                    // Rereads the record, then resolves payor, patient and bundle again because
                    // their ids may have changed; unlike the constructor, a bundle missing from
                    // the session just leaves _bundle null here.
                    e._skel.requestUpdate(con);
                    e._patient = session.getPatient(e._skel.patient);
                    e._payor = session.getPayor(e._skel.payor);
                    e._bundle = session.getAuthBundle(e._skel.bundle);
                    l.add(e);
                }
                // Removing handled ids leaves only the ids with no local extent for the batch load
                // below.
                new_trackchanges.remove(e.getId());                    
            }
        }
        // ids left over are extents not known locally yet
        if (new_trackchanges.keySet().size() > 0) {
            // One request loads all leftover ids, and each new extent gets this PriorAuth as its
            // owner.
            for (AuthExtent_S e : AuthExtent_S.load(new_trackchanges.keySet(), con)) {
                l.add(new AuthExtent(e, session, pa));
            }
        }
        return l;
    }

    /**
     * Produces text like "AuthExtent 7: " followed by the payor name and both dates formatted by
     * DateUtils.
     */
    @Override
    public String toString() {
        String efd = DateUtils.formatJodaLocalDate(getEffective());
        String exd = DateUtils.formatJodaLocalDate(getExpires());
        return "AuthExtent " + getId() + ": " + getPayor().getName() + " " + efd + " to " + exd;
    }

}
