/*
 * Checked exception pairing a ValidityError with a message; WebSocketSessionImpl throws it when an
 * Error event ends a strict wait.
 */
package app.socket;

import net.dalsalix.mc.model.ValidityError;

/**
 * Signals web socket specific errors.
 */
public class WebSocketException extends Exception
{

  public final ValidityError validityError;

  public WebSocketException(ValidityError validityError, String message)
  {
    super(message);
    this.validityError = validityError;
  }

}
