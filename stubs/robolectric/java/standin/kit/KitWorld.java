package standin.kit;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.pritazo.linkaapikit.module.api.LinkaAPIServiceConfig;
import com.pritazo.linkaapikit.module.model.Linka;
import com.pritazo.linkaapikit.module.model.LinkaRoomDatabase;
import com.pritazo.linkaapikit.module.widget.LocksController;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Stand-in surroundings for the merchant-lock kit under Robolectric: a phone with Bluetooth LE on
 * and its permissions granted, the merchant server stand-in, and the kit pointed at it. The kit's
 * singletons are dropped first, as a fresh app would start.
 */
public class KitWorld {

    public final Application app;
    public final MerchantServer server;

    public KitWorld() throws IOException {
        LinkaRoomDatabase database = (LinkaRoomDatabase) clearField(LinkaRoomDatabase.class, "instance", null);
        if (database != null) {
            database.close();
        }
        clearField(LocksController.class, "instance", null);
        clearField(Linka.LinkaDaoHolder.class, "dao", Linka.mlinkaDao);
        LocksController.currentLockController = null;
        StandInLock.clear();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        server = new MerchantServer();
        LinkaAPIServiceConfig.init(app, server.url(), MerchantServer.TOKEN);
    }

    /**
     * Takes the place of an app's callbacks for the kit: each call is recorded by its name and
     * arguments.
     */
    public static class Callbacks {
        public final List<String> received = Collections.synchronizedList(new ArrayList<>());
        private final Object proxy;

        public Callbacks(Class<?>... types) {
            proxy = Proxy.newProxyInstance(KitWorld.class.getClassLoader(), types, (self, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? self == args[0]
                            : method.getName().equals("hashCode") ? System.identityHashCode(self) : "Callbacks";
                }
                received.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                return null;
            });
        }

        public <T> T as(Class<T> type) {
            return type.cast(proxy);
        }

        public boolean has(String call) {
            synchronized (received) {
                return received.stream().anyMatch(c -> c.equals(call) || c.startsWith(call + "["));
            }
        }
    }

    public void close() {
        server.stop();
    }

    /**
     * Runs the main looper, its clock in 10 ms steps, until done holds; the merchant server's
     * answers come in between, on real time. Fails after 60 s of the looper's time.
     */
    public static void until(BooleanSupplier done) {
        for (int step = 0; !done.getAsBoolean(); step++) {
            if (step == 6000) {
                throw new AssertionError("not done after 60 s");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the looper's clock run for this long. */
    public static void idle(long millis) {
        long end = android.os.SystemClock.uptimeMillis() + millis;
        until(() -> android.os.SystemClock.uptimeMillis() >= end);
    }

    /** Clears a field of the kit (static when owner is null) and returns what it held. */
    private static Object clearField(Class<?> type, String field, Object owner) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            Object old = f.get(owner);
            f.set(owner, null);
            return old;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
