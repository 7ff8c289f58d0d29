package app.bootstrap;

import android.content.Context;

import net.dalsalix.mc.common.R;

/**
 * Builds the client configuration from string resources; values can be overridden before build().
 */
public class ClientConfigBuilder
{
    /**
     * Scope has no setter; assign this public field to override the resource value.
     */
    public String scope;
    public String clientId;
    public String redirectUri;

    public ClientConfigBuilder(Context context)
    {
        this.clientId = context.getString(R.string.client_id);
        this.scope = context.getString(R.string.scope);
        this.redirectUri = context.getString(R.string.sign_in_redirect_uri);
    }

    public ExtendedClientConfig build()
    {
        // Copied into locals so changes to the builder after build() do not alter a config already
        // returned.
        final String clientId = this.clientId;
        final String scope = this.scope;
        final String redirectUri = this.redirectUri;

        return new ExtendedClientConfig()
        {
            @Override
            public String getScope()
            {
                return scope;
            }

            @Override
            public String getClientId()
            {
                return clientId;
            }

            @Override
            public String getRedirectUri()
            {
                return redirectUri;
            }
        };
    }

    public ClientConfigBuilder setRedirectUri(String redirectUri)
    {
        this.redirectUri = redirectUri;
        return this;
    }

    public ClientConfigBuilder setClientId(String clientId)
    {
        this.clientId = clientId;
        return this;
    }
}
