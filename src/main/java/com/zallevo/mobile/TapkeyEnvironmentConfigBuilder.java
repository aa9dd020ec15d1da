/*
 * Collects the tenant id, base URI and BLE service UUID for a service environment. The constructor
 * fills all three from the app's string resources, the chainable setters override them, and
 * build() freezes the current values into a read-only config.
 */
package com.zallevo.mobile;

import android.content.Context;

import net.dalsalix.mc.common.R;

/**
 * Builder for TapKeyServiceFactory config values.
 */
public class TapkeyEnvironmentConfigBuilder {

    private String tenantId;
    private String baseUri;
    private String bleServiceUuid;

    /**
     * The defaults come from string resources, and the base URI default is the production one, so
     * a caller only needs to call the setters that differ.
     */
    public TapkeyEnvironmentConfigBuilder(final Context context) {
        tenantId = context.getString(R.string.tk_tenantId);
        baseUri = context.getString(R.string.tk_serviceBaseProdUri);
        bleServiceUuid = context.getString(R.string.tk_ble_service_uuid);
    }

    /**
     * Set base uri to application service environment.
     *
     * @param baseUri the base uri.
     */
    public TapkeyEnvironmentConfigBuilder setBaseUri(final String baseUri) {
        this.baseUri = baseUri;
        return this;
    }

    /**
     * Set the Tapkey BLE service Uuid.
     */
    public TapkeyEnvironmentConfigBuilder setBleServiceUuid(final String serviceUuid) {
        this.bleServiceUuid = serviceUuid;
        return this;
    }

    /**
     * Set tenantID
     *
     * @param tenantId the Tapkey tenant id.
     */
    public TapkeyEnvironmentConfigBuilder setTenantId(final String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    /**
     * Each call copies the fields into final locals, so setter calls made after build() change
     * later configs only, never one already returned. Nulls passed to the setters are kept as they
     * are.
     */
    public TapkeyEnvironmentConfig build() {
        final String localTenantId = tenantId;
        final String localBaseUri = baseUri;
        final String localBleServiceUuid = bleServiceUuid;
        return new TapkeyEnvironmentConfig() {
            @Override
            public String getBaseUri() {
                return localBaseUri;
            }

            @Override
            public String getTenantId() {
                return localTenantId;
            }

            @Override
            public String getBleServiceUuid() {
                return localBleServiceUuid;
            }
        };
    }
}
