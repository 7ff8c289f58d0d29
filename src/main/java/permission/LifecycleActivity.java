/*
 * An Activity that serves as a LifecycleOwner through its own LifecycleRegistry. The registry is
 * fed by ReportFragment from onCreate and lowered to CREATED when state is saved. Key and shortcut
 * events first pass through KeyEventHelper's pre-dispatch on the decor view. superDispatchKeyEvent
 * gives the helper a route back to the platform dispatch.
 */
package permission;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ReportFragment;

import collection.KeyValueMap;

import view.KeyEventHelper;

public class LifecycleActivity extends Activity implements LifecycleOwner, KeyEventHelper.SuperDispatcher {

    public KeyValueMap<Class<Object>, Object> classMap = new KeyValueMap<>();
    public LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

    @Override
    public boolean superDispatchKeyEvent(KeyEvent event) {
        // Lets KeyEventHelper reach the platform dispatch without re-entering the override below.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        View decor = getWindow().getDecorView();
        // A true from preDispatch consumes the event before any normal dispatch.
        if (decor != null && KeyEventHelper.preDispatch(decor, event)) {
            return true;
        } else {
            return KeyEventHelper.dispatch(this, decor, this, event);
        }
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        View decor = getWindow().getDecorView();
        if (decor != null && KeyEventHelper.preDispatch(decor, event)) {
            return true;
        } else {
            // Shortcut events get the same pre-dispatch step but then go straight to the platform
            // handling.
            return super.dispatchKeyShortcutEvent(event);
        }
    }

    @Override
    @SuppressLint("RestrictedApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injects ReportFragment, which forwards this activity's lifecycle events into
        // lifecycleRegistry.
        ReportFragment.injectIfNeededIn(this);
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Dropping to CREATED before state is saved dispatches the stop events, so observers treat
        // the activity as stopped from here on.
        lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
        super.onSaveInstanceState(outState);
    }
}
