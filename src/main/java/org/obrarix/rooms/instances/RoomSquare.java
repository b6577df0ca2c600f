package org.obrarix.rooms.instances;

import org.obrarix.items.Item;

/**
 * This class represents a single tile of a room.
 */
public final class RoomSquare {
	/**
	 * Tile states.
	 */
	public byte state;
	
	/**
	 * Tile height. Floating point representations can describe various
	 * states of item heights as well as tile heights.
	 */
	public float height;
	
	/**
	 * Avatar existance. Set to TRUE if there is currently an avatar
	 * on the tile.
	 */
	public boolean hasAvatar;
	
	/**
	 * Top item on the stack. This item is the last item on the tile
	 * and may not actually rest on the floor of the tile.
	 */
	public Item topItem;
	
	/**
	 * In the case of two overlapping objects, one of those objects may
	 * carry what is known as a "redirect".
	 */
	public RoomSquare redirect;
}
