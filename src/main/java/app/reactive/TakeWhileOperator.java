package app.reactive;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Predicate;
import io.reactivex.internal.disposables.DisposableHelper;

/**
 * Mirrors the upstream source for as long as the predicate holds. At the first element that fails
 * the test, that element is dropped, upstream is disposed and the downstream completes.
 * TakeWhileSubscriber is inserted between source and observer and doubles as the downstream's
 * Disposable. Its done flag allows only one terminal signal.
 */
public final class TakeWhileOperator<T> extends UpstreamOperator<T, T> {

    public final Predicate<? super T> predicate;

    public TakeWhileOperator(ObservableSource<T> source, Predicate<? super T> predicate) {
        super(source);
        this.predicate = predicate;
    }

    @Override
    public void subscribeActual(Observer<? super T> observer) {
        source.subscribe(new TakeWhileSubscriber<>(observer, predicate));
    }


    public static final class TakeWhileSubscriber<T> implements Observer<T>, Disposable {

        public final Observer<? super T> downstream;
        public final Predicate<? super T> predicate;
        public Disposable upstream;
        /**
         * Once true, further elements are ignored, duplicate completions are dropped, and late
         * errors go to the global handler.
         */
        public boolean done;

        public TakeWhileSubscriber(Observer<? super T> downstream, Predicate<? super T> predicate) {
            this.downstream = downstream;
            this.predicate = predicate;
        }

        @Override
        public void onNext(T element) {
            if (!done) {

                boolean predicateMatched = true;
                try {
                    // A throwing predicate disposes upstream and ends the stream with that error;
                    // fatal errors are rethrown by throwIfFatal.
                    predicateMatched = this.predicate.test(element);
                } catch (Throwable throwable) {
                    Exceptions.throwIfFatal(throwable);
                    this.upstream.dispose();
                    this.onError(throwable);
                    return;
                }

                // The failing element itself is not emitted. For example, with x < 3 on 1, 2, 3, 4
                // the observer sees 1 and 2 and then completes.
                if (!predicateMatched) {
                    // done is set before disposing, so anything upstream still delivers is
                    // ignored.
                    done = true;
                    this.upstream.dispose();
                    downstream.onComplete();
                    return;
                }

                // Only elements that passed the test reach this point.
                this.downstream.onNext(element);
            }

        }

        @Override
        public boolean isDisposed() {
            // Disposal state and disposal itself both belong to the upstream subscription.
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
                // After termination the error cannot be delivered downstream, so it goes to
                // RxJava's global error handler.
                RxJavaPlugins.onError(throwable);
            }
        }

        @Override
        public void onSubscribe(Disposable disposable) {
            // Rejects a repeated subscription; only the first upstream is stored and announced
            // downstream.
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
