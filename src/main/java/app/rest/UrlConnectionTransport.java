/*
 * Carries out a RestRequest synchronously with HttpURLConnection. The connection may use a
 * supplied SSLContext, and a cancellation token can abort it. The request method, standard headers
 * and custom headers are set first, then timeouts, and the body is written last. Any body from the
 * response or error stream is read in full. A cancel callback disconnects the connection while the
 * call is running and is removed again afterwards. Every failure is rethrown without being
 * wrapped.
 */
package app.rest;

import app.async.CancelHandle;
import app.async.CancellationToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class UrlConnectionTransport implements HttpTransport {
    public final SSLContext sslContext;

    public UrlConnectionTransport(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    /**
     * Runs from the cancel callback, so a failure while disconnecting must not escape into the
     * code that cancels.
     */
    public static void disconnectQuietly(HttpURLConnection connection) {
        try {
            connection.disconnect();
        } catch (RuntimeException e) {
            // failures while disconnecting are ignored
        }
    }

    @Override
    public RestResponse execute(RestRequest request, CancellationToken cancellationToken) {
        try {
            URL url = new URL(request.getUrl());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            if (connection instanceof HttpsURLConnection || !"http".equals(url.getProtocol())) {
                // non-http connections use the configured SSL context, if any
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) connection;
                // Without an SSL context the connection keeps its default socket factory.
                if (sslContext != null) {
                    httpsURLConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                }
            }

            String accept = request.getAccept();
            byte[] body = request.getBody();
            String contentType = request.getContentType();
            String acceptCharSet = request.getAcceptCharset();

            // GET is the starting value, and the switch changes it for the other methods. A null
            // method makes the switch throw NullPointerException.
            String methodString = "GET";
            switch (request.getMethod()) {
                case POST:
                    methodString = "POST";
                    break;
                case DELETE:
                    methodString = "DELETE";
                    break;
                case PATCH:
                    methodString = "PATCH";
                    break;
                case PUT:
                    methodString = "PUT";
                    break;
            }
            connection.setRequestMethod(methodString);

            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            if (contentType != null) {
                connection.setRequestProperty("Content-Type", contentType);
            }

            if (acceptCharSet != null) {
                connection.setRequestProperty("Accept-Charset", acceptCharSet);
            }

            if (request.getHeaders() != null) {
                for (Header header : request.getHeaders()) {
                    // setRequestProperty replaces an earlier value with the same name, so a custom
                    // header overrides Accept, Content-Type or Accept-Charset set above.
                    connection.setRequestProperty(header.getName(), header.getValue());
                }
            }

            // Connecting may take up to 3 seconds and each read may wait up to 30 seconds.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(30000);
            // Redirects are not followed, so a 3xx status is passed back as the response.
            connection.setInstanceFollowRedirects(false);

            // Checked before the callback is registered, so a request that is already cancelled
            // never starts network I/O.
            cancellationToken.throwIfCancelled();

            // Disconnecting makes blocking connect, write or read calls fail, which is how
            // cancelling interrupts a request in progress.
            CancelHandle cancelHandle = cancellationToken.register(() -> {
                disconnectQuietly(connection);
            }, false);

            try {
                if (body != null) {
                    connection.setDoOutput(true);
                    OutputStream os = connection.getOutputStream();
                    os.write(body);
                    os.flush();
                    os.close();
                }

                // Sends the request if the body write has not done so already, and waits for the
                // status line.
                int responseCode = connection.getResponseCode();
                byte[] responseBody = null;
                {
                    InputStream is;
                    // getInputStream throws for error statuses, so the body of a 4xx or 5xx
                    // response is read from the error stream instead, which may be null.
                    try {
                        is = connection.getInputStream();
                    } catch (IOException e) {
                        is = connection.getErrorStream();
                    }

                    if (is != null) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();

                        // Reads in chunks of 16 KiB until the stream ends, gathering the whole
                        // body in memory.
                        byte[] buffer = new byte[16384];

                        int readBytes;
                        while ((readBytes = is.read(buffer, 0, buffer.length)) != -1) {
                            baos.write(buffer, 0, readBytes);
                        }

                        baos.flush();
                        responseBody = baos.toByteArray();
                    }
                }

                return new RestResponse(responseCode, responseBody);
            } catch (IOException e) {
                // An IOException caused by the cancel-triggered disconnect is reported as
                // cancellation rather than as an I/O error.
                cancellationToken.throwIfCancelled();
                throw e;
            } finally {
                // The cancel callback is removed on every path, so a later cancel cannot
                // disconnect a finished connection.
                cancelHandle.close();
            }
        } catch (Throwable e) {
            // sneakyThrow rethrows checked exceptions unchanged even though execute does not
            // declare them.
            throw sneakyThrow(e);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
