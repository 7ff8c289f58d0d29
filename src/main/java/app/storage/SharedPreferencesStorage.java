/*
 * Stores values as Gson JSON strings in Android SharedPreferences, with one preference file per
 * namespace named from a prefix and the encoded namespace. Each write commits synchronously, and
 * reads parse the stored string back into the value type, giving null for a missing key.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.gson.Gson;

import app.rest.JsonConverter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SharedPreferencesStorage<T> implements Storage<T>
{
    public final String namePrefix;
    public final Context context;
    public final Class<T> valueType;

    public SharedPreferencesStorage(Context context, String namePrefix, Class<T> valueType)
    {
        this.namePrefix = namePrefix;
        this.context = context;
        this.valueType = valueType;
    }

    @Override
    public void remove(String namespace, String key)
    {
        SharedPreferences.Editor editor = prefs(namespace).edit();
        editor.remove(key);

        // commit() writes synchronously before returning, unlike apply().
        editor.commit();
    }

    @Override
    public T get(String namespace, String key)
    {
        Gson gson = JsonConverter.getGson();

        SharedPreferences prefs = prefs(namespace);

        String stringValue = prefs.getString(key, null);

        return parse(gson, stringValue);
    }

    @Override
    public Set<String> keys(String namespace)
    {
        SharedPreferences prefs = prefs(namespace);

        // Returns a fresh set rather than a live view, so callers can change it or remove entries
        // while iterating.
        return new HashSet<>(prefs.getAll().keySet());
    }

    @Override
    public void clear(String namespace)
    {
        SharedPreferences.Editor editor = prefs(namespace).edit();
        editor.clear();

        editor.commit();
    }

    @Override
    public void put(String namespace, String key, T value)
    {
        String stringValue = JsonConverter.getGson().toJson(value);

        SharedPreferences.Editor editor = prefs(namespace).edit();
        editor.putString(key, stringValue);

        editor.commit();
    }

    @Override
    public List<T> getAll(String namespace)
    {
        Gson gson = JsonConverter.getGson();

        SharedPreferences prefs = prefs(namespace);

        Map<String, ?> all = prefs.getAll();

        // The order follows the preference map and is not defined.
        List<T> result = new ArrayList<>(all.size());

        for (Map.Entry<String, ?> entry : all.entrySet())
        {
            // Every stored value has to be a String as written by put; any other type throws
            // ClassCastException.
            String stringValue = (String)entry.getValue();

            T value = parse(gson, stringValue);

            result.add(value);
        }

        return result;

    }

    public final T parse(Gson gson, String stringValue)
    {
        // A null string maps to null without calling Gson.
        return stringValue != null ? gson.fromJson(stringValue, this.valueType) : null;
    }

    @Override
    public void upgrade(int oldVersion)
    {
        // Nothing to do.
    }

    public final String prefsName(String namespace)
    {
        // Prefix "key" with namespace "u 1" gives file "key-u%201"; the empty namespace gives
        // "key-".
        return namePrefix + "-" + Uri.encode(namespace);
    }

    public final SharedPreferences prefs(String namespace)
    {
        String prefsName = prefsName(namespace);
        return this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }
}
