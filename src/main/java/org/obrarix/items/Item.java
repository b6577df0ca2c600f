package org.obrarix.items;

import java.util.List;

import org.obrarix.communication.SerializableObject;
import org.obrarix.communication.ServerMessage;
import org.obrarix.core.Database;
import org.obrarix.rooms.instances.RoomAvatar;
import org.obrarix.rooms.instances.RoomInstance;
import org.obrarix.rooms.instances.RoomMap;
import org.obrarix.rooms.instances.RoomTile;
import org.obrarix.sessions.Session;

/**
 * A furniture item. Subclasses registered by modules change its behaviour through the on* hooks.
 */
public class Item implements SerializableObject
{
	public int id;
	public ItemDefinition definition;
	public int ownerId;
	public int roomId;
	public int x, y;
	public float z;
	public byte rotation;
	public String wallPosition;
	public String state = "0";
	public String data = "";

	private RoomInstance room;
	private boolean dbUpdate;
	/**
	 * Room pulses until onTimeout; 0 means none.
	 */
	private int timeout;
	/**
	 * Set while a state shown by setTempState is on show.
	 */
	private boolean tempStateShown;

	public void setRoom(final RoomInstance room)
	{
		this.room = room;
	}

	public RoomInstance getRoom()
	{
		return room;
	}

	public boolean is(final char behaviourFlag)
	{
		return definition.behaviour.indexOf(behaviourFlag) >= 0;
	}

	public boolean requiresDbUpdate()
	{
		return dbUpdate;
	}

	public void requireDbUpdate()
	{
		dbUpdate = true;
	}

	public void update()
	{
		Database.execute("UPDATE items SET owner_id = ?, room_id = ?, x = ?, y = ?, z = ?, rotation = ?, wall_position = ?, state = ?, data = ? WHERE id = ?",
				ownerId, roomId, x, y, z, rotation, wallPosition, state, data, id);
		dbUpdate = false;
	}

	public void delete()
	{
		Database.execute("DELETE FROM items WHERE id = ?", id);
	}

	/**
	 * Return false to refuse the placement.
	 */
	public boolean onPlace(final Session session, final RoomInstance room)
	{
		return true;
	}

	/**
	 * Return false to refuse the pickup.
	 */
	public boolean onPickup(final Session session)
	{
		return true;
	}

	public void onTrigger(final Session session, final int instruction)
	{
	}

	protected void onTimeout()
	{
	}

	/**
	 * Stores the bought item and ships it to the buyer.
	 */
	public void onPurchase(final List<Item> shipping)
	{
		ItemManager.getInstance().storeItem(this);
		shipping.add(this);
	}

	/**
	 * Closes the tile; the map's item stays pointing at this item for the step hooks.
	 */
	public void onGenerateFloorMapTile(final RoomMap map, final RoomTile tile)
	{
		map.state[tile.x][tile.y] = RoomMap.CLOSED;
		map.item[tile.x][tile.y] = this;
	}

	public void onAvatarStepOn(final RoomAvatar avatar)
	{
	}

	public void onAvatarStepOff(final RoomAvatar avatar)
	{
	}

	public boolean requiresPulse()
	{
		return timeout > 0;
	}

	public void pulse()
	{
		if (--timeout == 0)
		{
			onTimeout();
			// A shown temporary state ends with the timeout unless onTimeout set a state or a new
			// timeout.
			if (tempStateShown && timeout == 0)
			{
				tempStateShown = false;
				sendState(state);
			}
		}
	}

	public void setTimeout(final int pulses)
	{
		timeout = pulses;
	}

	public boolean hasTimeout()
	{
		return timeout > 0;
	}

	public void clearTimeout()
	{
		timeout = 0;
	}

	/**
	 * Saves the state and shows it to the room.
	 */
	public void setState(final String state)
	{
		this.state = state;
		tempStateShown = false;
		update();
		sendState(state);
	}

	/**
	 * Shows a state to the room without saving it, until the timeout runs out.
	 */
	public void setTempState(final String state)
	{
		tempStateShown = true;
		sendState(state);
	}

	private void sendState(final String state)
	{
		if (room != null)
		{
			final ServerMessage msg = new ServerMessage(88);
			msg.appendInt(id);
			msg.appendStr(state);
			room.broadcast(msg);
		}
	}

	public RoomTile getTile()
	{
		return new RoomTile(x, y);
	}

	public RoomTile getTileInFront()
	{
		return offsetTile(1);
	}

	public RoomTile getTileBehind()
	{
		return offsetTile(-1);
	}

	/**
	 * Rotation 0 faces y-1, 2 faces x+1, 4 faces y+1 and 6 faces x-1.
	 */
	private RoomTile offsetTile(final int steps)
	{
		switch (rotation)
		{
			case 2:
				return new RoomTile(x + steps, y);
			case 4:
				return new RoomTile(x, y + steps);
			case 6:
				return new RoomTile(x - steps, y);
			default:
				return new RoomTile(x, y - steps);
		}
	}

	@Override
	public void serialize(final ServerMessage msg)
	{
		msg.appendInt(id);
		msg.appendStr(definition.sprite);
		if (is('I'))
		{
			msg.appendStr(wallPosition);
		}
		else
		{
			msg.appendInt(x);
			msg.appendInt(y);
			msg.appendInt(rotation);
			msg.appendStr(z);
		}
		msg.appendStr(state);
	}
}
