/*
 * Fetches the configuration with a bodiless GET to the config URL. When the config arrives, its
 * server timestamp is pushed into the server clock before the config is handed on. requestConfig
 * makes only the raw request, and fetchConfig adds the clock update.
 */
package app.ble;

import app.async.CancellationToken;
import app.async.Promise;

import app.rest.ApiUrls;
import app.rest.RequestSender;
import app.rest.RestExecutor;
import app.rest.RestRequest;

import h5.ServerClock;

import net.dalsalix.mc.model.Config;

public class ConfigFetcher implements ConfigService
{

    public final RequestSender requestSender;
    public final int dataVersionNumber;
    public final ApiUrls apiUrls;
    public final ServerClock timeSync;
    public final RestExecutor requestFilter;

    public ConfigFetcher(ServerClock timeSync, ApiUrls apiUrls, RequestSender requestSender, RestExecutor requestFilter, int dataVersionNumber) {
        this.timeSync = timeSync;
        this.apiUrls = apiUrls;
        this.requestSender = requestSender;
        this.requestFilter = requestFilter;
        this.dataVersionNumber = dataVersionNumber;
    }

    @Override
    public Promise<Config> fetchConfig(CancellationToken cancellationToken)
    {
        // The clock update runs in map, after the response has been decoded into a Config.
        return requestConfig(cancellationToken).map(this::applyServerTime);
    }

    private Config applyServerTime(Config config)
    {
        // A null config, or one without a timestamp, leaves the clock untouched and is still
        // returned as is.
        if (config != null && config.getNow() != null) {
            timeSync.setServerTime(config.getNow());
        }
        return config;
    }

    public final Promise<Config> requestConfig(CancellationToken cancellationToken) {
        String url = apiUrls.configUrl();
        // GET without a body, sent through requestSender.
        return requestSender.send(requestFilter, url, RestRequest.HttpMethod.GET, null, Config.class, cancellationToken);
    }
}
