/*
 * Owns the app's persistent stores and their versioned migration. The constructor opens a plain
 * config store, derives the key, then opens five encrypted preference stores for users, crypt
 * artifacts, grants, push packages and auth data, each behind a 100-entry cache. migrate() reads
 * the stored data version, runs legacy steps below version 5, calls upgrade on every store and
 * records version 5; a newer version throws. Listeners receive the user settings, user JSON,
 * refresh tokens and prefs gathered from the version-4 stores.
 */
package app.storage;

import android.content.Context;
import android.provider.Settings;

import com.google.gson.JsonObject;

import app.rest.JsonConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.Grant;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.PushPackage;
import net.dalsalix.mc.model.auth.AuthStorageData;

public class AppStorage
{
    public final Context context;

    public final Storage<String> configStorage;
    public final Storage<InternalUser> userStorage;
    public final Storage<CryptArtifacts> keyStorage;
    public final Storage<Grant> keyGrantStorage;
    public final Storage<PushPackage.List> pushPackageStorage;
    public final Storage<AuthStorageData> authStorage;

    /**
     * Computed once in the constructor and passed to each encrypted store and to the legacy
     * encrypted stores opened during migration.
     */
    public final String storageKey;
    /**
     * The stores that migrate() calls upgrade on; their order here is the order of those calls.
     */
    public final List<Storage<?>> allStorages;

    public AppStorage(Context context)
    {
        this.context = context;

        // A plain store, created before the key, that holds the dataVersion entry migrate() reads.
        this.configStorage = new CachedStorage<>(
                new SharedPreferencesStorage<>(context, "config", String.class),
                100);

        // The key has to exist before the encrypted stores below are built.
        this.storageKey = deriveKey(context, configStorage);
        this.userStorage = new CachedStorage<>(
                new EncryptedPrefs<>(context, "userE", InternalUser.class, storageKey),
                100);

        this.keyStorage = new CachedStorage<>(
                new EncryptedPrefs<>(context, "keyE", CryptArtifacts.class, storageKey),
                100);

        this.keyGrantStorage = new CachedStorage<>(
                new EncryptedPrefs<>(context, "keyGrantE", Grant.class, storageKey),
                100);

        this.pushPackageStorage = new CachedStorage<>(
                new EncryptedPrefs<>(context, "pushPackageE", PushPackage.List.class, storageKey),
                100);

        this.authStorage = new CachedStorage<>(
                new EncryptedPrefs<>(context, "authData", AuthStorageData.class, storageKey),
                100);

        this.allStorages =
                Arrays.asList(
                        configStorage, userStorage, keyStorage, keyGrantStorage, pushPackageStorage,
                        authStorage);
    }

    // Storage password derived from the device's Android ID.
    public static String deriveKey(Context context, Storage<String> configStorage)
    {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        return "pwd" + androidId;
    }

    public Storage<AuthStorageData> getAuthStorage()
    {
        return authStorage;
    }

    public Storage<CryptArtifacts> getKeyStorage()
    {
        return keyStorage;
    }

    public Storage<Grant> getKeyGrantStorage()
    {
        return keyGrantStorage;
    }

    public Storage<PushPackage.List> getPushPackageStorage()
    {
        return pushPackageStorage;
    }

    public Storage<InternalUser> getUserStorage()
    {
        return userStorage;
    }

    /**
     * The version is the string under dataVersion in namespace "", and 0 when absent. A stored "3"
     * skips the below-2 and below-3 steps, runs the below-5 step, calls upgrade(3) on every store
     * and writes "5". A stored "5" only rewrites "5". A stored "6" throws before anything is
     * written, and a non-numeric value throws NumberFormatException.
     */
    public void migrate(MigrationListener listener)
    {
        int version;
        String dataVersion = configStorage.get("", "dataVersion");

        if (dataVersion != null)
        {
            version = Integer.parseInt(dataVersion);
        }
        else
        {
            version = 0;
        }

        if (version < 5)
        {
            migrateLegacy(context, version, storageKey, listener);

            // Upgrades run after the legacy moves, so each store sees the data already moved into
            // it.
            for (Storage<?> storage : allStorages)
            {
                storage.upgrade(version);
            }
        }
        else if (version > 5)
        {
            throw new UnsupportedOperationException("Cannot downgrade storage.");
        }

        // Written on every successful call, even when nothing was migrated.
        configStorage.put("", "dataVersion", "5");
    }

    /**
     * Moves each listed key: it reads the key from source, writes it to target, then removes it
     * from source. A null key set returns at once.
     */
    public final <T> void copyEntries(Storage<T> source, Storage<T> target, String namespace, Set<String> keyNames)
    {
        if (keyNames == null)
        {
            return;
        }

        for (String keyName : keyNames)
        {
            T value = source.get(namespace, keyName);

            target.put(namespace, keyName, value);
            source.remove(namespace, keyName);
        }
    }

    /**
     * Every call here passes a SharedPreferencesStorage source, whose keys() is a fresh set, so
     * the removals inside copyEntries do not disturb the loop; the namespace is cleared
     * afterwards.
     */
    public final <T> void moveEntries(Storage<T> source, Storage<T> target, String namespace)
    {
        Set<String> keyNames = source.keys(namespace);
        copyEntries(source, target, namespace, keyNames);

        source.clear(namespace);
    }

    /**
     * The steps are cumulative, each running when oldVersion is below its threshold: 0 or 1 runs
     * all three blocks in order, 2 runs the last two, and 3 or 4 runs only the last.
     */
    public final void migrateLegacy(Context context, int oldVersion, String encryptedKey, MigrationListener listener)
    {
        // Below 2, old users and their keys are dropped: each user's mobile-ID namespace in the
        // key store is cleared, then the users themselves.
        if (oldVersion < 2)
        {
            // Clean up previous keys from previous version.
            List<InternalUser> users = userStorage.getAll("");
            for (InternalUser user : users)
            {
                this.keyStorage.clear(user.getMobileId());
            }

            this.userStorage.clear("");
        }

        // Below 3, the unencrypted stores move into encrypted ones: first the top-level entries,
        // then per-user namespaces, with keys under the mobile ID and grants under the user ID.
        if (oldVersion < 3)
        {
            Storage<String> configStorageV2 = new SharedPreferencesStorage<>(context, "config", String.class);
            Storage<JsonObject> userStorageV2 = new SharedPreferencesStorage<>(context, "user", JsonObject.class);
            Storage<JsonObject> userStorageV3 = new EncryptedPrefs<>(context, "userE", JsonObject.class, encryptedKey);
            Storage<CryptArtifacts> keyStorageV2 = new SharedPreferencesStorage<>(context, "key", CryptArtifacts.class);
            Storage<Grant> keyGrantStorageV2 = new SharedPreferencesStorage<>(context, "keyGrant", Grant.class);
            Storage<PushPackage.List> pushPackageStorageV2 = new SharedPreferencesStorage<>(context, "pushPackage", PushPackage.List.class);

            Set<String> keys = new HashSet<>(configStorageV2.keys(""));
            keys.remove("dataVersion");
            // Users go straight into a raw "userE" store as JSON. userStorage.getAll below
            // bypasses the cache and reads its delegate, which is opened with the same "userE"
            // name and key.
            moveEntries(userStorageV2, userStorageV3, "");
            moveEntries(keyStorageV2, keyStorage, "");
            moveEntries(keyGrantStorageV2, keyGrantStorage, "");
            moveEntries(pushPackageStorageV2, pushPackageStorage, "");

            List<InternalUser> users = userStorage.getAll("");
            for (InternalUser user : users)
            {
                moveEntries(keyStorageV2, keyStorage, user.getMobileId());
                moveEntries(keyGrantStorageV2, keyGrantStorage, user.getId());
            }
        }

        // Below 5, the version-4 stores are read and their values handed to the listener. Auth0
        // entries and prefs are cleared only after their listener call returns, so a throwing
        // listener leaves them in place.
        if (oldVersion < 5)
        {
            Storage<String> userSettingsStorageV4 = new EncryptedPrefs<>(context, "userSettingsE", String.class, encryptedKey);
            Storage<String> cookieStorageV4 = new EncryptedPrefs<>(context, "cookieE", String.class, encryptedKey);
            Storage<JsonObject> userStorageV4 = new EncryptedPrefs<>(context, "userE", JsonObject.class, encryptedKey);
            Storage<JsonObject> auth0StorageV4 = new EncryptedPrefs<>(context, "auth0E", JsonObject.class, encryptedKey);
            Storage<String> prefsStorageV4 = new EncryptedPrefs<>(context, "prefsE", String.class, encryptedKey);

            Map<String, Map<String, String>> userSettingsByUserId = new HashMap<>();

            // Cookies are dropped outright, before any user data is read.
            cookieStorageV4.clear("");

            List<JsonObject> userJsons = userStorageV4.getAll("");
            // Users with a null record, or with a missing or JSON-null id, are skipped, and their
            // settings namespace is left untouched.
            for (JsonObject userJson : userJsons)
            {
                if (userJson == null)
                {
                    continue;
                }

                String userId = userJson.has("id") && !userJson.get("id").isJsonNull() ? userJson.get("id").getAsString() : null;
                if (userId == null)
                {
                    continue;
                }

                Map<String, String> userSettings = new HashMap<>();

                Set<String> keys = userSettingsStorageV4.keys(userId);
                for (String key : keys)
                {
                    userSettings.put(key, userSettingsStorageV4.get(userId, key));
                }

                // Only users with at least one setting enter the map, and the settings callback
                // fires only when the map is non-empty.
                if (!userSettings.isEmpty())
                {
                    userSettingsByUserId.put(userId, userSettings);
                }

                userSettingsStorageV4.clear(userId);
            }

            if (!userSettingsByUserId.isEmpty() && listener != null)
            {
                listener.onUserSettingsMigrated(userSettingsByUserId);
            }

            List<String> userJsonList = new ArrayList<>();
            for (JsonObject userJson : userJsons)
            {
                if (userJson == null)
                {
                    continue;
                }

                String userId = userJson.has("id") && !userJson.get("id").isJsonNull() ? userJson.get("id").getAsString() : null;
                if (userId == null)
                {
                    continue;
                }

                // The ipUserName value is copied to email before the JSON is recorded for the
                // listener and converted to InternalUser; ipUserName stays in the JSON too.
                if (userJson.has("ipUserName"))
                {
                    userJson.add("email", userJson.get("ipUserName"));
                }

                userJsonList.add(userJson.toString());

                InternalUser user = JsonConverter.getGson().fromJson(userJson, InternalUser.class);
                this.userStorage.put("", userId, user);

                // Each migrated user gets a placeholder auth entry rather than real tokens; the
                // refresh tokens reach the listener instead.
                this.authStorage.put("", userId, new AuthStorageData("invalid-needs-refresh"));
            }

            Map<String, String> refreshTokenByUserId = new HashMap<>();
            // The map is keyed by each auth0 entry's own store key.
            Set<String> auth0Keys = auth0StorageV4.keys("");
            for (String auth0Key : auth0Keys)
            {
                JsonObject auth0Entry = auth0StorageV4.get("", auth0Key);
                String refreshToken = auth0Entry.get("refresh_token").getAsString();
                refreshTokenByUserId.put(auth0Key, refreshToken);
            }

            // Called whenever a listener exists, even with an empty list and map, unlike the
            // settings callback.
            if (listener != null)
            {
                listener.onAuthMigrated(userJsonList, refreshTokenByUserId);
            }

            auth0StorageV4.clear("");

            Set<String> prefsKeys = prefsStorageV4.keys("");
            Map<String, String> prefs = new HashMap<>();
            for (String prefsKey : prefsKeys)
            {
                String value = prefsStorageV4.get("", prefsKey);
                prefs.put(prefsKey, value);
            }

            if (listener != null)
            {
                listener.onPrefsMigrated(prefs);
            }

            prefsStorageV4.clear("");
        }
    }
}
