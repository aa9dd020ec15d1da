/*
 * Decodes a custom command descriptor from a permissions byte, a type byte, a 16-bit command
 * number and two strings, the description and the parameter description, each with a one-byte
 * length.
 */
package net.dalsalix.mc.tlcp.codec;

import java.util.HashMap;
import java.util.Map;

import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.model.CustomCommandDescriptor;

/**
 * Implementation of the TLCP codec for custom commands.
 */
public class CustomCommandCodec extends Codec {
	/**
	 * Maps wire type codes to command types; only codes 1 and 2 are known.
	 */
	private static final Map<Integer, CustomCommandDescriptor.CustomCommandType> commandTypes = new HashMap<>();

	static {
        commandTypes.put(1, CustomCommandDescriptor.CustomCommandType.OwnerMode);
        commandTypes.put(2, CustomCommandDescriptor.CustomCommandType.Unauthenticated);
    }

    @SuppressWarnings("WeakerAccess")
    protected CustomCommandDescriptor readCommand(TlcpDataReader reader, @SuppressWarnings("unused") int version)
            throws ProtocolException {
        // Only bit 0 of this byte is used, passed to the descriptor as its boolean flag.
        int callingPermissions = reader.readUInt8();
        int commandType = reader.readUInt8();
        CustomCommandDescriptor.CustomCommandType type = commandTypes.get(commandType);

        // An unknown type code, such as 3, ends decoding with code 28.
        if (type == null) {
            throw new ProtocolException(28);
        }

        int commandNo = reader.readUInt16();
        // The bytes are decoded with the platform's default charset.
        String description = new String(reader.readByteSizedBytes());
        String parameterDescription = new String(reader.readByteSizedBytes());

        return new CustomCommandDescriptor(
                type,
                commandNo,
                (callingPermissions & 1) != 0,
                description,
                parameterDescription);
    }

    @SuppressWarnings({"unchecked"})
    @Override
    protected Object decodeBody(TlcpDataReader reader, int version) throws ProtocolException {
        return readCommand(reader, version);
    }
}
