package com.zallevo.mobile.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.model.FirmwarePackage;

/**
 * Fetches firmware for locks, to be sent through {@link CommandExecutionFacade#upgradeFirmware}.
 */
public interface FirmwareManager {

    /**
     * The firmware that the server holds for a lock.
     *
     * @param userId the user on whose behalf the server is asked.
     * @param lockId the lock's physical id, Base64.
     */
    Promise<FirmwarePackage> getFirmwarePackageAsync(String userId, String lockId, CancellationToken cancellationToken);
}
