/*
 * The final frame of a relay. The result stays an unparsed JSON tree, so a reader checks
 * resultType before turning it into a concrete type.
 */
package net.dalsalix.mc.model.relay;

import com.google.gson.JsonElement;

/**
 * Ends a relay: code "Ok" with the operation's result, or an error code whose result, when its
 * type is "TkErrorDescriptor", describes the error.
 */
public class WebSocketResultFrame extends WebSocketRequestFrame {
    private String resultCode;
    private JsonElement result;
    private String resultType;

    public String getResultCode() {
        return resultCode;
    }

    public JsonElement getResult() {
        return result;
    }

    public String getResultType() {
        return resultType;
    }
}
