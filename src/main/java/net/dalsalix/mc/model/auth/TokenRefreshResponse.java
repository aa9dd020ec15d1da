/*
 * The snake-case fields mirror the endpoint's JSON; refresh_token may carry a replacement refresh
 * token.
 */
package net.dalsalix.mc.model.auth;

/**
 * Answer of the token endpoint to a refresh-token grant.
 */
public class TokenRefreshResponse {

    public String access_token;
    public String token_type;
    public String refresh_token;
}
