package org.obrarix.net.codec;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;
import org.obrarix.communication.ServerMessage;

/**
 * Encodes outgoing server messages; the bytes are copied at write, so a message may be reused.
 */
public final class ServerMessageEncoder extends OneToOneEncoder
{
	@Override
	protected Object encode(final ChannelHandlerContext ctx, final Channel channel, final Object msg)
	{
		if (msg instanceof ServerMessage)
		{
			return ChannelBuffers.wrappedBuffer(((ServerMessage) msg).getBytes());
		}
		return msg;
	}
}
