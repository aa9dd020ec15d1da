package standin.kit;

import com.pritazo.linkaapikit.module.model.LockConnectionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The kit's README example: with the merchant server stand-in and a stand-in lock in range (a lock
 * of the merchant, with no keys yet), a LockConnectionService unlocks the lock by its MAC address,
 * pairing it on the way, then locks it, and prints the callbacks it received.
 */
@RunWith(RobolectricTestRunner.class)
public class KitExample {

    static final String MAC = "C0:FF:EE:00:00:01";

    @Test
    public void unlockThenLock() throws Exception {
        KitWorld world = new KitWorld();
        world.server.addLock(MAC, "merchant-a", 1);
        StandInLock lock = new StandInLock(MAC).inRange();
        KitWorld.Callbacks callbacks = new KitWorld.Callbacks(LockConnectionService.SuccessCallbacks.class,
                LockConnectionService.ErrorCallbacks.class);
        LockConnectionService service = new LockConnectionService(world.app,
                callbacks.as(LockConnectionService.SuccessCallbacks.class), callbacks.as(LockConnectionService.ErrorCallbacks.class));
        service.setLinkaMacAddress(MAC);

        service.doUnlock();
        KitWorld.until(() -> callbacks.has("onUnlock") && !lock.isConnected());
        print("doUnlock", callbacks, lock);

        KitWorld.idle(1000);
        service.doLock();
        KitWorld.until(() -> callbacks.has("onLock") && !lock.isConnected());
        print("doLock", callbacks, lock);
        world.close();
    }

    static void print(String command, KitWorld.Callbacks callbacks, StandInLock lock) {
        System.out.println(command + " on " + MAC + ", the callbacks received:");
        for (String call : callbacks.received) {
            System.out.println("  " + call);
        }
        System.out.println("  (the lock is now " + lock.state + ")");
        callbacks.received.clear();
    }
}
