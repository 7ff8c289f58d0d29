/*
 * Collects the fields of one analytics event. The event has no getters, and each setter returns
 * the same instance so that calls can chain.
 */
package net.dalsalix.mc.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Built through chained setters; each returns this event.
 */
public class AnalyticsEvent {
    private String category;
    private String action;
    private String label;
    /**
     * Keyed by dimension index. Because this is a HashMap, iteration order need not follow index
     * order.
     */
    private final Map<Integer, String> customDimensions = new HashMap<>();
    /**
     * A Long, so an event whose value was never set holds null; setValue boxes the long it is
     * given.
     */
    private Long value;

    public AnalyticsEvent() {
    }

    public AnalyticsEvent setCategory(String category) {
        this.category = category;
        return this;
    }

    public AnalyticsEvent setAction(String action) {
        this.action = action;
        return this;
    }

    public AnalyticsEvent setLabel(String label) {
        this.label = label;
        return this;
    }

    /**
     * Setting an index again replaces its value.
     */
    public AnalyticsEvent setCustomDimension(int index, String value) {
        this.customDimensions.put(index, value);
        return this;
    }

    public AnalyticsEvent setValue(long value) {
        this.value = value;
        return this;
    }
}
