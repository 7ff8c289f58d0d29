/*
 * Adapts an observable to another value type. Each subscriber gets its own source subscription,
 * and every source value passes through transform before delivery.
 */
package app.support;

import functional.ProgressCallback;
import functional.Observable;
import functional.Subscription;
import functional.ThrowingFunction;

public class TransformingObservable<TInner, TOut> implements Observable<TOut>
{
	public final Observable<TInner> source;	
	public final ThrowingFunction<? super TInner, ValueHolder<? extends TOut>, ? extends RuntimeException> transform;
	
	public TransformingObservable(Observable<TInner> source, ThrowingFunction<? super TInner, ValueHolder<? extends TOut>, ? extends RuntimeException> transform) {
		this.source = source;
		this.transform = transform;
	}

	private void dispatch(ProgressCallback<TOut, ? extends RuntimeException> callback, TInner value) {
		ValueHolder<? extends TOut> outValue = transform.invoke(value);
		// A null holder drops the value, so transform also acts as a filter. A holder whose value
		// is null still delivers null.
		if(outValue != null)
			callback.invoke(outValue.value);
	}

	@Override
	public Subscription subscribe(final ProgressCallback<TOut, ? extends RuntimeException> callback)
	{		
		return source.subscribe(value -> dispatch(callback, value));
	}
}
