package org.obrarix.communication;

import org.obrarix.sessions.Session;

/**
 * Handles one type of client message; a response that the handler initialises is sent back.
 */
public interface RequestHandler
{
	void handle(Session session, ClientMessage request, ServerMessage response);
}
