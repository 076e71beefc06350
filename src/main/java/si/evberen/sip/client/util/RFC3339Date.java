package si.evberen.sip.client.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats and parses the RFC 3339 date-time used in the presence timestamps.
 */
public class RFC3339Date {

    /**
     * XXX reads and writes the zone as "Z" or as an offset like "+02:00".
     */
    private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ssXXX";

    public static String toRFC3339Date(Date date) {
        // A new formatter is made on every call because SimpleDateFormat is not thread-safe.
        // Output uses the default time zone.
        return new SimpleDateFormat(PATTERN, Locale.US).format(date);
    }

    /**
     * Fractional seconds are dropped. Returns null for empty or unparsable text.
     */
    public static Date parseRFC3339Date(String text) {
        if (text == null || text.trim().isEmpty())
            return null;

        // Upper-casing turns a lowercase "t" or "z" into T or Z. Only the first fraction is
        // removed, for example "12:30:45.123+02:00" becomes "12:30:45+02:00".
        String date = text.trim().toUpperCase(Locale.US).replaceFirst("\\.\\d+", "");
        try {
            return new SimpleDateFormat(PATTERN, Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
}
