/*
 * Base for anything standing in a room: it holds the tile position, head and body rotation, a
 * status map and the walking state that pathfinding code reads and writes. Mutators that change
 * what others see set requiresUpdate, and appendStatusString writes the same fields to a
 * ServerMessage. Movement fields use -1 for "none": clearMovement sets them, startMovingTo sets a
 * goal, and lockMovement both blocks and clears movement. Subclasses supply onChatFromAvatar and
 * getAvatarKey.
 */
package org.obrarix.rooms.instances;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jalnevia.RoomPet;

import org.obrarix.communication.SerializableObject;
import org.obrarix.communication.ServerMessage;
import org.obrarix.core.DynamicObject;
import org.obrarix.events.Event;
import org.obrarix.rooms.pathfinding.PathfinderNode;
import org.obrarix.rooms.pathfinding.RotationCalculator;
import org.obrarix.util.ChatUtil;
import org.obrarix.util.FlagsUtil;

public abstract class RoomAvatar extends DynamicObject implements SerializableObject
{
	public static final Event onPulse = new Event("RoomAvatar.OnPulse");
	public static final Event onUnidle = new Event("RoomAvatar.OnUnidle");

	public int avatarId;
	private RoomInstance room;
	private boolean invalidated;

	public int x, y;
	public float z;
	public byte headRotation, bodyRotation;
	/**
	 * Status keys with optional values; a null value is written as the bare key by
	 * appendStatusString.
	 */
	public final HashMap<String, String> statuses = new HashMap<String, String>();
	public boolean requiresUpdate;

	public int idleTime;

	public int goalX, goalY;
	public int nextX, nextY;
	public float nextZ;
	public byte movementTries;
	private boolean moveLock;
	public boolean overrideNextTile;
	public List<PathfinderNode> path = Collections.emptyList();
	public boolean startNewPath;

	public byte pathfindingAllowedOn;

	public RoomAvatar()
	{
		clearMovement();
	}

	public RoomInstance getRoom()
	{
		return room;
	}

	public void setRoom(final RoomInstance room)
	{
		this.room = room;
	}

	public void invalidate()
	{
		this.invalidated = true;
	}
	
	public final boolean invalidated()
	{
		return invalidated;
	}

	public void pulse()
	{
		// idleTime rises only when the pulse event's fire returns true, and unidle resets it to
		// zero in the same way.
		if (onPulse.fire(this))
		{
			idleTime++;
		}
	}

	public void unidle()
	{
		if (onUnidle.fire(this))
		{
			idleTime = 0;
		}
	}

	public boolean at(final RoomTile tile)
	{
		return at(tile.x, tile.y);
	}

	public boolean at(final int x, final int y)
	{
		if (this.x == x && this.y == y)
		{
			return true;
		}
		return false;
	}

	public boolean touches(final RoomTile tile)
	{
		return touches(tile.x, tile.y);
	}

	public boolean touches(final int x, final int y)
	{
		return room.getMap().tilesTouch(this.x, this.y, x, y);
	}

	public void startMovingTo(final RoomTile goal)
	{
		startMovingTo(goal.x, goal.y);
	}

	public void startMovingTo(final int goalX, final int goalY)
	{
		unidle();
		// nextX and nextY go to -1 so no old step is taken, and startNewPath asks for a new path
		// to the goal.
		path.clear();

		this.goalX = goalX;
		this.goalY = goalY;
		nextY = -1;
		nextX = -1;
		startNewPath = true;
		requiresUpdate = true;
	}

	public final boolean hasGoal()
	{
		// Only goalX is checked; clearMovement and startMovingTo always set both goals together.
		if (goalX != -1)
		{
			return true;
		}
		return false;
	}

	public void clearMovement()
	{
		if (!path.isEmpty())
		{
			path.clear();
		}
		movementTries = 0;
		nextX = nextY = goalX = goalY = -1;
	}

	public boolean canMove()
	{
		return !moveLock;
	}

	public void lockMovement()
	{
		moveLock = true;

		clearMovement();
	}

	public void unlockMovement()
	{
		moveLock = false;
	}

	public void lookTo(int tileX, int tileY, boolean lockBody)
	{
		// No turning while mid-step (nextX set), when looking at its own tile, or while lying.
		if (nextX != -1 || ((tileX == x && tileY == y) || statuses.containsKey("lay")))
		{
			return;
		}

		final byte rotation = RotationCalculator.calculateDirection(x, y, tileX, tileY);
		// diff is body minus target direction, so its sign tells which side the target lies on:
		// body 2 with target 1 gives 1, and a sitting or body-locked avatar turns its head to 1.
		final int diff = bodyRotation - rotation;
		headRotation = bodyRotation;
		if (lockBody || statuses.containsKey("sit"))
		{
			if (bodyRotation == 2 || bodyRotation == 4)
			{
				if (diff > 0)
				{
					headRotation = (byte) (bodyRotation - 1);
				}
				else if (diff < 0)
				{
					headRotation = (byte) (bodyRotation + 1);
				}
			}
			else if (bodyRotation == 0 || bodyRotation == 6)
			{
				// These turns wrap around past 7: body 0 toward 5 to 7 and body 6 toward 0 or 1 turn
				// the head to 7.
				final int turn = diff > 4 ? diff - 8 : diff < -4 ? diff + 8 : diff;
				if (turn > 0)
				{
					headRotation = (byte) ((bodyRotation + 7) % 8);
				}
				else if (turn < 0)
				{
					headRotation = (byte) (bodyRotation + 1);
				}
			}
		}
		else if (diff > -2 && diff < 2)
		{
			headRotation = rotation;
		}
		else
		{
			headRotation = rotation;
			bodyRotation = rotation;
		}

		unidle();
		requiresUpdate = true;
	}

	public void chat(final String text, final boolean isShout)
	{
		final ServerMessage msg = new ServerMessage(isShout ? 26 : 24);
		msg.appendInt(avatarId);
		msg.appendStr(text);
		msg.appendInt(ChatUtil.getChatGesture(text));

		room.broadcast(msg);
		unidle();

		// Every other avatar, matched by avatarId, gets the chat callback; the speaker is skipped.
		for (final RoomAvatar avatar : room.getAllAvatars())
		{
			if (avatar.avatarId != avatarId)
			{
				avatar.onChatFromAvatar(this, text, isShout);
			}
		}
	}

	protected abstract void onChatFromAvatar(RoomAvatar avatar, String text, boolean isShout);

	public final void addStatus(final String key)
	{
		addStatus(key, null);
	}

	public final void addStatus(final String key, final String value)
	{
		statuses.put(key, value);
		requiresUpdate = true;
	}

	public final void removeStatus(final String key)
	{
		statuses.remove(key);
		requiresUpdate = true;
	}

	public void removeNonMoveStatuses()
	{
		removeStatus("sit");
		removeStatus("lay");
	}

	public final void appendStatusString(final ServerMessage msg)
	{
		// Writes id, x, y, z, head and body rotation, then each status as "key/" or "key value/"
		// in HashMap order; for example, sit with value 1.0 gives "sit 1.0/".
		msg.appendInt(avatarId);
		msg.appendInt(x);
		msg.appendInt(y);
		msg.appendStr(z);
		msg.appendInt(headRotation);
		msg.appendInt(bodyRotation);
		for (Map.Entry<String, String> status : statuses.entrySet())
		{
			msg.append(status.getKey());
			if (status.getValue() != null)
			{
				msg.append(' ');
				msg.append(status.getValue());
			}
			msg.append('/');
		}
		// Pets standing on a tile with the SPECIAL flag get the "swm" status.
		if ((this instanceof RoomPet) && FlagsUtil.isSet(getRoom().getMap().state[x][y], RoomMap.SPECIAL))
		{
			msg.append("swm");
			msg.append('/');
		}
		msg.appendStr('/');
	}
	
	public abstract String getAvatarKey();
}
