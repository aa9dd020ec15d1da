/*
 * Builds the SDK's whole object graph from one Application. Setters inject optional collaborators,
 * and build() fills in defaults for any left unset. It then constructs the managers in dependency
 * order and exposes them through an anonymous factory. build() also appends a migration listener
 * that expires a legacy cookie, registers a time-change receiver with the shared clock, and
 * installs the factory for the polling services. The fields are read only when build() runs, so
 * every setter must be called before it.
 */
package com.zallevo.mobile;

import android.app.Application;
import android.os.Build;
import android.webkit.CookieManager;

import com.zallevo.mobile.auth.TokenRefreshHandler;
import com.zallevo.mobile.ble.BleLockCommunicator;
import com.zallevo.mobile.ble.BleLockScanner;
import com.zallevo.mobile.manager.CommandExecutionFacade;
import com.zallevo.mobile.manager.FirmwareManager;
import com.zallevo.mobile.manager.KeyManager;
import com.zallevo.mobile.manager.NotificationManager;
import com.zallevo.mobile.manager.SupportManager;
import com.zallevo.mobile.manager.UserManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.data.AppComponents;
import net.dalsalix.mc.data.DataContextMigrationListener;
import net.dalsalix.mc.data.MigrationListenerRegistry;
import net.dalsalix.mc.data.VersionMigrationListener;
import net.dalsalix.mc.broadcast.TimeChangedBroadcastReceiver;
import net.dalsalix.mc.common.R;
import net.dalsalix.mc.diagnostics.DiagnosticsHandler;
import net.dalsalix.mc.http.HttpExecutorBuilder;
import net.dalsalix.mc.manager.AuthenticationManagerImpl;
import net.dalsalix.mc.manager.BleLockCommunicatorImpl;
import net.dalsalix.mc.manager.BleLockManagerHelperOSImpl;
import net.dalsalix.mc.manager.BleLockScannerImpl;
import net.dalsalix.mc.manager.CloudMessagingManager;
import net.dalsalix.mc.manager.CommandExecutionFacadeImpl;
import net.dalsalix.mc.manager.CommandProtocolManagerImpl;
import net.dalsalix.mc.manager.ConfigManagerImpl;
import net.dalsalix.mc.manager.DeviceManagerImpl;
import net.dalsalix.mc.manager.FirmwareManagerImpl;
import net.dalsalix.mc.manager.HttpAuthenticationProvider;
import net.dalsalix.mc.manager.InternalKeyManager;
import net.dalsalix.mc.manager.InternalUserManagerImpl;
import net.dalsalix.mc.manager.KeyManagerImpl;
import net.dalsalix.mc.manager.LogonManagerImpl;
import net.dalsalix.mc.manager.NotificationManagerImpl;
import net.dalsalix.mc.manager.PassThroughManagerImpl;
import net.dalsalix.mc.manager.SupportManagerImpl;
import net.dalsalix.mc.manager.UserManagerImpl;
import net.dalsalix.mc.manager.UserRestHandlerImpl;
import net.dalsalix.mc.relay.DataConnectionRelayImpl;
import net.dalsalix.mc.relay.WebSocketFactory;
import net.dalsalix.mc.rest.AsyncHttpRequestExecutor;
import net.dalsalix.mc.rest.JSONRestHandler;
import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.service.PollingServices;
import net.dalsalix.mc.time.ServerClock;

/**
 * Builder for the Tapkey service factory.
 */
public class TapkeyServiceFactoryBuilder {

    private final Application application;
    /**
     * Listeners are kept in the order they are added. Each build() appends the internal version
     * listener to this same list, so a second build() adds a second copy.
     */
    private List<DataContextMigrationListener> dataContextMigrationListeners = new ArrayList<>();
    /**
     * When null, build() creates a fresh ServerClock.
     */
    private ServerClock serverClock;
    /**
     * This field has no default. A null here is passed as is to the user and notification
     * managers.
     */
    private CloudMessagingManager injectedCloudMessagingManager;
    /**
     * This field has no default. It is passed to several managers and returned unchanged by the
     * factory's getDiagnosticsHandler(), null included.
     */
    private DiagnosticsHandler diagnosticsHandler;
    /**
     * Only the authentication manager receives this, and a null is passed on as is.
     */
    private TokenRefreshHandler tokenRefreshHandler;
    /**
     * When null, build() takes one from HttpExecutorBuilder.
     */
    private AsyncHttpRequestExecutor httpRequestExecutor;
    /**
     * When null, build() uses a config built from the string resources by
     * TapkeyEnvironmentConfigBuilder.
     */
    private TapkeyEnvironmentConfig config;
    /**
     * When null, build() takes one from HttpExecutorBuilder.
     */
    private WebSocketFactory webSocketFactory;

    public TapkeyServiceFactoryBuilder(final Application application) {
        this.application = application;
    }

    public TapkeyServiceFactoryBuilder addDataContextMigrationListener(final DataContextMigrationListener migrationListener) {
        dataContextMigrationListeners.add(migrationListener);
        return this;
    }

    /**
     * Create and instance of {@link TapkeyServiceFactory} based on provided configuration.
     */
    public TapkeyServiceFactory build() {

        // Integer.parseInt throws NumberFormatException if the resource is not a decimal integer,
        // and that aborts the whole build. The value goes to both the config and support managers.
        final int versionCode = Integer.parseInt(application.getString(R.string.tk_version_code));
        final String versionName = application.getString(R.string.tk_version_name);
        final String buildId = application.getString(R.string.tk_build_id);
        final TapkeyEnvironmentConfig effConfig = this.config == null
                ? new TapkeyEnvironmentConfigBuilder(application).build()
                : this.config;
        // This one clock instance is handed to the config, key, command-protocol and
        // command-execution managers, the BLE communicator and the time-change receiver, so they
        // all read the same clock.
        final ServerClock serverClock = this.serverClock == null ? new ServerClock() : this.serverClock;

        // Register internal migration handler.
        dataContextMigrationListeners.add(new VersionMigrationListener() {
            // This runs during the data migration that removes stored auth data. It works only
            // from the effective config that build() captured.
            @Override
            public void onVersion5RemovingAuthData(List<String> migrationRemovedApiKeys, Map<String, String> legacyCookies) {

                URI effectiveServiceBaseUrl;
                // If the base URI cannot be parsed, the listener returns without touching any
                // cookie.
                try {
                    effectiveServiceBaseUrl = new URI(effConfig.getBaseUri());
                } catch (URISyntaxException urisex) {
                    return;
                }

                CookieManager cookieManager = CookieManager.getInstance();
                String domain = effectiveServiceBaseUrl.getHost();
                // An empty value with a negative Max-Age tells the cookie store to expire the
                // cookie at once, scoped to the base URI's host.
                cookieManager.setCookie(domain, "TK-MAppCookie=; Domain=" + domain + "; Max-Age=-1");

                // CookieManager.flush() exists only from API 21, so older versions skip the
                // explicit write to storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    cookieManager.flush();
                }
            }
        });

        AppComponents appComponents = new AppComponents(application);
        // The registry receives the list after the internal listener was appended above, so both
        // caller-added and internal listeners take part.
        appComponents.setMigrationListeners(new MigrationListenerRegistry(dataContextMigrationListeners));
        // One UriFactory built from the effective config is shared by every REST-facing manager
        // below.
        UriFactory uriFactory = new UriFactory(effConfig);

        HttpExecutorBuilder httpExecutorBuilder = new HttpExecutorBuilder(application);
        WebSocketFactory effWebSocketFactory = this.webSocketFactory == null
                ? httpExecutorBuilder.buildWebSocketFactory()
                : this.webSocketFactory;
        AsyncHttpRequestExecutor effHttpRequestExecutor = this.httpRequestExecutor == null
                ? httpExecutorBuilder.buildHttpRequestExecutor()
                : this.httpRequestExecutor;

        // The relay is built on the effective WebSocket factory and is handed only to the command
        // execution facade.
        DataConnectionRelayImpl dataConnectionRelay = new DataConnectionRelayImpl(effWebSocketFactory);
        JSONRestHandler jsonRestHandler = new JSONRestHandler();
        AuthenticationManagerImpl authMgr = new AuthenticationManagerImpl(
                uriFactory,
                appComponents.getAuthStorage(),
                effHttpRequestExecutor,
                jsonRestHandler,
                tokenRefreshHandler
        );
        // The authentication manager supplies this provider. Both the user REST handler and the
        // command execution facade use it to authenticate requests.
        HttpAuthenticationProvider httpAuthenticationProvider = authMgr.getHttpAuthenticationProvider();
        UserRestHandlerImpl userRestHandler = new UserRestHandlerImpl(
                jsonRestHandler, effHttpRequestExecutor, httpAuthenticationProvider);
        ConfigManagerImpl configMgr = new ConfigManagerImpl(
                serverClock, uriFactory, jsonRestHandler, effHttpRequestExecutor, versionCode);
        DeviceManagerImpl deviceManager = new DeviceManagerImpl(application);
        // Besides serving UserManagerImpl, this internal manager's logoff observable feeds the key
        // manager, so it must exist before the key manager is constructed.
        InternalUserManagerImpl userMgr = new InternalUserManagerImpl(
                appComponents.getUserStorage(),
                uriFactory,
                userRestHandler,
                injectedCloudMessagingManager,
                deviceManager,
                diagnosticsHandler);
        LogonManagerImpl logonManager = new LogonManagerImpl(authMgr, userMgr);
        // The public UserManager wraps the internal user manager, the logon manager and the auth
        // manager, so all three must already exist.
        UserManager userManager = new UserManagerImpl(userMgr, logonManager, authMgr);
        // The key manager takes its storage and caches from AppComponents and watches the user
        // manager's logoff events.
        InternalKeyManager keyManager = new KeyManagerImpl(
                serverClock,
                appComponents.getKeyStorage(),
                appComponents.getKeyCache(),
                appComponents.getLockStorage(),
                uriFactory,
                userRestHandler,
                userMgr.getLogoffObservable(),
                userMgr);
        // The command protocol manager needs both the user manager and the key manager built
        // above.
        CommandProtocolManagerImpl commandProtocolManager = new CommandProtocolManagerImpl(
                serverClock, diagnosticsHandler, userMgr, keyManager);

        PassThroughManagerImpl passThroughManager = new PassThroughManagerImpl(uriFactory, userRestHandler);
        // The facade brings together authentication, device info, the protocol and pass-through
        // managers, keys, the clock and the data relay.
        CommandExecutionFacade commandExecutionFacade = new CommandExecutionFacadeImpl(
                httpAuthenticationProvider,
                deviceManager,
                diagnosticsHandler,
                commandProtocolManager,
                passThroughManager,
                keyManager,
                uriFactory,
                serverClock,
                dataConnectionRelay);
        NotificationManager notificationManager = new NotificationManagerImpl(
                userRestHandler,
                uriFactory,
                userMgr,
                keyManager,
                injectedCloudMessagingManager,
                configMgr,
                diagnosticsHandler);
        FirmwareManager firmwareManager = new FirmwareManagerImpl(uriFactory, userRestHandler);

        // The scanner and the communicator share this one OS helper and the same BLE service UUID
        // from the effective config.
        BleLockManagerHelperOSImpl bleLockManagerHelper = new BleLockManagerHelperOSImpl(application);
        BleLockScanner bleLockScanner = new BleLockScannerImpl(bleLockManagerHelper, effConfig.getBleServiceUuid());
        BleLockCommunicator bleLockCommunicator = new BleLockCommunicatorImpl(serverClock, bleLockManagerHelper, effConfig.getBleServiceUuid());

        // versionCode, versionName and buildId come from the string resources read at the start of
        // build().
        SupportManager supportManager = new SupportManagerImpl(
                userMgr,
                deviceManager,
                versionCode,
                versionName,
                buildId);

        // Each build() registers the receiver again with the application and the same clock the
        // managers hold.
        TimeChangedBroadcastReceiver.register(application, serverClock);

        // Every getter returns the instance captured in this build, the same object on every call.
        // getDiagnosticsHandler() returns null when none was set.
        TapkeyServiceFactory factory = new TapkeyServiceFactory() {

            @Override
            public DiagnosticsHandler getDiagnosticsHandler() {
                return diagnosticsHandler;
            }

            @Override
            public UserManager getUserManager() {
                return userManager;
            }

            @Override
            public CommandExecutionFacade getCommandExecutionFacade() {
                return commandExecutionFacade;
            }

            @Override
            public NotificationManager getNotificationManager() {
                return notificationManager;
            }

            @Override
            public KeyManager getKeyManager() {
                return keyManager;
            }

            @Override
            public FirmwareManager getFirmwareManager() {
                return firmwareManager;
            }

            @Override
            public BleLockCommunicator getBleLockCommunicator() {
                return bleLockCommunicator;
            }

            @Override
            public BleLockScanner getBleLockScanner() {
                return bleLockScanner;
            }

            @Override
            public SupportManager getSupportManager() {
                return supportManager;
            }
        };

        // The polling services that Android starts reach the notification manager through it.
        PollingServices.setServiceFactory(factory);
        // The returned factory is the same instance the polling services now hold.
        return factory;
    }

    /**
     * Leaving this unset passes null to the user and notification managers.
     */
    public TapkeyServiceFactoryBuilder setCloudMessagingManager(final CloudMessagingManager cloudMessagingManager) {
        this.injectedCloudMessagingManager = cloudMessagingManager;
        return this;
    }

    /**
     * Leaving this unset makes build() read the config from the string resources.
     */
    public TapkeyServiceFactoryBuilder setConfig(final TapkeyEnvironmentConfig config) {
        this.config = config;
        return this;
    }

    /**
     * Leaving this unset passes null to the managers.
     */
    public TapkeyServiceFactoryBuilder setDiagnosticsHandler(final DiagnosticsHandler diagnosticsHandler) {
        this.diagnosticsHandler = diagnosticsHandler;
        return this;
    }

    /**
     * Leaving this unset makes build() take the default executor from HttpExecutorBuilder.
     */
    public TapkeyServiceFactoryBuilder setHttpRequestExecutor(AsyncHttpRequestExecutor httpRequestExecutor) {
        this.httpRequestExecutor = httpRequestExecutor;
        return this;
    }

    /**
     * Leaving this unset makes build() create a new clock.
     */
    public TapkeyServiceFactoryBuilder setServerClock(final ServerClock serverClock) {
        this.serverClock = serverClock;
        return this;
    }

    /**
     * This is used only by the authentication manager.
     */
    public TapkeyServiceFactoryBuilder setTokenRefreshHandler(final TokenRefreshHandler tokenRefreshHandler) {
        this.tokenRefreshHandler = tokenRefreshHandler;
        return this;
    }

    /**
     * Leaving this unset makes build() take the default factory from HttpExecutorBuilder.
     */
    public TapkeyServiceFactoryBuilder setWebSocketFactory(final WebSocketFactory webSocketFactory) {
        this.webSocketFactory = webSocketFactory;
        return this;
    }
}
