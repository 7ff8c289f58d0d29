package model;

/**
 * Packet tags. The ordinal is the tag on the wire and must stay below 128, since bit 7 of the
 * tag byte marks an extended tag.
 */
public enum PacketTag {
	Command,
	Status,
	ControlEvent,
	AuthRef,
	Message,
	CryptContainer,
	PublicState,
	Nonce,
	TriggerLockResult,
	Data,
	PassThrough
}
