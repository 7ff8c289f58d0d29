/*
 * Logs on through a session service whose REST executor is swapped for a wrapper around
 * HttpClientFactory's executor. As soon as a request to a /Mobiles URL passes through, the wrapper
 * invalidates the token "late" on StandInServer, so logon fails partway through. The test then
 * checks that the failure reaches the caller as an ApiException with code Unauthorized, and that
 * no auth record or user id is left behind.
 */
package app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import api.ApiException;
import app.async.CancellationToken;
import app.async.CancellationTokens;
import app.async.Promise;
import app.bootstrap.AppServicesBuilder;
import app.rest.Interceptors;
import app.rest.RequestInterceptor;
import app.rest.RestExecutor;
import app.rest.RestRequest;
import app.rest.RestResponse;
import app.storage.AppStorage;
import d1.SessionService;
import standin.server.StandInServer;
import testing.Loops;

/** Logon through the session service AppServicesBuilder builds, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LogonTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final StandInServer server = new StandInServer();

    @Before
    public void start() throws Exception {
        server.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void a401IsTheCallersErrorAndLeavesNothingStored() throws Exception {
        // The server refuses "late" only from its mobile registration (R3) on, after user info (R2).
        AppServicesBuilder builder = new AppServicesBuilder(app);
        // The real executor still sends every request; the wrapper only adds the invalidation step
        // in front of it.
        RestExecutor real = new z4.HttpClientFactory(app).createRestExecutor();
        builder.restExecutor = new RestExecutor() {
            @Override
            public RestExecutor withInterceptor(RequestInterceptor interceptor) {
                // Interceptors are wrapped around this wrapper, not around real, so requests the
                // builder decorates still pass the /Mobiles check.
                return Interceptors.withAsyncRequestTransform(this, interceptor);
            }

            @Override
            public Promise<RestResponse> execute(RestRequest request, CancellationToken token) {
                if (request.getUrl().contains("/Mobiles")) {
                    // The token is invalidated before the request is forwarded, so this very
                    // request is refused.
                    server.invalidateToken("late");
                }
                return real.execute(request, token);
            }
        };
        SessionService session = builder.build().getSessionService();

        Exception refused = Loops.failure(session.logon("late", CancellationTokens.NEVER));
        assertTrue(String.valueOf(refused), refused instanceof ApiException);
        // The error code comes from the server's descriptor, unchanged by the session service.
        assertEquals("Unauthorized", ((ApiException) refused).getErrorDescriptor().getErrorCode());
        // No auth record is kept for the user id the server derives from the token.
        assertNull(new AppStorage(app).getAuthStorage().get("", StandInServer.userIdFor("late")));
        assertTrue(session.getUserIds().isEmpty());
    }
}
