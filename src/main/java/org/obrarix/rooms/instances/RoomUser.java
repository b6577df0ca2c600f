package org.obrarix.rooms.instances;

import org.obrarix.communication.ServerMessage;
import org.obrarix.sessions.Session;
import org.obrarix.users.User;

public final class RoomUser extends RoomAvatar {
	/**
	 * User session object.
	 */
	private Session session;

	/**
	 * Set to TRUE if this avatar has owner rights in the room.
	 */
	public boolean hasRoomOwner;
	
	/**
	 * Set to TRUE if this avatar has rights in the room. This is exclusive from owner
	 * rights. A check against <code>hasRoomOwner</code> should be performed along with
	 * this to determine the rights level of the user.
	 */
	public boolean hasRoomRights;
	
	/**
	 * Current dance identifier.
	 */
	public int danceId;
	
	/**
	 * Room effect identifier.
	 */
	private int roomEffectId;
	
	/**
	 * Own effect identifier.
	 */
	private int ownEffectId;
	
	/**
	 * Item identifier. A value > 0 indicates we are carrying an item.
	 */
	public int carryItemId;
	
	/**
	 * The number of timer ticks before we drop the item we are carrying.
	 */
	public int carryItemTimer;
	
	/**
	 * This creates an avatar object with the specified user session.
	 * @param session Reference to user session.
	 */
	public RoomUser(Session session) {
		this.session = session;
		
		// Users may path over open, item and special squares.
		this.pathfindingAllowedOn = RoomMap.OPEN | RoomMap.SPECIAL | RoomMap.ITEM;
	}
	
	/**
	 * Returns a reference to the session object.
	 * @return Reference to session.
	 */
	public Session getSession() {
		return this.session;
	}
	
	/**
	 * Returns a reference to user info.
	 * @return Reference to user.
	 */
	public User getInfo() {
		return this.session.getUser();
	}

	/**
	 * This method is called when an avatar is within chat range of 
	 * chat sent by another avatar. We turn our body in the direction
	 * of that avatar.
	 */
	@Override
	protected void onChatFromAvatar(RoomAvatar from, String message, boolean isShout) {
		this.lookTo(from.x, from.y, true);
	}

	@Override
	public void pulse() {
		super.pulse();

		// The timer only runs while an item is carried. carryItem sets it to 240, so the item is
		// dropped after 240 pulses.
		if (this.carryItemId > 0) {
			this.carryItemTimer--;

			if (this.carryItemTimer <= 0) {
				this.stopCarryItem();
			}
		}
	}

	/**
	 * An id of 0 or below zeroes the timer, so pulse never counts it down. The room is told of
	 * every change, including drops.
	 */
	public void carryItem(int itemId) {
		this.carryItemId = itemId;

		if (itemId > 0) {
			this.carryItemTimer = 240;
		} else {
			this.carryItemTimer = 0;
		}

		ServerMessage msg = new ServerMessage(482);
		msg.appendInt(this.avatarId);
		msg.appendInt(this.carryItemId);
		this.getRoom().broadcast(msg);
	}

	public void stopCarryItem() {
		this.carryItem(0);
	}

	public void setEffect(int effectId, boolean own) {
		if (own) {
			this.ownEffectId = effectId;
		} else {
			this.roomEffectId = effectId;
		}

		ServerMessage msg = new ServerMessage(485);
		msg.appendInt(this.avatarId);
		msg.appendInt(this.getCurrentEffect());
		msg.appendBool(false);
		this.getRoom().broadcast(msg);
	}

	public int getCurrentEffect() {
		// A room effect above 0 overrides the user's own effect. Room 5 and own 3 give 5; room 0
		// and own 3 give 3.
		if (this.roomEffectId > 0) {
			return this.roomEffectId;
		}

		return this.ownEffectId;
	}

	@Override
	public void serialize(ServerMessage msg) {
		// Values are read back in append order, so reordering or removing any of them changes the
		// message layout.
		User user = this.getInfo();

		msg.appendInt(user.id);
		msg.appendStr(user.username);
		msg.appendStr(user.motto);
		msg.appendStr(user.figure);
		msg.appendInt(this.avatarId);
		msg.appendInt(this.x);
		msg.appendInt(this.y);
		msg.appendStr(this.z);
		msg.appendInt(2);
		msg.appendInt(1);
		msg.appendStr(user.gender);
		msg.appendInt(-1);
		msg.appendInt(-1);
		msg.appendInt(-1);
		msg.appendStr("");
		msg.appendInt(0);
	}

	@Override
	public String getAvatarKey() {
		// The key is "u" followed by the user id, e.g. id 42 gives "u42".
		return new StringBuilder("u").append(this.session.getUser().id).toString();
	}
}
