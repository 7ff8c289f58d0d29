/*
 * Runs one BLE scan at a time on top of the subclass's hardware start and stop hooks, and keeps it
 * running across Bluetooth power cycles. createScan chains each new scan after the previous scan
 * task. scanWithReceiver then registers a state receiver and starts the hardware if the adapter is
 * already on. It waits until the scan's cancellation token fires, then stops the hardware and
 * unregisters the receiver. The scanSubscription token is the shared state that makes a second
 * createScan fail while a scan is active.
 */
package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.async.Async;
import app.async.CancellationSource;
import app.async.CancellationToken;
import app.async.Deferred;
import app.async.Promise;
import app.async.TraceException;
import functional.Subscription;
import app.support.Logger;

import java.util.UUID;

/**
 * Can run BLE scans and will restart them on Bluetooth on / off cycles.
 */
public abstract class BaseBleScanner implements ScanFactory {
	private final Context context;
	private final BluetoothManager bluetoothManager;
	private final UUID serviceUuid;

	/**
	 * Token of the active scan. It is non-null from createScan until the returned subscription is
	 * closed or the start throws, and it is what refuses a second scan.
	 */
	private CancellationToken scanSubscription;
	/**
	 * Tail of the chain of scan promises. Each new scan is composed onto it, so its hardware start
	 * waits until the previous scan has stopped and removed its receiver.
	 */
	private Promise<Void> scanTask;

	private final static String TAG = BaseBleScanner.class.getSimpleName();
	private static boolean verbose;

	protected BaseBleScanner(Context context, BluetoothManager manager, UUID serviceUuid) {
		this.context = context;
		this.bluetoothManager = manager;
		this.serviceUuid = serviceUuid;
	}

	/**
	 * Called when Bluetooth is turning off and when a scan ends.
	 */
	protected abstract void stopScanHardware();

	/**
	 * Called whenever the scan should be started on the Bluetooth adapter.
	 */
	protected abstract void startScanHardware(ScanListener listener);

	/**
	 * Starts a BT LE scan and reports callbacks on the callback listener.
	 * The scan is restarted whenever Bluetooth is turned off and on again.
	 * @param cb Callback listener.
	 */
	@Override
	public Subscription createScan(final ScanFactory.ScanListener cb) {
		if (scanSubscription != null)
			throw new IllegalStateException("already scanning");

		CancellationSource self = new CancellationSource();
		scanSubscription = self.getToken();

		try {
			// A failed earlier scan is mapped to a null value, so its error does not keep the next
			// scan from starting. With no earlier scan, the chain begins from a completed promise.
			Promise<Void> previous = scanTask == null ? Async.completedVoid() : scanTask.recoverValue(BaseBleScanner::ignoreScanError);
			scanTask = previous.thenCompose(_unit -> scanAfterPrevious(cb, self, _unit));

			scanTask.join();
		} catch (Exception ex) {
			// Undoes the registration, so a later createScan is not refused with "already
			// scanning".
			self.cancel();
			scanSubscription = null;
			throw ex;
		}

		// Closing the subscription cancels the token, which completes the pending promise from
		// wrapAsTask and so lets scanWithReceiver stop the hardware.
		return () -> removeScanTask(self);
	}

	private static Void ignoreScanError(TraceException error) {
		return null;
	}

	private Promise<Void> scanAfterPrevious(final ScanListener cb, CancellationSource src, Void _unit) {
		return scanWithReceiver(cb, src.getToken());
	}

	private void removeScanTask(CancellationSource self) {
		self.cancel();
		// Clears the field only if it still holds this scan's token, so closing an old
		// subscription after a newer scan has started leaves the newer one registered.
		if (scanSubscription == self.getToken())
			scanSubscription = null;
	}

	private Promise<Void> scanWithReceiver(final ScanListener cb, CancellationToken token) {
		/* Listen for Bluetooth state changes. */
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				if (!action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
					return;
				}

				// STATE_ON restarts the hardware scan and STATE_TURNING_OFF stops it; the
				// turning-on and off states only log.
				int newBtState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (newBtState) {
					case BluetoothAdapter.STATE_TURNING_ON:
						if (verbose) Logger.debug(TAG, "Turning Bluetooth on now");
						break;
					case BluetoothAdapter.STATE_ON:
						if (verbose) Logger.debug(TAG, "Bluetooth is on now");
						startScanHardware(cb);
						break;
					case BluetoothAdapter.STATE_TURNING_OFF:
						if (verbose) Logger.debug(TAG, "Turning Bluetooth off");
						stopScanHardware();
						break;
					case BluetoothAdapter.STATE_OFF:
						if (verbose) Logger.debug(TAG, "Bluetooth is off now");
						break;
				}
			}
		};

		// The chain finishes only after the token is cancelled. stopScanHardware then runs, and
		// the receiver is unregistered even if an earlier step failed. Any error is logged and
		// turned into a null value, so the returned promise does not fail.
		return Async
			.runVoid(() -> {
				context.registerReceiver(receiver, new  IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

				BluetoothAdapter mBluetoothAdapter = getBluetoothAdapter();
				if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
					startScanHardware(cb);
				}
			})
			.thenCompose(_null -> wrapAsTask(token, _null))
			.map(_null -> stopScanning(_null))
			.onFinally(() -> unregisterStateReceiver(receiver))
			.recoverValue(BaseBleScanner::logScanError);
	}

	/**
	 * Returns a promise that stays pending until the token is cancelled and then completes with
	 * null.
	 */
	private static Promise<Void> wrapAsTask(CancellationToken token, Object _null) {
		Deferred<Void> del = new Deferred<>();
		token.onCancel(() -> completeWithNull(del));
		return del.getState();
	}

	private static void completeWithNull(Deferred d) {
		d.setValue(null);
	}

	private static Void logScanError(TraceException error) {
		Logger.errorWithThrowable(TAG, "Error on scanning for bluetooth devices.", error);
		return null;
	}

	private Void stopScanning(Void _unit) {
		stopScanHardware();
		return null;
	}

	private void unregisterStateReceiver(BroadcastReceiver receiver) {
		context.unregisterReceiver(receiver);
	}

	protected BluetoothAdapter getBluetoothAdapter() {
		// Null when no BluetoothManager was given; the hardware scan then starts only from a
		// STATE_ON broadcast.
		return bluetoothManager == null ? null : bluetoothManager.getAdapter();
	}

	public Context getContext() { return context; }

	public UUID getServiceUuid() { return serviceUuid; }

	protected static boolean isVerbose() { return verbose; }

	protected static String getLogTag() { return TAG; }
}
