/*
 * Admits a session to a room, then sends it the room's state in a fixed order: the room id, the
 * items flagged 'S', those flagged 'I' (which serialize a wall position), and every avatar. One
 * ServerMessage is re-initialised for each of these.
 */
package org.obrarix.communication.requests.room;

import java.util.List;

import org.obrarix.communication.ClientMessage;
import org.obrarix.communication.RequestHandler;
import org.obrarix.communication.ServerMessage;
import org.obrarix.items.Item;
import org.obrarix.rooms.RoomManager;
import org.obrarix.rooms.instances.RoomAvatar;
import org.obrarix.rooms.instances.RoomInstance;
import org.obrarix.sessions.Session;

/**
 * Room id; sends the entering user the room, its floor and wall items and the avatars there.
 */
public final class EnterRoomHandler implements RequestHandler
{
	@Override
	public void handle(final Session session, final ClientMessage request, final ServerMessage response)
	{
		final RoomInstance room;
		try
		{
			room = RoomManager.getInstance().getRoomInstance(request.readInt());
		}
		catch (final Exception ex)
		{
			// getRoomInstance can throw a checked exception; it is rethrown unchecked so handle
			// keeps the RequestHandler signature.
			throw new IllegalStateException(ex);
		}
		if (room == null)
		{
			session.sendNotif("This room does not exist.");
			return;
		}
		// The checks run in order: missing room, ban, then enterRoom, which may refuse; each
		// failure sends its own notice and nothing else.
		if (room.userIsBanned(session.getUser().id))
		{
			session.sendNotif("You are banned from this room.");
			return;
		}
		if (!session.enterRoom(room))
		{
			session.sendNotif("You can not enter this room now.");
			return;
		}

		final ServerMessage msg = new ServerMessage(19);
		msg.appendInt(room.getInfo().id);
		session.send(msg);
		for (final char type : new char[] { 'S', 'I' })
		{
			final List<Item> items = room.getItems(type);
			msg.init(type == 'S' ? 32 : 45);
			msg.appendInt(items.size());
			for (final Item item : items)
			{
				msg.appendObject(item);
			}
			session.send(msg);
		}
		msg.init(28);
		msg.appendInt(room.getAllAvatars().size());
		for (final RoomAvatar avatar : room.getAllAvatars())
		{
			msg.appendObject(avatar);
		}
		session.send(msg);
	}
}
