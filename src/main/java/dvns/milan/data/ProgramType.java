/*
 * Describes one program type loaded from the server: its title, a two-bit flag set, a Type
 * category and an AppType. load reads the records in stream order, and the private constructor
 * decodes each one. The is* predicates test the decoded category or app type, and tprRequired
 * combines a flag with PALevel. Equality and hashing use the id, while sorting uses the title and
 * then the id.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.data.VBitSet;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProgramType
implements Id, Serializable, Comparable<ProgramType>
	{
		/**
		 * After the version 1 return header, reads records until an id of 0 or less, then returns
		 * them sorted by id in a read-only list.
		 */
		public static List<ProgramType> load(HTTPComm comm)
		throws Exception
			{
				List<ProgramType> lis;
				DataInput in;
				int id;
				final int version = 1;
				
				comm.getOutput("Milan_ProgramType_Load", version);
				in = comm.getInput();
				Transaction.processReturnHeader(in, version);
				lis = new ArrayList<ProgramType>();
				for (;;)
					{
						id = in.readInt();
						if (id <= 0)
							break;
						lis.add(new ProgramType(id, in));
					}
				Collections.sort(lis, new IdUtils.OrderById());
				return Collections.unmodifiableList(lis);
			}
		
		/**
		 * Fields are read in the order title, flag bits, type code, app type code, which must
		 * match the order the server writes them.
		 */
		private ProgramType(int id, DataInput in)
		throws IOException
			{
				int typeCode, appTypeCode;
				
				_id = id;
				_title = in.readUTF();
				_flags = new VBitSet(in, Flags.SIZE);
				typeCode = in.readInt();
				appTypeCode = in.readInt();
				// A type code of 0 means no category; otherwise the code is 1-based, so code 3
				// picks values()[2], CM, whose id is 3.
				if (typeCode == 0)
					_type = null;
				else
					_type = Type.values()[typeCode-1];
				// An app type code of 0 means none; otherwise the code indexes values() directly,
				// so 4 picks OPBH, whose id is 4, and ANY is never produced.
				if (appTypeCode == 0)
					_appType = null;
				else
					_appType = AppType.values()[appTypeCode];
			}

		@Override
		public int getId()
			{
				return _id;
			}

		public AppType getAppType()
			{
				return _appType;
			}

		public Type getType()
			{
				return _type;
			}

		public VBitSet getFlags()
			{
				return _flags;
			}

		public boolean getFlag(int flag)
			{
				return _flags.get(flag);
			}

		public String getTitle()
			{
				return _title;
			}

		/**
		 * True only when the REQTPR bit is set and PALevel.tprRequired accepts the given level.
		 */
		public boolean tprRequired(int paLevel)
			{
				if (_flags.get(Flags.REQTPR.getId()))
					return PALevel.tprRequired(paLevel);
				return false;
			}

		/**
		 * These predicates all return false when the code read from the server was 0 and the type
		 * is therefore null.
		 */
		public boolean isCaseManagement()
			{
				return getType() == Type.CM;
			}

		public boolean isCFC()
			{
				return getId() == 26;
			}

		public boolean isEvaluation()
			{
				return getType() == Type.EVAL;
			}

		public boolean isIntegrated()
			{
				return getType() == Type.PSYINT;
			}

		public boolean isMaint()
			{
				return getType() == Type.MAINT;
			}

		public boolean isMentalHealth()
			{
				return getType() == Type.PSYMH;
			}

		public boolean isPHP()
			{
				return getType() == Type.PHP;
			}

		public boolean isPsych()
			{
				return getType() == Type.PRIVATE;
			}

		public boolean isResidential()
			{
				return getType() == Type.RESIDENTIAL;
			}

		public boolean isSubstanceAbuse()
			{
				return getType() == Type.PSYSA;
			}

		public boolean isTFC()
			{
				return getType() == Type.TFC;
			}

		public boolean isTxPlanReview()
			{
				return getType() == Type.TPR;
			}

		public boolean isEPSDT()
			{
				return getAppType() == AppType.EPSDT;
			}

		public boolean isOPBH()
			{
				return getAppType() == AppType.OPBH;
			}

		public boolean isIPBH()
			{
				return getAppType() == AppType.IPBH;
			}

		public boolean isHBT()
			{
				return getAppType() == AppType.HBT;
			}

		@Override
		public String toString()
			{
				return _title;
			}

		@Override
		public int hashCode()
			{
				return _id;
			}

		@Override
		public boolean equals(Object obj)
			{
				if (obj == null)
					return false;
				if (obj instanceof ProgramType)
					{
						final ProgramType other = (ProgramType) obj;
						return other._id == _id;
					}
				return false;
			}

		/**
		 * Orders by title, then by id to separate equal titles, so two types titled Eval with ids
		 * 4 and 9 give -5.
		 */
		@Override
		public int compareTo(ProgramType other)
			{
				int cmp;
				if (other == null)
					return Integer.MIN_VALUE;
				cmp = toString().compareTo(other.toString());
				if (cmp != 0)
					return cmp;
				return _id - other._id;
			}

		/**
		 * Each id is a bit index into the VBitSet, and SIZE is the number of bits the constructor
		 * reads.
		 */
		public static enum Flags
			{
				REQTPR(0,	"ReqTPR"),
				PREAUTH(1,	"PreAuth");

				public static final int SIZE = 2;

				Flags(int id, String desc)
				{
					_id = id;
					_desc = desc;
				}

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

		/**
		 * Ids run from 1 to 15 in declaration order, matching the 1-based type code the
		 * constructor decodes.
		 */
		public static enum Type
		implements Id
			{
				TFC(1,			"TFC"),
				TPR(2,			"TPR"),
				CM(3,			"CM"),
				PRIVATE(4,		"Private"),
				RESIDENTIAL(5,	"Residential"),
				EVAL(6,			"Eval"),
				PSYMH(7,		"PsyMH"),
				PSYSA(8,		"PsySA"),
				PSYINT(9,		"PsyInt"),
				OT(10,			"OT"),
				PT(11,			"PT"),
				SPEECH(12,		"Speech"),
				OTHER(13,		"Other"),
				PHP(14,			"PHosp"),
				MAINT(15,		"Maint");

				Type(int id, String desc)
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

		/**
		 * Ids equal declaration position, which lets the constructor index values() with the raw
		 * app type code.
		 */
		public static enum AppType
		implements Id
			{
				ANY(0,		"*ANY*"),
				MILAN(1,	"Milan"),
				LBHP(2,		"LBHP"),
				EPSDT(3,	"EPSDT"),
				OPBH(4,		"OPBH"),
				DVSA(5,		"DVSA"),
				IPBH(6,		"IBPH"),
				HBT(7,		"HBT");

				AppType(int id, String desc)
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
		private AppType _appType;
		private Type _type;
		private VBitSet _flags;
		private String _title;
		private boolean _stillValid;
	}
