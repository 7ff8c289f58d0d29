/*
 * Holds a lock's announced public state as public final fields that the constructor sets once: the
 * lock id, protocol version, mode, owner count, clock, revocation-list serial, measures, battery,
 * naming and sequence fields. Several getters are aliases that return the same field under another
 * name, so callers written against either name read identical data. getPowerState and
 * getStatusValue return fixed values rather than reading a field.
 */
package protocol;

import java.util.List;

import model.Measure;
import model.Timestamp;

/** The public state a lock announces (see ExtendedKeyCodec). */
public class PublicStateData implements ResponsePayload {

	/**
	 * The array is stored as passed in, and every lock id getter returns this same instance, so a
	 * change made through any reference is seen by all of them.
	 */
	public final byte[] lockId;
	public final int version;
	public final int mode;
	public final int ownerCount;
	public final Timestamp lockClock;
	public final Boolean hasInternalUser;
	public final Long rclSerialNumber;
	/**
	 * Stored as given, so the list is shared with whoever built it.
	 */
	public final List<Measure> measures;
	public final Integer batteryLevel;
	public final String spare;
	public final Long sequenceValue;
	public final String lockName;
	public final String lockType;
	public final String lockSerialNo;
	public final String batteryState;

	public PublicStateData (byte[] lockId, int version, int mode, int ownerCount, Timestamp lockClock,
		Boolean hasInternalUser, Long rclSerialNumber, List<Measure> measures, Integer batteryLevel, String spare,
		Long sequenceValue, String lockName, String lockType, String lockSerialNo, String batteryState)
	{
		this.lockId = lockId;
		this.version = version;
		this.mode = mode;
		this.ownerCount = ownerCount;
		this.lockClock = lockClock;
		this.hasInternalUser = hasInternalUser;
		this.rclSerialNumber = rclSerialNumber;
		this.measures = measures;
		this.batteryLevel = batteryLevel;
		this.spare = spare;
		this.sequenceValue = sequenceValue;
		this.lockName = lockName;
		this.lockType = lockType;
		this.lockSerialNo = lockSerialNo;
		this.batteryState = batteryState;
	}

	public byte[] getLockId ()
	{
		return lockId;
	}

	/**
	 * Alias of getLockId that returns the same array instance.
	 */
	public byte[] getLockIdBytes ()
	{
		return getLockId();
	}

	/**
	 * The lock id doubles as the public key here: this returns the very array getLockId returns.
	 */
	public byte[] getPublicKey ()
	{
		return getLockId();
	}

	/** Lock protocol version. */
	public int getVersion ()
	{
		return version;
	}

	/**
	 * Alias of getVersion.
	 */
	public int getProtocolVersion ()
	{
		return getVersion();
	}

	/** 1 is public mode, any other value private mode. */
	public int getMode ()
	{
		return mode;
	}

	/**
	 * Alias of getMode, with the same public or private meaning.
	 */
	public int getLockMode ()
	{
		return getMode();
	}

	public int getOwnerCount ()
	{
		return ownerCount;
	}

	public Timestamp getLockClock ()
	{
		return lockClock;
	}

	/**
	 * Alias of getLockClock; getClock below is another.
	 */
	public Timestamp getLockTimeInfo ()
	{
		return getLockClock();
	}

	public Timestamp getClock ()
	{
		return getLockClock();
	}

	/** Null below version 32. */
	public Boolean getHasInternalUser ()
	{
		return hasInternalUser;
	}

	/** Null when the lock has no revocation list. */
	public Long getRclSerialNumber ()
	{
		return rclSerialNumber;
	}

	public List<Measure> getMeasures ()
	{
		return measures;
	}

	public Integer getBatteryLevel ()
	{
		return batteryLevel;
	}

	public Long getSequenceValue ()
	{
		return sequenceValue;
	}

	public String getLockName ()
	{
		return lockName;
	}

	public String getLockType ()
	{
		return lockType;
	}

	public String getLockSerialNo ()
	{
		return lockSerialNo;
	}

	public String getBatteryState ()
	{
		return batteryState;
	}

	/** The announcement carries no power state. */
	public int getPowerState ()
	{
		// Always 0, whatever the constructor was given.
		return 0;
	}

	/** The announcement carries no status value. */
	public Long getStatusValue ()
	{
		// Always null, so callers must treat the status value as absent.
		return null;
	}
}
