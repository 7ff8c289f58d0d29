/*
 * An immutable description of one HTTP request, and a Builder for it. The Builder can start empty
 * or from an existing request; it fills fields step by step and then creates a RestRequest.
 * Builder.from followed by changes is how a request is altered, since RestRequest itself has no
 * setters.
 */
package app.rest;

import java.util.ArrayList;
import java.util.List;

public class RestRequest {
    public final HttpMethod method;
    public final String url;
    public final String contentType;
    public final String accept;
    public final String acceptCharset;
    /**
     * The constructor stores the header list and body array as given, without copying them.
     */
    public final byte[] body;
    public final String query;
    public final List<Header> headers;

    public RestRequest(String url, HttpMethod method, String contentType, String query, String accept, String acceptCharset, List<Header> headers, byte[] body) {
        this.url = url;
        this.method = method;
        this.contentType = contentType;
        this.query = query;
        this.accept = accept;
        this.acceptCharset = acceptCharset;
        this.headers = headers;
        this.body = body;
    }

    public String getUrl() {
        return url;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public String getContentType() {
        return contentType;
    }

    public String getQuery() {
        return query;
    }

    public List<Header> getHeaders() {
        return headers;
    }

    public String getAccept() {
        return accept;
    }

    public String getAcceptCharset() {
        return acceptCharset;
    }

    public byte[] getBody() {
        return body;
    }

    /**
     * UrlConnectionTransport sends these names as the HTTP method.
     */
    public enum HttpMethod {
        GET,
        DELETE,
        PUT,
        POST,
        PATCH
    }

    public static class Builder {
        public HttpMethod method;
        public String url;
        public String query;
        public String contentType;
        public List<Header> headers;
        public String accept;
        public String acceptCharset;
        public byte[] body;

        /**
         * Copies every field. setHeaders makes a new list, so headers added to the new builder
         * leave the source request's list untouched.
         */
        public static Builder from(RestRequest restRequest) {
            return new Builder()
                    .setUrl(restRequest.getUrl())
                    .setMethod(restRequest.getMethod())
                    .setContentType(restRequest.getContentType())
                    .setQuery(restRequest.getQuery())
                    .setAccept(restRequest.getAccept())
                    .setAcceptCharset(restRequest.getAcceptCharset())
                    .setHeaders(restRequest.getHeaders())
                    .setBody(restRequest.getBody());
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setMethod(HttpMethod method) {
            this.method = method;
            return this;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }


        public Builder setQuery(String query) {
            this.query = query;
            return this;
        }

        public Builder setHeaders(List<Header> headers) {
            // A null list keeps headers unset, which the transport treats as no extra headers.
            if (headers == null) {
                this.headers = null;
            } else {
                this.headers = new ArrayList<>(headers);
            }
            return this;
        }

        public Builder addHeaders(List<Header> headers) {
            // Appends to any headers already present. A null argument throws NullPointerException
            // in the for-each.
            for (Header header : headers) {
                addHeader(header);
            }

            return this;
        }

        public Builder addHeader(Header header) {
            // The list is created lazily, so a builder with no headers keeps headers null.
            if (this.headers == null) {
                this.headers = new ArrayList<>();
            }
            // Duplicates are kept in order. The transport sets them one after another, so for a
            // repeated name the last value wins.
            this.headers.add(header);
            return this;
        }

        public Builder setAccept(String accept) {
            this.accept = accept;
            return this;
        }

        public Builder setAcceptCharset(String acceptCharset) {
            this.acceptCharset = acceptCharset;
            return this;
        }

        public Builder setBody(byte[] body) {
            this.body = body;
            return this;
        }

        public RestRequest build() {
            // The built request shares this builder's header list and body array, so headers added
            // to this builder afterwards also show up in the built request.
            return new RestRequest(url, method, contentType, query, accept, acceptCharset, headers, body);
        }
    }
}
