/*
 * The snake-case field names match the token endpoint's JSON keys.
 */
package net.dalsalix.mc.model.auth;

/**
 * Answer of the token endpoint to a token exchange.
 */
public class TokenExchangeResponse {

    public String access_token;
    public String token_type;
}
