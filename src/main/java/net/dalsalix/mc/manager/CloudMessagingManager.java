/*
 * Declares push messaging: observables for token changes and incoming messages, an asynchronous
 * fetch of the current token, and a call to make once a user no longer needs the token.
 */
package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.Promise;

import net.dalsalix.mc.model.CloudMessage;
import net.dalsalix.mc.utils.AsyncObservable;

/**
 * Push messaging, handed in by the library's caller (optional).
 */
public interface CloudMessagingManager {

    AsyncObservable<String> getAsyncTokenChangedObservable();

    AsyncObservable<CloudMessage> getAsyncMessageObservable();

    /**
     * Called when a user logged off and no longer needs the messaging token.
     */
    void cloudMessagingTokenReleased();

    Promise<String> getCloudMessagingTokenAsync();
}
