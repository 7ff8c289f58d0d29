/*
 * Callbacks for data moved out of legacy storage; AppStorage calls them only while migrating from
 * versions below 5.
 */
package app.storage;

import java.util.List;
import java.util.Map;

/**
 * Receives values collected while migrating legacy storage.
 */
public interface MigrationListener
{
    void onAuthMigrated(List<String> userJsons, Map<String, String> refreshTokenByUserId);

    void onPrefsMigrated(Map<String, String> prefs);

    void onUserSettingsMigrated(Map<String, Map<String, String>> userSettingsByUserId);
}
