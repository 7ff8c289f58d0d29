/*
 * Callbacks that follow an activity's lifecycle: attach() receives the component and its
 * Lifecycle, and the others cover creation, start, resume, state saving, new intents and
 * destruction. Result and permission callbacks return a boolean.
 */
package app.lifecycle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;

public interface ActivityEventHandler
{
    void attach(r1.AppComponent<Activity> activity, Lifecycle lifecycle);

    void onCreate(Bundle savedInstanceState);

    void onStart();

    void onResume();

    void onSaveInstanceState(Bundle outState);

    void onNewIntent(Intent intent);

    void onDestroy();

    boolean onActivityResult(int requestCode, int resultCode, Intent result);

    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
