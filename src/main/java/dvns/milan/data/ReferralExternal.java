/*
 * Mirrors Referral for external referrals: it has the same fields, dirty tracking and validation
 * limits, and uses Referral's SourceType. Unlike Referral, it saves through
 * Milan_SaveExternalReferral and keeps its own NEWID counter, so its temporary ids run
 * independently of Referral's. Records from the server carry a real id and sequence. send writes
 * only records flagged for sync and then stores the id or sequence the server returns.
 */
package dvns.milan.data;

import dvns.gui.table.RenderLocalDate;
import dvns.gui.table.TableObject;
import dvns.milan.data.Referral.SourceType;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;

import org.joda.time.LocalDate;

public class ReferralExternal
implements TableObject, Serializable
	{
		/**
		 * Takes the next temporary id from this class's NEWID, giving -1, -2 and so on.
		 */
		public ReferralExternal(LocalDate date, SourceType source, String name, String info, boolean dirty)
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
		 * Reads the sequence, date, source code, name and info in that order; the source code is
		 * 1-based, so 1 becomes SELF.
		 */
		public ReferralExternal(int id, DataInput in)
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
		 * Does not set the sync flag, so flipping deletion on its own leaves send doing nothing.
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
		
		public void setInfo(String info)
			{
				setDirty();
				_info = info;
			}
		
		public void setName(String name)
			{
				setDirty();
				_name = name;
			}
		
		/**
		 * A missing date or source also counts as dirty, though send checks only the sync flag.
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
		
		public Object validate()
			{
				if (_name.length() > 40)
					return "External Referral Name '" + _name + "' is too long (over 40 characters)";
				if (_info.length() > 80)
					return "External Referral Info '" + _info + "' is too long (over 80 characters)";
				if (_source == null)
					return "External Referral Source is required";
				return null;
			}
		
		public void send(int patientId, HTTPComm comm)
		throws Exception
			{
				DataOutput out;
				DataInput in;
				Object obj;
				Transaction.ReturnHeader head;
				
				// A record not flagged for sync returns at once; an invalid one throws with the
				// validate message appended.
				if (!_needSync)
					return;
				obj = validate();
				if (obj != null)
					throw new Exception("Referral is not valid!\n" + obj);
				
				Transaction.log("Milan_SaveExternalReferral", 1, "Send");
				out = comm.getOutput("Milan_SaveExternalReferral", 1);
				out.writeInt(patientId);
				// Temporary negative ids never reach the server; a new record is sent as id 0.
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
				// Same mix as Referral: id 7 with sequence 1 gives (0 ^ 1) | 458752 = 458753.
				return (_id >>> 16) ^ _seq | (_id << 16);
			}
		
		@Override
		public boolean equals(Object obj)
			{
				if (obj == null)
					return false;
				if (!(obj instanceof ReferralExternal))
					return false;
				return equals((ReferralExternal) obj);
			}
		
		/**
		 * Matches on id and sequence, so a record's equality and hash change once send updates
		 * either one.
		 */
		public boolean equals(ReferralExternal other)
			{
				if (other == null)
					return false;
				if (other == this)
					return true;
				return (_id == other._id) && (_seq == other._seq);
			}
		
		/**
		 * Orders by id, then by sequence, so equal ids of 12 with sequences 3 and 1 give 2.
		 */
		public int compareTo(ReferralExternal other)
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

		/**
		 * Column classes follow getTableField's order of date, source, name and info; any other
		 * column gives null.
		 */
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
