/*
 * Keeps a ChannelGroup in step with live connections: each channel is added when it opens and
 * removed when it closes, so the group holds only open channels. One instance holds no per-channel
 * state and can sit in every pipeline.
 */
package org.obrarix.net;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.channel.group.ChannelGroup;

/**
 * Sinks connected channels into a ChannelGroup and removes them from it when they close.
 */
public final class GroupingHandler extends SimpleChannelHandler
{
	private final ChannelGroup group;

	public GroupingHandler(final ChannelGroup group)
	{
		this.group = group;
	}

	@Override
	public void channelOpen(final ChannelHandlerContext ctx, final ChannelStateEvent e)
	{
		group.add(ctx.getChannel());
	}

	@Override
	public void channelClosed(final ChannelHandlerContext ctx, final ChannelStateEvent e)
	{
		group.remove(ctx.getChannel());
	}
}
