/*
 * Keeps one referral with its date, source, name and info, tracks whether it needs saving, and
 * saves it through a Milan_SaveReferral transaction. Records built locally get temporary negative
 * ids, while records read from the server carry their own id and sequence. send is the only step
 * that talks to the server: it skips records not flagged for sync and refuses invalid ones.
 * Afterwards it stores the id or sequence the server returns, which changes both equals and
 * hashCode.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.gui.table.RenderLocalDate;
import dvns.gui.table.TableObject;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;

import org.joda.time.LocalDate;

public class Referral implements TableObject, Serializable
	{
		/**
		 * Every locally built referral takes the next value of the shared NEWID counter, giving
		 * -1, -2 and so on, so unsaved records stay distinct; send treats any id below 1 as new.
		 */
		public Referral(LocalDate date, SourceType source, String name, String info, boolean dirty)
			{
				_id = NEWID--;
				_seq = 0;
				_source = source;
				_referralDate = date;
				_name = name;
				_info = info;
				_needSync = dirty;
				_deleted = false;
			}
		
		/**
		 * After the id the caller has already read, reads the sequence, date, source code, name
		 * and info. The source code is 1-based, so 3 becomes PROBATION.
		 */
		public Referral(int id, DataInput in)
		throws Exception
			{
				_id = id;
				_seq = in.readShort();
				_referralDate = DateUtils.RAWSQL_TO_LD.parseLocalDate(in.readUTF());
				_source = SourceType.values()[in.readInt() - 1];
				_name = in.readUTF();
				_info = in.readUTF();
				_deleted = false;
				_needSync = false;
			}
		
		public int getId()
			{
				return _id;
			}
		
		public short getSequence()
			{
				return _seq;
			}
		
		public LocalDate getReferralDate()
			{
				return _referralDate;
			}
		
		public SourceType getSource()
			{
				return _source;
			}
		
		public String getName()
			{
				return _name;
			}
		
		public String getInfo()
			{
				return _info;
			}
		
		public boolean getDeleted()
			{
				return _deleted;
			}
		
		/**
		 * Unlike the other setters, this does not mark the record for sync, so a deletion on its
		 * own is not sent.
		 */
		public void setDeleted(boolean b)
			{
				if (_deleted == b)
					return;		
				_deleted = b;
			}
		
		public void setReferralDate(LocalDate date)
			{
				setDirty();
				_referralDate = date;
			}
		
		public void setSource(SourceType source)
			{
				setDirty();
				_source = source;
			}
		
		public void setName(String name)
			{
				setDirty();
				_name = name;
			}
		
		public void setInfo(String info)
			{
				setDirty();
				_info = info;
			}
		
		/**
		 * Also reports dirty while the date or source is missing, but send looks only at the sync
		 * flag.
		 */
		public boolean isDirty()
			{
				if (_needSync)
					return _needSync;
				if (_referralDate == null)
					return true;
				if (_source == null)
					return true;
				return false;
			}
		
		public void setDirty()
			{
				_needSync = true;
			}
		
		/**
		 * Returns the first message for a name over 40 characters, info over 80 characters or no
		 * source, or null when valid.
		 */
		public Object validate()
			{
				if (_name.length() > 40)
					return "Referral Name '" + _name + "' is too long (more than 40 characters)";
				if (_info.length() > 80)
					return "Referral Info '" + _info + "' is too long (more than 80 characters)";
				if (_source == null)
					return "Referral Source is required";
				return null;
			}
		
		/**
		 * Writes patientId, the id (0 for a new record), sequence, date, source id, name, info and a
		 * deleted byte, in the order the transaction expects.
		 */
		public void send(int patientId, HTTPComm comm)
		throws Exception
			{
				DataOutput out;
				DataInput in;
				Object obj;
				Transaction.ReturnHeader head;
				
				if (!_needSync)
					return;
				obj = validate();
				if (obj != null)
					throw new Exception("Referral is not valid!\n" + obj);
				
				Transaction.log("Milan_SaveReferral", 1, "Send");
				out = comm.getOutput("Milan_SaveReferral", 1);
				out.writeInt(patientId);
				out.writeInt((_id < 1) ? 0 : _id);
				out.writeShort(_seq);
				out.writeUTF(DateUtils.formatSQLDate(_referralDate));
				out.writeInt((_source == null) ? 0 : _source.getId());
				out.writeUTF(_name);
				out.writeUTF(_info);
				out.writeByte((byte) (_deleted ? 1 : 0));
				in = comm.getInput();
				head = Transaction.processReturnHeader(in, 1);
				// new records get their id from the server, existing ones a new sequence
				if (_id < 1)
					_id = head.detailCode;
				else
					_seq = (short) head.detailCode;
				_needSync = false;
			}
		
		@Override
		public int hashCode()
			{
				// ^ binds tighter than |, so this is ((id >>> 16) ^ seq) | (id << 16); id 5 with
				// sequence 2 gives 2 | 327680 = 327682.
				return (_id >>> 16) ^ _seq | (_id << 16);
			}
		
		@Override
		public boolean equals(Object obj)
			{
				if (obj == null)
					return false;
				if (!(obj instanceof Referral))
					return false;
				return equals((Referral) obj);
			}
		
		public boolean equals(Referral other)
			{
				if (other == null)
					return false;
				if (other == this)
					return true;
				return (_id == other._id) && (_seq == other._seq);
			}
		
		/**
		 * Orders by id and then by sequence; equal records give 0.
		 */
		public int compareTo(Referral other)
			{
				if (other == null)
					return Integer.MIN_VALUE;
				if (equals(other))
					return 0;
				int cmp = _id - other._id;
				if (cmp != 0)
					return cmp;
				return _seq - other._seq;
			}
		
		/**
		 * Each id is its declaration position plus one, which lets the stream constructor index
		 * values() with the code minus one.
		 */
		public static enum SourceType implements Id
			{
				SELF(1,			"Self"),
				PCO(2,			"Protective Court Order"),
				PROBATION(3,	"Probation"),
				DBS(4,			"DHS"),
				COUNTYCOURT(5,	"County Court"),
				OTHER(6,		"Other"),
				THERAPIST(7,	"Therapist");

				SourceType(int id, String desc)
				{
					_id = id;
					_desc = desc;
				}
				
				@Override
				public int getId()
					{
						return _id;
					}
				
				@Override
				public String toString()
					{
						return _desc;
					}
				
				private int _id;
				private String _desc;
			}
	
		private int _id;
		private short _seq;
		private LocalDate _referralDate;
		private SourceType _source;
		private String _name;
		private String _info;
		private boolean _deleted;
		private boolean _needSync;
		
		private static int NEWID = -1;
		
		/// Table Stuff.

		public static int getTableColumnCount()
			{
				return _headers.length;
			}

		public static Class getTableColumnClass(int column)
			{
				switch (column)
					{
						case 0:
							return RenderLocalDate.class;
						case 1:
							return SourceType.class;
						case 2:
							return String.class;
						case 3:
							return String.class;
						default:
							return null;
					}
			}

		public static String getTableColumnName(int column)
			{
				return _headers[column];
			}

		@Override
		public Object getTableField(int column)
			{
				switch (column)
					{
						case 0:
							return _referralDate;
						case 1:
							return _source;
						case 2:
							return _name;
						case 3:
							return _info;
						default:
							return null;
					}
			}

		public static int getTableColumnWidth(int column)
			{
				switch (column)
					{
						case 0:
							return 200;
						case 1:
							return 300;
						case 2:
							return 600;
						case 3:
							return 600;
						default:
							return -1;
					}
			}

		private static final String _headers[] = { "Date", "Source", "Name", "Info" };
	}
