/*
 * An immutable pair passed to the user manager, where a null part leaves the matching stored value
 * unchanged.
 */
package net.dalsalix.mc.model.auth;

/**
 * A bearer token and the refresh data that renews it (either may be null).
 */
public class AuthData {

    private final String bearerToken;
    private final String refreshData;

    public AuthData(String bearerToken, String refreshData) {
        this.bearerToken = bearerToken;
        this.refreshData = refreshData;
    }

    public String getBearerToken() {
        return bearerToken;
    }

    public String getRefreshData() {
        return refreshData;
    }
}
