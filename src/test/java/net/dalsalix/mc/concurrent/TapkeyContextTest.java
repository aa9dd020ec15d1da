/*
 * Checks that TapkeyContext, built on a launched activity, turns permission requests into promises
 * settled by the matching onRequestPermissionResult call, and forwards activity results only to
 * the listener registered for their request code.
 */
package net.dalsalix.mc.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.error.TkException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mono.net.tpky.mc.concurrent.TapkeyContext_ActivityResultListenerImplementor;
import testing.Await;

@RunWith(RobolectricTestRunner.class)
public class TapkeyContextTest {

    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;

    @Test
    public void permissionRequestSettlesWithTheHandedResult() {
        Activity activity = Robolectric.buildActivity(my.activity.class).create().get();
        TapkeyContext context = new TapkeyContext(activity);

        Promise<Void> granted = context.requestPermissionAsync(LOCATION, 7);
        // The request reaches the activity with the request code the caller passed.
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        context.onRequestPermissionResult(7, new String[]{LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // A granted result for code 7 settles that request's promise with null.
        assertNull(Await.result(granted));

        Promise<Void> denied = context.requestPermissionAsync(LOCATION, 8);
        context.onRequestPermissionResult(8, new String[]{LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        // A denied result fails the promise with a TkException whose error code is
        // PermissionDenied.
        assertEquals("PermissionDenied", ((TkException) Await.failure(denied)).getErrorCode());
    }

    @Test
    public void activityResultReachesTheListenerOfItsRequestCode() {
        Activity activity = Robolectric.buildActivity(my.activity.class).create().get();
        TapkeyContext context = new TapkeyContext(activity);
        context.setOnActivityResultListener(5, new TapkeyContext_ActivityResultListenerImplementor());

        // No listener is registered for code 6, so this result must not be forwarded.
        context.onActivityResult(6, Activity.RESULT_CANCELED, null);
        context.onActivityResult(5, Activity.RESULT_OK, new Intent("done"));

        String forwarded = "n_onActivityResult mono.net.tpky.mc.concurrent.TapkeyContext_ActivityResultListenerImplementor ";
        // RESULT_OK is -1 in Android, so the forwarded entry lists -1 followed by the intent.
        assertTrue(mono.android.Runtime.received().contains(forwarded + "[-1, Intent { act=done }]"));
        // RESULT_CANCELED is 0; no forwarded entry starting with 0 shows the code 6 result was
        // dropped.
        assertTrue(mono.android.Runtime.received().stream().noneMatch(l -> l.startsWith(forwarded + "[0")));
    }
}
