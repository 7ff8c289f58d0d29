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

    public static String charsetName = "UTF-8";

    public EncryptedPrefs(Context context, String namespace, Class<T> valueType, String password) {
        if (password == null) {
            throw new IllegalArgumentException();
        }

        this.namespace = Uri.encode(namespace);
        this.context = context;
        this.valueType = valueType;

        // Derive two keys from the password and namespace by taking hash value
        SecretKey[] keys = deriveKeys(namespace, password);
        this.keyEncryptionKey = keys[0];
        this.valueEncryptionKey = keys[1];
    }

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
            cipher.init(mode, key, new IvParameterSpec(new byte[16]));
            return cipher;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * use a encrypted key to derive a preference name
     */
    public final String prefsName(String key) {
        String encodedText = encrypt(keyEncryptionKey, this.namespace, key);
        return "data_" + Uri.encode(encodedText);
    }

    public final SharedPreferences getPrefs(String key) {
        String prefName = prefsName(key);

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

    public final String buildPrefix(String key1, String key2) {
        return this.namespace + ";" + Uri.encode(key1) + ";" + key2 + ";";
    }

    public final String decryptKey(String ivText, String key) {
        ivText = this.namespace + ";" + Uri.encode(ivText) + ";";
        return decrypt(keyEncryptionKey, ivText, key);
    }

    public final T deserialize(Gson gson, String key1, String key2, String value) {
        String json = decryptValue(key1, key2, value);
        if (json == null) {
            return null;
        }

        return gson.fromJson(json, valueType);
    }

    // ivText for value includes namespace, tableName and key
    public final String decryptValue(String key1, String key2, String value) {
        try {
            String ivText = buildPrefix(key1, key2);
            return decrypt(valueEncryptionKey, ivText, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public final String encryptKey(String ivText, String key) {
        ivText = this.namespace + ";" + Uri.encode(ivText) + ";";
        return encrypt(keyEncryptionKey, ivText, key);
    }

    public final String encryptValue(String key1, String key2, String value) {
        String ivText = buildPrefix(key1, key2);
        return encrypt(valueEncryptionKey, ivText, value);
    }

    @Override
    public void clear(String key1) {
        SharedPreferences.Editor editor = getPrefs(key1).edit();

        editor.clear();
        editor.commit();
    }

    @Override
    public void put(String key1, String key2, T value) {
        Gson gson = JsonConverter.getGson();

        String encryptedData = encryptValue(key1, key2, gson.toJson(value));
        String encryptKey = encryptKey(key1, key2);

        SharedPreferences.Editor editor = getPrefs(key1).edit();

        editor.putString(encryptKey, encryptedData);
        editor.commit();
    }

    @Override
    public T get(String key1, String key2) {
        Gson gson = JsonConverter.getGson();
        String encryptKey = encryptKey(key1, key2);
        SharedPreferences prefs = getPrefs(key1);

        String encryptedData = prefs.getString(encryptKey, null);
        if (encryptedData == null) {
            return null;
        }

        return deserialize(gson, key1, key2, encryptedData);
    }

    @Override
    public void remove(String key1, String key2) {
        String encryptKey = encryptKey(key1, key2);
        SharedPreferences.Editor editor = getPrefs(key1).edit();

        editor.remove(encryptKey);
        editor.commit();
    }

    @Override
    public java.util.Set<String> keys(String key1) {
        Map<String, ?> map = getPrefs(key1).getAll();
        Set<String> keys = map.keySet();

        java.util.HashSet<String> newSet = new HashSet<>();
        for (String key: keys) {
            newSet.add(decryptKey(key1, key));
        }

        return newSet;
    }

    @Override
    public void upgrade(int version) {
    }

    @Override
    public List<T> getAll(String key1) {
        Gson gson = JsonConverter.getGson();
        Map<String, ?> map = getPrefs(key1).getAll();

        List<T> list = new ArrayList<>(map.size());

        for(Map.Entry<String, ?> entry: map.entrySet()) {
            String name = decryptKey(key1, entry.getKey());

            T obj = deserialize(gson, key1, name, (String) entry.getValue());

            list.add(obj);
        }

        return list;
    }
}
