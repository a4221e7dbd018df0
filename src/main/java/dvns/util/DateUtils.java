package dvns.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 *  This is a set of utility functions to facilitate conversion between
 *  strings and dates.
 */
public class DateUtils {
    
    public static DateTime  DEFAULT_MIN = new DateTime(1900, 1, 1, 0, 0, DateTimeZone.UTC);
    public static DateTime  DEFAULT_MAX = new DateTime(9999, 12, 31, 23, 59, DateTimeZone.UTC);
    
    public static LocalDate LOCALTIMEBEGINS = new LocalDate(1900,1,1);
    public static LocalDate LOCALTIMEENDS = new LocalDate(9999,12,31);
    public static LocalDate JODA_Y2K = new LocalDate(2000,1,1);
    // time patterns tried in order when parsing a date with a time part
    static private final String[] timeFormats = {
            "HH:mm:ss",
        "hh:mm a",
        "hh:mma",
        "HH:mm",
        ""
    };
    /**
     * Tries the slash-date-plus-time parse first and falls back to a two-digit-year date only
     * parse; returns null when neither matches.
     */
    public static Date string2Date (String stringdate) {
        Date d = parseStringDate(stringdate);
        if (d == null)
            d = parseStringNonTime(stringdate);
        return d;
    }

    /**
     * Needs two slashes and a colon after the second slash, else returns null. The year width
     * picks the pattern: "12/31/1999 10:30" has colon minus second slash above 4, so MM/dd/yyyy is
     * used. Formats are tried in timeFormats order and the first successful parse wins.
     */
    public static Date parseStringDate(String s) {
        int slashIdx = s.indexOf('/');
        if (slashIdx != -1) {
            slashIdx = s.indexOf('/',slashIdx+1);
        }
        int colonIdx = s.indexOf(':',slashIdx);

        if( slashIdx == -1 ||
            colonIdx == -1)
            return null;

        String DateFmt = "";

        // When a space comes before the colon, sz is the length of the year text between the
        // second slash and that space; lengths 1 and 3 are rejected outright.
        int time = s.indexOf(' ', slashIdx);

        if( time != -1 &&
            time <= colonIdx)
        {
            int sz = time-slashIdx-1;
            if( sz == 1 || sz == 3) //mm/d hh h/mm
                return null;
            DateFmt = "MM/dd/y ";
        }
        else {
            if (colonIdx-slashIdx > 4)  // 12/31/1999
                DateFmt = "MM/dd/yyyy";
            else // 12/31/99
                DateFmt = "MM/dd/yy";
        }

        for (int i =0; i < timeFormats.length; i++) {
            String pattern =DateFmt + timeFormats[i];
            SimpleDateFormat FORMAT = new  SimpleDateFormat( pattern );
            try {
                return FORMAT.parse(s);
            }
            catch (ParseException pe) {
                // ok go onto another.....
            }
        }
        return null;
    }
    
    /**
     * Same shape checks as parseStringDate, but every time pattern is tried and the last one that
     * parses wins, since the loop does not stop on success. Any exception gives null.
     */
    public static DateTime parseStringDateTime(String s) {
        
        try {
            DateTime ret = null;
            int slashIdx = s.indexOf('/');
            if( slashIdx != -1 )
                slashIdx = s.indexOf('/',slashIdx+1);
            
            int colonIdx = s.indexOf(':',slashIdx);
            
            if( slashIdx == -1 ||
                    colonIdx == -1)
                return null;
            
            String DateFmt = "";
            
            int time = s.indexOf(' ', slashIdx);
            
            if( time != -1 &&
                    time <= colonIdx)
            {
                int sz = time-slashIdx-1;
                if( sz == 1 || sz == 3) //mm/d hh h/mm
                    return null;
                DateFmt = "MM/dd/y ";
            }
            else {
                if (colonIdx-slashIdx > 4)
                    DateFmt = "MM/dd/yyyy";
                else // 12/31/99
                    DateFmt = "MM/dd/yy";
            }
            
            for (int i =0; i < timeFormats.length; i++) {
                String pattern =DateFmt + timeFormats[i];
                try {
                    ret = DateTimeFormat.forPattern(pattern).parseDateTime(s);
                }
                catch (Exception e) {
                }
            }
            return ret;
        } catch (Exception e) {
        }
        return null;
        
    }
    
    /**
     * SimpleDateFormat instances are shared and not synchronized, so the helpers below lock the
     * one they use.
     */
    public static final DateFormat DATE_FMT = new SimpleDateFormat("MM/dd/yyyy");
    public static final DateFormat DATE2_FMT = new SimpleDateFormat("MM/dd/yy");
    public static final DateFormat RPT_DATE_FMT = new SimpleDateFormat("yyyy-MM-dd");
    public static final DateFormat RPT_DATETIME_FMT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    public static final DateFormat RPT_DATETIME_FMT_TZ = new SimpleDateFormat("yyyy-MM-dd HH:mm zz");
    public static final DateTimeFormatter JODA_DATETIME_REPORT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");
    public static final DateTimeFormatter JODA_RPT_DATETIME_FMT_TZ = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm zz");
    public static final DateTimeFormatter JODA_DATETIME_FMT_TZ = DateTimeFormat.forPattern("MM/dd/yyyy hh:mm a z");
    public static final DateTimeFormatter JODA_DATETIME_FMT = DateTimeFormat.forPattern("MM/dd/yyyy hh:mm aa");
    public static final DateTimeFormatter JODA_LOCALDATE = DateTimeFormat.forPattern("MM/dd/yyyy");
    public static final DateTimeFormatter JODA_LOCALDATE_SIX = DateTimeFormat.forPattern("MM/dd/yy");
    public static final DateTimeFormatter SQL_TO_LD = DateTimeFormat.forPattern("yyyyMMdd");
    public static final DateTimeFormatter RAWSQL_TO_LD = DateTimeFormat.forPattern("yyyy-MM-dd");
    public static final DateFormat TS_FMT = new SimpleDateFormat("yyyyMMddHHmmss");
    
    public static Date parse(DateFormat fmt, String s) {
        try {
            synchronized (fmt) { return fmt.parse(s); }
        }
        catch (Exception e) {
            return null;
        }
    }
    
    public static LocalDate parseLocalDate(String s) {
        try {
            return JODA_LOCALDATE.parseLocalDate(s);
        }
        catch (Exception e) {
            return null;
        }
    }
    
    public static LocalDate parseRawSQLToLocalDate(String s) {
        if (s == null) return null;
        return RAWSQL_TO_LD.parseLocalDate(s);
    }
    
    /**
     * "0" and the empty string mean no timestamp and give null; a null argument throws. Other
     * parse failures print a stack trace and return null.
     */
    public static Date parseSQLTimeStamp(String sqlts) {
        if (!sqlts.equals("0") && !sqlts.equals("")) {
            try {
                synchronized (TS_FMT) { return TS_FMT.parse(sqlts); }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    
    /**
     * These are built from DATE_FMT in the default time zone, so they are local midnight; calcThru
     * and calcExpires compare against END_OF_TIME with equals, so only that exact instant is left
     * unchanged.
     */
    public static final Date Y2K = parse(DATE_FMT, "1/1/2000");
    public static final Date END_OF_TIME = parse(DATE_FMT, "12/31/9999");
    
    public static Date parseStringNonTime(String s) {
        return parse(DATE2_FMT, s);
    }
    
    /** Convert the given date to the equivalent date/time. */
    public static Date date2DateTime(Date d) {
        return UTF2Date(formatSQLDateTime(d));
    }
    
    /** Convert the given date/time to the equivalent date. */
    public static Date date2NonTime(Date d) {
        return UTF2Date(formatSQLDate(d));
    }
    
    public static String formatJodaReportDateTime(DateTime d) {
        if (d == null) return "";
        return JODA_RPT_DATETIME_FMT_TZ.print(d);
    }
    
    /** Convert the given date to MM/dd/yyyy hh:mm aa string format. */
    public static String formatJodaDateTime(DateTime d) {
        if (d == null) return "";
        return JODA_DATETIME_FMT.print(d);
    }
    
    /** Convert the given date to MM/dd/yyyy hh:mm a z string format. */
    public static String formatJodaDateTimeTZ(DateTime d) {
        if (d == null) return "";
        return JODA_DATETIME_FMT_TZ.print(d);
    }
    
    public static String formatJodaDateTimeNoTime(DateTime d) {
        if (d == null) return "";
        return JODA_LOCALDATE.print(d);
    }
    
    public static String formatJodaHumanDate(DateTime d) {
        if (d == null) return "";
        return DateTimeFormat.forPattern("MMM dd, yyyy").print(d);
    }
    
    
    /**
     * Has no null check, unlike the neighbouring formatters.
     */
    public static String formatJodaDateTimeNoSec(DateTime d) {
        return DateTimeFormat.forPattern("yyyy-MM-dd HH:mm zz").print(d);
    }
    
    /** Convert the given date to MM/dd/yyyy string format. */
    public static String formatJodaLocalDate(LocalDate d) {
        if (d == null) return "";
        return JODA_LOCALDATE.print(d);
    }
    
    /** Convert the given date to yyyyMMdd format. */
    public static String formatSQLDate(Date d) {
        String ret = "";
        try {
            ret = new SimpleDateFormat("yyyyMMdd").format(d);
        } catch (Exception e) {
        }
        return ret;
    }

    
    public static Date parseSQLDate(String s) {
        return parse(RPT_DATE_FMT, s);
    }
    
    /**
     * "0" is the stored form of no timestamp and mirrors what parseSQLTimeStamp treats as null.
     */
    public static String formatSQLTS(Date d) {
        if (d == null) return "0";
        try {
            synchronized (TS_FMT) { return TS_FMT.format(d); }
        }
        catch (Exception e) {
            return "0";
        }
    }
    
    /**
     * Printed in UTC with seconds fixed at 00: 10:30:45 Chicago CDT prints as ...153000.
     */
    public static String formatSQLDateTime(DateTime d) {
        if (d == null) return "";
        return DateTimeFormat.forPattern("yyyyMMddHHmm00").withZoneUTC().print(d);
    }
    
    public static String formatSQLDate(LocalDate d) {
        if (d == null) return "";
        return DateTimeFormat.forPattern("yyyyMMdd").print(d);
    }
    
    /** Note:  the seconds are not taken from the date.  They are set
     *  at 00 always.
     */
    public static String formatSQLDateTime(Date d) {
        String ret = "";
        if (d == null) return ret;
        try {
            ret = new SimpleDateFormat("yyyyMMddHHmm").format(d);
            ret=ret+"00";
        } catch (Exception e) {
        }
        return ret;
    }
    
    /** This will encode a date, particularly the date and the time into a string, as simple
     *  as possible. */
    public static String formatStringDate(Date d) {
        String ret = "";
        try {
            ret = new SimpleDateFormat("MM/dd/yyyy hh:mm a").format(d);
        } catch (Exception e) {
        }
        return ret;
    }
    
    /** This will encode a date, particularly the date and the time into a string, for reports */
    public static String formatReportDate(Date d) {
        synchronized (RPT_DATETIME_FMT) { return RPT_DATETIME_FMT.format(d); }
    }
    
    public static String formatStringNonTime(Date d)  {
        String ret = "";
        try {
            synchronized (DATE_FMT) { ret = DATE_FMT.format(d); }
        } catch (Exception e) {
        }
        return ret;
    }
    
    /** Format a timestamp as MM/dd/yyyy HH:mm:ss, safely.
     *
     * @param ts the timestamp to format
     * @return formatted timestamp
     */
    public static String formatStringTS(Date ts) {
        String ret = "";
        try {
            ret = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(ts);
        } catch (Exception e) {
        }
        return ret;
    }
    
    /** This will encode a date, particularly the date and the time into a string suitable for storing into SQL */
    public static String localDateTimeToUTC(DateTime d) {
        String ret = "";
        
        try {
            // withZone returns a new object and its result is discarded here; the UTC conversion
            // comes from withZoneUTC on the formatter.
            d.withZone(DateTimeZone.UTC);
            ret = DateTimeFormat.forPattern("yyyyMMddHHmm00").withZoneUTC().print(d);
            
        } catch (Exception e) {
        }
        return ret;
    }
    
    /** Get the integer value of the difference between d1 and d2 compared
     *  to the minute (ignoring seconds).
     */
    public static int compareDate(Date d1, Date d2) {
        // Compares to the minute by formatting without seconds and parsing back; a null date makes
        // the format empty, the parse return null and compareTo throw.
        return parseStringDate(formatStringDate(d1)).compareTo(parseStringDate(formatStringDate(d2)));
    }
    
    /** Get the integer value of the difference between d1 and d2 assuming they
     *  are representative of specific dates (ignoring the time part).
     */
    public static int compareNonTime(Date d1, Date d2) {
        return parseStringNonTime(formatStringNonTime(d1)).compareTo(parseStringNonTime(formatStringNonTime(d2)));
    }
    
    public static int compareStringNonTime(String datestr1, String datestr2) {
        return (parseStringNonTime(datestr1)).compareTo(parseStringNonTime(datestr2));
    }
    
    /**
     * With tryhard, all-zero SQL placeholders such as "00000000", "0000-00-00" and
     * "00000000000000.000000" give null before parsing.
     */
    public static final Date UTF2Date(String s, boolean tryhard) {
        if (!tryhard) return UTF2Date(s);
        if (s == null) return null;
        if (s.length() < 1) return null;
        if (s.equals("0")) return null;
        if ((s.length() == 21) && (s.matches("^0{14}\\Q.\\E0{6}$"))) return null;
        if ((s.length() == 14) && (s.matches("^0{14}$"))) return null;
        if (s.startsWith("00000000")) return null;    // YYYYMMDD
        if (s.startsWith("0000-00-00")) return null;  // YYYY-MM-DD
        return UTF2Date(s);
    }
    
    public static final LocalDate UTF2LocalDate(String s) {
        return UTF2LocalDate(s, true);
    }
    
    public static final LocalDate UTF2LocalDate(String s, boolean withNullChecks) {
        
        DateTime ret = UTF2DateTime(s, DateTimeZone.UTC, withNullChecks);
        if (ret == null) return null;
        return ret.toLocalDate();
    }
    
    public static final DateTime UTF2DateTime(String s, DateTimeZone tz) {
        return UTF2DateTime(s, tz, true);
    }
    
    /**
     * Length selects the layout: 8 or 14 digits (yyyyMMdd[HHmmss]), 10 or 19 (yyyy-MM-dd[
     * HH:mm:ss]), or 16 matching yyyy-MM-dd HH:mm. Fields are read as UTC and then shifted to tz,
     * which defaults to America/Chicago; a date alone is midnight of that date in tz. Any other
     * length or layout gives null.
     * withNullChecks is not read here; zero values always give null.
     */
    public static final DateTime UTF2DateTime(String s, DateTimeZone tz, boolean withNullChecks) {
        
        String s2 = s == null ? null : s.trim();
        if (s2 == null) return null;
        if (s2.length() < 1) return null;
        if (s2.equals("0")) return null;
        if (s2.equals("0.000000")) return null;
        if ((s2.length() == 21) && (s2.matches("^0{14}\\Q.\\E0{6}$"))) return null;
        if ((s2.length() == 14) && (s2.matches("^0{14}$"))) return null;
        if (s2.startsWith("00000000")) return null;    // YYYYMMDD
        if (s2.startsWith("0000-00-00")) return null;  // YYYY-MM-DD
        
        if (tz == null) tz = DateTimeZone.forID("America/Chicago");
        // A 21-character value with six fractional digits keeps only its first 14 digits, so the
        // fraction is dropped.
        if ((s2.length() == 21) && (s2.matches("^\\d{14}\\Q.\\E\\d{6}$"))) s2 = s2.substring(0, 14);
        
        MutableDateTime ret = new MutableDateTime(DateTimeZone.UTC);
        ret.setMillisOfDay(0);
        // Fields are set one at a time on the current instant, so setting day 31 while the month
        // is still a shorter one can throw.
        if ((s2.length() == 8) || (s2.length() == 14)) {
            // assume "YYYYMMDD" or "YYYYMMDDHHMMSS" format
            ret.setYear(new Integer(s2.substring(0, 4)));
            ret.setMonthOfYear(new Integer(s2.substring(4, 6)));
            ret.setDayOfMonth(new Integer(s2.substring(6, 8)));
            if (s2.length() == 14) {
                ret.setHourOfDay((new Integer(s2.substring(8, 10))));
                ret.setMinuteOfHour((new Integer(s2.substring(10, 12))));
                ret.setSecondOfMinute((new Integer(s2.substring(12, 14))));
                ret.setMillisOfSecond(0);
            }
        }
        else if ((s2.length() == 10) || (s2.length() == 19)) {
            // assume YYYY-MM-DD or YYYY-MM-DD HH:MM:SS format
            ret.setYear(new Integer(s2.substring(0, 4)));
            ret.setMonthOfYear(new Integer(s2.substring(5, 7)));
            ret.setDayOfMonth(new Integer(s2.substring(8, 10)));
            if (s2.length() == 19) {
                ret.setHourOfDay(new Integer(s2.substring(11, 13)));
                ret.setMinuteOfHour(new Integer(s2.substring(14, 16)));
                ret.setSecondOfMinute(new Integer(s2.substring(17, 19)));
                ret.setMillisOfSecond(0);
            }
        }
        else if ((s2.length() == 16) && (s2.matches("^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}$"))) {
            // assume YYYY-MM-DD HH:MM format
            ret.setYear(new Integer(s2.substring(0, 4)));
            ret.setMonthOfYear(new Integer(s2.substring(5, 7)));
            ret.setDayOfMonth(new Integer(s2.substring(8, 10)));
            ret.setHourOfDay((new Integer(s2.substring(11, 13))));
            ret.setMinuteOfHour((new Integer(s2.substring(14, 16))));
            ret.setSecondOfMinute(0);
            ret.setMillisOfSecond(0);
        }
        else return null;
        if ((s2.length() == 8) || (s2.length() == 10)) return ret.toDateTime().withZoneRetainFields(tz);
        return ret.toDateTime().withZone(tz);
    }
    
    /**
     * Fields are taken in the default time zone of Calendar, not UTC. Any length other than 8, 10,
     * 14 or 19 gives null. A null argument throws.
     */
    public static final Date UTF2Date(String s) {
        String s2 = s.trim();
        if (s2.length() == 0) return null;
        if (s2.equals("0")) return null;
        
        if ((s2.length() == 21) && (s2.matches("^\\d{14}\\Q.\\E\\d{6}$")))
            s2 = s2.substring(0,14);
        
        Calendar cal = Calendar.getInstance();
        
        cal.clear();
        
        if ((s2.length() == 8) || (s2.length() == 14)) {
            // assume "YYYYMMDD" or "YYYYMMDDHHMMSS" format
            
            cal.set(Calendar.YEAR,((new Integer(s2.substring(0, 4))).intValue()));
            // Calendar months start at 0, so "03" becomes 2 for March.
            cal.set(Calendar.MONTH,((new Integer(s2.substring(4, 6))).intValue()) - 1);
            cal.set(Calendar.DAY_OF_MONTH,((new Integer(s2.substring(6, 8))).intValue()));
            
            if (s2.length() == 14) {
                cal.set(Calendar.HOUR_OF_DAY,((new Integer(s2.substring(8, 10))).intValue()));
                cal.set(Calendar.MINUTE,((new Integer(s2.substring(10, 12))).intValue()));
                cal.set(Calendar.SECOND,((new Integer(s2.substring(12, 14))).intValue()));
            }
        }
        else if ((s2.length() == 10) || (s2.length() == 19)) {
            // assume YYYY-MM-DD or YYYY-MM-DD HH:MM:SS format
            
            cal.set(Calendar.YEAR,((new Integer(s2.substring(0, 4))).intValue()));
            cal.set(Calendar.MONTH,((new Integer(s2.substring(5, 7))).intValue()) - 1);
            cal.set(Calendar.DAY_OF_MONTH,((new Integer(s2.substring(8, 10))).intValue()));
            
            if (s2.length() == 19) {
                cal.set(Calendar.HOUR_OF_DAY,((new Integer(s2.substring(11, 13))).intValue()));
                cal.set(Calendar.MINUTE,((new Integer(s2.substring(14, 16))).intValue()));
                cal.set(Calendar.SECOND,((new Integer(s2.substring(17, 19))).intValue()));
            }
        }
        else return null;
        return cal.getTime();
    }
    
    
    public static boolean isToday(Date d) {
        LocalDate now = new LocalDate();
        LocalDate test = new LocalDate(d);
        if ((now.getMonthOfYear() == test.getMonthOfYear()) &&
                (now.getDayOfMonth() == test.getDayOfMonth()) &&
                (now.getYear() == test.getYear()))
            return true;
        return false;
    }
    
    /** Check to see if d is between (inclusive) begin and end.
     *
     * @param d date to compare
     * @param begin inclusive beginning date
     * @param end inclusive ending date
     *
     * @return true if d is between begin and end, inclusive of end date
     */
    public static boolean betweenPlus(Date d, Date begin, Date end) {
        // end is moved to the start of the following day, so anything on the end date counts, e.g.
        // end 3/5 14:00 accepts 3/5 23:59.
        Calendar endc = Calendar.getInstance();
        endc.setTime(end);
        CalUtils.truncate(endc, Calendar.HOUR_OF_DAY);
        endc.add(Calendar.DAY_OF_YEAR, 1);
        return !d.before(begin) && (d.before(endc.getTime()));
    }
    
    /** Check to see if d is between (inclusive) begin and (exclusive) end.
     *
     * @param d date to compare
     * @param begin inclusive beginning date
     * @param end exclusive ending date
     *
     * @return true if d is between begin and end (inclusive begin and exclusive end)
     */
    public static boolean between(Date d, Date begin, Date end) {
        return !d.before(begin) && d.before(end);
    }
    
    public static boolean between(LocalDate d, LocalDate begin, LocalDate end) {
        return !d.isBefore(begin) && d.isBefore(end);
    }
    
    public static boolean between(DateTime d, DateTime begin, DateTime end) {
        return !d.isBefore(begin) && d.isBefore(end);
    }
    
    /** Check to see if d is between (inclusive) begin and (inclusive) end.
     *
     * @param d date to compare
     * @param begin inclusive beginning date
     * @param end inclusive ending date
     *
     * @return true if d is between begin and end (inclusive begin and inclusive end)
     */
    public static boolean betweenClosed(Date d, Date begin, Date end) {
        return !d.before(begin) && !d.after(end);
    }
    
    public static boolean betweenClosed(LocalDate d, LocalDate begin, LocalDate end) {
        // Adding one day makes the exclusive test cover the end date itself.
        end = end.plusDays(1);
        return !d.isBefore(begin) && d.isBefore(end);
    }
    
    /** Determine if first range intersects the second range, based on the inclusive
     *  ends
      * @param first1 Beginning date of first date range
      * @param last1 Ending date of first date range, inclusive
      * @param first2 Beginning date of second date range
      * @param last2 Ending date of second date range, inclusive
      * @return true if the specified ranges intersect
      */
    public static boolean intersects(Date first1, Date last1, Date first2, Date last2) {
        // The start of the second range is between the timeframe of the first range.
        if (betweenClosed(first2, first1, last1)) return true;
        // The end of the second range is between the timeframe of the first range.
        if (betweenClosed(last2, first1, last1)) return true;

        // Covers the first range lying wholly inside the second, which the two endpoint checks
        // miss.
        if (betweenClosed(first1, first2, last2)) return true;

        return false;
    }

    public static boolean intersects(LocalDate first1, LocalDate last1, LocalDate first2, LocalDate last2) {
        // The start of the second range is between the timeframe of the first range.
        if (betweenClosed(first2, first1, last1)) return true;
        // The end of the second range is between the timeframe of the first range.
        if (betweenClosed(last2, first1, last1)) return true;

        if (betweenClosed(first1, first2, last2)) return true;

        return false;
    }

    public static int calcAge(Date dob, Date date) {
        Calendar c1 = Calendar.getInstance(); c1.setTime(dob);
        Calendar c2 = Calendar.getInstance(); c2.setTime(date);
        // get initial age guess based on year difference
        int age = c2.get(Calendar.YEAR) - c1.get(Calendar.YEAR);
        // if the date is before the date in DOB on the current
        // year plus potential age, you subtract one from age
        c1.add(Calendar.YEAR, age);
        // Birthday not yet reached this year: 1990-06-15 on 2020-06-14 gives 30 - 1 = 29.
        if (c2.before(c1)) age--;
        return age;
    }
    
    public static int calcAge(LocalDate dob, LocalDate date) {
        // get initial age guess based on year difference
        int age = date.getYear() - dob.getYear();
        // if the date is before the date in DOB on the current
        // year plus potential age, you subtract one from age
        LocalDate dateReal = dob.plusYears(age);
        if (date.isBefore(dateReal)) age--;
        return age;
    }
        
    /** Get the number of days from a given date until the date specified.
     */
    public static int calcDaysDiff(Date from, Date until) {
        // HOUR is the 12-hour field, so a PM time keeps its PM half and the first calendar is not
        // cut to midnight.
        Calendar firstcal =Calendar.getInstance();
        firstcal.setTime(from); //fromdate
        firstcal.set(Calendar.HOUR,0);
        firstcal.set(Calendar.MINUTE,0);
        firstcal.set(Calendar.SECOND,0);
        firstcal.set(Calendar.MILLISECOND,0);

        Calendar secondcal =Calendar.getInstance();
        secondcal.setTime(until); //todate
        
        secondcal.set(Calendar.HOUR,0);
        secondcal.set(Calendar.MINUTE,0);
        secondcal.set(Calendar.SECOND,0);
        secondcal.set(Calendar.MILLISECOND,0);

        // Starting guess is until measured in whole days since the epoch and added to from; the
        // loop below then steps one day at a time until the dates agree, so it runs roughly as
        // many times as until lies from the epoch.
        int datediff = (int)(until.getTime() / DateTimeConstants.MILLIS_PER_DAY);
        

        //add until to the firstcal.
        firstcal.add(Calendar.DATE, datediff);
        
        int firstsecondcompare; //compare until calendar else adjust the date
        firstsecondcompare = DateUtils.compareNonTime(firstcal.getTime(), secondcal.getTime());
        
        // step one day at a time until both calendars are on the same date
        while (firstsecondcompare != 0) {
            if (firstsecondcompare < 0) {
                datediff = datediff + 1;
                firstcal.add(Calendar.DATE,1);
            }
            else {
                datediff = datediff - 1;
                firstcal.add(Calendar.DATE,-1);
            }
            // compare again
            firstsecondcompare = DateUtils.compareNonTime(firstcal.getTime(), secondcal.getTime());
        }
        return (datediff);
    }
    
    
    /** This will determine the thru date, basically one day before the
     *  particular date supplied, unless it's the END_OF_TIME
     */
    public static Date calcThru(Date from) {
        Date trythis = from;
        if (trythis != null) {
            if (!trythis.equals(END_OF_TIME)) {
                Calendar cl = Calendar.getInstance();
                cl.setTime(trythis);
                cl.add(Calendar.DAY_OF_MONTH, -1);
                trythis = cl.getTime();
            }
        }
        return trythis;
    }
    
    /** This will determine the thru date, basically one day before the
     *  particular date supplied, unless it's the END_OF_TIME
     */
    public static LocalDate calcThru(LocalDate from) {
        LocalDate trythis = from;
        // DEFAULT_MAX, taken in the default zone, is the limit for LocalDate, unlike the Date
        // version which uses END_OF_TIME.
        LocalDate max = DEFAULT_MAX.toLocalDate();
        
        if (trythis != null)
            if (!trythis.equals(max))
                trythis = trythis.minusDays(1);
        
        return trythis;
    }
    
    /** This will determine the expires date, basically one day after the
     *  particular date supplied, unless it's the END_OF_TIME
     */
    public static Date calcExpires(Date from) {
        Date trythis = from;
        if (trythis != null) {
            if (!trythis.equals(END_OF_TIME)) {
                Calendar cl = Calendar.getInstance();
                cl.setTime(trythis);
                cl.add(Calendar.DAY_OF_MONTH, 1);
                trythis = cl.getTime();
            }
        }
        return trythis;
    }
    
    /** This will determine the expires date, basically one day after the
     *  particular date supplied, unless it's the END_OF_TIME
     */
    public static LocalDate calcExpires(LocalDate from) {
        LocalDate trythis = from;
        LocalDate max = DEFAULT_MAX.toLocalDate();
        
        if (trythis != null)
            if (!trythis.equals(max))
                trythis = trythis.plusDays(1);
        
        return trythis;
    }
    
}
