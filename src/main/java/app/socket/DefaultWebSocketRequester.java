/*
 * Runs one relay request. It opens a web socket session to the URL and a data connection together,
 * then loops receiving JSON frames from the server. Each data-request frame is written to the data
 * connection, and the bytes read back are sent to the server as a response frame. A result frame
 * is held until the server closes. Both connections are then closed in parallel, and the close
 * code and reason decide whether the result value or an ErrorDescriptorException comes out. Shared
 * state travels in ValueHolder objects passed down the promise chain: the close info and the
 * result frame.
 */
package app.socket;

import app.async.Async;
import app.async.CancellationToken;
import app.async.LoopSignal;
import app.async.Promise;
import app.async.TraceException;

import functional.ProgressCallback;

import d5.BleConnection;

import app.error.ErrorDescriptorException;

import app.rest.JsonConverter;
import app.rest.RequestInterceptor;
import app.rest.RestRequest;

import app.support.Logger;
import app.support.ValueHolder;

import com.tapkey.mobile.model.TkErrorDescriptor;

import java.io.IOException;
import java.util.List;

import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.model.relay.WebSocketDataRequestFrame;
import net.dalsalix.mc.model.relay.WebSocketRequestFrame;
import net.dalsalix.mc.model.relay.WebSocketResponseFrame;
import net.dalsalix.mc.model.relay.WebSocketResultFrame;

public class DefaultWebSocketRequester implements WebSocketRequester {

  public final WebSocketConnector connector;

  /**
   * Static, so it affects every instance; when set, both the connector and the created session are
   * wrapped by WebSocketTracer.
   */
  public static boolean tracingEnabled = false;

  public DefaultWebSocketRequester(WebSocketConnector connector)
  {
    this.connector = connector;
  }

  @Override
  public Promise<String> sendRequest(
      RequestInterceptor interceptor, BleConnection dataConnection, String url,
      Integer timeout, ProgressCallback<Float, RuntimeException> callbackDispatcher,
      CancellationToken cancellationToken) {
    // Filled by storeClose during closeAll and read by extractResult; stays empty if closing the
    // session failed.
    final ValueHolder<WebSocketSession.CloseInfo> close = new ValueHolder<>();

    return Async.call(() -> openConnection(url, interceptor, timeout))
        .thenCompose(session -> runRequest(
            cancellationToken, dataConnection, callbackDispatcher, close, session))
        .map(frame -> extractResult(close, frame));
  }

  private WebSocketSession openConnection(
      String url, RequestInterceptor interceptor, Integer timeout) {
    final RestRequest request = new RestRequest.Builder().setUrl(url).build();
    WebSocketConnector target = connector;

    if (tracingEnabled) {
      // Tracing wraps the raw connector before the interceptor is applied, so the interceptor's
      // decoration sits outermost.
      target = WebSocketTracer.wrapFactory(target);
    }

    if (interceptor != null)
      target = target.withInterceptor(interceptor);

    // Only builds the session and its channel; nothing is connected until connectBoth runs.
    WebSocketSession result = WebSocketSessionImpl.create(target, request, timeout);

    if (tracingEnabled) {
      result = WebSocketTracer.wrapConnection(result);
    }

    return result;
  }

  private static Promise<WebSocketResultFrame> runRequest(
      CancellationToken cancellationToken, BleConnection dataConnection,
      ProgressCallback<Float, RuntimeException> callbackDispatcher,
      ValueHolder<WebSocketSession.CloseInfo> close, WebSocketSession session) {
    // closeAll is chained after the receive loop, and it fills the close holder that extractResult
    // reads in the next step.
    return Async.flatten(() -> connectBoth(session, cancellationToken, dataConnection))
        .thenCompose(t -> sendAndReceive(
            session, cancellationToken, callbackDispatcher, dataConnection, t))
        .thenVoid(() -> closeAll(session, close, dataConnection));
  }

  /**
   * The concrete frame class produced here, result or data request, decides the branch taken in
   * handleFrame.
   */
  public static WebSocketRequestFrame parseRequestFrame(String message) {
    return JsonConverter.fromJson(message, WebSocketRequestFrame.class);
  }

  private static String extractResult(
      ValueHolder<WebSocketSession.CloseInfo> close, WebSocketResultFrame frame) {
    final String closeReason = close.value != null ? close.value.getReason() : null;
    final int closeCode = close.value != null ? close.value.getCode() : -1;

    // Only a normal closure, code 1000 with reason exactly "ok", counts as success. For example,
    // code 1000 with a null reason, or -1 when no close info was stored, falls through to error
    // handling.
    final boolean isOk = closeCode == 1000 && "ok".equals(closeReason);

    if (isOk) {
      // A successful close without a result frame, or with a null result, yields null.
      return frame != null && frame.getResult() != null ? frame.getResult().getAsString() : null;
    }

    ValidityError validityError = null;

    if (closeReason != null) {
      try {
        // The close reason is read as a ValidityError constant name; an unknown name is logged and
        // falls back to ServerSideError below.
        validityError = ValidityError.valueOf(closeReason);
      }
      catch (IllegalArgumentException ex) {
        Logger.warn(logTag, "Couldn't parse response code '" + closeReason + "'.");
      }
    }

    if (validityError == null)
      validityError = ValidityError.ServerSideError;

    // A result frame carrying a TkErrorDescriptor takes precedence over the error derived from the
    // close reason.
    final TkErrorDescriptor descriptor = parseErrorDescriptor(validityError, frame);

    throw new ErrorDescriptorException(descriptor);
  }

  public static final String logTag = DefaultWebSocketRequester.class.getSimpleName();

  private static Promise<Void> closeAll(
      WebSocketSession session, ValueHolder<WebSocketSession.CloseInfo> close,
      BleConnection dataConnection)
  {
    // Each close failure is logged and replaced by null, so pairOf still waits for both and this
    // step does not fail because of them.
    final Promise<Object> sessionClosed = Async.flatten(() -> closeSession(session))
        .map(v -> storeClose(close, v))
        .recoverValue(err -> logDisconnectFailure(err));

    final Promise<Void> dataClosed = Async.flatten(() -> closeData(dataConnection))
        .recoverValue(err -> logDataDisconnectFailure(err));

    return Async.pairOf(sessionClosed, dataClosed).toVoid();
  }

  private static Promise<WebSocketSession.CloseInfo> closeSession(WebSocketSession session)
  {
    return session.close();
  }

  private static Promise<Void> closeData(BleConnection dataConnection)
  {
    return dataConnection.disconnect();
  }

  private static Object storeClose(
      ValueHolder<WebSocketSession.CloseInfo> close, WebSocketSession.CloseInfo closeInfo)
  {
    // Side effect that makes the close info visible to extractResult; the returned null is
    // discarded.
    close.value = closeInfo;
    return null;
  }

  private static Void logDataDisconnectFailure(TraceException err) {
    Logger.error(logTag, "couldn't disconnect data connection");
    return null;
  }

  private static Object logDisconnectFailure(TraceException err) {
    Logger.error(logTag, "couldn't disconnect websocket connection");
    return null;
  }

  private static Promise<LoopSignal> receiveLoop(
      final WebSocketSession session,
      final CancellationToken token, final ValueHolder<WebSocketResultFrame> result,
      final ProgressCallback<Float, RuntimeException> progressCallbackDispatcher,
      final BleConnection dataConnection) {
    // One loop iteration. A receive failure is rethrown unless a result frame has already arrived;
    // in that case it becomes a null message, which parseFrame passes through and handleFrame
    // turns into Break.
    return Async.flatten(() -> receive(session, token))
        .recoverValue(v -> logPostResultError(result, v))
        .map(message -> parseFrame(progressCallbackDispatcher, message))
        .thenCompose(frame -> handleFrame(result, dataConnection, token, session, frame))
        .map(signal -> afterFrame(token, signal));
  }

  private static WebSocketRequestFrame parseFrame(
      ProgressCallback<Float, RuntimeException> progressCallbackDispatcher, String frame)
  {
    // Null means the server closed or a post-result error was ignored; it ends the loop in
    // handleFrame.
    if (frame == null) {
      return null;
    }

    WebSocketRequestFrame parsed;

    try {
      parsed = parseRequestFrame(frame);
    }
    catch (Exception e) {
      Logger.errorWithThrowable(logTag, "Couldn't parse received message.", e);
      // Any parse failure ends the request as TransportProtocolError, with no result frame
      // available for the descriptor.
      throw createError(ValidityError.TransportProtocolError, null);
    }

    if (progressCallbackDispatcher != null)
      progressCallbackDispatcher.invoke(parsed.getProgress());

    return parsed;
  }

  private static Promise<String> receive(WebSocketSession s, CancellationToken ct)
  {
    return s.receive(ct);
  }

  private static Promise<Void> sendText(WebSocketSession s, String data, CancellationToken ct)
  {
    return s.send(data, ct);
  }

  private static Promise<LoopSignal> handleFrame(
      final ValueHolder<WebSocketResultFrame> result, final BleConnection dataConnection,
      CancellationToken token, WebSocketSession session, WebSocketRequestFrame frame) {
    // Order matters: null ends the loop, and any frame after the result frame fails the request. A
    // result frame is stored and the loop keeps going until the server closes; every other frame
    // is cast to a data request.
    if (frame == null) {
      return Async.success(LoopSignal.Break);
    }
    else if (result.value != null) {
      return Async.failure(new IllegalStateException(
          "received data after result frame was received"));
    }
    else if (frame instanceof WebSocketResultFrame) {
      result.value = (WebSocketResultFrame) frame;
      return Async.success(LoopSignal.Continue);
    }
    else {
      WebSocketDataRequestFrame dataFrame = (WebSocketDataRequestFrame) frame;
      final ValueHolder<ValidityError> error = new ValueHolder<>();

      // Writes the data, then awaits one read. If either fails with an IOException at its root, a
      // PermError response is sent instead, and the error is remembered so that checkResult fails
      // the request only after the server has been told.
      return Async.flatten(() -> sendData(dataConnection, dataFrame, token))
          .thenCompose(v -> awaitData(dataConnection, token, v))
          .map(rsp -> toResponseFrame(rsp))
          .recoverValue(err -> handleTransceiveError(error, err))
          .map(rsp -> responseToString(rsp))
          .thenCompose(data -> sendTextOrFail(session, token, data))
          .map(v -> checkResult(error, v));
    }
  }

  private static LoopSignal afterFrame(CancellationToken token, LoopSignal signal)
  {
    // Cancellation is checked only when the loop continues; Break is returned even if the token
    // was cancelled.
    if (signal == LoopSignal.Continue)
      token.throwIfCancelled();

    return signal;
  }

  private static Promise<Void> sendTextOrFail(
      WebSocketSession session, CancellationToken cancellationToken,
      String data) {
    return Async.flatten(() -> sendText(session, data, cancellationToken))
        .recoverValue(err -> failTransmit(err));
  }

  private static LoopSignal checkResult(ValueHolder<ValidityError> error, Void v)
  {
    if (error.value != null) {
      throw createError(error.value, null);
    }

    return LoopSignal.Continue;
  }

  private static String responseToString(WebSocketResponseFrame rsp)
  {
    return describeResponse(rsp);
  }

  private static WebSocketResponseFrame handleTransceiveError(
      ValueHolder<ValidityError> error, TraceException value) throws TraceException
  {
    // Failures without an IOException at their root propagate unchanged and skip the PermError
    // response.
    if (!(value.getRootException() instanceof IOException))
      throw value;

    Logger.debugWithThrowable(logTag, "Couldn't transceive data; aborting", value);

    // Remembered rather than thrown so the PermError response still reaches the server first.
    error.value = ValidityError.LockCommunicationError;

    return new WebSocketResponseFrame(
        WebSocketResponseFrame.ResponseFrameState.PermError);
  }

  private static Promise<byte[]> awaitData(BleConnection dataConnection, CancellationToken token, Void v)
  {
    return dataConnection.read(token);
  }

  private static Promise<Void> sendData(
      BleConnection dataConnection, WebSocketDataRequestFrame frame, CancellationToken token)
  {
    return dataConnection.write(frame.getData(), token);
  }

  private static Void failTransmit(TraceException value)
  {
    Logger.debugWithThrowable(logTag, "Couldn't transmit response frame via websocket.", value);
    throw createError(ValidityError.NetworkRelatedError, null);
  }

  public static ErrorDescriptorException createError(ValidityError error, WebSocketResultFrame frame)
  {
    TkErrorDescriptor errorDescriptor = parseErrorDescriptor(error, frame);
    return new ErrorDescriptorException(errorDescriptor);
  }

  public static TkErrorDescriptor parseErrorDescriptor(ValidityError error, WebSocketResultFrame frame)
  {
    // The descriptor is decoded from the frame only when a result is present and resultType is
    // exactly "TkErrorDescriptor". Otherwise it is built from the error's name, using Generic when
    // error is null.
    if (frame != null && frame.getResult() != null
        && "TkErrorDescriptor".equals(frame.getResultType())) {
      return JsonConverter.getGson().getAdapter(TkErrorDescriptor.class).fromJsonTree(frame.getResult());
    }
    else {
      return new TkErrorDescriptor(
          (error != null ? error : ValidityError.Generic).toString(), null, null);
    }
  }

  private static Promise<Void> startReceiveLoop(
      final WebSocketSession session, final CancellationToken token,
      final ValueHolder<WebSocketResultFrame> result,
      final ProgressCallback<Float, RuntimeException> progressCallbackDispatcher,
      final BleConnection dataConnection, Void v) {
    // Async.loop repeats receiveLoop until an iteration yields Break; the result holder is shared
    // across iterations.
    return Async.loop(
        () -> receiveLoop(session, token, result, progressCallbackDispatcher, dataConnection));
  }

  private static WebSocketResponseFrame toResponseFrame(byte[] data) {
    return new WebSocketResponseFrame(data);
  }

  private static WebSocketResultFrame getResultFrame(
      ValueHolder<WebSocketResultFrame> result, Void v)
  {
    return result.value;
  }

  public static String describeResponse(WebSocketResponseFrame frame) {
    return JsonConverter.toJson(frame);
  }

  private static Promise<WebSocketResultFrame> sendAndReceive(
      WebSocketSession session, CancellationToken cancellationToken,
      ProgressCallback<Float, RuntimeException> callbackDispatcher,
      BleConnection dataConnection,
      List<Void> connected) {
    // Set by handleFrame; stays null if the server closes without a result frame, leaving
    // extractResult to decide from the close info alone.
    final ValueHolder<WebSocketResultFrame> result = new ValueHolder<>();

    return Async.voidWithFlag(false)
        .thenCompose(v -> startReceiveLoop(
            session, cancellationToken, result, callbackDispatcher, dataConnection, v))
        .map(v -> getResultFrame(result, v));
  }

  private static Promise<List<Void>> connectBoth(
      WebSocketSession session, CancellationToken cancellationToken, BleConnection dataConnection)
  {
    // Both connections are started at once; the list of their Void results is passed on but not
    // used.
    return Async.pairOf(
        session.connect(cancellationToken),
        dataConnection.connect(cancellationToken));
  }

  private static String logPostResultError(
      ValueHolder<WebSocketResultFrame> result, TraceException ex) throws TraceException
  {
    // After a result frame, receive errors are only logged; before it they fail the request.
    if (result.value != null) {
      Logger.warnWithThrowable(
          logTag, "Received an error after the result frame. Ignoring.", ex);
    }
    else {
      throw ex;
    }

    return null;
  }
}
