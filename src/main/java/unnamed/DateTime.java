/*
 * Holds a date and time as separate calendar fields, filled either from a Date in the default time
 * zone or directly from values. toString and timeString format those fields. toModifiedJulianDate
 * turns them into a day count with a fractional part, which is the form greenwichSiderealTime
 * takes. toEpochSeconds is static and uses only its arguments.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

 
/**
 * Dates and times held as local calendar fields, with Julian date and sidereal time helpers using
 * FieldElement arithmetic.
 */
public final class DateTime {
    // Various constants ---------------------------------------------
    private final static FieldElement SECONDS_PER_DAY = new FieldElement(86400L);
    final static FieldElement EPOCH = new FieldElement(515445L, -1L);
    final static FieldElement DAYS_PER_CENTURY = new FieldElement(36525L);
    private final static FieldElement A = new FieldElement(2411054841L, -5L);
    private final static FieldElement B = new FieldElement(8640184812866L, -6L);
    private final static FieldElement C = new FieldElement(10027379093L, -10L);
    private final static FieldElement D = new FieldElement(93104L, -6L);
    private final static FieldElement E = new FieldElement(62L, -7L);
    // ---------------------------------------------------------------

    
    // Data
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int second;

    /**
     * Days before each month in a non-leap year, with index 0 (January) left at 0; toEpochSeconds
     * adds the leap day separately.
     */
    private final static int[] DAYS_BEFORE_MONTH = new int[12];
    static {
        DAYS_BEFORE_MONTH[1] = 31;
        DAYS_BEFORE_MONTH[2] = 59;
        DAYS_BEFORE_MONTH[3] = 90;
        DAYS_BEFORE_MONTH[4] = 120;
        DAYS_BEFORE_MONTH[5] = 151;
        DAYS_BEFORE_MONTH[6] = 181;
        DAYS_BEFORE_MONTH[7] = 212;
        DAYS_BEFORE_MONTH[8] = 243;
        DAYS_BEFORE_MONTH[9] = 273;
        DAYS_BEFORE_MONTH[10] = 304;
        DAYS_BEFORE_MONTH[11] = 334;
    }


    public DateTime(Date date) {
      
        // Set up the calendar object
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getDefault());
        cal.setTime(date);
        
        // Get relevant components of the date
        year = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to give 1 to 12.
        month = cal.get(Calendar.MONTH) + 1;
        day = cal.get(Calendar.DAY_OF_MONTH);
        
        hour = cal.get(Calendar.HOUR_OF_DAY);
        minute = cal.get(Calendar.MINUTE);
        second = cal.get(Calendar.SECOND);
    }

    public DateTime(int y, int M, int d, int h, int m, int s) {
        year = y; month = M; day = d;
        hour = h; minute = m; second = s;
    }


    /**
     * Counts whole days since the Unix epoch and multiplies by 86400; a year of 0 returns the
     * current time instead. For y=2004, M=3, d=1 at 0:00:00 the start of the year is 10957 + 365*4
     * + ((4-1)/4 + 1) = 12418 days. Adding 1 for the leap day (since M>=3) and 59 gives 12478
     * days, or 1078099200 seconds.
     */
    public static long toEpochSeconds(int y, int M, int d, int h, int m, int s) {
        if (y==0) return System.currentTimeMillis()/1000;
        long seconds = h*3600+m*60+s;
        long dayOfYear = d-1;
        
        y-=2000;
        dayOfYear += 10957 + 365 * (long)y + ((y-1)/4 + 1);
        if (y%4==0 && M>=3) dayOfYear++;
        dayOfYear += DAYS_BEFORE_MONTH[M-1];

        return dayOfYear*86400+seconds; 
    }//toEpochSeconds
    
    /**
     * Minutes and seconds are padded to two digits and the other fields are not, e.g. "2004-3-1
     * 9:05:07".
     */
    public final String toString() {
        StringBuffer result = new StringBuffer();
        result.append(year);
        result.append('-');
        result.append(month);
        result.append('-');
        result.append(day);
        result.append(' ');
        result.append(hour);
        result.append(':');
        if (minute < 10) result.append('0');
        result.append(minute);
        result.append(':');
        if (second < 10) result.append('0');
        result.append(second);
        return result.toString();
    }

    public final String timeString() {
        StringBuffer result = new StringBuffer();
        result.append(hour);
        result.append(':');
        if (minute < 10) result.append('0');
        result.append(minute);
        result.append(':');
        if (second < 10) result.append('0');
        result.append(second);
        return result.toString();
    }
    
    /**
     * Uses the well-known modified Julian date formula. For year 2000, month 1, day 1 the month
     * becomes 13 of 1999, i = 4 - 19 + 499 = 484, 306001*14/10000 truncates to 428, and 729635 -
     * 679004 + 484 + 428 + 1 = 51544. The fraction is (hour + minute/60)/24, so 6:30 adds about
     * 0.2708.
     */
    public final FieldElement toModifiedJulianDate() {
        // Modified Julian date plus the fraction of the day;
        // January and February are counted as months 13 and 14 of the previous year
        int month = this.month, year = this.year;
        if (month <= 2) {
            month += 12;
            year--;
        }
        
        int i = year / 400 - year / 100 + year / 4;
        FieldElement v = new FieldElement(365L * year - 679004L + i + 306001L * (month + 1) / 10000L + day);
        FieldElement frac = new FieldElement(hour).add(new FieldElement(minute).divide(60L)).divide(24L);
        
        return v.add(frac);
    }
    
    
    // Greenwich mean sidereal time for the given modified Julian date, in radians
    //-----------------------------------------------------------
    public static FieldElement greenwichSiderealTime(FieldElement date) {
        // Splits the date into the day at midnight and the seconds since then; s and t are
        // centuries from EPOCH to that midnight and to the full date.
        FieldElement midnight = FieldElement.integerPart(date);
        FieldElement utSeconds = SECONDS_PER_DAY.multiply(date.subtract(midnight));
        
        FieldElement s = midnight.subtract(EPOCH).divide(DAYS_PER_CENTURY);
        FieldElement t = date.subtract(EPOCH).divide(DAYS_PER_CENTURY);
      
        // The usual polynomial for mean sidereal time in seconds, built from the constants A to E.
        FieldElement gmstSeconds = A.add(B.multiply(s)).add(C.multiply(utSeconds)).
                          add(D.subtract(E.multiply(t)).multiply(t).multiply(t));
        
        // Reduces the seconds to within one day before converting.
        gmstSeconds = SECONDS_PER_DAY.multiply(FieldElement.frac(gmstSeconds.divide(SECONDS_PER_DAY)));

        // Converts seconds of a day to radians, 2π per 86400 seconds.
        return FieldElement.TWO_PI.divide(SECONDS_PER_DAY).multiply(gmstSeconds);
    }
    
}//DateTime
