package app.bootstrap;

/**
 * Client identity settings; the base URI is also parsed as a URI during storage migration.
 */
public interface ClientConfig
{
    String getBaseUri();

    String getClientId();
}
