/*
 * Describes one program: an id, a ProgramType, a name, and effective and expiry dates. load
 * fetches the full list from the server and orders it by id. compareTo orders by name and then by
 * dates, while equality and hashing use the id alone.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDate;

public class Program implements Id, Serializable, Comparable<Program>
	{
		public Program(int id, ProgramType type, String name, LocalDate effective, LocalDate expires)
			{
				_id = id;
				_programType = type;
				_name = name;
				_effective = effective;
				_expires = expires;
			}
		
		/**
		 * Returns id 0 with no type and no dates. load never yields id 0, because a 0 id ends its
		 * stream, and the leading space sorts this name before names starting with a letter or
		 * digit.
		 */
		public static Program getBogus()
			{
				return new Program(0, null, " *ANY*", null, null);
			}
		
		@Override
		public int getId()
			{
				return _id;
			}
		
		public ProgramType getProgramType()
			{
				return _programType;
			}
		
		public String getName()
			{
				return _name;
			}
		
		@Override
		public String toString()
			{
				return _name;
			}
		
		public LocalDate getEffective()
			{
				return _effective;
			}
		
		public LocalDate getExpires()
			{
				return _expires;
			}
		
		@Override
		public boolean equals(Object other)
			{
				return other instanceof Program && equals((Program) other);
			}
		
		public boolean equals(Program other)
			{
				if (other == null)
					return false;
				if (other._id == _id)
					return true;
				return false;
			}
		
		@Override
		public int compareTo(Program other)
			{
				int cmp;
				cmp = _name.compareToIgnoreCase(other._name);
				if (cmp != 0)
					return cmp;
				cmp = _effective.compareTo(other._effective);
				if (cmp != 0)
					return cmp;
				return _expires.compareTo(other._expires);
			}
		
		@Override
		public int hashCode()
			{
				return _id;
			}
		
		/**
		 * Reads rows until an id of 0. Each row gives a type id, resolved through the session,
		 * then the name and two dates as raw SQL strings. The result is sorted by id and returned
		 * read-only.
		 */
		public static List<Program> load(Session session, HTTPComm comm)
		throws Exception
			{
				List<Program> lis;
				DataInput in;
				int id;
				
				Transaction.log("Milan_GetPrograms", 1);
				comm.getOutput("Milan_GetPrograms", 1);
				in = comm.getInput();
				Transaction.processReturnHeader(in, 1);
				lis = new ArrayList<Program>();
				while ((id = in.readInt()) != 0)
					lis.add(new Program(id, session.getProgramType(in.readInt()), in.readUTF(), DateUtils.parseRawSQLToLocalDate(in.readUTF()), DateUtils.parseRawSQLToLocalDate(in.readUTF())));
				Collections.sort(lis, new IdUtils.OrderById());
				return Collections.unmodifiableList(lis);
			}
		
		private int _id;
		private ProgramType _programType;
		private String _name;
		private LocalDate _effective;
		private LocalDate _expires;
	}
