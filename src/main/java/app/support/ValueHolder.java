/*
 * Mutable box for one value of type T; the no-argument constructor leaves the value null.
 */
package app.support;

public class ValueHolder<T> {
    public T value;

    public ValueHolder() {
    }

    public ValueHolder(T value) {
        this.value = value;
    }

    public T getValue() { return value; }

    public void setValue(T value) { this.value = value; }
}
