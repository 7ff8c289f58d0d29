/*
 * Rewrites a RestRequest and returns the request to send in its place.
 */
package app.rest;

public interface RequestInterceptor {
    RestRequest intercept(RestRequest request);
}
