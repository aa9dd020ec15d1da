package net.dalsalix.mc.rest;

/**
 * Status code and raw body bytes; nothing here checks whether the status is a success code.
 */
public class HttpResponse {

    private final int statusCode;
    private final byte[] data;

    public HttpResponse(int statusCode, byte[] data) {
        this.statusCode = statusCode;
        this.data = data;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * The response body, or null when there was none.
     */
    public byte[] getData() {
        return data;
    }
}
