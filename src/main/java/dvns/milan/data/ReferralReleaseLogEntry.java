/*
 * Holds one referral release log row (a release date and who it went to), keyed by id plus
 * sequence, that can be shown as a two-column table row and saved through the
 * Milan_SaveReferralReleaseLog call. Entries built locally take negative ids from a shared static
 * counter. Entries read from a DataInput take the caller's id and start clean. The date and
 * recipient setters flag the entry for sync. send then validates it, writes it, and stores the
 * reply's detail code as the new id or sequence before clearing the flag.
 */
package dvns.milan.data;

import dvns.gui.table.RenderLocalDate;
import dvns.gui.table.TableObject;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;

import org.joda.time.LocalDate;

public class ReferralReleaseLogEntry implements TableObject, Serializable {
	
	// temporary (negative) ids for entries not yet saved
	private static int NEWID = -1;
	
	private int _id;
	private short _seq;
	private LocalDate _releaseDate;
	private String _releaseTo;
	
	private boolean _deleted;
	private boolean _needSync;
	
	public ReferralReleaseLogEntry(LocalDate releaseDate, String releaseTo, boolean needSync) {
		// Takes the counter's current value and then decrements it, so successive new entries get
		// -1, -2, -3. send treats any id below 1 as unsaved.
		_id = NEWID--;
		_seq = 0;
		_releaseDate = releaseDate;
		_releaseTo = releaseTo;
		_needSync = needSync;
		_deleted = false;
	}
	
	/**
	 * Reads the sequence, date and recipient in that order. The id comes from the caller, and the
	 * entry starts neither deleted nor flagged for sync.
	 */
	public ReferralReleaseLogEntry(int id, DataInput in) throws Exception {
		_id = id;
		_seq = in.readShort();
		_releaseDate = DateUtils.UTF2LocalDate(in.readUTF(),false);
		_releaseTo = in.readUTF();
		_deleted = false;
		_needSync = false;
	}
	
	public int getId() {return _id;}

	public short getSequence() {return _seq;}

	public LocalDate getReleasedDate() {
		return _releaseDate;
	}

	public String getReleasedTo() {
		return _releaseTo;
	}

	public boolean getDeleted() {
		return _deleted;
	}

	public void setDeleted(boolean deleted) {
		if (_deleted == deleted)
			return;
		_deleted = deleted;
	}

	public void setReleaseDate(LocalDate releaseDate) {
		setDirty();
		_releaseDate = releaseDate;
	}

	public void setReleasedTo(String releaseTo) {
		setDirty();
		_releaseTo = releaseTo;
	}

	//--- dirty tracking & sending ---//
	
	public boolean isDirty () {
		if (_needSync)
			return _needSync;
		// Even with no sync requested, a missing date or recipient makes the entry count as dirty.
		if (_releaseDate == null)
			return true;
		if (_releaseTo == null)
			return true;
		return false;
	}

	public void setDirty() {
		_needSync = true;
	}

	/**
	 * Returns a message string, or null when the recipient is 1 to 254 characters long. The date
	 * is not checked.
	 */
	public Object validate() {
		if (_releaseTo==null || _releaseTo.length() < 1)
			return "Referral Release Log 'Released To' must not be empty";
		if (_releaseTo.length() > 254)
			return "Referral Release Log 'Released To' is too long (more than 254 characters)!";
		return null;
	}
	
	/**
	 * Writes patientId, id, sequence, date, recipient and deleted flag in that order. For a new entry the
	 * reply's detailCode becomes the id. For a saved one it becomes the new sequence, narrowed to
	 * short.
	 */
	public void send(int patientId, HTTPComm sock) throws Exception {
		// An entry not flagged for sync sends nothing. An invalid one throws before anything is
		// written to the socket.
		if (!_needSync)
			return;
		Object err = validate();
		if (err != null)
			throw new Exception("Referral Release Log Entry is not valid!\n" + err);
		Transaction.log("Milan_SaveReferralReleaseLog",1,"Send");
		DataOutput out = sock.getOutput("Milan_SaveReferralReleaseLog",1);
		// build the data
		out.writeInt(patientId);
		// unsaved entries are sent with id 0
		out.writeInt(_id<1?0:_id);
		out.writeShort(_seq);
		out.writeUTF(DateUtils.formatSQLDate(_releaseDate));
		out.writeUTF(_releaseTo);
		out.writeByte((byte) (_deleted?1:0));
		// send it; the reply carries the new id or the new sequence
		Transaction.ReturnHeader h = Transaction.processReturnHeader(sock.getInput(),1);
		// Example: a new entry with id -3 and a reply detailCode of 57 becomes id 57. A saved
		// entry keeps its id and takes 57 as its sequence.
		if (_id<1)
			_id=h.detailCode;
		else
			_seq=(short) h.detailCode;
		_needSync = false;
	}

	//--- implements static TableObject ---//

	private static final String [] _headers = {"Released Date", "Released To"};

	static public int getTableColumnCount() {
		return _headers.length;
	}

	/**
	 * Any column other than 0 or 1 yields null here and -1 for the width, while getTableColumnName
	 * throws for an index outside 0..1.
	 */
	static public Class getTableColumnClass(int column) {
		switch (column) {
		case 0: return RenderLocalDate.class;
		case 1: return String.class;
		}
		return null;
	}

	static public String getTableColumnName(int column) {
		return _headers[column];
	}

	public Object getTableField(int column) {
		switch (column) {
		case 0: return _releaseDate;
		case 1: return _releaseTo;
		}
		return null;
	}

	static public int getTableColumnWidth(int column) {
		switch (column) {
		case 0: return 300;
		case 1: return 1400;
		}
		return -1;
	}

	//--- identity & ordering ---//

	@Override
	public int hashCode() {
		// Puts the high half of id, XORed with seq, in the low bits and the low half of id in the
		// high bits. For example, id 5 and seq 2 give (0 ^ 2) | 327680 = 327682.
		return (_id >>> 16 ^ _seq) | (_id << 16);
	}

	@Override
	public boolean equals(Object o) {
		if (o==null) return false;
		if (!(o instanceof ReferralReleaseLogEntry)) return false;
		return equals((ReferralReleaseLogEntry) o);
	}
	
	public boolean equals(ReferralReleaseLogEntry o) {
		if (o==null) return false;
		if (o==this) return true;
		return (_id==o._id) && (_seq==o._seq);
	}

	/**
	 * Orders by id, then by sequence, and returns Integer.MIN_VALUE for a null argument.
	 */
	public int compareTo(ReferralReleaseLogEntry o) {
		if (o==null) return Integer.MIN_VALUE;
		if (equals(o)) return 0;
		int d = _id - o._id;
		if (d != 0) return d;
		return _seq - o._seq;
	}

}
