/*
 * Command with an optional duration in seconds, held as a nullable Integer, that never requires
 * admin mode. Its ResponseData holds custom data, which ResponseCodec leaves null when flag bit 0
 * of the response is clear.
 */
package net.dalsalix.mc.tlcp.model;

public class TriggerLockCommand extends Command {
    /**
     * Creates a new instance of {@link net.dalsalix.mc.tlcp.model.TriggerLockCommand}.
     */
    public TriggerLockCommand(byte[] callerData, Integer durationSec) {
        super(false, callerData);

        this.durationSec = durationSec;
    }

    public Integer getDurationSec() {
        return durationSec;
    }

    private final Integer durationSec;

    public static class ResponseData {
        /**
         * Creates a new instance of {@link net.dalsalix.mc.tlcp.model.TriggerLockCommand.ResponseData}.
         */
        public ResponseData(byte[] customData) {
            this.customData = customData;
        }

        public byte[] getCustomData() {
            return customData;
        }

        private final byte[] customData;
    }
}
