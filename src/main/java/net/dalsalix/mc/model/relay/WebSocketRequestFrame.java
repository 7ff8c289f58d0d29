package net.dalsalix.mc.model.relay;

/**
 * A frame the relay server sends. The JSON field "type" selects the subclass ("data" or
 * "result"); progress, when present, is reported to the caller.
 */
public class WebSocketRequestFrame {
    private Float progress;

    public Float getProgress() {
        return progress;
    }
}
