package api;

/**
 * Marks the factory that hands out the API client.
 */
public interface ClientFactory {
}
