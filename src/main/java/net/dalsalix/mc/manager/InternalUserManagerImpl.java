/*
 * Keeps the signed-in users in an entity DAO and keeps each user's server-side mobile registration
 * in step with the cloud messaging token. registerUserAsync first obtains a token, or uses null
 * when there is no messaging manager. It then registers a mobile over REST, records the returned
 * mobile id and the sign-in time, and only then stores the user. Each logon stays in
 * pendingLogonPromises until it settles, so waitForPendingLogonAsync can wait for it. logOff
 * deregisters the mobile, releases the token, notifies logoff observers and then deletes the user.
 * The constructor subscribes to token changes so that every stored user's mobile is updated or
 * registered again when the token changes.
 */
package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.LoopResult;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Observable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dalsalix.mc.dao.EntityDao;
import net.dalsalix.mc.diagnostics.DiagnosticsHandler;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.Mobile;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.utils.Log;
import net.dalsalix.mc.utils.ObserverSubject;

public class InternalUserManagerImpl implements InternalUserManager {

    private static final String TAG = InternalUserManagerImpl.class.getSimpleName();

    /**
     * The single partition under which every user is stored and read; every DAO call in this class
     * uses it.
     */
    private static final String PARTITION_KEY = "";

    private final UserRestHandler restHandler;
    private final UriFactory uriFactory;
    private final EntityDao<InternalUser> userDao;

    /**
     * May be null; every use below is guarded, and without it logons register with a null token.
     */
    private final CloudMessagingManager cloudMessagingManager;
    private final DeviceManager deviceManager;
    /**
     * Optional; diagnostic events are only logged when it is present.
     */
    private final DiagnosticsHandler diagnosticsHandler;

    /**
     * Fired by logOff with the departing user, just before that user is removed from the DAO.
     */
    private final ObserverSubject<InternalUser> onLogoff = new ObserverSubject<>();
    /**
     * Logons started by registerUserAsync that have not yet settled; each one removes itself in
     * its finally step.
     */
    private final Set<Promise<?>> pendingLogonPromises = new HashSet<>();

    public InternalUserManagerImpl(EntityDao<InternalUser> userDao, UriFactory uriFactory,
                                   UserRestHandler restHandler, CloudMessagingManager cloudMessagingManager,
                                   DeviceManager deviceManager, DiagnosticsHandler diagnosticsHandler) {
        this.restHandler = restHandler;
        this.cloudMessagingManager = cloudMessagingManager;
        this.deviceManager = deviceManager;
        this.diagnosticsHandler = diagnosticsHandler;

        // Only the DAO is validated; the other collaborators are stored as given, including
        // deviceManager, which is later used without a null check.
        if (userDao == null) {
            throw new IllegalArgumentException("invalid DataContext");
        }
        this.userDao = userDao;

        this.uriFactory = uriFactory;

        if (cloudMessagingManager != null) {
            // From here on, every token change runs updateCloudMessagingToken over all stored
            // users.
            cloudMessagingManager.getAsyncTokenChangedObservable().addObserver(this::updateCloudMessagingToken);
        }
    }

    private void addUser(InternalUser user) {
        // The id is the DAO key, so a user without a non-empty id is rejected with an exception
        // rather than stored.
        if (user == null || user.getId() == null || user.getId().isEmpty()) {
            throw new IllegalArgumentException("user was null or invalid");
        }
        this.userDao.put(PARTITION_KEY, user.getId(), user);
    }

    /**
     * Deregisters the mobile from the given user for a cloud message.
     *
     * @param user the InternalUser to deregister the mobile with
     * @return a promise to the result of the deregistration of the mobile from the server.
     */
    private Promise<Void> deregisterMobileAsync(InternalUser user, CancellationToken token) {
        if (user == null) {
            return Async.PromiseFromException(new IllegalArgumentException("user must not be null"));
        }
        String mobileId = user.getMobileId();
        // With no mobile id there is nothing registered on the server, so this resolves at once
        // and logOff carries on with local cleanup.
        if (mobileId == null) {
            return Async.PromiseFromResult(null);
        }

        // Only the mobile id is filled in; this object is sent as the body of the DELETE request.
        Mobile mobile = new Mobile(mobileId, null, null, null);

        String uri = uriFactory.getUpdateMobileUri(user.getId(), mobileId);

        // A null response type means no response body is mapped, which is why the result is
        // Promise<Void>.
        return restHandler.executeRequest(user.getId(), uri, HttpRequest.HttpMethod.DELETE, mobile, null, token);
    }

    /**
     * Registers a new mobile for the given user
     *
     * @param user              the InternalUser to create the mobile for
     * @param deviceId          the uuid of the device
     * @param androidId         the uuid of the operating system
     * @param cloudMessagingToken the token for the cloud messaging server, which can be used to send the mobile a cloud message
     * @return a promise to the mobile that was created at the server.
     */
    private Promise<Mobile> registerMobileAsync(InternalUser user, String deviceId, String androidId, String cloudMessagingToken, CancellationToken token) {
        // The id is left null for the server to assign; the Mobile in the response carries it.
        Mobile mobile = new Mobile(null, deviceId, androidId, cloudMessagingToken);
        String uri = uriFactory.getCreateMobileUri(user.getId());

        return restHandler.executeRequest(user.getId(), uri, HttpRequest.HttpMethod.PUT, mobile, Mobile.class, token);
    }

    /**
     * Runs as the token-change observer. Both the empty-token path and the path after the loop
     * resolve to false.
     */
    private Promise<Boolean> updateCloudMessagingToken(String cloudMessagingToken) {
        if (diagnosticsHandler != null) {
            diagnosticsHandler.logDiagnosticEvent("PushNotificationTokenChanged");
        }

        if (cloudMessagingToken == null || cloudMessagingToken.isEmpty()) {
            Log.e(TAG, "token was null or empty. Can not refresh ");
            return Async.PromiseFromResult(false);
        }

        // The loop works on a copy of the user list taken now, not on the live DAO contents.
        ArrayList<InternalUser> users = new ArrayList<>(this.getUsers());
        // The update is tied to no caller's cancellation, so it runs to completion once started.
        CancellationToken token = CancellationTokens.None;

        // register for every user
        Promise<Void> promise = Async.foreachAsync(users, user -> {
            if (user == null) {
                Log.e(TAG, "User is null. Can not update cloud messaging token");
                // A null entry is skipped, and the loop continues with the next user.
                return Async.PromiseFromResult(LoopResult.Continue);
            }

            // A user without a mobile id gets a fresh registration that carries the new token. A
            // user with one has only the token updated on the existing mobile.
            if (user.getMobileId() == null) {
                // Try to register the mobile with the cloud messaging token again.
                String newAndroidId = deviceManager.getAndroidId();

                return registerMobileAsync(user, deviceManager.getDeviceId(), newAndroidId, cloudMessagingToken, token)
                        .continueOnUi(mobile -> {
                            if (diagnosticsHandler != null) {
                                diagnosticsHandler.logDiagnosticEvent("PushNotificationTokenUpdated");
                            }

                            Log.d(TAG, "mobile was successfully registered: " + mobile.getId());
                            return null;
                        })
                        .catchOnUi((e) -> {
                            Log.e(TAG, "Failed to update cloud messaging token", e);
                            return null;
                        })
                        .asConst(LoopResult.Continue);

            } else {
                // Just update the token
                Promise<Mobile> mobilePromise = updateCloudMessagingTokenAsync(user, cloudMessagingToken, token);
                return mobilePromise
                        .continueOnUi((mobile) -> {
                            if (diagnosticsHandler != null) {
                                diagnosticsHandler.logDiagnosticEvent("PushNotificationTokenUpdated");
                            }

                            Log.d(TAG, "cloud message token was successfully updated for mobile " + mobile.getId());
                            return null;
                        })
                        .catchOnUi((e) -> {
                            Log.e(TAG, "Failed to update cloud messaging token", e);
                            return null;
                        })
                        .asConst(LoopResult.Continue); // we should proceed despite of exceptions
            }
        });

        return promise.asConst(false);
    }

    private Promise<Mobile> updateCloudMessagingTokenAsync(InternalUser user, String cloudMessagingToken, CancellationToken token) {
        // Bad input is reported as a rejected promise rather than a thrown exception, so the
        // caller's catchOnUi step handles it.
        if (user == null) {
            return Async.PromiseFromException(new IllegalArgumentException("user must not be null"));
        }

        if (cloudMessagingToken == null || cloudMessagingToken.isEmpty()) {
            return Async.PromiseFromException(new IllegalArgumentException("cloudMessagingToken must not be null"));
        }

        String mobileId = user.getMobileId();
        if (mobileId == null) {
            return Async.PromiseFromException(
                    new IllegalStateException("user has no cloud messaging registration"));
        }
        // Only the id and the new token are sent, with a PUT to the same update URI that
        // deregistration uses with DELETE.
        Mobile mobile = new Mobile(mobileId, null, null, cloudMessagingToken);

        String uri = uriFactory.getUpdateMobileUri(user.getId(), mobileId);

        return restHandler.executeRequest(user.getId(), uri, HttpRequest.HttpMethod.PUT, mobile, Mobile.class, token);
    }

    /**
     * Returns an Observable that is notified when a user logged off.
     *
     * @return a Observable holding the InternalUser produced when a user logged out.
     */
    @Override
    public Observable<InternalUser> getLogoffObservable() {
        return onLogoff.getObservable();
    }

    @Override
    public InternalUser getUserById(String userId) {
        return this.userDao.get(PARTITION_KEY, userId);
    }

    @Override
    public List<InternalUser> getUsers() {
        List<InternalUser> userList = this.userDao.getAll(PARTITION_KEY);
        // The DAO may return null; it is normalised to an empty list so that callers can always
        // iterate.
        return userList == null ? new ArrayList<>() : userList;
    }

    @Override
    public boolean hasUsers() {
        List<InternalUser> userList = getUsers();
        return userList != null && !userList.isEmpty();
    }

    @Override
    public Promise<Void> logOff(String userId, CancellationToken token) {
        InternalUser user = this.getUserById(userId);
        // An unknown user id completes at once, with no server call, no token release and no
        // logoff notification.
        if (user == null) {
            return Async.first();
        }
        return Async.firstAsync(() -> deregisterMobileAsync(user, token))
                .catchOnUi((e) -> {
                    Log.w(TAG, "Unregister mobile failed.", e);
                    return null;
                })
                .continueOnUi((v) -> {
                    if (this.cloudMessagingManager != null) {
                        this.cloudMessagingManager.cloudMessagingTokenReleased();
                    }
                    // Observers are told before removal, so getUserById still finds the user while
                    // the notification is handled.
                    this.onLogoff.invoke(user);
                    this.userDao.remove(PARTITION_KEY, userId);
                    return null;
                });
    }

    @Override
    public Promise<InternalUser> registerUserAsync(InternalUser user, CancellationToken token) {
        // Both ids are read synchronously, before the asynchronous token request starts.
        String androidId = this.deviceManager.getAndroidId();
        String deviceId = this.deviceManager.getDeviceId();

        Promise<String> cloudMessagingTokenPromise = this.cloudMessagingManager != null
                ? this.cloudMessagingManager.getCloudMessagingTokenAsync()
                : Async.PromiseFromResult (null);

        Promise<InternalUser> pendingLogon = cloudMessagingTokenPromise
                .continueAsyncOnUi((cloudMessagingToken) -> registerMobileAsync(user, deviceId, androidId, cloudMessagingToken, token)
                        .continueOnUi((mobile) -> {
                            // The user is stored only after the server has returned the mobile. If
                            // the token request or the registration fails, the DAO is left
                            // unchanged and the returned promise rejects.
                            user.setMobileId(mobile.getId());
                            user.setSignInTime(new Date());
                            addUser(user);
                            return user;
                        }));

        // Keep track of pending logons.
        pendingLogonPromises.add(pendingLogon);

        return pendingLogon
            .finallyOnUi(() -> pendingLogonPromises.remove(pendingLogon));
    }

    @Override
    public Promise<Void> waitForPendingLogonAsync(CancellationToken token) {
        // With no logon in flight, this resolves at once.
        if (pendingLogonPromises.isEmpty()) {
            return Async.PromiseFromResult(null);
        }

        Log.d(TAG, "A logon process is pending - waiting for it to complete.");

        // The set is copied because the finallyOnUi callbacks remove entries while the wait is in
        // progress. Logons started after this call are not included in the wait.
        return Async.whenAll(new ArrayList<>(pendingLogonPromises))
                .asVoid()
                .finallyOnUi(() -> Log.d(TAG, "Waiting for pending logons completed."));
    }
}
