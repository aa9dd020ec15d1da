package com.zallevo.mobile.manager;

/**
 * Information for support requests.
 */
public interface SupportManager {

    /**
     * A plain-text report of the SDK version, the users and the device.
     */
    String getEnvironmentInfos();
}
