package org.obrarix.sessions;

import org.obrarix.communication.ClientMessage;
import org.obrarix.communication.RequestHandler;
import org.obrarix.communication.ServerMessage;
import org.obrarix.communication.requests.user.LoginHandler;
import org.obrarix.core.DynamicObject;
import org.obrarix.core.Logger;
import org.obrarix.events.Event;
import org.obrarix.items.ItemInventory;
import org.obrarix.net.NetConnectionHandler;
import org.obrarix.rooms.instances.RoomInstance;
import org.obrarix.rooms.instances.RoomUser;
import org.obrarix.users.User;

/**
 * One client connection: receives its messages and holds its user and room.
 */
public final class Session extends DynamicObject implements NetConnectionHandler.CommunicationHandler
{
	/**
	 * Fired after a user logs in, with the session as sender.
	 */
	public static final Event onLogin = new Event("Session.OnLogin");

	/**
	 * The teleporter through which the user enters the next room; 0 for the door.
	 */
	public int authenticatedTeleporterId;

	private final NetConnectionHandler connection;
	private User user;
	private ItemInventory itemInventory;
	private RoomUser roomUser;

	public Session(final NetConnectionHandler connection)
	{
		this.connection = connection;
	}

	/**
	 * Calls the handler registered for the message's type. Only a login is taken before the user
	 * has logged in.
	 */
	@Override
	public void onNetNewMessage(final ClientMessage msg)
	{
		final RequestHandler handler = SessionManager.getInstance().getRequestHandler(msg.getType());
		if (handler == null)
		{
			Logger.getInstance().warning("Session", "No handler for message type " + msg.getType() + ".");
			return;
		}
		if (user == null && !(handler instanceof LoginHandler))
		{
			return;
		}
		final ServerMessage response = new ServerMessage();
		handler.handle(this, msg, response);
		if (response.getType() != -1)
		{
			send(response);
		}
	}

	@Override
	public void onNetClose(final String reason)
	{
		kickFromRoom();
		SessionManager.getInstance().removeSession(this);
	}

	public void login(final User user)
	{
		this.user = user;
		this.itemInventory = new ItemInventory(this);
		onLogin.fire(this);
		Logger.getInstance().info("Session", user.username + " logged in.");
	}

	public User getUser()
	{
		return user;
	}

	public ItemInventory getItemInventory()
	{
		return itemInventory;
	}

	public RoomUser getRoomUser()
	{
		return roomUser;
	}

	public RoomInstance getRoomInstance()
	{
		return roomUser != null ? roomUser.getRoom() : null;
	}

	public boolean inRoom()
	{
		return roomUser != null;
	}

	/**
	 * Leaves the current room first; false when the room refuses the user.
	 */
	public boolean enterRoom(final RoomInstance room)
	{
		kickFromRoom();
		roomUser = room.addSession(this);
		return roomUser != null;
	}

	/**
	 * Leaves the room and tells the client.
	 */
	public void kickFromRoom()
	{
		if (roomUser != null)
		{
			roomUser.getRoom().removeSession(this);
			roomUser = null;
			send(new ServerMessage(18));
		}
	}

	public void send(final ServerMessage msg)
	{
		connection.send(msg);
	}

	public void sendNotif(final String text)
	{
		final ServerMessage msg = new ServerMessage(139);
		msg.appendStr(text);
		send(msg);
	}

	public void sendCreditBalance()
	{
		final ServerMessage msg = new ServerMessage(6);
		msg.appendInt(user.credits);
		send(msg);
	}
}
