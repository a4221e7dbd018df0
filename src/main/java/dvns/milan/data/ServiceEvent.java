/*
 * Represents one dated event in a record's history and builds its display text at construction,
 * with a short summary and a longer description chosen by event type. Events sort by sequence,
 * then by date, then by id. save sends the type id and summary to the server and stores the id it
 * returns, so an event made with the session constructor has id 0 until saved. The static column
 * methods and getTableField give a table view its five columns.
 */
package dvns.milan.data;

import dvns.gui.table.RenderDateTimeNoTime;
import dvns.gui.table.TableObject;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class ServiceEvent implements Serializable, Comparable<ServiceEvent>, TableObject
{
	private int _id;
	private int _sequence;
	private DateTime _date;
	private String _source;
	private Type _event;
	private String _summary;
	private String _descr;
	private String _claimType;
	private Type _claimStatus;
	private String _claimPayorID;
	private LocalDate _claimDate;
	private Payor _payor;
	private Code _payorCode;
	private int _mileage;
	private Float _payorAmount;
	private Float _payorUnits;
	private Float _duration;
	
	/**
	 * Each type branch calls toString on its inputs, so PAID and DENIED need a non-null payor and
	 * claimStatus. PROMISED, BILLED and ADJUST need a non-null payor, and ADJUST also unboxes
	 * payorAmount, which must be non-null. PAYADJUST sets no description, so getDetail shows its
	 * summary.
	 */
	public ServiceEvent(int id, int sequence, DateTime date, String source, Type event, String detail, String claimType, Type claimStatus, String claimPayorID, LocalDate claimDate, Payor payor, Code payorCode, int mileage, Float payorAmount, Float payorUnits, Float duration)
	{
		super();
		_id = id;
		_sequence = sequence;
		_date = date;
		_source = source;
		_event = event;
		_claimType = claimType;
		_claimStatus = claimStatus;
		_claimPayorID = claimPayorID;
		_claimDate = claimDate;
		_payor = payor;
		_payorCode = payorCode;
		_mileage = mileage;
		_payorAmount = payorAmount;
		_payorUnits = payorUnits;
		_duration = duration;

		if(event == Type.PAID || event == Type.DENIED)
		{
			_descr = "Payor: "+payor.toString() +" Date: "+DateUtils.formatJodaDateTimeNoTime(date)+" "+
							"Result: "+claimType+" "+claimStatus.toString()+" ResultDate: "+DateUtils.formatJodaLocalDate(claimDate)+" PayorID: "+claimPayorID;
			_summary = payor.toString() + ": " + claimType + " " + event.toString() + " " + claimPayorID;
		}
		else if(event == Type.PROMISED)
		{
			_descr =  "Payor: "+payor.toString() +" Date: "+DateUtils.formatJodaDateTimeNoTime(date)+" "+
			"Result: Promised PayorID:"+detail;
			_summary = payor.toString() + ": Promised " + detail;
		}
		else if(event == Type.BILLED)
		{
			_descr =  "Payor: "+payor.toString() +" "+event.toString()+": "+DateUtils.formatJodaDateTimeNoTime(date);
			_summary = payor.toString() + ": " + event.toString();
		}
		else if(event == Type.PAYADJUST)
		{
			_summary = "Payroll Adjustment";
		}
		else if(event == Type.ADJUST)
		{
			String resultWord = "Adjusted ";
			// A positive amount reads as an undo: 12.5 gives "Unadjusted ", while 0 or -12.5 gives
			// "Adjusted ".
			if(_payorAmount > 0.0f)
				resultWord = "Unadjusted ";
			_descr = "Payor: "+payor.toString() +" Date: "+DateUtils.formatJodaDateTimeNoTime(date)+" "+
							 "Result: "+resultWord+" ResultDate: "+DateUtils.formatJodaLocalDate(claimDate)+" PayorID: "+claimPayorID;
			_summary = payor.toString() + ": " + resultWord + claimPayorID;
		}
		else if((event == Type.PAYROLL) || (event == Type.COMMENT) || (event == Type.REJECTED))
		{
			_descr = detail;
			_summary = detail;
		}
		else
		{
			// Any type without a branch, for example CREATED (id 200) with detail "x", yields
			// "Status 200 - Progress Note Created x".
			_summary = "Status " + event.getId() + " - Progress Note " + event.toString() + " " + detail;
			_descr = _summary;
		}
	}

	/**
	 * Leaves the id at 0 and the claim, payor and amount fields null, with mileage 0. The source
	 * is the session user's text.
	 */
	public ServiceEvent(int sequence, DateTime date, Session session, Type event, String text)
	{
		super();
		_id = 0;
		_sequence = sequence;
		_date = date;
		_event = event;
		_source = session.getUser().toString();
		_summary = text;
		_descr = text;
	}

	/**
	 * Falls back to the summary when the description is null or empty, as for PAYADJUST events.
	 */
	public String getDetail()
	{
		if(_descr != null && _descr.length() > 0)
			return _descr;
		else
			return _summary;
	}

	@Override
	public String toString()
	{
		return _event + " - " + _summary;
	}

	/**
	 * Sequences 2 and 5 give -3. When the sequences are equal but either date is null, the result
	 * is 0, so id is not used as a tie-break.
	 */
	public int compareTo(ServiceEvent event)
	{
		int diff = _sequence - event._sequence;
		if(diff == 0 && _date != null && event._date != null)		//Same sequence: order by date, then by id
		{
			int result = _date.compareTo(event._date);
			if(result != 0)
				return result;
			else
				return _id - event._id;
		}
		else
			return diff;
	}

	/**
	 * Only the summary is sent. The sequence and the type id each go out as a single byte. The
	 * reply header must be processed before the new id is read from the input.
	 */
	public void save(int record, int sequence, HTTPComm comm)  throws Exception
	{
		if(_event != null)
		{
			DataOutput output;
			Transaction.log("Milan_AddDetail", 1);
			output = comm.getOutput("Milan_AddDetail", 1);
			output.writeInt(record);
			output.writeByte((byte)sequence);
			output.writeByte((byte)_event.getId());
			output.writeUTF(_summary);
			DataInput input = comm.getInput();
			Transaction.processReturnHeader(input, 1);
			_id = input.readInt();
		}		
	}

	//Table Object Interface
	static private final String[] _headers = {"Rv", "Date", "Type", "Source", "Summary"};
	/**
	 * Kept parallel to _headers, with one pixel width per column index.
	 */
	static private final int[] _widths = {20, 100, 80, 140, 500};

	public static int getTableColumnCount()
	{
		return _headers.length;
	}
	
	/**
	 * An unknown column gives null here, while the name and width lookups index their arrays
	 * directly and so throw.
	 */
	public static Class getTableColumnClass(int column)
	{
		switch(column)
		{
			case 0:
				return Integer.class;
			case 1:
				return RenderDateTimeNoTime.class;
			case 2:
			case 3:
			case 4:
				return String.class;
		}
		return null;
	}

	public static String getTableColumnName(int column)
	{
		return _headers[column];
	}

	public static int getTableColumnWidth(int column)
	{
		return _widths[column];
	}

	public Object getTableField(int column)
	{
		switch(column)
		{
			case 0:
				// Shows the zero-based sequence as a count starting at 1.
				return _sequence+1;
			case 1:
				return _date;
			case 2:
				// An event saved with no type shows as UNKNOWN rather than failing.
				return _event == null ? "UNKNOWN" : _event.toString();
			case 3:
				return _source;
			case 4:
				return _summary;
		}
		return null;
	}

	//Embedded Enums
	public static enum Type
	{
		/**
		 * The numeric id is what save transmits and what the fallback summary prints. Two pairs of
		 * constants share the texts "Paid" and "Denied", so toString cannot tell them apart.
		 */
		PAIDCR(1, "Paid"),
		DENIEDCR(2, "Denied"),
		SUSPENDEDCR(3, "Suspended"),
		BILLEDCR(4, "Billed"),
		PAYROLL(10, "Payroll"),
		CREATED(200, "Created"), 
		PRINTED(201, "Printed"),
		SIGNED(202, "Signed"),
		APPROVED(203, "Approved"),
		UNDELETE(204, "Undelete"),
		REJECTED(205, "Rejected"),
		COMMENT(206, "Comment"), 
		DELETED(207, "Deleted"),
		REVISED(208, "Revised"),
		BILLED(209, "Billed"),
		PAID(210, "Paid"),
		PAYADJUST(211, "Payroll Adjustment"),
		REVIEWED(212, "Reviewed"),
		PROMISED(213, "Promised"),
		ADJUST(214, "Claim Adjustment"),
		DENIED(215, "Denied");

		private int _id;
		private String _desc;
		
		private Type(int id, String desc)
		{
			_id = id;
			_desc = desc;
		}

		public int getId()
		{
			return _id;
		}
		
		public String toString()
		{
			return _desc;
		}
	}
}
