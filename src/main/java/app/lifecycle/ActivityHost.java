/*
 * Exposes an activity and its lifecycle object, with add/remove pairs for activity and permission
 * listeners. The nested interface covers creation and state saving.
 */
package app.lifecycle;

import android.app.Activity;
import android.os.Bundle;

import g2.ActivityListener;
import g2.PermissionListener;

public interface ActivityHost
{
    Activity getActivity();

    Object getLifecycle();

    void addListener(ActivityListener listener);

    void removeListener(ActivityListener listener);

    void addPermissionListener(PermissionListener listener);

    void removePermissionListener(PermissionListener listener);

    interface ActivityStateCallbacks
    {
        void onCreate(Bundle savedInstanceState);

        void onSaveInstanceState(Bundle outState);
    }
}
