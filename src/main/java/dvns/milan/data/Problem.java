/*
 * Holds one problem of a plan as an immutable record: goal text, an area lookup, a free-text name
 * that counts only when the area is 27, an impairment level, a retroactive flag and a list of
 * objectives. Callers check it with validate, which returns null when it is complete, before
 * calling send. send writes every field to a DataOutput and dereferences the area, the impairment
 * and both strings. The static table methods and getTableField supply a three-column table view
 * whose first column is getName.
 */
package dvns.milan.data;

import dvns.data.Validator;
import dvns.gui.table.TableObject;

import java.io.DataOutput;
import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class Problem implements Serializable, TableObject
	{
		public Problem(String goal, String name, Lookup area, Impairment impairment,
				boolean retroactive, List<Objective> objectives)
			{
				_goal = goal;
				_name = name;
				_area = area;
				_impairment = impairment;
				_isRetro = retroactive;
				// The list is wrapped as a read-only view, so getObjectives callers cannot change
				// it, but later changes the caller makes to the passed list still show through.
				_objectives = Collections.unmodifiableList(objectives);
			}
		
		public String getGoal()
			{
				return _goal;
			}
		
		public Lookup getArea()
			{
				return _area;
			}
		
		public Impairment getImpairment()
			{
				return _impairment;
			}
		
		public boolean isRetroactive()
			{
				return _isRetro; 
			}
		
		public String getName()
			{
				// With no area, or with area 27, the typed name is returned; any other area
				// replaces it with the area's label, so area 5 shows its label even when _name
				// holds text.
				String name = _name;
				// area 27 is "Other"; every other area uses its own label
				if ((_area != null) && (_area.getId() != 27))
					name = _area.getLabel();
				return name;
			}
		
		public List<Objective> getObjectives()
			{
				return _objectives;
			}
		
		@Override
		public String toString()
			{
				return getName();
			}

		/**
		 * Returns the first failure found, or null when every check passes. A failure is either a
		 * String message or the StringBuffer handed to Validator.require, which is returned as
		 * soon as require reports true. The area is checked first because a later step reads its
		 * id.
		 */
		public Object validate()
			{
				StringBuffer sb;
				if (_area == null)
					return "A problem is required";
				if (_impairment == null)
					return "An impairment is required";
				if (_impairment == Impairment.NONE)
					return "Impairment must not be None";
				sb = new StringBuffer();
				if (Validator.require(_goal, 1500, "Goal", sb))
					return sb;
				if (_area.getId() == 27)
					{
						if (Validator.require(_name, 1500, "Other", sb))
							return sb;
					}
				else
					{
						// Outside area 27 the name must be empty, since getName would show the
						// area label in its place.
						if (_name.length() > 0)
							return "Other must be blank for selected area";
					}
				if ((_objectives == null) || (_objectives.size() == 0))
					return "You must have at least one objective";
				return null;
			}

		public void send(DataOutput out)
		throws Exception
			{
				out.writeInt(_area.getId());
				// Impairment ids are sent shifted up by one: MILD, id 1, goes out as 2, and
				// SEVERE, id 3, goes out as 4.
				out.writeInt(_impairment.getId() + 1);
				out.writeUTF(_goal);
				out.writeUTF(_name);
				out.writeBoolean(_isRetro);
				// The count goes first so the reader knows how many objective records follow.
				out.writeInt(_objectives.size());
				for (Objective ob: _objectives)
					ob.send(out);
			}
		
		/**
		 * Two problems match when goal, name, area id, impairment id and objective lists all
		 * match; the retroactive flag is not compared, and every field must be non-null here.
		 */
		@Override
		public boolean equals(Object obj)
			{
				Problem prob;
				
				if (obj == this)
					return true;
				if (obj == null)
					return false;
				if (!(obj instanceof Problem))
					return false;
				prob = (Problem) obj;
				if (!_goal.equals(prob._goal))
					return false;
				if (!_name.equals(prob._name))
					return false;
				if (_area.getId() != prob._area.getId())
					return false;
				if (_impairment.getId() != prob._impairment.getId())
					return false;
				if (!_objectives.equals(prob._objectives))
					return false;
				return true;
			}
		
		@Override
		public int hashCode()
			{
				// Hashing on the goal alone stays consistent with equals, because equal problems
				// always have equal goals.
				return _goal.hashCode();
			}

		public enum Impairment
			{
				NONE(0, "None"),
				MILD(1, "Mild"),
				MODERATE(2, "Moderate"),
				SEVERE(3, "Severe");

				Impairment(int id, String desc)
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
	
		private String _goal;
		private String _name;		// only for the "Other" area
		private Lookup _area;
		private Impairment _impairment;
		private List<Objective> _objectives;
		private boolean _isRetro;
		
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
							return String.class;
						case 1:
							return String.class;
						case 2:
							return Impairment.class;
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
							return toString();
						case 1:
							return _goal;
						case 2:
							return _impairment;
						default:
							return null;
					}
			}

		public static int getTableColumnWidth(int column)
			{
				switch (column)
					{
						case 0:
							return 300;
						case 1:
							return 800;
						case 2:
							return 100;
						default:
							return -1;
					}
			}

		private static final String _headers[] = { "Problem", "Goal", "Impairment" };
	}
