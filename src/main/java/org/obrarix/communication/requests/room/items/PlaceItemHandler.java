package org.obrarix.communication.requests.room.items;

import org.obrarix.communication.ClientMessage;
import org.obrarix.communication.RequestHandler;
import org.obrarix.communication.ServerMessage;
import org.obrarix.items.Item;
import org.obrarix.rooms.instances.RoomInstance;
import org.obrarix.sessions.Session;

/**
 * Item id from the inventory, then x, y and rotation for a floor item or the position for a wall
 * item.
 */
public final class PlaceItemHandler implements RequestHandler
{
	@Override
	public void handle(final Session session, final ClientMessage request, final ServerMessage response)
	{
		final RoomInstance room = getRoomWithRights(session);
		final Item item = session.getItemInventory().getItem(request.readInt());
		if (room == null || item == null)
		{
			return;
		}

		final boolean placed = item.is('I') ? room.placeWallItem(item, request.readStr(), session)
				: room.placeFloorItem(item, request.readInt(), request.readInt(), (byte) request.readInt(), session);
		if (placed)
		{
			session.getItemInventory().removeItem(item.id);
			session.getItemInventory().refresh();
		}
	}

	/**
	 * The sender's room when the sender has rights there; otherwise null, with a notice when in
	 * a room.
	 */
	static RoomInstance getRoomWithRights(final Session session)
	{
		if (session.inRoom() && !session.getRoomUser().hasRoomRights)
		{
			session.sendNotif("You have no rights in this room.");
			return null;
		}
		return session.getRoomInstance();
	}
}
