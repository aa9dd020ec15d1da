/*
 * Asks the server for the configuration that belongs to the app's version code and, when the
 * answer carries a time, passes it to the server clock. The GET goes through the shared REST
 * handler with the executor given at construction. The clock update runs in a UI continuation. The
 * returned promise then completes with null, so callers learn only that the refresh finished.
 */
package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

import java.util.Date;

import net.dalsalix.mc.rest.AsyncHttpRequestExecutor;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.RestHandler;
import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.time.ServerClock;

/**
 * Fetches the server's configuration for this app version and takes the server time from it.
 */
public class ConfigManagerImpl implements ConfigManager {

    private final ServerClock serverClock;
    private final UriFactory uriFactory;
    private final RestHandler restHandler;
    private final AsyncHttpRequestExecutor restExecutor;
    private final int versionCode;

    public ConfigManagerImpl(ServerClock serverClock, UriFactory uriFactory, RestHandler restHandler,
                             AsyncHttpRequestExecutor restExecutor, int versionCode) {
        this.serverClock = serverClock;
        this.uriFactory = uriFactory;
        this.restHandler = restHandler;
        this.restExecutor = restExecutor;
        this.versionCode = versionCode;
    }

    @Override
    public Promise<Void> updateConfigAsync(CancellationToken cancellationToken) {
        // A GET carries no body, so the request object is null; the response is parsed into the
        // private Config type.
        return restHandler.<Void, Config>executeRequest(restExecutor, uriFactory.getConfigUri(versionCode),
                HttpRequest.HttpMethod.GET, null, Config.class, cancellationToken)
                .continueOnUi(config -> {
                    // A missing body or a configuration without a time leaves the clock as it was,
                    // and the promise still succeeds.
                    if (config != null && config.now != null)
                        serverClock.setServerTime(config.now);
                    return null;
                });
    }

    /**
     * Holds the only field this class reads from the server's answer.
     */
    private static class Config {
        Date now;
    }
}
