/*
 * Describes an ordered list of preference entries, each with an id, display name, kind and
 * optional callback. The list reference passed in is stored and returned as is, so later changes
 * to it show through getItems.
 */
package net.dalsalix.mc.model;

import functional.ProgressCallback;

import java.util.List;

public class PreferencesControlConfig {
    private final List<PreferenceItem> items;

    public PreferencesControlConfig(List<PreferenceItem> items) {
        this.items = items;
    }

    public List<PreferenceItem> getItems() {
        return this.items;
    }

    public static class PreferenceItem {
        private final String id;
        private final String name;
        private final PreferenceItemType type;
        private final ProgressCallback<Object, RuntimeException> action;

        /**
         * Creates an entry without a callback; getAction then returns null, so callers must check
         * before invoking it.
         */
        public PreferenceItem(String id, String name, PreferenceItemType type) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.action = null;
        }

        public PreferenceItem(String id, String name, PreferenceItemType type, ProgressCallback<Object, RuntimeException> action) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.action = action;
        }

        public ProgressCallback<Object, RuntimeException> getAction() {
            return action;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public PreferenceItemType getType() {
            return type;
        }
    }

    /**
     * Kinds an entry can take; nothing here ties the presence of a callback to a particular kind.
     */
    public enum PreferenceItemType {
        Action,
        Boolean,
        Integer,
        String
    }
}
