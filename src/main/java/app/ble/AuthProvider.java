/*
 * Supplies per-user authorization, either as a request interceptor or as a wrapped executor.
 */
package app.ble;

import app.rest.RequestInterceptor;
import app.rest.RestExecutor;

public interface AuthProvider {
    RequestInterceptor authorizationFor(String userId);
    RestExecutor withAuthorization(RestExecutor baseRequest, String userId);
}
