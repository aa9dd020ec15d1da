/*
 * Keeps on-device keys in step with notifications queued on the server. A push message of type
 * NotificationAvailable, or a call to the public pollForNotificationsAsync, fetches the pending
 * notifications for each user's mobile device. Each notification is handled by type: it deletes a
 * key, renews a key, refreshes an RCL or updates push records through the key manager. When that
 * task finishes, the notification is deleted on the server along with the task's Boolean result.
 * Push-triggered polls go through poll, whose two flags fold overlapping triggers into one
 * follow-up run, and notifications that fail get one more pass after a ten-second pause.
 */
package net.dalsalix.mc.manager;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.LoopResult;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.manager.NotificationManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.concurrent.AsyncCallBundler;
import net.dalsalix.mc.diagnostics.DiagnosticsHandler;
import net.dalsalix.mc.model.CloudMessage;
import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.Notification;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.utils.Holder;

public class NotificationManagerImpl implements NotificationManager
{
    /**
     * The tag used on log messages.
     */
    private static final String TAG = "NotificationManagerImpl";

    /**
     * One bundler per mobile device id, created on first use and kept for later polls of the same
     * device; a plain HashMap, so it is only touched from the UI continuations and the callers of
     * pollForNotificationsAsync.
     */
    private final Map<String, AsyncCallBundler<Void>> operationBundlersByMobileId = new HashMap<>();
    private final UserRestHandler restHandler;
    private final UriFactory uriFactory;
    private final InternalUserManager userManager;
    private final InternalKeyManager keyManager;
    private final ConfigManager configManager;

    /**
     * Set while a push-triggered poll runs; poll clears it before checking requestWaiting, so a
     * waiting request starts a new run instead of being dropped.
     */
    private boolean requestActive = false;
    /**
     * Records that at least one trigger arrived during an active poll; any number of such triggers
     * leads to a single extra poll.
     */
    private boolean requestWaiting = false;

    public NotificationManagerImpl(UserRestHandler restHandler, UriFactory uriFactory, InternalUserManager userManager,
                                   InternalKeyManager keyManager, CloudMessagingManager cloudMessagingManager,
                                   ConfigManager configManager, final DiagnosticsHandler diagnosticsHandler)
    {
        this.restHandler = restHandler;
        this.uriFactory = uriFactory;
        this.userManager = userManager;
        this.keyManager = keyManager;
        this.configManager = configManager;

        if (cloudMessagingManager != null) {
            // Every cloud message is counted as a diagnostic event, even when it is not a
            // notification message.
            cloudMessagingManager.getAsyncMessageObservable().addObserver(message -> {
                if (diagnosticsHandler != null) {
                    diagnosticsHandler.logDiagnosticEvent("PushNotificationReceived");
                }

                // Only NotificationAvailable messages start a poll; others resolve at once with
                // false.
                if (message.getEventType() != CloudMessage.CloudMessageEventType.NotificationAvailable) {
                    return Async.PromiseFromResult(false);
                }

                return handleCloudMessage().asConst(false);
            });
        }
    }

    /**
     * Returns true unless a renewal was requested and the same key id is still present afterwards.
     * For example, renewing key "k1" yields true when the artifacts are gone or carry a different
     * id, and false when they are still "k1".
     */
    private Promise<Boolean> deleteOrRenewKeyAsync(final String userId, final String mobileDeviceId, final String lockId, final String mobileKeyId,
                                                   boolean deleteCurrentKey, boolean queryForNewKey, CancellationToken cancellationToken)
    {
        if (deleteCurrentKey) {
            CryptArtifacts cryptArtifacts = keyManager.getCryptArtifactsForMobile(userId, mobileDeviceId, lockId);
            if (cryptArtifacts != null) {
                String artifactsId = cryptArtifacts.getId();
                // A null key id deletes whatever key is stored for the lock, while a given id
                // deletes only when it matches the stored artifacts, so a stale notification
                // leaves a newer key alone.
                if (mobileKeyId == null || mobileKeyId.equals(artifactsId)) {
                    keyManager.deleteKey(userId, mobileDeviceId, lockId, mobileKeyId);
                }
            }
        }

        if (queryForNewKey) {
            // The artifacts are read again after the query, because the outcome is judged by
            // comparing the stored key id with the one named in the notification.
            return keyManager.queryNewOrRenewCryptArtifactsAsync(userId, mobileDeviceId, lockId, null, null, cancellationToken)
                    .continueOnUi(r -> {
                        CryptArtifacts cryptArtifacts = keyManager.getCryptArtifactsForMobile(userId, mobileDeviceId, lockId);
                        return cryptArtifacts == null || mobileKeyId == null || !mobileKeyId.equals(cryptArtifacts.getId());
                    });
        }

        return Async.PromiseFromResult(true);
    }

    /**
     * Handle a new cloud message by polling for new notifications.
     */
    private Promise<Void> handleCloudMessage()
    {
        // The token is None, so push-triggered polls cannot be cancelled. Errors are logged and
        // swallowed here so the observer's promise does not fail.
        return poll(CancellationTokens.None)
                .continueOnUiWithAsyncResult(r -> {
                    Log.i(TAG, "Polling for notifications finished");
                    try {
                        r.get();
                    } catch (Exception e) {
                        Log.e(TAG, "Couldn't poll for notifications.", e);
                    }
                    return null;
                });
    }

    /**
     * Accepts a real Boolean or any value whose string form parses. "true" in any letter case
     * gives true, while "yes" or the number 1 give false, and a missing map or key gives the
     * default.
     */
    private static boolean parseBoolProperty(Map<String, Object> props, String propertyName, boolean defaultValue)
    {
        if (props == null) {
            return defaultValue;
        }

        Object o = props.get(propertyName);
        if (o == null) {
            return defaultValue;
        }

        if (o instanceof Boolean) {
            return (boolean) o;
        }

        return Boolean.parseBoolean(o.toString());
    }

    private Promise<Void> poll(final CancellationToken cancellationToken)
    {
        /* If a poll is already running, remember to poll again once it has finished. */
        if (requestActive) {
            // The caller gets an already completed promise; the extra poll runs at the end of the
            // active one.
            requestWaiting = true;
            return Async.PromiseFromResult(null);
        }

        requestActive = true;
        requestWaiting = false;

        // firstAsync runs the public poll from inside a promise, so an exception thrown while
        // starting it still reaches the handler below and the flags are reset.
        return Async.firstAsync(() -> pollForNotificationsAsync(cancellationToken))
                .continueAsyncOnUiWithAsyncResult(r -> {
                    try {
                        r.get();
                    } catch (Exception e) {
                        net.dalsalix.mc.utils.Log.e(TAG, "Error while polling for notifications.", e);
                    }

                    // Cleared before the recursive call, otherwise the new poll would see itself
                    // as active and only set requestWaiting again.
                    requestActive = false;

                    if (requestWaiting) {
                        // The follow-up poll reuses the original cancellation token, and its
                        // promise becomes the result of this one.
                        return poll(cancellationToken);
                    }

                    return Async.PromiseFromResult(null);
                });
    }

    private Promise<Void> pollForNotificationsAsync(final InternalUser user, final CancellationToken cancellationToken)
    {
        String mobileDeviceId = user.getMobileId();
        // A user without a mobile id has no notification queue to read, so nothing is requested
        // for them.
        if (mobileDeviceId == null) {
            return Async.first();
        }

        /* Prevent multiple updates for same mobile device from running in parallel */
        AsyncCallBundler<Void> bundler = operationBundlersByMobileId.get(mobileDeviceId);
        if (bundler == null) {
            bundler = new AsyncCallBundler<>();
            operationBundlersByMobileId.put(mobileDeviceId, bundler);
        }

        // The GET returns the notification list deserialized through the TypeToken, and the
        // processing runs on the UI thread afterwards.
        return bundler.runAsync(() -> Async.<List<Notification>>firstAsync(() -> {
                    String getNotificationUri = uriFactory.getGetNotificationsUri(mobileDeviceId);
                    Type notificationListType = new TypeToken<ArrayList<Notification>>(){}.getType();
                    return restHandler.executeRequest(user.getId(), getNotificationUri, HttpRequest.HttpMethod.GET,
                            null,  notificationListType, cancellationToken);
                })
                .continueAsyncOnUi(notifications -> processNotifications(user, notifications, cancellationToken)));
    }

    /**
     * Returns a failed promise when the task or the server delete fails, so the caller can collect
     * the notification for a retry.
     */
    private Promise<Void> processNotification(final String userId, final String mobileId, Notification notification, CancellationToken cancellationToken)
    {
        try {
            Notification.NotificationType type = notification.getNotificationType();

            // Unknown notification types are logged and skipped.
            Promise<Boolean> taskPromise = null;
            if (type == null) {
                net.dalsalix.mc.utils.Log.w(TAG, "unknown notification type: " + type);
            } else {
                switch (type) {
                    case DeleteKey:
                        taskPromise = deleteOrRenewKeyAsync(
                                userId, mobileId, notification.getLockId(), notification.getMobileKeyId(),
                                true, false, cancellationToken);
                        break;
                    case RenewKey:
                        Map<String, Object> props = notification.getProps();
                        // A soft renewal keeps the current key and only queries for a new one; a
                        // hard renewal deletes the current key first.
                        boolean softRenew = parseBoolProperty(props, "soft", false);
                        taskPromise = deleteOrRenewKeyAsync(
                                userId, mobileId, notification.getLockId(), notification.getMobileKeyId(),
                                !softRenew, true, cancellationToken);
                        break;
                    case UpdateRcl:
                        taskPromise = updateRclAsync(userId, mobileId, notification.getLockId(), cancellationToken);
                        break;
                    case UpdatePushRecords:
                        taskPromise = updatePushRecordsAsync(userId, mobileId, notification.getLockId(), cancellationToken);
                        break;
                    default:
                        net.dalsalix.mc.utils.Log.w(TAG, "unknown notification type: " + type);
                        break;
                }
            }

            // Unknown or null types still lead to a server delete, with the result false, so they
            // do not stay in the queue.
            if (taskPromise == null) {
                taskPromise = Async.PromiseFromResult(false);
            }

            // The server delete happens only after the task succeeds. If the task or the delete
            // fails, the error is logged and the promise fails with it.
            return taskPromise
                    .continueAsyncOnUi(r -> {
                        // The task's Boolean is passed to the URI factory, so the server learns
                        // the outcome when it removes the notification.
                        String deleteNotificationUri = uriFactory.getDeleteNotification(mobileId, notification.getId(), r);

                        return restHandler.executeRequest(userId,
                                deleteNotificationUri,
                                HttpRequest.HttpMethod.DELETE, null, null, cancellationToken)
                                .asVoid();
                    })
                    .continueOnUiWithAsyncResult(r -> {
                        try {
                            r.get();
                        } catch (Exception e) {
                            net.dalsalix.mc.utils.Log.e(TAG, "Couldn't process notification.", e);
                            // The failure is rethrown after logging so the promise still fails and
                            // processNotifications can list the notification for retry.
                            throw e;
                        }

                        return null;
                    });
        } catch (Exception e) {
            // Synchronous exceptions, for example from reading the type or starting a task, become
            // a failed promise like asynchronous ones.
            net.dalsalix.mc.utils.Log.e(TAG, "Couldn't process notification.", e);
            return Async.PromiseFromException(e);
        }
    }

    /**
     * Processes the list in at most two passes. Holders let the loop body change the counter and
     * the list across iterations.
     */
    private Promise<Void> processNotifications(final InternalUser user, final List<Notification> notifications, final CancellationToken cancellationToken)
    {
        final Holder<Integer> counterHolder = new Holder<>(0);
        final Holder<List<Notification>> notificationsHolder = new Holder<>(notifications);

        return Async.loopAsync(() -> {
            final List<Notification> failedNotifications = new ArrayList<>();
            // A failure in one notification is logged and recorded but does not stop the others,
            // because each one maps to Continue.
            return Async.foreachAsync(notificationsHolder.value, notification -> processNotification(user.getId(), user.getMobileId(), notification, cancellationToken)
                    .catchOnUi(e -> {
                        net.dalsalix.mc.utils.Log.w(TAG, "Couldn't process notification " + notification.getId() + ".", e);
                        failedNotifications.add(notification);
                        return null;
                    })
                    .asConst(LoopResult.Continue))
                    .continueAsyncOnUi(r -> {
                        counterHolder.value++;

                        // Example: with 5 notifications and 2 failures, pass one sets the counter
                        // to 1 and the loop retries those 2. Pass two reaches 2 and stops whether
                        // or not they succeed.
                        if (counterHolder.value >= 2 || failedNotifications.isEmpty()) {
                            return Async.PromiseFromResult(LoopResult.Break);
                        }

                        notificationsHolder.value = failedNotifications;
                        // Waits 10000 ms before the retry pass.
                        return Async.delayAsync(10000).asConst(LoopResult.Continue);
                    });
        });
    }

    /**
     * The key manager's result is dropped, and success is reported to the server as true.
     */
    private Promise<Boolean> updatePushRecordsAsync(final String userId, final String mobileDeviceId, final String lockId, final CancellationToken cancellationToken)
    {
        return keyManager.updatePushRecordsAsync(userId, mobileDeviceId, lockId, cancellationToken)
                .asConst(true);
    }

    /**
     * Like updatePushRecordsAsync, the key manager's result is replaced by true.
     */
    private Promise<Boolean> updateRclAsync(final String userId, final String mobileDeviceId, final String lockId, final CancellationToken cancellationToken)
    {
        return keyManager.refreshRclAsync(userId, mobileDeviceId, lockId, cancellationToken)
                .asConst(true);
    }

    /* Implements NotificationManager */
    @Override
    public Promise<Void> pollForNotificationsAsync(final CancellationToken cancellationToken)
    {
        // Waits for a pending logon before reading the user list, so users added by that logon are
        // included. A failure for one user is logged and the next user is still polled. The
        // configuration update runs at the same time, and the combined promise completes after
        // both branches.
        return Async.whenAll(
        Async.firstAsync(() -> userManager.waitForPendingLogonAsync(cancellationToken)).continueAsyncOnUi(r -> Async.foreachAsync(userManager.getUsers(), user ->
                pollForNotificationsAsync(user, cancellationToken)
                        .catchOnUi(e -> {
                            net.dalsalix.mc.utils.Log.w(TAG, "Couldn't poll for notification for user " + user.getId() + ".", e);
                            return null;
                        })
                        .asConst(LoopResult.Continue))),
        configManager.updateConfigAsync(cancellationToken).asVoid())
        .asVoid();
    }
}
