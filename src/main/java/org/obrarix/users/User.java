package org.obrarix.users;

import org.obrarix.core.Database;

/**
 * A logged-in user's record.
 */
public final class User
{
	public int id;
	public String username;
	public String motto;
	public String figure;
	public String gender;
	/**
	 * Space-separated rights such as fuse_is_any_room_owner.
	 */
	public String rights;
	public int credits;

	public void saveCreditsAndPixels()
	{
		Database.execute("UPDATE users SET credits = ? WHERE id = ?", credits, id);
	}
}
