/*
 * Reports facts about the device and the running Android system to callers through the
 * DeviceManager interface. Most values come straight from Build, Settings.Secure, Locale and
 * KeyguardManager. Only the application context given to the constructor is kept, and it is used
 * for the content resolver and system service lookups.
 */
package net.dalsalix.mc.manager;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

import net.dalsalix.mc.utils.Log;

public class DeviceManagerImpl implements DeviceManager {

    private static final String TAG = DeviceManagerImpl.class.getSimpleName();

    /**
     * Application context used for Settings.Secure lookups and for fetching the KeyguardManager on
     * every lock check.
     */
    private Context appContext;

    public DeviceManagerImpl(Application appContext) {
        this.appContext = appContext;
    }

    /**
     * Builds the locale string based on the given locale.
     *
     * @param locale the locale
     * @return null if the argument is null or the language code otherwise and, if set, the country appended to the language code with a '-' separating the two.
     */
    private static String buildLocaleStr(Locale locale) {
        if (locale == null) {
            return null;
        }

        String localeStr = locale.getLanguage();
        // The country is appended only when it is non-empty, so Locale("en", "US") gives "en-US"
        // while Locale("fr") gives just "fr".
        if (locale.getCountry() != null && !"".equals(locale.getCountry())) {
            localeStr += "-" + locale.getCountry();
        }
        return localeStr;
    }

    @Override
    public String getAndroidId() {
        // Any exception from the settings lookup is swallowed and reported as null, so callers
        // must handle a missing id.
        try {
            return Settings.Secure.getString(appContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     *
     * @return null always
     */
    @Override
    public String getDeviceId() {
        return null;
    }

    @Override
    public String getDeviceName() {
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        // The prefix test is case-sensitive, so it only avoids repeating the manufacturer when the
        // model already begins with it exactly. For example, manufacturer "Maker" with model
        // "Maker Phone 5" gives "Maker Phone 5", and with model "Phone 5" gives "Maker Phone 5"
        // too.
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    @Override
    public String getLocale() {
        return buildLocaleStr(Locale.getDefault());
    }

    /**
     * {@inheritDoc}
     *
     * @return the contents of android.os.Build.FINGERPRINT of the operation system
     * on which the application is running.
     */
    @Override
    public String getOSBuildNumber() {
        return Build.FINGERPRINT;
    }

    /**
     * @return returns android.os.Build.VERSION.RELEASE from the operation system
     */
    @Override
    public String getOsReleaseVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Determines if the device is protected with a user defined lock code.
     * This is determined differently depending on the android version the app is running on.
     *
     * @return true if a user lock code has been defined and is used, false otherwise
     */
    @Override
    public boolean isDeviceProtected() {
        KeyguardManager km = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
        // From Android M onward the platform call answers directly, and older versions take the
        // two-step check below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return km.isDeviceSecure();
        } else {
            try {
                // A value of 1 for the "lock_pattern_autolock" setting counts as protected at
                // once. If the setting is missing, the exception is logged and the check falls
                // through to isKeyguardSecure.
                if (Settings.Secure.getInt(appContext.getContentResolver(), "lock_pattern_autolock") == 1) {
                    return true;
                }
            } catch (Settings.SettingNotFoundException e) {
                Log.e(TAG, "failed check if device is protected", e);
            }
            return km.isKeyguardSecure();
        }
    }

    /**
     * Check if the UI is in a locked state.
     * <p>
     * A locked state means a lock screen has been activated.
     *
     * @return true if the UI is in a locked state.
     */
    @Override
    public boolean isInLockScreen() {
        KeyguardManager km = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
        return km.inKeyguardRestrictedInputMode();
    }
}
