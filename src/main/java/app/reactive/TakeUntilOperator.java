/*
 * Mirrors the upstream source and ends it at the first element that satisfies the predicate. That
 * matching element is still forwarded downstream before the stream completes. TakeUntilSubscriber
 * sits between source and observer and acts as the downstream's Disposable. The done flag makes
 * sure at most one terminal signal reaches the observer.
 */
package app.reactive;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Predicate;
import io.reactivex.internal.disposables.DisposableHelper;

public final class TakeUntilOperator<T> extends UpstreamOperator<T, T> {

    public final Predicate<? super T> predicate;

    public TakeUntilOperator(ObservableSource<T> source, Predicate<? super T> predicate) {
        super(source);
        this.predicate = predicate;
    }

    @Override
    public void subscribeActual(Observer<? super T> observer) {
        source.subscribe(new TakeUntilSubscriber<>(observer, predicate));
    }


    public static final class TakeUntilSubscriber<T> implements Observer<T>, Disposable {

        public final Observer<? super T> downstream;
        public final Predicate<? super T> predicate;
        public Disposable upstream;
        /**
         * Set once a terminal signal is sent; later onNext, onError and onComplete calls are
         * dropped or routed away.
         */
        public boolean done;

        public TakeUntilSubscriber(Observer<? super T> downstream, Predicate<? super T> predicate) {
            this.downstream = downstream;
            this.predicate = predicate;
        }

        @Override
        public void onNext(T element) {
            if (!done) {

                // The element is forwarded before the test, so the one that stops the stream is
                // included. For example, with a predicate x == 3 on 1, 2, 3, 4 the observer sees
                // 1, 2, 3 and then completes.
                this.downstream.onNext(element);
                try {
                    if (!this.predicate.test(element)) {
                        return;
                    }
                } catch (Throwable e) {
                    Exceptions.throwIfFatal(e);
                    // Upstream is disposed before the error is delivered, so the source stops
                    // sending after the failing element.
                    this.upstream.dispose();
                    this.onError(e);
                    return;
                }

                // done is set before disposing and completing, so any signal the source still
                // emits is ignored.
                done = true;
                this.upstream.dispose();
                downstream.onComplete();
            }
        }

        @Override
        public boolean isDisposed() {
            return this.upstream.isDisposed();
        }

        @Override
        public void dispose() {
            this.upstream.dispose();
        }

        @Override
        public void onError(Throwable throwable) {

            if (!done) {
                done = true;
                downstream.onError(throwable);
            } else {
                // An error that arrives after termination cannot go downstream, so it is reported
                // to RxJava's global handler.
                RxJavaPlugins.onError(throwable);
            }
        }

        @Override
        public void onSubscribe(Disposable disposable) {
            // validate refuses a second subscription while upstream is already set; only the first
            // is passed on to the downstream.
            if (DisposableHelper.validate(this.upstream, disposable)) {
                this.upstream = disposable;
                downstream.onSubscribe(this);
            }
        }

        @Override
        public void onComplete() {
            if (!done) {
                done = true;
                downstream.onComplete();
            }
        }
    }


}
