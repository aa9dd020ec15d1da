/*
 * Command that asks for the custom command descriptors and never requires admin mode.
 * ResponseCodec fills its ResponseData with the manufacturer id, read once per response, and the
 * list of descriptors that follows it.
 */
package net.dalsalix.mc.tlcp.model;

import java.util.List;

public class GetCustomCommandsDescriptorCommand extends Command {
    public GetCustomCommandsDescriptorCommand(byte[] callerData) {
        super(false, callerData);
    }

    public static class ResponseData {
        private final int manufacturerId;

        public List<CustomCommandDescriptor> getCustomCommandDescriptors() {
            return customCommandDescriptors;
        }

        public int getManufacturerId() {
            return manufacturerId;
        }

        private final List<CustomCommandDescriptor> customCommandDescriptors;

        public ResponseData(int manufacturerId, List<CustomCommandDescriptor> customCommandDescriptors) {
            this.manufacturerId = manufacturerId;
            this.customCommandDescriptors = customCommandDescriptors;
        }
    }
}
