/*
 * Represents a prior auth's usage record: granted, soft and hard amounts plus effective and expiry
 * dates for one authorization and extent pair. The values live in a nested record that is filled
 * from the server stream. getUpdates refreshes a prior auth's usages in several steps. First,
 * lookupAll fetches each id with its change counter and stores the service usages in a static
 * list. Records whose counter differs are refreshed through requestUpdate, and ids not held
 * locally are loaded. Finally, every returned usage receives the same service usage list.
 * updateGrants sends new grant amounts and empties the caller's map.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

public class AuthUsage implements Id, Serializable, Comparable<AuthUsage> {

  private AuthUsage_S _skel;
  private transient WeakReference<PriorAuth> _pa;

  /**
   * Holds the service usages from the latest lookupAll call; getUpdates hands them to the usages
   * of the prior auth they were looked up for.
   */
  private static List<ServiceUsage> _serviceUsages = null;

  private transient List<ServiceUsage> _usages = null;

  private AuthUsage(AuthUsage_S s, PriorAuth pa) {

    _skel = s;

    _pa = new WeakReference<PriorAuth>(pa);

  }

  /**
   * The copy shares the source's record object and usage list. Only the prior auth link is new, so
   * a later requestUpdate on the record is seen by both objects.
   */
  public AuthUsage(AuthUsage a, PriorAuth pa) {

    _skel = a._skel;
    _usages = a._usages;

    _pa = new WeakReference<PriorAuth>(pa);

  }

  @Override
  public int getId() {

    return _skel.id;

  }

  public Authorization getAuthorization() {

    PriorAuth p = getPA();

    if (p == null)
      return null;

    for (Authorization a : p.getAuths()) {

      if (a.getId() == _skel.authid)
        return a;

    }

    return null;

  }

  public AuthExtent getAuthExtent() {

    PriorAuth p = getPA();

    if (p == null)
      return null;

    for (AuthExtent e : p.getExtents()) {

      if (e.getId() == _skel.extentid)
        return e;

    }

    return null;

  }

  public AuthExtentAuthorization getAuthExtentAuthorization() {

    PriorAuth p = getPA();

    if (p == null)
      return null;

    for (AuthExtentAuthorization aea : p.getAuthExtentsAuths()) {

      // A match requires both the authorization id and the extent id to equal this record's.
      if (aea.getAuthorization().getId() == _skel.authid && aea.getAuthExtent().getId() == _skel.extentid)
        return aea;

    }

    return null;

  }

  public PriorAuth getPA() {

    if (_pa != null)
      return _pa.get();

    return null;

  }

  public int getGranted() {

    return _skel.granted;

  }

  public int getSoft() {

    return _skel.soft;

  }

  public int getHard() {

    return _skel.hard;

  }

  public LocalDate getEffective() {

    return _skel.effective;

  }

  public LocalDate getThru() {

    // The thru date is derived from the expiry date through DateUtils.calcThru.
    return DateUtils.calcThru(getExpires());

  }

  public LocalDate getExpires() {

    return _skel.expires;

  }

  public List<ServiceUsage> getUsages() {

    return _usages;

  }

  @Override
  public int hashCode() {

    int r = 7;
    // The hash depends only on the id, which keeps it consistent with equals.
    r = r + 63 * getId();
    return r;

  }

  @Override
  public boolean equals(Object o) {

    if (o == null)
      return false;

    if (o instanceof AuthUsage) {

      AuthUsage au = (AuthUsage) o;
      return au.getId() == getId();

    }

    return false;

  }

  @Override
  public int compareTo(AuthUsage au) {

    // Against null, the result is Integer.MIN_VALUE, so this usage orders before null.
    if (au == null)
      return Integer.MIN_VALUE;

    return getId() - au.getId();

  }

  public static void updateGrants(HTTPComm comm, Map<AuthUsage, Integer> changes) throws Exception {

    DataOutput dout = comm.getOutput("Milan_AuthUsage_SetNewGrantAmounts", 1);

    for (AuthUsage a : changes.keySet()) {

      // Id zero is skipped because a zero id terminates the request list.
      if (a.getId() == 0)
        continue;

      dout.writeInt(a.getId());
      dout.writeInt(changes.get(a));

    }

    dout.writeInt(0);

    Transaction.processReturnHeader(comm.getInput(), 1);

    // The map is cleared only after the reply header has been processed. If an exception is thrown
    // earlier, the pending changes stay in the map.
    changes.clear();

  }

  protected static List<AuthUsage> getUpdates(PriorAuth pa, HTTPComm comm) throws Exception {

    List<AuthUsage> first = pa.getAuthUsages();
    // lookupAll replaces the static service usage list, so it must run before that list is read on
    // the next line.
    Map<Integer, Integer> second = AuthUsage_S.lookupAll(comm, pa);
    List<ServiceUsage> usages = _serviceUsages;

    List<AuthUsage> au = new ArrayList<AuthUsage>();

    for (AuthUsage a : first) {

      if (second.containsKey(a.getId())) {

        // Equal change counters mean the cached record is current. For example, a cached value of
        // 3 against a server value of 4 triggers requestUpdate, which refreshes the record in
        // place.
        if (a._skel.trackchanges == second.get(a.getId()))
          au.add(a);
        else {

          a._skel.requestUpdate(comm);
          au.add(a);

        }

        // Removing matched ids leaves only ids the server has and this prior auth lacks. Local
        // usages whose id the server did not return are left out of the result.
        second.remove(a.getId());

      }

    }

    // ids left over are new on the server and have to be loaded
    if (second.keySet().size() > 0) {

      for (AuthUsage_S a : AuthUsage_S.load(second.keySet(), comm)) {

        AuthUsage au2 = new AuthUsage(a, pa);
        au.add(au2);

      }

    }

    // Every returned usage, whether kept or newly loaded, receives the same list instance.
    for (AuthUsage a : au)
      a._usages = usages;

    return au;

  }

  public static class AuthUsage_S implements Serializable {

    int id;

    int authid;
    int extentid;

    int granted;
    int soft;
    int hard;

    int trackchanges;
    int entry;

    LocalDate effective;
    LocalDate expires;

    private AuthUsage_S(int dbid, DataInput de) throws Exception {

      id = dbid;
      assignFromDataInput(de);

    }

    /**
     * The field order must match the server record: seven ints, then the effective and expiry
     * dates as UTF strings.
     */
    private void assignFromDataInput(DataInput de) throws Exception {

      authid = de.readInt();
      extentid = de.readInt();
      granted = de.readInt();
      soft = de.readInt();
      hard = de.readInt();
      trackchanges = de.readInt();
      entry = de.readInt();
      effective = DateUtils.UTF2LocalDate(de.readUTF());
      expires = DateUtils.UTF2LocalDate(de.readUTF());

    }

    private void requestUpdate(HTTPComm comm) throws Exception {

      DataOutput dout = comm.getOutput("Milan_AuthUsage_RequestUpdate", 1);
      dout.writeInt(id);
      dout.writeInt(trackchanges);

      DataInput de = comm.getInput();
      Transaction.processReturnHeader(de, 1);

      // A zero flag means the server has no newer record, so the fields are kept. Otherwise a full
      // record follows and overwrites every field, including trackchanges.
      int changed = de.readInt();

      if (changed == 0)
        return;

      assignFromDataInput(de);

    }

    private static Map<Integer, Integer> lookupAll(HTTPComm comm, PriorAuth pa) throws Exception {

      DataOutput dout = comm.getOutput("Milan_AuthUsage_LookupAllForPA", 1);
      dout.writeInt(pa.getId());

      DataInput de = comm.getInput();
      Transaction.processReturnHeader(de, 1);

      Map<Integer, Integer> map = new HashMap<Integer, Integer>();

      // id -> trackchanges pairs, terminated by a zero id
      int i = 0;
      while ((i = de.readInt()) != 0) {

        int num = de.readInt();
        map.put(i, num);

      }

      // Replaced on each call; getUpdates hands the list to the usages of this prior auth.
      _serviceUsages = new ArrayList<ServiceUsage>();

      // service usages follow, terminated by -1
      while ((i = de.readInt()) != -1) {

        // Java evaluates arguments left to right, so the four reads consume the stream in record
        // order after the first int, which was already read.
        ServiceUsage su = new ServiceUsage(i, de.readInt(),de.readInt(),de.readInt(),de.readInt());

        _serviceUsages.add(su);

      }

      return map;

    }

    private static List<AuthUsage_S> load(Set<Integer> ids, HTTPComm comm) throws Exception {

      DataOutput dout = comm.getOutput("Milan_AuthUsage_Load", 1);

      for (int i : ids) {

        if (i == 0)
          continue;

        dout.writeInt(i);

      }

      // The zero written here terminates the id list the server reads.
      dout.writeInt(0);

      DataInput de = comm.getInput();
      Transaction.processReturnHeader(de, 1);

      List<AuthUsage_S> list = new ArrayList<AuthUsage_S>();
      int i = 0;
      while ((i = de.readInt()) != 0) {

        // The loop has already consumed the id, and the constructor reads the rest of the record.
        AuthUsage_S a = new AuthUsage_S(i, de);
        list.add(a);

      }

      return list;

    }

  }

}
