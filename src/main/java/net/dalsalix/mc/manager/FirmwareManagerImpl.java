/*
 * Fetches the firmware package for one lock, sending the request as the given user through the
 * user REST handler, which adds that user's authentication.
 */
package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.manager.FirmwareManager;
import com.zallevo.mobile.model.FirmwarePackage;

import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.UriFactory;

public class FirmwareManagerImpl implements FirmwareManager {

    private final UriFactory uriFactory;
    private final UserRestHandler restHandler;

    public FirmwareManagerImpl(UriFactory uriFactory, UserRestHandler restHandler) {
        this.uriFactory = uriFactory;
        this.restHandler = restHandler;
    }

    @Override
    public Promise<FirmwarePackage> getFirmwarePackageAsync(String userId, String lockId, CancellationToken cancellationToken) {
        // A GET with no body; the lock id goes only into the URI that the factory builds, and the
        // answer is parsed into FirmwarePackage.
        return restHandler.executeRequest(userId, uriFactory.getFirmwareUri(lockId), HttpRequest.HttpMethod.GET,
                null, FirmwarePackage.class, cancellationToken);
    }
}
