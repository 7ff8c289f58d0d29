/*
 * Holds one key record in five public final fields, set only by the constructor and read directly,
 * since the class has no getters.
 */
package model;

/** A key record as read by KeyRecordCodec. */
public class KeyRecord {

	public enum Mode {
		OwnerMode,
		Unauthenticated
	}

	public final Mode mode;
	public final int keyFlags;
	public final boolean flagged;
	public final String pwHint;
	public final String keyBaseId;

	public KeyRecord (Mode mode, int keyFlags, boolean flagged, String pwHint, String keyBaseId)
	{
		this.mode = mode;
		this.keyFlags = keyFlags;
		this.flagged = flagged;
		this.pwHint = pwHint;
		this.keyBaseId = keyBaseId;
	}
}
