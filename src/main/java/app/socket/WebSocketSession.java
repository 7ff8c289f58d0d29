package app.socket;

import app.async.CancellationToken;
import app.async.Promise;

/**
 * Represents a connection to a remote web socket endpoint.
 */
public interface WebSocketSession {

  /**
   * Connects the web socket.
   * Fails if the web socket is not disconnected or if a connection is already pending.
   *
   * @return A promise that completes when the web socket is connected.
   */
  Promise<Void> connect(final CancellationToken token);

  /**
   * Disconnects the web socket.
   * Does nothing if the web socket is already disconnected.
   * If a connection is pending, it must be finished before it is closed.
   *
   * @return A promise that completes when the connection is closed and returns close information.
   */
  Promise<CloseInfo> close();

  /**
   * Sends data to the remote endpoint.
   * Fails if currently not connected or if a disconnection is pending.
   *
   * @return A promise that completes when the data has been sent.
   */
  Promise<Void> send(String data, CancellationToken token);

  /**
   * Receives data or disconnect from the remote endpoint.
   * Fails if currently not connected or if a disconnection is pending.
   *
   * @return A promise that completes when data is available from the remote endpoint.
   */
  Promise<String> receive(CancellationToken token);

  /**
   * Close code and reason for a closed connection. DefaultWebSocketConnector reports -1 and a null
   * reason when the server sent no close frame. DefaultWebSocketRequester treats only code 1000
   * with reason "ok" as success.
   */
  class CloseInfo {
    final public int code;
    final public String reason;

    public CloseInfo(int code, String reason) {
      this.code = code;
      this.reason = reason;
    }

    public int getCode()
    {
      return code;
    }

    public String getReason()
    {
      return reason;
    }
  }
}
