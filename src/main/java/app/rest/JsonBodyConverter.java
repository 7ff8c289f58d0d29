/*
 * Supplies RestClient's body hooks for JSON. Outgoing bodies are serialized with the shared Gson
 * to UTF-8 bytes and marked as JSON, and response bytes are parsed with the same Gson into the
 * requested type.
 */
package app.rest;

import app.support.Logger;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

public class JsonBodyConverter extends RestClient {
    public static final String TAG2 = JsonBodyConverter.class.getSimpleName();

    public final Gson gson;

    public JsonBodyConverter() {
        this.gson = JsonConverter.getGson();
    }

    @Override
    public <TIn> void setBody(RestRequest.Builder builder, TIn body) {
        builder
                .setBody(toJsonBytes(body))
                .setAccept("application/json")
                .setAcceptCharset("utf-8")
                .setContentType("application/json;charset=UTF-8");
    }

    @Override
    public <TOut> TOut deserialize(byte[] bytes, Type t) {
        // Decodes with the platform default charset, whereas toJsonBytes always encodes UTF-8.
        return gson.fromJson(new String(bytes), t);
    }

    public final <TIn> byte[] toJsonBytes(TIn value) {
        // A null body yields null bytes, though setBody still sets the JSON headers.
        if (value == null) {
            return null;
        }
        try {
            return gson.toJson(value).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.errorWithThrowable(TAG2, "parseInput: parsing to json failed", e);
            e.printStackTrace();
            // Java guarantees UTF-8 support, so this empty-body fallback is not expected to run.
            return new byte[0];
        }
    }

}
