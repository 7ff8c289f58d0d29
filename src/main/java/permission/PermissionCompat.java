/*
 * Static helpers for runtime permission requests and for starting activities or intent senders for
 * a result. A process-wide delegate, when set, may claim a permission request outright. Otherwise
 * the permission names are validated and an activity that implements PermissionRequestListener is
 * told the request code. Then the platform request is made. The remaining helpers forward directly
 * to the Activity.
 */
package permission;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.text.TextUtils;

import compat.CompatBase;

import java.util.Arrays;

public class PermissionCompat extends CompatBase {

    public interface PermissionRequestListener {
        void onPermissionRequested(int requestCode);
    }

    /**
     * Static and shared by every activity; null means no request is intercepted.
     */
    public static PermissionDelegate delegate;

    public static PermissionDelegate getDelegate() {
        return delegate;
    }

    public interface PermissionDelegate {
        boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

        boolean handlePermissionRequest(Activity activity, String[] permissions, int requestCode);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Read once, so a concurrent change to the static field cannot swap delegates between the
        // null check and the call.
        PermissionDelegate currentDelegate = delegate;
        // A delegate returning true has fully handled the request, so validation, the listener and
        // the platform request are all skipped.
        if (currentDelegate != null && currentDelegate.handlePermissionRequest(activity, permissions, requestCode)) {
            return;
        }

        // Each entry must be non-null and non-empty. For example, {"x", ""} throws before anything
        // is requested.
        for (String permission : permissions) {
            if (TextUtils.isEmpty(permission)) {
                throw new IllegalArgumentException("Permission request for permissions " + Arrays.toString(permissions) +
                        " must not contain null or empty values");
            }
        }
        // The listener hears the request code just before the platform request is made.
        if (activity instanceof PermissionRequestListener) {
            ((PermissionRequestListener) activity).onPermissionRequested(requestCode);
        }
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean showsRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void launchActivityForResult(Activity activity, Intent intent, int requestCode, Bundle startBundle) {
        activity.startActivityForResult(intent, requestCode, startBundle);
    }

    public static void launchIntentSenderForResult(Activity activity, IntentSender intentSender, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, Bundle startBundle) throws IntentSender.SendIntentException {
        activity.startIntentSenderForResult(intentSender, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags, startBundle);
    }
}
