/*
 * Extends the public key manager with operations used inside the library. It reads, caches, saves
 * and deletes crypt artifacts, per device or per mobile and lock. It looks up a lock's type from
 * key grants by the raw physical lock id. It keeps and deletes each lock's push packages.
 * Asynchronous server queries fetch or renew keys, load a key grant, refresh revocation lists and
 * update push records.
 */
package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.manager.KeyManager;

import java.util.Date;
import java.util.List;

import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.Grant;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.LockType;
import net.dalsalix.mc.model.PushPackage;
import net.dalsalix.mc.model.QueryCryptArtifactsResult;

/**
 * Keys (crypt artifacts), grants and push packages, per mobile and lock; lock ids are Base64.
 */
public interface InternalKeyManager extends KeyManager {

    void deleteCryptArtifactsForDevice(String lockId);

    boolean deleteKey(String userId, String mobileId, String lockId, String keyId);

    void deletePushPackages(String lockId);

    void expireKeysSoftly();

    CryptArtifacts getCryptArtifactsForDevice(String userId, String lockId);

    CryptArtifacts getCryptArtifactsForMobile(String userId, String mobileId, String lockId);

    CryptArtifacts getCryptArtifactsFromCache(InternalUser user, String lockId);

    /**
     * Takes the raw physical lock id bytes, while the methods keyed by lockId take its Base64
     * string.
     */
    LockType getLockTypeFromKeyGrant(byte[] physicalLockId);

    String getLockTypeIdFromKeyGrants(byte[] physicalLockId);

    List<PushPackage> getPushPackages(String lockId);

    Promise<Grant> queryKeyGrantAsync(String userId, String keyGrantId, boolean forceReload, CancellationToken cancellationToken);

    /**
     * Sends the revocation list serial number held locally, which may be null, and the time from
     * which a key counts as renewable; the result tells whether the artifacts came from the cache.
     */
    Promise<QueryCryptArtifactsResult> queryNewOrRenewCryptArtifactsAsync(String userId, String mobileId, String lockId,
                                                                         Long localRevocationListSerialNumber, Date renewableFrom,
                                                                         CancellationToken cancellationToken);

    Promise<Void> refreshRclAsync(String userId, String mobileId, String lockId, CancellationToken cancellationToken);

    void saveCryptArtifactsForDevice(String lockId, CryptArtifacts artifact);

    Promise<Void> updatePushRecordsAsync(String userId, String mobileId, String lockId, CancellationToken cancellationToken);
}
