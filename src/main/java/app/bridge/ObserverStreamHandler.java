package app.bridge;

import io.flutter.plugin.common.EventChannel;

/**
 * The host's event stream: send hands an event to the listening host; events are dropped while
 * nobody listens. Events are sent from the main looper, where the scan callbacks run.
 */
public class ObserverStreamHandler implements EventChannel.StreamHandler {
    private EventChannel.EventSink sink;

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        sink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        sink = null;
    }

    public void send(String event) {
        if (sink != null) {
            sink.success(event);
        }
    }
}
