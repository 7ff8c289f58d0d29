/*
 * Declares the contract for sending APDU commands to a lock. executeCommand combines a per-user
 * executor, a lock context and push handlers into one CommandResult. buildCommandMessage turns a
 * command into a packet for a given protocol version. Push handlers supply push packages and
 * per-user artifacts. Sessions expose a key provider, chunk reads and handling of lock responses.
 */
package app.ble;

import app.async.CancellationToken;
import app.async.Promise;

import com.tapkey.mobile.model.CommandResult;

import container.KeyProvider;
import crypto.ApduBuildException;

import java.util.List;

import lock.LockContext;

import protocol.ApduCommand;
import model.Packet;
import protocol.ApduResponseItem;

import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.PushPackage;

/**
 * Runs lock commands and builds command messages. Push handlers give a lock's push packages and
 * its per-user artifact results.
 */
public interface LockCommander {
    List<PushHandler> getPushHandlers();

    /**
     * Fails with ApduBuildException when the command cannot be encoded.
     */
    Packet buildCommandMessage(int protocolVersion, ApduCommand apduCommand) throws ApduBuildException;

    Promise<CommandResult> executeCommand(UserCommandExecutor userCommandExecutor, LockContext lockContext, ApduCommand apduCommand, List<PushHandler> pushHandlers, CancellationToken cancellationToken);

    interface PushHandler {
        void clearPushPackages(byte[] lockId);

        List<PushPackage> getPushPackages(byte[] lockId);

        /**
         * Returns one entry per user. Each entry's result is a promise, so artifacts can still be
         * loading when the list comes back.
         */
        List<UserArtifacts> getUserArtifacts(byte[] lockId, Long rclSerial, LockContext lockContext, CancellationToken cancellationToken);

        void invalidateArtifacts(InternalUser internalUser, CryptArtifacts cryptArtifacts);
    }

    /**
     * Produces one user's part of a CommandResult from that user's sessions.
     */
    interface UserCommandExecutor {
        Promise<CommandResult.UserCommandResult> executeForUser(LockContext lockContext, InternalUser internalUser, List<Session> sessions, CancellationToken cancellationToken);
    }

    interface CommandContext {
        CryptArtifacts getArtifacts();

        CommandResult.UserCommandResult getUserResult();
    }

    interface SessionGroup {
        List<Session> getSessions();
    }

    /**
     * readChunks may throw ApduBuildException while building the chunks, and runWith takes the
     * lock's responses back in.
     */
    interface Session {
        void close();

        KeyProvider getKeyProvider();

        List<byte[]> readChunks(LockContext lockContext, Integer attestationKeyContainerId) throws ApduBuildException;

        Object runWith(List<? extends ApduResponseItem> responses);
    }

    /**
     * Pairs a user with the pending artifact lookup for that user. Both fields are public and
     * non-final, so they can change after construction.
     */
    class UserArtifacts {
        public UserArtifacts(InternalUser user, Promise<ArtifactResult> result) {
            this.user = user;
            this.result = result;
        }

        public InternalUser user;

        public InternalUser getUser() {
            return user;
        }

        public Promise<ArtifactResult> result;

        public Promise<ArtifactResult> getResult() {
            return this.result;
        }

        /**
         * The constructor does not link the two values, so artifacts may be present while the
         * from-cache flag is false, and the reverse.
         */
        public static class ArtifactResult {
            public ArtifactResult(CryptArtifacts artifacts, boolean fromCache) {
                this.artifacts = artifacts;
                this.fromCache = fromCache;
            }

            public final CryptArtifacts artifacts;

            public CryptArtifacts getArtifacts() {
                return this.artifacts;
            }

            public final boolean fromCache;

            public boolean isFromCache() {
                return this.fromCache;
            }
        }
    }
}
