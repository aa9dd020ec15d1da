package net.dalsalix.mc.tlcp.model;

/**
 * Marked as requiring admin mode.
 */
public class RebindCommand extends Command {
    /**
     * Creates a new instance of {@link RebindCommand}.
     */
    public RebindCommand(byte[] callerData) {
        super(true, callerData);
    }

    /**
     * Holds the target id and binding nonce in the order they are read from the response.
     */
    public static class ResponseData {
        /** The target ID. */
        public byte[] getTargetId() {
            return targetId;
        }

        /** The binding nonce. */
        public byte[] getBindingNonce() {
            return bindingNonce;
        }

        /**
         * Creates a new instance of {@link RebindCommand.ResponseData}.
         */
        public ResponseData(byte[] targetId, byte[] bindingNonce) {
            this.targetId = targetId;
            this.bindingNonce = bindingNonce;
        }

        private final byte[] targetId;
        private final byte[] bindingNonce;
    }
}
