package standin.mono;

import android.content.Intent;

import mono.net.tpky.mc.concurrent.TapkeyContext_ActivityResultListenerImplementor;
import mono.net.tpky.mc.concurrent.TapkeyContext_PermissionResultListenerImplementor;
import net.dalsalix.mc.concurrent.TapkeyContext;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-ins for the managed listeners behind TapkeyContext's Java peers, under Robolectric: each
 * forwarded n_* call reaches the Mono stand-in, which records it.
 */
public final class ShadowTapkeyContextListenerPeers {

    private ShadowTapkeyContextListenerPeers() {
    }

    @Implements(TapkeyContext_ActivityResultListenerImplementor.class)
    public static class ActivityResult {
        @RealObject
        private Object real;

        @Implementation
        protected void n_onActivityResult(TapkeyContext sender, int resultCode, Intent data) {
            // The sender argument is not passed on, unlike the generated peer's native method,
            // which hands all of its arguments to the managed listener.
            mono.android.Runtime.forward(real, "n_onActivityResult", resultCode, data);
        }
    }

    @Implements(TapkeyContext_PermissionResultListenerImplementor.class)
    public static class PermissionResult {
        @RealObject
        private Object real;

        @Implementation
        protected void n_onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
            mono.android.Runtime.forward(real, "n_onRequestPermissionResult", requestCode, permissions, grantResults);
        }
    }
}
