/*
 * Encodes Command objects into the TLCP command layout. encodeBody finds the CommandType whose
 * class equals the command's runtime class, lets that type's BodyWriter fill a separate buffer,
 * then writes a header mask byte, the compact type code, the sized caller data and the sized body,
 * the last two only when non-empty. The version given to the constructor is passed to every body
 * writer, and trigger-lock encoding compares it with 0x34. Most body writers emit unprefixed
 * bytes, relying on the outer sized write to delimit them.
 */
package net.dalsalix.mc.tlcp.codec;

import java.io.ByteArrayOutputStream;

import net.dalsalix.mc.tlcp.model.AbstractExecuteCustomCommandCommand;
import net.dalsalix.mc.tlcp.model.ActivateFirmwareCommand;
import net.dalsalix.mc.tlcp.model.ChangeAdminModeCommand;
import net.dalsalix.mc.tlcp.model.Command;
import net.dalsalix.mc.tlcp.model.DeactivateAdminModeCommand;
import net.dalsalix.mc.tlcp.model.ExecuteCustomOwnerModeCommandCommand;
import net.dalsalix.mc.tlcp.model.ExecuteCustomUnauthenticatedCommandCommand;
import net.dalsalix.mc.tlcp.model.GetCustomCommandsDescriptorCommand;
import net.dalsalix.mc.tlcp.model.GetPublicStateCommand;
import net.dalsalix.mc.tlcp.model.GetPushRecordsCommand;
import net.dalsalix.mc.tlcp.model.GetTimeCommand;
import net.dalsalix.mc.tlcp.model.PrepareFileUploadCommand;
import net.dalsalix.mc.tlcp.model.RebindCommand;
import net.dalsalix.mc.tlcp.model.SetTimeCommand;
import net.dalsalix.mc.tlcp.model.TriggerLockCommand;
import net.dalsalix.mc.tlcp.model.UnbindCommand;
import net.dalsalix.mc.tlcp.model.UploadFileChunkCommand;

public class CommandCodec extends Codec<Command>
{

    /**
     * Value handed to body writers; writeTriggerLock treats it as a firmware version.
     */
    private final int version;

    public CommandCodec(int version)
    {
        this.version = version;
    }

    private static void writeTriggerLock(
            TlcpDataWriter writer,
            int fwVersion,
            TriggerLockCommand command)
    {
        // Bit 0 marks a duration byte that follows; bit 1 is set for versions 0x34 and up.
        // Duration 5 at version 0x40 writes 0x03 0x05; no duration at version 0x30 writes only
        // 0x00.
        byte tlPresence = (byte) (command.getDurationSec() != null ? 1 : 0);
        byte customPresence = (byte) (fwVersion >= 0x34 ? 2 : 0);

        writer.writeByte((byte) (tlPresence | customPresence));

        if ((tlPresence & 1) != 0)
        {
            // byteValue keeps only the low 8 bits of the duration.
            writer.writeByte(command.getDurationSec().byteValue());
        }
    }

    private static void writeCustomCommand(
            TlcpDataWriter writer,
            AbstractExecuteCustomCommandCommand cmd)
    {
        byte[] data = cmd.getData();
        byte dataPresence = (byte) (data != null ? 1 : 0);

        // Bit 1 is always set and bit 0 marks trailing data, so a command without data writes
        // 0x02, then manufacturer id and command id as two UInt16 values.
        writer.writeByte((byte) (2 | dataPresence));

        writer.writeUInt16(cmd.getManufacturerId());
        writer.writeUInt16(cmd.getCustomCommandId());

        if (data != null)
        {
            writer.writeSized(data);
        }
    }

    private static void writeActivateFirmware(
            TlcpDataWriter writer,
            ActivateFirmwareCommand command)
    {
        writer.writeRaw(command.getFileDescriptor());
    }

    private static void writeChangeAdminMode(
            TlcpDataWriter writer,
            ChangeAdminModeCommand command)
    {
        byte group;
        // The low bits select the operation: Activate 1, Deactivate 2, Toggle 3; any other type
        // throws UnsupportedOperationException.
        switch (command.getType())
        {
            case ChangeAdminModeCommand.Type.Activate:
                group = 1;
                break;

            case ChangeAdminModeCommand.Type.Deactivate:
                group = 2;
                break;

            case ChangeAdminModeCommand.Type.Toggle:
                group = 3;
                break;

            default:
                throw new UnsupportedOperationException();
        }

        // Bit 4 (16) is set, and the admin mode byte follows, unless the mode is 1. Toggle with
        // mode 2 writes 0x13 then 0x02; Activate with mode 1 writes only 0x01.
        byte targetValue = (byte) (command.getAdminMode() == 1 ? 0 : 16);

        byte presence = (byte) (group | targetValue);
        writer.writeByte(presence);

        if ((presence & 16) != 0)
        {
            writer.writeByte((byte) (command.getAdminMode()));
        }
    }

    private static void writePrepareFileUpload(
            TlcpDataWriter writer,
            PrepareFileUploadCommand command)
    {
        writer.writeRaw(command.getFileDescriptor());
    }

    private static void writeSetTime(
            TlcpDataWriter writer,
            SetTimeCommand command)
    {
        writer.writeByte((byte) 0);
        writer.writeDateTime(command.getNewDateTime());
    }

    private static void writeUploadFileChunk(
            TlcpDataWriter writer,
            UploadFileChunkCommand command)
    {
        writer.writeRaw(command.getChunk());
    }

    @Override
    protected void encodeBody(TlcpDataWriter output, Command command, int version)
    {
        // Lookup compares classes by identity, so a subclass of a listed command class is not
        // found and forClass returns null.
        CommandType type = CommandType.forClass(command.getClass());

        byte[] bodySerialized = null;
        BodyWriter bodyWriter = type.getBodyWriter();
        if (bodyWriter != null)
        {
            // The body goes into its own buffer so its full length is known before writeSized
            // prefixes it.
            ByteArrayOutputStream bodyOutputBuffer = new ByteArrayOutputStream();
            TlcpDataWriter bodyOutput = new TlcpDataWriter(bodyOutputBuffer);
            // this.version, the constructor value, is passed here rather than the format version
            // parameter of this method.
            bodyWriter.write(bodyOutput, this.version, command);

            bodySerialized = bodyOutputBuffer.toByteArray();
        }

        // An empty body or empty caller data counts as absent, so neither its header bit nor its
        // bytes are written.
        boolean hasBody = bodySerialized != null && bodySerialized.length > 0;
        boolean hasCallerData = command.getCallerData() != null && command.getCallerData().length > 0;

        // Bit 0 flags caller data and bit 1 a body; a GetTimeCommand with no caller data writes
        // 0x00, then code 4, and nothing more.
        byte headerMask = (byte) ((hasCallerData ? 1 : 0) | (hasBody ? 2 : 0));
        output.writeByte(headerMask);

        output.writeCompactByte((byte) type.getCode());

        if (hasCallerData)
        {
            output.writeSized(command.getCallerData());
        }

        if (hasBody)
        {
            output.writeSized(bodySerialized);
        }
    }

    /**
     * Writes one command type's body; the int is the codec's constructor version.
     */
    public interface BodyWriter
    {
        void write(TlcpDataWriter bodyOutput, int version, Command command);
    }

    /**
     * Ties a wire code to an exact command class and an optional body writer; a null writer means
     * that command never has a body.
     */
    public static class CommandType
    {
        public static final CommandType DEACTIVATE_ADMIN_MODE
                = new CommandType(1, DeactivateAdminModeCommand.class, null);
        public static final CommandType UNBIND
                = new CommandType(2, UnbindCommand.class, null);
        public static final CommandType REBIND
                = new CommandType(3, RebindCommand.class, null);
        public static final CommandType GET_TIME
                = new CommandType(4, GetTimeCommand.class, null);
        /**
         * Each lambda casts to its own class, which holds because forClass matched that exact
         * class.
         */
        public static final CommandType SET_TIME
                = new CommandType(5, SetTimeCommand.class,
                (out, locVer, cmd) -> CommandCodec.writeSetTime(out, (SetTimeCommand) cmd));
        public static final CommandType CHANGE_ADMIN_MODE
                = new CommandType(6, ChangeAdminModeCommand.class,
                (out, locVer, cmd) -> CommandCodec.writeChangeAdminMode(out, (ChangeAdminModeCommand) cmd));
        public static final CommandType GET_PUSH_RECORDS
                = new CommandType(7, GetPushRecordsCommand.class, null);
        public static final CommandType GET_PUBLIC_STATE
                = new CommandType(8, GetPublicStateCommand.class, null);
        public static final CommandType PREPARE_FILE_UPLOAD
                = new CommandType(9, PrepareFileUploadCommand.class,
                (out, locVer, cmd) -> CommandCodec.writePrepareFileUpload(out, (PrepareFileUploadCommand) cmd));
        public static final CommandType UPLOAD_FILE_CHUNK
                = new CommandType(10, UploadFileChunkCommand.class,
                (out, locVer, cmd) -> CommandCodec.writeUploadFileChunk(out, (UploadFileChunkCommand) cmd));
        public static final CommandType ACTIVATE_FIRMWARE
                = new CommandType(11, ActivateFirmwareCommand.class,
                (out, locVer, cmd) -> CommandCodec.writeActivateFirmware(out, (ActivateFirmwareCommand) cmd));
        public static final CommandType GET_CUSTOM_COMMANDS_DESCRIPTOR
                = new CommandType(12, GetCustomCommandsDescriptorCommand.class, null);
        public static final CommandType EXECUTE_CUSTOM_OWNER_MODE_COMMAND
                = new CommandType(13, ExecuteCustomOwnerModeCommandCommand.class,
                (out, locVer, cmd) -> CommandCodec.writeCustomCommand(out, (ExecuteCustomOwnerModeCommandCommand) cmd));
        public static final CommandType EXECUTE_CUSTOM_UNAUTHENTICATED_COMMAND
                = new CommandType(14, ExecuteCustomUnauthenticatedCommandCommand.class,
                (out, locVer, cmd) -> CommandCodec.writeCustomCommand(out, (ExecuteCustomUnauthenticatedCommandCommand) cmd));
        /**
         * Trigger lock is the one body writer that uses the version argument.
         */
        public static final CommandType TRIGGER_LOCK
                = new CommandType(65, TriggerLockCommand.class,
                (out, locVer, cmd) -> CommandCodec.writeTriggerLock(out, locVer, (TriggerLockCommand) cmd));

        /**
         * forClass scans only this array, so a new CommandType must also be listed here to be
         * found.
         */
        public static final CommandType[] ALL_TYPES = {
                DEACTIVATE_ADMIN_MODE,
                UNBIND,
                REBIND,
                GET_TIME,
                SET_TIME,
                CHANGE_ADMIN_MODE,
                GET_PUSH_RECORDS,
                GET_PUBLIC_STATE,
                PREPARE_FILE_UPLOAD,
                UPLOAD_FILE_CHUNK,
                ACTIVATE_FIRMWARE,
                GET_CUSTOM_COMMANDS_DESCRIPTOR,
                EXECUTE_CUSTOM_OWNER_MODE_COMMAND,
                EXECUTE_CUSTOM_UNAUTHENTICATED_COMMAND,
                TRIGGER_LOCK
        };

        private final BodyWriter bodyWriter;
        private final int code;
        private final Class<? extends Command> commandClass;

        private CommandType(
                int code,
                Class<? extends Command> commandClass,
                BodyWriter bodyWriter)
        {
            this.code = code;
            this.commandClass = commandClass;
            this.bodyWriter = bodyWriter;
        }

        /**
         * Linear search in ALL_TYPES order; returns null when no type has exactly this class.
         */
        public static CommandType forClass(Class<? extends Command> cls)
        {
            for (CommandType type : ALL_TYPES)
            {
                if (type.commandClass == cls)
                {
                    return type;
                }
            }
            return null;
        }

        public int getCode()
        {
            return code;
        }

        public BodyWriter getBodyWriter()
        {
            return bodyWriter;
        }
    }
}
