/*
 * Calls each plug-in method by name through Host, the way the host app does, and compares the
 * answers. Success answers are JSON strings with code 0 and failures have code 1; isUserLoggedIn
 * answers with a boolean. Each test gets a new Host for BOX1 in @Before and closes it in @After.
 * Between calls, tests change behaviour through host.server and host.lock, and they read emitted
 * events from host.events. Most tests log in and start scanning first, because triggerLock and
 * syncKeys refuse with "User not logged in" before login and "Box not nearby" without a scanned
 * lock.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.lock.LockStandIn;
import standin.server.StandInServer;
import testing.Host;
import testing.Loops;

/** Each job of the plug-in, called as the host calls it. */
@RunWith(RobolectricTestRunner.class)
public class PluginJobsTest {
    private static final String TOKEN = "token-of-anna";
    private Host host;

    @Before
    public void attach() throws Exception {
        host = new Host("BOX1");
    }

    @After
    public void detach() {
        if (host != null) {
            host.close();
        }
    }

    /**
     * The message is inserted without escaping, so these helpers suit only messages without quotes
     * or backslashes.
     */
    private static String ok(String message) {
        return "{\"code\":0,\"message\":\"" + message + "\"}";
    }

    private static String failed(String message) {
        return "{\"code\":1,\"message\":\"" + message + "\"}";
    }

    @Test
    public void loginWithTokenLogsInOnlyWithATokenTheServerKnows() {
        // The token is invalidated before its login, so the first attempt is refused with the
        // server's message at the end of the answer.
        host.server.invalidateToken("stolen");
        Object refused = host.call("loginWithToken", "token", "stolen");
        assertTrue(String.valueOf(refused), String.valueOf(refused).startsWith("{\"code\":1,"));
        assertTrue(String.valueOf(refused), String.valueOf(refused).endsWith("Unauthorized: missing or invalid bearer token\"}"));
        assertEquals(false, host.call("isUserLoggedIn"));

        assertEquals(ok("Connected successfully."), host.call("loginWithToken", "token", TOKEN));
        assertEquals(true, host.call("isUserLoggedIn"));
    }

    @Test
    public void scanningFindsTheLockAndObservingReportsItUntilStopped() {
        host.call("loginWithToken", "token", TOKEN);
        assertEquals(ok("Start scanning."), host.call("startScanning"));
        assertEquals(ok("Start observe."), host.call("startObserving", "boxId", "BOX1"));
        // Observing reports per box as JSON; "true" appears once the lock is heard advertising
        // BOX1.
        Loops.until(() -> host.events.contains("{\"BOX1\": \"true\"}"), 5000);

        // Advertising a different id makes the observed BOX1 report "false".
        host.lock.setLockId("BOX2".getBytes(StandardCharsets.UTF_8));
        host.lock.readvertise(host.adapter, host.device);
        Loops.until(() -> host.events.contains("{\"BOX1\": \"false\"}"), 5000);

        assertEquals(ok("Stop observe."), host.call("stopObserving"));
        int seen = host.events.size();
        host.lock.setLockId("BOX1".getBytes(StandardCharsets.UTF_8));
        host.lock.readvertise(host.adapter, host.device);
        // Draining the main looper delivers any pending callbacks, so an unchanged event count
        // shows that stopObserving really stopped the reports.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(seen, host.events.size());

        // Stopped, the lock is forgotten and a later advertisement is not heard.
        assertEquals(ok("Stop scanning."), host.call("stopScanning"));
        // After stopScanning the lock is forgotten, and this advertisement no longer makes BOX1
        // reachable.
        host.lock.readvertise(host.adapter, host.device);
        assertEquals(failed("Box not nearby"), host.call("triggerLock", "boxId", "BOX1"));
    }

    @Test
    public void triggerLockReportsTheBoxStateItLeavesTheBoxIn() {
        assertEquals(failed("User not logged in"), host.call("triggerLock", "boxId", "BOX1"));
        host.call("loginWithToken", "token", TOKEN);
        host.call("startScanning");

        // Each trigger toggles the box, so answers alternate opened and closed; once the drawer
        // state is set, the answer names the drawer instead.
        assertEquals(ok("Box has been opened"), host.call("triggerLock", "boxId", "BOX1"));
        assertEquals(ok("Box has been closed"), host.call("triggerLock", "boxId", "BOX1"));
        host.lock.setBoxState(LockStandIn.DRAWER_OPEN);
        assertEquals(ok("The drawer of the Box is open"), host.call("triggerLock", "boxId", "BOX1"));
        assertEquals(failed("Box not nearby"), host.call("triggerLock", "boxId", "BOX2"));
    }

    @Test
    public void triggerLockAnswersWithAnErrorWhenTheLockNeverAnswers() {
        // Nothing answers; the platform gives up as Android does after its connect timeout
        // (STATE_DISCONNECTED, status 133).
        int[] attempts = {0};
        // Each connect attempt fails at once with status 133 and a disconnect, so the count
        // records how many tries the plug-in makes.
        shadowOf(host.device).setGattConnectionInterceptor(gatt -> {
            attempts[0]++;
            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        });
        host.call("loginWithToken", "token", TOKEN);
        host.call("startScanning");

        Object answer = host.call("triggerLock", "boxId", "BOX1");
        assertTrue(String.valueOf(answer), String.valueOf(answer).startsWith("{\"code\":1,"));
        // Four attempts in total before the error answer reaches the host.
        assertEquals(4, attempts[0]);
    }

    @Test
    public void triggerLockAnswersWithAnErrorWhenTheServerRefusesTheKey() {
        // Refused keys surface as a UserSpecificError with TechnicalError, spelled out in the
        // failure message.
        host.server.refuseKeys("BOX1");
        host.call("loginWithToken", "token", TOKEN);
        host.call("startScanning");

        assertEquals(failed("triggerLockAsync failed with UserSpecificError and UserCommandResultCode TechnicalError"),
                host.call("triggerLock", "boxId", "BOX1"));
    }

    @Test
    public void syncKeysFetchesWhatTheNotificationsAskForAndAcknowledgesThem() {
        assertEquals(failed("User not logged in"), host.call("syncKeys"));
        host.call("loginWithToken", "token", TOKEN);
        String mobileId = host.server.getMobileIds(TOKEN).get(0);
        // Login leaves exactly one pending notification for the mobile, which syncKeys must fetch
        // and acknowledge.
        List<String> pending = host.server.getPendingNotificationIds(mobileId);
        assertEquals(1, pending.size());

        assertEquals(ok("Sync keys successfully."), host.call("syncKeys"));
        assertTrue(host.server.getPendingNotificationIds(mobileId).isEmpty());
        assertEquals(pending.get(0), host.server.getAcknowledgements().get(0).notificationId);
        assertTrue(host.server.getAcknowledgements().get(0).completed);
        // One issued key shows the sync fetched the key that the notification asked for.
        assertEquals(1, host.server.getIssuedKeyCount());
    }

    @Test
    public void syncKeysAppliesPushRecordsRevocationListsAndKeyDeletions() {
        host.call("loginWithToken", "token", TOKEN);
        host.call("startScanning");
        host.call("syncKeys");

        // The fetched push record, then the fetched revocation list, reach the lock on the next trigger;
        // each is a packet Data("time" ‖ u48 ms) that sets the lock's clock 30 s back.
        host.server.addPushPackage("BOX1", clockPacket(System.currentTimeMillis() - 30000));
        notifyAndSync(StandInServer.NotificationType.UpdatePushRecords);
        assertEquals(ok("Box has been opened"), host.call("triggerLock", "boxId", "BOX1"));
        // The 30 s set-back against a 20 s bound leaves 10 s of margin for test time, while still
        // failing if the packet never arrived.
        assertTrue("push record not sent", host.lock.getClock() < System.currentTimeMillis() - 20000);

        // Resetting the clock first means the next check passes only if the revocation list itself
        // was sent.
        host.lock.setClockOffsetMillis(0);
        host.server.setRevocationList("BOX1", clockPacket(System.currentTimeMillis() - 30000), 1);
        notifyAndSync(StandInServer.NotificationType.UpdateRcl);
        assertEquals(ok("Box has been closed"), host.call("triggerLock", "boxId", "BOX1"));
        assertTrue("revocation list not sent", host.lock.getClock() < System.currentTimeMillis() - 20000);

        // A deleted key is fetched anew by the next trigger.
        notifyAndSync(StandInServer.NotificationType.DeleteKey);
        // A DeleteKey sync issues no key; the count rises to 2 only when the next trigger needs
        // one.
        assertEquals(1, host.server.getIssuedKeyCount());
        assertEquals(ok("Box has been opened"), host.call("triggerLock", "boxId", "BOX1"));
        assertEquals(2, host.server.getIssuedKeyCount());
    }

    private void notifyAndSync(StandInServer.NotificationType type) {
        // Only the first returned notification id is checked against the newest acknowledgement.
        String id = host.server.enqueueNotification(TOKEN, type, "BOX1", null, false).get(0);
        assertEquals(ok("Sync keys successfully."), host.call("syncKeys"));
        List<StandInServer.Acknowledgement> acks = host.server.getAcknowledgements();
        assertEquals(id, acks.get(acks.size() - 1).notificationId);
        assertTrue(acks.get(acks.size() - 1).completed);
    }

    /**
     * Thirteen bytes: the byte 9, the short 10 (the 4-byte "time" tag plus 6 time bytes), the tag,
     * then the time in 48 bits, split into its top 16 bits and low 32. For 1700000000000 ms
     * (0x18BCFE56800), the short holds 0x018B and the int 0xCFE56800.
     */
    private static byte[] clockPacket(long millis) {
        return ByteBuffer.allocate(13).put((byte) 9).putShort((short) 10)
                .put("time".getBytes(StandardCharsets.US_ASCII)).putShort((short) (millis >>> 32)).putInt((int) millis)
                .array();
    }
}
