/*
 * Packs integers into bytes of six bits each: encodeInt(65, 2) gives 65, 65 because 65 = 1*64 + 1,
 * and decodeInt turns those bytes back into 65.
 */
package org.obrarix.util;

/**
 * Each byte carries 6 bits as (64 + bits), most significant first.
 */
public final class Base64Encoding
{
	public static int decodeInt(final byte[] bytes)
	{
		int value = 0;
		for (final byte b : bytes)
		{
			value = (value << 6) | ((b - 64) & 0x3f);
		}
		return value;
	}

	public static byte[] encodeInt(final int value, final int length)
	{
		final byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++)
		{
			// Bits above 6 * length are dropped, so encodeInt(4096, 2) gives 64, 64.
			bytes[i] = (byte) (64 + ((value >> (6 * (length - 1 - i))) & 0x3f));
		}
		return bytes;
	}
}
