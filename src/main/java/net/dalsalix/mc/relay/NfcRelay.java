package net.dalsalix.mc.relay;

import androidx.annotation.NonNull;

import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Action2;
import com.zallevo.mobile.utils.Func1;
import com.zallevo.mobile.utils.Observable;

import net.dalsalix.nfc.IsoDepConnection;

/**
 * Bundles a tag uid, a consumer for the tag connection, a completion promise and a state stream.
 * The references are fixed at construction.
 */
public class NfcRelay<T>
{
    @NonNull
    private final byte[] uid;
    @NonNull
    private final TagConsumer tagConsumer;
    @NonNull
    private final Promise<T> completedPromise;
    @NonNull
    private final Observable<RelayState> stateChanged;

    public NfcRelay(@NonNull byte[] uid,
                    @NonNull TagConsumer tagConsumer,
                    @NonNull Promise<T> completedPromise,
                    @NonNull Observable<RelayState> stateChanged)
    {
        this.uid = uid;
        this.tagConsumer = tagConsumer;
        this.completedPromise = completedPromise;
        this.stateChanged = stateChanged;
    }

    /**
     * Keeps the same uid, tag consumer and state stream. Only the result type changes.
     */
    public NfcRelay<Void> asVoid()
    {
        return new NfcRelay<>(
                uid,
                tagConsumer,
                completedPromise == null ? null : completedPromise.asVoid(),
                stateChanged);
    }

    /**
     * The new relay forwards this relay's tag and states while the continuation runs. It completes
     * with the continuation's promise. This relay stays attached afterwards because nothing
     * replaces it.
     */
    public <TChild> NfcRelay<TChild> continueAsyncOnUi(@NonNull final Func1<T, Promise<TChild>, ? extends Exception> continuation)
    {
        DeferredNfcRelaySource<TChild> deferredNfcRelaySource = new DeferredNfcRelaySource<>(uid);
        deferredNfcRelaySource.replace(this);
        deferredNfcRelaySource.completeOn(getCompletedPromise().continueAsyncOnUi(continuation));
        return deferredNfcRelaySource.getNfcRelay();
    }

    /**
     * As soon as the continuation yields its relay, that relay takes over the tag and state
     * events, and its result becomes the outcome.
     */
    public <TChild> NfcRelay<TChild> continueAsyncOnUiWithRelay(@NonNull final Func1<T, NfcRelay<TChild>, ? extends Exception> continuation)
    {
        final DeferredNfcRelaySource<TChild> deferredNfcRelaySource = new DeferredNfcRelaySource<>(uid);
        deferredNfcRelaySource.replace(this);
        deferredNfcRelaySource.completeOn(getCompletedPromise().continueAsyncOnUi(new Func1<T, Promise<TChild>, Exception>() {
            @Override
            public Promise<TChild> invoke(@NonNull T parentResult) throws Exception
            {
                NfcRelay<TChild> nextRelay = continuation.invoke(parentResult);

                // The switch happens before returning, so an already received tag reaches the next
                // relay right away.
                deferredNfcRelaySource.replace(nextRelay);

                return nextRelay.getCompletedPromise();
            }
        }));
        return deferredNfcRelaySource.getNfcRelay();
    }

    /**
     * No inner relay is attached. A received tag is checked and stored, and no state events are
     * emitted.
     */
    public static <T> NfcRelay<T> fromPromise(@NonNull byte[] uid, @NonNull Promise<T> promise)
    {
        DeferredNfcRelaySource<T> deferredNfcRelaySource = new DeferredNfcRelaySource<>(uid);
        deferredNfcRelaySource.completeOn(promise);
        return deferredNfcRelaySource.getNfcRelay();
    }

    @NonNull
    public Promise<T> getCompletedPromise()
    {
        return completedPromise;
    }

    @NonNull
    public Observable<RelayState> getStateChanged()
    {
        return stateChanged;
    }

    @NonNull
    public TagConsumer getTagConsumer()
    {
        return tagConsumer;
    }

    @NonNull
    public byte[] getUid()
    {
        return uid;
    }

    public interface TagConsumer extends Action2<byte[], IsoDepConnection, RuntimeException>
    {

    }
}
