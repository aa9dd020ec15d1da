package com.zallevo.mobile.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.model.KeyDetails;
import com.zallevo.mobile.utils.Observable;

import java.util.List;

/**
 * The keys held on this mobile.
 */
public interface KeyManager {

    /**
     * The keys stored for the user, each with its grant.
     */
    Promise<List<KeyDetails>> queryLocalKeysAsync(String userId, CancellationToken cancellationToken);

    /**
     * Fires whenever stored keys change.
     */
    Observable<Void> getKeyUpdateObservable();
}
