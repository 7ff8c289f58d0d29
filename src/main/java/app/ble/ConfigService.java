/*
 * Contract for loading the configuration asynchronously, cancellable through the given token.
 */
package app.ble;

import app.async.CancellationToken;
import app.async.Promise;

import net.dalsalix.mc.model.Config;

/**
 * Fetches the configuration.
 */
public interface ConfigService
{
    Promise<Config> fetchConfig(CancellationToken cancellationToken);
}
