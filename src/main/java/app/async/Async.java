/*
 * Static helpers that build, run and combine promises. They wrap values and exceptions as results,
 * run work on a scheduler or a shared thread pool, loop asynchronously and join lists of promises.
 * Deferred supplies the promises that complete later. newScope records the current ContextFlag
 * and, when that flag's value is true, a captured AsyncStackTrace. enterScope installs such a
 * handle around a callback, and exitScope must follow on the same thread to restore what was there
 * before.
 */
package app.async;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.support.Logger;
import app.support.ValueHolder;

import app.async2.AbstractPromise;
import app.async2.AsyncScheduler;
import app.async2.AsyncStackTrace;
import app.async2.ContextFlag;

import functional.ThrowingCallable;
import functional.ThrowingFunction;
import functional.ThrowingRunnable;

public class Async {

    /**
     * A SynchronousQueue holds no waiting tasks, so each submission needs a free thread or a new
     * one up to the limit of 100; past that, AbortPolicy rejects it. Threads beyond the 4 core
     * threads end after 1000 ms idle.
     */
    private static final Scheduler executor = AsyncScheduler.forExecutor(
            new ThreadPoolExecutor(
                    4, 100, 1000, TimeUnit.MILLISECONDS,
                    new SynchronousQueue<>(),
                    new ThreadPoolExecutor.AbortPolicy()));

    /**
     * Pairs the trace captured at creation, which is null when the context flag was not true, with
     * the context flag, so enterScope can reinstall both later.
     */
    public static class ScopeHandle {

        private final AsyncStackTrace scope;
        private final ContextFlag context;

        ScopeHandle(AsyncStackTrace scope, ContextFlag context) {
            this.scope = scope;
            this.context = context;
        }

        public AsyncStackTrace getScope() {
            return scope;
        }

        public ContextFlag getContext() {
            return context;
        }
    }

    /**
     * The trace is captured only when the current flag's value is Boolean.TRUE; a null or false
     * value yields a null scope, with the context still kept. The call adds one to skip for
     * newScope's own call.
     */
    public static ScopeHandle newScope(int skip){
        ContextFlag context = ContextFlag.getCurrent();
        return new ScopeHandle(
                Boolean.TRUE.equals(context.getValue()) ? AsyncStackTrace.capture(skip + 1) : null,
                context);
    }

    public static Promise<Void> delay(long millis) {
        return delayCancellable(millis, null);
    }

    /**
     * If the current scheduler refuses the timer, the promise fails at once with
     * RejectedExecutionException and cancellation is never attached. completeVoid uses offerValue,
     * so a completion attempt on an already-finished deferred returns false instead of throwing.
     */
    public static Promise<Void> delayCancellable(long millis, CancellationToken cancellation) {
        Deferred<Void> result = new Deferred<>();

        if (!AsyncScheduler.current().scheduleAfter(() -> Async.completeVoid(result), millis)) {
            result.offerException(new RejectedExecutionException());
            return result.getState();
        } else {
            return result.getState().cancelOn(cancellation, true);
        }
    }

    /**
     * The callable runs at once on the calling thread, and anything it throws reaches the caller
     * instead of going into a promise.
     */
    public static <T> Promise<T> flatten(ThrowingCallable<Promise<T>, RuntimeException> callable) {
        return callable.invoke();
    }

    /**
     * position is shared across iterations and advances after each body promise completes. Once it
     * reaches count, Break replaces the body's signal. Example with count 3: body(0) and body(1)
     * return Continue, body(2) makes position 3 and forces Break. A count of 0 never calls the
     * body, while a negative count still runs body(0) once, since 1 >= count.
     */
    public static Promise<Void> repeat(int count, ThrowingFunction<Integer, Promise<LoopSignal>, ? extends RuntimeException> body){
        ValueHolder<Integer> position = new ValueHolder<>(0);

        if (count == 0) {
            return completedVoid();
        }

        return loop(() -> body.invoke(position.value).map(signal -> {
            position.value++;
            return position.value >= count ? LoopSignal.Break : signal;
        }));
    }

    public static <T> Promise<Void> forEach(Iterable<? extends T> items, ThrowingFunction<T, Promise<LoopSignal>, ? extends RuntimeException> body){
        // The iterator is taken once at the call. A later iteration starts only after the previous
        // body promise completes, so next() calls never overlap even though they may run on
        // different threads.
        final Iterator<? extends T> iter = items.iterator();
        return loop(() -> {
            if(!iter.hasNext()){
                return success(LoopSignal.Break);
            }

            return body.invoke(iter.next());
        });
    }

    /**
     * The first iteration runs on the calling thread. Each later one is posted to the scheduler
     * that was current at the call, so iterations do not nest on the stack. A failed body promise,
     * or a throw from the body, fails the returned promise.
     */
    public static Promise<Void> loop(ThrowingCallable<Promise<LoopSignal>, RuntimeException> body){
        // Captured here so that every later iteration is posted to the caller's scheduler,
        // whichever thread completes the body promise.
        Scheduler scheduler = AsyncScheduler.current();
        Deferred<Void> capture = new Deferred<>();
        // Captured once, so each iteration, including rescheduled ones, runs under the caller's
        // context flag and trace.
        ScopeHandle scope = newScope(0);

        new Runnable() {
            @Override
            public void run(){
                Promise<LoopSignal> next;
                // Exit is in finally, so the thread's previous context is restored even when the
                // body throws.
                ScopeSnapshot snapshot = Async.enterScope(scope);
                try {
                    next = body.invoke();
                } catch (RuntimeException e) {
                    capture.setException(e);
                    return;
                } finally {
                    Async.exitScope(snapshot);
                }

                if(next == null){
                    // a null promise ends the loop
                    capture.setValue(null);
                } else {
                    // step runs when the body's promise completes, through that promise's own
                    // dispatch.
                    next.subscribe(this::step);
                }
            }

            private void step(AsyncResult<? extends LoopSignal> result){
                LoopSignal signal;
                try {
                    // A failed result throws from get, as errorResult shows with its unchecked
                    // TraceException. Catching Exception routes that failure into the loop's
                    // promise.
                    signal = result.get();
                } catch (Exception e){
                    capture.setException(e);
                    return;
                }

                // only an explicit Break stops; Continue and null run the body again
                if(signal != null && signal != LoopSignal.Continue) {
                    capture.setValue(null);
                } else {
                    scheduler.execute(this);
                }
            }
        }.run();

        return capture.getState();
    }

    /**
     * The callable runs on the given scheduler, while the result is delivered on the scheduler
     * current at this call.
     */
    public static <T> Promise<T> startWith(Scheduler scheduler, ThrowingCallable<Promise<T>, RuntimeException> callable) {
        return startOn(scheduler, AsyncScheduler.current(), callable);
    }

    public static <T> Promise<T> startOn(Scheduler callableScheduler, Scheduler promiseScheduler, ThrowingCallable<Promise<T>, RuntimeException> callable){
        // The deferred is bound to promiseScheduler, so subscribers are called there. If
        // callableScheduler refuses the task, the promise fails at once.
        Deferred<T> deferred = new Deferred<>(promiseScheduler);

        if(!callableScheduler.execute(() -> chainInto(callable, deferred))){
            deferred.setException(new RuntimeException("Couldn't schedule operation."));
        }

        return deferred.getState();
    }

    /**
     * The resulting list holds first's value, then second's.
     */
    public static <T> Promise<List<T>> pairOf(Promise<? extends T> first, Promise<? extends T> second){
        List<Promise<? extends T>> list = new ArrayList<>();
        list.add(first);
        list.add(second);
        return allOf(list);
    }

    public static <T> Promise<List<T>> allOf(List<? extends Promise<? extends T>> items){
        // unwrapAll calls get on each result in index order, so the lowest-index failure throws
        // inside map.
        return collectAll(items).map(x -> unwrapAll(x));
    }

    /**
     * The returned promise itself never fails: each item's result, value or failure, is collected.
     * An empty list gives an already-completed empty list.
     */
    public static <T> Promise<List<AsyncResult<? extends T>>> collectAll(List<? extends Promise<? extends T>> items){
        if(items.size() == 0){
            return success(Collections.emptyList());
        }

        final Deferred<List<AsyncResult<? extends T>>> deferred = new Deferred<>();
        // Keyed by index, so values() comes out in list order whatever the completion order. For
        // example, if three items complete as 2, 0, 1, the map grows to size 1, 2, then 3, and the
        // third callback copies [r0, r1, r2].
        final Map<Integer, AsyncResult<? extends T>> state = new TreeMap<>();
        final int count = items.size();

        for(int i = 0; i < count; i++) {
            final int index = i;

            items.get(i).subscribe(new Callback<T>() {
                @Override
                public void onComplete(AsyncResult<? extends T> item) {
                    boolean complete;
                    // The size check happens under the same lock as the put, so only the callback
                    // that adds the last entry sees complete. The copy then runs after every put
                    // is done.
                    synchronized (state) {
                        state.put(index, item);
                        complete = state.size() >= count;
                    }

                    if(complete){
                        deferred.setValue(new ArrayList<>(state.values()));
                    }
                }
            });
        }

        return deferred.getState();
    }

    /**
     * get throws TraceException for a failed item, which stops the loop at the first failure.
     */
    private static <T> List<T> unwrapAll(List<AsyncResult<? extends T>> list) throws TraceException {
        List<T> result = new ArrayList<>(list.size());
        for(AsyncResult<? extends T> item : list){
            result.add(item.get());
        }
        return result;
    }

    /**
     * Holds what enterScope replaced: the frame returned by AsyncStackTrace.push, the previous
     * context flag, and whether a push happened.
     */
    public static class ScopeSnapshot{
        private final AsyncStackTrace.Frame scope;
        private final ContextFlag context;
        private final boolean pushed;

        private ScopeSnapshot(AsyncStackTrace.Frame scope, ContextFlag context, boolean pushed) {
            this.scope = scope;
            this.pushed = pushed;
            this.context = context;
        }

        public AsyncStackTrace.Frame getScope() {
            return scope;
        }

        public ContextFlag getContext() {
            return context;
        }
    }

    /**
     * The push happens only when the handle's own flag is true. The handle's context is installed
     * either way. The returned snapshot must reach exitScope on the same thread, with nested
     * scopes exited in reverse order.
     */
    public static ScopeSnapshot enterScope(ScopeHandle handle){
        ContextFlag oldContext = ContextFlag.getCurrent();
        ContextFlag contextHandle = handle.getContext();
        AsyncStackTrace.Frame scope = null;

        boolean pushed = Boolean.TRUE.equals(contextHandle.getValue());
        if(pushed){
            scope = AsyncStackTrace.push(handle.getScope());
        }

        ContextFlag.setCurrent(handle.getContext());
        return new ScopeSnapshot(scope, oldContext, pushed);
    }

    /**
     * The frame is restored only when enterScope pushed one; the previous context flag is always
     * put back.
     */
    public static void exitScope(ScopeSnapshot snapshot){
        AsyncStackTrace.Frame scope = snapshot.getScope();
        if(snapshot.pushed) {
            AsyncStackTrace.restore(scope);
        }

        ContextFlag.setCurrent(snapshot.getContext());
    }

    /**
     * The result passes through unchanged. Each subscribe call runs under the current flag merged
     * with the given one, and the previous flag is restored in finally even if subscribe throws.
     */
    public static Promise<Void> withContext(Promise<Void> promise, ContextFlag context){
        return new AbstractPromise<Void>() {
            @Override
            public AsyncResult<? extends Void> getResult() {
                return promise.getResult();
            }

            @Override
            public void subscribe(Callback<? super Void> callback) {
                ContextFlag previous = ContextFlag.getCurrent();
                try {
                    ContextFlag.setCurrent(previous.merge(context));
                    promise.subscribe(callback);
                } finally {
                    ContextFlag.setCurrent(previous);
                }
            }
        };
    }

    /**
     * The scope is captured when the result is created, not when it is read. Each get builds a new
     * TraceException wrapping ex with that trace and throws it unchecked.
     */
    public static <T> AsyncResult<T> errorResult(Exception ex){
        ScopeHandle scope = newScope(1);
        return new AsyncResult<T>() {
            @Override
            public T get() {
                AsyncStackTrace trace = scope == null ? null : scope.getScope();
                throw rethrow(new TraceException(ex, trace));
            }

            // throws the checked exception without declaring it
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException rethrow(Throwable target) throws T {
                // The cast to the type variable is unchecked and erased, so any Throwable is
                // thrown as is, without a runtime cast.
                throw (T)target;
            }
        };
    }

    /**
     * get returns the same value on every call, and null is a valid value.
     */
    public static <T> AsyncResult<T> valueResult(T value){
        return new AsyncResult<T>() {
            @Override
            public T get() {
                return value;
            }
        };
    }

    /**
     * Already complete: subscribe calls the callback synchronously on the subscribing thread,
     * unlike Deferred, which always posts through its scheduler.
     */
    public static <T> Promise<T> fromResult(AsyncResult<? extends T> result){
        if(result == null){
            throw new IllegalArgumentException();
        }

        return new AbstractPromise<T>() {
            @Override
            public AsyncResult<? extends T> getResult() {
                return result;
            }

            @Override
            public void subscribe(Callback<? super T> callback) {
                callback.onComplete(result);
            }
        };
    }

    /**
     * A null exception is rejected before any result is built.
     */
    public static <T> Promise<T> failure(Exception ex){
        if(ex == null){
            throw new IllegalArgumentException();
        }

        return fromResult(errorResult(ex));
    }

    public static <T> Promise<T> success(T value){
        return fromResult(valueResult(value));
    }

    public static Promise<Void> completedVoid() {
        return success(null);
    }

    /**
     * A completed void promise whose subscriptions run under a context merged with a flag holding
     * the given value.
     */
    public static Promise<Void> voidWithFlag(boolean flag) {
        return withContext(completedVoid(),
                new ContextFlag.Builder()
                        .setValue(flag)
                        .build());
    }

    /**
     * The runnable runs synchronously. Any Exception becomes a failed promise, while Errors
     * propagate to the caller.
     */
    public static <T> Promise<T> runVoid(ThrowingRunnable<? extends Exception> callback) {
        Objects.requireNonNull(callback);
        try {
            callback.invoke();
        } catch(Exception ex) {
            return failure(ex);
        }

        return success(null);
    }

    public static <T> Promise<T> call(ThrowingCallable<T, ? extends Exception> callback) {
        Objects.requireNonNull(callback);
        T value;
        try {
            value = callback.invoke();
        } catch(Exception ex) {
            return failure(ex);
        }

        return success(value);
    }

    /**
     * Runs on the shared pool. When all 100 threads are busy, the submission is refused as
     * described on the executor field.
     */
    public static <T> Promise<T> runInBackground(ThrowingCallable<T, ? extends Exception> callback) {
        return Async.runOn(executor, callback);
    }

    public static <T> Promise<T> runOn(Scheduler scheduler, ThrowingCallable<T, ? extends Exception> callback) {
        // The deferred is bound to the caller's current scheduler, so results are delivered there
        // even though the work runs on the given one. A refused task is logged with the deferred's
        // creation trace and fails the promise.
        Deferred<T> deferred = new Deferred<>();

        if (!scheduler.execute(() -> Async.completeFrom(callback, deferred))) {
            Logger.error("Async", "Couldn't enqueue async task. Failed task: " + deferred.getScope());
            deferred.setException(new RejectedExecutionException());
        }

        return deferred.getState();
    }

    private static <T> void completeFrom(ThrowingCallable<T, ? extends Exception> callback, Deferred<T> deferred) {
        T value;
        try {
            value = callback.invoke();
        } catch(Exception ex) {
            deferred.setException(ex);
            return;
        }

        deferred.setValue(value);
    }

    /**
     * A throw from the callable fails the deferred. Otherwise the returned promise's eventual
     * result, value or failure, is forwarded.
     */
    public static <T> void chainInto(ThrowingCallable<Promise<T>, RuntimeException> callback, Deferred<T> deferred) {
        Promise<T> value;
        try {
            value = callback.invoke();
        } catch(Exception ex) {
            deferred.setException(ex);
            return;
        }

        pipeTo(value, deferred);
    }

    private static <T> void pipeTo(Promise<T> state, Deferred<T> deferred) {
        state.subscribe(new Callback<T>() {
            @Override
            public void onComplete(AsyncResult<? extends T> value) {
                // setResult throws IllegalStateException if the deferred already has a result.
                deferred.setResult(value);
            }
        });
    }

    private static void completeVoid(Deferred<Void> deferred) {
        deferred.offerValue(null);
    }
}
