package w4;

import android.app.Application;

import h5.ServerClock;

/**
 * Hook that runs once the services are built.
 */
public class ServerClockInitializer {
    public static void init(Application application, ServerClock serverClock) {
        // Nothing to do: the clock is set from server answers, and nothing reads a stored value.
    }
}
