package net.dalsalix.mc.tlcp.model;

public class GetPushRecordsCommand extends Command {
    /**
     * The flag is true when a remaining count above zero is sent, or when flag bit 0 is set
     * without a count.
     */
    public static class ResponseData {
        /** Indicates whether more completed frames are available. */
        public boolean isHasMoreCompletedFrames() {
            return hasMoreCompletedFrames;
        }

        /** The received push record bytes. */
        public byte[] getRecord() {
            return record;
        }

        /**
         * Creates a new instance of {@link net.dalsalix.mc.tlcp.model.GetPushRecordsCommand.ResponseData}.
         */
        public ResponseData(boolean hasMoreCompletedFrames, byte[] record) {
            this.hasMoreCompletedFrames = hasMoreCompletedFrames;
            this.record = record;
        }

        private final boolean hasMoreCompletedFrames;
        private final byte[] record;
    }

    /**
     * Creates a new instance of {@link GetPushRecordsCommand}.
     */
    public GetPushRecordsCommand(byte[] callerData) {
        super(false, callerData);
    }
}
