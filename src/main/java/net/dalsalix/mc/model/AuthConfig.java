/*
 * Holds the server's sign-in settings as read-only values, with a nested group describing the
 * native token exchange. There are only getters and no constructors that take values, so the
 * fields are filled from outside, such as by reflective JSON parsing.
 */
package net.dalsalix.mc.model;

/**
 * The server's sign-in configuration.
 */
public class AuthConfig {

    private NativeTokenExchange nativeTokenExchange;

    public NativeTokenExchange getNativeTokenExchange() {
        return nativeTokenExchange;
    }

    /**
     * Where and how an identity token is exchanged for an access token.
     */
    public static class NativeTokenExchange {

        private String endpoint;
        private String grantType;
        private String clientId;

        public String getEndpoint() {
            return endpoint;
        }

        public String getGrantType() {
            return grantType;
        }

        public String getClientId() {
            return clientId;
        }
    }
}
