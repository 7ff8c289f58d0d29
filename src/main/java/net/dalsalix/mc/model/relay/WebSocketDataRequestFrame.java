package net.dalsalix.mc.model.relay;

/**
 * Data to pass on to the lock; the lock's answer goes back as a response frame.
 */
public class WebSocketDataRequestFrame extends WebSocketRequestFrame {
    private byte[] data;

    public byte[] getData() {
        return data;
    }
}
