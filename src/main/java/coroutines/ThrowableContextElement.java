/*
 * A coroutine context element that carries one Throwable under a single shared Key. Code can find
 * it in a context by that Key, and a context holds at most one such element. The fold, get,
 * minusKey and plus operations follow the standard single-element behavior.
 */
package coroutines;

import kotlin.jvm.functions.Function2;

import kotlin.coroutines.CoroutineContext;

public final class ThrowableContextElement implements CoroutineContext.Element {
    public static final Key Key = new Key(null);

    public final Throwable throwable;
    public final CoroutineContext.Key<?> key;

    public ThrowableContextElement(Throwable throwable) {
        this.throwable = throwable;
        // Every instance reports the same static Key, so adding a second ThrowableContextElement
        // to a context replaces the first.
        this.key = Key;
    }

    @Override
    public <R> R fold(R initial, Function2<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
        // fold, get, minusKey and plus all defer to the Element.DefaultImpls helpers.
        return CoroutineContext.Element.DefaultImpls.fold(this, initial, operation);
    }

    @Override
    public <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key) {
        return CoroutineContext.Element.DefaultImpls.get(this, key);
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key<?> key) {
        return CoroutineContext.Element.DefaultImpls.minusKey(this, key);
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        return CoroutineContext.Element.DefaultImpls.plus(this, context);
    }

    @Override
    public CoroutineContext.Key<?> getKey() {
        return key;
    }

    public static final class Key implements CoroutineContext.Key<ThrowableContextElement> {
        public Key() {
        }

        public Key(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }
}
