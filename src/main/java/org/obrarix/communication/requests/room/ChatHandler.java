/*
 * Passes a room user's chat line to RoomUser.chat; ObraRix registers one instance with isShout
 * false for type 12 and one with true for type 13. Senders outside a room are ignored.
 */
package org.obrarix.communication.requests.room;

import org.obrarix.communication.ClientMessage;
import org.obrarix.communication.RequestHandler;
import org.obrarix.communication.ServerMessage;
import org.obrarix.sessions.Session;

/**
 * The chat line; one instance for chat and one for shout.
 */
public final class ChatHandler implements RequestHandler
{
	private final boolean isShout;

	public ChatHandler(final boolean isShout)
	{
		this.isShout = isShout;
	}

	@Override
	public void handle(final Session session, final ClientMessage request, final ServerMessage response)
	{
		if (session.inRoom())
		{
			session.getRoomUser().chat(request.readStr(), isShout);
		}
	}
}
