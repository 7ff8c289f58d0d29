/*
 * Runs lock commands over a tag session and sends bind, unbind and time-sync requests over a web
 * socket. A command goes from runCommand to executeCommandInternal, which checks the lock's
 * version and may first sync the lock's clock. It then hands commandExecutor a runner from
 * createCommandRunner, whose chain locks a mutex, opens the session, sends each session's chunk
 * batches, repeats them when a status asks for a retry, and closes and unlocks. Pass-through
 * records gathered on the way go into a map that storeResponses flushes to responseSink under the
 * Base64 lock id. notifyCommandResult logs analytics events whether the command succeeds or fails,
 * and server replies are turned into a ValidityError.
 */
package app.ble;

import android.util.Base64;

import app.async.Async;
import app.async.AsyncResult;
import app.async.CancellationToken;
import app.async.LoopSignal;
import app.async.Promise;
import app.async.TraceException;

import com.tapkey.mobile.model.CommandResult;
import com.tapkey.mobile.model.CommandResult.UserCommandResult;
import com.tapkey.mobile.model.PublicStateInfo;
import com.tapkey.mobile.model.SyncLockCommandResult;

import d1.LockCommandApi;

import sessions.TagSession;

import app.socket.WebSocketRequester;

import kotlin.Pair;
import functional.ProgressCallback;
import functional.ThrowingFunction;

import app.rest.ApiUrls;

import h5.ServerClock;

import container.codec.PacketListCodec;
import container.codec.PrimitiveReader;
import container.codec.ResponseParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lock.LockContext;

import protocol.ApduResponseItem;
import protocol.DamCommand;
import protocol.GetStateCommand;
import protocol.ApduCommand;
import model.Packet;
import model.PacketList;
import passthrough.PassThroughRecord;
import protocol.PublicStateData;
import protocol.ResponsePayload;
import protocol.StatusResponse;
import protocol.TriggerLockCommand;
import protocol.UbCommand;

import app.support.LockStateMapper;
import app.support.Logger;
import app.support.ValueHolder;

import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.LockType;
import net.dalsalix.mc.model.ServerClockTime;
import net.dalsalix.mc.model.ValidityError;

import app.async2.Mutex;

public class LockCommandController implements LockCommandApi {
	/**
	 * Log tag passed to every Logger call in this class.
	 */
	public static final String TAG = LockCommandController.class.getSimpleName();

	public final DeviceInfo deviceInfo;
	public final AuthProvider authProvider;
	/**
	 * Builds command packets, supplies push handlers, and runs executeCommand with the runner that
	 * createCommandRunner returns.
	 */
	public final LockCommander commandExecutor;
	/**
	 * Used only to look up a LockType by lock id for analytics events.
	 */
	public final CryptArtifactsRepository lockTypeResolver;
	/**
	 * May be null; every use below checks for null first.
	 */
	public final AnalyticsListener eventListener;
	public final WebSocketRequester webSocketRequester;
	public final ApiUrls apiUrls;
	/**
	 * Receives pass-through records grouped by record name once a command has finished.
	 */
	public final PassThroughRecordSink responseSink;
	/**
	 * Supplies the time stamped onto each PublicStateInfo built by toPublicStateInfo.
	 */
	public final ServerClock serverClock;

	public LockCommandController(AuthProvider authProvider, DeviceInfo deviceInfo,
			AnalyticsListener analyticsListener, LockCommander lockCommander, PassThroughRecordSink recordSender,
			CryptArtifactsRepository lockTypeRepository, ApiUrls apiUrls, ServerClock serverClock,
			WebSocketRequester webSocketRequester) {
		this.authProvider = authProvider;
		this.deviceInfo = deviceInfo;
		this.eventListener = analyticsListener;
		this.commandExecutor = lockCommander;
		this.responseSink = recordSender;
		this.lockTypeResolver = lockTypeRepository;
		this.apiUrls = apiUrls;
		this.serverClock = serverClock;
		this.webSocketRequester = webSocketRequester;
	}

	@Override
	public Promise<CommandResult> triggerLock(TagSession tagSession, CancellationToken cancellationToken) {
		// The builder ignores the lock context, so every trigger sends the same TriggerLockCommand
		// and logs under the event name "tl".
		return runCommand(tagSession,
			new ThrowingFunction<LockContext, ApduCommand, RuntimeException>() {
				@Override
				public ApduCommand invoke(LockContext lockContext) {
					return new TriggerLockCommand(null, null);
				}
			}, "tl", commandExecutor.getPushHandlers(), cancellationToken);
	}

	@Override
	public Promise<CommandResult> activateAdminMode(TagSession tagSession, CancellationToken cancellationToken) {
		// Sends one prebuilt DamCommand and logs under "dam"; the same object is reused whatever
		// the lock context is.
		return executeFixedCommand(tagSession, new DamCommand(null), "dam", commandExecutor.getPushHandlers(), cancellationToken);
	}

	@Override
	public Promise<CommandResult> unbindLockOffline(TagSession tagSession, CancellationToken cancellationToken) {
		// Sends one prebuilt UbCommand and logs under "ub", with no server round trip, unlike
		// unbindLock.
		return executeFixedCommand(tagSession, new UbCommand(null), "ub", commandExecutor.getPushHandlers(), cancellationToken);
	}

	@Override
	public Promise<PublicStateInfo> queryPublicState(TagSession tagSession, CancellationToken cancellationToken) {
		// One exchange with the lock; a reply with no StatusResponse, or one whose payload is not
		// PublicStateData, resolves to null.
		return fetchLockState(tagSession, new GetStateCommand(null), cancellationToken)
				.map(statusResponse -> toPublicStateInfo(statusResponse));
	}

	@Override
	public Promise<SyncLockCommandResult> unbindLock(TagSession tagSession, Integer timeoutInMilliseconds, ProgressCallback<Float, RuntimeException> progressCallback, CancellationToken cancellationToken) {
		// Sends the unbind request without authorization, and the reply text is mapped to a
		// ValidityError when the request settles.
		return Async.flatten(() -> sendUnbindRequest(tagSession, timeoutInMilliseconds, progressCallback, cancellationToken))
				.mapResult(statusResponseAsyncResult -> parseSyncStatusAfterAction(statusResponseAsyncResult));
	}

	@Override
	public Promise<SyncLockCommandResult> bindLock(final String externalTagId, final String lockName, final TagSession tagSession, final boolean ignoredAll,
		final Integer timeoutInMilliseconds, final ProgressCallback<Float, RuntimeException> progressCallback, final CancellationToken cancellationToken) {

		// ignoredAll is forwarded as the rebind flag of bindUrl.
		return Async.flatten(() -> sendBindRequest(externalTagId, tagSession, lockName, ignoredAll, timeoutInMilliseconds, progressCallback, cancellationToken))
				.mapResult(statusResponseAsyncResult -> parseSyncStatusOk(statusResponseAsyncResult));
	}


	@Override
	public Promise<SyncLockCommandResult> syncLockForUser(final String externalTagId, final TagSession tagSession, final Integer timeoutInMilliseconds, final ProgressCallback<Float, RuntimeException> progressCallback, final CancellationToken cancellationToken) {
		// Passes a null validity mode, so the server URL comes from synchronizeUrl(null).
		return syncLockTime(externalTagId, tagSession, timeoutInMilliseconds, null, progressCallback, cancellationToken);
	}

	/**
	 * Null or "ok" in any letter case gives Ok and other text gives Generic; for example "OK"
	 * gives Ok and "denied" gives Generic. The mapping matches parseSyncStatus and
	 * parseSyncStatusOk.
	 */
	private static SyncLockCommandResult parseSyncStatusAfterAction(AsyncResult<? extends String> responseAsyncResult) throws TraceException {
		// get() rethrows a failed request, so the mapped promise fails and no ValidityError is
		// built.
		String response = responseAsyncResult.get();
		ValidityError validityError = response != null && !response.toLowerCase().equals("ok")
			? ValidityError.Generic
			: ValidityError.Ok;

		return new SyncLockCommandResult(validityError);
	}


	/**
	 * Mapping used by syncLockTime: null or "ok" in any case gives Ok, anything else gives
	 * Generic.
	 */
	private static SyncLockCommandResult parseSyncStatus(AsyncResult<? extends String> responseAsyncResult) throws TraceException {
		String statusResponse = responseAsyncResult.get();
		ValidityError validityError = statusResponse == null || statusResponse.toLowerCase().equals("ok")
			? ValidityError.Ok
			: ValidityError.Generic;

		return new SyncLockCommandResult(validityError);
	}

	/**
	 * Mapping used by bindLock, the same as parseSyncStatus.
	 */
	private static SyncLockCommandResult parseSyncStatusOk(AsyncResult<? extends String> responseAsyncResult) throws TraceException {
		String statusResponse = responseAsyncResult.get();
		ValidityError validityError = statusResponse == null || statusResponse.toLowerCase().equals("ok")
				? ValidityError.Ok
				: ValidityError.Generic;

		return new SyncLockCommandResult(validityError);
	}


	private PublicStateInfo toPublicStateInfo(StatusResponse response) {
		// The clock is read when the reply is mapped, not when the command was sent.
		ServerClockTime clockTime = serverClock.now();
		if (response != null && response.getPayload() instanceof PublicStateData) {
			return new PublicStateInfo((PublicStateData) response.getPayload(), clockTime);
		} else {
			return null;
		}
	}

	/**
	 * Shared by syncLockForUser and executeCommandInternal; the latter passes the mode "time".
	 */
	public final Promise<SyncLockCommandResult> syncLockTime(String externalTagId, TagSession tagSession, Integer timeoutInMilliseconds, String validityChangeMode, ProgressCallback<Float, RuntimeException> progressCallback, CancellationToken cancellationToken) {
		return Async.flatten(() -> sendSyncRequest(externalTagId, tagSession, validityChangeMode, timeoutInMilliseconds, progressCallback, cancellationToken))
				.mapResult(statusResponseAsyncResult -> parseSyncStatus(statusResponseAsyncResult));
	}


	/**
	 * The packet is built for the lock's protocol version before anything is sent, so a build
	 * error gives a failed promise without opening the session. Otherwise the session is opened,
	 * one packet is sent, and the session is closed.
	 */
	public Promise<StatusResponse> fetchLockState(TagSession tagSession, final ApduCommand coreCommand, final CancellationToken cancellationToken) {
		final Packet commandMessage;
		try {
			commandMessage = commandExecutor.buildCommandMessage(tagSession.getLockContext().getPublicState().getVersion(), coreCommand);
		} catch (Exception e) {
			return Async.failure(e);
		}

		// Closing comes after the exchange and closeSession swallows its errors, so a failed close
		// does not replace the reply; the map keeps the first StatusResponse.
		return Async.flatten(() -> openSession(tagSession, cancellationToken))
			.thenCompose(aVoid -> sendCommandMessages(tagSession, commandMessage, cancellationToken, aVoid))
			.thenVoid(() -> closeSession(tagSession))
			.map(statusResponseApduResponseItems -> findStatusResponse(statusResponseApduResponseItems));
	}



	public final Promise<CommandResult> runCommand(final TagSession tagSession, final ThrowingFunction<LockContext, ApduCommand, RuntimeException> commandBuilder, final String eventName, final List<LockCommander.PushHandler> pushHandlers,
		final CancellationToken cancellationToken) {

		// Taken before execution starts, so the reported elapsed time includes any clock sync as
		// well as the exchange.
		final long startTime = System.currentTimeMillis();

		// mapResult sees both success and failure, so analytics are reported either way.
		return executeCommandInternal(tagSession, commandBuilder, pushHandlers, cancellationToken)
				.mapResult(commandResultAsyncResult -> notifyCommandResult(tagSession, startTime, eventName, commandResultAsyncResult));
	}

	public final Promise<CommandResult> executeFixedCommand(TagSession tagSession, final ApduCommand staticCommand, final String name, final List<LockCommander.PushHandler> pushHandlers, final CancellationToken cancellationToken) {

		// Wraps a fixed command in a builder that ignores the lock context, so it goes through the
		// same checks, sync and analytics as triggerLock.
		return runCommand(tagSession, new ThrowingFunction<LockContext, ApduCommand, RuntimeException>() {
			@Override
			public ApduCommand invoke(LockContext lockContext) {
				return staticCommand;
			}
		}, name, pushHandlers, cancellationToken);
	}

	private CommandResult notifyCommandResult(TagSession tagSession, long startTime, String name, AsyncResult<? extends CommandResult> commandResultAsyncResult) throws TraceException {
		// The state is null when there is no session or no lock context; the lock type is then not
		// looked up and null is passed on.
		PublicStateData state = (tagSession != null && tagSession.getLockContext() != null) ? tagSession.getLockContext().getPublicState() : null;
		long elapsedTime = System.currentTimeMillis() - startTime;

		CommandResult result;
		try {
			result = commandResultAsyncResult.get();
		} catch (Throwable e) {
			if (eventListener != null) {
				LockType lockType = (state != null) ? lockTypeResolver.getLockType(state.getLockId()) : null;

				eventListener.onEventLogged(LockStateMapper.createInteractionEvent(tagSession, null, name, state, lockType, deviceInfo.isKeyguardLocked()));
				eventListener.onEventDropped(LockStateMapper.createEventWithValue(tagSession, null, name, state, lockType, deviceInfo.isKeyguardLocked(), elapsedTime));
			}
			throw e;
		}

		if (eventListener != null) {
			LockType lockType = (state != null) ? lockTypeResolver.getLockType(state.getLockId()) : null;

			// The same pair of events as the failure path, now carrying the result.
			eventListener.onEventLogged(LockStateMapper.createInteractionEvent(tagSession, result, name, state, lockType, deviceInfo.isKeyguardLocked()));
			eventListener.onEventDropped(LockStateMapper.createEventWithValue(tagSession, result, name, state, lockType, deviceInfo.isKeyguardLocked(), elapsedTime));
		}
		return result;
	}

	public final Promise<CommandResult> executeCommandInternal(final TagSession tagSession, final ThrowingFunction<LockContext, ApduCommand, RuntimeException> commandFactory,
		final List<LockCommander.PushHandler> pushHandlers, final CancellationToken cancellationToken) {
		Logger.info(TAG, "Starting command execution.");

		// A missing session resolves successfully with UnknownTagType rather than failing.
		if (tagSession == null) {
			return Async.success(new CommandResult(null, null, CommandResult.CommandResultCode.UnknownTagType, null, null, null));
		}

		LockContext lockContext = tagSession.getLockContext();

		// Mode 1 marks public mode, which skips the clock sync below.
		boolean publicMode = lockContext.getPublicState()
			.getMode() == 1;

		// Accepted versions are 6 to 63 inclusive; outside that range a result is returned at once
		// without talking to the lock, e.g. version 5 gives LockVersionTooOld and version 64 gives
		// LockVersionTooYoung.
		if (lockContext.getPublicState()
			.getVersion() < 6) {
			return Async.success(new CommandResult(lockContext.getPublicState()
				.getLockClock()
				.getDate(), lockContext.getServerClockTime(), CommandResult.CommandResultCode.LockVersionTooOld, null, null, lockContext.getPublicState()));
		}
		if (lockContext.getPublicState()
			.getVersion() > 63) {
			return Async.success(new CommandResult(lockContext.getPublicState()
				.getLockClock()
				.getDate(), lockContext.getServerClockTime(), CommandResult.CommandResultCode.LockVersionTooYoung, null, null, lockContext.getPublicState()));
		}

		// Taking the absolute value makes a lock clock ahead of or behind the server count the
		// same. An unknown offset counts as none.
		Long clockOffset = getClockOffset(lockContext);
		long offset = clockOffset == null ? 0 : Math.abs(clockOffset);

		// Synchronize with the server first when the lock's clock deviates by more than a minute.
		Promise<Void> synced = (!publicMode && (offset > 1000 * 60) && (lockContext.getPublicState()
			.getVersion() >= 16))
			? syncLockTime(null, tagSession, offset <= 10 * 60 * 1000
			? 2 * 1000
			: 30 * 1000, "time", new ProgressCallback<Float, RuntimeException>() {
			// Progress of this sync is discarded.
			@Override
			public void invoke(Float progress) {
			}
		}, cancellationToken).flatMapResult(new ThrowingFunction<AsyncResult<? extends SyncLockCommandResult>, Promise<Void>, Exception>() {
			@Override
			public Promise<Void> invoke(AsyncResult<? extends SyncLockCommandResult> syncResponse) {
				// A failed sync is only logged; the public state is queried anyway and its value
				// dropped.
				try {
					syncResponse.get();
				} catch (Exception e) {
					Logger.warnWithThrowable(TAG, "Couldn't sync lock with server.", e);
				}

				return queryPublicState(tagSession, cancellationToken).toVoid();
			}
		}).mapResult(new ThrowingFunction<AsyncResult<? extends Void>, Void, Exception>() {
			@Override
			public Void invoke(AsyncResult<? extends Void> voidAsyncResult) {
				// A failed re-query is also only logged, so this branch always resolves and the
				// command still runs.
				try {
					voidAsyncResult.get();
				} catch (Exception e) {
					Logger.warnWithThrowable(TAG, "Couldn't sync lock with server.", e);
				}

				return null;
			}
		})
			: Async.success(null);

		// Built now, before the sync finishes, from the lock context as it stands at this point.
		final ApduCommand commandToSend = commandFactory.invoke(lockContext);

		return synced.thenCompose(new ThrowingFunction<Void, Promise<CommandResult>, Exception>() {
			@Override
			public Promise<CommandResult> invoke(Void aVoid) {
				return executeAndStoreResponses(tagSession, lockContext, commandToSend, pushHandlers, cancellationToken, aVoid);
			}
		}).recoverValue(new ThrowingFunction<TraceException, CommandResult, TraceException>() {
			@Override
			public CommandResult invoke(TraceException error) throws TraceException {
				return convertCommandError(lockContext, error);
			}
		});
	}


	/**
	 * Lock clock minus the server's best time in milliseconds, positive when the lock runs ahead:
	 * lock 12:05:00 and server 12:00:00 give 300000. It is null if the state, the lock clock, its
	 * date or the server time is missing.
	 */
	public final Long getClockOffset(LockContext lockContext) {
		Long clockOffset = null;

		if (lockContext != null && lockContext.getPublicState() != null && lockContext.getPublicState()
			.getLockClock() != null) {
			Date clockTimeBest = lockContext.getPublicState()
				.getLockClock()
				.getDate();

			ServerClockTime clockTimeInfo = lockContext.getServerClockTime();

			if (clockTimeBest != null && clockTimeInfo != null) {
				clockOffset = clockTimeBest.getTime() - (clockTimeInfo.getBestTime()
					.getTime());
			}
		}
		return clockOffset;
	}

	/**
	 * Each runner owns one mutex, so calls through the same runner take turns on the tag while
	 * separate runners do not wait for each other.
	 */
	public final LockCommander.UserCommandExecutor createCommandRunner(final TagSession tagSession, final PassThroughListener passThroughListener) {
		final Mutex mutex = new Mutex();

		return (lockContext, user, sessions, cancellationToken) -> executeCommandChain(mutex, tagSession, passThroughListener, lockContext, user, sessions, cancellationToken);
	}

	private Promise<UserCommandResult> executeCommandChain(final Mutex mutex, final TagSession tagSession, final PassThroughListener passThroughListener, final LockContext lockContext, final InternalUser user, final List<LockCommander.Session> sessions, final CancellationToken cancellationToken) {

		// With no sessions the result is a null success, and the mutex and tag are never touched.
		if (sessions == null) {
			return Async.success(null);
		}

		final String userId = user != null
			? user.getId()
			: null;

		// Filled during transfers by collectResponses and reported at the end even when the chain
		// fails.
		final List<PassThroughRecord> sendRecords = new ArrayList<>();
		// Holds the releaser only once the mutex is acquired, so releaseSession knows whether
		// there is anything to release.
		final ValueHolder<Mutex.Releaser> releaserHolder = new ValueHolder<>();

		return Async.flatten(
			() -> acquireMutex(mutex, cancellationToken)
			).thenCompose(releaser -> storeReleaserAndOpen(releaserHolder, tagSession, cancellationToken, releaser)
			)
			.thenCompose(new ThrowingFunction<Void, Promise<List<Pair>>, TraceException>() {
				@Override
				public Promise<List<Pair>> invoke(Void aVoid) {
					return processCommandBatches(sessions, lockContext, tagSession, user, cancellationToken, sendRecords, aVoid);
				}
			})
			.thenVoid(() -> closeSessionQuietly(tagSession))
			.onFinally(() -> releaseSession(releaserHolder))
			.recoverValue(error ->	handleNfcError(user, error)
			)
			.onFinally(() -> reportCommandsToServer(sendRecords, passThroughListener, user)
			)
			.map(results ->	buildUserCommandResult(sessions, userId, lockContext, results));
	}

	private static void reportCommandsToServer(List<PassThroughRecord> sendRecords, PassThroughListener passThroughListener, InternalUser user) {
		// An empty list is not reported at all.
		if (sendRecords.size() > 0) {
			passThroughListener.onRecords(user == null ? null : user
				.getId(), sendRecords);
		}
	}

	/**
	 * A CommandException root is rethrown unchanged and not sent to the listener. Every other
	 * error goes to onError and becomes a CommandException: LockCommunicationError for an
	 * IOException root, TechnicalError otherwise.
	 */
	private List<Pair> handleNfcError(InternalUser user, TraceException error) throws Exception {
		Exception rootException = (error instanceof TraceException)
			? error.getRootException()
			: error;

		if (rootException instanceof CommandException) {
			throw error;
		}
		if (eventListener != null) {
			eventListener.onError(error);
		}
		if (rootException instanceof IOException) {
			Logger.errorWithThrowable(TAG, "NFC communication IO error.", error);
			throw new CommandException(user, CommandResult.CommandResultCode.LockCommunicationError, CommandResult.UserCommandResult.UserCommandResultCode.LockCommunicationError);
		}

		Logger.errorWithThrowable(TAG, "NFC communication error.", error);
		throw new CommandException(user, CommandResult.CommandResultCode.TechnicalError, CommandResult.UserCommandResult.UserCommandResultCode.TechnicalError);
	}

	private static Void discardErrorVoid(TraceException ignored) {
		return null;
	}

	/**
	 * Close errors resolve to null, so the chain goes on.
	 */
	private static Promise<Void> closeSessionQuietly(final TagSession tagSession) {
		return tagSession.close()
			.recoverValue(error -> discardErrorVoid(error));
	}

	/**
	 * Clearing the holder after release makes a second call do nothing.
	 */
	private static void releaseSession(ValueHolder<Mutex.Releaser> releaserHolder) {
		Mutex.Releaser releaser = releaserHolder.value;
		if (releaser == null) {
			return;
		}

		releaser.release();
		releaserHolder.value = null;
	}

	private UserCommandResult buildUserCommandResult(final List<LockCommander.Session> sessions, final String userId, final LockContext lockContext, final List<Pair> sessionsAndResponses) {
		// Every session is closed before the result is built, including when the result is
		// Unauthorized.
		for (LockCommander.Session session : sessions) {
			session.close();
		}

		if (sessionsAndResponses == null) {
			return new UserCommandResult(userId, UserCommandResult.UserCommandResultCode.Unauthorized, null);
		}

		// default
		UserCommandResult.UserCommandResultCode resultCode = UserCommandResult.UserCommandResultCode.TechnicalError;
		Object lastCustomResult = null;

		// Pairs are checked in order and the first non-Ok code ends the loop. lastCustomResult
		// comes from the last Ok session, so with three sessions where the second gets status 7,
		// the result is BindingError carrying the first session's runWith value. An empty list
		// keeps TechnicalError.
		for (Pair sessionAndResponse : sessionsAndResponses) {
			final List<ApduResponseItem> responses = (List<ApduResponseItem>) sessionAndResponse.getSecond();
			resultCode = resolveResultCode(lockContext, responses);
			if (resultCode != UserCommandResult.UserCommandResultCode.Ok) {
				break;
			}

			lastCustomResult = ((LockCommander.Session) sessionAndResponse.getFirst())
				.runWith(responses);
		}

		Logger.info(TAG, "Command execution completed.");

		return new UserCommandResult(userId, resultCode, lastCustomResult);
	}

	/**
	 * Sessions are sent through Async.forEach, and each finished session appends a pair of itself
	 * and its responses; the shared list becomes the value once the loop ends.
	 */
	private Promise<List<Pair>> processCommandBatches(final List<LockCommander.Session> sessions, final LockContext lockContext, final TagSession tagSession,
		final InternalUser user, final CancellationToken cancellationToken, final List<PassThroughRecord> sendRecords, Void ignored) {
		final List<Pair> sessionsAndMessages = new ArrayList<>();

		return Async.forEach(sessions, session -> sendBatchAndCollect(lockContext, tagSession, user, cancellationToken, sendRecords, sessionsAndMessages, session
		)).wrapValue(sessionsAndMessages);
	}

	private Promise<CommandResult> executeAndStoreResponses(final TagSession tagSession, final LockContext lockContext, final ApduCommand command, final List<LockCommander.PushHandler> pushHandlers, final CancellationToken cancellationToken, final Void ignored) {
		// Collects records per record name from the runner's listener until the command ends.
		final Map<String, List<PassThroughRecord>> responseMap = new HashMap<>();

		final LockCommander.UserCommandExecutor userExecutor
			= createCommandRunner(tagSession,
				(recordName, records) -> addResponsesToMap(responseMap, recordName, records)
		);

		return commandExecutor.executeCommand(userExecutor, lockContext, command, pushHandlers, cancellationToken)
			.onFinally(() -> storeResponses(lockContext, responseMap));
	}

	private void storeResponses(final LockContext lockContext, final Map<String, List<PassThroughRecord>> responseMap) {
		// NO_WRAP keeps the Base64 lock id on one line, since it is used as a plain string key.
		final String lockId = Base64.encodeToString(lockContext.getPublicState()
			.getLockId(), Base64.NO_WRAP);
		sendResponses(lockId, responseMap);
	}

	/**
	 * Static so it can be used without an instance. It turns a CommandException root into a
	 * CommandResult stamped with the lock clock date, the server time and the public state, and
	 * rethrows anything else unchanged.
	 */
	public static CommandResult convertCommandError(LockContext lockContext, TraceException error) throws TraceException {
		Exception rootException = error.getRootException();
		if (rootException instanceof CommandException) {
			Logger.infoWithThrowable(TAG, "Couldn't execute command.", error);
			CommandResult.CommandResultCode resultCode = ((CommandException) rootException).getResultCode();
			return new CommandResult(lockContext.getPublicState()
				.getLockClock()
				.getDate(), lockContext.getServerClockTime(), resultCode, null, null, lockContext.getPublicState());
		} else {
			throw error;
		}
	}

	private void addResponsesToMap(Map<String, List<PassThroughRecord>> responseMap, String recordName, List<PassThroughRecord> responses) {
		// Null record lists are skipped; repeated names append to the existing list, so several
		// batches under one name add up.
		if (responses != null) {
			List<PassThroughRecord> recordList = responseMap.get(recordName);
			if (recordList == null) {
				recordList = new ArrayList<>();
				responseMap.put(recordName, recordList);
			}
			recordList.addAll(responses);
		}
	}

	private static LoopSignal addBatchResult(List<Pair> sessionsAndMessages, LockCommander.Session session, List<ApduResponseItem> responses, Void ignored) {
		// Always continues, so one pair is added per session that completes.
		Pair item = new Pair(session, responses);
		sessionsAndMessages.add(item);
		return LoopSignal.Continue;
	}

	private static Promise<Void> openSession(TagSession tagSession, CancellationToken cancellationToken) {
		return tagSession.open(cancellationToken);
	}

	private static Promise<List<ApduResponseItem>> sendCommandMessages(TagSession tagSession, Packet commandMessage, CancellationToken cancellationToken, Void ignored) {
		// Sends the packet with a null key provider, unlike sendRequests, which uses the session's
		// key provider.
		return tagSession.transceive(Arrays.asList(commandMessage), null, cancellationToken);
	}

	private static Promise<Void> closeSession(TagSession tagSession) {
		return tagSession.close().recoverValue(ignored -> consumeError(ignored));
	}

	private static StatusResponse findStatusResponse(List<ApduResponseItem> responses) {
		if (responses == null) {
			return null;
		}
		// Returns the first StatusResponse in order, or null when there is none or the list is
		// null.
		StatusResponse status = null;
		for (ApduResponseItem entry : responses) {
			if (!(entry instanceof StatusResponse)) {
				continue;
			}
			status = (StatusResponse) entry;
			break;
		}
		return status;
	}

	private static Void consumeError(TraceException ignored) {
		return null;
	}

	private static Promise<Mutex.Releaser> acquireMutex(Mutex mutex, CancellationToken cancellationToken) {
		return mutex.acquire(cancellationToken);
	}

	private static Promise<Void> storeReleaserAndOpen(ValueHolder<Mutex.Releaser> releaserHolder, TagSession tagSession, CancellationToken cancellationToken, Mutex.Releaser releaser) {
		// Stored before opening, so a failed open still lets releaseSession free the mutex.
		releaserHolder.value = releaser;
		return openSession(tagSession, cancellationToken);
	}

	private Promise<String> sendSyncRequest(String externalTagId, TagSession tagSession, String validityMode, Integer timeoutInMilliseconds, ProgressCallback<Float, RuntimeException> progressCallback, CancellationToken cancellationToken) {
		// The sync request carries the authorization for externalTagId and uses synchronizeUrl
		// with the given mode.
		return this.webSocketRequester.sendRequest(this.authProvider.authorizationFor(externalTagId), tagSession.getConnection(), this.apiUrls.synchronizeUrl(validityMode), timeoutInMilliseconds, progressCallback, cancellationToken);
	}

	private Promise<String> sendUnbindRequest(TagSession tagSession, Integer timeoutInMilliseconds, ProgressCallback<Float, RuntimeException> progressCallback, CancellationToken cancellationToken) {
		return this.webSocketRequester.sendRequest(null, tagSession.getConnection(), this.apiUrls.unbindUrl(null), timeoutInMilliseconds, progressCallback, cancellationToken);
	}

	private Promise<String> sendBindRequest(String externalTagId, TagSession tagSession, String name, boolean rebind, Integer timeoutInMilliseconds, ProgressCallback<Float, RuntimeException> progressCallback, CancellationToken cancellationToken) {
		// The bind URL takes the lock name, the rebind flag, a null second argument and a fixed
		// true.
		return this.webSocketRequester.sendRequest(this.authProvider.authorizationFor(externalTagId), tagSession.getConnection(), this.apiUrls.bindUrl(name, null, true, rebind), timeoutInMilliseconds, progressCallback, cancellationToken);
	}

	private static LoopSignal continueIfRetry(ValueHolder<Boolean> retryHolder, Void ignored) {
		// Break ends the Async.loop in sendBatchAndCollect unless some batch in this pass set the
		// retry flag.
		return retryHolder.value
			? LoopSignal.Continue
			: LoopSignal.Break;
	}

	/**
	 * Each pass reads the session's chunks again, splits them to fit the tag's maximum transceive
	 * length, and starts with a fresh retry flag.
	 */
	private Promise<LoopSignal> retrieveCommandMessages(final LockCommander.Session session, final LockContext lockContext, final TagSession tagSession,
		final InternalUser user, final List<ApduResponseItem> responses, final CancellationToken cancellationToken, final List<PassThroughRecord> records) {

		final ValueHolder<Boolean> retryHolder = new ValueHolder<>(false);
		List<List<byte[]>> batches;

		try {
			// A read or split error goes to the listener and becomes a TechnicalError
			// CommandException, without any transfer.
			batches = splitIntoBatches(session.readChunks(lockContext, null), tagSession.getMaxTransceiveLength());
		} catch (Exception e) {
			if (eventListener != null) {
				eventListener.onError(e);
			}
			Logger.errorWithThrowable(TAG, "Couldn't retreive command NDEF message.", e);
			return Async.failure(new CommandException(user, CommandResult.CommandResultCode.TechnicalError, CommandResult.UserCommandResult.UserCommandResultCode.TechnicalError));
		}

		// Cleared at each pass, so after a retry only the last pass's responses decide the result.
		responses.clear();
		return Async.forEach(batches,
				batch -> runCommandStep(tagSession, session,	cancellationToken, responses, retryHolder, records,	batch)
				).map(ignored -> continueIfRetry(retryHolder, ignored));
	}

	private static Promise<LoopSignal> runCommandStep(TagSession tagSession, LockCommander.Session session, CancellationToken cancellationToken, List<ApduResponseItem> responses, ValueHolder<Boolean> retryHolder, List<PassThroughRecord> records, List<byte[]> batch) {

		// Turns the batch of raw chunks into packets that the session sends in one transceive.
		PacketList sessionData = ResponseParser.parseMessages(batch);

		return Async.flatten(() -> sendRequests(tagSession, sessionData, session,	cancellationToken))
			.map(stepResponses -> collectResponses(responses, retryHolder, records,	stepResponses));
	}

	private static LoopSignal collectResponses(List<ApduResponseItem> responses, ValueHolder<Boolean> retryHolder, List<PassThroughRecord> records, List<ApduResponseItem> stepResponses) {
		// Every reply is kept for resolveResultCode, and the records extracted below go into the
		// shared list reported to the listener.
		responses.addAll(stepResponses);
		if (stepResponses != null) {
			for (ApduResponseItem response : stepResponses) {
				if (response instanceof StatusResponse) {
					StatusResponse status = (StatusResponse) response;
					// Repeat the command sequence when the session nonce has expired.
					if (status.getStatusCode() == 9) {
						retryHolder.value = true;
						Logger.info(TAG, "Session nonce expired. retrying.");
					}
					// A non-empty byte payload inside a status is decoded as one packet and kept
					// as a record under the packet's tag.
					if (status.getPayload() instanceof ResponsePayload.Bytes) {
						byte[] rawRecord = ((ResponsePayload.Bytes) status.getPayload()).getBytes();
						if (rawRecord != null && rawRecord.length > 0) {
							Packet wrappedMessage = PacketListCodec.readPacket(new PrimitiveReader(new ByteArrayInputStream(rawRecord)));
							PassThroughRecord record = new PassThroughRecord(wrappedMessage.getTag(), wrappedMessage.getData());
							records.add(record);
						}
					}
				}

				// Records returned directly by the transceive are kept as they are.
				if (response instanceof PassThroughRecord) {
					records.add((PassThroughRecord) response);
				}
			}
		}
		return LoopSignal.Continue;
	}

	private static Promise<List<ApduResponseItem>> sendRequests(TagSession tagSession, PacketList sessionData, LockCommander.Session session, CancellationToken cancellationToken) {
		return tagSession.transceive(sessionData.getPackets(), session.getKeyProvider(), cancellationToken);
	}

	private Promise<LoopSignal> sendBatchAndCollect(LockContext lockContext, TagSession tagSession, InternalUser user, CancellationToken cancellationToken, List<PassThroughRecord> sendRecords, List<Pair> sessionsAndMessages, LockCommander.Session session) {

		final List<ApduResponseItem> responses = new ArrayList<>();

		// The responses list is shared by all passes of the loop and is paired with the session
		// only after the loop breaks.
		return Async.loop(() -> retrieveCommandMessages(session, lockContext, tagSession, user, responses, cancellationToken, sendRecords)
		).map(ignored -> addBatchResult(sessionsAndMessages, session, responses, ignored));
	}

	/**
	 * Only the first StatusResponse whose code is not 1 decides the result; other items are
	 * ignored. Codes map as 12 to LockNotFullyAssembled, 7 to BindingError, and any other code to
	 * TechnicalError, while a null list gives TechnicalError.
	 */
	public final UserCommandResult.UserCommandResultCode resolveResultCode(LockContext lockContext, List<ApduResponseItem> responses) {
		UserCommandResult.UserCommandResultCode resultCode;

		if (responses == null) {
			resultCode = UserCommandResult.UserCommandResultCode.TechnicalError;
		} else {
			resultCode = UserCommandResult.UserCommandResultCode.Ok;
			for (ApduResponseItem response : responses) {
				if (response instanceof StatusResponse) {
					StatusResponse statusResponse = (StatusResponse) response;
					if (statusResponse.getStatusCode() != 1) {
						Logger.info(TAG, "Request unsuccessful due to response code: " + statusResponse.getStatusCode());
						switch (statusResponse.getStatusCode()) {
							case 12:
								resultCode = UserCommandResult.UserCommandResultCode.LockNotFullyAssembled;
								break;
							case 5:
							case 13:
								// For codes 5 and 13 an offset over 10 minutes gives
								// LockDateTimeInvalid. With 15 minutes of drift code 13 gives
								// LockDateTimeInvalid; with 2 minutes it gives
								// TemporarilyUnauthorized, and code 5 gives
								// UnauthorizedAtThisTime.
								Long clockOffset = getClockOffset(lockContext);
								long offset = clockOffset == null ? 0 : Math.abs(clockOffset);
								boolean isOffsetTooLarge = (offset > 10 * 60 * 1000);

								resultCode = isOffsetTooLarge
									? UserCommandResult.UserCommandResultCode.LockDateTimeInvalid
									: (statusResponse.getStatusCode() == 13
									? UserCommandResult.UserCommandResultCode.TemporarilyUnauthorized
									: UserCommandResult.UserCommandResultCode.UnauthorizedAtThisTime);
								break;
							case 7:
								resultCode = UserCommandResult.UserCommandResultCode.BindingError;
								break;
							default:
								resultCode = UserCommandResult.UserCommandResultCode.TechnicalError;
								break;
						}
						// Leaves the loop after the first status whose code is not 1.
						break;
					}
				}
			}
		}
		return resultCode;
	}

	public final void sendResponses(final String lockId, Map<String, List<PassThroughRecord>> requestRecords) {
		// One sendRecords call per record name, all under the same lock id.
		for (Map.Entry<String, List<PassThroughRecord>> entry : requestRecords.entrySet()) {
			responseSink.sendRecords(entry.getKey(), lockId, entry.getValue());
		}
	}

	/**
	 * Groups the chunks into batches whose total byte size does not exceed the given limit.
	 * A single chunk larger than the limit forms a batch of its own.
	 */
	public final List<List<byte[]>> splitIntoBatches(final List<byte[]> chunks, final int maxBatchLength) {
		// No chunks give no batches at all, not one empty batch.
		if (chunks.isEmpty()) {
			return Collections.emptyList();
		}

		List<List<byte[]>> batches = new ArrayList<>();
		List<byte[]> currentBatch = new ArrayList<>();

		int bytesInBatch = 0;

		// The first batch is added before the loop; the isEmpty check below keeps an oversized
		// first chunk from leaving it empty. With a limit of 10 and chunks of 4, 5, 3 and 12 bytes
		// the result is [4,5], [3], [12].
		batches.add(currentBatch);

		for (byte[] chunk : chunks) {
			// A chunk that would push the running total past the limit starts a new batch, and the
			// total restarts from that chunk's length.
			if (bytesInBatch + chunk.length > maxBatchLength) {
				if (!currentBatch.isEmpty()) {
					currentBatch = new ArrayList<>();
					batches.add(currentBatch);
					bytesInBatch = 0;
				}
			}

			currentBatch.add(chunk);
			bytesInBatch += chunk.length;
		}

		return batches;
	}

}
