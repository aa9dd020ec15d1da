package com.zallevo.mobile;

/**
 * Contains the parameter required to access the Tapkey environment.
 */
public interface TapkeyEnvironmentConfig extends TapkeyEndpointConfig {

    /**
     * The Bluetooth low energy service UUID.
     */
    String getBleServiceUuid();
}
