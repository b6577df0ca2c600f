/*
 * Starts the sender's room avatar walking to a tile. Both coordinates are read before the checks;
 * a sender with no room user, or whose avatar cannot move now, is ignored.
 */
package org.obrarix.communication.requests.room;

import org.obrarix.communication.ClientMessage;
import org.obrarix.communication.RequestHandler;
import org.obrarix.communication.ServerMessage;
import org.obrarix.rooms.instances.RoomUser;
import org.obrarix.sessions.Session;

/**
 * X and y of the tile to walk to.
 */
public final class WalkHandler implements RequestHandler
{
	@Override
	public void handle(final Session session, final ClientMessage request, final ServerMessage response)
	{
		final RoomUser user = session.getRoomUser();
		final int x = request.readInt();
		final int y = request.readInt();
		if (user != null && user.canMove())
		{
			user.startMovingTo(x, y);
		}
	}
}
