/*
 * Static helpers that build the answer string sent to the host with Gson; code 0 marks success and
 * code 1 an error.
 */
package app.bridge;

import com.google.gson.JsonObject;

/**
 * Formats the answers the host receives: {"code":<code>,"message":"<message>"}.
 */
public final class ResultFactory {
    private ResultFactory() {
    }

    public static int successCode() {
        return 0;
    }

    public static int errorCode() {
        return 1;
    }

    /**
     * For example, format(1, "timeout") gives {"code":1,"message":"timeout"}.
     */
    public static String format(int code, String message) {
        JsonObject result = new JsonObject();
        result.addProperty("code", code);
        result.addProperty("message", message);
        return result.toString();
    }
}
