/*
 * Holds one token; the no-argument constructor leaves it null.
 */
package net.dalsalix.mc.model.auth;

/**
 * The access token stored for a user.
 */
public class AuthStorageData {

    private String accessToken;

    public AuthStorageData() {
    }

    public AuthStorageData(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
