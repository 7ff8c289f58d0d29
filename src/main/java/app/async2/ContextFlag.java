/*
 * Holds a nullable Boolean flag that can be set per thread. getCurrent falls back to the shared
 * DEFAULT of true when the thread has none.
 */
package app.async2;

public class ContextFlag {
    public final static ContextFlag DEFAULT = new ContextFlag(true);
    private static ThreadLocal<ContextFlag> current = new ThreadLocal<>();

    public static ContextFlag getCurrent() {
        ContextFlag value = current.get();

        return value == null ? DEFAULT : value;
    }

    public static void setCurrent(ContextFlag value) {
        current.set(value);
    }

    private final Boolean value;

    public Boolean getValue() {
        return value;
    }

    public ContextFlag merge(ContextFlag child) {
        // The child's value wins unless it is null. For example, true merged with a Builder child
        // that never had setValue called (null) gives true, while a child of false gives false.
        return new ContextFlag(child.getValue() != null ? child.getValue() : getValue());
    }

    private ContextFlag(Boolean value) {
        this.value = value;
    }

    public static class Builder {
        private Boolean value;

        public Builder setValue(boolean value) {
            this.value = value;

            return this;
        }

        public ContextFlag build() {
            return new ContextFlag(value);
        }
    }
}
