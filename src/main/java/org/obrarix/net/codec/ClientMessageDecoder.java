/*
 * Turns the client byte stream into ClientMessage objects, one per frame made of a three-byte
 * length, a two-byte type and the payload, both numbers read with Base64Encoding.decodeInt.
 * ReplayingDecoder replays decode from the last checkpoint state until enough bytes arrive, so
 * each checkpoint keeps a finished stage from being read twice.
 */
package org.obrarix.net.codec;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.replay.ReplayingDecoder;
import org.obrarix.communication.ClientMessage;
import org.obrarix.util.Base64Encoding;

/**
 * Decodes incoming raw byte streams to the client message format.
 */
public final class ClientMessageDecoder extends ReplayingDecoder<ClientMessageDecoder.DecodingState>
{
	protected static enum DecodingState
	{
		LENGTH,
		TYPE,
		PAYLOAD
	}
	private static final Exception invalidLengthException = new Exception("invalid length");

	private ClientMessage msg;

	public ClientMessageDecoder()
	{
		reset();
	}

	/**
	 * @see org.jboss.netty.handler.codec.replay.ReplayingDecoder#decode(org.jboss.netty.channel.ChannelHandlerContext, org.jboss.netty.channel.Channel, org.jboss.netty.buffer.ChannelBuffer, java.lang.Enum)
	 */
	@Override
	protected Object decode(final ChannelHandlerContext ctx, final Channel channel, final ChannelBuffer buffer, final DecodingState state)
			throws Exception
	{
		byte[] bytes;
		ClientMessage output = null;
		// The cases fall through on purpose, so a frame that is already fully buffered decodes in
		// a single call.
		switch (state)
		{
			case LENGTH:
				bytes = new byte[3];
				buffer.readBytes(bytes);
				// The length includes the two type bytes: a total of 10 gives an 8-byte payload.
				// Accepted totals are 2 to 1024.
				final int total = Base64Encoding.decodeInt(bytes);

				if (total < 2 || total > 1024)
				{
					throw invalidLengthException;
				}

				msg.setPayload(new byte[total - 2]);
				checkpoint(DecodingState.TYPE);

			case TYPE:
				bytes = new byte[2];
				buffer.readBytes(bytes);
				msg.setType(Base64Encoding.decodeInt(bytes));
				checkpoint(DecodingState.PAYLOAD);

			case PAYLOAD:
				buffer.readBytes(msg.getPayload());
				output = msg;
				// Starts a fresh message and the LENGTH stage, so the returned object is never
				// refilled by the next frame.
				reset();
				break;
			default:
				throw invalidLengthException;
		}
		return output;
	}

	private void reset()
	{
		checkpoint(DecodingState.LENGTH);
		msg = new ClientMessage();
	}
}
