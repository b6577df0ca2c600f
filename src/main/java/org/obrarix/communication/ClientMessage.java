package org.obrarix.communication;

import java.nio.charset.StandardCharsets;

import org.obrarix.util.Base64Encoding;

/**
 * A decoded client frame: its type and a payload of VL64 ints and Base64-length strings.
 */
public final class ClientMessage
{
	private int type;
	private byte[] payload;
	private int pointer;

	public int getType()
	{
		return type;
	}

	public void setType(final int type)
	{
		this.type = type;
	}

	public byte[] getPayload()
	{
		return payload;
	}

	public void setPayload(final byte[] payload)
	{
		this.payload = payload;
		this.pointer = 0;
	}

	/**
	 * Reads a VL64 int; 0 when the payload is used up.
	 */
	public int readInt()
	{
		if (pointer >= payload.length)
		{
			return 0;
		}
		final int first = payload[pointer];
		final int count = (first >> 3) & 7;
		int value = first & 3;
		for (int i = 1; i < count; i++)
		{
			value |= (payload[pointer + i] & 0x3f) << (2 + 6 * (i - 1));
		}
		pointer += count;
		return (first & 4) != 0 ? -value : value;
	}

	/**
	 * Reads a string with a 2-byte Base64 length.
	 */
	public String readStr()
	{
		final int length = Base64Encoding.decodeInt(new byte[] { payload[pointer], payload[pointer + 1] });
		final String text = new String(payload, pointer + 2, length, StandardCharsets.UTF_8);
		pointer += 2 + length;
		return text;
	}
}
