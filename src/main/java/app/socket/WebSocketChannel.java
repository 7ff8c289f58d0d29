package app.socket;

import net.dalsalix.mc.model.ValidityError;

/**
 * Represents the transport part of a web socket connection.
 */
public interface WebSocketChannel {

  void disconnect();
  /**
   * DefaultWebSocketConnector's channel returns at once; the outcome arrives through
   * WebSocketListener.
   */
  void connect();
  void send(String message);

  /**
   * Represents an interface for handling events for web socket connections.
   */
  interface WebSocketListener {
    void onOpen();
    void onClosed(int code, String message);
    void onError(ValidityError error);
    void onMessage(String message);
  }
}
