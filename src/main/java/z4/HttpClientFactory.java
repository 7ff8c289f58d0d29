/*
 * Builds one client interceptor in the constructor and attaches it to each REST executor and web
 * socket connector this factory creates. The interceptor carries the app version string and the
 * device's OS release, SDK level, manufacturer and model. Each create call builds a new executor
 * or connector, and all of them share that one interceptor.
 */
package z4;

import android.app.Application;
import android.os.Build;

import app.rest.HttpRestExecutor;
import app.rest.Interceptors;
import app.rest.LoggingInterceptor;
import app.rest.RequestInterceptor;
import app.rest.RestExecutor;
import app.rest.UrlConnectionTransport;

import app.socket.DefaultWebSocketConnector;
import app.socket.WebSocketConnector;

import net.dalsalix.mc.common.R;

/**
 * Builds the HTTP executor and the web socket connector. Both add the client-info and language
 * headers to every request.
 */
public class HttpClientFactory {
    private final RequestInterceptor clientInterceptor;

    public HttpClientFactory(Application application) {
        // The device and version values are read only once, here, so every executor and connector
        // from this factory sends identical client details.
        this.clientInterceptor = Interceptors.createClientInterceptor(
                "Android",
                application.getString(R.string.app_version),
                "Android " + Build.VERSION.RELEASE,
                Build.VERSION.SDK_INT,
                Build.MANUFACTURER + " " + Build.MODEL);
    }

    public RestExecutor createRestExecutor() {
        return new HttpRestExecutor(new LoggingInterceptor(new UrlConnectionTransport(null)))
                .withInterceptor(clientInterceptor);
    }

    public WebSocketConnector createWebSocketConnector() {
        return new DefaultWebSocketConnector(null).withInterceptor(clientInterceptor);
    }
}
