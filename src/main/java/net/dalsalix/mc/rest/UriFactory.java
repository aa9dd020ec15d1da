/*
 * Every URI goes through api(), which joins the configured base, the URL-encoded tenant id and a
 * resource path. Ids from callers are encoded with enc() before they enter the path, while ints,
 * longs and booleans are appended as Java prints them. The relay URIs reuse api() and only change
 * the scheme.
 */
package net.dalsalix.mc.rest;

import com.zallevo.mobile.TapkeyEndpointConfig;

/**
 * Builds the URIs of the service's resources from the configured base URI and tenant.
 */
public class UriFactory {

    private final TapkeyEndpointConfig config;

    public UriFactory(TapkeyEndpointConfig config) {
        this.config = config;
    }

    private String api(String path) {
        String base = config.getBaseUri();
        // The slash is added only when it is missing, so a base ending in "/x" and one ending in
        // "/x/" both lead to "/x/api/v1/tenants/".
        if (!base.endsWith("/"))
            base += "/";
        // The path is appended unencoded, which lets it carry a query string. A null tenant id
        // becomes empty, giving "tenants//". A space in the tenant id becomes '+'.
        return base + "api/v1/tenants/" + UriUtils.urlEncode(config.getTenantId()) + "/" + path;
    }

    private static String enc(String segment) {
        return UriUtils.urlEncode(segment);
    }

    public String getAuthConfigUri() {
        return api("authConfig");
    }

    public String getConfigUri(int versionCode) {
        // versionCode 42, for example, gives "config?appVersion=42".
        return api("config?appVersion=" + versionCode);
    }

    /**
     * @param includeMobiles whether the answer lists the user's mobiles too.
     */
    public String getUserInfoUri(boolean includeMobiles) {
        return api("users/me?includeMobiles=" + includeMobiles);
    }

    public String getCreateMobileUri(String userId) {
        return api("users/" + enc(userId) + "/mobiles");
    }

    public String getUpdateMobileUri(String userId, String mobileId) {
        return api("users/" + enc(userId) + "/mobiles/" + enc(mobileId));
    }

    public String getUserGrantUri(String userId, String grantId) {
        return api("users/" + enc(userId) + "/grants/" + enc(grantId));
    }

    /**
     * @param protocolVersion the highest lock protocol version this client speaks.
     */
    public String getRequestKeyUri(String mobileId, int protocolVersion) {
        return api("mobiles/" + enc(mobileId) + "/keys?protocolVersion=" + protocolVersion);
    }

    public String getGetKeyUri(String mobileId, String keyId) {
        return api("mobiles/" + enc(mobileId) + "/keys/" + enc(keyId));
    }

    public String getRefreshRclUri(String mobileId, String lockId, long fromSerialNo) {
        return api("mobiles/" + enc(mobileId) + "/locks/" + enc(lockId) + "/rcl?fromSerialNo=" + fromSerialNo);
    }

    public String getUpdatePushRecordsUri(String mobileId, String lockId) {
        return api("mobiles/" + enc(mobileId) + "/locks/" + enc(lockId) + "/pushRecords");
    }

    public String getGetNotificationsUri(String mobileId) {
        return api("mobiles/" + enc(mobileId) + "/notifications");
    }

    public String getDeleteNotification(String mobileId, String notificationId, boolean result) {
        // The result flag is printed as "true" or "false" in the query.
        return api("mobiles/" + enc(mobileId) + "/notifications/" + enc(notificationId) + "?result=" + result);
    }

    public String getPassThroughUri() {
        return api("passThrough");
    }

    public String getFirmwareUri(String lockId) {
        return api("locks/" + enc(lockId) + "/firmware");
    }

    /**
     * The server's relay takes web socket connections at the same place, e.g. ws:// for http://.
     */
    private String relay(String path) {
        // The anchored pattern only changes a leading "http": an http base gives ws, an https base
        // gives wss, and any other scheme is left as it is.
        return api(path).replaceFirst("^http", "ws");
    }

    public String getBindLockRelayUri(String ownerId, String deviceLocalName, boolean replaceExistingAuth) {
        // Of the query values only the device name is encoded; the boolean is printed as it is.
        return relay("owners/" + enc(ownerId) + "/bindLock?name=" + enc(deviceLocalName) + "&replaceExistingAuth=" + replaceExistingAuth);
    }

    public String getSyncLockRelayUri(String lockId) {
        return relay("locks/" + enc(lockId) + "/sync");
    }

    public String getUnbindLockRelayUri(String lockId) {
        return relay("locks/" + enc(lockId) + "/unbind");
    }
}
