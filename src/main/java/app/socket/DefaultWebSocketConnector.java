/*
 * Builds web socket channels on the com.neovisionaries web socket library. connect creates a
 * socket for the request URL and copies the request headers onto it. It also attaches an adapter
 * that turns library callbacks into WebSocketListener calls. The returned channel only wraps the
 * socket's send, asynchronous connect and disconnect, so no network traffic starts until its
 * connect is called. Connect failures and later socket errors both reach the listener as
 * NetworkRelatedError, and the read timeout is applied only once the socket is open.
 */
package app.socket;

import app.rest.Header;
import app.rest.Interceptors;
import app.rest.RequestInterceptor;
import app.rest.RestRequest;

import app.support.Logger;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.net.SocketException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import net.dalsalix.mc.model.ValidityError;

public class DefaultWebSocketConnector implements WebSocketConnector
{
  /**
   * Optional; when null the factory keeps the library's default TLS setup.
   */
  public final SSLContext sslContext;

  public static final String logTag = DefaultWebSocketConnector.class.getSimpleName();

  public DefaultWebSocketConnector(SSLContext sslContext)
  {
    this.sslContext = sslContext;
  }

  @Override
  public WebSocketConnector withInterceptor(RequestInterceptor interceptor)
  {
    // Decoration is handed to Interceptors with this connector as the one being wrapped.
    return Interceptors.withRequestTransform(this, interceptor);
  }

  @Override
  @lombok.SneakyThrows
  public WebSocketChannel connect(RestRequest request, WebSocketChannel.WebSocketListener listener, Integer timeout)
  {
    WebSocketFactory factory = new WebSocketFactory();

    if (sslContext != null) {
      factory.setSSLContext(sslContext);
    }

    final WebSocket socket;

    // createSocket only prepares the socket, so headers and the listener can still be added before
    // any connection is made.
    socket = factory.createSocket(request.getUrl());

    // add headers
    if (request.getHeaders() != null) {
      for (Header header : request.getHeaders()) {
        socket.addHeader(header.getName(), header.getValue());
      }
    }

    socket.addListener(new WebSocketAdapter() {

      @Override
      public void onConnected(WebSocket webSocket, Map<String, List<String>> headers) throws SocketException {
        listener.onOpen();

        // The timeout is set on the underlying socket after the handshake, as a read timeout in
        // milliseconds; null leaves the socket's own default.
        if (timeout != null)
          webSocket.getSocket().setSoTimeout(timeout);
      }

      @Override
      public void onDisconnected(WebSocket webSocket, WebSocketFrame serverFrame, WebSocketFrame clientFrame, boolean closedByServer) {
        // When no close frame came from the server, code -1 and a null reason are reported.
        listener.onClosed(
            serverFrame == null ? -1 : serverFrame.getCloseCode(),
            serverFrame == null ? null : serverFrame.getCloseReason());
      }

      @Override
      public void onConnectError(WebSocket webSocket, WebSocketException wse) {
        Logger.infoWithThrowable(getLogTag(), "Couldn't connect to web socket.", wse);
        listener.onError(ValidityError.NetworkRelatedError);
      }

      @Override
      public void onError(WebSocket webSocket, WebSocketException cause) {
        Logger.infoWithThrowable(getLogTag(), "Web socket error.", cause);
        listener.onError(ValidityError.NetworkRelatedError);
      }

      @Override
      public void onTextMessage(WebSocket webSocket, String message) {
        listener.onMessage(message);
      }

      @Override
      public void handleCallbackError(WebSocket socket, Throwable e) throws Exception {
        Logger.errorWithThrowable(getLogTag(), "Unhandled exception in web socket callback.", e);
        // Logs first, then lets the adapter's default callback-error handling run.
        super.handleCallbackError(socket, e);
      }
    });

    return new WebSocketChannel() {

      @Override
      public void send(String content) {
        socket.sendText(content);
      }

      @Override
      public void connect() {
        // Returns at once; the outcome arrives later through onConnected or onConnectError.
        socket.connectAsynchronously();
      }

      @Override
      public void disconnect() {
        socket.disconnect();
      }
    };
  }

  public static String getLogTag() {
    return logTag;
  }
}
