/*
 * Wraps a BleConnection in decorators that keep its connect, disconnect, write and read calls but
 * change how they run. withExecutor hands each call to Async.startWith with a given Scheduler.
 * withLogging writes a debug line when each call starts, fails or completes, tagged with a number
 * per wrapper. withId exposes the connection as an IdentifiedConnection with a fixed id. The
 * wrappers can be stacked, since each one only delegates to the connection it was given.
 */
package app.support;

import app.async.Async;
import app.async.CancellationToken;
import app.async.Promise;
import app.async.Scheduler;

import channel.IdentifiedConnection;

import d5.BleConnection;

import container.codec.ResponseParser;

import functional.ThrowingCallable;
import functional.ThrowingFunction;

public class DataConnections {
    /**
     * Log tag that every logging wrapper passes to Logger.debug.
     */
    public static final String tag = "k";
    
    public static String getTag() {
        return tag;
    }

    /**
     * Counter shared by all withLogging calls. Each wrapped connection takes the current value as
     * its id and then increments it, so the first wrapper logs as 0 and the next as 1.
     */
    public static int nextId;

    
    /**
     * Each method passes the underlying call, together with executor, to Async.startWith, and the
     * caller gets the Promise that Async.startWith returns.
     */
    public static BleConnection withExecutor(Scheduler executor, BleConnection connection) {
        return new BleConnection() {
            @Override
            public Promise<Void> connect(CancellationToken cancellationToken) {
                return Async.startWith(executor, () -> connection.connect(cancellationToken));
            }

            @Override
            public Promise<Void> disconnect() {
                return Async.startWith(executor, connection::disconnect);
            }

            @Override
            public Promise<Void> write(byte[] buffer, CancellationToken cancellationToken) {
                return Async.startWith(executor, () ->
                        connection.write(buffer, cancellationToken));
            }

            @Override
            public Promise<byte[]> read(CancellationToken cancellationToken) {
                return Async.startWith(
                        executor,
                        () -> connection.read(cancellationToken));
            }
        };
    }

    public static BleConnection withLogging(BleConnection connection) {
        // A null connection gives null and does not take an id from nextId.
        if (connection == null) {
            return null;
        }

        int id = nextId++;

        return new BleConnection() {
            public final <TOut> Promise<TOut> executeLogged(
                    ThrowingCallable<Promise<TOut>, RuntimeException> action,
                    String actionName,
                    String inputInfo,
                    ThrowingFunction<TOut, String, RuntimeException> outputConverter) {

                // inputInfo describes data being written and is labeled Out. Read results are
                // labeled In, and only when the read completes.
                logDebug(actionName + " start" + (inputInfo != null ? " Out: " + inputInfo : ""));
                // Async.flatten invokes the action to obtain its Promise. recoverValue logs the
                // failure and rethrows it, so callers still see the error. map logs the success
                // and passes the value through unchanged.
                return Async.flatten(action::invoke)
                        .recoverValue(
                        ex -> {
                            logDebug(actionName + " failed. " + ex);
                            throw ex;
                        })
                        .map(
                        value -> {
                            logDebug(actionName + " completed" + (outputConverter != null ?
                                    " In: " + outputConverter.invoke(value) : ""));
                            return value;
                        });
            }

            public final void logDebug(String message) {
                Logger.debug(getTag(), "AsyncDataConnection " + id + ": " + message);
            }

            @Override
            public Promise<Void> connect(CancellationToken cancellationToken) {
                return executeLogged(
                    () -> connection.connect(cancellationToken),
                    "connectAsync", 
                    null, null);
            }

            @Override
            public Promise<Void> disconnect() {
                return executeLogged(
                        connection::disconnect,
                        "closeAsync",
                        null, null);
            }

            @Override
            public Promise<Void> write(byte[] buffer, CancellationToken cancellationToken) {
                return executeLogged(
                        () -> connection.write(buffer, cancellationToken),
                        "transmitAsync",
                        ResponseParser.format(buffer),
                        null);
            }

            @Override
            public Promise<byte[]> read(CancellationToken cancellationToken) {
                return executeLogged(
                        () -> connection.read(cancellationToken),
                        "receiveAsync",
                        null,
                        ResponseParser::format);
            }
        };
    }

    /**
     * Every call goes straight to connection; getId is the only addition and returns the fixed id.
     */
    public static IdentifiedConnection withId(BleConnection connection, int id) {
        return new IdentifiedConnection() {
            

            @Override
            public int getId() {
                return id;
            }

            @Override
            public Promise<Void> connect(CancellationToken cancellationToken) {
                return connection.connect(cancellationToken);
            }

            @Override
            public Promise<Void> disconnect() {
                return connection.disconnect();
            }

            @Override
            public Promise<Void> write(byte[] buffer, CancellationToken cancellationToken) {
                return connection.write(buffer, cancellationToken);
            }

            @Override
            public Promise<byte[]> read(CancellationToken cancellationToken) {
                return connection.read(cancellationToken);
            }
        };
    }
}
