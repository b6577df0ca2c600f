package org.obrarix.items;

import org.obrarix.rooms.instances.RoomUser;

/**
 * An item that one user at a time goes through.
 */
public abstract class UsableItem extends Item
{
	private RoomUser user;

	public boolean inUse()
	{
		return user != null;
	}

	public void setUser(final RoomUser user)
	{
		this.user = user;
	}

	public RoomUser getUser()
	{
		return user;
	}

	public void clearUser()
	{
		user = null;
	}
}
