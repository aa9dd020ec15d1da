/*
 * Holds a lock's reply to a command as given; nothing here decodes or checks it.
 */
package net.dalsalix.mc.tlcp.model;

/**
 * A lock's answer to a command: a code (see ResponseCode), an optional description and the
 * decoded extra data of its kind.
 */
public class Response extends Entity {

    private final byte responseCode;
    private final byte[] description;
    private final Object extraData;

    public Response(byte responseCode, byte[] description, Object extraData) {
        this.responseCode = responseCode;
        // The array is stored as passed, not copied, so later changes to the caller's array show
        // here.
        this.description = description;
        // Callers must cast this to the type that the response kind decodes to.
        this.extraData = extraData;
    }

    public byte getResponseCode() {
        return responseCode;
    }

    public byte[] getDescription() {
        return description;
    }

    public Object getExtraData() {
        return extraData;
    }
}
