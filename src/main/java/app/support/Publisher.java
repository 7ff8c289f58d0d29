/*
 * Lets one owner publish events to any number of callbacks. publish hands each event to
 * SubscriberList, which calls the listeners synchronously in subscription order. subscribe returns
 * a Subscription that removes the callback again.
 */
package app.support;

import functional.ProgressCallback;
import functional.Observable;
import functional.Subscription;

import java.util.LinkedHashSet;
import java.util.Set;

public class Publisher<T>
{
	public final SubscriberList<T> subscribers = new SubscriberList<>();
	
	public Observable<T> asObservable() {
		return subscribers;
	}
	
	public void publish(T event) {
		SubscriberList.notifyTo(subscribers, event);
	}

	public static class SubscriberList<T> implements Observable<T> {
		/**
		 * A set, so subscribing the same callback twice registers it once, and a single
		 * unsubscribe removes it.
		 */
		public final Set<ProgressCallback<T, ? extends RuntimeException>> listeners = new LinkedHashSet<>();
		
		@Override
		public Subscription subscribe(final ProgressCallback<T, ? extends RuntimeException> listener) {
			
			if (listener == null)
				throw new IllegalArgumentException();

			listeners.add(listener);
			
			return () -> removeListener(listener);
		}
		
		private void removeListener(ProgressCallback listener) {
			listeners.remove(listener);
		}
		
		public final void notifyListeners(T event)
		{
			// A listener that throws stops delivery to the listeners after it.
			for (ProgressCallback<T, ? extends RuntimeException> listener : listeners)
			{
				listener.invoke(event);
			}
		}
		
		public static <T2> void notifyTo(SubscriberList<T2> subscribers, T2 event) {
			subscribers.notifyListeners(event);
		}
	}
}
