/*
 * Sends requests with JsonBodyConverter through HttpClientFactory's executor and checks how
 * answers become results or errors. A successful upload runs against StandInServer, with the ttcp
 * URL taken from ApiUrls built on the default client config. Error answers without a descriptor
 * come from a local com.sun HttpServer fixture that routes by path. The failure helper unwraps
 * each error to the ApiException's TkErrorDescriptor. @After stops whichever server a test
 * started.
 */
package app.rest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import api.ApiException;
import app.async.CancellationTokens;
import app.bootstrap.ClientConfigBuilder;
import com.tapkey.mobile.model.TkErrorDescriptor;
import net.dalsalix.mc.model.Config;
import net.dalsalix.mc.model.TtcpPackage;
import net.dalsalix.mc.model.relay.WebSocketRequestFrame;
import net.dalsalix.mc.model.relay.WebSocketResultFrame;
import standin.server.StandInServer;
import testing.Loops;

/**
 * RestClient as AppServicesBuilder joins it: JsonBodyConverter over HttpClientFactory's executor.
 */
@RunWith(RobolectricTestRunner.class)
public class RestClientTest {
    private final JsonBodyConverter client = new JsonBodyConverter();
    private final RestExecutor executor =
            new z4.HttpClientFactory(RuntimeEnvironment.getApplication()).createRestExecutor();
    private final ApiUrls urls = new ApiUrls(new ClientConfigBuilder(RuntimeEnvironment.getApplication()).build());
    private StandInServer server;
    private HttpServer fixture;

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
        if (fixture != null) {
            fixture.stop(0);
        }
    }

    private <T> T send(RestExecutor e, String url, RestRequest.HttpMethod method, Object body, Type type) throws Exception {
        return Loops.await(client.send(e, url, method, body, type, CancellationTokens.NEVER));
    }

    /**
     * Config.class is only a parse target; these requests are expected to fail before any body is
     * parsed.
     */
    private TkErrorDescriptor failure(RestExecutor e, String url, RestRequest.HttpMethod method) {
        Exception root = Loops.failure(client.send(e, url, method, null, Config.class, CancellationTokens.NEVER));
        assertTrue(String.valueOf(root), root instanceof ApiException);
        return ((ApiException) root).getErrorDescriptor();
    }

    @Test
    public void a204GivesNoResult() throws Exception {
        server = new StandInServer();
        server.start();

        // R11 answers 204: no result, even though no type is given to parse with.
        Date date = new Date(1700000000123L);
        // Bytes above 127 are included so the upload proves they reach the server unchanged.
        byte[] data = {1, 2, (byte) 0xfb, (byte) 0xff};
        // A null type is passed, so only the 204 status lets the client return no result without
        // parsing.
        Object none = send(executor, urls.ttcpUrl(), RestRequest.HttpMethod.PUT,
                Collections.singletonList(new TtcpPackage("Qk9YMQ==", date, "PassThrough", data)), null);
        assertNull(none);
        StandInServer.PassThroughUpload upload = server.getPassThroughUploads().get(0);
        assertEquals("Qk9YMQ==", upload.lockId);
        assertEquals(date, upload.date);
        // The recorded upload carries the lock id, date and data exactly as they were sent.
        assertArrayEquals(data, upload.data);
    }

    @Test
    public void aRelayFrameIsReadAsItsTypeAndANullAsNull() {
        // Gson from JsonConverter keeps a JSON null element as null and uses the "type" field to
        // pick the WebSocketResultFrame subtype.
        WebSocketRequestFrame[] frames = JsonConverter.getGson().fromJson("[null, {\"type\": \"result\"}]", WebSocketRequestFrame[].class);
        assertNull(frames[0]);
        assertTrue(String.valueOf(frames[1]), frames[1] instanceof WebSocketResultFrame);
    }

    @Test
    public void anErrorWithoutDescriptorBecomesUnauthorizedOrServerError() throws Exception {
        // The stand-in always sends a descriptor, so a plain server answers these.
        fixture = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fixture.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            // Routing: /empty401 gives 401, /nocode gives 400, /moved gives 302, and every other
            // path, /text included, gives 500.
            int status = path.equals("/empty401") ? 401 : path.equals("/nocode") ? 400 : path.equals("/moved") ? 302 : 500;
            // Only /nocode sends a JSON body without errorCode, and only /text sends plain text;
            // all other paths send an empty body.
            byte[] body = (path.equals("/nocode") ? "{\"message\":\"m\"}" : path.equals("/text") ? "oops" : "")
                    .getBytes(StandardCharsets.UTF_8);
            if (status == 302) {
                x.getResponseHeaders().set("Location", "/text");
            }
            // A length of -1 tells HttpServer there is no response body at all; otherwise the
            // exact length is sent.
            x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        fixture.start();
        String base = "http://127.0.0.1:" + fixture.getAddress().getPort();

        // An empty 401 body still yields the Unauthorized code.
        assertEquals("RestHandler.Unauthorized", failure(executor, base + "/empty401", RestRequest.HttpMethod.GET).getErrorCode());

        TkErrorDescriptor text = failure(executor, base + "/text", RestRequest.HttpMethod.GET);
        assertEquals("RestHandler.ServerError", text.getErrorCode());
        // With no descriptor, the raw body becomes the details, and the message includes the
        // status.
        assertEquals("oops", text.getDetails());
        assertTrue(text.getMessage(), text.getMessage().contains("500"));

        // A descriptor without errorCode counts as none.
        TkErrorDescriptor noCode = failure(executor, base + "/nocode", RestRequest.HttpMethod.GET);
        assertEquals("RestHandler.ServerError", noCode.getErrorCode());
        assertEquals("{\"message\":\"m\"}", noCode.getDetails());

        // Redirects are not followed: the 302 itself is the error.
        TkErrorDescriptor moved = failure(executor, base + "/moved", RestRequest.HttpMethod.GET);
        // If the 302 were followed to /text, the failure would be its 500; a message with 302
        // shows the redirect itself failed.
        assertTrue(moved.getMessage(), moved.getMessage().contains("302"));
    }
}
