/*
 * Runs a lock command over NDEF-style packet sessions and turns the per-user outcomes into one
 * CommandResult. In public lock mode the command is sent once, with no user artifacts. Otherwise
 * runCommandsInOrder walks the push handlers in order. For each handler it sends any pending push
 * packages, does a state read, runs the command for each user that has crypt artifacts, and merges
 * the per-user results. A handler's results carry over to the next one in a shared map, and the
 * walk stops on Ok, on a lock communication error or at the last handler. Before it stops, it
 * sends a completion control event.
 */
package app.ble;

import android.util.Base64;

import app.async.Async;
import app.async.AsyncResult;
import app.async.CancellationToken;
import app.async.LoopSignal;
import app.async.Promise;
import app.async.TraceException;

import app.support.Logger;
import app.support.ValueHolder;

import com.tapkey.mobile.model.CommandResult;
import com.tapkey.mobile.model.CommandResult.CommandResultCode;
import com.tapkey.mobile.model.CommandResult.UserCommandResult;
import com.tapkey.mobile.model.CommandResult.UserCommandResult.UserCommandResultCode;

import codec.AuthRefCodec;
import codec.CommandCodec;
import codec.ControlEventCodec;
import container.codec.KeyContainerData;
import container.codec.PacketListCodec;
import container.codec.ResponseParser;
import container.codec.SymmetricKeyCodec;

import functional.ThrowingFunction;

import h5.ServerClock;

import crypto.ApduBuildException;
import container.KeyProvider;

import lock.LockContext;

import protocol.ApduCommand;
import protocol.ApduResponseItem;
import protocol.AuthRef;
import protocol.ControlEventPayload;
import protocol.DataResponse;
import protocol.EmptyPayload;
import protocol.PublicStateData;
import protocol.StatusResponse;
import model.Packet;
import model.PacketList;
import model.PacketTag;
import protocol.TriggerLockCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.Grant;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.PushPackage;
import net.dalsalix.mc.model.QueryCryptArtifactsResult;
import net.dalsalix.mc.model.SymmetricKey;

/**
 * Stateless apart from the four collaborators below, so one instance can serve any number of
 * locks; all per-run state lives in ValueHolders created inside runCommandsInOrder and
 * mergeUserResults.
 */
public class NdefCommandRunner implements LockCommander {
    public static final String TAG = NdefCommandRunner.class.getSimpleName();

    /**
     * Used only by resolveResultCode, to compare the current best time against a grant's
     * validFrom.
     */
    public final ServerClock timeSource;
    /**
     * May be null; every use is guarded by a null check and only reports exceptions, so results
     * never depend on it.
     */
    public final AnalyticsListener errorListener;
    public final UserSource userSource;
    /**
     * Backs both push handlers (push packages, stored and queried artifacts, invalidation) and the
     * grant lookup in awaitResult.
     */
    public final CryptArtifactsRepository artifactStore;

    public NdefCommandRunner(ServerClock timeSource, AnalyticsListener errorListener, UserSource userSource, CryptArtifactsRepository artifactStore ) {

        this.timeSource = timeSource;
        this.errorListener = errorListener;
        this.userSource = userSource;
        this.artifactStore = artifactStore;
    }

    /**
     * Executes a command on the given lock.
     *
     * @param execService the user command executor
     * @param context     the context of the lock on which the command should be executed
     * @param command     the command to execute
     * @param handlers    the push handlers
     * @param token       the cancellation token
     * @return the command result
     */
    @Override
    public Promise<CommandResult> executeCommand(final UserCommandExecutor execService,
                                                 final LockContext context,
                                                 final ApduCommand command,
                                                 final List<PushHandler> handlers,
                                                 final CancellationToken token) {
        // Lock mode 1 is read as public mode; any other value takes the per-user, encrypted path.
        boolean publicMode = context.getPublicState().getLockMode() == 1;

        // A null required mode accepts either lock mode. A mismatch is returned as a successful
        // promise carrying WrongLockMode, so callers see a result code rather than a failure, and
        // nothing is sent to the lock.
        if( command.getRequiredPublicMode() != null && publicMode != command.getRequiredPublicMode())
            return Async.success( new CommandResult(context.getPublicState().getLockTimeInfo().getTimestamp(), context.getServerClockTime(), CommandResultCode.WrongLockMode, null, null, context.getPublicState()));

        if (publicMode) {

            // Public mode passes no user artifacts and no previous result, so createCommandSet
            // gets null artifacts and the command packet is sent unencrypted; controlEvent is true
            // because this is the only execution.
            Promise<LockCommander.CommandContext> f = executeForUser(execService,
                                                                    context,
                                                                    command,
                                                                    null,
                                                                    null,
                                                                    true,
                                                                    token);

            // Public mode reduces the outcome to Ok or LockCommunicationError; handlers, control
            // events and per-user merging are not involved.
            return f.map(r -> buildCommandResult(context, r));

        }
        else {

            // The push handler list is passed in by the caller; getPushHandlers is one source of
            // it.
            return runCommandsInOrder(execService, context, command, handlers, token);
        }
    }

    /**
     * Builds the command TLV item for the given command.
     *
     * @return the created TLVItem
     * @throws ApduBuildException on error
     */
    @Override
    public Packet buildCommandMessage(int protocolVersion, ApduCommand command) throws ApduBuildException {

        // Build NDEF message for the command
        byte[] encodedCmd = ResponseParser.encode(new CommandCodec(protocolVersion), command);
        // The command bytes come from CommandCodec for the lock's protocol version and are tagged
        // Command; encryption is applied only in buildNdefMessages.
        return new Packet(PacketTag.Command, encodedCmd);
    }

    /**
     * Maps a user-level code to a command-level code and folds it into the shared holders. If
     * resultCode is already set (the exception paths of awaitResult), it is used as is and
     * userCommandResultCode is ignored.
     */
    private CommandResult.UserCommandResult resolveResultCode(CommandResultCode resultCode, UserCommandResultCode userCommandResultCode, ValueHolder<CommandResultCode> resultHolder, ValueHolder<Object> responseDataHolder, UserCommandResult r, Grant grant) {
        if (resultCode == null && userCommandResultCode != null) {
            switch (userCommandResultCode) {
                case Ok:
                    resultCode = CommandResultCode.Ok;
                    break;
                case LockCommunicationError:
                    resultCode = CommandResultCode.LockCommunicationError;
                    break;
                case ServerCommunicationError:
                    resultCode = CommandResultCode.ServerCommunicationError;
                    break;
                case Unauthorized:
                    resultCode = CommandResultCode.Unauthorized;
                    break;

                // Example: validFrom is 10:00 and the best current time is 09:30, so the result is
                // Unauthorized_NotYetValid; at 10:05, or with no grant or no validFrom, it is
                // plain Unauthorized.
                case UnauthorizedAtThisTime:

                    if( grant != null && grant.getValidFrom() != null ) {
                        Date curDate = timeSource.now().getBestTime();
                        if( curDate.before( grant.getValidFrom() ))
                            resultCode = CommandResultCode.Unauthorized_NotYetValid;
                        else
                            resultCode = CommandResultCode.Unauthorized;
                    }
                    else
                        resultCode = CommandResultCode.Unauthorized;
                    break;

                case TemporarilyUnauthorized:
                    resultCode = CommandResultCode.TemporarilyUnauthorized;
                    break;

                case LockDateTimeInvalid:
                    resultCode = CommandResultCode.LockDateTimeInvalid;
                    break;

                case LockNotFullyAssembled:
                    resultCode = CommandResultCode.LockNotFullyAssembled;
                    break;

                // Any user code not listed above, including TechnicalError and BindingError,
                // becomes UserSpecificError.
                default:
                    resultCode = CommandResultCode.UserSpecificError;

            }

        }

        // The holder keeps the code with the lowest enum ordinal across all users, and the
        // response data of the user who produced it. Example: if Ok comes before Unauthorized in
        // the enum, one user with Ok outweighs others with Unauthorized, in any order. On the
        // first call, even a null code is stored.
        if (resultHolder.value == null ||
                (resultCode != null && resultCode.ordinal() < resultHolder.value.ordinal())) {

            resultHolder.value = resultCode;
            responseDataHolder.value = r.getResponseData();

        }

        // Returns the user result untouched, so mergeUserResults collects what the executor
        // reported, not the remapped code.
        return r;

    }

    /**
     * r is dereferenced for the response data regardless of success, so the whole method relies on
     * r being present.
     */
    private static CommandResult buildCommandResult(LockContext lockContext, LockCommander.CommandContext r) {
        // Public mode: Ok if the user result is Ok, otherwise a lock communication error

        boolean success = r != null && r.getUserResult().getUserCommandResultCode() == UserCommandResult.UserCommandResultCode.Ok;

        CommandResultCode resultCode = success ? CommandResultCode.Ok : CommandResultCode.LockCommunicationError;

        return new CommandResult(lockContext.getPublicState().getLockTimeInfo().getTimestamp(),
                                 lockContext.getServerClockTime(),
                                 resultCode, r.getUserResult().getResponseData(), null, lockContext.getPublicState());
    }

    /**
     * Runs the command with the given user artifacts.
     * If the artifact result is flagged, the previous result (or a technical error) is returned
     * without trying to send a command.
     *
     * @param execService    the execution service
     * @param context        the lock context
     * @param command        the command which should be executed
     * @param userArtifacts  the user artifacts
     * @param previousResult the result of the previous user commands
     * @param controlEvent   true for the last user of the last push handler
     * @param token          the cancellation token
     * @return the execution context
     */
    public final Promise<CommandContext> executeForUser(final UserCommandExecutor execService, final LockContext context,
                                                   final ApduCommand command,
                                                   final UserArtifacts userArtifacts, final UserCommandResult previousResult,
                                                   final boolean controlEvent, final CancellationToken token) {

        // A null userArtifacts (public mode) gives a null user and id; the execution then runs
        // without user identity.
        InternalUser user = userArtifacts == null ? null : userArtifacts.getUser();
        final String userId = user != null ? user.getId() : null;

        Promise<UserArtifacts.ArtifactResult> artifactsPromise = userArtifacts != null ?
                userArtifacts.getResult() : Async.success(null);

        return artifactsPromise.thenCompose(r -> {

            final CryptArtifacts artifacts;
            if (r != null) {

                artifacts = r.getArtifacts();

                // Artifacts that came from a cache are not sent. The user keeps the result from
                // the previous handler, looked up by user id in runForUsers, or gets
                // TechnicalError if that handler had none for this user.
                if (r.isFromCache()) {

                    return Async.success(new CommandOutcome( artifacts, previousResult != null ? previousResult
                            : new UserCommandResult(userId, UserCommandResultCode.TechnicalError, null)));
                }

                // A fresh query that yields no artifacts means the user has no access to this
                // lock, so Unauthorized is reported without contacting it.
                if (artifacts == null) {

                    return Async.success(new CommandOutcome(artifacts, new UserCommandResult(userId,
                            UserCommandResultCode.Unauthorized, null)));
                }

            } else artifacts = null;

            // Create the command set for the given artifacts
            SessionGroup commandSet = createCommandSet(context.getPublicState(), command, user, artifacts, controlEvent);
            // createCommandSet returns a MessageBatch or throws, so this branch only guards
            // against a null from an overriding implementation.
            if (commandSet == null) {

                return Async.success(new CommandOutcome(artifacts, new UserCommandResult(
                        userId, UserCommandResultCode.TechnicalError, null)));
            }

            // The artifacts are kept next to the executor's result so awaitResult can later read
            // the grant id from them.
            return execService.executeForUser(context, user, commandSet.getSessions(), token)
                    .map(r2 -> wrapArtifactsResult(artifacts, r2));

        });
    }

    /**
     * Runs the command with each push handler in turn until one completes.
     *
     * @param execService the user command executor
     * @param context     the context for the current lock
     * @param command     the command which should be executed on the lock
     * @param handlers    the push handlers
     * @param token       the token used to cancel the operation
     * @return the command result
     */
    public final Promise<CommandResult> runCommandsInOrder(final UserCommandExecutor execService,
                                                      final LockContext context,
                                                      final ApduCommand command,
                                                      final List<PushHandler> handlers,
                                                      final CancellationToken token) {
        // handlerNumber is incremented inside the loop body because the lambda cannot modify a
        // local int; the count is fixed before the loop starts.
        final int handlerCount = handlers.size();
        final ValueHolder<Integer> handlerNumber = new ValueHolder<>(0);

        // Starts empty (value null); finishOrRetry fills it with the user results of a handler
        // that did not finish, and the next handler reads it.
        final ValueHolder<Map<String, CommandResult.UserCommandResult>> responses = new ValueHolder<>();

        final ValueHolder<CommandResult> commandResultHolder = new ValueHolder<>();

        // The loop body returns a LoopSignal. Break from finishOrRetry ends the iteration early;
        // Continue moves on to the next handler.
        return Async.forEach(handlers, ph ->
        {
            Logger.debug(TAG, "Iterating crypt artifacts: Next");

            // Example with two handlers: the first pass raises the counter to 1 (not last), the
            // second to 2, which equals handlerCount, so that pass finishes whatever its result
            // is.
            final boolean isLast = (++handlerNumber.value == handlerCount);

            List<Session> artifactPkgs;

            try {

                // Build failures turn into a failed promise for the whole run instead of escaping
                // the lambda.
                artifactPkgs = collectPushPackages( context, ph );
            }
            catch (ApduBuildException e) {
                return Async.failure(e);
            }

            // Push packages are sent with a null user, before any command, so the lock has them
            // first; with none, the chain continues at once.
            Promise<Void> pushPackagesSent =  artifactPkgs != null && artifactPkgs.size() > 0 ?
                    execService.executeForUser(context, null, artifactPkgs, token).toVoid() :
                    Async.success(null);


            // Order matters: pushed packages, then a state read, then the command per user, then
            // the decision. Each step starts only after the previous promise completes.
            return pushPackagesSent

                    .thenCompose( ignored -> sendStateReadOnce(execService, context, token, ignored ) )

                    // Run the command for remaining and matching users
                    .thenCompose((Void ignored) -> runWithResults(execService, context, command, ph, responses, isLast, token, ignored))

                    // Finish or try the next push handler depending on the result
                    .thenCompose((CommandResult r) -> finishOrRetry(isLast, context, execService, token, commandResultHolder, responses, r));

        }).map((Void r) -> extractResult(commandResultHolder, r));
    }

    /**
     * Returns whatever finishOrRetry stored; if the loop never reached a finishing pass (for
     * example, with no handlers), this is null.
     */
    private static CommandResult extractResult(ValueHolder<CommandResult> commandResultHolder, Void r) {
        return commandResultHolder.value;
    }

    /**
     * Runs after every per-user execution, so a BindingError drops the stored artifacts at once,
     * before results are merged.
     */
    private LockCommander.CommandContext afterCommand(LockCommander.PushHandler ph,  LockCommander.UserArtifacts ua,  LockCommander.CommandContext r) {
        handleBindingError(ph, ua, r.getUserResult());
        return r;
    }

    /**
     * Fixes repeatNum at 0, which limits sendStateRead to a single state-read exchange, as traced
     * there.
     */
    private Promise<Void> sendStateReadOnce(UserCommandExecutor execService, LockContext context, CancellationToken token, Void ignored) {
        return sendStateRead(execService, context, 0, token);
    }

    /**
     * Reads responses.value at the moment this step runs, so it sees the map stored by the
     * previous handler's finishOrRetry (null for the first handler).
     */
    private Promise<CommandResult> runWithResults(UserCommandExecutor execService, LockContext context, ApduCommand command, PushHandler ph, ValueHolder<Map<String, CommandResult.UserCommandResult>> responses, boolean isLast, CancellationToken token, Void ignored) {
        return runForUsers(execService, context, command, ph, responses.value, isLast, token);
    }

    /**
     * With no user results at all, no code is ever resolved, so an empty artifact list ends as
     * UserSpecificError rather than Ok.
     */
    private static CommandResult buildFinalResult(ValueHolder<CommandResultCode> resultHolder, LockContext context, ValueHolder<Object> responseDataHolder, List<UserCommandResult> finalResults, Void r) {
        if( resultHolder.value == null )
            resultHolder.value = CommandResultCode.UserSpecificError;

        return new CommandResult(context.getPublicState().getLockTimeInfo().getTimestamp(), context.getServerClockTime(),
                resultHolder.value, responseDataHolder.value,
                finalResults, context.getPublicState());
    }

    private LockCommander.CommandContext wrapArtifactsResult(CryptArtifacts artifacts, UserCommandResult r) {
        return new CommandOutcome(artifacts, r);
    }

    /**
     * The send outcome r is not inspected, so the command result is stored and the loop stops even
     * if the control event could not be delivered.
     */
    private static LoopSignal storeCompletion(ValueHolder<CommandResult> completedHolder, CommandResult result, AsyncResult<? extends Void> r) {

        Logger.debug(TAG, "Iterating crypt artifacts: completed; control event sucessfully sent.");

        completedHolder.value = result;

        return LoopSignal.Break;
    }

    /**
     * A lock communication error also stops the walk, so another handler does not retry against a
     * lock that could not be reached; only authorization-style failures move on.
     */
    private Promise<LoopSignal> finishOrRetry(boolean isLast, LockContext context, UserCommandExecutor execService, CancellationToken token, ValueHolder<CommandResult> completedHolder, ValueHolder<Map<String, CommandResult.UserCommandResult>> responsesHolder, CommandResult result) {

        // Done if the result is Ok, a lock communication error, or this was the last handler
        Logger.debug(TAG, "Iterating crypt artifacts: result: " + result.getCommandResultCode());

        boolean success = result.getCommandResultCode() == CommandResultCode.Ok ||
                result.getCommandResultCode() == CommandResultCode.LockCommunicationError;

        if (success || isLast) {

            // The control event is sent once per run, from the finishing pass only;
            // toControlEventCode derives its status from the merged result code.
            Logger.debug(TAG, "Iterating crypt artifacts: completed; sending control event: completed");

            // Send the completion control event and stop iterating
            return sendControlEvent(context, execService, toControlEventCode(result),
                    context.hasInternalUser(),token)

                    .mapResult(r -> storeCompletion(completedHolder, result, r));
        }

        Logger.debug(TAG, "Iterating crypt artifacts: try next");

        // Otherwise remember the user results and try the next handler
        Map<String, UserCommandResult> responses = new HashMap<>();
        // Results without a user id, such as lock-level artifacts or exception results, cannot be
        // matched to a user later and are left out.
        if (result.getUserCommandResults() != null) {
            for (UserCommandResult response : result.getUserCommandResults()) {
                if (response.getUserId() != null)
                    responses.put(response.getUserId(), response);
            }
        }

        // The map is replaced, not merged, so only the most recent handler's results carry
        // forward.
        responsesHolder.value = responses;

        return Async.success(LoopSignal.Continue);

    }

    /**
     * Resolves one user's outcome through awaitResult, which also updates the shared code and data
     * holders, then appends the user result in list order.
     */
    private Promise<LoopSignal> processUserResult(ValueHolder<CommandResultCode> resultHolder, ValueHolder<Object> responseDataHolder, CancellationToken token, List<CommandResult.UserCommandResult> finalResults, AsyncResult<? extends LockCommander.CommandContext> r) {
        return awaitResult(r, resultHolder, responseDataHolder, token).
                map((CommandResult.UserCommandResult u) -> collectResult(finalResults,u));
    }

    /**
     * Returns null as the loop signal, unlike the Break/Continue values used in
     * runCommandsInOrder.
     */
    private static LoopSignal collectResult(List<UserCommandResult> finalResults, UserCommandResult u) {

        finalResults.add(u);

        return null;
    }

    /**
     * Starts one executeForUser per artifact entry of the handler, attaching handleBindingError to
     * each, and waits for all of them through collectAll before merging. Failed entries stay in
     * the list as AsyncResults instead of failing the whole run.
     */
    public final Promise<CommandResult> runForUsers(final UserCommandExecutor execService,
                                                                                 final LockContext context, ApduCommand command,
                                                                                 final PushHandler ph,
                                                                                 final Map<String, CommandResult.UserCommandResult> responses,
                                                                                 final boolean isLast, final CancellationToken token) {
        try {
            // Get user and artifacts for this execution
            List<UserArtifacts> userArtifactsAll = ph.getUserArtifacts( context.getPublicState().getLockIdBytes(), context.getPublicState().getRclSerialNumber(), context, token );
            List<Promise<CommandContext>> commands = new ArrayList<>(userArtifactsAll.size());


            int index = 0;
            int total = userArtifactsAll.size();

            // previousResult is only looked up for entries with a user; lock-level entries never
            // inherit a result.
            for (final UserArtifacts userArtifacts : userArtifactsAll) {

                // Query response from last try
                final CommandResult.UserCommandResult previousResult = responses != null && userArtifacts.getUser() != null
                        ? responses.get(userArtifacts.getUser().getId())
                        : null;

                // Only the final entry of the final handler gets the control-event flag. Example:
                // last handler, three entries, so only index 2 gets true; on other handlers all
                // three get false.
                commands.add(
                        executeForUser(execService, context, command, userArtifacts, previousResult, isLast && index == total - 1, token)
                                .map( r -> afterCommand( ph, userArtifacts, r ) )
                );

                index++;
            }

            // collectAll keeps failures as AsyncResults, so one user's error still lets
            // awaitResult map it to a result code.
            return Async.collectAll(commands)
                    .thenCompose((List<AsyncResult<? extends LockCommander.CommandContext>> r) -> mergeUserResults( token, context, r ) );


        } catch (Exception e) {
            // Exceptions from getUserArtifacts become a failed promise rather than being thrown.
            return Async.failure(e);
        }
    }

    /**
     * Fresh holders per handler, so the merged code reflects only this handler's users; earlier
     * handlers influence it only through previousResult.
     */
    private Promise<CommandResult> mergeUserResults(CancellationToken token, LockContext context, List<AsyncResult<? extends LockCommander.CommandContext>> r) {
        final ValueHolder<CommandResultCode> resultHolder = new ValueHolder<>();
        final ValueHolder<Object> responseDataHolder = new ValueHolder<>();
        final List<UserCommandResult> finalResults = new ArrayList<>();

        // Results are processed one after another, in list order; resolveResultCode's
        // lowest-ordinal rule makes the final code independent of that order.
        return Async.forEach(r, i -> processUserResult(resultHolder, responseDataHolder, token, finalResults, i))
                .map((Void x) -> buildFinalResult(resultHolder, context, responseDataHolder, finalResults, x));
    }

    /**
     * Sends a bare empty-payload command to refresh lock state, only when the context has an
     * internal user and asks for a state read. Trace with repeatNum 0: one exchange, then 0+1 ≥ 1
     * stops. With -2: -1, then 0, then stop, giving three exchanges. With null it repeats while
     * the lock answers Ok and the state read stays required.
     */
    public final Promise<Void> sendStateRead(final UserCommandExecutor execService,
                                               final LockContext context,

                                               final Integer repeatNum,
                                               final CancellationToken token) {

        if (context.hasInternalUser() && context.isStateReadRequired()) {


            // Sent with a null user in a one-session list; runWith ignores the responses because
            // only the lock's side effect matters.
            return execService.executeForUser(context, null, Collections.singletonList(new Session() {
                @Override
                public Object runWith(List<? extends ApduResponseItem> responses) {
                    return null;
                }

                @Override
                public List<byte[]> readChunks(LockContext context, Integer attestationKeyContainerId) throws ApduBuildException {
                    // The protocol version is passed as the codec index, matching the other calls
                    // to buildCommand.
                    int commandIndex = context.getPublicState().getProtocolVersion();

                    Packet command = buildCommand(commandIndex);
                    return Collections.singletonList(ResponseParser.encodeItem(command));
                }

                @Override
                public void close() {

                }

                @Override
                public KeyProvider getKeyProvider() {
                    return null;
                }
            }), token)
                    .thenCompose(new ThrowingFunction<UserCommandResult, Promise<Void>, Exception>() {
                        @Override
                        public Promise<Void> invoke(UserCommandResult r) {

                            // Any non-Ok answer ends the state read quietly as success; a failed
                            // state read never fails the command run.
                            if (r.getUserCommandResultCode() != UserCommandResult.UserCommandResultCode.Ok) {

                                return Async.success(null);
                            }

                            final Integer repeats;
                            if (repeatNum != null) {
                                // Checks the next count before sending again, so a non-null count
                                // of 0 or above never goes past the current exchange.
                                if (repeatNum + 1 >= 1) {
                                    return Async.success(null);
                                }
                                repeats = repeatNum + 1;
                            } else {
                                repeats = null;
                            }

                            return sendStateRead(execService, context, repeats, token);
                        }
                    });

        } else {
            return Async.success(null);
        }

    }

    /**
     * Turns one settled per-user execution into a UserCommandResult and folds its code into the
     * holders. Successful executions are mapped from their user code. Exceptions are classified by
     * their root cause, and only UnauthorizedAtThisTime with a known user and grant id fetches the
     * grant, to tell not-yet-valid apart from plain unauthorized.
     */
    public final Promise<UserCommandResult> awaitResult(AsyncResult<? extends LockCommander.CommandContext> res,
                                         final ValueHolder<CommandResult.CommandResultCode> resultCodeHolder,
                                         final ValueHolder<Object> responseDataHolder,
                                         CancellationToken token) {
        try {

            CommandResultCode resultCode;

            UserCommandResult userResult;
            String userId;
            CryptArtifacts artifacts;
            try {
                // get() throws TraceException for a failed execution; that moves control to the
                // classification below.
                LockCommander.CommandContext r = res.get();

                userResult = r.getUserResult();

                artifacts = r.getArtifacts();

                resultCode = null;
            } catch (TraceException e) {

                Logger.infoWithThrowable(TAG, "communication error: ", e);

                artifacts = null;

                Exception rootException = e.getRootException();

                // A CommandException carries both levels of code, so its command code wins in
                // resolveResultCode and the user code is recorded only.
                if (rootException instanceof CommandException) {
                    CommandException ce = (CommandException) rootException;
                    resultCode = ce.getResultCode();
                    userResult = new UserCommandResult(ce.getUser() != null ? ce.getUser().getId() : null,
                            ce.getUserResultCode(), null);
                } else if (rootException instanceof WrappedIoException) {

                    // I/O failures are reported and treated as server communication errors with no
                    // user id, so they drop out of the carry-over map in finishOrRetry.
                    if (errorListener != null) {
                        errorListener.onError(e);
                    }

                    resultCode = CommandResultCode.ServerCommunicationError;

                    userResult =
                            new UserCommandResult(null, UserCommandResult.UserCommandResultCode.ServerCommunicationError, null);
                } else {

                    // Unknown exception

                    if (errorListener != null) {
                        errorListener.onError(e);
                    }

                    resultCode = CommandResultCode.UserSpecificError;

                    userResult =
                            new UserCommandResult(null, UserCommandResult.UserCommandResultCode.TechnicalError, null);
                }
            }

            final CryptArtifacts finalArtifacts = artifacts;
            final UserCommandResultCode finalUserResultCode = userResult != null ? userResult.getUserCommandResultCode() : null;
            userId = userResult != null ? userResult.getUserId() : null;
            final UserCommandResult finalUserResult = userResult;


            Promise<Grant> grantPromise;

            // All four conditions are needed; any other combination skips the store lookup and
            // resolves with a null grant, which yields plain Unauthorized.
            if( userId != null && finalArtifacts != null && finalArtifacts.getGrantId() != null &&
                    finalUserResultCode == UserCommandResultCode.UnauthorizedAtThisTime )
            {

                // The third argument is false, and the lookup honors the same cancellation token
                // as the run.
                grantPromise = artifactStore.requestGrant( userId, finalArtifacts.getGrantId(), false, token );

            }
            else
                grantPromise = Async.success( null );

            final CommandResultCode finalResultCode = resultCode;

            return grantPromise.

                map( grant ->
                     resolveResultCode(finalResultCode, finalUserResultCode, resultCodeHolder, responseDataHolder, finalUserResult, grant ));

        } catch (Exception e) {
            // Covers exceptions thrown while setting up the grant lookup, so the caller always
            // gets a promise back.
            return Async.failure(e);
        }

    }

    /**
     * Sends a ControlEvent packet carrying the final status. For an internal user on protocol
     * version 8 or higher, an empty command is appended in the same batch. Build errors are logged
     * and swallowed as success, so a finished command result is never replaced by an encoding
     * failure.
     */
    public final Promise<Void> sendControlEvent(LockContext context, UserCommandExecutor execService, ControlEventPayload.Status controlEventCode, boolean internalUser, CancellationToken token) {

        try {

            List<byte[]> records = new ArrayList<>(2);

            byte[] encoded = ResponseParser.encode(new ControlEventCodec(),
                    new ControlEventPayload(controlEventCode));

            records.add(ResponseParser.encodeItem(new Packet(PacketTag.ControlEvent, encoded)));

            // The appended empty command is the same one sendStateRead uses, so the lock's state
            // can be refreshed in the same exchange.
            if (internalUser && context.getPublicState().getProtocolVersion() >= 8) {
                records.add(ResponseParser.encodeItem(buildCommand(context.getPublicState().getProtocolVersion())));
            }

            // Both records travel in one static session with a null user; the executor's result is
            // discarded through toVoid.
            return execService
                    .executeForUser(context,
                            null,
                            Collections.singletonList(toStaticBatch(records)), token)
                    .toVoid();

        } catch (Exception e) {

            Logger.errorWithThrowable(TAG, "Couldn't send control event " + controlEventCode + ".", e);

            return Async.success(null);
        }

    }

    /**
     * The crypt artifacts used for a command together with the user command result.
     */
    public class CommandOutcome implements LockCommander.CommandContext {
        /**
         * Public so callers of the LockCommander.CommandContext interface can also read the fields
         * directly; both may be null.
         */
        public final CommandResult.UserCommandResult result;
        public final CryptArtifacts artifacts;

        public CommandOutcome(CryptArtifacts artifacts, CommandResult.UserCommandResult result) {
            this.artifacts = artifacts;
            this.result = result;
        }

        @Override
        public CryptArtifacts getArtifacts() {
            return artifacts;
        }

        /**
         * Returns the user command result that should be set for this message batch.
         *
         * @return the user command result
         */
        @Override
        public CommandResult.UserCommandResult getUserResult() {
            return result;
        }
    }

    /**
     * Holds the artifacts next to the session list; getSessions returns the list exactly as built
     * by buildNdefMessages.
     */
    public class MessageBatch implements SessionGroup {
        public final CryptArtifacts artifacts;
        public final List<Session> batches;

        public MessageBatch(CryptArtifacts artifacts, List<Session> batches) {

            this.artifacts = artifacts;
            this.batches = batches;
        }

        @Override
        public List<Session> getSessions() {
            return batches;
        }


    }
    /**
     * Any exception while building the messages is reported, logged and rethrown as a
     * CommandException with TechnicalError. awaitResult later reads that exception's user and
     * codes, so the user id survives only when artifacts were present.
     */
    public SessionGroup createCommandSet(final PublicStateData publicStateData,
                                                           final ApduCommand command,
                                                           final InternalUser user,
                                                           final CryptArtifacts artifacts,
                                                           final boolean sendControlEvent) throws CommandException {

        // Same lock-mode rule as executeCommand; in non-public mode the command session requires
        // artifacts.
        boolean publicMode = publicStateData.getLockMode() == 1;

        if (artifacts != null) {
            try {

                return new MessageBatch(artifacts, buildNdefMessages(
                        publicMode,
                        publicStateData.getProtocolVersion(),
                        artifacts,
                        command,
                        publicStateData.getRclSerialNumber(),
                        sendControlEvent));

            } catch (Exception e) {

                if (errorListener != null) {
                    errorListener.onError(e);
                }

                Logger.errorWithThrowable(TAG, "Couldn't create command NDEF message.", e);

                // The command-level code is null, so awaitResult's resolveResultCode keeps a null
                // code and only the user code TechnicalError is recorded.
                throw new CommandException(user, null, UserCommandResult.UserCommandResultCode.TechnicalError);
            }
        } else {

            try {
                return new MessageBatch(null, buildNdefMessages(publicMode, publicStateData.getProtocolVersion(),
                        null, command, publicStateData.getRclSerialNumber(), sendControlEvent));

            } catch (Exception e) {

                if (errorListener != null) {
                    errorListener.onError(e);
                }

                Logger.errorWithThrowable(TAG, "Couldn't create command NDEF message.", e);

                throw new CommandException(null, null,
                        UserCommandResult.UserCommandResultCode.TechnicalError);
            }
        }
    }

    /**
     * Builds up to three sessions in order: server items, a revocation list when the lock's list
     * is older, and the command session. The first two exist only when artifacts are given. A
     * non-empty artifact set therefore gives the lock the server data before the command that
     * relies on it.
     */
    public final List<Session> buildNdefMessages(boolean publicMode, int protocolVersion,
                                                           CryptArtifacts artifacts, ApduCommand command,
                                                           Long rclSerial, boolean sendControlEvent) throws ApduBuildException {

        List<Session> messages = new ArrayList<>();
        List<byte[]> records = new ArrayList<>();

        // Create first message
        if (artifacts != null) {

            // Only a null array is skipped here; the entries themselves are added as given.
            addNonNull(records, artifacts.getServerItems());

            if (records.size() > 0) {
                // 1. Server artifacts message
                messages.add(toStaticBatch(records));
            }
            // The records list is reused, and toStaticBatch copies it, so clearing here does not
            // empty the session already queued.
            records.clear();

            // 2. Revocation list message, if update is required
            if (artifacts.getRevocationList() != null
                    && (rclSerial == null || rclSerial < artifacts.getRclSerialNumber())) {
                // Sent when the lock reports no serial or an older one. Example: lock serial 5 and
                // artifact serial 7, so the list is sent; lock serial 7 or 9, so it is skipped.
                addNonNull(records, new byte[][]{artifacts.getRevocationList()});

                if (records.size() > 0) {
                    messages.add(toStaticBatch(records));
                }
                records.clear();
            }
        }

        // The command is encoded once, outside the session, so readChunks reuses the same bytes
        // and encoding errors surface here as ApduBuildException.
        byte[] encodedCmd = ResponseParser.encode(new CommandCodec(protocolVersion), command);

        // The command session: its chunks are built lazily in readChunks, because encryption needs
        // the lock session nonce from the context passed in at send time.
        messages.add(new Session() {

            // One key provider per session, built from the artifacts; getKeyProvider returns it.
            public final KeyProvider keyProvider = createKeyProvider(artifacts);

            // Returns the payload of the first StatusResponse that holds a trigger-lock payload
            // (only its data) or a data response item; responses of other types are skipped, and
            // null means no such payload.
            @Override
            public Object runWith(List<? extends ApduResponseItem> responses) {

                for (ApduResponseItem r : responses) {

                    if (r instanceof StatusResponse) {

                        StatusResponse sr = (StatusResponse) r;
                        if (sr.getPayload() instanceof TriggerLockCommand.Payload) {

                            return ((TriggerLockCommand.Payload) sr.getPayload()).getData();
                        } else if (sr.getPayload() instanceof DataResponse.Item) {
                            return sr.getPayload();
                        }

                    }
                }

                return null;
            }

            @Override
            public List<byte[]> readChunks(LockContext context, Integer attestationContainerId
            ) throws ApduBuildException {

                final List<byte[]> records = new ArrayList<>();

                // Mobile artifacts go first in the same chunk list, so they reach the lock before
                // the encrypted command.
                if (artifacts != null) {
                    addNonNull(records, artifacts.getMobileArtifacts());
                }

                // Build NDEF message for the command
                Packet dataMessage = new Packet(PacketTag.Command, encodedCmd);

                // 3. Command message, encrypted unless the lock is in public mode
                if (!publicMode) {

                    // With an attestation container, the AuthRef and the command are combined into
                    // a PacketList inside a Message packet, so both are encrypted together below.
                    if (attestationContainerId != null) {
                        // Prepend an AuthRef item for the given key container
                        AuthRef authRef = new AuthRef(artifacts.getKey().getKeyRef(),
                                attestationContainerId);

                        byte[] encoded = ResponseParser.encode(new AuthRefCodec(), authRef);

                        Packet authTlvMessage = new Packet(PacketTag.AuthRef, encoded);

                        // Build packet list
                        PacketList packetList = new PacketList(Arrays.asList(authTlvMessage, dataMessage));

                        encoded = ResponseParser.encode(new PacketListCodec(), packetList);

                        dataMessage = new Packet(PacketTag.Message, encoded);
                    }

                    // Encrypt the message
                    KeyContainerData secured = new KeyContainerData(true, true,
                            artifacts.getKey().getKeyRef(), ResponseParser.encodeItem(dataMessage),
                            context == null ? null : context.getLockSession().getNonce());

                    // The codec takes the session's key provider, which only yields a key whose
                    // keyRef matches artifacts.getKey().getKeyRef(), the same reference written
                    // into the container.
                    byte[] encoded = ResponseParser.encode(new SymmetricKeyCodec(keyProvider, protocolVersion), secured);
                    dataMessage = new Packet(PacketTag.CryptContainer, encoded);
                }

                // In public mode the plain Command packet is appended unchanged.
                records.add(ResponseParser.encodeItem(dataMessage));

                Logger.debug(TAG, "Created command NDEF messages. Crypt artifacts valid before "
                        + (artifacts == null ? "-" : artifacts.getValidBefore()));


                return records;
            }

            @Override
            public void close() {

            }

            @Override
            public KeyProvider getKeyProvider() {
                return keyProvider;
            }
        });

        return messages;
    }

    /**
     * Produces a Command packet with an empty payload; callers pass the lock's protocol version
     * and use it as a state-read trigger.
     */
    public final Packet buildCommand(int commandIndex) throws ApduBuildException {
        EmptyPayload emptyPayload = new EmptyPayload(null);

        byte[] encoded = ResponseParser.encode(new CommandCodec(commandIndex), emptyPayload);
        return new Packet(PacketTag.Command, encoded);
    }

    /**
     * Wraps all pending push packages for this lock in one session, or returns null when there are
     * none so runCommandsInOrder skips the send.
     */
    public final List<Session> collectPushPackages(LockContext context, PushHandler handler) throws ApduBuildException {

        final List<PushPackage> packages = handler.getPushPackages( context.getPublicState().getLockIdBytes() );
        if( packages == null || packages.size() == 0 )
            return null;

        return Collections.singletonList( new Session() {
            @Override
            public Object runWith(List<? extends ApduResponseItem> r) {
                return null;
            }

            @Override
            public List<byte[]> readChunks(LockContext context, Integer attestationKeyContainerId) throws ApduBuildException {

                List<byte[]> results = new ArrayList<>();

                // Records are sent exactly as stored, in the order the handler returned them.
                for( PushPackage pp : packages ) {

                    results.add(pp.getRecord());
                }

                // Appends a state-read command in the same batch when needed; sendStateRead
                // afterwards may still perform its own exchange.
                if (context.isStateReadRequired()) {
                    results.add(ResponseParser.encodeItem(buildCommand(context.getPublicState().getProtocolVersion())));
                }

                return results;
            }

            @Override
            public void close() {
                // Packages are cleared only when the session is closed, which ties their removal
                // to the executor finishing with this session.
                handler.clearPushPackages( context.getPublicState().getLockIdBytes() );
            }

            @Override
            public KeyProvider getKeyProvider() {
                return null;
            }
        });
    }

    /**
     * Creates the push handlers: the first one uses locally stored crypt artifacts,
     * the second one queries crypt artifacts for each user.
     */
    @Override
    public List<PushHandler> getPushHandlers()
    {
        // The user list is read once, when the handlers are created, and both handlers close over
        // that snapshot.
        final List<InternalUser> users = userSource.getUsers();
        return Arrays.asList(new PushHandler[]{new PushHandler() {
            @Override
            public void clearPushPackages(byte[] lockId) {
                // Store keys are the lock id in Base64 without line breaks; each method encodes it
                // the same way.
                String encodedLockId = Base64.encodeToString(lockId, Base64.NO_WRAP);
                artifactStore.clearPushPackages(encodedLockId);
            }

            @Override
            public List<PushPackage> getPushPackages(byte[] lockId) {
                String encodedLockId = Base64.encodeToString(lockId, Base64.NO_WRAP);
                return artifactStore.getPushPackages(encodedLockId);
            }

            @Override
            public List<UserArtifacts> getUserArtifacts(byte[] lockId, Long rclSerial, LockContext context, CancellationToken token) {
                String encodedLockId = Base64.encodeToString(lockId, Base64.NO_WRAP);
                // One entry per user with stored artifacts, plus one lock-level entry with a null
                // user. Every entry is marked not-from-cache, so executeForUser always sends it.
                List<UserArtifacts> result = new ArrayList<>(users.size() + 1);
                for (InternalUser user : users) {
                    CryptArtifacts artifacts = artifactStore.getArtifactsForUser(user, encodedLockId);
                    if (artifacts != null) {
                        result.add(new UserArtifacts(user, Async.success(new UserArtifacts.ArtifactResult(artifacts, false))));
                    }
                }
                // Lock-level artifacts are looked up with a null user and appended last, so they
                // hold the final index in runForUsers.
                CryptArtifacts artifacts = artifactStore.getArtifactsByLock(null, encodedLockId);
                if (artifacts != null) {
                    result.add(new UserArtifacts(null, Async.success(new UserArtifacts.ArtifactResult(artifacts, false))));
                }
                return result;
            }

            @Override
            public void invalidateArtifacts(InternalUser user, CryptArtifacts artifacts) {
                artifactStore.removeArtifacts(user == null ? null : user.getId(),
                        user == null ? null : user.getMobileId(), artifacts.getLockId(), artifacts.getId());
            }
        }, new PushHandler() {
            // The second handler has no push packages, so runCommandsInOrder only does the state
            // read and the per-user queries for it.
            @Override
            public void clearPushPackages(byte[] lockId) {
            }

            @Override
            public List<PushPackage> getPushPackages(byte[] lockId) {
                return null;
            }

            @Override
            public List<UserArtifacts> getUserArtifacts(byte[] lockId, Long rclSerial, LockContext context, CancellationToken token) {
                Date lockTime = context != null && context.getPublicState() != null
                        ? context.getPublicState().getLockTimeInfo().getTimestamp() : null;
                // The query receives the lock's reported revocation serial and lock time, which
                // are null when the context or public state is missing.
                String encodedLockId = Base64.encodeToString(lockId, Base64.NO_WRAP);
                List<UserArtifacts> result = new ArrayList<>(users.size());
                for (InternalUser user : users) {
                    Promise<UserArtifacts.ArtifactResult> artifactsPromise = artifactStore
                            .queryArtifacts(user.getId(), user.getMobileId(), encodedLockId, rclSerial, lockTime, token)
                            .map(new ThrowingFunction<QueryCryptArtifactsResult, UserArtifacts.ArtifactResult, Exception>() {
                                @Override
                                public UserArtifacts.ArtifactResult invoke(QueryCryptArtifactsResult r) {
                                    if (r == null) {
                                        return null;
                                    }

                                    // The cache flag is passed through, so a cached answer makes
                                    // executeForUser reuse the first handler's result instead of
                                    // sending again.
                                    if (r.isFromCache()) {
                                        return new UserArtifacts.ArtifactResult(r.getCryptArtifacts(), true);
                                    } else {
                                        return new UserArtifacts.ArtifactResult(r.getCryptArtifacts(), false);
                                    }
                                }
                            });
                    // Every user gets an entry, even when the query will later yield nothing;
                    // executeForUser turns null artifacts into Unauthorized.
                    result.add(new UserArtifacts(user, artifactsPromise));
                }
                return result;
            }

            @Override
            public void invalidateArtifacts(InternalUser user, CryptArtifacts artifacts) {
                artifactStore.removeArtifacts(user == null ? null : user.getId(),
                        user == null ? null : user.getMobileId(), artifacts.getLockId(), artifacts.getId());
            }
        }});
    }


    /**
     * Used to copy artifact byte arrays into a chunk list without a null check at each call.
     */
    public static void addNonNull(List<byte[]> outputList, byte[][] records) {

        if( records == null )
            return;

        outputList.addAll(Arrays.asList(records));
    }

    public final KeyProvider createKeyProvider( final CryptArtifacts artifacts )
    {
        return new KeyProvider() {
            @Override
            public SymmetricKey getKey(byte[] keyRef) {
                if (artifacts == null)
                    return null;

                // A keyRef different from the artifacts' own key reference yields no key, so the
                // codec cannot encrypt under another key.
                if (!Arrays.equals(artifacts.getKey().getKeyRef(), keyRef))
                    return null;

                SymmetricKey key = artifacts.getKey();
                if (key == null)
                    return null;

                return key;
            }
        };
    }

    /**
     * Only Ok and the two unauthorized codes have their own status; every other code, including
     * LockCommunicationError, maps to Other.
     */
    public final ControlEventPayload.Status toControlEventCode(final CommandResult r) {
        switch (r.getCommandResultCode()) {
            case Ok:
                return ControlEventPayload.Status.Ok;
            case Unauthorized_NotYetValid:
            case Unauthorized:
                return ControlEventPayload.Status.Unauthorized;
            default:
                return ControlEventPayload.Status.Other;
        }
    }

    /**
     * Only BindingError acts here. The user's artifacts are then removed through the handler, so
     * the next run queries or loads them anew; every other code is ignored.
     */
    public final void handleBindingError( final PushHandler handler, UserArtifacts ua, final CommandResult.UserCommandResult userResult )
    {
        if( userResult == null || userResult.getUserCommandResultCode() == null )
            return;

        CryptArtifacts newArtifacts;

        switch( userResult.getUserCommandResultCode() )
        {

            case BindingError:

                try {
                    // The artifact promise has already completed, because executeForUser composed
                    // on it before this runs, so get() does not wait. A failure is rethrown
                    // unchecked.
                    newArtifacts = ua.getResult().getResult().get().getArtifacts();
                } catch (TraceException e) {
                    throw new RuntimeException(e);
                }

                handler.invalidateArtifacts(ua.getUser(), newArtifacts);
                break;
        }
    }

    public static Session toStaticBatch(List<byte[]> list) {

        // The copy isolates the session from later changes to the caller's list, such as the
        // clear() calls in buildNdefMessages.
        final List<byte[]> records = new ArrayList<>(list);

        return new Session() {
            @Override
            public void close() {
            }

            @Override
            public Object runWith(List<? extends ApduResponseItem> responses) {

                return null;
            }

            @Override
            public List<byte[]> readChunks( LockContext context, Integer attestationKeyContainerId ) {

                // The same list is returned on every call; the session ignores the context, the
                // attestation id and the lock's responses.
                return records;
            }

            @Override
            public KeyProvider getKeyProvider() {
                return null;
            }
        };
    }
}
