package app.rest;

import android.net.Uri;

public class UrlBuilder {

    public Uri.Builder builder;

    /**
     * baseUri is taken as an already-encoded path and used verbatim. appendPath escapes its segment,
     * while appendEncodedPath does not.
     */
    public UrlBuilder(String baseUri) {
        this.builder = new Uri.Builder().encodedPath(baseUri);
    }

    public UrlBuilder appendEncodedPath(String path) {
        builder.appendEncodedPath(path);
        return this;
    }

    public UrlBuilder appendPath(String path) {
        builder.appendPath(path);
        return this;
    }

    public UrlBuilder appendQueryParameter(String key, String value) {
        builder.appendQueryParameter(key, value);
        return this;
    }

    @Override
    public String toString() {
        // Builds a fresh Uri from the current state each time, so the builder can still be
        // extended afterwards.
        return builder.build().toString();
    }

}
