/*
 * Converts between unsigned little-endian byte arrays of 2, 3, 4 or 6 bytes and Java integers,
 * checking sizes both ways.
 */
package net.dalsalix.util;

public class BitConverter
{
	// Reads an unsigned little-endian value of exactly numBytes bytes.
	private static long ToPrimitive(byte[] bytes, int numBytes)
	{
		if(bytes.length != numBytes)
			throw new IllegalArgumentException();

		long value = 0;
		// Walks from the last byte down so byte 0 lands in the low bits; {0x01, 0x02} gives 0x0201
		// = 513.
		for(int i = numBytes - 1; i >= 0; i--)
		{
			// Masking with 0xFF stops negative bytes from sign-extending.
			value = (value << 8) | ((long)bytes[i] & 0xFF);
		}
		return value;
	}

	public static long ToUInt48(byte[] data)
	{
		return ToPrimitive(data, 6);
	}

	public static long ToUInt32(byte[] data)
	{
		return ToPrimitive(data, 4);
	}

	public static int ToUInt24(byte[] data)
	{
		return (int) ToPrimitive(data, 3);
	}

	public static int ToUInt16(byte[] data)
	{
		return (int) ToPrimitive(data, 2);
	}

	// Writes x little-endian into numBytes bytes; throws if x does not fit.
	private static byte[] GetBytes(long x, int numBytes)
	{
		byte[] result = new byte[numBytes];
		for(int i = 0; i < numBytes; i++)
		{
			result[i] = (byte)(x & 0xFF);
			x >>>= 8;
		}
		// Leftover bits mean x did not fit; any negative x fails here because the unsigned shift
		// leaves its high bits set.
		if(x != 0)
			throw new RuntimeException();
		return result;
	}

	public static byte[] GetUInt48Bytes(long x)
	{
		return GetBytes(x, 6);
	}

	public static byte[] GetUInt32Bytes(long x)
	{
		return GetBytes(x, 4);
	}

	public static byte[] GetUInt24Bytes(long x)
	{
		return GetBytes(x, 3);
	}

	public static byte[] GetUInt16Bytes(int x)
	{
		return GetBytes(x, 2);
	}
}
