/*
 * Runs the TCP listener for game connections with Netty's NIO server bootstrap and tracks every
 * client channel in one shared ChannelGroup. start builds the bootstrap and gives each new
 * pipeline the shared GroupingHandler followed by the shared handshake handler. It keeps the
 * bootstrap and listener only when binding succeeds. stop closes just the listener, while close
 * shuts all grouped client channels and releases the thread pools. The constructor also sets a
 * global thread-name rule for Netty's threads, and getInstance returns null until createInstance
 * has run.
 */
package org.obrarix.net;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.util.ThreadNameDeterminer;
import org.jboss.netty.util.ThreadRenamingRunnable;
import org.obrarix.core.Logger;

/**
 * Hosts the listening channel for game connections.
 * Manages all channels opened by clients.
 */
public final class NetServer
{
	private ServerBootstrap server = null;
	private Channel listener = null;
	private final ChannelGroup channels = new DefaultChannelGroup();
	private static NetServer instance;

	public NetServer()
	{
		// Rename the threads used by the NIO implementation.
		ThreadRenamingRunnable.setThreadNameDeterminer(new ThreadNameDeterminer()
		{
			@Override
			public String determineThreadName(final String current, final String proposed) throws Exception
			{
				// Expects names whose second and fourth dash-separated parts are numbers:
				// "pool-2-thread-3" becomes "NetWorker #3", while any thread of pool 1 becomes
				// "NetBoss".
				final String[] segments = current.split("-");
				final int poolId = Integer.parseInt(segments[1]);
				final int threadId = Integer.parseInt(segments[3]);

				if (poolId == 1)
				{
					return "NetBoss"; // There is always only 1 boss thread.
				}
				else
				{
					return new StringBuilder("NetWorker #").append(threadId).toString();
				}
			}
		});
	}

	/**
	 * Starts listening on a specified TCP port for game connections.
	 */
	public boolean start(final int port)
	{
		if (server != null) return false; // The server is already running.

		// The first pool runs the boss thread that accepts connections and the second runs the I/O
		// workers; both are released on bind failure or in close.
		final ServerBootstrap server = new ServerBootstrap(new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));

		final GroupingHandler grouper = new GroupingHandler(channels);
		server.setPipelineFactory(new ChannelPipelineFactory()
		{
			@Override
			public ChannelPipeline getPipeline() throws Exception
			{
				return Channels.pipeline(grouper, NetHandshakeHandler.getInstance());
			}
		});

		Channel listener = null;
		try
		{
			listener = server.bind(new InetSocketAddress(port));
			// Only an open listener counts as started; the fields are assigned only here, so a
			// failed attempt leaves server null and start can be retried.
			if (listener.isOpen())
			{
				this.server = server;
				this.listener = listener;
				Logger.getInstance().info("NetServer", String.format("Listening for game connections on TCP port %d.", port));
				return true;
			}
		}
		catch (final Exception ex)
		{
			// Reported as a failure below.
		}

		Logger.getInstance().warning("NetServer", String.format("Could not start listening on TCP port %d! Port is already taken/security error?", port));
		server.releaseExternalResources();
		return false;
	}

	/**
	 * Stops listening for game connections.
	 */
	public void stop()
	{
		if (server != null && listener != null)
		{
			listener.close();
			listener = null;
			Logger.getInstance().info("NetServer", "Closed listener.");
		}
	}

	public void addChannel(final Channel channel)
	{
		channels.add(channel);
	}

	public void removeChannel(final Channel channel)
	{
		channels.remove(channel);
	}

	public void close()
	{
		// Closes every client channel before clearing the group and releasing the thread pools;
		// server is set to null so start can run again.
		channels.close();
		channels.clear();
		server.releaseExternalResources();

		server = null;
	}

	public static NetServer getInstance()
	{
		return instance;
	}

	public static void createInstance()
	{
		NetServer.instance = new NetServer();
	}
}
