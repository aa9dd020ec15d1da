/*
 * Relays an NFC data connection to a remote endpoint over a web socket. The server sends JSON
 * request frames carrying data for the tag; each is transmitted over the data connection, and the
 * reply is sent back as a response frame until the server sends a result frame. relayAsync opens
 * both connections together and runs that loop. Once connecting has started it closes both, then
 * turns the result frame into the returned string or a TkException. relayRecoverableAsync runs the
 * same relay over a RecoverableIsoDepConnection whose tag connection can be replaced mid-relay,
 * and publishes Normal, WaitingForTag or Completed to observers as the tag comes and goes.
 */
package net.dalsalix.mc.relay;

import com.google.gson.Gson;
import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.AsyncScheduler;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.LoopResult;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.error.TkException;
import com.zallevo.mobile.model.TkErrorDescriptor;
import com.zallevo.mobile.utils.Action;
import com.zallevo.mobile.utils.Action1;
import com.zallevo.mobile.utils.Func;

import java.io.IOException;

import net.dalsalix.mc.concurrent.AsyncSchedulers;
import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.model.relay.WebSocketDataRequestFrame;
import net.dalsalix.mc.model.relay.WebSocketRequestFrame;
import net.dalsalix.mc.model.relay.WebSocketResponseFrame;
import net.dalsalix.mc.model.relay.WebSocketResultFrame;
import net.dalsalix.mc.nfc.AsyncDataConnection;
import net.dalsalix.mc.rest.GsonUtils;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.HttpRequestInterceptor;
import net.dalsalix.mc.utils.ConnectionUtils;
import net.dalsalix.mc.utils.Holder;
import net.dalsalix.mc.utils.Log;
import net.dalsalix.mc.utils.ObserverSubject;
import net.dalsalix.nfc.IsoDepConnection;

/**
 * Default implementation of the DataConnectionRelay interface.
 */
public class DataConnectionRelayImpl implements DataConnectionRelay {
    private static final String LOG_TAG = DataConnectionRelayImpl.class.getSimpleName();
    /**
     * A static flag shared by all instances. It is read when each relay starts, so changing it
     * only affects relays started afterwards.
     */
    private static boolean DEBUG;

    private final WebSocketFactory webSocketFactory;

    /**
     * Creates a new instance of the DataConnectionRelayImpl.
     *
     * @param webSocketFactory Factory used to create web socket connections.
     */
    public DataConnectionRelayImpl(WebSocketFactory webSocketFactory) {
        this.webSocketFactory = webSocketFactory;
    }

    /**
     * Enables/disables logging of the data flow.
     *
     * @param enable Enables/disables logging of the data flow.
     */
    @SuppressWarnings("unused")
    public static void enableDebugLogging(boolean enable) {
        DataConnectionRelayImpl.DEBUG = enable;
    }

    @Override
    public Promise<String> relayAsync(
            HttpRequestInterceptor requestInterceptor,
            AsyncDataConnection dataConnection,
            String endpoint,
            Integer timeout,
            Action1<Float, RuntimeException> onProgress,
            CancellationToken ct) {
        return Async
                .first(() -> {
                    HttpRequest httpRequest = new HttpRequest.Builder()
                            .setUri(endpoint)
                            .build();

                    // With DEBUG set, logging wrappers are applied to both the factory and the
                    // connection built from it.
                    WebSocketFactory theWebSocketFactory = DEBUG
                            ? WebSocketUtils.applyLogging(webSocketFactory)
                            : webSocketFactory;

                    if(requestInterceptor != null) {
                        theWebSocketFactory = theWebSocketFactory.withInterceptor(requestInterceptor);
                    }

                    // The timeout is passed on as the factory's soTimeoutMs; null leaves the
                    // socket timeout unset.
                    AsyncWebSocketConnection webSocketConnection = AsyncWebSocketAdapter
                            .create(theWebSocketFactory, httpRequest, timeout);

                    return DEBUG ? WebSocketUtils.applyLogging(webSocketConnection) : webSocketConnection;
                })
                .continueAsyncOnUi(webSocketConnection -> {
                    // Both connections are opened at once. If either fails, the relay fails, and
                    // the finally below still closes both.
                    return Async
                            .firstAsync(() -> Async.whenAll(
                                    webSocketConnection.connectAsync(ct),
                                    dataConnection.connectAsync(ct)))
                            .continueAsyncOnUi(v -> {
                                // Holds the result frame found inside the loop, because the loop
                                // itself only yields Break or Continue.
                                Holder<WebSocketResultFrame> resultHolder = new Holder<>();

                                return Async
                                        .firstWithAsyncStackTraceEnabled(false)
                                        .continueAsyncOnUi(v1 -> Async.loopAsync(() -> {
                                            return Async
                                                    .firstAsync(() -> webSocketConnection.receiveAsync(ct))
                                                    .continueOnUi(message -> {
                                                        // receiveAsync yields null when the web socket
                                                        // disconnects. Ending the loop without a result
                                                        // frame then leads to "Didn't receive result frame."
                                                        // further down.
                                                        if(message == null) {
                                                            return null;
                                                        }

                                                        WebSocketRequestFrame requestFrame;
                                                        try {
                                                            // Any parse failure is reported to the caller as
                                                            // TransportProtocolError; the cause is only logged.
                                                            requestFrame = parseMessage(message);
                                                        }
                                                        catch(Exception e) {
                                                            Log.e(LOG_TAG, "Couldn't parse received message.", e);
                                                            throw buildException(ValidityError.TransportProtocolError, null);
                                                        }

                                                        if(onProgress != null) {
                                                            // Progress is reported for every parsed frame,
                                                            // including the final result frame, before that
                                                            // frame is acted on.
                                                            onProgress.invoke(requestFrame.getProgress());
                                                        }

                                                        return requestFrame;
                                                    })
                                                    .continueAsyncOnUi(requestFrame -> {
                                                        if(requestFrame == null) {
                                                            return Async.PromiseFromResult(LoopResult.Break);
                                                        }

                                                        // A result frame ends the loop. Any other frame is
                                                        // cast to a data request, so any other frame type
                                                        // would fail that cast.
                                                        if(requestFrame instanceof WebSocketResultFrame) {
                                                            resultHolder.value = (WebSocketResultFrame) requestFrame;
                                                            return Async.PromiseFromResult(LoopResult.Break);
                                                        }

                                                        WebSocketDataRequestFrame dataRequestFrame = (WebSocketDataRequestFrame) requestFrame;

                                                        // Set when the tag exchange fails permanently. It is
                                                        // checked only after the PermError frame has been
                                                        // sent, so the server hears about the failure before
                                                        // the relay ends.
                                                        Holder<ValidityError> validityErrorHolder = new Holder<>();

                                                        return Async
                                                                .firstAsync(() -> dataConnection.transmitAsync(dataRequestFrame.getData(), ct))
                                                                .continueAsyncOnUi(v11 -> dataConnection.receiveAsync(ct))
                                                                .continueOnUi(responseData -> new WebSocketResponseFrame(responseData))
                                                                .catchOnUi(e -> {
                                                                    // Failures from the tag exchange are sorted in
                                                                    // order. TagTemporarilyLostException is tested
                                                                    // before IOException: it becomes a TempError frame,
                                                                    // and the loop continues so the server can resend.
                                                                    // Any other IOException becomes a PermError frame,
                                                                    // and the relay then fails. All other errors are
                                                                    // rethrown and end the relay without a response
                                                                    // frame.
                                                                    Exception innerEx = e.getSyncSrcException();
                                                                    if (innerEx instanceof TagTemporarilyLostException) {
                                                                        Log.i(LOG_TAG, "Tag temporarily lost. Will allow to retry.", e);
                                                                        return new WebSocketResponseFrame(WebSocketResponseFrame.ResponseFrameState.TempError);
                                                                    }
                                                                    else if (innerEx instanceof IOException) {
                                                                        Log.d(LOG_TAG, "Couldn't transceive data; aborting", e);
                                                                        validityErrorHolder.value = ValidityError.LockCommunicationError;
                                                                        return new WebSocketResponseFrame(WebSocketResponseFrame.ResponseFrameState.PermError);
                                                                    }

                                                                    throw uncheckedThrow(e);
                                                                })
                                                                .continueOnUi(responseFrame -> buildResponseFrame(responseFrame))
                                                                .continueAsyncOnUi(responseFrameString -> Async
                                                                        .firstAsync(() -> webSocketConnection.transmitAsync(responseFrameString, ct))
                                                                        .catchOnUi(e -> {
                                                                            // Any failure while sending the response frame,
                                                                            // whatever its cause, is reported as
                                                                            // NetworkRelatedError.
                                                                            Log.d(LOG_TAG, "Couldn't transmit response frame via websocket.", e);
                                                                            throw buildException(ValidityError.NetworkRelatedError, null);
                                                                        }))
                                                                .continueOnUi(v12 -> {
                                                                    // For example, if transceive throws an IOException,
                                                                    // a PermError frame is sent, and the relay then
                                                                    // fails here with a TkException for
                                                                    // LockCommunicationError.
                                                                    if (validityErrorHolder.value != null) {
                                                                        throw buildException(validityErrorHolder.value, null);
                                                                    }

                                                                    return LoopResult.Continue;
                                                                });
                                                    })
                                                    .continueOnUi(result -> {
                                                        // Cancellation is checked only between rounds that
                                                        // continue; a Break ends the loop regardless.
                                                        if(result == LoopResult.Continue) {
                                                            ct.throwIfCancellationRequested();
                                                        }

                                                        return result;
                                                    });
                                            }))
                                        .continueOnUi(v2 -> resultHolder.value);
                            })
                            .finallyAsyncOnUi(() -> {
                                // Both closes run in parallel, and their errors are logged and
                                // swallowed, so a failing close does not fail the relay.
                                return Async.whenAll(
                                        Async
                                            .firstAsync(() -> webSocketConnection.disconnectAsync())
                                            .continueOnUi(disconnectMessage -> {
                                                if(disconnectMessage != null) {
                                                    Log.d(LOG_TAG, "wbesocket disconnected with code " +
                                                            disconnectMessage.getCode() + ", reason '" +
                                                            disconnectMessage.getReason() + "'.");
                                                }
                                                else {
                                                    Log.d(LOG_TAG, "wbesocket disconnected without code.");
                                                }

                                                return null;
                                            })
                                            .catchOnUi(e -> {
                                                Log.e(LOG_TAG, "couldn't disconnect websocket connection");
                                                return null;
                                            }),
                                        Async
                                            .firstAsync(() -> dataConnection.closeAsync())
                                            .catchOnUi(e -> {
                                                Log.e(LOG_TAG, "couldn't disconnect data connection");
                                                return null;
                                            }))
                                    .asVoid();
                            });
                })
                .continueOnUi(resultFrame -> {
                    // Reached when the web socket closed before any result frame arrived.
                    if(resultFrame == null) {
                        throw uncheckedThrow(new IOException("Didn't receive result frame."));
                    }

                    // Only the exact code "Ok" succeeds, and its result is returned through
                    // getAsString, with a missing or JSON-null result giving null. For any other
                    // code, the error descriptor comes from the frame when resultType is
                    // "TkErrorDescriptor", and is built from ServerSideError otherwise.
                    if ("Ok".equals(resultFrame.getResultCode())) {
                        if (resultFrame.getResult() != null && !resultFrame.getResult().isJsonNull()) {
                            return resultFrame.getResult().getAsString();
                        } else {
                            return null;
                        }
                    } else {
                        // Deserialize result and throw typed TkException
                        throw new TkException(getErrorDescriptor(ValidityError.ServerSideError, resultFrame));
                    }
                });
    }

    @Override
    public NfcRelay<String> relayRecoverableAsync(
            HttpRequestInterceptor requestInterceptor,
            byte[] uid,
            String endpoint,
            Action1<Float, RuntimeException> onProgress,
            CancellationToken ct) {
        // Captured on the calling thread and used to publish state after a failed transceive,
        // which may run elsewhere.
        AsyncScheduler scheduler = AsyncSchedulers.current();
        // The holder breaks a cycle: the connection subclass needs the state function, and that
        // function reads the connection.
        Holder<Func<RelayState, RuntimeException>> getStateHolder = new Holder<>();
        ObserverSubject<RelayState> relayStateObserverSubject = new ObserverSubject<>();

        RecoverableIsoDepConnection recoverableConnection = new RecoverableIsoDepConnection(uid) {
            @Override
            public byte[] transceive(byte[] data) throws IOException {
                try {
                    return super.transceive(data);
                } catch (IOException e) {
                    scheduler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The state is read again and published through the scheduler. The
                            // IOException is still rethrown, so the relay loop's failure handling
                            // decides what happens next.
                            relayStateObserverSubject.invoke(getStateHolder.value.invoke());
                        }
                    });
                    throw e;
                }
            }

            @Override
            public void replaceConnection(byte[] uid, IsoDepConnection connection) {
                super.replaceConnection(uid, connection);
                // The new state is published right away, on the thread that supplied the tag.
                relayStateObserverSubject.invoke(getStateHolder.value.invoke());
            }
        };

        Holder<Boolean> isCompletedHolder = new Holder<>();
        isCompletedHolder.value = false;
        getStateHolder.value = new Func<RelayState, RuntimeException>() {
            @Override
            public RelayState invoke() {
                // Completed takes precedence. Otherwise the state is Normal while a tag connection
                // is present and WaitingForTag when there is none.
                return isCompletedHolder.value
                        ? RelayState.Completed
                        : recoverableConnection.hasConnection()
                            ? RelayState.Normal
                            : RelayState.WaitingForTag;
            }
        };

        // No timeout is passed, so the web socket gets no socket timeout.
        Promise<String> relayPromise = relayAsync(requestInterceptor, ConnectionUtils.asAsyncDataConnection(recoverableConnection), endpoint, null, onProgress, ct)
            .finallyOnUi(new Action<RuntimeException>() {
                @Override
                public void invoke() {
                    // Completion is marked before publishing, so this report and any later one
                    // give Completed, whether the relay succeeded, failed or was cancelled.
                    isCompletedHolder.value = true;
                    relayStateObserverSubject.invoke(getStateHolder.value.invoke());
                }
            });

        NfcRelay.TagConsumer tagConsumer = new NfcRelay.TagConsumer() {
            @Override
            public void invoke(byte[] uid, IsoDepConnection connection) {
                // Each tag the caller supplies replaces the connection currently in use.
                recoverableConnection.replaceConnection(uid, connection);
            }
        };

        // Publishes the starting state before the relay handle is returned.
        relayStateObserverSubject.invoke(getStateHolder.value.invoke());
        return new NfcRelay<String>(uid,
                tagConsumer,
                relayPromise,
                relayStateObserverSubject.getObservable());
    }

    private static WebSocketRequestFrame parseMessage(String message) {
        return GsonUtils.fromJson(message, WebSocketRequestFrame.class);
    }

    private static String buildResponseFrame(WebSocketResponseFrame responseFrame) {
        return GsonUtils.toJson(responseFrame);
    }

    private static TkException buildException(ValidityError validityError, WebSocketResultFrame rxResultFrame) {
        return new TkException(getErrorDescriptor(validityError, rxResultFrame));
    }

    /**
     * A result frame whose resultType is "TkErrorDescriptor" and which carries a result is
     * deserialized into the descriptor directly. Otherwise the descriptor's code is
     * validityError.toString(), with Generic used when validityError is null;
     * buildException(TransportProtocolError, null) takes this path.
     */
    private static TkErrorDescriptor getErrorDescriptor(ValidityError validityError, WebSocketResultFrame rxResultFrame) {
        if (rxResultFrame != null && rxResultFrame.getResult() != null &&
                "TkErrorDescriptor".equals(rxResultFrame.getResultType())) {
            Gson gson = GsonUtils.getInstance();
            return gson.getAdapter(TkErrorDescriptor.class).fromJsonTree(rxResultFrame.getResult());
        }

        if (validityError == null) {
            validityError = ValidityError.Generic;
        }

        return new TkErrorDescriptor(validityError.toString(), null, null);
    }

    /**
     * Throws the given throwable without requiring it to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException uncheckedThrow(Throwable throwable) throws T {
        // The erased cast to T lets any throwable escape unchanged without a throws clause.
        throw (T) throwable;
    }
}
