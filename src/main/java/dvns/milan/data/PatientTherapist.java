/*
 * Holds one therapist's assignment to a patient in a given role over a date range, and moves these
 * assignments to and from the server. load reads a stream of records keyed by patient id and
 * builds each one through the DataInput constructor, which resolves the therapist through the
 * Session. It returns per-patient lists sorted by compareTo. send writes one patient's list back
 * in the same field order, followed by a zero terminator. The end date is stored as an expiry;
 * setThru and getThru convert through DateUtils.
 */
package dvns.milan.data;

import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;

public class PatientTherapist
implements Serializable, Comparable<PatientTherapist> {
private Therapist _therapist;
private Role _role;
private LocalDate _effective;
private LocalDate _expires;

public PatientTherapist(Therapist therapist,
  Role role, LocalDate effective, LocalDate expires) {
    _therapist = therapist;
    _role = role;
    _effective = effective;
    _expires = expires;
  }

/**
 * Copies the four references, so the Therapist object is shared with the source; Role and Joda
 * LocalDate values are immutable.
 */
public PatientTherapist(PatientTherapist pt) {
    _therapist = pt._therapist;
    _role = pt._role;
    _effective = pt._effective;
    _expires = pt._expires;
  }

/**
 * Builds a new list of copies made with the copy constructor, so setting fields on entries of the
 * result leaves the entries of a unchanged.
 */
public static List<PatientTherapist> clone(List<PatientTherapist> a) {
    List<PatientTherapist> r = new ArrayList<PatientTherapist>(a.size());
    for(PatientTherapist p : a)
      r.add(new PatientTherapist(p));
    return r;
  }

/**
 * Reads the therapist id, role id, effective date and expiry date in the order send writes them.
 * The role byte is one-based: 1 gives values()[0], NONE, and 4 gives BOTH, so role ids must follow
 * declaration order. load drops the entry if the therapist comes back null.
 */
public PatientTherapist(DataInput in, Session session) throws Exception {
    _therapist = session.getTherapist(in.readInt());
    _role = Role.values()[in.readByte() - 1];
    _effective = DateUtils.UTF2LocalDate(in.readUTF());
    _expires = DateUtils.UTF2LocalDate(in.readUTF());
  }

public Therapist getTherapist() {
    return _therapist;
  }

public Role getRole() {
    return _role;
  }

public LocalDate getEffective() {
    return _effective;
  }

public LocalDate getExpires() {
    return _expires;
  }

public LocalDate getThru() {
    return DateUtils.calcThru(_expires);
  }

public String toString() {
    return _therapist + " [" + _effective + "," +
      _expires + "): " + _role;
  }

/**
 * Compares therapists by id rather than by object, so two assignments built from different
 * Therapist instances with the same id can be equal.
 */
public boolean equals(Object obj) {
    if (!(obj instanceof PatientTherapist))
      return false;
    PatientTherapist pt = (PatientTherapist)obj;
    return (
      _therapist.getId() == pt._therapist.getId() &&
      _role == pt._role &&
      _effective.equals(pt._effective) &&
      _expires.equals(pt._expires));
  }

/**
 * Uses only the therapist id and role id; entries that are equal share both, so the hash agrees
 * with equals even though the dates are left out.
 */
public int hashCode() {
    return _therapist.getId() ^ _role.getId();
  }

/**
 * Orders by therapist, then effective date, then expiry, then role id, so each list from load is
 * grouped by therapist in date order.
 */
public int compareTo(PatientTherapist pt) {
    int res = _therapist.compareTo(pt._therapist);
    if(res != 0)
      return res;
    res = _effective.compareTo(pt._effective);
    if(res != 0)
      return res;
    res = _expires.compareTo(pt._expires);
    if(res != 0)
      return res;
    return _role.getId() - pt._role.getId();
  }

public void setTherapist(Therapist val) {
    _therapist = val;
  }

public void setRole(Role val) {
    _role = val;
  }

public void setEffective(LocalDate val) {
    _effective = val;
  }

/**
 * Stores an expiry computed from the given thru date by DateUtils.calcExpires; getThru applies
 * DateUtils.calcThru to the stored expiry.
 */
public void setThru(LocalDate val) {
    _expires = DateUtils.calcExpires(val);
  }

/**
 * Returns a message string for the first failed rule, or null when valid. Checks run role,
 * therapist, then dates; the range must be non-empty, so an effective date equal to the expiry is
 * rejected.
 */
public Object validate() {
    if(_role == null)
      return "Patient Therapist Role must not be blank.";
    if(_therapist == null)
      return "Patient Therapist Therapist must not be blank.";
    if(!_expires.isAfter(_effective))
      return "Patient Therapist Expires must be after effective.";
    return null;
  }

  /* -- Communication -- */

public static Map<Integer, List<PatientTherapist>> load(
  Session session, HTTPComm comm) throws Exception {
    Transaction.log("Milan_GetPT", 1);
    comm.getOutput("Milan_GetPT", 1);

    DataInput in = comm.getInput();
    Transaction.processReturnHeader(in, 1);

    Map<Integer, List<PatientTherapist>> r =
      new HashMap<Integer, List<PatientTherapist>>();
    // Records are read until a patient id of 0 marks the end.
    while(true) {
      int patid = in.readInt();
      if(patid == 0)
        break;
      // The patient's list is created before the therapist check, so a patient whose every entry
      // is dropped still appears with an empty list.
      List<PatientTherapist> a = r.get(patid);
      if(a == null) {
        a = new ArrayList<PatientTherapist>();
        r.put(patid, a);
      }
      PatientTherapist pt = new PatientTherapist(in, session);

      // Skip entries whose therapist is not known to the session
      if(pt.getTherapist() != null) a.add(pt);
    }

    for(List<PatientTherapist> val : r.values())
      Collections.sort(val);

    return r;
  }

public static void send(int patid, List<PatientTherapist> a,
  HTTPComm comm) throws Exception {
    Transaction.log("Milan_PutPTs", 1, "Send");

    DataOutput out = comm.getOutput("Milan_PutPTs", 1);
    out.writeInt(patid);
    for(PatientTherapist pt : a) {
      // Entries lacking a therapist or role are left out rather than failing the whole send.
      if(pt._therapist != null && pt._role != null) {
        out.writeInt(pt._therapist.getId());
        out.writeByte(pt._role.getId());
        out.writeUTF(DateUtils.formatSQLDate(pt._effective));
        out.writeUTF(DateUtils.formatSQLDate(pt._expires));
      }
    }
    // The trailing zero ends the entry list.
    out.writeInt(0);

    // Reads the server's reply header after all entries are written.
    Transaction.processReturnHeader(comm.getInput(), 1);
  }

/**
 * Role ids 1 to 4 follow declaration order; the DataInput constructor relies on this to index
 * values() by id minus one.
 */
public static enum Role {
NONE(1, "None"),
REVIEW(2, "Review"),
QA(3, "QA"),
BOTH(4, "Both");
private int _id;
private String _desc;
private Role(int id, String desc) { _id = id; _desc = desc; }
public int getId() { return _id; }
public String toString() { return _desc; }
}

}
