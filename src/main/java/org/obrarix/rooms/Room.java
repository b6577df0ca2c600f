package org.obrarix.rooms;

import org.obrarix.core.Database;

/**
 * A room's record; a room without an owner is a public room.
 */
public final class Room {
	public int id;
	public int ownerId;
	public int usersNow;
	public boolean allowPets;
	public boolean allowWalkthrough;
	
	public boolean isGuestRoom() {
		return ownerId > 0;
	}
	
	public void saveUserCount() {
		Database.execute("UPDATE rooms SET users_now = ? WHERE id = ?", usersNow, id);
	}
}
