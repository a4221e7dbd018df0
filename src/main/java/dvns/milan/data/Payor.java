/*
 * Describes a payor with its billing type, eligibility type, name and flag bits, and loads the
 * full list from the server. load reads records until an id of 0 and maps the two type ids through
 * BillType.get and EligType.get. It returns an unmodifiable list sorted with IdUtils.OrderById.
 * Payors are equal by id, while compareTo orders them by name. getBogus supplies an id-0
 * placeholder.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.data.VBitSet;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Payor
implements Id, Comparable<Payor>, Serializable {
private int _id;
private BillType _billType;
private EligType _eligType;
private String _name;
private VBitSet _flags;
private boolean _stillValid;
private boolean _isBogus;

/**
 * Delegates with bogus set to false; within this class only load uses it.
 */
private Payor(int id, BillType billType, EligType eligType, String name, VBitSet flags) {
    this(id, billType, eligType, name, flags, false);
  }

/**
 * A null flags argument is replaced by an empty set sized Flags.SIZE, so getFlag works on every
 * instance.
 */
private Payor(int id, BillType billType, EligType eligType, String name,
  VBitSet flags, boolean bogus) {
    _id = id;
    _billType = billType;
    _eligType = eligType;
    _name = name;
    _flags = flags;
    _isBogus = bogus;
    _stillValid = true;
    if(_flags == null)
      _flags = new VBitSet(0, Flags.SIZE);
  }

public int getId() { return _id; }
public BillType getBillType() { return _billType; }
public EligType getEligType() { return _eligType; }
public String toString() { return _name; }
public String getName() { return _name; }
public VBitSet getFlags() { return _flags; }
public boolean getFlag(int i) { return _flags.get(i); }
/**
 * Returns a fresh placeholder on each call; with id 0 it equals any other id-0 payor. The leading
 * space in its name sorts it ahead of names that start with a letter or digit under compareTo,
 * because a space is below those characters.
 */
public static Payor getBogus() {
    return new Payor(0, BillType.OTHER, EligType.NONE, " *ANY*",
      new VBitSet(0, Flags.SIZE), true);
  }

public boolean equals(Object o) {
    return (o instanceof Payor) && equals((Payor) o);
  }

/**
 * This overload is also reached through equals(Object), so collections compare payors by id.
 */
public boolean equals(Payor payor) {
    if(payor == null)
      return false;
    if(payor == this)
      return true;
    if(_id != payor._id)
      return false;
    return true;
  }

public int hashCode() { return _id; }
/**
 * Orders case-insensitively by display name, so two payors with the same name compare as 0 even
 * when their ids differ.
 */
public int compareTo(Payor payor) {
    return this.toString().compareToIgnoreCase(payor.toString());
  }

  /* -- Communication -- */

public static List<Payor> load(HTTPComm comm) throws Exception {
    Transaction.log("Milan_GetPayors", 1);
    comm.getOutput("Milan_GetPayors", 1);

    DataInput in = comm.getInput();
    Transaction.processReturnHeader(in, 1);

    List<Payor> payors = new ArrayList<Payor>();
    while(true) {
      int id = in.readInt();
      if(id == 0)
        break;
      // Each record is id, bill type id, eligibility type id, name, then the flag bits; an id with
      // no matching enum constant gives null for that type.
      int idx = in.readInt();
      BillType billType = BillType.get(idx);
      idx = in.readInt();
      EligType eligType = EligType.get(idx);
      String name = in.readUTF();
      VBitSet flags = new VBitSet(in, Flags.SIZE);
      payors.add(new Payor(id, billType, eligType, name, flags));
    }
    Collections.sort(payors, new IdUtils.OrderById());
    // The returned list cannot be modified, so callers that need a different order must copy it
    // first.
    return Collections.unmodifiableList(payors);
  }

public static enum Flags {
BILL(1, "Billable"),
VOID(2, "Voidable");

/**
 * Matches the number of flags declared above.
 */
public static final int SIZE = 2;

private int _id;
private String _desc;

private Flags(int id, String desc) {
    _id = id;
    _desc = desc;
  }

public int getId() { return _id; }
public String toString() { return _desc; }
}

public static enum BillType {
NOPAY(1, "NoPay"),
SELFPAY(2, "SelfPay"),
INSURANCE(3, "Insurance"),
OTHER(8, "Other"),
OKMEDICARE(100, "OKMedicare"),
OKMEDICAID(1000, "OKMedicaid"),
OKDMH(1001, "OKDMH");

private int _id;
private String _desc;
private BillType(int id, String desc) {
    _id = id;
    _desc = desc;
  }
public int getId() { return _id; }
public String toString() { return _desc; }

/**
 * Linear search by server id, not by position, since ids such as 100 and 1000 are not positions.
 * Unknown ids give null.
 */
public static BillType get(int id) {
    for(BillType b : BillType.values()) {
      if(b.getId() == id)
        return b;
    }
    return null;
  }

/**
 * Returns this constant's position in declaration order, for example 3 for OTHER even though its
 * id is 8.
 */
public int getEnumPos() {
    for(int i = 0; i < values().length; ++i) {
      if(this == values()[i])
        return i;
    }
    return 0;
  }
}

public static enum EligType {
NONE(1, "None"),
OKMEDICAID(1000, "OKMedicaid"),
OKDMH(1001, "OKDMH"),
OKEPIC(1002, "OKEPIC");

private int _id;
private String _desc;
private EligType(int id, String desc) {
    _id = id;
    _desc = desc;
  }
public int getId() { return _id; }
public String toString() { return _desc; }
public static EligType get(int id) {
    for(EligType b : EligType.values()) {
      if(b.getId() == id)
        return b;
    }
    return null;
  }

/**
 * Works like BillType.getEnumPos: OKEPIC gives 3 while its id is 1002.
 */
public int getEnumPos() {
    for(int i = 0; i < values().length; ++i) {
      if(this == values()[i])
        return i;
    }
    return 0;
  }
 
}

}
