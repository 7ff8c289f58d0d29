/*
 * Callbacks for attaching to and detaching from an ActivityHost, plus its resume and pause.
 */
package app.lifecycle;

public interface ActivityHostCallbacks
{
    void attachHost(ActivityHost host);

    void onHostResumed();

    void onHostPaused();

    void detachHost(ActivityHost host);
}
