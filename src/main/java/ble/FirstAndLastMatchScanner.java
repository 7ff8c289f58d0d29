package ble;

import app.async.Async;
import app.async.CancellationSource;
import app.async.LoopSignal;
import app.async.Promise;

import functional.Subscription;

import java.util.HashMap;
import java.util.Map;

/*
 * Provides a FirstAndLastMatch-Scan, using the provided ScanFactory that doesn't provide one.
 */
public class FirstAndLastMatchScanner implements ScanFactory {

    /**
     * Fixed at 1000 ms by the constructor; it is the pause between repeated AllMatches emissions
     * for one address.
     */
    public final int timeoutMillis;
    public final ScanFactory delegate;

    public FirstAndLastMatchScanner(ScanFactory delegate) {
        this.timeoutMillis = 1000;
        this.delegate = delegate;
    }

    @Override
    public Subscription createScan(ScanListener listener) {

        // One cancellation source per device address, so at most one re-emission loop runs per
        // address. It is not synchronized, and callbacks and closeAll both touch it.
        Map<String, CancellationSource> sources = new HashMap<>();

        Subscription scanSubscription = delegate.createScan(new ScanListener() {
            @Override
            public void onScanResult(ScanResultInfo result, MatchMode matchMode) {
                // AllMatches results pass straight through. A FirstAndLastMatch result becomes a
                // stream of AllMatches results until the match is lost. No other mode is
                // forwarded.
                switch (matchMode) {
                    case AllMatches:
                        listener.onScanResult(result, matchMode);

                        break;
                    case FirstAndLastMatch:
                        // Cancel the loop that is already running for the result address, if any.
                        {
                            CancellationSource cancellationSource = sources.remove(result.getAddress());
                            if(cancellationSource != null)
                                cancellationSource.cancel();
                        }

                        // A repeated first match for the same address restarts the loop, because
                        // the previous one was cancelled just above.
                        CancellationSource cancellationSource = startRepeating(result);

                        if(cancellationSource != null)
                            sources.put(result.getAddress(), cancellationSource);

                        break;
                }
            }

            // Serves as the "last match" signal: stopping the loop ends re-emission for the
            // address. An address with no running loop is ignored.
            @Override
            public void onMatchLost(String address) {
                // Cancel the loop that is already running for the address, if any.
                CancellationSource cancellationSource = sources.remove(address);
                if (cancellationSource != null) {
                    cancellationSource.cancel();
                }
            }

            /**
             * Re-emits the result as an AllMatches result in a loop until the returned
             * {@link CancellationSource} is cancelled.
             */
            public final CancellationSource startRepeating(final ScanResultInfo result) {

                // A new source per call, so cancelling it stops only this address's loop.
                final CancellationSource cancellationSource = new CancellationSource();

                // start loop...
                Async.loop(() -> flattenScan(cancellationSource, listener, result)).join();

                return cancellationSource;
            }

            /**
             * Generates one loop-signal, either emitting an AllMatches result and delaying or stopping the loop.
             */
            private Promise<LoopSignal> emitAndDelay(
                    final CancellationSource cancellationSource,
                    final ScanListener listener,
                    final ScanResultInfo result) {

                // Stop loop...
                if(cancellationSource.getToken().isCancelled()) {
                    // Checked before emitting, so nothing is emitted once the source is cancelled.
                    return Async.success(LoopSignal.Break);
                }

                // Emit an AllMatches result...
                listener.onScanResult(result, MatchMode.AllMatches);

                // Delay until next scan...
                return Async.delayCancellable(timeoutMillis, cancellationSource.getToken()).wrapValue(LoopSignal.Continue)

                        // Stop loop...
                        .recoverValue(exception -> LoopSignal.Break);
            }

            // Runs each iteration through Async.flatten, so emitAndDelay is called afresh every
            // time the loop continues.
            private Promise<LoopSignal> flattenScan(
                    final CancellationSource cancellationSource,
                    final ScanListener listener,
                    final ScanResultInfo result) {
                return Async.flatten(() -> emitAndDelay(cancellationSource, listener, result));
            }
        });

        // Closing the returned subscription stops the delegate scan and every running loop.
        return () -> closeAll(scanSubscription, sources);
    }

    /**
     * The delegate is closed first, so no new results can start loops while the existing ones are
     * cancelled and the map is cleared.
     */
    public static void closeAll(Subscription subscription, Map<String, CancellationSource> cancellationSourceMap) {

        subscription.close();

        // Cancel all existing scans...
        for (CancellationSource cancellationSource : cancellationSourceMap.values()) {
            cancellationSource.cancel();
        }
        cancellationSourceMap.clear();
    }
}
