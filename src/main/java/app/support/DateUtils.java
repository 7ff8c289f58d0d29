/*
 * Converts between Date and ISO 8601 text through Iso8601Utils; formatting a null Date gives null.
 */
package app.support;

import java.util.Date;

public class DateUtils {
    public static Date parseDate(String text) {
        return Iso8601Utils.parseDate(text);
    }

    public static String formatDate(Date time) {
        return time == null ? null : Iso8601Utils.toIso8601(time);
    }
}
