/*
 * Builds one test fixture per box id. The constructor starts the server, registers the box,
 * readies Bluetooth, has the lock advertise and intercept GATT connections, and then attaches the
 * plug-in with this object as its messenger. Each channel the plug-in registers lands in handlers,
 * which is how events get subscribed and how call reaches the method channel. Each Host must end
 * with close.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

import app.bridge.LockPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import standin.lock.LockStandIn;
import standin.server.StandInServer;

/**
 * Plays the host app under Robolectric: starts the server replacement, readies Bluetooth with the
 * lock stand-in advertising (PROTOCOL.md §16), attaches the plug-in and records its answers and events.
 */
public class Host implements BinaryMessenger {
    public final Application app = RuntimeEnvironment.getApplication();
    public final StandInServer server = new StandInServer();
    public final LockStandIn lock;
    public final BluetoothAdapter adapter;
    public final BluetoothDevice device;
    public final List<Object> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Keyed by channel name; a later registration for the same name replaces the earlier one.
     */
    public final Map<String, Object> handlers = new HashMap<>();
    public final LockPlugin plugin = new LockPlugin();

    public Host(String boxId) throws Exception {
        // Started before the try, so the catch has only this step to undo.
        server.start();
        try {
            server.addLock(boxId);
            adapter = readyBluetooth(app);
            device = adapter.getRemoteDevice(LockStandIn.ADDRESS);
            lock = new LockStandIn(boxId);
            // Must come before any scan starts, since the shadow scanner hands stored results only
            // to scans begun later.
            lock.advertise(adapter, device);
            lock.install(device);

            // Registers the plug-in's channels here; if no handler is under EVENT_CHANNEL, the
            // onListen call below throws NullPointerException.
            plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, this));
            ((EventChannel.StreamHandler) handlers.get(LockPlugin.EVENT_CHANNEL)).onListen(null, events::add);
        } catch (Throwable e) {
            // Throwable is caught so that assertion errors also stop the server before they
            // propagate.
            server.stop();
            throw e;
        }
    }

    /** Grants the permissions the plug-in checks and enables the adapter (PROTOCOL.md §16, 2-3). */
    public static BluetoothAdapter readyBluetooth(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    @Override
    public void setMessageHandler(String channel, Object handler) {
        handlers.put(channel, handler);
    }

    /** Calls a plug-in method as the host does, on the main thread, and waits for its answer. */
    public Object call(String method, String... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Alternating keys and values, e.g. ("k", "v") gives {k=v}; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Null means no answer yet, so a success(null) goes unseen and the wait runs to its
        // timeout.
        Object[] answer = new Object[1];
        ((MethodChannel.MethodCallHandler) handlers.get(LockPlugin.METHOD_CHANNEL)).onMethodCall(
                new MethodCall(method, arguments), new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        answer[0] = result;
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        // Errors and notImplemented become text, so a test tells them from a
                        // success only by the string.
                        answer[0] = "error " + errorCode + ": " + errorMessage;
                    }

                    @Override
                    public void notImplemented() {
                        answer[0] = "not implemented";
                    }
                });
        // Idles the main looper between checks so posted answers arrive; after 60000 ms it fails
        // with "timed out".
        Loops.until(() -> answer[0] != null, 60000);
        return answer[0];
    }

    public void close() {
        try {
            // The finally stops the server even when detaching throws.
            plugin.onDetachedFromEngine(null);
        } finally {
            server.stop();
        }
    }
}
