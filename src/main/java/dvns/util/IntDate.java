/*
 * Converts Dates to and from ints in the default time zone, using a decimal YYYYMMDD form and a
 * bit-packed date-time form. Both forms use 0 for null.
 */
package dvns.util;

import java.util.Calendar;
import java.util.Date;

public class IntDate {

	// DATE CONVERSIONS
	public static final Date Int2Date(int i) {
		if (i == 0) {
			return null;
		}
		final Calendar cal = Calendar.getInstance();
		cal.clear();
		// The digits split into year, month and day. Calendar months are 0-based, hence the -1,
		// and clear() leaves the time at midnight.
		cal.set(i / 10000, i / 100 % 100 - 1, i % 100);
		return cal.getTime();
	}

	public static final int Date2Int(Date date) {
		if (date == null) {
			return 0;
		}
		final Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
	}

	// DATETIME CONVERSIONS
	public static final Date Int2DateTime(int i) {
		if (i == 0) {
			return null;
		}
		final Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, (i >> 20) + 1800);
		cal.set(Calendar.DAY_OF_YEAR, (i >> 11) & 0x01FF);
		cal.set(Calendar.HOUR_OF_DAY, (i >> 6) & 0x01F);
		cal.set(Calendar.MINUTE, i & 0x03F);
		return cal.getTime();
	}

	public static final int DateTime2Int(Date date) {
		if (date == null) {
			return 0;
		}

		final Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Minute fills bits 0-5, hour bits 6-10, day of year bits 11-19, and years since 1800 the
		// bits above. Hour 13, minute 5 gives 837 in the low bits.
		return (cal.get(Calendar.YEAR) - 1800) << 20
				| cal.get(Calendar.DAY_OF_YEAR) << 11
				| cal.get(Calendar.HOUR_OF_DAY) << 6
				| cal.get(Calendar.MINUTE);
	}
}
