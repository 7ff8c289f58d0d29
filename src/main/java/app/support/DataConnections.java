package app.support;

import app.async.Async;
import app.async.CancellationToken;
import app.async.Promise;
import app.async.Scheduler;

import channel.IdentifiedConnection;

import connection.CommandListener;

import container.codec.ResponseParser;

import core.ThrowingCallable;
import core.ThrowingFunction;

public class DataConnections {
    /**
     * Log tag for every message written by withLogging wrappers.
     */
    public static final String tag = "k";
    
    public static String getTag() {
        return tag;
    }

    /**
     * Handed out by withLogging; starts at 0 and rises by one per wrapped connection.
     */
    public static int nextId;

    
    /**
     * Every method hands the delegate call to Async.startWith with executor; arguments such as
     * buffer are captured by reference.
     */
    public static CommandListener withExecutor(Scheduler executor, CommandListener connection) {
        return new CommandListener() {
            @Override
            public Promise<Void> connectAsync(CancellationToken cancellationToken) {
                return Async.startWith(executor, () -> connection.connectAsync(cancellationToken));
            }

            @Override
            public Promise<Void> closeAsync() {
                return Async.startWith(executor, connection::closeAsync);
            }

            @Override
            public Promise<Void> transmitAsync(byte[] buffer, CancellationToken cancellationToken) {
                return Async.startWith(executor, () ->
                        connection.transmitAsync(buffer, cancellationToken));
            }

            @Override
            public Promise<byte[]> receiveAsync(CancellationToken cancellationToken) {
                return Async.startWith(
                        executor,
                        () -> connection.receiveAsync(cancellationToken));
            }
        };
    }

    public static CommandListener withLogging(CommandListener connection) {
        // A null connection gives null and consumes no id.
        if (connection == null) {
            return null;
        }

        // Taken once per wrapper and shown in each of its log lines.
        int id = nextId++;

        return new CommandListener() {
            public final <TOut> Promise<TOut> executeLogged(
                    ThrowingCallable<Promise<TOut>, RuntimeException> action,
                    String actionName,
                    String inputInfo,
                    ThrowingFunction<TOut, String, RuntimeException> outputConverter) {

                // "Out:" labels data sent and "In:" data received; only transmitAsync passes
                // inputInfo.
                logDebug(actionName + " start" + (inputInfo != null ? " Out: " + inputInfo : ""));
                return Async.flatten(action::invoke)
                        .mapOnError(
                        ex -> {
                            // Failures are logged, then rethrown so the returned promise still
                            // fails.
                            logDebug(actionName + " failed. " + ex);
                            throw ex;
                        })
                        .map(
                        value -> {
                            // Only receiveAsync passes a converter; otherwise just "completed" is
                            // logged.
                            logDebug(actionName + " completed" + (outputConverter != null ?
                                    "In: " + outputConverter.invoke(value) : ""));
                            return value;
                        });
            }

            public final void logDebug(String message) {
                // Example: "AsyncDataConnection 3: connectAsync start".
                Logger.debug(getTag(), "AsyncDataConnection " + id + ": " + message);
            }

            @Override
            public Promise<Void> connectAsync(CancellationToken cancellationToken) {
                return executeLogged(
                    () -> connection.connectAsync(cancellationToken),
                    "connectAsync", 
                    null, null);
            }

            @Override
            public Promise<Void> closeAsync() {
                return executeLogged(
                        connection::closeAsync,
                        "closeAsync",
                        null, null);
            }

            @Override
            public Promise<Void> transmitAsync(byte[] buffer, CancellationToken cancellationToken) {
                return executeLogged(
                        () -> connection.transmitAsync(buffer, cancellationToken),
                        "transmitAsync",
                        ResponseParser.format(buffer),
                        null);
            }

            @Override
            public Promise<byte[]> receiveAsync(CancellationToken cancellationToken) {
                return executeLogged(
                        () -> connection.receiveAsync(cancellationToken),
                        "receiveAsync",
                        null,
                        ResponseParser::format);
            }
        };
    }

    /**
     * Forwards every call unchanged; the id comes from the caller, not from nextId.
     */
    public static IdentifiedConnection withId(CommandListener connection, int id) {
        return new IdentifiedConnection() {
            

            @Override
            public int getId() {
                return id;
            }

            @Override
            public Promise<Void> connectAsync(CancellationToken cancellationToken) {
                return connection.connectAsync(cancellationToken);
            }

            @Override
            public Promise<Void> closeAsync() {
                return connection.closeAsync();
            }

            @Override
            public Promise<Void> transmitAsync(byte[] buffer, CancellationToken cancellationToken) {
                return connection.transmitAsync(buffer, cancellationToken);
            }

            @Override
            public Promise<byte[]> receiveAsync(CancellationToken cancellationToken) {
                return connection.receiveAsync(cancellationToken);
            }
        };
    }
}
