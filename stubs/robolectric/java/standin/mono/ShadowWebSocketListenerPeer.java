package standin.mono;

import mono.net.tpky.mc.relay.WebSocket_ListenerImplementor;
import net.dalsalix.mc.model.ValidityError;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the managed web socket listener behind WebSocket_ListenerImplementor, under
 * Robolectric: each forwarded n_* call reaches the Mono stand-in, which records it.
 */
@Implements(WebSocket_ListenerImplementor.class)
public class ShadowWebSocketListenerPeer {
    @RealObject
    private Object real;

    @Implementation
    protected void n_onConnect() {
        mono.android.Runtime.forward(real, "n_onConnect");
    }

    @Implementation
    protected void n_onDisconnect(int code, String reason) {
        mono.android.Runtime.forward(real, "n_onDisconnect", code, reason);
    }

    @Implementation
    protected void n_onError(ValidityError error) {
        mono.android.Runtime.forward(real, "n_onError", error);
    }

    @Implementation
    protected void n_onMessage(String message) {
        mono.android.Runtime.forward(real, "n_onMessage", message);
    }
}
