package app.ble;

import app.rest.ApiUrls;

import api.ClientFactory;

/**
 * Only stores the URLs and the client passed in.
 */
public class ApiClientFactory implements ClientFactory
{

    public final ApiUrls session;
    public final ApiClient apiClient;

    public ApiClientFactory(ApiUrls session, ApiClient apiClient)
    {
        this.session = session;
        this.apiClient = apiClient;
    }
}
