/*
 * Resets a Calendar in place to the start of a period by setting the named field and then, through
 * recursive calls, every finer field down to milliseconds.
 */
package dvns.util;

import java.util.Calendar;

/**
 * Truncates a calendar to the given field, resetting every smaller field.
 */
public class CalUtils
{
	/* -------------------------------------------------------------- */
	public static void truncate(Calendar cal, int field)
	{
		// The named field is reset too, so MINUTE on 14:35:20.500 gives 14:00:00.000; a field with
		// no case here, such as YEAR, leaves the calendar unchanged.
		switch (field)
		{
		case Calendar.MILLISECOND:
			cal.set(Calendar.MILLISECOND, 0);
			break;
		case Calendar.SECOND:
			cal.set(Calendar.SECOND, 0);
			truncate(cal, Calendar.MILLISECOND);
			break;
		case Calendar.MINUTE:
			cal.set(Calendar.MINUTE, 0);
			truncate(cal, Calendar.SECOND);
			break;
		case Calendar.HOUR_OF_DAY:
			cal.set(Calendar.HOUR_OF_DAY, 0);
			truncate(cal, Calendar.MINUTE);
			break;
		case Calendar.HOUR:
			cal.set(Calendar.HOUR, 0);
			truncate(cal, Calendar.MINUTE);
			break;
		// Day 1 plus midnight, so the result is the start of the month, not the start of the day.
		case Calendar.DAY_OF_MONTH:
			cal.set(Calendar.DAY_OF_MONTH, 1);
			truncate(cal, Calendar.HOUR_OF_DAY);
			break;
		// Both fields move to January 1 at midnight.
		case Calendar.MONTH:
		case Calendar.DAY_OF_YEAR:
			cal.set(Calendar.MONTH, Calendar.JANUARY);
			truncate(cal, Calendar.DAY_OF_MONTH);
			break;
		case Calendar.DAY_OF_WEEK:
			cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
			truncate(cal, Calendar.HOUR_OF_DAY);
			break;
		}
	} // end of truncate()
}
