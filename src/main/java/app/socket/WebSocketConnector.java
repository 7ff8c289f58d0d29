package app.socket;

import app.rest.RequestInterceptor;
import app.rest.RestRequest;

/**
 * Represents a factory for web socket channels.
 */
public interface WebSocketConnector {

  /**
   * Creates a web socket channel for the given request.
   *
   * @param request  The request.
   * @param listener  The listener that will be notified of web socket events.
   * @param timeout  The socket timeout, or null.
   */
  WebSocketChannel connect(RestRequest request, WebSocketChannel.WebSocketListener listener, Integer timeout);

  /**
   * Decorates the web socket connector with the given request interceptor.
   *
   * @param interceptor  The request interceptor.
   * @return The web socket connector.
   */
  WebSocketConnector withInterceptor(RequestInterceptor interceptor);
}
