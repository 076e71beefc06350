package si.evberen.sip.client.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Helpers that format call and note times for the UI.
 */
public class TimeAndDateUtils {
	/**
	 * Today and yesterday are judged in the default time zone, against the clock when called.
	 */
	public static String formatDateForDisplay(long timeInMils, String needToAppendToday, String needToAppendYesterday) {
		Date date = new Date(timeInMils);
		
		// if date is today, then display the today text with hours and minutes, i.e. 14:33
		// if date is yesterday, then display the yesterday text with hours and minutes
		// otherwise display date, i.e. Dec 24, 2013
		
		
		Calendar calendarDate = Calendar.getInstance();
		calendarDate.setTime(date);
			
		if(isToday(calendarDate, Calendar.getInstance())) {
			return needToAppendToday + " " + new SimpleDateFormat("HH:mm").format(date);
		} else if(isYesterday(calendarDate, Calendar.getInstance())) {
			return needToAppendYesterday + " " + new SimpleDateFormat("HH:mm").format(date);
		} else {
			return new SimpleDateFormat("MMM dd, yyyy").format(date);
		}
	}
	
	
	public static String formatDateForDisplay(String reportDate, String needToAppendToday, String needToAppendYesterday) {
		
		Date date = null;
		// The year has two digits. If the text fails to parse, date stays null and setTime below
		// throws.
		DateFormat formatter = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
        try {
        	date = formatter.parse(reportDate); 
        } catch(ParseException e) {
        	e.printStackTrace();
        }
		
		// if date is today, then display the today text with hours and minutes, i.e. 14:33
		// if date is yesterday, then display the yesterday text with hours and minutes
		// otherwise display date, i.e. Dec 24, 2013
		
		
		Calendar calendarDate = Calendar.getInstance();
		calendarDate.setTime(date);
			
		if(isToday(calendarDate, Calendar.getInstance())) {
			return needToAppendToday + " " + new SimpleDateFormat("HH:mm").format(date);
		} else if(isYesterday(calendarDate, Calendar.getInstance())) {
			return needToAppendYesterday + " " + new SimpleDateFormat("HH:mm").format(date);
		} else {
			return new SimpleDateFormat("MMM dd, yyyy").format(date);
		}
	}
	
	/**
	 * True when both fall on the same calendar day; the name holds only when cal is now.
	 */
	public static boolean isToday(Calendar cal1, Calendar cal) {
        if (cal1 == null || cal == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }
        return (cal1.get(Calendar.ERA) == cal.get(Calendar.ERA) &&
                          cal1.get(Calendar.YEAR) == cal.get(Calendar.YEAR) &&
                          cal1.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR));
    }
	
    public static boolean isYesterday(Calendar cal1, Calendar cal) {
        if (cal1 == null || cal == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }
        // compare with the day before, so that a year change is handled too
        Calendar dayBefore = (Calendar) cal.clone();
        dayBefore.add(Calendar.DAY_OF_YEAR, -1);
        return isToday(cal1, dayBefore);
    }

    /**
     * Gives mm:ss, e.g. 125000 ms gives "02:05". Minutes can pass 99 and are never rolled into
     * hours. The cast to int wraps for spans of about 24 days or more.
     */
    public static String calculateDuration (long startime, long stoptime) {
        int durat = (int) (stoptime - startime);
        // milliseconds to seconds
        durat /= 1000;
        int min = durat /60;
        int sec = durat % 60;

        String duration_min = Integer.toString(min);
        if (min < 10) {
            duration_min = "0" +  duration_min;
        }
        String duration_sec = Integer.toString(sec);
        if (sec < 10) {
            duration_sec = "0" + duration_sec;
        }

        return duration_min + ":" + duration_sec;
    }
}
