/*
 * Callbacks for an analytics event being logged or dropped, and for errors.
 */
package app.ble;

import net.dalsalix.mc.model.AnalyticsEvent;

public interface AnalyticsListener {
    void onError(Throwable error);

    void onEventDropped(AnalyticsEvent event);

    void onEventLogged(AnalyticsEvent event);
}
