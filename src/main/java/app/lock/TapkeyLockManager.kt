/*
 * Wraps a lock SDK for a bridge layer: the constructor builds one AppServices instance and caches
 * the session, scanner, connector, command and key services it exposes. Every public method hands
 * back a string made by ResultFactory.format, either directly or through a Deferred whose promise
 * settles later. Login and key sync depend on the session service. Triggering a lock chains
 * several steps: a login check, a proximity check through the scanner, a Bluetooth connection and
 * then the command itself. Proximity observation and scanning each keep one Subscription field, so
 * at most one of each runs until the matching stop method clears it.
 */
package app.lock

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import app.async.TraceException
import app.async.CancellationTokens
import app.async.Deferred
import app.async.Promise
import a1.LockConnector
import a1.LockScanner
import app.bootstrap.AppServices
import app.bootstrap.AppServicesBuilder
import app.bootstrap.ClientConfigBuilder
import app.bootstrap.ComponentProvider
import app.bridge.ObserverStreamHandler
import app.bridge.ResultFactory
import sessions.TagSession
import app.protocol.LockIds
import app.protocol.ResponseParser
import functional.Subscription
import functional.ThrowingFunction
import d1.KeyService
import d1.LockCommandApi
import d1.SessionService
import com.tapkey.mobile.model.CommandResult

/**
 * The application is used both for the permission check and to build the SDK configuration. The
 * observerStreamHandler receives the proximity events that startObserving produces.
 */
class TapkeyLockManager(
    @JvmField var application: Application,
    @JvmField var observerStreamHandler: ObserverStreamHandler,
) : ComponentProvider {

    /**
     * Built once in init and returned by getComponent. The nullable fields below are all read from
     * it.
     */
    @JvmField var tapkeyService: AppServices
    /**
     * Nullable like the other service fields. Each method checks for null or uses safe calls
     * before it reaches these services.
     */
    @JvmField var userManager: SessionService?
    @JvmField var nearbyLockFinder: LockScanner?
    @JvmField var lockConnector: LockConnector?
    @JvmField var commandExecutor: LockCommandApi?
    @JvmField var keySyncer: KeyService?

    init {
        // The client configuration has to exist before AppServicesBuilder runs, because it is
        // passed into that builder through setConfig.
        val commonConfig = ClientConfigBuilder(application)
            .setClientId("YOUR_CLIENT_ID")
            .build()

        tapkeyService = AppServicesBuilder(application)
            .setConfig(commonConfig)
            .build()

        // These fields are assigned after tapkeyService is built, since each one is read from it.
        userManager = tapkeyService.sessionService
        nearbyLockFinder = tapkeyService.lockScanner
        lockConnector = tapkeyService.lockConnector
        commandExecutor = tapkeyService.lockCommandApi
        // getComponent returns tapkeyService, so this reads keyService from the same instance the
        // lines above use.
        keySyncer = getComponent().keyService
    }

    /**
     * Satisfies ComponentProvider by exposing the single AppServices instance made in init.
     */
    override fun getComponent(): AppServices {
        return tapkeyService
    }

    /**
     * A non-null value means proximity observation is running. startObserving checks it first, and
     * stopObserving resets it.
     */
    @JvmField var observeSubscription: Subscription? = null
    /**
     * A non-null value means a scan is running. startScanning skips starting another while it is
     * set, and stopScanning closes and clears it.
     */
    @JvmField var scanSubscription: Subscription? = null

    // Sign into Tapkey account with Tapkey Token
    fun loginWithToken(tapkeyToken: String): Promise<String> {
        // Holds the outcome so the caller receives a promise even though logon completes
        // asynchronously.
        val state = Deferred<String>()
        if (userManager != null) {
            // CancellationTokens.NEVER puts no time limit on the logon.
            val loginResult = userManager?.logon(tapkeyToken, CancellationTokens.NEVER)
            // Login is asynchronous, so we provide a callback to act on the result.
            loginResult?.map {
                // On success the value is a fixed success message. A TraceException from logon is
                // turned into an error result that carries its message.
                state.setValue(
                    ResultFactory.format(
                        ResultFactory.successCode(), "Connected successfully."
                    )
                )
            }?.recoverValue { tr: TraceException ->
                state.setValue(
                    ResultFactory.format(
                        ResultFactory.errorCode(), tr.message as String
                    )
                )
            }?.join()
        }
        // When userManager is null, no branch above assigns a value to state.
        return state.promise
    }

    // Start Bluetooth LE scanning for nearby Tapkey Hub devices
    fun startScanning(): String {
        // Outer guard. A second call while a scan is active does nothing more than return the
        // success string.
        if (scanSubscription == null) {
            // Scanning starts only when ACCESS_FINE_LOCATION has been granted. Without it, no
            // subscription is stored, and a later call will check again.
            if (ContextCompat.checkSelfPermission(
                    application.applicationContext,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // The field is checked a second time just before the assignment.
                if (scanSubscription == null) {
                    scanSubscription = nearbyLockFinder?.startScanning()
                }
            }
        }
        // The result string is the same whether or not scanning actually began.
        return ResultFactory.format(
            ResultFactory.successCode(),
            "Start scanning."
        )
    }

    // Start observing proximity of Tapkey Hub devices with given `boxId` in its name.
    fun startObserving(boxId: String): String {
        // Only one observation runs at a time. Calling again before stopObserving returns success
        // and adds no second subscription.
        if (observeSubscription == null) {
            // Check if Hub device is in range and send the result via the event sink.
            val physicalLockId: String = LockIds.toPhysicalLockId(boxId)
            // Sends the current proximity state right away, so the listener does not have to wait
            // for the first change. For boxId "B1" the payload is {"B1": "true"} or {"B1":
            // "false"}.
            if (nearbyLockFinder?.isNearby(physicalLockId)!!) {
                // The value is the quoted string "true", not a JSON boolean.
                observerStreamHandler.send("{\"$boxId\": \"true\"}")
            } else {
                observerStreamHandler.send("{\"$boxId\": \"false\"}")
            }

            // The subscriber is called with no argument and rechecks isNearby each time, so it
            // sends the state of this one lock whenever the scanner's nearby set changes.
            observeSubscription = nearbyLockFinder?.observeNearby()?.subscribe() {
                if (nearbyLockFinder!!.isNearby(physicalLockId)) {
                    observerStreamHandler.send("{\"$boxId\": \"true\"}")
                } else {
                    observerStreamHandler.send("{\"$boxId\": \"false\"}")
                }
            }
        }
        // Returns the same success string whether this call subscribed or found a subscription
        // already in place.
        return ResultFactory.format(
            ResultFactory.successCode(),
            "Start observe."
        )
    }

    // Stop observing proximity of Tapkey Hub devices with given `boxId` in its name.
    fun stopObserving(): String {
        // Closing a null subscription is skipped by the safe call, so stopping when nothing is
        // observed is harmless.
        observeSubscription?.close()
        // Clearing the field lets a later startObserving subscribe again.
        observeSubscription = null
        return ResultFactory.format(
            ResultFactory.successCode(),
            "Stop observe."
        )
    }

    // Stop Bluetooth LE scanning for nearby Tapkey Hub devices
    fun stopScanning(): String {
        // Closes the scan handle. Setting the field to null on the next line lets startScanning
        // begin a new scan.
        scanSubscription?.close()
        scanSubscription = null
        return ResultFactory.format(
            ResultFactory.successCode(),
            "Stop scanning."
        )
    }

    // trigger the Tapkey Hub lock
    fun triggerLock(boxId: String): Promise<String> {
        // Every path below sets a value on this Deferred or hands it to TriggerLockCallback before
        // its promise is returned.
        val state = Deferred<String>()
        // Login is checked before anything else, so a user who is not logged in gets "User not
        // logged in" and no Bluetooth work happens.
        if (isUserLoggedIn()) {
            val physicalLockId: String
            try {
                // Any exception from this conversion or from isNearby is caught below and reported
                // with its message.
                physicalLockId = LockIds.toPhysicalLockId(boxId)
                // Check whether the lock is in range
                if (nearbyLockFinder != null) {
                    // When the scanner does not report the lock as nearby, the method returns
                    // early with "Box not nearby". When nearbyLockFinder is null, this check is
                    // skipped.
                    if (!nearbyLockFinder!!.isNearby(physicalLockId)) {
                        state.setValue(
                            ResultFactory.format(
                                ResultFactory.errorCode(),
                                "Box not nearby"
                            )
                        )
                        // The early return stops the connection attempt below.
                        return state.promise
                    }
                }
            } catch (ex: Exception) {
                // Turns the exception into an error result using its message.
                state.setValue(
                    ResultFactory.format(
                        ResultFactory.errorCode(), ex.message!!
                    )
                )
                return state.promise
            }

            // Set a timeout of sixty seconds after which pending tasks are cancelled.
            val cancellationToken = CancellationTokens.afterDelay(60000)

            // Get the bluetooth address of the given lock
            var lock = nearbyLockFinder?.getLock(physicalLockId)
            // Stays null when the scanner is missing or getLock returns nothing. Either case leads
            // to the "Box not nearby" branch.
            var bleAddress: String? = null;
            if (lock != null) {
                bleAddress = lock.bluetoothAddress
            }

            //Trigger the command
            if (bleAddress != null) {
                // connectLock opens the Bluetooth session and then runs the lambda against the
                // TagSession. Both steps share the 60-second token, so a slow connection leaves
                // less time for the command.
                val triggerResult: Promise<CommandResult>? = lockConnector?.connectLock(
                    bleAddress,
                    physicalLockId,
                    { commandTarget: TagSession ->
                        commandExecutor?.triggerLock(
                            commandTarget,
                            cancellationToken
                        )
                    },
                    cancellationToken
                )

                // Trigger Lock is asynchronous, so we provide a callback to act on the result.
                triggerResult?.map(TriggerLockCallback(state))?.recoverValue { tr: TraceException ->
                    state.offerValue(ResultFactory.format(ResultFactory.errorCode(), tr.message as String))
                    // Completes the recovery function's return value. The error result has already
                    // been offered to state on the line above.
                    null
                }
            } else {
                // The lock has no known Bluetooth address, which is reported with the same message
                // as the proximity failure.
                state.setValue(ResultFactory.format(ResultFactory.errorCode(), "Box not nearby"))
            }
        } else {
            state.setValue(
                ResultFactory.format(
                    ResultFactory.errorCode(),
                    "User not logged in"
                )
            )
        }
        // Returned at once. The value may be set later by TriggerLockCallback or by the recovery
        // handler.
        return state.promise
    }

    // sync the Tapkey keys on the current phone with servers
    fun syncKeys(): Promise<String> {
        // Completed asynchronously by the poll callbacks below, or right away when the user is not
        // logged in.
        val state = Deferred<String>()
        // Keys are synced only for a logged-in user, using the same check as triggerLock.
        if (!isUserLoggedIn()) {
            state.setValue(
                ResultFactory.format(
                    ResultFactory.errorCode(),
                    "User not logged in"
                )
            )
        } else {
            if (keySyncer != null) {
                // Polls the key service with no cancellation limit. Success and TraceException are
                // mapped to result strings in the same way as in loginWithToken.
                val syncResult = keySyncer!!.poll(CancellationTokens.NEVER)
                // Syncing is asynchronous, so we provide a callback to act on the result.
                syncResult?.map {
                    // Reports a fixed success message and does not report anything about the keys
                    // that were fetched.
                    state.setValue(ResultFactory.format(ResultFactory.successCode(), "Sync keys successfully."))
                }?.recoverValue { tr: TraceException ->
                    state.setValue(ResultFactory.format(ResultFactory.errorCode(), tr.message as String))
                }?.join()
            }
        }
        return state.promise
    }

    // check if user is currently signed in
    fun isUserLoggedIn(): Boolean {
        // With no session service, the user is always treated as logged out.
        return if (userManager != null) {
            // Exactly one user id counts as logged in. Zero ids, or two or more, return false.
            1 == userManager!!.userIds.size
        } else {
            false
        }
    }

    /**
     * Converts a CommandResult into a result string and writes it into the Deferred it was given.
     * It is used as the map step on the trigger promise.
     */
    class TriggerLockCallback(@JvmField val answer: Deferred<String>) :
        ThrowingFunction<CommandResult, Void?, Exception> {

        // Provides the result of the command.

        override fun invoke(value: CommandResult): Void? {
            // Satisfies ThrowingFunction by passing the value to onCommandResult. The return value
            // is always null.
            return onCommandResult(value)
        }

        /**
         * Chooses a message from commandResultCode. Every branch returns null, and the outcome
         * reaches the caller only through answer.
         */
        fun onCommandResult(result: CommandResult): Void? {
            // Writes the raw result to standard output before it is interpreted.
            print(result)

            // The result contains high level information about whether the execution of the command on the lock was
            // successful and, if applicable, detailed user-specific command results.
            return when (result.commandResultCode) {
                CommandResult.CommandResultCode.Ok -> {
                    // Trigger the lock was successful!
                    val responseData = result.responseData

                    // Parsing is attempted only when responseData is a ByteArray. Otherwise the
                    // code falls through to the fallback below.
                    if (responseData is ByteArray) {
                        try {
                            // ResponseParser.parse can throw IllegalArgumentException, which is
                            // caught below. Its state field decides the message: 2 means opened, 1
                            // means closed, 3 means the drawer is open.
                            val response = ResponseParser.parse(responseData)
                            val state = response.state
                            // States other than 1, 2 and 3 set nothing inside this try block.
                            if (2 == state) {
                                // Box is open.
                                answer.setValue(
                                    ResultFactory.format(
                                        ResultFactory.successCode(),
                                        "Box has been opened"
                                    )
                                )
                            } else if (1 == state) {
                                // Box is closed.
                                answer.setValue(
                                    ResultFactory.format(
                                        ResultFactory.successCode(),
                                        "Box has been closed"
                                    )
                                )
                            } else if (3 == state) {
                                // Box drawer is open.
                                answer.setValue(
                                    ResultFactory.format(
                                        ResultFactory.successCode(),
                                        "The drawer of the Box is open"
                                    )
                                )
                            }
                        } catch (ex: IllegalArgumentException) {
                            // A parse failure becomes an error result that carries the exception
                            // message.
                            answer.setValue(
                                ResultFactory.format(
                                    ResultFactory.errorCode(), ex.message!!
                                )
                            )
                        }
                    }
                    // Missing response data, or a state no branch above takes, still gets an answer.
                    answer.offerValue(ResultFactory.format(ResultFactory.errorCode(), "Trigger lock failed."))
                    null
                }
                // Each code from here down maps to one fixed error message.
                CommandResult.CommandResultCode.Unauthorized -> {
                    answer.setValue(
                        ResultFactory.format(
                            ResultFactory.errorCode(),
                            "Communication with the security backend succeeded but the user is not authorized for the given command on this locking device."
                        )
                    )
                    null
                }
                CommandResult.CommandResultCode.LockDateTimeInvalid -> {
                    answer.setValue(
                        ResultFactory.format(
                            ResultFactory.errorCode(),
                            "Lock date/time are invalid."
                        )
                    )
                    null
                }
                CommandResult.CommandResultCode.UserSpecificError -> {
                    // Report each user-specific command result error.
                    for (userCommandResult in result.userCommandResults) {
                        // Each user command result produces its own setValue call, and its message
                        // includes that result's userCommandResultCode.
                        answer.setValue(
                            ResultFactory.format(
                                ResultFactory.errorCode(),
                                "triggerLockAsync failed with UserSpecificError and UserCommandResultCode " + userCommandResult.userCommandResultCode
                            )
                        )
                    }
                    null
                }
                CommandResult.CommandResultCode.ServerCommunicationError -> {
                    answer.setValue(
                        ResultFactory.format(
                            ResultFactory.errorCode(),
                            "An error occurred while trying to communicate with the Tapkey Trust Service (e.g. due to bad internet connection)."
                        )
                    )
                    null
                }
                CommandResult.CommandResultCode.LockCommunicationError -> {
                    answer.setValue(
                        ResultFactory.format(
                            ResultFactory.errorCode(),
                            "A transport-level error occurred when communicating with the locking device"
                        )
                    )
                    null
                }
                CommandResult.CommandResultCode.TechnicalError -> {
                    answer.setValue(
                        ResultFactory.format(
                            ResultFactory.errorCode(),
                            "Some unspecific technical error has occurred."
                        )
                    )
                    null
                }
                else -> {
                    // Catches any code not listed above and reports it with the generic failure
                    // message.
                    answer.setValue(
                        ResultFactory.format(
                            ResultFactory.errorCode(),
                            "Trigger lock failed."
                        )
                    )
                    null
                }
            }
        }
    }
}
