package coroutines;

import b4.p_2;

import t3.g_2;

/**
 * Context element holding a Throwable; every instance reports the one shared Key.
 */
public final class ThrowableContextElement implements g_2.b_2 {
    public static final Key Key = new Key(null);

    public final Throwable throwable;
    public final g_2.c_2<?> key;

    public ThrowableContextElement(Throwable throwable) {
        this.throwable = throwable;
        this.key = Key;
    }

    @Override
    public <R> R fold(R initial, p_2<? super R, ? super g_2.b_2, ? extends R> operation) {
        // fold, get, minusKey and plus all defer to the g_2.b_2.a_2 helpers.
        return g_2.b_2.a_2.a(this, initial, operation);
    }

    @Override
    public <E extends g_2.b_2> E get(g_2.c_2<E> key) {
        return g_2.b_2.a_2.b(this, key);
    }

    @Override
    public g_2 minusKey(g_2.c_2<?> key) {
        return g_2.b_2.a_2.c(this, key);
    }

    @Override
    public g_2 plus(g_2 context) {
        return g_2.b_2.a_2.d(this, context);
    }

    @Override
    public g_2.c_2<?> getKey() {
        return key;
    }

    public static final class Key implements g_2.c_2<ThrowableContextElement> {
        public Key() {
        }

        /**
         * The marker argument is ignored; this behaves exactly like Key().
         */
        public Key(c4.e_2 marker) {
            this();
        }
    }
}
