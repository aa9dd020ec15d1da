/*
 * Read-only getters; implementations decide where both values come from.
 */
package com.zallevo.mobile;

/**
 * Where the service is reached: its base URI and the tenant.
 */
public interface TapkeyEndpointConfig {

    String getBaseUri();

    String getTenantId();
}
