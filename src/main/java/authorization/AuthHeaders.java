package authorization;

import app.rest.Header;
import app.rest.Interceptors;
import app.rest.RequestInterceptor;
import app.rest.RestExecutor;

import java.util.Collections;

/**
 * Adds the bearer token to requests.
 */
public class AuthHeaders {

    /**
     * A null token gives an interceptor that leaves requests unchanged.
     */
    public static RequestInterceptor authorizationFor(String accessToken) {
        return Interceptors.headerInterceptor(accessToken == null ? null
                : Collections.singletonList(new Header("Authorization", "Bearer " + accessToken)));
    }

    public static RestExecutor withAuthorization(RestExecutor executor, String accessToken) {
        return executor.withInterceptor(authorizationFor(accessToken));
    }
}
