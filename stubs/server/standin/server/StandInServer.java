// Stand-in for the sign-in and key service the project talks to, which cannot be reached here
// (PROTOCOL.md §13-§15, GAPS.md B3). A plain test-side peer: it answers the REST calls R1-R11 and
// the WebSocket relay W1-W4 with data computed from the requests and its own state (users from
// bearer tokens, mobiles, keys derived as the lock stand-in derives them, grants, notification
// queues and acknowledgements, revocation lists, push packages, lock owners, pass-through uploads).
// It uses no project class (only the JDK, Gson and Java-WebSocket).
//
// One port (18080 on 127.0.0.1) serves both HTTP and WebSocket, because the phone builds
// its ws:// URLs from the same scope as its http:// URLs. The plainest robust way found: the JDK
// HttpServer (RestApi) and the Java-WebSocket server (Relay) each run unchanged on an ephemeral
// loopback port, and a small front door (SharedPort) owns the public port, looks at the head of
// each incoming connection's first request and forwards the connection byte for byte to the
// WebSocket server for "Upgrade: websocket" requests and to the HTTP server otherwise. See
// SharedPort for why neither server can take the other's traffic itself.
//
// Tests (and the example) start it in-process: new StandInServer().start(); … stop().
package standin.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInServer {
    public static final int DEFAULT_PORT = 18080;
    /** Owner account every known lock is bound to until a test or the relay changes it. */
    public static final String DEFAULT_OWNER = "o1";

    public enum NotificationType {
        DeleteKey, RenewKey, UpdateRcl, UpdatePushRecords
    }

    private HttpServer http;
    private ExecutorService httpPool;
    private Relay relay;
    private SharedPort door;

    // ---- state (guarded by this) ----
    private final Map<String, Lock> locks = new LinkedHashMap<>();            // physical id → lock
    private final Set<String> invalidTokens = new HashSet<>();
    private final Map<String, Mobile> mobiles = new LinkedHashMap<>();       // mobile id → mobile
    private final Map<String, IssuedGrant> grants = new HashMap<>();         // grant id → grant
    private final List<Acknowledgement> acknowledgements = new ArrayList<>();
    private final List<PassThroughUpload> uploads = new ArrayList<>();
    private final List<String> relayLog = new ArrayList<>();
    private int issuedKeyCount;
    private int notificationCounter;
    private int pushPackageCounter;

    public synchronized void start() throws IOException {
        if (door != null) {
            throw new IllegalStateException("already started");
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try {
            http = HttpServer.create(new InetSocketAddress(loopback, 0), 50);
            httpPool = Executors.newCachedThreadPool(daemonThreads("stand-in-http"));
            http.setExecutor(httpPool);
            http.createContext("/", new RestApi(this));
            http.start();

            relay = new Relay(this);
            relay.startAndWait();

            door = new SharedPort(DEFAULT_PORT, http.getAddress(),
                    new InetSocketAddress(loopback, relay.getPort()));
            door.start();
        } catch (IOException | RuntimeException e) {
            stop();
            throw e;
        }
    }

    public synchronized void stop() {
        if (door != null) {
            door.stop();
            door = null;
        }
        if (relay != null) {
            relay.shutdown();
            relay = null;
        }
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (httpPool != null) {
            httpPool.shutdownNow();
            httpPool = null;
        }
    }

    // ======================================================================================
    // Test hooks
    // ======================================================================================

    /** Makes a lock known (lock id = UTF-8 of the boxId), owned by DEFAULT_OWNER; returns its physical id. */
    public synchronized String addLock(String boxId) {
        return lockOrRegister(boxId.getBytes(StandardCharsets.UTF_8)).physicalId;
    }

    /** Standard Base64 of the UTF-8 boxId, as announced by the lock and sent in R5. */
    public static String physicalLockIdOf(String boxId) {
        return Wire.base64(boxId.getBytes(StandardCharsets.UTF_8));
    }

    /** "u" + first 16 hex digits of SHA-256 of the token. */
    public static String userIdFor(String token) {
        return "u" + Wire.hash16(token);
    }

    /** From now on the token is refused with 401 (REST) or an Unauthorized close (relay). */
    public synchronized void invalidateToken(String token) {
        invalidTokens.add(token);
    }

    /** R5 refuses keys for this lock to every user (403 NoGrant). */
    public synchronized void refuseKeys(String boxId) {
        requireLock(boxId).keysRefused = true;
    }

    /** The mobiles registered (R3) by the token's user, in registration order. */
    public synchronized List<String> getMobileIds(String token) {
        String userId = userIdFor(token);
        List<String> ids = new ArrayList<>();
        for (Mobile m : mobiles.values()) {
            if (m.userId.equals(userId)) {
                ids.add(m.id);
            }
        }
        return ids;
    }

    /**
     * Enqueues a notification for the lock on every mobile of the token's user; returns the new
     * notification ids. mobileKeyId may be null; soft adds props.soft = true.
     */
    public synchronized List<String> enqueueNotification(String token, NotificationType type,
            String boxId, String mobileKeyId, boolean soft) {
        List<String> ids = new ArrayList<>();
        for (String mobileId : getMobileIds(token)) {
            ids.add(enqueue(mobiles.get(mobileId), type, physicalLockIdOf(boxId), mobileKeyId, soft));
        }
        return ids;
    }

    /** Ids still waiting in the mobile's queue (R9 order). */
    public synchronized List<String> getPendingNotificationIds(String mobileId) {
        List<String> ids = new ArrayList<>();
        Mobile m = mobiles.get(mobileId);
        if (m != null) {
            for (Notification n : m.queue) {
                ids.add(n.id);
            }
        }
        return ids;
    }

    /** Acknowledgements received (R10), in arrival order. */
    public synchronized List<Acknowledgement> getAcknowledgements() {
        return new ArrayList<>(acknowledgements);
    }

    /** Pass-through packages uploaded (R11), in arrival order. */
    public synchronized List<PassThroughUpload> getPassThroughUploads() {
        return new ArrayList<>(uploads);
    }

    /** Keys issued (R5). */
    public synchronized int getIssuedKeyCount() {
        return issuedKeyCount;
    }

    /** Adds a push package (an encoded packet) that R6 returns for the lock. */
    public synchronized void addPushPackage(String boxId, byte[] record) {
        requireLock(boxId).pushPackages.add(new PushPackage("p" + (++pushPackageCounter), record.clone()));
    }

    /** Stores the revocation list R7 hands out for the lock. */
    public synchronized void setRevocationList(String boxId, byte[] rcl, long serialNo) {
        Lock lock = requireLock(boxId);
        lock.rcl = rcl.clone();
        lock.rclSerialNo = serialNo;
    }

    /** Owner account the lock is bound to (null = not bound). */
    public synchronized void setLockOwner(String boxId, String ownerAccountId) {
        requireLock(boxId).owner = ownerAccountId;
    }

    public synchronized String getLockOwner(String boxId) {
        return requireLock(boxId).owner;
    }

    /** One line per finished relay session: "<operation> <physical id or -> <ok or error code>". */
    public synchronized List<String> getRelayLog() {
        return new ArrayList<>(relayLog);
    }

    // ---- result records for tests ----

    public static final class Acknowledgement {
        public final String notificationId;
        public final boolean completed;

        Acknowledgement(String notificationId, boolean completed) {
            this.notificationId = notificationId;
            this.completed = completed;
        }
    }

    public static final class PassThroughUpload {
        public final String lockId;
        public final Date date;
        public final byte[] data;

        PassThroughUpload(String lockId, Date date, byte[] data) {
            this.lockId = lockId;
            this.date = date;
            this.data = data;
        }
    }

    // ======================================================================================
    // State used by RestApi and Relay
    // ======================================================================================

    static final class Lock {
        final String boxId;
        final byte[] lockId;
        final String physicalId;
        String owner = DEFAULT_OWNER;
        boolean keysRefused;
        byte[] rcl;
        long rclSerialNo;
        final List<PushPackage> pushPackages = new ArrayList<>();

        Lock(byte[] lockId) {
            this.lockId = lockId.clone();
            this.boxId = new String(lockId, StandardCharsets.UTF_8);
            this.physicalId = Wire.base64(lockId);
        }
    }

    static final class PushPackage {
        final String id;
        final byte[] record;

        PushPackage(String id, byte[] record) {
            this.id = id;
            this.record = record;
        }
    }

    static final class Mobile {
        final String id;
        final String userId;
        String androidId;
        String deviceId;
        String cloudMessagingToken;
        final Deque<Notification> queue = new ArrayDeque<>();

        Mobile(String id, String userId) {
            this.id = id;
            this.userId = userId;
        }
    }

    static final class Notification {
        final String id;
        final NotificationType type;
        final String lockId;
        final String mobileKeyId;
        final boolean soft;

        Notification(String id, NotificationType type, String lockId, String mobileKeyId, boolean soft) {
            this.id = id;
            this.type = type;
            this.lockId = lockId;
            this.mobileKeyId = mobileKeyId;
            this.soft = soft;
        }
    }

    static final class IssuedGrant {
        final String id;
        final String userId;
        final String physicalId;

        IssuedGrant(String id, String userId, String physicalId) {
            this.id = id;
            this.userId = userId;
            this.physicalId = physicalId;
        }
    }

    /** The user a bearer token stands for, or null when the token is missing, empty or invalid. */
    synchronized String userForAuthorization(String authorization) {
        if (authorization == null) {
            return null;
        }
        String value = authorization.trim();
        if (value.length() < 7 || !value.substring(0, 7).equalsIgnoreCase("Bearer ")) {
            return null;
        }
        String token = value.substring(7).trim();
        if (token.isEmpty() || invalidTokens.contains(token)) {
            return null;
        }
        return userIdFor(token);
    }

    synchronized Lock lock(byte[] lockId) {
        return lockId == null ? null : locks.get(Wire.base64(lockId));
    }

    synchronized Lock lockOrRegister(byte[] lockId) {
        return locks.computeIfAbsent(Wire.base64(lockId), k -> new Lock(lockId));
    }

    synchronized Mobile mobile(String mobileId) {
        return mobiles.get(mobileId);
    }

    /** Registers (or re-registers) a mobile; the first registration queues RenewKey per known lock. */
    synchronized Mobile registerMobile(String userId, String androidId, String deviceId, String cloudMessagingToken) {
        String mobileId = "m" + Wire.hash16(userId + "|" + (androidId != null ? androidId : ""));
        Mobile mobile = mobiles.get(mobileId);
        boolean first = mobile == null;
        if (first) {
            mobile = new Mobile(mobileId, userId);
            mobiles.put(mobileId, mobile);
        }
        mobile.androidId = androidId;
        if (deviceId != null) {
            mobile.deviceId = deviceId;
        }
        if (cloudMessagingToken != null) {
            mobile.cloudMessagingToken = cloudMessagingToken;
        }
        if (first) {
            for (Lock lock : locks.values()) {
                enqueue(mobile, NotificationType.RenewKey, lock.physicalId, null, false);
            }
        }
        return mobile;
    }

    synchronized String enqueue(Mobile mobile, NotificationType type, String lockId, String mobileKeyId, boolean soft) {
        String id = "n" + (++notificationCounter);
        mobile.queue.add(new Notification(id, type, lockId, mobileKeyId, soft));
        return id;
    }

    synchronized List<Notification> notifications(Mobile mobile) {
        return new ArrayList<>(mobile.queue);
    }

    synchronized void acknowledge(Mobile mobile, String notificationId, boolean completed) {
        mobile.queue.removeIf(n -> n.id.equals(notificationId));
        acknowledgements.add(new Acknowledgement(notificationId, completed));
    }

    synchronized IssuedGrant issueKey(Mobile mobile, String requestLockId, Lock lock) {
        String grantId = "g" + Wire.hash16(mobile.userId + "|" + requestLockId);
        IssuedGrant grant = new IssuedGrant(grantId, mobile.userId, lock.physicalId);
        grants.put(grantId, grant);
        issuedKeyCount++;
        return grant;
    }

    synchronized IssuedGrant grant(String grantId) {
        return grants.get(grantId);
    }

    synchronized Lock lockByPhysicalId(String physicalId) {
        return locks.get(physicalId);
    }

    synchronized List<PushPackage> pushPackages(Lock lock) {
        return new ArrayList<>(lock.pushPackages);
    }

    synchronized void recordUpload(PassThroughUpload upload) {
        uploads.add(upload);
    }

    synchronized void logRelay(String line) {
        relayLog.add(line);
    }

    private Lock requireLock(String boxId) {
        Lock lock = locks.get(physicalLockIdOf(boxId));
        if (lock == null) {
            throw new IllegalArgumentException("unknown lock " + boxId + " (addLock first)");
        }
        return lock;
    }

    static ThreadFactory daemonThreads(String name) {
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
