/*
 * Static logging front end. Each level method forwards to write with the matching android.util.Log
 * priority, and write hands the tag, message and optional throwable to the replaceable handler.
 * Setting handler to null turns logging off.
 */
package app.support;

import android.util.Log;

import functional.LogHandler;

public class Logger
{
    /**
     * Public and mutable so output can be redirected for the whole process; defaults to an
     * AndroidLogger.
     */
    public static LogHandler handler = new AndroidLogger();
    
    public static int debug(String tag, String msg)
    {
        return log(0, Log.DEBUG, tag, msg);
    }
    
    public static int debugWithThrowable(String tag, String msg, Throwable tr)
    {
        return logWithThrowable(0, Log.DEBUG, tag, msg, tr);
    }
    
    public static int info(String tag, String msg)
    {
        return log(0, Log.INFO, tag, msg);
    }
    
    public static int infoWithThrowable(String tag, String msg, Throwable tr)
    {
        return logWithThrowable(0, Log.INFO, tag, msg, tr);
    }
    
    public static int warn(String tag, String msg)
    {
        return log(0, Log.WARN, tag, msg);
    }
    
    public static int warnWithThrowable(String tag, String msg, Throwable tr)
    {
        return logWithThrowable(0, Log.WARN, tag, msg, tr);
    }
    
    public static int error(String tag, String msg)
    {
        return log(0, Log.ERROR, tag, msg);
    }
    
    public static int errorWithThrowable(String tag, String msg, Throwable tr)
    {
        return logWithThrowable(0, Log.ERROR, tag, msg, tr);
    }
    
    public static int log(int logLevel, int prio, String tag, String msg)
    {
        return write(logLevel, prio, tag, msg, null);
    }
    
    public static int logWithThrowable(int logLevel, int prio, String tag, String msg, Throwable tr)
    {
        return write(logLevel, prio, tag, msg, tr);
    }
    
    public static int write(int logLevel, int prio, String tag, String msg, Throwable tr)
    {
        // With no handler nothing is written and 0 is returned. Otherwise the handler's result is
        // passed back to the caller.
        if (handler == null)
            return 0;
        
        return handler.log(prio, tag, msg, tr);
    }
}
