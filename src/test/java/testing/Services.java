package testing;

import android.app.Application;
import android.os.Build;

import com.zallevo.mobile.TapkeyEnvironmentConfig;
import com.zallevo.mobile.TapkeyEnvironmentConfigBuilder;
import com.zallevo.mobile.manager.NotificationManager;
import com.zallevo.mobile.manager.UserManager;

import org.robolectric.RuntimeEnvironment;

import net.dalsalix.mc.common.R;
import net.dalsalix.mc.data.AppComponents;
import net.dalsalix.mc.manager.AuthenticationManagerImpl;
import net.dalsalix.mc.manager.ConfigManagerImpl;
import net.dalsalix.mc.manager.DeviceManagerImpl;
import net.dalsalix.mc.manager.InternalKeyManager;
import net.dalsalix.mc.manager.InternalUserManagerImpl;
import net.dalsalix.mc.manager.KeyManagerImpl;
import net.dalsalix.mc.manager.LogonManagerImpl;
import net.dalsalix.mc.manager.NotificationManagerImpl;
import net.dalsalix.mc.manager.PassThroughManagerImpl;
import net.dalsalix.mc.manager.UserManagerImpl;
import net.dalsalix.mc.manager.UserRestHandlerImpl;
import net.dalsalix.mc.rest.AsyncHttpRequestExecutor;
import net.dalsalix.mc.rest.AsyncHttpRequestExecutorImpl;
import net.dalsalix.mc.rest.HttpRequestExecutorImpl;
import net.dalsalix.mc.rest.HttpUtils;
import net.dalsalix.mc.rest.JSONRestHandler;
import net.dalsalix.mc.rest.LoggingHttpRequestExecutor;
import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.time.ServerClock;

/**
 * The library's managers, created and joined in the order and with the constructors of
 * TapkeyServiceFactoryBuilder.build(), against a server at the given base URI.
 */
public final class Services {

    public final Application app = RuntimeEnvironment.getApplication();
    public final TapkeyEnvironmentConfig config;
    public final ServerClock serverClock = new ServerClock();
    public final AppComponents appComponents = new AppComponents(app);
    public final UriFactory uriFactory;
    public final AsyncHttpRequestExecutor httpRequestExecutor;
    public final UserRestHandlerImpl userRestHandler;
    public final InternalUserManagerImpl userMgr;
    public final UserManager userManager;
    public final InternalKeyManager keyManager;
    public final PassThroughManagerImpl passThroughManager;
    public final NotificationManager notificationManager;

    public Services(String baseUri) {
        int versionCode = Integer.parseInt(app.getString(R.string.tk_version_code));
        config = new TapkeyEnvironmentConfigBuilder(app).setBaseUri(baseUri).build();
        uriFactory = new UriFactory(config);

        // As HttpExecutorBuilder.buildHttpRequestExecutor() builds it.
        httpRequestExecutor = new AsyncHttpRequestExecutorImpl(new LoggingHttpRequestExecutor(new HttpRequestExecutorImpl(null)))
                .withInterceptor(HttpUtils.buildDefaultHeadersRequestInterceptor("Android",
                        Build.VERSION.RELEASE + ", " + Build.VERSION.SDK_INT, app.getPackageName(), versionCode, "native"));

        JSONRestHandler jsonRestHandler = new JSONRestHandler();
        AuthenticationManagerImpl authMgr = new AuthenticationManagerImpl(
                uriFactory, appComponents.getAuthStorage(), httpRequestExecutor, jsonRestHandler, null);
        userRestHandler = new UserRestHandlerImpl(jsonRestHandler, httpRequestExecutor, authMgr.getHttpAuthenticationProvider());
        ConfigManagerImpl configMgr = new ConfigManagerImpl(serverClock, uriFactory, jsonRestHandler, httpRequestExecutor, versionCode);
        DeviceManagerImpl deviceManager = new DeviceManagerImpl(app);
        userMgr = new InternalUserManagerImpl(appComponents.getUserStorage(), uriFactory, userRestHandler, null, deviceManager, null);
        LogonManagerImpl logonManager = new LogonManagerImpl(authMgr, userMgr);
        userManager = new UserManagerImpl(userMgr, logonManager, authMgr);
        keyManager = new KeyManagerImpl(serverClock, appComponents.getKeyStorage(), appComponents.getKeyCache(),
                appComponents.getLockStorage(), uriFactory, userRestHandler, userMgr.getLogoffObservable(), userMgr);
        passThroughManager = new PassThroughManagerImpl(uriFactory, userRestHandler);
        notificationManager = new NotificationManagerImpl(userRestHandler, uriFactory, userMgr, keyManager, null, configMgr, null);
    }
}
