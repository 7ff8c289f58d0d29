package app.socket;

import app.async.CancellationToken;
import app.async.Promise;

import functional.ProgressCallback;

import d5.BleConnection;

import app.rest.RequestInterceptor;

/**
 * Transports relay requests to external web socket endpoints.
 */
public interface WebSocketRequester {

  /**
   * Sends a request to the remote web socket endpoint identified by url.
   * Runs the given data connection concurrently.
   *
   * @return The request response.
   */
  Promise<String> sendRequest(
      RequestInterceptor interceptor, BleConnection dataConnection, String url, Integer timeout,
      ProgressCallback<Float, RuntimeException> progressCallbackDispatcher,
      CancellationToken cancellationToken);
}
