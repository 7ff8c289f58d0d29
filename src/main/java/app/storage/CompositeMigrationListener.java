/*
 * Forwards each migration callback to every listener in the given list, in list order, passing the
 * same arguments to each.
 */
package app.storage;

import java.util.List;
import java.util.Map;

public class CompositeMigrationListener implements MigrationListener
{
    public final List<MigrationListener> listeners;

    public CompositeMigrationListener(List<MigrationListener> listeners)
    {
        // Keeps the list itself rather than a copy, so listeners added to it later are still
        // called.
        this.listeners = listeners;
    }

    @Override
    public void onAuthMigrated(List<String> userJsons, Map<String, String> refreshTokenByUserId)
    {
        // An exception from one listener ends the loop, so later listeners miss that callback.
        for (MigrationListener listener : listeners)
        {
            listener.onAuthMigrated(userJsons, refreshTokenByUserId);
        }
    }

    @Override
    public void onPrefsMigrated(Map<String, String> prefs)
    {
        for (MigrationListener listener : listeners)
        {
            listener.onPrefsMigrated(prefs);
        }
    }

    @Override
    public void onUserSettingsMigrated(Map<String, Map<String, String>> userSettingsByUserId)
    {
        for (MigrationListener listener : listeners)
        {
            listener.onUserSettingsMigrated(userSettingsByUserId);
        }
    }
}
