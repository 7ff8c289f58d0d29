package app.ble;

import app.async.Promise;

import app.support.ConditionalAction;

import net.dalsalix.mc.model.CloudMessage;

/**
 * Provides the messaging token and the message streams.
 */
public interface CloudMessageSource
{
    /**
     * The token is only available through the promise, not synchronously.
     */
    Promise<String> getTokenAsync();
    ConditionalAction<CloudMessage> getCloudMessageStream();
    ConditionalAction<String> getStringStream();
}
