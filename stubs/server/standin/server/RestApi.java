// Stand-in for the REST interface of the sign-in and key service (PROTOCOL.md §13, §14): answers
// R1-R11 under /api/v1 on the JDK HttpServer, from the request and the state kept by StandInServer.
// JSON is built as Gson trees: field names as the phone's models, nulls left out, byte[] as
// standard Base64, dates as yyyy-MM-dd'T'HH:mm:ss.SSS+00:00. R10 and R11 answer 204 without a body.
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class RestApi implements HttpHandler {
    private static final String PREFIX = "/api/v1/";
    private static final long DAY = 24L * 60 * 60 * 1000;

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final StandInServer state;

    RestApi(StandInServer state) {
        this.state = state;
    }

    /** An error answer: status and TkErrorDescriptor body. */
    static final class Refusal extends Exception {
        final int status;
        final String errorCode;

        Refusal(int status, String errorCode, String message) {
            super(message);
            this.status = status;
            this.errorCode = errorCode;
        }
    }

    /** One parsed request. */
    private static final class Call {
        final String method;
        final List<String> path;
        final Map<String, String> query;
        final String authorization;
        final byte[] body;

        Call(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod().toUpperCase();
            String raw = exchange.getRequestURI().getRawPath();
            path = new ArrayList<>();
            if (raw.startsWith(PREFIX)) {
                for (String segment : raw.substring(PREFIX.length()).split("/", -1)) {
                    path.add(Wire.percentDecode(segment));
                }
            }
            query = parseQuery(exchange.getRequestURI().getRawQuery());
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            body = exchange.getRequestBody().readAllBytes();
        }

        boolean is(String verb, String... pattern) {
            if (!method.equals(verb) || path.size() != pattern.length) {
                return false;
            }
            for (int i = 0; i < pattern.length; i++) {
                if (!pattern[i].equals("*") && !pattern[i].equals(path.get(i))) {
                    return false;
                }
            }
            return true;
        }

        String at(int i) {
            return path.get(i);
        }
    }

    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null && !rawQuery.isEmpty()) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = Wire.percentDecode(eq >= 0 ? pair.substring(0, eq) : pair);
                String value = eq >= 0 ? Wire.percentDecode(pair.substring(eq + 1)) : "";
                query.putIfAbsent(name, value);
            }
        }
        return query;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status;
        JsonElement body;
        try {
            Call call = new Call(exchange);
            body = route(call);
            status = body == null ? 204 : 200;
        } catch (Refusal r) {
            status = r.status;
            body = errorBody(r.errorCode, r.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            body = errorBody("ServerError", e.toString());
        }
        try {
            if (body == null) {
                exchange.sendResponseHeaders(status, -1);
            } else {
                byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(status, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        } finally {
            exchange.close();
        }
    }

    static JsonObject errorBody(String errorCode, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("errorCode", errorCode);
        if (message != null) {
            o.addProperty("message", message);
        }
        return o;
    }

    /** The body of a 200 answer, or null for 204. */
    private JsonElement route(Call c) throws Refusal {
        if (c.is("GET", "Config")) {
            return config();
        }
        if (c.is("POST", "Auth", "Auth", "UserInfo")) {
            return userInfo(caller(c));
        }
        if (c.is("PUT", "Users", "*", "Mobiles")) {
            return registerMobile(c, self(c, c.at(1)));
        }
        if (c.is("PUT", "Users", "*", "Mobiles", "*")) {
            return updateMobile(c, self(c, c.at(1)), c.at(3));
        }
        if (c.is("POST", "Mobiles", "*", "Keys", "$", "Request")) {
            return requestKey(c, ownMobile(c, c.at(1)));
        }
        if (c.is("GET", "Mobiles", "*", "Locks", "*", "PushPackages")) {
            ownMobile(c, c.at(1));
            return pushPackages(c.at(3));
        }
        if (c.is("GET", "Mobiles", "*", "Locks", "*", "Rcl")) {
            ownMobile(c, c.at(1));
            return revocationList(c.at(3), c.query.get("lastRcl"));
        }
        if (c.is("GET", "Users", "*", "UserGrants", "*")) {
            return grant(self(c, c.at(1)), c.at(3));
        }
        if (c.is("GET", "Mobiles", "*", "Notifications")) {
            return notifications(ownMobile(c, c.at(1)));
        }
        if (c.is("DELETE", "Mobiles", "*", "Notifications", "*")) {
            state.acknowledge(ownMobile(c, c.at(1)), c.at(3), Boolean.parseBoolean(c.query.get("completed")));
            return null;
        }
        if (c.is("PUT", "Direct", "Ttcp")) {
            return passThrough(c);
        }
        throw new Refusal(404, "NotFound", "no such call: " + c.method + " /api/v1/" + String.join("/", c.path));
    }

    // ---- authorization ----

    private String caller(Call c) throws Refusal {
        String userId = state.userForAuthorization(c.authorization);
        if (userId == null) {
            throw new Refusal(401, "Unauthorized", "missing or invalid bearer token");
        }
        return userId;
    }

    /** The caller, who must be the user named in the path. */
    private String self(Call c, String pathUserId) throws Refusal {
        String userId = caller(c);
        if (!userId.equals(pathUserId)) {
            throw new Refusal(403, "Forbidden", "user " + pathUserId + " is not the caller");
        }
        return userId;
    }

    /** The mobile named in the path, which must be registered to the caller. */
    private StandInServer.Mobile ownMobile(Call c, String mobileId) throws Refusal {
        String userId = caller(c);
        StandInServer.Mobile mobile = state.mobile(mobileId);
        if (mobile == null || !mobile.userId.equals(userId)) {
            throw new Refusal(403, "Forbidden", "mobile " + mobileId + " is not the caller's");
        }
        return mobile;
    }

    // ---- calls ----

    /** R1. */
    private JsonElement config() {
        JsonObject o = new JsonObject();
        o.addProperty("now", Wire.formatDate(System.currentTimeMillis()));
        return o;
    }

    /** R2. */
    private JsonElement userInfo(String userId) {
        JsonObject o = new JsonObject();
        o.addProperty("id", userId);
        o.addProperty("email", userId + "@stand-in.invalid");
        return o;
    }

    /** R3. */
    private JsonElement registerMobile(Call c, String userId) throws Refusal {
        JsonObject body = jsonObject(c);
        StandInServer.Mobile mobile = state.registerMobile(userId, string(body, "androidId"),
                string(body, "deviceId"), string(body, "cloudMessagingToken"));
        return mobileJson(mobile);
    }

    /** R4. */
    private JsonElement updateMobile(Call c, String userId, String mobileId) throws Refusal {
        StandInServer.Mobile mobile = ownMobile(c, mobileId);
        JsonObject body = jsonObject(c);
        synchronized (state) {
            if (body.has("cloudMessagingToken")) {
                mobile.cloudMessagingToken = string(body, "cloudMessagingToken");
            }
            if (body.has("deviceId")) {
                mobile.deviceId = string(body, "deviceId");
            }
            return mobileJson(mobile);
        }
    }

    private JsonElement mobileJson(StandInServer.Mobile mobile) {
        synchronized (state) {
            JsonObject o = new JsonObject();
            o.addProperty("id", mobile.id);
            addIfSet(o, "deviceId", mobile.deviceId);
            addIfSet(o, "androidId", mobile.androidId);
            addIfSet(o, "cloudMessagingToken", mobile.cloudMessagingToken);
            return o;
        }
    }

    /** R5: CryptArtifacts for a known lock granted to the caller. */
    private JsonElement requestKey(Call c, StandInServer.Mobile mobile) throws Refusal {
        JsonObject body = jsonObject(c);
        String requestLockId = string(body, "lockId");
        StandInServer.Lock lock = state.lock(Wire.fromBase64(requestLockId));
        boolean refused;
        synchronized (state) {
            refused = lock == null || lock.keysRefused;
        }
        if (refused) {
            throw new Refusal(403, "NoGrant", "no grant for lock " + requestLockId);
        }

        long now = System.currentTimeMillis();
        int generation = Wire.KEY_GENERATION;
        String artifactsId = "a" + Wire.hash16(mobile.id + "|" + requestLockId + "|" + generation);
        StandInServer.IssuedGrant grant = state.issueKey(mobile, requestLockId, lock);

        JsonObject key = new JsonObject();
        key.addProperty("keyRef", Wire.base64(Wire.keyRef(lock.lockId, generation)));
        key.addProperty("key", Wire.base64(Wire.key(lock.lockId, generation)));
        key.addProperty("cipherAlgorithm", Wire.CIPHER_ALGORITHM);
        key.addProperty("hashAlgorithm", Wire.HASH_ALGORITHM);

        JsonObject o = new JsonObject();
        o.addProperty("id", artifactsId);
        o.addProperty("lockId", requestLockId);
        o.addProperty("grantId", grant.id);
        o.addProperty("validBefore", Wire.formatDate(now + DAY));
        o.addProperty("now", Wire.formatDate(now));
        o.addProperty("rclSerialNumber", 0);
        o.add("key", key);
        return o;
    }

    /** R6. */
    private JsonElement pushPackages(String lockIdSegment) {
        JsonArray list = new JsonArray();
        StandInServer.Lock lock = state.lock(Wire.fromUrlSafeBase64(lockIdSegment));
        if (lock != null) {
            for (StandInServer.PushPackage p : state.pushPackages(lock)) {
                JsonObject o = new JsonObject();
                o.addProperty("id", p.id);
                o.addProperty("record", Wire.base64(p.record));
                list.add(o);
            }
        }
        return list;
    }

    /** R7: the stored list when newer than lastRcl, else only the serial. */
    private JsonElement revocationList(String lockIdSegment, String lastRcl) {
        StandInServer.Lock lock = state.lock(Wire.fromUrlSafeBase64(lockIdSegment));
        long last = -1;
        try {
            if (lastRcl != null) {
                last = Long.parseLong(lastRcl);
            }
        } catch (NumberFormatException ignored) {
            // no usable lastRcl: everything is new
        }
        JsonObject o = new JsonObject();
        synchronized (state) {
            long serial = lock != null ? lock.rclSerialNo : 0;
            if (lock != null && lock.rcl != null && serial > last) {
                o.addProperty("rcl", Wire.base64(lock.rcl));
            }
            o.addProperty("rclSerialNo", serial);
        }
        return o;
    }

    /** R8: a grant issued to the caller. */
    private JsonElement grant(String userId, String grantId) throws Refusal {
        StandInServer.IssuedGrant grant = state.grant(grantId);
        StandInServer.Lock lock = grant == null ? null : state.lockByPhysicalId(grant.physicalId);
        if (grant == null || !grant.userId.equals(userId) || lock == null) {
            throw new Refusal(404, "NotFound", "no grant " + grantId);
        }
        JsonObject lockType = new JsonObject();
        lockType.addProperty("id", "stand-in");
        lockType.addProperty("modelName", "Stand-in lock");
        lockType.addProperty("manufacturerId", 0);

        JsonObject boundLock = new JsonObject();
        boundLock.addProperty("id", "l" + Wire.hash16(lock.physicalId));
        boundLock.addProperty("physicalLockId", lock.physicalId);
        boundLock.addProperty("title", lock.boxId);
        boundLock.addProperty("lockTypeId", "stand-in");
        boundLock.add("lockType", lockType);
        synchronized (state) {
            addIfSet(boundLock, "ownerAccountId", lock.owner);
        }

        JsonObject o = new JsonObject();
        o.addProperty("id", grant.id);
        o.addProperty("validFrom", Wire.formatDate(System.currentTimeMillis() - DAY));
        o.add("boundLock", boundLock);
        return o;
    }

    /** R9. */
    private JsonElement notifications(StandInServer.Mobile mobile) {
        JsonArray list = new JsonArray();
        for (StandInServer.Notification n : state.notifications(mobile)) {
            JsonObject props = new JsonObject();
            if (n.soft) {
                props.addProperty("soft", true);
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", n.id);
            o.addProperty("notificationType", n.type.name());
            o.addProperty("lockId", n.lockId);
            addIfSet(o, "mobileKeyId", n.mobileKeyId);
            o.add("props", props);
            list.add(o);
        }
        return list;
    }

    /** R11: with a bearer token it must be valid; without one the upload is still taken. */
    private JsonElement passThrough(Call c) throws Refusal {
        if (c.authorization != null) {
            caller(c);
        }
        JsonElement body = parse(c);
        if (!body.isJsonArray()) {
            throw new Refusal(400, "BadRequest", "expected an array of packages");
        }
        List<StandInServer.PassThroughUpload> received = new ArrayList<>();
        for (JsonElement e : body.getAsJsonArray()) {
            if (!e.isJsonObject()) {
                throw new Refusal(400, "BadRequest", "expected package objects");
            }
            JsonObject p = e.getAsJsonObject();
            byte[] data = Wire.fromBase64(string(p, "data"));
            received.add(new StandInServer.PassThroughUpload(string(p, "lockId"),
                    Wire.parseDate(string(p, "date")), data != null ? data : new byte[0]));
        }
        for (StandInServer.PassThroughUpload u : received) {
            state.recordUpload(u);
        }
        return null;
    }

    // ---- JSON helpers ----

    private static JsonElement parse(Call c) throws Refusal {
        try {
            JsonElement e = JsonParser.parseString(new String(c.body, StandardCharsets.UTF_8));
            if (e == null || e.isJsonNull()) {
                throw new Refusal(400, "BadRequest", "missing body");
            }
            return e;
        } catch (JsonParseException e) {
            throw new Refusal(400, "BadRequest", "body is not JSON: " + e.getMessage());
        }
    }

    private static JsonObject jsonObject(Call c) throws Refusal {
        JsonElement e = parse(c);
        if (!e.isJsonObject()) {
            throw new Refusal(400, "BadRequest", "expected a JSON object");
        }
        return e.getAsJsonObject();
    }

    private static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static void addIfSet(JsonObject o, String name, String value) {
        if (value != null) {
            o.add(name, new JsonPrimitive(value));
        }
    }
}
