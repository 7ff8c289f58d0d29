/*
 * Turns the callback-based WebSocketChannel into a promise-based session. Listener callbacks are
 * posted through the scheduler captured at creation into an AsyncQueue, and each wait in connect,
 * receive and close takes events from that queue through awaitEvents. The state field,
 * pendingConnection and closeInfo enforce call order: connect only from Disconnected, send and
 * receive only while Connected with no Disconnect seen, and close waits out a pending connect
 * first. Any Disconnect event taken during a wait stores its CloseInfo, so later sends, receives
 * and close observe it.
 */
package app.socket;

import app.async.Async;
import app.async.CancellationToken;
import app.async.CancellationTokens;
import app.async.LoopSignal;
import app.async.Promise;
import app.async.Scheduler;
import app.async.TraceException;

import app.async2.AsyncQueue;
import app.async2.AsyncScheduler;

import app.rest.RestRequest;

import app.support.ValueHolder;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import net.dalsalix.mc.model.ValidityError;

/**
 * Default {@link WebSocketSession} implementation.
 */
public class WebSocketSessionImpl implements WebSocketSession
{
  public final WebSocketChannel channel;
  public final AsyncQueue<SessionEvent> events;
  public ConnectionState state;
  /**
   * Set by the first Disconnect event taken in handleEvent or by close, and cleared when a new
   * connect begins.
   */
  public CloseInfo closeInfo;
  /**
   * Non-null while a connect is in progress; close waits on it and a second connect is refused.
   */
  public Promise<Void> pendingConnection;

  public WebSocketSessionImpl(WebSocketChannel channel, AsyncQueue<SessionEvent> events)
  {
    this.channel = channel;
    this.events = events;
    state = ConnectionState.Disconnected;
  }

  public static WebSocketSessionImpl create(WebSocketConnector connector, RestRequest request, Integer timeout)
  {
    // Captured here so callbacks, from whatever thread calls the listener, are put on the queue
    // through this scheduler.
    final Scheduler scheduler = AsyncScheduler.current();
    final AsyncQueue<SessionEvent> events = new AsyncQueue<>();

    WebSocketChannel channel =
        connector.connect(request, new WebSocketChannel.WebSocketListener() {
          @Override
          public void onOpen() {
            postEvent(EventType.Connect, null);
          }

          @Override
          public void onClosed(int code, String reason) {
            postEvent(EventType.Disconnect, new CloseInfo(code, reason));
          }

          @Override
          public void onError(ValidityError error) {
            postEvent(EventType.Error, error);
          }

          @Override
          public void onMessage(String message) {
            postEvent(EventType.Message, message);
          }

          private void postEvent(EventType type, Object payload) {
            final SessionEvent event = new SessionEvent(type, payload);
            scheduler.execute(() -> addEvent(events, event));
          }

          private static void addEvent(AsyncQueue<SessionEvent> events, SessionEvent event) {
            events.put(event);
          }
        }, timeout);

    return new WebSocketSessionImpl(channel, events);
  }

  public enum ConnectionState
  {
    Disconnected,
    ConnectionPending,
    Connected,
    DisconnectionPending
  }

  public enum EventType
  {
    Connect,
    Message,
    Disconnect,
    Error
  }

  public static class SessionEvent
  {
    public final EventType type;
    public final Object payload;

    public SessionEvent(EventType type, Object payload)
    {
      this.type = type;
      this.payload = payload;
    }

    public static Object getPayload(SessionEvent event)
    {
      return event.payload;
    }

    public static EventType getType(SessionEvent event)
    {
      return event.type;
    }
  }

  /**
   * Linear scan with Objects.equals, so a null element matches a null entry.
   */
  public static <T> boolean containsElement(T[] array, T element)
  {
    for (T e : array) {
      if (Objects.equals(e, element))
        return true;
    }

    return false;
  }

  @Override
  public Promise<CloseInfo> close() {
    return Async.flatten(() -> getPendingConnection())
        .thenCompose(v -> beginDisconnect(v));
  }

  private Promise<Void> getPendingConnection() {
    if (pendingConnection != null)
      return pendingConnection;
    else
      return Async.completedVoid();
  }

  private Promise<CloseInfo> beginDisconnect(Void v) {
    // A connect still pending at this point fails the close. Disconnected or already disconnecting
    // succeeds with null rather than any stored close info.
    switch (state) {
      case ConnectionPending:
        return Async.failure(new IllegalStateException());
      case Connected:
        state = ConnectionState.DisconnectionPending;
        // The channel disconnect runs in the background, and state returns to Disconnected whether
        // or not close info arrives.
        return Async.runInBackground(() -> disconnectTransport())
            .thenCompose(v1 -> getCloseInfo(v1))
            .onFinally(() -> setDisconnected());
      case Disconnected:
      case DisconnectionPending:
      default:
        return Async.success(null);
    }
  }

  private Object disconnectTransport() {
    channel.disconnect();
    return null;
  }

  private Promise<CloseInfo> getCloseInfo(Object _unused) {
    final Promise<CloseInfo> result;

    if (closeInfo != null) {
      result = Async.success(closeInfo);
    }
    else {
      // With no Disconnect seen yet, waits non-strictly for up to 5000 ms, skipping other events
      // until a Disconnect arrives or the token is cancelled.
      result = awaitEvents(false, CancellationTokens.afterDelay(5000), EventType.Disconnect)
          .map(event -> storeCloseInfo(event));
    }

    return result;
  }

  private CloseInfo storeCloseInfo(SessionEvent event)
  {
    return closeInfo = (CloseInfo) SessionEvent.getPayload(event);
  }

  private void setDisconnected() {
    state = ConnectionState.Disconnected;
  }

  @Override
  public Promise<Void> connect(final CancellationToken cancellationToken) {
    if (pendingConnection != null) {
      return Async.failure(new IllegalStateException("connection already pending"));
    }

    // A refused start leaves the live connection alone; only a started connect is cleaned up.
    final Promise<Void> result = Async.call(() -> beginConnect())
        .thenCompose(v -> awaitConnectEvent(cancellationToken, v)
            .recover(failure -> cleanupFailedConnect(failure)))
        .map(v -> onConnected(v));

    // Stored after the chain is built; clearPendingConnection compares identity, so only this
    // attempt clears it.
    pendingConnection = result;

    // The caller gets the onFinally-wrapped promise, while close waits on the unwrapped one stored
    // above.
    return result.onFinally(() -> clearPendingConnection(result));
  }

  private Object beginConnect() throws IOException {
    if (state != ConnectionState.Disconnected)
      throw new IOException("already connected");

    // Reset so that checkConnected reflects only this connection and not a previous close.
    closeInfo = null;

    channel.connect();
    // State becomes ConnectionPending only after channel.connect returns; if that call throws,
    // state stays Disconnected.
    state = ConnectionState.ConnectionPending;

    return null;
  }

  private Promise<Void> awaitConnectEvent(CancellationToken cancellationToken, Object v) {
    // Strict wait: a Disconnect, an Error or a stray Message before Connect fails the connect, and
    // cleanupFailedConnect then disconnects the channel.
    return awaitEvents(true, cancellationToken, EventType.Connect).toVoid();
  }

  private Void onConnected(Void v) {
    state = ConnectionState.Connected;
    return null;
  }

  private void clearPendingConnection(Promise<Void> result) {
    if (pendingConnection == result) {
      pendingConnection = null;
    }
  }

  private Promise<Void> cleanupFailedConnect(TraceException failure) {
    return Async.runInBackground(() -> disconnectOnFailure())
        .recoverValue(v -> ignoreError(v)).map(v -> failConnect(failure, v));
  }

  private static Object ignoreError(TraceException error) {
    return null;
  }

  private Object disconnectOnFailure()
  {
    channel.disconnect();
    return null;
  }

  private Void failConnect(TraceException failure, Object v) throws TraceException {
    state = ConnectionState.Disconnected;
    throw failure;
  }

  @Override
  public Promise<Void> send(String content, CancellationToken cancellationToken) {
    return Async.flatten(() -> awaitConnectedForSend())
        .thenCompose(v -> sendTextAfterCheck(content, v));
  }

  private Promise<Void> awaitConnectedForSend() {
    return awaitConnected();
  }

  private Promise<Void> sendTextAfterCheck(String content, Void v) {
    return Async.runInBackground(() -> sendText(content));
  }

  private Void sendText(String s)
  {
    channel.send(s);
    return null;
  }

  @Override
  public Promise<String> receive(CancellationToken cancellationToken) {
    // Resolves with the message text, or null when the server closes. That Disconnect also sets
    // closeInfo, so the next send or receive fails with "disconnected".
    return Async.flatten(() -> awaitConnectedForReceive())
        .thenCompose(o -> awaitMessageOrDisconnect(cancellationToken, o))
        .map(event -> getMessage(event));
  }

  private Promise<Void> awaitConnectedForReceive() {
    return awaitConnected();
  }

  private Promise<SessionEvent> awaitMessageOrDisconnect(CancellationToken ct, Void v) {
    return awaitEvents(true, ct, EventType.Message, EventType.Disconnect);
  }

  private static String getMessage(SessionEvent event) {
    switch (SessionEvent.getType(event)) {
      case Message:
        return (String) SessionEvent.getPayload(event);
      case Disconnect:
        return null;
      default:
        throw new IllegalStateException();
    }
  }

  public final Promise<Void> awaitConnected() {
    return Async.call(() -> checkConnected());
  }

  private Void checkConnected() throws IOException
  {
    if (state != ConnectionState.Connected) {
      throw new IOException("not connected");
    }

    if (closeInfo != null) {
      throw new IOException("disconnected");
    }

    return null;
  }

  public final Promise<SessionEvent> awaitEvents(
      final boolean strict, final CancellationToken token, EventType... types) {
    final ValueHolder<SessionEvent> result = new ValueHolder<>();

    // Takes one event per iteration until handleEvent returns Break; the matching event leaves the
    // loop through the holder.
    return Async.loop(() -> awaitEventsInternal(token, types, strict, result))
        .map(v -> extractEvent(result, v));
  }

  private static SessionEvent extractEvent(ValueHolder<SessionEvent> result, Void v)
  {
    return result.value;
  }

  private Promise<LoopSignal> awaitEventsInternal(
      final CancellationToken token, final EventType[] types, final boolean strict,
      final ValueHolder<SessionEvent> resultHolder) {
    return Async.flatten(() -> nextEvent(token))
        .map(maybeEvent -> handleEvent(types, strict, token, resultHolder, maybeEvent));
  }

  private Promise<ValueHolder<SessionEvent>> nextEvent(CancellationToken ct)
  {
    return events.take(null, ct);
  }

  private LoopSignal handleEvent(final EventType[] types, final boolean strict, final CancellationToken token, final ValueHolder<SessionEvent> resultHolder, ValueHolder<SessionEvent> maybeEvent)
      throws IOException, WebSocketException {
    if (maybeEvent == null) {
      throw new IllegalStateException();
    }

    switch (SessionEvent.getType(maybeEvent.value)) {
      case Disconnect:
        // Recorded before matching, so every wait, strict or not, leaves closeInfo set after a
        // disconnect.
        closeInfo = (CloseInfo) SessionEvent.getPayload(maybeEvent.value);
        break;
    }

    if (containsElement(types, SessionEvent.getType(maybeEvent.value))) {
      resultHolder.value = maybeEvent.value;
      return LoopSignal.Break;
    }

    // Strict waits fail on any event not asked for, and non-strict ones drop it and loop again
    // after a cancellation check. For example, a strict wait for Connect that takes an Error with
    // NetworkRelatedError throws a WebSocketException carrying it.
    if (strict) {
      switch (SessionEvent.getType(maybeEvent.value)) {
        case Disconnect:
          throw new IOException("disconnected");
        case Error:
          throw new WebSocketException(
              (ValidityError) SessionEvent.getPayload(maybeEvent.value),
              "web socket error '" + SessionEvent.getPayload(maybeEvent.value) + "'");
        default:
          throw new IOException(
              "unexpected web socket event '" + SessionEvent.getType(maybeEvent.value) + "' while expecting " +
                  Arrays.toString(types));
      }
    }

    token.throwIfCancelled();
    return LoopSignal.Continue;
  }
}
