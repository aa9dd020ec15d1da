/*
 * Keeps each mobile's crypt artifacts, each user's key grants and per-lock push packages in DAOs,
 * refreshes them through REST calls, and fires the key-update observable whenever stored keys or
 * grants change. Server responses for a lock are merged with the stored artifacts in
 * processNewCryptArtifacts. That method saves the new record, drops a replaced record or a grant
 * that is no longer referenced, and starts a forced grant reload in the background. Reads through
 * getCryptArtifactsForMobile delete artifacts whose validBefore lies behind the server clock, so
 * renewal and RCL refresh see expired keys as absent. Calls for the same mobile and lock made
 * while a renewal request is pending get that request's promise, and logoff wipes the user's
 * artifacts and grants.
 */
package net.dalsalix.mc.manager;

import android.util.Base64;

import com.google.gson.reflect.TypeToken;
import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.AsyncCallback;
import com.zallevo.mobile.concurrent.AsyncResult;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.model.KeyDetails;
import com.zallevo.mobile.utils.Action;
import com.zallevo.mobile.utils.Func1;
import com.zallevo.mobile.utils.Observable;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.dao.EntityDao;
import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.Grant;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.KeyRequest;
import net.dalsalix.mc.model.Lock;
import net.dalsalix.mc.model.LockType;
import net.dalsalix.mc.model.PushPackage;
import net.dalsalix.mc.model.QueryCryptArtifactsResult;
import net.dalsalix.mc.model.RevocationListDto;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.time.ServerClock;
import net.dalsalix.mc.tlcp.Constants;
import net.dalsalix.mc.utils.ISODateTimeFormatParser;
import net.dalsalix.mc.utils.Log;
import net.dalsalix.mc.utils.ObserverSubject;
import net.dalsalix.mc.utils.TkDateTimeUtils;

/**
 * Default implementation of the {@link InternalKeyManager} interface.
 */
public class KeyManagerImpl implements InternalKeyManager {

    private static final String TAG = KeyManagerImpl.class.getSimpleName();

    // caches pending requests to update the key for a specific lock
    // if there is a pending request a new request is not triggered, the caller gets the promise
    // of the pending request instead. This allows to check key-validy before unlocking without
    // the overhead of sending multiple requests in a row.
    // key consists of mobileId and lockId seperated by ';##;'
    private final Map<String, Promise<QueryCryptArtifactsResult>> pendingQueryKeyRequests
            = new HashMap<>();

    /**
     * Receives the server's "now" from each crypt artifacts response and supplies the best time
     * used for expiry checks in getCryptArtifactsForMobile.
     */
    private final ServerClock serverClock;
    private final EntityDao<CryptArtifacts> keyDao;
    private final EntityDao<Grant> keyGrantDao;
    private final EntityDao<PushPackage.List> pushPackageDao;
    private final UriFactory uriFactory;
    private final UserRestHandler restHandler;
    /**
     * Always invoked with a null payload, so subscribers learn only that keys or grants changed,
     * not which ones.
     */
    private final ObserverSubject<Void> observerKeyUpdate;
    private final InternalUserManager userManager;

    public KeyManagerImpl(ServerClock serverClock, EntityDao<CryptArtifacts> keyDao,
                          EntityDao<Grant> keyGrantDao, EntityDao<PushPackage.List> pushPackageDao,
                          UriFactory uriFactory, UserRestHandler restHandler,
                          Observable<InternalUser> observerLogoff,
                          InternalUserManager userManager) {
        this.serverClock = serverClock;
        this.keyDao = keyDao;
        this.keyGrantDao = keyGrantDao;
        this.pushPackageDao = pushPackageDao;
        this.uriFactory = uriFactory;
        this.restHandler = restHandler;
        this.userManager = userManager;

        observerKeyUpdate = new ObserverSubject<>();

        // Ties cleanup to every logoff event published by observerLogoff for the lifetime of this
        // instance.
        observerLogoff.addObserver(this::onLogoff);
    }

    private void deleteKeyGrant(String userId, String keyGrantId) {
        keyGrantDao.delete(userId, keyGrantId);
    }

    /**
     * Artifacts are stored under the mobile id while grants are stored under the user id, so both
     * ids of the logging-off user are needed to clear everything before subscribers are notified.
     */
    private void onLogoff(InternalUser user) {
        String mobileId = user.getMobileId();

        // Delete all crypt artifacts of mobile.
        keyDao.deleteAll(mobileId);

        // Delete all grants which the user might have.
        keyGrantDao.deleteAll(user.getId());

        observerKeyUpdate.invoke(null);
    }

    /**
     * Merges a server response (result, possibly null) with the previously stored artifacts of the
     * same lock. When both carry the same id, fields the server omitted are copied from the old
     * record. When the ids differ or result is null, the old record is deleted by its lock id. The
     * returned result always carries false as its flag, including when result is null.
     */
    private QueryCryptArtifactsResult processNewCryptArtifacts(String mobileId, String userId,
                                                               CryptArtifacts oldArtifacts,
                                                               CryptArtifacts result) {
        boolean keyUpdate = false;

        // The clock is updated first so that later expiry checks use the time reported with this
        // response.
        if (result != null && result.getNow() != null) {
            serverClock.setServerTime(result.getNow());
        }

        if (result != null && oldArtifacts != null && result.getId() != null && result.getId()
                .equals
                        (oldArtifacts.getId())) {
            // We keep the values from the old CryptArtifacts if the server did not send them
            // again.
            if (result.getKey() == null) {
                result.setKey(oldArtifacts.getKey());
            }
            if (result.getMobileArtifacts() == null) {
                result.setMobileArtifacts(oldArtifacts.getMobileArtifacts());
            }
            if (result.getServerItems() == null) {
                result.setServerItems(oldArtifacts.getServerItems());
            }
        } else if (oldArtifacts != null && oldArtifacts.getLockId() != null) {
            keyDao.delete(mobileId, oldArtifacts.getLockId());
            keyUpdate = true;
        }

        // The old grant is no longer needed if the new crypt artifacts don't reference it.
        if (userId != null && oldArtifacts != null && oldArtifacts.getGrantId() != null &&
                (result == null || !oldArtifacts.getGrantId().equals(result.getGrantId()))) {
            deleteKeyGrant(userId, oldArtifacts.getGrantId());
        }

        if (result != null) {
            if (result.getLockId() != null) {
                keyDao.save(mobileId, result.getLockId(), result);
                keyUpdate = true;
            }

            Log.d(TAG, "Querying new crypt artifacts: completed, starting querying grants.");

            if (userId != null && result.getGrantId() != null) {
                // forceReload true bypasses the cached grant so it matches the new artifacts. The
                // callback only logs, so a failed grant load never changes the value returned
                // below and callers do not wait for it.
                queryKeyGrantAsync(userId, result.getGrantId(), true, CancellationTokens.None)
                        .register(new AsyncCallback<Grant>() {
                    @Override
                    public void onResult(AsyncResult<? extends Grant> asyncResult) {
                        try {
                            asyncResult.get();
                            Log.d(TAG, "Querying key grant: completed.");
                        } catch (Exception e) {
                            Log.w(TAG, "Querying key grant: failed.", e);
                        }
                    }
                });
            }
        }

        // The observer fires at most once per call, even when a record was both deleted and saved.
        if (keyUpdate) {
            observerKeyUpdate.invoke(null);
        }

        return new QueryCryptArtifactsResult(result, false);
    }

    /**
     * Builds one KeyDetails per stored artifacts of the user's mobile. Artifacts without a grant
     * id are first fetched again from the server and merged through processNewCryptArtifacts; the
     * others are used as stored. The grant is then looked up with forceReload false, so a cached
     * grant avoids a request.
     */
    private Promise<List<KeyDetails>> queryLocalKeysAsync(InternalUser user,
                                                          CancellationToken cancellationToken) {
        String userId = user.getId();
        String mobileId = user.getMobileId();
        List<CryptArtifacts> artifactsList = keyDao.getAll(mobileId);

        // remove null entries
        List<CryptArtifacts> validArtifactsList = new ArrayList<>();
        // A null entry would fail on getGrantId inside the per-artifact lambda below.
        for (CryptArtifacts ca : artifactsList) {
            if (ca != null) {
                validArtifactsList.add(ca);
            }
        }

        return Async.foreachResAsync(validArtifactsList, artifacts -> {

            Promise<CryptArtifacts> artifactsPromise =
                    Async.PromiseFromResult(artifacts); // we already have the artifacts

            // if no grant available query artifacts first, then grant
            if (artifacts.getGrantId() == null) {
                String uri = uriFactory.getGetKeyUri(mobileId, artifacts.getId());
                artifactsPromise = Async.<CryptArtifacts>firstAsync(() ->
                        restHandler.executeRequest(
                                userId,
                                uri,
                                HttpRequest.HttpMethod.GET,
                                null,
                                CryptArtifacts.class,
                                cancellationToken)
                ).continueOnUi(ca -> {
                    QueryCryptArtifactsResult qResult =
                            processNewCryptArtifacts(mobileId, userId, artifacts, ca);
                    return (qResult==null) ? null : qResult.getCryptArtifacts();
                });
            }

            return artifactsPromise.continueAsyncOnUi(
                    ca ->
                            Async.firstAsync(() ->
                                    queryKeyGrantAsync(
                                            userId,
                                            ca.getGrantId(),
                                            false,
                                            cancellationToken))
                                    .continueOnUiWithAsyncResult(getGrantResult -> {
                                        // A failed grant lookup is logged and leaves g null, so
                                        // this artifact still yields KeyDetails without a grant
                                        // instead of a failed promise.
                                        Grant g;
                                        try {
                                            g = getGrantResult.get();
                                        } catch (Exception e) {
                                            g = null;
                                            Log.e(TAG, "fetching grant information failed", e);
                                        }

                                        Date validBefore = null;
                                        Date renewableFrom = null;
                                        Date autorenewedSince = null;
                                        Date autorenewedUntil = null;

                                        // Each date string is optional; a missing one leaves the
                                        // matching KeyDetails field null.
                                        String validBeforeStr = ca.getValidBefore();
                                        if (validBeforeStr != null) {
                                            validBefore =
                                                    ISODateTimeFormatParser.toDate(validBeforeStr);
                                        }

                                        String tmp = ca.getRenewableFrom();
                                        if (tmp != null) {
                                            renewableFrom = ISODateTimeFormatParser.toDate(tmp);
                                        }

                                        tmp = ca.getAutorenewedAt();
                                        if (tmp != null) {
                                            autorenewedSince = ISODateTimeFormatParser.toDate(tmp);
                                        }

                                        tmp = ca.getAutorenewedBefore();
                                        if (tmp != null) {
                                            autorenewedUntil = ISODateTimeFormatParser.toDate(tmp);
                                        }

                                        return new KeyDetails(
                                                ca.getGrantId(),
                                                g,
                                                validBefore,
                                                renewableFrom,
                                                autorenewedSince,
                                                autorenewedUntil);
                                    })
            );
        });
    }

    /**
     * Decides whether a server request is needed. It returns true when renewableFrom is null, when
     * there are no old artifacts or they lack a validBefore, when no revocation list is stored and
     * the local serial number is unknown or lower than the old one, or when the date cannot be
     * parsed; otherwise the dates decide.
     */
    private boolean shouldTryRenew(
            CryptArtifacts oldCryptArtifacts,
            Long localRevocationListSerialNumber,
            Date renewableFrom) {
        if (renewableFrom == null) {
            return true;
        }

        // validBefore is optional. Without it we always try to renew.
        if (oldCryptArtifacts == null ||
                oldCryptArtifacts.getValidBefore() == null || "".equals(oldCryptArtifacts
                .getValidBefore())) {
            return true;
        }

        // If we have no revocation list and the serial number is unknown or older than the
        // one of the old crypt artifacts, we try to renew.
        if (oldCryptArtifacts.getRevocationList() == null && (localRevocationListSerialNumber ==
                null ||
                localRevocationListSerialNumber < oldCryptArtifacts.getRclSerialNumber())) {
            return true;
        }

        // otherwise it depends on whether the renewal time frame has started.
        try {
            Date validBefore = TkDateTimeUtils.parseRfcDate(oldCryptArtifacts.getValidBefore());
            // Renews when renewableFrom is not before validBefore. Example: validBefore 10:00 and
            // renewableFrom 12:00 gives true; renewableFrom 09:00 gives false and the old
            // artifacts are kept.
            return !renewableFrom.before(validBefore);
        } catch (Exception exception) {
            Log.e(TAG, "Couldn't parse old crypt artifacts date.", exception);
            return true;
        }
    }

    @Override
    public void deleteCryptArtifactsForDevice(String lockId) {
        keyDao.delete("", lockId);
    }

    /**
     * With a keyId, the record is removed only when the stored artifacts carry that same id, so a
     * caller holding an outdated id cannot remove a newer key and gets false instead; the
     * referenced grant is deleted too. Without a keyId the record is removed unconditionally and
     * grants are left alone. Each deletion notifies subscribers.
     */
    @Override
    public boolean deleteKey(String userId, String mobileId, String lockId, String keyId) {

        if (keyId != null) {
            CryptArtifacts cryptArtifacts = keyDao.get(mobileId, lockId);

            if (cryptArtifacts == null || !keyId.equals(cryptArtifacts.getId()))
                return false;

            if (userId != null && cryptArtifacts.getGrantId() != null) {
                deleteKeyGrant(userId, cryptArtifacts.getGrantId());
            }
        }

        keyDao.delete(mobileId, lockId);

        observerKeyUpdate.invoke(null);

        return true;
    }

    @Override
    public void deletePushPackages(String lockId) {
        pushPackageDao.delete("", lockId);
        observerKeyUpdate.invoke(null);
    }

    /**
     * Rather than deleting, backdates validBefore of every stored artifact by one hour using the
     * device clock. A later read through getCryptArtifactsForMobile then treats them as expired
     * and removes them, which forces renewal. No notification is sent here.
     */
    @Override
    public void expireKeysSoftly() {
        List<InternalUser> users = userManager.getUsers();

        for (InternalUser user : users)
        {
            String mobileId = user.getMobileId();
            List<String> lockIds = keyDao.getIds(mobileId);

            for (String lockId : lockIds)
            {
                CryptArtifacts fileCa = keyDao.get(mobileId, lockId);

                if (fileCa == null)
                    continue;

                Date now = new Date();

                Calendar cal = Calendar.getInstance();
                cal.setTime(now);
                cal.add(Calendar.HOUR, -1);   // expire one hour ago
                now = cal.getTime();

                fileCa.setValidBefore(ISODateTimeFormatParser.fromDate(now));
                keyDao.save(mobileId, lockId, fileCa);
            }
        }
    }

    @Override
    public CryptArtifacts getCryptArtifactsForDevice(String userId, String lockId) {
        return getCryptArtifactsForMobile(userId, "", lockId);
    }

    /**
     * Expiry is judged against the server clock's best time rather than the device clock. An
     * expired record is removed through deleteKey with its own id, which also drops its grant and
     * notifies subscribers, and the caller gets null just as for a missing record.
     */
    @Override
    public CryptArtifacts getCryptArtifactsForMobile(String userId, String mobileId, String
            lockId) {
        CryptArtifacts fileCa = keyDao.get(mobileId, lockId);

        // check if invalid
        if (fileCa == null) {
            return null;
        } else if (fileCa.getValidBefore() != null &&
                serverClock.getTime().getBestTime().after
                        (TkDateTimeUtils.parseRfcDate
                                (fileCa.getValidBefore()))) {

            // crypt artifacts expired, remove it.
            deleteKey(userId, mobileId, lockId, fileCa.getId());

            return null;
        }

        return fileCa;
    }

    @Override
    public CryptArtifacts getCryptArtifactsFromCache(InternalUser user, String lockId) {
        return getCryptArtifactsForMobile(user.getId(), user.getMobileId(), lockId);
    }

    @Override
    public Observable<Void> getKeyUpdateObservable() {
        return observerKeyUpdate.getObservable();
    }

    /**
     * Base64 with NO_WRAP yields a single-line string that can be compared with the stored
     * physical lock id. Users and their grants are scanned in order, and the lock type of the
     * first grant bound to a matching lock is returned; the result is null for null input or when
     * nothing matches.
     */
    @Override
    public LockType getLockTypeFromKeyGrant(final byte[] physicalLockId) {
        if (physicalLockId == null) {
            return null;
        }

        // Iterate all key grants of the user and find one with right physicalLockId
        List<InternalUser> users = userManager.getUsers();
        String physicalLockIdString = Base64.encodeToString(physicalLockId, Base64.NO_WRAP);

        for (InternalUser user : users) {
            if (user == null) {
                continue;
            }

            List<Grant> keyGrants = keyGrantDao.getAll(user.getId());

            for (Grant keyGrant : keyGrants) {
                if (keyGrant == null) {
                    continue;
                }

                Lock lock = keyGrant.getBoundLock();

                if (lock != null && physicalLockIdString.equals(lock.getPhysicalLockId())) {
                    // We found a grant that matches the physicalLockId, get the LockType
                    return lock.getLockType();
                }
            }
        }

        return null;
    }

    @Override
    public String getLockTypeIdFromKeyGrants(final byte[] physicalLockId) {
        LockType lockType = getLockTypeFromKeyGrant(physicalLockId);

        if (lockType != null) {
            return lockType.getId();
        }

        return null;
    }

    @Override
    public List<PushPackage> getPushPackages(String lockId) {
        return pushPackageDao.get("", lockId);
    }

    @Override
    public Promise<Grant> queryKeyGrantAsync(final String userId, final String keyGrantId, final
    boolean forceReload, final CancellationToken cancellationToken) {
        // With no grant id there is nothing to look up, so the promise resolves to null without a
        // request.
        if (keyGrantId == null) {
            return Async.PromiseFromResult(null);
        }

        Grant keyGrantFromDao;

        try {
            keyGrantFromDao = keyGrantDao.get(userId, keyGrantId);
        } catch (Exception e) {
            // A DAO read error is returned as a failed promise rather than thrown to the caller.
            return Async.PromiseFromException(e);
        }

        // Return the cached key grant unless a reload is forced or none is cached.
        if (!forceReload && keyGrantFromDao != null) {
            return Async.PromiseFromResult(keyGrantFromDao);
        }

        String uri = uriFactory.getUserGrantUri(userId, keyGrantId);
        return restHandler.<Void, Grant>executeRequest(
                userId,
                uri,
                HttpRequest.HttpMethod.GET,
                null,
                Grant.class,
                cancellationToken

        ).continueOnUi(keyGrantFromServer -> {

            // A null server response removes the cached grant, so the cache mirrors the server.
            if (keyGrantFromServer == null) {
                this.keyGrantDao.delete(userId, keyGrantId);
            } else {
                keyGrantDao.save(userId, keyGrantId, keyGrantFromServer);
            }

            // Notifies when the server copy differs from the cached one by equals, including when
            // nothing was cached, or when a cached grant was removed; an unchanged reload stays
            // silent.
            if ((keyGrantFromServer != null && !keyGrantFromServer.equals(keyGrantFromDao)) ||
                    (keyGrantFromServer == null && keyGrantFromDao != null)) {
                observerKeyUpdate.invoke(null);
            }

            return keyGrantFromServer;

        });
    }

    @Override
    public Promise<List<KeyDetails>> queryLocalKeysAsync
            (String userId, CancellationToken cancellationToken) {

        // The user is resolved so that both the user id and the mobile id are known to the private
        // overload.
        InternalUser user = userManager.getUserById(userId);
        if (user == null) {
            return Async.PromiseFromException(new IllegalStateException("User " + userId +
                    "not found"));
        }
        return queryLocalKeysAsync(user, cancellationToken);
    }

    @Override
    public Promise<QueryCryptArtifactsResult> queryNewOrRenewCryptArtifactsAsync(
            final String userId,
            final String mobileId,
            final String lockId,
            final Long localRevocationListSerialNumber,
            final Date renewableFrom,
            final CancellationToken cancellationToken) {
        Log.d(TAG, "Querying new crypt artifacts: begin");

        // Example: mobile "m1" and lock "L7" give "m1;##;L7". A second call with this key while a
        // request is pending returns that promise without checking renewal.
        final String pendingRequestsKey = mobileId + ";##;" + lockId;
        if (pendingQueryKeyRequests.containsKey(pendingRequestsKey)) {
            return pendingQueryKeyRequests.get(pendingRequestsKey);
        }

        // query the old crypt artifacts
        final CryptArtifacts oldCryptArtifacts = getCryptArtifactsForMobile(
                userId,
                mobileId,
                lockId
        );

        // The early result carries true, unlike the false set in processNewCryptArtifacts for
        // server responses; with no old artifacts the promise resolves to null.
        if (!shouldTryRenew(oldCryptArtifacts, localRevocationListSerialNumber, renewableFrom)) {
            // return earlier with old crypt artifacts
            return Async.PromiseFromResult(oldCryptArtifacts == null ? null : new
                    QueryCryptArtifactsResult(oldCryptArtifacts, true));
        }

        // old crypt artifacts are missing or expired or we have a new RCL -> query new one.

        KeyRequest.ReplacementInfo replacementInfo = null;

        // The replacement info tells the server which key id the new artifacts replace.
        if (oldCryptArtifacts != null) {
            replacementInfo = new KeyRequest.ReplacementInfo(oldCryptArtifacts.getId());
        }

        String uri = uriFactory.getRequestKeyUri(mobileId, Constants.SUPPORTED_FW_VERSION_UNTIL_INCL);
        KeyRequest keyRequest = new KeyRequest(lockId, localRevocationListSerialNumber, replacementInfo);

        Promise<QueryCryptArtifactsResult> result = restHandler.<KeyRequest, CryptArtifacts>executeRequest(
                userId,
                uri,
                HttpRequest.HttpMethod.POST,
                keyRequest,
                CryptArtifacts.class,
                cancellationToken
        ).continueOnUi(new Func1<CryptArtifacts, QueryCryptArtifactsResult, Exception>() {
            @Override
            public QueryCryptArtifactsResult invoke(CryptArtifacts result) {
                return processNewCryptArtifacts(mobileId, userId, oldCryptArtifacts, result);
            }
        });

        // The entry is registered before the promise is returned, so later calls for the same key
        // reuse it until it completes.
        pendingQueryKeyRequests.put(pendingRequestsKey, result);

        // finallyOnUi runs on success and on failure, so a failed request does not block future
        // renewals for this mobile and lock.
        return result.finallyOnUi(new Action<RuntimeException>() {
            @Override
            public void invoke() {
                pendingQueryKeyRequests.remove(pendingRequestsKey);
            }
        });
    }

    @Override
    public Promise<Void> refreshRclAsync(String userId, String mobileId, String lockId,
                                         CancellationToken cancellationToken) {

        // The locally stored serial number is sent so the server can answer relative to it;
        // without stored or unexpired artifacts there is nothing to refresh.
        final CryptArtifacts cryptArtifacts = getCryptArtifactsForMobile(userId, mobileId, lockId);

        if (cryptArtifacts == null) {
            return Async.PromiseFromResult(null);
        }

        // Find version number of local revocation list
        long fromRevocationListSerialNumber = cryptArtifacts.getRclSerialNumber();
        String uri = uriFactory.getRefreshRclUri(mobileId, lockId, fromRevocationListSerialNumber);

        return restHandler.<Void, RevocationListDto>executeRequest(
                userId,
                uri,
                HttpRequest.HttpMethod.GET,
                null,
                RevocationListDto.class,
                cancellationToken
        ).continueOnUi(new Func1<RevocationListDto, Void, Exception>() {
            @Override
            public Void invoke(RevocationListDto rcl) {
                // The artifacts are read again because they may have been replaced or expired
                // while the request was running; if they are gone the promise fails.
                CryptArtifacts newCryptArtifacts = getCryptArtifactsForMobile(
                        userId,
                        mobileId,
                        lockId);

                if (newCryptArtifacts == null) {
                    throw new IllegalStateException();
                }

                if (rcl == null || rcl.getRcl() == null) {
                    return null;
                }

                // Example: local serial 5 and server serial 4 keeps the local list; server serial
                // 5 or 6 stores the server list, so an equal serial still overwrites.
                if (newCryptArtifacts.getRclSerialNumber() > rcl.getRclSerialNo()) {
                    return null;
                }

                newCryptArtifacts.setRclSerialNumber(rcl.getRclSerialNo());
                newCryptArtifacts.setRevocationList(rcl.getRcl());

                keyDao.save(mobileId, lockId, newCryptArtifacts);
                observerKeyUpdate.invoke(null);

                return null;
            }
        });
    }

    @Override
    public void saveCryptArtifactsForDevice(String lockId, CryptArtifacts artifact) {
        keyDao.save("", lockId, artifact);
    }

    @Override
    public Promise<Void> updatePushRecordsAsync(String userId, String mobileId, final String lockId,
                                                CancellationToken cancellationToken) {
        // A Gson TypeToken captures the generic ArrayList<PushPackage> type, which a class literal
        // cannot express, so the response is parsed as a list.
        Type listType = new TypeToken<ArrayList<PushPackage>>() {
        }.getType();
        String uri = uriFactory.getUpdatePushRecordsUri(mobileId, lockId);

        return restHandler.<Void, ArrayList<PushPackage>>executeRequest(
                userId,
                uri,
                HttpRequest.HttpMethod.GET,
                null,
                listType,
                cancellationToken
        ).continueOnUi(new Func1<ArrayList<PushPackage>, Void, Exception>() {
            @Override
            public Void invoke(ArrayList<PushPackage> pushPackages) {
                // Replaces the stored push packages for the lock; unlike deletePushPackages this
                // does not notify key-update subscribers.
                pushPackageDao.save(
                        "",
                        lockId,
                        new PushPackage.List(pushPackages));

                return null;
            }
        });
    }
}
