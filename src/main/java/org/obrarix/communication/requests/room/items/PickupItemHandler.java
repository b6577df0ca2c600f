/*
 * Moves an item from the sender's room into the sender's inventory when getRoomWithRights returns
 * a room and pickupItem returns the item; a null item leaves the inventory untouched.
 */
package org.obrarix.communication.requests.room.items;

import org.obrarix.communication.ClientMessage;
import org.obrarix.communication.RequestHandler;
import org.obrarix.communication.ServerMessage;
import org.obrarix.items.Item;
import org.obrarix.rooms.instances.RoomInstance;
import org.obrarix.sessions.Session;

/**
 * Item id of an item in the room, taken into the inventory.
 */
public final class PickupItemHandler implements RequestHandler
{
	@Override
	public void handle(final Session session, final ClientMessage request, final ServerMessage response)
	{
		final RoomInstance room = PlaceItemHandler.getRoomWithRights(session);
		if (room == null)
		{
			return;
		}
		final Item item = room.pickupItem(request.readInt(), session);
		if (item != null)
		{
			// Unlike a purchase, the item is added with the flag true, and the refresh then sends
			// the inventory to the client.
			session.getItemInventory().addItem(item, true);
			session.getItemInventory().refresh();
		}
	}
}
