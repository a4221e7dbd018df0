/*
 * Models a payscale, which is a named, client-linked set of pay settings with an effective range
 * and a list of per-payor rates, along with its exchange with the server. get reads every payscale
 * with its rates. send writes one edited payscale's settings back. PayscaleRate.perform pushes a
 * batch of rate changes built as PerformItem objects and shows any server messages. Setters mark
 * the object dirty, and send does nothing unless it is dirty; deletion travels as a flag in the
 * same message.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.data.VBitSet;
import dvns.gui.MsgDlg;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.awt.Component;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDate;

public class Payscale2
implements Id, Serializable, Comparable<Payscale2> {
private int _id;
private int _client;
private String _name;
private Basis _basis;
private VBitSet _flags;
private Attribution _attribution;
private Cutoff _cutoff;
private Sorting _sorting;
private LocalDate _effective;
private LocalDate _expires;
private List<PayscaleRate> _rates;
private boolean _dirty = false;
private boolean _deleted = false;

/**
 * A null rates list becomes an empty one, so objects built here never hold null rates; the deleted
 * flag always starts false.
 */
public
Payscale2(int id, int client, String name,
  Basis basis, VBitSet flags, Attribution attribution, Cutoff cutoff, Sorting sorting,
  LocalDate effective, LocalDate expires, List<PayscaleRate> rates, boolean dirty) {
    _id = id;
    _client = client;
    _name = name;
    _basis = basis;
    _flags = flags;
    _attribution = attribution;
    _cutoff = cutoff;
    _sorting = sorting;
    _effective = effective;
    _expires = expires;
    _rates = rates;
    if(_rates == null)
      _rates = new ArrayList<PayscaleRate>();
    _dirty = dirty;
    _deleted = false;
  }

/**
 * Marks the copy dirty so send will write it, and keeps the source's deleted state. The rates list
 * and flag set are the same objects as the source's, so changes to them show in both.
 */
public
Payscale2(Payscale2 src) {
    _id = src._id;
    _client = src._client;
    _name = src._name;
    _basis = src._basis;
    _flags = src._flags;
    _attribution = src._attribution;
    _cutoff = src._cutoff;
    _sorting = src._sorting;
    _effective = src._effective;
    _expires = src._expires;
    _rates = src._rates;
    _dirty = true;
    _deleted = src._deleted;
  }

public int getId() { return _id; }
public int getClient() { return _client; }
public String getName() { return _name; }
public Basis getBasis() { return _basis; }
public VBitSet getFlags() { return _flags; }
public Attribution getAttribution() { return _attribution; }
public Cutoff getCutoff() { return _cutoff; }
public Sorting getSorting() { return _sorting; }
public LocalDate getEffective() { return _effective; }
public LocalDate getExpires() { return _expires; }
public List<PayscaleRate> getRates() { return _rates; }
public String toString() { return _name; }

/**
 * Every setter below calls this, and send skips objects that are not dirty.
 */
public void setDirty() { _dirty = true; }
public void setDelete() { _deleted = true; setDirty(); }
/**
 * Clears only the deleted flag; the object stays dirty, so a later send writes it with deleted as
 * 0.
 */
public void undelete() { _deleted = false; }

public void setClient(int val) { _client = val; setDirty(); }
public void setName(String val) { _name = val; setDirty(); }
public void setBasis(Basis val) { _basis = val; setDirty(); }
public void setFlags(VBitSet val) { _flags = val; setDirty(); }
public void setAttribution(Attribution val) { _attribution = val; setDirty(); }
public void setCutoff(Cutoff val) { _cutoff = val; setDirty(); }
public void setSorting(Sorting val) { _sorting = val; setDirty(); }
public void setEffective(LocalDate val) { _effective = val; setDirty(); }
public void setExpires(LocalDate val) { _expires = val; setDirty(); }

/**
 * Orders by name ignoring case, then by descending id. For two payscales both named Standard with
 * ids 3 and 7, comparing id 3 to id 7 gives 7 - 3 = 4, so id 7 sorts first.
 */
public
int compareTo(Payscale2 rhs) {
    int n = _name.compareToIgnoreCase(rhs._name);
    if(n != 0)
      return n;
    return rhs.getId() - _id;
  }

public
int hashCode() {
    return _id;
  }

/**
 * Identity is the id alone, which matches hashCode.
 */
public
boolean equals(Payscale2 rhs) {
    return rhs != null && rhs._id == _id;
  }

public
boolean equals(Object rhs) {
    return rhs instanceof Payscale2 && equals((Payscale2) rhs);
  }

/**
 * Returns an id-0 placeholder with null flags and dates and an empty rates list, with fixed
 * default settings.
 */
public static
Payscale2 getBogus(String name) {
    return new Payscale2(0, 0, name, Basis.SLIDING,
      null, Attribution.NONE, Cutoff.ATTRIBUTION, Sorting.BOTH,
      null, null, null, false);
  }

/**
 * True when at least one session payscale has an attribution other than NONE; the loop visits all
 * of them.
 */
public static boolean hasPayroll(Session session) {
    boolean any = false;
    for(Payscale2 p : session.getPayscale2s())
      if(p.getAttribution() != Attribution.NONE)
        any = true;
    return any;
  }

  /* -- Communication -- */

public static List<Payscale2> get(Session session, HTTPComm comm) throws Exception {
    Transaction.log("Milan_GetPayscales2", 1);
    comm.getOutput("Milan_GetPayscales2", 1);

    DataInput in = comm.getInput();
    Transaction.processReturnHeader(in, 1);

    List<Payscale2> payscales = new ArrayList<Payscale2>();
    while(true) {
      int id = in.readInt();
      if(id == 0)
        break;
      int client = in.readInt();
      String name = in.readUTF();
      // These four enum values arrive as one-based ids and are mapped to values() by position, so
      // id 1 gives the first constant. This depends on each enum's ids running 1, 2, 3 in
      // declaration order.
      Basis basis = Basis.values()[in.readInt() - 1];
      // Flags are read here as an 8-bit set.
      VBitSet flags = new VBitSet(in, 8);
      Attribution attribution = Attribution.values()[in.readInt() - 1];
      Cutoff cutoff = Cutoff.values()[in.readInt() - 1];
      Sorting sorting = Sorting.values()[in.readInt() - 1];
      LocalDate effective = DateUtils.UTF2LocalDate(in.readUTF());
      LocalDate expires = DateUtils.UTF2LocalDate(in.readUTF());
      // A rate count comes before the rates, and each rate is five ints in constructor order:
      // payor, rate, code, min, max.
      int count = in.readInt();
      List<PayscaleRate> rates = new ArrayList<PayscaleRate>();
      while(rates.size() < count)
        rates.add(new PayscaleRate(in.readInt(), in.readInt(), in.readInt(),
          in.readInt(), in.readInt()));
      payscales.add(new Payscale2(id, client, name, basis, flags, attribution,
        cutoff, sorting, effective, expires, rates, false));
    }
    // The result is sorted with IdUtils.OrderById and cannot be modified.
    Collections.sort(payscales, new IdUtils.OrderById());
    return Collections.unmodifiableList(payscales);
  }

/**
 * Returns at once if nothing was marked dirty. The message is the id, deleted as 1 or 0, client,
 * the four enum ids, name, both dates and the flag bits; the rates are not part of it.
 */
public void send(HTTPComm comm) throws Exception {
    if(!_dirty)
      return;
    Transaction.log("Milan_PutPayscale2", 1, "Send");

    DataOutput out = comm.getOutput("Milan_PutPayscale2", 1);
    out.writeInt(_id);
    out.writeInt(_deleted ? 1 : 0);
    out.writeInt(_client);
    out.writeInt(_basis.getId());
    out.writeInt(_attribution.getId());
    out.writeInt(_cutoff.getId());
    out.writeInt(_sorting.getId());
    out.writeUTF(_name);
    out.writeUTF(DateUtils.formatSQLDate(_effective));
    out.writeUTF(DateUtils.formatSQLDate(_expires));
    _flags.send(out);

    Transaction.processReturnHeader(comm.getInput(), 1);
  }

public static enum Basis {
PAYORUNITS(1, "PayorUnits"),
PAYORDURATION(2, "PayorDuration"),
RETAILUNITS(3, "RetailUnits"),
RETAILDURATION(4, "RetailDuration"),
SLIDING(5, "Sliding");
private int _id;
private String _desc;
private Basis(int id, String desc) { _id = id; _desc = desc; }
public int getId() { return _id; }
public String toString() { return _desc; }
}

public enum Attribution {
NONE(1, "None"),
SIGNED(2, "Signed"),
RECEIVED(3, "Received"),
APPROVED(4, "Approved"),
BILLED(5, "Billed"),
PROMISED(6, "Promised"),
PAID(7, "Paid");
private int _id;
private String _desc;

private Attribution(int id, String desc) {
    _id = id;
    _desc = desc;
  }

public int getId() { return _id; }
public String toString() { return _desc; }

}

public enum Cutoff {
ATTRIBUTION(1, "Attribution"),
PERFORMED(2, "Performed");
private int _id;
private String _desc;
private Cutoff(int id, String desc) { _id = id; _desc = desc; }
public int getId() { return _id; }
public String toString() { return _desc; }
}

public enum Sorting {
TIMESHEET(1, "Timesheet"),
PAYROLL(2, "Payroll"),
BOTH(3, "Both");
private int _id;
private String _desc;
private Sorting(int id, String desc) { _id = id; _desc = desc; }
public int getId() { return _id; }
public String toString() { return _desc; }
}

/**
 * Eight constants numbered 0 to 7.
 */
public static final int SHOWUNITS   = 0;
public static final int SHOWHOURS   = 1;
public static final int SHOWMILES   = 2;
public static final int SHOWAMOUNT  = 3;
public static final int SHOWBLANKS  = 4;
public static final int SHOWSIG     = 5;
public static final int SHOWFAC     = 6;
public static final int SHOWNAME    = 7;

/**
 * One rate for a payor and code with min and max bounds; get reads its five ints in constructor
 * order.
 */
public static class PayscaleRate
implements Serializable, Comparable<PayscaleRate> {
private int _payor;
private int _rate;
private int _code;
private int _min;
private int _max;

public PayscaleRate(int payor, int rate, int code, int min, int max) {
	_payor = payor;
	_rate = rate;
	_code = code;
	_min = min;
	_max = max;
 }
public int getPayor() {return _payor;}
public int getRate() {return _rate;}
public int getCode() {return _code;}
public int getMin() {return _min;}
public int getMax() {return _max;}

/**
 * Orders by payor, then code, min, max and finally rate, all ascending.
 */
public int compareTo(PayscaleRate rhs) {
    int n = _payor - rhs.getPayor();
    if(n != 0)
      return n;
    n = _code - rhs.getCode();
    if(n != 0)
      return n;
    n = _min - rhs.getMin();
    if(n != 0)
      return n;
    n = _max - rhs.getMax(); 
    if(n != 0)
      return n;
    return _rate - rhs.getRate();
  }
  
  /**
   * For each item, writes the payscale id, the payor id (0 when the item has no payor), the code
   * id and the rate as text, then a 0 int to end the batch. The rate is a float turned into a
   * string, so 12.5F becomes "12.5" and 12F becomes "12.0".
   */
  public static void perform(List<PerformItem> performItems,
    Component owner,
    HTTPComm comm) throws Exception {
	 
	  DataOutput out = comm.getOutput("Milan_PutPayscaleRate", 1);
	    List<PayscaleRate> payscalerates = new ArrayList<PayscaleRate>();
	    for(PerformItem pi : performItems) {
	    	out.writeInt(pi.getPayscale().getId());
	    	out.writeInt(pi.getPayor() == null? 0 : pi.getPayor().getId());
	    	out.writeInt(pi.getCode().getId());
	    	out.writeUTF(pi.getRate()+"");
	    }
	    out.writeInt(0);
	    Transaction.ReturnHeader rh = Transaction.processReturnHeader(comm.getInput(), 1);
	    
	    // Show server messages in batches of 20
	    if (rh.messageCount() > 0){
	    	// i counts the messages in the current batch. When the 21st arrives, the first 20 are
	    	// shown and a new batch starts with it, with i set to 1; 45 messages give dialogs of
	    	// 20, 20 and 5. Each message is prefixed with a newline.
	    	int i=0;
	    	String messages = "";
	    	
	    for (int j = 0; j < rh.messageCount(); j++){
		if(i<20){
			i++;
			messages +="\n"+rh.getMessage(j);
		}
		else{
			MsgDlg.showError(owner, messages);
			i=1;
			messages = "\n" + rh.getMessage(j);
		}
		
	}
	// Shows the last batch, which holds at least one message because the count was positive.
	MsgDlg.showError(owner, messages);
	    }
  }
  
  /**
   * One requested rate change: the rate for a code, with an optional payor, within a payscale, as
   * consumed by perform.
   */
  public static class PerformItem
      implements Serializable
   {
      private float  	_rate;
      private Code 	    _code;
      private Payor     _payor;
      private Payscale2 _payscale;
      
    public PerformItem(float rate, Code code, Payor payor, Payscale2 payscale) {
      _rate = rate;
      _code = code;
      _payor = payor;
      _payscale = payscale;
    }

    public float getRate() { return _rate; }
    public Code getCode() { return _code; }
    public Payor getPayor() { return _payor; }
    public Payscale2 getPayscale() { return _payscale; }
    public void setRate(float rate) {_rate = rate;}
    
    /**
     * Returns the first failure as a message, or null. A negative rate is rejected but zero
     * passes. Payor is not checked, and perform sends 0 when it is missing.
     */
    public Object validate() {
      if(_rate < 0.0F) return "Rate must be greater than zero";
      if(_code == null) return "Service nust not be blank";
      if(_payscale == null) return "Payscale must not be blank";
      return null;
    }
  }

  
}
  
}
