package coroutines;

import t3.d_2;
import t3.g_2;
import t3.h_2;

// Continuation with an empty context that ignores any result it is resumed with.
public final class EmptyContinuation implements d_2<Object> {
    /**
     * Single shared instance; the class holds no state.
     */
    public static final EmptyContinuation instance = new EmptyContinuation();

    @Override
    public g_2 getContext() {
        return emptyContext;
    }

    @Override
    public void resumeWith(Object result) {
    }

    /**
     * Set after instance during class initialization; getContext reads it at call time.
     */
    public static final g_2 emptyContext = h_2.c;
}
