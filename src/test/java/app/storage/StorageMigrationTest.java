/*
 * Writes legacy data into plain SharedPreferences and EncryptedPrefs stores, then runs
 * AppServicesBuilder.build() with a Recorder registered as migration listener. Afterwards it reads
 * AppStorage to check which records survived, that the legacy stores are empty and what
 * dataVersion holds. The Recorder's list shows which listener callbacks ran, in what order and
 * with what arguments. The three tests start from no version, from version 4 and from version 6.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.bootstrap.AppServicesBuilder;
import net.dalsalix.mc.model.InternalUser;

/** AppStorage.migrate as AppServicesBuilder.build() runs it, on legacy data written as older versions left it. */
@RunWith(RobolectricTestRunner.class)
public class StorageMigrationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();

    /**
     * Each argument is appended in call order, so one list equality checks which callbacks ran,
     * their order and their data; onAuthMigrated adds two entries.
     */
    private static final class Recorder implements MigrationListener {
        final List<Object> calls = new ArrayList<>();

        @Override
        public void onAuthMigrated(List<String> userJsons, Map<String, String> refreshTokenByUserId) {
            calls.add(userJsons);
            calls.add(refreshTokenByUserId);
        }

        @Override
        public void onPrefsMigrated(Map<String, String> prefs) {
            calls.add(prefs);
        }

        @Override
        public void onUserSettingsMigrated(Map<String, Map<String, String>> userSettingsByUserId) {
            calls.add(userSettingsByUserId);
        }
    }

    private void build() {
        AppServicesBuilder builder = new AppServicesBuilder(app);
        builder.listeners.add(recorder);
        builder.build();
    }

    private void plain(String prefs, String key, String json) {
        // commit writes synchronously, so the legacy data exists before build() runs.
        app.getSharedPreferences(prefs, 0).edit().putString(key, json).commit();
    }

    private <T> EncryptedPrefs<T> encrypted(String name, Class<T> type) {
        // The same storageKey AppStorage uses, so the migration can read these stores and the test
        // can read them afterwards.
        return new EncryptedPrefs<>(app, name, type, new AppStorage(app).storageKey);
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    public void unversionedDataDropsEncryptedUsersAndMovesThePlainStores() throws Exception {
        // Encrypted user u0 and its key under mobile m0 are expected to be dropped.
        encrypted("userE", JsonObject.class).put("", "u0", json("{\"id\":\"u0\",\"mobileId\":\"m0\"}"));
        encrypted("keyE", JsonObject.class).put("m0", "a0", json("{\"id\":\"a0\"}"));
        // Plain stores are keyed by a prefix plus the owning user or mobile id; all of u1's data
        // is expected to move into AppStorage.
        plain("user-", "u1", "{\"id\":\"u1\",\"mobileId\":\"m1\",\"ipUserName\":\"a@b\"}");
        plain("key-m1", "a1", "{\"id\":\"a1\",\"lockId\":\"Qk9YMQ==\"}");
        plain("keyGrant-u1", "g1", "{\"id\":\"g1\"}");
        plain("pushPackage-", "Qk9YMQ==", "[{\"id\":\"p1\",\"record\":\"AQI=\"}]");

        build();

        AppStorage storage = new AppStorage(app);
        List<InternalUser> users = storage.getUserStorage().getAll("");
        assertEquals(1, users.size());
        assertEquals("u1", users.get(0).getId());
        assertEquals("m1", users.get(0).getMobileId());
        // The legacy ipUserName becomes the email.
        assertEquals("a@b", users.get(0).getEmail());
        assertTrue(storage.getKeyStorage().keys("m0").isEmpty());
        assertEquals("Qk9YMQ==", storage.getKeyStorage().get("m1", "a1").getLockId());
        assertEquals("g1", storage.getKeyGrantStorage().get("u1", "g1").getId());
        // Reads the second byte of the migrated push record.
        assertEquals(2, storage.getPushPackageStorage().get("", "Qk9YMQ==").get(0).getRecord()[1]);
        // The migrated auth entry holds the fixed access token "invalid-needs-refresh".
        assertEquals("invalid-needs-refresh", storage.getAuthStorage().get("", "u1").getAccessToken());
        for (String legacy : new String[] {"user-", "key-m1", "keyGrant-u1", "pushPackage-"}) {
            assertTrue(legacy, app.getSharedPreferences(legacy, 0).getAll().isEmpty());
        }
        // The run ends with dataVersion set to "5".
        assertEquals("5", storage.configStorage.get("", "dataVersion"));
    }

    @Test
    public void version4RunsOnlyTheLastStepAndHandsSettingsTokensAndPrefsToTheListeners() throws Exception {
        // Starting at version 4, only the step to 5 runs.
        new AppStorage(app).configStorage.put("", "dataVersion", "4");
        encrypted("userE", JsonObject.class).put("", "u1", json("{\"id\":\"u1\",\"mobileId\":\"m1\",\"ipUserName\":\"a@b\"}"));
        // Records without an id are passed over.
        encrypted("userE", JsonObject.class).put("", "u2", json("{\"mobileId\":\"m2\"}"));
        // Neither u2, with no id, nor u3, with a null id, reaches the listeners.
        encrypted("userE", JsonObject.class).put("", "u3", json("{\"id\":null}"));
        encrypted("keyE", JsonObject.class).put("m1", "a1", json("{\"id\":\"a1\"}"));
        encrypted("userSettingsE", String.class).put("u1", "lang", "de");
        encrypted("auth0E", JsonObject.class).put("", "u1", json("{\"refresh_token\":\"r1\"}"));
        encrypted("prefsE", String.class).put("", "theme", "dark");
        encrypted("cookieE", String.class).put("", "session", "c");
        // If this store were read, u9 would appear in the recorded user list.
        plain("user-", "u9", "{\"id\":\"u9\"}"); // a version-2 store, no longer read from version 3 on

        build();

        // Order: user settings first, then the users' JSON with email copied from ipUserName
        // together with refresh tokens by user id, then prefs; the cookie store reaches no
        // listener.
        assertEquals(Arrays.asList(
                Collections.singletonMap("u1", Collections.singletonMap("lang", "de")),
                Collections.singletonList("{\"id\":\"u1\",\"mobileId\":\"m1\",\"ipUserName\":\"a@b\",\"email\":\"a@b\"}"),
                Collections.singletonMap("u1", "r1"),
                Collections.singletonMap("theme", "dark")), recorder.calls);
        AppStorage storage = new AppStorage(app);
        assertEquals("a@b", storage.getUserStorage().get("", "u1").getEmail());
        assertEquals("a1", storage.getKeyStorage().get("m1", "a1").getId());
        assertEquals("invalid-needs-refresh", storage.getAuthStorage().get("", "u1").getAccessToken());
        // All three legacy stores are emptied once their data is handed over, the cookie store
        // included.
        for (String legacy : new String[] {"auth0E", "prefsE", "cookieE"}) {
            assertTrue(legacy, encrypted(legacy, String.class).keys("").isEmpty());
        }
        assertTrue(encrypted("userSettingsE", String.class).keys("u1").isEmpty());
    }

    @Test
    public void aDataVersionAboveFiveThrowsAndStaysAsItWas() {
        // Version 6 is above the highest known version, 5.
        new AppStorage(app).configStorage.put("", "dataVersion", "6");
        try {
            build();
            fail("a data version above 5 was accepted");
        } catch (UnsupportedOperationException expected) {
            // nothing is migrated or written
        }
        // No listener ran, and the stored version stays "6".
        assertTrue(recorder.calls.isEmpty());
        assertEquals("6", new AppStorage(app).configStorage.get("", "dataVersion"));
    }
}
