package view;

import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

/**
 * Key event dispatch for a component that can hand the event to its superclass implementation.
 */
public final class KeyEventHelper {

    public interface SuperDispatcher {
        boolean superDispatchKeyEvent(KeyEvent event);
    }

    private KeyEventHelper() {
    }

    /**
     * Runs before the view hierarchy sees the event. The platform (API 28 and later) delivers
     * unhandled key events to views itself, so nothing is consumed here.
     */
    public static boolean preDispatch(View root, KeyEvent event) {
        return false;
    }

    /**
     * Hands the event to the component's superclass dispatch, which passes it through the window
     * and the view hierarchy.
     */
    public static boolean dispatch(SuperDispatcher component, View root, Window.Callback callback, KeyEvent event) {
        return component.superDispatchKeyEvent(event);
    }
}
