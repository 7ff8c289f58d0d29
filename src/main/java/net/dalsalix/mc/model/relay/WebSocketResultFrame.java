package net.dalsalix.mc.model.relay;

import com.google.gson.JsonElement;

/**
 * The last frame of a relay exchange. resultType names what result holds.
 */
public class WebSocketResultFrame extends WebSocketRequestFrame {
    private JsonElement result;
    private String resultType;

    public JsonElement getResult() {
        return result;
    }

    public String getResultType() {
        return resultType;
    }
}
