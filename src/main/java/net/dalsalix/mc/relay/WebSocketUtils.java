package net.dalsalix.mc.relay;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Action;
import com.zallevo.mobile.utils.Func;
import com.zallevo.mobile.utils.Func1;

import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.HttpRequestInterceptor;
import net.dalsalix.mc.rest.HttpUtils;
import net.dalsalix.mc.utils.Log;

/**
 * Decorators that log each call on web sockets, their listeners and async socket connections at
 * debug level. Every line carries a wrapper kind and a sequence number.
 */
public class WebSocketUtils
{
    private static final String TAG = "WebSocketUtils";

    /**
     * One counter per wrapper kind, each starting at 0. They tell wrappers apart in the log, as in
     * "WebSocket 3: send start".
     */
    private static int loggingWebSocketFactoryVersion;
    private static int loggingAsyncWebSocketConnectionVersion;

    @Nullable
    public static AsyncWebSocketConnection applyLogging(@Nullable AsyncWebSocketConnection asyncWebSocketConnection)
    {
        // Null passes through unwrapped.
        if (asyncWebSocketConnection == null) {
            return null;
        }

        // Each wrapped connection takes the next number: the first gets 0, the second 1.
        final int version = loggingAsyncWebSocketConnectionVersion++;
        final AsyncWebSocketConnection inner = asyncWebSocketConnection;

        return new AsyncWebSocketConnection() {
            private <TOut> Promise<TOut> execAsync(Func<Promise<TOut>, RuntimeException> op,
                                                   String command,
                                                   String inData,
                                                   Func1<TOut, String, RuntimeException> outString)
            {
                return WebSocketUtils.execAsync(op, "AsyncWebSocketConnection", version, command, inData, outString);
            }

            @NonNull
            @Override
            public Promise<Void> connectAsync(@NonNull final CancellationToken cancellationToken)
            {
                return execAsync(
                        new Func<Promise<Void>, RuntimeException>() {
                            @NonNull
                            @Override
                            public Promise<Void> invoke()
                            {
                                return inner.connectAsync(cancellationToken);
                            }
                        },
                        "connectAsync",
                        null,
                        null);
            }

            @NonNull
            @Override
            public Promise<String> receiveAsync(@NonNull final CancellationToken cancellationToken)
            {
                // The received text is logged as the result.
                return execAsync(
                        new Func<Promise<String>, RuntimeException>() {
                            @NonNull
                            @Override
                            public Promise<String> invoke()
                            {
                                return inner.receiveAsync(cancellationToken);
                            }
                        },
                        "receiveAsync",
                        null,
                        new Func1<String, String, RuntimeException>() {
                            @NonNull
                            @Override
                            public String invoke(@NonNull String message)
                            {
                                return message;
                            }
                        });
            }

            @NonNull
            @Override
            public Promise<DisconnectMessage> disconnectAsync()
            {
                // Logged under the command name "closeAsync". The result is shown as its code and
                // reason, e.g. "code 1000, reason done".
                return execAsync(
                        new Func<Promise<DisconnectMessage>, RuntimeException>() {
                            @NonNull
                            @Override
                            public Promise<DisconnectMessage> invoke()
                            {
                                return inner.disconnectAsync();
                            }
                        },
                        "closeAsync",
                        null,
                        new Func1<DisconnectMessage, String, RuntimeException>() {
                            @NonNull
                            @Override
                            public String invoke(@NonNull DisconnectMessage disconnectMessage)
                            {
                                return "code " + disconnectMessage.getCode() + ", reason " + disconnectMessage.getReason();
                            }
                        });
            }


            @NonNull
            @Override
            public Promise<Void> transmitAsync(@NonNull final String data,
                                               @NonNull final CancellationToken cancellationToken)
            {
                // The outgoing data is logged with the start line.
                return execAsync(
                        new Func<Promise<Void>, RuntimeException>() {
                            @NonNull
                            @Override
                            public Promise<Void> invoke() throws RuntimeException
                            {
                                return inner.transmitAsync(data, cancellationToken);
                            }
                        },
                        "transmitAsync",
                        data,
                        null);
            }
        };
    }

    /**
     * Uses the factory's number, so the listener's lines pair with those of the socket it belongs
     * to.
     */
    private static WebSocket.Listener applyLogging(WebSocket.Listener webSocketListener, int webSocketFactoryVersion)
    {
        final int version = webSocketFactoryVersion;
        final WebSocket.Listener inner = webSocketListener;

        return new WebSocket.Listener() {
            private void execSync(final Action<RuntimeException> action, String command, String inData)
            {
                WebSocketUtils.execSync(
                        new Func<Void, RuntimeException>() {
                            @Override
                            public Void invoke()
                            {
                                action.invoke();
                                return null;
                            }
                        },
                        "WebSocket.Listener",
                        version,
                        command,
                        inData,
                        null);
            }

            @Override
            public void onConnect()
            {
                execSync(
                        new Action<RuntimeException>() {
                            @Override
                            public void invoke()
                            {
                                inner.onConnect();
                            }
                        },
                        "onConnect",
                        null);
            }

            @Override
            public void onDisconnect(int code, @NonNull String reason)
            {
                execSync(
                        new Action<RuntimeException>() {
                            @Override
                            public void invoke()
                            {
                                inner.onDisconnect(code, reason);
                            }
                        },
                        "onDisconnect",
                        reason + " (" + code + ")");
            }

            @Override
            public void onError(@NonNull ValidityError error)
            {
                execSync(
                        new Action<RuntimeException>() {
                            @Override
                            public void invoke()
                            {
                                inner.onError(error);
                            }
                        },
                        "onError",
                        "" + error);
            }

            @Override
            public void onMessage(String data)
            {
                execSync(
                        new Action<RuntimeException>() {
                            @Override
                            public void invoke()
                            {
                                inner.onMessage(data);
                            }
                        },
                        "onMessage",
                        data);
            }
        };
    }

    /**
     * Every socket call is logged under kind "WebSocket" with the factory's number.
     */
    private static WebSocket applyLogging(final WebSocket webSocket, int webSocketFactoryVersion)
    {
        final int version = webSocketFactoryVersion;
        final WebSocket inner = webSocket;
        return new WebSocket() {
            private void execSync(final Action<RuntimeException> action, String command, String inData)
            {
                WebSocketUtils.execSync(
                        new Func<Void, RuntimeException>() {
                            @Override
                            public Void invoke()
                            {
                                action.invoke();
                                return null;
                            }
                        },
                        "WebSocket",
                        version,
                        command,
                        inData,
                        null);
            }

            @Override
            public void connect()
            {
                execSync(
                        new Action<RuntimeException>() {
                            @Override
                            public void invoke()
                            {
                                inner.connect();
                            }
                        },
                        "connect",
                        null);
            }

            @Override
            public void send(String data)
            {
                execSync(
                        new Action<RuntimeException>() {
                            @Override
                            public void invoke()
                            {
                                inner.send(data);
                            }
                        },
                        "send",
                        data);
            }

            @Override
            public void disconnect()
            {
                execSync(
                        new Action<RuntimeException>() {
                            @Override
                            public void invoke()
                            {
                                inner.disconnect();
                            }
                        },
                        "disconnect",
                        null);
            }
        };
    }

    /**
     * Every socket created by this factory, and its listener, shares the factory's number.
     * Repeated calls give each factory wrapper its own number.
     */
    public static WebSocketFactory applyLogging(WebSocketFactory webSocketFactory)
    {
        final int version = loggingWebSocketFactoryVersion++;
        final WebSocketFactory inner = webSocketFactory;
        return new WebSocketFactory() {
            @Override
            public WebSocket create(
                    @NonNull HttpRequest httpRequest,
                    @NonNull WebSocket.Listener webSocketListener,
                    @Nullable Integer soTimeoutMs)
            {
                // The listener is wrapped before it reaches the inner factory, so every event the
                // inner socket raises is logged.
                webSocketListener = applyLogging(webSocketListener, version);

                WebSocket webSocket = inner.create(
                        httpRequest,
                        webSocketListener,
                        soTimeoutMs);

                return applyLogging(webSocket, version);
            }

            @Override
            @Nullable
            public WebSocketFactory withInterceptor(HttpRequestInterceptor httpRequestInterceptor)
            {
                // Passes this logging wrapper on, so a factory built with the interceptor keeps
                // logging.
                return HttpUtils.applyRequestInterceptor(this, httpRequestInterceptor);
            }
        };
    }

    /**
     * Logs the start with optional outgoing data, then runs op. On failure it logs and rethrows
     * the same exception; on success it logs completion with optional result text.
     */
    private static <TOut> TOut execSync(@NonNull Func<TOut, RuntimeException> op,
                                        @NonNull String wsFactoryTag,
                                        int wsFactoryVersion,
                                        @NonNull String command,
                                        @Nullable String inData,
                                        @Nullable Func1<TOut, String, RuntimeException> outString)
    {
        logSync(wsFactoryTag, wsFactoryVersion, command + " start" + (inData != null ? " Out: " + inData : ""));
        TOut result;
        try {

            result = op.invoke();

        } catch (Exception ex) {
            logSync(wsFactoryTag, wsFactoryVersion, command + " failed. " + ex);
            // Only a RuntimeException can reach here, so the rethrow needs no throws clause.
            throw ex;
        }
        // outString is only evaluated on success.
        logSync(wsFactoryTag, wsFactoryVersion, command + " completed" + (outString != null ? "In: " + outString.invoke(result) : ""));

        return result;
    }

    /**
     * The start line is logged at call time. Failure and completion are logged on the UI thread
     * once the promise settles.
     */
    private static <TOut> Promise<TOut> execAsync(@NonNull Func<Promise<TOut>, RuntimeException> op,
                                        @NonNull String wsFactoryTag,
                                        int wsFactoryVersion,
                                        @NonNull String command,
                                        @Nullable String inData,
                                        @Nullable Func1<TOut, String, RuntimeException> outString)
    {
        logSync(wsFactoryTag, wsFactoryVersion, command + " start" + (inData != null ? " Out: " + inData : ""));

        // The failure is logged and then rethrown, so callers still receive a failed promise with
        // the original exception.
        return Async.firstAsync(op::invoke).catchOnUi(e -> {
            logSync(wsFactoryTag, wsFactoryVersion, command + " failed. " + e);
            // sneakyThrow never returns; the throw statement only satisfies the compiler.
            throw sneakyThrow(e);
        }).continueOnUi(new Func1<TOut, TOut, Exception>() {
            @Override
            public TOut invoke(TOut result) throws Exception {
                logSync(wsFactoryTag, wsFactoryVersion, command + " completed" + (outString != null ? "In: " + outString.invoke(result) : ""));
                return result;
            }
        });
    }

    /**
     * Produces lines such as "AsyncWebSocketConnection 0: connectAsync start".
     */
    private static void logSync(String wsFactoryTag, int wsFactoryVersion, String message)
    {
        Log.d(TAG, wsFactoryTag + " " + wsFactoryVersion + ": " + message);
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast is erased at runtime, so a checked exception is thrown as it is, without
        // wrapping.
        throw (T) thrown;
    }
}
