package com.pritazo.linkaapikit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.kit.KitWorld.until;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;

import com.google.gson.JsonObject;
import com.pritazo.linkaapikit.module.api.LinkaAPIServiceConfig;
import com.pritazo.linkaapikit.module.api.LinkaAPIServiceResponse;
import com.pritazo.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;
import com.pritazo.linkaapikit.module.api.LinkaMerchantlockAPIServiceResponse;
import com.pritazo.linkaapikit.module.api.ResponseCallback;
import com.pritazo.linkaapikit.module.model.Linka;
import com.pritazo.linkaapikit.module.model.LinkaMerchantActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import de.greenrobot.event.EventBus;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import standin.kit.KitWorld;
import standin.kit.MerchantServer;
import standin.kit.StandInLock;

/** The merchant REST API against the merchant server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MerchantApiTest {

    static final String MAC = "C0:FF:EE:00:00:01";
    static final String ADMIN = "00112233445566778899aabbccddeeff";
    static final String MASTER = "ffeeddccbbaa99887766554433221100";

    KitWorld world;
    /**
     * JUnit creates a new instance per test, so values set on this Linka, such as batteryPercent,
     * do not carry over between tests.
     */
    Linka linka = Linka.makeLinka(MAC, MAC, "LINKA 1");

    /**
     * Either callback sets done, so waiters stop on success and on error alike; error stays 0
     * unless onError ran.
     */
    static class Answer<T> extends ResponseCallback<T> {
        Response<T> response;
        int error;
        boolean done;

        @Override
        public void onResponse(Response<T> response) {
            this.response = response;
            done = true;
        }

        @Override
        public void onError(int code, String msg) {
            error = code;
            done = true;
        }

        /**
         * Meant for calls expected to succeed: after onError, response stays null and this throws
         * a NullPointerException.
         */
        T body() {
            until(() -> done);
            return response.body();
        }
    }

    /**
     * EventBus finds onEvent by name on a public method of a public class, and every String posted
     * while registered is appended to events.
     */
    public static class ChangeListener {
        final List<String> events = new ArrayList<>();

        public void onEvent(String event) {
            events.add(event);
        }
    }

    @Before
    public void setUp() throws Exception {
        world = new KitWorld();
        // Lock number 7 is the one the 404 pairing test later asks for.
        world.server.addLock(MAC, "merchant-a", 7);
    }

    @After
    public void tearDown() {
        world.close();
    }

    @Test
    public void fetchLockReturnsKeysAndSettings() {
        // The server record is filled before fetching; the two settings set here come back on
        // setting_configuration, while volume, never set, comes back as -1.
        MerchantServer.Lock lock = world.server.locks.get(MAC);
        lock.adminKey = ADMIN;
        lock.masterKey = MASTER;
        lock.registered = true;
        lock.settings.put("audio", 3);
        lock.settings.put("lockedSleep", 600);
        Answer<LinkaMerchantlockAPIServiceResponse> answer = new Answer<>();
        LinkaMerchantAPIServiceImpl.fetch_lock(linka, answer);
        LinkaMerchantlockAPIServiceResponse.Data data = answer.body().data;
        assertTrue(data.is_key_registered);
        assertEquals(ADMIN, data.v2_access_key_admin_2);
        assertEquals(MASTER, data.access_key_master_2);
        assertEquals(3, data.setting_configuration.audio);
        assertEquals(600, data.setting_configuration.lockedSleep);
        assertEquals(-1, data.setting_configuration.volume);
    }

    @Test
    public void registeredKeysAreFetchedLater() {
        Answer<LinkaAPIServiceResponse.GenMasterKeyResponse> generated = new Answer<>();
        LinkaMerchantAPIServiceImpl.gen_master_key(linka, generated);
        LinkaAPIServiceResponse.GenMasterKeyResponse.Data keys = generated.body().data;
        assertEquals(StandInLock.FACTORY_MK1, keys.access_key_origin);

        Answer<LinkaMerchantlockAPIServiceResponse> registered = new Answer<>();
        // access_key_master is registered in the admin slot, so the later fetch must return it as
        // v2_access_key_admin_2.
        LinkaMerchantAPIServiceImpl.register_new_lock_keys(linka, keys.access_key_master, keys.access_key_master_2, registered);
        assertTrue(registered.body().data.is_key_registered);

        Answer<LinkaMerchantlockAPIServiceResponse> fetched = new Answer<>();
        LinkaMerchantAPIServiceImpl.fetch_lock(linka, fetched);
        assertEquals(keys.access_key_master, fetched.body().data.v2_access_key_admin_2);
        assertEquals(keys.access_key_master_2, fetched.body().data.access_key_master_2);
    }

    @Test
    public void badAccessTokenIsError504() {
        // Re-initialising with an unknown token makes the fetch fail; only done and error are read
        // because body() would throw on an error reply.
        LinkaAPIServiceConfig.init(world.app, world.server.url(), "not-a-token");
        Answer<LinkaMerchantlockAPIServiceResponse> answer = new Answer<>();
        LinkaMerchantAPIServiceImpl.fetch_lock(linka, answer);
        until(() -> answer.done);
        assertEquals(504, answer.error);
    }

    @Test
    public void pairingALockTheServerDoesNotKnowGetsTheServersCode() {
        KitWorld.Callbacks callbacks = new KitWorld.Callbacks(LinkaMerchantAPIServiceImpl.LinkaMerchantAPICallbacks.class);
        // This MAC was never added to the server, and the last recorded callback must end with
        // false, true and code 507.
        LinkaMerchantAPIServiceImpl.tryPreparePairingUpV2("C0:FF:EE:00:00:09", callbacks.as(LinkaMerchantAPIServiceImpl.LinkaMerchantAPICallbacks.class));
        until(() -> callbacks.has("callback"));
        assertTrue(callbacks.received.get(callbacks.received.size() - 1).endsWith(", false, true, 507]"));
    }

    @Test
    public void pairingAgainstAServerThatAnswers404GetsTheCode() {
        // Stripping api/ from the URL points the client at paths the server answers with 404.
        LinkaAPIServiceConfig.init(world.app, world.server.url().replace("api/", ""), MerchantServer.TOKEN);
        KitWorld.Callbacks callbacks = new KitWorld.Callbacks(LinkaMerchantAPIServiceImpl.LinkaMerchantAPICallbacks.class);
        LinkaMerchantAPIServiceImpl.tryPreparePairingUpV2(MAC, callbacks.as(LinkaMerchantAPIServiceImpl.LinkaMerchantAPICallbacks.class));
        LinkaMerchantAPIServiceImpl.pairUpWithLockNumber(7, callbacks.as(LinkaMerchantAPIServiceImpl.LinkaMerchantAPICallbacks.class));
        // One callback is expected from each of the two entry points, and both must carry 404.
        until(() -> callbacks.received.stream().filter(call -> call.startsWith("callback")).count() == 2);
        assertTrue(callbacks.received.stream().filter(call -> call.startsWith("callback")).allMatch(call -> call.endsWith(", false, true, 404]")));
    }

    @Test
    public void adminKeyWriteThatCannotStartIsReportedOnce() {
        StandInLock lock = new StandInLock(MAC).inRange();
        KitWorld.Callbacks callbacks = new KitWorld.Callbacks(LinkaMerchantAPIServiceImpl.LinkaMerchantAPICallbacks.class);
        LinkaMerchantAPIServiceImpl.tryPreparePairingUpV2(MAC, callbacks.as(LinkaMerchantAPIServiceImpl.LinkaMerchantAPICallbacks.class));
        until(lock::isConnected);
        // The lock takes the first key and goes out of range before the server has registered them.
        synchronized (world.server) {
            // These waits and the simulated GATT disconnect all run while this thread holds the
            // server's monitor.
            until(() -> !lock.hasFactoryKeys());
            KitWorld.idle(500);
            shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED);
            KitWorld.idle(500);
        }
        // The long idle gives any further callbacks time to arrive, so the count of exactly one
        // result, ending in 606, is meaningful.
        KitWorld.idle(15000);
        List<String> results = callbacks.received.stream().filter(call -> call.startsWith("callback")).collect(Collectors.toList());
        assertEquals(1, results.size());
        assertTrue(results.get(0).endsWith(", false, true, 606]"));
    }

    @Test
    public void activityReachesTheServerAndTheEventBus() {
        ChangeListener listener = new ChangeListener();
        // Registering only around the save call limits events to what saveLinkaMerchantActivity
        // posts before it returns.
        EventBus.getDefault().register(listener);
        linka.batteryPercent = 64;
        LinkaMerchantActivity.saveLinkaMerchantActivity(linka, LinkaMerchantActivity.LinkaActivityType.isLocked);
        EventBus.getDefault().unregister(listener);
        assertEquals(List.of(LinkaMerchantActivity.LINKA_ACTIVITY_ON_CHANGE), listener.events);

        // The server post arrives later, so it is awaited separately; the isLocked type is sent as
        // status 4 with description Locked.
        until(() -> world.server.activities.size() == 1);
        JsonObject activity = world.server.activities.get(0);
        assertEquals(MAC, activity.get("lock_serial_no").getAsString());
        assertEquals(64, activity.get("battery_percent").getAsInt());
        assertEquals(4, activity.get("linka_activity_status").getAsInt());
        assertEquals("Locked", activity.get("msg_desc").getAsString());
    }

    @Test
    public void keyfobGetReturnsItsIds() {
        // major and minor are stored as ints but come back as the strings "7" and "9".
        MerchantServer.Keyfob keyfob = new MerchantServer.Keyfob();
        keyfob.uuid = "12345678-9abc-def0-0011-223344556677";
        keyfob.major = 7;
        keyfob.minor = 9;
        world.server.keyfobs.put("A1:B2:C3:D4:E5:F6", keyfob);
        final List<LinkaAPIServiceResponse.GetKeyfobResponse.Data> got = new ArrayList<>();
        LinkaMerchantAPIServiceImpl.keyfob_get("A1:B2:C3:D4:E5:F6", new Callback<LinkaAPIServiceResponse.GetKeyfobResponse>() {
            @Override
            public void onResponse(Call<LinkaAPIServiceResponse.GetKeyfobResponse> call, Response<LinkaAPIServiceResponse.GetKeyfobResponse> response) {
                got.add(response.body().data);
            }

            @Override
            public void onFailure(Call<LinkaAPIServiceResponse.GetKeyfobResponse> call, Throwable t) {
            }
        });
        until(() -> !got.isEmpty());
        assertEquals(keyfob.uuid, got.get(0).uuid);
        assertEquals("7", got.get(0).major);
        assertEquals("9", got.get(0).minor);
        assertEquals("A1:B2:C3:D4:E5:F6", got.get(0).mac_address);
    }
}
