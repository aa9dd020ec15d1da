/*
 * Answers refresh-token grants on /token. A known refresh token is removed on first use, so a
 * replayed token fails, and it is accepted only when the form's client_id matches. It is then
 * traded for an access server identity token plus a fresh refresh token; anything else gets 400
 * invalid_grant.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for an identity provider's token endpoint (a sign-in service, which is not rebuilt):
 * it answers a refresh-token grant with a new identity token, which the access server's token
 * exchange accepts, and a new refresh token. Plain HTTP on 127.0.0.1 through the JDK's HTTP
 * server; its refresh tokens are in memory.
 */
public class IdentityProvider implements AutoCloseable {

    private final AccessServer accessServer;
    private final HttpServer server;
    private final Map<String, String[]> refreshTokens = new HashMap<>();

    private IdentityProvider(AccessServer accessServer) throws IOException {
        this.accessServer = accessServer;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/token", this::handle);
    }

    public static IdentityProvider start(AccessServer accessServer) throws IOException {
        IdentityProvider identityProvider = new IdentityProvider(accessServer);
        identityProvider.server.start();
        return identityProvider;
    }

    public String getTokenEndpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/token";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public synchronized String issueRefreshToken(String userId, String clientId) {
        String token = "idp-rt-" + UUID.randomUUID();
        refreshTokens.put(token, new String[]{userId, clientId});
        return token;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = AccessServer.parseQuery(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Map<String, String> answer = new HashMap<>();
        int status = 200;
        synchronized (this) {
            String[] holder = "refresh_token".equals(form.get("grant_type"))
                    ? refreshTokens.remove(form.getOrDefault("refresh_token", "")) : null;
            if (holder == null || !holder[1].equals(form.get("client_id"))) {
                status = 400;
                answer.put("error", "invalid_grant");
            } else {
                answer.put("token_type", "Bearer");
                answer.put("access_token", accessServer.issueIdentityToken(holder[0]));
                answer.put("refresh_token", issueRefreshToken(holder[0], holder[1]));
            }
        }

        AccessServer.respond(exchange, status, answer);
    }
}
