/*
 * Holds a progress value and reports each change to a single listener, while the helpers scale raw
 * progress before it reaches that listener. accumulatingListener reads the current value when it
 * is created, so create each one only after the previous step has finished.
 */
package app.support;

import functional.ProgressCallback;

public class FloatObservable
{
	public Float value = 0f;
	public final ProgressCallback<Float, RuntimeException> listener;
	
	public FloatObservable(ProgressCallback<Float, RuntimeException> listener) {
		this.listener = listener;
	}

	public static FloatObservable dividingListener(ProgressCallback<Float, RuntimeException> listener, float by) {
		return new FloatObservable(new ProgressCallback<Float, RuntimeException>() {
			@Override
			public void invoke(Float progress)
			{
				listener.invoke(progress == null ? null : progress / by);
			}
		});
	}
	
	/**
	 * Each progress p sets the value to (value at creation) + p * factor, not a running sum: base
	 * 0.5, factor 0.25 and p 0.4 give 0.6. A null base yields null.
	 */
	public ProgressCallback<Float, RuntimeException> accumulatingListener(final float factor) {
		final Float current = value;
		return new ProgressCallback<Float, RuntimeException>()
		{
			@Override
			public void invoke(Float progress)
			{
				if (progress == null)
					// Reuse previous progress
					return;
				
				setValue(current != null ? current + progress * factor : null);
			}
		};
	}

	public void setValue(Float value) {
		this.value = value;
		listener.invoke(value);
	}
}
