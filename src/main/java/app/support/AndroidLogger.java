/*
 * Sends log messages to Android's Log class and returns Log's int result. When a throwable is
 * attached, the priority chooses which level call is used.
 */
package app.support;

import android.util.Log;

import functional.LogHandler;

public class AndroidLogger implements LogHandler {
    @Override
    public int log(int priority, String tag, String message, Throwable throwable) {
        if (throwable == null) 
            return Log.println(priority, tag, message);
            
        switch (priority) {
            case Log.VERBOSE: return Log.v(tag, message, throwable);
            case Log.DEBUG: return Log.d(tag, message, throwable);
            case Log.INFO: return Log.i(tag, message, throwable);
            case Log.WARN: return Log.w(tag, message, throwable);
            case Log.ERROR: return Log.e(tag, message, throwable);
            case Log.ASSERT: return Log.wtf(tag, message, throwable);

            // Priorities outside VERBOSE through ASSERT are still logged with their throwable, at
            // error level.
            default: return Log.e(tag, message, throwable);
        }
    }
}
