/*
 * Holds the kit's settings in static fields that init fills from the app, and every getter reads
 * them directly. init must therefore run before any getter: until then they give null, and the
 * Android ID and location getters fail on the missing context.
 */
package com.pritazo.linkaapikit.module.api;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * The kit's settings, given by the app before it uses the kit: its context, the merchant API's
 * base URL and the merchant's access token.
 */
public class LinkaAPIServiceConfig {

    private static Context applicationContext;
    private static String baseUrl;
    private static String accessToken;
    /**
     * One shared instance serves the whole process, and callers change isButtonUsed on it
     * directly.
     */
    private static final APIProtocol apiProtocol = new APIProtocol();

    /**
     * The merchant's choices for its locks.
     */
    public static class APIProtocol {
        /** When true, the merchant's locks lock by their button only, not from the app. */
        public boolean isButtonUsed = false;

        public boolean LinkaMerchantAPI_getIsButtonUsed() {
            return isButtonUsed;
        }
    }

    public static void init(Context context, String merchantApiBaseUrl, String merchantAccessToken) {
        // Only the application context is kept, so an Activity passed in is not held past its
        // life.
        applicationContext = context.getApplicationContext();
        baseUrl = merchantApiBaseUrl;
        accessToken = merchantAccessToken;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static String getAccessToken() {
        return accessToken;
    }

    public static APIProtocol getAPIProtocol() {
        return apiProtocol;
    }

    public static String getSecureAndroidId() {
        return Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The last fix of any provider; null without the location permission or a fix.
     */
    public static Location getLastKnownLocation() {
        // Only fine location is checked, so an app holding coarse permission alone gets null.
        if (applicationContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);
        // Only enabled providers are asked, in the manager's order, and the first with any fix
        // wins, not the newest one.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                return location;
            }
        }
        return null;
    }
}
