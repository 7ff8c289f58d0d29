package app.bootstrap;

import android.app.Application;
import android.webkit.CookieManager;

import a1.PushService;
import a1.UserService;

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
    public final Application application;

    /**
     * Optional overrides. config, stateStore, tokenStore and apiClient get defaults in build()
     * when null; accountProvider, authHandler and analytics are passed on as they are, even when
     * null.
     */
    public CloudMessageSource accountProvider;
    public AnalyticsListener authHandler;
    public ExtendedClientConfig config;
    public ServerClock stateStore;
    public RestExecutor tokenStore;
    public WebSocketConnector apiClient;
    public tokens.TokenRefresher analytics;

    /**
     * build() appends its own listener after any added here, so these run first. It appends one
     * more on every call.
     */
    public List<MigrationListener> listeners = new ArrayList<>();

    public AppServicesBuilder(Application application)
    {
        this.application = application;
    }

    public AppServices build()
    {
        final ExtendedClientConfig clientConfig;

        // Throws NumberFormatException if the data_version_number resource is not an integer.
        int dataVersionNumber = Integer.parseInt(application.getString(R.string.data_version_number));
        final String appVersion = application.getString(R.string.app_version);
        final String javaVersion = application.getString(R.string.java_version);

        final Application app = application;
        final CloudMessageSource accountProvider = this.accountProvider;

        clientConfig = (this.config != null) ? this.config : new ClientConfigBuilder(app).build();

        final ServerClock stateStore = (this.stateStore != null) ? this.stateStore : new ServerClock();

        // Runs only when stored data predates version 5. An empty value with a negative Max-Age
        // makes the named cookie on the scope host expire at once.
        listeners.add(new NoOpMigrationListener()
        {
            @Override
            public void onAuthMigrated(List<String> userJsons, Map<String, String> refreshTokenByUserId)
            {
                URI scopeUri;

                try
                {
                    // A scope that is not a valid URI skips the cookie step; migration still
                    // continues.
                    scopeUri = new URI(clientConfig.getScope());
                }
                catch (URISyntaxException e)
                {
                    return;
                }

                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setCookie(
                        scopeUri.getHost(),
                        "TK-MAppCookie=; Domain=" + scopeUri.getHost() + "; Max-Age=-1");
                // Persists the cookie change to storage so it is not lost if the process ends.
                cookieManager.flush();
            }
        });

        AppStorage storage = new AppStorage(app);
        // Must finish before any storage-backed service below is built, so none of them reads
        // pre-migration data. It throws if the stored data version is above 5, which makes build()
        // fail.
        storage.migrate(new CompositeMigrationListener(listeners));

        ApiUrls apiUrls = new ApiUrls(clientConfig);

        z4.HttpClientFactory apiBuilder = new z4.HttpClientFactory(app);

        WebSocketConnector apiClientImpl = this.apiClient != null ? this.apiClient : apiBuilder.createWebSocketConnector();

        RestExecutor httpClientImpl = this.tokenStore != null ? this.tokenStore : apiBuilder.createRestExecutor();

        DefaultWebSocketRequester apiClient3 = new DefaultWebSocketRequester(apiClientImpl);

        JsonBodyConverter converter = new JsonBodyConverter();

        // Its AuthProvider is shared by ApiClientImpl and LockCommandController, so both use the
        // same instance.
        TokenRefreshingExecutor authProvider = new TokenRefreshingExecutor(
                apiUrls,
                storage.getAuthStorage(),
                httpClientImpl,
                converter,
                this.analytics);

        AuthProvider authProvider2 = authProvider.getAuthProvider();
        ApiClientImpl apiClient = new ApiClientImpl(converter, httpClientImpl, authProvider2);

        // dataVersionNumber also goes to RemoteApiClient; both must see the same value.
        ConfigFetcher cloudConfig = new ConfigFetcher(stateStore, apiUrls, converter, httpClientImpl, dataVersionNumber);

        AndroidDeviceInfo deviceInfo = new AndroidDeviceInfo(application);

        // This single instance is passed to every later service that needs user storage or device
        // registration.
        CloudMessagingRegistrar mobileDeviceManager = new CloudMessagingRegistrar(
                storage.getUserStorage(), apiUrls, apiClient,
                accountProvider, deviceInfo);

        LogonServiceImpl logonService = new LogonServiceImpl(authProvider, mobileDeviceManager);
        final SessionService userDirectory =
                new UserDirectory(mobileDeviceManager, logonService, authProvider);

        // Built on the shared stateStore and on mobileDeviceManager's user state.
        CryptArtifactsRepository pushStorage = new KeyArtifactsManager(stateStore,
                storage.getKeyStorage(),
                storage.getKeyGrantStorage(),
                storage.getPushPackageStorage(),
                apiUrls,
                apiClient,
                mobileDeviceManager.getUserState(),
                mobileDeviceManager);

        NdefCommandRunner ndefCommandApi = new NdefCommandRunner(
                stateStore,
                authHandler,
                mobileDeviceManager,
                pushStorage);

        PassThroughUploader logsUploader = new PassThroughUploader(apiUrls, apiClient);

        final LockCommandApi lockCommandApi = new LockCommandController(
                authProvider2,
                deviceInfo,
                authHandler,
                ndefCommandApi,
                logsUploader,
                pushStorage,
                apiUrls,
                stateStore,
                apiClient3);

        final KeyService notificationPoller =
                new NotificationPoller(
                        apiClient,
                        apiUrls,
                        mobileDeviceManager,
                        pushStorage,
                        accountProvider,
                        cloudConfig);

        api.ClientFactory apiClientFactory = new ApiClientFactory(apiUrls, apiClient);

        // One Bluetooth provider is shared by the scanner and the connector.
        BluetoothLockProvider dataLocalPart = new BluetoothLockProvider(app);
        // getUserService returns this scanner and getPushService returns the connector below.
        final UserService lockScanner = new BleLockScanner(dataLocalPart, clientConfig.getRedirectUri());
        final PushService lockConnector = new BleLockConnector(stateStore, dataLocalPart, clientConfig.getRedirectUri());

        final RemoteApi remoteApi = new RemoteApiClient(mobileDeviceManager, deviceInfo, dataVersionNumber, appVersion, javaVersion);

        // Runs after all services exist and gets the same stateStore instance they use.
        w4.ServerClockInitializer.init(application, stateStore);

        return new AppServices()
        {
            @Override
            public SessionService getSessionService()
            {
                return userDirectory;
            }

            @Override
            public UserService getUserService()
            {
                return lockScanner;
            }

            @Override
            public KeyService getKeyService()
            {
                return notificationPoller;
            }

            @Override
            public LockCommandApi getGrantService()
            {
                return lockCommandApi;
            }

            @Override
            public PushService getPushService()
            {
                return lockConnector;
            }
        };
    }

    /**
     * Takes effect only if set before build(); a null config falls back to resources.
     */
    public AppServicesBuilder setConfig(ExtendedClientConfig config)
    {
        this.config = config;
        return this;
    }
}
