package standin.mono;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the managed side of my.activity (the Xamarin MainActivity) under Robolectric: each
 * forwarded n_* call reaches the Mono stand-in, which records it, then does what the managed
 * activity's base class does, so that Android's lifecycle goes on.
 */
@Implements(my.activity.class)
public class ShadowMainActivityPeer extends ShadowActivity {

    @RealObject
    private Activity real;

    @Implementation
    protected void n_onCreate(Bundle savedInstanceState) {
        mono.android.Runtime.forward(real, "n_onCreate", savedInstanceState);
        reflector(ActivityBase.class, real).onCreate(savedInstanceState);
    }

    @Implementation
    protected void n_onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        mono.android.Runtime.forward(real, "n_onRequestPermissionsResult", requestCode, permissions, grantResults);
        reflector(ActivityBase.class, real).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Implementation
    protected void n_onNewIntent(Intent intent) {
        mono.android.Runtime.forward(real, "n_onNewIntent", intent);
        reflector(ActivityBase.class, real).onNewIntent(intent);
    }

    @Implementation
    protected void n_onStart() {
        mono.android.Runtime.forward(real, "n_onStart");
        reflector(ActivityBase.class, real).onStart();
    }

    @Implementation
    protected void n_onBackPressed() {
        mono.android.Runtime.forward(real, "n_onBackPressed");
        super.onBackPressed();
    }

    @ForType(Activity.class)
    interface ActivityBase {
        @Direct
        void onCreate(Bundle savedInstanceState);

        @Direct
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

        @Direct
        void onNewIntent(Intent intent);

        @Direct
        void onStart();
    }
}
