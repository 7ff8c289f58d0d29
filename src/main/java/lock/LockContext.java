package lock;

import net.dalsalix.mc.model.ServerClockTime;

import protocol.PublicStateData;

/**
 * What the phone knows about the lock of one connection: the announced public state, the server
 * time at which it was read, and the session nonce that the lock may replace during the connection.
 */
public class LockContext {
    private final PublicStateData publicState;
    private final ServerClockTime serverClockTime;
    private final LockSession lockSession;

    public LockContext(PublicStateData publicState, ServerClockTime serverClockTime, LockSession lockSession) {
        this.publicState = publicState;
        this.serverClockTime = serverClockTime;
        this.lockSession = lockSession;
    }

    public PublicStateData getPublicState() {
        return publicState;
    }

    public ServerClockTime getServerClockTime() {
        return serverClockTime;
    }

    public ServerClockTime getQueriedAt() {
        return getServerClockTime();
    }

    public boolean hasInternalUser() {
        return Boolean.TRUE.equals(publicState.getHasInternalUser());
    }

    /**
     * The public state carries no such request, so a state read is never required.
     */
    public boolean isStateReadRequired() {
        return false;
    }

    public LockSession getLockSession() {
        return lockSession;
    }

    /**
     * The nonce of the current connection. Every crypto container sent to the lock carries it.
     */
    public static final class LockSession {
        private volatile byte[] nonce;

        public LockSession(byte[] nonce) {
            this.nonce = nonce;
        }

        public byte[] getNonce() {
            return nonce;
        }

        public void setNonce(byte[] nonce) {
            this.nonce = nonce;
        }
    }
}
