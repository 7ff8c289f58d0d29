/*
 * Holds an API URL set and an API client together so both can be handed out as a single
 * ClientFactory.
 */
package app.ble;

import app.rest.ApiUrls;

import api.ClientFactory;

public class ApiClientFactory implements ClientFactory
{

    public final ApiUrls apiUrls;
    public final ApiClient apiClient;

    public ApiClientFactory(ApiUrls apiUrls, ApiClient apiClient)
    {
        this.apiUrls = apiUrls;
        this.apiClient = apiClient;
    }
}
