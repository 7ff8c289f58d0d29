/*
 * Stores typed values in Android shared preferences, one preferences file per table, with both
 * entry names and values AES-encrypted. The constructor derives two AES keys from a SHA-256 hash
 * of the password and namespace. put, get and remove encrypt the caller's key with the first key
 * to find the stored entry name, and values are stored as Gson JSON encrypted with the second key.
 * Before encryption each plaintext gets a prefix of namespace and table, plus the key for values,
 * and decrypt checks and strips that prefix.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import com.google.gson.Gson;

import app.rest.JsonConverter;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

//
// Storage backed by Android shared preferences, with AES-encrypted keys and values.
//
public class EncryptedPrefs<T> implements
        Storage<T> {

    public final String namespace;
    public final SecretKey keyEncryptionKey;
    public final SecretKey valueEncryptionKey;
    public final Context context;
    public final Class<T> valueType;

    /**
     * Used for every text-to-bytes conversion, in hashing and in both cipher directions; as a
     * mutable static, changing it affects all instances, including data already written.
     */
    public static String charsetName = "UTF-8";

    public EncryptedPrefs(Context context, String namespace, Class<T> valueType, String password) {
        // Without this check, the concatenation in deriveKeys would quietly hash the text "null"
        // as the password.
        if (password == null) {
            throw new IllegalArgumentException();
        }

        // URI-encoding turns any ';' in the namespace into %3B, so it cannot blur the
        // ';'-separated prefix fields; deriveKeys still receives the raw namespace.
        this.namespace = Uri.encode(namespace);
        this.context = context;
        this.valueType = valueType;

        // Derive two keys from the password and namespace by taking hash value
        SecretKey[] keys = deriveKeys(namespace, password);
        this.keyEncryptionKey = keys[0];
        this.valueEncryptionKey = keys[1];
    }

    /**
     * The 32-byte SHA-256 digest is split in two: bytes 0–15 form the AES-128 key for entry and
     * file names, bytes 16–31 the key for values.
     */
    public final SecretKey[] deriveKeys(String namespace, String password) {
        try {
            MessageDigest digester = MessageDigest.getInstance("SHA-256");
            digester.update(("pwd" + namespace + password).getBytes(charsetName));
            byte[] keyData = digester.digest();
            return new SecretKey[] {
                new SecretKeySpec(keyData, 0, 16, "AES"),
                new SecretKeySpec(keyData, 16, 16, "AES")
            };
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public final String decrypt(SecretKey key, String ivText, String cypherText) {
        try {
            Cipher decrypter = createCipher(key, Cipher.DECRYPT_MODE);
            byte [] textBytes = Base64.decode(cypherText, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            String plainTxt = new String(decrypter.doFinal(textBytes), charsetName);
    
            // A value copied under another key or table decrypts to text with a different prefix,
            // so it is rejected here instead of being returned.
            if (!plainTxt.startsWith(ivText)) {
                throw new RuntimeException();
            }
    
            return plainTxt.substring(ivText.length());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public final Cipher createCipher(SecretKey key, int mode) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV is fixed, so encrypting the same prefix and text always gives the same
            // output, which is what lets get and remove recompute the stored entry name.
            cipher.init(mode, key, new IvParameterSpec(new byte[16]));
            return cipher;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * use a encrypted key to derive a preference name
     */
    public final String prefsName(String tableName) {
        // Only the namespace is used as the prefix, so the same table name in two namespaces maps
        // to two different preference files.
        String encodedText = encrypt(keyEncryptionKey, this.namespace, tableName);
        return "data_" + Uri.encode(encodedText);
    }

    public final SharedPreferences getPrefs(String tableName) {
        String prefName = prefsName(tableName);

        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    public final String encrypt(SecretKey key, String ivText, String plainText) {
        try {
            Cipher encrypter = createCipher(key, Cipher.ENCRYPT_MODE);
            byte[] cypherText = encrypter.doFinal((ivText + plainText).getBytes(charsetName));
            return Base64.encodeToString(cypherText, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public final String buildPrefix(String tableName, String key) {
        // For example, namespace "my ns" and table "t" with key "k" give "my%20ns;t;k;". The key
        // itself is not encoded here.
        return this.namespace + ";" + Uri.encode(tableName) + ";" + key + ";";
    }

    public final String decryptKey(String tableName, String key) {
        String ivText = this.namespace + ";" + Uri.encode(tableName) + ";";
        return decrypt(keyEncryptionKey, ivText, key);
    }

    public final T deserialize(Gson gson, String tableName, String key, String value) {
        String json = decryptValue(tableName, key, value);
        if (json == null) {
            return null;
        }

        return gson.fromJson(json, valueType);
    }

    // ivText for value includes namespace, tableName and key
    public final String decryptValue(String tableName, String key, String value) {
        try {
            String ivText = buildPrefix(tableName, key);
            return decrypt(valueEncryptionKey, ivText, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Names are not bound to a key, since the key is the plaintext being encrypted, so only
     * namespace and table form the prefix.
     */
    public final String encryptKey(String tableName, String key) {
        String ivText = this.namespace + ";" + Uri.encode(tableName) + ";";
        return encrypt(keyEncryptionKey, ivText, key);
    }

    public final String encryptValue(String tableName, String key, String value) {
        String ivText = buildPrefix(tableName, key);
        return encrypt(valueEncryptionKey, ivText, value);
    }

    @Override
    public void clear(String tableName) {
        SharedPreferences.Editor editor = getPrefs(tableName).edit();

        editor.clear();
        editor.commit();
    }

    @Override
    public void put(String tableName, String key, T value) {
        Gson gson = JsonConverter.getGson();

        // A null value serializes to the JSON text "null", which Gson reads back as null, so get
        // returns null for it just as for a missing entry.
        String encryptedData = encryptValue(tableName, key, gson.toJson(value));
        String encryptKey = encryptKey(tableName, key);

        SharedPreferences.Editor editor = getPrefs(tableName).edit();

        editor.putString(encryptKey, encryptedData);
        editor.commit();
    }

    @Override
    public T get(String tableName, String key) {
        Gson gson = JsonConverter.getGson();
        String encryptKey = encryptKey(tableName, key);
        SharedPreferences prefs = getPrefs(tableName);

        // A missing entry yields null without any decryption.
        String encryptedData = prefs.getString(encryptKey, null);
        if (encryptedData == null) {
            return null;
        }

        return deserialize(gson, tableName, key, encryptedData);
    }

    @Override
    public void remove(String tableName, String key) {
        String encryptKey = encryptKey(tableName, key);
        SharedPreferences.Editor editor = getPrefs(tableName).edit();

        editor.remove(encryptKey);
        editor.commit();
    }

    @Override
    public java.util.Set<String> keys(String tableName) {
        Map<String, ?> map = getPrefs(tableName).getAll();
        Set<String> keys = map.keySet();

        java.util.HashSet<String> newSet = new HashSet<>();
        for (String key: keys) {
            // Each stored name is a deterministic encryption of one key, so distinct names decrypt
            // to distinct keys; a name not matching this table's prefix makes decrypt throw.
            newSet.add(decryptKey(tableName, key));
        }

        return newSet;
    }

    @Override
    public void upgrade(int version) {
    }

    @Override
    public List<T> getAll(String tableName) {
        Gson gson = JsonConverter.getGson();
        Map<String, ?> map = getPrefs(tableName).getAll();

        // Results follow the iteration order of the preferences map, not insertion order.
        List<T> list = new ArrayList<>(map.size());

        for(Map.Entry<String, ?> entry: map.entrySet()) {
            // The plain key is needed because each value's prefix includes it.
            String name = decryptKey(tableName, entry.getKey());

            T obj = deserialize(gson, tableName, name, (String) entry.getValue());

            list.add(obj);
        }

        return list;
    }
}
