package app.bootstrap;

/**
 * Client identity settings; the scope is also parsed as a URI during storage migration.
 */
public interface ClientConfig
{
    String getScope();

    String getClientId();
}
