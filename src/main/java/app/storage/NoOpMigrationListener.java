/*
 * Implements every MigrationListener callback as empty, so subclasses override only what they
 * need, as AppServicesBuilder does for onAuthMigrated.
 */
package app.storage;

import java.util.List;
import java.util.Map;

public class NoOpMigrationListener implements MigrationListener
{
    @Override
    public void onAuthMigrated(List<String> userJsons, Map<String, String> refreshTokenByUserId)
    {
    }

    @Override
    public void onPrefsMigrated(Map<String, String> prefs)
    {
    }

    @Override
    public void onUserSettingsMigrated(Map<String, Map<String, String>> userSettingsByUserId)
    {
    }
}
