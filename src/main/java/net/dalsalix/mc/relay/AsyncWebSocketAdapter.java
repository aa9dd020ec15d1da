/*
 * Turns a callback-driven WebSocket into promise-based connect, receive, transmit and disconnect
 * operations. Listener callbacks are posted to the scheduler that was current when the adapter was
 * created, and put on an AsyncQueue as typed events. Each operation then pulls events from that
 * one queue, and either skips events it did not ask for or fails on them. The operations share a
 * ConnectionState field, the last DisconnectMessage and the pending connect promise, and they read
 * and write these from their promise continuations. receiveAsync and transmitAsync only succeed
 * after connectAsync has brought the state to Connected.
 */
package net.dalsalix.mc.relay;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.LoopResult;
import com.zallevo.mobile.concurrent.Promise;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import net.dalsalix.mc.concurrent.AsyncQueue;
import net.dalsalix.mc.concurrent.AsyncSchedulers;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.utils.Holder;

/**
 * Adapts a callback based web socket to the promise based AsyncWebSocketConnection interface.
 */
public class AsyncWebSocketAdapter implements AsyncWebSocketConnection {
    /**
     * The callback-based socket created by the factory; the adapter only calls its connect,
     * disconnect and send.
     */
    private final WebSocket webSocket;
    /**
     * Filled by the listener and drained by dequeueAsync. An event taken by one operation is not
     * seen by any other waiting operation.
     */
    private final AsyncQueue<WebSocketEvent> queue;
    /**
     * Moves from Disconnected to ConnectionPending to Connected to DisconnectionPending and back
     * to Disconnected. Receive and transmit require Connected.
     */
    private ConnectionState state;
    /**
     * Set whenever a Disconnect event is dequeued and cleared on each new connect. Once it is set,
     * receive and transmit fail with "disconnected" even while state still says Connected.
     */
    private DisconnectMessage disconnectMessage;
    /**
     * Non-null while a connectAsync call is in flight. It is used to reject a second connect and
     * to let disconnectAsync wait for the connect to settle.
     */
    private Promise<Void> pendingConnectionPromise;

    private enum ConnectionState {
        Disconnected,
        ConnectionPending,
        Connected,
        DisconnectionPending,
    }

    /**
     * The data depends on the type: null for Connect, a String for Message, a DisconnectMessage
     * for Disconnect and a ValidityError for Error.
     */
    private static class WebSocketEvent {
        public WebSocketEvent(WebSocketEventType eventType, Object data) {
            this.eventType = eventType;
            this.data = data;
        }

        private final WebSocketEventType eventType;
        private final Object data;
    }

    private enum WebSocketEventType {
        Connect,
        Message,
        Disconnect,
        Error,
    }

    private AsyncWebSocketAdapter(WebSocket webSocket, AsyncQueue<WebSocketEvent> queue) {
        this.webSocket = webSocket;
        this.queue = queue;
        state = ConnectionState.Disconnected;
    }

    /**
     * A linear search using Objects.equals, so a null item matches a null element. It is used with
     * the small varargs array of expected event types.
     */
    private static <T> boolean arrayContains(T[] array, T item) {
        for(T element : array) {
            if(Objects.equals(element, item))
                return true;
        }

        return false;
    }

    /**
     * Creates a new instance of this class using a web socket created by the given factory.
     * @param webSocketFactory Factory used to create the underlying web socket.
     * @param httpRequest The request describing the web socket endpoint.
     * @param soTimeoutMs Optional socket timeout in milliseconds.
     * @return A new instance of this class.
     */
    public static AsyncWebSocketAdapter create(
            WebSocketFactory webSocketFactory,
            HttpRequest httpRequest,
            final Integer soTimeoutMs) {
        // Captured on the creating thread, so callbacks that later arrive on the socket's own
        // threads are handed back to this scheduler.
        com.zallevo.mobile.concurrent.AsyncScheduler scheduler = AsyncSchedulers.current();

        AsyncQueue<WebSocketEvent> queue = new AsyncQueue<>();

        @SuppressWarnings("ConstantConditions")
        WebSocket syncWebSocket = webSocketFactory.create(httpRequest, new WebSocket.Listener() {
            private void enqueue(WebSocketEventType type, Object data) {
                // The event is posted to the scheduler rather than enqueued directly, so the queue
                // is filled from the scheduler and not from the socket's threads.
                scheduler.post(() -> {
                    queue.enqueue(new WebSocketEvent(type, data));
                });
            }

            @Override
            public void onConnect() {
                enqueue(WebSocketEventType.Connect, null);
            }

            @Override
            public void onDisconnect(int code, String reason) {
                enqueue(WebSocketEventType.Disconnect, new DisconnectMessage(code, reason));
            }

            @Override
            public void onError(net.dalsalix.mc.model.ValidityError error) {
                enqueue(WebSocketEventType.Error, error);
            }

            @Override
            public void onMessage(String message) {
                enqueue(WebSocketEventType.Message, message);
            }
        }, soTimeoutMs);

        return new AsyncWebSocketAdapter(syncWebSocket, queue);
    }

    /**
     * Pulls events until one of expectedEventTypes arrives, and resolves with that event. When
     * throwOnUnexpectedMessage is set, any other event fails the promise: Disconnect as an
     * IOException "disconnected", Error as a WebSocketException, and anything else as an
     * IOException naming both types. When the flag is clear, such events are dropped. For example,
     * expecting Connect but receiving Message with the flag set fails with "unexpected web socket
     * event 'Message' while expecting [Connect]".
     */
    private Promise<WebSocketEvent> dequeueAsync(
            boolean throwOnUnexpectedMessage,
            CancellationToken ct,
            WebSocketEventType... expectedEventTypes) {
        // Carries the matched event out of the loop, because each loop round can only return Break
        // or Continue.
        Holder<WebSocketEvent> rxEventHolder = new Holder<>();

        return Async
                .loopAsync(() -> {
                    return Async
                            .firstAsync(() -> queue.dequeueAsync(null, ct))
                            .continueOnUi(holder -> {
                                if(holder == null)
                                    throw new IllegalStateException();

                                switch(holder.value.eventType) {
                                    case Disconnect:
                                        // The Disconnect is recorded before the match check, so
                                        // verifyConnectedAsync sees it whether this call expected
                                        // it, threw on it or skipped it.
                                        disconnectMessage = (DisconnectMessage)holder.value.data;
                                        break;

                                    default:
                                        break;
                                }

                                if(arrayContains(expectedEventTypes, holder.value.eventType)) {
                                    rxEventHolder.value = holder.value;
                                    return LoopResult.Break;
                                }
                                else if(throwOnUnexpectedMessage) {
                                    switch(holder.value.eventType) {
                                        case Disconnect:
                                            throw uncheckedThrow(new IOException("disconnected"));

                                        case Error:
                                            throw uncheckedThrow(new WebSocketException(
                                                    (net.dalsalix.mc.model.ValidityError)holder.value.data,
                                                    "web socket error '" + holder.value.data + "'"));

                                        default:
                                            throw uncheckedThrow(new IOException(
                                                    "unexpected web socket event '" + holder.value.eventType +
                                                            "' while expecting " + Arrays.toString(expectedEventTypes)));
                                    }
                                }
                                else {
                                    // Only the skipping branch checks cancellation at this point;
                                    // the dequeue itself also receives ct.
                                    ct.throwIfCancellationRequested();
                                    return LoopResult.Continue;
                                }
                            });})
                .continueOnUi(v -> rxEventHolder.value);
    }

    /**
     * Resolves only when state is Connected and no disconnect has been recorded. ConnectionPending
     * and DisconnectionPending also fail with "not connected".
     */
    private Promise<Void> verifyConnectedAsync() {
        return Async.first(() -> {
            switch(state) {
                case Connected:
                    if(disconnectMessage != null) {
                        throw uncheckedThrow(new IOException("disconnected"));
                    }

                    break;

                default:
                    throw uncheckedThrow(new IOException("not connected"));
            }

            return null;
        });
    }

    @Override
    public Promise<Void> connectAsync(CancellationToken ct) {
        // A second call while a connect is pending fails at once and leaves state untouched.
        if(pendingConnectionPromise != null) {
            return Async.PromiseFromException(new IllegalStateException("connection already pending"));
        }

        // Waits for the Connect event with throwOnUnexpectedMessage set, so an Error or Disconnect
        // arriving first fails the connect. For example, an onError during the handshake becomes a
        // WebSocketException: the socket is disconnected, state returns to Disconnected, and the
        // caller receives that WebSocketException.
        Promise<Void> thePromise = Async
                .first(() -> {
                    switch(state) {
                        case Disconnected:
                            // Clears the close info and late events of an earlier session so a
                            // reconnect doesn't look disconnected already.
                            disconnectMessage = null;
                            queue.clearAndCancelPending();
                            webSocket.connect();
                            state = ConnectionState.ConnectionPending;
                            return null;

                        default:
                            throw uncheckedThrow(new IOException("already connected"));
                    }})
                .continueAsyncOnUi(v -> dequeueAsync(true, ct, WebSocketEventType.Connect).asVoid())
                .catchAsyncOnUi(e -> state == ConnectionState.Connected
                        || state == ConnectionState.DisconnectionPending
                        // A connection that is already up (or going down) is left as it is.
                        ? Async.<Void>PromiseFromException(e)
                        : Async
                        .executeAsync(() -> {
                            // On a failure or cancellation of this connect the socket is torn
                            // down and errors from that are ignored. State goes back to
                            // Disconnected and the original error is rethrown.
                            webSocket.disconnect();
                            return null;})
                        .catchOnUi(e1 -> null)
                        .continueOnUi(v -> {
                            state = ConnectionState.Disconnected;
                            throw uncheckedThrow(e);}))
                .continueOnUi(v -> {
                    // Reached only after the Connect event has been dequeued.
                    state = ConnectionState.Connected;
                    return null;});

        // The finally below clears this field only if it still refers to this promise, compared by
        // identity.
        pendingConnectionPromise = thePromise;

        return thePromise.finallyOnUi(() -> {
            if(pendingConnectionPromise == thePromise)
                pendingConnectionPromise = null;});
    }

    @Override
    public Promise<DisconnectMessage> disconnectAsync() {
        // Any connect in progress is allowed to settle before state is examined, so state is never
        // ConnectionPending on account of that connect.
        return Async
                .firstAsync(() -> pendingConnectionPromise == null ? Async.<Void>first() : pendingConnectionPromise)
                .continueAsyncOnUi(v -> {
                    switch(state) {
                        case Disconnected:
                        case DisconnectionPending:
                            // There is nothing to close, so the promise resolves with null rather
                            // than with any earlier DisconnectMessage.
                            return Async.PromiseFromResult(null);

                        case ConnectionPending:
                            return Async.PromiseFromException(new IllegalStateException());

                        default:
                            // Set before the socket is closed, so a second disconnectAsync
                            // resolves at once. A failing connectAsync also leaves the state alone
                            // in this case.
                            state = ConnectionState.DisconnectionPending;

                            // Whatever the outcome, including a timeout or an Error event, the
                            // finally at the end returns state to Disconnected, so connectAsync
                            // can be called again.
                            return Async.executeAsync(() -> {
                                webSocket.disconnect();
                                return null;})
                            .continueAsyncOnUi(w -> {
                                // If a Disconnect was already dequeued, for example by
                                // receiveAsync, that message is returned without waiting.
                                if(disconnectMessage != null) {
                                    return Async.PromiseFromResult(disconnectMessage);
                                }
                                else {
                                    // Otherwise waits up to 5000 ms for the closing Disconnect or
                                    // an Error, skipping any Message events still queued. The
                                    // timeout token ends the wait by cancellation, not with a
                                    // result.
                                    return dequeueAsync(
                                            false,
                                            CancellationTokens.fromTimeout(5000),
                                            WebSocketEventType.Disconnect,
                                            WebSocketEventType.Error)
                                            .continueOnUi(event -> {
                                                switch(event.eventType) {
                                                    case Disconnect:
                                                        // Also stored, so the recorded disconnect is visible
                                                        // to later calls.
                                                        return (disconnectMessage = (DisconnectMessage)event.data);

                                                    case Error:
                                                        throw uncheckedThrow(new WebSocketException(
                                                                (net.dalsalix.mc.model.ValidityError)event.data,
                                                                "web socket error '" + event.data + "'"));

                                                    default:
                                                        throw new RuntimeException();
                                                }});
                                }})
                            .finallyOnUi(() -> state = ConnectionState.Disconnected);
                    }
                });
    }

    @Override
    public Promise<String> receiveAsync(CancellationToken ct) {
        // Resolves with the next text message, or with null when the peer disconnects. That
        // Disconnect is also recorded, so the next receive fails with "disconnected". An Error
        // event fails the promise with a WebSocketException.
        return Async
                .firstAsync(() -> verifyConnectedAsync())
                .continueAsyncOnUi(v -> dequeueAsync(true, ct, WebSocketEventType.Message, WebSocketEventType.Disconnect))
                .continueOnUi(event -> {
                    switch(event.eventType) {
                        case Disconnect:
                            return null;

                        case Message:
                            return (String)event.data;

                        default:
                            // Cannot be reached, because dequeueAsync only returns the two types
                            // asked for.
                            throw new IllegalStateException();
                    }});
    }

    @Override
    public Promise<Void> transmitAsync(String message, CancellationToken ct) {
        // Checks the connection state and then calls send; it waits for no event from the queue.
        // Success only means that send returned without throwing.
        return Async
                .firstAsync(() -> verifyConnectedAsync())
                .continueAsyncOnUi(v -> Async.executeAsync(() -> {
                    webSocket.send(message);
                    return null;}));
    }

    /**
     * Throws the given throwable without requiring it to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException uncheckedThrow(Throwable throwable) throws T {
        // Because of the erased cast to T, the original throwable, checked or not, is thrown
        // unchanged.
        throw (T) throwable;
    }
}
