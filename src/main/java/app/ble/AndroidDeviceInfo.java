/*
 * Answers device questions from Android system services reached through the application context.
 * The Android id is read from secure settings and the lock state from the keyguard service.
 */
package app.ble;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.provider.Settings;

/**
 * Provides device information from the Android system.
 */
public class AndroidDeviceInfo implements DeviceInfo
{
    public AndroidDeviceInfo(Application context)
    {
        this.context = context;
    }

    public Context context;

    @Override
    public String getDeviceId()
    {
        // Always null here, which the DeviceInfo contract allows, so callers must handle a missing
        // device id.
        return null;
    }

    @Override
    public String getAndroidId()
    {
        try
        {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        catch (Exception e)
        {
            // Any failure while reading the setting is turned into null instead of being thrown.
            return null;
        }
    }

    @Override
    public boolean isKeyguardLocked() {
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return myKM.inKeyguardRestrictedInputMode();
    }
}
