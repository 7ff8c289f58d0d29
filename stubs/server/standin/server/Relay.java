// Stand-in for the WebSocket lock relay of the sign-in and key service (PROTOCOL.md §15): on the
// Java-WebSocket server it talks to a lock through the phone. Server → phone frames are
// {"type":"data","progress":p,"data":"<Base64 message body>"} (the phone writes the body to the lock
// as one message and answers with the lock's reply) and, last, one result frame; phone → server
// frames are {"state":"Ok","data":"<Base64>"} or {"state":"PermError"}.
//
//   W1 /api/v1/Direct/LockSync/Synchronize?…&hint=time   no user; sends [Data("time" ‖ u48 now)]
//   W2 /api/v1/Direct/LockSync/Synchronize?…             user; sends [Command(01)] (state read)
//   W3 /api/v1/Direct/LockSync/Unbind?…                  no user (the phone sends none); state
//                                                        read, then [Command(04)]; lock unbound
//   W4 /api/v1/Owners/{owner}/PhysicalLocks/$/Bind?…&force=…  user; state read, then
//                                                        [Data("bind")]; lock bound (an unknown
//                                                        lock is registered unbound first)
//
// Success: result frame {"type":"result","resultType":"String","result":"ok"}, then close 1000 "ok"
// (the only close the phone takes as success). Errors the server computes from its state: result
// frame {"type":"result","resultType":"TkErrorDescriptor","result":{"errorCode":…,"message":…}}
// (the phone raises exactly this descriptor), then close with a private-use code and the reason
// "ServerSideError" (the phone reads the reason as its ValidityError name):
//   4401 Unauthorized           W2/W4 without a valid bearer token
//   4409 LockBoundToOtherOwner  W4, lock bound to another owner and force=false
//   4404 LockNotBound           W3, lock not bound (or unknown)
//   4404 NotFound               no relay at that path
// Transport trouble closes without a result frame, the reason naming the phone's ValidityError:
//   4502 "LockCommunicationError"  the phone answered PermError, or the lock's reply was not Ok
//   4400 "TransportProtocolError"  a phone frame that is not the expected JSON
//   4408 "NetworkRelatedError"     no phone frame within 30 s
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

final class Relay extends WebSocketServer {
    private static final String CLOSED = new String("closed");
    private static final long REPLY_TIMEOUT_SECONDS = 30;

    private final StandInServer state;
    private final CountDownLatch started = new CountDownLatch(1);
    private final ExecutorService sessions = Executors.newCachedThreadPool(StandInServer.daemonThreads("stand-in-relay"));
    private volatile Exception startFailure;

    Relay(StandInServer state) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        this.state = state;
        setReuseAddr(true);
        setTcpNoDelay(true);
        setDaemon(true);
    }

    void startAndWait() throws IOException {
        start();
        try {
            if (!started.await(5, TimeUnit.SECONDS)) {
                throw new IOException("relay did not start");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while starting the relay", e);
        }
        if (startFailure != null) {
            throw new IOException("relay did not start", startFailure);
        }
    }

    void shutdown() {
        sessions.shutdownNow();
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Session session = new Session(conn, handshake.getResourceDescriptor(),
                handshake.hasFieldValue("Authorization") ? handshake.getFieldValue("Authorization") : null);
        conn.setAttachment(session);
        sessions.execute(session);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Session session = conn.getAttachment();
        if (session != null) {
            session.inbox.add(message);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Session session = conn.getAttachment();
        if (session != null) {
            session.inbox.add(CLOSED);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            // the server itself failed (e.g. could not bind)
            startFailure = ex;
            started.countDown();
            return;
        }
        Session session = conn.getAttachment();
        if (session != null) {
            session.inbox.add(CLOSED);
        }
    }

    /** Ends a session with a close other than 1000 "ok"; errorCode non-null = send a descriptor first. */
    private static final class Failure extends Exception {
        final int closeCode;
        final String reason;
        final String errorCode;

        Failure(int closeCode, String reason, String errorCode, String message) {
            super(message);
            this.closeCode = closeCode;
            this.reason = reason;
            this.errorCode = errorCode;
        }

        static Failure refused(int closeCode, String errorCode, String message) {
            return new Failure(closeCode, "ServerSideError", errorCode, message);
        }
    }

    /** The phone went away: nothing more to send. */
    private static final class Gone extends Exception {
    }

    private final class Session implements Runnable {
        final BlockingQueue<String> inbox = new LinkedBlockingQueue<>();
        final WebSocket conn;
        final List<String> path = new ArrayList<>();
        final Map<String, String> query;
        final String authorization;
        String operation = "Unknown";
        String physicalId = "-";

        Session(WebSocket conn, String resource, String authorization) {
            this.conn = conn;
            this.authorization = authorization;
            int q = resource.indexOf('?');
            String rawPath = q >= 0 ? resource.substring(0, q) : resource;
            for (String segment : rawPath.split("/")) {
                if (!segment.isEmpty()) {
                    path.add(Wire.percentDecode(segment));
                }
            }
            query = RestApi.parseQuery(q >= 0 ? resource.substring(q + 1) : null);
        }

        @Override
        public void run() {
            try {
                perform();
                state.logRelay(operation + " " + physicalId + " ok");
                send(resultFrame("String", new JsonPrimitive("ok")));
                conn.close(1000, "ok");
            } catch (Failure f) {
                state.logRelay(operation + " " + physicalId + " "
                        + (f.errorCode != null ? f.errorCode : f.reason));
                if (f.errorCode != null) {
                    send(resultFrame("TkErrorDescriptor", RestApi.errorBody(f.errorCode, f.getMessage())));
                }
                conn.close(f.closeCode, f.reason);
            } catch (Gone | InterruptedException e) {
                state.logRelay(operation + " " + physicalId + " gone");
                conn.close();
            } catch (RuntimeException e) {
                state.logRelay(operation + " " + physicalId + " " + e);
                conn.close(4500, "ServerSideError");
            }
        }

        private void perform() throws Failure, Gone, InterruptedException {
            if (matches("api", "v1", "Direct", "LockSync", "Synchronize")) {
                if ("time".equals(query.get("hint"))) {
                    operation = "TimeSync";
                    expectOk(exchange(Wire.packetList(Wire.packet(Wire.TAG_DATA,
                            Wire.timeData(System.currentTimeMillis()))), 0f));
                    return;
                }
                operation = "Synchronize";
                requireUser();
                readLockId(0f);
                return;
            }
            if (matches("api", "v1", "Direct", "LockSync", "Unbind")) {
                operation = "Unbind";
                unbind();
                return;
            }
            // an optional protocol data segment may follow "Bind"
            if (path.size() <= 8 && startsWith("api", "v1", "Owners", "*", "PhysicalLocks", "$", "Bind")) {
                operation = "Bind";
                requireUser();
                bind(path.get(3), "true".equals(query.get("force")));
                return;
            }
            throw Failure.refused(4404, "NotFound", "no relay at /" + String.join("/", path));
        }

        private void unbind() throws Failure, Gone, InterruptedException {
            byte[] lockId = readLockId(0f);
            StandInServer.Lock lock = state.lock(lockId);
            synchronized (state) {
                if (lock == null || lock.owner == null) {
                    throw Failure.refused(4404, "LockNotBound", "lock " + physicalId + " is not bound");
                }
            }
            expectOk(exchange(Wire.packetList(Wire.packet(Wire.TAG_COMMAND, new byte[] {4})), 0.5f));
            synchronized (state) {
                lock.owner = null;
            }
        }

        private void bind(String owner, boolean force) throws Failure, Gone, InterruptedException {
            byte[] lockId = readLockId(0f);
            StandInServer.Lock lock;
            synchronized (state) {
                lock = state.lock(lockId);
                if (lock == null) {
                    lock = state.lockOrRegister(lockId);
                    lock.owner = null;
                }
                if (lock.owner != null && !lock.owner.equals(owner) && !force) {
                    throw Failure.refused(4409, "LockBoundToOtherOwner",
                            "lock " + physicalId + " is bound to another owner");
                }
            }
            byte[] bind = "bind".getBytes(StandardCharsets.US_ASCII);
            expectOk(exchange(Wire.packetList(Wire.packet(Wire.TAG_DATA, bind)), 0.5f));
            synchronized (state) {
                lock.owner = owner;
            }
        }

        private boolean matches(String... pattern) {
            return path.size() == pattern.length && startsWith(pattern);
        }

        private boolean startsWith(String... pattern) {
            if (path.size() < pattern.length) {
                return false;
            }
            for (int i = 0; i < pattern.length; i++) {
                if (!pattern[i].equals("*") && !pattern[i].equals(path.get(i))) {
                    return false;
                }
            }
            return true;
        }

        private void requireUser() throws Failure {
            if (state.userForAuthorization(authorization) == null) {
                throw Failure.refused(4401, "Unauthorized", "missing or invalid bearer token");
            }
        }

        /** Sends [Command(01)] and returns the lock id of the public state in the reply. */
        private byte[] readLockId(float progress) throws Failure, Gone, InterruptedException {
            List<Wire.Packet> reply = exchange(Wire.packetList(Wire.packet(Wire.TAG_COMMAND, new byte[] {1})), progress);
            byte[] lockId;
            try {
                lockId = Wire.lockIdFromStateReply(reply);
            } catch (RuntimeException e) {
                lockId = null;
            }
            if (lockId == null) {
                throw new Failure(4502, "LockCommunicationError", null, "no public state in the lock's reply");
            }
            physicalId = Wire.base64(lockId);
            return lockId;
        }

        private void expectOk(List<Wire.Packet> reply) throws Failure {
            int status = Wire.firstStatus(reply);
            if (status != 1) {
                throw new Failure(4502, "LockCommunicationError", null, "lock answered status " + status);
            }
        }

        /** One data frame to the lock through the phone, and the lock's reply (a packet list). */
        private List<Wire.Packet> exchange(byte[] body, float progress) throws Failure, Gone, InterruptedException {
            JsonObject frame = new JsonObject();
            frame.addProperty("type", "data");
            frame.addProperty("progress", progress);
            frame.addProperty("data", Wire.base64(body));
            send(frame);

            String message = inbox.poll(REPLY_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (message == null) {
                throw new Failure(4408, "NetworkRelatedError", null, "no answer from the phone");
            }
            if (message == CLOSED) {
                throw new Gone();
            }
            JsonObject answer;
            try {
                JsonElement e = JsonParser.parseString(message);
                answer = e.isJsonObject() ? e.getAsJsonObject() : null;
            } catch (JsonParseException e) {
                answer = null;
            }
            JsonElement stateField = answer == null ? null : answer.get("state");
            String frameState = stateField != null && stateField.isJsonPrimitive() ? stateField.getAsString() : null;
            if ("PermError".equals(frameState)) {
                throw new Failure(4502, "LockCommunicationError", null, "the phone could not reach the lock");
            }
            JsonElement dataField = answer == null ? null : answer.get("data");
            byte[] data = dataField != null && dataField.isJsonPrimitive() ? Wire.fromBase64(dataField.getAsString()) : null;
            if (!"Ok".equals(frameState) || data == null) {
                throw new Failure(4400, "TransportProtocolError", null, "unexpected frame from the phone");
            }
            try {
                return Wire.readPacketList(data);
            } catch (RuntimeException e) {
                throw new Failure(4502, "LockCommunicationError", null, "the lock's reply is no packet list");
            }
        }

        private JsonObject resultFrame(String resultType, JsonElement result) {
            JsonObject frame = new JsonObject();
            frame.addProperty("type", "result");
            frame.addProperty("resultType", resultType);
            frame.add("result", result);
            return frame;
        }

        private void send(JsonObject frame) {
            if (conn.isOpen()) {
                conn.send(RestApi.GSON.toJson(frame));
            }
        }
    }
}
