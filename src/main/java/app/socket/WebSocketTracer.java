/*
 * Wraps WebSocket connectors, sessions, channels and listeners in decorators that log each call's
 * start and its completion or failure at debug level, then delegate to the wrapped object. A
 * connector from wrapFactory hands out traced listeners and traced channels that share that
 * connector's id. A wrapped session routes each promise-returning call through startAsyncTrace.
 * Listener and channel calls go through traceSync, and both trace paths format their lines with
 * log. Ids come from static counters shared by all wrappers, so numbers follow the order in which
 * objects are wrapped.
 */
package app.socket;

import app.async.Async;
import app.async.CancellationToken;
import app.async.Promise;

import app.rest.RestRequest;
import app.rest.RequestInterceptor;
import app.rest.Interceptors;

import app.support.Logger;

import functional.ThrowingRunnable;
import functional.ThrowingFunction;
import functional.ThrowingCallable;

import net.dalsalix.mc.model.ValidityError;

/**
 * Decorator class for logging.
 */
public class WebSocketTracer {

    public static final String TAG = WebSocketTracer.class.getSimpleName();
    /**
     * Counts wrapped sessions; each wrapConnection call with a non-null session takes the current
     * value as its id and then increments it.
     */
    public static int sessionCount = 0;
    /**
     * Counts wrapped connectors the same way; the first connector gets id 0, the next gets 1.
     */
    public static int connectorCount = 0;

    public static WebSocketConnector wrapFactory(WebSocketConnector webSocketFactory) {
        int id = connectorCount++;
        return new WebSocketConnector() {

            @Override
            public WebSocketConnector withInterceptor(RequestInterceptor httpTransform) {
                // The transform wraps this traced connector, not the inner factory, so connections
                // made with the interceptor are still traced.
                return Interceptors.withRequestTransform(this, httpTransform);
            }

            @Override
            public WebSocketChannel connect(RestRequest httpRequest, WebSocketChannel.WebSocketListener listener, Integer connectTimeoutMs) {
                // The listener is wrapped before the inner connect call, so events the inner
                // factory delivers are logged under the same id as the channel it returns.
                WebSocketChannel.WebSocketListener tracedListener = createTracedListener(listener, id);
                WebSocketChannel channel = webSocketFactory.connect(httpRequest, tracedListener, connectTimeoutMs);
                return createTracedSocket(channel, id);
            }
        };
    }

    public static WebSocketSession wrapConnection(WebSocketSession connection) {
        if (connection == null) {
            // A null session is passed through as null instead of being wrapped, and it consumes
            // no id.
            return null;
        }

        int id = sessionCount++;
        return new WebSocketSession() {

            @Override
            public Promise<Void> connect(CancellationToken cancellationToken) {
                return trace(() -> connection.connect(cancellationToken), "connectAsync", null, null);
            }

            @Override
            public Promise<WebSocketSession.CloseInfo> close() {
                // The close result is logged as its code and reason, e.g. "closeAsync completed
                // In: code 1000, reason bye".
                return trace(connection::close, "closeAsync", null, (result) -> "code " + result.getCode() + ", reason " + result.getReason());
            }

            @Override
            public Promise<Void> send(String message, CancellationToken cancellationToken) {
                return trace(() -> connection.send(message, cancellationToken), "transmitAsync", message, null);
            }

            @Override
            public Promise<String> receive(CancellationToken cancellationToken) {
                // The identity description logs the received text exactly as returned.
                return trace(() -> connection.receive(cancellationToken), "receiveAsync", null, (s) -> s /* Do not modify string */);
            }

            // Binds the session's id and the "AsyncWebSocketConnection" label, so each session
            // method only supplies its operation name, parameter text and result formatter.
            public final <TOut> Promise<TOut> trace(ThrowingCallable<Promise<TOut>, RuntimeException> promiseSupplier, String operation, String paramDesc, ThrowingFunction<TOut, String, RuntimeException> describeOutput) {
                return startAsyncTrace(promiseSupplier, "AsyncWebSocketConnection", id, operation, paramDesc, describeOutput);
            }
        };
    }

    public static WebSocketChannel.WebSocketListener createTracedListener(WebSocketChannel.WebSocketListener listener, int parent) {
        return new WebSocketChannel.WebSocketListener() {
            @Override
            public void onOpen() {
                trace(listener::onOpen, "onConnect", null);
            }

            @Override
            public void onClosed(int code, String reason) {
                trace(() -> listener.onClosed(code, reason), "onDisconnect", reason + " (" + code + ")");
            }

            @Override
            public void onMessage(String data) {
                trace(() -> listener.onMessage(data), "onMessage", data);
            }

            @Override
            public void onError(ValidityError error) {
                trace(() -> listener.onError(error), "onError", "" + error);
            }

            // Adapts a void listener callback into a callable that returns null; with no output
            // formatter, only the word "completed" is logged.
            public final void trace(ThrowingRunnable<RuntimeException> method, String operation, String param) {
                traceSync(() -> {
                    method.invoke();
                    return null;
                }, "WebSocket.Listener", parent, operation, param, null);
            }
        };
    }

    public static WebSocketChannel createTracedSocket(final WebSocketChannel socket, int parent) {
        return new WebSocketChannel() {

            @Override
            public void send(String json) {
                trace(() -> socket.send(json), "send", json);
            }

            @Override
            public void connect() {
                trace(socket::connect, "connect", null);
            }

            @Override
            public void disconnect() {
                trace(socket::disconnect, "disconnect", null);
            }

            // Same adapter as the listener's, but labelled "WebSocket" so channel calls and
            // listener events from one connector can be told apart in the log.
            public final void trace(ThrowingRunnable<RuntimeException> method, String operation, String param) {
                traceSync(() -> {
                    method.invoke();
                    return null;
                }, "WebSocket", parent, operation, param, null);
            }
        };
    }

    public static <TOut> Promise<TOut> startAsyncTrace(
            ThrowingCallable<Promise<TOut>, RuntimeException> promiseSupplier,
            String type, int parentId, String operation, String paramDescription,
            ThrowingFunction<TOut, String, RuntimeException> outputDescription) {
        // Parameters are tagged "Out:" and results "In:"; for example, send with "hi" on session 2
        // logs "AsyncWebSocketConnection 2: transmitAsync start Out: hi".
        log(type, parentId, operation + " start" + (paramDescription == null ? "" : " Out: " + paramDescription));

        return Async
                .flatten(() -> promiseSupplier.invoke())
                .recoverValue(failure -> {
                    // The failure is logged and then rethrown, so the returned promise still fails
                    // and the completion line is never written for it.
                    log(type, parentId, operation + " failed. " + failure);
                    throw failure;
                })
                .map(output -> {
                    // The result is described only for logging and is returned unchanged to the
                    // caller.
                    log(type, parentId, operation + " completed" + (outputDescription == null ? "" : " In: " + outputDescription.invoke(output)));
                    return output;
                });
    }

    public static <TOut> TOut traceSync(
            ThrowingCallable<TOut, RuntimeException> method,
            String type, int parentId, String operation, String paramDescription,
            ThrowingFunction<TOut, String, RuntimeException> outputDescription) {
        log(type, parentId, operation + " start" + (paramDescription == null ? "" : " Out: " + paramDescription));
        TOut output;
        try {
            // The start line is already written at this point, so a throwing call logs start and
            // failed but never completed.
            output = method.invoke();
        } catch (Exception e) {
            log(type, parentId, operation + " failed. " + e);
            // Rethrowing keeps the caller's exception behaviour identical to an untraced call.
            throw e;
        }
        log(type, parentId, operation + " completed" + (outputDescription == null ? "" : " In: " + outputDescription.invoke(output)));
        return output;
    }

    public static void log(final String type, final int id, String text) {
        // Lines read as type, id, then text, e.g. "WebSocket.Listener 0: onMessage start Out:
        // {...}".
        Logger.debug(TAG, type + " " + id + ": " + text);
    }
}
