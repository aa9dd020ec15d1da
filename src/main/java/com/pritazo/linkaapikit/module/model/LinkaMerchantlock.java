/*
 * Obtains a lock's access keys from the merchant API and, when the server holds no usable key,
 * puts new keys onto the lock over Bluetooth. createAccessKey fetches the lock and either returns
 * the stored key, bonds the lock on a 507 error, or generates a master key. Generation pairs with
 * the lock, waits 1.5 s, writes the master key, registers the keys with the server, writes the
 * admin key and deinitializes the controller before it reports. Each stage is a small callback
 * class that holds the stage before it, so later stages reach the context, controller and caller
 * callback through that chain. Every outcome reaches the caller's onObtain with a numeric code, 0
 * for success, and the three static flags tie the two timeouts to the write results.
 */
package com.pritazo.linkaapikit.module.model;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockCommandUtil;
import com.pritazo.linkaapikit.module.api.LinkaAPIServiceConfig;
import com.pritazo.linkaapikit.module.api.LinkaAPIServiceResponse;
import com.pritazo.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;
import com.pritazo.linkaapikit.module.api.LinkaMerchantlockAPIServiceResponse;
import com.pritazo.linkaapikit.module.api.ResponseCallback;
import com.pritazo.linkaapikit.module.api.SettingConfiguration;
import com.pritazo.linkaapikit.module.helpers.LogHelper;
import com.pritazo.linkaapikit.module.widget.LockPairingController;
import com.pritazo.linkaapikit.module.widget.LockSetEncryptionKeyLogic;
import com.pritazo.linkaapikit.module.widget.LocksController;

import retrofit2.Response;

public class LinkaMerchantlock {

    static String TAG = "LinkaMerchantlock";
    /**
     * Class-wide, like the two flags below, so two provisioning runs at once would share and
     * overwrite the same value.
     */
    static boolean writingKey = false;
    /**
     * Set when the master key write starts and cleared when its result arrives; the 24 s timeout
     * in pairLockWithKey reports 601 only while this is still true.
     */
    static boolean pairingActive = false;
    /**
     * Set by that 24 s timeout so that a master key result arriving late is dropped by
     * SetEncryptionKeyCallback instead of reporting a second outcome.
     */
    static boolean pairingAborted = false;

    /**
     * Key set for one lock: every string starts empty, never null, and stays empty unless the code
     * that fills it has a value, while settingConfiguration stays null unless the server sends
     * one.
     */
    public static class LinkaMerchantlockAccessKey {
        String adminKey;
        String masterKey;
        String originKey; //V1
        String originKeyV2;
        String adminKey2;
        String v2AdminKey2;

        public SettingConfiguration settingConfiguration;

        public LinkaMerchantlockAccessKey() {
            adminKey = "";
            masterKey = "";
            originKey = "";
            originKeyV2 = "";
            adminKey2 = "";
            v2AdminKey2 = "";
        }

        public String getV2_AdminKey_2(){
            return  v2AdminKey2;
        }

        public String getAdminKey_2(){
            return this.adminKey2;
        }

        public String getMasterKey(){
            return this.masterKey;
        }

        /**
         * Copies only the four server fields that are non-null, so adminKey, originKey and
         * originKeyV2 stay empty in keys built here; data itself must not be null because it is
         * dereferenced at once.
         */
        public static LinkaMerchantlockAccessKey makeLinkaMerchantlockAccessKey(LinkaMerchantlockAPIServiceResponse.Data data) {
            LinkaMerchantlockAccessKey key = new LinkaMerchantlockAccessKey();
            if(data.access_key_admin_2 != null){
                key.adminKey2 = data.access_key_admin_2;
            }

            if(data.v2_access_key_admin_2 != null){
                key.v2AdminKey2 = data.v2_access_key_admin_2;
            }

            if(data.setting_configuration != null){
                key.settingConfiguration = data.setting_configuration;
            }

            if(data.access_key_master_2 != null){
                key.masterKey =data. access_key_master_2;
            }

            return key;
        }
    }

    /**
     * Single result channel for every path: on failure key is null and status false, and error
     * carries the stage code (600, 601, 605 to 610, 629 to 631) or an HTTP or API code; isbond is
     * true in every call made here.
     */
    public interface KeyObtainCallback {
        void onObtain(LinkaMerchantlockAccessKey key, boolean status, boolean isbond, int error);
    }

    /**
     * Same as KeyObtainCallback, but also hands back the Linka built from the lock's serial
     * number.
     */
    public interface LinkaKeyObtainCallback {
        void onObtain(Linka linka, LinkaMerchantlockAccessKey key, boolean status, boolean isbond, int error);
    }

    /**
     * First stage after gen_master_key: on a checked response it maps the returned keys and starts
     * Bluetooth pairing; 600 means check rejected the response and -1 means a transport error.
     */
    static class MasterKeyCallback extends ResponseCallback<LinkaAPIServiceResponse.GenMasterKeyResponse> {

        final Context context;
        final Linka linka;
        final KeyObtainCallback keyCallback;

        MasterKeyCallback(Context context, Linka linka, KeyObtainCallback keyCallback) {
            this.context = context;
            this.linka = linka;
            this.keyCallback = keyCallback;
        }

        @Override
        public void onResponse(Response<LinkaAPIServiceResponse.GenMasterKeyResponse> response) {
            if (LinkaMerchantAPIServiceImpl.check(response, false, context)) {
                LinkaMerchantlockAccessKey key = new LinkaMerchantlockAccessKey();
                LinkaAPIServiceResponse.GenMasterKeyResponse.Data data = response.body().data;

                // The server's access_key_master becomes the admin key and access_key_master_2 the
                // master key; pairLockWithKey may swap the two again, depending on the lock's slot
                // ids.
                key.adminKey = data.access_key_master;

                key.masterKey = data.access_key_master_2;
                key.originKey = data.access_key_origin;
                key.originKeyV2 = data.access_key_origin_v2;

                // A new controller is built for each attempt, and PairingCallback carries this
                // callback and the key forward so later stages can reach context, linka and the
                // caller.
                LockPairingController pairingController = new LockPairingController(context, linka,
                        LocksController.getInstance().lockBLEServiceProxy,
                        new PairingCallback(this, key));
                pairingController.initialize(true);
            } else {
                keyCallback.onObtain(null, false, true, 600);
            }
        }

        @Override
        public void onError(int code, String msg) {
            keyCallback.onObtain(null, false, true, -1);
        }
    }

    /**
     * Pairing result handler: success goes on to the key writes, failure reports 608, and a key
     * CRC mismatch goes to the server's fix_keys call instead of any key write.
     */
    static class PairingCallback implements LockPairingController.PairingListener {

        final MasterKeyCallback masterKeyCallback;
        final LinkaMerchantlockAccessKey key;

        PairingCallback(MasterKeyCallback masterKeyCallback, LinkaMerchantlockAccessKey key) {
            this.masterKeyCallback = masterKeyCallback;
            this.key = key;
        }

        @Override
        public void onPaired(final LockPairingController controller) {
            // Wait 1.5 seconds before writing the keys to the lock
            final Handler handler = new Handler();
            // The no-argument Handler posts to the calling thread's Looper, so this callback must
            // run on a thread that has one.
            handler.postDelayed(new PairingDelayRunnable(this, controller), 1500);
        }

        @Override
        public void onPairingFailed() {
            masterKeyCallback.keyCallback.onObtain(null, false, true, 608);
        }

        @Override
        public void onKeyCrcError(short crc) {
            fixKeysWithCrc(masterKeyCallback.context, crc, masterKeyCallback.linka, masterKeyCallback.keyCallback);
        }
    }

    static class PairingDelayRunnable implements Runnable {

        final PairingCallback pairingCallback;
        final LockPairingController controller;

        PairingDelayRunnable(PairingCallback pairingCallback, LockPairingController controller) {
            this.pairingCallback = pairingCallback;
            this.controller = controller;
        }

        @Override
        public void run() {
            final MasterKeyCallback masterKeyCallback = pairingCallback.masterKeyCallback;
            pairLockWithKey(masterKeyCallback.context, controller, masterKeyCallback.linka, masterKeyCallback.keyCallback, pairingCallback.key);
        }
    }

    /**
     * Result of the master key write started in pairLockWithKey; it also holds the possibly
     * swapped key strings that the admin key stage writes next.
     */
    static class SetEncryptionKeyCallback implements LockSetEncryptionKeyLogic.ResultListener {

        final Handler timeoutHandler;
        final Runnable timeoutRunnable;
        final Context context;
        final Linka linka;
        final LinkaMerchantlockAccessKey key;
        final LockPairingController controller;
        final KeyObtainCallback keyCallback;
        final String masterKeyValue;
        final String adminKeyValue;

        SetEncryptionKeyCallback(Handler timeoutHandler, Runnable timeoutRunnable, Context context, Linka linka, LinkaMerchantlockAccessKey key, LockPairingController controller, KeyObtainCallback keyCallback, String masterKeyValue, String adminKeyValue) {
            this.timeoutHandler = timeoutHandler;
            this.timeoutRunnable = timeoutRunnable;
            this.context = context;
            this.linka = linka;
            this.key = key;
            this.controller = controller;
            this.keyCallback = keyCallback;
            this.masterKeyValue = masterKeyValue;
            this.adminKeyValue = adminKeyValue;
        }

        @Override
        public void onResult(boolean success) {
            // After the 24 s timeout has reported 601 and deinitialized the controller, a late
            // result is dropped so the caller is not notified twice.
            if (pairingAborted) return;
            pairingActive = false;
            // Clearing pairingActive and removing the timeout together keep 601 from firing once a
            // result has been handled.
            timeoutHandler.removeCallbacks(timeoutRunnable);

            if (success) {
                // Keys are registered with the server before the admin key is written, and the
                // server's reply arrives at KeyObtainListener.
                registerNewLockKeys(context, linka, key, new KeyObtainListener(this));
            } else {
                controller.deinitialize(null);
                // 607: the lock rejected the master key write.
                keyCallback.onObtain(null, false, true, 607);
            }
        }
    }

    /**
     * Receives the registration reply and writes the admin key. registerNewLockKeys passes a null
     * key both for a rejected response and for a transport error, so either one becomes 609 here
     * and the HTTP code does not reach the caller.
     */
    static class KeyObtainListener implements KeyObtainCallback {

        final SetEncryptionKeyCallback setEncryptionKeyCallback;

        KeyObtainListener(SetEncryptionKeyCallback setEncryptionKeyCallback) {
            this.setEncryptionKeyCallback = setEncryptionKeyCallback;
        }

        @Override
        public void onObtain(LinkaMerchantlockAccessKey key, boolean success, boolean isbond, int error) {

            if (key == null) {
                setEncryptionKeyCallback.controller.deinitialize(null);
                setEncryptionKeyCallback.keyCallback.onObtain(null, false, true, 609);
                return;
            }

            // Set before the timeout is posted, so KeyTimeoutRunnable reports 610 only while this
            // write is outstanding. EncryptionKeyResultCallback, or a write that does not start,
            // clears it.
            writingKey = true;
            final Handler timeoutHandler = new Handler();
            Runnable timeoutRunnable = new KeyTimeoutRunnable(this);
            // 10 s limit for the admin key write, separate from the 24 s pairing timeout, which
            // was already cancelled before registration.
            timeoutHandler.postDelayed(timeoutRunnable, 1000 * 10);

            // Both slot ids are read before any write. adminKeyId is used once the admin key write
            // succeeds.
            int adminKeyId = setEncryptionKeyCallback.controller.lockControllerBundle.queue.getAdminKeyId();
            int masterKeyId =  setEncryptionKeyCallback.controller.lockControllerBundle.queue.getMasterKeyId();

            //enqueue MasterKey and AdminKey into BLE Queue
            setEncryptionKeyCallback.controller.lockControllerBundle.enqueueWrite(LockCommandUtil.parseKey(setEncryptionKeyCallback.masterKeyValue),
                    masterKeyId, LockCommandUtil.Privilege.PRIV_ADMIN);

            // A false return means the write never started, so no result callback will arrive and
            // this branch has to clear the flag, cancel the timeout and report 606 itself.
            if (!setEncryptionKeyCallback.controller.doAction_SetEncryptionKey(LockCommandUtil.parseKey(setEncryptionKeyCallback.adminKeyValue),
                    new EncryptionKeyResultCallback(this, timeoutHandler, timeoutRunnable, adminKeyId, key, success))) {
                writingKey = false;
                timeoutHandler.removeCallbacks(timeoutRunnable);
                setEncryptionKeyCallback.controller.deinitialize(null);
                setEncryptionKeyCallback.keyCallback.onObtain(null, false, true, 606);
            }
        }
    }

    /**
     * Runs after 10 s and deinitializes and reports 610 only if neither the result callback nor
     * the 606 branch has cleared writingKey.
     */
    static class KeyTimeoutRunnable implements Runnable {

        final KeyObtainListener keyObtainListener;

        KeyTimeoutRunnable(KeyObtainListener keyObtainListener) {
            this.keyObtainListener = keyObtainListener;
        }

        @Override
        public void run() {
            if (writingKey) {
                keyObtainListener.setEncryptionKeyCallback.controller.deinitialize(null);
                keyObtainListener.setEncryptionKeyCallback.keyCallback.onObtain(null, false, true, 610);
            }
        }
    }

    /**
     * Result of the admin key write: the success field is the registration's success flag, passed
     * to the caller at the end, and the onResult parameter of the same name hides it and carries
     * the write result.
     */
    static class EncryptionKeyResultCallback implements LockSetEncryptionKeyLogic.ResultListener {

        final KeyObtainListener keyObtainListener;
        final Handler timeoutHandler;
        final Runnable timeoutRunnable;
        final int adminKeyId;
        final LinkaMerchantlockAccessKey key;
        final boolean success;

        EncryptionKeyResultCallback(KeyObtainListener keyObtainListener, Handler timeoutHandler, Runnable timeoutRunnable, int adminKeyId, LinkaMerchantlockAccessKey key, boolean success) {
            this.keyObtainListener = keyObtainListener;
            this.timeoutHandler = timeoutHandler;
            this.timeoutRunnable = timeoutRunnable;
            this.adminKeyId = adminKeyId;
            this.key = key;
            this.success = success;
        }

        @Override
        public void onResult(boolean success) {
            // Cleared before the timeout is removed, so KeyTimeoutRunnable reports nothing for
            // this write.
            writingKey = false;
            timeoutHandler.removeCallbacks(timeoutRunnable);

            if (success) {
                SetEncryptionKeyCallback setEncryptionKeyCallback = keyObtainListener.setEncryptionKeyCallback;
                // Queues the admin key for the slot id read before the writes, and only after the
                // lock has accepted it.
                setEncryptionKeyCallback.controller.lockControllerBundle.enqueueWrite(
                        LockCommandUtil.parseKey(setEncryptionKeyCallback.adminKeyValue),
                        adminKeyId,
                        LockCommandUtil.Privilege.PRIV_ADMIN);

                // Success is reported only once deinitialization completes, through
                // DeinitializeCallback with error 0.
                setEncryptionKeyCallback.controller.deinitialize(new DeinitializeCallback(this));
            } else {
                keyObtainListener.setEncryptionKeyCallback.controller.deinitialize(null);
                // 605: the lock rejected the admin key write.
                keyObtainListener.setEncryptionKeyCallback.keyCallback.onObtain(null, false, true, 605);
            }
        }
    }

    /**
     * Last stage: gives the caller the key built from the registration reply, not the one
     * generated at the start.
     */
    static class DeinitializeCallback implements LockPairingController.DeinitListener {

        final EncryptionKeyResultCallback encryptionKeyResultCallback;

        DeinitializeCallback(EncryptionKeyResultCallback encryptionKeyResultCallback) {
            this.encryptionKeyResultCallback = encryptionKeyResultCallback;
        }

        @Override
        public void onDeinitialized() {
            EncryptionKeyResultCallback callback = encryptionKeyResultCallback;
            SetEncryptionKeyCallback setEncryptionKeyCallback = callback.keyObtainListener.setEncryptionKeyCallback;
            setEncryptionKeyCallback.keyCallback.onObtain(callback.key, callback.success, true, 0);
        }
    }

    /**
     * Looks a lock up by number. Only a registered, unrevoked key counts as success; anything else
     * yields -1. A response that check rejects yields its HTTP status code.
     */
    public static void fetch_lock_by_number(int lockNumber, final LinkaKeyObtainCallback keyCallback){
        LinkaMerchantAPIServiceImpl.fetch_lock_by_number(lockNumber, new ResponseCallback<LinkaMerchantlockAPIServiceResponse>() {
            @Override
            public void onResponse(Response<LinkaMerchantlockAPIServiceResponse> response) {
                if (LinkaMerchantAPIServiceImpl.check(response, false, null)) {
                    LinkaMerchantlockAPIServiceResponse  body = response.body();
                    if (body.data != null && body.data.setting_configuration != null) {
                        Log.e("setting_configuration", String.valueOf(body.data.setting_configuration.audio));
                    }
                    LinkaMerchantlockAPIServiceResponse.Data data = body.data;
                    if (data != null && data.is_key_registered && !data.is_key_revoked) {

                        LinkaMerchantlockAccessKey key = LinkaMerchantlockAccessKey.makeLinkaMerchantlockAccessKey(data);
                        // Both identifier arguments take the server's lock_serial_no, and the name
                        // is always "LINKA 1".
                        Linka mLinka = Linka.makeLinka(response.body().data.lock_serial_no, response.body().data.lock_serial_no, "LINKA 1");
                        Log.e(TAG, "error = 0");
                        keyCallback.onObtain(mLinka, key, true, true, 0);
                        return;
                    }
                    Log.e(TAG, "error = -1");
                    keyCallback.onObtain(null, null, false, true, -1);
                } else {
                    keyCallback.onObtain(null, null, false, true, response.code());
                }
            }

            @Override
            public void onError(int code, String msg) {
                // Both branches forward the error code unchanged, 507 included.
                if (code == 507) {
                    keyCallback.onObtain(null, null, false, true, code);
                } else {
                    keyCallback.onObtain(null, null, false, true, code);
                }
            }
        });
    }

    /**
     * Reuses a registered, unrevoked key when the server has one. Otherwise, including when data
     * is null, a new master key is generated and written to the lock. 507 triggers bonding only
     * when bondOnNotFound is true; a response that check rejects yields its HTTP status code.
     */
    public static void createAccessKey(final Linka linka, final boolean bondOnNotFound, final KeyObtainCallback keyCallback) {
        LinkaMerchantAPIServiceImpl.fetch_lock(linka, new ResponseCallback<LinkaMerchantlockAPIServiceResponse>() {
            @Override
            public void onResponse(Response<LinkaMerchantlockAPIServiceResponse> response) {
                if (LinkaMerchantAPIServiceImpl.check(response, false, null)) {
                    LinkaMerchantlockAPIServiceResponse  body = response.body();
                    if (body.data != null && body.data.setting_configuration != null) {
                        Log.e("setting_configuration", String.valueOf(body.data.setting_configuration.audio));
                    }
                    LinkaMerchantlockAPIServiceResponse.Data data = body.data;
                    if (data != null && data.is_key_registered && !data.is_key_revoked) {

                        LinkaMerchantlockAccessKey key = LinkaMerchantlockAccessKey.makeLinkaMerchantlockAccessKey(data);
                        keyCallback.onObtain(key, true, true, 0);
                        return;
                    }

                    // The application context comes from the service config because this path has
                    // no context from the caller.
                    generateMasterKey(LinkaAPIServiceConfig.getApplicationContext(), linka, keyCallback);
                } else {
                    keyCallback.onObtain(null, false, true, response.code());
                }
            }

            @Override
            public void onError(int code, String msg) {
                if (code == 507) {
                    if (bondOnNotFound) {
                        bondLockAndObtainKey(linka, keyCallback);
                    } else {
                        keyCallback.onObtain(null, false, true, code);
                    }
                } else {
                    keyCallback.onObtain(null, false, true, code);
                }
            }
        });
    }

    /**
     * Runs only after fetch_lock failed with 507 and bondOnNotFound was set. Like createAccessKey,
     * it returns a registered, unrevoked key directly and otherwise generates a master key, also
     * when the body is null; transport errors become -1 whatever their code.
     */
    static void bondLockAndObtainKey(final Linka linka, final KeyObtainCallback keyCallback) {
        LinkaMerchantAPIServiceImpl.bond_lock(linka, new ResponseCallback<LinkaMerchantlockAPIServiceResponse>() {
            @Override
            public void onResponse(Response<LinkaMerchantlockAPIServiceResponse> response) {
                if (LinkaMerchantAPIServiceImpl.check(response, false, null)) {
                    LinkaMerchantlockAPIServiceResponse body = response.body();
                    if (body != null) {
                        LinkaMerchantlockAPIServiceResponse.Data data = body.data;
                        if (data != null && data.is_key_registered && !data.is_key_revoked) {
                            LinkaMerchantlockAccessKey key = LinkaMerchantlockAccessKey.makeLinkaMerchantlockAccessKey(data);
                            keyCallback.onObtain(key, true, true, 0);
                            return;
                        }
                    }
                    generateMasterKey(LinkaAPIServiceConfig.getApplicationContext(), linka, keyCallback);
                } else {
                    keyCallback.onObtain(null, false, true, response.code());
                }
            }

            @Override
            public void onError(int code, String msg) {
                keyCallback.onObtain(null, false, true, -1);
            }
        });
    }

    /**
     * Entry to the provisioning chain; MasterKeyCallback keeps the context for its response check
     * and for the pairing controller.
     */
    static void generateMasterKey(Context context, final Linka linka, KeyObtainCallback keyCallback) {

        LinkaMerchantAPIServiceImpl.gen_master_key(linka, new MasterKeyCallback(context, linka, keyCallback));
    }

    /**
     * Sends the origin keys to the lock, then starts the master key write under a 24 s timeout; it
     * runs on the thread of the Handler that PairingCallback created.
     */
    static void pairLockWithKey(final Context context, final LockPairingController controller, final Linka linka, final KeyObtainCallback keyCallback, LinkaMerchantlockAccessKey key) {

        String masterKeyValue = key.masterKey;
        String adminKeyValue = key.adminKey;
        if (controller != null) {
            controller
                    .lockControllerBundle
                    .sendAdminPacket(
                            key.originKey,
                            key.originKeyV2,
                            controller.lockControllerBundle.active
                    );

            // A master key id of 0 swaps the roles of the two keys
            if(controller.lockControllerBundle.queue.getMasterKeyId() == 0){
                // For example, with key.adminKey A and key.masterKey M, a master id of 0 writes A
                // first as the master key and M later as the admin key, while registerNewLockKeys
                // still sends the unswapped fields.
                masterKeyValue = key.adminKey;
                adminKeyValue = key.masterKey;
            }
        }

        // Both flags are reset before the timeout is posted, so an abort left over from an earlier
        // run cannot drop this run's result.
        pairingActive = true;
        pairingAborted = false;

        final Handler handler = new Handler();
        final Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (pairingActive) {
                    pairingAborted = true;
                    controller.deinitialize(null);
                    keyCallback.onObtain(null, false, true, 601);
                }
            }
        };

        // The 24 s limit covers only the master key write, and SetEncryptionKeyCallback cancels it
        // when the result arrives.
        handler.postDelayed(timeoutRunnable, 1000 * 24);
        byte[] masterKey = LockCommandUtil.parseKey(masterKeyValue);
        LockSetEncryptionKeyLogic.ResultListener listener = new SetEncryptionKeyCallback(handler, timeoutRunnable, context, linka, key, controller, keyCallback, masterKeyValue, adminKeyValue);
        // Only the master key is parsed to bytes now; the admin key string travels in the listener
        // and is parsed when its own write starts.
        controller.doAction_SetEncryptionKey(masterKey, listener);

    }

    /**
     * Reports the key the server returns, built by makeLinkaMerchantlockAccessKey, so only its
     * admin_2, master_2 and setting fields are filled; a failure passes a null key with the HTTP
     * or error code.
     */
    static void registerNewLockKeys(final Context context, final Linka linka, LinkaMerchantlockAccessKey key, final KeyObtainCallback keyCallback) {
        LinkaMerchantAPIServiceImpl.register_new_lock_keys(linka, key.adminKey, key.masterKey, new ResponseCallback<LinkaMerchantlockAPIServiceResponse>() {
            @Override
            public void onResponse(Response<LinkaMerchantlockAPIServiceResponse> response) {
                if (LinkaMerchantAPIServiceImpl.check(response, false, context)) {
                    LinkaMerchantlockAccessKey newKey = LinkaMerchantlockAccessKey.makeLinkaMerchantlockAccessKey(response.body().data);
                    keyCallback.onObtain(newKey, true, true, 0);
                } else {
                    keyCallback.onObtain(null, false, true, response.code());
                }
            }

            @Override
            public void onError(int code, String msg) {
                keyCallback.onObtain(null, false, true, code);
            }
        });
    }

    static void fixKeysWithCrc(Context context, short keyCrc, final Linka linka, final KeyObtainCallback keyCallback) {
        /*
         * fix_keys API Call
         * 629 = fix_keys call accepted
         * 630 = fix_keys call rejected
         * 631 = Error while calling fix_keys API
         */

        String keyCrcString = Integer.toString((0xffff & (int)keyCrc));


        // keyCrcString holds the CRC as unsigned through the 0xffff mask: a raw short of -1
        // becomes 65535, while 4660 stays 4660, and the log shows both forms.
        LogHelper.e(TAG,"callFixKeysApi with crc "+keyCrc + " / "+ keyCrcString );

        // Keyed by the lock's MAC address; every outcome reports a null key and false status, even
        // 629 when the server accepts the fix, so this path never yields a key.
        LinkaMerchantAPIServiceImpl.fix_keys_server(linka.lock_mac_address, keyCrcString,new ResponseCallback<LinkaMerchantlockAPIServiceResponse>(){

            @Override
            public void onResponse(Response<LinkaMerchantlockAPIServiceResponse> response) {
                if(LinkaMerchantAPIServiceImpl.check(response, false, null)) {
                    keyCallback.onObtain(null, false, true,  629);
                    LogHelper.e(TAG, "fixKeysApi "+ 629 +" response");
                }
                else{
                    keyCallback.onObtain(null, false, true,  630);
                    LogHelper.e(TAG, "fixKeysApi "+ 630 +" response");
                }
            }

            public void onError(int code, String msg) {
                keyCallback.onObtain(null, false, true, 631);
                LogHelper.e(TAG,  "fixKeysApi error response");
            }

        });
    }


}
