/*
 * Runs LockCommandController.triggerLock against a LockStandIn for box BOX1 and checks the
 * CommandResult that comes back. Before each test, Bluetooth is made ready, the lock is installed
 * on its remote device, and services are built through TapkeyLockManager. trigger() opens a
 * session with connectLock and runs triggerLock inside it. Tests that need a user call logOn
 * first, which starts StandInServer, registers BOX1 and logs on. The public-mode and version tests
 * skip this, so they run with no server started. The lock's forced status and version then choose
 * the result code, and the server's issued key count shows whether a key was fetched again.
 */
package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.async.CancellationTokens;
import app.bootstrap.AppServices;
import app.bridge.ObserverStreamHandler;
import app.lock.TapkeyLockManager;
import app.protocol.LockIds;
import com.tapkey.mobile.model.CommandResult;
import com.tapkey.mobile.model.CommandResult.CommandResultCode;
import com.tapkey.mobile.model.CommandResult.UserCommandResult.UserCommandResultCode;
import standin.lock.LockStandIn;
import standin.server.StandInServer;
import testing.Host;
import testing.Loops;

/**
 * LockCommandController.triggerLock on the lock stand-in, run as the kt runs it: through the connector and
 * grant service of the plug-in's services, at the level of the CommandResult.
 */
@RunWith(RobolectricTestRunner.class)
public class LockProtocolTest {
    private static final String TOKEN = "token-of-anna";

    private final Application app = RuntimeEnvironment.getApplication();
    private final StandInServer server = new StandInServer();
    private LockStandIn lock;
    private AppServices services;

    @Before
    public void readyLock() {
        BluetoothAdapter adapter = Host.readyBluetooth(app);
        lock = new LockStandIn("BOX1");
        lock.install(adapter.getRemoteDevice(LockStandIn.ADDRESS));
        services = new TapkeyLockManager(app, new ObserverStreamHandler()).getComponent();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String logOn() throws Exception {
        server.start();
        server.addLock("BOX1");
        // Logging on must come before any trigger that needs a user key; the server is started
        // here, not in @Before, so the public-mode and version tests run without one.
        return Loops.await(services.getSessionService().logon(TOKEN, CancellationTokens.NEVER));
    }

    private CommandResult trigger() throws Exception {
        // The lambda runs inside the open session, and its promise becomes the CommandResult that
        // is returned.
        return Loops.await(services.getLockConnector().connectLock(LockStandIn.ADDRESS, LockIds.toPhysicalLockId("BOX1"),
                session -> services.getLockCommandApi().triggerLock(session, CancellationTokens.NEVER),
                CancellationTokens.NEVER));
    }

    /**
     * The whole result is used as the failure message, and the response data holds exactly one
     * byte, the box state.
     */
    private static void assertOk(byte boxState, CommandResult result) {
        assertEquals(result.toString(), CommandResultCode.Ok, result.getCommandResultCode());
        assertArrayEquals(new byte[] {boxState}, (byte[]) result.getResponseData());
    }

    @Test
    public void anExpiredNonceIsReplacedAndTheSessionRepeatedWithTheSameKey() throws Exception {
        logOn();

        // The lock replaces an expired nonce (status 9); a session that is not repeated falls through to
        // a new key query.
        lock.staleNonceOnce();
        assertOk((byte) LockStandIn.OPEN, trigger());
        // One issued key after a stale nonce shows the session was repeated with the key already
        // held instead of asking the server again.
        assertEquals("stale nonce not retried", 1, server.getIssuedKeyCount());
    }

    @Test
    public void statusFiveIsUnauthorized() throws Exception {
        logOn();
        lock.forceStatus(5);

        CommandResult refused = trigger();

        assertEquals(refused.toString(), CommandResultCode.Unauthorized, refused.getCommandResultCode());
        // The first user command result carries the finer reason behind the Unauthorized code.
        assertEquals(UserCommandResultCode.UnauthorizedAtThisTime,
                refused.getUserCommandResults().get(0).getUserCommandResultCode());
    }

    @Test
    public void aBindingErrorDropsTheKeySoTheNextTriggerFetchesANewOne() throws Exception {
        logOn();
        lock.forceStatus(7);

        CommandResult refused = trigger();

        assertEquals(refused.toString(), UserCommandResultCode.BindingError,
                refused.getUserCommandResults().get(0).getUserCommandResultCode());
        // A null clears the forced status, so the second trigger reaches the lock normally.
        lock.forceStatus(null);
        assertOk((byte) LockStandIn.OPEN, trigger());
        // Two keys issued, the first at logon's trigger and one more after the binding error, show
        // the key was dropped and fetched anew.
        assertEquals(2, server.getIssuedKeyCount());
    }

    @Test
    public void publicModeTriggersWithoutUserOrKey() throws Exception {
        // No logOn here, so the OPEN result shows a trigger succeeds with no user, no key and no
        // server running.
        lock.setPublicMode(true);

        assertOk((byte) LockStandIn.OPEN, trigger());

        // In public mode a refusal is reported as a lock communication error.
        lock.forceStatus(5);
        assertEquals(CommandResultCode.LockCommunicationError, trigger().getCommandResultCode());
    }

    @Test
    public void lockVersionsOutsideSixToSixtyThreeAreRefusedBeforeTheCommandIsSent() throws Exception {
        // Version 5 lies just below the accepted 6 to 63 range.
        lock.setVersion(5);
        CommandResult tooOld = trigger();
        assertEquals(CommandResultCode.LockVersionTooOld, tooOld.getCommandResultCode());
        // No response data, since the command was never sent to the lock.
        assertNull(tooOld.getResponseData());

        // Version 64 lies just above the range and gives the opposite error code.
        lock.setVersion(64);
        assertEquals(CommandResultCode.LockVersionTooYoung, trigger().getCommandResultCode());
    }
}
