package net.dalsalix.mc.manager;

/**
 * Exposes device identity, OS build and release, locale, and protection and lock-screen status as
 * getters.
 */
public interface DeviceManager {

    String getDeviceId();

    String getDeviceName();

    String getOSBuildNumber();

    String getAndroidId();

    String getOsReleaseVersion();

    String getLocale();

    boolean isDeviceProtected();

    boolean isInLockScreen();
}
