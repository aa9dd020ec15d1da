/*
 * Parses a public state record: a flags byte, a sized id, a 16-bit revision, a 48-bit date, a
 * 32-bit serial number, optional measurements and device status, then a tail whose layout depends
 * on the revision. readPublicState casts the result of the base class decode, and decodeBody hands
 * the reader to parseState. The revision read from the stream, not the version argument, selects
 * which fields follow.
 */
package net.dalsalix.mc.tlcp.codec;

import com.zallevo.mobile.utils.Func1;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import net.dalsalix.mc.tlcp.model.Measurement;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.tlcp.model.TkDateTime;

/**
 * Implementation of the TLCP codec for public state packets.
 */
public class PublicStateCodec extends Codec {

    /**
     * Returns the scaling factor of a specific measurement.
     * @param type The type of the measurement to return the scaling factor of.
     * @return The scaling factor.
     */
    private static double scaleOf(Measurement.MeasurementType type) {

        // Battery voltage is in hundredths (raw 330 becomes 3.3); temperature uses -0.1, the sign
        // marking a signed raw value rather than a negative factor; a null type and all other
        // types keep the raw value.
        if (type == null)
            return 1.0;

        if (type.getIntValue() == Measurement.MeasurementType.BatteryVoltage.getIntValue()) {
            return 0.01;
        }

        if (type.getIntValue() == Measurement.MeasurementType.Temperature.getIntValue()) {
            return -0.1;
        }

        return 1;
    }


    @Override
    public Object decode(InputStream stream) {
        return readPublicState(stream);
    }

    @SuppressWarnings({"unchecked"})
    @Override
    protected Object decodeBody(TlcpDataReader reader, int version) throws UnsupportedEncodingException {
        return parseState(reader, version);
    }

    public PublicState readPublicState(InputStream stream) {
        return (PublicState) super.decode(stream);
    }

    @SuppressWarnings("WeakerAccess")
    protected PublicState parseState(TlcpDataReader reader, @SuppressWarnings("unused") int version)
            throws UnsupportedEncodingException {

        // Flag bits: 0x01 device status present, 0x02 measurements present, 0x04 event state
        // (before revision 32), 0x08 failure cause (before 32), 0x20 extended state block and 0x40
        // open state (both from 32).
        int flags = reader.readUInt8();
        boolean hasMeasurements = (flags & 2) != 0;
        boolean hasDeviceStatus = (flags & 0x01) != 0;
        int eventState = (flags & 0x04) != 0 ? 1 : 0;
        byte[] id = reader.readSizedBytes();
        int revision = reader.readUInt16();
        TkDateTime date = reader.readDateTime();

        Boolean isOpen = null;

        // Older revisions leave isOpen null rather than false.
        if (revision >= 32) {
            isOpen = (flags & 0x40) != 0;
        }

        Long sn = reader.readUInt32();

        // A zero serial number is reported as absent.
        if (sn != null && sn == 0) {
            sn = null;
        }

        List<Measurement> measurements = null;

        if (hasMeasurements) {
            // The list count is one compact byte; each item is a type byte followed by a 16-bit
            // raw value.
            measurements = reader.readList(Measurement.class,
                new Func1<TlcpDataReader, Measurement, IOException>() {
                public Measurement read(TlcpDataReader reader) {
                    Measurement.MeasurementType type = Measurement.MeasurementType.fromIntValue(reader.readUInt8());
                    int value = reader.readUInt16();

                    double scaledValue;
                    double scale = scaleOf(type);

                    // A negative scale marks a signed value.
                    if (scale >= 0) {
                        scaledValue = value;
                    } else {
                        // Reinterprets the raw value as 16-bit signed: raw 65526 becomes -10, and
                        // with scale 0.1 the temperature is -1.0.
                        scaledValue = (short) value;
                        scale = -scale;
                    }

                    return new Measurement(type, scaledValue * scale);
                }

                @Override
                public Measurement invoke(TlcpDataReader tlcpDataReader) {
                    return this.read(tlcpDataReader);
                }
            });
        }

        int deviceStatus = 0;

        if (hasDeviceStatus) {
            // Revisions below 9 carry no status byte; the flag alone means status 1.
            if (revision < 9) {
                deviceStatus = 1;
            } else {
                deviceStatus = reader.readUInt8();
            }
        }

        Integer batteryCharge = null;
        Long successorFpc = null;
        String statusFailureCause = null;
        String serviceInstructionUri = null;
        String shortLockName = null;
        String serviceInstructionText = null;
        String obsoleteStateMessage = null;

        // Before revision 32 the failure cause has a 16-bit length. From 32 on, the event state is
        // a 16-bit field that replaces the 0x04 flag bit, and optional fields follow an extension
        // byte whose bits 1 to 64 mark, in this order, battery charge, successor, failure cause,
        // service URI, short name, service text and obsolete message, each string with an 8-bit
        // length.
        if (revision < 32) {
            if ((flags & 8) != 0) {
                statusFailureCause = new String(reader.readSizedBytes(), "US-ASCII");
            }
        } else {
            eventState = reader.readUInt16();

            if ((flags & 0x20) != 0) {
                int stateExtFlags = reader.readUInt8();

                if ((stateExtFlags & 1) != 0) {
                    batteryCharge = reader.readUInt16();
                }

                if ((stateExtFlags & 2) != 0) {
                    successorFpc = reader.readUInt32();
                }

                if ((stateExtFlags & 4) != 0) {
                    statusFailureCause = new String(reader.readByteSizedBytes(), "US-ASCII");
                }

                if ((stateExtFlags & 8) != 0) {
                    serviceInstructionUri = new String(reader.readByteSizedBytes(), "US-ASCII");
                }

                if ((stateExtFlags & 16) != 0) {
                    shortLockName = new String(reader.readByteSizedBytes(), "US-ASCII");
                }

                if ((stateExtFlags & 32) != 0) {
                    serviceInstructionText = new String(reader.readByteSizedBytes(), "US-ASCII");
                }

                if ((stateExtFlags & 64) != 0) {
                    obsoleteStateMessage = new String(reader.readByteSizedBytes(), "US-ASCII");
                }
            }
        }

        // Fields the revision did not carry stay null.
        return new PublicState(
                id,
                revision,
                deviceStatus,
                eventState,
                date,
                isOpen,
                sn,
                hasMeasurements ? measurements : null,
                batteryCharge,
                obsoleteStateMessage,
                successorFpc,
                statusFailureCause,
                serviceInstructionUri,
                shortLockName,
                serviceInstructionText);
    }
}
