/*
 * Assembles HTTP request executors and web socket factories that share one SSL context and a
 * request interceptor adding default headers: platform, OS release and SDK level, app package,
 * version code and SDK type. setSslContext has to be called before either build method, because
 * each build reads the field at that moment and passes it on, null if it was never set.
 */
package net.dalsalix.mc.http;

import android.content.Context;
import android.os.Build;

import javax.net.ssl.SSLContext;

import net.dalsalix.mc.common.R;
import net.dalsalix.mc.relay.AndroidWebSocketFactory;
import net.dalsalix.mc.relay.WebSocketFactory;
import net.dalsalix.mc.rest.AsyncHttpRequestExecutor;
import net.dalsalix.mc.rest.AsyncHttpRequestExecutorImpl;
import net.dalsalix.mc.rest.HttpRequestExecutorImpl;
import net.dalsalix.mc.rest.HttpRequestInterceptor;
import net.dalsalix.mc.rest.HttpUtils;
import net.dalsalix.mc.rest.LoggingHttpRequestExecutor;

/**
 * Builds HTTP request executors and web socket factories with the default headers applied.
 */
public class HttpExecutorBuilder
{
    private Context context;
    private SSLContext sslContext;

    public HttpExecutorBuilder(Context context)
    {
        this.context = context;
    }

    private HttpRequestInterceptor buildDefaultHeadersRequestInterceptor(Context context)
    {
        String platform = "Android";
        String osVersion = Build.VERSION.RELEASE + ", " + Build.VERSION.SDK_INT;
        String packageName = context.getPackageName();
        // The version code is read from a string resource and parsed, so a non-numeric value there
        // throws NumberFormatException on every build call.
        int version = Integer.parseInt(context.getString(R.string.tk_version_code));
        String sdkType = "native";

        return HttpUtils.buildDefaultHeadersRequestInterceptor(
                platform, osVersion, packageName, version, sdkType);
    }

    public AsyncHttpRequestExecutor buildHttpRequestExecutor()
    {
        HttpRequestInterceptor interceptor =
                buildDefaultHeadersRequestInterceptor(context);

        // Wrapped inside out: first the SSL-bound base executor, then logging, then async; the
        // headers interceptor is applied last, on the outermost layer.
        HttpRequestExecutorImpl baseExecutor = new HttpRequestExecutorImpl(sslContext);
        LoggingHttpRequestExecutor loggingExecutor = new LoggingHttpRequestExecutor(baseExecutor);
        AsyncHttpRequestExecutorImpl asyncExecutor = new AsyncHttpRequestExecutorImpl(loggingExecutor);

        return asyncExecutor.withInterceptor(interceptor);
    }

    public WebSocketFactory buildWebSocketFactory()
    {
        HttpRequestInterceptor interceptor =
                buildDefaultHeadersRequestInterceptor(context);

        return
                new AndroidWebSocketFactory(sslContext).withInterceptor(interceptor);
    }

    /**
     * Sets the SSLContext that we use to make HTTP connections.
     */
    public HttpExecutorBuilder setSslContext(SSLContext sslContext)
    {
        this.sslContext = sslContext;

        return this;
    }
}
