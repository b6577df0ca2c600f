/*
 * Forwards a use of an item in the sender's current room to that item's onTrigger. The instruction
 * is the next VL64 int, which readInt returns as 0 when the payload has none left.
 */
package org.obrarix.communication.requests.room.items;

import org.obrarix.communication.ClientMessage;
import org.obrarix.communication.RequestHandler;
import org.obrarix.communication.ServerMessage;
import org.obrarix.items.Item;
import org.obrarix.sessions.Session;

/**
 * Item id and, where the message carries one, an instruction (0 otherwise).
 */
public final class TriggerItemHandler implements RequestHandler
{
	@Override
	public void handle(final Session session, final ClientMessage request, final ServerMessage response)
	{
		if (!session.inRoom())
		{
			return;
		}
		final Item item = session.getRoomInstance().getItem(request.readInt());
		if (item != null)
		{
			item.onTrigger(session, request.readInt());
		}
	}
}
