/*
 * Wraps one millisecond count: getValue and getMillis return it as is, while getDate and
 * getTimestamp build a new Date on every call.
 */
package model;

import java.util.Date;

/** A point in time in milliseconds since 1970-01-01 UTC. */
public class Timestamp {

	public final long value;

	public Timestamp (long value)
	{
		this.value = value;
	}

	public static Timestamp fromTime (Date time)
	{
		return new Timestamp(time.getTime());
	}

	public long getValue ()
	{
		return value;
	}

	public long getMillis ()
	{
		return value;
	}

	public Date getDate ()
	{
		return new Date(value);
	}

	public Date getTimestamp ()
	{
		return getDate();
	}
}
