/*
 * Launches the activity through create, start and resume, and checks in the list that
 * mono.android.Runtime.received() returns that its register and activate entries, its lifecycle
 * callbacks, the construction of an InputEntryRenderer and a back press were each recorded.
 */
package my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import talrivik.InputEntryRenderer;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest {

    @Test
    public void launchRegistersActivatesAndForwardsLifecycle() {
        Activity activity = Robolectric.buildActivity(activity.class).create().start().resume().get();
        new InputEntryRenderer(activity);

        List<String> received = mono.android.Runtime.received();
        assertTrue(received.contains("register movelo.Android.MainActivity, movelo.Android <- my.activity"));
        assertTrue(received.contains("activate movelo.Android.MainActivity, movelo.Android [] my.activity"));
        int create = received.lastIndexOf("n_onCreate my.activity [null]");
        assertTrue(create >= 0);
        // The onStart entry must sit directly after the last onCreate entry, so nothing else may
        // be recorded between the two callbacks.
        assertEquals(create + 1, received.lastIndexOf("n_onStart my.activity []"));
        assertTrue(received.contains("activate movelo.Android.Presentation.Views.InputEntryRenderer, movelo.Android"
                + " [Android.Content.Context, Mono.Android] talrivik.InputEntryRenderer"));

        activity.onBackPressed();
        assertTrue(mono.android.Runtime.received().contains("n_onBackPressed my.activity []"));
        // The back press is recorded and still finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
