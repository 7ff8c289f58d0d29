package app.bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Host;

/**
 * The example: plays the host app, attaches the plug-in, calls each method as the host would and
 * prints every answer and event. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
    @Test
    public void run() throws Exception {
        Host host = new Host("BOX1");
        try {
            show(host, "isUserLoggedIn");
            show(host, "loginWithToken", "token", "example-token");
            show(host, "isUserLoggedIn");
            show(host, "syncKeys");
            show(host, "startScanning");
            show(host, "startObserving", "boxId", "BOX1");
            show(host, "triggerLock", "boxId", "BOX1");
            show(host, "triggerLock", "boxId", "BOX1");
            show(host, "triggerLock", "boxId", "BOX2");
            show(host, "stopObserving");
            show(host, "stopScanning");
            System.out.println("events: " + host.events);
        } finally {
            host.close();
        }
    }

    private static void show(Host host, String method, String... arguments) {
        System.out.println(method + " -> " + host.call(method, arguments));
    }
}
