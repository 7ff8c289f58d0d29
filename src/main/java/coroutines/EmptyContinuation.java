package coroutines;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

// Continuation with an empty context that ignores any result it is resumed with.
public final class EmptyContinuation implements Continuation<Object> {
    /**
     * Single shared instance; the class holds no state.
     */
    public static final EmptyContinuation instance = new EmptyContinuation();

    @Override
    public CoroutineContext getContext() {
        return emptyContext;
    }

    @Override
    public void resumeWith(Object result) {
    }

    /**
     * Set after instance during class initialization; getContext reads it at call time.
     */
    public static final CoroutineContext emptyContext = EmptyCoroutineContext.INSTANCE;
}
