/*
 * Runs the relay commands end to end: a logged-on session, a lock connection to BOX1 and the grant
 * service act together, and results are checked through ValidityError codes, the lock id in the
 * returned state, the server's relay log and its lock owner. attach must finish the logon before
 * any command runs, because the sync and bind commands take the resulting userId. Server failures
 * come back as ErrorDescriptorException, read through errorCodeOf. Every test gets a fresh Host,
 * which detach closes.
 */
package net.dalsalix.mc.model.locksync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.async.CancellationTokens;
import app.async.Promise;
import app.bootstrap.AppServices;
import app.bridge.ObserverStreamHandler;
import app.error.ErrorDescriptorException;
import app.lock.TapkeyLockManager;
import app.rest.RestRequest;
import app.socket.DefaultWebSocketConnector;
import app.socket.WebSocketSessionImpl;
import com.tapkey.mobile.model.CommandResult;
import functional.ThrowingFunction;
import net.dalsalix.mc.model.ValidityError;
import sessions.TagSession;
import standin.lock.LockStandIn;
import standin.server.StandInServer;
import testing.Host;
import testing.Loops;

/** The relay commands, run as a host runs them: a lock session from the push service, the grant service as api. */
@RunWith(RobolectricTestRunner.class)
public class RelayCommandsTest {
    private static final String TOKEN = "token-of-anna";
    /**
     * The id the server uses for lock BOX1, which is also passed as the expected lock id when
     * connecting.
     */
    private static final String BOX1 = StandInServer.physicalLockIdOf("BOX1");

    private Host host;
    private AppServices services;
    private String userId;

    @Before
    public void attach() throws Exception {
        host = new Host("BOX1");
        services = new TapkeyLockManager(host.app, new ObserverStreamHandler()).getComponent();
        // Awaited so that userId is set before a test starts; a failed logon fails the setup.
        userId = Loops.await(services.getSessionService().logon(TOKEN, CancellationTokens.NEVER));
    }

    @After
    public void detach() {
        // The host stays null when the Host constructor throws, so the null check keeps teardown
        // from hiding that error.
        if (host != null) {
            host.close();
        }
    }

    /**
     * Connects to the lock at its address, expecting BOX1, and returns whatever promise the worker
     * builds on the session; NEVER means these calls are never cancelled.
     */
    private <T> Promise<T> onLock(ThrowingFunction<TagSession, Promise<T>, RuntimeException> worker) {
        return services.getLockConnector().connectLock(LockStandIn.ADDRESS, BOX1, worker, CancellationTokens.NEVER);
    }

    private Promise<SyncLockResult> start(LockRelayCommand command) {
        // Progress reports are ignored; only the final SyncLockResult is checked.
        return onLock(session -> command.startCommandAsync(services.getLockCommandApi(), session, progress -> { }, CancellationTokens.NEVER));
    }

    private String lastRelay() {
        List<String> log = host.server.getRelayLog();
        // Returns null for an empty log instead of throwing, so an assertion shows a clear
        // mismatch.
        return log.isEmpty() ? null : log.get(log.size() - 1);
    }

    private static String errorCodeOf(Promise<?> failing) {
        // A failure of any other type raises ClassCastException here, which fails the test.
        return ((ErrorDescriptorException) Loops.failure(failing)).getErrorDescriptor().getErrorCode();
    }

    @Test
    public void readReturnsTheLockStateAndTellsAnotherDevice() throws Exception {
        SyncLockResult read = Loops.await(start(new ReadLockRelayCommand(BOX1)));
        assertEquals(ValidityError.Ok, read.getErrorCode());
        assertArrayEquals("BOX1".getBytes(StandardCharsets.UTF_8), read.getLockState().getLockId());

        // Reading for BOX2 while connected to BOX1 still returns BOX1's state, with the code
        // DifferentDevice.
        SyncLockResult other = Loops.await(start(new ReadLockRelayCommand(StandInServer.physicalLockIdOf("BOX2"))));
        assertEquals(ValidityError.DifferentDevice, other.getErrorCode());
        assertArrayEquals("BOX1".getBytes(StandardCharsets.UTF_8), other.getLockState().getLockId());
    }

    @Test
    public void syncRunsTheRelayAndRereadsTheState() throws Exception {
        SyncLockResult synced = Loops.await(start(new SyncLockRelayCommand(userId, BOX1)));
        assertEquals(ValidityError.Ok, synced.getErrorCode());
        assertArrayEquals("BOX1".getBytes(StandardCharsets.UTF_8), synced.getLockState().getLockId());
        assertEquals("Synchronize " + BOX1 + " ok", lastRelay());
        assertEquals(ValidityError.DifferentDevice, Loops.await(start(
                new SyncLockRelayCommand(userId, StandInServer.physicalLockIdOf("BOX2")))).getErrorCode());
    }

    @Test
    public void bindBindsToTheOwnerAndABindToAnotherOwnerWithoutForceGetsTheServersError() throws Exception {
        // The owner is cleared first so the first bind starts from an unbound lock.
        host.server.setLockOwner("BOX1", null);
        SyncLockResult bound = Loops.await(start(new BindLockRelayCommand(userId, "o2", false)));
        assertEquals(ValidityError.Ok, bound.getErrorCode());
        assertArrayEquals("BOX1".getBytes(StandardCharsets.UTF_8), bound.getLockState().getLockId());
        assertEquals("o2", host.server.getLockOwner("BOX1"));
        List<String> log = host.server.getRelayLog();
        // Bind is logged before Synchronize: a successful bind is followed by a sync.
        assertEquals(log.toString(), "Bind " + BOX1 + " ok", log.get(0));
        assertEquals(log.toString(), "Synchronize " + BOX1 + " ok", log.get(1));

        // Without force, another owner is refused and the stored owner stays o2; with force the
        // same call succeeds and moves ownership to o3.
        assertEquals("LockBoundToOtherOwner", errorCodeOf(start(new BindLockRelayCommand(userId, "o3", false))));
        assertEquals("o2", host.server.getLockOwner("BOX1"));
        assertEquals(ValidityError.Ok, Loops.await(start(new BindLockRelayCommand(userId, "o3", true))).getErrorCode());
        assertEquals("o3", host.server.getLockOwner("BOX1"));
    }

    @Test
    public void unbindUnbindsOnlineAndFallsBackToTheLockWhenTheServerRefuses() throws Exception {
        SyncLockResult unbound = Loops.await(start(new UnbindLockRelayCommand()));
        assertEquals(ValidityError.Ok, unbound.getErrorCode());
        assertNull(host.server.getLockOwner("BOX1"));
        assertEquals("Unbind " + BOX1 + " ok", lastRelay());

        // Bound again on both sides, then the server forgets it: the lock still owned unbinds offline.
        Loops.await(start(new BindLockRelayCommand(userId, StandInServer.DEFAULT_OWNER, false)));
        host.server.setLockOwner("BOX1", null);
        SyncLockResult offline = Loops.await(start(new UnbindLockRelayCommand()));
        // The server refused with LockNotBound, yet the command still ends Ok because the lock,
        // still owned, unbinds offline.
        assertEquals("Unbind " + BOX1 + " LockNotBound", lastRelay());
        assertEquals(ValidityError.Ok, offline.getErrorCode());

        // Neither side is bound now: the lock refuses the offline unbind too.
        assertEquals("LockNotBound", errorCodeOf(start(new UnbindLockRelayCommand())));
    }

    @Test
    public void aSecondConnectIsRefusedAndLeavesTheOpenSessionConnected() throws Exception {
        // The time sync relay waits for the phone's answer, so the session stays open meanwhile.
        WebSocketSessionImpl session = WebSocketSessionImpl.create(new DefaultWebSocketConnector(null),
                new RestRequest.Builder().setUrl("ws://127.0.0.1:" + StandInServer.DEFAULT_PORT
                        + "/api/v1/Direct/LockSync/Synchronize?hint=time").build(), 5000);
        Loops.await(session.connect(CancellationTokens.NEVER));

        // The second connect fails with this message, while awaitConnected still completes, which
        // shows the first session was left open.
        assertEquals("already connected", Loops.failure(session.connect(CancellationTokens.NEVER)).getMessage());
        Loops.await(session.awaitConnected());
        Loops.await(session.close());
    }

    @Test
    public void triggerLockSetsADriftingLockClockAndStillOpensTheBox() throws Exception {
        // The lock clock runs 15 minutes ahead before the trigger.
        host.lock.setClockOffsetMillis(15 * 60 * 1000);

        CommandResult result = Loops.await(onLock(session -> services.getLockCommandApi().triggerLock(session, CancellationTokens.NEVER)));

        assertEquals(CommandResult.CommandResultCode.Ok, result.getCommandResultCode());
        assertEquals(LockStandIn.OPEN, host.lock.getBoxState());
        assertTrue(host.server.getRelayLog().toString(), host.server.getRelayLog().contains("TimeSync - ok"));
        // After the time sync the lock clock must be within 30 seconds of the phone's clock.
        assertTrue("lock clock still off", Math.abs(host.lock.getClock() - System.currentTimeMillis()) < 30 * 1000);
    }
}
