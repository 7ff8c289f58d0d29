package d1;

/**
 * Marks the client that describes this app to the server.
 */
public interface RemoteApi {
}
