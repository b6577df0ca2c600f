/*
 * The instance holds no fields, so it can be shared; the state for each channel lives in the
 * handlers and session it creates on connect.
 */
package org.obrarix.net;

import org.jboss.netty.channel.ChannelHandler.Sharable;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.obrarix.communication.ServerMessage;
import org.obrarix.net.codec.ClientMessageDecoder;
import org.obrarix.net.codec.ServerMessageEncoder;
import org.obrarix.sessions.SessionManager;

/**
 * Shared by every pipeline: gives each connected channel its own decoder, encoder, connection
 * handler and session, then greets the client.
 */
@Sharable
public final class NetHandshakeHandler extends SimpleChannelHandler
{
	private static final NetHandshakeHandler instance = new NetHandshakeHandler();

	public static NetHandshakeHandler getInstance()
	{
		return instance;
	}

	@Override
	public void channelConnected(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception
	{
		final NetConnectionHandler connection = new NetConnectionHandler(ctx.getChannel());
		final ChannelPipeline pipeline = ctx.getPipeline();
		// The decoder, encoder and connection handler are appended after this one, so incoming
		// bytes are decoded before the connection handler sees them.
		pipeline.addLast("decoder", new ClientMessageDecoder());
		pipeline.addLast("encoder", new ServerMessageEncoder());
		pipeline.addLast("connection", connection);
		// The session is linked before the greeting is sent, so a reply from the client already
		// finds its handler.
		connection.setHandler(SessionManager.getInstance().createSession(connection));
		connection.send(new ServerMessage(0));
		// Forwarding the event lets the newly appended handlers receive the connect too.
		super.channelConnected(ctx, e);
	}
}
