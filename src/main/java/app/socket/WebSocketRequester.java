package app.socket;

import app.async.CancellationToken;
import app.async.Promise;

import app.callback.ProgressCallback;

import app.data.CommandListener;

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
      RequestInterceptor interceptor, CommandListener dataConnection, String url, Integer timeout,
      ProgressCallback<Float, RuntimeException> progressCallbackDispatcher,
      CancellationToken cancellationToken);
}
