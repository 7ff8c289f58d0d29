/*
 * Builds and shares two Gson instances. They differ only in how byte arrays appear in JSON: one
 * uses Base64 strings, the other hex strings. Both format Date values through DateUtils. Both also
 * deserialize WebSocketRequestFrame polymorphically, picking the concrete frame class from its
 * "type" field. The toJson and fromJson shortcuts always use the Base64 variant.
 */
package app.rest;

import android.util.Base64;

import app.support.DateUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import container.codec.ResponseParser;

import java.lang.reflect.Type;
import java.util.Date;

import net.dalsalix.mc.model.relay.WebSocketDataRequestFrame;
import net.dalsalix.mc.model.relay.WebSocketRequestFrame;
import net.dalsalix.mc.model.relay.WebSocketResultFrame;

public class JsonConverter {
    /**
     * Both instances are built once when the class loads and are then handed out by getGson.
     */
    public static final Gson base64Gson = createGson(false);
    public static final Gson hexGson = createGson(true);

    public static Gson createGson(boolean isHex) {
        // The byte[] encoding is the only setting that differs between the two instances.
        Object bytesTypeAdapter = isHex ? new ByteArrayAdapter() : new Base64ByteArrayAdapter();
        return new GsonBuilder()
                .registerTypeHierarchyAdapter(byte[].class, bytesTypeAdapter)
                .registerTypeAdapter(Date.class, new DateAdapter())
                .registerTypeAdapterFactory(new RuntimeTypeAdapterFactory(WebSocketRequestFrame.class, o -> o.has("type") ? o.get("type").getAsString() : null)
                        .registerSubtype("data", WebSocketDataRequestFrame.class)
                        .registerSubtype("result", WebSocketResultFrame.class))
                .create();
    }

    /**
     * This gson serializes byte[] fields as Base64 strings and Date values through their formatted string representations.
     *
     * @return the gson instance
     */
    public static Gson getGson() {
        return getGson(false);
    }

    /**
     * This gson serializes byte[] fields as either hex strings or Base64 strings (depending on isHex flag) and Date values through their formatted string representations.
     *
     * @return the gson instance
     */
    public static Gson getGson(boolean isHex) {
        // Callers get a shared instance rather than a fresh Gson.
        return isHex ? hexGson : base64Gson;
    }

    /**
     * Uses the Base64 variant, so byte arrays become Base64 strings.
     */
    public static String toJson(Object src) {
        return getGson().toJson(src);
    }

    public static <T> T fromJson(String json, Class<T> classOfT) {
        return getGson().fromJson(json, classOfT);
    }


    /**
     * Hex encoding and decoding are done by ResponseParser.
     */
    public static class ByteArrayAdapter implements JsonDeserializer<byte[]>, JsonSerializer<byte[]> {
        @Override
        public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // Whitespace is removed before decoding, so "0a 1b\n2c" decodes the same as "0a1b2c".
            return ResponseParser.decodeHex((json.getAsString().replaceAll("\\s", "")));
        }

        @Override
        public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(ResponseParser.encodeHex(src));
        }
    }

    public static class Base64ByteArrayAdapter implements JsonDeserializer<byte[]>, JsonSerializer<byte[]> {

        @Override
        public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // NO_WRAP means the encoded text has no line breaks, so each array is a single JSON
            // string.
            return Base64.decode(json.getAsString(), Base64.NO_WRAP);
        }

        @Override
        public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
            String result = Base64.encodeToString(src, Base64.NO_WRAP);

            return new JsonPrimitive(result);
        }
    }

    /**
     * Gson adapter to convert between {@link Date} objects and their string representations.
     */
    public static class DateAdapter implements JsonDeserializer<Date>, JsonSerializer<Date> {

        @Override
        public Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext json) {
            // A missing element or string becomes a null Date rather than a parse error; parsing
            // and formatting are done by DateUtils.
            if (jsonElement == null) {
                return null;
            }

            String dateString = jsonElement.getAsString();
            if (dateString == null) {
                return null;
            }

            return DateUtils.parseDate(dateString);
        }

        @Override
        public JsonElement serialize(Date date, Type type, JsonSerializationContext jsonSerializationContext) {
            // A null date produces a null element instead of a formatted string.
            if (date == null) {
                return null;
            }

            return new JsonPrimitive(DateUtils.formatDate(date));
        }
    }
}
