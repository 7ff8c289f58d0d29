/*
 * Exercises the async building blocks one test at a time: promise chaining and recovery,
 * Async.loop, cancellation tokens, a CooldownGate and an ExpiringCache. Loops.await and
 * Loops.failure settle each promise under Robolectric and return its value or root exception, so
 * the assertions run after the async work has finished. The tests share no state, and each builds
 * its own sources, gates and caches.
 */
package app.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.async2.CooldownGate;
import app.support.ExpiringCache;
import testing.Loops;

@RunWith(RobolectricTestRunner.class)
public class FoundationsTest {

    @Test
    public void promisesChainValuesAndSkipStepsAfterAFailure() throws Exception {
        // The deferred is completed only after the chain is built, so map and thenCompose run on a
        // later value: 1 becomes 2 in map, then "value 2".
        Deferred<Integer> source = new Deferred<>();
        Promise<String> chained = source.getPromise()
                .map(v -> v + 1)
                .thenCompose(v -> Async.success("value " + v));
        source.setValue(1);
        assertEquals("value 2", Loops.await(chained));

        List<String> ran = new ArrayList<>();
        IOException cause = new IOException("broken");
        // map's function must not run on a failed promise, and the ran list records whether it
        // did.
        Promise<String> failed = Async.<Integer>failure(cause)
                .map(v -> {
                    ran.add("map");
                    return "never";
                });
        // assertSame shows the failure passes the very exception object through the skipped step
        // rather than a wrapped copy.
        assertSame(cause, Loops.failure(failed));
        assertTrue(ran.isEmpty());
    }

    @Test
    public void recoverTurnsAFailureIntoAValueAndLeavesValuesAlone() throws Exception {
        // The recovery function gets an error wrapper whose root exception is the original
        // IOException, so "x" yields "recovered from x".
        Promise<String> recovered = Async.<String>failure(new IOException("x"))
                .recoverValue(e -> "recovered from " + e.getRootException().getMessage());
        assertEquals("recovered from x", Loops.await(recovered));

        Promise<String> untouched = Async.success("fine").recoverValue(e -> "no");
        assertEquals("fine", Loops.await(untouched));

        // An exception thrown inside the recovery function becomes the new failure, replacing the
        // first one.
        Promise<String> rethrown = Async.<String>failure(new IOException("first"))
                .recoverValue(e -> {
                    throw new IllegalStateException("second");
                });
        assertEquals("second", Loops.failure(rethrown).getMessage());
    }

    @Test
    public void aLoopWhoseBodyThrowsOnALaterIterationFails() {
        // A one-element array lets the lambda count its runs; the first run returns Continue, and
        // the second throws.
        int[] runs = {0};
        Promise<Void> loop = Async.loop(() -> {
            if (++runs[0] == 2) {
                throw new IllegalStateException("second");
            }
            return Async.success(LoopSignal.Continue);
        });
        assertEquals("second", Loops.failure(loop).getMessage());
        // Exactly two runs show the loop stops at the throwing iteration instead of going on.
        assertEquals(2, runs[0]);
    }

    @Test
    public void cancellationRunsCallbacksAndFailsCancellablePromises() {
        CancellationSource source = new CancellationSource();
        List<String> calls = new ArrayList<>();
        source.getToken().register(() -> calls.add("cancelled"), false);
        // The 60000 ms delay cannot end during the test, so only the cancel can settle it.
        Promise<Void> delayed = Async.delayCancellable(60000, source.getToken());
        assertFalse(source.getToken().isCancelled());

        source.cancel();
        assertTrue(source.getToken().isCancelled());
        assertEquals(List.of("cancelled"), calls);
        // Failed: the delay was cancelled long before it ran out.
        Loops.failure(delayed);
        // A callback registered after the cancel runs at once.
        source.getToken().register(() -> calls.add("late"), false);
        assertEquals(List.of("cancelled", "late"), calls);
    }

    @Test
    public void cooldownGateRunsCallsOneAfterAnotherAndRejectsTooManyWaiting() throws Exception {
        // As the assertions use it, the gate waits at least 200 ms between calls and lets one call
        // wait: a runs, b waits, and c is rejected at once.
        CooldownGate gate = new CooldownGate(200, 1);
        Deferred<String> first = new Deferred<>();
        List<String> started = new ArrayList<>();
        Promise<String> a = gate.callGated(() -> {
            started.add("a");
            return first.getPromise();
        }, CancellationTokens.NEVER);
        Promise<String> b = gate.callGated(() -> {
            started.add("b");
            return Async.success("b done");
        }, CancellationTokens.NEVER);
        Promise<String> c = gate.callGated(() -> Async.success("c"), CancellationTokens.NEVER);

        // c is refused before a finishes, since b already fills the single waiting place.
        assertTrue(Loops.failure(c) instanceof IllegalStateException);
        // a's body may start asynchronously, so this polls for up to 5000 ms before checking that
        // b has not started too.
        Loops.until(() -> !started.isEmpty(), 5000);
        assertEquals(List.of("a"), started);

        long settledAt = System.currentTimeMillis();
        first.setValue("a done");
        assertEquals("a done", Loops.await(a));
        assertEquals("b done", Loops.await(b));
        // b may start only after a settles and the cooldown passes; 190 rather than 200 leaves
        // room for timer slack.
        assertTrue(System.currentTimeMillis() - settledAt >= 190);
    }

    @Test
    public void expiringCacheEvictsOnlyAgedEntriesAndPublishesChanges() throws Exception {
        // 50 is the entry lifetime in milliseconds, which the 80 ms sleep below exceeds.
        ExpiringCache<String, String> cache = new ExpiringCache<>(50);
        List<Map<String, String>> published = new ArrayList<>();
        cache.observe().subscribe(published::add);

        cache.put("a", "1");
        // Putting an unchanged value publishes nothing, so two puts of "a" leave one published
        // map.
        cache.put("a", "1");
        assertEquals(1, published.size());
        cache.put("b", "2");
        // After the 80 ms wait, the assertions expect eviction to remove only "a" and to keep "b".
        cache.markExpired("b");
        Thread.sleep(80);
        cache.evictExpired();

        assertNull(cache.get("a"));
        assertEquals("2", cache.get("b"));
        // The last published map is the cache as eviction left it.
        assertEquals(Map.of("b", "2"), published.get(published.size() - 1));
    }

}
