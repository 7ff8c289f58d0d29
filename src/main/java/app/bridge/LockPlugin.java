/*
 * Bridges a Flutter host to TapkeyLockManager over one method channel and one event channel. On
 * attach it builds an ObserverStreamHandler, gives it to the manager and registers it as the event
 * stream handler, so the manager's events reach the host through that handler, while the plug-in
 * itself handles method calls. Calls whose manager method returns a Promise<String> are answered
 * asynchronously through answer, and the rest synchronously. On detach, observing and scanning are
 * stopped before both handlers are unregistered.
 */
package app.bridge;

import android.app.Application;

import app.async.Promise;
import app.lock.TapkeyLockManager;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The plug-in's start: the host attaches it, and it answers the host's method calls through
 * TapkeyLockManager.
 */
public class LockPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public static final String METHOD_CHANNEL = "net.dalsalix.mc/lock";
    public static final String EVENT_CHANNEL = "net.dalsalix.mc/lock/nearby";

    private TapkeyLockManager manager;
    private MethodChannel methodChannel;
    private EventChannel eventChannel;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        ObserverStreamHandler events = new ObserverStreamHandler();
        // The cast requires the binding's application context to be an Application; any other
        // context type throws ClassCastException here.
        manager = new TapkeyLockManager((Application) binding.getApplicationContext(), events);
        methodChannel = new MethodChannel(binding.getBinaryMessenger(), METHOD_CHANNEL);
        methodChannel.setMethodCallHandler(this);
        eventChannel = new EventChannel(binding.getBinaryMessenger(), EVENT_CHANNEL);
        eventChannel.setStreamHandler(events);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        manager.stopObserving();
        manager.stopScanning();
        methodChannel.setMethodCallHandler(null);
        eventChannel.setStreamHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "loginWithToken":
                // A missing argument reaches the manager as null.
                answer(manager.loginWithToken(call.<String>argument("token")), result);
                break;
            case "triggerLock":
                answer(manager.triggerLock(call.<String>argument("boxId")), result);
                break;
            case "syncKeys":
                answer(manager.syncKeys(), result);
                break;
            case "startScanning":
                result.success(manager.startScanning());
                break;
            case "stopScanning":
                result.success(manager.stopScanning());
                break;
            case "startObserving":
                result.success(manager.startObserving(call.<String>argument("boxId")));
                break;
            case "stopObserving":
                result.success(manager.stopObserving());
                break;
            case "isUserLoggedIn":
                result.success(manager.isUserLoggedIn());
                break;
            default:
                result.notImplemented();
        }
    }

    /**
     * Each call gets exactly one reply: success with the resolved value, or the "error" code with
     * the exception's message. The recoverValue step returns null, so the failure is consumed
     * here.
     */
    private static void answer(Promise<String> promise, MethodChannel.Result result) {
        promise.map(value -> {
            result.success(value);
            return null;
        }).recoverValue(e -> {
            result.error("error", e.getMessage(), null);
            return null;
        });
    }
}
