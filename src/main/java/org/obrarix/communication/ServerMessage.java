/*
 * Builds an outgoing message in a reusable buffer: init sets the type and clears the body, the
 * append methods add VL64 ints and strings ended by byte 2, and getBytes frames the result.
 * ClientMessage.readInt decodes the same int format.
 */
package org.obrarix.communication;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.obrarix.util.Base64Encoding;

/**
 * An outgoing message: a 2-byte Base64 type, the body, then byte 1.
 */
public final class ServerMessage
{
	private int type = -1;
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();

	public ServerMessage()
	{
	}

	public ServerMessage(final int type)
	{
		init(type);
	}

	public void init(final int type)
	{
		this.type = type;
		body.reset();
	}

	public void reset()
	{
		type = -1;
		body.reset();
	}

	/**
	 * -1 until init.
	 */
	public int getType()
	{
		return type;
	}

	/**
	 * VL64: the first byte holds the low 2 bits, the sign in bit 2 and the byte count in bits 3-5,
	 * and each later byte carries 6 more bits, every byte offset by 64. Example: 5 gives bytes 81,
	 * 65; 0 gives 72; -1 gives 77.
	 */
	public void appendInt(final int value)
	{
		final byte[] bytes = new byte[6];
		int count = 1;
		int rest = Math.abs(value);
		bytes[0] = (byte) (64 + (rest & 3));
		for (rest >>>= 2; rest != 0; rest >>>= 6)
		{
			bytes[count++] = (byte) (64 + (rest & 0x3f));
		}
		bytes[0] |= (count << 3) | (value < 0 ? 4 : 0);
		body.write(bytes, 0, count);
	}

	public void appendBool(final boolean value)
	{
		appendInt(value ? 1 : 0);
	}

	public void appendStr(final Object value)
	{
		append(String.valueOf(value));
		// Byte 2 ends the string, where incoming strings carry a length instead.
		body.write(2);
	}

	public void appendObject(final SerializableObject obj)
	{
		obj.serialize(this);
	}

	public void append(final String text)
	{
		body.writeBytes(text.getBytes(StandardCharsets.UTF_8));
	}

	public void append(final char c)
	{
		append(String.valueOf(c));
	}

	/**
	 * A copy of the whole message as it goes on the wire.
	 */
	public byte[] getBytes()
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream(body.size() + 3);
		out.writeBytes(Base64Encoding.encodeInt(type, 2));
		out.writeBytes(body.toByteArray());
		out.write(1);
		return out.toByteArray();
	}
}
