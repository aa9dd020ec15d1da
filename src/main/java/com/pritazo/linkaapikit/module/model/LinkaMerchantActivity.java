/*
 * Builds lock-event and error reports from a Linka's current state and hands them to the merchant
 * API service. Both public save methods first read the last known location, write it onto the
 * Linka as strings (empty when both coordinates are 0), then fill an outgoing record from the lock
 * and device. Activity reports also get a readable message, an alarm flag chosen by activity type,
 * and an EventBus post of LINKA_ACTIVITY_ON_CHANGE before the request is handed off. Both report
 * kinds share one static callback, and the helper methods supply the device, app name and app
 * version text for error reports.
 */
package com.pritazo.linkaapikit.module.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;

import com.pritazo.linkaapikit.module.api.LinkaAPIServiceConfig;
import com.pritazo.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;
import com.pritazo.linkaapikit.module.api.LinkaMerchantlockAPIServiceResponse;

import de.greenrobot.event.EventBus;

import java.io.Serializable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One activity report; sendLinkaMerchantActivity sets its public snake_case fields and passes the
 * whole object to the merchant API.
 */
public class LinkaMerchantActivity implements Serializable {
    public static final String LINKA_ACTIVITY_ON_CHANGE = "LINKA_ACTIVITY_ON_CHANGE";

    public long linka_id = 0;
    public String linka_uuid = "";
    public String lock_serial_no = "";
    public String platform = "Android";
    public String os_version = "";
    public String fw_version = "";
    public String api_version = "";
    public int pac = 0;
    public long actuations = 0;
    /**
     * Stays -100 unless sendLinkaMerchantActivity copies the lock's temperature over it.
     */
    public double temperature = -100;
    public int battery_percent = 0;
    public int linka_activity_status = 0;  // linka activity type code
    public String msg_desc = "";
    /**
     * Coordinates are kept as text, and both are empty strings when the location reads exactly
     * 0,0.
     */
    public String latitude = "";
    public String longitude = "";
    public boolean alarm = false;

    /**
     * Each constant carries a fixed int; sendLinkaMerchantActivity compares these ints and stores
     * the chosen one in linka_activity_status.
     */
    public enum LinkaActivityType {

        isUnknown(0),
        isConnected(1),
        isDisconnected(2),
        isRenamed(3),
        isLocked(4),
        isUnlocked(5),
        isBatteryLow(6),
        isBatteryCriticallyLow (7),
        isTamperAlert(8),
        isSystem(9),
        isOutOfRange (10),
        isBackInRange(11),
        isStalled(12),
        isLockJam(13),
        isUnlockJam(14);
        private int code = 0;

        LinkaActivityType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

    }

    /**
     * Integer error codes of the same int form that saveLinkaMerchantError copies into an error
     * report's code field.
     */
    public static class StatusCodes{

        public static int connectionTimeout = 0;
        public static int scanTimeout = 1;
        public static int unexpectedDisconnect = 2;
        public static int lockJam = 3;
        public static int unlockJam = 4;
        public static int unlockingTimeout = 5;
        public static int lockingTimeout = 6;
        public static int lockStall = 8;
        public static int lockBlocked = 9;
        public static int appNotInForeground = 10;

    }

    /**
     * Gathers lock, device and location data into a new record, derives msg_desc and alarm from
     * activityType, then notifies EventBus and starts the request.
     */
    static boolean sendLinkaMerchantActivity(Linka linka, LinkaActivityType activityType, Double latitude, Double longitude) {
        LinkaMerchantActivity linka_activity_object = new LinkaMerchantActivity();
        linka_activity_object.linka_id = linka.getId();
        linka_activity_object.lock_serial_no = linka.lock_mac_address;
        // The uuid identifies the phone through its secure Android id, while lock_serial_no
        // carries the lock's MAC address.
        linka_activity_object.linka_uuid = LinkaAPIServiceConfig.getSecureAndroidId();
        linka_activity_object.os_version = Build.VERSION.RELEASE;
        linka_activity_object.fw_version = linka.fw_version;
        linka_activity_object.api_version = "3.2.5";
        linka_activity_object.pac = linka.pac;
        linka_activity_object.actuations = linka.actuations;
        linka_activity_object.temperature = linka.temperature;
        linka_activity_object.battery_percent = linka.batteryPercent;

        // Only the types listed below get text; isUnknown, isConnected, isDisconnected, isRenamed
        // and isSystem leave msg_desc empty. For example, isBatteryLow with batteryPercent 15
        // gives "Battery low at 15%".
        String log_msg = "";

        if (activityType.getCode() == LinkaActivityType.isLocked.getCode()) {
            log_msg = "Locked";
        } else if (activityType.getCode() == LinkaActivityType.isUnlocked.getCode()) {
            log_msg = "Unlocked";
        } else if (activityType.getCode() == LinkaActivityType.isBatteryLow.getCode()) {
            log_msg = "Battery low at " + linka_activity_object.battery_percent + "%";
        } else if (activityType.getCode() == LinkaActivityType.isBatteryCriticallyLow.getCode()) {
            log_msg = "Battery critically low at " + linka_activity_object.battery_percent + "%";
        } else if (activityType.getCode() == LinkaActivityType.isTamperAlert.getCode()) {
            log_msg = "Tamper Alert";
        } else if (activityType.getCode() == LinkaActivityType.isBackInRange.getCode()) {
            log_msg = "Back in Range";
        } else if (activityType.getCode() == LinkaActivityType.isOutOfRange.getCode()) {
            log_msg = "Out of Range";
        } else if (activityType.getCode() == LinkaActivityType.isStalled.getCode()) {
            log_msg = "Stalled";
        }
        else if (activityType.getCode() == LinkaActivityType.isLockJam.getCode()) {
            log_msg = "Locked Jam";
        }
        else if (activityType.getCode() == LinkaActivityType.isUnlockJam.getCode()) {
            log_msg = "Unlocked Jam";
        }

        linka_activity_object.msg_desc = log_msg;

        // Only when both values are exactly 0 is the location treated as absent; latitude 0 with
        // longitude 10 is still sent as "0.0" and "10.0".
        if (latitude == 0 && longitude == 0) {
            linka_activity_object.latitude = "";
            linka_activity_object.longitude = "";
        } else {
            linka_activity_object.latitude = latitude + "";
            linka_activity_object.longitude = longitude + "";
        }
        linka_activity_object.linka_activity_status = activityType.getCode();

        // A tamper alert raises the alarm only if the lock's tamper siren setting is on; the
        // checks below set it for battery low, critically low, range changes, stall and both jams,
        // and every other type keeps false.
        if (activityType == LinkaActivityType.isTamperAlert && linka.settings_tamper_siren == true) {
            linka_activity_object.alarm = true;
        }

        if (activityType == LinkaActivityType.isBatteryLow) {
            linka_activity_object.alarm = true;
        }

        if (activityType == LinkaActivityType.isBatteryCriticallyLow) {
            linka_activity_object.alarm = true;
        }
        if (activityType == LinkaActivityType.isBackInRange) {
            linka_activity_object.alarm = true;
        }
        if (activityType == LinkaActivityType.isOutOfRange) {
            linka_activity_object.alarm = true;
        }
        if (activityType == LinkaActivityType.isStalled) {
            linka_activity_object.alarm = true;
        }
        if (activityType == LinkaActivityType.isLockJam) {
            linka_activity_object.alarm = true;
        }
        if (activityType == LinkaActivityType.isUnlockJam) {
            linka_activity_object.alarm = true;
        }

        // Listeners receive only this constant string, not the record, and the post happens before
        // the request is handed off whatever its outcome.
        EventBus.getDefault().post(LinkaMerchantActivity.LINKA_ACTIVITY_ON_CHANGE);
        LinkaMerchantAPIServiceImpl.merchant_activities(linka_activity_object,callback);
        // Returns true without waiting on the request; any reply goes to the shared callback.
        return true;
    }

    /**
     * Public entry for activity reports; it writes the location onto the Linka as a side effect
     * and then delegates to sendLinkaMerchantActivity.
     */
    public static boolean saveLinkaMerchantActivity(Linka linka, LinkaActivityType activityType) {

        // With no known location both values stay 0, which the check below and
        // sendLinkaMerchantActivity treat as no location.
        Location lastKnownLocation = LinkaAPIServiceConfig.getLastKnownLocation();
        double latitude = 0;
        double longitude = 0;
        if (lastKnownLocation != null) {
            latitude = lastKnownLocation.getLatitude();
            longitude = lastKnownLocation.getLongitude();
        }
        if (latitude == 0 && longitude == 0) {
            linka.latitude = "";
            linka.longitude = "";
        } else {
            linka.latitude = latitude + "";
            linka.longitude = longitude + "";
        }
        return sendLinkaMerchantActivity(linka, activityType, latitude, longitude);
    }

    /**
     * Same location handling as saveLinkaMerchantActivity, then builds a MerchantErrors record
     * with the access token, device and app details and the given code.
     */
    public static void saveLinkaMerchantError(Linka linka, int code) {

        Location lastKnownLocation = LinkaAPIServiceConfig.getLastKnownLocation();
        double latitude = 0;
        double longitude = 0;
        if (lastKnownLocation != null) {
            latitude = lastKnownLocation.getLatitude();
            longitude = lastKnownLocation.getLongitude();

        }
        if (latitude == 0 && longitude == 0) {
            linka.latitude = "";
            linka.longitude = "";
        } else {
            linka.latitude = latitude + "";
            linka.longitude = longitude + "";
        }

        LinkaMerchantAPIServiceImpl.MerchantErrors merchant_error = new LinkaMerchantAPIServiceImpl.MerchantErrors();
        merchant_error.access_token = LinkaMerchantAPIServiceImpl.getAccessToken();
        merchant_error.lock_serial_no = linka.lock_mac_address;
        merchant_error.platform = "Android";
        merchant_error.phone = getDeviceName();
        merchant_error.app_name = getApplicationName(LinkaAPIServiceConfig.getApplicationContext());
        merchant_error.app_version = getAppVersion();
        merchant_error.latitude = linka.latitude;
        merchant_error.longitude = linka.longitude;
        merchant_error.uuid = LinkaAPIServiceConfig.getSecureAndroidId();
        merchant_error.os_version = Build.VERSION.RELEASE;
        merchant_error.fw_version = linka.fw_version;
        merchant_error.api_version = "3.2.5";
        merchant_error.code = code;
        // A batteryPercent of -1 is sent as an empty string; any other value is sent as its
        // decimal text, so 42 becomes "42".
        merchant_error.battery_percent = linka.batteryPercent != -1 ? Integer.toString(linka.batteryPercent) : "";
        LinkaMerchantAPIServiceImpl.merchant_errors(merchant_error,callback);
    }

    /**
     * Shared by activity and error reports; both handlers have empty bodies, so neither a reply
     * nor a failure changes any state in this class.
     */
    static Callback<LinkaMerchantlockAPIServiceResponse> callback= new Callback<LinkaMerchantlockAPIServiceResponse>() {
        @Override
        public void onResponse(Call<LinkaMerchantlockAPIServiceResponse> call, Response<LinkaMerchantlockAPIServiceResponse> response) {

        }

        @Override
        public void onFailure(Call<LinkaMerchantlockAPIServiceResponse> call, Throwable t) {

        }
    };

    /**
     * A labelRes of 0 means the app label was given as literal text, so nonLocalizedLabel is used;
     * otherwise the label string resource is resolved through the context.
     */
    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    /**
     * Avoids repeating the maker when the model already starts with it. With manufacturer "maker",
     * model "maker Z1" gives "Maker Z1" and model "Z1" gives "Maker Z1"; the check is
     * case-sensitive, so "Maker" with "maker Z1" gives "Maker maker Z1".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalizeFirst(model);
        } else {
            return capitalizeFirst(manufacturer) + " " + model;
        }
    }

    /**
     * Null or empty input gives "", and only the first character is changed, so "aBC" becomes
     * "ABC".
     */
    private static String capitalizeFirst(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Reads versionName for the app's own package; if the package lookup throws, the stack trace
     * is printed and an empty string is returned.
     */
    public static String getAppVersion() {
        String appVersion = "";
        try {
            appVersion = LinkaAPIServiceConfig.getApplicationContext().getPackageManager().getPackageInfo(LinkaAPIServiceConfig.getApplicationContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersion;
    }

    public static boolean removeAllActivitiesForLinka(Linka linka) {

        return true;
    }

}
