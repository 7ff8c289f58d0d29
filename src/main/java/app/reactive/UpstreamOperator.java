package app.reactive;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

/**
 * Base for operators that read from one upstream source.
 */
public abstract class UpstreamOperator<T, U> extends Observable<U> {

    protected final ObservableSource<T> source;

    public UpstreamOperator(ObservableSource<T> source) {
        this.source = source;
    }
}
