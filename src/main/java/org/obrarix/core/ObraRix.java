/*
 * Boots the server in a fixed order: settings, database, the item, room and session managers, the
 * core request handlers, the modules, the network server and finally a daemon thread that drives
 * the rooms. Modules load after the core handlers and before the network server is created.
 */
package org.obrarix.core;

import java.io.InputStream;
import java.util.Properties;

import org.obrarix.communication.requests.catalogue.PurchaseHandler;
import org.obrarix.communication.requests.room.ChatHandler;
import org.obrarix.communication.requests.room.EnterRoomHandler;
import org.obrarix.communication.requests.room.WalkHandler;
import org.obrarix.communication.requests.room.items.MoveItemHandler;
import org.obrarix.communication.requests.room.items.PickupItemHandler;
import org.obrarix.communication.requests.room.items.PlaceItemHandler;
import org.obrarix.communication.requests.user.LoginHandler;
import org.obrarix.items.ItemManager;
import org.obrarix.modules.Module;
import org.obrarix.net.NetServer;
import org.obrarix.rooms.RoomManager;
import org.obrarix.rooms.instances.RoomInstance;
import org.obrarix.sessions.SessionManager;

/**
 * Starts the server from obrarix.properties; a system property of the same name overrides a
 * setting.
 */
public final class ObraRix
{
	public static void main(final String[] args) throws Exception
	{
		final Properties settings = new Properties();
		try (InputStream in = ObraRix.class.getResourceAsStream("/obrarix.properties"))
		{
			settings.load(in);
		}
		// Copying system properties last makes them win: -Dserver.port=3000 replaces the file's
		// server.port.
		settings.putAll(System.getProperties());

		Database.open(settings.getProperty("database.url"));
		ItemManager.createInstance();
		RoomManager.createInstance();
		SessionManager.createInstance();

		final SessionManager sessions = SessionManager.getInstance();
		// Each client message type maps to one handler here; modules register further types, such
		// as 234, 235 and 310, through their auto-loaders.
		sessions.setRequestHandler(1, new LoginHandler());
		sessions.setRequestHandler(10, new EnterRoomHandler());
		sessions.setRequestHandler(11, new WalkHandler());
		sessions.setRequestHandler(12, new ChatHandler(false));
		sessions.setRequestHandler(13, new ChatHandler(true));
		sessions.setRequestHandler(20, new PlaceItemHandler());
		sessions.setRequestHandler(21, new MoveItemHandler());
		sessions.setRequestHandler(22, new PickupItemHandler());
		sessions.setRequestHandler(30, new PurchaseHandler());

		// Modules load in list order, and entries are trimmed, so "a, b" loads a, then b.
		for (final String module : settings.getProperty("modules").split(","))
		{
			Module.load(module.trim());
		}

		// The boss pool must be the first default pool in the process, so the room worker is a
		// plain thread started after it.
		NetServer.createInstance();
		if (!NetServer.getInstance().start(Integer.parseInt(settings.getProperty("server.port"))))
		{
			// A failed start ends the process with status 1 before any room thread exists.
			System.exit(1);
		}
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			NetServer.getInstance().stop();
			NetServer.getInstance().close();
		}));

		final Thread worker = new Thread(ObraRix::runRooms, "RoomWorker #0");
		// As a daemon, the worker alone does not keep the JVM running.
		worker.setDaemon(true);
		worker.start();
	}

	/**
	 * Pulses every loaded room each PULSE_INTERVAL ms and unloads the idle ones.
	 */
	private static void runRooms()
	{
		while (true)
		{
			for (final RoomInstance room : RoomManager.getInstance().getRoomInstances())
			{
				try
				{
					room.pulse();
					if (room.requiresUnload())
					{
						RoomManager.getInstance().unloadRoomInstance(room);
					}
				}
				catch (final RuntimeException ex)
				{
					// A failure in one room is logged and the loop goes on to the next room, so
					// one bad room cannot stop the others.
					Logger.getInstance().warning("RoomWorker", room + ": " + ex);
				}
			}
			try
			{
				Thread.sleep(RoomInstance.PULSE_INTERVAL);
			}
			catch (final InterruptedException ex)
			{
				// An interrupt during the sleep ends the worker.
				return;
			}
		}
	}
}
