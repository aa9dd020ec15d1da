/*
 * Calls the merchant server, turns its answers into callbacks, and pairs an app with a lock. Each
 * public call builds a JSON body with body(), takes the shared Retrofit proxy from service() and
 * enqueues the call. ResponseCallback users get answers through callback(), which separates server
 * answers from error codes and transport failures; raw Callback users may pass null through
 * orIgnore(). The pairing methods obtain a lock's keys through LinkaMerchantlock, then
 * makeLockController stores the admin keys on the Linka and builds an initialized LockController.
 * The proxy and its base URL are static state shared by every call.
 */
package com.pritazo.linkaapikit.module.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pritazo.linkaapikit.module.helpers.LogHelper;
import com.pritazo.linkaapikit.module.model.Linka;
import com.pritazo.linkaapikit.module.model.LinkaMerchantActivity;
import com.pritazo.linkaapikit.module.model.LinkaMerchantlock;
import com.pritazo.linkaapikit.module.widget.LockController;
import com.pritazo.linkaapikit.module.widget.LocksController;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The merchant REST API (JSON over POST, the access token in the Authorization header), and the
 * pairing that gives an app a LockController for a lock. Answers arrive on the main thread.
 */
public class LinkaMerchantAPIServiceImpl {

    static final String TAG = "LinkaMerchantAPI";

    /**
     * Retrofit proxy interface: every endpoint is a POST relative to the configured base URL, with
     * a map or an object serialized to JSON by Gson as its body.
     */
    interface LinkaMerchantAPIService {
        @POST("locks/fetch")
        Call<LinkaMerchantlockAPIServiceResponse> fetchLock(@Body Map<String, Object> body);

        @POST("locks/fetch_by_number")
        Call<LinkaMerchantlockAPIServiceResponse> fetchLockByNumber(@Body Map<String, Object> body);

        @POST("locks/bond")
        Call<LinkaMerchantlockAPIServiceResponse> bondLock(@Body Map<String, Object> body);

        @POST("locks/gen_master_key")
        Call<LinkaAPIServiceResponse.GenMasterKeyResponse> genMasterKey(@Body Map<String, Object> body);

        @POST("locks/register_keys")
        Call<LinkaMerchantlockAPIServiceResponse> registerNewLockKeys(@Body Map<String, Object> body);

        @POST("locks/fix_keys")
        Call<LinkaMerchantlockAPIServiceResponse> fixKeys(@Body Map<String, Object> body);

        @POST("locks/clear_keys")
        Call<LinkaMerchantlockAPIServiceResponse> clearKeys(@Body Map<String, Object> body);

        @POST("locks/deploy_state")
        Call<LinkaMerchantlockAPIServiceResponse> setDeployState(@Body Map<String, Object> body);

        @POST("locks/remote_unlock")
        Call<LinkaMerchantAPIServiceResponse> remoteUnlock(@Body Map<String, Object> body);

        @POST("activities")
        Call<LinkaMerchantlockAPIServiceResponse> merchantActivities(@Body LinkaMerchantActivity activity);

        @POST("errors")
        Call<LinkaMerchantlockAPIServiceResponse> merchantErrors(@Body MerchantErrors errors);

        @POST("keyfobs/get")
        Call<LinkaAPIServiceResponse.GetKeyfobResponse> keyfobGet(@Body Map<String, Object> body);

        @POST("keyfobs/assign")
        Call<LinkaAPIServiceResponse> keyfobAssign(@Body Map<String, Object> body);

        @POST("keyfobs/revoke")
        Call<LinkaAPIServiceResponse> keyfobRevoke(@Body Map<String, Object> body);
    }

    /**
     * Progress and result of the pairing methods. Phase 0 is reported when the key request starts
     * and phase 1 once a key is in hand. callback reports a failure with its error code;
     * successCallback delivers the ready LockController.
     */
    public interface LinkaMerchantAPICallbacks {
        void progressCallback(boolean progressing, int phase);

        void callback(Linka linka, boolean success, boolean networkAccess, int code);

        void successCallback(LockController lockController);
    }

    /**
     * Body of the errors endpoint; Gson sends each field under its own name, so these names are
     * the JSON keys.
     */
    public static class MerchantErrors {
        public String access_token;
        public String lock_serial_no;
        public String platform;
        public String phone;
        public String app_name;
        public String app_version;
        public String latitude;
        public String longitude;
        public String uuid;
        public String os_version;
        public String fw_version;
        public String api_version;
        public String battery_percent;
        public int code;
    }

    /**
     * The cached proxy and the base URL it was built for; both are read and replaced only inside
     * the synchronized service().
     */
    private static LinkaMerchantAPIService service;
    private static String serviceBaseUrl;

    /**
     * Builds the proxy on first use, and again whenever the configured base URL differs from the
     * one it was built for, so switching servers takes effect on the next call. It is synchronized
     * so concurrent callers cannot build two proxies or see a proxy paired with the wrong URL.
     */
    static synchronized LinkaMerchantAPIService service() {
        String baseUrl = LinkaAPIServiceConfig.getBaseUrl();
        if (service == null || !baseUrl.equals(serviceBaseUrl)) {
            final Handler mainThread = new Handler(Looper.getMainLooper());
            // The interceptor reads the access token on every request rather than when the proxy
            // is built. A changed token is therefore used without a rebuild; only a base URL
            // change forces one.
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                            .header("Authorization", "Bearer " + getAccessToken()).build()))
                    .build();
            // callbackExecutor posts every Retrofit callback to the main looper, which is why all
            // answers, onFailure included, arrive on the main thread.
            service = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .callbackExecutor(mainThread::post)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(LinkaMerchantAPIService.class);
            serviceBaseUrl = baseUrl;
        }
        return service;
    }

    public static String getAccessToken() {
        return LinkaAPIServiceConfig.getAccessToken();
    }

    /**
     * True for a successful answer with a body.
     */
    public static boolean check(Response<?> response, boolean showError, Context context) {
        // A null response, a non-2xx code or a missing body all count as failure. With showError
        // the code is logged, or the word nothing for a null response.
        boolean ok = response != null && response.isSuccessful() && response.body() != null;
        if (!ok && showError) {
            LogHelper.e(TAG, "Merchant API answered " + (response == null ? "nothing" : response.code()));
        }
        return ok;
    }

    /**
     * Turns alternating key and value arguments into a JSON body map: body("mac_address", m,
     * "deployed", true) gives {mac_address=m, deployed=true}. Keys must be Strings and the
     * argument count even, or the cast or the i + 1 index throws. A repeated key keeps its last
     * value.
     */
    private static Map<String, Object> body(Object... keysAndValues) {
        Map<String, Object> body = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return body;
    }

    /**
     * With Integer.MAX_VALUE as the threshold no HTTP code reaches it, so every server answer, 4xx
     * and 5xx included, goes to onResponse.
     */
    private static <T> Callback<T> callback(final ResponseCallback<T> responseCallback) {
        return callback(responseCallback, Integer.MAX_VALUE);
    }

    /**
     * Hands the server's answers of errorFrom and above to onError with their code, the others to
     * onResponse; onError(-1) when the server could not be reached.
     */
    private static <T> Callback<T> callback(final ResponseCallback<T> responseCallback, final int errorFrom) {
        return new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                // Example with errorFrom 500: a 404 goes to onResponse, where check() reports it
                // as a failure, while a 506 goes to onError(506, message).
                if (response.code() < errorFrom) {
                    responseCallback.onResponse(response);
                } else {
                    responseCallback.onError(response.code(), response.message());
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                // A transport failure (no network, timeout, unparseable body) gives code -1.
                // String.valueOf turns a null message into the text "null" instead of passing null
                // on.
                responseCallback.onError(-1, String.valueOf(t.getMessage()));
            }
        };
    }

    /**
     * Lets the raw-Callback endpoints accept null: the call is still sent, and its answer is
     * dropped by an empty callback.
     */
    private static <T> Callback<T> orIgnore(Callback<T> callback) {
        return callback != null ? callback : new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
            }
        };
    }

    public static void fetch_lock(Linka linka, ResponseCallback<LinkaMerchantlockAPIServiceResponse> callback) {
        // Threshold 500: the lock lookup's error codes and every other 5xx go to onError rather
        // than onResponse.
        service().fetchLock(body("mac_address", linka.lock_mac_address)).enqueue(callback(callback, 500));
    }

    public static void fetch_lock_by_number(int lockNumber, ResponseCallback<LinkaMerchantlockAPIServiceResponse> callback) {
        service().fetchLockByNumber(body("lock_number", lockNumber)).enqueue(callback(callback, 500));
    }

    public static void bond_lock(Linka linka, ResponseCallback<LinkaMerchantlockAPIServiceResponse> callback) {
        // Every answer of the bond, key, deploy and unlock calls goes to onResponse; callers use
        // check() to tell a good one.
        service().bondLock(body("mac_address", linka.lock_mac_address)).enqueue(callback(callback));
    }

    public static void gen_master_key(Linka linka, ResponseCallback<LinkaAPIServiceResponse.GenMasterKeyResponse> callback) {
        service().genMasterKey(body("mac_address", linka.lock_mac_address)).enqueue(callback(callback));
    }

    public static void register_new_lock_keys(Linka linka, String adminKey, String masterKey,
                                              ResponseCallback<LinkaMerchantlockAPIServiceResponse> callback) {
        // The lock's MAC and both new keys travel in one body.
        service().registerNewLockKeys(body("mac_address", linka.lock_mac_address, "access_key_admin", adminKey,
                "access_key_master", masterKey)).enqueue(callback(callback));
    }

    public static void fix_keys_server(String macAddress, String keyCrc, ResponseCallback<LinkaMerchantlockAPIServiceResponse> callback) {
        service().fixKeys(body("mac_address", macAddress, "key_crc", keyCrc)).enqueue(callback(callback));
    }

    public static void clear_keys_server(String macAddress, ResponseCallback<LinkaMerchantlockAPIServiceResponse> callback) {
        service().clearKeys(body("mac_address", macAddress)).enqueue(callback(callback));
    }

    public static void set_deploy_state(String macAddress, boolean deployed, ResponseCallback<LinkaMerchantlockAPIServiceResponse> callback) {
        service().setDeployState(body("mac_address", macAddress, "deployed", deployed)).enqueue(callback(callback));
    }

    public static void sdk_remote_unlock(Linka linka, ResponseCallback<LinkaMerchantAPIServiceResponse> callback) {
        // Only the answer's code matters, since its body type has no fields.
        service().remoteUnlock(body("mac_address", linka.lock_mac_address)).enqueue(callback(callback));
    }

    public static void merchant_activities(LinkaMerchantActivity activity, Callback<LinkaMerchantlockAPIServiceResponse> callback) {
        service().merchantActivities(activity).enqueue(orIgnore(callback));
    }

    public static void merchant_errors(MerchantErrors errors, Callback<LinkaMerchantlockAPIServiceResponse> callback) {
        service().merchantErrors(errors).enqueue(orIgnore(callback));
    }

    public static void keyfob_get(String keyfobMac, Callback<LinkaAPIServiceResponse.GetKeyfobResponse> callback) {
        // The key fob is looked up by its own MAC; assign sends both the fob's and the lock's MAC,
        // while revoke sends only the lock's.
        service().keyfobGet(body("mac_address", keyfobMac)).enqueue(orIgnore(callback));
    }

    public static void keyfob_assign(String keyfobMac, String lockMac, Callback<LinkaAPIServiceResponse> callback) {
        service().keyfobAssign(body("mac_address", keyfobMac, "lock_mac_address", lockMac)).enqueue(orIgnore(callback));
    }

    public static void keyfob_revoke(String lockMac, Callback<LinkaAPIServiceResponse> callback) {
        service().keyfobRevoke(body("lock_mac_address", lockMac)).enqueue(orIgnore(callback));
    }

    /**
     * Obtains the lock's access key (writing new keys to it when the server has none), then hands
     * back an initialized LockController for it.
     */
    public static void tryPreparePairingUpV2(String macAddress, final LinkaMerchantAPICallbacks callbacks) {
        // The MAC serves as both lock address and MAC, and the name is fixed. The Linka exists
        // before any server answer, so a failure can still report which lock it was.
        final Linka linka = Linka.makeLinka(macAddress, macAddress, "LINKA 1");
        callbacks.progressCallback(true, 0);
        LinkaMerchantlock.createAccessKey(linka, true, new LinkaMerchantlock.KeyObtainCallback() {
            @Override
            public void onObtain(LinkaMerchantlock.LinkaMerchantlockAccessKey key, boolean status, boolean isbond, int error) {
                // A failed key request ends here through callbacks.callback, with networkAccess
                // always true; successCallback is not called.
                if (!status) {
                    callbacks.callback(linka, false, true, error);
                    return;
                }
                callbacks.progressCallback(true, 1);
                // progressCallback(true, 1) precedes successCallback, so a listener sees phase 1
                // before it receives the controller.
                callbacks.successCallback(makeLockController(linka, key));
            }
        });
    }

    public static void pairUpWithLockNumber(int lockNumber, final LinkaMerchantAPICallbacks callbacks) {
        callbacks.progressCallback(true, 0);
        // Unlike tryPreparePairingUpV2, the Linka comes from the lookup's callback rather than
        // being built here.
        LinkaMerchantlock.fetch_lock_by_number(lockNumber, new LinkaMerchantlock.LinkaKeyObtainCallback() {
            @Override
            public void onObtain(Linka linka, LinkaMerchantlock.LinkaMerchantlockAccessKey key, boolean status, boolean isbond, int error) {
                if (!status) {
                    callbacks.callback(linka, false, true, error);
                    return;
                }
                callbacks.progressCallback(true, 1);
                callbacks.successCallback(makeLockController(linka, key));
            }
        });
    }

    static LockController makeLockController(Linka linka, LinkaMerchantlock.LinkaMerchantlockAccessKey key) {
        // The server's two admin keys are put on the Linka and stored before the controller sees
        // it. saveSettings does nothing until the Linka store is open.
        linka.setAccess_key_admin_2(key.getAdminKey_2());
        linka.setV2_access_key_admin_2(key.getV2_AdminKey_2());
        linka.saveSettings();
        // The controller shares the lockBLEServiceProxy held by the LocksController instance and
        // runs with the application context, not a caller's.
        LockController lockController = new LockController(LinkaAPIServiceConfig.getApplicationContext(), linka, null,
                LocksController.getInstance().lockBLEServiceProxy);
        // Merchant settings and the master key are assigned before initialize() runs.
        lockController.settingConfiguration = key.settingConfiguration;
        lockController.access_key_master_2 = key.getMasterKey();
        lockController.initialize();
        return lockController;
    }
}
