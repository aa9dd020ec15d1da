package net.dalsalix.mc.concurrent;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.concurrent.PromiseSource;
import com.zallevo.mobile.error.TkException;
import com.zallevo.mobile.model.TkErrorDescriptor;
import com.zallevo.mobile.utils.ObserverRegistration;

import net.dalsalix.mc.utils.Holder;

/**
 * Wraps an Activity to handle permission requests and activity results.
 */
public class TapkeyContext {
    /**
     * A listener for permission results
     */
    public interface PermissionResultListener {
        void onRequestPermissionResult(int requestCode,
                                       String[] permissions,
                                       int[] grantResults);
    }

    /**
     * A listener for Activity results
     */
    public interface ActivityResultListener {
        void onActivityResult(TapkeyContext sender, int resultCode, Intent data);
    }

    /**
     * Listeners are keyed by request code, with one per code. A later put replaces the earlier
     * listener.
     */
    private SparseArray<ActivityResultListener> activityResultListeners = new SparseArray<>();
    private SparseArray<PermissionResultListener> permissionResultListeners = new SparseArray<>();
    private Activity context;

    /**
     * Creates a new instance
     *
     * @param context The context of this task.
     */
    public TapkeyContext(Activity context) {
        this.context = context;
    }

    /**
     * If the permission is already granted, this resolves at once. Without force, it fails with
     * ShowPermissionRationale instead of requesting when Android asks for a rationale. force skips
     * that check.
     */
    public Promise<Void> checkPermissionAsync(final String permission, int requestCode, boolean force) {
        return Async.PromiseFromResult(hasPermission(permission))
                .continueAsyncOnUi(granted -> {
                    // An exception thrown in this continuation becomes a failed promise rather
                    // than escaping.
                    if (granted)
                        return Async.PromiseFromResult(null);

                    // Tell user the reason for the permission need
                    if (!force && ActivityCompat.shouldShowRequestPermissionRationale(context, permission)) {
                        // Let the caller know that the app must display information for the user about the need for the permission
                        throw new TkException(new TkErrorDescriptor(
                                "ShowPermissionRationale",
                                "has to inform user about needed permission",
                                null));
                    }

                    // Request the permission
                    return requestPermissionAsync(permission, requestCode);
                });
    }

    /**
     * Gets the Android-API Activity associated with this task.
     *
     * @return The Activity associated with this task.
     */
    public Activity getContext() {
        return context;
    }

    /**
     * Check if application has permission
     *
     * @param permission The permission to check
     * @return true if the app has the requested permission, false otherwise
     */
    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Lets an interested party know that the Activity has received a result.
     *
     * @param requestCode The request code of the result.
     * @param resultCode  The result code of the result.
     * @param data        The data of the result.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results for codes without a listener are dropped.
        ActivityResultListener activityResultListener = this.activityResultListeners.get(requestCode);

        if (activityResultListener != null) {
            activityResultListener.onActivityResult(this, resultCode, data);
        }
    }

    /**
     * Lets the TapKeyContext know about the request Permission result.
     *
     * @param requestCode  The requestCode of the request.
     * @param permissions  The permission string that were requested.
     * @param grantResults The result of the permission requests.
     */
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for codes without a listener are dropped. A null listener set through
        // setOnPermissionResultListener has the same effect.
        PermissionResultListener requestPermissionResultHandler = this.permissionResultListeners.get(requestCode);

        if (requestPermissionResultHandler != null) {
            requestPermissionResultHandler.onRequestPermissionResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Asynchronously requests a permission result.
     *
     * @param permission  The permission to request.
     * @param requestCode A request code to identify the result of the request.
     * @return A promise that completes once permission result has been received.
     */
    public Promise<Void> requestPermissionAsync(String permission, int requestCode) {

        // Asynchronously pass the permission access onto the PromiseSource
        PromiseSource<Void> promiseSource = new PromiseSource<>();

        // The requestPermissionResultHandler will be invoked with parameters from the corresponding
        // permission result intent.
        Holder<PermissionResultListener> requestPermissionResultHandler = new Holder<>();
        requestPermissionResultHandler.value = (receivedRequestCode, permissions, grantResults) -> {
            // Ignores results that arrive for other request codes.
            if (requestCode != receivedRequestCode) {
                return;
            }

            try {
                // An empty result is treated as cancellation.
                if (grantResults.length == 0) {
                    // Cancelled
                    promiseSource.trySetException(new TkException(new TkErrorDescriptor(
                            "GenericError",
                            "Request permission was canceled",
                            null
                    )));
                    return;
                }

                // Only the first entry is checked, which matches the single permission passed to
                // requestPermissions.
                if (permissions[0].equals(permission) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission has been granted. Proceed.
                    promiseSource.trySetResult(null);
                    return;
                }

                // A denial that should be explained gets its own error, so the caller can inform
                // the user and ask again.
                if (ActivityCompat.shouldShowRequestPermissionRationale(context, permission)) {
                    // Let the caller know that the app must display information for the user about the need for the permission
                    promiseSource.trySetException(new TkException(new TkErrorDescriptor(
                            "ShowPermissionRationale",
                            "has to inform user about needed permission",
                            null)));
                    return;
                }

                // User has chosen to deny the permission.
                promiseSource.trySetException(new TkException(new TkErrorDescriptor(
                        "PermissionDenied",
                        "user denied requested permission",
                        null)));
            } catch (Exception e) {
                // Any unexpected exception, such as a result with no permission names, fails the
                // promise instead of escaping.
                promiseSource.trySetException(e);
            } finally {
                // Once the promise is settled, whatever the result, the listener is removed.
                if (this.permissionResultListeners.get(requestCode) == requestPermissionResultHandler.value) {
                    // Removal happens only while this listener is still the one registered, so a
                    // newer listener for the same code is kept.
                    this.permissionResultListeners.remove(requestCode);
                }
            }
        };

        // The listener is registered before the request is issued, so the result always finds it.
        this.permissionResultListeners.put(requestCode, requestPermissionResultHandler.value);
        requestPermissions(permission, requestCode);
        return promiseSource.getPromise();
    }

    /**
     * Requests a permission result.
     *
     * @param permission  The permission to request.
     * @param requestCode A request code to identify the result of the request.
     */
    public void requestPermissions(String permission, int requestCode) {
        ActivityCompat.requestPermissions(this.context,
                new String[]{permission},
                requestCode);
    }

    /**
     * Sets the handler for the activity result of the specified request code.
     *
     * @param requestCode The request code to listen to.
     * @param handler     The handler to process the incoming Activity result.
     * @return an observer registration that needs to be cleared after the listener isn't needed anymore.
     */
    public ObserverRegistration setOnActivityResultListener(int requestCode, ActivityResultListener handler) {
        this.activityResultListeners.put(requestCode, handler);

        // The registration removes the listener only while it is still the current one. A stale
        // registration cannot remove a replacement.
        return () -> {
            if (this.activityResultListeners.get(requestCode) == handler) {
                this.activityResultListeners.remove(requestCode);
            }
        };
    }

    /**
     * Sets the handler to process an incoming permission result. The handler can be null.
     *
     * @param requestCode The request code to listen to.
     * @param handler     The handler to process the incoming permission result, or null to clear it.
     */
    public void setOnPermissionResultListener(int requestCode, PermissionResultListener handler) {
        // Passing null makes results for this code get dropped, and it also replaces any listener
        // left by requestPermissionAsync.
        this.permissionResultListeners.put(requestCode, handler);
    }

    public boolean shouldShowRequestPermissionRationale(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(context, permission);
    }

    /**
     * Listeners receive results only once the Activity forwards them to onActivityResult here.
     */
    public void startActivityForResult(Intent intent, int requestCode) {
        this.context.startActivityForResult(intent, requestCode);
    }
}
