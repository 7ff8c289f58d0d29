package net.dalsalix.mc.model;

/**
 * Outcome codes of relay and sync operations. The constant names are also the wire values.
 */
public enum ValidityError {
    Ok,
    Generic,
    NetworkRelatedError,
    ServerSideError,
    TransportProtocolError,
    LockCommunicationError,
    DifferentDevice
}
