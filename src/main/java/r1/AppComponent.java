package r1;

/**
 * Gives access to the app component it wraps.
 */
public interface AppComponent<T>
{
    T getAppComponent();
}
