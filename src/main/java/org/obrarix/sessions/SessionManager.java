/*
 * Tracks the session of every open connection and maps each message type to one handler. Sessions
 * are added by createSession on connect and removed by removeSession when the connection closes;
 * createInstance must run first.
 */
package org.obrarix.sessions;

import java.util.concurrent.ConcurrentHashMap;

import org.obrarix.communication.RequestHandler;
import org.obrarix.net.NetConnectionHandler;

/**
 * Holds the sessions of all connections and the request handler for each message type.
 */
public final class SessionManager
{
	private static SessionManager instance;

	private final ConcurrentHashMap.KeySetView<Session, Boolean> sessions = ConcurrentHashMap.newKeySet();
	private final ConcurrentHashMap<Integer, RequestHandler> handlers = new ConcurrentHashMap<Integer, RequestHandler>();

	public static SessionManager getInstance()
	{
		return instance;
	}

	public static void createInstance()
	{
		instance = new SessionManager();
	}

	public Session createSession(final NetConnectionHandler connection)
	{
		final Session session = new Session(connection);
		sessions.add(session);
		return session;
	}

	public void removeSession(final Session session)
	{
		sessions.remove(session);
	}

	/**
	 * Scans all sessions in turn, skipping those not yet logged in, and returns the first match or
	 * null.
	 */
	public Session getSessionByUserId(final int userId)
	{
		for (final Session session : sessions)
		{
			if (session.getUser() != null && session.getUser().id == userId)
			{
				return session;
			}
		}
		return null;
	}

	public void setRequestHandler(final int type, final RequestHandler handler)
	{
		// Replaces any handler already set for the type, so the last module to register a type
		// wins.
		handlers.put(type, handler);
	}

	public RequestHandler getRequestHandler(final int type)
	{
		return handlers.get(type);
	}
}
