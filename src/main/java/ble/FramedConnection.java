/*
 * Implements a framed, windowed transfer protocol over a GATT link, in which every frame ends with
 * a transaction-id byte and an acknowledgement byte. connect subscribes to the disconnect and
 * notification streams, opens the link and repeats a hello exchange that sets the peer's window
 * and frame size. read and write both run transfer, which allows one pending operation at a time
 * and loops sendWindow. Each round takes a notified frame from inbox or times out, lets
 * processFrame apply its acknowledgement and queue its payload, then writes the next data frame or
 * an ack-only frame. The ids, window and frame size are fields shared by every transfer on the
 * connection.
 */
package ble;

import app.async.Async;
import app.async.AsyncResult;
import app.async.CancellationToken;
import app.async.CancellationTokens;
import app.async.LoopSignal;
import app.async.Promise;
import app.async.TraceException;
import d5.BleConnection;
import functional.Subscription;
import app.support.Logger;
import app.support.ValueHolder;
import app.async2.AsyncQueue;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.CancellationException;

public class FramedConnection implements BleConnection {
	private final static String TAG = FramedConnection.class.getSimpleName();

	/**
	 * Parameters carried in a hello: protocol type, largest frame size in bytes and window size in
	 * frames.
	 */
	static private class Handshake {
		private final int mtu, windowSize, type;

		private Handshake(int type, int mtu, int windowSize) {
			this.type = type;
			this.mtu = mtu;
			this.windowSize = windowSize;
		}

		int getType() { return type; }

		int getMtu() { return mtu; }

		int getWindowSize() {
			return windowSize;
		}
	}

	private enum ConnectionState {
		NotConnected,
		Connecting,
		Connected
	};

	/**
	 * Wait limit for a peer frame when nothing can be sent, both in the handshake loop and in
	 * sendWindow.
	 */
	private final static long ACK_TIMEOUT_MS = 750;

	private final static long WRITE_TIMEOUT_MS = 2000;

	private FramedConnection.ConnectionState state;

	private Handshake peerHandshake = null;
	/**
	 * Notified frames, queued by onReceived and consumed by the handshake and by takeFrame.
	 */
	private final AsyncQueue<byte[]> inbox = new AsyncQueue<>();
	/**
	 * Abort flag of the running transfer, non-null while one is pending. onLinkLost sets it to
	 * true so that the transfer's next takeFrame fails with NotConnectedException.
	 */
	private ValueHolder<Boolean> pendingOp;

	/* Maximum frame size, including the two header bytes. */
	private int mtuSize;

	/**
	 * Ids run from 0 to 126. nextId never yields 0x7F, so processFrame uses 0x7F as the id of an
	 * empty, ack-only frame.
	 */
	private final static int TRANSACTION_ID_END = 127;
	private final static int RELAX_WINDOW_SIZE = 6;

	/**
	 * Id of the last frame we sent, and of the last peer frame accepted in order.
	 */
	private int sendId = 0, lastReceivedId = 0;
	/**
	 * Frames allowed in flight. It is -1 until a peer hello sets it, and timeouts shrink it.
	 */
	private int windowSize;

	/**
	 * Largest accepted window, and also the span of ids that counts as stale or as ahead when
	 * classifying acks and peer ids.
	 */
	private final static int MAX_WINDOW_SIZE = 0x3f;

	private final GattOperations gatt;

	/**
	 * Payloads received in order; a read hands out one per call.
	 */
	private final Queue<byte[]> packages = new ArrayDeque<>();

	private Subscription disconnectSubscription;
	private Subscription notificationSubscription;

	/**
	 * Window size advertised in our hellos; the constructor checks that it lies between 1 and 63.
	 */
	private final int maxWindow;

	public FramedConnection(GattOperations ops, int maxSize) {
		if (maxSize <= 0 || maxSize > MAX_WINDOW_SIZE)
			throw new IllegalArgumentException();

		// Frame size used until the peer's hello has been evaluated.
		mtuSize = 20;
		windowSize = -1;
		state = ConnectionState.NotConnected;
		gatt = ops;
		maxWindow = maxSize;
	}

	/**
	 * Example: nextId(126) is 0.
	 */
	private static int nextId(int id) {
		return (id + 1) % TRANSACTION_ID_END;
	}

	/**
	 * Tests whether frameId lies in the half-open range [min, max) on the id circle. Example: min
	 * 125, max 2, frameId 0 gives max 129 and frameId 127, and 125 <= 127 < 129 holds.
	 */
	private static boolean isFrameInRange(int min, int max, int frameId) {
		if (max < min) {
			max += TRANSACTION_ID_END;
		}
		if (frameId < min) {
			frameId += TRANSACTION_ID_END;
		}
		return min <= frameId && frameId < max;
	}

	/**
	 * Returns (lower - higher) modulo 127, the number of steps forward from higher to lower.
	 * Example: distance(0, 125) is 0 + 127 - 125 = 2.
	 */
	private static int distance(int lower, int higher) {
		if (lower < higher) {
			return (lower + TRANSACTION_ID_END) - higher;
		}

		return lower - higher;
	}

	/**
	 * Returns whether a given transactionId is within the sending window starting at transactionIdBase.
	 */
	private static boolean isInWindow(int transactionIdBase, int transactionId, int windowSize) {
		// The test includes transactionIdBase itself, so a repeat of the last received id also
		// counts as in the window.
		if (transactionId < transactionIdBase) {
			transactionId += TRANSACTION_ID_END;
		}
		return transactionId <= transactionIdBase + windowSize;
	}

	private int maxPayloadSize() {
		// Each frame ends with two bytes: its transactionId and the acknowledgement.
		return mtuSize - 2;
	}

	@Override
	public Promise<Void> connect(CancellationToken cancel) {
		if (state != ConnectionState.NotConnected)
			return Async.failure(new IllegalStateException("already connected"));

		// closeStreams clears both subscriptions, so each connect after a disconnect subscribes
		// again.
		if (disconnectSubscription == null) {
			disconnectSubscription = gatt.observeDisconnects().subscribe(this::onLinkLost);
		}

		if (notificationSubscription == null) {
			notificationSubscription = gatt.observeNotifications().subscribe(this::onReceived);
		}

		peerHandshake = null;
		state = ConnectionState.Connecting;

		// The state becomes Connected once the link opens, before the handshake. A failure at any
		// step runs disconnect and then fails with the original error.
		return Async.flatten(() -> openLink(cancel))
				.thenCompose(v -> onLinkOpened(cancel, v))
				.recover(error -> onConnectFailed(error));
	}

	private void onLinkLost(Void _unit) {
		if (pendingOp != null) {
			pendingOp.value = Boolean.TRUE;
		}
		state = ConnectionState.NotConnected;
		closeStreams();
	}

	private void onReceived(byte[] data) {
		// Frames arriving after a disconnect or link loss are dropped instead of queued.
		if (state == ConnectionState.NotConnected)
			return;

		inbox.put(data);
	}

	private Promise<Void> openLink(CancellationToken cancel) {
		return gatt.connect(cancel);
	}

	private Promise<Void> onLinkOpened(CancellationToken cancel, Void _unit) {
		state = ConnectionState.Connected;
		return handshake(cancel);
	}

	/**
	 * Repeats the hello handshake until the peer answers it.
	 */
	private Promise<Void> handshake(CancellationToken cancel) {
		return Async.loop(() -> performHandshake(cancel));
	}

	private Promise<Void> onConnectFailed(TraceException error) {
		return disconnect().map(_unit -> rethrowError(error, _unit));
	}

	/**
	 * One round sends our hello and waits up to ACK_TIMEOUT_MS for a frame. A timeout or an
	 * unusable reply continues the loop, while an IOException from parseHello on a malformed hello
	 * fails the connect.
	 */
	private Promise<LoopSignal> performHandshake(CancellationToken cancel) {
		return Async
			.flatten(() -> sendHello(cancel))
			.thenCompose(_unit -> awaitHelloResponse(cancel, _unit))
			.map(value -> onHelloResponse(cancel, value));
	}

	private Promise<Void> sendHello(CancellationToken cancel) {
		// 0xFFFF is the largest value the 16-bit mtu field holds, so only the peer and
		// gatt.getMaxWriteSize() limit the frame size.
		Handshake hs = new Handshake(2, 0xFFFF, maxWindow);

		return gatt.writeCharacteristic(buildHelloFrame(hs, true), cancel);
	}

	private Promise<ValueHolder<byte[]>> awaitHelloResponse(CancellationToken cancel, Void _unit) {
		return inbox.take(ACK_TIMEOUT_MS, cancel);
	}

	private LoopSignal onHelloResponse(CancellationToken cancel, ValueHolder<byte[]> value) throws IOException {
		if (value == null || value.value == null) {
			return LoopSignal.Continue;
		}

		cancel.throwIfCancelled();
		// A reply must carry a zero flags byte; a valid one replaces the initial window of -1.
		this.peerHandshake = parseHello(value.value, false);
		if (peerHandshake == null)
			return LoopSignal.Continue;
		windowSize = peerHandshake.getWindowSize();
		return LoopSignal.Break;
	}

	private static <T> T rethrowError(TraceException error, T _dummy) throws TraceException {
		throw error;
	}

	/**
	 * Disconnects the gatt. If we are currently connected it tries to notify the remote peer
	 * about it.
	 */
	@Override
	public Promise<Void> disconnect() {
		boolean wasConnected = (state == ConnectionState.Connected);

		state = ConnectionState.NotConnected;

		closeStreams();

		Promise<Void> disp;
		if (wasConnected) {
			// The 500 ms budget covers both the disconnect frame and the 50 ms pause. A failure
			// there is only logged, and gatt.disconnect() runs whatever the result.
			CancellationToken tt = CancellationTokens.afterDelay(500);
			disp = gatt
				.writeCharacteristic(new byte[] { 1 }, tt)
				.thenCompose(_unit -> delayDisconnect(tt, _unit))
				.recoverValue(FramedConnection::logDisconnectError);
		} else {
			disp = Async.completedVoid();
		}

		return disp.flatMapResult(this::closeLink);
	}

	private Promise<Void> delayDisconnect(CancellationToken tt, Void _unit) {
		/* Wait briefly before the link is closed. */
		return Async.delayCancellable(50, tt);
	}


	private static Void logDisconnectError(TraceException error) {
		Logger.info(TAG, "Couldn't send disconnect frame to BLE peer. " + error.getMessage());
		return null;
	}

	private Promise closeLink(AsyncResult ignored) {
		return gatt.disconnect();
	}


	@Override
	public Promise<byte[]> read(CancellationToken cancel) {
		// Read passes nonblocking as true. An already queued package is returned at once;
		// otherwise the loop runs until a package arrives.
		return transfer(null, true, cancel);
	}

	@Override
	public Promise<Void> write(byte[] data, CancellationToken cancel) {
		// Write finishes once the peer has acknowledged every byte; it does not wait for a package
		// from the peer.
		return transfer(data, false, cancel).toVoid();
	}

	private Promise<byte[]> transfer(byte[] data, boolean nonblocking, CancellationToken cancel) {
		if (data != null && data.length == 0) {
			return Async.failure(new IllegalArgumentException());
		}

		if (pendingOp != null) {
			return Async.failure(new IllegalStateException("operation already pending"));
		}

		if (state != ConnectionState.Connected) {
			return Async.failure(new IOException("not connected"));
		}

		if (nonblocking) {
			byte[] pkg = packages.poll();
			if (pkg != null) {
				return Async.success(pkg);
			}
		}

		// pendingOp and abort are the same holder. endTransfer sets it to true when the loop ends,
		// so later callbacks of this transfer treat it as aborted.
		pendingOp = new ValueHolder<>(Boolean.FALSE);

		final ValueHolder<Boolean> abort = pendingOp;

		int length = (data == null ? 0 : data.length);

		// Per-transfer counters. acknowledged and sent count bytes, offset is the next byte to
		// send, firstUnacked is the oldest id not yet confirmed, and sameOffsetSent counts frames
		// since the last one that asked for a reply.
		final ValueHolder<Integer>
			acknowledged = new ValueHolder<>(0),
			firstUnacked = new ValueHolder<>(nextId(sendId)),
			sent = new ValueHolder<>(0),
			offset = new ValueHolder<>(0),
			sameOffsetSent = new ValueHolder<>(0);
		// A write starts with received true and a read with allSent true, so each finishes only on
		// its own condition.
		final ValueHolder<Boolean>
			received = new ValueHolder<>(!nonblocking),
			allSent = new ValueHolder<>(data == null || length == 0);

		return Async
			.voidWithFlag(false)
			.thenCompose(_unit -> sendWindowWithRetry(
				firstUnacked,
				data,
				offset,
				length,
				abort,
				cancel,
				acknowledged,
				sameOffsetSent,
				received,
				sent,
				allSent,
				nonblocking,
				_unit));
	}

	private Promise<byte[]> sendWindowWithRetry(final ValueHolder<Integer> firstUnacked, final byte[] data, final ValueHolder<Integer> offset, final int length, final ValueHolder<Boolean> abort, final CancellationToken cancel, final ValueHolder<Integer> acknowledged, final ValueHolder<Integer> sameOffsetSent, final ValueHolder<Boolean> received, final ValueHolder<Integer> sent, final ValueHolder<Boolean> allSent, final boolean nonblocking, Void _unit) {
		return Async
			.loop(() -> sendWindow(firstUnacked, data, offset, length, abort, cancel, acknowledged, sameOffsetSent, received, sent, allSent))
			.map(_u -> takeReceived(nonblocking, _u))
			.onFinally(() -> endTransfer(abort));
	}

	private void endTransfer(ValueHolder<Boolean> abort) {
		abort.value = Boolean.TRUE;
		pendingOp = null;
	}

	private Promise<LoopSignal> sendWindow(
		final ValueHolder<Integer> firstUnacked,
		final byte[] data,
		final ValueHolder<Integer> offset,
		final int length,
		final ValueHolder<Boolean> abort,
		final CancellationToken cancel,
		final ValueHolder<Integer> acknowledged,
		final ValueHolder<Integer> sameOffsetSent,
		final ValueHolder<Boolean> received,
		final ValueHolder<Integer> sent,
		final ValueHolder<Boolean> allSent) {
		final ValueHolder<Boolean>
			replyRequested = new ValueHolder<>(Boolean.FALSE),
			requestRetransmission = new ValueHolder<>(Boolean.FALSE);

		// Wait for a frame from the peer when nothing more can be sent right now.
		int framesInFlight = distance(nextId(sendId), firstUnacked.value);
		// Example: with a window of 16 and 16 frames unconfirmed, this round blocks up to 750 ms
		// for a peer frame instead of polling with a zero timeout.
		final boolean waitForAck = data == null || framesInFlight >= windowSize || offset.value >= length;
		return Async
			.flatten(() -> takeFrame(abort, waitForAck, cancel))
			.thenCompose(receive -> processFrame(
				replyRequested,
				cancel,
				firstUnacked,
				acknowledged,
				offset,
				sameOffsetSent,
				received,
				requestRetransmission,
				waitForAck,
				length,
				sent,
				data,
				allSent,
				receive))
			.map(v -> shouldStopSending(received, acknowledged, length, cancel, v))
			.recoverValue(k -> isAbortError(received, allSent, k));
	}

	private Promise<ValueHolder<byte[]>> takeFrame(final ValueHolder<Boolean> abort, boolean waitForAck, final CancellationToken cancel) {
		if (abort.value) {
			return Async.failure(new NotConnectedException());
		} else {
			return inbox
				.take(waitForAck ? ACK_TIMEOUT_MS : 0, cancel)
				.recoverValue(error -> rethrowAfterDisconnect(abort, error));
		}
	}

	private static <T> T rethrowAfterDisconnect(ValueHolder<Boolean> abort, TraceException error) throws TraceException, NotConnectedException {
		if (abort.value) {
			throw new NotConnectedException();
		} else throw error;
	}

	/**
	 * acknowledged adds a whole payload size per frame, so it can exceed length; the test uses >=
	 * for that reason.
	 */
	private static LoopSignal shouldStopSending(ValueHolder<Boolean> received, ValueHolder<Integer> acknowledged, int length, CancellationToken cancel, Void _u) {
		if (received.value && acknowledged.value >= length) {
			return LoopSignal.Break;
		} else {
			cancel.throwIfCancelled();
			return LoopSignal.Continue;
		}
	}

	private static LoopSignal isAbortError(final ValueHolder<Boolean> received, final ValueHolder<Boolean> allSent, TraceException k) throws TraceException {
		// A link loss or cancellation after all data was sent and a package was received ends the
		// loop normally instead of failing it.
		if ((k.getRootException() instanceof NotConnectedException || k.getRootException() instanceof CancellationException) && received.value && allSent.value) {
			return LoopSignal.Break;
		}
		throw k;
	}

	private Promise<Void> processFrame(
		final ValueHolder<Boolean> replyRequested,
		final CancellationToken cancel,
		final ValueHolder<Integer> firstUnacked,
		final ValueHolder<Integer> acknowledged,
		final ValueHolder<Integer> offset,
		final ValueHolder<Integer> sameOffsetSent,
		final ValueHolder<Boolean> received,
		final ValueHolder<Boolean> requestRetransmission,
		final boolean waitForAck,
		final int length,
		final ValueHolder<Integer> sent,
		final byte[] data,
		final ValueHolder<Boolean> allSent,
		final ValueHolder<byte[]> receive) throws IOException {
		if (receive != null) {
			final byte[] frame = receive.value;
			int headerSize = 2;
			if (frame.length < headerSize)
				throw new IOException();

			// Second to last byte: the peer's transactionId.
			int tid = frame[frame.length - headerSize] & 0xFF;

			// Last byte: the last of our frames the peer has received.
			int ackId = frame[frame.length - 1] & 0xFF;
			int ackTransactionId = ackId & 0x7F;
			// The high bit of the ack byte asks us to resend everything after the acknowledged
			// frame.
			boolean ackRetransmission = ((ackId & 0x80) != 0);
			// An ack byte of 0xFF marks a hello, and a nonzero tid byte marks an initial hello. A
			// valid initial hello replaces the peer parameters and is answered with a response
			// hello.
			if (ackId == 0xFF) {
				if (tid != 0) {
					Handshake handshake = parseHello(frame, true);
					if (handshake != null) {
						this.peerHandshake = handshake;
						windowSize = handshake.getWindowSize();
						Handshake hs = new Handshake(2, 0xFFFF, maxWindow);

						// Acknowledge the hello packet.
						byte[] response = buildHelloFrame(hs, false);
						replyRequested.value = Boolean.FALSE;
						return gatt.writeCharacteristic(response, cancel);
					}
				}
			} else if (ackTransactionId != 0x7F) {
				// Only ids in [firstUnacked, next id to send) confirm frames; every frame up to
				// and including the acked id is then confirmed.
				boolean confirmsExpectedFrame = isFrameInRange(firstUnacked.value, nextId(sendId), ackTransactionId);
				if (confirmsExpectedFrame) {
					// Example: firstUnacked 5 and ack 7 give delta 3, so firstUnacked becomes 8
					// and three payload sizes are added to acknowledged.
					int delta = distance(ackTransactionId, firstUnacked.value) + 1;
					firstUnacked.value = nextId(ackTransactionId);
					acknowledged.value += delta * maxPayloadSize();
					if (ackRetransmission) {
						// Rewinds so the next frame reuses the id after the acked one and resends
						// from the first unconfirmed byte.
						sendId = ackTransactionId;
						offset.value = acknowledged.value;
						sameOffsetSent.value = 0;
						Logger.info(TAG, "Peer detected package loss after frame " + ackTransactionId + "; retransmitting.");
					}
				} else {
					// Acks for the 63 ids before firstUnacked are treated as stale and ignored
					// silently; any other id is logged.
					int rangeBegin = distance(firstUnacked.value, MAX_WINDOW_SIZE), rangeEnd = firstUnacked.value;
					boolean receivedForeignFrame = !isFrameInRange(rangeBegin, rangeEnd, ackTransactionId);
					if (receivedForeignFrame) {
						Logger.debug(TAG, "Peer confirmed unexpected frame ID; expected between " + rangeBegin + " and " + rangeEnd + " but received " + ackTransactionId + "; ignoring.");
					}
				}
			}

			int transactionId = tid & 0x7F;
			if (transactionId != 0x7F) {
				int expectedTransactionId = nextId(lastReceivedId);
				// The high bit of the peer's tid asks us to write a frame back, even an empty one.
				replyRequested.value = ((tid & 0x80) != 0);
				if (transactionId == expectedTransactionId) {
					packages.add(Arrays.copyOfRange(frame, 0,  frame.length - headerSize));
					lastReceivedId = transactionId;
					received.value = Boolean.TRUE;
					requestRetransmission.value = Boolean.FALSE;
				} else {
					// An id from lastReceivedId up to 63 ahead means frames were lost, so our next
					// frame carries the retransmission bit; ids further away are ignored. Example:
					// with lastReceivedId 10, id 13 requests a resend and id 100 does not.
					requestRetransmission.value = isInWindow(lastReceivedId, transactionId, MAX_WINDOW_SIZE);
					String msg;
					if (requestRetransmission.value) {
						replyRequested.value = Boolean.TRUE;
						msg = "Packages lost, retransmitting; expected " + expectedTransactionId + ", received " + transactionId;
					} else {
						msg = "Received unexpected frame ID; ignoring; expected " +
							expectedTransactionId + ", received " + transactionId;
					}
					Logger.info(TAG, msg + ".");
				}
			} else if (frame.length != headerSize) {
				// A frame with id 0x7F must be an empty ack of exactly two bytes.
				throw new IOException();
			}
		} else {
			// Receive timed out.
			int lastPackageReceived = nextId(lastReceivedId);
			// A timeout with unconfirmed data rewinds to the oldest unconfirmed frame and shrinks
			// the window. Example: 16 becomes 12, then 9, then 6, and stays at 6.
			if (waitForAck) {
				String msg = "Receive timeout while expecting frame " + lastPackageReceived;
				if (offset.value > acknowledged.value) {
					// This is the id before firstUnacked, so the next nextId reuses firstUnacked;
					// a firstUnacked of 0 gives 126.
					sendId = distance(firstUnacked.value, 1);
					offset.value = acknowledged.value;
					sameOffsetSent.value = 0;

					windowSize = Math.max(windowSize * 3 / 4, RELAX_WINDOW_SIZE);
					msg += ". Requesting retransmission. New window size: " + windowSize + " frames";
				} else {
					msg += ".";
				}
				Logger.info(TAG, msg);
			}
		}

		if (replyRequested.value || offset.value < length) {
			// Once everything sent so far is acknowledged, adopt the frame size agreed with the peer.
			if (sent.value.intValue() == acknowledged.value.intValue() && peerHandshake != null && peerHandshake.getType() >= 2) {
				// The size changes only with nothing in flight, because acknowledged counts frames
				// times maxPayloadSize and would miscount frames sent at the old size. A type 1
				// hello never passes this check, so those peers stay at 20 bytes.
				mtuSize = Math.min(gatt.getMaxWriteSize(), peerHandshake.getMtu());
			}

			int dataSize = Math.min(maxPayloadSize(), length <= offset.value ? 0 : length - offset.value);
			int sentFrames = distance(nextId(sendId), firstUnacked.value);
			if (sentFrames >= windowSize) {
				Logger.debug(TAG, "Window size limit reached; pausing.");
				// With the window full, only an empty frame goes out, carrying our ack and any
				// retransmission request.
				dataSize = 0;
			}

			int packageSize = dataSize + 2;

			byte[] chunk = new byte[packageSize];

			int ack = lastReceivedId;
			if (requestRetransmission.value) {
				ack |= 0x80;
			}

			int transactionId;
			if (dataSize == 0) {
				transactionId = 0x7F;
			} else {
				// Example with window 16: frames 9, 17, 25 and so on set the reply bit, because
				// the count restarts at 1 after each of them; the frame that finishes the data
				// always sets it.
				int nextTransactionId = nextId(sendId);
				// Every few frames, and on the last one, the peer is asked to acknowledge.
				if (sameOffsetSent.value < windowSize / 2 && offset.value + dataSize < length) {
					++sameOffsetSent.value;
					transactionId = nextTransactionId;
				} else {
					transactionId = nextTransactionId | 0x80;
					sameOffsetSent.value = 1;
				}

				System.arraycopy(data, offset.value, chunk, 0, dataSize);
				sendId = nextTransactionId;

				offset.value += dataSize;
				// offset can move back on a retransmission, so sent keeps the highest byte count
				// ever sent.
				sent.value = Math.max(offset.value, sent.value);

				allSent.value = allSent.value || offset.value >= length;
			}

			// transactionId identifies the sent frame.
			chunk[packageSize - 2] = (byte)transactionId;
			// ack is the last frame received from the peer.
			chunk[packageSize - 1] = (byte)(ack);
			// Each frame write gets its own 2000 ms limit on top of the caller's token.
			return gatt.writeCharacteristic(chunk, CancellationTokens.withTimeout(cancel, (int)WRITE_TIMEOUT_MS));
		} else {
			return Async.completedVoid();
		}
	}

	private byte[] takeReceived(final boolean nonblocking, Void _u) {
		// Receiving is complete, hand out the first received package.
		return nonblocking ? packages.remove() : null;
	}

	/**
	 * Returns null for a frame that is not a hello of the expected kind, and throws IOException
	 * for a version 1 hello with a type below 2 or an mtu below 20. The flags byte is nonzero in
	 * an initial hello and zero in a response. The window byte is read only from frames longer
	 * than six bytes, else 16 is used, and it is clamped to 1 to 63.
	 */
	private static Handshake parseHello(final byte[] frame, boolean expectInitialHello) throws IOException {
		if (frame == null) {
			return null;
		} else if (frame.length == 2) {
			// A two byte hello carries no mtu nor window size information.
			return new Handshake(1, 20, 16);
		} else if (frame.length < 6) {
			Logger.info(TAG, "Unexpected hello response length.");
			return null;
		} else if (frame[frame.length - 1] != (byte)0xFF) {
			Logger.info(TAG, "Unexpected hello response indicator.");
			return null;
		} else if (((frame[frame.length - 2] == 0) == expectInitialHello)) {
			Logger.info(TAG, "Unexpected hello response flags.");
			return null;
		} else if (frame[0] == 1) {
			final int type = frame[1];
			if (type <= 1)
				throw new IOException();
			final int mtu = (frame[2] & 0xFF) | ((frame[3] & 0xFF) << 8);
			if (mtu < 20)
				throw new IOException();
			int windowSize = 2 + 2 < frame.length - 2 ? (frame[4] & 0xFF) : 16;
			if (windowSize < 1)
				windowSize = 1;
			if (windowSize > MAX_WINDOW_SIZE)
				windowSize = MAX_WINDOW_SIZE;
			return new Handshake(type, mtu, windowSize);
		} else {
			Logger.info(TAG, "Unexpected hello response message type.");
			return null;
		}
	}

	/**
	 * Builds a seven-byte hello. Its flags byte sits in a data frame's tid position and its 0xFF
	 * in the ack position, which is how processFrame and parseHello recognise a hello. An initial
	 * hello sets the high bit plus the id two past sendId; a response sets 0.
	 */
	private byte[] buildHelloFrame(Handshake hs, boolean initialHello) {
		return new byte[] {
			/* Version */ 1,
			/* Type */ (byte)hs.getType(),
			/* Mtu (low byte) */ (byte)(hs.getMtu() & 0xFF),
			/* Mtu (high byte) */ (byte)((hs.getMtu() >> 8) & 0xFF),
			/* Window Size */ (byte)hs.getWindowSize(),
			/* Flags */ (byte)(initialHello ? 0x80 | this.nextId(this.nextId(sendId)) : 0),
			/* HelloResponseSeparator */ (byte)0xFF
		};
	}

	private void closeStreams() {
		if (disconnectSubscription != null) {
			disconnectSubscription.close();
			disconnectSubscription = null;
		}

		if (notificationSubscription != null) {
			notificationSubscription.close();
			notificationSubscription = null;
		}

		// Also cancels pending takes on inbox.
		inbox.cancelAll();
	}
}
