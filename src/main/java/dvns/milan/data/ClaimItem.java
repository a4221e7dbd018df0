/*
 * Loads one claim item from the server by request id and reads the binary reply in a fixed field
 * order. Lookup ids in that reply are resolved through the Session, and it ends with two
 * zero-terminated lists: service rows built to the getServiceStruct layout, and Result records.
 * The static perform method sends a batch of PerformItem actions in one request, reads back each
 * item's outcome and shows any failures in error dialogs. The table methods expose the item and
 * its results as grid columns.
 */
package dvns.milan.data;

import dvns.data.VBitSet;
import dvns.gui.MsgDlg;
import dvns.gui.table.Money;
import dvns.gui.table.RenderLocalDate;
import dvns.gui.table.TableObject;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.awt.Component;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class ClaimItem implements Serializable, TableObject
{
	private int _id;
	private int _claim;
	private int _claimSeq;
	private int _tps;
	private int _batch;
	private int _pps;
	private float _total;
	private float _due;
	private float _units;
	private float _paid;
	private Code _code;
	private Payor _payor;
	private String _name;
	private String _flags;
	private Therapist _therapist;
	private Lookup _setting;
	private Claim.ClaimStatus _claimStatus;
	private LocalDate _batchDate;
	private LocalDate _itemDate;
	private Patient _patient;
	private Facility _facility;
	private List<Therapist> _therapists;
	private List<Result> _results;
	private List<List<Object>> _services;

	public ClaimItem(int cid, Session sess, HTTPComm comm)
	throws Exception
	{
		// Every later read depends on the server's field order, so adding or moving one read
		// misaligns all the fields after it.
		comm.getOutput("Milan_GetClaimItem", 1).writeInt(cid);
		DataInput in = comm.getInput();
		
		// status 6: no rows returned
		if (Transaction.processReturnHeader(in, 1).statusCode == Transaction.StatusCode.NORECORD)
			throw new Exception("Your query returned no results. Please broaden your search and try again.");

		_id = cid;
		_claim = in.readInt();
		_claimSeq = in.readInt();
		_batch = in.readInt();
		_tps = in.readInt();
		_pps = in.readInt();
		
		// Quantities arrive as integer hundredths, so 12345 becomes 123.45; the same holds for
		// total, due and paid.
		_units = in.readInt() / 100f;
		_total = in.readInt() / 100f;
		_due = in.readInt() / 100f;
		_paid = in.readInt() / 100f;
		// The status byte is 1-based: byte 1 maps to the first ClaimStatus constant, and 0 or a
		// byte past the constant count throws ArrayIndexOutOfBoundsException.
		_claimStatus = Claim.ClaimStatus.values()[in.readByte() - 1];
		_setting = sess.getFacilityType(in.readInt());
		_code = sess.getCode(in.readInt());
		_payor = sess.getPayor(in.readInt());
		_patient = sess.getPatient(in.readInt());
		_therapist = sess.getTherapist(in.readInt());
		_facility = sess.getFacility(in.readInt());
		_name = in.readUTF();
		_flags = in.readUTF();
		_itemDate = DateUtils.UTF2LocalDate(in.readUTF());
		_batchDate = DateUtils.UTF2LocalDate(in.readUTF());


		_services = new ArrayList<>();
		_therapists = new ArrayList<>();
		int tid;
			
		// Each service row starts with a positive id, and any value of zero or less ends the list.
		// Values are added in the same order as the getServiceStruct columns: flags, id, rv,
		// therapist, status, start, flags, minutes.
		while ((tid = in.readInt()) > 0)
		{
			List<Object> s = new ArrayList<>(getServiceStruct().size());
			// int flags
			s.add(new Integer(in.readInt())); 
			// tid
			s.add(new Integer(tid)); 
			// rv
			s.add(new Integer(in.readInt() + 1)); 
			// The same Therapist feeds the row's display text and _therapists, so both lists stay
			// index-aligned, one entry per service row.
			Therapist t = sess.getTherapist(in.readInt());
			
			s.add(t.toString());
			s.add(in.readUTF());
		
			// Java evaluates arguments left to right, so the timestamp string is read before the
			// time-zone id that follows it in the stream. The time is then parsed in that zone and
			// printed for the Start column.
			DateTime dt = DateUtils.UTF2DateTime(in.readUTF(), sess.getTimeZoneById(in.readInt()).getZone());
			s.add(DateUtils.JODA_RPT_DATETIME_FMT_TZ.print(dt));
			s.add(in.readUTF());
			// The count is divided by 60 in float arithmetic before becoming a Float, so 150
			// becomes 2.5 and any remainder is kept.
			s.add(new Float(in.readInt() / 60f)); // minutes

			_services.add(s);
			_therapists.add(t);
		}
	
		_results = new ArrayList<Result>();
	
		// Results use the same zero-terminated framing, and each Result constructor consumes its
		// own fields from the shared stream.
		while ((tid = in.readInt()) > 0)
			_results.add(new Result(tid, sess, in));
	}

	/**
	 * The request holds one record per item followed by a zero id. The reply holds one (id,
	 * action, message) triple per item until a zero id, and only non-empty messages are collected
	 * as failures.
	 */
	public static void perform(List<PerformItem> items, Component parent, HTTPComm comm)
	throws Exception
	{
		DataOutput out = comm.getOutput("Milan_ClaimItemAction", 1);
		List<String> errors = new ArrayList<>();
	
		for (PerformItem pi : items)
		{
			// Item ids must be nonzero, because a zero here would be taken as the end-of-list
			// marker.
			out.writeInt(pi.getId());
			out.writeInt(pi.getAction().getId());
			out.writeUTF(pi.getInfo());
			// Amounts go as decimal strings from float concatenation, for example 12.5f becomes
			// "12.5".
			out.writeUTF(pi.getAmount() + "");
			out.writeUTF(pi.getAdjustOP() + "");
			out.writeUTF(pi.getAdjustCON() + "");
			out.writeUTF(pi.getAdjustWO() + "");
			out.writeUTF(pi.getAdjustNP() + "");
			out.writeUTF(pi.getAdjustDED() + "");
			out.writeUTF(pi.getAdjustCP() + "");
			out.writeUTF(pi.getAdjustCI() + "");
			out.writeUTF(pi.getAdjustTHCR() + "");
			// The adjustment bitset follows the eight amounts, which are written in ADJUST_LABELS
			// order.
			pi.getAdjusts().send(out);
		}

		out.writeInt(0);
		DataInput in = comm.getInput();
		// Unlike the constructor, the returned header status is not checked here.
		Transaction.processReturnHeader(in, 1);

		for (int cid = in.readInt(); cid != 0; cid = in.readInt())
		{
			String errMsg;
			// The action id is 1-based, matching the PerformAction ids 1 to 7 in declaration
			// order.
			PerformAction pa = PerformAction.values()[in.readInt() - 1];
	
			// An empty message means the action succeeded.
			if ((errMsg = in.readUTF()).length() > 0)
				errors.add(pa + " action for " + cid + " failed: " + errMsg);
		}

		// show errors in batches of 20
		int cnt = 0;
		String str = "";
	
		for (String err : errors)
		{
			// With 45 errors, items 1 to 20 accumulate, and item 21 shows those 20 and restarts
			// with count 1. Item 41 shows the next 20, and the final 5 are shown after the loop.
			if (cnt < 20)
			{
				cnt++;
				str += "\n" + err;
				continue;
			}
		
			MsgDlg.showError(parent, str);
			cnt = 1;
			str = "\n" + err;
		}

		// Shows the last partial batch. Nothing is shown when the errors list is empty.
		if (cnt > 0)
			MsgDlg.showError(parent, str);
	}

	public int getId()
	{ return _id; }

	public int getClaim()
	{ return _claim; }

	public int getClaimSeq()
	{ return _claimSeq; }

	public int getTPS()
	{ return _tps; }

	public int getPPS()
	{ return _pps; }

	public int getBatch()
	{ return _batch; }

	public float getUnits()
	{ return _units; }

	public float getTotal()
	{ return _total; }

	public float getDue()
	{ return _due; }

	public float getPaid()
	{ return _paid; }

	public Claim.ClaimStatus getClaimStatus()
	{ return _claimStatus; }

	public Code getCode()
	{ return _code; }

	public Lookup getSetting()
	{ return _setting; }

	public Therapist getTherapist()
	{ return _therapist; }

	public Payor getPayor()
	{ return _payor; }

	public String getName()
	{ return _name; }

	public String getFlags()
	{ return _flags; }

	public LocalDate getItemDate()
	{ return _itemDate; }

	public LocalDate getBatchDate()
	{ return _batchDate; }

	public Patient getPatient()
	{ return _patient; }

	public Facility getFacility()
	{ return _facility; }

	public List<List<Object>> getServices()
	{ return _services; }

	public List<Result> getResults()
	{ return _results; }

	public List<Therapist> getTherapists()
	{ return _therapists; }
	
	@Override
	public String toString()
	{ return _name; }

	public void setStatus(Claim.ClaimStatus s)
	{ _claimStatus = s; }

		/**
		 * The constructor uses the size of this list as the capacity of each service row, and it
		 * fills row values in this column order.
		 */
		public static List<String[]> getServiceStruct()
		{
			List<String[]> s = new ArrayList<>();

			s.add(new String[] { "IntFlags", "INTKEY", "40", "8" });
			s.add(new String[] { "Id", "INT", "80", "10" });
			s.add(new String[] { "Rv", "INT", "40", "3" });
			s.add(new String[] { "Therapist", "CHAR", "180", "18" });
			s.add(new String[] { "Status", "CHAR", "80", "8" });
			s.add(new String[] { "Start", "CHAR", "180", "18" });
			s.add(new String[] { "Flags", "CHAR", "50", "5" });
			s.add(new String[] { "Minutes", "FLOAT", "80", "8" });

			return s;
		}

		/**
		 * The index order here must match getTableField and getTableColumnClass.
		 */
		private static final String[] _headers = 
			{ "Id", "Payor", "Service", "Name", "Flags", "Batch",
			"Date", "Units", "Total", "Due", "Paid"
			};	

		public static int getTableColumnCount()
		{ return _headers.length; }

		public static Class getTableColumnClass(int col)
		{ 
			// Column 6 holds the batch date, and columns 7 to 10 hold units, total, due and paid.
			switch (col)
			{
			case 6:
				return RenderLocalDate.class;

			case 7:
			case 8:
			case 9:
			case 10:
				return Money.class;

			default: 		return Object.class;
			}
		}

		public static String getTableColumnName(int col)
	{ return _headers[col]; }

		@Override
		public Object getTableField(int col)
	{
			switch(col)
		{
			case 0:		return _id;
			case 1:		return _payor;
			case 2: 	return _code;
			case 3:		return _name;
			case 4:		return _flags;
			case 5:		return _batch;
			case 6:		return _batchDate;
			case 7:		return _units;
			case 8:		return _total;
			case 9:		return _due;
			case 10:	return _paid;
			default:	return "unknown";
		}
	}

	public static class Result implements Serializable, TableObject
	{
		public enum Status
		{	
			APPROVED("Approved"), DENIED("Denied"), PENDING("Pending");
			private String _desc;

			Status(String desc) { _desc = desc; }

			@Override
			public String toString() { return _desc; }
		};

		private int _id;
		private Status _status;
		private LocalDate _resultDate;
		private float _amount;
		private String _payor;  
		private String _type;
		private String _detail;
		private String _who;
		private String _payorID;

		/**
		 * The caller has already read the positive id. This constructor reads the rest of the
		 * record in stream order.
		 */
		Result(int id, Session sess, DataInput in)
		throws Exception
		{
			_id = id;
			_resultDate = DateUtils.UTF2LocalDate(in.readUTF());
			_amount = in.readInt() / 100f;
			_who = "unknown";
			User u = null;

			// The id parameter is reused for the user id. A user id of 0 or 97 sets a fixed source
			// label, and other ids keep "unknown" unless the session returns a user.
			if (0 != (id = in.readInt()) && 97 != id)
				u = sess.getUser(id);
			else
				_who = "davinci";

			if (null != u)
				_who = u.toString();

			// The status value is 1-based: 1 gives APPROVED, 2 DENIED and 3 PENDING.
			_status = Status.values()[in.readInt() - 1];
			_type = in.readUTF();
			_payor = in.readUTF();
			_payorID = in.readUTF();
			_detail = in.readUTF();
		}




		/**
		 * @return the detail
		 */
		public String getDetail()
		{ return _detail; }

		private static final String[] _headers = 
			{ "Id", "Payor", "Type", "Result", "Date", "Amount",
			"Source", "PayorID"
			};	

		public static int getTableColumnCount()
		{ return _headers.length; }

		public static Class getTableColumnClass(int col)
		{ 
			switch (col)
			{
			case 4:		return RenderLocalDate.class;
			case 5:		return Money.class;
			default: 		return Object.class;
			}
		}

		public static String getTableColumnName(int col)
	{ return _headers[col]; }

		@Override
		public Object getTableField(int col)
	{ 
			switch(col)
		{
			case 0:	return _id;
			case 1:	return _payor;
			case 2: return _type;
			case 3: return _status;
			case 4:	return _resultDate;
			case 5:	return _amount;
			case 6: return _who;
			case 7: return _payorID;
			default:	return "unknown";
		}
	}
	}

	/**
	 * Holds one action request for perform. Its adjustment amounts are sent in ADJUST_LABELS order
	 * after the main amount.
	 */
	public static class PerformItem implements Serializable 
	{
		private int _id;
		private float _amount;
		private float _op = 0f;
		private float _con = 0f;
		private float _wo = 0f;
		private float _np = 0f;
		private float _ded = 0f;
		private float _cp = 0f;
		private float _ci = 0f;
		private float _thCR = 0f;

		private String _info;
		private VBitSet _adjusts;
		private PerformAction _action;

		/**
		 * The label order matches the order in which perform writes the eight adjustment amounts.
		 */
		public static final String[] ADJUST_LABELS =
			{ "OP", "CON", "WO", "NP", "DED", "CP", "CI", "TC"
		};


		public PerformItem(int id, PerformAction a, String info, float op,
				float con, float wo, float np, float ded, float cp, float ci, float thCR,
				VBitSet adjusts)		
		{
			_op = op;
			_con = con;
			_wo = wo;
			_np = np;
			_ded = ded;
			_cp = cp;
			_ci = ci;
			_id = id;
			_info = info;
			_thCR = thCR;
			// This form carries only adjustments, so the main amount is sent as 0.0.
			_amount = 0f;
			_action = a;
			_adjusts = adjusts;
		}

		public PerformItem(int id, PerformAction a, String info, float amount)
		{
			_id = id;
			_info = info;
			_amount = amount;
			_action = a;
			// The adjustment amounts keep their zero defaults, and a bitset is still created so
			// perform always has one to send.
			_adjusts = new VBitSet(0, ADJUST_LABELS.length);
		}

		public int getId()
		{ return _id; }

		public String getInfo()
		{ return _info; }

		public float getAmount()
		{ return _amount; }

		public float getAdjustTHCR()
		{ return _thCR; }

		public float getAdjustOP()
		{ return _op; }

		public float getAdjustCON()
		{ return _con; }

		public float getAdjustWO()
		{ return _wo; }

		public float getAdjustNP()
		{ return _np; }

		public float getAdjustDED()
		{ return _ded; }

		public float getAdjustCP()
		{ return _cp; }

		public float getAdjustCI()
		{ return _ci; }

		public VBitSet getAdjusts()
		{ return _adjusts; }

		public PerformAction getAction()
		{ return _action; }

	}

	/**
	 * Ids run 1 to 7 in declaration order, which lets perform map a returned id back with
	 * values()[id - 1].
	 */
	public enum PerformAction
	{
		PAID(1, "Paid"),
		PARTIAL(2, "Partial"),
		DENIED(3, "Denied"),
		REBILL(4, "Rebill"),
		ADJUST(5, "Adjust"),
		UNADJUST(6, "UnAdjust"),
		VOID(7, "Void");

		private int _id;
		private String _desc;

		PerformAction(int id, String desc)
		{
			_id = id;
			_desc = desc;
		}

		public int getId() 
		{ return _id; }

		@Override
		public String toString() 
		{ return _desc; }
	}

	/**
	 * Lists PAY followed by seven of the adjustment labels, leaving out TC.
	 */
	public static final String[] TYPE_LABELS =
	{
		"PAY", "OP", "CON", "WO", "NP", "DED", "CP", "CI"
	};


}
