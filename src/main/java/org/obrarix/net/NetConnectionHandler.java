package org.obrarix.net;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.obrarix.communication.ClientMessage;
import org.obrarix.communication.ServerMessage;

/**
 * Stateful network handler that relays the incoming decoded messages to other components and routes data between them and the channel.
 */
public final class NetConnectionHandler extends SimpleChannelHandler
{
	public static interface CommunicationHandler
	{
		void onNetNewMessage(ClientMessage msg);
		void onNetClose(String reason);
	}

	private final Channel channel;
	private CommunicationHandler handler;

	public NetConnectionHandler(final Channel channel)
	{
		this.channel = channel;
	}

	/**
	 * Closes the channel leading to the client.
	 */
	public void close()
	{
		if (channel.isOpen())
		{
			// Closing on completion of an empty write lets writes already queued ahead of it flush
			// first.
			channel.write(ChannelBuffers.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
		}
	}

	/**
	 * Closes the channel leading to the client for a specified reason.
	 */
	private void requestClose(final String reason)
	{
		// The handler is told after the close is requested; if no handler is set, only the channel
		// closes.
		close();
		if (handler != null)
		{
			handler.onNetClose(reason);
		}
	}

	@Override
	public void disconnectRequested(final ChannelHandlerContext ctx, final ChannelStateEvent e)
	{
		requestClose("disconnected by user");
	}

	@Override
	public void channelDisconnected(final ChannelHandlerContext ctx, final ChannelStateEvent e)
	{
		// A client that drops its connection ends its session too; the handler is told of every
		// close.
		if (handler != null)
		{
			handler.onNetClose("connection closed");
		}
	}

	public void send(final ServerMessage msg)
	{
		// Messages are dropped, not queued, while the channel is closed or not writable; a write to
		// a closed channel would end the session again from within its own close.
		if (channel.isOpen() && channel.isWritable())
		{
			channel.write(msg);
		}
	}

	/**
	 * @see org.jboss.netty.channel.ChannelUpstreamHandler#messageReceived(org.jboss.netty.channel.ChannelHandlerContext, org.jboss.netty.channel.MessageEvent)
	 */
	@Override
	public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e)
	{
		if (e.getMessage() instanceof ClientMessage)
		{
			// Requires setHandler to have been called before the first message; other message
			// types are ignored.
			handler.onNetNewMessage((ClientMessage) e.getMessage());
		}
	}

	@Override
	public void exceptionCaught(final ChannelHandlerContext ctx, final ExceptionEvent e)
	{
		// Any exception ends the connection with the same reason as a user disconnect.
		requestClose("disconnected by user");
	}

	public CommunicationHandler getHandler()
	{
		return handler;
	}

	public void setHandler(final CommunicationHandler handler)
	{
		this.handler = handler;
	}

	public String getIpAddress()
	{
		return channel.getRemoteAddress().toString();
	}
}
