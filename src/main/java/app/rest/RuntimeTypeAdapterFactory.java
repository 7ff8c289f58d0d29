/*
 * A Gson TypeAdapterFactory that only handles reads. Subtype registrations fill adaptersByName,
 * and Gson's create call builds an adapter for the base type that looks up those entries at read
 * time.
 */
package app.rest;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import functional.ThrowingFunction;

/**
 * Deserializes a polymorphic base type by reading a type name from the JSON object and delegating
 * to the adapter registered under that name. A JSON null reads as null.
 */
public class RuntimeTypeAdapterFactory implements TypeAdapterFactory {
    public final Class<?> baseType;
    public final ThrowingFunction<JsonObject, String, RuntimeException> nameResolver;
    public final Map<String, ThrowingFunction<Gson, TypeAdapter<?>, RuntimeException>> adaptersByName = new HashMap<>();

    public RuntimeTypeAdapterFactory(Class<?> baseType, ThrowingFunction<JsonObject, String, RuntimeException> nameResolver) {
        this.baseType = baseType;
        this.nameResolver = nameResolver;
    }

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Only the exact base type is handled; for any other type, including a registered subtype,
        // null tells Gson to try its other factories.
        if (!type.getType().equals(baseType)) {
            return null;
        }

        // nullSafe wraps the adapter, so JSON null never reaches read and null values are written
        // as null.
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter jsonWriter, T obj) {
                // Serializing a base-type instance through this adapter always throws.
                throw new UnsupportedOperationException();
            }

            @Override
            public T read(JsonReader jsonReader) throws IOException {
                // The whole value is buffered as a tree so the resolver can inspect fields before
                // a subtype is chosen; a value that is not an object throws IllegalStateException.
                JsonObject rawObj = gson.getAdapter(JsonElement.class).read(jsonReader).getAsJsonObject();
                String typeName = nameResolver.invoke(rawObj);

                if (typeName == null) {
                    return null;
                }

                // An unregistered type name gives null instead of an error.
                ThrowingFunction<Gson, TypeAdapter<?>, RuntimeException> adapterFactory = adaptersByName.get(typeName);
                if (adapterFactory == null) {
                    return null;
                }

                TypeAdapter<T> adapter = (TypeAdapter<T>) adapterFactory.invoke(gson);
                if (adapter == null) {
                    return null;
                }

                // The buffered tree is decoded again by the subtype adapter, so the type field is
                // read twice.
                return adapter.fromJsonTree(rawObj);
            }
        }.nullSafe();
    }

    public RuntimeTypeAdapterFactory registerSubtype(String typeName, Class<?> clazz) {
        // Gson resolves the adapter at read time, not at registration. Registering the same name
        // again replaces the earlier class.
        adaptersByName.put(typeName, (gson) -> gson.getAdapter(clazz));

        return this;
    }
}
