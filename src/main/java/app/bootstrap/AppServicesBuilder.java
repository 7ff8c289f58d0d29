/*
 * Builds the app's service graph in one build() call. It reads version strings from resources and
 * takes the client config and server clock as given or as defaults. It then migrates stored data
 * through every registered listener plus one that expires a session cookie. Last, it wires HTTP,
 * token refresh, cloud messaging, key artifacts, lock commands and BLE onto shared instances. One
 * ServerClock, ApiUrls, converter, ApiClientImpl and CloudMessagingRegistrar are handed to many
 * services, so those services share their state. The public fields are read inside build(), so
 * overrides take effect only when set before that call.
 */
package app.bootstrap;

import android.app.Application;
import android.webkit.CookieManager;

import a1.LockConnector;
import a1.LockScanner;

import app.ble.AnalyticsListener;
import app.ble.AndroidDeviceInfo;
import app.ble.ApiClientFactory;
import app.ble.ApiClientImpl;
import app.ble.AuthProvider;
import app.ble.BleLockConnector;
import app.ble.BleLockScanner;
import app.ble.BluetoothLockProvider;
import app.ble.CloudMessageSource;
import app.ble.CloudMessagingRegistrar;
import app.ble.ConfigFetcher;
import app.ble.CryptArtifactsRepository;
import app.ble.KeyArtifactsManager;
import app.ble.LockCommandController;
import app.ble.LogonServiceImpl;
import app.ble.NdefCommandRunner;
import app.ble.NotificationPoller;
import app.ble.PassThroughUploader;
import app.ble.RemoteApiClient;
import app.ble.TokenRefreshingExecutor;
import app.ble.UserDirectory;

import d1.KeyService;
import d1.LockCommandApi;
import d1.RemoteApi;
import d1.SessionService;

import app.socket.DefaultWebSocketRequester;
import app.socket.WebSocketConnector;

import app.rest.ApiUrls;
import app.rest.JsonBodyConverter;
import app.rest.RestExecutor;

import h5.ServerClock;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.common.R;

import app.storage.AppStorage;
import app.storage.CompositeMigrationListener;
import app.storage.MigrationListener;
import app.storage.NoOpMigrationListener;

/**
 * The AppServicesBuilder creates the AppServices after being provided the client configuration.
 */
public class AppServicesBuilder
{
    /**
     * Supplies the string resources and is passed on to HTTP, device info, Bluetooth and clock
     * setup.
     */
    public final Application application;

    /**
     * Optional overrides. config, serverClock, restExecutor and webSocketConnector get defaults in
     * build() when null; cloudMessageSource, analyticsListener and tokenRefresher are passed on as
     * they are, even when null.
     */
    public CloudMessageSource cloudMessageSource;
    public AnalyticsListener analyticsListener;
    public ExtendedClientConfig config;
    public ServerClock serverClock;
    public RestExecutor restExecutor;
    public WebSocketConnector webSocketConnector;
    public tokens.TokenRefresher tokenRefresher;

    /**
     * build() appends its cookie listener to this same list and wraps the whole list for
     * AppStorage.migrate, so listeners added before build() run first, in insertion order.
     */
    public List<MigrationListener> listeners = new ArrayList<>();

    public AppServicesBuilder(Application application)
    {
        this.application = application;
    }

    /**
     * Order matters here: storage migration finishes before any storage is handed to a service,
     * and ServerClockInitializer runs last. A stored data version above 5 makes migrate throw
     * UnsupportedOperationException, which aborts build().
     */
    public AppServices build()
    {
        final ExtendedClientConfig clientConfig;

        // Integer.parseInt throws NumberFormatException if the resource is not a plain integer;
        // the number goes on to ConfigFetcher and RemoteApiClient.
        int dataVersionNumber = Integer.parseInt(application.getString(R.string.data_version_number));
        final String appVersion = application.getString(R.string.app_version);
        final String javaVersion = application.getString(R.string.java_version);

        // A config set through setConfig or the public field wins; otherwise ClientConfigBuilder
        // supplies resource defaults. The local is final so the migration listener below can
        // capture it.
        clientConfig = (this.config != null) ? this.config : new ClientConfigBuilder(application).build();

        // This single clock instance goes to config fetching, key artifacts, NDEF commands, the
        // lock command controller, the BLE connector and the initializer.
        final ServerClock serverClock = (this.serverClock != null) ? this.serverClock : new ServerClock();

        // Runs only when stored data predates version 5. An empty value with a negative Max-Age
        // makes the named cookie on the base URI's host expire at once.
        listeners.add(new NoOpMigrationListener()
        {
            @Override
            public void onAuthMigrated(List<String> userJsons, Map<String, String> refreshTokenByUserId)
            {
                URI baseUri;

                try
                {
                    // A base URI that does not parse skips the cookie step; migration still
                    // continues.
                    baseUri = new URI(clientConfig.getBaseUri());
                }
                catch (URISyntaxException e)
                {
                    return;
                }

                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setCookie(
                        baseUri.getHost(),
                        "TK-MAppCookie=; Domain=" + baseUri.getHost() + "; Max-Age=-1");
                cookieManager.flush();
            }
        });

        AppStorage storage = new AppStorage(application);
        // Runs before the storages below reach any service, so those services start on data
        // already marked as version 5.
        storage.migrate(new CompositeMigrationListener(listeners));

        ApiUrls apiUrls = new ApiUrls(clientConfig);

        z4.HttpClientFactory httpClientFactory = new z4.HttpClientFactory(application);

        // Without overrides, both the WebSocket connector and the REST executor come from the same
        // HttpClientFactory.
        WebSocketConnector webSocketConnector = this.webSocketConnector != null ? this.webSocketConnector : httpClientFactory.createWebSocketConnector();

        RestExecutor restExecutor = this.restExecutor != null ? this.restExecutor : httpClientFactory.createRestExecutor();

        DefaultWebSocketRequester webSocketRequester = new DefaultWebSocketRequester(webSocketConnector);

        JsonBodyConverter converter = new JsonBodyConverter();

        // Wraps the REST executor with token refresh over the migrated auth storage;
        // tokenRefresher may be null here.
        TokenRefreshingExecutor tokenRefreshingExecutor = new TokenRefreshingExecutor(
                apiUrls,
                storage.getAuthStorage(),
                restExecutor,
                converter,
                this.tokenRefresher);

        // This one AuthProvider is shared by the API client and the lock command controller.
        AuthProvider authProvider = tokenRefreshingExecutor.getAuthProvider();
        ApiClientImpl apiClient = new ApiClientImpl(converter, restExecutor, authProvider);

        ConfigFetcher configFetcher = new ConfigFetcher(serverClock, apiUrls, converter, restExecutor, dataVersionNumber);

        AndroidDeviceInfo deviceInfo = new AndroidDeviceInfo(application);

        // Shared registrar: logon, the user directory, key artifacts, NDEF commands and
        // notification polling all receive this instance, and its user state also goes to the key
        // artifacts manager.
        CloudMessagingRegistrar mobileDeviceManager = new CloudMessagingRegistrar(
                storage.getUserStorage(), apiUrls, apiClient,
                cloudMessageSource, deviceInfo);

        LogonServiceImpl logonService = new LogonServiceImpl(tokenRefreshingExecutor, mobileDeviceManager);
        // Exposed as the SessionService; it and the logon service use the same token executor and
        // registrar.
        final SessionService userDirectory =
                new UserDirectory(mobileDeviceManager, logonService, tokenRefreshingExecutor);

        // Built on the shared serverClock and on mobileDeviceManager's user state.
        CryptArtifactsRepository artifactsRepository = new KeyArtifactsManager(serverClock,
                storage.getKeyStorage(),
                storage.getKeyGrantStorage(),
                storage.getPushPackageStorage(),
                apiUrls,
                apiClient,
                mobileDeviceManager.getUserState(),
                mobileDeviceManager);

        // NDEF commands run against the shared clock, registrar and artifact repository;
        // analyticsListener is passed even when null.
        NdefCommandRunner ndefCommandRunner = new NdefCommandRunner(
                serverClock,
                analyticsListener,
                mobileDeviceManager,
                artifactsRepository);

        PassThroughUploader passThroughUploader = new PassThroughUploader(apiUrls, apiClient);

        // Returned by getLockCommandApi; it combines auth, NDEF command running, pass-through
        // upload, key artifacts and the WebSocket requester built from the connector above.
        final LockCommandApi lockCommandApi = new LockCommandController(
                authProvider,
                deviceInfo,
                analyticsListener,
                ndefCommandRunner,
                passThroughUploader,
                artifactsRepository,
                apiUrls,
                serverClock,
                webSocketRequester);

        // Returned by getKeyService; among the objects built here, only this one receives
        // configFetcher.
        final KeyService notificationPoller =
                new NotificationPoller(
                        apiClient,
                        apiUrls,
                        mobileDeviceManager,
                        artifactsRepository,
                        cloudMessageSource,
                        configFetcher);

        api.ClientFactory apiClientFactory = new ApiClientFactory(apiUrls, apiClient);

        // One Bluetooth provider and one BLE service UUID from the config feed both the scanner
        // and the connector.
        BluetoothLockProvider bluetoothLockProvider = new BluetoothLockProvider(application);
        // getLockScanner returns this scanner and getLockConnector returns the connector below.
        final LockScanner lockScanner = new BleLockScanner(bluetoothLockProvider, clientConfig.getBleServiceUuid());
        final LockConnector lockConnector = new BleLockConnector(serverClock, bluetoothLockProvider, clientConfig.getBleServiceUuid());

        final RemoteApi remoteApi = new RemoteApiClient(mobileDeviceManager, deviceInfo, dataVersionNumber, appVersion, javaVersion);

        // Runs after all services exist and gets the same serverClock instance they use.
        w4.ServerClockInitializer.init(application, serverClock);

        // Each getter returns the instance captured above on every call; nothing is rebuilt after
        // build() returns.
        return new AppServices()
        {
            @Override
            public SessionService getSessionService()
            {
                return userDirectory;
            }

            @Override
            public LockScanner getLockScanner()
            {
                return lockScanner;
            }

            @Override
            public KeyService getKeyService()
            {
                return notificationPoller;
            }

            @Override
            public LockCommandApi getLockCommandApi()
            {
                return lockCommandApi;
            }

            @Override
            public LockConnector getLockConnector()
            {
                return lockConnector;
            }
        };
    }

    /**
     * Chainable way to set the config field; build() then uses this config instead of the resource
     * defaults.
     */
    public AppServicesBuilder setConfig(ExtendedClientConfig config)
    {
        this.config = config;
        return this;
    }
}
