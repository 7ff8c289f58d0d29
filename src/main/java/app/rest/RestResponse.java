/*
 * An HTTP status code together with the raw response body bytes, where the body may be null.
 */
package app.rest;

public class RestResponse {
    public final int statusCode;
    public final byte[] body;

    public RestResponse(int statusCode, byte[] body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public byte[] getBody() {
        return body;
    }
}
