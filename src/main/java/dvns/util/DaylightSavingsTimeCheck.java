/*
 * Checks whether the installed time-zone data moves the Chicago clock forward on the date set
 * below, and main prints whether validTimeChange found that it does.
 */
package dvns.util;

/**
 *  This is a set of utility functions to facilitate checking if daylightsavings
 *  actually works in the installed time zone data.
 */
public class DaylightSavingsTimeCheck {

    //Daylight SavingTime checker
    public static boolean validTimeChange() {
        boolean returnvalue = false;

        java.util.Calendar finaldatecalendar = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("America/Chicago"));

        finaldatecalendar.set(java.util.Calendar.YEAR, 2007);
        finaldatecalendar.set(java.util.Calendar.MONTH, java.util.Calendar.MARCH);
        finaldatecalendar.set(java.util.Calendar.DAY_OF_MONTH, 11);
        finaldatecalendar.set(java.util.Calendar.HOUR_OF_DAY, 1);
        finaldatecalendar.set(java.util.Calendar.MINUTE, 59);
        finaldatecalendar.set(java.util.Calendar.SECOND, 0);
        finaldatecalendar.set(java.util.Calendar.MILLISECOND, 0);
        // Adding one minute to 1:59 gives 3:00 only if the zone data puts the spring-forward
        // change at 2:00 that night; otherwise the calendar reads 2:00.
        finaldatecalendar.add(java.util.Calendar.MINUTE, 1);

        // HOUR is the 12-hour field, so 3 in the morning reads 3 here.
        if (finaldatecalendar.get(java.util.Calendar.HOUR) == 3) {
            returnvalue = true;
        }

        return returnvalue;
    }


    //MAIN
    public static void main(String[] args) {
        System.out.print("Timechange for Daylight Savings is ");

        System.out.println(validTimeChange() ? "correct.":"incorrect, Please update your java or timedatabase!");



    }
}
