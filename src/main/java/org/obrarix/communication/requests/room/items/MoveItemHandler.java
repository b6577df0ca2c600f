/*
 * Moves a floor item in the sender's room when the sender has rights there; unknown ids and items
 * not flagged 'S' are ignored.
 */
package org.obrarix.communication.requests.room.items;

import org.obrarix.communication.ClientMessage;
import org.obrarix.communication.RequestHandler;
import org.obrarix.communication.ServerMessage;
import org.obrarix.items.Item;
import org.obrarix.rooms.instances.RoomInstance;
import org.obrarix.sessions.Session;

/**
 * Item id, x, y and rotation of a floor item in the room.
 */
public final class MoveItemHandler implements RequestHandler
{
	@Override
	public void handle(final Session session, final ClientMessage request, final ServerMessage response)
	{
		final RoomInstance room = PlaceItemHandler.getRoomWithRights(session);
		if (room == null)
		{
			return;
		}
		final Item item = room.getItem(request.readInt());
		if (item != null && item.is('S'))
		{
			// Java evaluates the arguments left to right, so x, y and rotation are read in payload
			// order; the rotation is narrowed to a byte.
			room.moveFloorItem(item, request.readInt(), request.readInt(), (byte) request.readInt(), session);
		}
	}
}
