/*
 * Represents one link between an authorization and an extent of a prior auth, with a one-byte
 * extent value. Records are read from the server's reply stream, and each record keeps a weak
 * reference to the prior auth it was loaded for. The getters resolve the linked authorization and
 * extent by id against that prior auth's current lists. They return null when there is no link or
 * the prior auth has been collected. Equality uses all three stored values, and ordering sorts by
 * authorization id, then extent id, then extent.
 */
package dvns.milan.data;

import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AuthExtentAuthorization implements Serializable, Comparable<AuthExtentAuthorization> {

  private int _authExtentId;
  private int _authorization;
  private byte _extent;

  /**
   * The weak reference lets the prior auth be collected. Being transient, it is null after
   * deserialization, so both lookups return null.
   */
  private transient WeakReference<PriorAuth> _pa;

  /**
   * The caller has already read the id. The authorization int and then the extent byte must be
   * read in this order to match the record layout.
   */
  private AuthExtentAuthorization(PriorAuth pa, int dbId, DataInput de) throws Exception {

    _pa = new WeakReference<PriorAuth>(pa);
    _authExtentId = dbId;
    _authorization = de.readInt();
    _extent = de.readByte();

  }

  /**
   * Passing a null prior auth leaves this copy unlinked, so getAuthorization and getAuthExtent
   * return null.
   */
  public AuthExtentAuthorization(AuthExtentAuthorization source, PriorAuth pa) {

    _authExtentId = source._authExtentId;
    _authorization = source._authorization;
    _extent = source._extent;

    _pa = null;
    if (pa != null)
      _pa = new WeakReference<PriorAuth>(pa);

  }

  public int getExtent() {

    return _extent;

  }

  public Authorization getAuthorization() {

    if (_pa == null)
      return null;

    PriorAuth p = _pa.get();

    if (p == null)
      return null;

    // This is a linear scan by id. If no authorization matches, the method falls through to null.
    for (Authorization a : p.getAuths()) {

      if (a.getId() == _authorization)
        return a;

    }

    return null;

  }

  public AuthExtent getAuthExtent() {

    if (_pa == null)
      return null;

    PriorAuth p = _pa.get();

    if (p == null)
      return null;

    for (AuthExtent e : p.getExtents()) {

      if (e.getId() == _authExtentId)
        return e;

    }

    return null;

  }

  protected static List<AuthExtentAuthorization> load(PriorAuth pa, HTTPComm comm) throws Exception {

    List<AuthExtentAuthorization> list = new ArrayList<AuthExtentAuthorization>();

    DataOutput dout = comm.getOutput("Milan_AuthExtentAuthorization_Load", 1);
    // The prior auth id is the only request argument. The reply header must be processed before
    // the records can be read.
    dout.writeInt(pa.getId());

    DataInput de = comm.getInput();
    Transaction.processReturnHeader(de, 1);
    int i = 0;

    // records are read until a zero id terminates the list
    while ((i = de.readInt()) != 0)
      list.add(new AuthExtentAuthorization(pa, i, de));

    return list;

  }

  @Override
  public boolean equals(Object o) {

    if (o instanceof AuthExtentAuthorization) {

      AuthExtentAuthorization a = (AuthExtentAuthorization) o;
      return (a._authExtentId == _authExtentId && a._authorization == _authorization && a._extent == _extent);

    }

    return false;

  }

  @Override
  public int hashCode() {

    int r = 7;
    r = 89 * r + _authExtentId;
    r = 89 * r + _authorization;
    r = 89 * r + _extent;
    return r;

  }

  @Override
  public int compareTo(AuthExtentAuthorization a) {

    // Fields are compared by subtraction. For example, authorization 5 against 3 gives 2, so this
    // entry sorts after the other.
    int r = _authorization - a._authorization;

    if (r == 0)
      r = _authExtentId - a._authExtentId;

    if (r == 0)
      r = _extent - a._extent;

    return r;

  }

}
