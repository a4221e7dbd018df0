/*
 * Holds one facility-client-payor billing setup: priority, rate set, date range, account numbers,
 * taxonomy, prior-authorization codes and two bit sets of flags, plus a sync marker. Instances
 * come either from full values or from copying another set under a new set number, and a copy is
 * marked as needing sync. validate checks the required fields, and send writes every field to the
 * Milan_PutFacilityPayorSet transaction. send then takes the set number the server returns and
 * clears the sync marker. The nested enums supply flag positions, bit-set sizes and the integer
 * ids written for durations and render type.
 */
package dvns.milan.data;

import dvns.data.VBitSet;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataOutput;
import java.io.Serializable;

import org.joda.time.LocalDate;

public class FacilityPayorSet implements Comparable<FacilityPayorSet>, Serializable {

	/**
	 * _set is the set number; send replaces it with the detail code from the server reply.
	 */
	private int _facility, _client, _billFac, _priority, _set;
	private LocalDate _effective, _expires;
	private Payor _payor;
	private PADurations _paDurs;
	private String _codesMH, _codesSA;
	private String _taxonomy, _account1, _account2, _account3, _account4;
	private Lookup _rateSet;
	private Patient.FullChart _fullChart;
	private RenderType _renType;
	private VBitSet _flags, _paFlags;
	/**
	 * True while local changes have not been sent; the copy constructor sets it and send clears
	 * it.
	 */
	private boolean _needSync;

	public FacilityPayorSet(int facId, int clientId, int billFac, int priority, int set, Lookup rateSet, LocalDate effective, LocalDate expires,
		 String account1, String account2, String account3, String account4,
		 String codesMH, String codesSA, String taxonomy, Payor payor, Patient.FullChart fullChart, PADurations paDurs,
		 RenderType renType, VBitSet paFlags, VBitSet flags, boolean needSync) {
		_needSync = false;
		_facility = facId;
		_client = clientId;
		_billFac = billFac;
		_payor = payor;
		_fullChart = fullChart;
		_paDurs = paDurs;
		_priority = priority;
		_set = set;
		_rateSet = rateSet;
		_effective = effective;
		_expires = expires;
		_account1 = account1;
		_account2 = account2;
		_account3 = account3;
		_account4 = account4;
		_taxonomy = taxonomy;
		_codesMH = codesMH;
		_codesSA = codesSA;
		_paFlags = paFlags;
		_flags = flags;
		_renType = renType;
		_needSync = needSync;
		// A missing flag set becomes an empty bit set sized to its enum's count, so getFlag,
		// equals and send never meet a null bit set from this constructor.
		if (_flags == null) {
			_flags = new VBitSet(0, Flags.SIZE);
		}
		if (_paFlags == null) {
			_paFlags = new VBitSet(0, PAFlags.SIZE);
		}
	}

	/**
	 * Copies every field except the set number. The flag bit sets and referenced objects are the
	 * same instances as the source's, so changing a bit on one changes both.
	 */
	public FacilityPayorSet(FacilityPayorSet fps, int set) {
		_set = set;
		_facility = fps.getFacility();
		_client = fps.getClient();
		_billFac = fps.getBillFacility();
		_payor = fps.getPayor();
		_fullChart = fps.getFullChart();
		_paDurs = fps.getPADurations();
		_renType = fps.getRenderType();
		_priority = fps.getPriority();
		_rateSet = fps.getRateSet();
		_effective = fps.getEffective();
		_expires = fps.getExpires();
		_account1 = fps.getAccount1();
		_account2 = fps.getAccount2();
		_account3 = fps.getAccount3();
		_account4 = fps.getAccount4();
		_taxonomy = fps.getTaxonomy();
		_codesMH = fps.getPACodesMH();
		_codesSA = fps.getPACodesSA();
		_flags = fps.getFlags();
		_paFlags = fps.getPAFlags();
		_needSync = true;
	}

	public int getFacility() {
		return _facility;
	}

	public int getClient() {
		return _client;
	}

	public int getBillFacility() {
		return _billFac;
	}

	public int getPriority() {
		return _priority;
	}

	public int getSet() {
		return _set;
	}

	public Lookup getRateSet() {
		return _rateSet;
	}

	public Payor getPayor() { return _payor; }

	public Patient.FullChart getFullChart() {
		return _fullChart;
	}

	public PADurations getPADurations() {
		return _paDurs;
	}

	public RenderType getRenderType() {
		return _renType;
	}

	public LocalDate getEffective() {
		return _effective;
	}

	public LocalDate getExpires() {
		return _expires;
	}

	public String getAccount1() {
		return _account1;
	}

	public String getAccount2() {
		return _account2;
	}

	public String getAccount3() {
		return _account3;
	}

	public String getAccount4() {
		return _account4;
	}

	public String getTaxonomy() {
		return _taxonomy;
	}

	public String getPACodesMH() {
		return _codesMH;
	}

	public String getPACodesSA() {
		return _codesSA;
	}

	public boolean getSync() {
		return _needSync;
	}

	public VBitSet getFlags() {
		return _flags;
	}

	public boolean getFlag(int flag) {
		return _flags.get(flag);
	}

	public VBitSet getPAFlags() {
		return _paFlags;
	}

	public boolean getPAFlag(int id) {
		return _paFlags.get(id);
	}

	public void setFacility(int facId) {
		_facility = facId;
	}

	@Override
	public String toString() {
		return _priority + " " + _payor + " " + _account1;
	}

	/**
	 * Returns a message for the first check that fails, in this order, or null when all pass. For
	 * example, an effective date one day after the expiry date passes the blank, priority and
	 * client checks and returns the date-order message.
	 */
	public Object validate() {
		if (_effective.toString().length() == 0) {
			return "Effective may not be blank";
		}
		if (_expires.toString().length() == 0) {
			return "Expires may not be blank";
		}
		if (_account1.length() == 0) {
			return "Account1/NPI may not be blank";
		}
		if (_account2.length() == 0) {
			return "Account2/FEIN may not be blank";
		}
		if (_priority == 0) {
			return "Priority may not be zero";
		}
		if (_client == 0) {
			return "Client may not be zero";
		}
		if (_effective.compareTo(_expires) > 0) {
			return "Effective Date cannot be after Expire Date";
		}
		return null;
	}

	/**
	 * Compares field by field and stops at the first difference. Payor, chart, durations and
	 * render type are compared by id, the rate set by reference and the dates by compareTo; the MH
	 * and SA code strings are not compared.
	 */
	public boolean equals(FacilityPayorSet other) {
		if (_facility != other._facility) {
			return false;
		}
		if (_client != other._client) {
			return false;
		}
		if (_billFac != other._billFac) {
			return false;
		}
		if (_payor.getId() != other._payor.getId()) {
			return false;
		}
		if (_fullChart.getId() != other._fullChart.getId()) {
			return false;
		}
		if (_paDurs.getId() != other._paDurs.getId()) {
			return false;
		}
		if (_renType.getId() != other._renType.getId()) {
			return false;
		}
		if (_priority != other._priority) {
			return false;
		}
		if (_set != other._set) {
			return false;
		}
		if (_rateSet != other._rateSet) {
			return false;
		}
		if (!_paFlags.equals(other._paFlags)) {
			return false;
		}
		if (!_flags.equals(other._flags)) {
			return false;
		}
		if (_effective.compareTo(other._effective) != 0) {
			return false;
		}
		if (_expires.compareTo(other._expires) != 0) {
			return false;
		}
		if (!_account1.equals(other._account1)) {
			return false;
		}
		if (!_account2.equals(other._account2)) {
			return false;
		}
		if (!_account3.equals(other._account3)) {
			return false;
		}
		if (!_account4.equals(other._account4)) {
			return false;
		}
		if (!_taxonomy.equals(other._taxonomy)) {
			return false;
		}
		return true;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof FacilityPayorSet && equals((FacilityPayorSet) obj);
	}

	@Override
	public int hashCode() {
		// XORs only fields that equals also checks, so sets equal under equals hash alike; for
		// example facility 3, client 5, payor id 2 and priority 1 give 3^5^2^1 = 5.
		return _facility ^ _client ^ _payor.getId() ^ _priority;
	}

	@Override
	public int compareTo(FacilityPayorSet fps) {
		// Orders only by account1, so two different sets with the same account1 compare as 0.
		return _account1.compareTo(fps.getAccount1());
	}

	/**
	 * Writes the caller's facId ahead of this set's own facility, then the ids, both bit sets, the
	 * strings and the SQL-formatted dates. The receiving side reads them in exactly this order, so
	 * reordering or adding a field must change both ends.
	 */
	public void send(int facId, HTTPComm comm) throws Exception {
		Transaction.log("Milan_PutFacilityPayorSet", 1, "Send");
		DataOutput output = comm.getOutput("Milan_PutFacilityPayorSet", 1);
		output.writeInt(facId);
		output.writeInt(_facility);
		output.writeInt(_client);
		output.writeInt(_billFac);
		output.writeInt(_payor.getId());
		output.writeInt(_priority);
		output.writeInt(_rateSet.getId());
		output.writeInt(_fullChart.getId());
		output.writeInt(_paDurs.getId());
		output.writeInt(_renType.getId());
		_paFlags.send(output);
		_flags.send(output);
		output.writeUTF(_codesMH);
		output.writeUTF(_codesSA);
		output.writeUTF(DateUtils.formatSQLDate(_effective));
		output.writeUTF(DateUtils.formatSQLDate(_expires));
		output.writeUTF(_account1);
		output.writeUTF(_account2);
		output.writeUTF(_account3);
		output.writeUTF(_account4);
		output.writeUTF(_taxonomy);
		// The reply's detail code becomes the set number. The sync marker is cleared only after
		// the reply is read, so an exception thrown earlier leaves it set.
		_set = Transaction.processReturnHeader(comm.getInput(), 1).detailCode;
		_needSync = false;
	}

	/**
	 * Flag ids run 0 to 7 in declaration order, so each one fits inside a bit set of SIZE bits.
	 */
	public static enum Flags {
		AUTOPOST(0, "AutoPost"),
		AUTOBILL(1, "AutoBill"),
		AUTOPAY(2, "AutoPay"),
		AUTORA(3, "AutoRA"),
		ACCEPTASSIGN(4, "AcceptAssign"),
		MANREC(5, "ManRec"),
		LBHPGROUP(6, "LBHPGroup"),
		EXACTPAYROLL(7, "ExactPayroll");

		private int _id;
		private String _desc;

		private Flags(int id, String desc) {
			_id = id;
			_desc = desc;
		}

		public int getId() {
			return _id;
		}

		@Override
		public String toString() {
			return _desc;
		}

		/**
		 * Counts the constants; the constructor sizes new flag bit sets with it, so adding a
		 * constant widens them.
		 */
		public static final int SIZE = Flags.values().length;
	}

	/**
	 * PA flag ids 0 to 2 likewise stay below SIZE, which sizes the PA flag bit set.
	 */
	public static enum PAFlags {
		SUBMIT(0, "Submit"),
		UPLOAD(1, "Upload"),
		RESPOND(2, "Respond");

		private int _id;
		private String _desc;

		private PAFlags(int id, String desc) {
			_id = id;
			_desc = desc;
		}

		public int getId() {
			return _id;
		}

		@Override
		public String toString() {
			return _desc;
		}

		public static final int SIZE = PAFlags.values().length;
	}

	/**
	 * Ids start at 1; send writes getId, not the ordinal, so these numbers are what the server
	 * receives.
	 */
	public static enum PADurations {
		ALL(1, "All"),
		DAYS(2, "Days"),
		MONTHS(3, "Months");

		private int _id;
		private String _desc;

		private PADurations(int id, String desc) {
			_id = id;
			_desc = desc;
		}

		public int getId() {
			return _id;
		}

		@Override
		public String toString() {
			return _desc;
		}
	}

	/**
	 * As with durations, the id starting at 1 is what send writes and what equals compares.
	 */
	public static enum RenderType {
		THERANPI(1, "TheraNPI"),
		FACNPI(2, "FacNPI"),
		FACEIN(3, "FacEIN");

		private int _id;
		private String _desc;

		private RenderType(int id, String desc) {
			_id = id;
			_desc = desc;
		}

		public int getId() {
			return _id;
		}

		@Override
		public String toString() {
			return _desc;
		}
	}
}
