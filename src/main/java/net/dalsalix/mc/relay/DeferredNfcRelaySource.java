package net.dalsalix.mc.relay;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zallevo.mobile.concurrent.AsyncCallback;
import com.zallevo.mobile.concurrent.AsyncResult;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.concurrent.PromiseSource;
import com.zallevo.mobile.utils.Action1;
import com.zallevo.mobile.utils.ObserverRegistration;

import java.util.Arrays;

import net.dalsalix.mc.utils.ObserverSubject;
import net.dalsalix.nfc.IsoDepConnection;

/**
 * Outer relay whose result is set from outside and whose state events and tag come from one inner
 * relay at a time. Inner relays can be swapped at any point, and a tag received once is handed to
 * every relay installed later.
 */
public class DeferredNfcRelaySource<T>
{
    @NonNull
    private final PromiseSource<T> resultSource;
    @NonNull
    private final ObserverSubject<RelayState> stateChangedObservable;
    @NonNull
    private final NfcRelay<T> nfcRelay;
    @NonNull
    private final Action1<RelayState, ? extends RuntimeException> innerStateObserver;
    @Nullable
    private Promise<T> completionPromise;
    @NonNull
    private final NfcRelay.TagConsumer tagConsumer;
    @NonNull
    private final byte[] uid;
    @Nullable
    private ObserverRegistration currentNfcRelayStateChangedObserverRegistration;
    @Nullable
    private NfcRelay<?> currentNfcRelay;
    @Nullable
    private IsoDepConnection currentTag;

    public DeferredNfcRelaySource(@NonNull byte[] uid)
    {
        resultSource = new PromiseSource<>();
        stateChangedObservable = new ObserverSubject<>();
        // A single observer instance is kept so it can be detached from one inner relay and
        // attached to the next.
        innerStateObserver = new Action1<RelayState, RuntimeException>() {
            @Override
            public void invoke(@NonNull RelayState t)
            {
                stateChangedObservable.invoke(t);
            }
        };

        tagConsumer = new NfcRelay.TagConsumer() {
            @Override
            public void invoke(@NonNull byte[] tagUid,
                               @NonNull IsoDepConnection tag)
            {
                // The relay is bound to one uid; a tag for any other uid is rejected with
                // IllegalArgumentException.
                if (!Arrays.equals(DeferredNfcRelaySource.this.uid, tagUid)) {
                    throw new IllegalArgumentException();
                }

                // Remembered so that a relay installed later by replace also receives this tag.
                currentTag = tag;

                if (currentNfcRelay != null) {
                    currentNfcRelay.getTagConsumer()
                            .invoke(
                                    DeferredNfcRelaySource.this.uid,
                                    tag);
                }
            }
        };


        // The consumer reads uid only when it is invoked, so assigning it after the consumer is
        // built is fine.
        this.uid = uid;
        nfcRelay = new NfcRelay<>(
                uid,
                tagConsumer,
                resultSource.getPromise(),
                stateChangedObservable.getObservable());
    }


    public void complete(@NonNull AsyncResult<? extends T> value)
    {
        resultSource.setAsyncResult(value);
    }

    /**
     * Allowed once only. A second call throws even if the first promise has already settled.
     */
    public void completeOn(@NonNull Promise<T> promise)
    {
        if (completionPromise != null) {
            throw new IllegalStateException();
        }

        completionPromise = promise;
        promise.register(new AsyncCallback<T>() {
            @Override
            public void onResult(@NonNull AsyncResult<? extends T> result)
            {
                complete(result);
            }
        });
    }

    public NfcRelay<T> getNfcRelay()
    {
        return nfcRelay;
    }

    /**
     * Detaches the previous relay's state events before attaching the new one, so subscribers only
     * see the current relay. Null just detaches. Completion of the outer relay is not affected.
     */
    public void replace(@Nullable NfcRelay<?> nfcRelay)
    {
        if (currentNfcRelayStateChangedObserverRegistration != null) {
            currentNfcRelayStateChangedObserverRegistration.close();
            currentNfcRelayStateChangedObserverRegistration = null;
        }

        currentNfcRelay = nfcRelay;

        if (nfcRelay == null) {
            return;
        }

        currentNfcRelayStateChangedObserverRegistration = nfcRelay.getStateChanged().addObserver(innerStateObserver);

        if (currentTag != null) {
            nfcRelay.getTagConsumer().invoke(uid, currentTag);
        }
    }

    /**
     * Returns the inner relay's own promise, not the outer result. The argument must not be null,
     * because its promise is read right after replace.
     */
    public <TInner> Promise<TInner> replaceAndAwaitAsync(NfcRelay<TInner> nfcRelay)
    {
        replace(nfcRelay);
        return nfcRelay.getCompletedPromise();
    }
}
