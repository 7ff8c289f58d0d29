package app.ble2;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.Set;
import java.util.concurrent.ExecutorService;

import connection.EventDefaultsFactory;
import connection.GattConnection;
import connection.GattConnectionFactory;
import connection.GattEvents;
import connection.GattEventsFactory;
import connection.NotifyOperationFactory;
import connection.ReadOperationFactory;
import connection.RetryCallbackFactory;

/**
 * Holds the object graph for one Context. Every field is assigned once in initialize. Per-address
 * DeviceComponent and per-connection GattConnector instances read these fields as inner classes.
 */
public final class BleComponent implements BleComponentContract {
    private w.a_2<Context> contextProvider;

    private AdapterHolderFactory adapterHolder;

    private BluetoothManagerFactory bluetoothManager;

    private util.BondStateCacheFactory bondStateCache;

    private ClockFactory clock;

    private w.a_2<Boolean> featureFlagProvider;

    private GattFactory gattFactory;

    private w.a_2<util.Worker> workerProvider;

    private ScanTimerFactory scanTimer;

    private util.RequestQueueFactory requestQueue;

    private util.SessionHelperFactory sessionHelper;

    private util.RequestFactory requestFactory;

    private w.a_2<ExecutorService> ioExecutorProvider;

    private w.a_2<r2.q_2> scanExecutorProvider;

    private scanner.ScannerFactory scannerBuilder;

    private w.a_2<scanner.Scanner> scannerProvider;

    private RetryHandlerFactory retryHandler;

    private SessionManagerFactory sessionManager;

    private util.ConnectionHelperFactory connectionHelper;

    private ConnectionManagerFactory connectionManager;

    private util.CallbackFactory callbackFactory;

    private w.a_2<cache.DeviceCache> deviceProvider;

    private w.a_2<device.DeviceComponentSpec.Builder> sessionProvider;

    private w.a_2<device.DeviceLookup> sessionProviderFactory;

    private operations.NotificationHelperFactory notificationHelper;

    private operations.NotifyFactory notifyFactory;

    private DescriptorHelperFactory descriptorHelper;

    private w.a_2<r2.q_2> schedulerProvider;

    private operations.DescriptorProviderFactory descriptorProvider;

    private w.a_2<ExecutorService> executorProvider;

    private ServiceRegistryFactory serviceRegistry;

    private CommandDispatcherFactory commandDispatcher;

    private w.a_2<RequestHandler> engineProvider;

    private w.a_2<operations.CharacteristicHandler> charFactoryProvider;

    private w.a_2<operations.ConnectionSource> connectionProvider;

    private operations.BondFactory bondFactory;

    private operations.MtuRequesterFactory mtuRequester;

    private operations.ReadFactory readFactory;

    private operations.WriteFactory writeFactory;

    private operations.ConnectionFactory connectionFactory;

    private operations.ScanFilterFactory scanFilterFactory;

    private PermissionHelperFactory permissionHelper;

    private Context context;

    private BleComponent(Builder builder) {
        // Fields start out null. Each line in initialize must therefore come after the lines that
        // assign the fields it passes on, or a factory gets null.
        initialize(builder);
    }

    /**
     * Each call returns a new Builder. build() refuses to run until setContext has been called.
     */
    public static ComponentBuilder builder() {
        return new Builder();
    }

    @Override
    public RequestHandler getRequestHandler() {
        // engineProvider is only assigned at the end of initialize, after everything it depends
        // on.
        return engineProvider.get();
    }

    /**
     * Builds a new SessionFactory on every call, so each BluetoothDevice lookup gets its own.
     */
    private util.SessionFactory createSessionFactory() {
        return new util.SessionFactory(ComponentFactory.create());
    }

    private void initialize(final Builder builder) {
        this.context = builder.context;
        this.contextProvider = v.d_2.a(builder.context);
        this.adapterHolder = AdapterHolderFactory.create(contextProvider);
        this.bluetoothManager = BluetoothManagerFactory.create(contextProvider);
        this.bondStateCache = util.BondStateCacheFactory.create(adapterHolder, bluetoothManager);
        this.clock = ClockFactory.create(contextProvider);
        this.featureFlagProvider = v.b_2.b(FeatureFlagFactory.create(contextProvider));
        this.gattFactory = GattFactory.create(PlatformInfoFactory.create(), clock, featureFlagProvider);
        this.workerProvider = v.b_2.b(util.WorkerFactory.create(contextProvider, gattFactory));
        this.scanTimer = ScanTimerFactory.create(contextProvider, PlatformInfoFactory.create());
        this.requestQueue = util.RequestQueueFactory.create(bondStateCache, workerProvider, clock, PlatformInfoFactory.create(), scanTimer);
        this.sessionHelper = util.SessionHelperFactory.create(bondStateCache, workerProvider, scanTimer, featureFlagProvider);
        this.requestFactory = util.RequestFactory.create(RequestOptionsFactory.create());
        this.ioExecutorProvider = v.b_2.b(IoExecutorFactory.create());
        this.scanExecutorProvider = v.b_2.b(ScanExecutorFactory.create(ioExecutorProvider));
        this.scannerBuilder = scanner.ScannerFactory.create(scanExecutorProvider);
        this.scannerProvider = v.b_2.b(scannerBuilder);
        this.retryHandler = RetryHandlerFactory.create(contextProvider);
        this.sessionManager = SessionManagerFactory.create(PlatformInfoFactory.create(), util.SessionDefaultsFactory.create(), requestQueue, sessionHelper);
        this.connectionHelper = util.ConnectionHelperFactory.create(contextProvider, sessionManager);
        this.connectionManager = ConnectionManagerFactory.create(PlatformInfoFactory.create(), connectionHelper);
        this.callbackFactory = util.CallbackFactory.create(requestFactory, (w.a_2) retryHandler, connectionManager, sessionManager, DefaultValueFactory.create());
        this.deviceProvider = v.b_2.b(cache.DeviceCacheFactory.create());
        // Every get() returns a new DeviceComponentBuilder with no address set, so each lookup has
        // to supply its own address.
        this.sessionProvider = new w.a_2<device.DeviceComponentSpec.Builder>() {
            @Override
            public device.DeviceComponentSpec.Builder get() {
                return new DeviceComponentBuilder();
            }
        };
        this.sessionProviderFactory = v.b_2.b(device.DeviceLookupFactory.create(deviceProvider, sessionProvider));
        this.connectionProvider = v.b_2.b(operations.ConnectionSourceFactory.create(util.SharedStateFactory.create()));
        this.scanFilterFactory = operations.ScanFilterFactory.create(DefaultValueFactory.create());
        this.connectionFactory = operations.ConnectionFactory.create(requestFactory, connectionProvider, scanFilterFactory);
        this.bondFactory = operations.BondFactory.create(PlatformInfoFactory.create());
        this.readFactory = operations.ReadFactory.create(requestFactory, connectionProvider, scanFilterFactory, bondFactory);
        this.writeFactory = operations.WriteFactory.create(requestFactory, connectionProvider, scanFilterFactory, bondFactory);
        this.charFactoryProvider = v.b_2.b(CharacteristicHandlerFactory.create(PlatformInfoFactory.create(), connectionFactory, readFactory, writeFactory));
        this.notificationHelper = operations.NotificationHelperFactory.create(requestFactory, sessionManager);
        this.notifyFactory = operations.NotifyFactory.create(notificationHelper, DefaultValueFactory.create());
        this.descriptorHelper = DescriptorHelperFactory.create(PlatformInfoFactory.create(), notificationHelper, notifyFactory);
        this.descriptorProvider = operations.DescriptorProviderFactory.create(sessionProviderFactory);
        this.schedulerProvider = v.b_2.b(SchedulerFactory.create());
        this.executorProvider = v.b_2.b(ExecutorFactory.create());
        this.serviceRegistry = ServiceRegistryFactory.create(ioExecutorProvider, schedulerProvider, executorProvider);
        this.mtuRequester = operations.MtuRequesterFactory.create(requestFactory, bondFactory, connectionProvider, descriptorProvider);
        // The dispatcher takes most of the graph, so it must stay after every provider it lists.
        // Only engineProvider may follow it.
        this.commandDispatcher = CommandDispatcherFactory.create(requestFactory, scannerProvider, (w.a_2) retryHandler, util.SharedStateFactory.create(), sessionManager, callbackFactory, sessionProviderFactory, charFactoryProvider, descriptorHelper, (w.a_2) descriptorProvider, scanExecutorProvider, serviceRegistry, (w.a_2) mtuRequester, workerProvider);
        this.engineProvider = v.b_2.b(commandDispatcher);
        // permissionHelper is read in GattConnector.initialize, so it must be assigned before any
        // connector is built.
        this.permissionHelper = PermissionHelperFactory.create(contextProvider);
    }

    /**
     * Requires a Context. If setContext was never called, build() throws IllegalStateException
     * with the message "android.content.Context must be set".
     */
    private static final class Builder implements ComponentBuilder {
        private Context context;

        @Override
        public Builder setContext(Context context) {
            this.context = v.e_2.a(context);
            return this;
        }

        @Override
        public BleComponentContract build() {
            if (context == null) {
                throw new IllegalStateException(Context.class.getCanonicalName() + " must be set");
            }
            return new BleComponent(this);
        }
    }

    /**
     * One instance per device address. It reads requestFactory, scannerProvider,
     * schedulerProvider, permissionHelper and retryHandler from the enclosing BleComponent.
     */
    private final class DeviceComponent implements device.DeviceComponentSpec {
        private w.a_2<String> contextProvider;

        private device.DeviceHelperFactory deviceHelper;

        private device.RetryHelperFactory retryHelper;

        private String deviceAddress;

        private connection.GattProviderFactory gattProvider;

        private w.a_2 deviceProvider;

        private w.a_2<connection.ConnectionCallback> callbackProvider;

        private w.a_2<connection.ConnectorComponent.Builder> connectionProvider;

        private w.a_2<h0.b_2<ConnectionHandler.State>> executorProvider;

        private DeviceComponent(DeviceComponentBuilder builder) {
            initialize(builder);
        }

        @Override
        public Connector getConnector() {
            // deviceProvider is declared without a type argument, so the result is cast here.
            return (Connector) deviceProvider.get();
        }

        private BluetoothDevice getBluetoothDevice() {
            // Resolves the device from the stored address with a new SessionFactory on each call.
            return device.DeviceHelperFactory.provideBluetoothDevice(deviceAddress, BleComponent.this.createSessionFactory());
        }

        private request.ConnectionState getConnectionState() {
            // Returns a new ConnectionState on each call instead of a shared one.
            return device.ConnectionStateFactory.provideConnectionState(DefaultValueFactory.newInstance());
        }

        private void initialize(DeviceComponentBuilder builder) {
            // This contextProvider wraps the address string and hides the outer Context provider
            // of the same name. GattConnector therefore qualifies it with DeviceComponent.this.
            this.contextProvider = v.d_2.a(builder.address);
            this.deviceHelper = device.DeviceHelperFactory.create(contextProvider, requestFactory);
            // Every get() returns a new GattConnectorBuilder, so each connection has to set all
            // three builder values again.
            this.connectionProvider = new w.a_2<connection.ConnectorComponent.Builder>() {
                @Override
                public connection.ConnectorComponent.Builder get() {
                    return new GattConnectorBuilder();
                }
            };
            this.gattProvider = connection.GattProviderFactory.create(scannerProvider, connectionProvider, schedulerProvider);
            this.executorProvider = v.b_2.b(device.StateRelayFactory.create());
            this.deviceProvider = v.b_2.b(device.ConnectorFactory.create(deviceHelper, (w.a_2) gattProvider, executorProvider));
            this.deviceAddress = builder.address;
            this.callbackProvider = v.b_2.b(device.ConnectionCallbackFactory.create(executorProvider));
            this.retryHelper = device.RetryHelperFactory.create(DefaultValueFactory.create());
        }

        /**
         * One instance per connection, built from the enabled flag, the bonding flag and the
         * OperationHelper. Providers are created in dependency order, with one placeholder to
         * break the cycle around the connection itself.
         */
        private final class GattConnector implements connection.ConnectorComponent {
            private Boolean enabled;

            private handler.HandlerFactory handlerFactory;

            private w.a_2<connection.GattHandler> handlerProvider;

            private w.a_2<OperationHelper> helperProvider;

            private connection.QueueFactory queue;

            private request.WriteRequestFactory writeRequest;

            private request.RequestChainFactory requestChain;

            private connection.GattHelperFactory gattHelper;

            private w.a_2<GattEvents> eventProvider;

            private w.a_2 bondProvider;

            private w.a_2<GattConnection> gattProvider;

            private w.a_2<scanner.ServiceCache> serviceProvider;

            private w.a_2 readProvider;

            private w.a_2 writeProvider;

            private connection.CharHandlerFactory charHandler;

            private w.a_2 mtuProvider;

            private w.a_2 notifyProvider;

            private w.a_2 descriptorProvider;

            private connection.CacheHolderFactory cacheHolder;

            private w.a_2<Boolean> bondingEnabled;

            private connection.BondCallbackFactory bondCallback;

            private RetryCallbackFactory retryCallback;

            private connection.ConnectionCommandFactory connectionCommand;

            private connection.BondRequestFactory bondRequest;

            private w.a_2 clientProvider;

            private request.GattRequestHelperFactory gattRequest;

            private GattConnector(GattConnectorBuilder builder) {
                initialize(builder);
            }

            @Override
            public Set<connection.GattCommand> getCommandSet() {
                // Exactly three commands go into the set: the descriptor operation, the client
                // operation and the service cache. The two raw providers need casts.
                return v.f_2.<connection.GattCommand>c(3)
                        .a((connection.GattCommand) descriptorProvider.get())
                        .a((connection.GattCommand) clientProvider.get())
                        .a(serviceProvider.get())
                        .b();
            }

            @Override
            public request.GattRequest getGattRequest() {
                // Each call builds a new request with a new BluetoothDevice, ContextHelper and
                // ConnectionState. The event, handler and callback providers are shared across
                // calls.
                return request.GattRequestFactory.newInstance(getBluetoothDevice(), createRequestFactory(), eventProvider.get(), handlerProvider.get(), getConnectionState(), enabled, callbackProvider.get());
            }

            @Override
            public GattEvents getCallback() {
                return eventProvider.get();
            }

            @Override
            public ConnectionHandler getHandler() {
                return gattProvider.get();
            }

            private util.ContextHelper createRequestFactory() {
                // Wraps the Context of the enclosing BleComponent, not the address.
                return new util.ContextHelper(context);
            }

            private void initialize(GattConnectorBuilder builder) {
                // build() has already checked that this value is set.
                this.enabled = builder.enabled;
                this.handlerProvider = v.b_2.b(connection.GattHandlerFactory.create());

                // The qualifier makes explicit that the address provider is passed, not the outer
                // Context provider with the same name.
                this.bondProvider = v.b_2.b(connection.BondStateFactory.create(DeviceComponent.this.contextProvider,
                        requestFactory,
                        (w.a_2) retryHandler));

                this.eventProvider = v.b_2.b(GattEventsFactory.create(schedulerProvider,
                        handlerProvider,
                        bondProvider,
                        EventDefaultsFactory.create()));

                this.serviceProvider = v.b_2.b(scanner.ServiceCacheFactory.create(DeviceComponent.this.contextProvider,
                        bondProvider,
                        BleComponent.this.executorProvider,
                        scanExecutorProvider));

                this.gattHelper = connection.GattHelperFactory.create(handlerProvider);
                this.handlerFactory = handler.HandlerFactory.create(connection.SharedHandlerFactory.create());
                this.helperProvider = v.d_2.a(builder.helper);

                this.queue = connection.QueueFactory.create(DefaultValueFactory.create(), helperProvider);
                // requestChain needs eventProvider, gattHelper and queue, and writeRequest needs
                // requestChain, so these lines must stay in this order.
                this.requestChain = request.RequestChainFactory.create(eventProvider, gattHelper, queue);
                this.writeRequest = request.WriteRequestFactory.create(eventProvider,
                        gattHelper,
                        handlerFactory,
                        queue,
                        scanExecutorProvider,
                        DefaultValueFactory.create(),
                        requestChain);

                // Read, write and notify all depend on serviceProvider, gattHelper or
                // writeRequest, so they must follow them.
                this.readProvider = v.b_2.b(ReadOperationFactory.create((w.a_2) serviceProvider,
                        gattHelper,
                        (w.a_2) writeRequest));

                this.writeProvider = v.b_2.b(connection.WriteOperationFactory.create((w.a_2) serviceProvider, (w.a_2) writeRequest));
                this.notifyProvider = v.b_2.b(NotifyOperationFactory.create(NotifyConfigFactory.create(),
                        NotifyModeFactory.create(),
                        NotifyOptionsFactory.create(),
                        gattHelper,
                        eventProvider,
                        writeProvider));

                this.descriptorProvider = v.b_2.b(connection.DescriptorOperationFactory.create(eventProvider, connection.DescriptorDefaultsFactory.create()));
                // Placeholder until the connection itself exists; the providers below depend on it.
                this.gattProvider = new v.a_2<>();
                // mtuProvider and charHandler keep the placeholder object itself. They rely on the
                // forwarding call below having run before they resolve it.
                this.mtuProvider = v.b_2.b(connection.MtuOperationFactory.create(gattProvider, connection.MtuDefaultsFactory.create()));
                this.charHandler = connection.CharHandlerFactory.create((w.a_2) serviceProvider, mtuProvider, (w.a_2) gattProvider, (w.a_2) writeRequest);
                // Comes from the builder, which rejects a missing value.
                this.bondingEnabled = v.d_2.a(builder.bondingEnabled);
                this.bondRequest = connection.BondRequestFactory.create(connection.SharedHandlerFactory.create());
                this.connectionCommand = connection.ConnectionCommandFactory.create(bondRequest);
                this.retryCallback = RetryCallbackFactory.create(bondRequest);
                this.cacheHolder = connection.CacheHolderFactory.create(bondingEnabled, connectionCommand, retryCallback);
                // bondCallback is the last input to the real connection provider, so everything
                // that provider takes must be assigned above this point.
                this.bondCallback = connection.BondCallbackFactory.create(cacheHolder);

                // The placeholder forwards to the real connection provider from here on.
                ((v.a_2) gattProvider).a(gattProvider = v.b_2.b(GattConnectionFactory.create((w.a_2) serviceProvider,
                        eventProvider,
                        gattHelper,
                        readProvider,
                        notifyProvider,
                        descriptorProvider,
                        writeProvider,
                        (w.a_2) writeRequest,
                        (w.a_2) charHandler,
                        scanExecutorProvider,
                        bondCallback)));

                // The forwarding call above evaluates gattProvider as the placeholder before the
                // assignment in its argument replaces the field. From here on the field holds the
                // real provider, and only mtuProvider and charHandler still hold the placeholder.
                this.gattRequest = request.GattRequestHelperFactory.create(eventProvider,
                        handlerProvider,
                        DeviceComponent.this.contextProvider,
                        permissionHelper,
                        scanExecutorProvider,
                        retryHelper,
                        callbackProvider);

                // Built last because it needs gattRequest. getCommandSet reads clientProvider.
                this.clientProvider = v.b_2.b(connection.ClientOperationFactory.create(scannerProvider, gattRequest));
            }
        }

        /**
         * All three values are required. build() throws IllegalStateException for the first one
         * that is missing.
         */
        private final class GattConnectorBuilder implements connection.ConnectorComponent.Builder {
            private Boolean enabled;

            private Boolean bondingEnabled;

            private OperationHelper helper;

            @Override
            public GattConnectorBuilder setHelper(OperationHelper helper) {
                this.helper = v.e_2.a(helper);
                return this;
            }

            @Override
            public GattConnectorBuilder setEnabled(boolean enabled) {
                // The primitive argument is boxed and never null, so the null check in build()
                // only catches a setter that was never called.
                this.enabled = v.e_2.a(enabled);
                return this;
            }

            @Override
            public GattConnectorBuilder setBondingEnabled(boolean bondingEnabled) {
                this.bondingEnabled = v.e_2.a(bondingEnabled);
                return this;
            }

            @Override
            public connection.ConnectorComponent build() {
                if (enabled == null) {
                    throw new IllegalStateException(Boolean.class.getCanonicalName() + " must be set");
                }
                // Both Boolean checks use the same message, so the exception text alone does not
                // show which flag was left unset.
                if (bondingEnabled == null) {
                    throw new IllegalStateException(Boolean.class.getCanonicalName() + " must be set");
                }
                if (helper == null) {
                    throw new IllegalStateException(OperationHelper.class.getCanonicalName() + " must be set");
                }
                return new GattConnector(this);
            }
        }
    }

    /**
     * Requires an address. Without one, build() throws IllegalStateException with
     * "java.lang.String must be set".
     */
    private final class DeviceComponentBuilder implements device.DeviceComponentSpec.Builder {
        private String address;

        @Override
        public DeviceComponentBuilder setAddress(String address) {
            this.address = v.e_2.a(address);
            return this;
        }

        @Override
        public device.DeviceComponentSpec build() {
            if (address == null) {
                throw new IllegalStateException(String.class.getCanonicalName() + " must be set");
            }
            return new DeviceComponent(this);
        }
    }
}
