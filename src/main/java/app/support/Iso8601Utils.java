/*
 * Converts between ISO 8601 text and Calendar or Date values. parseCalendar matches DATE_PATTERN
 * and range-checks each field through parseRangedInt, and parseDate adds strict calendar
 * validation on top of that. formatCalendar writes millisecond precision with a numeric zone
 * offset.
 */
package app.support;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final public class Iso8601Utils
{
	/**
	 * Groups used below are 1 year, 2 month, 3 day, 5 hour, 6 minute, 8 second, 10 fraction digits
	 * and 11 zone (Z or a signed offset). Dashes and colons are optional, so compact forms also
	 * match.
	 */
	static public final Pattern DATE_PATTERN = Pattern.compile("^(-?\\d{4})-?(\\d{2})-?(\\d{2})(T(\\d{2}):?(\\d{2}):?((\\d{2})([.,](\\d+))?)?(Z|(([+-]\\d{2})(:?(\\d{2}))?))?)?$");
	
	/**
	 * A null field returns defaultVal, or throws NumberFormatException when no default is given,
	 * so optional groups get a default and required ones fail. Out-of-range values also throw.
	 */
	static public int parseRangedInt(String content, int minVal, int maxVal, Integer defaultVal)
	{
	    if (content == null)
	    {
	        if (defaultVal == null)
	            throw new NumberFormatException();
	        else
	            return defaultVal;
	    }
	    
	    if (content.startsWith("+"))
	    	content = content.substring(1);
	    	    
	    int val;
		val = Integer.parseInt(content, 10);
	    
	    if (val < minVal || val > maxVal)
	        throw new NumberFormatException();
	    
	    return val;
	}	

	static public String toIso8601(Date date)
	{
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(date);	
		return formatCalendar(cal);
	}

	static public String formatCalendar(GregorianCalendar cal)
	{
		String resultString = String.format("%04d-%02d-%02dT%02d:%02d:%02d.%03d", 
				cal.get(Calendar.YEAR), 
				cal.get(Calendar.MONTH) + 1, 
				cal.get(Calendar.DAY_OF_MONTH), 
				cal.get(Calendar.HOUR_OF_DAY), 
				cal.get(Calendar.MINUTE),
				cal.get(Calendar.SECOND),
				cal.get(Calendar.MILLISECOND));
		
		// Append Timezone
		if (cal.getTimeZone() != null)
		{
			int zoneOffset = cal.getTimeZone().getOffset(cal.getTimeInMillis());
			
			// Hours keep their sign through truncating division, and minutes come from the
			// absolute value: +5:30 is 19800000 ms, giving 5 and 330 % 60 = 30, written "+05:30".
			int offsetHours = zoneOffset / (60 * 60 * 1000);
			int offsetMinutes = (Math.abs(zoneOffset) / (60 * 1000)) % 60;
			
			resultString += String.format("%+03d:%02d", offsetHours, offsetMinutes);
		}
		
		return resultString;
	}
	
	static public GregorianCalendar parseCalendar(String string)
	{ 
	    Matcher m = DATE_PATTERN.matcher(string); 
	    if (m == null || !m.matches())
	        throw new NumberFormatException();
	    
	    int year = parseRangedInt(m.group(1), -9999, 9999, null); // 0000 - not supported
	    int month = parseRangedInt(m.group(2), 1, 12, null) - 1;	    
	    int day = parseRangedInt(m.group(3), 1, 31, null);
	    int hour = parseRangedInt(m.group(5), 0, 23, 0);
	    int minute = parseRangedInt(m.group(6), 0, 59, 0);
	    int second = parseRangedInt(m.group(8), 0, 59, 0);
	    String fraction = m.group(10);
	    // The fraction is padded or cut to three digits: "5" becomes "500" ms and "123456" becomes
	    // "123".
	    int millisecond = fraction == null ? 0 : parseRangedInt((fraction + "000").substring(0, 3), 0, 999, 0);
	    String timeZone = m.group(11);
	    
	    if (year < 1)
	       	throw new NumberFormatException("year not supported");

	    // clear() empties every field so nothing carries over from the current time. Without a
	    // zone group the calendar keeps the default time zone.
	    GregorianCalendar cal = new GregorianCalendar();
	    cal.clear();
	    if (timeZone != null)
	    {
	        if ("Z".equals(timeZone))
	        	cal.setTimeZone(TimeZone.getTimeZone("GMT"));
	        else
	        	cal.setTimeZone(TimeZone.getTimeZone("GMT" + timeZone));
	        
	        // Pins daylight saving to zero so only the given offset applies.
	        cal.set(Calendar.DST_OFFSET, 0);
	    }
	    cal.set(year, month, day, hour, minute, second);
	    cal.set(Calendar.MILLISECOND, millisecond);
		
	    return cal;
	}	

	static public Date parseDate(String iso8601Date)
	{
		// parseCalendar only bounds the day to 1..31 and returns a lenient calendar. Strict mode
		// lets getTime check the whole date, and its IllegalArgumentException becomes a
		// NumberFormatException so callers catch one type.
		GregorianCalendar cal = parseCalendar(iso8601Date);

		cal.setLenient(false); // Fails for 31 Feb, for example
		
	    try
	    {
			return cal.getTime();
		}
	    catch (IllegalArgumentException e)
		{
			// Report invalid dates as NumberFormatException
	        throw new NumberFormatException();
		}
	}	
}
