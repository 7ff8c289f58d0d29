/*
 * Turns an ObservableSource into an Observable by passing each subscriber straight to the source.
 */
package app.reactive;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;

public final class WrappedObservable<T> extends Observable<T> {

    public final ObservableSource<T> source;

    public WrappedObservable(ObservableSource<T> source) {
        this.source = source;
    }

    @Override
    public void subscribeActual(Observer<? super T> observer) {
        // Adds no operator logic; every signal comes from the source itself.
        source.subscribe(observer);
    }
}
