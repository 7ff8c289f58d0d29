package app.bridge;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.EventChannel;

/**
 * The host's event stream: send hands an event to the listening host on the main looper; events
 * are dropped while nobody listens.
 */
public class ObserverStreamHandler implements EventChannel.StreamHandler {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile EventChannel.EventSink sink;

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        sink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        sink = null;
    }

    public void send(final String event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(event);
        } else {
            mainHandler.post(() -> deliver(event));
        }
    }

    private void deliver(String event) {
        EventChannel.EventSink current = sink;
        if (current != null) {
            current.success(event);
        }
    }
}
