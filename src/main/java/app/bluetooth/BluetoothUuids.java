/*
 * Turns raw Bluetooth data into usable values: a 2-, 4- or 16-byte service UUID becomes a
 * ParcelUuid, and a six-byte device address written in hex text becomes a byte array. Both methods
 * are static and share no state.
 */
package app.bluetooth;

import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class BluetoothUuids
{
    public static ParcelUuid toParcelUuid(byte[] uuidBytes)
    {
        ParcelUuid baseUuid = ParcelUuid.fromString("00000000-0000-1000-8000-00805F9B34FB");
        long msb, lsb;

        if (uuidBytes == null)
        {
            throw new IllegalArgumentException("uuidBytes cannot be null");
        }

        int uuidBytesLength = uuidBytes.length;
        if (uuidBytesLength == 2 || uuidBytesLength == 4 ||
                uuidBytesLength == 16)
        {

            if (uuidBytesLength == 16)
            {
                // Full UUIDs arrive little-endian, so bytes 8 to 15 hold the most significant
                // half.
                ByteBuffer buf = ByteBuffer.wrap(uuidBytes).order(ByteOrder.LITTLE_ENDIAN);
                msb = buf.getLong(8);
                lsb = buf.getLong(0);
                return new ParcelUuid(new UUID(msb, lsb));
            }
            else
            {
                // Construct a 128 bit UUID.
                long shortUuid;
                if (uuidBytesLength == 2)
                {
                    shortUuid = uuidBytes[0] & 0xFF;
                    // Little-endian order: bytes {0x0D, 0x18} give 0x180D.
                    shortUuid += (uuidBytes[1] & 0xFF) << 8;
                }
                else
                {
                    shortUuid = uuidBytes[0] & 0xFF;
                    shortUuid += (uuidBytes[1] & 0xFF) << 8;
                    shortUuid += (uuidBytes[2] & 0xFF) << 16;
                    // The long cast keeps a top byte of 0x80 or more from sign-extending when it
                    // is added.
                    shortUuid += (long) (uuidBytes[3] & 0xFF) << 24;
                }
                // The short value lands in the top 32 bits of the base, which are zero, so 0x180D
                // yields 0000180D-0000-1000-8000-00805F9B34FB.
                msb = baseUuid.getUuid().getMostSignificantBits() + (shortUuid << 32);
                lsb = baseUuid.getUuid().getLeastSignificantBits();
                return new ParcelUuid(new UUID(msb, lsb));
            }
        }
        else
        {
            throw new IllegalArgumentException(
                    "uuidBytes length invalid - " + uuidBytesLength);
        }
    }

    public static byte[] parseAddress(String address)
    {
        byte[] addressRaw=new byte[6];
        int i=0;

        // With separators each byte takes three characters, without them two.
        int stepSize=(address.substring(2,3).equalsIgnoreCase(":")) ? 3 : 2;
        for(i=0;i<6;i++)
        {
            // Each two-digit pair parses to 0..255, and the byte cast wraps values above 127, so
            // "FF" stores -1; non-hex text throws NumberFormatException.
            int hexadecimal = Integer.parseInt(address.substring(i*stepSize,i*stepSize+2), 16);

            addressRaw[i]=(byte)hexadecimal;
        }

        return addressRaw;
    }
}
