package net.dalsalix.mc.model.relay;

/**
 * The answer to a data frame: the lock's reply, or PermError without data when the lock could not
 * be reached.
 */
public class WebSocketResponseFrame {
    private final ResponseFrameState state;
    private final byte[] data;

    public WebSocketResponseFrame(byte[] data) {
        this.state = ResponseFrameState.Ok;
        this.data = data;
    }

    public WebSocketResponseFrame(ResponseFrameState state) {
        this.state = state;
        this.data = null;
    }

    public enum ResponseFrameState {
        Ok,
        PermError
    }
}
