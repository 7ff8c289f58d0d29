/*
 * Collects client id, base URI and BLE service UUID from string resources in the constructor, lets
 * setters or public fields replace them, and snapshots them into an ExtendedClientConfig on
 * build().
 */
package app.bootstrap;

import android.content.Context;

import net.dalsalix.mc.common.R;

/**
 * Builds the client configuration from string resources; values can be overridden before build().
 */
public class ClientConfigBuilder
{
    /**
     * The base URI has no setter; assign this public field to override the resource value.
     */
    public String baseUri;
    public String clientId;
    public String bleServiceUuid;

    public ClientConfigBuilder(Context context)
    {
        this.clientId = context.getString(R.string.client_id);
        this.baseUri = context.getString(R.string.scope);
        this.bleServiceUuid = context.getString(R.string.sign_in_redirect_uri);
    }

    /**
     * Copies the current field values into locals, so builder changes made after build() leave
     * configs already built unchanged; fields set to null stay null.
     */
    public ExtendedClientConfig build()
    {
        final String clientId = this.clientId;
        final String baseUri = this.baseUri;
        final String bleServiceUuid = this.bleServiceUuid;

        return new ExtendedClientConfig()
        {
            @Override
            public String getBaseUri()
            {
                return baseUri;
            }

            @Override
            public String getClientId()
            {
                return clientId;
            }

            @Override
            public String getBleServiceUuid()
            {
                return bleServiceUuid;
            }
        };
    }

    /**
     * Returns this so setters can be chained before build().
     */
    public ClientConfigBuilder setBleServiceUuid(String bleServiceUuid)
    {
        this.bleServiceUuid = bleServiceUuid;
        return this;
    }

    public ClientConfigBuilder setClientId(String clientId)
    {
        this.clientId = clientId;
        return this;
    }
}
